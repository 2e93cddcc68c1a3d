/*
 * Shows a list of reasons for flagging a review and, for a signed-in user, opens a comment dialog
 * for the chosen reason whose send button posts the flag with the typed text through the network
 * layer. The review travels to the send handler as a tag on the comment field. Each accepted pick
 * dismisses the list and logs a "flagged" metric, with screen and subscreen names taken from the
 * type of the hosting activity. Signed-out users are sent to authentication instead.
 */
package com.renbezo;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renbezo.detail.DetailActivity;
import com.renbezo.detail.ListDialogFragment;
import com.renbezo.feed.FeedActivity;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Review;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.place.PlaceActivity;
import com.renbezo.util.DialogUtilities;

public class FlagDialogFragment extends ListDialogFragment implements AdapterView.OnItemClickListener {

    @SuppressWarnings("unused")
    static final String TAG = "FlagDlg";
    
    static final int iconsResId = 0;
    /**
     * The entries in this array must be in the same order as the switch cases in onItemClick,
     * positions 0 to 4.
     */
    static final int itemsResId = R.array.flag_review_types;
    static final int titleResId = R.string.flag_dialog_title;

    Review review;
    
    final String metricsAction = Metrics.Feed.flagged.name();
    
    /**
     * Fragments need a public no-argument constructor for re-creation; built this way, review is
     * null and no item listener is set here.
     */
    public FlagDialogFragment() {
        
    }
    
    public FlagDialogFragment(Review r) {
        super(titleResId, itemsResId, iconsResId);
        review = r;
        setOnItemClickListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long _id) {
        // Ignores clicks coming from any list other than this dialog's own.
        if (parent != getListView()) return;
        
        // Signed-out users go to authentication and return before the metric is logged.
        if (User.isNotLoggedIn()) {
            HomeActivity.showAuthentication(getActivity());
            dismiss();
            return;
        }
        
        // A null review or a position past 4 opens no comment dialog, but the list is still
        // dismissed and the metric still logged.
        if (review != null) switch (pos) {
            case 0:
                // Inappropriate
                showCommentDialog(review, "Inappropriate");
                break;
            case 1:
                // Wrong Location
                showCommentDialog(review, "Wrong Location");
                break;
            case 2:
                // Place closed
                showCommentDialog(review, "Place closed");
                break;
            case 3:
                // Copyright Infringement
                showCommentDialog(review, "Copyright Infringement");
                break;
            case 4:
                // Other
                showCommentDialog(review, "Other");
                break;
            default:
                break;
        }
        
        // The comment dialog is a separate Dialog on the activity, so dismissing this list leaves
        // it open.
        dismiss();
        METRICS();
    }

    void showCommentDialog(final Review review, final String flag) {
        final Activity activity = getActivity();
        // Returns when the fragment is detached or its activity is closing, so no dialog is built.
        if (activity == null || activity.isFinishing()) return;

        final Dialog dialog = DialogUtilities.newCustomDialog(getActivity(), R.layout.add_comment_dialog);
        DialogUtilities.setLayoutParams(dialog, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        
        final TextView title = (TextView)dialog.findViewById(android.R.id.title); 
        title.setText(R.string.flag_comment_title);
        
        final Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    
        final Button sendButton = (Button)dialog.findViewById(R.id.saveButton);
        sendButton.setText(R.string.flag_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText et = (EditText)dialog.findViewById(R.id.new_comment);
                final Object data = et.getTag();
                // Reads the review back from the tag set on the comment field below; a missing or
                // foreign tag means nothing is sent.
                if (data != null && data instanceof Review) {
                    sendFlag((Review)data, flag, et.getText().toString());
                }
                // Closes the dialog whether or not a flag was sent.
                dialog.dismiss();
            }
        });
    
        dialog.setCanceledOnTouchOutside(true); // cancel if clicked outside the popup (excluding the keyboard)
        
        final Dialog addCommentDialog = dialog;
                
        // Associate this comment with the review clicked
        final View editText = addCommentDialog.findViewById(R.id.new_comment);
        // Ties the clicked review to the comment field so the send handler can find it without
        // capturing the review directly.
        editText.setTag(review);

        addCommentDialog.show();
        // Only installs a focus listener; the soft keyboard is forced visible once the comment
        // field gains focus.
        showKeyboard(addCommentDialog, editText);
    }
    
    void showKeyboard(final Dialog dialog, View view) {
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }
    
    /**
     * An empty or missing comment sends nothing, and the dialog still closes without telling the
     * user.
     */
    void sendFlag(Review r, String flag, String comment) {
        if (r != null && flag != null && comment != null && comment.length() != 0)
            Renbezo.flagReview(r.reviewID, r.sightingID, flag, comment, null);
    }
    
    void METRICS() {
        Activity activity = getActivity();
        String screen = metricsGetScreen(activity);
        String subscreen = metricsGetSubscreen(activity);
        // The screen and subscreen are null when the host is not one of the recognised activity
        // types.
        Metrics.log(screen, subscreen, metricsAction, null, (Object[]) null);
    }
    
    /**
     * Maps the hosting activity type to a screen name; for example, a DetailActivity gives
     * "sighting_detail", and any other type gives null.
     */
    static String metricsGetScreen(Activity activity) {
        String s = null;
        if (activity instanceof FeedActivity)
            s = "feed";
        else if (activity instanceof DetailActivity)
            s = "sighting_detail";
        else if (activity instanceof PlaceActivity)
            s = "place_detail";
        return s;
    }
    
    /**
     * Only the feed activity provides a subscreen.
     */
    static String metricsGetSubscreen(Activity activity) {
        if (activity instanceof FeedActivity)
            return ((FeedActivity)activity).getMetricsSubscreen();
        else
            return null;
    }
    
}
