/*
 * Keeps favourite CTBR stops as rows of one table: line, stop code, stop name and a weight that
 * sets display order. Static methods add, remove, test and list favourites, and instance methods
 * rewrite weights when the list is reordered. A favourite is identified by stop code plus line.
 * Each method opens its own DatabaseHelper and closes the database and helper before returning.
 */
package com.talrorio.straslines.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrorio.straslines.utilitaires.DatabaseHelper;

import java.util.ArrayList;

public class FavoriCTBR extends Favori {
    public static final String DB_TABLE = "favoris_ctbr";
    public static final String DB_LIGNE_FIELD = "ligne";
    public static final String DB_STOP_CODE_FIELD = "stop_code";
    public static final String DB_STOP_NAME_FIELD = "stop_name";
    public static final String DB_POIDS_FIELD = "poids";

    public String ligne;
    public String stop_code;
    public String stop_name;
    public int poids;

    public FavoriCTBR(String ligne, String stop_code, String stop_name, int poids) {
        this.ligne = ligne;
        this.stop_code = stop_code;
        this.stop_name = stop_name;
        this.poids = poids;
    }

    public static void addFavori(Context context, ArretCTBR ctbr) {
        DatabaseHelper dbh = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbh.getWritableDatabase();
        // The new row's weight is one above the current maximum, so it lists last. On an empty
        // table IFNULL turns the NULL maximum into 0, giving weight 1. VALUES is positional, so
        // the column order must be line, code, name, weight, the same order getAllFavoris reads.
        db.execSQL("INSERT INTO " + DB_TABLE + " VALUES(?, ?, ?, IFNULL((SELECT MAX(" + DB_POIDS_FIELD + ") FROM " + DB_TABLE + "), 0)+1)",
                new String[]{ctbr.ligne, ctbr.stop_code, ctbr.stop_name});
        db.close();
        dbh.close();
    }

    public static void deleteFavori(Context context, ArretCTBR ctbr) {
        DatabaseHelper dbh = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbh.getWritableDatabase();
        // The name is not part of the match. Every row with this stop code and line is removed.
        db.delete(DB_TABLE, DB_STOP_CODE_FIELD + " = ? AND " + DB_LIGNE_FIELD + " = ?",
                new String[]{ctbr.stop_code, ctbr.ligne});
        db.close();
        dbh.close();
    }

    /**
     * Vérifie si un arrêt est présent dans les favoris
     *
     * @param context Activitée
     * @param ctbr    Arret à vérifier
     * @return Arret dans les favoris
     */
    public static boolean isFavori(Context context, ArretCTBR ctbr) {
        DatabaseHelper dbh = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbh.getReadableDatabase();
        boolean isFavori = false;
        Cursor cursor = db.rawQuery("SELECT " + DB_STOP_CODE_FIELD + " FROM " + DB_TABLE + " WHERE "
                        + DB_STOP_CODE_FIELD + " = ? AND " + DB_LIGNE_FIELD + " = ?",
                new String[]{ctbr.stop_code, ctbr.ligne});

        // True as soon as one matching row exists.
        if (cursor.moveToFirst()) {
            isFavori = true;
        }
        cursor.close();
        db.close();
        dbh.close();

        return isFavori;
    }

    /**
     * Récupère les favoris CTBR
     *
     * @param context Activitée
     * @return Les favoris des arrets CTBR
     */
    public static ArrayList<Favori> getAllFavoris(Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbh.getReadableDatabase();
        ArrayList<Favori> list_favoris = new ArrayList<>();

        // Ascending weight gives the user's order. Columns are read by position 0 to 3, which
        // relies on the table's column order.
        Cursor cursor = db.rawQuery("SELECT * FROM " + DB_TABLE + " ORDER BY " + DB_POIDS_FIELD, null);
        // Ajout des arrets CTBR favorits
        while (cursor.moveToNext()) {
            list_favoris.add(new FavoriCTBR(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
        }

        cursor.close();
        db.close();
        dbh.close();
        return list_favoris;
    }

    public void updateFavori(Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbh.getWritableDatabase();
        // Writes this object's weight to the row with its stop code and line.
        db.execSQL("UPDATE " + DB_TABLE + " SET " + DB_POIDS_FIELD + " = ? WHERE " + DB_STOP_CODE_FIELD + " = ? AND " + DB_LIGNE_FIELD + " = ?",
                new String[]{poids + "", this.stop_code, this.ligne});
        db.close();
        dbh.close();
    }

    public void deleteFavori(Context context) {
        deleteFavori(context, new ArretCTBR(this.ligne, this.stop_code, this.stop_name));
    }

    public void updatePoids(Context context, int old_poids, char incrementer) {
        DatabaseHelper dbh = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbh.getWritableDatabase();
        // With '+', every row with weight at or above old_poids moves up by 1. With any other
        // character, every row at or below it moves down by 1. Then this favourite is set to
        // old_poids. Example with weights 1, 2, 3, moving this favourite to 2 with '+': rows 2 and
        // 3 become 3 and 4, then this row is set to 2.
        db.execSQL("UPDATE " + DB_TABLE + " SET " + DB_POIDS_FIELD + " = " + DB_POIDS_FIELD + " " + incrementer + " 1 WHERE " + DB_POIDS_FIELD + (incrementer == '+' ? " >" : " <") + "= ?", new String[]{old_poids + ""});
        db.close();
        dbh.close();
        this.poids = old_poids;
        updateFavori(context);
    }

    /**
     * Matches on stop code and line, the favorite's identity as in deleteFavori.
     */
    public void setPoids(Context context, int old_poids) {
        DatabaseHelper dbh = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
        SQLiteDatabase db;
        db = dbh.getWritableDatabase();
        // Unlike updatePoids, other rows are left as they are, and the object's own poids field is
        // not changed.
        db.execSQL("UPDATE " + DB_TABLE + " SET " + DB_POIDS_FIELD + " = " + old_poids + " WHERE " + DB_STOP_CODE_FIELD + " = ? AND " + DB_LIGNE_FIELD + " = ?",
                new String[]{this.stop_code, this.ligne});
        db.close();
        dbh.close();
    }
}
