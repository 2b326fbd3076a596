/*
 * Asks the server whether the menu stored on the device is out of date and reports the answer as a
 * local broadcast. Each start with a non-null intent runs a background thread. That thread reads
 * the last sync date from the database, sends it with a timestamp and a token, turns the reply
 * into one of three result codes and stops the service. SynchronizationFragment listens for
 * ACTION_CHECK_UPDATE, reads EXTRA_RESULT and checks the static isRunning flag so it does not
 * start a second check.
 */
package ru.dorritix.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.dorritix.database.SushiDatasource;
import ru.dorritix.util.CryptoHelper;

/**
 * 
 * This utility service is responsible for update checking process
 * 
 */
public class CheckUpdatesService extends Service {
	
	// URL for checking for new updates
	private static final String CHECK_URL = "http://shop.example/check_updates_mobile.php";
	
	// parameters names - token, timestamp and last sync date
	private static final String PARAMETER_SYNCDATE = "sync_date";
	private static final String PARAMETER_TIMESTAMP = "timestamp";
	private static final String PARAMETER_TOKEN = "token";
    
	// connection and socket timeout is 5 secs
	private static final int CONNECTION_TIMEOUT = 5000;
	
	public static final String ACTION_CHECK_UPDATE = "check_for_updates";
	public static final String EXTRA_RESULT = "check_result";
	
	/**
	 * Result codes carried in EXTRA_RESULT: a sync is needed, a sync is not needed, or the check
	 * failed with an exception.
	 */
	public static final int RESULT_SYNC_NEEDED = 0x1;
	public static final int RESULT_SYNC_UNNEEDED = 0x2;
	public static final int RESULT_FAILURE = 0x3;
	
	// if service is running then return true
	private static AtomicBoolean isRunning = new AtomicBoolean(false);
	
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
			CheckForUpdateRunnable runnable = new CheckForUpdateRunnable();		
			Thread t = new Thread(runnable);
			t.start();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}		
	
	private class CheckForUpdateRunnable implements Runnable {
		
		@Override
		public void run() {
			
			// getting last sync date from database
			SushiDatasource datasource = new SushiDatasource(getApplicationContext());
			// Used twice, as the sync_date parameter and as part of the token.
			String lastSyncDate = datasource.getLastUpdateDate();
			
			long timestamp = System.currentTimeMillis() / 1000;
				
			try {
	            // creating url
		        Uri.Builder uriBuilder = Uri.parse(CHECK_URL).buildUpon();
		        uriBuilder.appendQueryParameter(PARAMETER_SYNCDATE, lastSyncDate);
		        uriBuilder.appendQueryParameter(PARAMETER_TIMESTAMP, String.valueOf(timestamp));
		        uriBuilder.appendQueryParameter(PARAMETER_TOKEN, getToken(timestamp, lastSyncDate));
		        String request = uriBuilder.build().toString();
		        
		        URL url = new URL(request);
		        URLConnection connection = url.openConnection();		
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(CONNECTION_TIMEOUT); 

				// processing server response
				InputStream inputStream = connection.getInputStream();
				boolean needToSync = getResponse(inputStream);
				inputStream.close();

				// Any exception from building the URL, connecting, reading or timing out becomes
				// RESULT_FAILURE instead of a yes or no answer.
				sendFinishResult(needToSync ? RESULT_SYNC_NEEDED : RESULT_SYNC_UNNEEDED);
			} catch (Exception e) {
				sendFinishResult(RESULT_FAILURE);
				e.printStackTrace();
			} finally {
				// Runs on both paths, so the service is stopped and the flag cleared even after a
				// failure.
				stopSelf();
				isRunning.set(false);
			}
		}
		
		private boolean getResponse(InputStream inputStream) throws IOException {
			StringBuilder result = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			char[] buf = new char[1024];
			int count;
			while ((count = reader.read(buf)) != -1) {
				result.append(buf, 0, count);
			}
			
			reader.close();
			
			// Only a body equal to "true", ignoring case, means a sync is needed; "false", an
			// empty body, or "true" followed by a newline all count as not needed.
			return Boolean.parseBoolean(result.toString());
		}
		
		private String getToken(long timestamp, String syncdate) {
			String timestampHash = CryptoHelper.encodeMD5(String.valueOf(timestamp));
			// The SHA input is the MD5 hash of the decimal timestamp followed directly by the sync
			// date, with no separator.
			return CryptoHelper.encodeSHA(timestampHash + syncdate);
		}
	}
	
	private void sendFinishResult(int result) {		
		Intent i = new Intent();
		i.setAction(ACTION_CHECK_UPDATE);
		i.putExtra(EXTRA_RESULT, result);
		// Delivered only inside this process, to receivers registered with LocalBroadcastManager.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
}
