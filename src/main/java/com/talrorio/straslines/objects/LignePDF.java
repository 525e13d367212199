/*
 * Builds the list of line timetable PDFs shown to the user and starts their download. getAllLignes
 * takes the line names from ArretCTS and ArretCTBR, or the two fixed night services. For each name
 * it reads the saved expiry from the default SharedPreferences under pdf_ plus the lower-cased
 * name, checks whether the file is on disk, and finally sorts downloaded entries first.
 * downloadPDF opens a cancellable progress dialog, locks the screen and hands this object and the
 * ListView to a DownloadPDFTask built on the list's adapter.
 */
package com.talrorio.straslines.objects;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.adapters.HorairesPDFAdapter;
import com.talrorio.straslines.asynctasks.DownloadPDFTask;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class LignePDF extends FichierPDF {

	public static final String TAG = "LignePDF";

	public boolean isHorairesDeNuit;

	public LignePDF(String nom, long limite, boolean isDownloaded, boolean isHorairesDeNuit){
		super(nom, limite, isDownloaded);
		this.isHorairesDeNuit = isHorairesDeNuit;
	}
	
	public static ArrayList<LignePDF> getAllLignes(Context context, boolean isHorairesDeNuit){

		String prefix = PDF_SP_LINE_PREFIX;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		//Recherche de HiBus/TaxiBus
		ArrayList<String> arrayLignesPdf = new ArrayList<>();
		if(isHorairesDeNuit){
			arrayLignesPdf.addAll(Arrays.asList("Hibus", "Taxibus"));
		//Recherche de CTS
		} else {
			//Ajout des PDFs CTS
			arrayLignesPdf.addAll(ArretCTS.getAllLignes());
		}
		ArrayList<LignePDF> arrayLignes = new ArrayList<LignePDF>();
		boolean avecDateLimite;
		long date_limite;
		for(String ligne_pdf : arrayLignesPdf){
			// A missing key reads as PDF_NO_LIMIT, which getState reports as NON_DISPONIBLE.
			date_limite = sharedPref.getLong(prefix+ligne_pdf.toLowerCase(), PDF_NO_LIMIT);
			avecDateLimite = date_limite > PDF_NO_LIMIT;
			// avecDateLimite is only a provisional value for isDownloaded; the next line replaces
			// it with whether the file actually exists.
			LignePDF pdf = new LignePDF(ligne_pdf, date_limite, avecDateLimite, isHorairesDeNuit);
			pdf.isDownloaded = pdf.getPDFFile(context).exists();
			arrayLignes.add(pdf);
		}

		//Si recherche CTS, ajout des PDFs CTBR
		if(!isHorairesDeNuit) {
			for (String ligne_pdf : ArretCTBR.getAllLignes()) {
				date_limite = sharedPref.getLong(prefix + ligne_pdf.toLowerCase(), PDF_NO_LIMIT);
				avecDateLimite = date_limite > PDF_NO_LIMIT;
				// CTBR lines are built as daytime lines and are added to the same list as the CTS
				// lines.
				LignePDF pdf = new LignePDF(ligne_pdf, date_limite, avecDateLimite, false);
				pdf.isDownloaded = pdf.getPDFFile(context).exists();
				arrayLignes.add(pdf);
			}
		}

		// Collections.sort is stable, so once downloaded files are moved to the front each group
		// keeps its build order; for daytime lines that puts CTS lines before CTBR lines.
		Collections.sort(arrayLignes);
		
		return arrayLignes;
	}
	
	public String getPDFSharedPreferencesName(){
		// This is the same key getAllLignes reads, so saveLimite and the list stay in step; for
		// example, nom Hibus uses the key pdf_hibus.
		return PDF_SP_LINE_PREFIX+nom.toLowerCase();
	}
	
	public String getPDFname(){
		// Slashes are removed so the name stays a single file name; for example, nom 12/13 gives
		// ligne1213.pdf.
		return PDF_FILE_LINE_PREFIX+nom.replace("/", "")+PDF_EXT;
	}

	
	public String getName(Context context){
		String name = nom;
		if(isHorairesDeNuit){
			// Only Hibus gets the extra info text, and Taxibus keeps its bare name.
			if(nom.equals("Hibus"))
				name += context.getString(R.string.infos_hibus);
		} else {
			name = context.getString(R.string.mot_ligne) + " " + nom;
		}
		return name;
	}
	
	//Télécharger le PDF de cette ligne
	//Mise à jour de l'adapter de l'activité concernée pour afficher le changement
	public void downloadPDF(final Activity activity, final ListView list) {
		
		//Préparation et récupération du résultat du téléchargement
	    final DownloadPDFTask downloadPDFTask = new DownloadPDFTask((HorairesPDFAdapter) list.getAdapter());
		
	    //Créer la barre de progression pour le téléchargement
	    progressDownload = Utils.creerDeterminateProgressDialog(activity, activity.getString(R.string.downloading), "", 100);
	    progressDownload.setMessage(String.format(activity.getString(R.string.downloading_ligne), nom));
	    // The list's adapter must be a HorairesPDFAdapter, as the cast above requires. Cancelling
	    // shows a short message and calls cancel(true) on the task, which may interrupt its worker
	    // thread.
	    progressDownload.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                Message.showShort(activity, R.string.download_cancelled);
	                downloadPDFTask.cancel(true);
	            }
	    });
	    
	    //Bloquer l'écran de l'utilisateur
	    Utils.lockScreen(activity);
	    
	    //Afficher la barre de téléchargement
	    progressDownload.show();

	    //Exécuter le téléchargement
	    downloadPDFTask.execute(this, list);			
	}
}
