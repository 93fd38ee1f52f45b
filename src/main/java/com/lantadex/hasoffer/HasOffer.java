/*
 * Records one install-referrer conversion per offer URL by sending an HTTP GET to that URL.
 * initialize hashes the URL and checks SharedPreferences to see whether a conversion for this
 * exact URL has already succeeded; if not, it captures the WebView user agent and registers this
 * object as a receiver. onReceive acts only on intents that carry a "referrer" extra and hands the
 * value to sendConversion. That method retries on a background thread until the server answers
 * 200, then stores the URL hash so later initialize calls skip the work. offerUrl and urlHash are
 * static, so every instance shares them.
 */
package com.lantadex.hasoffer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

public class HasOffer extends BroadcastReceiver {
	
	protected static HasOffer instance = null;
	private Context context = null;
	private IntentFilter intentFilter = null;
	/**
	 * Set true after a stored hash matches or a request returns 200, and reset to false whenever a
	 * referrer arrives; it is written from the request thread as well.
	 */
	boolean operationDone = false;
	/**
	 * Hex SHA-1 of offerUrl, shared by all instances and stored in prefs as the marker of a
	 * finished conversion.
	 */
	private static String urlHash;
	private SharedPreferences prefs = null;
	String userAgent = null;
	/**
	 * "&transaction_id=" is appended to this value, so any replacement must already contain a
	 * query string.
	 */
	static String offerUrl = "http://tracking.example/aff_lsr?offer_id=7";
	
	/**
	 * The receiver-only constructor leaves context and prefs null; onReceive loads prefs from the
	 * broadcast's context instead.
	 */
	public HasOffer() {}
	
	public HasOffer(Context context) {
	
		this.context = context;
		Log.d("HasOffer", "HasOffer lib initialized");
	}
	
	public HasOffer(Context context, String offerUrl) {
	
		this.context = context;
		initialize(offerUrl);
		Log.d("HasOffer", "HasOffer lib initialized");
	}
	
	public void initialize(String offerUrl) {
		
		if (offerUrl == null || context == null)
			throw new InvalidParameterException();

		
		
		HasOffer.offerUrl = offerUrl;

		// If hashing throws, urlHash keeps whatever value it held before.
		try {
			urlHash = Sha1Util.sha1Hex(HasOffer.offerUrl);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
		}

		prefs = context.getSharedPreferences("_HasOfferPrefs_", Context.MODE_PRIVATE);
		
		// The conversion counts as done only when the stored value equals the hash of the current
		// URL, so switching to a new offer URL produces a new hash and triggers a new conversion.
		operationDone = (prefs.getString("_HOCalled_", null) != null && prefs.getString("_HOCalled_", null).equals(urlHash)) ? true : false;
	
		if (operationDone) {
			Log.d("HasOffer", "Operation already done");
		} else {
			// The device's WebView user agent is captured here and sent as the User-Agent header
			// of the request.
			userAgent = new WebView(context).getSettings().getUserAgentString();
			Log.d("HasOffer", "Default user agent:" + userAgent);
			
			// The filter is built once, so repeated initialize calls reuse it.
			if (intentFilter == null) {
				intentFilter = new IntentFilter();
				intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			}
			context.registerReceiver(this, intentFilter);
			
			Log.d("HasOffer", "Operation not yet done!");
		}
		
	
	}
		 
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (prefs == null)
			prefs = context.getSharedPreferences("_HasOfferPrefs_", Context.MODE_PRIVATE);
		
		// Broadcasts without a "referrer" extra, including plain connectivity changes, do nothing
		// here.
		if (intent != null && intent.hasExtra("referrer")) {
			operationDone = false;
			sendConversion(intent.getStringExtra("referrer"));	
		}
	}
	
	/**
	 * Every call starts its own thread, so two referrer broadcasts start two retry loops;
	 * synchronized covers only the thread creation.
	 */
	private synchronized void sendConversion(final String referrer) {	
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				
				String transactionId = referrer;
				Log.d("HasOffer", "Executing action, calling offer URL:" + offerUrl);

				
				while (true) {
					
					HttpURLConnection httpcon = null;
					boolean completed = false;

					try {
						// The referrer is URL-encoded, so "a=b&c" is sent as "a%3Db%26c" and
						// cannot add extra query parameters.
						URL url = new URL(offerUrl + "&transaction_id=" + URLEncoder.encode(transactionId, "UTF-8"));
						
						httpcon = (HttpURLConnection) url.openConnection();
						
						httpcon.setRequestProperty("User-Agent", userAgent);
						httpcon.setRequestMethod("GET");
						httpcon.setDoOutput(false);
						httpcon.setDoInput(true);
						httpcon.setUseCaches(false);
						
						int responseCode = httpcon.getResponseCode();
						String responseMessage = httpcon.getResponseMessage();
						
						// The body is read one byte at a time as chars and is only logged.
						InputStream in = httpcon.getInputStream();
						StringBuffer responseContent = new StringBuffer(1024);
						int ch=0;
						while ((ch=in.read()) != -1)
							responseContent.append((char)ch);
						in.close();
						
						Log.d("HasOffer", "Server response: " + responseContent.toString());
						
						Log.d("HasOffer", "Action result: [" + responseCode + " " + responseMessage + "]");
					
						// Any other status, or an IOException, leaves completed false and the loop
						// tries again.
						if (responseCode == 200) {
							operationDone = true;
							// commit writes synchronously, so the hash is saved before the thread
							// returns.
							prefs.edit().putString("_HOCalled_", String.valueOf(urlHash)).commit();
							Log.d("HasOffer", "Operation complete");
							completed = true;
						}
					
					} catch (MalformedURLException e) {
					} catch (IOException e) {
					} finally {
						// disconnect runs after every attempt, whether it succeeded or failed.
						if (httpcon != null) {
							httpcon.disconnect();
							Log.d("HasOffer", "Connection closed");
						}
					}
					
					// stop retrying once the server accepted the conversion
					if (completed) {
						Log.d("HasOffer", "Thread closed");
						return;
					}
					
					if (!operationDone)
						try {
							// Attempts are spaced 5 seconds apart.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
				}
			}
		});
		t.start();
	}
	
}
