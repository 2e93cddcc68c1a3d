package com.renbezo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.renbezo.notifications.NotificationUtilities;
import com.renbezo.notifications.push.PushController;

/**
 * The service C2DMBroadcastReceiver starts for push events: a new registration id is sent to the
 * server, an ended registration takes the device off the server, and a pushed message becomes a
 * status-bar notification unless quiet time is on.
 */
public class C2DMReceiver extends C2DMBaseReceiver {

    static final String TAG = "C2DMReceiver";

    /**
     * C2DM's error for a device without a Google account.
     */
    static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";

    /**
     * One id for every push notification, so a new message replaces the previous one.
     */
    static final int PUSH_NOTIFICATION_ID = 1;

    public C2DMReceiver() {
        super(TAG);
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "onRegistered(" + registrationId + ")");
        PushController.setC2DMAccountMissing(false);
        PushController.registerDevice(registrationId);
    }

    @Override
    public void onUnregistered(Context context) {
        Log.d(TAG, "onUnregistered()");
        PushController.unregisterDevice();
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.e(TAG, "onError(" + errorId + ")");
        if (ERR_ACCOUNT_MISSING.equals(errorId)) {
            PushController.setC2DMAccountMissing(true);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        if (PushController.isInQuietTime()) {
            Log.d(TAG, "onMessage: quiet time, no notification");
            return;
        }

        Notification n = NotificationUtilities.getNotification(context, intent);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (n != null && nm != null) {
            nm.notify(PUSH_NOTIFICATION_ID, n);
        }
    }
}
