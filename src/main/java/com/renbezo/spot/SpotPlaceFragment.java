/*
 * Runs the place step as a SpotListFragment. With an empty search it lists nearby places;
 * otherwise it lists place search results. The header row opens PlaceAddActivity. Nearby places
 * come from activity.spotNearbyPlaces: while they load, the list is emptied and a centred loading
 * label covers its top. setDefaultDataSet then delivers the list and posts UPDATE_DATA, which
 * fills the adapter in handleMessage. The optional search location from the arguments scopes both
 * the search request and a new place.
 */
package com.renbezo.spot;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbezo.R;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Place;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.place.PlaceAddActivity;
import com.renbezo.util.Constants;
import com.renbezo.util.Macros;
import com.renbezo.util.ProgressUtilities;

import java.util.List;

import org.json.JSONObject;

public class SpotPlaceFragment extends SpotListFragment {
	static final String TAG = "SpotPlace";
	/**
	 * Message code for handing a nearby list to handleMessage; msg.obj is the list or null.
	 */
	static final int UPDATE_DATA = 4146;
	
	/**
	 * Filled by setDefaultDataSet, or lazily from the activity in getDefaultDataSet.
	 */
	List<? extends Object> defaultData;
	TextView nearbyProgress;
	Location searchLocation;
	public static final String SEARCH_LOCATION = "search-location";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		searchField.setHint(R.string.edit_place_hint);
		
		final TextView content = (TextView)listHeader.findViewById(android.R.id.text1);
		content.setText(R.string.spot_add_place_button);
		
		if (savedInstanceState == null) {//only on create, not on rotation
			Metrics.log(Metrics.Spot.spot, Metrics.Spot.step_2_place, Metrics.Explore.viewed, null);
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		
		Bundle b = getArguments();
		if (b != null && b.containsKey(SEARCH_LOCATION)) {
			// Read again on every resume; when the key is missing the location resets to null
			// rather than keeping an older value.
			searchLocation = b.getParcelable(SEARCH_LOCATION);
		} else {
			searchLocation = null;	
		}
		
		//do we have nearby places data?
		SpotNearbyPlaces nearbyPlaces = activity.spotNearbyPlaces;
		// Shows the loading state while an update is running or when no nearby data exists yet. A
		// new update starts only when none is running, so repeated resumes don't start duplicate
		// requests.
		if (nearbyPlaces != null && 
				(nearbyPlaces.locationIsUpdating || nearbyPlaces.nearbyPlaces == null)) {
			showNearbyPlacesProgress();
			data.clear();
			adapter.notifyDataSetChanged();
			
			if (nearbyPlaces.nearbyPlaces == null && !nearbyPlaces.locationIsUpdating) {
				activity.updateNearbyPlaces(searchLocation);
			}
		}
	}
	
	/**
	 * The list is cached even while a search term is present, so getDefaultDataSet can return it
	 * later. It is posted to the list only when the search is empty, so shown search results are
	 * not replaced.
	 */
	public void setDefaultDataSet(final List<? extends Object> list) {
		hideNearbyPlacesProgress();
		defaultData = list;
		
		if (TextUtils.isEmpty(searchTerm) && handler != null) {
			handler.sendMessage(handler.obtainMessage(UPDATE_DATA, list));
		}
	}
	
	public void setPlace(final Place p) {
		final String name = (p != null) ? p.name : null;

		manuallySettingText = true;
		searchField.setText(name);
		if (!TextUtils.isEmpty(name)) {
			// Moves the cursor to the end of the name; a null or empty name just clears the field.
			searchField.setSelection(name.length());
		}
		if (addHeader != null) {
			addHeader.setText(name);
		}
	}
	
	@Override
	int getRowLayoutId() {
		return R.layout.search_result_item;
	}

	@Override
	AsyncHttpRequest searchRequest() {
		// searchLocation may be null when the arguments had no SEARCH_LOCATION.
		return Renbezo.placeSearch(searchTerm.toString(), searchLocation, searchResponseHandler);
	}
	@Override
	List<? extends Object> getDefaultDataSet() {
		// Stays null when the activity has no nearby places, so the next call asks again.
		if (defaultData == null) {
			defaultData = activity.getNearbyPlaces();
		}
		return defaultData;
	}

	@Override
	String getJsonResultsArrayName() {
		return "places";
	}

	@Override
	Object createObject(JSONObject json) {
		return new Place(json);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// When resumed, the data is replaced and the break passes the message on to
			// super.handleMessage. When not resumed, returning true consumes the message and
			// discards the list.
			case UPDATE_DATA:
				if (isResumed() && data != null) {
					data.clear();
					if (msg.obj != null) {
						// Unchecked cast; msg.obj comes from setDefaultDataSet's list.
						data.addAll((List<Object>)msg.obj);
					}
					adapter.notifyDataSetChanged();
					break;
				}
				return true;
			default:
				break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onClick(View v) {
		// The parent's click handling runs first; this method adds only the header action.
		super.onClick(v);
		
		if (listHeader == v) {
			Intent intent = new Intent(getActivity(), PlaceAddActivity.class);
			
			// SINGLE_TOP reuses a PlaceAddActivity already at the top of the task instead of
			// stacking another.
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(PlaceAddActivity.PLACE_NAME, searchTerm.toString());
			intent.putExtra(PlaceAddActivity.PHOTO_LOCATION, searchLocation);
			
			Location currentLocation = Macros.FS_CURRENT_LOCATION();
			intent.putExtra(Constants.EXTRA_CURRENT_LOCATION, currentLocation);
			
			// Started from the activity so its onActivityResult receives request code 3.
			activity.startActivityForResult(intent, 3);
			Metrics.log(Metrics.Spot.spot, Metrics.Spot.add_new_place, Metrics.Explore.viewed, null);
		}
	}
	
	@Override
	void showHeaderView() {
		// Showing the header also removes the nearby loading label.
		hideNearbyPlacesProgress();
		super.showHeaderView();
	}
	
	/**
	 * Creates the label lazily and adds it to the list's parent. That parent is cast to
	 * RelativeLayout, with the label centred and aligned to the list's top; the 10dp padding is
	 * converted to pixels.
	 */
	void showNearbyPlacesProgress() {
		if (nearbyProgress == null) {
			RelativeLayout rl = (RelativeLayout)listView.getParent();
			
			nearbyProgress = new TextView(activity);
			nearbyProgress.setText(R.string.spot_loading_nearby_places);
			nearbyProgress.setTextSize(12);
			nearbyProgress.setTextColor(getResources().getColor(R.color.secondary_text));
			nearbyProgress.setGravity(Gravity.CENTER);
			float f = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			nearbyProgress.setPadding((int)f, (int)f, (int)f, (int)f);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.ALIGN_TOP, android.R.id.list);
			rl.addView(nearbyProgress, lp);
		}
		
		ProgressUtilities.showProgress(nearbyProgress, 0);
	}
	
	void hideNearbyPlacesProgress() {
		if (nearbyProgress != null) {
			ProgressUtilities.hideProgress(nearbyProgress, 0);
			
			ViewGroup vg = (ViewGroup)nearbyProgress.getParent();
			if (vg != null) {
				vg.removeView(nearbyProgress);
			}
			// Clearing the reference makes the next showNearbyPlacesProgress build a new label.
			nearbyProgress = null;
		}
	}
}
