/*
 * Hosts an embedded map fragment and forwards browse-screen commands to a MapController created
 * once the map is ready. onCreateView finds the child map fragment and requests the map
 * asynchronously. onMapReady then builds the controller with the hosting activity as its listener.
 * Almost every method checks the controller for null, so calls made before the map is ready do
 * nothing or return null or false. onResume and onPause switch my-location display on and off. The
 * scan button narrows the filter to the map area, refreshes, and shows a progress dialog on the
 * BrowseActivity host.
 */
package com.renbezo.browse;

import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import com.renbezo.R;
import com.renbezo.map.MapController;
import com.renbezo.map.MapUtilities;
import com.renbezo.model.Filter;
import com.renbezo.model.Sighting;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;

public class MapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener  {
    static final String TAG = "MapFrag";
    
    ViewGroup contentView;
    SupportMapFragment mapFrag;
    GoogleMap map;
    MapController mapController;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ViewGroup)inflater.inflate(R.layout.browse_map_fragment, container, false);
        // The map fragment is declared in the inflated layout, so it is looked up through the
        // child fragment manager. getMapAsync later calls onMapReady on this fragment.
        mapFrag = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapFragment);
        mapFrag.getMapAsync(this);
        return contentView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        View parent = getView();
        if (parent != null) {
            Button mapScanButton = (Button)parent.findViewById(R.id.btn_scan);
            mapScanButton.setOnClickListener(this);
            
            // No duration is set, so the animation has zero length. The button shows at once at
            // 80% opacity, and fill-after keeps it there.
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.8f);
            a.setFillAfter(true);
            mapScanButton.startAnimation(a);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
    	// Only the first ready map is kept and gets a controller, so repeated callbacks do not
    	// replace it.
    	if(map == null) {
    		map = googleMap;
    		
    		if (map != null) {
    			mapController = new MapController(mapFrag);
    			// The hosting activity must implement MapControllerListener, or this cast throws
    			// ClassCastException.
    			mapController.setListener((MapController.MapControllerListener)getActivity());
    		}
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (mapController != null) {
            mapController.enableMyLocation();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        if (mapController != null) {
            mapController.disableMyLocation();
        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	if (mapFrag != null) {
    		// Forwards the hint so the child map fragment tracks the same visibility as this page.
    		mapFrag.setUserVisibleHint(isVisibleToUser);
    	}
        if (isVisibleToUser) {
            // Delegates to MapUtilities every time the page becomes visible.
            MapUtilities.showGooglePlayServicesErrorDialog(getActivity());
        } else {
            // View is no longer visible, so dismiss the popup
            if (mapController != null) {
                mapController.dismissCallout();
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The callout is dismissed before the superclass handles the new configuration.
        dismissCallout();
        super.onConfigurationChanged(newConfig);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mapController != null) {
            // Returns the controller's verdict. Without a controller it reports the key as not
            // handled.
            return(mapController.onKeyDown(keyCode, event));
        }
        
        return (false);
    }
    
    public void onFilterChanged() {
        if (mapController != null) {
            // Old sightings are cleared even when hidden. The progress dialog and callout
            // dismissal happen only while the fragment is visible, and the host must be a
            // BrowseActivity.
            mapController.clearSightings();
        }

        if (isVisible()) {
            ((BrowseActivity)getActivity()).showProgressDialog(null);
            dismissCallout();
        }
    }
    
    /* package */ String getMapNE() {
        String ne = null;
        
        if (mapController != null) {
            ne = mapController.getMapNE();
        }
        
        return (ne);
    }
    
    /* package */ String getMapSW() {
        String ne = null;
        
        if (mapController != null) {
            ne = mapController.getMapSW();
        }
        
        return (ne);
    }
    
    /* package */ void setZoomOutInclude(boolean yesNo) {
        if (mapController != null) {
            // Passes the caller's choice through to the controller.
            mapController.setZoomOutInclude(yesNo);
        }
    }
    
    /* package */ void resetZoom(boolean nearest) {
        if (nearest) {
            if (mapController != null) {
                mapController.setZoomOutInclude(true);
            }
        } else {
            if (mapController != null) {
                // Zoom-out-include is enabled only if the user has not moved the map, which is the
                // same as passing the negation of userHasChangedMap.
                mapController.setZoomOutInclude(mapController.userHasChangedMap() ? false : true);
            }
        }
    }
    
    /* package */ void onLocationChanged(Location location) {
        if (mapController != null) {
            mapController.dismissCallout();
            // The callout is closed and zoom-out-include is enabled before recentring, so the move
            // to the new location runs with that setting on.
            mapController.setZoomOutInclude(true);
            mapController.setCenter(location);
        }
    }
    
    /* package */ void plotSightings(List<Sighting> sightings) {
        if (mapController != null) {
            mapController.plotSightings(sightings);
            // Counters are reset only after plotting succeeds through a controller.
            resetCounters();
        }
    }
    
    public void dismissCallout() {
        if (mapController != null) {
            mapController.dismissCallout();
        }
    }
    
    public void resetCounters() {
        if (mapController != null) {
            // Writes the controller's public counter fields directly, restarting both at 1.
            mapController.regionDidChangeCounter = 1;
            mapController.lastRefreshCounter = 1;
        }
    }
    
    public boolean userHasChangedMap() {
        if (mapController != null) {
            return(mapController.userHasChangedMap());
        } else {
            return(false);
        }
    }

    public void onScanButtonClick(View v) {
        if (mapController != null) {
            // The filter is switched to within-map before refresh so the refresh uses it.
            setWithinMap();
            mapController.refresh(false);
            
            BrowseActivity activity = (BrowseActivity)getActivity();
            if (activity != null) {
                // The progress dialog is skipped if the fragment is already detached.
                activity.showProgressDialog(null);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        onScanButtonClick(v);
    }

    public void setWithinMap() {
        Filter.setWithinMap();
        // When filterResults returns anything other than 101, the filter is also switched to best.
        if(Filter.filterResults() != 101) {
        	Filter.setBest();
        }
    }
}
