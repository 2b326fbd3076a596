/*
 * Downloads extra display data (a phone number, a logo address, five texts and a checked value)
 * from a JSON endpoint and stores it in shared preferences. Each start with a non-null intent runs
 * one background thread. That thread signs the request with a timestamp token, parses the reply,
 * writes the preferences, broadcasts success or failure and then stops the service. The static
 * isRunning flag is set on start and cleared when the thread ends, so other components can check
 * whether a download is in progress.
 */
package ru.dorritix.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import ru.dorritix.util.CryptoHelper;
import ru.dorritix.util.SharedPreferenceUtil;

/**
 * 
 * Service for downloading additional texts, phone and logo info
 *
 */
public class AdditionalDataService extends Service {

    private static final String ADD_DATA_URL = "http://shop.example/app_texts_json.php";
    private static final String PARAMETER_TIMESTAMP = "timestamp";
    private static final String PARAMETER_TOKEN = "token";
    private static final String IMAGE_URL = "http://shop.example/netcat_files/";

    private static final int CONNECTION_TIMEOUT = 5000;

    public static final String ACTION_ADD_DATA = "ru.dorritix.util.additionaldatabroadcast";
    public static final String EXTRA_RESULT = "add_data_result";
    public static final String RESULT_SUCCESS = "success";
	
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
		// A null intent starts no thread.
		if (intent != null) {
			isRunning.set(true);
			AdditionalDataRunnable runnable = new AdditionalDataRunnable();
			Thread t = new Thread(runnable);
			t.start();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private class AdditionalDataRunnable implements Runnable {
		
		@Override
		public void run() {
			// Unix time in whole seconds (for example 2500 ms gives 2), used both as a query
			// parameter and as the input to the token.
			long timestamp = System.currentTimeMillis() / 1000;
				
			try {
	            // building url
		        Uri.Builder uriBuilder = Uri.parse(ADD_DATA_URL).buildUpon();
		        uriBuilder.appendQueryParameter(PARAMETER_TIMESTAMP, String.valueOf(timestamp));
		        uriBuilder.appendQueryParameter(PARAMETER_TOKEN, getToken(timestamp));
		        String request = uriBuilder.build().toString();
		        
		        URL url = new URL(request);
		        URLConnection connection = url.openConnection();		
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				// The same five-second limit applies to connecting and to each read; a timeout
				// throws and ends in a failure broadcast.
				connection.setReadTimeout(CONNECTION_TIMEOUT); 

				// processing server response				
				InputStream inputStream = connection.getInputStream();
				parseResponse(inputStream);
				inputStream.close();

				sendFinishResult(true);
			} catch (Exception e) {
				sendFinishResult(false);
				e.printStackTrace();
			} finally {
				// Runs after success and failure alike, so the service is always stopped and the
				// flag always cleared.
				stopSelf();
				isRunning.set(false);
			}
		}
		
		private String getImagePath(String imgName) {
			// Keeps only the text after the last colon and appends it to IMAGE_URL, so
			// "img:logo.png" becomes IMAGE_URL plus "logo.png"; a name with no colon is used
			// whole, because lastIndexOf returns -1.
			int index = imgName.lastIndexOf(":");
			return IMAGE_URL + imgName.substring(index + 1);
		}
		
		private void parseResponse(InputStream inputStream) throws Exception {
			StringBuilder result = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			char[] buf = new char[1024];
			int count;
			while ((count = reader.read(buf)) != -1) {
				result.append(buf, 0, count);
			}
			
			reader.close();
			
			// All eight keys are read before any preference is written, so a reply missing one of
			// them throws JSONException and leaves every stored value unchanged.
			JSONObject json = new JSONObject(result.toString());
			String phoneMp = json.getString("PhoneMP");
			String logoMp = getImagePath(json.getString("LogoMP"));
			String text1Mp = json.getString("Text1MP");
			String text2Mp = json.getString("Text2MP");
			String text3Mp = json.getString("Text3MP");
			String text4Mp = json.getString("Text4MP");
			String text5Mp = json.getString("Text5MP");
			String checkedMp = json.getString("Checked");
			
			SharedPreferenceUtil.writeToPreference(getApplicationContext(), "phoneMp", phoneMp);
			SharedPreferenceUtil.writeToPreference(getApplicationContext(), "logoMp", logoMp);
			SharedPreferenceUtil.writeToPreference(getApplicationContext(), "text1mp", text1Mp);
			SharedPreferenceUtil.writeToPreference(getApplicationContext(), "text2mp", text2Mp);
			SharedPreferenceUtil.writeToPreference(getApplicationContext(), "text3mp", text3Mp);
			SharedPreferenceUtil.writeToPreference(getApplicationContext(), "text4mp", text4Mp);
			SharedPreferenceUtil.writeToPreference(getApplicationContext(), "text5mp", text5Mp);
			SharedPreferenceUtil.writeToPreference(getApplicationContext(), "checkedMp", checkedMp);
		}
		
		private String getToken(long timestamp) {
			// The token is the SHA hash of the MD5 hash of the decimal timestamp.
			String timestampHash = CryptoHelper.encodeMD5(String.valueOf(timestamp));
			return CryptoHelper.encodeSHA(timestampHash);
		}
	}
	
    private void sendFinishResult(boolean result) {
        Intent i = new Intent();
        i.setAction(ACTION_ADD_DATA);
        // The boolean is stored under the key RESULT_SUCCESS and sent with Context.sendBroadcast,
        // not LocalBroadcastManager, so a receiver must register with a context to see it.
        i.putExtra(RESULT_SUCCESS, result);        			
		sendBroadcast(i);
    }
}
