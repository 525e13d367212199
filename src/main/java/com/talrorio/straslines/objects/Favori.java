/*
 * Names the favourites SQLite database and its version. createDB opens it for reading once and
 * closes it, so whatever DatabaseHelper does on opening happens up front.
 */
package com.talrorio.straslines.objects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talrorio.straslines.utilitaires.DatabaseHelper;

public class Favori {
    public static final String DB_NAME = "favoris.sqlite";
    public static final int DB_VERSION = 30;

    public static void createDB(Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbh.getReadableDatabase();
        db.close();
        dbh.close();
    }
}
