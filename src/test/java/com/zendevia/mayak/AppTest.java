/*
 * Drives the whole app under Robolectric with native drawing: each test seeds users straight
 * through RemoteModel, sets the online flag and id in the preferences, launches the group activity
 * and then checks the map's pixels, the screens' views, the preferences and what the server
 * stores. setUp points the server preference at a fresh StubServer and records every outbox
 * message; tearDown switches offline before destroying the group. Real time matters only where the
 * group's scheduled tick must fire, which await waits for; everything else runs by idling loopers.
 */
package com.zendevia.mayak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.google.android.maps.GeoPoint;
import com.sun.net.httpserver.HttpServer;
import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.asyncmvp.core.Presenter;
import com.zendevia.mayak.model.RemoteModel;
import com.zendevia.mayak.value.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The app as it starts: the manifest's Application, LighthouseGroupActivity and its children,
 * against the server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
	/**
	 * The test location; fixes near it fall inside the map's view at zoom 16.
	 */
	static final double LAT = 55.75, LNG = 37.62;
	/**
	 * Expected pixel colours: the map background and the pins by kind, as pinColour samples them.
	 */
	static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xD8), OWN = Color.rgb(0x1E, 0x6F, 0xD9),
			NEUTRAL = Color.rgb(0x80, 0x80, 0x80), LOVE = Color.rgb(0xE0, 0x24, 0x5E),
			EVENT = Color.rgb(0xF2, 0x8C, 0x28), EVENT_SELECTED = Color.rgb(0xA3, 0x52, 0x0A);

	StubServer server;
	Application app;
	LocationManager locationManager;
	ActivityController<LighthouseGroupActivity> controller;
	LighthouseGroupActivity group;
	GoogleMapsActivity map;
	RecheckMapView mapView;
	/**
	 * Every outbox message's what, in arrival order.
	 */
	final List<Integer> outbox = new ArrayList<Integer>();
	List<User> usersInView;

	@Before
	public void setUp() throws Exception {
		// Port 0 asks for a free port, read back for setServer.
		server = new StubServer(0);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// prefs() works here because the manifest's Application has already run its onCreate.
		setServer(server.http.getAddress().getPort());
		// LocalActivityManager needs this flag off on SDK 35 under Robolectric.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Must come before launch so the activities find a cached fix.
		lastKnown(fix(LAT, LNG));
		// Registered for every test; it records each message, keeps the list sent with what 4, and
		// returns false, a value the Presenter ignores for outbox messages.
		Presenter.getInst().subscribe(msg -> {
			if (msg.what == 4)
				usersInView = (List<User>) msg.obj;
			return outbox.add(msg.what) && false;
		});
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Offline first, so destroy takes the offline path that removes location updates, as
			// locationReachesMapAndServer checks.
			prefs().put(PreferenceConstant.PREFS_KEY_ONLINE, false);
			controller.destroy();
		}
		server.http.stop(0);
	}

	static PreferencesManager prefs() {
		return PreferencesManager.getInst();
	}

	/**
	 * RemoteModel reads this preference on each request, so the change applies at once.
	 */
	static void setServer(int port) {
		prefs().put(RemoteModel.PREFS_KEY_SERVER, "http://localhost:" + port);
	}

	void online(long id) {
		// Plain preferences, so setting them after launch takes effect at the next check, as
		// usersInViewAndPinPopup shows.
		prefs().put(PreferenceConstant.PREFS_KEY_ONLINE, true);
		prefs().put(PreferenceConstant.PREFS_KEY_ID, id);
	}

	void launch() {
		// setup runs create, start and resume.
		controller = Robolectric.buildActivity(LighthouseGroupActivity.class).setup();
		group = controller.get();
		map = (GoogleMapsActivity) group.getLocalActivityManager().getActivity("MapActivity");
		shadowOf(map).setParent(group);
		mapView = (RecheckMapView) map.findViewById(R.id.map_view);
		// Delivers what the launch posted, such as the first outbox messages.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the map's 1.5 s wait pass and runs its check. */
	static void revalidate() {
		idle();
		// 1600 ms clears the 1.5 s wait with 100 ms to spare.
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// The map's check runs on its own thread named "recheck map", whose looper must be
			// idled too; the final idle delivers what it posted back.
			if (looper.getThread().getName().equals("recheck map"))
				shadowOf(looper).idle();
		}
		idle();
	}

	/** Waits for the group's one-second tick to bring the condition about. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Fifteen seconds of real time, more than the ten-second update the slowest caller waits
		// for.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(100);
			// Idles each round so replies the tick posted reach the main thread.
			idle();
		}
	}

	void tick(int times) {
		for (int i = 0; i < times; i++)
			group.run();
		idle();
	}

	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Accuracy 10 m and the current time make the fix fresh and fine for the finders.
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Robolectric keeps a location manager for each context, where Android has one: each activity's
	 * gets the fix before it is created.
	 */
	void lastKnown(final Location location) {
		shadowOf(locationManager).setLastKnownLocation(location.getProvider(), location);
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
				shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
						.setLastKnownLocation(location.getProvider(), location);
			}
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	static long seed(long id, int type, String text, double lat, double lng) {
		User user = new User();
		user.setId(id);
		user.setType(type);
		user.setText(text);
		user.setLocation(fix(lat, lng));
		// Goes to the server directly, not through the app, and returns the id the server gave.
		return RemoteModel.updateUser(user).getSelfId();
	}

	static List<User> serverUsers() {
		// A box from latitude 85 down to -85 across all longitudes, so every seeded user comes
		// back.
		return RemoteModel.getUsers(new Location[] { fix(85, -180), fix(-85, 180) }).getUserList();
	}

	static User serverUser(long id) {
		for (User user : serverUsers())
			if (user.getId() == id)
				return user;
		return null;
	}

	Bitmap screen() {
		View decor = group.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Needs the native graphics mode for real pixels.
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour drawn a little above a user's pin anchor. */
	int pinColour(Bitmap screen, User user) {
		Point p = mapView.getProjection().toPixels(GoogleMapsActivity.locationToGeopoint(user.getLocation()), null);
		int[] at = new int[2];
		mapView.getLocationInWindow(at);
		// The projection gives pixels relative to the map; adding the map's window position turns
		// them into bitmap coordinates, 12 px above the anchor.
		int x = at[0] + p.x, y = at[1] + p.y - 12;
		// Off-screen points read as 0, so a user outside the view gives 0 instead of an exception.
		return x < 0 || y < 0 || x >= screen.getWidth() || y >= screen.getHeight() ? 0 : screen.getPixel(x, y);
	}

	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up follows down by 50 ms at the same spot, which reads as a tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	void drag(int dx) {
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int i = 1; i <= 4; i++)
			mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100 + dx * i / 4, 100, 0));
		// No idle here; the caller's revalidate runs what the drag posted.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
	}

	void tapPin(User user) {
		Point p = mapView.getProjection().toPixels(GoogleMapsActivity.locationToGeopoint(user.getLocation()), null);
		// Taps 10 px above the anchor, near where pinColour samples.
		tap(p.x, p.y - 10);
	}

	InfoAboutUserActivity openStatus() {
		// The sign button opens the status screen as the group's "InfoActivity" child.
		map.findViewById(R.id.sign).performClick();
		InfoAboutUserActivity info = (InfoAboutUserActivity) group.getLocalActivityManager().getActivity("InfoActivity");
		shadowOf(info).setParent(group);
		idle();
		return info;
	}

	/** What Android does when a child of the group finishes. */
	void finishChild(Activity top) {
		// The child must have asked to finish itself before the group is told.
		assertTrue(top.isFinishing());
		group.finishFromChild(top);
		idle();
		// Read again so later steps use the map the group now holds.
		map = (GoogleMapsActivity) group.getLocalActivityManager().getActivity("MapActivity");
		shadowOf(map).setParent(group);
	}

	// Job 1, and the start: the map screen opens in the group, signs in, and shows the users in view.
	@Test
	public void launchSignsInAndShowsMap() throws Exception {
		// Own user at 0,0, far from the view; the next two seeded are in it and the third is
		// outside.
		long own = seed(-1, 1, "Я", 0, 0);
		List<User> inView = new ArrayList<User>();
		for (long id : new long[] { seed(-1, 1, "Кофе", 55.751, 37.621), seed(-1, 2, "Свидание", 55.749, 37.618) })
			inView.add(serverUser(id));
		User outside = serverUser(seed(-1, 3, "Концерт", 55.80, 37.70));
		online(own);
		launch();
		assertSame(group.getWindow().getDecorView(), mapView.getRootView());
		// Signing in at launch replaced the seeded text on the server.
		assertEquals("Маяк", serverUser(own).getText());
		assertEquals(16, mapView.getZoomLevel());
		revalidate();
		// The users reply came back in seeding order.
		assertEquals(2, usersInView.size());
		assertEquals(inView.get(0).getId(), usersInView.get(0).getId());
		assertEquals(inView.get(1).getId(), usersInView.get(1).getId());
		Bitmap screen = screen();
		new java.io.File("target").mkdirs();
		// Writes the picture to target/screen.png for a person to look at; nothing reads it back.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + mapView.getContext().getClass().getSimpleName() + ", picture in target/screen.png");
		for (int id : new int[] { R.id.sign, R.id.info, R.id.showme }) {
			Button b = (Button) map.findViewById(id);
			System.out.println("  button " + b.getText() + (b.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		for (User user : serverUsers())
			System.out.println("  user " + user.getId() + " type " + user.getType() + " \"" + user.getText() + "\""
					+ (pinColour(screen, user) != 0 && pinColour(screen, user) != BACKGROUND ? " drawn" : " not drawn"));
		// Type 1 pins draw NEUTRAL and type 2 LOVE; the outside user is off screen and reads 0.
		assertEquals(NEUTRAL, pinColour(screen, inView.get(0)));
		assertEquals(LOVE, pinColour(screen, inView.get(1)));
		assertEquals(0, pinColour(screen, outside));
	}

	// Jobs 3 and 4: while offline nothing is asked or drawn; online, a tap on a pin shows its text.
	@Test
	public void usersInViewAndPinPopup() throws Exception {
		// Own user just west of the test location, the other just north, both inside the view.
		long own = seed(-1, 1, "Я", LAT, LNG - 0.002);
		User other = serverUser(seed(-1, 3, "Концерт", LAT + 0.001, LNG));
		launch();
		// Offline: showme is hidden, no message 4 reaches the outbox, and the other's spot shows
		// only background.
		assertEquals(View.GONE, map.findViewById(R.id.showme).getVisibility());
		revalidate();
		assertFalse(outbox.contains(4));
		assertEquals(BACKGROUND, pinColour(screen(), other));
		online(own);
		// Drags 20 px, then revalidate lets the map's check run with the flag now on.
		drag(20);
		revalidate();
		Bitmap screen = screen();
		assertEquals(EVENT, pinColour(screen, other));
		assertEquals(OWN, pinColour(screen, serverUser(own)));
		tapPin(other);
		// The popup is the map view's first child.
		TextView popup = (TextView) mapView.getChildAt(0);
		assertEquals("Концерт", popup.getText().toString());
		assertEquals(EVENT_SELECTED, pinColour(screen(), other));
		// Changes the text on the server; seven ticks bring the users request that refreshes the
		// open popup.
		seed(other.getId(), 3, "Концерт отменён", LAT + 0.001, LNG);
		tick(7);
		// Draws once before the popup text is read.
		screen();
		assertEquals("Концерт отменён", popup.getText().toString());
		// A tap far from any pin closes the popup.
		tap(5, 400);
		assertEquals(0, mapView.getChildCount());
	}

	// Jobs 5 and 11: fixes reach the map and the server; the group's end while offline stops them.
	@Test
	public void locationReachesMapAndServer() throws Exception {
		long own = seed(-1, 1, "Я", 0, 0);
		online(own);
		launch();
		assertEquals(View.VISIBLE, map.findViewById(R.id.showme).getVisibility());
		// Delivered to the app's location manager; the fix is 0.01 degrees north and east of the
		// test location.
		shadowOf(locationManager).simulateLocation(fix(LAT + 0.01, LNG + 0.01));
		idle();
		map.findViewById(R.id.showme).performClick();
		Point p = mapView.getProjection().toPixels(new GeoPoint((int) ((LAT + 0.01) * 1E6), (int) ((LNG + 0.01) * 1E6)), null);
		// showme centres the map on the new fix.
		assertEquals(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), p);
		// Waits in real time for the tick's update to carry the fix to the server; the same
		// expression on both sides keeps the double comparison exact.
		await(() -> serverUser(own).getLocation().getLatitude() == LAT + 0.01);
		// GeoLocationClient's PendingIntent is registered while the group runs.
		assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
		prefs().put(PreferenceConstant.PREFS_KEY_ONLINE, false);
		controller.destroy();
		controller = null;
		// Destroy while offline removed it.
		assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
	}

	// Jobs 3 and 10: the group's end while online, as on rotation, ends its tick and the map's thread.
	@Test
	public void endWhileOnlineStopsTickAndMapThread() throws Exception {
		online(seed(-1, 1, "Я", LAT, LNG));
		launch();
		// The map view's handler thread, read by reflection from its mHandler field.
		Thread mapThread = ((Handler) ReflectionHelpers.getField(mapView, "mHandler")).getLooper().getThread();
		controller.destroy();
		controller = null;
		assertTrue(((ScheduledExecutorService) ReflectionHelpers.getField(group, "mScheduleExecuter")).isShutdown());
		// Message 105 and P_SIGN arrive after destroy; the executor must stay shut down once they
		// are delivered.
		Presenter.getInst().sendOutboxMessage(105);
		Presenter.getInst().sendOutboxMessage(PresenterProtocol.P_SIGN);
		idle();
		assertTrue(((ScheduledExecutorService) ReflectionHelpers.getField(group, "mScheduleExecuter")).isShutdown());
		// Five seconds for the map's thread to end on its own.
		mapThread.join(5000);
		assertFalse(mapThread.isAlive());
	}

	// Job 6: Support and Share open a mail chooser, or a toast where no app takes it.
	@Test
	public void infoDialogOpensMailChooser() {
		launch();
		map.findViewById(R.id.info).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is Support: the chooser carries the mail intent in EXTRA_INTENT.
		shadowOf(dialog).clickOnItem(0);
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.support_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(app.getResources().getStringArray(R.array.support_emails), mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Item 1 is Share, checked by subject and body.
		shadowOf(dialog).clickOnItem(1);
		mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.share_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.share_body), mail.getStringExtra(Intent.EXTRA_TEXT));
		// Robolectric now fails starts of activities no installed app resolves, so the chooser
		// start fails and a toast is shown instead.
		shadowOf(app).checkActivities(true);
		shadowOf(dialog).clickOnItem(0);
		assertEquals(app.getString(R.string.intent_chooser_fail), ShadowToast.getTextOfLatestToast());
	}

	// Jobs 7 and 13: the status screen keeps a text per type; back returns to the map, then ends.
	@Test
	public void statusScreenAndBack() {
		prefs().put(PreferenceConstant.PREFS_KEY_ONLINE, true);
		prefs().put(PreferenceConstant.PREFS_KEY_TYPE, 2);
		// Texts are kept per type under "text" plus the type number.
		prefs().put("text1", "На работе");
		prefs().put("text2", "Ищу компанию");
		launch();
		InfoAboutUserActivity info = openStatus();
		EditText edit = (EditText) info.findViewById(R.id.edit_text);
		TextView count = (TextView) info.findViewById(R.id.count_of_text);
		assertSame(group.getWindow().getDecorView(), edit.getRootView());
		assertEquals("Ищу компанию", edit.getText().toString());
		assertTrue(info.findViewById(R.id.status_type_2).isSelected());
		// The counter shows characters left of 140: the 12-character type 2 text leaves 128, the
		// empty type 3 text 140.
		assertEquals("128", count.getText().toString());
		info.findViewById(R.id.status_type_1).performClick();
		assertEquals("На работе", edit.getText().toString());
		assertFalse(info.findViewById(R.id.status_type_2).isSelected());
		info.findViewById(R.id.status_type_3).performClick();
		assertEquals("140", count.getText().toString());
		assertEquals(app.getString(R.string.litatus_hint), edit.getHint().toString());
		// The first back ends only the status child and returns to the map; the second ends the
		// map and with it the group.
		group.onBackPressed();
		finishChild(info);
		assertSame(group.getWindow().getDecorView(), map.findViewById(R.id.map_view).getRootView());
		assertFalse(group.isFinishing());
		group.onBackPressed();
		finishChild(map);
		assertTrue(group.isFinishing());
	}

	// Job 8: off_off goes online with the stored texts; on_on sends type 0, stores the texts, goes offline.
	@Test
	public void goOnlineAndOffline() {
		// Seeded as type 2, while the app's stored type stays unset and it starts offline.
		long own = seed(-1, 2, "Я", LAT, LNG);
		prefs().put(PreferenceConstant.PREFS_KEY_ID, own);
		prefs().put("text1", "На работе");
		launch();
		InfoAboutUserActivity info = openStatus();
		EditText edit = (EditText) info.findViewById(R.id.edit_text);
		assertEquals(View.VISIBLE, info.findViewById(R.id.off_background).getVisibility());
		// Going online loads the stored type 1 text.
		info.findViewById(R.id.off_off).performClick();
		assertTrue(prefs().get(PreferenceConstant.PREFS_KEY_ONLINE, false));
		assertEquals("На работе", edit.getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.on_on).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.on_background).getVisibility());
		assertEquals(View.INVISIBLE, info.findViewById(R.id.off_background).getVisibility());
		edit.setText("Занят");
		// Going offline sends type 0, after which the server no longer returns this user, and
		// stores the edited text under text1.
		info.findViewById(R.id.on_on).performClick();
		assertNull(serverUser(own));
		assertFalse(prefs().get(PreferenceConstant.PREFS_KEY_ONLINE, true));
		assertEquals("Занят", prefs().get("text1", ""));
		assertEquals(1, prefs().get(PreferenceConstant.PREFS_KEY_TYPE, 0));
		assertEquals(View.VISIBLE, info.findViewById(R.id.off_off).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.off_background).getVisibility());
	}

	// Jobs 9 and 10: switch_to_map signs a new user in and returns; back while online updates it.
	@Test
	public void submitSignsInAndReturnsToMap() {
		// Online but with no id stored, so the submit creates a new user.
		prefs().put(PreferenceConstant.PREFS_KEY_ONLINE, true);
		launch();
		InfoAboutUserActivity info = openStatus();
		info.findViewById(R.id.status_type_3).performClick();
		((EditText) info.findViewById(R.id.edit_text)).setText("Концерт в парке");
		info.findViewById(R.id.switch_to_map).performClick();
		idle();
		// Read with a long default because the id is stored as a long.
		long id = prefs().get(PreferenceConstant.PREFS_KEY_ID, -1L);
		User user = serverUser(id);
		assertEquals("Концерт в парке", user.getText());
		assertEquals(3, user.getType());
		assertEquals("Концерт в парке", prefs().get("text3", ""));
		finishChild(info);
		assertSame(group.getWindow().getDecorView(), map.findViewById(R.id.map_view).getRootView());
		info = openStatus();
		((EditText) info.findViewById(R.id.edit_text)).setText("Концерт окончен");
		// Back while online updates the same user: the text changes and the server still holds one
		// user.
		info.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Концерт окончен", serverUser(id).getText());
		assertEquals(1, serverUsers().size());
	}

	// Job 10: the tick asks for the users every 7 s and sends the own update every 10 s.
	@Test
	public void tickAsksUsersAndUpdates() throws Exception {
		long own = seed(-1, 1, "Я", LAT, LNG);
		online(own);
		// Taken before launch, for the elapsed check at the end.
		long start = System.currentTimeMillis();
		launch();
		revalidate();
		// Cleared so only messages from the tick count.
		outbox.clear();
		prefs().put(PreferenceConstant.PREFS_KEY_TEXT, "Гуляю");
		// The users request comes first; the server still has the launch text and the zoom is
		// unchanged.
		await(() -> outbox.contains(4));
		assertEquals("Маяк", serverUser(own).getText());
		assertEquals(16, mapView.getZoomLevel());
		await(() -> "Гуляю".equals(serverUser(own).getText()));
		// The update came more than 8.5 s after launch in real time.
		assertTrue(System.currentTimeMillis() - start > 8500);
	}

	// Job 12: a server that is down gives one toast until 308; a failing reply stops the tick until a sign-in.
	@Test
	public void errorsToastOnceAndFailureStopsTick() throws Exception {
		// Takes a free port and closes it, so connections to it are refused.
		ServerSocket closed = new ServerSocket(0);
		setServer(closed.getLocalPort());
		closed.close();
		// Online with id 5, so launch tries the unreachable server.
		online(5);
		launch();
		// The failure at launch shows one toast; the next failure shows none.
		assertEquals(1, ShadowToast.shownToastCount());
		Presenter.getInst().sendInboxMessage(PresenterProtocol.V_UPDATE_USER);
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
		// The broadcast reaches ConnectionChangedReceiver, whose DEVICE_IS_CONNECTED lets the next
		// failure toast again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		Presenter.getInst().sendInboxMessage(PresenterProtocol.V_UPDATE_USER);
		idle();
		assertEquals(2, ShadowToast.shownToastCount());
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", e -> {
			// 500 with no body, so RemoteModel reports the status text through a ServerException.
			e.sendResponseHeaders(500, -1);
			e.close();
		});
		failing.start();
		setServer(failing.getAddress().getPort());
		Presenter.getInst().sendInboxMessage(PresenterProtocol.V_UPDATE_USER);
		idle();
		failing.stop(0);
		// The failing reply sent message 105 to the outbox.
		assertTrue(outbox.contains(105));
		setServer(server.http.getAddress().getPort());
		// A sign-in against the working server creates the one user.
		Presenter.getInst().sendOutboxMessage(PresenterProtocol.P_SIGN);
		idle();
		assertEquals(1, serverUsers().size());
	}
}
