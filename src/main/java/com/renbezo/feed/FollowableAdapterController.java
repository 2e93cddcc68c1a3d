/*
 * Drives follow buttons inside the rows of an AdapterView. configureView tags a button with its
 * Followable and registers this controller as its click listener. A click from a logged-in user
 * marks the object as in progress, shows progress on the button and sends a follow request that
 * carries the object as user data. On a 2xx response the handler flips the model's following flag,
 * clears the mark, locates the button by object identity among visible rows and redraws it;
 * success also broadcasts ACTION_DATA_CHANGED.
 */
package com.renbezo.feed;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbezo.BaseActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.model.Followable;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.ProgressUtilities;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages state for a follow button in a listview.
 */
public class FollowableAdapterController implements View.OnClickListener {
    public static final String ACTION_DATA_CHANGED = "followableadaptercontroller.follow_changed";
    public static final String EXTRA_DATA = "followableadaptercontroller.data";

    final Intent urIntent = new Intent(ACTION_DATA_CHANGED);
    static final String TAG = "FAC";
    /**
     * This is the id of the follow button within each row, which findViewForObject uses to reach
     * it.
     */
    final int trackableViewId;

    final BaseActivity activity;
    final AdapterView<?> adapterView;
    /**
     * Holds objects whose request is in flight. It blocks duplicate requests, and setViewState
     * reads it to decide whether to show progress; membership depends on the objects' equals and
     * hashCode.
     */
    final HashSet<Object> updatesInProgress;

    public FollowableAdapterController(BaseActivity activity, AdapterView<?> adapterView, int trackableViewId) {
        this.activity = activity;
        this.adapterView = adapterView;
        this.trackableViewId = trackableViewId;
        this.updatesInProgress = new HashSet<Object>();
    }

    /**
     * A null view or null data leaves the view untouched, so a reused view keeps whatever tag and
     * listener it already had.
     */
    public void configureView(View v, Object data) {
        if (v != null) {
            if (data != null) {
                v.setTag(R.id.key_item, data);
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A click from a user who is not logged in only opens authentication; no request is sent
        // and no state changes.
        if (User.isNotLoggedIn()) {
            HomeActivity.showAuthentication(activity);
        } else {
            Object data = v.getTag(R.id.key_item);
            if (data instanceof Followable) {
                AsyncHttpRequest request;
                // A second click while the object's request is pending is ignored.
                if (!updatesInProgress.contains(data)) {
                    Followable followable = (Followable)data;
                    updatesInProgress.add(followable);
                    // Marking the object before the request means this call shows progress on the
                    // button until the response arrives.
                    setViewState(v, followable);
                    request = Renbezo.follow(followable, followResponseHandler);
                    // A null request means none was sent, so the in-progress mark is cleared at
                    // once and the view is restored to its normal state.
                    if (request == null) {
                        updatesInProgress.remove(followable);
                        setViewState(v, followable);
                    }
                    else {
                        // One handler serves every button, so the object rides on the request to
                        // tell the handler which model and view to update.
                        request.setUserData(data);
                        activity.setActionBarProgress(true);
                    }
                }
            }
        }
    }

    JsonHttpResponseHandler followResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onFinish(AsyncHttpResponse response) {
            // Once the activity is finishing, the whole response is ignored.
            if (activity != null && !activity.isFinishing()) {
                activity.setActionBarProgress(false);
                Object jsonObj = response.data;
                if (jsonObj instanceof JSONObject) {
                    onFinish((JSONObject) jsonObj);
                } else if (jsonObj instanceof JSONArray) {
                    onFinish((JSONArray) jsonObj);
                }
                response.data = null;
                // The user data is read and then detached from the request, so the object is
                // handled once.
                Object userData = response.request.getUserData();
                response.request.setUserData(null);
                int status = response.statusCode;
                // Any status from 200 to 299 counts as success; for example, 204 flips the flag,
                // while 404 leaves it unchanged and calls handleError with null.
                if (status >= 200 && status <= 299) {
                    updateModelState(userData, true);
                    if (activity != null && !activity.isFinishing()) {
                        Intent i = new Intent(ACTION_DATA_CHANGED);
                        if (userData instanceof Parcelable) {
                            // The object is attached to the broadcast only if it is Parcelable;
                            // otherwise the broadcast carries no extra.
                            i.putExtra(EXTRA_DATA, (Parcelable) userData);
                        }
                        activity.sendBroadcast(i);
                    }
                } else {
                    updateModelState(userData, false);
                    handleError(null);
                }
            }
        }

        @Override
        public void onFailure(AsyncHttpResponse response) {
            Log.d(TAG, "followResponseHandler.onFailure: " + response);
            super.onFailure(response);
            if (activity != null && !activity.isFinishing()) {
                activity.setActionBarProgress(false);
                Object userData = response.request.getUserData();
                response.request.setUserData(null);
                updateModelState(userData, false);
                handleError(response);
            }
        }
    };

    /**
     * userData must be a Followable. On success the flag is toggled locally rather than read from
     * the response, so a model with isFollowing false becomes true.
     */
    void updateModelState(Object userData, boolean updateSucceeded) {
        Followable data = (Followable)userData;
        if (updateSucceeded) {
            data.setFollowing(!data.isFollowing());
        }
        updatesInProgress.remove(data);
        View v = findViewForObject(data);
        if (v != null) {
            hideProgress(v);
            Object viewData = v.getTag(R.id.key_item);
            // While the request ran, the row may have been rebound to another object, so the
            // button is redrawn only if it still shows this exact object.
            if (viewData == data) {
                setViewState(v, data);
            }
        }
    }

    void handleError(AsyncHttpResponse response) {

    }

    public void setViewState(View v, Followable followable) {
        // The checkmark and label follow the following flag, and the view is enabled; a pending
        // request then switches it to progress, which disables it again.
        boolean checked = followable.isFollowing();
        setViewChecked(v, checked);
        if (v instanceof TextView) {
            TextView tv = (TextView)v;
            tv.setText(checked ? R.string.follow_button_followed : R.string.follow_button_follow);
        }
        v.setEnabled(true);

        if (updatesInProgress.contains(followable)) {
            showProgress(v);
        } else {
            hideProgress(v);
        }
    }

    public static void setViewChecked(View v, boolean checked) {
        if (v instanceof TextView) {
            TextView tv = (TextView)v;
            // The checkmark appears as the right-hand drawable only when checked, and passing 0
            // removes it.
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, checked ? R.drawable.follow_check : 0, 0);
            tv.setCompoundDrawablePadding(6);
        }
    }

    /**
     * Only children currently attached to the AdapterView are scanned, so a row scrolled out of
     * view yields null and gets no redraw here.
     */
    View findViewForObject(Object obj) {
        AdapterView<?> list = adapterView;
        View v;
        Object viewData;
        int count = list.getChildCount();
        for (int i = 0; i < count; i++) {
            v = list.getChildAt(i);
            if (v != null) {
                v = v.findViewById(trackableViewId);
                if (v != null) {
                    viewData = v.getTag(R.id.key_item);
                    // The match is by reference identity, not by equals.
                    if (obj == viewData) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The view is disabled while progress shows. A TextView passes 2 here as hideProgress does, so
     * the two calls must stay matched.
     */
    public static void showProgress(View view) {
        if (view != null)
            view.setEnabled(false);
        if (view instanceof ImageView) {
            ProgressUtilities.showProgress((ImageView)view, android.R.attr.progressBarStyleSmallInverse);
        } else if (view instanceof TextView) {
            ProgressUtilities.showProgress((TextView) view, 2);
        }
    }

    public static void hideProgress(View view) {
        if (view != null)
            view.setEnabled(true);
        if (view instanceof ImageView) {
            ProgressUtilities.hideProgress((ImageView)view);
        } else if (view instanceof TextView) {
            ProgressUtilities.hideProgress((TextView) view, 2);
        }
    }
}
