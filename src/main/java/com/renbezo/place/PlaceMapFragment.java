/*
 * A fragment that shows one place marker on a Google Maps MapView and positions the camera so the
 * marker sits inside a caller-supplied pixel viewport. The fragment's lifecycle callbacks forward
 * to the MapView. setUpMapIfNeeded tries to obtain the GoogleMap, and setUpMap then installs the
 * info window adapter, the click listener and a one-shot layout listener. setLocation stores the
 * viewport; when the map or layout is not ready, pendingCameraUpdate defers the camera move until
 * setUpMap or the layout listener replays it. Re-centering requests go through a Handler, and one
 * lazily inflated callout view is reused for every info window.
 */
package com.renbezo.place;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.renbezo.R;
import com.renbezo.map.MapUtilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Acts as its own info window adapter and info window click listener; setUpMap registers both on
 * the map.
 */
public class PlaceMapFragment extends Fragment implements View.OnClickListener, GoogleMap.InfoWindowAdapter,
        GoogleMap.OnInfoWindowClickListener {
    
    static final String TAG = "MapFrag";
    
    private static final float DEFAULT_ZOOM = 16f;
    /**
     * Handler message code for re-centering; arg1 carries the top edge and arg2 the bottom edge.
     */
    private static final int CENTER_MARKER  = 0x100;
    
    /**
     * Last requested marker position and pixel rectangle. setMarkerAndViewport replays it once the
     * map exists, and setLocation compares against it to skip unchanged requests. It starts at all
     * zeros, so a first request of lat 0, lng 0 with an empty rectangle counts as unchanged.
     */
    private final Viewport viewport = new Viewport();
    private MapView mapView;
    private GoogleMap map;
    private Marker marker;
    private View callout;
    private Bitmap markerBitmap;
    /**
     * Set when the map or its layout was not ready for a camera move; updateMapToViewport clears
     * it after a successful move.
     */
    private boolean pendingCameraUpdate;
    /**
     * Set when a Play Services error dialog was shown, so setUpMap replays the stored viewport
     * once a map is finally obtained.
     */
    private boolean waitingForGooglePlayServices;
    private String placeName;
    private String placeAddress;
    private int minHeightLand;
    private int maxHeightLand;
    private int minHeightPort;
    private int maxHeightPort;
    /**
     * Re-centering requests are de-duplicated by their bottom edge alone; a call whose bottom
     * matches the previous one is dropped.
     */
    private int lastBoundsBottom = 0;
    private Handler handler;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // create map view
        mapView = new MapView(inflater.getContext());
        mapView.setId(R.id.map);
        // The MapView must receive onCreate with the saved state before the other forwarded
        // lifecycle calls.
        mapView.onCreate(savedInstanceState);
        
        // look up map height bounds
        Resources res = getResources();
        // Pixel sizes returned by getMapMinimumHeight and getMapMaximumHeight for portrait and
        // landscape.
        minHeightPort = res.getDimensionPixelSize(R.dimen.header_img_size_two_thirds);
        maxHeightPort = res.getDimensionPixelSize(R.dimen.header_img_size_max);
        minHeightLand = res.getDimensionPixelSize(R.dimen.header_map_size_min_land);
        maxHeightLand = res.getDimensionPixelSize(R.dimen.header_map_size_max_land);
        
        // Serves as the marker icon, and its height feeds calculateAdjustmentForSmallHeight.
        markerBitmap = BitmapFactory.decodeResource(res, R.drawable.map_pin);
        
        // Binds to the looper of the thread creating the view, so the re-centering work in
        // centerMarkerInBounds(top, bottom) runs there. Other message codes return false and stay
        // unhandled.
        handler = new Handler(new Handler.Callback() {
            
            @Override
            public boolean handleMessage(Message msg) {
                boolean handled = false;
                
                if (msg.what == CENTER_MARKER) {
                    centerMarkerInBounds(msg.arg1, msg.arg2);
                    handled = true;
                }
                
                return handled;
            }
        });
        
        return mapView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because setup needs the host activity.
        setUpMapIfNeeded();
    }
    
    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
    
    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Repeated on resume, so a map becomes available after the user returns from fixing Play
        // Services.
        setUpMapIfNeeded();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
    
    /**
     * Initializes Maps when Play Services is available, or restyles the map's Play Services button
     * when it is not or when initialization throws. It then fetches the map once and configures
     * it.
     */
    private void setUpMapIfNeeded() {
        if (MapUtilities.isGooglePlayServicesAvailable(getActivity())) {
            // initialization may still fail even when Google Play Services is available
            try {
                MapsInitializer.initialize(getActivity());
            } catch (Exception e) {
                if (mapView != null) {
                    MapUtilities.styleGetPlayServicesButton(mapView);
                }
            }
        } else {
            if (mapView != null) {
                MapUtilities.styleGetPlayServicesButton(mapView);
            }
        }
        
        // if an error dialog was shown for Google Play Services
        if (isResumed() && MapUtilities.showGooglePlayServicesErrorDialog(getActivity())) {
            // The error dialog is only checked while resumed; this flag makes the next setUpMap
            // replay the stored location.
            waitingForGooglePlayServices = true;
        }
        
        // getMap can return null before Play Services is ready, so the fetch is retried on every
        // call until it succeeds.
        if (map == null) {
            // Try to obtain the map from the MapView.
            map = mapView.getMap();
            if (map != null) {
                setUpMap();
            }
        }
    }
    
    private void setUpMap() {
        // disable zoom controls
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        
        // set listeners
        map.setInfoWindowAdapter(this);
        map.setOnInfoWindowClickListener(this);
        // The listener removes itself on the first layout pass, so it fires at most once per
        // registration.
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
        
        // Replays a location that arrived before the map existed. A marker that already exists is
        // left as it is.
        if (waitingForGooglePlayServices || pendingCameraUpdate) {
            // if the marker has not been set on the map
            if (marker == null) {
                setMarkerAndViewport(viewport.lat, viewport.lng, viewport.left, viewport.top,
                        viewport.right, viewport.bottom);
            }
            waitingForGooglePlayServices = false;
        }
    }
    
    /**
     * Any orientation other than landscape, including undefined, falls back to the portrait
     * bounds.
     */
    public int getMapMinimumHeight(int orientation) {
        return (orientation == Configuration.ORIENTATION_LANDSCAPE ? minHeightLand : minHeightPort);
    }
    
    public int getMapMaximumHeight(int orientation) {
        return (orientation == Configuration.ORIENTATION_LANDSCAPE ? maxHeightLand : maxHeightPort);
    }
    
    public void setLocation(double lat, double lng, int left, int top, int right, int bottom) {
        // Coordinates are compared within a small tolerance and the rectangle exactly; an
        // unchanged request does nothing.
        if (!same(lat, viewport.lat) || !same(lng, viewport.lng) || left != viewport.left || top != viewport.top
                || right != viewport.right || bottom != viewport.bottom) {
            setMarkerAndViewport(lat, lng, left, top, right, bottom);
        }
    }
    
    /**
     * Always records the request. The marker is created on the first call with a map and moved on
     * later ones; without a map the move is deferred.
     */
    private void setMarkerAndViewport(double lat, double lng, int left, int top, int right, int bottom) {
        this.viewport.lat = lat;
        this.viewport.lng = lng;
        this.viewport.left = left;
        this.viewport.top = top;
        this.viewport.right = right;
        this.viewport.bottom = bottom;
        
        if (map != null) {
            LatLng ll = new LatLng(lat, lng);
            
            if (marker == null) {
                // Title and snippet are set only if setPlace ran earlier; setPlace updates an
                // existing marker itself.
                marker = map.addMarker((new MarkerOptions())
                        .position(ll)
                        .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                        .draggable(false));
                if (placeName != null) {
                    marker.setTitle(placeName);
                }
                if (placeAddress != null) {
                    marker.setSnippet(placeAddress);
                }
            } else {
                marker.setPosition(ll);
            }
            
            updateMapToViewport();
        } else {
            pendingCameraUpdate = true;
        }
    }
    
    private void updateMapToViewport() {
        // A zero width or height means the MapView has not been laid out, so the projection would
        // be meaningless.
        if ((mapView == null) || (mapView.getWidth() == 0) || (mapView.getHeight() == 0)) {
            // view has not been laid out
            pendingCameraUpdate = true;
        } else {
            LatLng markerLL = new LatLng(this.viewport.lat, this.viewport.lng);
            
            // set marker position
            if (marker != null) {
                marker.setPosition(markerLL);
            }
            
            // calculate view center
            float centerX = this.viewport.left + (this.viewport.right - this.viewport.left) / 2f;
            // Center of the viewport in map pixels; for example, left 0, right 400, top 100 and
            // bottom 300 give (200, 200).
            float centerY = this.viewport.top + (this.viewport.bottom - this.viewport.top) / 2f;
            
            // perform initial camera update
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(markerLL, DEFAULT_ZOOM));
            
            // get projection
            Projection proj = map.getProjection();
            
            // translate location to the screen
            Point p = proj.toScreenLocation(markerLL);
            // A point at (0, 0) is taken as no usable projection. Otherwise the marker sits at the
            // view center after the first move, and reflecting it through the viewport center
            // places it there. Example: map 800 high, marker at y 400, viewport center y 200; the
            // new target is y 600, and moving the camera down 200 pixels shows the marker at y
            // 200.
            if ((p != null) && ((p.x != 0) || (p.y != 0))) {
                // translate to center of the view
                p.x += (p.x - centerX);
                p.y += (p.y - centerY);
                
                // translate back
                LatLng adj = proj.fromScreenLocation(p);
                
                // perform camera update
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(adj, DEFAULT_ZOOM));
                
                // set padding on the map
                int mapHeight = mapView.getHeight();
                // Bottom padding equals the map area below the viewport, for example 800 - 300 =
                // 500, so padding-aware map elements stay above the viewport's bottom edge.
                map.setPadding(0, 0, 0, mapHeight - this.viewport.bottom);
                
                // no longer pending - the camera has been updated
                pendingCameraUpdate = false;
            } else {
                // no usable screen location yet - try again later
                pendingCameraUpdate = true;
            }
        }
    }
    
    /**
     * Needs both a map and a marker. Only top and bottom are forwarded, and they are posted to the
     * handler instead of moving the camera directly.
     */
    public void centerMarkerInBounds(int left, int top, int right, int bottom, boolean animate) {
        if ((map != null) && (marker != null) && (bottom != lastBoundsBottom)) {
            lastBoundsBottom = bottom;
            
            // send message to update on the UI thread
            handler.obtainMessage(CENTER_MARKER, top, bottom).sendToTarget();
        }
    }
    
    /**
     * Relies on map and marker being non-null, which the five-argument overload checks before
     * posting. Padding is set first so the projection and camera target respect the new bottom
     * edge.
     */
    public void centerMarkerInBounds(int top, int bottom) {
        // set map padding to the bottom side of the view
        int mapHeight = mapView.getHeight();
        map.setPadding(0, 0, 0, mapHeight - bottom);
        
        // get projection
        Projection proj = map.getProjection();
        
        // translate marker location to the screen
        Point p = proj.toScreenLocation(marker.getPosition());
        
        // shift up by the amount needed to show the info window and marker inside the viewport
        p.y -= calculateAdjustmentForSmallHeight();
        
        // Recenters on the marker's screen point raised by the info window adjustment, keeping the
        // default zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(proj.fromScreenLocation(p), DEFAULT_ZOOM));
    }
    
    /**
     * Returns 0 unless the info window is showing. Example: callout 120, marker 60, viewport 300
     * tall so half is 150; since 180 >= 150 the result is 10 + 180 - 150 = 40 pixels.
     */
    private int calculateAdjustmentForSmallHeight() {
        int ans = 0;
        
        if ((marker != null) && marker.isInfoWindowShown()) {
            // if the info window is showing
            
            // calculate the amount needed to show the info window and the map marker inside the centered viewport
            int calloutH = 0;
            if (callout != null) {
                calloutH = callout.getHeight();
            }
            int markerH = markerBitmap.getHeight();
            int viewportHalfH = (this.viewport.bottom - this.viewport.top) / 2;
            if ((calloutH + markerH) >= viewportHalfH) {
                // the callout and marker don't fit in the upper half of the viewport
                
                // overflow plus a small margin
                ans = 10 + calloutH + markerH - viewportHalfH;
            }
            
        }
        
        return ans;
    }
    
    /**
     * Values are stored for a marker created later and applied at once to an existing marker.
     */
    public void setPlace(String name, String address) {
        placeName = name;
        placeAddress = address;
        
        if (marker != null) {
            marker.setTitle(placeName);
            marker.setSnippet(placeAddress);
        }
    }
    
    /**
     * Showing the info window makes the map call getInfoWindow for its view.
     */
    public void activateMapMode() {
        if (marker != null) {
            marker.showInfoWindow();
        }
    }
    
    public void deactivateMapMode() {
        if (marker != null) {
            marker.hideInfoWindow();
        }
    }
    
    @Override
    public void onClick(View v) {
    }
    
    /**
     * Inflates the callout once and refills it for each marker: text1 gets the title, and text2
     * gets the snippet or is hidden when the snippet is empty.
     */
    @Override
    public View getInfoWindow(Marker m) {
        if (callout == null) {
            callout = getLayoutInflater(null).inflate(R.layout.map_callout, null);
        }
        if (callout != null) {
            TextView tv = (TextView) callout.findViewById(android.R.id.text1);
            if (tv != null) {
                tv.setText(m.getTitle());
            }
            tv = (TextView) callout.findViewById(android.R.id.text2);
            if (tv != null) {
                String snippet = m.getSnippet();
                boolean hasSnippet = !TextUtils.isEmpty(snippet);
                if (hasSnippet) {
                    tv.setText(snippet);
                }
                tv.setVisibility(hasSnippet ? View.VISIBLE : View.GONE);
            }
            View v = callout.findViewById(android.R.id.icon);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
        return callout;
    }
    
    /**
     * The map consults this only when getInfoWindow returns null; returning null here too keeps
     * the default contents.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
    
    /**
     * The tolerance is 0.00001 degrees, so smaller coordinate changes are ignored.
     */
    private static boolean same(double a, double b) {
        return Math.abs(a - b) < 0.00001;
    }
    
    /**
     * Marker coordinates plus the pixel rectangle, within the map view, where the marker should
     * appear.
     */
    private static class Viewport {
        double lat;
        double lng;
        int left;
        int top;
        int right;
        int bottom;
    }
    
    /**
     * A one-shot listener that runs a deferred camera update once the MapView has real dimensions.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        
        @SuppressLint("NewApi")
        @Override
        public void onGlobalLayout() {
            // The older removal method is the only one before Jelly Bean; newer versions use the
            // renamed one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            // apply a camera update that was deferred until layout
            if (pendingCameraUpdate) {
                updateMapToViewport();
                pendingCameraUpdate = false;
            }
        }
    };
    
    /**
     * Opens the full map screen only when the host is a PlaceActivity; other hosts ignore the
     * click.
     */
    @Override
    public void onInfoWindowClick(Marker m) {
        Activity activity = getActivity();
        if (activity instanceof PlaceActivity) {
            ((PlaceActivity)activity).showMapActivity();
        }
    }
    
}
