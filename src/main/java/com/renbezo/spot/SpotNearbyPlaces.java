package com.renbezo.spot;

import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.renbezo.RenbezoApplication;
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

/**
 * Fetches the places around a location for the Spot flow's place page, and broadcasts
 * DATA_CHANGED when a lookup ends.
 */
public class SpotNearbyPlaces extends JsonHttpResponseHandler {
    static final String TAG = "SpotNearbyPlaces";
    public static final String DATA_CHANGED = "nearby-places-changed";

    /**
     * Moves shorter than this keep the current list, as for the location controller.
     */
    static final float DISTANCE_TOLERANCE = 75f; // meters

    public List<Place> nearbyPlaces = null;
    public boolean locationIsUpdating = false;
    /**
     * Where the last lookup was made; null when it was made without a location.
     */
    Location lastLocation = null;
    AsyncHttpRequest apiRequest = null;

    /**
     * True when no list was loaded yet, or the device has moved away from where the last one was
     * loaded.
     */
    public boolean locationHasChanged() {
        if (nearbyPlaces == null) {
            return true;
        }
        Location current = Macros.FS_CURRENT_LOCATION();
        if (current == null) {
            return false;
        }
        return (lastLocation == null) || (current.distanceTo(lastLocation) > DISTANCE_TOLERANCE);
    }

    /**
     * Looks up the places around the device's current location.
     */
    public void updateNearbyPlaces() {
        updateNearbyPlaces(Macros.FS_CURRENT_LOCATION());
    }

    /**
     * Looks up the places around l; a lookup still running is replaced.
     */
    public void updateNearbyPlaces(final Location l) {
        if (apiRequest != null) {
            apiRequest.cancel(true);
        }
        lastLocation = l;
        locationIsUpdating = true;
        // An empty query asks for every place, nearest first.
        apiRequest = Renbezo.placeSearch("", l, this);
        if (apiRequest == null) {
            locationIsUpdating = false;
        }
    }

    @Override
    public void onFinish(JSONObject response, AsyncHttpResponse httpResponse) {
        if (httpResponse.request != apiRequest) {
            return;
        }
        apiRequest = null;
        locationIsUpdating = false;

        if (Renbezo.getStatusCode(response) == 200) {
            JSONObject d = response.optJSONObject("data");
            final JSONArray obs = (d != null) ? d.optJSONArray("places") : null;
            List<Place> places = new LinkedList<Place>();
            if (obs != null) {
                final int len = obs.length();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = obs.optJSONObject(i);
                    if (obj != null) {
                        places.add(new Place(obj));
                    }
                }
            }
            nearbyPlaces = places;
        }
        sendDataChanged();
    }

    @Override
    public void onFailure(JSONObject response, AsyncHttpResponse httpResponse) {
        if (httpResponse == null || httpResponse.request != apiRequest) {
            return;
        }
        Log.w(TAG, "onFailure: " + httpResponse);
        apiRequest = null;
        locationIsUpdating = false;
        // The place page stops waiting and keeps whatever list it had.
        sendDataChanged();
    }

    void sendDataChanged() {
        RenbezoApplication app = Macros.FS_APPLICATION();
        if (app != null) {
            app.sendBroadcast(new Intent(DATA_CHANGED));
        }
    }
}
