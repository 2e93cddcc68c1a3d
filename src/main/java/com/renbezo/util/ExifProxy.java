package com.renbezo.util;

import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF tags of an image given as a file:// or content:// Uri or a plain path. An image
 * that cannot be read simply has no tags.
 */
public class ExifProxy {

    static final String TAG = "ExifProxy";

    ExifInterface exif;

    public ExifProxy(Uri uri) {
        if (uri == null) {
            return;
        }
        String scheme = uri.getScheme();
        try {
            if (scheme == null || "file".equals(scheme)) {
                exif = new ExifInterface(uri.getPath());
            } else {
                InputStream in = Macros.FS_APPLICATION().getContentResolver().openInputStream(uri);
                if (in != null) {
                    try {
                        exif = new ExifInterface(in);
                    } finally {
                        ImageUtilities.close(in);
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "No EXIF data for " + uri + ": " + e);
        } catch (RuntimeException e) {
            Log.w(TAG, "No EXIF data for " + uri + ": " + e);
        }
    }

    /**
     * Fills out[0] with the latitude and out[1] with the longitude and returns true when the
     * image has GPS tags.
     */
    public boolean getLatLong(float[] out) {
        return exif != null && exif.getLatLong(out);
    }
}
