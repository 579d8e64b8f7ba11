/*
 * Gives location receivers a shared static sendLocation that posts a non-null Location to the
 * Presenter under P_UPDATE_LOCATION, on both its outbox and its inbox; subclasses work out in
 * onReceive which Location, if any, to pass in.
 */
package com.zendevia.asyncmvp.location.base;

import android.content.BroadcastReceiver;
import android.location.Location;
import android.util.Log;

import com.zendevia.asyncmvp.core.Presenter;
import com.zendevia.asyncmvp.utils.AsyncMvpConstants;

/**
 * Base receiver for location changed broadcasts.
 */
public abstract class AbstractLocationChangedReceiver extends BroadcastReceiver implements AsyncMvpConstants {
    private static final String TAG = AbstractLocationChangedReceiver.class.getSimpleName();

    /**
     * Sends location through message bus.
     *
     * @param location Location
     */
    public static void sendLocation(Location location) {
        Log.e(TAG, "sendLocation: " + location);
        // A null location means the subclass found no fix or rejected it, so nothing is posted.
        if (location != null) {
            Presenter.getInst().sendOutboxMessage(P_UPDATE_LOCATION, location);
            Presenter.getInst().sendInboxMessage(P_UPDATE_LOCATION, location);
        }
    }
}
