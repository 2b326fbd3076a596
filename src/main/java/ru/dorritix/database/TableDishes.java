/*
 * Holds the column names and the create and drop SQL for the dishes table. The category column
 * holds the category _id matched by getDishesForCategory, and the integer price is what
 * CartAdapter multiplies by the cart quantity.
 */
package ru.dorritix.database;

public class TableDishes {
	public static final String TABLE_NAME = "dishes";
	
	public static final String _ID = "_id";
	public static final String PRIORITY = "priority";
	public static final String CATEGORY = "category";
	public static final String NAME = "name";
	public static final String DESC = "description";
	public static final String PRICE = "price";
	public static final String IMG = "img";
	public static final String WEIGHT = "weight";
	public static final String LAST_EDIT = "last_edit";
	
	/**
	 * price is INTEGER, so totals are computed in whole units, and last_edit is text used for the
	 * newest-update lookup.
	 */
	private static final String SCHEMA = "CREATE TABLE "+TABLE_NAME+" ("
			+_ID+" INTEGER UNIQUE,"
			+PRIORITY+" INTEGER,"
			+CATEGORY+" INTEGER,"
			+NAME+" TEXT,"
			+DESC+" TEXT,"
			+PRICE+" INTEGER,"
			+IMG+" TEXT,"
			+WEIGHT+" TEXT,"
			+LAST_EDIT+" TEXT);";
	 
	private static final String DROP_SCHEMA = "DROP TABLE IF EXISTS "+TABLE_NAME;
	
	/**
	 * The full-row projection used by the dish queries; it keeps _id, which CursorAdapter requires
	 * in the cursors these adapters bind.
	 */
	public static final String[] ALL_COLUMNS = new String[] {
		_ID,
		PRIORITY,
		CATEGORY,
		NAME,
		DESC,
		PRICE,
		IMG,
		WEIGHT,
		LAST_EDIT
	};
	
	private TableDishes () {
		//NOP
	}
	
	public static String getCreateSchema() {
		return SCHEMA;
	}
	
	public static String getDropSchema() {
		return DROP_SCHEMA;
	}
}
