/*
 * Creates dialogs: an untitled dialog showing a given layout, a helper that sets a dialog's window
 * size and gravity, and error alerts that appear only for an activity that is present and not
 * finishing.
 */
package com.renbezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.renbezo.R;

public class DialogUtilities {
    public static Dialog newCustomDialog(Context ctx, int content_layout_id) {
        Dialog _d = new Dialog(ctx);

        _d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clearing the decor background leaves only the layout's own background visible.
        _d.getWindow().getDecorView().setBackgroundDrawable(null);
        _d.setContentView(content_layout_id);

        return _d;
    }

    /**
     * Returns the same dialog so calls can chain, or null when given null.
     */
    public static Dialog setLayoutParams(Dialog d, int width, int height, int gravity) {
        Dialog _d = null;

        if (d != null) {
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            lp.width = width;
            lp.height = height;
            lp.gravity = gravity;
            d.getWindow().setAttributes(lp);
            _d = d;
        }

        return _d;

    }

    public static void displayErrorDialog(Activity activity, String title, String message) {
        if (activity != null) {
            // Uses the "try again" string as the default button text; the null check comes first
            // because getString needs the activity.
            DialogUtilities.displayErrorDialog(activity, title, message, activity.getString(R.string.try_again));
        }
    }

    public static void displayErrorDialog(Activity activity, String title, String message, String okButtonText) {
        // Nothing is shown for a finishing activity, since its window is being torn down. The
        // button's null listener simply dismisses the alert.
        if(activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okButtonText, null)
                .show();
        }
    }
}
