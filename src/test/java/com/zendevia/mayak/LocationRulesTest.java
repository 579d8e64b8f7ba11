/*
 * Robolectric tests for the rules behind location updates: which fixes the passive location
 * receiver passes on, and which last-known fix the legacy and Gingerbread finders choose. setUp
 * subscribes to the Presenter and collects into sent the obj of each P_UPDATE_LOCATION message.
 * The helpers let each test plant and drive input: fix plants a last-known location per provider,
 * receive broadcasts to the receiver and runs the main looper, and lastListUpdate stores the last
 * list update. Each test then sets these up step by step and asserts on sent or on what a finder
 * returns.
 */
package com.zendevia.mayak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zendevia.asyncmvp.core.Presenter;
import com.zendevia.asyncmvp.utils.AsyncMvpConstants;
import com.zendevia.mayak.model.location.base.LastLocationFinder;
import com.zendevia.mayak.model.location.changedreceiver.PassiveLocationChangedReceiver;
import com.zendevia.mayak.model.location.finder.GingerbreadLastLocationFinder;
import com.zendevia.mayak.model.location.finder.LegacyLastLocationFinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the location job rests on: the passive receiver's checks and the last-location finders. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest implements AsyncMvpConstants {
	/**
	 * Milliseconds, the same unit as System.currentTimeMillis and Location.setTime, so ages such
	 * as 20 * MINUTE can be subtracted directly.
	 */
	static final long MINUTE = 60 * 1000;

	Application app;
	LocationManager locationManager;
	final List<Object> sent = new ArrayList<Object>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted before any test runs so that the location reads made by the receiver and the
		// finders are permitted in the Robolectric application.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The lambda always yields false. For a P_UPDATE_LOCATION message it first appends msg.obj
		// to sent, because ArrayList.add returns true and so the && chain reaches it.
		Presenter.getInst().subscribe(msg -> msg.what == P_UPDATE_LOCATION && sent.add(msg.obj) && false);
	}

	/**
	 * Longitude is always 37 and the time is now minus age. The fix replaces any earlier
	 * last-known fix of the same provider, so a later call overwrites only that provider's entry.
	 */
	Location fix(String provider, double lat, float accuracy, long age) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(37);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis() - age);
		shadowOf(locationManager).setLastKnownLocation(provider, l);
		return l;
	}

	void receive(Intent intent) {
		// setClass sends the intent straight to PassiveLocationChangedReceiver, and idling the
		// main looper runs the queued onReceive and anything it posts before the caller asserts.
		app.sendBroadcast(intent.setClass(app, PassiveLocationChangedReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * lat and lng are stored as longs, so only whole degrees can be given. commit writes
	 * synchronously, so the next receive already reads the new values.
	 */
	void lastListUpdate(long time, long lat, long lng) {
		app.getSharedPreferences(SHARED_PREFERENCE_FILE, 0).edit().putLong(SP_KEY_LAST_LIST_UPDATE_TIME, time)
				.putLong(SP_KEY_LAST_LIST_UPDATE_LAT, lat).putLong(SP_KEY_LAST_LIST_UPDATE_LNG, lng).commit();
	}

	/**
	 * The first intent carries its fix, which is sent as is even with 500 m accuracy. Later
	 * intents carry none and depend on the stored last update: a minute-old update at 0,0 blocks
	 * sending even though the fix is far away. An update 20 minutes old at 56,37 with the fix only
	 * 0.0002° (about 22 m) away also blocks sending. Moving the stored point to 55 puts the fix
	 * about a degree away, so the GPS fix at 56.0002 is sent rather than the network fix at 10.
	 */
	@Test
	public void receiverSendsCarriedFixOrCheckedLastFix() {
		Location carried = fix("network", 10, 500, 0);
		receive(new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, carried));
		assertEquals(1, sent.size());
		assertEquals(10, ((Location) sent.get(0)).getLatitude(), 0);

		fix(LocationManager.GPS_PROVIDER, 55.75, 10, MINUTE);
		lastListUpdate(System.currentTimeMillis() - MINUTE, 0, 0);
		receive(new Intent());
		assertEquals(1, sent.size());
		lastListUpdate(System.currentTimeMillis() - 20 * MINUTE, 56, 37);
		fix(LocationManager.GPS_PROVIDER, 56.0002, 10, MINUTE);
		receive(new Intent());
		assertEquals(1, sent.size());
		lastListUpdate(System.currentTimeMillis() - 20 * MINUTE, 55, 37);
		receive(new Intent());
		assertEquals(2, sent.size());
		assertEquals(56.0002, ((Location) sent.get(1)).getLatitude(), 1e-9);
	}

	/**
	 * Each step replaces one provider's fix. A 10 m GPS fix an hour old loses to a 500 m network
	 * fix a minute old. A minute-old GPS fix wins. With the GPS fix an hour old again, the
	 * 30-minute network fix is still expected to win.
	 */
	@Test
	public void findersPickAccurateRecentFix() {
		for (LastLocationFinder finder : new LastLocationFinder[] { new LegacyLastLocationFinder(app),
				new GingerbreadLastLocationFinder(app) }) {
			long minTime = System.currentTimeMillis() - MAX_TIME;
			fix(LocationManager.GPS_PROVIDER, 1, 10, 60 * MINUTE);
			fix(LocationManager.NETWORK_PROVIDER, 2, 500, MINUTE);
			assertEquals(2, finder.getLastBestLocation(MAX_DISTANCE, minTime).getLatitude(), 0);
			fix(LocationManager.GPS_PROVIDER, 3, 10, MINUTE);
			assertEquals(3, finder.getLastBestLocation(MAX_DISTANCE, minTime).getLatitude(), 0);
			fix(LocationManager.GPS_PROVIDER, 4, 10, 60 * MINUTE);
			fix(LocationManager.NETWORK_PROVIDER, 5, 500, 30 * MINUTE);
			assertEquals(5, finder.getLastBestLocation(MAX_DISTANCE, minTime).getLatitude(), 0);
		}
	}

	/**
	 * Only an hour-old fix is available when getLastBestLocation is called. Of the two fresh fixes
	 * simulated afterwards, only the first, at latitude 6, is expected to reach the listener.
	 */
	@Test
	public void findersHandOnOneFreshFix() {
		for (LastLocationFinder finder : new LastLocationFinder[] { new LegacyLastLocationFinder(app),
				new GingerbreadLastLocationFinder(app) }) {
			final List<Location> fresh = new ArrayList<Location>();
			finder.setChangedLocationListener(fresh::add);
			fix(LocationManager.GPS_PROVIDER, 1, 10, 60 * MINUTE);
			finder.getLastBestLocation(MAX_DISTANCE, System.currentTimeMillis() - MAX_TIME);
			Location now = fix(LocationManager.GPS_PROVIDER, 6, 10, 0);
			shadowOf(locationManager).simulateLocation(now);
			// Simulated updates are delivered through the main looper, so idling is needed before
			// the listener sees them.
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 7, 10, 0));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, fresh.size());
			assertEquals(6, fresh.get(0).getLatitude(), 0);
		}
	}
}
