/*
 * Describes one downloadable timetable PDF: its name, an expiry timestamp in seconds, and whether
 * the file is present locally. The file name and the SharedPreferences key come from getPDFname
 * and getPDFSharedPreferencesName, which subclasses such as LignePDF override, and getPDFFile,
 * readPDF and saveLimite all go through them. getState classifies the file by its expiry, and
 * compareTo sorts downloaded files before the others.
 */
package com.talrorio.straslines.objects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class FichierPDF implements Comparable {
	
	public enum LignePDFState {
		NON_DISPONIBLE,
		PAS_A_JOUR,
		DISPONIBLE
	}
	
	public static final long PDF_RESET = 1;
	public static final long PDF_NO_LIMIT = 0;
	
	public static final String TAG = "FichierPDF";
	public static final String PDF_FILE_LINE_PREFIX = "ligne";
	public static final String PDF_SP_LINE_PREFIX = "pdf_";
	public static final String PDF_EXT = ".pdf";
	
	public String nom; //ex : 1
	public long date_limite; //ex : 1443618600
	public boolean isDownloaded;
	/**
	 * Set by a subclass while a download runs; see LignePDF.downloadPDF.
	 */
	public ProgressDialog progressDownload;
	
	public FichierPDF(){}
	
	public FichierPDF(String nom, long limite, boolean isDownloaded){
		this.nom = nom;
		this.date_limite = limite;
		this.isDownloaded = isDownloaded;
	}
	
	public File getPDFFile(Context context){
		return GestionPDF.getPDFFile(context, getPDFname());
	}
	
	public void readPDF(Activity activity){
		GestionPDF.readPDF(activity, getPDFFile(activity));
	}
	
	//TODO nécessaire ?
	public String getPDFSharedPreferencesName(){
		return "";
	}	

	public void saveLimite(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putLong(getPDFSharedPreferencesName(), this.date_limite);
		
		// commit writes synchronously and returns only after the value has been stored.
		editor.commit();
	}
	
	//TODO nécessaire ?
	public String getPDFname(){
		return "";
	}	
	
	public LignePDFState getState(){
		// Seconds, to match date_limite. Example: a date_limite of 0 gives NON_DISPONIBLE whatever
		// the time; otherwise a limit one second in the past gives PAS_A_JOUR, and a limit equal
		// to now still gives DISPONIBLE because the test is strictly greater.
		long date_actuelle = System.currentTimeMillis()/1000;
		
		if(date_limite == PDF_NO_LIMIT){
			return LignePDFState.NON_DISPONIBLE;
		} else if (date_actuelle > date_limite){
			return LignePDFState.PAS_A_JOUR;
		} else {
			return LignePDFState.DISPONIBLE;
		}
	}

	//Ordre dans la liste : fichiers téléchargés, puis fichiers non téléchargés
	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException for anything that is not a FichierPDF. Two files with the same
		// download state compare as equal, so a stable sort keeps their existing order.
		FichierPDF c = (FichierPDF) another;
		
		if(isDownloaded && !c.isDownloaded)
			return -1;
		if(!isDownloaded && c.isDownloaded)
			return 1;
		return 0;
	}
}
