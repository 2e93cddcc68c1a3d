/*
 * Holds the app's custom permission names as string constants for code that checks or requests
 * them.
 */
package com.renbezo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renbezo.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.renbezo.permission.MAPS_RECEIVE";
    }
}
