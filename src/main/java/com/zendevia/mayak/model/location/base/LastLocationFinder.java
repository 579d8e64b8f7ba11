/*
 * Base for finders that choose among the providers' cached fixes; subclasses add the lookup, a
 * later-fix listener and cancel.
 */
package com.zendevia.mayak.model.location.base;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Finds the best last known fix among the location providers.
 */
public abstract class LastLocationFinder
{
	protected Context context;
	protected LocationManager locationManager;

	public LastLocationFinder(Context context)
	{
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns the most accurate fix newer than minTime, else the newest one, or null.
	 */
	protected Location getBestLocationResult(float bestAccuracy, long bestTime, long minTime)
	{
		Location bestResult = null;
		for (String provider : locationManager.getAllProviders())
		{
			Location location = locationManager.getLastKnownLocation(provider);
			if (location == null)
				continue;
			float accuracy = location.getAccuracy();
			long time = location.getTime();
			// Fresh fixes compete on accuracy alone. Example with minTime 1000: gps at 1500 with
			// accuracy 20 wins over network at 1200 with accuracy 50.
			if (time > minTime && accuracy < bestAccuracy)
			{
				bestResult = location;
				bestAccuracy = accuracy;
				bestTime = time;
			}
			else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime)
			{
				// A stale fix is taken only while no fresh one has been found, newest winning:
				// stale fixes at 800 and 900 yield the one at 900. A fix stamped exactly minTime
				// matches neither branch.
				bestResult = location;
				bestTime = time;
			}
		}
		return bestResult;
	}

	public abstract Location getLastBestLocation(int minDistance, long minTime);

	public abstract void setChangedLocationListener(LocationListener l);

	public abstract void cancel();
}
