// Stand-in for Crashlytics (not on any registry here): reports nothing and throws nothing.
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void start(Context context) {
    }

    public static void logException(Throwable throwable) {
    }
}
