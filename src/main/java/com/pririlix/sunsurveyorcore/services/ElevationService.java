/*
 * Fetches ground elevation for a latitude and longitude from a Geonames-style or Google web
 * service on an AsyncTask, and reports it to one listener through a Handler bound to the creating
 * thread. getElevation checks a static cache keyed by coordinates snapped to a 0.00005-degree
 * grid, and on a miss startLookup cancels the running task and starts a new one. The query methods
 * run on the background thread and write the cache themselves, storing the NO_VALUE marker when
 * the service has no data. A Google over-query-limit answer sets a flag, and the next miss then
 * reports SERVICE_DISABLED and falls back to Geonames.
 */
package com.pririlix.sunsurveyorcore.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.prefs.SettingsManager;
import logging.Logger;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Elevation query service; performs elevation queries using one of the
 * configured external services, ie either geonames or google, and returns
 * the altitude for the lat and lon. Also handles service over query limit.
 */
public class ElevationService {

	/**
	 * A distinct Double object that is compared by identity, so it marks "no data" while a real
	 * elevation of 0 parsed from a response is a different object and still counts as a result.
	 */
	@SuppressLint("UseValueOf")
	private static final Double NO_VALUE = new Double(0);
	private static final DecimalFormat COORDINATE_FORMAT = new DecimalFormat( "0.0000" );
		
	/**
	 * Elevation service providers
	 *
	 */
	private static enum ElevationProvider {
		GOOGLE,
		GEONAMES
	}
	
		
	
	/**
	 * Enumeration representing described error conditions
	 *
	 */
	public static enum ElevationError {
		SERVICE_DISABLED,
		UNKNOWN_ERROR,
		NO_RESULT
	}
	
	/**
	 * Simple callback interface
	 *
	 */
	public static interface ElevationListener {
		public void onElevation(Double elevation);
		public void onError(ElevationError errorCode);
	}

	

	/**
	 * Handler we'll use to invoke callback methods on the creating thread
	 */
	private Handler handler = new Handler();
	
	
	/**
	 * Synchronized because the query methods write it from the task's background thread while
	 * getElevation reads it on the caller's thread. Failures are not stored, but NO_VALUE answers
	 * are.
	 */
	private static Map<String, Double> cache = Collections.synchronizedMap(new HashMap<String, Double>());
	

	private void cacheElevation(double latitude, double longitude, Double elevation) {		
		cache.put(cacheKey(latitude, longitude), elevation);
	}
	
	public static void clearCache() {
		cache.clear();
	}
	
	private synchronized void startLookup(double latitude, double longitude) {
		stop();		
		task = new ElevationTask();
		task.execute(latitude, longitude);
	}
	
	/**
	 * Cloned on each call so concurrent callers do not share one DecimalFormat. Coordinates snap
	 * to multiples of 0.00005 with four decimals, the same as the address cache.
	 */
	private String cacheKey(double latitude, double longitude) {

		NumberFormat cacheFormat = (NumberFormat) COORDINATE_FORMAT.clone();

		return cacheFormat.format(Math.round(latitude/0.00005) * 0.00005)
		+ "_"
		+ cacheFormat.format(Math.round(longitude/0.00005) * 0.00005);
	}
	
	private Double getCachedElevation(double latitude, double longitude) {
		return cache.get(cacheKey(latitude, longitude));
	}

	//------------------------------------------------------------------
	//task definition
	//------------------------------------------------------------------
	private class ElevationTask extends AsyncTask<Double, Void, Double> {

		private static final int DELAY_MS = 375; //minimum delay between queries

		@Override
		protected Double doInBackground(Double...arg) {

			// Any exception, including an interrupted sleep or an unparsable number from a query,
			// is logged and turned into null, which onPostExecute reports as UNKNOWN_ERROR. arg[0]
			// is latitude and arg[1] is longitude.
			try {
				Thread.sleep(DELAY_MS); //small delay before querying
				if (!isCancelled()) {
					logMessage("GetElevationTask: >>> calling web service");
					switch (provider) {
						case GOOGLE:
							return queryGoogle(arg[0], arg[1]);
						case GEONAMES:
							return queryGeonames(arg[0], arg[1]);
					}
				}
			} catch (Exception ex) {
				logMessage("GetElevationTask.doInBackground(): exception: " + ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Double elevation) {			

			if (isCancelled())
				return;
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					// null means failure, the NO_VALUE instance means the service had no data, and
					// any other value is a real elevation.
					if (elevation == null) {
						if (listener != null) {
							logMessage("GetElevationTask.onPostExecute(): Failure: unknown error");							
							listener.onError(ElevationError.UNKNOWN_ERROR);
						}
					} else if (elevation == NO_VALUE) {	
						if (listener != null) {
							logMessage("GetElevationTask.onPostExecute(): Failure: service had no result for location");
							listener.onError(ElevationError.NO_RESULT);
						}
					} else {
						if (listener != null) {
							logMessage("GetElevationTask.onPostExecute(): Success: result: " + String.valueOf(elevation));							
							listener.onElevation(elevation);
						}							
					}	
				}	
			});

		}

	}

	private ElevationTask task;
	private ElevationListener listener;
	private String username;
	/**
	 * Set only by queryGoogle. It is read by getElevation on the next cache miss while the
	 * provider is GOOGLE.
	 */
	private boolean overQueryLimit = false;
	
	private ElevationProvider provider = ElevationProvider.GEONAMES;
	
	
	
	public ElevationService(String username) {
		this(null, null, username);
	}
	
	public ElevationService(ElevationListener listener, String username) {
		this(null, listener, username);
	}
	
	public ElevationService(Context context, ElevationListener listener, String username) {
		this.listener = listener;
		this.username = username;
	}

	/**
	 * A cache hit calls the listener immediately on the calling thread, while a miss calls back
	 * later through the handler.
	 */
	public void getElevation(double latitude, double longitude) {

		Double result = getCachedElevation(latitude, longitude);
		
		if (result != null) {
			
			logMessage("getElevation(): cache hit");
			
			if (result == NO_VALUE) {
				if (listener != null)
					listener.onError(ElevationError.NO_RESULT);
			} else {						
				if (listener != null)
					listener.onElevation(result);
			}

		} else {		
			
			switch (provider) {
				case GOOGLE:
					// The listener may get SERVICE_DISABLED and then, from the same call, a
					// Geonames elevation. From then on the provider stays GEONAMES.
					if (overQueryLimit) {						
						if (listener != null) {
							logMessage("getElevation(): cache miss: is disabled, switching to geonames");							
							listener.onError(ElevationError.SERVICE_DISABLED);
						}
						provider = ElevationProvider.GEONAMES;
						startLookup(latitude, longitude);
					} else {
						logMessage("getElevation(): cache miss: using GOOGLE provider");
						startLookup(latitude, longitude);
					}
					break;
				case GEONAMES:
					logMessage("getElevation(): cache miss: using GEONAMES provider");					
					startLookup(latitude, longitude);						
					break;				
			}
		}
	}
	
	public void setListener(ElevationListener listener) {
		this.listener = listener;
	}

	/**
	 * Cancels the task, if it exists.
	 */
	public void stop() {
		if (task != null) {

			logMessage("doElevationLookup(): Cancelling current task");
			
			task.cancel(true);
		}
	}

    private static void log(String message) {    	
    	// Build log string
        StringBuilder buffer = new StringBuilder();
        buffer.append("ElevationService: ").append(message);
        // Log the complete log entry
        Logger.log(buffer.toString());
    }
    

    static void logMessage(String message) {
        ElevationService.log(message);
    }    
    
	private Double queryGeonames(double latitude, double longitude) {

		OkHttpClient client = new OkHttpClient();
		Double elevation = null;

		try {
			String url = SettingsManager.getInstance().getElevationServiceUrl() + "/srtm3?lat=" + String.valueOf(latitude) + "&lng=" + String.valueOf(longitude)
					+ "&username=" + username;
			Request request = new Request.Builder().url(url).build();

			String result = client.newCall(request).execute().body().string();

			log("getValueFromGeonamesService: " + result);

			// An empty body or the value -32768 means no data. NO_VALUE is cached in that case, so
			// later hits in the same grid cell report NO_RESULT without a network call.
			if (result != null && !result.equals("") && !result.trim().equals("-32768")) {
				elevation = Double.valueOf(result);
				cacheElevation(latitude, longitude, elevation);
			} else {
				elevation = NO_VALUE;
				cacheElevation(latitude, longitude, elevation);
			}
		} catch (IOException e) {
			log("getValueFromGeonamesService(): IOException " + e);
		}

		return elevation;
	}

	private Double queryGoogle(double latitude, double longitude) {

		OkHttpClient client = new OkHttpClient();
		Double elevation = null;

		try {
			String url = "https://maps.googleapis.com/maps/api/elevation/xml?locations=" + String.valueOf(latitude) + "," + String.valueOf(longitude)
					+ "&key=YOUR_GOOGLE_API_KEY";

			Request response = new Request.Builder().url(url).build();

			String resString =  client.newCall(response).execute().body().string();

			if (resString.indexOf("<elevation>") != -1) {
				// The offsets 11 and 8 are the lengths of "<elevation>" and "<status>", so the
				// substring starts just after the opening tag.
				String strElevation = resString.substring(resString.indexOf("<elevation>")+11, resString.indexOf("</elevation>"));
				elevation = Double.valueOf(strElevation);
				cacheElevation(latitude, longitude, elevation);
			} else {
				if (resString.indexOf("<status>") != -1) {
					String status = resString.substring(resString.indexOf("<status>")+8, resString.indexOf("</status>"));
					// Only the status text is checked. This query still returns null, and the
					// switch to Geonames happens on the next cache miss.
					if ("OVER_QUERY_LIMIT".equals(status)) {
						overQueryLimit = true;
					}
				}
			}
		} catch (IOException e) {
			log("getElevationFromGoogleWebService(): IOException " + e);
		}

		return elevation;
	}
}
