package com.renbezo.util;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

/**
 * Helper class for holding and updating the soft keyboard state. This is necessary since there is
 * no way to correlate between inputText callbacks and soft keyboard display. In otherwords,
 * it is possible to get multiple keystrokes while the soft keyboard is hiding or showing.
 */
public class SoftKeyboardStateListener implements ViewTreeObserver.OnGlobalLayoutListener {
    boolean softKeyboardShowing;
    View monitoredView;
    // Assume that shown soft keyboard will be less than 50% of screen and
    // that hidden soft keyboard will, at minimum, be double this.
    int heightMark;

    public void attach(Activity activity) {
        monitoredView = activity.getWindow().getDecorView();
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The threshold is half the display height. For example, on an 800 px display, a decor
        // view shorter than 400 px counts as the keyboard being shown.
        heightMark = display.getHeight() / 2;
        softKeyboardShowing = monitoredView.getHeight() < heightMark;

        monitoredView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void detach() {
        // Call this only after attach; otherwise monitoredView is null and this throws.
        monitoredView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        monitoredView = null;
    }

    public boolean isSoftKeyboardShowing() {
        return softKeyboardShowing;
    }

    /**
     * This hook and onSoftKeyboardHidden do nothing by default; subclasses override them to react.
     */
    public void onSoftKeyboardShown() {
    }

    public void onSoftKeyboardHidden() {
    }

    @Override
    public void onGlobalLayout() {
        // After detach, pending layout callbacks are ignored.
        if (monitoredView != null) {
            boolean newState = monitoredView.getHeight() < heightMark;
            // The hooks fire only on a change of state, not on every layout pass.
            if (newState != softKeyboardShowing) {
                if (newState) {
                    onSoftKeyboardShown();
                } else {
                    onSoftKeyboardHidden();
                }
            }
            softKeyboardShowing = newState;
        }
    }
}
