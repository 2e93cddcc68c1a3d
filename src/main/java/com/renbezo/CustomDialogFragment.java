/*
 * A DialogFragment that builds its dialog from string resource ids held in its arguments: a title,
 * a message given as an id or as literal text, and positive and negative buttons. setButton
 * records a button's text and the Message to deliver on click; because onCreateDialog reads the
 * texts back from the arguments, setButton must run before the dialog is created. A click posts a
 * copy of the stored Message and then a dismiss message to the fragment's own Handler, whose
 * handleMessage calls the listener and dismisses the dialog.
 */
package com.renbezo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.renbezo.util.DialogUtilities;

import java.lang.ref.WeakReference;

public class CustomDialogFragment extends DialogFragment implements View.OnClickListener, Handler.Callback {

    /**
     * Uses fixed ok and cancel strings for the buttons; setButton can replace them before the
     * dialog is created.
     */
    public static CustomDialogFragment newInstance(
            int title, int message)
    {
        CustomDialogFragment frag = new CustomDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_MESSAGE, message);
        args.putInt(ARG_BUTTON_POSITIVE, R.string.browse_hint_dialog_ok);
        args.putInt(ARG_BUTTON_NEGATIVE, R.string.browse_hint_dialog_cancel);

        frag.setArguments(args);

        return frag;
    }

    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "message";
    /**
     * Literal message text, used only when ARG_MESSAGE is 0 or absent.
     */
    public static final String ARG_MESSAGE_TEXT = "message-text";
    public static final String ARG_BUTTON_POSITIVE = "button-positive";
    public static final String ARG_BUTTON_NEGATIVE = "button-negative";

    /**
     * Positive, so it cannot clash with the negative DialogInterface button constants that
     * handleMessage also receives as what.
     */
    static final int MSG_DISMISS_DIALOG = 1;

    TextView buttonPositive;
    TextView buttonNegative;

    /**
     * Templates set by setButton; each click sends a copy, so the stored message can be sent
     * again.
     */
    Message buttonPositiveMessage;
    Message buttonNegativeMessage;

    final Handler handler = new Handler(this);

    WeakReference<Object> userData;

    /**
     * An ARG_MESSAGE id of 0 falls back to ARG_MESSAGE_TEXT, and a negative-button id of 0 hides
     * that button. The dialog is cancellable and reports cancels to this fragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        final int title = args.getInt(ARG_TITLE);
        final int message = args.getInt(ARG_MESSAGE);
        final int buttonOk = args.getInt(ARG_BUTTON_POSITIVE);
        final int buttonCancel = args.getInt(ARG_BUTTON_NEGATIVE);

        final Dialog dialog = DialogUtilities.newCustomDialog(getActivity(), R.layout.dialog);

        ((TextView) dialog.findViewById(android.R.id.title)).setText(title);

        if (message > 0) {
            ((TextView) dialog.findViewById(android.R.id.message)).setText(message);
        } else if (args.containsKey(ARG_MESSAGE_TEXT)) {
            ((TextView) dialog.findViewById(android.R.id.message)).setText(args.getString(ARG_MESSAGE_TEXT));
        }

        buttonPositive = (TextView) dialog.findViewById(android.R.id.button1);
        buttonPositive.setText(buttonOk);
        buttonPositive.setOnClickListener(this);

        buttonNegative = (TextView) dialog.findViewById(android.R.id.button2);
        if (buttonCancel != 0) {
            buttonNegative.setText(buttonCancel);
            buttonNegative.setOnClickListener(this);
        } else {
            buttonNegative.setVisibility(View.GONE);
        }

        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);

        return dialog;
    }

    /**
     * Must run before onCreateDialog, which reads the button texts from the arguments. When only a
     * listener is given, it is wrapped in a message to this fragment's handler with what set to
     * the button constant, so handleMessage later calls it. Any button other than positive or
     * negative throws IllegalArgumentException.
     */
    public void setButton(int which, int text, DialogInterface.OnClickListener l, Message msg) {
        if (msg == null && l != null) {
            msg = handler.obtainMessage(which, l);
        }

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                getArguments().putInt(ARG_BUTTON_POSITIVE, text);
                buttonPositiveMessage = msg;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                getArguments().putInt(ARG_BUTTON_NEGATIVE, text);
                buttonNegativeMessage = msg;
                break;

            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * The button's message is posted before the dismiss message, so when both target this handler
     * the listener runs before the dialog closes. The dismiss is sent for either button, even
     * without a stored message.
     */
    @Override
    public void onClick(View v) {
        Message m = null;

        if (v == buttonPositive && buttonPositiveMessage != null) {
            m = Message.obtain(buttonPositiveMessage);
        } else if (v == buttonNegative && buttonNegativeMessage != null) {
            m = Message.obtain(buttonNegativeMessage);
        }

        if (m != null) {
            m.sendToTarget();
        }

        handler.obtainMessage(MSG_DISMISS_DIALOG, getDialog()).sendToTarget();
    }

    public void setUserData(Object data) {
        userData = new WeakReference<Object>(data);
    }

    /**
     * Returns false for every message. Only the dismiss code and the three button codes are acted
     * on, and a null obj is ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case MSG_DISMISS_DIALOG:
                if (msg.obj != null) {
                    ((DialogInterface) msg.obj).dismiss();
                }
                break;

            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                if (msg.obj != null) {
                    ((DialogInterface.OnClickListener) msg.obj).onClick(getDialog(), msg.what);
                }
                break;

        }

        return false;
    }

}
