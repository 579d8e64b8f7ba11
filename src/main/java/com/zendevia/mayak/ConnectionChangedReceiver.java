/*
 * Reacts to connectivity broadcasts by telling the Presenter's subscribers, on the main thread,
 * that the device is connected.
 */
package com.zendevia.mayak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zendevia.asyncmvp.core.Presenter;

/**
 * Sends DEVICE_IS_CONNECTED when the active network connects.
 */
public class ConnectionChangedReceiver extends BroadcastReceiver implements PresenterProtocol {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Null when there is no active network; a connecting or disconnected network sends
		// nothing.
		if (info != null && info.isConnected()) {
			Presenter.getInst().sendOutboxMessage(DEVICE_IS_CONNECTED);
		}
	}
}
