package com.renbezo.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;

/**
 * Shows a start bitmap and fades an end bitmap in over it. With cross-fading enabled the start
 * fades out as the end fades in; disabled, the start stays opaque and the end is drawn over it.
 * Both bitmaps are drawn with one Paint, which getPaint() exposes. Redraws during a transition go
 * through invalidateSelf(), so a Callback must be set.
 */
public class CrossFadeDrawable extends Drawable {

    static final int STATE_START = 0, STATE_RUNNING = 1, STATE_END = 2;

    Bitmap start;
    Bitmap end;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    int gravity = Gravity.FILL;
    boolean crossFade = true;
    int alpha = 0xFF;

    int state = STATE_START;
    long startTime;
    int duration;

    final Rect dst = new Rect();

    public CrossFadeDrawable(Bitmap start, Bitmap end) {
        this.start = start;
        this.end = end;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidateSelf();
    }

    public void setCrossFadeEnabled(boolean enabled) {
        this.crossFade = enabled;
    }

    public void setEnd(Bitmap end) {
        this.end = end;
    }

    /**
     * Fades the end bitmap in over durationMillis, starting from the start bitmap alone.
     */
    public void startTransition(int durationMillis) {
        duration = durationMillis;
        startTime = SystemClock.uptimeMillis();
        state = (durationMillis > 0) ? STATE_RUNNING : STATE_END;
        invalidateSelf();
    }

    /**
     * Back to showing the start bitmap alone.
     */
    public void resetTransition() {
        state = STATE_START;
        invalidateSelf();
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        int endAlpha;
        switch (state) {
            case STATE_RUNNING:
                long elapsed = SystemClock.uptimeMillis() - startTime;
                if (elapsed >= duration) {
                    state = STATE_END;
                    endAlpha = 0xFF;
                } else {
                    endAlpha = (int) (0xFF * elapsed / duration);
                }
                break;
            case STATE_END:
                endAlpha = 0xFF;
                break;
            default:
                endAlpha = 0;
                break;
        }

        int startAlpha = crossFade ? (0xFF - endAlpha) : 0xFF;
        if (end == null) {
            startAlpha = 0xFF;
        }
        if (startAlpha > 0) {
            drawBitmap(canvas, start, startAlpha);
        }
        if (endAlpha > 0) {
            drawBitmap(canvas, end, endAlpha);
        }

        if (state == STATE_RUNNING) {
            invalidateSelf();
        }
    }

    void drawBitmap(Canvas canvas, Bitmap b, int a) {
        if (b == null || b.isRecycled()) {
            return;
        }
        Rect bounds = getBounds();
        if (gravity == Gravity.FILL) {
            dst.set(bounds);
        } else {
            Gravity.apply(gravity, b.getWidth(), b.getHeight(), bounds, dst);
        }
        int old = paint.getAlpha();
        paint.setAlpha(a * alpha / 0xFF);
        canvas.drawBitmap(b, null, dst, paint);
        paint.setAlpha(old);
    }

    @Override
    public int getIntrinsicWidth() {
        Bitmap b = (end != null) ? end : start;
        return (b != null) ? b.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        Bitmap b = (end != null) ? end : start;
        return (b != null) ? b.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
