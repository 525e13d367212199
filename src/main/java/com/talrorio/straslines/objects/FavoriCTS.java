/*
 * Stores favourite CTS stops in the favoris_cts SQLite table and reads them back as FavoriCTS
 * objects ordered by weight. Each method opens its own DatabaseHelper with the DB_NAME and
 * DB_VERSION inherited from Favori, runs its query, and closes the database and the helper before
 * returning, so no connection is shared between calls. The poids column sets the order: addFavori
 * appends with the next weight, updatePoids shifts the other rows to make room before saving this
 * row, and getAllFavoris returns the rows sorted by it. Boolean flags are stored as the strings
 * DB_TRUE and DB_FALSE.
 */
package com.talrorio.straslines.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrorio.straslines.utilitaires.DatabaseHelper;

import java.util.ArrayList;

public class FavoriCTS extends Favori {

	public static final String DB_TABLE = "favoris_cts";
	public static final String DB_STOP_CODE_FIELD = "stop_code";
	public static final String DB_STOP_NAME_FIELD = "stop_name";
	public static final String DB_POIDS_FIELD = "poids";
	public static final String DB_CHECK_BUS_FIELD = "check_bus";
	public static final String DB_CHECK_TRAM_FIELD = "check_tram";
	/**
	 * Flags are written as these one-character strings; getAllFavoris treats any stored value
	 * other than DB_TRUE as false.
	 */
	public static final String DB_TRUE = "O";
	public static final String DB_FALSE = "N";

	public int stop_code;
	public String stop_name;
	public int poids;
	public boolean check_bus;
	public boolean check_tram;

	public FavoriCTS(int stop_code, String stop_name, int poids, boolean check_bus, boolean check_tram){
		this.stop_code = stop_code;
		this.stop_name = stop_name;
		this.poids = poids;
		this.check_bus = check_bus;
		this.check_tram = check_tram;
	}
	
	public static void addFavori(Context context, ArretCTS arret){
		DatabaseHelper dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The INSERT lists no columns, so the values go in table order: stop_code, stop_name,
		// poids, check_bus, check_tram, the same order getAllFavoris reads by index. The weight is
		// one more than the current maximum, or 1 when the table is empty, because IFNULL turns
		// the NULL from MAX into 0.
		String sql = "INSERT INTO "+DB_TABLE+" VALUES(?, ?, IFNULL((SELECT MAX("+DB_POIDS_FIELD+") FROM "+DB_TABLE+"), 0)+1, ?, ?)";
		
		// A new favourite starts with both bus and tram checked.
		db.execSQL(sql, new String[]{String.valueOf(arret.stop_code), arret.stop_name, DB_TRUE, DB_TRUE});
		
		db.close();
		dbHelper.close();
	}
	
	public static void deleteFavori(Context context, int stop_code){
		DatabaseHelper dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete(DB_TABLE, DB_STOP_CODE_FIELD+" = ?", new String[]{String.valueOf(stop_code)});
				
		db.close();
		dbHelper.close();
	}
	
	public static boolean isFavori(Context context, int stop_code){
		DatabaseHelper dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT "+DB_STOP_CODE_FIELD+" FROM "+DB_TABLE+" WHERE "+DB_STOP_CODE_FIELD+" = ?", new String[]{String.valueOf(stop_code)});
		// moveToFirst is true when at least one row matches, and that is the whole answer; the
		// cursor is closed before the method returns.
		boolean res = c.moveToFirst();
		
		c.close();
		db.close();
		dbHelper.close();
		
		return res;
	}
	
	public static ArrayList<Favori> getAllFavoris(Context context){
		ArrayList<Favori> favoris = new ArrayList<Favori>();
		DatabaseHelper dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM "+DB_TABLE+" ORDER BY poids", null);
		
		while(c.moveToNext()){			
			// Columns are read by position, so this relies on the same column order the insert
			// uses.
			favoris.add(new FavoriCTS(c.getInt(0), c.getString(1), c.getInt(2), c.getString(3).equals(DB_TRUE), c.getString(4).equals(DB_TRUE)));
		}		
		
		c.close();
		db.close();
		dbHelper.close();
		return favoris;
	}
	
	public void updateFavori(Context context){
		DatabaseHelper dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "UPDATE "+DB_TABLE+" SET "+
					 DB_POIDS_FIELD+" = ?, "+
					 DB_CHECK_BUS_FIELD+" = ?, "+
					 DB_CHECK_TRAM_FIELD+" = ? "+ 
					 "WHERE "+DB_STOP_CODE_FIELD+" = ?";
		
		// Writes the weight and both flags for the row with this stop_code; stop_name is left
		// unchanged.
		db.execSQL(sql, new String[]{String.valueOf(poids), check_bus ? DB_TRUE : DB_FALSE, check_tram ? DB_TRUE : DB_FALSE, String.valueOf(stop_code)});
		
		db.close();
		dbHelper.close();
	}

	public void deleteFavori(Context context) {
		deleteFavori(context, this.stop_code);		
	}
	
	/**
	 * Moves this favourite to newPoids. globalOperation goes into the SQL as is: '+' adds one to
	 * every row with poids >= newPoids, and any other character selects the rows with poids <=
	 * newPoids. Example with weights 1,2,3,4, moving the row at 4 to 2 with '+': rows 2, 3 and 4
	 * become 3, 4 and 5, then updateFavori writes 2 for this row, giving 1,2,3,4 again.
	 */
	public void updatePoids(Context context, int newPoids, char globalOperation) {
		DatabaseHelper dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "UPDATE "+DB_TABLE+" SET "+
					 DB_POIDS_FIELD+" = "+DB_POIDS_FIELD+" "+globalOperation+" 1 "+
					 "WHERE "+DB_POIDS_FIELD+(globalOperation == '+' ? " >" : " <")+"= ?";
		
		db.execSQL(sql, new String[]{String.valueOf(newPoids)});
		
		db.close();
		dbHelper.close();
		// The field is set before updateFavori runs, so the shifted value this row may have just
		// received is overwritten with newPoids.
		this.poids = newPoids;
		updateFavori(context);
	}	

	/**
	 * Writes newPoids to this row only, without shifting the other rows and without changing the
	 * poids field.
	 */
	public void setPoids(Context context, int newPoids) {
		DatabaseHelper dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "UPDATE "+DB_TABLE+" SET "+
					 DB_POIDS_FIELD+" = "+newPoids;
		
		db.execSQL(sql + " WHERE "+DB_STOP_CODE_FIELD+" = "+stop_code);
		
		db.close();
		dbHelper.close();
	}	
}
