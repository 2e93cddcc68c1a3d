// Stand-in for Google Play services common (not on any registry here): the one status code used.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
