package com.renbezo.util;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed readers of JSON values with the defaults the models rely on: -1 for a missing int, NaN
 * for a missing double, false, and null for a missing string, date or object. JSON null counts as
 * missing everywhere.
 */
public class JSONUtils {

    static final String TAG = "JSONUtils";

    static boolean missing(String key, JSONObject o) {
        return o == null || key == null || o.isNull(key);
    }

    public static int _int(String key, JSONObject o) {
        return _int(key, -1, o);
    }

    public static int _int(String key, int def, JSONObject o) {
        if (missing(key, o)) {
            return def;
        }
        Object v = o.opt(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        return o.optInt(key, def);
    }

    public static double _dbl(String key, JSONObject o) {
        return _dbl(key, Double.NaN, o);
    }

    public static double _dbl(String key, double def, JSONObject o) {
        if (missing(key, o)) {
            return def;
        }
        return o.optDouble(key, def);
    }

    public static boolean _bool(String key, JSONObject o) {
        return _bool(key, false, o);
    }

    /**
     * Accepts a boolean, "true"/"false", or a number (nonzero is true).
     */
    public static boolean _bool(String key, boolean def, JSONObject o) {
        if (missing(key, o)) {
            return def;
        }
        Object v = o.opt(key);
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            String s = (String) v;
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s)) {
                return false;
            }
        }
        return def;
    }

    public static String _str(String key, JSONObject o) {
        return _str(key, null, o);
    }

    public static String _str(String key, String def, JSONObject o) {
        if (missing(key, o)) {
            return def;
        }
        return o.optString(key, def);
    }

    /**
     * Parsed as DateUtilities.parse8601 parses; null when missing or invalid.
     */
    public static Date _date(String key, JSONObject o) {
        String s = _str(key, o);
        if (s == null) {
            return null;
        }
        return DateUtilities.parse8601(s);
    }

    /**
     * Builds the nested object through klass's (JSONObject) constructor; null when the key is
     * missing or not an object.
     */
    public static <T> T _obj(String key, Class<T> klass, JSONObject o) {
        if (missing(key, o)) {
            return null;
        }
        JSONObject sub = o.optJSONObject(key);
        if (sub == null) {
            return null;
        }
        return build(klass, constructor(klass), sub);
    }

    /**
     * Builds each object entry of the array; entries that are not objects are skipped. Null when
     * the key is missing or not an array.
     */
    public static <T> LinkedList<T> _objs(String key, Class<T> klass, JSONObject o) {
        if (missing(key, o)) {
            return null;
        }
        JSONArray array = o.optJSONArray(key);
        if (array == null) {
            return null;
        }
        Constructor<T> ctor = constructor(klass);
        LinkedList<T> result = new LinkedList<T>();
        for (int i = 0, len = array.length(); i < len; i++) {
            JSONObject sub = array.optJSONObject(i);
            if (sub != null) {
                T obj = build(klass, ctor, sub);
                if (obj != null) {
                    result.add(obj);
                }
            }
        }
        return result;
    }

    static <T> Constructor<T> constructor(Class<T> klass) {
        try {
            Constructor<T> ctor = klass.getDeclaredConstructor(JSONObject.class);
            ctor.setAccessible(true);
            return ctor;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(klass.getName() + " has no (JSONObject) constructor", e);
        }
    }

    static <T> T build(Class<T> klass, Constructor<T> ctor, JSONObject sub) {
        try {
            return ctor.newInstance(sub);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            Log.e(TAG, "Error building " + klass.getName(), cause);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error building " + klass.getName(), e);
            return null;
        }
    }
}
