// Stand-in for Google Play services maps (not on any registry here): a plain view that draws no
// map. It takes every touch for its GoogleMap (tap, long press and drag, pan) and shows the info
// window view above its marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
    }

    /**
     * Null until onCreate.
     */
    public GoogleMap getMap() {
        return map;
    }

    // Nothing is rendered, so the lifecycle calls have nothing to start, stop or save.

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return map != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map != null && map.onTouch(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null) {
            map.onSizeChanged(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (map != null) {
            map.layoutInfoWindow();
        }
    }
}
