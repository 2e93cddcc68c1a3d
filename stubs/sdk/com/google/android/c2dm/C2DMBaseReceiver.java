// Stand-in for the C2DM client library (not on any registry here): the base of the app's push
// service. It takes registration replies (storing or clearing the id) and messages, and passes
// them on to the subclass.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {

    static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String TAG = "C2DM";

    /**
     * @param senderId also names the service's worker thread
     */
    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) throws IOException {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            handleRegistration(context, intent);
        }
        else if (C2DM_INTENT.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    /**
     * Starts the app's push service, <package>.C2DMReceiver, with the intent.
     */
    static void runIntentInService(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
        context.startService(intent);
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
            C2DMessaging.setRegistrationId(context, "");
            onUnregistered(context);
        }
        else if (error != null) {
            C2DMessaging.setRegistrationId(context, "");
            onError(context, error);
        }
        else {
            C2DMessaging.setRegistrationId(context, registrationId);
            try {
                onRegistered(context, registrationId);
            } catch (IOException e) {
                Log.e(TAG, "onRegistered failed", e);
            }
        }
    }
}
