package com.talrorio.straslines.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrorio.straslines.utilitaires.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Un arrêt CTS, lu dans la table arrets de cts.sqlite (copiée depuis res/raw/cts). Chaque appel
 * ouvre et ferme sa propre connexion.
 */
public class ArretCTS {
	public static final String DB_NAME = "cts.sqlite";
	public static final int DB_VERSION = 1;
	public static final String DB_TABLE = "arrets";
	public static final String DB_STOP_CODE_FIELD = "stop_code";
	public static final String DB_STOP_NAME_FIELD = "stop_name";
	private static final String SERIALIZE_SEPARATOR = "<>";

	public int stop_code;
	public String stop_name;

	public ArretCTS(int stop_code, String stop_name){
		this.stop_code = stop_code;
		this.stop_name = stop_name;
	}

	/**
	 * Ouvre la base une fois, ce qui crée le dossier des bases avant que InitAppTask n'y copie
	 * cts.sqlite.
	 */
	public static void createDB(Context context){
		DatabaseHelper dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.close();
		dbHelper.close();
	}

	/**
	 * Noms de tous les arrêts, pour l'autocomplétion de la recherche
	 */
	public static ArrayList<String> getAllArrets(Context context){
		ArrayList<String> arrets = new ArrayList<String>();
		DatabaseHelper dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT "+DB_STOP_NAME_FIELD+" FROM "+DB_TABLE+" ORDER BY "+DB_STOP_NAME_FIELD, null);

		while(c.moveToNext()){
			arrets.add(c.getString(0));
		}

		c.close();
		db.close();
		dbHelper.close();
		return arrets;
	}

	/**
	 * L'arrêt qui porte exactement ce nom, ou null s'il n'y en a pas
	 */
	public static ArretCTS getArretByStopName(Context context, String stop_name){
		ArretCTS arret = null;
		DatabaseHelper dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT "+DB_STOP_CODE_FIELD+", "+DB_STOP_NAME_FIELD+" FROM "+DB_TABLE+" WHERE "+DB_STOP_NAME_FIELD+" = ?", new String[]{stop_name});

		if(c.moveToFirst()){
			arret = new ArretCTS(c.getInt(0), c.getString(1));
		}

		c.close();
		db.close();
		dbHelper.close();
		return arret;
	}

	/**
	 * Les lignes CTS qui ont une feuille d'horaires, dans l'ordre de la liste des PDFs. Une
	 * nouvelle liste à chaque appel.
	 */
	public static ArrayList<String> getAllLignes(){
		return new ArrayList<String>(Arrays.asList("A", "B", "C", "D", "E", "F", "2", "4", "6", "10", "12", "13", "14/24",
				"15a", "17", "19", "22", "27", "30/31", "40", "50/50a", "62", "63", "70", "72", "260", "270"));
	}

	public String serialize(){
		return stop_code+SERIALIZE_SEPARATOR+stop_name;
	}

	public static ArretCTS unserialize(String serial){
		String datas[] = serial.split(SERIALIZE_SEPARATOR);
		return new ArretCTS(Integer.parseInt(datas[0]), datas[1]);
	}
}
