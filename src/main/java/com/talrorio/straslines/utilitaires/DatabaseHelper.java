package com.talrorio.straslines.utilitaires;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Ouvre une base de l'application (cts.sqlite, favoris.sqlite). Les tables viennent des fichiers
 * de res/raw que InitAppTask copie dans le dossier des bases, à la version que leurs appelants
 * demandent : rien n'est créé ni migré ici.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
