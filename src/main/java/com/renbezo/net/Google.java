/*
 * Wraps the Google geocoding web API and the Google+ share dialog. geocode sends a GET through the
 * shared Renbezo client and stores a pooled Message as the request's user data; the Message
 * carries the request kind (FORWARD) and the caller's Listener. When the response or failure
 * arrives, the static responseHandler takes that Message back, recycles it and calls the listener.
 * shareUrlOnGooglePlus is independent of all this and only needs an Activity to launch from.
 */
package com.renbezo.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renbezo.location.LocationConstants;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusShare;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods for querying the Google APIs
 */
public class Google {
    static final String TAG = "Google";

    static final JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onFinish(AsyncHttpResponse response) {
            Log.d(TAG, "onFinish(" + response + ")");
            // The Message is detached from the request before use so the request no longer holds
            // the listener. recycle returns the Message to the pool, so it must not be touched
            // afterwards.
            Message msg = (Message) response.request.getUserData();
            response.request.setUserData(null);
            int msgWhat = 0;
            Listener listener = null;
            if (msg != null) {
                msgWhat = msg.what;
                listener = (Listener) msg.obj;
                msg.recycle();
            }
            Object data = response.data;
            response.data = null;
            // A body that is not a JSON object produces no callback at all.
            if (data instanceof JSONObject) {
                JSONObject json = (JSONObject) data;
                String status = json.optString("status");
                // The API's own "status" field decides success, not the HTTP code. Any other
                // value, including an empty string when the field is absent, is passed to
                // onGeocodeFailure.
                if ("OK".equalsIgnoreCase(status)) {
                    // Only FORWARD requests reach listeners here; a Message with any other what
                    // value is consumed without a callback.
                    if (listener != null && FORWARD == msgWhat) {
                        JSONArray results = json.optJSONArray("results");
                        listener.onGeocodeSuccess(results);
                    }
                } else {
                    if (listener != null && FORWARD == msgWhat) {
                        listener.onGeocodeFailure(status);
                    }
                }
            }
        }

        @Override
        public void onFailure(JSONObject errorResponse, AsyncHttpResponse response) {
            Log.d(TAG, "onFailure(" + errorResponse + "," + response + ")");
            Message msg = (Message) response.request.getUserData();
            response.request.setUserData(null);
            if (msg != null) {
                Listener listener = (Listener) msg.obj;
                msg.recycle();
                if (listener != null) {
                    // Unlike onFinish, this path reaches the listener whatever the Message's what
                    // value is. The error body is passed as raw JSON text, or null when there is
                    // none.
                    listener.onGeocodeFailure(errorResponse != null ? errorResponse.toString() : null);
                }
            }
        }
    };

    /**
     * Request kind stored in Message.what and checked by the handler to route results.
     */
    public static final int FORWARD = 1;

    public static interface Listener {
        public void onGeocodeSuccess(JSONArray results);

        public void onGeocodeFailure(String errorMessage);
    }

    /**
     * Returns null without sending anything when where is null or empty, and the listener is never
     * called in that case. The address is URL-encoded, and the device language fills the second
     * format argument.
     */
    public static AsyncHttpRequest geocode(String where, Listener listener) {
        AsyncHttpRequest r = null;
        if (!TextUtils.isEmpty(where)) {
            String url = String.format(Locale.US, LocationConstants.GEOCODE_FORWARD_URL,
                    URLEncoder.encode(where), Locale.getDefault().getLanguage());
            r = Renbezo.getClient().get("GOOG", url, Google.responseHandler);
            r.setUserData(Message.obtain(null, FORWARD, listener));
            r.execute();
        }
        return r;
    }

    public static void shareUrlOnGooglePlus(Activity activity, String url) {
        if (activity != null && !TextUtils.isEmpty(url)) {
            // Launch the Google+ share dialog.
            Intent shareIntent = new PlusShare.Builder(activity)
                .setType("text/plain")
                .setContentUrl(Uri.parse(url)).getIntent();

            try {
                // isGooglePlayServicesAvailable returns a status code, and anything other than
                // SUCCESS gets the library's error dialog for that code with request code 0. Any
                // exception from the check, the launch or the dialog is logged and swallowed.
                int version = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
                if (version == ConnectionResult.SUCCESS) {
                    activity.startActivity(shareIntent);
                } else {
                    Dialog d = GooglePlayServicesUtil.getErrorDialog(version, activity, 0);
                    d.show();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error launching GooglePlus", e);
            }
        }
    }
}
