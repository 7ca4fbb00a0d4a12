/*
 * Fetches one current location from the Google Play services fused location provider and passes it
 * to a LocationCallback. onStart gets the fused client and marks the listener available.
 * requestLocationUpdates then issues a single current-location request tied to a fresh
 * cancellation token and forwards a non-null result to the callback. onPause and onStop cancel the
 * pending request, and onStop also clears availability, so onStart must run again before a new
 * request does anything. The platform LocationListener methods do no more than log.
 */
package com.dorrevan.app.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pririlix.sunsurveyorcore.listeners.LocationCallback;

import logging.Logger;

public class OneShotLocationListener implements LocationListener, com.google.android.gms.location.LocationListener  {

	/**
	 * volatile so a read from another thread sees the latest value written by onStart or onStop.
	 */
	private volatile boolean available = false;
	private Location lastLocation;
	private LocationCallback callback;
	private FusedLocationProviderClient fusedClient;

	private CancellationTokenSource cancellationSource;
	CancellationToken cancellationToken;

	public OneShotLocationListener(Context context) {
		// With no callback, requestLocationUpdates does nothing until setCallback supplies one.
		this(context, null);
	}
	
	public OneShotLocationListener(Context context, LocationCallback callback) {
		this.callback = callback;
	}

	public boolean isAvailable() {
		return this.available;
	}
	
	public void onLocationChanged(Location loc) {

	}

	public void onProviderDisabled(String provider) {
		logMessage("GMSLocationOneShotListener.onProviderDisabled(): " + provider);
	}

	public void onProviderEnabled(String provider) {
		logMessage("GMSLocationOneShotListener.onProviderEnabled(): " + provider);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		logMessage("GMSLocationOneShotListener.onStatusChanged(): " + provider + " status: " + status);
	}
	
	public void onPause() {
		logMessage("GMSLocationOneShotListener.onPause(): isAvailable? " + available);
		this.cancelRequest();
	}

	public void onStart(Context context) {
		available = false;
		fusedClient = LocationServices.getFusedLocationProviderClient(context);
		if(fusedClient != null) {
			available = true;
		}
		logMessage("GMSLocationOneShotListener.onStart(): isAvailable? " + available);
	}
	
	public void onStop() {
		logMessage("GMSLocationOneShotListener.onStop(): isAvailable? " + available);
		this.cancelRequest();
		available = false;
	}

	public void cancelRequest() {
		// Does nothing if no request has been made yet or the newest request was already
		// cancelled.
		if(cancellationSource != null && !cancellationSource.getToken().isCancellationRequested()) {
			cancellationSource.cancel();
		}
	}

	public void requestLocationUpdates(boolean isQuickLocation) {
		logMessage("GMSLocationOneShotListener.requestLocationUpdates(): isAvailable? " + available + " quick? " + isQuickLocation);
		if (available && callback != null) {
			// A new source replaces the previous reference without cancelling it, so cancelRequest
			// can only reach the newest request.
			cancellationSource = new CancellationTokenSource();
			cancellationToken = cancellationSource.getToken();

			cancellationToken.onCanceledRequested(() -> {
				logMessage("Location request was cancelled");
			});
			// Accepts a cached fix up to 10000 ms old and limits granularity to what the granted
			// permission allows. A quick request uses balanced-power accuracy, and any other
			// request uses high accuracy.
			Task<Location> currentLocationTask = fusedClient.getCurrentLocation(
					new CurrentLocationRequest.Builder()
							.setMaxUpdateAgeMillis(10000)
							.setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
							.setPriority(isQuickLocation ? Priority.PRIORITY_BALANCED_POWER_ACCURACY : Priority.PRIORITY_HIGH_ACCURACY)
							.build(), cancellationToken);
			// Registered without an executor, so the Tasks API runs this on the main thread. The
			// lambda reads the callback field when the result arrives, so a callback swapped in by
			// setCallback meanwhile receives it.
			currentLocationTask.addOnSuccessListener((OnSuccessListener<Location>) location -> {
						//A successful request may still deliver no location
						if(location != null) {
							lastLocation = location;
							callback.onLocationResult(location);
						}
					}
			);
			// Failures, including cancellation, are ignored, so the callback is not called when no
			// location is obtained.
			currentLocationTask.addOnFailureListener(task -> {});
		}
	}

	public void setCallback(LocationCallback callback) {
		this.callback = callback;
	}

	protected static void logMessage(String message) {
		Logger.log(message);
	}
	
}
