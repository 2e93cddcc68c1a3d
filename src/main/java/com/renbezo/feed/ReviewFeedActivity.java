/*
 * Shows a single review as a one-item feed. onResume, when nothing is shown or loading, takes the
 * review from the intent extras. A parcelled REVIEW is displayed at once; otherwise a positive
 * REVIEW_ID is fetched through Renbezo.review, and reviewResponseHandler turns the result into a
 * FeedReview for initWithReview. initWithReview stores it as page 1 of 1 and posts the base
 * handlers' redraw messages, and loadNextPage does nothing. onPause cancels any pending fetch.
 */
package com.renbezo.feed;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.renbezo.BaseActivity;
import com.renbezo.R;
import com.renbezo.model.FSObject;
import com.renbezo.model.FeedReview;
import com.renbezo.model.Review;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.net.http.RequestParams;
import com.renbezo.widget.ScrollController;

import java.util.List;

import org.json.JSONObject;

/**
 *  Activity for displaying a single review
 *  
 * */
public class ReviewFeedActivity extends FeedActivity {

	static final String TAG					= "ReviewFeed";

	public static final String REVIEW		= "review";

	public static final String REVIEW_ID	= "review-id";
	
	/**
	 * Pending fetch started by initWithReviewId, cancelled in onPause.
	 */
	AsyncHttpRequest apiRequest;

	Review review;
	final RequestParams params = new RequestParams();

	String uniqueToken = null;

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		if (!loadingData) {
			setActionBarProgress(Boolean.FALSE);
			// Only an empty list triggers loading, so returning to a filled screen does not
			// refetch.
			if (data == null || data.size() == 0) {
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					// REVIEW wins over REVIEW_ID when both are present. An id of 0 or less is
					// ignored.
					if (extras.containsKey(REVIEW)) {
						Review r = (Review) extras.getParcelable(REVIEW);
						if (r != null) initWithReview(r);
					} else if (extras.containsKey(REVIEW_ID)) {
						int reviewId = extras.getInt(REVIEW_ID);
						if (reviewId > 0) initWithReviewId(reviewId);
					}
				}
	
			}
		}
	}

	@Override protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// After a cancel the list is still empty, so the next onResume starts the fetch again.
		if (apiRequest != null) apiRequest.cancel(true);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		if (isFinishing()) {
			System.gc();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.follow_feed,
				menu);
		BaseActivity.convertMenuWithSelectableState(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	void initWithReview(Review r) {
		if (r != null && !isFinishing()) {
			resetUI();
			review = r;
			if (data != null) {
				// Page and total set to 1 so the base class treats the feed as complete. The three
				// messages hide the loading view, redraw the list, then load images.
				currentPage = 1;
				totalPages = 1;
				data.add(review);
				handler.sendEmptyMessage(HIDE_LOADING_VIEW);
				handler.sendEmptyMessage(REFRESH_DATA);
				scrollHandler.sendEmptyMessage(ScrollController.ON_LOAD_IMAGES);
			}
		}
		
	}
	
	void initWithReviewId(int reviewId) {
		if (reviewId > 0 && !isFinishing()) {
			// Does not set loadingData; the result arrives in reviewResponseHandler.
			setActionBarProgress(Boolean.TRUE);
			apiRequest = Renbezo.review(reviewId, reviewResponseHandler);
		}
	}
	
	// Overrides

	@Override void resetUI() {
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
		super.resetUI();
	}

	@Override
	ViewGroup getHeaderView() {
		return null;
	}
	
	@Override boolean addData(List<FSObject> newData) {
		boolean resultVal = false;
		if (data != null) {
			for (FSObject o : newData) { 
				if (o instanceof FeedReview) {
					FeedReview review = (FeedReview) o;
					data.add(review);
					resultVal = true;
				}
			}
		}
		return resultVal;
	}

	/**
	 * Empty because a single review never has a further page.
	 */
	@Override void loadNextPage() {
	}

	@Override void refresh() {
		// Refetches the current review by id. Before any review is loaded, only firstRefresh is
		// set.
		if (review != null) {
			initWithReviewId(review.reviewID);
		}
		firstRefresh = true;
	}
	
	@Override public String getMetricsSubscreen() {
		return null;
	}
	
	
	// ResponseHandlers and ResponseHandler helpers

	JsonHttpResponseHandler reviewResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onFinish(JSONObject response) {
			setActionBarProgress(Boolean.FALSE);
			
			int statusCode = Renbezo.getStatusCode(response);
			// A non-200 status shows the error dialog, but parsing still continues, so a response
			// that carries data.review is displayed anyway.
			if (statusCode != 200) {
				showErrorDialog(R.string.generic_error,
						R.string.fs_offline, null);
			}
			// This local data shadows the activity's list field inside the method.
			JSONObject data = response != null? response.optJSONObject("data") : null;
			JSONObject _review = (data != null? data.optJSONObject("review") : null); 
			if (_review != null) initWithReview(new FeedReview(_review));
			// Only the first response after a refresh posts the idle-scroll and image updates; the
			// flag is then cleared.
			if (firstRefresh) {
				postScrollIdle();
				firstRefresh = false;
				postUpdateImages();
			}
		}

		@Override
		public void onFailure(AsyncHttpResponse response) {
			Log.d(TAG, "reviewResponseHandler.onFailure: " + response);
			super.onFailure(response);
			setActionBarProgress(Boolean.FALSE);
		}
	};

}
