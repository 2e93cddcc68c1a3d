package com.renbezo.place;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import com.renbezo.RenbezoApplication;
import com.renbezo.R;
import com.renbezo.animation.LayoutWeightAnimation;
import com.renbezo.location.OriginalLocationController;
import com.renbezo.model.Place;
import com.renbezo.util.Constants;
import com.renbezo.util.Macros;
import com.renbezo.util.ViewUtilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Fragment that manages location view/edit on the map.
 */
public class PlaceEditMapFragment extends Fragment implements GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter, OriginalLocationController.Listener, Handler.Callback, TextWatcher, TextView.OnEditorActionListener, Animation.AnimationListener {

	/*
	 * Statics
	 */

	static final String TAG = "MapFrag";

	/**
	 * Handler message codes. They must stay distinct, because handleMessage switches on msg.what.
	 */
	static final int UPDATE_ADDRESS = 256;
	static final int INSERT_MAP = 0x101;
	static final int SETUP_MAP = 0x102;

	static final int PRIMARY_ANIMATION_DURATION = 500;
	static final int SECONDARY_ANIMATION_DURATION = 350;

	private static final String MAP_FRAGMENT_TAG = "mapFragment";

	private static final String STATE_MARKER_LOCATION = "markerLocation";
	private static final String STATE_PLACE_SET_BY_MAP = "placeSetByMap";
	private static final String STATE_PENDING_LOCATION_UPDATE = "pendingLocationUpdate";

	/*
	 * Attachments
	 */

	final Handler handler = new Handler(this);

	View mapScreen;
	EditText placeNameField;
	SupportMapFragment mapFrag;
	GoogleMap map;
	Marker mapMarker;
	View callout;

	AnimationSet activateAnim;
	/**
	 * Becomes true only in activateMapMode. collect() returns null while it is false.
	 */
	boolean placeSetByMap = false;
	Location photoLocation;
	/**
	 * Holds a location that arrived before the map existed. setUpMapIfNeeded applies it once the
	 * map is ready.
	 */
	Location pendingLocationUpdate;
	int scrimColor;

	/*
	 * Lifecycle
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.place_edit_map_fragment, container, false);
		this.mapScreen = v.findViewById(R.id.map_screen);
		this.placeNameField = (EditText) v.findViewById(R.id.edit_name2);
		return v;
	}

	/**
	 * Inserts the map fragment if needed.
	 */
	synchronized void insertMap() {
		FragmentManager fm = this.getFragmentManager();
		SupportMapFragment f = (SupportMapFragment) fm.findFragmentByTag(MAP_FRAGMENT_TAG);
		if (null == f) {
			GoogleMapOptions options = new GoogleMapOptions().zoomControlsEnabled(false);
			f = SupportMapFragment.newInstance(options);
			FragmentTransaction ft = fm.beginTransaction();
			ft
				.add(R.id.map_fragment_stub, f, MAP_FRAGMENT_TAG)
				.commit();
		}
		this.mapFrag = f;
		this.setUpMapIfNeeded();
		if (null == this.map) {
			// If the map isn't available immediately try to get it a little later
			this.handler.sendEmptyMessageDelayed(SETUP_MAP, 200);
		}
	}

	void setUpMapIfNeeded() {
		if (null == this.map)
		{
			if (null != this.mapFrag) {
				// getMap() can return null until the map fragment's view exists, so this method
				// may need to be called more than once.
				this.map = this.mapFrag.getMap();
			}
			if (null != this.map) {
				this.map.setMyLocationEnabled(true);
				this.map.getUiSettings().setMyLocationButtonEnabled(false);
				this.map.getUiSettings().setZoomControlsEnabled(false);
				this.map.setOnMarkerDragListener(this);
				this.map.setOnMarkerClickListener(this);
				this.map.setInfoWindowAdapter(this);
				if (null != this.pendingLocationUpdate) {
					// setLocation clears pendingLocationUpdate now that the map is set.
					this.setLocation(this.pendingLocationUpdate);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (this.placeNameField.getVisibility() == View.VISIBLE)
			this.placeNameField.addTextChangedListener(this);

		Bundle extras = this.getActivity().getIntent().getExtras();

		if (null != extras) {
			if (extras.containsKey(PlaceEditActivity.PHOTO_LOCATION))
				this.photoLocation = extras.getParcelable(PlaceEditActivity.PHOTO_LOCATION);
			if (null == this.photoLocation && extras.containsKey(Constants.EXTRA_CURRENT_LOCATION))
				this.photoLocation = extras.getParcelable(Constants.EXTRA_CURRENT_LOCATION);
		}
		// The photo location wins, then the current location from the intent, then the app's
		// current location. With no map yet, this only stores the location as pending.
		this.setLocation(null != this.photoLocation ? this.photoLocation : Macros.FS_CURRENT_LOCATION());

		// Make map scrim opaque
		if (0 == this.scrimColor)
			this.scrimColor = this.getResources().getColor(R.color.place_edit_map_scrim);
		View scrim = this.getView().findViewById(R.id.map_scrim);
		scrim.setBackgroundColor(this.scrimColor);
		((ColorDrawable)scrim.getBackground()).setAlpha(255);

		if (null != savedInstanceState) {
			this.placeSetByMap = savedInstanceState.getBoolean(STATE_PLACE_SET_BY_MAP, this.placeSetByMap);
			Location ml = savedInstanceState.getParcelable(STATE_MARKER_LOCATION);
			
			Location pendingLocationUpdate = savedInstanceState.getParcelable(STATE_PENDING_LOCATION_UPDATE);
			// The saved marker position wins over the saved pending update. Neither is shown until
			// the map is set up.
			this.pendingLocationUpdate = ml != null ? ml : pendingLocationUpdate;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Map insertion is put off 200 ms after resume and only happens while the map is still
		// null.
		if (null == this.map)
			this.handler.sendEmptyMessageDelayed(INSERT_MAP, 200);
		else if (null != this.pendingLocationUpdate)
			this.setLocation(this.pendingLocationUpdate);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Clear the map before saving state. The marker is added again on resume.
		if (null != this.map) {
			Location ml = markerLocation(this.mapMarker);
			this.map.clear();
			this.mapMarker = null;
			if (null != ml)
				this.pendingLocationUpdate = ml;
		}

		super.onSaveInstanceState(outState);
		if (null != outState) {
			outState.putBoolean(STATE_PLACE_SET_BY_MAP, this.placeSetByMap);
			if (null != this.mapMarker) {
				Location markerLocation = markerLocation(this.mapMarker);
				if (null != markerLocation)
					outState.putParcelable(STATE_MARKER_LOCATION, markerLocation);
			}
			if (null != this.pendingLocationUpdate) {
				outState.putParcelable(STATE_PENDING_LOCATION_UPDATE, this.pendingLocationUpdate);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape)
			configureLandscape();
		else
			configurePortrait();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Both orientations only re-center the map. mapMarker is non-null only after map has been set,
	 * so map is not null here.
	 */
	void configureLandscape() {
		// Re-center on marker position
		if (null != this.mapMarker) {
			this.map.animateCamera(CameraUpdateFactory.newLatLng(this.mapMarker.getPosition()));
		}
	}

	void configurePortrait() {
		// Re-center on marker position
		if (null != this.mapMarker) {
			this.map.animateCamera(CameraUpdateFactory.newLatLng(this.mapMarker.getPosition()));
		}
	}

	/**
	 * Sets the location of the detail view's map marker.
	 * @param l the new marker location
	 */
	public void setLocation(Location l) {
		if (null != l)
		{
			// If the map is not initialized, save the location for later update.
			if (null == this.map) {
				this.pendingLocationUpdate = l;
			}
			else {
				// Map is initialized; make any pending update null
				this.pendingLocationUpdate = null;

				LatLng ll = new LatLng(l.getLatitude(), l.getLongitude());
				if (null == this.mapMarker)
					this.mapMarker = this.map.addMarker(new MarkerOptions()
						.position(ll)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin))
						.title("Long press to drag")
						.draggable(true));
				else
					this.mapMarker.setPosition(ll);
				this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 17.0f));
			}
		}
	}

	/**
	 * Return value indicates whether the place was set on the map or not.
	 * @return Boolean, yes if the map place was set, no otherwise.
	 */
	public boolean placeChanged() {
		return this.placeSetByMap;
	}

	public void setPlaceName(String name) {
		if (null != this.placeNameField) {
			this.placeNameField.setText(null != name ? name : "");
			this.placeNameField.setSelection(null != name ? name.length() : 0);
		}
	}

	public Place collect() {
		Place place = null;
		if (this.placeSetByMap) {
			place = new Place();
			place.name = this.placeNameField.getText().toString();
			if (null != this.mapMarker) {
				LatLng ll = this.mapMarker.getPosition();
				place.latitude = ll.latitude;
				place.longitude = ll.longitude;
			}
		}
		return place;
	}

	/**
	 * Activates edit mode by performing a cool animation that fades out the map to instruct/prompt
	 * the user to move the pin, while this dualy opens up a place name edit field.
	 */
	public void activateMapMode() {
		this.placeSetByMap = true;
		if (null != this.mapMarker) {
			this.mapMarker.setVisible(true);
			this.mapMarker.setTitle(this.getString(R.string.add_place_finding_address));
			this.mapMarker.showInfoWindow();
			Location l = markerLocation(this.mapMarker);
			OriginalLocationController lc = Macros.FS_LOCATION_SERVICE();
			if (null == lc) {
				RenbezoApplication.instance.locationController = new OriginalLocationController();
				lc = Macros.FS_LOCATION_SERVICE();
			}
			lc.reverseGeocode(l, this);
		}

		View v = this.getView();

		// Animation 1
		// A set that will animate the shortening of the map fragment view while
		// the place name field is simultaneously being resized to fill the full view.
		this.activateAnim = new AnimationSet(true);
		this.activateAnim.setAnimationListener(this);

		Animation pinInstrAnim = new LayoutWeightAnimation(v.findViewById(R.id.pin_instructions), 1f, 0.5f);
		pinInstrAnim.setDuration(SECONDARY_ANIMATION_DURATION);
		// Starts 150 ms late and runs 350 ms, so it ends at 500 ms along with the 500 ms scrim
		// fade.
		pinInstrAnim.setStartOffset(150);
		this.activateAnim.addAnimation(pinInstrAnim);

		// Animate primary half shrink and place name field expand.
		Animation a1 = new LayoutWeightAnimation(this.placeNameField, 0f, 0.5f);
		a1.setDuration(PRIMARY_ANIMATION_DURATION);
		this.activateAnim.addAnimation(a1);

		final View scrim = v.findViewById(R.id.map_scrim);
		final ColorDrawable scrimBg = (ColorDrawable)scrim.getBackground();
		// Animate fade of map scrim
		// TextView and scrim on top of map will fade out together.
		// Later we will dynamically disable separately.
		final TextView mapInstr = (TextView) v.findViewById(R.id.map_instructions);
		Animation a2 = new Animation() {
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	final float ALPHA_FROM = 1f;
		    	final float ALPHA_TO = 0f;

		    	// The mapped fraction runs 0 to 1 and alpha runs 1 to 0. At fraction 0.5 alpha is
		    	// 0.5, which gives int 127 for both text and scrim.
		    	float at = getInterpolator().getInterpolation(interpolatedTime);

		        float alpha = ALPHA_FROM + (ALPHA_TO - ALPHA_FROM) * at;

		        /* Hack: Only works with text color palette */
		        int cDefault = mapInstr.getTextColors().getDefaultColor();
		        // Rebuilds the text color from the default color's RGB with the new alpha. Any
		        // per-state colors are replaced by this single color.
		        mapInstr.setTextColor(Color.argb((int)(255f * alpha), Color.red(cDefault), Color.green(cDefault), Color.blue(cDefault)));
		        scrimBg.setAlpha((int)(255f * alpha));
		    }
		};
		a2.setDuration(PRIMARY_ANIMATION_DURATION);
		this.activateAnim.addAnimation(a2);
		v.startAnimation(this.activateAnim);
	}

	/**
	 * Runs after the combined set ends. It hides the instruction text and scrim and turns on map
	 * zoom controls.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// At the end of the animation, dynamically trim the map overlays.
		if (null != this.mapMarker)
			this.mapMarker.showInfoWindow();
		if (null != this.map) {
			this.map.setMyLocationEnabled(true);
			this.map.getUiSettings().setZoomControlsEnabled(true);
		}
		View v = this.getView();
		v.findViewById(R.id.map_instructions).setVisibility(View.GONE);
		v.findViewById(R.id.map_scrim).setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Fires when the set starts. The name field shows the activity's current name and gets focus
	 * and listeners here.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		// Switch out views involved in place name field flip/animation at the start of the animation.
		// Fill in place name field with value from the activity, then show it.
		Activity activity = this.getActivity();
		String pn = null;
		if (activity instanceof PlaceEditActivity) {
			PlaceEditActivity pa = (PlaceEditActivity) activity;
			pn = pa.getPlaceName();
		}
		this.setPlaceName(pn);
		this.placeNameField.setVisibility(View.VISIBLE);
		this.placeNameField.requestFocus();
		this.placeNameField.setOnEditorActionListener(this);
		// If onActivityCreated already registered this watcher, it is now registered twice, so
		// each edit updates the marker title twice.
		this.placeNameField.addTextChangedListener(this);
		this.getView().findViewById(R.id.pin_instructions).setVisibility(View.VISIBLE);
		this.mapScreen.setVisibility(View.GONE);
	}

	/* (non-Javadoc)
	 * Convenience method that returns the location of the specified map marker.
	 */
	static Location markerLocation(Marker marker) {
		Location l;
		if (null != marker) {
			LatLng ll = marker.getPosition();
			// "explicit" is only the provider label. The result holds just latitude and longitude.
			l = new Location("explicit");
			l.setLatitude(ll.latitude);
			l.setLongitude(ll.longitude);
		}
		else
			l = null;
		return l;
	}

	/* (non-Javadoc)
	 * Queued for handling in the map fragment's callback method {@link handleMessage}.
	 * @see com.renbezo.location.OriginalLocationController.Listener#onAddressChanged(CharSequence)
	 */
	@Override
	public void onAddressChanged(CharSequence s) {
		if (null != this.mapMarker)
			this.handler.sendMessage(this.handler.obtainMessage(UPDATE_ADDRESS, s.toString()));
	}

	/* Not used. */
	@Override
	public void onLocationChanged(Location l) {		
	}

	/* (non-Javadoc)
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
		case UPDATE_ADDRESS:
			// Drops address updates that arrive while not resumed. Those results are not retried.
			if (this.isResumed() && null != msg.obj) {
				if (null != this.mapMarker) {
					this.mapMarker.setSnippet((String) msg.obj);
					this.mapMarker.setTitle(this.placeNameField.getText().toString());
					this.mapMarker.showInfoWindow();
				}
			}
			break;
		case INSERT_MAP:
		{
			Activity activity = this.getActivity();
			if (null != activity && !activity.isFinishing())
				this.insertMap();
			break;
		}
		case SETUP_MAP:
		{
			Activity activity = this.getActivity();
			if (null != activity && !activity.isFinishing()) {
				// Removes duplicate queued retries, so only one SETUP_MAP stays pending at a time.
				this.handler.removeMessages(SETUP_MAP);
				this.setUpMapIfNeeded();
				if (null == this.map)
					this.handler.sendEmptyMessageDelayed(SETUP_MAP, 200);
			}
			break;
		}
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (null != this.mapMarker) {
			this.mapMarker.setTitle(s.toString());
			this.mapMarker.showInfoWindow();
		}
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// If triggered by an enter key, this is the event; otherwise, this is null.
		if (null != event && v == this.placeNameField) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				ViewUtilities.hideKeyboard(this.getActivity());
			}
			return true;
		}
		return false;
	}

	/*
	 *  OnMarkerDragListener implementation
	 */
	
	/**
	 * Triggers reverse geocoding request for the new map marker location.
	 */

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Change title to status message.
		marker.setTitle(this.getString(R.string.add_place_finding_address));
		marker.showInfoWindow();

		Location l = markerLocation(marker);
		OriginalLocationController lc = Macros.FS_LOCATION_SERVICE();
		if (null == lc) {
			RenbezoApplication.instance.locationController = new OriginalLocationController();
			lc = Macros.FS_LOCATION_SERVICE();
		}
		lc.reverseGeocode(l, this);
	}

	@Override
	public void onMarkerDrag(Marker marker) {		
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		marker.hideInfoWindow();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Sets the title to the current name before the default click behavior opens the info
		// window.
		if (marker == this.mapMarker)
			marker.setTitle(this.placeNameField.getText().toString());
		// Return false to indicate that we have not consumed the event and that we wish
		// for the default behavior to occur (which is for the camera to move such that the
		// marker is centered and for the marker's info window to open, if it has one).
		return false;
	}

	/*
	 * InfoWindowAdapter implementation
	 */
	
	@Override
	public View getInfoWindow(Marker marker) {
		if (this.callout == null) {
			this.callout = this.getLayoutInflater(null).inflate(R.layout.map_callout, null);
			View v;
			if (null != (v = this.callout.findViewById(R.id.chevron)))
				v.setVisibility(View.GONE);
		}
		if (null != this.callout) {
			TextView title, subtitle;
			if (null != (title = (TextView) this.callout.findViewById(android.R.id.text1)))
				title.setText(marker.getTitle());
			if (null != (subtitle = (TextView) this.callout.findViewById(android.R.id.text2))) {
				String snippet = marker.getSnippet();
				boolean visible = !TextUtils.isEmpty(snippet);
				if (visible)
					subtitle.setText(snippet);
				subtitle.setVisibility(visible ? View.VISIBLE : View.GONE);
				
			}

			View v = this.callout.findViewById(android.R.id.icon);
			if (null != v)
				v.setVisibility(View.VISIBLE);
		}
		return this.callout;
	}
	
	@Override
	public View getInfoContents(Marker marker) {		
		// Returning null is fine because getInfoWindow always supplies the whole window.
		return null;
	}

}
