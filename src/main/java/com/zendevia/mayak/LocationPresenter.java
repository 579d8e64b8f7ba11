/*
 * Owns a GeoLocationClient and turns inbox messages into calls on it. init must run before any
 * message arrives, because handleMessage dereferences the client.
 */
package com.zendevia.mayak;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zendevia.asyncmvp.core.Presenter;
import com.zendevia.mayak.model.location.GeoLocationClient;

/**
 * Inbox layer 2. V_ENABLE_LOCATION_UPDATES starts GeoLocationClient updates and
 * V_DISABLE_LOCATION_UPDATES stops them.
 */
@Presenter.InboxLayer(nameInt = 2)
public class LocationPresenter implements Handler.Callback, PresenterProtocol, Presenter.InboxLayerInterface {
	
	/**
	 * Created in init; null before that.
	 */
	private GeoLocationClient geoLocationClient;
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case V_ENABLE_LOCATION_UPDATES : 
			geoLocationClient.requestLocationUpdates();
			break;
		case V_DISABLE_LOCATION_UPDATES :
			geoLocationClient.disableLocationUpdates();
			break;
		}
		return false;
	}

	@Override
	public int[] getStatus() {
		return null;
	}

	@Override
	public void init(final Context context) {
		geoLocationClient = new GeoLocationClient(context);
	}

}
