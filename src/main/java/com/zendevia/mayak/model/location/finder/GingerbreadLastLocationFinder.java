/*
 * Returns the best cached fix from the base class's getBestLocationResult. When a listener is set,
 * it may also request one fresh fix through a broadcast PendingIntent. The anonymous receiver
 * unregisters itself, forwards that fix to the listener and removes the request. cancel withdraws
 * the same PendingIntent and receiver, so the constructor must run first to build the
 * PendingIntent that every later call shares.
 */
package com.zendevia.mayak.model.location.finder;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.zendevia.mayak.model.location.base.LastLocationFinder;

public class GingerbreadLastLocationFinder extends LastLocationFinder
{

	protected static String TAG = "LastLocationFinder";
	protected static String SINGLE_LOCATION_UPDATE_ACTION = "com.radioactiveyak.places.SINGLE_LOCATION_UPDATE_ACTION";
	protected LocationListener locationListener;

	protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Unregistering first makes the receiver handle at most one broadcast per
				// registration.
				context.unregisterReceiver(singleUpdateReceiver);

				Location location = (Location) intent.getExtras().get(
				         LocationManager.KEY_LOCATION_CHANGED);

				// A broadcast without a fix, or one arriving after the listener was cleared, is
				// dropped silently.
				if (locationListener != null && location != null)
					locationListener.onLocationChanged(location);

				// Remove the single update.
				locationManager.removeUpdates(singleUpatePI);

			}
			catch (Exception e)
			{
				// Any failure, including a missing extras bundle, is logged here rather than
				// thrown from onReceive.
				Log.e(TAG, "single update receiver", e);
			}
		}
	};

	protected Criteria criteria = new Criteria();
	protected PendingIntent singleUpatePI;

	public GingerbreadLastLocationFinder(Context context)
	{
		super(context);
		// Fine accuracy is what requestSingleUpdate asks the provider for.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
		// removeUpdates in the receiver and in cancel matches the request made here.
		singleUpatePI = PendingIntent.getBroadcast(context, 0, updateIntent,
		         PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public Location getLastBestLocation(int minDistance, long minTime)
	{
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

		Location bestResult = getBestLocationResult(bestAccuracy, bestTime, minTime);

		if (locationListener != null
		         && (bestTime < minTime || bestAccuracy > minDistance))
		{
			IntentFilter locIntentFilter = new IntentFilter(
			         SINGLE_LOCATION_UPDATE_ACTION);
			// The receiver is registered before the request so the resulting broadcast cannot
			// arrive unheard.
			context.registerReceiver(singleUpdateReceiver, locIntentFilter);
			locationManager.requestSingleUpdate(criteria, singleUpatePI);
		}

		return bestResult;

	}

	@Override
	public void setChangedLocationListener(LocationListener l)
	{
		// Only one listener is kept; a later call replaces it, and null stops fresh-fix requests.
		locationListener = l;
	}

	@Override
	public void cancel()
	{
		// This withdraws the pending single update and its receiver, if one is registered.
		locationManager.removeUpdates(singleUpatePI);
		try
		{
			context.unregisterReceiver(singleUpdateReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// No single update was pending.
		}
	}

}
