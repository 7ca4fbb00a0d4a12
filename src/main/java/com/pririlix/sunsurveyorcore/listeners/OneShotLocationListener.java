package com.pririlix.sunsurveyorcore.listeners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * Collects several location updates and reports one best fix, or a cached fix if no updates arrive
 * in time.
 */
@SuppressLint("NewApi,MissingPermission")
public class OneShotLocationListener implements LocationListener
{
	private static final String LOG_TAG = "DorreVan";
	private static final boolean DEBUG = false;
	
	
	private static final int TIMEOUT_MS = 30000;
	private static final float COORDINATE_THRESHOLD = 0.00005f;

	
	// Increasing the number of required updates will increase the time
	// it takes to update, but also increase the final accuracy
	private static final int SLOW_UPDATE_COUNT = 6;
	private static final int QUICK_UPDATE_COUNT = 3;
	// Quick interval is 1s
	private static final int QUICK_INTERVAL_MS = 1000;
	
	public static final int MAX_UPDATES = 5;
	
	// Delay margin for the postDelayed tasks
	private static final long DELAY_MARGIN_MS = 5000;
	private static final long FAST_INTERVAL_MS = 1000;
	private static final long SLOW_INTERVAL_MS = 2000;

	
	private LocationManager locationManager;
	private Context context;
	
	private LocationCallback callback;
	
	private Handler handler = new Handler();
	private int updateCount;
	private Location bestLocation;
	private Location cachedLocation = null;
	
	private long intervalMs = FAST_INTERVAL_MS;
	private int requiredUpdates = QUICK_UPDATE_COUNT;
	
	/**
	 * Fallback when no live update arrives: stops updates and reports the last known location.
	 */
	private Runnable useLastLocationTask = new Runnable()
	{
		@Override
		public void run()
		{
			handler.removeCallbacks(postLocationTask);
			locationManager.removeUpdates(OneShotLocationListener.this);
			// Cached location exists
			log("LocationOneShotLocationListener: Use Last Location Task - using last location from providers");
			callback.onLocationResult(cachedLocation);
		}
	};

	/**
	 * Reports the best fix so far and stops listening; bestLocation is non-null here because it is
	 * set before this task is posted.
	 */
	private Runnable postLocationTask = new Runnable()
	{
		@Override
		public void run()
		{
			handler.removeCallbacks(useLastLocationTask);
			locationManager.removeUpdates(OneShotLocationListener.this);
			log("LocationOneShotLocationListener: posting location: accuracy: " + bestLocation.getAccuracy());
			callback.onLocationResult(bestLocation);
		}
	};

	private boolean equalsNullSafe(String string1, String string2)
	{
	    if (string1 == null)
		{
	        return string2 == null;
	    }
		else
		{
	        return string1.equals(string2);
	    }
	}

	public OneShotLocationListener(Context context)
	{
		this(context, null);
	}
	
	public OneShotLocationListener(Context context, LocationCallback callback)
	{
		this.context = context;
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		this.callback = callback;
	}
	
	protected static void log(String s)
	{
		if (DEBUG)
		{
			Log.v(LOG_TAG, s);
		}
	}
	
	/**
	 * Determines whether one {@link Location} reading is better than the
	 * current {@link Location} fix
	 * 
	 * @param location
	 *            The new {@link Location} that you want to evaluate
	 * @param currentBestLocation
	 *            The current {@link Location} fix, to which you want to compare
	 *            the new reading
	 * @return true if the new reading is better than the current reading, false
	 *         otherwise
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation)
	{
		if (currentBestLocation == null)
		{
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Fixes more than 30 s apart in either direction are decided on age alone.
		boolean isSignificantlyNewer = timeDelta > TIMEOUT_MS;
		boolean isSignificantlyOlder = timeDelta < -TIMEOUT_MS;
		boolean isNewer = timeDelta > 0;

		// If it's been more than the timeout since the current location, use
		// the new location
		// because the user has likely moved
		if (isSignificantlyNewer)
		{
			return true;
			// If the new location is more than the timeout older, it must be
			// worse
		}
		else if (isSignificantlyOlder)
		{
			return false;
		}

		// A fix that barely moved from the current one is not considered better
		if (!(Math.abs(location.getLatitude() - currentBestLocation.getLatitude()) > COORDINATE_THRESHOLD) && 
				!(Math.abs(location.getLongitude() - currentBestLocation.getLongitude()) > COORDINATE_THRESHOLD)
				)
		{
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Accuracy is in metres, so a fix more than 200 m less accurate counts as significantly
		// worse.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = equalsNullSafe(
				location.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate)
		{
			return true;
		}
		else if (isNewer && !isLessAccurate)
		{
			return true;
		}
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
		{
			return true;
		}
		return false;
	}


	public void removeUpdates()
	{
		locationManager.removeUpdates(this);
	}

	public void attachContext(Context context)
	{
	}

	/**
	 * Leaves postLocationTask queued, so a pending report can still fire.
	 */
	public void cancelPendingTasks()
	{
		handler.removeCallbacks(useLastLocationTask);
		locationManager.removeUpdates(this);
	}

	public void removeLocationUpdates()
	{
		log("removeLocationUpdates");

		locationManager.removeUpdates(this);
		handler.removeCallbacks(useLastLocationTask);
		handler.removeCallbacks(postLocationTask);
	}

	/**
	 * Resets state, seeds bestLocation from the newest cached fix across passive, network and GPS,
	 * and starts updates. Quick mode needs 3 updates at 1 s; slow mode needs 6 at 2 s.
	 */
	public void requestLocationUpdates(boolean quick)
	{
		log("requestLocationUpdates: quick: " + quick);
		// Reset Update Count
		updateCount = 0;
		bestLocation = null;
		requiredUpdates = quick ? QUICK_UPDATE_COUNT : SLOW_UPDATE_COUNT;
		intervalMs = quick ? FAST_INTERVAL_MS : SLOW_INTERVAL_MS;
		cachedLocation = null;
		cachedLocation = locationManager
				.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		
		Location cachedNetworkLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// A newer network fix replaces the passive one; if the passive fix is null, the network
		// fix is taken even when it is null too.
		if(cachedLocation == null || (cachedLocation != null && cachedNetworkLocation != null && cachedNetworkLocation.getTime() > cachedLocation.getTime()))
		{
			cachedLocation = cachedNetworkLocation;
		}

		Location cachedGPSLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(cachedLocation == null || (cachedLocation != null && cachedGPSLocation != null && cachedGPSLocation.getTime() > cachedLocation.getTime()))
		{
			cachedLocation = cachedGPSLocation;
		}
		
		if (cachedLocation != null)
		{
			// Cached location exists
			OneShotLocationListener.log("Last location from providers exists, queuing up delayed task");
			// If exists, set best location to this cached location
			bestLocation = cachedLocation;
			// Enqueue delayed callback with the cached location
			handler.postDelayed(useLastLocationTask, (intervalMs + DELAY_MARGIN_MS) * 2);
		}
		if (quick)
		{
			// Use fast provider
			if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
			{
				log("requestLocationUpdates: quick: " + quick + " using passive provider");
				locationManager.requestLocationUpdates(
						LocationManager.PASSIVE_PROVIDER,
						intervalMs, 0,
						this, context.getMainLooper());
			}
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				log("requestLocationUpdates: quick: " + quick + " using network provider");
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						intervalMs, 0,
						this, context.getMainLooper());
			}			
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				log("requestLocationUpdates: quick: " + quick + " using gps provider");
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						intervalMs, 0,
						this, context.getMainLooper());
			}
		}
		else
		{
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
			criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
	
			
			log("requestLocationUpdates: quick: " + quick + " using best provider");
			// getBestProvider may return null when no enabled provider matches the criteria.
			String bestProvider = locationManager.getBestProvider(criteria, true);
			if (bestProvider != null)
			{
				locationManager.requestLocationUpdates(
						bestProvider,
						intervalMs, 0,
						this, context.getMainLooper());
			}
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		updateCount++;
		log("LocationOneShotListener.onLocationChanged(): update: " + updateCount);
		// Any live update cancels the cached-location fallback for good.
		handler.removeCallbacks(useLastLocationTask);
		// We got a location, so cancel/repost the previously queued
		// delayed locations
		handler.removeCallbacks(postLocationTask);
		// Set the best location
		if (isBetterLocation(location, bestLocation))
		{
			bestLocation = location;
		}
		// Check if at required number of updates, then schedule
		// immediate
		if (updateCount >= requiredUpdates)
		{
			handler.post(postLocationTask);
		}
		// We got a location, so if we don't get any more for a while,
		// notify with this location
		else
		{
			// If no further update arrives within interval + 5 s, for example 6 s in quick mode,
			// the best fix so far is reported.
			handler.postDelayed(postLocationTask, intervalMs + DELAY_MARGIN_MS);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{		
	}


	public void clearBestLocation()
	{
		bestLocation = null;		
	}

	public void setCallback(LocationCallback callback)
	{
		this.callback = callback;
	}
}
