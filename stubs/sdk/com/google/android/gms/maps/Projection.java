// Stand-in for Google Play services maps (not on any registry here): maps lat/lng to pixels of the
// map view and back, linearly around the camera target, which sits at the centre of the view less
// its padding; at zoom z, 360 degrees span 256 * 2^z pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final LatLng target;
    private final double scale;
    private final float centerX;
    private final float centerY;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    /**
     * A snapshot of the camera, the view size and the padding; later moves don't change it.
     */
    Projection(CameraPosition camera, int width, int height, int paddingLeft, int paddingTop,
            int paddingRight, int paddingBottom) {
        this.target = camera.target;
        this.scale = pixelsPerDegree(camera.zoom);
        this.left = paddingLeft;
        this.top = paddingTop;
        this.right = width - paddingRight;
        this.bottom = height - paddingBottom;
        this.centerX = (left + right) / 2f;
        this.centerY = (top + bottom) / 2f;
    }

    static double pixelsPerDegree(float zoom) {
        return 256.0 * Math.pow(2.0, zoom) / 360.0;
    }

    /**
     * Returns a new Point each time.
     */
    public Point toScreenLocation(LatLng location) {
        double dLng = location.longitude - target.longitude;
        if (dLng >= 180.0) {
            dLng -= 360.0;
        }
        else if (dLng < -180.0) {
            dLng += 360.0;
        }
        double dLat = location.latitude - target.latitude;
        return new Point((int) Math.round(centerX + dLng * scale), (int) Math.round(centerY - dLat * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - centerY) / scale,
                target.longitude + (point.x - centerX) / scale);
    }

    /**
     * The area inside the padding.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng sw = fromScreenLocation(new Point(left, bottom));
        LatLng ne = fromScreenLocation(new Point(right, top));
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }
}
