/*
 * Receives a Location result delivered by a location request.
 */
package com.pririlix.sunsurveyorcore.listeners;

import android.location.Location;

public interface LocationCallback
{
	public void onLocationResult(Location location);
}
