package com.renbezo.browse;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

/**
 * Custom Animation that fades text out, swaps in the new text and fades it back in.
 */
public class TextChangeAnimation extends Animation {
    /**
     * a listener to hook into the animation lifecycle and do something other than
     * what is implemented in this class.
     */
    public static interface AnimationListener extends Animation.AnimationListener {
        /**
         * Called right after the text view's text has been replaced with the new text.
         * @param animation
         */
        void onTextChanged(Animation animation);
    }
    /**
     * Just under 0.5 so the swap still happens if no frame lands exactly on the midpoint.
     */
    static final float halfWay = 0.499f;
    /**
     * Only set when the listener implements this class's extended interface; plain listeners get
     * no onTextChanged calls.
     */
    TextChangeAnimation.AnimationListener listener; // our listener if the incoming one is ours
    private Animation.AnimationListener plainListener; // the incoming listener, whatever its type
    TextView textView;          // the text view whose text is changing
    CharSequence newText;       // the final text
    boolean didChange = false;  // whether we changed yet
    final Interpolator interp = new OneReverseOneInterpolator();

    public TextChangeAnimation(TextView view) {
        this.textView = view;
        setDuration(1000);
    }

    @Override
    public void setAnimationListener(Animation.AnimationListener listener) {
        super.setAnimationListener(listener);
        this.plainListener = listener;
        if (listener instanceof AnimationListener) {
            this.listener = (AnimationListener) listener;
        } else {
            this.listener = null;
        }
    }

    public void setText(CharSequence newText) {
        // Resetting lets the same instance be restarted for each new text; didChange is cleared so
        // the swap happens again.
        reset();
        this.newText = newText;
        didChange = false;
        if (this.textView != null) {
            if (textView.isShown()) {
                textView.startAnimation(this);
            } else {
                // not visible: apply the change without animating
                if (listener != null) {
                    listener.onAnimationStart(this);
                    textView.setText(newText);
                    listener.onTextChanged(this);
                    listener.onAnimationEnd(this);
                } else {
                    if (plainListener != null) {
                        plainListener.onAnimationStart(this);
                    }
                    textView.setText(newText);
                    if (plainListener != null) {
                        plainListener.onAnimationEnd(this);
                    }
                }
            }
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (textView != null) {
            // The interpolator maps 0 to 0, 0.5 to 1 and 1 to 0, so alpha goes 1, 0, 1 and the
            // swap happens while the text is invisible.
            float time = interp.getInterpolation(interpolatedTime);
            // fully opaque at the ends, fully transparent half-way through
            float alpha = 1.0f - time;
            // fade it by modifying current text color
            int color = textView.getTextColors().getDefaultColor();
            textView.setTextColor(Color.argb((int)(255.0f*alpha), Color.red(color), Color.green(color), Color.blue(color)));
            if (!didChange && interpolatedTime >= halfWay) {
                textView.setText(newText);
                didChange = true;
                if (listener != null) {
                    listener.onTextChanged(this);
                }
            }
        }
    }

    // rises from 0 to 1 at the half-way point and back to 0
    class OneReverseOneInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            // A parabola peaking at the midpoint; for example input 0.25 gives 0.75.
            return 4.0f*input*(1.0f-input);
        }
    }
}
