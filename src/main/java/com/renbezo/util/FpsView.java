/*
 * Text view that overlays a green frame-rate reading, such as "45 fps", at (20, 20) on top of its
 * normal drawing. Each draw call counts as one frame. Once more than a second has passed since the
 * current window began, the count becomes the shown rate and a new window starts.
 */
package com.renbezo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

public class FpsView extends TextView {
    /**
     * -1 marks that no window has started yet; the first draw starts one.
     */
    private long mStartTime = -1;
    private int mCounter;
    private int mFps;

    private StringBuilder mMessage = new StringBuilder("00 fps");
    private final Paint mPaint = new Paint();

    public FpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GREEN);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mStartTime == -1) {
            mStartTime = SystemClock.elapsedRealtime();
            mCounter = 0;
        }
        long newTime = SystemClock.elapsedRealtime();
        long delay = newTime - mStartTime;
        
        super.draw(canvas);

        // Draws the six characters of the reading from the previous window, so the first second
        // shows "00 fps".
        canvas.drawText(mMessage, 0, 6, 20f, 20f, mPaint);

        if (delay > 1000) {
            mStartTime = newTime;
            mFps = mCounter;
            mCounter = 0;
            // Only the two digits are rewritten in place; for example, 45 frames gives '4' and
            // '5', making "45 fps".
            mMessage.setCharAt(0, (char) ((mFps / 10) + '0'));
            mMessage.setCharAt(1, (char) ((mFps % 10) + '0'));
        }
        // This runs after the reset too, so the draw that closes a window counts as the first
        // frame of the next.
        mCounter++;
    }
}
