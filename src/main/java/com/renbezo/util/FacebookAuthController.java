/*
 * Drives a Facebook login and forwards the resulting access token to the server through
 * Renbezo.registerFacebookToken. The host activity must call authenticate to start the login and
 * must pass its own onActivityResult calls through, since the CallbackManager created in
 * authenticate delivers the login result only when fed those results. A successful login calls
 * registerAuthToken, which signals onRegistrationStarted, URL-encodes the token and sends it with
 * authResponseHandler. That handler signals onRegistrationFinished after saving the account, or
 * reports errors through onError instead of showing a dialog. A cancelled login is only logged.
 */
package com.renbezo.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.renbezo.R;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AuthResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Runs a Facebook login with publish permissions, then hands the access token to the Renbezo
 * server; progress and failures reach the Listener.
 */
public class FacebookAuthController {

    /**
     * Members
     */
    
    // Constants
    static final String LOG_TAG = "FBAuthCtrl";
    
    // Objects
    Listener listener;
    Activity activity;
    
    // Facebook
    private CallbackManager fbCallbackMgr;
    
    // -----
    
    public interface Listener {
        void onRegistrationStarted();
        void onRegistrationFinished();
        void onError(String error);
    }
    
    /**
     * Either argument may be null: authenticate does nothing without an activity, and every
     * listener call is skipped without a listener.
     */
    public FacebookAuthController(Activity act, Listener listnr) {
        this.activity = act;
        this.listener = listnr;
    }
    
    /**
     * Facebook Auth
     */
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass result to the Facebook manager if waiting for a callback
        if(fbCallbackMgr != null) {
            // Before authenticate has run there is no manager, so results arriving earlier are
            // ignored.
            fbCallbackMgr.onActivityResult(requestCode, resultCode, data);
        }        
    }

    public void authenticate() {
        if(activity != null) {
            if(fbCallbackMgr == null) {
                // The manager is created once and reused by later authenticate calls.
                fbCallbackMgr = CallbackManager.Factory.create();
            }
            // Register callback
            LoginManager.getInstance().registerCallback(fbCallbackMgr, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    registerAuthToken(loginResult.getAccessToken().getToken());
                }

                @Override
                public void onCancel() {
                    Log.d(LOG_TAG, "onCancel");

                }

                @Override
                public void onError(FacebookException e) {
                    if(listener != null) {
                        String err = null;
                        if(e != null) {
                            err = e.getLocalizedMessage();
                        } else {
                            // A null exception falls back to the generic please-try-again string.
                            err = activity.getString(R.string.please_try_again);
                        }
                        // getLocalizedMessage may return null, so an empty string is passed
                        // instead and the listener never receives null.
                        listener.onError((err == null ? "" : err));
                    }
                }
            });
            // Do login
            LoginManager.getInstance().logInWithPublishPermissions(activity, java.util.Arrays.asList(
                    activity.getResources().getStringArray(R.array.facebook_publish_permissions)
                    ));
        }
    }
    
     void registerAuthToken(String token) {
         if (listener != null) {
             listener.onRegistrationStarted();
         }

         String encodedToken = null;
         try {
             // UTF-8 is a charset every Java platform must support, so the catch is not expected
             // to run.
             encodedToken = URLEncoder.encode(token, "utf-8");
         } catch (UnsupportedEncodingException e) {
             // no breakie
         }

         AsyncHttpRequest request = Renbezo.registerFacebookToken(encodedToken, authResponseHandler);
         // The server call gets the encoded token, while the raw token is attached to the request
         // as user data.
         request.setUserData(token);
     }

    /**
     *  Auth response handler
     */
     
     final AuthResponseHandler authResponseHandler = new AuthResponseHandler() {
        @Override
        public void saveAccount(JSONObject json, HashMap<String, String> o) {
            // The base class saves the account first, so the listener hears of success only after
            // that.
            super.saveAccount(json, o);
            if (listener != null) {
                listener.onRegistrationFinished();
            }
        }

        @Override
        protected void showErrorDialog(int title, int messageId, String message, int button) {
            if(listener != null) {
                // Replaces the dialog with a listener callback; when the server gave no message
                // text, the messageId resource is resolved through the activity.
                listener.onError(TextUtils.isEmpty(message) ? activity.getString(messageId) : message);
            }
        }
     };
}
