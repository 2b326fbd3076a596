/*
 * Opens the local SQLite database holding the dish and category tables, creating both tables plus
 * an index on each one's last-edit column. Any version change drops both tables and recreates them
 * empty, so the stored rows must be fetched again. getHelper hands out one shared instance.
 */
package ru.dorritix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "sushi.db";
	
	private static DatabaseHelper mHelper;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Creates the shared instance from the first context passed in; contexts passed later are
	 * ignored.
	 */
	public static DatabaseHelper getHelper(Context context) {
		if (mHelper == null) {
			mHelper = new DatabaseHelper(context);
		}
		
		return mHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TableDishes.getCreateSchema());
		db.execSQL(TableCategories.getCreateSchema());
		// These indexes serve the MAX(last_edit) lookups in SushiDatasource.getLastUpdateDate.
		db.execSQL("CREATE INDEX dishDateIndex ON "+TableDishes.TABLE_NAME+"("+TableDishes.LAST_EDIT+")");
		db.execSQL("CREATE INDEX categoryDateIndex ON "+TableCategories.TABLE_NAME+"("+TableCategories.LAST_EDIT+")");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(TableDishes.getDropSchema());
		db.execSQL(TableCategories.getDropSchema());
		onCreate(db);
	}

}
