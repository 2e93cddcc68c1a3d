// Stand-in for Google Play services maps (not on any registry here): the part of the map on
// screen, as a box (the map is never tilted or turned).
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
