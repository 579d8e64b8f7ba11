/*
 * Hosts the app's screens as child activities and drives periodic user updates. startChildActivity
 * and finishFromChild keep a stack of child ids in mIdList, starting with the map screen, and
 * onBackPressed finishes the top child so the group returns to the one below it. The group
 * subscribes to the Presenter. sign() schedules run() once per second on a single-thread executor,
 * and run() turns those ticks into V_GET_USERS and V_UPDATE_USER messages. handleMessage reacts to
 * presenter codes for signing, connection errors and server errors.
 */
package com.zendevia.mayak;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LighthouseGroupActivity extends ActivityGroup implements Runnable, PresenterProtocol, Handler.Callback{

	public static final int SECOND_IN_TICK = 1;

	private static final String TAG = LighthouseGroupActivity.class.getSimpleName(); 

	/**
	 * Stack of started child ids, with the top last.
	 */
	private ArrayList<String>       mIdList;

	private boolean 		        mIsOnline;

	private long                    mUserId;

	private ScheduledExecutorService mScheduleExecuter;
	/**
	 * Seconds counted by run(); reset in onCreate.
	 */
	private int                      mTickCount = 0;
	private Toast                    mConnectionToast;

	/**
	 * Limits the connection-error toast to one showing until DEVICE_IS_CONNECTED clears it.
	 */
	private boolean                  isAlreadyShown;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTickCount = 0;
		if (null == mIdList){
			mIdList = new ArrayList<String>();
		}
		mConnectionToast = 
		Toast.makeText(LighthouseGroupActivity.this, R.string.connection_error, Toast.LENGTH_SHORT);
		Presenter.getInst().subscribe(this);
		mScheduleExecuter = Executors.newSingleThreadScheduledExecutor();
		
		mIsOnline = PreferencesManager.getInst().get(PreferenceConstant.PREFS_KEY_ONLINE, false);
		mUserId = PreferencesManager.getInst().get(PreferenceConstant.PREFS_KEY_ID, -1L);
		// Ticking starts right away only for a user who was online and already has a server id;
		// otherwise it waits for a P_SIGN message.
		if (mIsOnline && mUserId != -1L) {	
			sign();
		}
		startChildActivity("MapActivity", new Intent(this, GoogleMapsActivity.class));
	}

	@Override
	protected void onDestroy() {
		mIsOnline = PreferencesManager.getInst().get(PreferenceConstant.PREFS_KEY_ONLINE, false);
		// While still online, location updates are left running.
		if (!mIsOnline){
			// stops location updates
			Presenter.getInst().sendInboxMessage(V_DISABLE_LOCATION_UPDATES);
		}
		// Stops the tick loop and unsubscribes, so no further messages reach this group.
		mScheduleExecuter.shutdown();
		Presenter.getInst().unsubscribe(this);
		super.onDestroy();
	}
	
	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size()-1;
		if (index < 1) { 
			finish();
		}else{
			manager.destroyActivity(mIdList.get(index), true);
			mIdList.remove(index);
			index--;
			String lastId = mIdList.get(index);
			Intent lastIntent = manager.getActivity(lastId).getIntent();
			Window newWindow = manager.startActivity(lastId, lastIntent);
			setContentView(newWindow.getDecorView());
		}
	}
	
	public void startChildActivity(String Id, Intent intent) {		
		Window window = getLocalActivityManager().startActivity(Id, 
				intent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// The id is pushed only when the manager returned a window to show.
		if (window != null) {
			mIdList.add(Id);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void onBackPressed() {
		int length = mIdList.size();
		if (length >= 1) {
			Activity current = getLocalActivityManager().getActivity(mIdList.get(length-1));
			current.finish();
		}
	}

	@Override
	public void run() {
		mTickCount++;
		if (mTickCount % 7 == 0) {
			Presenter.getInst().sendInboxMessage(V_GET_USERS);
		}
		if (mTickCount % 10 == 0) {
			Presenter.getInst().sendInboxMessage(V_UPDATE_USER);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case P_SIGN:
			sign();
			break;
		case P_CONNECTION_ERROR:
			if (!isAlreadyShown) {
				mConnectionToast.show();
				isAlreadyShown = true;
			}
			break;
		case P_SERVER_ERROR:
			// A shut-down executor cannot restart, so the next sign() ticks on a new one.
			mScheduleExecuter.shutdown();
			mScheduleExecuter = Executors.newSingleThreadScheduledExecutor();
			break;
		case DEVICE_IS_CONNECTED:
			isAlreadyShown = false;
			break;
		}
		return false;
	}

	private void sign() {
		// scheduleAtFixedRate on a shut-down executor would throw RejectedExecutionException, so
		// this check guards both the message and the schedule.
		if (!mScheduleExecuter.isShutdown()) {
			Presenter.getInst().sendInboxMessage(V_UPDATE_USER);
			mScheduleExecuter.scheduleAtFixedRate (this, 0 , SECOND_IN_TICK, TimeUnit.SECONDS);
		}	
	}	
}
