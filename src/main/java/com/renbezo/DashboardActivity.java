/*
 * Shows the dashboard's buttons in a full-screen frame, inflating a landscape or portrait layout
 * on each resume and again when the orientation changes. While the activity is resumed, a
 * broadcast receiver listens for the notification-count action and posts a message to the
 * activity's own Handler, whose callback refreshes the badge from the current user's count. On
 * creation it may immediately open an activity class carried in the launching intent. Button
 * clicks route to the browse, spot, following-feed, profile, notification or sign-in screens, and
 * the sign-in button first clears the account when a user is logged in.
 */
package com.renbezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renbezo.browse.BrowseActivity;
import com.renbezo.feed.FollowingFeedActivity;
import com.renbezo.model.User;
import com.renbezo.notifications.PingService;
import com.renbezo.spot.SpotActivity;
import com.renbezo.util.Flurry;
import com.renbezo.util.Macros;

public class DashboardActivity extends BaseActivity implements Handler.Callback {
    
    static final String TAG = "Dashboard";
    
    /**
     * Intent extra key whose value is a Class; onCreate starts that activity right after setting
     * up the dashboard.
     */
    public static final String PUSH_ACTIVITY = "push-activity";
    
    FrameLayout contentView;
    /**
     * Built with this activity as its callback, so every message lands in handleMessage on the
     * looper of the thread that constructs the activity.
     */
    Handler handler = new Handler(this);
    boolean firstRun = true;
    /**
     * Cached orientation; onConfigurationChanged compares against it so the layout is re-inflated
     * only when the orientation really flips.
     */
    boolean isLandscape = false;
    
    static final int MSG_NOTIFICATIONS_COUNT = 1;
    IntentFilter notificationsFilter = new IntentFilter(PingService.NOTIFICATIONS_COUNT_ACTION);
    /**
     * Only relays the broadcast to the handler, so the badge is updated through handleMessage
     * rather than directly inside onReceive.
     */
    BroadcastReceiver notificationsMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || handler == null) return;
            handler.sendEmptyMessage(MSG_NOTIFICATIONS_COUNT);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        contentView = new FrameLayout(this);
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        // Process notification
        Intent i = getIntent();
        if (i != null) {
            if (i.hasExtra(PUSH_ACTIVITY)) {
                // The extra must hold a Class object, since it is cast without a check; a null
                // value simply skips the forward.
                Class<?> c = (Class<?>)i.getSerializableExtra(PUSH_ACTIVITY);
                if (c != null) {
                    Intent forward = new Intent(this, c);
                    startActivity(forward);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();        
        Flurry.LOG(TAG);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Re-read on every resume because the orientation may have changed while the activity was
        // paused.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        configureUI();
        firstRun = false;
        // Registered here and unregistered in onPause, so the two calls stay paired; unregistering
        // a receiver that is not registered throws, so both must move together.
        registerReceiver(notificationsMessageReceiver, notificationsFilter);
        Flurry.LOG(TAG+"-Resume");
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(notificationsMessageReceiver);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // set the new task's intent
        setIntent(intent);        
    }

    void configureUI() {
        // Clears the previous layout first, otherwise each call would stack another inflated
        // dashboard inside the frame.
        contentView.removeAllViews();
        boolean land = isLandscape;
        if (land) {
            getLayoutInflater().inflate(R.layout.dashboard_land, contentView);
        } else {
            getLayoutInflater().inflate(R.layout.dashboard, contentView);
        }
        
        if (User.isLoggedIn()) {
            TextView tv = (TextView)findViewById(R.id.dash_login_button_text);
            tv.setText(R.string.dash_logout);
            // In landscape the icon sits to the left of the text and in portrait it sits above it;
            // 0 leaves that side without a drawable.
            tv.setCompoundDrawablesWithIntrinsicBounds(land ? R.drawable.dash_signout_icon : 0,
                    land ? 0 : R.drawable.dash_signout_icon, 0, 0);
            
            setNotificationsCount();
            
        } else {
            TextView tv = (TextView)findViewById(R.id.dash_login_button_text);
            tv.setText(R.string.dash_login);
            tv.setCompoundDrawablesWithIntrinsicBounds(land ? R.drawable.dash_signup_icon : 0,
                    land ? 0 : R.drawable.dash_signup_icon, 0, 0);
            
            final TextView badge = (TextView)findViewById(R.id.notifications_badge);
            badge.setVisibility(View.GONE);
        }
    }
    
    /**
     * Hides the badge when there is no user or the count is zero or less; for example, a count of
     * 3 shows "3". It returns early when the layout has no badge view.
     */
    void setNotificationsCount() {
        if (isFinishing()) return;
        final TextView badge = (TextView)findViewById(R.id.notifications_badge);
        if (badge == null) return;
        
        final User user = User.currentUser();
        if (user == null) {
            badge.setVisibility(View.GONE);
            
        } else if (user.notificationsCount > 0) {
            badge.setText(Integer.toString(user.notificationsCount));
            badge.setVisibility(View.VISIBLE);
            
        } else {
            badge.setVisibility(View.GONE);
        }        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);               

        // A null configuration counts as portrait.
        boolean landscape = newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape != isLandscape) {
            isLandscape = landscape;
            configureUI();
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        // Unknown message codes return false so the Handler falls back to its own handling.
        boolean handled = true;
        switch (msg.what) {
        case MSG_NOTIFICATIONS_COUNT:
            setNotificationsCount();
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
    
    public View[] getToolbarItems() {
        return null;
    }
    
    public void onButtonClick(View v) {
        final int id = v.getId();
        if (id == R.id.dash_browse_button) {
            Intent i = new Intent(this, BrowseActivity.class);
            // Together these flags reuse an existing instance on the back stack and drop the
            // activities above it instead of pushing another copy.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            
        } else if (id == R.id.dash_recommend_button) {
            Intent i = new Intent(this, SpotActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            
        } else if (id == R.id.dash_follow_button) {
            startActivity(new Intent(this, FollowingFeedActivity.class));
            
        } else if (id == R.id.dash_profile_button) {
            HomeActivity.showProfile(this);
            
        } else if (id == R.id.dash_notifications_button) {
            HomeActivity.showNotifications(this);
            
        } else if (id == R.id.dash_login_button) {
            if (User.isLoggedIn()) {
                // Both the logged-in and the logged-out path end on the authentication screen;
                // only a logged-in user has the account cleared first.
                Macros.FS_APPLICATION().clearAccount("logout");
            }
            startActivity(new Intent(this, AuthenticationActivity.class));
        }
    }
}
