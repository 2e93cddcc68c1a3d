package com.renbezo;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renbezo.util.DialogUtilities;

/**
 * The sign-in and join screen. It hosts AuthenticationFragment, which does the work, and shows the
 * progress dialog the fragment asks for. The Facebook login result is started from the fragment,
 * so FragmentActivity's onActivityResult hands it back to the fragment.
 */
public class AuthenticationActivity extends BaseActivity {

    static final int DIALOG_PROGRESS = 1;

    Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a restart the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AuthenticationFragment())
                .commit();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            progressDialog = DialogUtilities.newCustomDialog(this, R.layout.progress_dialog);
            progressDialog.setCanceledOnTouchOutside(false);
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    void showProgressDialog(String message) {
        // A showing dialog is hidden first, or the new message would not be shown.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.hide();
        }
        showDialog(DIALOG_PROGRESS);
        if (progressDialog != null) {
            ((TextView) progressDialog.findViewById(android.R.id.message)).setText(message);

            // Hide and show the progress bar again to restart its animation.
            View progress = progressDialog.findViewById(android.R.id.progress);
            progress.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
    }

    void hideProgressDialog() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            dismissDialog(DIALOG_PROGRESS);
        }
    }
}
