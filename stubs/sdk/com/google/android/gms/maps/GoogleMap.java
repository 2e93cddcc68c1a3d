// Stand-in for Google Play services maps (not on any registry here): draws no map. It keeps its
// markers, camera, padding and listeners, projects lat/lng linearly onto its MapView (see
// Projection), and answers touches on that view: a tap on a marker or its info window, a long press
// and drag of a draggable marker, a pan. Camera changes are reported on the main thread after the
// move, and once when the view first gets a size.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    /** The callers pass null; no member is used. */
    public interface CancelableCallback {
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Each marker with its icon size in pixels, in the order added (the last is on top). */
    private final LinkedHashMap<Marker, Point> markers = new LinkedHashMap<Marker, Point>();
    private int nextMarkerId;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private boolean sized;

    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerDragListener markerDragListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindow;

    private boolean cameraChangePosted;
    private final Runnable reportCameraChange = new Runnable() {
        @Override
        public void run() {
            cameraChangePosted = false;
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(camera);
            }
        }
    };

    // touch state
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean panning;
    private Marker pressed;
    private Marker dragged;
    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            dragged = pressed;
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragStart(dragged);
            }
        }
    };

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void showInfoWindow(Marker marker) {
            // A removed marker has no window.
            if (markers.containsKey(marker)) {
                GoogleMap.this.showInfoWindow(marker);
            }
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == infoWindowMarker) {
                GoogleMap.this.hideInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }

        @Override
        public void moved(Marker marker) {
            if (marker == infoWindowMarker) {
                view.requestLayout();
            }
        }

        @Override
        public void remove(Marker marker) {
            hideInfoWindow(marker);
            markers.remove(marker);
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), paddingLeft, paddingTop,
                paddingRight, paddingBottom);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The camera is at its new place when this returns; the change listener hears of it later
     * on the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            camera = fit(update.bounds, update.padding);
        }
        else {
            LatLng target = (update.target != null) ? update.target : camera.target;
            float zoom = Float.isNaN(update.zoom) ? camera.zoom : clampZoom(update.zoom);
            camera = CameraPosition.fromLatLngZoom(target, zoom);
        }
        cameraChanged();
    }

    /**
     * Nothing is drawn, so there is nothing to animate: the camera lands at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration is ignored and the callback is never called here; the real map animates over
     * durationMs and then calls the callback's onFinish, or onCancel if the move is interrupted.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, host);
        // A marker without an icon gets a 0×0 size here, so taps never hit it and its info window
        // sits on the point itself; the real map draws its default pin for a null icon.
        Point size = (options.getIcon() != null) ? options.getIcon().getSize(view.getResources()) : new Point();
        markers.put(marker, size);
        return marker;
    }

    public void clear() {
        hideInfoWindow();
        markers.clear();
    }

    /**
     * No location layer is drawn.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.requestLayout();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    private static float clampZoom(double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * The camera that shows the bounds as large as fits inside the padded view less the given
     * padding on each side.
     */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0. The map view has not been laid out yet.");
        }
        double width = Math.max(1, view.getWidth() - paddingLeft - paddingRight - 2 * padding);
        double height = Math.max(1, view.getHeight() - paddingTop - paddingBottom - 2 * padding);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        // Both axes use the same pixels per degree, so latitude is treated linearly; the real map
        // uses the Mercator projection, where a degree of latitude takes more pixels away from the
        // equator, so fits there come out differently.
        double pixelsPerDegree = Math.min(width / lngSpan, height / latSpan);
        float zoom = Double.isInfinite(pixelsPerDegree) ? MAX_ZOOM
                : clampZoom(Math.log(pixelsPerDegree * 360.0 / 256.0) / Math.log(2.0));
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2.0,
                bounds.southwest.longitude + lngSpan / 2.0);
        return CameraPosition.fromLatLngZoom(center, zoom);
    }

    private void cameraChanged() {
        view.requestLayout();
        if (!cameraChangePosted) {
            cameraChangePosted = true;
            handler.post(reportCameraChange);
        }
    }

    /**
     * The first size the view gets counts as the map's first camera change.
     */
    void onSizeChanged(int width, int height) {
        if (!sized && width > 0 && height > 0) {
            sized = true;
            cameraChanged();
        }
    }

    private void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    FrameLayout frame = new FrameLayout(view.getContext());
                    frame.addView(contents);
                    window = frame;
                }
            }
        }
        // Without an adapter view there is no window: the default one is not drawn.
        hideInfoWindow();
        if (window != null) {
            if (window.getParent() instanceof ViewGroup) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            infoWindow = window;
            infoWindowMarker = marker;
        }
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    /**
     * Puts the info window centred above its marker's icon.
     */
    void layoutInfoWindow() {
        if (infoWindow != null) {
            Point p = getProjection().toScreenLocation(infoWindowMarker.getPosition());
            Point icon = markers.get(infoWindowMarker);
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            int left = p.x - w / 2;
            int top = p.y - icon.y - h;
            infoWindow.layout(left, top, left + w, top + h);
        }
    }

    /**
     * The topmost visible marker whose icon (anchored at its bottom centre) holds the point.
     */
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        List<Marker> list = new ArrayList<Marker>(markers.keySet());
        for (int i = list.size() - 1; i >= 0; i--) {
            Marker m = list.get(i);
            if (m.isVisible()) {
                Point p = projection.toScreenLocation(m.getPosition());
                Point icon = markers.get(m);
                if (x >= p.x - icon.x / 2f && x < p.x + icon.x / 2f && y >= p.y - icon.y && y < p.y) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Only one-finger gestures are handled here: taps, long-press drags of draggable markers and
     * pans, with no fling; the real map also zooms on pinch and double tap and can rotate and
     * tilt, and UiSettings is not consulted here.
     */
    boolean onTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = x;
            downY = lastY = y;
            panning = false;
            dragged = null;
            pressed = markerAt(x, y);
            if (pressed != null && pressed.isDraggable()) {
                view.postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragged != null) {
                dragged.setPosition(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
                if (markerDragListener != null) {
                    markerDragListener.onMarkerDrag(dragged);
                }
            }
            else if (panning || Math.hypot(x - downX, y - downY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                view.removeCallbacks(startDrag);
                panning = true;
                // As in fit, a pixel is the same number of degrees in latitude and longitude,
                // unlike the real map's Mercator projection.
                double scale = Projection.pixelsPerDegree(camera.zoom);
                camera = CameraPosition.fromLatLngZoom(new LatLng(camera.target.latitude + (y - lastY) / scale,
                        camera.target.longitude - (x - lastX) / scale), camera.zoom);
                view.requestLayout();
            }
            lastX = x;
            lastY = y;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            view.removeCallbacks(startDrag);
            if (dragged != null) {
                Marker m = dragged;
                dragged = null;
                if (markerDragListener != null) {
                    markerDragListener.onMarkerDragEnd(m);
                }
            }
            else if (panning) {
                cameraChanged();
            }
            else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                onTap(x, y);
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * A tap on the info window reports it; a tap on a marker goes to the click listener, and
     * unless that consumes it the camera centres the marker and its info window opens; a tap
     * elsewhere closes the info window.
     */
    private void onTap(float x, float y) {
        if (infoWindow != null && infoWindow.getVisibility() == View.VISIBLE
                && x >= infoWindow.getLeft() && x < infoWindow.getRight()
                && y >= infoWindow.getTop() && y < infoWindow.getBottom()) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        Marker marker = markerAt(x, y);
        if (marker == null) {
            hideInfoWindow();
        }
        else if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            showInfoWindow(marker);
        }
    }
}
