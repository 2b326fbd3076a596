/*
 * Sends a delivery order to the shop server as a form POST and reports in a local broadcast
 * whether the server accepted it. onStartCommand takes the customer's name, phone, address, time
 * and date from the intent extras and hands them to a background thread. That thread prices the
 * cart and writes a numbered order text from the cart's dish ids and their database rows. It then
 * signs the request with a timestamp token, posts it, broadcasts the result under
 * ACTION_ORDER_TAKEN and stops the service. The static isRunning flag reports whether a send is in
 * progress.
 */
package ru.dorritix.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import ru.dorritix.R;
import ru.dorritix.cart.Cart;
import ru.dorritix.database.SushiDatasource;
import ru.dorritix.util.CryptoHelper;

/**
 * 
 * This service is responsible for data sending process.
 * 
 */
public class MakeOrderService extends Service {

    // token, timestamp and order text parameters names
    private static final String PARAM_TIMESTAMP = "timestamp";
    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_ORDER = "OrderText";
    
    // URL for data sending
    private static final String ORDER_URL = "https://shop.example/order_json_dev.php";
    
    // Parameters to send
    private static final String PARAM_PERSON = "Person";
    private static final String PARAM_PHONE = "Phone";
    private static final String PARAM_ADDRESS = "Address";
    private static final String PARAM_TOTAL_SUM = "CartSum";
    private static final String PARAM_TIME = "DelivTime";
    private static final String PARAM_DATE = "DelivDate";
    
	// Local broadcast action name
	public static final String ACTION_ORDER_TAKEN = "order_taken";
	
	// Extras
	public static final String EXTRA_ORDER_RESULT = "extra_order_result";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_PHONE = "phone";
	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_TIME = "time";
	public static final String EXTRA_DATE = "date";
	
	private static final AtomicBoolean isRunning = new AtomicBoolean(false);
	
	public static boolean isRunning() {
		return isRunning.get();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			isRunning.set(true);
			
			// Callers put the five EXTRA_ strings in the intent; a missing one is read as null.
			Bundle extras = intent.getExtras();
			String name = extras.getString(EXTRA_NAME);
			String phone = extras.getString(EXTRA_PHONE);
			String address = extras.getString(EXTRA_ADDRESS);
			String time = extras.getString(EXTRA_TIME);
			String date = extras.getString(EXTRA_DATE);
			
			SendOrderRunnable runnable = new SendOrderRunnable(name, phone, address, time, date);
			
			Thread thread = new Thread(runnable);
			thread.start();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private class SendOrderRunnable implements Runnable {
		
		private String name;
		private String phone;
		private String address;
		private String time;
		private String date;

		/**
		 * Assigned at the start of run and used by getTotalPrice and getOrderText, so both may
		 * only be called after that assignment.
		 */
		private SushiDatasource datasource;
		
		public SendOrderRunnable(String name, String phone, String address, String time, String date) {
			this.name = name;
			this.phone = phone;
			this.address = address;
			this.time = time;
			this.date = date;
		}
		
		@Override
		public void run() {
			
			// Unix time in seconds, sent as a parameter and hashed into the token.
			long timestamp = System.currentTimeMillis() / 1000;
			
			datasource = new SushiDatasource(getApplicationContext());
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(ORDER_URL);

			// Builds request body
			List<NameValuePair> params = new ArrayList<NameValuePair>();		
			params.add(new BasicNameValuePair(PARAM_PERSON, name));
			params.add(new BasicNameValuePair(PARAM_PHONE, phone));
			params.add(new BasicNameValuePair(PARAM_ADDRESS, address));
			params.add(new BasicNameValuePair(PARAM_TOTAL_SUM, String.valueOf(getTotalPrice())));
			params.add(new BasicNameValuePair(PARAM_TIME, time));
			params.add(new BasicNameValuePair(PARAM_DATE, date));
			params.add(new BasicNameValuePair(PARAM_ORDER, getOrderText()));
			params.add(new BasicNameValuePair(PARAM_TIMESTAMP, String.valueOf(timestamp)));
			params.add(new BasicNameValuePair(PARAM_TOKEN, getToken(phone, timestamp)));
			
			try {
				// The form body is encoded as windows-1251 rather than UTF-8, so Cyrillic names
				// and addresses are sent in that code page.
				httpPost.setEntity(new UrlEncodedFormEntity(params, "windows-1251"));
				// BasicResponseHandler returns the body for a status below 300 and otherwise
				// throws HttpResponseException, an IOException that leads to a false result; the
				// order counts as taken only when the body equals "true", ignoring case.
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				
				// Makes post request with given request body
				String response = httpClient.execute(httpPost, responseHandler);
				
				// Analyzing response
				sendFinishResult(Boolean.valueOf(response));
			} catch (IOException e) {
				e.printStackTrace();
				sendFinishResult(false);
			} finally {
				// Releases the client's connections, stops the service and clears the flag whether
				// the post succeeded or not.
				httpClient.getConnectionManager().shutdown();
				stopSelf();
				isRunning.set(false);
			}
		}
		
		private int getTotalPrice() {
			int totalPrice = 0;
			// Only cart dishes that still have a database row add to the sum, each adding count
			// times price; 2 of a dish at 150 and 1 at 300 give 600.
			List<Integer> dishesIds = new ArrayList<Integer>(Cart.getAllItems().keySet());
			Cursor c = datasource.getDishes(dishesIds);
			while (c.moveToNext()) {
				int count = Cart.getDishCount(c.getInt(c.getColumnIndex("_id")));
				int price = c.getInt(c.getColumnIndex("price"));
				totalPrice += count*price;
			}
			c.close();
			
			return totalPrice;
		}
		
		/**
		 * This method returns string with all user ordered dishes and price
		 */
		private String getOrderText() {
			StringBuilder order = new StringBuilder();
			List<Integer> dishesIds = new ArrayList<Integer>(Cart.getAllItems().keySet());
			Cursor c = datasource.getDishes(dishesIds);
			int index = 1;
			while (c.moveToNext()) {
				String name = c.getString(c.getColumnIndex("name"));
				int count = Cart.getDishCount(c.getInt(c.getColumnIndex("_id")));
				int price = c.getInt(c.getColumnIndex("price"));
				
				// Each dish becomes one line such as 1) name x 2 = 300 followed by the currency
				// string and a newline, numbered from 1 in the cursor's row order.
				order.append(index++).append(") ").append(name).append(" x ").append(count).append(" = ")
					 .append(price * count).append(" ").append(getApplicationContext().getString(R.string.currency))
					 .append("\n");
			}
			c.close();
			
			return order.toString();
		}
		
		/**
		 * This method calculates server token with MD5 and SHA protocols
		 */
		private String getToken(String phoneNumber, long timestamp) {
			// The token is the SHA hash of the MD5 hash of the decimal timestamp.
			String timestampHash = CryptoHelper.encodeMD5(String.valueOf(timestamp));
			return CryptoHelper.encodeSHA(timestampHash);
		}
	}
	
    private void sendFinishResult(boolean result) {
        Intent i = new Intent();
        i.setAction(ACTION_ORDER_TAKEN);
        i.putExtra(EXTRA_ORDER_RESULT, result);
		// Receivers read EXTRA_ORDER_RESULT as a boolean; delivery stays inside the process
		// through LocalBroadcastManager.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }
}
