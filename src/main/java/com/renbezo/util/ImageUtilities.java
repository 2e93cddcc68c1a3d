package com.renbezo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.renbezo.RenbezoApplication;
import com.renbezo.net.CacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoding of cached images and scaling of picked or captured photos.
 */
public class ImageUtilities {

    static final String TAG = "ImageUtilities";
    static final int JPEG_QUALITY = 85;

    static BitmapFactoryOptionsPool optionsPool() {
        synchronized (BitmapFactoryOptionsPool.class) {
            if (BitmapFactoryOptionsPool.instance == null) {
                BitmapFactoryOptionsPool.instance = new BitmapFactoryOptionsPool();
            }
            return BitmapFactoryOptionsPool.instance;
        }
    }

    /**
     * Decodes the cached copy of url. Returns fallback when url is null, not cached, or cannot be
     * decoded; downloads are started elsewhere.
     */
    public static Bitmap getBitmap(String url, Bitmap fallback) {
        if (url == null) {
            return fallback;
        }
        CacheManager cache = Macros.FS_CACHE();
        if (cache == null) {
            return fallback;
        }
        InputStream in = cache.getUrl(url);
        if (in == null) {
            return fallback;
        }
        Bitmap b = null;
        BitmapFactoryOptionsPool pool = optionsPool();
        BitmapFactory.Options o = pool.obtain();
        try {
            b = BitmapFactory.decodeStream(in, null, o);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory decoding " + url, e);
        } catch (Exception e) {
            Log.e(TAG, "Error decoding " + url, e);
        } finally {
            pool.recycle(o);
            close(in);
        }
        return (b != null) ? b : fallback;
    }

    /**
     * Decodes src, downsampled and scaled to fit within maxWidth x maxHeight, and writes it to dst
     * as a JPEG. src may be a content:// or file:// Uri or a plain absolute path. Returns false on
     * any failure.
     */
    public static boolean scaleImage(Uri src, File dst, int maxWidth, int maxHeight) {
        Bitmap b = decodeToFit(src, maxWidth, maxHeight);
        if (b == null) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            boolean ok = b.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + dst, e);
            return false;
        } finally {
            close(out);
            b.recycle();
        }
    }

    /**
     * Decodes src at a size that fits the view (or the screen when the view has no size yet).
     * Reads only the view's size, so it may run off the UI thread. Null on failure.
     */
    public static Bitmap scaleImageForImageView(Uri src, ImageView target) {
        int w = (target != null) ? target.getWidth() : 0;
        int h = (target != null) ? target.getHeight() : 0;
        if (w <= 0 || h <= 0) {
            DisplayMetrics dm = (target != null)
                    ? target.getResources().getDisplayMetrics()
                    : Macros.FS_APPLICATION().getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        return decodeToFit(src, w, h);
    }

    /**
     * Downsamples by a power of two while the image stays at least the target size, then scales
     * the result to fit exactly.
     */
    static Bitmap decodeToFit(Uri src, int maxWidth, int maxHeight) {
        if (src == null || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = open(src);
            BitmapFactory.decodeStream(in, null, o);
        } catch (IOException e) {
            Log.e(TAG, "Error opening " + src, e);
            return null;
        } finally {
            close(in);
        }
        int width = o.outWidth, height = o.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        int sample = 1;
        while ((width / (sample * 2)) >= maxWidth && (height / (sample * 2)) >= maxHeight) {
            sample *= 2;
        }
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap b = null;
        try {
            in = open(src);
            b = BitmapFactory.decodeStream(in, null, o);
        } catch (IOException e) {
            Log.e(TAG, "Error opening " + src, e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory decoding " + src, e);
        } finally {
            close(in);
        }
        if (b == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / b.getWidth(), (float) maxHeight / b.getHeight());
        if (scale < 1f) {
            int sw = Math.max(1, Math.round(b.getWidth() * scale));
            int sh = Math.max(1, Math.round(b.getHeight() * scale));
            try {
                Bitmap scaled = Bitmap.createScaledBitmap(b, sw, sh, true);
                if (scaled != b) {
                    b.recycle();
                }
                b = scaled;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Out of memory scaling " + src, e);
            }
        }
        return b;
    }

    static InputStream open(Uri src) throws IOException {
        String scheme = src.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(src.getPath());
        }
        RenbezoApplication app = Macros.FS_APPLICATION();
        InputStream in = app.getContentResolver().openInputStream(src);
        if (in == null) {
            throw new IOException("No stream for " + src);
        }
        return in;
    }

    static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
