/*
 * Fetches the items at a place and keeps one request in flight at a time. updatePlaceItems ignores
 * a place with the same uid as lastPlace and otherwise cancels any earlier request before starting
 * one. A 200 response with a "data" object ends in a DATA_CHANGED broadcast; when it also carries
 * an "items" array, placeItems is rebuilt first. A failure clears lastPlace, so the same place can
 * be requested again.
 */
package com.renbezo.spot;

import android.content.Intent;
import android.util.Log;

import com.renbezo.RenbezoApplication;
import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.Macros;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpotPlaceItems extends JsonHttpResponseHandler {
	static final String TAG = "SpotPlaceItems";
	public static final String DATA_CHANGED = "place-items-changed";
	
	public List<Item> placeItems = null;
	public boolean isUpdating = false;
	public Place lastPlace = null;
	public AsyncHttpRequest apiRequest = null;
	
	
	public void updatePlaceItems(final Place place) {
		// A call for the place already requested or loaded returns here; after a failure lastPlace
		// is null, so the call goes through again.
		if (isSamePlace(place)) {
			return;
		}
		
		isUpdating = true;
		if (apiRequest != null) {
			apiRequest.cancel(true);
			apiRequest = null;
		}
		lastPlace = place;
		apiRequest = Renbezo.itemsAtPlace(place.uid, this);
	}
	
	public boolean isSamePlace(final Place place) {
		return place != null && lastPlace != null && place.uid == lastPlace.uid;
	}
	
	@Override
	public void onFinish(JSONObject response) {
		isUpdating = false;
		// isUpdating is cleared for any response. A status other than 200 leaves placeItems and
		// lastPlace as they were, so a repeat call for that place returns early.
		if (Renbezo.getStatusCode(response) == 200) {
			JSONObject d = response.optJSONObject("data");
			if (d != null) {
				final JSONArray obs = d.optJSONArray("items");
				if (obs != null) {
					final int len = obs.length();
					// The existing list is cleared in place, so code holding a reference to it
					// sees the new items.
					if (placeItems == null) {
						placeItems = new LinkedList<Item>();
					} else {
						placeItems.clear();
					}
					
					for (int i = 0; i < len; i++) {
						JSONObject obj = obs.optJSONObject(i);
						if (obj != null) {
							placeItems.add(new Item(obj));
						} else {
							Log.w(TAG, "responseData: Response object unknown! Object: " + obs.opt(i));
						}
					}
				}
				
				// The broadcast goes out whenever "data" exists, even if it had no "items" array
				// and placeItems did not change.
				RenbezoApplication app = Macros.FS_APPLICATION();
				if (app != null) {
					app.sendBroadcast(new Intent(DATA_CHANGED));
				}
			}
		}
	}
	
	@Override
	public void onFailure(AsyncHttpResponse response) {
		super.onFailure(response);
		// A request cancelled for a newer place also fails here; it leaves the newer one's state.
		if (response != null && response.request != apiRequest)
			return;
		// Clearing lastPlace lets isSamePlace fail for this place, so it can be fetched again.
		isUpdating = false;
		lastPlace = null;
	}
}
