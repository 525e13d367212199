/*
 * Gathers static Android helpers for hiding the keyboard, checking connectivity, locking screen
 * orientation, building progress dialogs, copying to the clipboard, and reading or writing
 * settings. Most settings live in the default SharedPreferences, where boolean flags record
 * one-time cleanups: each cleanup method checks its flag, does its work, then sets the flag so
 * later calls skip the work. Matching getters let callers test those flags first. The homepage
 * helpers translate between the stored homepage value, its index in list_homepages_values and a
 * drawer position.
 */
package com.talrorio.straslines.utilitaires;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.objects.Favori;
import com.talrorio.straslines.objects.FavoriCTBR;
import com.talrorio.straslines.objects.FichierPDF;
import com.talrorio.straslines.objects.LignePDF;

import java.io.File;

public class Utils
{
	private static final String TAG = "Utils";

	/**
	 * Preference keys for the one-time cleanup flags, the optional-update deadline and the chosen
	 * homepage.
	 */
	private static final String SUP_V3_INSTALLEE = "sup_v3";
	private static final String KEY_DELAI_UPDATE = "pref_delai_maj";
	private static final String ANCIENNES_LIGNES_MAJ = "anciennes_lignes_maj";
	private static final String ANCIENNES_LIGNES_MAJ2 = "anciennes_lignes_maj2";
	private static final String SUPPR_ANCIENS_ARRETS_CTBR_FAVORIS = "supprAnciensArretsCTBRFavoris";
	private static final String KEY_HOMEPAGE = "pref_homepage";

	/**
	 * Key of the flag for the current database; the earlier keys below are only ever removed, by
	 * setDatabasePreferences.
	 */
	private static final String DB_INSTALLEE = "db_v3.22";
	private static final String PREV_DB_VERSION_1 = "db_v3";
	private static final String PREV_DB_VERSION_2 = "db_v3.0.4";
	private static final String PREV_DB_VERSION_3 = "db_v3.0.7";
	private static final String PREV_DB_VERSION_4 = "db_v3.2";
	private static final String PREV_DB_VERSION_5 = "db_v3.4";
	private static final String PREV_DB_VERSION_6 = "db_v3.7";
	private static final String PREV_DB_VERSION_7 = "db_v3.8";
	private static final String PREV_DB_VERSION_8 = "db_v3.9";
	private static final String PREV_DB_VERSION_9 = "db_v3.10";
	private static final String PREV_DB_VERSION_10 = "db_v3.11";
	private static final String PREV_DB_VERSION_11 = "db_v3.15";
	private static final String PREV_DB_VERSION_12 = "db_v3.16";
	private static final String PREV_DB_VERSION_13 = "db_v3.17";
	private static final String PREV_DB_VERSION_14 = "db_v3.18";
	private static final String PREV_DB_VERSION_15 = "db_v3.20";
	private static final String PREV_DB_VERSION_16 = "db_v3.21";

	public static final String NATIVE_AD_UNIT_ID = "YOUR_NATIVE_AD_UNIT_ID";
	public static final String CTS_API_TOKEN = "YOUR_CTS_API_TOKEN";

	public static void cacherClavier(Context context, TextView view)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isInternetOk(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline; a
		// network that is still connecting already counts as online.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public static boolean isPaidApp()
	{
		return false;
	}

	public static boolean isVersionSupV3(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Utils.SUP_V3_INSTALLEE, false);
	}

	/**
	 * Acts only while the flag is unset: it wipes every default preference, records the flag, then
	 * deletes the files found directly in the app's folder on external storage.
	 */
	public static void setPreferencesV3(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if(!sharedPreferences.getBoolean(Utils.SUP_V3_INSTALLEE, false))
		{
			// The clear is committed synchronously through its own editor before the flag is
			// written through another, so the flag survives the wipe.
			sharedPreferences.edit().clear().commit();
			sharedPreferences.edit().putBoolean(Utils.SUP_V3_INSTALLEE, true).apply();

			try
			{
				File dossierExt = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.talrorio.straslines/");

				if(dossierExt.exists() && dossierExt.isDirectory())
				{
					File[] listeFichiers = dossierExt.listFiles();

					if(listeFichiers != null && listeFichiers.length > 0)
						for(File fichier : listeFichiers)
							fichier.delete();
				}
			}
			catch(Exception e)
			{
				Log.e(Utils.TAG, e.getMessage());
			}
		}
	}

	public static void setDatabasePreferences(Context context, boolean dataBaseInstallee)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean dbInstallee = sharedPreferences.getBoolean(Utils.DB_INSTALLEE, false);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

		// Acts only while the current database flag is false: it removes every earlier flag key,
		// then stores dataBaseInstallee. Passing false leaves the flag unset, so the removals
		// repeat on the next call.
		if(!dbInstallee)   // Supprimer les anciens indicateurs de MAJ de la base de données
		{
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_1).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_2).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_3).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_4).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_5).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_6).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_7).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_8).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_9).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_10).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_11).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_12).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_13).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_14).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_15).apply();
			sharedPreferencesEditor.remove(Utils.PREV_DB_VERSION_16).apply();

			sharedPreferencesEditor.putBoolean(Utils.DB_INSTALLEE, dataBaseInstallee).apply();
		}
	}

	public static void removeAncientsArretsCTBR(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

		// On the first call only, deletes every row of the FavoriCTBR table, since the "1=1"
		// clause matches all rows. The flag is written after the check on every call, so the
		// deletion never runs twice.
		if(!sharedPreferences.getBoolean(Utils.SUPPR_ANCIENS_ARRETS_CTBR_FAVORIS, false))
		{
			DatabaseHelper favorisBD = new DatabaseHelper(context, Favori.DB_NAME, null, Favori.DB_VERSION);
			SQLiteDatabase bdFavoris = favorisBD.getWritableDatabase();

			bdFavoris.delete(FavoriCTBR.DB_TABLE, "1=1", null);

			bdFavoris.close();
			favorisBD.close();
		}
		sharedPreferencesEditor.putBoolean(Utils.SUPPR_ANCIENS_ARRETS_CTBR_FAVORIS, true).apply();
	}

	public static boolean isDatabaseInstalled(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Utils.DB_INSTALLEE, false);
	}

	/**
	 * Pins the activity to the orientation it shows now. The configuration gives portrait or
	 * landscape, and the display rotation tells whether that side is normal or reversed; for
	 * example, portrait at ROTATION_180 becomes SCREEN_ORIENTATION_REVERSE_PORTRAIT. An
	 * orientation that is neither portrait nor landscape leaves the request unchanged.
	 */
	public static void lockScreen(Activity activity)
	{
		int orientation = activity.getResources().getConfiguration().orientation;
		int rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();

		if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
		{
			if(orientation == Configuration.ORIENTATION_PORTRAIT)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		else if(rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
		{
			if(orientation == Configuration.ORIENTATION_PORTRAIT)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	}

	/**
	 * Undoes lockScreen by letting the system choose the orientation again.
	 */
	public static void unlockScreen(Activity activity)
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Builds, without showing it, a spinner dialog that cannot be cancelled with back; the caller
	 * shows and dismisses it.
	 */
	public static ProgressDialog creerProgressDialog(Activity activity, String titre, String message)
	{
		ProgressDialog dialog = new ProgressDialog(activity);

		dialog.setTitle(titre);
		dialog.setMessage(message);
		dialog.setOwnerActivity(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);

		return dialog;
	}

	public static ProgressDialog creerProgressDialog(Activity activity, int resTitre, int resMessage)
	{
		return Utils.creerProgressDialog(activity, activity.getString(resTitre), activity.getString(resMessage));
	}

	/**
	 * Starts from the spinner dialog, then switches to a horizontal bar running up to maxValue,
	 * still not cancelable.
	 */
	public static ProgressDialog creerDeterminateProgressDialog(Activity activity, String titre, String message, int maxValue)
	{
		ProgressDialog dialog = Utils.creerProgressDialog(activity, titre, message);

		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(maxValue);

		return dialog;
	}

	public static ProgressDialog creerDeterminateProgressDialog(Activity activity, int resTitre, int resMessage, int maxValue)
	{
		return Utils.creerDeterminateProgressDialog(activity, activity.getString(resTitre), activity.getString(resMessage), maxValue);
	}

	public static void copierTexte(Activity activity, String texte)
	{
		ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Message", texte);

		clipboardManager.setPrimaryClip(clip);
	}

	/**
	 * Finds the stored homepage value in the array and returns its index. With nothing stored the
	 * first value is used, and a stored value missing from the array also yields 0; the loop stops
	 * at the first match.
	 */
	public static int getHomepageIndex(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String[] listHomepagesValues = context.getResources().getStringArray(R.array.list_homepages_values);
		String homepagePref = sharedPreferences.getString(KEY_HOMEPAGE, listHomepagesValues[0]);

		boolean homepageFound = false;
		int homepage = 0;

		for(int h=0; h<listHomepagesValues.length && !homepageFound; h++)
			if(listHomepagesValues[h].equals(homepagePref))
			{
				homepageFound = true;
				homepage = h;
			}

		return homepage;
	}

	/**
	 * homepageIndex must be a valid index into list_homepages_values, or the array access throws.
	 */
	public static void setHomepage(Context context, int homepageIndex)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String[] listHomepagesValues = context.getResources().getStringArray(R.array.list_homepages_values);

		sharedPreferences.edit().putString(KEY_HOMEPAGE, listHomepagesValues[homepageIndex]).apply();
	}

	/**
	 * Maps a homepage index to a drawer position, skipping positions 3 and 6: index 2 gives 4 and
	 * index 4 gives 7. Any index above 6 falls back to 1, the same as index 0.
	 */
	public static int getDrawerPosByHomepagePref(Context context)
	{
		int pos = Utils.getHomepageIndex(context);

		if(pos == 0)
			return 1;
		if(pos == 1)
			return 2;
		if(pos == 2)
			return 4;
		if(pos == 3)
			return 5;
		if(pos == 4)
			return 7;
		if(pos == 5)
			return 8;
		if(pos == 6)
			return 9;
		return 1;
	}

	public static void setDelaiUpdateFacultative(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Stores a deadline in seconds one day ahead (3600*24 = 86400), so 1000 seconds now gives
		// 87400; commit writes it synchronously.
		sharedPreferences.edit().putLong(Utils.KEY_DELAI_UPDATE, (System.currentTimeMillis()/1000l)+3600*24).commit();
	}

	public static long getDelaiUpdateFacultative(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no deadline was stored, which is earlier than any current time in
		// seconds.
		return sharedPreferences.getLong(Utils.KEY_DELAI_UPDATE, 0l);
	}

	public static boolean areAncienneLignesMAJ(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Utils.ANCIENNES_LIGNES_MAJ, false);
	}

	/**
	 * Removes the preferences and PDF files for ids 7, 65 and 66, resets the listed ids' "pdf_"
	 * keys to PDF_RESET, and sets the flag. Every change goes through one editor applied at the
	 * end, so a failed file deletion, which is only logged, does not stop the preference changes.
	 */
	public static void supprimerAnciennesLignes(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

		sharedPreferencesEditor.remove("pdf_7");
		sharedPreferencesEditor.remove("pdf_65");
		sharedPreferencesEditor.remove("pdf_66");

		try
		{
			// An exception on an earlier deletion skips the later ones in this block.
			new LignePDF("7", FichierPDF.PDF_NO_LIMIT, true, false).getPDFFile(context).delete();
			new LignePDF("65", FichierPDF.PDF_NO_LIMIT, true, false).getPDFFile(context).delete();
			new LignePDF("66", FichierPDF.PDF_NO_LIMIT, true, false).getPDFFile(context).delete();
		}
		catch(Exception e)
		{
			Log.e(Utils.TAG, e.getMessage());
		}

		sharedPreferencesEditor.putLong("pdf_2", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_10", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_12", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_13", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_15", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_15a", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_22", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_27", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_40", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_62", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_63", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_260", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_270", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_14/24", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_30/31", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_50/50a", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_a", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_b", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_c", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_d", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_e", FichierPDF.PDF_RESET);
		sharedPreferencesEditor.putLong("pdf_f", FichierPDF.PDF_RESET);

		sharedPreferencesEditor.putBoolean(Utils.ANCIENNES_LIGNES_MAJ, true);
		sharedPreferencesEditor.apply();
	}

	public static boolean areAncienneLignesMAJ2(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Utils.ANCIENNES_LIGNES_MAJ2, false);
	}

	/**
	 * Same pattern for ids 15 and 62/62a under its own flag, with no keys reset.
	 */
	public static void supprimerAnciennesLignes2(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

		sharedPreferencesEditor.remove("pdf_15");
		sharedPreferencesEditor.remove("pdf_62/62a");

		try
		{
			new LignePDF("15", FichierPDF.PDF_NO_LIMIT, true, false).getPDFFile(context).delete();
			new LignePDF("62/62a", FichierPDF.PDF_NO_LIMIT, true, false).getPDFFile(context).delete();
		}
		catch(Exception e)
		{
			Log.e(Utils.TAG, e.getMessage());
		}

		sharedPreferencesEditor.putBoolean(Utils.ANCIENNES_LIGNES_MAJ2, true);
		sharedPreferencesEditor.apply();
	}
}
