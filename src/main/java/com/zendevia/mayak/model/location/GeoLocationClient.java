/*
 * Drives location for the app: requestLocationUpdates registers one PendingIntent with the best
 * enabled fine provider and with the passive provider, so fixes arrive as broadcasts to
 * PassiveLocationChangedReceiver, and it also pushes the freshest cached fix straight to
 * AbstractLocationChangedReceiver.sendLocation. disableLocationUpdates undoes both registrations
 * and any one-off request the finder made.
 */
package com.zendevia.mayak.model.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.zendevia.asyncmvp.location.base.AbstractLocationChangedReceiver;
import com.zendevia.asyncmvp.utils.AsyncMvpConstants;
import com.zendevia.mayak.model.location.base.LastLocationFinder;
import com.zendevia.mayak.model.location.changedreceiver.PassiveLocationChangedReceiver;
import com.zendevia.mayak.model.location.finder.GingerbreadLastLocationFinder;
import com.zendevia.mayak.model.location.finder.LegacyLastLocationFinder;

/**
 * Asks for location updates, delivered to PassiveLocationChangedReceiver, and sends the last best
 * fix at once.
 */
public class GeoLocationClient implements AsyncMvpConstants {

	private final LocationManager mLocationManager;
	private final PendingIntent mLocationPendingIntent;
	private final LastLocationFinder mLastLocationFinder;
	private final Criteria mCriteria = new Criteria();

	public GeoLocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so one
		// removeUpdates call clears both providers.
		mLocationPendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, PassiveLocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// Picks the finder by the platform check from AsyncMvpConstants.
		mLastLocationFinder = SUPPORTS_GINGERBREAD ? new GingerbreadLastLocationFinder(context)
				: new LegacyLastLocationFinder(context);
		// Fixes the finder gets later take the same path as the cached one.
		mLastLocationFinder.setChangedLocationListener(new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				AbstractLocationChangedReceiver.sendLocation(location);
			}
		});
		mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
	}

	public void requestLocationUpdates() {
		// Fine accuracy, enabled providers only; null when none is enabled, and then only the
		// passive provider is asked.
		String provider = mLocationManager.getBestProvider(mCriteria, true);
		if (provider != null) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationPendingIntent);
		}
		mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, PASSIVE_MAX_TIME,
				PASSIVE_MAX_DISTANCE, mLocationPendingIntent);
		// minTime is now minus MAX_TIME, so only fixes newer than that count as fresh; the result
		// may be null.
		AbstractLocationChangedReceiver.sendLocation(mLastLocationFinder.getLastBestLocation(MAX_DISTANCE, System.currentTimeMillis() - MAX_TIME));
	}

	public void disableLocationUpdates() {
		mLocationManager.removeUpdates(mLocationPendingIntent);
		mLastLocationFinder.cancel();
	}
}
