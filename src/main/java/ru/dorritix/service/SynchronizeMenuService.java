/*
 * Downloads the menu changes since the last stored sync date as JSON and applies them to the local
 * categories and dishes tables. It reports download progress and a final result by local
 * broadcast. onStartCommand sets the static isRunning flag and starts a MenuLoader thread. run
 * builds a signed GET URL, reads the body with getJsonFromServer, and parses id lists and changed
 * rows. It then updates categories before dishes and stops the service. The flag is cleared in
 * run's finally block, so isRunning() stays true until the loader ends, whether it succeeds or
 * fails.
 */
package ru.dorritix.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dorritix.database.DatabaseHelper;
import ru.dorritix.database.SushiDatasource;
import ru.dorritix.util.CryptoHelper;

public class SynchronizeMenuService extends Service {

	private static final String SYNC_URL = "http://menu-shop.example/json_sync_dishes_with_ids.php";
	/**
	 * Prefix that getImagePath joins with the file part of each image field.
	 */
	private static final String IMAGE_URL = "http://menu-shop.example/netcat_files/";
	public static final String ACTION_UPDATE_PROGRESS = "sync_update_progress"; 		
	public static final String ACTION_UPDATE_FINISHED = "sync_update_finished";
	
	/**
	 * Five seconds, applied separately to connecting and to each read.
	 */
	private static final int CONNECTION_TIMEOUT = 5 * 1000;
	
	/**
	 * Sections and Dishes hold changed rows. section_ids and ids hold the full current id lists,
	 * which decide which stored rows are deleted.
	 */
	public static final String JSON_CATEGORY = "Sections";
	public static final String JSON_CATEGORY_ID = "Subdivision_ID";
	public static final String JSON_CATEGORY_NAME = "Subdivision_Name";
	public static final String JSON_CATEGORY_PRIORITY = "Priority";
	public static final String JSON_CATEGORY_EDIT = "LastUpdated";
	public static final String JSON_CATEGORY_IMG = "SubPicMP";
	public static final String JSON_CATEGORY_IDS = "section_ids";
	
	public static final String JSON_DISH = "Dishes";
	public static final String JSON_DISH_CATEGORY_ID = "Subdivision_ID";
	public static final String JSON_DISH_ID = "Message_ID";
	public static final String JSON_DISH_NAME = "Name";
	public static final String JSON_DISH_IMAGE = "Pic";
	public static final String JSON_DISH_PRICE = "Price";
	public static final String JSON_DISH_WEIGHT = "Weight";
	public static final String JSON_DISH_DESC = "Description";
	public static final String JSON_DISH_PRIORITY = "Priority";
	public static final String JSON_DISH_EDIT = "LastUpdated";
	public static final String JSON_DISH_IDS = "ids";
	
	public static final String EXTRA_DOWNLOADED = "extra_downloaded";
	public static final String EXTRA_FINISH_RESULT = "sync_finish_result";
	
	/**
	 * Static so isRunning() answers without a service instance; it is written from the loader
	 * thread and read from others, so it is atomic.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);
	
	private static final String PARAMETER_SYNCDATE = "sync_date";
	private static final String PARAMETER_TIMESTAMP = "timestamp";
	private static final String PARAMETER_TOKEN = "token";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Return running state
	 * @return true if running otherwise - false.
	 */
	public static boolean isRunning()
	{
		return isRunning.get();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
	    // A null intent comes from a system restart; no sync runs then and the flag stays as it
	    // was.
	    if (intent != null) {
	    	isRunning.set(true);	    	
	    	Thread thread = new Thread(new MenuLoader());
	        thread.start();	        
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}
	
	private void sendFinishResult(boolean result)
	{
		Intent i = new Intent();
		i.setAction(ACTION_UPDATE_FINISHED);
		i.putExtra(EXTRA_FINISH_RESULT, result);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
	
	class MenuLoader implements Runnable
	{
		@Override
		public void run() 
		{
			SushiDatasource datasource = new SushiDatasource(getApplicationContext());
			/* First of all - get last updated date */ 
			String lastSyncDate = datasource.getLastUpdateDate();
			long timestamp = System.currentTimeMillis() / 1000;
			
			try
			{	
				// Uri.Builder percent-encodes each value, so a date with spaces or colons stays
				// one query value.
				Uri.Builder uriBuilder = Uri.parse(SYNC_URL).buildUpon();
				uriBuilder.appendQueryParameter(PARAMETER_SYNCDATE, lastSyncDate);
				uriBuilder.appendQueryParameter(PARAMETER_TIMESTAMP, String.valueOf(timestamp));
				uriBuilder.appendQueryParameter(PARAMETER_TOKEN, getToken(timestamp, lastSyncDate));
				
				String request = uriBuilder.build().toString();
				
				URL url = new URL(request);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setReadTimeout(CONNECTION_TIMEOUT);
				InputStream is = conn.getInputStream();
				
				// getContentLength is -1 when no length header is sent; every percent is then
				// negative and no progress is broadcast.
				String json = getJsonFromServer(is, conn.getContentLength());				
				is.close();
				JSONObject jobj = new JSONObject(json);
								
				// All parsing happens before any write, so a malformed response changes nothing in
				// the database. Categories are parsed first because the dish parser keeps only
				// dishes in section_ids.
				List<Integer> updatedCategoriesIds = parceCategoryIdsFromJson(jobj);
				List<ContentValues> updatedCategories = parceCategoriesFromJson(jobj);
				List<Integer> updatedDishesIds = parceDishIdsFromJson(jobj);
				List<ContentValues> updatedDishes = parceDishesFromJson(jobj, updatedCategoriesIds);
				
				// Each update runs its own transaction, so a failure in the dish step leaves the
				// category changes committed.
				updateDatabaseWithCategories(updatedCategoriesIds,  updatedCategories);
				updateDatabaseWithDishes(updatedDishesIds, updatedDishes);
				
				sendFinishResult(true);
				stopSelf();
				
			} catch (Exception e) 
			{
				// Any exception, whether from the network, JSON or the database, reports false;
				// the flag still resets in finally.
				sendFinishResult(false);
				e.printStackTrace();
				stopSelf();
			}finally
			{
				isRunning.set(false);
			}
			
		}	
		
		/**
		 * Reads the whole body as UTF-8 in chunks of 1024 chars. It broadcasts only when the
		 * whole-number percent rises: 512 of 2048 gives 25, which is sent once however many reads
		 * stay at 25. loaded counts decoded chars while contentLength counts bytes, so multi-byte
		 * text ends below 100.
		 */
		private String getJsonFromServer(InputStream is, int contentLength) throws IOException
		{
			StringBuilder out = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			char[] buf = new char[1024];
			
			int count = 0;			
			int loaded = 0;
			int totalPercent = 0;
			
			while((count = reader.read(buf)) != -1)
			{
				out.append(buf, 0, count);
				loaded += count;
				// Float math keeps loaded * 100 from overflowing int on bodies over about 21
				// million chars.
				int percent = (int) ((loaded * 100f) / contentLength); 
				
				if (percent > totalPercent)
				{
					totalPercent = percent;
					sendProgress(totalPercent);
				}
			}
			
			reader.close();			
			return out.toString();
		}
		
		private void sendProgress(int percent)
		{		
			Intent i = new Intent();
			i.setAction(ACTION_UPDATE_PROGRESS);
			i.putExtra(EXTRA_DOWNLOADED, percent);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
		}
		
		/* ######################################## Parse method for categories ######################################*/
		
		/**
		 * Method for parcing all availble categories ids
		 * @param json is json object to parce
		 * @return list of availible categories id
		 * @throws JSONException 
		 */
		private List<Integer> parceCategoryIdsFromJson(JSONObject json) throws JSONException
		{
			// A missing section_ids key or a non-integer entry throws JSONException and fails the
			// whole sync.
			List<Integer> result = new ArrayList<Integer>();
			
			JSONArray categories = json.getJSONArray(JSON_CATEGORY_IDS);
			for (int i = 0; i < categories.length(); i++)
			{
				result.add(categories.getInt(i));
			} 
			
			return result;
		}
		
		/**
		 * Method for parcing all new and modified categories
		 * @param json is json object to parce
		 * @return categories list as Contentvalues
		 * @throws JSONException
		 * @throws ParseException
		 */
		private List<ContentValues> parceCategoriesFromJson(JSONObject json) throws JSONException, ParseException
		{
			List<ContentValues> result = new ArrayList<ContentValues>();
			
			JSONArray categories = json.getJSONArray(JSON_CATEGORY);
			for (int i = 0; i < categories.length(); i++)
			{
				JSONObject cjson = categories.getJSONObject(i);
				ContentValues value = new ContentValues();
				// Keys are categories column names; _id is the value the delete step compares
				// against.
				value.put("_id", cjson.getInt(JSON_CATEGORY_ID));
				value.put("name", cjson.getString(JSON_CATEGORY_NAME));
				value.put("priority", cjson.getInt(JSON_CATEGORY_PRIORITY));
				value.put("last_edit", cjson.getString(JSON_CATEGORY_EDIT));
				String imgpath = cjson.getString(JSON_CATEGORY_IMG);
				value.put("img", getImagePath(imgpath));
				result.add(value);
			}
			
			return result;
		}	
		
		/**
		 * Deletes each stored category whose id is absent from the server's full list, then
		 * inserts or replaces each changed row. It does all of this in one transaction. Example:
		 * stored 1, 2 and 3 with list 1, 3 removes 2; a changed row for 3 overwrites it and one
		 * for 4 is added.
		 */
		private void updateDatabaseWithCategories(List<Integer> avaibleCategories, List<ContentValues> updatedCategories)
		{			
			// delete removed categories
			SushiDatasource datasource = new SushiDatasource(getApplicationContext());
			Cursor c = datasource.getAllCategoriesIds();
			DatabaseHelper databaseHelper = datasource.getDatabaseHelper();
		    SQLiteDatabase database = databaseHelper.getWritableDatabase();
			database.beginTransaction();
			try
			{
				while(c.moveToNext())
				{
					int id = c.getInt(c.getColumnIndex("_id"));
					// contains compares boxed Integers by value, so the int id matches list
					// entries.
					if (!avaibleCategories.contains(id))
					{
						database.delete("categories", "_id = " + id, null);
					}
				}
				c.close();
				
				for (ContentValues v : updatedCategories)
				{
					// CONFLICT_REPLACE lets new and modified categories share one insert path.
					database.insertWithOnConflict("categories", null, v, SQLiteDatabase.CONFLICT_REPLACE);
				}
				
				database.setTransactionSuccessful();
			}
			finally
			{
				// setTransactionSuccessful is reached only without an exception; otherwise
				// endTransaction rolls every delete and insert back.
				database.endTransaction();
			}
		}
		
		/* ###################################### Parse method for dishes ############################################*/
		/**
		 * Method for parcing all new and modified dishes
		 * @param json is json object to parce
		 * @return dishes list as Contentvalues
		 * @throws JSONException
		 * @throws ParseException
		 */
		private List<ContentValues> parceDishesFromJson(JSONObject json, List<Integer> availableCategories) throws JSONException, ParseException
		{
			List<ContentValues> result = new ArrayList<ContentValues>();
			
			JSONArray dishes = json.getJSONArray(JSON_DISH);
			for (int i = 0; i < dishes.length(); i++)
			{
				JSONObject cjson = dishes.getJSONObject(i);
				ContentValues value = new ContentValues();
				
				// Add only that dishes witch categories have already added
				int category = cjson.getInt(JSON_DISH_CATEGORY_ID);
				// Dishes whose category is not in section_ids are skipped, so none refer to a
				// category the update deletes.
				if (availableCategories.contains(category))
				{
					value.put("category", category);
					value.put("_id", cjson.getInt(JSON_DISH_ID));
					value.put("name", cjson.getString(JSON_DISH_NAME));
					value.put("price", cjson.getInt(JSON_DISH_PRICE));
					String imgpath = cjson.getString(JSON_DISH_IMAGE);
					value.put("img", getImagePath(imgpath));					
					value.put("weight", cjson.getString(JSON_DISH_WEIGHT));
					
					String desc = cjson.getString(JSON_DISH_DESC);
					
					/* Trim description */
					desc = desc.trim();
					desc = desc.replaceAll("\t","");
					desc = desc.replaceAll("(\r\n|\n)+", "<br />");
					value.put("description", desc);
					
					value.put("last_edit", cjson.getString(JSON_DISH_EDIT));
					value.put("priority", cjson.getInt(JSON_DISH_PRIORITY));
					result.add(value);
				}
			} 
			
			return result;			
		}	
		
		/**
		 * Method for parcing all availble dishes ids
		 * @param json is json object to parce
		 * @return list of availible dishes id
		 * @throws JSONException 
		 */
		private List<Integer> parceDishIdsFromJson(JSONObject json) throws JSONException
		{
			// Full list of dish ids still served, read from ids; updateDatabaseWithDishes removes
			// every stored dish outside it.
			List<Integer> result = new ArrayList<Integer>();
			
			JSONArray dishes = json.getJSONArray(JSON_DISH_IDS);
			for (int i = 0; i < dishes.length(); i++)
			{
				result.add(dishes.getInt(i));
			} 
			
			return result;
		}
		
		/**
		 * Same delete-then-replace pass as for categories, on the dishes table in its own
		 * transaction.
		 */
		private void updateDatabaseWithDishes(List<Integer> availblesIds, List<ContentValues> updatedDishes)
		{
			// delete removed dishes
			SushiDatasource datasource = new SushiDatasource(getApplicationContext());
			Cursor c = datasource.getAllDishedIds();
			DatabaseHelper databaseHelper = datasource.getDatabaseHelper();
		    SQLiteDatabase database = databaseHelper.getWritableDatabase();
			database.beginTransaction();
			try
			{
				while(c.moveToNext())
				{
					int id = c.getInt(c.getColumnIndex("_id"));
					if (!availblesIds.contains(id))
					{
						database.delete("dishes", "_id = " + id, null);
					}
				}
				c.close();
				
				for (ContentValues v : updatedDishes)
				{
					database.insertWithOnConflict("dishes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
				}
				
				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}
		}
		
		/* ############### Helper mehdos ############## */
		
		private String getImagePath(String partial)
		{
			// Keeps the text after the last colon; with no colon, lastIndexOf is -1 and the whole
			// string is kept. For example, "a:b:pic.jpg" gives IMAGE_URL + "pic.jpg".
			int index = partial.lastIndexOf(":");			
			return IMAGE_URL + partial.substring(index + 1);
		}
		
		private String getToken(long timestamp, String syncdate)
		{
			// The seconds string goes through encodeMD5, and the sync date is appended directly
			// before encodeSHA; a null date is appended as "null".
			String timestampHash = CryptoHelper.encodeMD5(String.valueOf(timestamp));
	        return CryptoHelper.encodeSHA(timestampHash + syncdate);
		}
	}

}
