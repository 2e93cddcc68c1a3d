// Stand-in for the C2DM client library (not on any registry here). No push server is reached:
// register makes a registration id on the device and unregister drops it, each handed to the
// app's push service (<package>.C2DMReceiver) as the server's reply would be. The id is kept in
// the library's preferences.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {

    static final String PREFERENCE = "com.google.android.c2dm";
    static final String REGISTRATION_ID = "dm_registration";

    /**
     * "" when not registered.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REGISTRATION_ID, "");
    }

    public static void register(Context context, String senderId) {
        Intent reply = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
        reply.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        C2DMBaseReceiver.runIntentInService(context, reply);
    }

    public static void unregister(Context context) {
        Intent reply = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
        reply.putExtra(C2DMBaseReceiver.EXTRA_UNREGISTERED, context.getPackageName());
        C2DMBaseReceiver.runIntentInService(context, reply);
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }
}
