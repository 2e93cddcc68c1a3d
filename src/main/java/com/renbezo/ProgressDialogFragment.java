/*
 * Wraps a custom progress dialog layout in a DialogFragment whose message is either a string
 * resource id or literal text. onCreateDialog builds the dialog from the arguments. Optional
 * window size, gravity and margin keys are applied over the window's defaults, and the message is
 * chosen from the two kinds of argument. The public setMessage overloads change the text on the
 * live dialog and do nothing before it exists. show restarts the spinner animation before handing
 * over to DialogFragment.show.
 */
package com.renbezo;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbezo.util.DialogUtilities;

/** A dialog fragment that encapsulates a custom progress dialog. */
public class ProgressDialogFragment extends DialogFragment {
    /**
     * Optional layout keys read in onCreateDialog; neither factory sets them, so callers add them
     * to the arguments bundle themselves.
     */
    public final static String ARG_WIDTH = "width";
    public final static String ARG_HEIGHT = "height";
    public final static String ARG_GRAVITY = "gravity";
    public final static String ARG_HORIZ_MARGIN = "horiz-margin";
    public final static String ARG_VERT_MARGIN = "vert-margin";
    public final static String FRAGMENT_TAG = "progress-dialog";
    public final static String ARG_MESSAGE = "message";
    public final static String ARG_MESSAGE_TEXT = "message-text";

    /**
     * Stores a string resource id; onCreateDialog uses it only when it is greater than zero.
     */
    public static ProgressDialogFragment newInstance(int message) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Stores literal text, used when no positive resource id is in the arguments.
     */
    public static ProgressDialogFragment newInstance(CharSequence messageText) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_MESSAGE_TEXT, messageText);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle args = getArguments();
    	int message = args.getInt(ARG_MESSAGE);
    	CharSequence messageText = args.getCharSequence(ARG_MESSAGE_TEXT);

    	Dialog d = DialogUtilities.newCustomDialog(getActivity(), R.layout.progress_dialog);

        // Only the outside-touch cancel is turned off; the Back key keeps the dialog's default
        // behaviour.
        d.setCanceledOnTouchOutside(false);

        // Each layout key is applied only when present, so a missing key keeps the window's
        // existing value; setAttributes below pushes the edited values to the window.
        WindowManager.LayoutParams params = d.getWindow().getAttributes();

        if (args.containsKey(ARG_WIDTH)) {
            params.width = args.getInt(ARG_WIDTH);
        }
        if (args.containsKey(ARG_HEIGHT)) {
            params.height = args.getInt(ARG_HEIGHT);
        }
        if (args.containsKey(ARG_GRAVITY)) {
            params.gravity = args.getInt(ARG_GRAVITY);
        }
        if (args.containsKey(ARG_HORIZ_MARGIN)) {
            params.horizontalMargin = args.getFloat(ARG_HORIZ_MARGIN);
        }
        if (args.containsKey(ARG_VERT_MARGIN)) {
            params.verticalMargin = args.getFloat(ARG_VERT_MARGIN);
        }

        d.getWindow().setAttributes(params);

        // getInt returns 0 for an absent key, so a fragment made with newInstance(CharSequence)
        // takes the text branch; one made with newInstance(R.string.x) has a positive id, and its
        // text argument is null and never read.
        if (message > 0) {
            setMessage(d, getString(message));
        } else {
            setMessage(d, messageText);
        }

    	return d;
    }

    public void setMessage(int resId) {
        setMessage(getDialog(), getString(resId));
    }

    public void setMessage(CharSequence msg) {
        setMessage(getDialog(), msg);
    }

    /**
     * With a null dialog, before onCreateDialog or after dismissal, the update does nothing;
     * otherwise the layout must contain a TextView with android.R.id.message.
     */
    void setMessage(Dialog d, CharSequence s) {
        if (d != null) {
            ((TextView)d.findViewById(android.R.id.message)).setText(s);
        }
    }

    public void show(FragmentManager manager, String tag) {
    	// Hide and show the progress bar again so the indeterminate animation restarts.
    	Dialog d = getDialog();
        if (d != null) {
            ProgressBar bar = (ProgressBar)d.findViewById(android.R.id.progress);
            if (bar != null) {
                bar.setVisibility(View.GONE);
                bar.setVisibility(View.VISIBLE);
            }
        }
    	// On the first show no dialog exists yet, so only this call runs.
    	super.show(manager, tag);
    }
}
