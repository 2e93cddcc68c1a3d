/*
 * Pools BitmapFactory.Options objects through ObjectPool so bitmap decodes can reuse them, each
 * with its own 16 KB scratch buffer. One static instance is held in instance, and release() clears
 * it and drops it. releaseForRecycle puts every decode input and output back to fixed starting
 * values.
 */
package com.renbezo.util;

import android.graphics.BitmapFactory;

public class BitmapFactoryOptionsPool extends ObjectPool<BitmapFactory.Options> {
    static BitmapFactoryOptionsPool instance = null;

    public static void release() {
        if (instance != null) {
            instance.clear();
            instance = null;
        }
    }

    protected BitmapFactoryOptionsPool() {
        expirationTime = Long.MAX_VALUE;
    }

    protected BitmapFactory.Options create() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // 16 * 1024 bytes of decode scratch space. releaseForRecycle does not reset it, so the
        // buffer stays with the object across reuse.
        o.inTempStorage = new byte[16 * 1024];
        return o;
    }

    public void releaseForRecycle(BitmapFactory.Options o) {
        o.inDither = true;
        o.inScaled = true;
        o.inJustDecodeBounds = false;
        o.inSampleSize = 0;
        o.inPreferredConfig = null;
        o.inDensity = 0;
        o.inTargetDensity = 0;
        o.inScreenDensity = 0;
        o.inPurgeable = false;
        o.inInputShareable = false;
        o.outWidth = 0;
        o.outHeight = 0;
        o.outMimeType = null;
    }
}
