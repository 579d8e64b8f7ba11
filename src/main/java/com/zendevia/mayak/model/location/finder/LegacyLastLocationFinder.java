/*
 * Requests go through singleUpdateListener on the main looper; its first fix removes it and is
 * forwarded to the listener set by setChangedLocationListener.
 */
package com.zendevia.mayak.model.location.finder;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.zendevia.mayak.model.location.base.LastLocationFinder;

/**
 * Returns the best last known fix. When a listener is set and that fix is stale or coarse, it asks
 * for one fresh fix through a LocationListener.
 */
public class LegacyLastLocationFinder extends LastLocationFinder
{
	protected LocationListener locationListener;
	protected Criteria criteria = new Criteria();

	protected LocationListener singleUpdateListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			// Removed before forwarding so each request yields at most one fix.
			locationManager.removeUpdates(singleUpdateListener);
			if (locationListener != null && location != null)
				locationListener.onLocationChanged(location);
		}
	};

	public LegacyLastLocationFinder(Context context)
	{
		super(context);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
	}

	@Override
	public Location getLastBestLocation(int minDistance, long minTime)
	{
		// Float.MAX_VALUE and Long.MIN_VALUE let the first cached fix win either branch.
		Location bestResult = getBestLocationResult(Float.MAX_VALUE, Long.MIN_VALUE, minTime);
		// Example with minDistance 100: a fresh fix of accuracy 150 is still returned, and a new
		// request is made as well.
		if (locationListener != null && (bestResult == null || bestResult.getTime() < minTime
		         || bestResult.getAccuracy() > minDistance))
		{
			String provider = locationManager.getBestProvider(criteria, true);
			// With no enabled fine provider nothing is requested and only the cached result comes
			// back.
			if (provider != null)
				locationManager.requestLocationUpdates(provider, 0, 0, singleUpdateListener,
				         context.getMainLooper());
		}
		return bestResult;
	}

	@Override
	public void setChangedLocationListener(LocationListener l)
	{
		locationListener = l;
	}

	@Override
	public void cancel()
	{
		locationManager.removeUpdates(singleUpdateListener);
	}
}
