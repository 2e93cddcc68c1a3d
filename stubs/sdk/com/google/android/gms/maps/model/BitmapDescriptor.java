// Stand-in for Google Play services maps (not on any registry here): a marker image, either a
// copied bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * Not in the real class: the image's size in pixels, which the stand-in map uses to find the
     * marker under a tap and to place the info window above it.
     */
    @SuppressWarnings("deprecation")
    public Point getSize(Resources res) {
        if (bitmap != null) {
            return new Point(bitmap.getWidth(), bitmap.getHeight());
        }
        Drawable d = res.getDrawable(resourceId);
        return new Point(Math.max(d.getIntrinsicWidth(), 0), Math.max(d.getIntrinsicHeight(), 0));
    }
}
