/*
 * Shows a paged feed of reviews for one sighting. onResume takes a parcelled SIGHTING from the
 * intent when the list is empty and passes it to initWithSighting. initWithSighting may first show
 * a cached photo, then resets the UI and loads page 1. loadNextPage writes the page number into a
 * shared params object and requests that page of reviews. showDetailActivity refuses to open the
 * sighting already on screen.
 */
package com.renbezo.feed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.renbezo.BaseActivity;
import com.renbezo.R;
import com.renbezo.model.FSObject;
import com.renbezo.model.FeedReview;
import com.renbezo.model.Review;
import com.renbezo.model.Sighting;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.RequestParams;
import com.renbezo.util.Macros;

import java.util.List;

/**
 *  Activity for displaying the feed of reviews for a sighting (dish)
 *  
 * */
public class SightingFeedActivity extends FeedActivity {

	static final String TAG					= "SightingFeed";

	public static final String SIGHTING		= "sighting";
	public static final String SIGHTING_ID 	= "sighting_id";

	public static final String SIGHTING_PHOTO_CACHED 	= "photo_cached";

	AsyncHttpRequest apiRequest;

	Sighting sighting;
	/**
	 * Reused across requests; only the "page" entry is rewritten each time.
	 */
	final RequestParams params = new RequestParams();

	ReviewFeedHandler reviewsResponseHandler = new ReviewFeedHandler();
	
	String uniqueToken = null;

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		if (!loadingData) {
			if (data == null || data.size() == 0) {
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					Sighting s = (Sighting) extras.getParcelable(SIGHTING);
					if (s != null) {
						initWithSighting(s);
					}
				}
			}
			// Checked again because initWithSighting sets loadingData through loadNextPage, so
			// progress is hidden only when no request started.
			if (!loadingData) {
				setActionBarProgress(Boolean.FALSE);
			}
		}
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
	
	void initWithSighting(Sighting s) {
		Intent intent = getIntent();
		// With the flag set, the bitmap held as the application's cached object is shown before
		// the reviews load.
		if (intent.getBooleanExtra(SIGHTING_PHOTO_CACHED, false)) {
			Bitmap b = (Bitmap) Macros.FS_APPLICATION().getCachedObject();
			if (b != null) {
				ImageView photoView = (ImageView) findViewById(R.id.photo);
				photoView.setImageBitmap(b);
			}
		}
		
		resetUI();
		sighting = s;
		loadNextPage();
	}
	
	// Overrides

	@Override void resetUI() {
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
		super.resetUI();
		// Zeroed so the next loadNextPage requests page 1.
		currentPage = 0;
	}

	@Override
	ViewGroup getHeaderView() {
		return null;
	}
	
	@Override public boolean cardsShowInfoBox() {
		// we are on a sighting/dish page, so don't show
		// sighting info in the avatar popup
		return false;
	}
	
	/**
	 * Keeps only FeedReview objects; returns true when any were added, false if data is null or
	 * nothing matched.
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
		// Example: with currentPage 3 this sends "page"="4". sighting must already be set, which
		// initWithSighting does first.
		if (loadingData) return;
		
		loadingData = true;
		currentPage++;
		setActionBarProgress(Boolean.TRUE);
		params.put("page", Integer.toString(currentPage));
		apiRequest = Renbezo.reviewsForSighting(sighting.id, params, reviewsResponseHandler);
	}

	@Override void refresh() {
		// Rebuilds from the stored sighting, starting again at page 1.
		initWithSighting(sighting);
	}
	
	@Override public String getMetricsSubscreen() {
		return "feed_dish";
	}
	
	/**
	 * A Sighting is compared by id and a Review by sightingID, while any other object gets -1 and
	 * opens. Example: on sighting 17, a review with sightingID 17 is ignored and one with 18 opens
	 * its page.
	 */
	protected void showDetailActivity(Object dataObject, FeedView feedView) {
		// check for dataObject == sighting - currently, because we
		// are on a sighting page, we should avoid opening another
		// sighting page...
		int thisSightingId = sighting.id;
		int thatSightingId;
		if (dataObject instanceof Sighting) {
			Sighting s = (Sighting) dataObject;
			thatSightingId = s.id;
		} else if (dataObject instanceof Review) {
			Review r = (Review) dataObject;
			thatSightingId = r.sightingID;
		} else {
			thatSightingId = -1;
		}
		if (thisSightingId != thatSightingId) {
			super.showDetailActivity(dataObject, feedView);
		}
	}

}
