/*
 * Runs read queries on the dish and category tables through the shared DatabaseHelper. Methods
 * returning a Cursor leave it open for the caller to close, while the others close their own
 * cursor and return a single value. getLastUpdateDate gives the newest last-edit value across both
 * tables, or the epoch string when neither has one. Numeric ids are written straight into the
 * selection strings.
 */
package ru.dorritix.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class SushiDatasource {
	
	private DatabaseHelper mHelper;
	
	public static final String UNIX_START_DATE = "1970-01-01 00:00:00";
	
	public SushiDatasource(Context context) {
		mHelper = DatabaseHelper.getHelper(context);
	}
	
	/**
	 * Check dishes and categories tables and get MAX last_edit value.
	 * If both tables give null, this method returns "1970-01-01 00:00:00".
	 * @return last update date in "yyyy-MM-dd HH:mm:ss" format.
	 */
	public String getLastUpdateDate() {
		String date = null;
		// The UNION gives up to two rows, one maximum per table. SQLite sorts NULL last in
		// descending order, so an empty table's NULL loses to the other table's maximum. When both
		// tables are empty, the two NULLs merge into one row and the fallback below applies.
		Cursor c = mHelper.getReadableDatabase()
				.rawQuery("SELECT MAX("+TableDishes.LAST_EDIT+") as 'lastDate' FROM "+TableDishes.TABLE_NAME
						+" UNION SELECT MAX("+TableCategories.LAST_EDIT+") as 'lastDate' FROM "+TableCategories.TABLE_NAME+""
								+ " ORDER BY lastDate DESC LIMIT 1",
						null);
		if (c.moveToNext()) {
			date = c.getString(0);
		}
		c.close();
		
		if (date == null) {
			date = UNIX_START_DATE;
		}
		
		return date;
	}
	
	public Cursor getAllCategories() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		
		return db.query(TableCategories.TABLE_NAME, TableCategories.ALL_COLUMNS, null, null, null, null, TableCategories.PRIORITY+" ASC");
	}
	
	
	/**
	 * Returns all dishes whose category column equals the id, ordered by priority with the lowest
	 * first.
	 */
	public Cursor getDishesForCategory(int categoryId) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		
		return db.query(TableDishes.TABLE_NAME, TableDishes.ALL_COLUMNS, TableDishes.CATEGORY+" = "+categoryId, null, null, null, TableDishes.PRIORITY+" ASC");
	}
	
	public Cursor getAllDishedIds() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		return db.query(TableDishes.TABLE_NAME, 
				new String[] {TableDishes._ID}, 
				null, 
				null, 
				null, 
				null,
				null);
	}
	
	public Cursor getAllCategoriesIds() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		return db.query(TableCategories.TABLE_NAME, 
				new String[] {TableCategories._ID}, 
				null, 
				null, 
				null, 
				null,
				null);
	}
	
	/**
	 * Returns null when no category has the given id.
	 */
	public String getCategoryName(int catId) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		
		Cursor c = db.query(TableCategories.TABLE_NAME, 
				new String[] {TableCategories.NAME}, 
				TableCategories._ID+" = "+catId, 
				null, 
				null, 
				null, 
				null);
		
		String name = null;
		if (c.moveToNext()) {
			name = c.getString(c.getColumnIndex(TableCategories.NAME));
		}
		
		c.close();
		return name;
	}
	
	
	public Cursor getDish(int dishId) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		
		return db.query(TableDishes.TABLE_NAME, TableDishes.ALL_COLUMNS, TableDishes._ID+" = "+dishId, null, null, null, null);
	}
	

	/**
	 * Builds an IN list, e.g. [4, 9, 12] gives "(4,9,12)"; there is no ORDER BY, so the row order
	 * is not tied to the list order.
	 */
	public Cursor getDishes(List<Integer> dishesIds){
		SQLiteDatabase db = mHelper.getReadableDatabase();
		
		StringBuilder ids = new StringBuilder("(");
		for (int i = 0; i < dishesIds.size(); i++) {
			ids.append(dishesIds.get(i));
			if (i < dishesIds.size() - 1) {
				ids.append(",");
			}
		}
		ids.append(")");
		
		
		return db.query(TableDishes.TABLE_NAME, TableDishes.ALL_COLUMNS, TableDishes._ID+" IN "+ids.toString(), null, null, null, null);
	}

	public DatabaseHelper getDatabaseHelper() {
		return mHelper;
	}
	
}
