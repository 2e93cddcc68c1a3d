/*
 * Drives the GoogleMap from a support map fragment: it turns off zoom buttons and tilt, owns a
 * MapMarkers that draws sightings, and passes callout clicks to a MapControllerListener. Camera
 * changes feed two counters, so callers can tell whether the user moved the map since the last
 * refresh. A refresh asks the listener to load sightings for the visible box. A camera fit to the
 * markers is held in pendingCameraUpdate until the map reports a camera change.
 */
package com.renbezo.map;

import android.location.Location;
import android.view.KeyEvent;

import com.renbezo.model.Filter;
import com.renbezo.model.Place;
import com.renbezo.model.Sighting;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.List;
import java.util.Locale;

public class MapController implements GoogleMap.OnCameraChangeListener,
        MapMarkers.OnInfoWindowClickListener {

    static final String TAG = "MapController";

    GoogleMap map;
    SupportMapFragment mapFragment;
    MapMarkers markers;
    MapControllerListener listener;
    boolean showNoButtons;

    public interface MapControllerListener {
        public void updatedSortFilter();
        public void loadSightingsAtCoordinate(Location location, String NE, String SW, int type);
        public boolean calloutClickedForSighting(Sighting sighting);
        public boolean calloutClickedForPlace(Place place, Sighting sighting);
    }

    /**
     * plotSightings draws a list only when it holds fewer than this many entries; a longer list
     * leaves the current markers as they are.
     */
    private static final int MAX_MAP_ITEMS = 50;
    /**
     * Counts camera changes seen while the fragment is visible to the user. lastRefreshCounter
     * keeps its value from the last resetting refresh, and userHasChangedMap compares the two.
     */
    public int regionDidChangeCounter = 0;
    public int lastRefreshCounter = 0;
    private boolean zoomOutInclude;
    /**
     * False until a camera change arrives with nothing pending; until then, fits are stored
     * instead of applied.
     */
    private boolean cameraReady;
    private CameraUpdate pendingCameraUpdate;

    public MapController(SupportMapFragment frag) {
        setMapView(frag);
    }

    public void release() {
        if (markers != null) {
            markers.release();
        }
        markers = null;
    }

    /**
     * May be called again with another fragment: a new MapMarkers is made and cameraReady is
     * reset, so the next fit waits again. If getMap returns null, old markers are cleared and
     * dropped, and the marker-based calls do nothing.
     */
    public void setMapView(SupportMapFragment frag) {
        mapFragment = frag;
        map = frag.getMap();
        if (map != null) {
            UiSettings uiSettings = map.getUiSettings();
                        
            // Disable on-screen zoom controls
            uiSettings.setZoomControlsEnabled(false);
            
            // Disable tilt gestures
            uiSettings.setTiltGesturesEnabled(false);
                        
            map.setOnCameraChangeListener(this);
            
            markers = new MapMarkers(frag, this);
            
            cameraReady = false;
        }
        else {
            if (markers != null) {
                // No map available; clear out the existing markers
                markers.clear();
                markers = null;
            }
        }
    }

    public void setListener(MapControllerListener newListener) {
        listener = newListener;
    }

    public void enableMyLocation() {
        if (map != null) {
            map.setMyLocationEnabled(true);
        }
    }
    
    public void disableMyLocation() {
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
    }

    /**
     * Gives the visible north-east corner as "lat,lon" with six decimals, e.g. 40.7128, -74.006
     * gives "40.712800,-74.006000". Locale.US keeps the decimal point a dot in any device locale.
     * Returns null when there is no map.
     */
    public String getMapNE() {
        String result;
        if (map == null) {
            result = null;
        }
        else {
            VisibleRegion region = map.getProjection().getVisibleRegion();
            LatLngBounds bounds = region.latLngBounds;
            LatLng ne = bounds.northeast;
            result = String.format(Locale.US,
                    "%3.6f,%3.6f", ne.latitude, ne.longitude);
        }
        return result;
    }

    /**
     * Same format for the south-west corner; callers need a non-null map here.
     */
    public String getMapSW() {
        VisibleRegion region = map.getProjection().getVisibleRegion();
        LatLngBounds bounds = region.latLngBounds;
        LatLng sw = bounds.southwest;
        return String.format(Locale.US,
                "%3.6f,%3.6f", sw.latitude, sw.longitude);
    }

    /**
     * Does nothing when the filter area is anywhere. Otherwise it sends the camera centre and both
     * corners, with type 1, to the listener. resetRefresh syncs the counters even when there was
     * no listener or map to load.
     */
    public void refresh(boolean resetRefresh) {
        if (! Filter.areaIsAnywhere()) {
            if (listener != null && map != null) {
                // Skipped when there is no map.
                LatLng ctr = map.getCameraPosition().target;
                Location loc = new Location("map-location");
                loc.setLatitude(ctr.latitude);
                loc.setLongitude(ctr.longitude);
                listener.loadSightingsAtCoordinate(loc, getMapNE(), getMapSW(), 1);
            }
            if (resetRefresh) {
                lastRefreshCounter = regionDidChangeCounter;
            }
        }
    }

    public boolean userHasChangedMap() {
        return regionDidChangeCounter != lastRefreshCounter;
    }

    public void setZoomOutInclude(boolean yesNo) {
        zoomOutInclude = yesNo;
    }

    public boolean getZoomOutInclude() {
        return zoomOutInclude;
    }

    public void clearSightings() {
        if (markers != null) {
            markers.clear();
        }
        regionDidChangeCounter = lastRefreshCounter = 0;
    }

    public void plotSightings(List<Sighting> sightings) {
        if (markers != null && sightings.size() < MAX_MAP_ITEMS) {
            // Worked out before set replaces the markers, since size would no longer show an empty
            // map afterwards. The first plot always fits the camera; later plots fit only with
            // zoomOutInclude on.
            boolean shouldZoom = (zoomOutInclude || (markers.size()==0)) ? true : false;
            markers.set(sightings);
            if (shouldZoom) {
                zoomOutToIncludeAnnotations();
            }
        }
    }

    private static final double MIN_LONGITUDE_SPAN = 0.006;
    
    public void zoomOutToIncludeAnnotations() {
        if (markers != null) {
            LatLngBounds bounds = markers.bounds;
            if (bounds != null) {
                CameraUpdate update;
                // A single marker gives a zero span: both longitudes at 10.0 become 9.997 and
                // 10.003, a span of 0.006, while the latitudes stay as they were.
                if (Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) < MIN_LONGITUDE_SPAN) {
                    // Range is too small. Make it a bit longer.
                    LatLng ne = new LatLng(bounds.northeast.latitude, bounds.northeast.longitude+(MIN_LONGITUDE_SPAN/2));
                    LatLng sw = new LatLng(bounds.southwest.latitude, bounds.southwest.longitude-(MIN_LONGITUDE_SPAN/2));
                    LatLngBounds newBounds = LatLngBounds.builder()
                            .include(ne)
                            .include(sw).build();
                    // 30 is the padding in pixels around the bounds.
                    update = CameraUpdateFactory.newLatLngBounds(newBounds, 30);
                }
                else {
                    update = CameraUpdateFactory.newLatLngBounds(bounds, 30);
                }
                if (cameraReady) {
                    map.moveCamera(update);
                }
                else {
                    // Delay the camera update until the first camera change
                    pendingCameraUpdate = update;
                }
            }
        }
    }

    /**
     * A pending fit is applied here and cleared, and cameraReady, the counter and the markers stay
     * untouched; they update on the next callback that finds nothing pending. Markers get every
     * such callback so they can recluster on zoom.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (pendingCameraUpdate != null) {
            map.moveCamera(pendingCameraUpdate);
            pendingCameraUpdate = null;
        }
        else {
            cameraReady = true;
            if (mapFragment != null && mapFragment.getUserVisibleHint()) {
                regionDidChangeCounter++;
            }
            if (markers != null) {
                markers.onCameraChange(cameraPosition);
            }
        }
    }
    
    /**
     * Recentres with animation and keeps the zoom; setCenter jumps without animating.
     */
    public void animateTo(Location location) {
        if (map != null) {
            LatLng ll = new LatLng(location.getLatitude(),
                    location.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLng(ll));
        }
    }

    public void setCenter(Location location) {
        if (map != null) {
            LatLng ll = new LatLng(location.getLatitude(),
                    location.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLng(ll));
        }
    }

    public void dismissCallout() {
        if (markers != null) {
            markers.dismissCallout();
        }
    }
    
    /**
     * True only when the markers closed an open callout.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (markers != null) {
            handled = markers.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * The listener's boolean result is ignored.
     */
    @Override
    public void onClick(Sighting sighting) {
        if (listener != null) {
            listener.calloutClickedForSighting(sighting);
        }
    }

    @Override
    public void onClick(Place place, Sighting sighting) {
        if (listener != null) {
            listener.calloutClickedForPlace(place, sighting);
        }
    }
}
