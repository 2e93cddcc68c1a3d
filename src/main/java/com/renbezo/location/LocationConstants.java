package com.renbezo.location;

import android.os.Build;

public class LocationConstants {
    // constants for location update requests
    public static int         DEFAULT_RADIUS = 150; // accuracy measured in meters
    /**
     * Computed once when the class loads: 150 / 2 = 75 meters. Reassigning DEFAULT_RADIUS later
     * does not change it.
     */
    public static int         MAX_DISTANCE   = DEFAULT_RADIUS / 2;
    /**
     * 1000 * 60 * 15 = 900,000 ms. This is the update interval and also the staleness cutoff in
     * LocationController.isLocationStale.
     */
    public static long        MAX_TIME       = 1000 * 60 * 15;           // 15 min

    /**
     * Copies the active values when the class loads, so later changes to MAX_DISTANCE or MAX_TIME
     * do not reach the passive settings.
     */
    public static int         PASSIVE_MAX_DISTANCE = MAX_DISTANCE;
    public static long        PASSIVE_MAX_TIME = MAX_TIME;

    public static final int   LOCATION_SETTINGS = 0x100;
    public static final int   SET_LOCATION = 0x101; 

    // base URL for forward geocoding service
    public static final String GEOCODE_FORWARD_URL  = "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%s&language=%s";
    // base URL for geocoding service
    public static final String GEOCODE_BASE_URL     = "http://maps.googleapis.com/maps/api/geocode/json?sensor=false";
    // URL for reverse geocoding service taking a single lat/long pair.  Must pass in lat, lng, and language by calling String.format().
    public static final String GEOCODE_URL = GEOCODE_BASE_URL + "&latlng=%f,%f&language=%s";


    public static boolean      USE_GPS_WHEN_ACTIVITY_VISIBLE = true;
    public static boolean      DISABLE_PASSIVE_LOCATION_WHEN_USER_EXIT = false;

    public static String       ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED = "com.renbezo.active_location_update_provider_disabled";
    
    // support capabilities
    public static boolean      SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= 9;
    public static boolean      SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= 11;
    public static boolean      SUPPORTS_FROYO = Build.VERSION.SDK_INT >= 8;
    public static boolean      SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= 5;
    
}
