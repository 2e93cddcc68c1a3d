package com.renbezo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.renbezo.net.CacheManager;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.DownloadHttpResponseHandler;
import com.renbezo.view.OverlayImageView;

/**
 * View helpers: fades, keyboard, image loading through the disk cache, and releasing the
 * drawables and listeners a view holds.
 */
public class ViewUtilities {

    /** Tag of image downloads; screens cancel them with cancelRequests(IMAGE_DOWNLOAD_TAG, ...). */
    public static final String IMAGE_DOWNLOAD_TAG = "img-dwnld";

    /**
     * Sets the visibility and starts an alpha animation from fromAlpha to toAlpha.
     */
    public static Animation fade(View v, int visibility, float fromAlpha, float toAlpha, long durationMs) {
        return fade(v, visibility, fromAlpha, toAlpha, durationMs, 0L);
    }

    /**
     * As fade, with the animation starting after startOffsetMs.
     */
    public static Animation fade(View v, int visibility, float fromAlpha, float toAlpha, long durationMs,
            long startOffsetMs) {
        AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(durationMs);
        anim.setStartOffset(startOffsetMs);
        v.setVisibility(visibility);
        v.startAnimation(anim);
        return anim;
    }

    /**
     * Fades the view out, then sets it GONE unless another animation was started on it meanwhile.
     */
    public static Animation hide(final View v, long durationMs) {
        final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(durationMs);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                Animation current = v.getAnimation();
                if (current == null || current == anim) {
                    v.setVisibility(View.GONE);
                }
            }
        });
        v.startAnimation(anim);
        return anim;
    }

    public static void hideKeyboard(Activity a) {
        if (a == null) {
            return;
        }
        View focus = a.getCurrentFocus();
        IBinder token = (focus != null) ? focus.getWindowToken() : a.getWindow().getDecorView().getWindowToken();
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /**
     * Sets the cached image of url on iv now; nothing happens when it is not cached.
     */
    public static void setImageFromCachedUrl(String url, ImageView iv) {
        Bitmap b = ImageUtilities.getBitmap(url, null);
        if (b != null && iv != null) {
            iv.setImageBitmap(b);
        }
    }

    public static AsyncHttpRequest setImageFromUrl(AsyncHttpClient client, String url, ImageView iv) {
        return setImageFromUrl(client, url, iv, null);
    }

    /**
     * Sets the image of url on iv, with overlay drawn over it when given. When url is in the disk
     * cache the image is set now and null is returned; otherwise the download is started and its
     * request returned, and the image is set when it has been stored in the cache.
     */
    public static AsyncHttpRequest setImageFromUrl(AsyncHttpClient client, String url, final ImageView iv,
            final Drawable overlay) {
        if (url == null || iv == null) {
            return null;
        }
        CacheManager cache = Macros.FS_CACHE();
        if (cache != null && cache.hasUrl(url)) {
            Bitmap b = ImageUtilities.getBitmap(url, null);
            if (b != null) {
                setImage(iv, b, overlay);
                return null;
            }
        }
        final String requestedUrl = url;
        AsyncHttpRequest r = client.get(IMAGE_DOWNLOAD_TAG, url, new DownloadHttpResponseHandler() {
            @Override
            public void onFinish(AsyncHttpResponse response) {
                String key = (response != null && response.request != null) ? response.request.getUrl() : requestedUrl;
                Bitmap b = ImageUtilities.getBitmap(key, null);
                if (b == null && !requestedUrl.equals(key)) {
                    b = ImageUtilities.getBitmap(requestedUrl, null);
                }
                if (b != null) {
                    setImage(iv, b, overlay);
                }
            }
        });
        if (r != null) {
            r.execute();
        }
        return r;
    }

    static void setImage(ImageView iv, Bitmap b, Drawable overlay) {
        if (overlay == null) {
            iv.setImageBitmap(b);
        } else if (iv instanceof OverlayImageView) {
            ((OverlayImageView) iv).setOverlayDrawable(overlay);
            iv.setImageBitmap(b);
        } else {
            Drawable[] layers = new Drawable[] { new BitmapDrawable(iv.getResources(), b), overlay };
            iv.setImageDrawable(new LayerDrawable(layers));
        }
    }

    /**
     * Recycles the bitmap of an ImageView showing a BitmapDrawable and clears the image. Other
     * drawables (shared placeholders, cross-fades) are left as they are.
     */
    public static void recycleBitmaps(View v) {
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            Drawable d = iv.getDrawable();
            if (d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                d.setCallback(null);
                iv.setImageDrawable(null);
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
        }
    }

    /**
     * Detaches the view's background and, for an ImageView, its image, so they no longer hold
     * the view.
     */
    public static void unbindViewReferences(View v) {
        if (v == null) {
            return;
        }
        Drawable bg = v.getBackground();
        if (bg != null) {
            bg.setCallback(null);
        }
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            Drawable d = iv.getDrawable();
            if (d != null) {
                d.setCallback(null);
            }
            iv.setImageDrawable(null);
        }
    }

    /**
     * Releases the drawables of the view and of all its descendants.
     */
    public static void unbindReferences(View v) {
        if (v == null) {
            return;
        }
        unbindViewReferences(v);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, n = vg.getChildCount(); i < n; i++) {
                unbindReferences(vg.getChildAt(i));
            }
        }
    }
}
