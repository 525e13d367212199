/*
 * Runs a CTBR timetable search in the background and routes the outcome on the UI thread.
 * doInBackground takes a RechercheCTBR, reads the owner activity from its waiting dialog and
 * returns getHorairesResultats unchanged. onPostExecute unlocks the screen and then takes one of
 * three paths: a no-connection message, a no-result alert with the search date and stop name, or
 * ResultCTBRActivity started with the serialized results and stop. The waiting dialog is dismissed
 * on each path.
 */
package com.talrorio.straslines.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.talrorio.straslines.R;
import com.talrorio.straslines.activities.ResultCTBRActivity;
import com.talrorio.straslines.objects.RechercheCTBR;
import com.talrorio.straslines.objects.ResultatCTBR;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.util.ArrayList;

public class RechercheCTBRTask extends AsyncTask<RechercheCTBR, Void, ArrayList<ResultatCTBR>>
{
	RechercheCTBR recherche ;
	Activity ownerActivity ;
	
	@Override
	protected ArrayList<ResultatCTBR> doInBackground(RechercheCTBR... params) 
	{
		this.recherche = params[0] ;		
		ownerActivity = recherche.attente_recherche.getOwnerActivity() ;
		
		return recherche.getHorairesResultats() ;
	}

	@Override
	protected void onPostExecute(ArrayList<ResultatCTBR> resultats)
	{
		// The screen is unlocked before the branch, so every outcome releases it.
		Utils.unlockScreen(ownerActivity) ;
		
		//Le premier résultat marque une erreur de connexion
		if(!resultats.get(0).isResultatValide())
		{
			recherche.attente_recherche.dismiss() ;
			Message.showLong(ownerActivity, R.string.no_internet) ;
		}
		else
		{									
			// This check reads indexes 0 and 2, so a valid list must hold at least three entries;
			// the alert shows only when both have a null depart.
			if(resultats.get(0).depart == null && resultats.get(2).depart == null)
			{
				String messageAlert = String.format(ownerActivity.getString(R.string.no_bus_details), recherche.getDate(), recherche.arret.stop_name) ;
				
				AlertDialog.Builder adb_noresult = new AlertDialog.Builder(ownerActivity) ;
				adb_noresult.setTitle(ownerActivity.getString(R.string.no_bus_tram_title)) ;
				adb_noresult.setMessage(messageAlert) ;
				adb_noresult.setCancelable(false) ;
				// The alert is not cancelable, so this button is the only way to close it.
				adb_noresult.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss() ;
					}
				}) ;
				
				recherche.attente_recherche.dismiss() ;
				adb_noresult.show() ;
			}
			else
			{
				Intent resultsIntent = new Intent(ownerActivity, ResultCTBRActivity.class) ;				
				ArrayList<String> resultats_serialize = ResultatCTBR.serializeListResultatCTBR(resultats) ;
				resultsIntent.putStringArrayListExtra(ResultatCTBR.EXTRA_RESULTATS_CTBR, resultats_serialize) ;
				// The stop is serialized as a string alongside the results so the result screen
				// receives both through the Intent.
				resultsIntent.putExtra(RechercheCTBR.EXTRA_ARRET_RECHERCHE_CTBR, recherche.arret.serialize()) ;
				
				recherche.attente_recherche.dismiss() ;
				
				ownerActivity.startActivity(resultsIntent) ;
			}
		}
	}
}
