/*
 * Queries the CTS SIRI stop-monitoring API for the next departures at one stop and turns the JSON
 * reply into ResultatCTS entries. lancerRecherche locks the screen, shows the waiting dialog and
 * runs a RechercheCTSTask, which calls getHorairesResultats off the UI thread. The request filters
 * by vehicle mode according to the bus and tram check boxes, starts at heure:minute as formatted
 * by getTime, and asks for at most five visits.
 */
package com.talrorio.straslines.objects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.talrorio.straslines.asynctasks.RechercheCTSTask;
import com.talrorio.straslines.utilitaires.Utils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechercheCTS {

	public static final String EXTRA_ARRET_RECHERCHE_CTS = "extra_arret_recherche_cts";
	public static final String EXTRA_MODE_BUS_RECHERCHE_CTS = "extra_mode_bus_recherche_cts";
	public static final String EXTRA_MODE_TRAM_RECHERCHE_CTS = "extra_mode_tram_recherche_cts";
	
	private final String TYPE_TOUS = "undefined";
	private final String TYPE_TRAM = "tram";
	private final String TYPE_BUS = "bus";
	private final String TAG_RESULTAT_RECHERCHE = "search";
	
	private final String TAG = "RechercheCTS";

	public ArretCTS arret;
	public int heure;
	public int minute;
	public boolean isBusChecked;
	public boolean isTramChecked;
	public ProgressDialog attente_recherche;
	
	public RechercheCTS(ArretCTS arret, int heure, int minute, boolean isBusChecked, boolean isTramChecked, ProgressDialog attente_recherche){
		this.arret = arret;
		this.heure = heure;
		this.minute = minute;
		this.isBusChecked = isBusChecked;
		this.isTramChecked = isTramChecked;
		this.attente_recherche = attente_recherche;
	}
	
	/**
	 * Récupérer la liste des prochains passages, utilisable uniquement hors thread principal (UI Thread)
	 */
	public ArrayList<ResultatCTS> getHorairesResultats(){
		ArrayList<ResultatCTS> res = new ArrayList<ResultatCTS>();
		ResultatCTS resultat;
		
		try {
			//Types de recherche possible
			String type = TYPE_TOUS;
	
			// With XOR, exactly one checked box selects that mode; when both or neither are
			// checked, TYPE_TOUS is kept.
			if(isBusChecked ^ isTramChecked){
				if(isBusChecked)
					type = TYPE_BUS;
				else
					type = TYPE_TRAM;
			}

			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			// OkHttp calls the authenticator only after the server answers with an authentication
			// challenge, and then retries with Basic credentials built from the API token.
			builder.authenticator(new Authenticator() {
				@Override
				public Request authenticate(Route route, Response response) throws IOException {
					String credential = Credentials.basic(Utils.CTS_API_TOKEN, "");
					return response.request().newBuilder().header("Authorization", credential).build();
				}
			});
			OkHttpClient client = builder.build();

			Request request = new Request.Builder()
					.url(Link.RECHERCHE_CTS+
							"?"+Link.PARAM_TYPE_CTS+"="+type+
							"&"+Link.PARAM_HEURE_CTS+"="+getTime()+
							"&"+Link.PARAM_NB_DEPARTS_CTS+"=5"+
							"&"+Link.PARAM_ARRET_CTS+"="+arret.stop_code)
					.build();

			// try-with-resources closes the response, including when parsing fails.
			try (Response response = client.newCall(request).execute()){
				// A JSON error is only printed: entries already added stay in the list and no
				// error result is added, so the caller may get a partial or empty list.
				try {
					//Passer le flux de données en JSON
					JSONObject json = new JSONObject(response.body().string());

					//Récupérer les prochains passages pour cet arrêt
					JSONArray json_informations = json.getJSONObject("ServiceDelivery").getJSONArray("StopMonitoringDelivery").
							getJSONObject(0).getJSONArray("MonitoredStopVisit");

					//Ajouter la liste des prochains départs dans l'arrêt concerné
					for(int i=0; i<json_informations.length();++i){
						JSONObject json_passage = json_informations.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
						resultat = new ResultatCTS();
						resultat.mode = json_passage.getString("VehicleMode");
						// Capitalises the mode, so TRAM or tram becomes Tram.
						resultat.mode = resultat.mode.substring(0, 1).toUpperCase() + resultat.mode.substring(1).toLowerCase();
						resultat.destination = json_passage.getString("LineRef")+" "+json_passage.getString("DestinationShortName");
						// Characters 11 to 15 of an ISO 8601 date-time are the HH:mm part, so only
						// the time is kept.
						resultat.heure = json_passage.getJSONObject("MonitoredCall").getString("ExpectedArrivalTime").substring(11,16);
						res.add(resultat);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				// A network failure adds one ERREUR_RESULTAT, and the outer catch does the same
				// for any other exception.
				res.add(ResultatCTS.ERREUR_RESULTAT);
				Log.e(TAG, e.getMessage());
			}
		} catch (Exception e) {
			res.add(ResultatCTS.ERREUR_RESULTAT);
			Log.e(TAG, e.getMessage());
		}
		
		return res;	
	}

	public void lancerRecherche(Activity activity) {
		//Bloquer l'écran de l'utilisateur
		Utils.lockScreen(activity);
		
		//Afficher le chargement de la recherche
        attente_recherche.show();
		
		//Lancer une nouvelle recherche de CTS via un call asynchrone
        new RechercheCTSTask().execute(this);
	}	
	
	/**
	 * Takes the same steps as lancerRecherche(Activity), except that the task is constructed with
	 * true.
	 */
	public void lancerRecherche(Activity activity, boolean isRechercheSpecial) {
		//Bloquer l'écran de l'utilisateur
		Utils.lockScreen(activity);
		
		//Afficher le chargement de la recherche
        attente_recherche.show();
		
		//Lancer une nouvelle recherche de CTS via un call asynchrone
        new RechercheCTSTask(true).execute(this);
	}
	
	/**
	 * Zero-pads both parts, so heure 9 and minute 5 give 09:05; values of 10 or more are used as
	 * they are.
	 */
	public String getTime(){
		return (heure < 10 ? "0" : "") + heure
			+ ":"
			+ (minute >= 10 ? "" : "0") + minute;
	}
}
