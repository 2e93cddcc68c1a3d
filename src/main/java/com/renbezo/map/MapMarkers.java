/*
 * Groups sightings into clusters by their screen position at the current zoom and places one map
 * marker per cluster. It keeps their LatLngBounds for MapController's camera fit. The constructor
 * loads marker bitmaps, a thumb overlay rectangle and a pixel tolerance into static fields of
 * MarkerCluster. It also adds a FullscreenInfoWindow to the fragment view's parent and installs a
 * blank info window adapter. Tapping a marker finds its cluster by marker id and opens that
 * window, and a zoom change above 0.6 rebuilds the clusters from the last data.
 */
package com.renbezo.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renbezo.RenbezoApplication;
import com.renbezo.R;
import com.renbezo.model.Deal;
import com.renbezo.model.Place;
import com.renbezo.model.Sighting;
import com.renbezo.util.Macros;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.LinkedList;
import java.util.List;

public class MapMarkers implements GoogleMap.OnMarkerClickListener {

    static final String TAG = "MapMarkers";

    GoogleMap map;
    /**
     * Zoom of the last clustering; onCameraChange measures new zooms against it.
     */
    float mapZoomLevel = 0.0f;
    List<Sighting> data;
    LinkedList<MarkerCluster> clusters;
    FullscreenInfoWindow infoWindow;
    ViewGroup infoWindowParent;
    Bitmap markerBg;
    Bitmap markerClusterBg;
    /**
     * Set only when generateClusters computes bounds and includes at least one sighting;
     * reclustering and clear leave it as it was.
     */
    LatLngBounds bounds;

    public interface OnInfoWindowClickListener {
        void onClick(Sighting sighting);
        void onClick(Place place, Sighting sighting);
    }

    @SuppressWarnings("deprecation")
    public MapMarkers(SupportMapFragment frag, final OnInfoWindowClickListener listener) {
        map = frag.getMap();
        if (map != null) {
            mapZoomLevel = map.getCameraPosition().zoom;
            map.setOnMarkerClickListener(this);
        }
        
        RenbezoApplication app = Macros.FS_APPLICATION();
        Resources res = app.getResources();
        markerBg = decodeBitmap(R.drawable.map_marker);
        markerClusterBg = decodeBitmap(R.drawable.map_marker_cluster);
        infoWindow = new FullscreenInfoWindow(app, this.map);
        infoWindow.setOnInfoWindowClickListener(listener);
        
        // The info window is hosted in the parent of the map fragment's view.
        View fragView = frag.getView();
        // Needs the fragment's view to exist and to sit in a ViewGroup parent when this runs.
        infoWindowParent = (ViewGroup) fragView.getParent();
        
        // Replace the default info window that Google Maps creates with an
        // empty, hidden view; our own FullscreenInfoWindow is shown instead.
        infoWindow.hide();
        // -1 is MATCH_PARENT for both width and height, so the window can cover the whole parent.
        infoWindowParent.addView(infoWindow, new ViewGroup.LayoutParams(-1,-1));
        final View hiddenInfoWindow = new View(infoWindow.getContext());
        hiddenInfoWindow.setVisibility(View.GONE);
        // A GONE view from getInfoWindow means the map draws nothing for its own info window.
        if (map != null) map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            public View getInfoWindow(Marker m) {
                return hiddenInfoWindow;
            }
            public View getInfoContents(Marker m) {
                return null;
            }
        });
        
        float left = res.getDimensionPixelOffset(R.dimen.map_annotation_thumb_left);
        float top = res.getDimensionPixelOffset(R.dimen.map_annotation_thumb_top);
        float width = res.getDimensionPixelSize(R.dimen.map_annotation_thumb_width);
        float height = res.getDimensionPixelSize(R.dimen.map_annotation_thumb_height);
        RectF thumbOverlayRect = new RectF(left, top, left+width, top+height);
        
        MarkerCluster.singleBg = markerBg;
        MarkerCluster.multiBg = markerClusterBg;
        MarkerCluster.overlayRect = thumbOverlayRect;
        // 8 dp in pixels, rounded to nearest: a density of 2.0 gives a tolerance of 16, and 1.5
        // gives 12.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
        MarkerCluster.tolerance = (int) (density + 0.5);
    }

    /**
     * Frees MarkerCluster's shared resources and this object's bitmaps before clearing.
     */
    public synchronized void release() {
        MarkerCluster.releaseResources();
        markerBg = null;
        markerClusterBg = null;
        clear();
    }

    /**
     * Each cluster is released before the list is dropped; map.clear then removes every marker and
     * shape on the map, not only those made here.
     */
    public synchronized void clear() {
        data = null;
        if (clusters != null) {
            for (MarkerCluster c : clusters) {
                c.release();
            }
            clusters.clear();
            clusters = null;
        }
        if (map != null) {
            map.clear();
        }
    }

    public Sighting getSighting(Marker marker) {
        Sighting result;
        MarkerCluster mc = findCluster(marker);
        result = (mc != null) ? mc.sighting() : null;
        return result;
    }

    /**
     * A null or empty list is ignored and the current markers stay; otherwise it is kept in data
     * for reclustering on zoom.
     */
    public synchronized void set(List<Sighting> items) {
        if (items != null && items.size() != 0) {
            data = items;
            generateClusters(items, true);
        }
    }

    public int size() {
        return (clusters != null) ? clusters.size() : 0;
    }

    /**
     * Each call releases and rebuilds all clusters. Only items whose exact class is Sighting or
     * Deal are placed; other subclasses are left out of clusters and bounds alike. With
     * computeBounds false, as on a zoom change, the old bounds stay.
     */
    void generateClusters(List<Sighting> sightings, boolean computeBounds) {
        if (sightings != null && sightings.size() != 0) {
            if (clusters == null) {
                clusters = new LinkedList<MarkerCluster>();
            }
            else {
                for (MarkerCluster c : clusters) {
                    c.release();
                }
                clusters.clear();
            }

            LatLngBounds.Builder builder;
            if (computeBounds) {
                builder = new LatLngBounds.Builder();
            }
            else {
                builder = null;
            }
            boolean emptyBounds = true;

            for (Sighting s : sightings) {
                Class<?> clazz = s.getClass();
                if (clazz != Sighting.class && clazz != Deal.class) {
                    continue;
                }
                LatLng ll = new LatLng(s.latitude, s.longitude);
                if (computeBounds) {
                    builder.include(ll);
                    emptyBounds = false;
                }
                // A point joins the first cluster, in creation order, whose contains accepts it,
                // so grouping depends on list order.
                MarkerCluster cluster = getCluster(ll, map, clusters);
                if (cluster != null) {
                    cluster.add(s);
                }
            }

            if (computeBounds && !emptyBounds) {
                bounds = builder.build();
            }

            // create the map markers
            for (MarkerCluster c : clusters) {
                // Markers are made only after every sighting is grouped, so each cluster already
                // holds all its sightings.
                c.createMarker();
            }
        }
    }

    /**
     * Uses the current projection, so the same coordinates can cluster differently at another
     * zoom.
     */
    private MarkerCluster getCluster(LatLng ll, GoogleMap map, List<MarkerCluster> clusters) {
        Projection proj = map.getProjection();
        Point p = proj.toScreenLocation(ll);
        for (MarkerCluster c : clusters) {
            if (c.contains(p)) {
                return c;
            }
        }
        MarkerCluster c = new MarkerCluster(p, ll, map);
        clusters.add(c);
        return c;
    }

    /**
     * Linear search by marker id; null when there are no clusters or none matches.
     */
    public MarkerCluster findCluster(Marker marker) {
        if (clusters != null) {
            for (MarkerCluster cluster : clusters) {
                if (marker.getId().equals(cluster.getMarkerId())) {
                    return cluster;
                }
            }
        }
        return null;
    }
    
    public void dismissCallout() {
        if (infoWindow != null) {
            infoWindow.hide();
        }
    }

    /**
     * Any key closes an open callout and counts as handled, since keyCode is never checked.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (infoWindow != null && infoWindow.isShown()) {
            dismissCallout();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Marker clicked; show the sighting popup
        boolean consumed = true;
        // The method returns true even when no cluster matches, so the map's default marker
        // handling never runs.
        MarkerCluster mc = findCluster(marker);
        if (mc == null) {
            Log.d(TAG, "No cluster found for marker " + marker);
        }
        else {
            marker.showInfoWindow(); // back up our info window with a blank one from Google Maps
            infoWindow.showWithMarkerCluster(marker, mc);
        }
        return consumed;
    }

    public void onCameraChange(CameraPosition cameraPosition) {
        if (cameraPosition != null) {
            float zoom = cameraPosition.zoom;
            // E.g. 12.0 to 12.5 does nothing, while 12.0 to 12.7 reclusters and stores 12.7. data
            // may be null after clear, and generateClusters ignores that.
            if (Math.abs(zoom - mapZoomLevel) > 0.6f) {
                mapZoomLevel = zoom;
                generateClusters(data, false);
            }
        }
    }

    /**
     * Logs and returns null when decoding runs out of memory.
     */
    private Bitmap decodeBitmap(int resId) {
        RenbezoApplication app = Macros.FS_APPLICATION();
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeResource(app.getResources(), resId);
        } catch (OutOfMemoryError oome) {
            Log.e(TAG, "Error: Failed to decode marker resource 0x"+Integer.toHexString(resId), oome);
        }
        return b;
    }
}
