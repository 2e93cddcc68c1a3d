/*
 * Shows a paged feed for one person. A radio filter bar switches it between the person's full
 * event stream and their reviews only. onCreate moves the list into a FrameLayout beneath an
 * overlaid filter bar. onResume reads PERSON_ID from the intent and rebuilds the feed when the id
 * differs from the one already loaded. initWithPersonId resets the UI and calls loadNextPage,
 * which picks the request from filterAll. Changing the filter cancels the pending request first. A
 * successful review delete is broadcast so other screens can drop the review.
 */
package com.renbezo.feed;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.renbezo.BaseActivity;
import com.renbezo.R;
import com.renbezo.model.FSObject;
import com.renbezo.model.FeedReview;
import com.renbezo.model.FeedReviewEvent;
import com.renbezo.model.Review;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Activity for displaying the feed for a user
 *  
 * */
public class ProfileSightingsFeedActivity extends FeedActivity {

	static final String TAG						= "ProfileSightings";

	public static final String PERSON			= "person";
	public static final String PERSON_ID		= "person-id";

	public static final String REVIEW_DELETED	= "review-deleted";
	public static final String REVIEW_ID		= "review-id";
	
	/**
	 * Message code handled by uiHandler: it asks the base handler to show the loading view and
	 * sets loadingData, which makes loadNextPage refuse to start another request.
	 */
	static final int RE_SHOW_LOADING			= 5;

	/**
	 * The in-flight request, kept so that a filter change can detach its handler and cancel it
	 * before the other mode is requested.
	 */
	AsyncHttpRequest apiRequest;
	
	/**
	 * -1 means no person loaded yet; onResume never skips re-initialisation while this is -1.
	 */
	int personId = -1;
	/**
	 * true selects Renbezo.personStream, false selects Renbezo.peopleReviewsForPage.
	 */
	boolean filterAll = true;
	
	RadioGroup filterModes;

	EventFeedHandler streamHandler = new EventFeedHandler();
	ReviewFeedHandler reviewHandler = new ReviewFeedHandler();

	// re-shows the loading indicator on request
	Handler uiHandler = new Handler() {
		@Override public void handleMessage(Message message) {
			// handler belongs to the base activity and is checked before use.
			if (message.what == RE_SHOW_LOADING && handler != null) {
				handler.sendEmptyMessage(SHOW_LOADING_VIEW);
				loadingData = true;
			}
		}
	};

	// this broadcast intent is used to tell other activities
	// that a review was deleted and they should update their UI:
	private static final Intent REVIEW_DELETED_INTENT = 
			new Intent(REVIEW_DELETED);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate builds the views.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		super.onCreate(savedInstanceState);
		// The list is detached from its parent and re-added inside a new FrameLayout, which is
		// appended to that original parent.
		ViewGroup parent = (ViewGroup) listView.getParent();
		parent.removeView(listView);
		FrameLayout content = new FrameLayout(this);
		parent.addView(content);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		// the feed is underneath the filterbar, but we have
		// to make room for the visible element at the bottom
		lp.setMargins(0,
				getResources().getDimensionPixelOffset(R.dimen.filterbar_height_minus_nub),
				0, 0);
		 // The top margin plus bottom gravity keeps the list below the bar except for the part the
		 // margin leaves overlapping.
		 lp.gravity = Gravity.BOTTOM;
		content.addView(listView, lp);
		
		// Added after the list, so the FrameLayout draws the filter bar on top of it.
		View filterParent = getLayoutInflater().inflate(R.layout.profile_filterbar, null);
		content.addView(filterParent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		content.setBackgroundColor(getResources().getColor(R.color.light_cream));
		listView.setVerticalFadingEdgeEnabled(false);
		
		filterModes = (RadioGroup) findViewById(R.id.filter_modes);
		// Reflects filterAll, which is true for a new instance, so "all" starts checked.
		filterModes.check(filterAll? R.id.filter_all : R.id.filter_spotted);
		filterModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ignores ids other than the two modes, such as -1, which RadioGroup reports when
				// the check is cleared.
				if (checkedId != R.id.filter_all && checkedId != R.id.filter_spotted) return;
				if (apiRequest != null) {
					// The handler is removed before cancelling so a late response from the old
					// mode cannot add rows to the new list.
					apiRequest.setResponseHandler(null);
					apiRequest.cancel(true);
					apiRequest = null;
				}
				filterAll = checkedId == R.id.filter_all;
				refresh();
				firstRefresh = true;
			}
		});
		
		if (emptyView != null) {
			TextView tv = (TextView) emptyView.findViewById(R.id.empty_message);
			tv.setText(getString(R.string.profile_empty));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only when the activity is really closing, not on a configuration change, are the handler
		// and listener released.
		if (isFinishing()) {
			uiHandler = null;
			
			try {
				filterModes.setOnCheckedChangeListener(null);
			} catch (Throwable t) {
				// not nice to throw exceptions in onDestroy()...
			}
			filterModes = null;
			System.gc();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skipped while a page request is in flight. Example: with personId 42 and the intent
		// still holding 42, nothing happens. On the first resume personId is -1, so the feed is
		// always built, even with -1 if the extra is missing.
		if (!loadingData) {
			int newPersonId = getIntent().getExtras().getInt(PERSON_ID, -1);
			if (personId != -1 && personId == newPersonId) {
				// no change, nothing to do
				return;
			}
			// re-init with new personId
			resetUI();
			initWithPersonId(newPersonId);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.follow_feed,
				menu);
		BaseActivity.convertMenuWithSelectableState(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * resetUI zeroes currentPage, so the loadNextPage call here always requests page 1.
	 * loadedPerson is a base-class flag set before loading.
	 */
	void initWithPersonId(int _personId) {
		resetUI();
		personId = _personId;
		loadedPerson = true;
		loadNextPage();
	}
	
	// Overrides

	@Override void resetUI() {
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
		super.resetUI();
		// Set after super.resetUI so the next loadNextPage increments it to 1.
		currentPage = 0;
	}

	@Override
	ViewGroup getHeaderView() {
		return null;
	}
	
	/**
	 * Keeps only FeedReview objects and appends them to the base list. Returns true if at least
	 * one was added, and false if data is null or nothing matched.
	 */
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

	@Override void loadNextPage() {
		// Only one request at a time; loadingData is cleared outside this class. Example: the
		// first call turns currentPage 0 into 1, the next into 2.
		if (loadingData) return;
		
		loadingData = true;
		currentPage++;
		setActionBarProgress(Boolean.TRUE);
		if (filterAll) {
			apiRequest = Renbezo.personStream(personId, currentPage, streamHandler);
		} else {
			apiRequest = Renbezo.peopleReviewsForPage(personId, currentPage, reviewHandler);
		}
	}

	@Override void refresh() {
		initWithPersonId(personId);
		firstRefresh = true;
	}
	
	/**
	 * Example: on person 42's feed, 42 and -1 return false and 7 returns true.
	 */
	@Override public boolean shouldAllowShowProfile(int _personId) {
		// this is a personalized feed for a single user
		// allow only if not the person whose feed this is
		return _personId != -1 && personId != _personId;
	}

	@Override public String getMetricsSubscreen() {
		return "feed_person_spotted";
	}
	
	@Override public void onDeleteReviewCompleted(Review r) {
		if (!isFinishing()) {
			super.onDeleteReviewCompleted(r);
	
			// tell all other activities that they should remove this
			// review from their lists:
			Intent i = REVIEW_DELETED_INTENT;
			i.putExtra(REVIEW_ID, r.reviewID);
			sendBroadcast(i);
		}
	}

	//
	// ResponseHandlers and ResponseHandler helpers
	//

	class EventFeedHandler extends
	FeedResponseHandler<FeedReviewEvent> {
		/**
		 * Returns null rather than an empty list for a null or empty array. Entries that are not
		 * JSON objects are skipped, so [obj, 5, obj] yields two events.
		 */
		@Override protected List<FeedReviewEvent> parseList(JSONArray jsonObjs) {
			if (jsonObjs == null || jsonObjs.length() == 0) return null;
			List<FeedReviewEvent> list = new LinkedList<FeedReviewEvent>(); 
			int len = jsonObjs.length();
			JSONObject obj;
			for (int i = 0; i < len; i++) {
				obj = jsonObjs.optJSONObject(i);
				if (obj != null) list.add(new FeedReviewEvent(obj));
			}
			return list;
		}
	}

}
