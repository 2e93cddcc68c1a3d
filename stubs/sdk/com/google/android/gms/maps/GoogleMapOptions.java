// Stand-in for Google Play services maps (not on any registry here): options for a new map; the
// map draws no controls, so the one option called changes nothing.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    public GoogleMapOptions() {
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }
}
