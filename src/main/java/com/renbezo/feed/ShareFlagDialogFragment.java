/*
 * A two-item dialog for a review: the first item flags the review, or deletes it when it belongs
 * to the current user, and the second opens a share dialog. setDataObject decides the delete mode,
 * which onResume, configureView and onItemClick then read. A delete runs through a confirmation
 * dialog and Renbezo.deleteReview. If the host activity implements OnDeleteListener, it is
 * attached to the request and told when the delete starts, completes or fails.
 */
package com.renbezo.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renbezo.CustomDialogFragment;
import com.renbezo.FlagDialogFragment;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.ShareDialogFragment;
import com.renbezo.model.Review;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;

public class ShareFlagDialogFragment extends ShareDialogFragment {

	static final String TAG					= "ShareFlagDlg";
	
	/**
	 * Decided in setDataObject from the review's author.
	 */
	boolean deleteMode = false;
	
	/**
	 * onDeleteReviewStarted is called as soon as the request is created; completed or failed comes
	 * later from deleteResponseHandler.
	 */
	public interface OnDeleteListener {
		void onDeleteReviewStarted(Review r);
		void onDeleteReviewCompleted(Review r);
		void onDeleteReviewFailed(Review r);
	}

	public ShareFlagDialogFragment(){
		super();
	}

	public ShareFlagDialogFragment(Parcelable personPlaceOrReview) {
		super(personPlaceOrReview);
	}
	
	public void setDataObject(Object personPlaceOrReview) {
		// null also fails this check, so only a Review is ever stored.
		if (!(personPlaceOrReview instanceof Review)) {
			throw new IllegalArgumentException("Data object for ShareFlagDialog must be a Review!");
		}
		data = personPlaceOrReview;

		// if this is a review of the current user, we should be in delete mode
		deleteMode = false;
		User currentUser = User.currentUser();
		
		if (currentUser != null && data != null) {
			Review r = (Review) data;
			if (r.user != null && r.user.uid == currentUser.uid) {
				deleteMode = true;
			}
		}
	}

	@Override public void onResume() {
		super.onResume();
		Dialog d = getDialog();
		if (d != null) {
			// Retitles the dialog through the platform title view on each resume.
			TextView tv = (TextView) d.findViewById(android.R.id.title);
			tv.setText(deleteMode?
					R.string.flag_share_dialog_title_delete_mode
					: R.string.flag_share_dialog_title);
		}
	}

	@Override protected Drawable[] getItemIcons() {
		return null;
	}
	
	@Override protected CharSequence[] getItemTitles() {
		// Position 0 is the flag item, relabelled to delete in configureView when in delete mode;
		// position 1 is share.
		CharSequence[] r = new CharSequence[] {
			getText(R.string.flag_review_button),
			getText(R.string.share_review_button)
		};
		return r;
	}
	
	@Override protected View configureView(int position, View view, ViewGroup parent) {
		// Position 0 is drawn red and every other item black before the superclass finishes the
		// view.
		if (position == 0) {
			// flag/delete item
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				tv.setTextColor(Color.RED);
				tv.setText(deleteMode?
						R.string.delete_review_button
						: R.string.flag_review_button);
			}
		} else {
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				tv.setTextColor(Color.BLACK);
			}
		}
		
		return super.configureView(position, view, parent);
	}
	
	@Override public void onItemClick(AdapterView<?> parent, View v, int pos, long _id) {
		// Clicks from other lists are ignored. Positions beyond 1 fall through to the superclass.
		if (parent == getListView()){
			// flag/delete button pressed
			if (pos == 0) {
				if (deleteMode) {
					showDeleteDialog();
				} else {
					showFlagDialog();
				}
				// The fragment dismisses itself right after opening the follow-up dialog.
				dismiss();
			} else if (pos == 1) {
				showShareDialog();
				dismiss();
			} else {
				super.onItemClick(parent, v, pos, _id);
			}
		}
	}
	
	// dataType 3 is a review
	void showShareDialog() {
		if (dataType == 3) {
			ShareDialogFragment shareDialog = new ShareDialogFragment((Review)data);
			if (shareDialog != null) shareDialog.show(getFragmentManager(), "dialog");
		}
	}

	void showFlagDialog() {
		if (dataType == 3) {
			FlagDialogFragment flagDialog = new FlagDialogFragment((Review)data);
			if (flagDialog != null) flagDialog.show(getFragmentManager(), "dialog");
		}
	}

	void showDeleteDialog() {
		// A logged-out user is sent to authentication instead of a confirmation.
		if (User.isNotLoggedIn()) {
			HomeActivity.showAuthentication(getActivity());
			dismiss();
		} else if (dataType == 3) {
			// The activity is captured now because the confirm callback runs after this fragment
			// has been dismissed.
			final Activity activity = getActivity();
			
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(R.string.delete_review_dialog_title, R.string.delete_review_dialog_message);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, R.string.delete_review_dialog_confirm, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
				// Deletes only for the positive button; cancel has no listener.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					deleteReview((Review)data, activity);
				}
			}}, null);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, android.R.string.cancel, null, null);
			dialog.show(getFragmentManager(), "dialog");
		}
	}

	// Helpers

	void deleteReview(Review r, Activity activity) {
		if (r != null) {
			AsyncHttpRequest req = Renbezo.deleteReview(r.reviewID, deleteResponseHandler);
			// onDeleteReviewStarted fires only when a request exists and the activity implements
			// OnDeleteListener.
			if (req != null) req.setDebug(true);
			// The listener is attached to the request as user data, so the response handler can
			// reach the activity after this fragment is gone. Nothing is attached without a request.
			if (req != null && activity != null && activity instanceof OnDeleteListener) {
				OnDeleteListener listener = (OnDeleteListener) activity;
				req.setUserData((Object)listener);
				listener.onDeleteReviewStarted(r);
			}
		}
	}

	//
	// ResponseHandlers and ResponseHandler helpers
	//

	JsonHttpResponseHandler deleteResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onFinish(AsyncHttpResponse _response) {
			boolean success = false;
			if (_response != null) {
				int status = _response.statusCode;
				// Any 2xx counts as success, e.g. 204. Other statuses, e.g. 304, notify no one
				// here. The listener receives this fragment's data, not a review taken from the
				// request.
				success = status >= 200 && status <= 299;
				if (success) {
					Object userData = _response.request.getUserData();
					if (userData != null && userData instanceof OnDeleteListener) {
						if (dataType == 3) {
							((OnDeleteListener) userData).onDeleteReviewCompleted((Review)data);
						}
					}
				}
			}
		}

		@Override
		public void onFailure(AsyncHttpResponse response) {
			Log.d(TAG, "onFailure: " + response);
			super.onFailure(response);
			// Failure notifies the listener stored on the request with the same review.
			Object userData = response.request.getUserData();
			if (userData != null && userData instanceof OnDeleteListener) {
				if (dataType == 3) {
					((OnDeleteListener) userData).onDeleteReviewFailed((Review)data);
				}
			}
		}
	};

}
