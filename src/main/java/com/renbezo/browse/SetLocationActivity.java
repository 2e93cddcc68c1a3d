package com.renbezo.browse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.renbezo.BaseActivity;

/**
 * Activity hosting the SetLocation fragment.
 */
public class SetLocationActivity extends BaseActivity {
    SetLocationFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        fragment = (SetLocationFragment) fm.findFragmentByTag("set-location");

        if (fragment == null) {
            fragment = new SetLocationFragment();
            FragmentTransaction ft = fm.beginTransaction();

            // Placed in the activity's root content view under the tag "set-location".
            ft.add(android.R.id.content, fragment, "set-location");
            ft.commit();
        }
    }

    /**
     * Call this if you wish to set the activity result and finish in the same op
     * @param resultCode the resultCode that you wish to set
     * @param result the result intent
     */
    void finishWithResult(int resultCode, Intent result) {
        setResult(resultCode, result);
        finish();
    }
}
