/*
 * Hands the base class's sendLocation either the fix carried by a location-changed broadcast or,
 * when the intent has none, the best recent fix from LegacyLastLocationFinder. In the second case
 * it reads the time and coordinates of the last list refresh from private shared preferences. It
 * passes null instead when that refresh was recent or near the found fix.
 */
package com.zendevia.mayak.model.location.changedreceiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.zendevia.asyncmvp.location.base.AbstractLocationChangedReceiver;
import com.zendevia.mayak.model.location.finder.LegacyLastLocationFinder;

public class PassiveLocationChangedReceiver extends
	AbstractLocationChangedReceiver
{
	protected static String TAG = PassiveLocationChangedReceiver.class
		.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String key = LocationManager.KEY_LOCATION_CHANGED;
		Location location;
		// A fix carried in the intent is passed on as is, with no age or distance check.
		if (intent.hasExtra(key))
		{
			location = (Location) intent.getExtras().get(key);
		}
		else
		{
			LegacyLastLocationFinder lastLocationFinder = new LegacyLastLocationFinder(
				context);
			// minTime here is the moment PASSIVE_MAX_TIME (15 minutes) ago, with MAX_DISTANCE as the
			// distance bound.
			location=lastLocationFinder.getLastBestLocation(
			         MAX_DISTANCE, System.currentTimeMillis() - PASSIVE_MAX_TIME);

			SharedPreferences prefs = context.getSharedPreferences(
			         SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

			// Missing keys read as Long.MIN_VALUE, which is never later than now minus
			// PASSIVE_MAX_TIME, so the time test alone never suppresses.
			long lastListUpdateTime = prefs.getLong(SP_KEY_LAST_LIST_UPDATE_TIME,
			         Long.MIN_VALUE);
			long lastListUpdateLat = prefs
			         .getLong(SP_KEY_LAST_LIST_UPDATE_LAT,
			                  Long.MIN_VALUE);
			long lastListUpdateLng = prefs
			         .getLong(SP_KEY_LAST_LIST_UPDATE_LNG,
			                  Long.MIN_VALUE);

			Location lastPlaceUpdateLocation = new Location(
			         CONSTRUCTED_LOCATION_PROVIDER);
			lastPlaceUpdateLocation.setLatitude(lastListUpdateLat);
			lastPlaceUpdateLocation.setLongitude(lastListUpdateLng);

			// Skip the update if the list was refreshed recently or nearby
			if (location != null && (lastListUpdateTime > (System.currentTimeMillis() - PASSIVE_MAX_TIME) ||
			         lastPlaceUpdateLocation.distanceTo(location) < PASSIVE_MAX_DISTANCE))
				location = null;
		}


		// location may be null here, either because no fix was found or because the update was
		// suppressed.
		sendLocation(location);
	}

}
