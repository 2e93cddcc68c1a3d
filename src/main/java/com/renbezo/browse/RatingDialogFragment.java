/*
 * Decides when to ask the user for a rating and builds the dialog that asks. shouldShow keeps a
 * launch count and a first-launch time in stored defaults. It returns true once both thresholds
 * are met, unless the don't-show flag is set. In the dialog, remind clears the counters, "already
 * did" sets don't-show, and the store button opens the app's listing and also sets don't-show.
 * Each handled click dismisses the dialog. The +1 button is reinitialised on every resume.
 */
package com.renbezo.browse;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.renbezo.CustomDialogFragment;
import com.renbezo.R;
import com.renbezo.util.DialogUtilities;
import com.renbezo.util.Macros;
import com.google.android.gms.plus.PlusOneButton;

public class RatingDialogFragment extends CustomDialogFragment {

    static final String LAUNCH_COUNT = "rating-dialog-launch-count";
    static final String FIRST_LAUNCH = "rating-dialog-first-launch";
    static final String DONT_SHOW = "rating-dialog-dont-show";
    
    static final int LAUNCHES_UNTIL_PROMPT = 7;
    /**
     * Holds milliseconds, not days: 259200000 = 3 × 86400000, which is three days.
     */
    static final int DAYS_UNTIL_PROMPT = 259200000;
    static final int DAY_IN_MS = 86400000;
    /**
     * Request code under which the hosting activity receives the result of the +1 intent.
     */
    public static final int PLUS_ONE_REQUEST_CODE = 8008;

    private PlusOneButton plusOneButton;
    
    /**
     * Determines whether the rating dialog should be shown
     * @return True if the rating dialog should be shown, false otherwise
     */
    public static boolean shouldShow() {
        // Each call increments the stored launch count, so it should be called once per launch.
        boolean dontShow = Macros.FS_DEFAULT_GET_BOOL(DONT_SHOW);
        if (!dontShow) {
            long launchCount = Macros.FS_DEFAULT_GET_LONG(LAUNCH_COUNT);
            launchCount++;
            Macros.FS_DEFAULT_SET_LONG(LAUNCH_COUNT, launchCount);
            
            long firstLaunch = Macros.FS_DEFAULT_GET_LONG(FIRST_LAUNCH);
            // A stored value of 0 counts as no recorded first launch, so the current time is
            // saved.
            if (firstLaunch == 0) {
                firstLaunch = System.currentTimeMillis();
                Macros.FS_DEFAULT_SET_LONG(FIRST_LAUNCH, firstLaunch);
            }
            
            // For example, on the seventh counted launch with the first launch at time T, this
            // returns true only at T + 259200000 ms or later.
            if (launchCount >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= (firstLaunch + DAYS_UNTIL_PROMPT)) {
                return (true);
            }
        }
        
        return (false);
    }
    
    /* package */ static void setDontShow() {
        Macros.FS_DEFAULT_SET_BOOL(DONT_SHOW, true);
    }
    
    /* package */ static void clearCounters() {
        // Only the launch count and first-launch time are removed. The don't-show flag stays
        // untouched.
        Macros.FS_DEFAULT_REMOVE(LAUNCH_COUNT);
        Macros.FS_DEFAULT_REMOVE(FIRST_LAUNCH);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = DialogUtilities.newCustomDialog(getActivity(), R.layout.rating_dialog);
        DialogUtilities.setLayoutParams(d, ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Both standard buttons and the store button all report to this fragment's onClick.
        View v = d.findViewById(android.R.id.button1);
        v.setOnClickListener(this);
        
        v = d.findViewById(android.R.id.button2);
        v.setOnClickListener(this);

        v = d.findViewById(R.id.google_play_button);
        v.setOnClickListener(this);

        plusOneButton = (PlusOneButton) d.findViewById(R.id.plus_one_button);

        d.setCancelable(true);
        // Makes the dialog cancelable and routes cancellation to this fragment's listener.
        d.setOnCancelListener(this);

        return (d);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the state of the +1 button each time the activity receives focus.
        plusOneButton.initialize("http://www.dishfinder.example", new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent) {
                try {
                    getActivity().startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
                } catch(Exception e){
                    Log.e("RatingDlg", "Error launching GooglePlus", e);
                }
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        // Clicks are ignored when the fragment is detached, its activity is finishing, or it is
        // not resumed. In these cases the dialog stays open.
        if (getActivity() == null || getActivity().isFinishing() || !isResumed()) {
            return;
        }

        int id = v.getId();
        switch (id) {
        case android.R.id.button1: // remind
            clearCounters();
            break;
        case android.R.id.button2: // already did
            setDontShow();
            break;
        case R.id.google_play_button:
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renbezo"));
            startActivity(intent);
            setDontShow();
            break;
        }
        
        // Reached for every click that passes the guard, including unknown ids, so each one closes
        // the dialog.
        dismiss();
    }

}
