/*
 * Checks whether Google Play services can be used and keeps the latest status in a static field.
 * Its error dialog is shown only while shownGooglePlayServicesDialog is false, and the flag is set
 * once a dialog shows. Also finds the first Button in a view tree to give it the dark button
 * background.
 */
package com.renbezo.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renbezo.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MapUtilities {

    /**
     * Request code passed to the error dialog, so the activity can recognise the result that comes
     * back.
     */
    public static final int REQUEST_CODE_GMS_UPDATE = 2560;
    
    /**
     * Marks googlePlayServicesStatus as not yet checked.
     */
    private static int UNDEFINED = -89236483;
    private static String TAG = "MapUtl";
    
    public static int googlePlayServicesStatus = UNDEFINED;
    public static boolean shownGooglePlayServicesDialog = false;
    
    public static boolean isGooglePlayServicesAvailable(Context context) {
        googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return googlePlayServicesStatus == ConnectionResult.SUCCESS;
    }
    
    /**
     * Refreshes the status first. Returns true only when a dialog was shown; returns false when
     * services work, a dialog was shown before, or the library gives none.
     */
    public static boolean showGooglePlayServicesErrorDialog(Activity activity) {
        boolean shown = false;
        isGooglePlayServicesAvailable(activity);
        if (googlePlayServicesStatus != ConnectionResult.SUCCESS && ! shownGooglePlayServicesDialog) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesStatus, activity, REQUEST_CODE_GMS_UPDATE);
            if (dialog != null) {
                dialog.show();
                shownGooglePlayServicesDialog = true;
                shown = true;
            }
            else {
                Log.d(TAG, "setUpMapIfNeeded(): GooglePlayServicesUtil.getErrorDialog("+googlePlayServicesStatus+") returned null");
            }
        }
        return shown;
    }
    
    public static boolean styleGetPlayServicesButton(View root) {
        boolean styled;
        View button = findGetPlayServicesButton(root);
        if (button != null) {
            button.setBackgroundResource(R.drawable.button_dark);
            styled = true;
        }
        else {
            styled = false;
        }
        return styled;
    }

    /**
     * Depth-first in child order: a root Button is returned itself, otherwise the first Button
     * under the earliest child wins. Null for a null root or a tree with no Button.
     */
    public static View findGetPlayServicesButton(View root) {
        View button = null;
        if (root != null) {
            if (root instanceof Button) {
                button = (Button) root;
            }
            else if (root instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) root;
                int numChildren = parent.getChildCount();
                for (int i=0; i<numChildren; i++) {
                    View child = parent.getChildAt(i);
                    View b = findGetPlayServicesButton(child);
                    if (b != null) {
                        button = b;
                        break;
                    }
                }                
            }
        }
        return button;
    }
}
