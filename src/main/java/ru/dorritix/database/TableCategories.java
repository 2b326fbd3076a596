/*
 * Holds the column names and the create and drop SQL for the categories table, used by
 * DatabaseHelper and by the query code.
 */
package ru.dorritix.database;

public class TableCategories {
	public static final String TABLE_NAME = "categories";
	
	public static final String _ID = "_id";
	public static final String PRIORITY = "priority";
	public static final String NAME = "name";
	public static final String IMG = "img";
	public static final String LAST_EDIT = "last_edit";
	
	/**
	 * _id is UNIQUE but not declared as the primary key, and last_edit is plain text that
	 * getLastUpdateDate compares with MAX.
	 */
	private static final String SCHEMA = "CREATE TABLE "+TABLE_NAME+" ("
			+_ID+" INTEGER UNIQUE,"
			+PRIORITY+" INTEGER,"
			+NAME+" TEXT,"
			+IMG+" TEXT,"
			+LAST_EDIT+" TEXT);";
	 
	private static final String DROP_SCHEMA = "DROP TABLE IF EXISTS "+TABLE_NAME;
	
	/**
	 * The full-row projection, in the same order as the schema; it includes _id, which
	 * CursorAdapter needs.
	 */
	public static final String[] ALL_COLUMNS = new String[] {
		_ID,
		PRIORITY,
		NAME,
		IMG,
		LAST_EDIT
	};
	
	private TableCategories () {
		//NOP
	}
	
	public static String getCreateSchema() {
		return SCHEMA;
	}
	
	public static String getDropSchema() {
		return DROP_SCHEMA;
	}
}
