package com.talrorio.straslines.objects;

import com.talrorio.straslines.utilitaires.Utils;

/**
 * Endpoints and parameter names; each name must match what the receiving service expects. The two
 * store links are static finals, so Utils.isPaidApp() is read once, when the class loads.
 */
public class Link {

	//Lien vers les mises à jour
	public static final String UPDATE = "http://transit-data.example/straslines/maj.php";
	
	/*** Liens CTBR ***/

	//Dossier serveur pour PDFs et plans
	private static final String _BASE_URL = "http://transit-data.example";
	
	//Date limite des pdfs
	public static final String LIMITE_PDF = _BASE_URL+"/straslines/ctbr/limite.php";
	
	//Lien vers les PDFs
	public static final String DOWNLOAD_PDF = _BASE_URL+"/straslines/pdf/";
	/**
	 * Both download folders end with "/" so a file name can be appended directly.
	 */
	public static final String DOWNLOAD_CARTE = _BASE_URL+"/straslines/plans/";
	
	/**
	 * Url de recherche des prochains passages CTBR
	 */
	public static final String RECHERCHE_ET_CHARGEMENT_CTBR = "https://www.ctbr67.fr/wp-admin/admin-ajax.php";
	
	//Noms des arguments de recherche
	public static final String PARAM_LIGNE_CTBR = "id_line";
	public static final String PARAM_ARRET_CTBR = "station";
	public static final String PARAM_DATE_CTBR = "save_ts";
	public static final String PARAM_OPTION_CTBR = "option";
	public static final String PARAM_MODE_CTBR = "mode";
	public static final String PARAM_SENS_CTBR = "sens";


	/*** Liens CTS ***/

	//Lancer la recherche de passage de bus/tram
	public static final String RECHERCHE_CTS = "https://api.cts-strasbourg.eu/v1/siri/2.0/stop-monitoring";
	
	//Noms des arguments de recherche
	public static final String PARAM_TYPE_CTS = "VehicleMode";
	/**
	 * Query parameter names for the stop-monitoring request built in RechercheCTS.
	 */
	public static final String PARAM_ARRET_CTS = "MonitoringRef";
	
	/**
	 * StartTime gets "HH:mm" from RechercheCTS.getTime; MaximumStopVisits caps the number of
	 * departures returned.
	 */
	public static final String PARAM_HEURE_CTS = "StartTime";
	public static final String PARAM_NB_DEPARTS_CTS = "MaximumStopVisits";	

	/*** Envoi d'E-mail de Contact ***/
	public static final String CONTACT = "http://transit-data.example/straslines/utils/contact.php";
	/**
	 * Form field names for the contact message.
	 */
	public static final String PARAM_CONTACT_EMAIL = "email";
	public static final String PARAM_CONTACT_SUJET = "sujet";
	public static final String PARAM_CONTACT_MESSAGE = "message";
	public static final String PARAM_CONTACT_INFO_DEVICE = "device";
	
	/*** Paramètre de ligne PDF ***/
	public static final String PARAM_LIGNE_PDF = "ligne";

	/*** Lien du Straslines Market ***/
	//Market://
	public static final String STRASLINES_MARKET = "market://details?id=com.example.straslines"+(Utils.isPaidApp() ? ".donate" : "");
	//HTTP://
	public static final String STRASLINES_URL = "http://play.google.com/store/apps/details?id=com.example.straslines"+(!Utils.isPaidApp() ? "" : ".donate");


}
