package com.renbezo.util;

import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbezo.R;

public class ProgressUtilities {
    public static final int LEFT = 0;
    public static final int RIGHT = 2;

    /**
     * where is used directly as an index into the compound drawables array (left, top, right,
     * bottom), so only LEFT (0) and RIGHT (2) place the spinner; any other value stashes a
     * drawable but never shows progress.
     */
    public static final void showProgress(TextView view, int where) {
        // Don't bother if we're already showing
        Drawable progress = (Drawable) view.getTag(R.id.progress_drawable);
        // A visible drawable stored in the tag means a spinner is already running, so calling this
        // twice is harmless.
        if (progress != null && progress.isVisible()) {
            // We're already showing progress, ignore
            return;
        }

        // Get the current drawables in case the caller has set them
        Drawable[] compoundDrawables = view.getCompoundDrawables();
        if (compoundDrawables != null && compoundDrawables[where] != null) {
            // The caller's drawable is stashed under a separate tag so hideProgress can put it
            // back.
            view.setTag(R.id.progress_stash, compoundDrawables[where]);
        }

        // Obtain the indeterminate drawable through an intermediate progress bar.
        ProgressBar progressBar = new ProgressBar(view.getContext(), null,
                android.R.attr.progressBarStyleSmallInverse);
        progressBar.setIndeterminate(true);
        progress = progressBar.getIndeterminateDrawable();

        // Hold on tightly to the drawable
        view.setTag(R.id.progress_drawable, progress);

        // Set initial bounds
        if (view.getCompoundDrawablePadding() == 0) {
            // Make sure we have at least a little padding
            view.setCompoundDrawablePadding(10);
        }
        // The spinner is 40% of the view height. For example, a height of 50 gives a side of 20,
        // so size is 10 and the bounds span -10..10. A view that has not been laid out yet has
        // height 0, so the fallback of 5 is used.
        double sideLength = (view.getHeight() * 0.4);
        int size = (int) (sideLength / 2.0);
        if (size == 0) {
            size = 5;
        }
        Rect bounds = progress.getBounds();
        bounds.set(-size, -size, size, size);  // left, top, right, bottom
        progress.setBounds(bounds);

        // Assign the progress drawable to the appropriate drawable set
        switch (where) {
            case LEFT:
                // The bounds set above are kept, so the spinner follows the view height.
                view.setCompoundDrawables(progress,
                        compoundDrawables != null ? compoundDrawables[1] : null,
                        compoundDrawables != null ? compoundDrawables[2] : null,
                        compoundDrawables != null ? compoundDrawables[3] : null);
                break;
            case RIGHT:
                view.setCompoundDrawables(compoundDrawables != null ? compoundDrawables[0] : null,
                        compoundDrawables != null ? compoundDrawables[1] : null,
                        progress,
                        compoundDrawables != null ? compoundDrawables[3] : null);
                break;
        }

        // Start progress immediately
        progress.setVisible(true, true);

        // If the drawable is animatable, we can simply start it
        if (progress instanceof Animatable) {
            Animatable animation = (Animatable) progress;
            animation.start();
        } else {
            // Otherwise, we must go through the view classes
            Animation animation = view.getAnimation();
            // A new animation is started only when no running IndeterminateProgressAnimation is
            // already attached to the view.
            if (!(animation instanceof IndeterminateProgressAnimation) || !animation.hasStarted()) {
                animation = new IndeterminateProgressAnimation(progress, 0f, 1f);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(3500);
                // A start time of -1 tells the animation to start on the next frame it is drawn.
                animation.setStartTime(-1);
                view.startAnimation(animation);
            }
        }
    }

    public static final void hideProgress(TextView view, int where) {
        // Restore state
        Drawable stashedDrawable = (Drawable) view.getTag(R.id.progress_stash);
        // The stash is cleared first, so a second hide call restores nothing.
        view.setTag(R.id.progress_stash, null);

        // Remove any progress drawable
        if (view.getTag(R.id.progress_drawable) != null) {
            // Retrieve the progress drawable
            Drawable[] compoundDrawables = view.getCompoundDrawables();
            // Whatever is in the where slot is treated as the spinner, so where must match the
            // value passed to showProgress.
            if (compoundDrawables != null && compoundDrawables[where] != null) {
                Drawable progress = compoundDrawables[where];
                if (progress instanceof Animatable) {
                    Animatable animation = (Animatable) progress;
                    animation.stop();
                } else {
                    // Otherwise, we must go through the view classes
                    Animation animation = view.getAnimation();
                    if (animation instanceof IndeterminateProgressAnimation) {
                        view.clearAnimation();
                    }
                }
                progress.setVisible(false, false);
                progress.setBounds(0, 0, 0, 0);
                // The callback is detached so the stopped drawable no longer triggers redraws of
                // this view.
                progress.setCallback(null);
                switch (where) {
                    case LEFT:
                        view.setCompoundDrawablesWithIntrinsicBounds(stashedDrawable,
                                compoundDrawables != null ? compoundDrawables[1] : null,
                                compoundDrawables != null ? compoundDrawables[2] : null,
                                compoundDrawables != null ? compoundDrawables[3] : null);
                        break;
                    case RIGHT:
                        view.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables != null ? compoundDrawables[0] : null,
                                compoundDrawables != null ? compoundDrawables[1] : null,
                                stashedDrawable,
                                compoundDrawables != null ? compoundDrawables[3] : null);
                        break;
                }
                view.invalidate();
            }
        }
        // This tag is cleared even when no drawable was found, so a later showProgress starts
        // over.
        view.setTag(R.id.progress_drawable, null);
    }

    public static final void showProgress(ImageView view, int progressStyle) {
        // Don't bother if we're already showing
        Drawable progress = (Drawable) view.getTag(R.id.progress_drawable);
        if (progress != null && progress.isVisible()) {
            // We're already showing progress, ignore
            return;
        }

        // Get the current drawables in case the caller has set them
        Drawable currentDrawable = view.getDrawable();
        if (currentDrawable != null) {
            view.setTag(R.id.progress_stash, currentDrawable);
        }

        // Obtain the indeterminate drawable through an intermediate progress bar.
        int style = progressStyle > 0 ? progressStyle : android.R.attr.progressBarStyleSmallInverse;
        ProgressBar progressBar = new ProgressBar(view.getContext(), null, style);
        progressBar.setIndeterminate(true);
        progress = progressBar.getIndeterminateDrawable();

        // Hold on tightly to the drawable
        view.setTag(R.id.progress_drawable, progress);

        // Set initial bounds
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                view.getResources().getDisplayMetrics());
        Rect bounds = progress.getBounds();
        // For example, with a 16dp default of 32 px, a 100 px tall view gives size 16. An
        // unmeasured view of height 0 falls back to half the default.
        int size = Math.min(view.getHeight(), defaultSize) / 2;
        if (size == 0) {
            size = defaultSize / 2;
        }
        bounds.set(-size, -size, size, size);  // left, top, right, bottom
        progress.setBounds(bounds);

        // Show the progress drawable in the image view
        view.setImageDrawable(progress);

        // Start progress immediately
        progress.setVisible(true, true);

        // If the drawable is animatable, we can simply start it
        if (progress instanceof Animatable) {
            Animatable animation = (Animatable) progress;
            animation.start();
        } else {
            // Otherwise, we must go through the view classes
            Animation animation = view.getAnimation();
            if (!(animation instanceof IndeterminateProgressAnimation) || !animation.hasStarted()) {
                animation = new IndeterminateProgressAnimation(progress, 0f, 1f);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(3500);
                animation.setStartTime(-1);
                view.startAnimation(animation);
            }
        }
    }

    public static final void hideProgress(ImageView view) {
        // Restore state
        Drawable stashedDrawable = (Drawable) view.getTag(R.id.progress_stash);
        view.setTag(R.id.progress_stash, null);

        // Remove any progress drawable
        if (view.getTag(R.id.progress_drawable) != null) {
            // Retrieve the progress drawable
            Drawable imageDrawable = view.getDrawable();
            if (imageDrawable != null) {
                Drawable progress = imageDrawable;
                if (progress instanceof Animatable) {
                    Animatable animation = (Animatable) progress;
                    animation.stop();
                } else {
                    // Otherwise, we must go through the view classes
                    Animation animation = view.getAnimation();
                    if (animation instanceof IndeterminateProgressAnimation) {
                        view.clearAnimation();
                    }
                }
                progress.setVisible(false, false);
                progress.setBounds(0, 0, 0, 0);
                progress.setCallback(null);
                if (stashedDrawable != null) {
                    view.setImageDrawable(stashedDrawable);
                } else {
                    view.setImageDrawable(null);
                }
                view.invalidate();
            }
        }
        view.setTag(R.id.progress_drawable, null);
    }

    /**
     * Drops both tags so the view no longer holds the spinner or the stashed drawable.
     */
    public static void clearTags(View view) {
        if (view != null) {
            view.setTag(R.id.progress_drawable, null);
            view.setTag(R.id.progress_stash, null);
        }
    }

    static class IndeterminateProgressAnimation
            extends Animation {
        static final int MAX_LEVEL = 10000;
        float from;
        float to;
        Drawable progress;

        public IndeterminateProgressAnimation(Drawable d, float fromDegrees, float toDegrees) {
            from = fromDegrees;
            to = toDegrees;
            progress = d;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final float from = this.from;
            int level =
                    (int) (from + (to - from) * interpolatedTime * (float) MAX_LEVEL);
            progress.setLevel(level);
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            // Only the drawable's level changes, so the view is never moved, scaled or resized.
            return false;
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }
    }
}
