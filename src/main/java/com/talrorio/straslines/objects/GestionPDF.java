package com.talrorio.straslines.objects;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.talrorio.straslines.R;
import com.talrorio.straslines.utilitaires.Message;

import java.io.File;

/**
 * Emplacement et ouverture des PDFs téléchargés (horaires et plans)
 */
public class GestionPDF {
	/**
	 * Autorité du FileProvider déclaré dans le manifeste
	 */
	public static final String AUTORITE_FICHIERS = "com.talrorio.straslines.fichiers";

	/**
	 * Le fichier qu'écrivent DownloadPDFTask et DownloadCarteTask
	 */
	public static File getPDFFile(Context context, String nom){
		return new File(context.getExternalFilesDir(null), nom);
	}

	/**
	 * Ouvre le PDF dans le lecteur de PDF du téléphone, qui reçoit le droit de le lire
	 */
	public static void readPDF(Activity activity, File pdf){
		Uri uri = FileProvider.getUriForFile(activity, AUTORITE_FICHIERS, pdf);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Message.showLong(activity, R.string.no_pdf_reader);
		}
	}
}
