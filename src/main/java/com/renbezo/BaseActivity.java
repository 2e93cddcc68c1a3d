package com.renbezo;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.util.Flurry;
import com.renbezo.util.Macros;

import java.net.SocketTimeoutException;

/**
 * Base of every screen. It starts the application's services when a screen is created, tells the
 * application when a screen resumes or pauses, runs the analytics session while the screen is
 * visible, and offers the shared error dialogs and the action-bar busy indicator.
 */
public class BaseActivity extends SherlockFragmentActivity {

    static final String DIALOG_TAG = "dialog";

    /**
     * Alpha of a menu icon while it is pressed, focused or selected.
     */
    static final int SELECTED_ICON_ALPHA = 0x80;

    /**
     * True between onPause and onResume. Fragment transactions and dialogs are skipped while it is
     * set, because the state may already have been saved.
     */
    protected boolean paused;

    /**
     * Set before super.onCreate to keep this screen from initializing the application.
     */
    protected boolean skipAppInitialization;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the fragments are restored and before the subclass sets its content, so
        // both find the application's services ready.
        if (!skipAppInitialization) {
            Macros.FS_APPLICATION().initialize();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Every screen handles android.R.id.home, so the home button has to send it.
        if (!isFinishing()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Flurry.START_SESSION(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        Macros.FS_APPLICATION().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        Macros.FS_APPLICATION().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Flurry.END_SESSION(this);
    }

    /**
     * Shows or hides the busy indicator in the action bar. Screens that did not request
     * FEATURE_INDETERMINATE_PROGRESS show nothing.
     */
    public void setActionBarProgress(Boolean onOff) {
        setSupportProgressBarIndeterminateVisibility(Boolean.TRUE.equals(onOff));
    }

    /**
     * Tells the user why an API call failed. An expired session (401/403) clears the account and
     * opens the sign-in screen; a timeout offers to try again. The response may be null.
     */
    protected void handleError(AsyncHttpResponse response) {
        RenbezoApplication app = Macros.FS_APPLICATION();

        if (app != null && !app.haveInternet()) {
            showErrorDialog(R.string.network_error, R.string.no_network, null);
        } else {
            int code = (response != null) ? response.statusCode : 0;

            if (code == 401 || code == 403) {
                // The session is no longer valid.
                app.clearAccount(getClass().getSimpleName());
                HomeActivity.showAuthentication(this);
            } else if (response != null && response.wasInterrupted()) {
                // A cancelled request needs no message; a timed-out one can be retried.
                if (response.exception instanceof SocketTimeoutException) {
                    showTryAgainDialog();
                }
            } else {
                String errorMessage = (response != null) ? response.getErrorMessage() : null;
                if (!TextUtils.isEmpty(errorMessage)) {
                    showErrorDialog(R.string.network_error, 0, errorMessage);
                } else {
                    showErrorDialog(R.string.network_error, R.string.please_try_again, null);
                }
            }
        }
    }

    /**
     * Shows a dialog with one OK button. A messageResId of 0 shows messageText instead.
     */
    public void showErrorDialog(int titleResId, int messageResId, String messageText) {
        if (isFinishing() || paused) {
            return;
        }

        CustomDialogFragment d = CustomDialogFragment.newInstance(titleResId, messageResId);
        Bundle args = d.getArguments();
        if (!TextUtils.isEmpty(messageText)) {
            args.putString(CustomDialogFragment.ARG_MESSAGE_TEXT, messageText);
        }
        args.putInt(CustomDialogFragment.ARG_BUTTON_POSITIVE, android.R.string.ok);
        args.remove(CustomDialogFragment.ARG_BUTTON_NEGATIVE);

        showDialogFragment(d);
    }

    /**
     * Offers to try again after a timeout. A screen that is a DialogInterface.OnClickListener gets
     * both buttons; its positive button does the retry.
     */
    protected void showTryAgainDialog() {
        if (isFinishing() || paused) {
            return;
        }

        DialogInterface.OnClickListener listener = (this instanceof DialogInterface.OnClickListener)
                ? (DialogInterface.OnClickListener) this : null;

        CustomDialogFragment d = CustomDialogFragment.newInstance(R.string.network_error, R.string.error_timeout);
        d.setButton(DialogInterface.BUTTON_POSITIVE, R.string.try_again, listener, null);
        d.setButton(DialogInterface.BUTTON_NEGATIVE, android.R.string.cancel, listener, null);

        showDialogFragment(d);
    }

    /**
     * Replaces any dialog already shown, so two dialogs never stack.
     */
    void showDialogFragment(CustomDialogFragment d) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        d.show(ft, DIALOG_TAG);
    }

    /**
     * Gives every menu icon a pressed, focused and selected look.
     */
    public static void convertMenuWithSelectableState(Menu menu) {
        if (menu == null) {
            return;
        }
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                item.setIcon(addSelectState(icon));
            }
        }
    }

    /**
     * Returns a state list that shows d normally and a dimmed copy of d while pressed, focused or
     * selected.
     */
    public static Drawable addSelectState(Drawable d) {
        if (d == null) {
            return null;
        }

        Drawable.ConstantState state = d.getConstantState();
        Drawable selected = (state != null) ? state.newDrawable().mutate() : d;
        if (selected != d) {
            selected.setAlpha(SELECTED_ICON_ALPHA);
        }

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, selected);
        states.addState(new int[] { android.R.attr.state_focused }, selected);
        states.addState(new int[] { android.R.attr.state_selected }, selected);
        states.addState(new int[0], d);
        return states;
    }
}
