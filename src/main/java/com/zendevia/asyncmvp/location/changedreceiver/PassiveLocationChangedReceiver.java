/*
 * Turns passive location broadcasts into P_UPDATE_LOCATION messages. A location carried in the
 * intent is forwarded as is. Without one, the receiver looks up the last best known fix and
 * compares it with the time and position of the last list update stored in SharedPreferences. It
 * drops the fix when that update is recent or nearby.
 */
package com.zendevia.asyncmvp.location.changedreceiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.zendevia.asyncmvp.location.base.AbstractLocationChangedReceiver;
import com.zendevia.mayak.model.location.finder.LegacyLastLocationFinder;

/**
 * Processes passive location data changes, validates them and if needed—broadcasts.
 */
public class PassiveLocationChangedReceiver extends AbstractLocationChangedReceiver {
	protected static String TAG = PassiveLocationChangedReceiver.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String key = LocationManager.KEY_LOCATION_CHANGED;
        Location location;
        // A fix delivered in the broadcast skips all throttling below.
        if (intent.hasExtra(key)) {
            location = (Location) intent.getExtras().get(key);
        } else {
            LegacyLastLocationFinder lastLocationFinder = new LegacyLastLocationFinder(context);
            // The fallback accepts only fixes newer than now minus PASSIVE_MAX_TIME (15 minutes).
            location = lastLocationFinder.getLastBestLocation(MAX_DISTANCE,
                    System.currentTimeMillis() - PASSIVE_MAX_TIME);
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            // Long.MIN_VALUE is the default when no update was ever stored, so the time test below
            // can never suppress on a first run.
            long lastTime = prefs.getLong(SP_KEY_LAST_LIST_UPDATE_TIME, Long.MIN_VALUE);
            long lastLat = prefs.getLong(SP_KEY_LAST_LIST_UPDATE_LAT, Long.MIN_VALUE);
            long lastLng = prefs.getLong(SP_KEY_LAST_LIST_UPDATE_LNG, Long.MIN_VALUE);
            // The stored lat/lng are read back as longs and wrapped in a Location only so that
            // distanceTo can be used.
            Location lastLocation = new Location(CONSTRUCTED_LOCATION_PROVIDER);
            lastLocation.setLatitude(lastLat);
            lastLocation.setLongitude(lastLng);

            // The fix is suppressed if the last list update is under 15 minutes old or under 75 m
            // away. For example, an update 5 minutes ago gives lastTime > now - 900000, so null is
            // passed on and nothing is sent.
            if (lastTime > System.currentTimeMillis() - PASSIVE_MAX_TIME
                    || lastLocation.distanceTo(location) < PASSIVE_MAX_DISTANCE) {
                location = null;
            }
        }
        sendLocation(location);
    }
}
