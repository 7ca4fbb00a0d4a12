/*
 * Turns a Location into a street Address using the platform Geocoder on an AsyncTask, and reports
 * the outcome to one listener through a Handler bound to the thread that built the service.
 * getAddress first checks a static cache keyed by coordinates snapped to a 0.00005-degree grid. On
 * a miss, startLookup cancels any running task, arms a timeout and starts a new task, and that
 * task starts its own retries after IOExceptions. The task, listener and timeout are instance
 * state shared by successive tasks, so one service runs one lookup at a time. A separate static
 * helper queries a web geocoding endpoint with an address string.
 */
package com.pririlix.sunsurveyorcore.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import logging.Logger;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressLookupService {

	private static final boolean DEBUG = false;
	/**
	 * Max number of items in the cache
	 */
	private static final int MAX_CACHE_SIZE = 200;
	/**
	 * Lookup timeout (in ms)
	 */
	private static final long TIMEOUT_MS = 5000;
	/**
	 * Marker address returned when the geocoder has no result
	 */
	private static final Address NO_RESULT_ADDRESS = new Address(null);

	/**
	 * Enumeration representing described error conditions
	 *
	 */
	public static enum AddressLookupError {
		/**
		 * TOO_MANY_RETRIES is sent after repeated IOExceptions pass the retry limit. NO_RESULT is
		 * sent when the geocoder returns an empty list. TIMEOUT is sent when the first task is
		 * still running after TIMEOUT_MS.
		 */
		TOO_MANY_RETRIES,
		UNKNOWN_ERROR,
		NO_RESULT,
		TIMEOUT
	}

	/**
	 * Simple callback interface
	 *
	 */
	public static interface AddressLookupListener {
		public void onSuccess(Address result);
		public void onError(AddressLookupError errorCode);
	}


	/**
	 * Decoupling structure which allows us to pass a number of things into the
	 * background task
	 *
	 */
	private class AddressLookupRequest {
		Location location;
		int attempt;

		public AddressLookupRequest(Location location, int attempt) {
			this.location = location;
			this.attempt = attempt;
		}
	}

	/**
	 * Handler we'll use to invoke callback methods on the creating thread
	 */
	private Handler handler = new Handler();

	/**
	 * Cancels the task that is current when it fires, then reports TIMEOUT directly. A cancelled
	 * AsyncTask gets onCancelled instead of onPostExecute, so the listener does not also receive a
	 * result.
	 */
	private Runnable timeoutTask = new Runnable() {
		public void run() {
			if (task != null && !task.isCancelled()) {
				log("timeoutTask.run(): timing out address lookup...");
				task.cancel(true);
				if (listener != null)
					listener.onError(AddressLookupError.TIMEOUT);
			}
		}
	};

	/**
	 * Static, so every instance shares it. Only successful addresses are stored, so empty answers
	 * and failures are looked up again next time.
	 */
	private static Map<String, Address> addressCache = new HashMap<String, Address>();
	private static final DecimalFormat COORDINATE_FORMAT = new DecimalFormat( "0.0000" );

	private void cacheAddress(Location location, Address address) {

		// The check runs before the insert, so the map grows to 201 entries and the next insert
		// empties it, leaving 1.
		if (addressCache.size() > MAX_CACHE_SIZE)
			addressCache.clear();

		addressCache.put(cacheKey(location), address);
	}

	public static void clearCache() {
		addressCache.clear();
	}

	/**
	 * stop() cancels the previous task, so only the newest lookup can deliver a result. Removing
	 * the pending timeout before posting a new one keeps exactly one timeout armed, counted from
	 * this call.
	 */
	private synchronized void startLookup(Location location) {

		stop();

		task = new AddressLookupTask();

		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, TIMEOUT_MS);

		task.execute(new AddressLookupRequest(location, 0), null, null);
	}

	/**
	 * Snaps each coordinate to the nearest multiple of 0.00005 and prints it with four decimals,
	 * so nearby points share a key. Example: latitude 10.00002 / 0.00005 = 200000.4, which rounds
	 * to 200000 and gives 10.0, printed "10.0000". With longitude -20.00001 the key is
	 * "10.0000_-20.0000".
	 */
	private String cacheKey(Location location) {

		NumberFormat cacheFormat = COORDINATE_FORMAT;

		return cacheFormat.format(Math.round(location.getLatitude()/0.00005) * 0.00005)
		+ "_"
		+ cacheFormat.format(Math.round(location.getLongitude()/0.00005) * 0.00005);
	}

	private Address getCachedAddress(Location location) {
		return addressCache.get(cacheKey(location));
	}

	//------------------------------------------------------------------
	//task definition
	//------------------------------------------------------------------
	private class AddressLookupTask extends AsyncTask<AddressLookupRequest, Void, Address> {

		/**
		 * Every query waits DELAY_MS first, and a failed one waits RETRY_DELAY_MS more before
		 * returning, so retried queries start at least 2350 ms apart.
		 */
		private static final int DELAY_MS = 350; //minimum delay between queries
		private static final int RETRY_DELAY_MS = 2000; //amount of time to wait after a failed query
		private static final int MAX_RETRIES = 3;

		private Location location = null;
		private int attempts = 0;


		@Override
		protected Address doInBackground(AddressLookupRequest...request) {

			if (request == null || request.length == 0) {
				return null;
			}

			AddressLookupRequest req = request[0];

			attempts = req.attempt;
			location = req.location;

			//sleep to prevent too many requests
			try {
				// cancel(true) interrupts this sleep. The exception is swallowed, but a cancelled
				// task's result never reaches onPostExecute.
				Thread.sleep(DELAY_MS);
			} catch (Throwable t) { }

			try {

				List<Address> results = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				// Counted only when the geocoder answers. After an IOException, attempts keeps the
				// request's value.
				attempts++;

				if (results.size() > 0) {
					return results.get(0);
				} else {
					log("AddressLookupTask.doInBackground(): no results found yet.");
					// Returning this marker instead of null lets onPostExecute tell an empty
					// answer from a failure, so an empty answer is reported without a retry.
					return NO_RESULT_ADDRESS;
				}
			} catch (IOException exception) {

				log("AddressLookupTask.doInBackground(): failure, ioexception.");

				try {
					//pause before the lookup is retried
					Thread.sleep(RETRY_DELAY_MS);
				} catch (Throwable t) { }

				return null;
			}
		}

		@Override
		@SuppressLint("NewApi")
		protected void onCancelled(Address result) {
			super.onCancelled(result);
			log("AddressLookupTask.onCancelled(result)");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			log("AddressLookupTask.onCancelled()");
		}

		@Override
		protected void onPostExecute(final Address result) {

			super.onPostExecute(result);

			// The timeout is armed only in startLookup and is removed here, so it covers only the
			// first task of a lookup.
			handler.removeCallbacks(timeoutTask);

			if (isCancelled())
				return;

			if (result == null) {

				// Starting at attempt 0, failed tasks run with attempts 0, 1, 2 and 3. At 3 the
				// limit stops the retries, so a lookup makes at most four queries before
				// TOO_MANY_RETRIES.
				if (attempts < MAX_RETRIES) {

					log("AddressLookupTask.onPostExecute(): retrying...");

					//try fetching the address again
					task = new AddressLookupTask();
					task.execute( new AddressLookupRequest(location, attempts+1), null, null);

				} else {

					log("AddressLookupTask.onPostExecute(): max retry count reached, stopping.");

					if (listener != null) {
						// The callback is posted through the handler and the listener is checked
						// again inside it, because setListener may clear the listener before the
						// Runnable runs.
						handler.post(new Runnable() {
							public void run() {
								if (listener != null)
									listener.onError(AddressLookupError.TOO_MANY_RETRIES);
							}
						});
					}
				}
			} else if (NO_RESULT_ADDRESS.equals(result)) {

				log("AddressLookupTask.onPostExecute(): Failure: service had no result for location");
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null)
								listener.onError(AddressLookupError.NO_RESULT);
						}
					});
				}
			} else {

				log("AddressLookupTask.onPostExecute(): Success: result: " + result);

				cacheAddress(location, result);

				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null)
								listener.onSuccess(result);
						}
					});
				}
			}

		}

	}

	//allow these vars to be shared across task executions. note that this model only
	//works if only one task is running against this service at any given time
	private Geocoder geocoder = null;
	private AddressLookupTask task;
	private AddressLookupListener listener;

	public AddressLookupService(Context context) {
		geocoder = new Geocoder(context, Locale.getDefault());
	}

	public AddressLookupService(Context context, AddressLookupListener listener) {
		this(context);
		this.listener = listener;
	}

	/**
	 * Does nothing when there is no listener. A cache hit calls the listener immediately on the
	 * calling thread, while a miss calls back later through the handler.
	 */
	public void getAddress(Location location) {

		if (listener == null)
			return;

		Address result = getCachedAddress(location);

		if (result != null) {

			log("getAddress(): cache hit: " + cacheKey(location));

			if ("".equals(result)) {
				if (listener != null)
					listener.onError(AddressLookupError.NO_RESULT);
			} else {
				if (listener != null)
					listener.onSuccess(result);
			}

		} else {
			log("getAddress(): cache MISS: " + cacheKey(location));
			startLookup(location);
		}
	}

	public void setListener(AddressLookupListener listener) {
		this.listener = listener;
	}

	/**
	 * Cancels the task, if it exists.
	 */
	public void stop() {
		if (task != null) {

			log("stop(): Cancelling current task");

			// Cancelling leaves the timeout posted, but the timeout skips a task that is already
			// cancelled.
			task.cancel(true);
		}
	}

    private static void log(String message) {

    	// Build log string
        StringBuilder buffer = new StringBuilder();
        buffer.append("AddressLookupService: ").append(message);

        // Log the complete log entry
        Logger.log(buffer.toString());
    }

    /**
     * Blocks the calling thread on an HTTP request for the URL-encoded address. An encoding,
     * network or parse failure is logged and an empty JSONObject is returned. A network failure
     * leaves the body empty, which then fails parsing and ends in the same result.
     */
    public static JSONObject getLocationInfoFromMapsApi(String address) {
    	OkHttpClient client = new OkHttpClient();

    	JSONObject jsonObject = new JSONObject(); //empty default

    	try {

    		Request request = new Request.Builder()
    		.url("https://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode(address, "UTF-8") + "&key=YOUR_GOOGLE_API_KEY")
    		.build();

    		StringBuilder result = new StringBuilder();

    		try {
    			result.append(client.newCall(request).execute().body().string());
    		} catch (IOException ex) {
    			Logger.log("AddressLookupService.getLocationInfoFromMapsAPI: IOException: " + ex);
    		}

    		try {
    			jsonObject = new JSONObject(result.toString());
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	} catch (UnsupportedEncodingException e) {
    		Logger.log("AddressLookupService.getLocationInfoFromMapsAPI: UnsupportedEncodingException: " + e);
    	}

    	return jsonObject;
    }
}
