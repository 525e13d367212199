/*
 * Fetches the next CTBR departures for one stop in both directions by posting form requests to the
 * CTBR search URL and parsing the returned HTML with Jsoup. lancerRecherche locks the screen,
 * shows the waiting dialog and runs a RechercheCTBRTask, which calls getHorairesResultats off the
 * UI thread. getHorairesResultats chains up to four getResultatByParams calls, and each later call
 * depends on the previous result. getDate formats the requested time for display.
 */
package com.talrorio.straslines.objects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.talrorio.straslines.asynctasks.RechercheCTBRTask;
import com.talrorio.straslines.utilitaires.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class RechercheCTBR {

	public static final String EXTRA_ARRET_RECHERCHE_CTBR = "extra_arret_recherche_ctbr";
	
	private final String TAG = "RechercheCTBR";

	public ArretCTBR arret;
	public Calendar date_heure;
	public ProgressDialog attente_recherche;
	
	public RechercheCTBR(ArretCTBR arret, Calendar date_heure, ProgressDialog attente_recherche){
		this.arret = arret;
		this.date_heure = date_heure;
		this.attente_recherche = attente_recherche;
	}

	public void lancerRecherche(Activity activity) {
		Utils.lockScreen(activity);
		attente_recherche.show();
        new RechercheCTBRTask().execute(this);
	}
	
	/**
	 * Récupérer la liste des résultats de la recherche (aller / retour), utilisable uniquement hors thread principal (UI Thread)
	 */
	public ArrayList<ResultatCTBR> getHorairesResultats(){
		// On full success the list holds four results in this order: direction 1 next, direction 1
		// following, direction 2 next, direction 2 following. When a step is invalid, the list
		// ends up holding only that failing result and no later request is made.
		ArrayList<ResultatCTBR> resultats = new ArrayList<ResultatCTBR>();
		
		//Récupération horaires sens 1
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("lineId", ArretCTBR.getCTBRLineId(arret.ligne));
		params.put("direction", "1");
		params.put("stopId", arret.stop_code);
		// The timestamp is in seconds, taken from the requested Calendar.
		params.put("timestamp", String.valueOf(date_heure.getTimeInMillis()/1000));
		params.put("next", "true");
		params.put("action", "prochain_passage_result");
		
		ResultatCTBR resultatSens1Aller = getResultatByParams(params);
		resultats.add(resultatSens1Aller);
		
		if(resultatSens1Aller.isResultatValide()){
			//Récupération horaires sens 1 après sens 1
			ResultatCTBR resultatSens1Retour = resultatSens1Aller;
			// Asking again one second after the first departure returns the departure after it;
			// when there is no departure time, the first result is reused as the second entry.
			if(resultatSens1Aller.depart != null) {
				params.put("timestamp", String.valueOf(resultatSens1Aller.depart.getTimeInMillis()/1000+1));
				resultatSens1Retour = getResultatByParams(params);
			}
			resultats.add(resultatSens1Retour);
			
			if(resultatSens1Retour.isResultatValide()){
				//Récupération horaires sens 2
				params.put("timestamp", String.valueOf(date_heure.getTimeInMillis()/1000));
				params.put("direction", "2");
				// Direction 2 uses the stopId one above the stop code, so 1200 becomes 1201.
				// stop_code must be numeric, or parseInt throws, and this method does not catch
				// it.
				params.put("stopId", String.valueOf(Integer.parseInt(arret.stop_code)+1));
				ResultatCTBR resultatSens2Aller = getResultatByParams(params);
				resultats.add(resultatSens2Aller);
				
				if(resultatSens2Aller.isResultatValide()){
					//Récupération horaires sens 2 après sens 2
					ResultatCTBR resultatSens2Retour = resultatSens2Aller;
					if(resultatSens2Aller.depart != null) {
						params.put("timestamp", String.valueOf(resultatSens2Aller.depart.getTimeInMillis()/1000+1));
						resultatSens2Retour = getResultatByParams(params);
					}
					resultats.add(resultatSens2Retour);		
					
					//On supprime tout si une requete a échoué
					if(!resultatSens2Retour.isResultatValide()){
						resultats.clear();
						resultats.add(resultatSens2Retour);
					}
				} else {
					//On supprime tout si une requete a échoué
					resultats.clear();
					resultats.add(resultatSens2Aller);
				}
			} else {
				// Drops the valid first result so that only the failing second one remains.
				resultats.remove(0);
			}
		}
		//En cas d'échec de la première requète, on ne garde que le résultat d'erreur

		return resultats;	
	}
	
	/**
	 * Pour une requête de recherche CTBR à partir des paramètres
	 */
	private ResultatCTBR getResultatByParams(Hashtable<String, String> params){
		ResultatCTBR resultat;
		try{
		    //Construction du corps de la requête
			RequestBody requestBody;
			MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
		    
		    // Hashtable enumeration order is unspecified, so the form parts are sent in no set
		    // order.
		    Enumeration<String> keys = params.keys();
		    String key;
		    while(keys.hasMoreElements()){
		    	key = keys.nextElement();
		    	mb.addFormDataPart(key, params.get(key));
		    }
		    
		    requestBody = mb.build(); 
			
		    //Client de connexion
	        OkHttpClient client = new OkHttpClient();
	        
	        //Prépation de la requete
	        Request request = new Request.Builder()
										        .url(Link.RECHERCHE_ET_CHARGEMENT_CTBR)
										        .post(requestBody)
										        .build();
	        
	        Document doc;

        	//Connexion
        	Response response = client.newCall(request).execute();
        	doc = Jsoup.parse(response.body().string());
        	String temps_attente = "", horaire = "";
        	// A missing result_sens element throws inside this inner try, which leaves both
        	// strings empty instead of failing the whole request.
        	try{
        		temps_attente = doc.getElementById("result_sens").text();
        		// attr on Elements returns the value from the first element that carries
        		// data-timestamp, or an empty string when none does.
        		horaire = doc.getElementsByAttribute("data-timestamp").attr("data-timestamp");
	        }catch(Exception e){}
        	
        	// An empty wait text or timestamp gives a result built with a null time instead of a
        	// parsed one.
        	if(temps_attente.isEmpty() || horaire.isEmpty()){
        		resultat = new ResultatCTBR(temps_attente, null);
        	} else {
        		resultat = new ResultatCTBR(temps_attente, Long.parseLong(horaire));
        	}	        
        } catch (Exception e) {
        	// Any network, parsing or number error produces the shared ERREUR_RESULTAT.
        	resultat = ResultatCTBR.ERREUR_RESULTAT;
        	Log.e(TAG, e.getMessage());
        } 

		return resultat;	
	}
	
	public String getDate(){
		//Ajouts de "0" devant les dizaines d'heures/minutes
		int heures = date_heure.get(Calendar.HOUR_OF_DAY);
		int minutes = date_heure.get(Calendar.MINUTE);
	    String heur = "", minut = "";
	    
	    if(heures >= 10){
	    	heur += heures;
	    } else {
	    	heur = "0"+heures;
	    }

	    if(minutes >= 10){
	    	minut += minutes;
	    } else {
	    	minut = "0"+minutes;
	    }
	    
	    return heur+":"+minut+" ("+DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(date_heure.getTimeInMillis()))+")";
	}
}
