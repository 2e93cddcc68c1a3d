package com.renbezo.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renbezo.RenbezoApplication;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.WebViewActivity;
import com.renbezo.browse.BrowseActivity;
import com.renbezo.feed.FollowingFeedActivity;
import com.renbezo.feed.ReviewFeedActivity;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.User;
import com.renbezo.net.FSAPI;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.spot.SpotActivity;
import com.renbezo.util.JSONUtils;
import com.renbezo.util.Macros;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PingService implements Handler.Callback {
    static final String TAG = "Ping";

    /** Interval between server pings in millisec */
    static final int PING_MESSAGE_CHECK_INTERVAL = 5 * 60 * 1000;

    static final int CHECK_MESSAGES = 300;

    /** Handy time stamp for when the app was last awake */
    long lastAwakeTime;

    /** The ping dialog intent action */
    public static final String PING_MESSAGE_ACTION = "com.renbezo.PING_MESSAGE";

    /** The ping message extras */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_CANCEL = "cancel";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_IS_UPDATE = "is-update";
    public static final String EXTRA_UPDATE_OPTIONAL = "update-optional";
    public static final String EXTRA_REQUIRES_AUTH = "requires-auth";

    /** The notifications count message intent action */
    public static final String NOTIFICATIONS_COUNT_ACTION = "com.renbezo.NOTIFICATIONS_COUNT";
    public static final String NOTIFICATIONS_COUNT = "notifications_count";

    /** The action for the displayable text contained in a ping message intent */
    Intent pingMessageIntent = null;

    /** The broadcast intent for when unread notifications arrive */
    Intent notificationsIntent = null;

    /** The filter for ping message broadcasts */
    IntentFilter pingMessageFilter = new IntentFilter(PING_MESSAGE_ACTION);

    /** Current on-display dialog */
    Dialog currentDialog = null;

    /** Schedules PINGs with the remote server */
    final Handler handler = new Handler(this);

    /** Acquire the current application instance */
    RenbezoApplication application;

    /**
     * A receiver of display-and-dismiss messages actions that pops up a
     * message dialog with the user
     */
    BroadcastReceiver pingMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "pingMessageReceiver.onReceive(" + context + "," + intent + ")");
            // Only display the message this service received from the server
            Intent message = pingMessageIntent;
            // The intent extras are consumed once: the cached intent is cleared before showing, so
            // a second attach or broadcast does not pop the same dialog again.
            Bundle extras = message != null ? message.getExtras() : null;
            if (extras != null) {
                // Because the field is cleared here, a broadcast that arrives while no activity is
                // attached stays cached and is shown later by attach().
                pingMessageIntent = null;
                Dialog dialog = createMessageDialog(context, extras);
                dialog.show();
            }
        }
    };

    JsonHttpResponseHandler pingResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onFinish(AsyncHttpResponse rsp) {
            // 401 and 403 mean the account is no longer valid; no new ping is scheduled, which
            // ends the polling loop until something restarts it.
            if (rsp.statusCode == 403 || rsp.statusCode == 401) {
                // Stop pinging and trigger an app-wide reset
                Macros.FS_APPLICATION().clearAccount(TAG);
            } else {
                Object data = rsp.data;
                if (data instanceof JSONObject) {
                    // Takes the parsed body out of the response before using it.
                    rsp.data = null;
                    JSONObject result = (JSONObject)data;
                    int success = JSONUtils._int("success", result);
                    if (success > 0) {
                        int count = JSONUtils._int("recent_notifications_count", result);
                        // Negative counts from the server are clamped to zero before being stored
                        // or broadcast.
                        if (count < 0) count = 0;
                        User.setNotificationsCount(count);
                        // Broadcast the received notifications count
                        broadcastNotificationsCount(count);

                        User user = User.currentUser();

                        if (user != null) {
                            // Missing keys keep the user's current values, so a partial ping
                            // response never resets these settings.
                            boolean autofollow_facebook = JSONUtils._bool("autofollow_facebook", user.autofollow_facebook, result);
                            boolean autofollow_twitter = JSONUtils._bool("autofollow_twitter", user.autofollow_twitter, result);

                            user.autofollow_facebook = autofollow_facebook;
                            user.autofollow_twitter = autofollow_twitter;

                            String avatar = JSONUtils._str("avatar", user.avatarUrl, result);
                            user.avatarUrl = avatar;

                            // The updated user is persisted before it becomes the current user, so
                            // both hold the same values.
                            User.archiveUser(user);
                            User.setCurrentUser(user);
                        }

                        boolean logglyShouldLog = false;

                        // Broadcast the received ping message
                        if (result.has("message")) {
                            JSONObject message = result.optJSONObject("message");
                            broadcastPingMessageRich(message);

                            logglyShouldLog = true;
                        } else if (result.has("messages")) {
                            JSONArray messages = result.optJSONArray("messages");
                            broadcastPingMessages(messages);

                            logglyShouldLog = true;
                        }

                        if (logglyShouldLog) {
                            Metrics.log("anywhere", null, "received_ping_notification", null);
                        }
                    } else {
                        // Set the internal value of how many notifications
                        // the user has
                        User.setNotificationsCount(0);
                    }
                    // Schedule a new check in a set time interval
                    schedulePing(false, false);
                } else {
                    handleError(rsp);
                }
            }
        }

        @Override
        public void onFailure(JSONObject result, AsyncHttpResponse rsp) {
            Log.d(TAG, "onFailure(" + result + ")");

            if (rsp.statusCode == 403 || rsp.statusCode == 401) {
                // Stop pinging and trigger an app-wide reset
                Macros.FS_APPLICATION().clearAccount(TAG);
            } else if (result == null) {
                handleError(rsp);
            }
        }

    };

    /** Creates the ping service with the current application instance */
    public PingService() {
        application = Macros.FS_APPLICATION();
    }

    /** Start pinging the Renbezo server. */
    public void start() {
        // Only resumes when stop() has run at least once: right away if a full interval has passed
        // since, otherwise after the regular interval; on
        // first launch lastAwakeTime is 0, so nothing is scheduled here and pings begin only once
        // something else calls schedulePing.
        if (lastAwakeTime > 0 && lastAwakeTime + PING_MESSAGE_CHECK_INTERVAL < System.currentTimeMillis()) {
            // We were out of scope without scheduling pings => start a check
            // soon
            schedulePing(true, true);
        } else if (lastAwakeTime > 0) {
            schedulePing(false, false);
        }
    }

    /**
     * Stop pinging the Renbezo server until explicitly started again.
     */
    synchronized public void stop() {
        // Abort all pings
        handler.removeMessages(CHECK_MESSAGES);

        // Recheck if elapsed too much time elapsed
        lastAwakeTime = System.currentTimeMillis();
    }

    /**
     * Schedules a new ping using the internal timer.
     *
     * @param immediately
     *            do the ping inline or schedule it for an internal interval
     * @param request
     *            will request messages from the server
     */
    public void schedulePing(boolean immediately, boolean request) {
        // Spec says sending a new message won't invalidate the existing ones.
        // Thus, remove all previous requests.
        handler.removeMessages(CHECK_MESSAGES);
        // The request flag travels as a boxed Boolean in msg.obj; handleMessage unboxes it, so
        // this object must never be null.
        Message msg = handler.obtainMessage(CHECK_MESSAGES, request);

        if (immediately) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, PING_MESSAGE_CHECK_INTERVAL);
        }
    }

    /**
     * Attaches a dialog putting component, e.g. an activity, to the
     * dialog-sending broadcast receiver.
     */
    public void attach(Activity activity) {
        // Registration comes first so that a broadcast arriving right after this call is also
        // received.
        activity.registerReceiver(pingMessageReceiver, pingMessageFilter);

        if (pingMessageIntent != null) {
            // A cached dialog-display intent
            pingMessageReceiver.onReceive(activity, pingMessageIntent);
        }
    }

    /**
     * Detaches a dialog displaying component.
     */
    public void detach(Activity activity) {
        // Unregistering a receiver that was never registered throws; the exception is only logged
        // so detach can be called unconditionally.
        try {
            activity.unregisterReceiver(pingMessageReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /** Opens the given key-value-based custom URL scheme. */
    public void openUrl(String url) {
        // Only plain http links open in the in-app web view; https and other schemes fall through
        // to the later branches and, if none matches, nothing happens.
        if (url.startsWith("http://")) {
            Log.d(TAG, "found www URL: " + url);
            if (application != null) {
                Intent intent = new Intent(application, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                application.startActivity(intent);
            }
        } else if (url.startsWith("fspot://")) {
            Log.d(TAG, "found fspot URL: " + url);
            // Matching is by substring in the order below, so a URL containing several of these
            // paths takes the first branch that matches.
            if (url.indexOf("/follow") != -1) {
                if (application != null) {
                    Intent intent = new Intent(application, FollowingFeedActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    application.startActivity(intent);
                }
            } else if (url.indexOf("/browse") != -1) {
                if (application != null) {
                    Intent intent = new Intent(application, BrowseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    application.startActivity(intent);
                }
            } else if (url.indexOf("/spot") != -1) {
                if (application != null) {
                    Intent intent = new Intent(application, SpotActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    application.startActivity(intent);
                }
            } else if (url.indexOf("/reviews") != -1) {
                if (application != null) {
                    // -1 means no review id was found; then the feed opens without the "review-id"
                    // extra.
                    int reviewId = -1;
                    try {
                        URI uri = new URI(url);
                        if (uri != null) {
                            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
                            for (NameValuePair nvp : params) {
                                if ("id".equals(nvp.getName())) {
                                    // Any malformed URI or non-numeric id is swallowed by the
                                    // catch below and leaves reviewId at -1; with several id
                                    // parameters the last one wins.
                                    reviewId = Integer.parseInt(nvp.getValue());
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    Intent intent = new Intent(application, ReviewFeedActivity.class);
                    if (reviewId != -1) {
                        intent.putExtra("review-id", reviewId);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    application.startActivity(intent);
                }
            } else if (url.indexOf("/profile") != -1) {
                if (application != null) {
                    Intent intent = new Intent(application, ProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    User user = User.currentUser();
                    if (user != null) {
                        intent.putExtra("person-id", user.uid);
                    }
                    application.startActivity(intent);
                }
            } else if (url.indexOf("/notifications") != -1 || url.indexOf("/activity") != -1) {
                if (application != null) {
                    Intent intent = new Intent(application, NotificationsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    application.startActivity(intent);
                }
            } else if (url.indexOf("/settings") != -1) {
                // Unlike the other branches this does not depend on the application instance.
                HomeActivity.showSettings(null);
            }
        } else if (url.startsWith("api://")) {
            Log.d(TAG, "found api URL: " + url);
            FSAPI.apiRequestRelative(url);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case CHECK_MESSAGES:
                // Clears any duplicate check queued in the meantime, so at most one ping is in
                // flight per cycle; the next one is queued only after the response arrives.
                handler.removeMessages(CHECK_MESSAGES);
                boolean request = (Boolean)msg.obj;
                request(request);
            // Both CHECK_MESSAGES and any other what value end up at the return; only
            // CHECK_MESSAGES marks the message as handled.
            result = true;
        }
        return result;
    }

    /** Creates a message display dialog */
    Dialog createMessageDialog(Context context, Bundle data) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        MessageDialogListener mdl = new MessageDialogListener(data);
        // The positive button appears only for a non-empty action; otherwise the dialog has just
        // the cancel button.
        if (!TextUtils.isEmpty(data.getString(EXTRA_ACTION))) {
            builder.setTitle(data.getString(EXTRA_TITLE)).setMessage(data.getString(EXTRA_TEXT))
                    .setNegativeButton(data.getString(EXTRA_CANCEL), mdl).setPositiveButton(data.getString(EXTRA_ACTION), mdl);
        } else {
            builder.setTitle(data.getString(EXTRA_TITLE)).setMessage(data.getString(EXTRA_TEXT))
                    .setNegativeButton(data.getString(EXTRA_CANCEL), mdl);
        }
        boolean isOptional = data.getBoolean(EXTRA_UPDATE_OPTIONAL);
        // Non-optional dialogs cannot be closed with the back button, so the user must press one
        // of the buttons.
        if (!isOptional) {
            builder.setCancelable(false);
        }

        AlertDialog d = builder.create();
        if (context instanceof Activity) {
            // Recording the owner lets the click handler start the store intent from the activity
            // rather than the dialog context.
            d.setOwnerActivity((Activity)context);
        }

        return d;
    }

    /** The dialog event listener */
    class MessageDialogListener implements DialogInterface.OnClickListener {
        final Bundle data;

        public MessageDialogListener(Bundle data) {
            this.data = data;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                handle((Dialog)dialog, false);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                handle((Dialog)dialog, true);
            }
        }

        /** Handles a dialog button; the flag is true for BUTTON_NEGATIVE */
        void handle(Dialog dialog, boolean canNotClosedByBackButton) {

            Log.d(TAG, "onDismiss: Canceled? " + canNotClosedByBackButton + ", state: " + data);
            // -1 is sent to the server when the message carried no id.
            final int id = data.getInt(EXTRA_ID, -1);
            boolean forcedUpdate = false;
            boolean forcedNotUpdate = false;
            final boolean optional = data.getBoolean(EXTRA_UPDATE_OPTIONAL);
            final boolean isUpdate = data.getBoolean(EXTRA_IS_UPDATE);

            if (!optional && isUpdate) {
                forcedUpdate = true;
            } else if (!optional && !isUpdate) {
                forcedNotUpdate = true;
            }

            Log.d(TAG, "forcedUpdate: " + forcedUpdate + " forcedNotUpdate: " + forcedNotUpdate);
            // A negative press on an optional message closes the dialog and does nothing else; any
            // other press reports the click and then runs the update or link action.
            if (canNotClosedByBackButton && optional) {
                // Can cancel a message dialog any time but never a forced
                // update
            } else {
                Renbezo.pingMessageClick(id, null);

                if (isUpdate) {
                    Context context;
                    if (dialog.getOwnerActivity() != null) {
                        context = dialog.getOwnerActivity();
                    } else {
                        context = dialog.getContext();
                    }

                    // If no app handles the market scheme, the web store page is tried; if that
                    // also fails, the error is ignored.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renbezo"));
                    try {
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) { // if no Market app, just open browser
                        try {
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renbezo"));
                            context.startActivity(i);
                        } catch (Exception e2) {
                        }
                    }

                    // Dismiss the message dialog even if the user remains in the app
                    dialog.dismiss();
                    Log.d(TAG, "alert so load update url market://details?id=com.renbezo");
                } else if (data.getString(EXTRA_LINK) != null) {
                    String linkUrl = data.getString(EXTRA_LINK);
                    // Check if the view needs any active authentication
                    boolean requires_auth = data.getBoolean(EXTRA_REQUIRES_AUTH, false);
                    if (requires_auth && User.isNotLoggedIn()) {
                        HomeActivity.showAuthentication(null, linkUrl);
                    } else {
                        openUrl(linkUrl);
                    }
                }
            }
        }
    }

    /** Broadcasts a server-sent ping request */
    void broadcastPingMessageRich(JSONObject message) {
        int id = message.optInt("id", -1);
        // Broadcast a complex structure
        boolean isUpdate = message.optBoolean("update", false);
        boolean isUpdateForce = message.optBoolean("force", false);
        boolean requiresAuth = message.optBoolean("require_auth", false);
        // A message is optional exactly when "force" is false, whether or not it is an update.
        boolean isUpdateOptional = !isUpdateForce;
        boolean forcedNotUpdate = isUpdateForce && !isUpdate;

        Log.d(TAG, String.format("ping states update: %b update force: %b optional: %b require_auth: %b", isUpdate, isUpdateForce, isUpdateOptional,
                requiresAuth));

        String title = message.optString(EXTRA_TITLE, "");
        String text = message.optString(EXTRA_TEXT, null);
        if (text != null) {
            text = text.trim();
        }
        String action = message.optString(EXTRA_ACTION, null);
        if (action != null) {
            action = action.trim();
        }
        // Whitespace-only actions become null, so the dialog shows no positive button.
        if (TextUtils.isEmpty(action)) action = null;
        String link = message.optString("url", null);
        if (link != null) {
            link = link.trim();
        }
        String cancel = application.getString(R.string.dismiss);

        // A forced update keeps only one button, the update label; a forced non-update turns its
        // action text into the single button, or uses OK when there is none.
        if (isUpdate && isUpdateForce) {
            cancel = application.getString(R.string.app_update_ok);
            action = null;
        } else if (forcedNotUpdate) {
            if (action != null) {
                cancel = action;
            } else {
                cancel = application.getString(android.R.string.ok);
            }
            action = null;
        }

        // The broadcast ping message
        pingMessageIntent = new Intent(PING_MESSAGE_ACTION);
        pingMessageIntent.putExtra(EXTRA_TITLE, title);
        pingMessageIntent.putExtra(EXTRA_TEXT, text);
        pingMessageIntent.putExtra(EXTRA_CANCEL, cancel);
        pingMessageIntent.putExtra(EXTRA_ACTION, action);
        pingMessageIntent.putExtra(EXTRA_LINK, link);
        pingMessageIntent.putExtra(EXTRA_ID, id);
        pingMessageIntent.putExtra(EXTRA_IS_UPDATE, isUpdate);
        pingMessageIntent.putExtra(EXTRA_UPDATE_OPTIONAL, isUpdateOptional);
        pingMessageIntent.putExtra(EXTRA_REQUIRES_AUTH, requiresAuth);
        // Limiting the broadcast to this package keeps other apps from receiving the message.
        pingMessageIntent.setPackage(application.getPackageName());
        application.sendBroadcast(pingMessageIntent);
    }

    /** Broadcasts a server-sent ping request */
    void broadcastPingMessages(JSONArray messages) {
        // FIXME: need a message queue; can't have just one message
        StringBuilder sb = new StringBuilder();
        // Joins the strings with newlines; for ["a","b"] the text is "a\nb".
        int len = messages.length();

        for (int i = 0; i < len; i++) {
            sb.append(messages.optString(i)).append('\n');
        }
        if (len > 0) {
            // Removes the trailing newline; skipped on an empty array, where the builder is empty.
            sb.setLength(sb.length() - 1);
        }

        // Broadcast a text message
        if (pingMessageIntent == null) {
            pingMessageIntent = new Intent(PING_MESSAGE_ACTION);
            pingMessageIntent.putExtra(EXTRA_CANCEL, application.getString(R.string.dismiss));
            pingMessageIntent.putExtra(EXTRA_UPDATE_OPTIONAL, true);
        }
        pingMessageIntent.putExtra(EXTRA_TEXT, sb.toString());
        pingMessageIntent.setPackage(application.getPackageName());
        application.sendBroadcast(pingMessageIntent);
    }

    void broadcastNotificationsCount(int count) {
        // Broadcast the number of activities the user has
        if (notificationsIntent == null) {
            // The same intent object is reused; each call overwrites the count extra.
            notificationsIntent = new Intent(NOTIFICATIONS_COUNT_ACTION);
        }
        notificationsIntent.putExtra(NOTIFICATIONS_COUNT, count);
        notificationsIntent.setPackage(application.getPackageName());
        application.sendBroadcast(notificationsIntent);
    }

    /** Based on the internal state, ping the server for updates */
    void request(boolean request) {
        User user = User.currentUser();
        // -1 is sent as the user id when nobody is logged in.
        Renbezo.ping((user != null ? user.uid : -1), request, pingResponseHandler);
    }

    /** In case of an error */
    void handleError(AsyncHttpResponse rsp) {
        // Retry after the regular interval
        schedulePing(false, false);
    }

}
