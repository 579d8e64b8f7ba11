/*
 * Shared constants that classes pick up by implementing the interface: API-level flags evaluated
 * once at class load, message codes exchanged through the Presenter, SharedPreferences file and
 * key names, and distance and time thresholds for filtering locations.
 */
package com.zendevia.asyncmvp.utils;

import android.os.Build;

/**
 * This interface defines some widely used constants.
 */
public interface AsyncMvpConstants {
    /**
     * These are runtime checks against the running API level.
     */
    boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    boolean SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    /**
     * Codes used as Message.what values; GoogleMapsActivity.handleMessage switches on
     * P_UPDATE_LOCATION, and V_ENABLE_LOCATION_UPDATES is sent from its onStart.
     */
    int P_START = 101;
    int P_FINISH = 102;
    int P_ERROR = 103;
    int P_CONNECTION_ERROR = 104;
    int P_SERVER_ERROR = 105;
    
    int V_ENABLE_LOCATION_UPDATES = 401;
    int V_DISABLE_LOCATION_UPDATES = 402;
    int P_UPDATE_LOCATION = 403;

    String SHARED_PREFERENCE_FILE = "SHARED_PREFERENCE_FILE";
    String SP_KEY_IN_BACKGROUND = "SP_KEY_IN_BACKGROUND";
    String SP_KEY_LAST_LIST_UPDATE_TIME = "SP_KEY_LAST_LIST_UPDATE_TIME";
    String SP_KEY_LAST_LIST_UPDATE_LAT = "SP_KEY_LAST_LIST_UPDATE_LAT";
    String SP_KEY_LAST_LIST_UPDATE_LNG = "SP_KEY_LAST_LIST_UPDATE_LNG";
    String SP_KEY_RUN_ONCE = "SP_KEY_RUN_ONCE";

    String CONSTRUCTED_LOCATION_PROVIDER = "CONSTRUCTED_LOCATION_PROVIDER";
    int DEFAULT_RADIUS = 150;
    int MAX_DISTANCE = 75;
    /**
     * 1000 * 60 * 15 = 900000 ms, or 15 minutes; the int product fits before widening to long.
     */
    long MAX_TIME = 1000 * 60 * 15;
    /**
     * PassiveLocationChangedReceiver compares this value with Location.distanceTo, so it is in
     * metres.
     */
    int PASSIVE_MAX_DISTANCE = 75;
    long PASSIVE_MAX_TIME = 1000 * 60 * 15;
}
