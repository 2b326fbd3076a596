/*
 * Posts a user's feedback text, name and phone to a remote form endpoint on a background thread,
 * then reports the outcome by local broadcast. onStartCommand reads the three extras and starts a
 * SendFeedbackRunnable. Its run builds a form-encoded POST that carries a timestamp and a token
 * derived from it. It then passes the server's answer to sendFinishResult and stops the service.
 */
package ru.dorritix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import ru.dorritix.util.CryptoHelper;

public class SendFeedbackService extends Service {

	private static final String FEEDBACK_URL = "https://menu-shop.example/send_feedback_mobile.php";
	/**
	 * Form field names the endpoint reads; run maps the text, name and phone extras onto them.
	 */
	private static final String PARAM_TEXT = "Comments";
	private static final String PARAM_NAME = "Name";
	private static final String PARAM_PHONE = "Phone";
	private static final String PARAM_TIMESTAMP = "timestamp";
	private static final String PARAM_TOKEN = "token";
		
	/**
	 * Keys shared with callers: the start intent carries EXTRA_TEXT, EXTRA_NAME and EXTRA_PHONE,
	 * and the result broadcast uses this action with a boolean under EXTRA_FEEDBACK_RESULT.
	 */
	public static final String ACTION_FEEDBACK_SEND = "send_feedback";
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_PHONE = "e_phone";
	public static final String EXTRA_NAME = "e_name";
	public static final String EXTRA_FEEDBACK_RESULT = "extra_feedback_result";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts the service after killing it; nothing is
		// sent then.
		if (intent != null) {
			String text = intent.getExtras().getString(EXTRA_TEXT);
			String phone = intent.getExtras().getString(EXTRA_PHONE);
			String name = intent.getExtras().getString(EXTRA_NAME);
			
			// Each start gets its own thread so the network call stays off the main thread.
			SendFeedbackRunnable runnable = new SendFeedbackRunnable(text, name, phone);
			Thread t = new Thread(runnable);
			t.start();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * LocalBroadcastManager delivers only to receivers registered with it inside this app.
	 */
	private void sendFinishResult(boolean result)
	{
		Intent i = new Intent();
		i.setAction(ACTION_FEEDBACK_SEND);
		i.putExtra(EXTRA_FEEDBACK_RESULT, result);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
	
	private class SendFeedbackRunnable implements Runnable
	{
		private String text;
		private String name;
		private String phone;
		
		public SendFeedbackRunnable(String text, String name, String phone)
		{
			this.text = text;
			this.name = name;
			this.phone = phone;
		}
		
		@Override
		public void run() 
		{	
			// Whole seconds since the epoch, sent as a plain field and also used as the token
			// input.
			long timestamp = System.currentTimeMillis() / 1000;
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(FEEDBACK_URL);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(PARAM_TEXT, text));
			params.add(new BasicNameValuePair(PARAM_NAME, name));
			params.add(new BasicNameValuePair(PARAM_PHONE, phone));
			params.add(new BasicNameValuePair(PARAM_TIMESTAMP, String.valueOf(timestamp)));
			params.add(new BasicNameValuePair(PARAM_TOKEN, getToken(timestamp)));
			
			try
			{
				// UrlEncodedFormEntity can throw UnsupportedEncodingException, an IOException, so
				// a bad charset name also ends in the catch below.
				httpPost.setEntity(new UrlEncodedFormEntity(params, "windows-1251"));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws HttpResponseException, an IOException, for status
				// 300 or above, so those replies also report false.
				String response = httpClient.execute(httpPost, responseHandler);
				
				// Boolean.valueOf gives true only for a body equal to "true" ignoring case; "1" or
				// "OK" report false.
				sendFinishResult(Boolean.valueOf(response));
					
			} catch (IOException e) 
			{
				sendFinishResult(false);
				e.printStackTrace();
			}
			finally
			{
				// Runs after success and failure alike; stopSelf without an id stops the service
				// even while another start's thread is still sending.
				httpClient.getConnectionManager().shutdown();
				stopSelf();
			}
		}
		
		private String getToken(long timestamp)
		{
			return CryptoHelper.encodeSHA(String.valueOf(timestamp));
		}
		
	}
}
