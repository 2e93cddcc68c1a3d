/*
 * Static helpers around FlurryAgent: the API key and the spot-uploaded event name are read from
 * the application's string resources through Macros.FS_APPLICATION(). START_SESSION opens a
 * session with that key, END_SESSION closes it, and LOG records a named event.
 */
package com.renbezo.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.renbezo.R;

public class Flurry {

    
    public static final String API_KEY() {
        return Macros.FS_APPLICATION().getString(R.string.flurry_api_key);
    }
    
    public static final String SPOT_UPLOADED() {
        return Macros.FS_APPLICATION().getString(R.string.flurry_spot_uploaded);
    }
    
    public static final void START_SESSION(Context c) {
        FlurryAgent.onStartSession(c, API_KEY());
    }
    
    public static final void END_SESSION(Context c) {
        FlurryAgent.onEndSession(c);
    }
    
    public static final void LOG(String s) {
        FlurryAgent.logEvent(s);
    }
    
}
