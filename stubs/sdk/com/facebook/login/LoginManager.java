// Stand-in for the Facebook SDK (not on any registry here): no Facebook app or server is asked.
// A log-in grants the permissions asked for, makes the device's account token the current one, and
// reports success on the main thread to the callback registered last; logOut clears the current
// token. The device's account is made at random on its first log-in and kept in the stand-in's own
// preferences, so each log-in on the device reaches the same account and another device another.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    private static LoginManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * A later registration replaces the earlier one.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(fragment.getActivity(), permissions);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(fragment.getActivity(), permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Context context, Collection<String> permissions) {
        final Set<String> granted = new HashSet<String>(permissions);
        SharedPreferences prefs = context.getSharedPreferences("com.facebook.standin", Context.MODE_PRIVATE);
        if (!prefs.contains("account_token")) {
            prefs.edit().putString("account_token", UUID.randomUUID().toString()).commit();
        }
        final AccessToken token = new AccessToken(prefs.getString("account_token", null));
        handler.post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token, granted));
                }
            }
        });
    }
}
