/*
 * Runs a CTS timetable search in the background and opens either the results or a no-result alert.
 * doInBackground takes a RechercheCTS, reads the owner activity from its waiting dialog, and
 * regroups the results by destination when the list is non-empty and its first entry is valid.
 * onPostExecute unlocks the screen. It then shows an alert worded after the bus and tram choices,
 * or starts ResultCTSActivity with the serialized results, the stop and both mode flags. The
 * waiting dialog is dismissed on each path.
 */
package com.talrorio.straslines.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.talrorio.straslines.R;
import com.talrorio.straslines.activities.ResultCTSActivity;
import com.talrorio.straslines.objects.RechercheCTS;
import com.talrorio.straslines.objects.ResultatCTS;
import com.talrorio.straslines.utilitaires.Utils;

import java.util.ArrayList;

public class RechercheCTSTask extends AsyncTask<RechercheCTS, Void, ArrayList<ResultatCTS>>
{
	RechercheCTS recherche ;
	Activity ownerActivity ;
	/**
	 * When true, the result Intent gets CLEAR_TOP and the transition animation is turned off.
	 */
	boolean disableHistory ;
	
	public RechercheCTSTask(boolean disableHistory) { super() ; this.disableHistory = disableHistory ; }
	
	/**
	 * The default constructor opens the results as a normal new screen.
	 */
	public RechercheCTSTask() { super() ; this.disableHistory = false ; }
	
	@Override
	protected ArrayList<ResultatCTS> doInBackground(RechercheCTS... params) 
	{
		this.recherche = params[0] ;		
		ownerActivity = recherche.attente_recherche.getOwnerActivity() ;

		ArrayList<ResultatCTS> resultats = recherche.getHorairesResultats() ;
		
		// Grouping runs only on a usable list, so an empty list or an error marker reaches
		// onPostExecute exactly as returned.
		if(!resultats.isEmpty() && resultats.get(0).isResultatValide()) resultats = ResultatCTS.groupByDestination(resultats) ;
		
		return resultats ;
	}

	@Override
	protected void onPostExecute(ArrayList<ResultatCTS> resultats)
	{
		Utils.unlockScreen(ownerActivity) ;
			
		//C'est un bon résultat si la liste ne vient pas de sortir vide de doInBackground() ET que le premier objet de la liste ne sert pas à MARQUER une erreur
		if(resultats.isEmpty() || !resultats.get(0).isResultatValide())
		{			
			String detailsAucunResultat = "" ;
			
			// With both modes checked the combined text is used, for example for a bus and tram
			// search; with neither checked the format string stays empty and the alert has no
			// message body.
			if(recherche.isBusChecked && recherche.isTramChecked) detailsAucunResultat = ownerActivity.getString(R.string.no_bus_tram_details) ;
			else if(recherche.isBusChecked) detailsAucunResultat = ownerActivity.getString(R.string.no_bus_details) ;
			else if(recherche.isTramChecked) detailsAucunResultat = ownerActivity.getString(R.string.no_tram_details) ;
			
			// Every detail string is formatted with the search time first and the stop name
			// second.
			String messageAlert = String.format(detailsAucunResultat, recherche.getTime(), recherche.arret.stop_name) ;
						
			AlertDialog.Builder adb_noresult = new AlertDialog.Builder(ownerActivity) ;
			adb_noresult.setTitle(ownerActivity.getString(R.string.no_bus_tram_title)) ;
			adb_noresult.setMessage(messageAlert) ;
			adb_noresult.setCancelable(false) ;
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
			Intent resultsIntent = new Intent(ownerActivity, ResultCTSActivity.class) ;
			
			if(disableHistory)
			{
				//Réutilise l'activité existante en haut de la pile, sans animation
				resultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION) ;
			}
			
			ArrayList<String> resultats_serialize = ResultatCTS.serializeListResultatCTS(resultats) ;
			resultsIntent.putStringArrayListExtra(ResultatCTS.EXTRA_RESULTATS_CTS, resultats_serialize) ;
			resultsIntent.putExtra(RechercheCTS.EXTRA_ARRET_RECHERCHE_CTS, recherche.arret.serialize()) ;
			resultsIntent.putExtra(RechercheCTS.EXTRA_MODE_BUS_RECHERCHE_CTS, recherche.isBusChecked) ;
			resultsIntent.putExtra(RechercheCTS.EXTRA_MODE_TRAM_RECHERCHE_CTS, recherche.isTramChecked) ;
			recherche.attente_recherche.dismiss() ;
			
			// The transition override only affects this transition when it is called right after
			// startActivity.
			ownerActivity.startActivity(resultsIntent) ;
			//Pas d'animation lors de la transition
			if(disableHistory) ownerActivity.overridePendingTransition(0, 0);
		}		
	}
}
