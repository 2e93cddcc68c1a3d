/*
 * Decides where a launch of the app goes, and offers static helpers that open the app's main
 * screens from any context. onCreate hands a link to the application's ping service and closes
 * when the start intent has a "url" extra or is a VIEW intent with data; otherwise it opens
 * BrowseActivity and closes. The helpers share one pattern: a null context is replaced by the
 * application object from Macros.FS_APPLICATION() and the intent gets FLAG_ACTIVITY_NEW_TASK,
 * which Android requires when an activity is started from a non-activity context. Screens that
 * need an account go through User.isLoggedIn(); when it is false, AuthenticationActivity opens
 * instead, with an extra saying what to show after sign-in.
 */
package com.renbezo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renbezo.browse.BrowseActivity;
import com.renbezo.model.User;
import com.renbezo.notifications.NotificationsActivity;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.settings.SettingsActivity;
import com.renbezo.util.Macros;

public class HomeActivity extends BaseActivity {

    /**
     * The explicit extra is checked before ACTION_VIEW, so a start intent carrying both uses the
     * extra.
     */
    public static final String EXTRA_URL = "url";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        Intent startIntent = getIntent();

        if (startIntent != null) {

            if (startIntent.hasExtra(EXTRA_URL)) {               
                String link = startIntent.getStringExtra(EXTRA_URL);

                // Clears the stored intent so later getIntent() calls on this instance no longer
                // see the link.
                setIntent(null);

                // When the ping service does not exist yet, the link is dropped and the activity
                // still finishes.
                if (Macros.FS_APPLICATION().pingService != null)
                    Macros.FS_APPLICATION().pingService.openUrl(link);

                finish();
                return;
            } else if (android.content.Intent.ACTION_VIEW.equals(startIntent.getAction())) {
                Uri uri = startIntent.getData();

                // A VIEW intent without data falls through to the browse screen below.
                if (uri != null) {
                    String link = uri.toString();

                    setIntent(null);

                    if (Macros.FS_APPLICATION().pingService != null)
                        Macros.FS_APPLICATION().pingService.openUrl(link);

                    finish();
                    return;
                }
            }
        }

        Intent i;

        i = new Intent (getApplicationContext(), BrowseActivity.class);
        startActivity(i);
        finish ();
    }

    public static void showAuthentication(Context context) {
        showAuthentication(context,  null);
    }

    /**
     * A non-null url travels as the "url" extra together with a "loadUrl" flag set to true.
     */
    public static void showAuthentication(Context context,  String url) {
        boolean newTask = false;

        if (context == null) {
            context = Macros.FS_APPLICATION();
            newTask = true;
        }

        // If the application object is also null, nothing is started.
        if (context != null) {
            Intent i = new Intent(context,  AuthenticationActivity.class);

            if (newTask)
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (url != null) {
                i.putExtra("loadUrl",  true);
                i.putExtra("url",  url);
            }

            context.startActivity(i);
        }
    }

    public static void showProfile(Context context) {
        showActivityOrAuth(context,  ProfileActivity.class);
    }

    public static void showNotifications(Context context) {
        showActivityOrAuth(context,  NotificationsActivity.class);
    }

    public static void showSettings(Context context) {
        showActivityOrAuth(context,  SettingsActivity.class);
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP lets an existing BrowseActivity at the top of the stack get the
     * term through onNewIntent instead of stacking a second copy; with a null term the extra is
     * left out.
     */
    public static void doSearch(Context context,  String searchTerm) {
        boolean newTask = false;

        if (context == null) {
            context = Macros.FS_APPLICATION();
            newTask = true;
        }

        if (context != null) {
            Intent i = new Intent(context,  BrowseActivity.class);

            if (newTask)
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            else
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (searchTerm != null)
                i.putExtra("search-term",  searchTerm);

            context.startActivity(i);
        }
    }

    /**
     * Opens cls when logged in, else the login screen with a flag for Profile, Notifications or
     * Settings; any other class gets no flag.
     */
    static void showActivityOrAuth(Context context,  Class<?> cls) {
        boolean newTask = false;

        if (context == null) {
            context = Macros.FS_APPLICATION();
            newTask = true;
        }

        if (context != null) {
            Intent i;
            if (User.isLoggedIn()) {
                i = new Intent(context, cls);

                if (newTask)
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                else
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (ProfileActivity.class.equals(cls)) {
                    User user = User.currentUser();
                    // The profile screen gets the current user's uid as "person-id"; with no
                    // current user it opens without one.
                    if(user != null) i.putExtra("person-id", user.uid);
                }

                context.startActivity(i);
            } else {
                i = new Intent(context,  AuthenticationActivity.class);

                if (newTask)
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (ProfileActivity.class.equals(cls)) {
                    i.putExtra("loadProfile",  true);
                } else if (NotificationsActivity.class.equals(cls)) {
                    i.putExtra("loadNotifications",  true);
                } else if (SettingsActivity.class.equals(cls)) {
                    i.putExtra("loadSettings",  true);
                }

                context.startActivity(i);
            }
        }
    }

    /**
     * setFlags replaces whatever flags the caller's intent already had. When logged out, the
     * intent rides along as the "forward-intent" extra of the login screen.
     */
    public static void launchIntentOrAuth(Context context,  Intent intent) {
        boolean newTask = false;

        if (context == null) {
            context = Macros.FS_APPLICATION();
            newTask = true;
        }

        if (context != null && intent != null) {
            if (newTask)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            else
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (User.isLoggedIn()) {
                context.startActivity(intent);
            } else {
                Intent i = new Intent(context,  AuthenticationActivity.class);

                if (newTask)
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                i.putExtra("forward-intent",  intent);
                context.startActivity(i);
            }
        }
    }
}
