package com.renbezo.util;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.renbezo.RenbezoApplication;
import com.renbezo.location.OriginalLocationController;
import com.renbezo.net.CacheManager;
import com.renbezo.notifications.PingService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static shortcuts to the application's shared services and to the one preference store behind
 * the FS_DEFAULT_* getters and setters. Services are read from the application on every call, so
 * a replaced location controller or cache is seen at once.
 */
public class Macros {

    static final String KEY_PUSH_ENABLED = "push-enabled";

    public static RenbezoApplication FS_APPLICATION() {
        return RenbezoApplication.instance;
    }

    /**
     * Null before the application has been initialized.
     */
    public static CacheManager FS_CACHE() {
        RenbezoApplication app = FS_APPLICATION();
        return (app != null) ? app.getDiskCache() : null;
    }

    public static OriginalLocationController FS_LOCATION_SERVICE() {
        RenbezoApplication app = FS_APPLICATION();
        return (app != null) ? app.locationController : null;
    }

    public static PingService FS_PING_SERVICE() {
        RenbezoApplication app = FS_APPLICATION();
        return (app != null) ? app.pingService : null;
    }

    /**
     * Null when no location is known or there is no location controller.
     */
    public static Location FS_CURRENT_LOCATION() {
        OriginalLocationController lc = FS_LOCATION_SERVICE();
        return (lc != null) ? lc.currentLocation : null;
    }

    public static CharSequence FS_CURRENT_ADDRESS() {
        OriginalLocationController lc = FS_LOCATION_SERVICE();
        return (lc != null) ? lc.currentAddress : null;
    }

    /* Defaults: one SharedPreferences store, written with commit() */

    public static SharedPreferences FS_DEFAULTS() {
        return PreferenceManager.getDefaultSharedPreferences(FS_APPLICATION());
    }

    public static String FS_DEFAULT_KEY_PUSH_ENABLED() {
        return KEY_PUSH_ENABLED;
    }

    public static boolean FS_DEFAULT_GET_BOOL(String key) {
        return FS_DEFAULTS().getBoolean(key, false);
    }

    public static int FS_DEFAULT_GET_INT(String key) {
        return FS_DEFAULTS().getInt(key, 0);
    }

    public static long FS_DEFAULT_GET_LONG(String key) {
        return FS_DEFAULTS().getLong(key, 0L);
    }

    public static String FS_DEFAULT_GET_STRING(String key) {
        return FS_DEFAULTS().getString(key, null);
    }

    public static void FS_DEFAULT_SET_BOOL(String key, boolean value) {
        FS_DEFAULTS().edit().putBoolean(key, value).commit();
    }

    public static void FS_DEFAULT_SET_INT(String key, int value) {
        FS_DEFAULTS().edit().putInt(key, value).commit();
    }

    public static void FS_DEFAULT_SET_LONG(String key, long value) {
        FS_DEFAULTS().edit().putLong(key, value).commit();
    }

    public static void FS_DEFAULT_SET_STRING(String key, String value) {
        FS_DEFAULTS().edit().putString(key, value).commit();
    }

    public static void FS_DEFAULT_REMOVE(String key) {
        FS_DEFAULTS().edit().remove(key).commit();
    }

    /* Results handed to FSObjectDelegate.finishedAction */

    /**
     * {"action": "total", "total": total}: the number of pages of a legacy list response.
     */
    public static Map<String, Object> ACTION_PAGES(Object total) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("action", "total");
        m.put("total", total);
        return m;
    }

    /**
     * {"action": "unauthorized"}: the action needs a logged-in user.
     */
    public static Map<String, Object> ACTION_DONE_UNAUTHORIZED() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("action", "unauthorized");
        return m;
    }

    /**
     * URL of a square static map image of sizePx pixels centred on lat,lng (the screen draws its
     * own pin over the centre).
     */
    public static String getMapUrl(double lat, double lng, int sizePx) {
        return String.format(Locale.US,
                "https://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=15&size=%dx%d&sensor=false",
                lat, lng, sizePx, sizePx);
    }
}
