/*
 * Drives the browse screen: a stream fragment and an optional map fragment that share one layout,
 * a scrolling filter bar, a location label and a search view placed in the action bar. Location
 * readings from the location controller enter locationChanged, which either holds them while
 * paused or updates the map, refreshes both fragments through onFilterChanged and queues a label
 * update; reverse geocoding later calls onAddressChanged. Filter choices write the shared static
 * Filter state, while currentSelectedFilter and ignoreFilterChange keep the tab UI and that state
 * in step. onResume reconciles a held location, intent search extras and whether to request a new
 * location, and all delayed UI work runs through one Handler whose callback is this activity.
 */
package com.renbezo.browse;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.DashboardActivity;
import com.renbezo.RenbezoApplication;
import com.renbezo.R;
import com.renbezo.detail.DetailActivity;
import com.renbezo.location.LocationConstants;
import com.renbezo.location.ManualLocation;
import com.renbezo.location.OriginalLocationController;
import com.renbezo.map.MapController;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Deal;
import com.renbezo.model.Filter;
import com.renbezo.model.Place;
import com.renbezo.model.Sighting;
import com.renbezo.notifications.PingService;
import com.renbezo.spot.SpotActivity;
import com.renbezo.util.DialogUtilities;
import com.renbezo.util.Flurry;
import com.renbezo.util.Macros;
import com.renbezo.util.ViewUtilities;
import com.renbezo.view.StreamView;
import com.renbezo.widget.SearchView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.List;
import java.util.Locale;

/**
 * Implements the location, search, map and application-state listener interfaces so those
 * collaborators call straight back into this activity; Handler.Callback lets the handler field
 * route its messages to handleMessage.
 */
public class BrowseActivity extends BaseActivity implements Handler.Callback, RenbezoApplication.StateChangeListener,
	OriginalLocationController.Listener, SearchView.OnCloseListener, SearchView.OnQueryTextListener,
									MapController.MapControllerListener
{
	static final String TAG = "Browse";
	
	/**
	 * Parent layout of the screen; the stream fragment's view is removed from it and re-added at
	 * streamViewIndex when switching between stream and map, so its child order matters.
	 */
	ViewGroup contentView;
	
	/**
	 * Last orientation seen; onConfigurationChanged compares against it so configureUI reruns only
	 * when the orientation actually changes.
	 */
	int currentOrientation;
	
	BrowseStreamFragment streamFrag;
	ScrollingFilterView filterModes;
	
	SearchView searchView;
	
	Dialog progressDialog;
	
	static final int MODE_STREAM = 0;
	static final int MODE_MAP = 1;
	
	/**
	 * Milliseconds shared by the stream slide animation and the location bar fades.
	 */
	static final int MODE_ANIMATION_DURATION = 300;
	/**
	 * Milliseconds that hideLocationBar(false) waits before posting HIDE_LOCATION_BAR.
	 */
	static final int HIDE_LOCATION_BAR_DELAY = 1500;
	
	View locationBar;
	TextView locationLabel;
	TextChangeAnimation locationLabelAnimation;
	MapFragment mapFrag;
	MenuItem refreshMenuItem;
	
	/**
	 * Created during construction, so it is bound to the thread that builds the activity, and it
	 * delivers every message to handleMessage below.
	 */
	Handler handler = new Handler(this);
	
	/**
	 * Changed only in onOptionsItemSelected after toggleView has run, so toggleView itself still
	 * sees the mode being left.
	 */
	int viewMode = MODE_STREAM;
	
	/**
	 * Recorded in onCreate so the stream view can be put back at the same child position, keeping
	 * its stacking order relative to its siblings.
	 */
	int streamViewIndex;
	
	/**
	 * True until the first onResume, which registers the application state listener exactly once
	 * and then clears it.
	 */
	boolean firstLaunch = true;
	boolean inSearchMode = false;
	/**
	 * Text of the search currently applied; null when no text search is active. onResume compares
	 * it with the intent's SEARCH_TERM to detect a new search.
	 */
	String currentSearch = null;
	public static final String SEARCH_PLACE_ID = "search-place-id";
	public static final String SEARCH_PLACE_NAME = "search-place-name";
	public static final String SEARCH_TERM = "search-term";
	/**
	 * Place id of the active place search, or -1 when none; compared with the intent's
	 * SEARCH_PLACE_ID in onResume and used by onQueryTextSubmit to rerun a place search.
	 */
	int currentSearchPlaceId = -1;
	
	/**
	 * Starts true so the first onResume asks for a location unless a search is waiting; onResume
	 * clears it after each request, and onStateChange can set it again.
	 */
	boolean shouldRequestLocation = true;
	
	Drawable mapIcon, streamIcon;
	
	Menu menu;

	static final int DIALOG_PROGRESS = 1;
	
	// handler message constants
	static final int MESSAGE_BASE = 0x1000;
	/**
	 * Message codes are offset from MESSAGE_BASE; only their distinctness matters to handleMessage
	 * and to the removeMessages and hasMessages calls.
	 */
	static final int UPDATE_LOCATION = MESSAGE_BASE;
	static final int HIDE_SEARCH_BAR = MESSAGE_BASE + 1;
	static final int SHOW_LOCATION_BAR = MESSAGE_BASE + 2;
	static final int HIDE_LOCATION_BAR = MESSAGE_BASE + 3;
	static final int SHOW_RATING_DIALOG = MESSAGE_BASE + 4;
	
	static final int LOCATION_UPDATE_TIMEOUT = 5000; // milliseconds to get a location
	/**
	 * 1000 * 60 * 10 = 600000 ms; onStateChange compares the application's pause duration against
	 * it.
	 */
	static final int TEN_MINUTES = (1000 * 60 * 10); // milliseconds to freshen location
	
	// location change deferred while app is backgrounded
	Location pendingLocationChange;

	// location update stuff
	Dialog locationSettingsDialog;
	/**
	 * Expanded with TextUtils.expandTemplate so its placeholder receives a geocoded or manual
	 * address.
	 */
	CharSequence addressTemplate;
	/**
	 * Shown in the label instead of an address whenever results are bounded by the visible map
	 * area.
	 */
	CharSequence addressWithinMap;
	/**
	 * Read by the UPDATE_LOCATION message when it is handled, so the label always shows the latest
	 * value assigned here, not the one current when the message was sent.
	 */
	CharSequence address;	// currently displayed address
	
	String searchingMessage;
	
	/**
	 * Inflated on first use by setActionBarProgress and reused afterwards as the refresh item's
	 * action view.
	 */
	View progressActionView;
	
	// workarounds
	boolean ldpi = false;
	
	/**
	 * Evaluated once per instance from the running SDK level; checkShowRatingDialog shows nothing
	 * when it is false.
	 */
	final boolean supportsGooglePlus = (Build.VERSION.SDK_INT >= 8); // froyo
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window format is set before the base onCreate and before any content view is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// If the base onCreate throws, the activity finishes and returns before any view lookup,
		// so all view and fragment fields stay null.
		try {
			super.onCreate(savedInstanceState);
		} catch (Error err) {
			err.printStackTrace();
			finish();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
			return;
		}
		
		setContentView(R.layout.browse);
		contentView = (ViewGroup) findViewById(R.id.browse_top_level);
		
		final ActionBar ab = getSupportActionBar();
		searchView = new SearchView(this);
		ab.setCustomView(searchView);

		FragmentManager fmgr = getSupportFragmentManager();
		this.streamFrag = (BrowseStreamFragment) fmgr.findFragmentById(R.id.browse_stream);
		this.mapFrag = (MapFragment) fmgr.findFragmentById(R.id.map);
		
		// Requires the stream fragment's view to be a direct child of contentView; indexOfChild
		// yields -1 otherwise.
		streamViewIndex = contentView.indexOfChild(streamFrag.getView());
		
		filterModes = (ScrollingFilterView) findViewById(R.id.filter_modes);
		filterModes.setOnItemSelectedListener(filterGroupSelect);
		filterModes.setOnItemClickListener(filterGroupClick);
		
		// Runs after filterModes is assigned so the Best tab is also selected, and it marks the
		// change UI-only so the selection listener does not reload the fragments.
		resetFilterSort();
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Density below 1.0 marks a low-density screen; that adds the browse_ldpi menu items and
		// makes the location bar hide itself after a delay.
		ldpi = dm.density < 1.0f;
		
		this.locationBar = findViewById(R.id.location_bar);
		this.locationLabel = (TextView) findViewById(R.id.location_label);
		this.locationLabelAnimation = new TextChangeAnimation(locationLabel);
		this.locationLabelAnimation.setAnimationListener(locationChangeAnimListener);
		this.addressTemplate = getText(R.string.browse_address_template);
		this.addressWithinMap = getText(R.string.browse_address_within_map);
		
		this.searchView.setOnCloseListener(this);
		this.searchView.setOnQueryTextListener(this);
		
		this.searchingMessage = this.getString(R.string.searching_message);
	}
	
	/**
	 * After this runs mapFrag is null, so every map path in this activity is skipped; if the menu
	 * does not exist yet, onCreateOptionsMenu drops the map item itself.
	 */
	public void notifyMapLoadError() {
		
		if (this.mapFrag != null) {
			FragmentManager fmgr = getSupportFragmentManager();
			fmgr.beginTransaction().remove(mapFrag).commit();
		}
		this.mapFrag = null;
		
		if (this.menu != null) {
			this.menu.removeItem(R.id.menu_map);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportMenuInflater().inflate(R.menu.browse, menu);
		BaseActivity.convertMenuWithSelectableState(menu);
		this.menu = menu;
		
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
		
		// Covers a map load error reported before the menu was built.
		if (this.mapFrag == null) {
			menu.removeItem(R.id.menu_map);
		}
		
		// The extra low-density items are appended after the main browse menu.
		if (this.ldpi) {
			getSupportMenuInflater().inflate(R.menu.browse_ldpi, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        // Home, like back with an empty fragment back stack, returns to the dashboard and
	        // clears the activities above it.
	        case android.R.id.home:
	        	Intent intent = new Intent(this, DashboardActivity.class);
              	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
              	startActivity(intent);
	        	finish();
	        	break;
	        case R.id.menu_search:
	        	showSearchBar();
	        	Flurry.LOG("Browse-Search-Button");
	            break;
	        case R.id.menu_refresh:
	        	refreshLocation();
	        	Flurry.LOG("Browse-Refresh-Button");
	        	break;
	        case R.id.menu_spot:
	        	intent = new Intent(this, SpotActivity.class);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	startActivity(intent);
	        	Flurry.LOG("Browse-Spot-Button");
	        	break;
	        case R.id.menu_map:
	        	if (this.viewMode == MODE_STREAM) {
		        	// The map icon is captured from the item before it is replaced so the reverse
		        	// toggle can restore it; the stream icon is built once with selection states
		        	// and cached.
		        	this.mapIcon = item.getIcon();
	        		if (this.streamIcon == null) {
		        		this.streamIcon = addSelectState(getResources().getDrawable(R.drawable.icon_explore));
	        		}
	        		
	        		item.setIcon(this.streamIcon);
		    		
		        	// toggleView runs before viewMode changes, so its location bar branch acts on
		        	// the old mode, while the animator callbacks fire after this handler returns
		        	// and see the new mode.
		        	this.toggleView();
		        	
	        		this.viewMode = MODE_MAP;
	        	}
	        	else {
	        		item.setIcon(this.mapIcon);
		        	this.toggleView();
	        		this.viewMode = MODE_STREAM;
	        	}
	        	
	        	Flurry.LOG("Browse-Map-Button");
	        	
	        	break;
	        case R.id.menu_set_location:
	        	onSetLocation(null);
	        	break;
	        case R.id.menu_reset_location:
	        	// The metrics context is pushed only after the reset has started a new location
	        	// request.
	        	onResetLocation();
	        	if (this.streamFrag != null) {
	        		this.streamFrag.pushMetricsContext(Metrics.Explore.updated_location);
	        	}
	        	
	        	break;
	        default:
	            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog d = null;
	    // The progress dialog is cached in progressDialog so showProgressDialog can change its
	    // message; other ids go to the base implementation.
	    switch (id) {
	    case DIALOG_PROGRESS:
	    	d = DialogUtilities.newCustomDialog(this, R.layout.progress_dialog);
	    	d.setCanceledOnTouchOutside(false);
	    	this.progressDialog = d;
	    	break;
	    default:
	    }
	    if (d == null) {
	    	d = super.onCreateDialog(id);
	    }
	    return d;
	}
	
	/**
	 * Runs every time showDialog reuses the cached dialog, not only on creation.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
	    switch (id) {
	    case DIALOG_PROGRESS:
	    	ProgressBar v = (ProgressBar) dialog.findViewById(android.R.id.progress);
	    	if (v != null) {
	    		// NOTE:
	    		// For indeterminate progress bars, switch visibity to force animation to start.
	    		v.setVisibility(View.GONE);
	    		v.setVisibility(View.VISIBLE);
	    	}
	        break;
	    default:
	        super.onPrepareDialog(id, dialog);
	    }
	}

	/**
	 * Shows progress first; without any enabled provider it hides it again and offers location
	 * settings. Otherwise the area is reset to anywhere, and unless the results filter is 101 the
	 * sort is forced to nearest before a request with a 5000 ms timeout whose result arrives in
	 * onLocationChanged.
	 */
	public void refreshLocation() {
		
		this.showLocateProgress();
	
		if (!OriginalLocationController.locationProvidersEnabled()) {
			this.hideLocateProgress();
			this.locationSettingsDialog().show();
		}
		else {
			Filter.setAnywhere();
			
			final int filter = Filter.filterResults();
			if (filter != 101)
				Filter.setNearest();
			
			OriginalLocationController lc = Macros.FS_LOCATION_SERVICE(); 
			if (lc != null)
				lc.requestLocationUpdate(this, LOCATION_UPDATE_TIMEOUT);
		}
	}
	
	/**
	 * Both the dialog and the action bar spinner are skipped while finishing, so no dialog is
	 * shown on a closing window.
	 */
	void showLocateProgress() {
		
		if (!this.isFinishing()) {
			this.showProgressDialog(this.getString(R.string.browse_locating));
			this.setActionBarProgress(Boolean.TRUE);
		}
	}
	
	/**
	 * The action bar spinner stays on while the stream is still loading, so one spinner covers
	 * both the location request and the data load.
	 */
	void hideLocateProgress() {
		
		this.hideProgressDialog();
		
		if (this.streamFrag == null || !this.streamFrag.loadingData) {
			this.setActionBarProgress(Boolean.FALSE);
		}
	}
	
	/**
	 * A showing dialog is dismissed first so showDialog runs onPrepareDialog again; progressDialog
	 * is only set once onCreateDialog has run, hence the null check.
	 */
	void showProgressDialog(CharSequence message) {
		
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.dismissDialog(DIALOG_PROGRESS);
		}
		
		this.showDialog(DIALOG_PROGRESS);
		
		if (this.progressDialog != null) {
			if (message != null) {
				TextView tv = (TextView) this.progressDialog.findViewById(android.R.id.message);
				tv.setText(message);
			}
			
			// Toggling visibility restarts the indeterminate animation, as in onPrepareDialog.
			this.progressDialog.findViewById(android.R.id.progress).setVisibility(View.GONE);
			this.progressDialog.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
		}
	}
	
	void hideProgressDialog() {

		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.dismissDialog(DIALOG_PROGRESS);
		}
	}

	/**
	 * Compares by reference, so only the Boolean.TRUE constant switches the spinner on; every
	 * caller here passes the constants. Nothing happens until the menu exists and refreshMenuItem
	 * is set.
	 */
	public void setActionBarProgress(Boolean onOff) {
		
		if (refreshMenuItem != null) {
			if (onOff == Boolean.TRUE) {
				if (this.progressActionView == null) {
					View v = getLayoutInflater().inflate(R.layout.progress_action, null);
					this.progressActionView = v;
				}
				if (this.progressActionView != null) {
					View v = this.progressActionView.findViewById(R.id.ab_progress);
					if (v != null)
						v.setVisibility(View.VISIBLE);
				}
				refreshMenuItem.setActionView(this.progressActionView);

			}
			else {
				if (this.progressActionView != null) {
					View v = this.progressActionView.findViewById(R.id.ab_progress);
					if (v != null)
						v.setVisibility(View.GONE);
				}
				refreshMenuItem.setActionView(null);

			}
		}
	}
	
	// NOTE:
	// we override onNewIntent() here and update our cached intent, then act on the
	// new intent state in onResume()
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replacing the stored intent makes onResume's getIntent calls read the new search extras.
		setIntent(intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int orientation = this.currentOrientation;
		this.currentOrientation = newConfig.orientation;
		if(newConfig.orientation != orientation) {
			this.configureUI();
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
		// configureUI reruns on every resume with the orientation current at that moment.
		this.currentOrientation = getResources().getConfiguration().orientation;
		this.configureUI();

		// The map is shown again only in map mode; the visibility hint follows, matching what
		// onPause undid.
		if (this.mapFrag != null) {
			if (this.viewMode == MODE_MAP) {
				this.getSupportFragmentManager().beginTransaction()
					.show(this.mapFrag).commit();
				this.mapFrag.setUserVisibleHint(true);
			}
			else {
				this.mapFrag.setUserVisibleHint(false);
			}
		}

		// check for an incoming search on the current intent
		String initialSearchTerm = this.getIntent().getStringExtra(SEARCH_TERM);
		int initialSearchPlaceId = this.getIntent().getIntExtra(SEARCH_PLACE_ID, -1);
		// A search counts as present when either the term is non-empty or the place id differs
		// from -1.
		final boolean haveSearchTerm = (!TextUtils.isEmpty(initialSearchTerm) || initialSearchPlaceId != -1);
		
		// A location held back while paused is applied now with canDefer false so it is not held
		// again, and the address checks below are skipped.
		if (this.pendingLocationChange != null) {
			
			// we were backgrounded and had a location change update
			Location newLocation = this.pendingLocationChange;
			this.pendingLocationChange = null;
			locationChanged(newLocation, false);
		}
		else {
			
			boolean streamWantsLoad = false;
			if (this.streamFrag != null)
				streamWantsLoad = this.streamFrag.shouldRequestLocation();
			
			// The stream's wish for a location is honoured only when no search is waiting.
			if (!haveSearchTerm && streamWantsLoad) {
				this.shouldRequestLocation = true;
			}
	
			// The current address is shown when a request will follow, the area is not map-bounded
			// or the location is overridden; otherwise the label keeps the within-map text.
			if (this.shouldRequestLocation || !Filter.areaIsWithinMap() || Macros.FS_LOCATION_SERVICE().isLocationOverridden()) {
				CharSequence currentAddress = Macros.FS_CURRENT_ADDRESS();
				if (!TextUtils.isEmpty(currentAddress)) {
					onAddressChanged(currentAddress);
				}
			}
			else if (this.locationLabelAnimation != null) {
				this.locationLabelAnimation.setText(this.addressWithinMap);
			}
		}

		// On first launch with a search and a known location, no request is made so the search is
		// not disturbed by a reload.
		if (haveSearchTerm && Macros.FS_CURRENT_LOCATION() != null && this.firstLaunch) {
			// NOTE:
			// don't request a location if we have a search pending
			this.shouldRequestLocation = false;
		}
		
		if (this.firstLaunch) {
			
			if (!haveSearchTerm) {
				this.resumeWithCachedData();
			}
		
			// Registration happens once, guarded by firstLaunch, so repeated resumes add no
			// duplicate listeners.
			Macros.FS_APPLICATION().addStateChangeListener(this);
			this.firstLaunch = false;
		}
		
		if (this.shouldRequestLocation) {
			
			this.showLocateProgress();
			OriginalLocationController lc = Macros.FS_LOCATION_SERVICE(); 
			// A false return means the request could not start, so the progress is hidden and the
			// settings dialog offered; the flag is cleared either way.
			if (lc != null && !lc.requestLocationUpdate(this, LOCATION_UPDATE_TIMEOUT)) {
				this.hideLocateProgress();
				this.locationSettingsDialog().show();
			}
			this.shouldRequestLocation = false;
		}
		
		PingService ping = Macros.FS_PING_SERVICE();
		if (ping != null) {
			// Paired with the detach in onPause.
			ping.attach(this);
		}

		if (haveSearchTerm) {
			// Example: intent term "pizza" with currentSearch null starts a new search; "Pizza"
			// against "pizza" does not, since the text compare ignores case. A changed place id
			// alone also triggers a search, and filters are reset to Best first.
			if ((initialSearchTerm != null && !initialSearchTerm.equalsIgnoreCase(this.currentSearch)) ||
				initialSearchPlaceId != this.currentSearchPlaceId) {
			
				// we got a new search term while backgrounded
				// reset filter to Best and search
				
				this.resetFilterSort();
				if (this.streamFrag != null) {
					this.streamFrag.doSearch(initialSearchTerm, initialSearchPlaceId);
					this.currentSearch = initialSearchTerm;
					this.currentSearchPlaceId = initialSearchPlaceId;
				}
			}
			// The search bar is shown even when the incoming search matches the one already
			// applied.
			this.showSearchBar();
		}
	}

	private void resumeWithCachedData() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When providers are now enabled the location is reset; otherwise nothing happens for this
		// code.
		if (256 == requestCode)
		{
			// user came back from setting location settings.  check for location providers, 
			//  and set location if possible
			if (OriginalLocationController.locationProvidersEnabled())
			{
				this.onResetLocation();
				return;
			}
		}
		
		else if (LocationConstants.SET_LOCATION == requestCode && Activity.RESULT_OK == resultCode) {
			if (data != null) {
				ManualLocation loc = data.getParcelableExtra("location");
				if (loc != null) {
					setLocationOverride(loc);
				}
				else if (data.getBooleanExtra(SetLocationFragment.RESET_LOCATION, false)) {
					this.onResetLocation();
					if (this.streamFrag != null) {
						this.streamFrag.pushMetricsContext(Metrics.Explore.set_location_updated_location);
					}
				}
			}
		}
	}
	
	/**
	 * A missing target activity is logged instead of crashing, and no result is delivered for it.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		try
		{
			super.startActivityForResult(intent, requestCode);
		}
		catch (ActivityNotFoundException e)
		{
			Log.d(TAG, "startActivityForResult() failed for " + intent, e);
		}
	}


	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		
		// Mirror of onResume: the map fragment is hidden only in map mode, and its visibility hint
		// is always cleared.
		if (this.mapFrag != null) {
			if (this.viewMode == MODE_MAP) {
				this.getSupportFragmentManager().beginTransaction().hide(this.mapFrag).commit();
			}
			this.mapFrag.setUserVisibleHint(false);
		}
		
		if (this.locationSettingsDialog != null && this.locationSettingsDialog.isShowing()) {
			this.locationSettingsDialog.dismiss();
		}
		
		PingService pingSvc = Macros.FS_PING_SERVICE();
		// Paired with the attach in onResume.
		if (pingSvc != null)
			pingSvc.detach(this);
	}

	/**
	 * For state 1, a pause longer than ten minutes marks a request for the next resume; otherwise,
	 * while this activity is paused, a request starts now and its result is held by
	 * locationChanged. State 2 cancels outstanding requests.
	 */
	public void onStateChange(int appState) {
		if (appState == 1) {
			if (Macros.FS_APPLICATION().getPauseDuration() > TEN_MINUTES)
				this.shouldRequestLocation = true;
			
			if (!this.shouldRequestLocation && this.paused) {
				OriginalLocationController lc = Macros.FS_LOCATION_SERVICE();
				if (lc != null)
					lc.requestLocationUpdate(this, LOCATION_UPDATE_TIMEOUT);
			}
			
		}
		else if (appState == 2) {
			OriginalLocationController lc = Macros.FS_LOCATION_SERVICE();
			if (lc != null)
				lc.cancelLocationUpdate(this);
		}
	}
		
	/**
	 * Landscape hides the action bar unless searching, hides the location and filter bars and
	 * removes map padding; portrait shows the bars, pads the map by the filter divider height in
	 * map mode, or shows the location bar in stream mode.
	 */
	void configureUI() {
		final boolean land = (this.currentOrientation == Configuration.ORIENTATION_LANDSCAPE);
		
		if (land) {
			if (!this.inSearchMode) {
				ActionBar ab = getSupportActionBar();
				ab.hide();
			}
			hideLocationBar(true);
			this.hideFilterBar();
			
			if (viewMode == MODE_MAP) {
				ViewGroup vg = (ViewGroup) this.mapFrag.getView();
				vg.setPadding(0, 0, 0, 0);
			}
		}
		else {
			ActionBar ab = getSupportActionBar();
			ab.show();
			this.showFilterBar();

			if (viewMode == MODE_MAP) {
				int padTop = this.getResources().getDimensionPixelOffset(R.dimen.filterbar_divider_height_v2);
				ViewGroup vg = (ViewGroup) this.mapFrag.getView();
				vg.setPadding(0, padTop, 0, 0);
			}
			else {
				showLocationBar();
				
				// workarounds
				if (ldpi) {
					// On low-density screens the location bar is shown and then hidden after
					// HIDE_LOCATION_BAR_DELAY.
					hideLocationBar(false);
				}
			}
		}
	}
	
    /**
     * The stream fragment, then the map fragment, get the first chance at each key; only unhandled
     * keys reach the switch below.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean handled = false; 
    	
    	if (this.streamFrag != null) {
    		handled = this.streamFrag.onKeyDown(keyCode, event);
    	}
    	
    	if (handled)
    		return handled;
    	
    	if (this.mapFrag != null) {
    		handled = this.mapFrag.onKeyDown(keyCode, event);
    	}
    	
    	if (handled)
    		return handled;

		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// While searching in landscape the search key toggles the action bar instead of
			// reopening search.
			if (this.inSearchMode) {
				if (this.currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					final ActionBar ab = getSupportActionBar();
					if (ab.isShowing()) {
						ab.hide();
					}
					else {
						ab.show();
					}
				}
			}
			else
				this.showSearchBar();
			handled = true;
			break;
            
		case KeyEvent.KEYCODE_BACK:
           	// With fragment back stack entries, back is left to the base class; otherwise it
           	// returns to the dashboard.
           	if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
           		handled = super.onKeyDown(keyCode, event);
           	}
           	else {
           		Intent intent = new Intent(this, DashboardActivity.class);
              	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
              	startActivity(intent);
            	finish();
            	handled = true;
           	}
           	break;

     	default:
     		handled = super.onKeyDown(keyCode, event);
		}

        return handled;
    }
    
	void showFilterBar() {
		this.show(findViewById(R.id.filter_bg));
		this.show(findViewById(R.id.filter_indicator));
		this.show(this.filterModes);
	}
	
	void hideFilterBar() {
		this.hide(findViewById(R.id.filter_bg));
		this.hide(findViewById(R.id.filter_indicator));
		this.hide(this.filterModes);
	}
	
	void show(View v) {
		this.fade(v, View.VISIBLE, 0, 1);
	}
	
	void hide(View v) {
		this.fade(v, View.GONE, 1, 0);
	}

	/**
	 * Runs a 500 ms alpha animation and sets the final visibility at once; null views and a
	 * finishing activity are ignored.
	 */
	void fade(View v, int visibility, float startAlpha, float endAlpha) {
		
		if (v != null && !this.isFinishing()) {
			AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
			anim.setDuration(500);
			v.startAnimation(anim);
			v.setVisibility(visibility);
		}
	}

	// Loc update stuff ======================================
	
	public void onLocationChanged(Location location) {
		this.locationChanged(location, true);
	}

	/**
	 * A non-null address fills the template; null builds italic unknown-address text followed by
	 * the current coordinates at 85% size. Example: 37.7749, -122.4194 appends " (37.77490,
	 * -122.41940)", using Locale.US so the decimal separator is always a dot.
	 */
	public void onAddressChanged(CharSequence _address) {
		if (_address != null) {
			this.address = TextUtils.expandTemplate(addressTemplate, _address);
			handler.sendEmptyMessage(UPDATE_LOCATION);
		}
		else {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			String unknown = this.getString(R.string.geocode_unknown_address);
			sb.append(unknown);
			sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, unknown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			Location currentLocation = Macros.FS_CURRENT_LOCATION();
			if (currentLocation != null) {
				int start = sb.length();
				String coords = String.format(Locale.US, " (%3.5f, %3.5f)", currentLocation.getLatitude(), currentLocation.getLongitude());
				sb.append(coords);
				sb.setSpan(new RelativeSizeSpan(0.85f), start, start + coords.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			this.address = sb;
			handler.sendEmptyMessage(UPDATE_LOCATION);
		}
	}

	/**
	 * Unregisters from updates first, so each request yields one reading. While paused with
	 * canDefer, only the latest location is kept for onResume; otherwise progress is hidden, the
	 * map is moved and both fragments reload before the label is updated.
	 */
	public void locationChanged(Location location, boolean canDefer) {
		Log.d(TAG, "locationChanged(" + location + ")");
		
		OriginalLocationController lc = Macros.FS_LOCATION_SERVICE();
		if (lc != null)
			lc.unregisterForLocationUpdates();
		
		if (canDefer && this.paused) {
			
			// NOTE:
			// if the user has backgrounded us, keep the location
			// and apply it when onResume() is called
			Log.d(TAG, "\tNOT ON TOP OF STACK! Deferring location change");
			this.pendingLocationChange = location;
		}
		else {
			this.hideLocateProgress();
			
			if (this.mapFrag != null) {
				this.mapFrag.onLocationChanged(location);
			}
			
			this.handleRefresh();
			
			// A manual location with an address uses it directly and returns, so no reverse
			// geocoding is started for it.
			if (location instanceof ManualLocation) {
				ManualLocation manual = (ManualLocation)location;
				String addr = manual.getAddress();
				if (!TextUtils.isEmpty(addr)) {
					this.address = TextUtils.expandTemplate(addressTemplate, addr);
					handler.sendEmptyMessage(UPDATE_LOCATION);
					return;
				}
			}
			// Coordinates are shown until reverse geocoding calls onAddressChanged; example:
			// 48.8566, 2.3522 shows "(48.85660, 2.35220)".
			this.address = String.format(Locale.US, "(%3.5f, %3.5f)", location.getLatitude(), location.getLongitude());
			handler.sendEmptyMessage(UPDATE_LOCATION);

			// TODO:
			// this will happen more than once when it's a refresh, as locationChanged()
			// isn't just about address changes.  do we care?
			Macros.FS_LOCATION_SERVICE().reverseGeocode(location, this);
		}
		
	} 

	public void handleRefresh() {
		
		// NOTE:
		// in lieu of a location change, update the stream in case of content changes
		// (including who-you-follow, etc)
		this.onFilterChanged();
	}
	
	/**
	 * Maps the selected tab through BUTTON_ID_TO_FILTER and ignores unknown ids and reselection of
	 * the current filter; updateFilterTabs runs either way.
	 */
	ScrollingFilterView.OnItemSelectedListener filterGroupSelect = new ScrollingFilterView.OnItemSelectedListener() {
		
		public void onNothingSelected(ScrollingFilterView parent) {
			
		}
		public void onItemSelected(ScrollingFilterView parent, View selectedView, int position, long selectedId) {
			if (selectedView != null) {
				int newMode = BUTTON_ID_TO_FILTER((int)selectedId);
				if (newMode != -1 && newMode != currentSelectedFilter) {
					// nearest, latest and best are sorts; the rest are result filters
					if (newMode == 1 || newMode == 2 || newMode == 3) {
						Filter.setFilterSort(newMode);
						currentSelectedFilter = newMode;
						Filter.setFilterResults(101);
					}
					else {
						Filter.setFilterResults(newMode);
						if (Filter.areaIsWithinMap())
							Filter.setBest();
						else
							Filter.setNearest();
						currentSelectedFilter = newMode;
					}
					// Fragments reload only when the change is not UI-only and a location is
					// known; the flag is consumed here.
					if (!ignoreFilterChange && Macros.FS_CURRENT_LOCATION() != null) {
						// A map the user has moved switches the area to within-map before
						// reloading, so results match what is visible.
						if (mapFrag != null && mapFrag.userHasChangedMap()) {
							mapFrag.setWithinMap();
							if (locationLabelAnimation != null) {
								locationLabelAnimation.setText(addressWithinMap);
							}
						}
						onFilterChanged();
						if (streamFrag != null)
							streamFrag.pushMetricsContext(Metrics.Explore.changed_filter);
					}
					ignoreFilterChange = false;
				}
				updateFilterTabs(selectedView);
			}
		}
	};
	
	/**
	 * Reselecting a tab fires no selection change, so a tap on the current filter reloads
	 * explicitly.
	 */
	ScrollingFilterView.OnItemClickListener filterGroupClick = new ScrollingFilterView.OnItemClickListener() {

		public void onItemClick(ScrollingFilterView parent, View view, int position, long id) {
			if (view != null) {
				// tapping the already selected filter refreshes it
				if (currentSelectedFilter == BUTTON_ID_TO_FILTER((int)id)) {
					handleRefresh();
				}
			}
		}
	};
	
	/**
	 * Sort best, area anywhere and results 101 give the default Best view; the tab update is
	 * UI-only.
	 */
	void resetFilterSort() {
		
		// reset filter AND sort here
		Filter.setBest();
		currentSelectedFilter = 3;
		Filter.setAnywhere();
		Filter.setFilterResults(101);

		if (filterModes != null) {
			updateFilter(true);
		}
	}
	
	void onFilterChanged() {
		// NOTE:
		// *don't* reset filters here, these calls represent a filter
		// change and so are already validated
		if (streamFrag != null) {
			streamFrag.onFilterChanged();
		}
		if (mapFrag != null) {
			mapFrag.onFilterChanged();
		}
	}
	
	/**
	 * The flag is reset after selecting because the listener consumes it only when the filter
	 * actually changes; otherwise a stale flag would swallow the next real change.
	 */
	void updateFilter(boolean uiOnly) {

		if (uiOnly)
			ignoreFilterChange = true;
		
		selectFilter(currentSelectedFilter); // updates UI
		
		ignoreFilterChange = false;
	}

	void selectFilter(int filter) {
		if (filterModes != null)
			filterModes.setSelectedItem(FILTER_TO_ITEM_INDEX(filter));
	}

	/**
	 * Filters without a tab (index -1) are ignored entirely, leaving currentSelectedFilter
	 * unchanged.
	 */
	void selectFilter(int filter, boolean uiOnly) {
		if (filterModes != null) {
			int index = FILTER_TO_ITEM_INDEX(filter);
			if (index >= 0) {
				if (uiOnly)
					ignoreFilterChange = true;
				currentSelectedFilter = filter;
				filterModes.setSelectedItem(index);
				ignoreFilterChange = false;
			}
		}
	}
	
	int currentSelectedFilter;
	boolean ignoreFilterChange = false;
	
	public int getCurrentFilter() {
		return currentSelectedFilter;
	}
	
	/**
	 * Inverse of FILTER_TO_BUTTON_ID; -1 for any other id, which the selection listener ignores.
	 */
	int BUTTON_ID_TO_FILTER(int buttonId) {
		
		switch (buttonId) {
		case R.id.filter_deals:
			return 105;
		case R.id.filter_best:
			return 3;
		case R.id.filter_nearest:
			return 1;
		case R.id.filter_latest:
			return 2;
		case R.id.filter_following:
			return 103;
		case R.id.filter_me:
			return 106;
		default:
			return -1;
		}
	}

	int FILTER_TO_BUTTON_ID(int filter) {
		
		switch (filter) {
		case 1:
			return R.id.filter_nearest;
		case 2:
			return R.id.filter_latest;
		case 3:
			return R.id.filter_best;
		case 103:
			return R.id.filter_following;
		case 105:
			return R.id.filter_deals;
		case 106:
			return R.id.filter_me;
		default:
			return -1;
		}
	}

	/**
	 * Requires filterModes to be non-null. Example: filter 3 maps to R.id.filter_best and returns
	 * that tab's position; -1 when no tab has the id.
	 */
	int FILTER_TO_ITEM_INDEX(int filter) {
		int id = FILTER_TO_BUTTON_ID(filter);
		
		for (int i = filterModes.getItemCount() - 1; i >= 0; i--) {
			View v = filterModes.getItemViewAt(i);
			if (v.getId() == id)
				return i;
		}
		return -1;
	}
	
	/**
	 * Checks only the selected tab and gives checked tabs a dark shadow and the rest a light one.
	 */
	void updateFilterTabs(View selectedView) {
		
		for (int i = filterModes.getItemCount(); i >= 0; i--) {
			CheckedTextView v = (CheckedTextView) filterModes.getItemViewAt(i);
			if (v != null) {
				if (v == selectedView) {
					v.setChecked(true);
				}
				else {
					v.setChecked(false);
				}
				v.setShadowLayer(0.1f, 0, 1, v.isChecked() ? 0x40000000 : 0x40FFFFFF);
			}
		}
	}
	
	/**
	 * Created lazily and cached, so repeated failures show the same dialog instance that onPause
	 * dismisses.
	 */
	Dialog locationSettingsDialog() {
		if (this.locationSettingsDialog != null) {
			return this.locationSettingsDialog;
		}

		this.locationSettingsDialog = Macros.FS_APPLICATION().locationController.locationSettingsDialog(this);
		return this.locationSettingsDialog;
	}
	
	void showKeyboard(View v) {
		
		v.setFocusable(true);
		v.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}
	
	void hideKeyboard() {
		
		// Falls back to the decor view when nothing has focus, since hiding the keyboard needs
		// some window token.
		View v = getCurrentFocus();
		if (v == null)
			v = getWindow().getDecorView();
		if (v != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	public boolean handleMessage(Message msg) {
	
		switch (msg.what) {
			case UPDATE_LOCATION:
				// Queued duplicates are dropped; because the address is read now, several updates
				// in one pass show only the latest.
				handler.removeMessages(UPDATE_LOCATION);
				if (this.locationLabelAnimation != null)
					this.locationLabelAnimation.setText(this.address);
				break;
			case HIDE_SEARCH_BAR:
				if (!this.isFinishing())
					this.hideSearchBar();
				break;
			case SHOW_LOCATION_BAR:
				handler.removeMessages(SHOW_LOCATION_BAR);
				if (!this.isFinishing() && this.locationBar != null)
					ViewUtilities.fade(this.locationBar, View.VISIBLE, 0.0f, 1.0f, MODE_ANIMATION_DURATION);
				break;
			case HIDE_LOCATION_BAR:
				handler.removeMessages(HIDE_LOCATION_BAR);
				// The hide runs only while the bar is shown, so a hidden bar is not animated
				// again.
				if (!this.isFinishing() && this.locationBar != null && this.locationBar.isShown())
					ViewUtilities.hide(this.locationBar, MODE_ANIMATION_DURATION);
				break;
			case SHOW_RATING_DIALOG:
				this.checkShowRatingDialog();
				break;
		}
		// Returning false lets Handler.handleMessage run as well, which does nothing for a plain
		// Handler.
		return false;
	}
	
	/**
	 * An empty or absent extra is normalised to null.
	 */
	public String getSearchPlaceName() {
		String placeName = this.getIntent().getStringExtra(SEARCH_PLACE_NAME);
		if (TextUtils.isEmpty(placeName))
			placeName = null;
		return placeName;
	}

	/**
	 * A user-moved map switches to within-map first; the stream runs the search, and the map
	 * reloads and zooms out to include the results.
	 */
	public void doSearch(String searchTerm, int searchPlaceId) {
		
		if (this.mapFrag != null && this.mapFrag.userHasChangedMap()) {
			this.mapFrag.setWithinMap();
			if (this.locationLabelAnimation != null) {
				this.locationLabelAnimation.setText(this.addressWithinMap);
			}
		}
		
		if (this.streamFrag != null) {
			this.streamFrag.doSearch(searchTerm, searchPlaceId);
		}
		
		if (this.mapFrag != null) {
			this.mapFrag.onFilterChanged();
			this.mapFrag.setZoomOutInclude(true);
		}
	}
	
	/**
	 * Prefills the text search, or else the place name for a place search, shows the custom view
	 * in the action bar and hides the search and spot items.
	 */
	void showSearchBar() {
		
		this.inSearchMode = true;

		if (!TextUtils.isEmpty(this.currentSearch)) {
			this.searchView.setText(this.currentSearch);
		}
		else if (this.currentSearchPlaceId != -1) {
			String placeName = this.getSearchPlaceName();
			if (!TextUtils.isEmpty(placeName))
				this.searchView.setText(placeName);
		}
		
		ActionBar ab = this.getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		if (!ab.isShowing()) {
			ab.show();
		}
		this.searchView.showKeyboard();

		if (this.menu != null) {
			MenuItem item = menu.findItem(R.id.menu_search);
			if (item != null)
				item.setVisible(false);
			item = menu.findItem(R.id.menu_spot);
			if (item != null)
				item.setVisible(false);
		}
		
	}
	
	/**
	 * Restores logo and home display and the search and spot items; onClose reaches it through
	 * HIDE_SEARCH_BAR.
	 */
	void hideSearchBar() {
		
		this.searchView.hideKeyboard();
		
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);

		if (this.menu != null) {
			MenuItem item = this.menu.findItem(R.id.menu_search);
			if (item != null)
				item.setVisible(true);
			item = this.menu.findItem(R.id.menu_spot);
			if (item != null)
				item.setVisible(true);
		}
	}
	
	void updateSearchChrome(String searchTerm, int searchPlaceId) {
		// Only landscape changes the chrome: a showing action bar is hidden.
		if (this.currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			ActionBar ab = this.getSupportActionBar();
			if (ab.isShowing()) {
				ab.hide();
			}
		}
	}

	public boolean onQueryTextChange(String newText) {
		// we don't do hints in the new search
		return false;
	}

	public boolean onQueryTextSubmit(String query) {
		
		// Empty text closes search; text equal to currentSearch is ignored but still consumed.
		if (!TextUtils.isEmpty(query)) {
			
			if (!query.equals(this.currentSearch)) {

				// Example: place id 42 with name "Cafe" and query "Cafe" reruns the place search
				// without touching currentSearch; any other text becomes a text search and clears
				// the place id.
				if (this.currentSearchPlaceId != -1) {

					String placeName = this.getSearchPlaceName();
					if (query.equals(placeName)) {

						// NOTE:
						// user is doing a place search
						this.doSearch(null, this.currentSearchPlaceId);
						searchView.hideKeyboard();
	
						this.inSearchMode = true;
						return true;
					}
				}

				this.doSearch(query, -1);
				this.currentSearch = query;
				this.currentSearchPlaceId = -1;
				searchView.hideKeyboard();
	
				this.inSearchMode = true;
			}
		}
		else {
			this.onClose();
		}
		return true;
	}

	public boolean onClose() {
		
		// The stream's search is cleared only if a text or place search was active.
		if (this.streamFrag != null && (!TextUtils.isEmpty(this.currentSearch) || this.currentSearchPlaceId != -1)) {
			this.streamFrag.clearSearch();
		}
		
		// The bar is hidden through the handler, after this callback returns.
		handler.sendEmptyMessage(HIDE_SEARCH_BAR);
		if (this.currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			ActionBar ab = getSupportActionBar();
			ab.hide();
		}
		this.searchView.clear();
		this.inSearchMode = false;
		this.currentSearch = null;
		this.currentSearchPlaceId = -1;
		// Removing the extras keeps the next onResume from reapplying the closed search.
		Intent i = this.getIntent();
		if (i.hasExtra(SEARCH_TERM))
			i.removeExtra(SEARCH_TERM);
		if (i.hasExtra(SEARCH_PLACE_ID))
			i.removeExtra(SEARCH_PLACE_ID);
		return true;
	}

	/*
	 * 	Stream/Map View Toggling
	 */

	// Animation

	Animator.AnimatorListener toggleListener = new Animator.AnimatorListener() {

		// Map mode shows the map before the slide so it is visible behind the moving stream;
		// stream mode re-adds the stream view at its saved index before it slides back.
		public void onAnimationStart(Animator animation) {
			if (viewMode == MODE_MAP) {
				BrowseActivity.this.getSupportFragmentManager().beginTransaction()
					.show(BrowseActivity.this.mapFrag)
					.commit();
				mapFrag.setUserVisibleHint(true);
			}
			else {
				View v = streamFrag.getView();
				contentView.addView(v, streamViewIndex); // bring back onscreen
			}
		}

		// Once the stream has slid away it is removed so it cannot take touches over the map;
		// after sliding back, the map fragment is hidden.
		public void onAnimationEnd(Animator animation) {
			if (viewMode == MODE_MAP) {
				View v = streamFrag.getView();
				contentView.removeView(v); // hide from touch
			}
			else {
				BrowseActivity.this.getSupportFragmentManager()
				.beginTransaction()
				.hide(mapFrag)
				.commit();
				mapFrag.setUserVisibleHint(false);
			}
		}
		
		public void onAnimationRepeat(Animator animation) {}

		public void onAnimationCancel(Animator animation) {}
	};

	/**
	 * The bar handling below sees the old viewMode: leaving the stream resets map counters and
	 * hides the location bar, returning to it shows the bar.
	 */
	private void toggleView() {
		if (this.viewMode == MODE_MAP) {
			showStream();
		}
		else {
			showMap();
		}
		
		if (viewMode == MODE_MAP) {
			showLocationBar();

			// workarounds
			if (ldpi) {
				hideLocationBar(false);
			}
		}
		else {
			if (this.mapFrag != null) {
				mapFrag.resetCounters();
			}
			hideLocationBar(true);
		}
	}

	/**
	 * The map gets the stream's current data before the stream slides right by its own width;
	 * requires streamFrag.
	 */
	private void showMap() {

		if (mapFrag != null) {
			mapFrag.plotSightings(streamFrag.data);
		}

		View v = streamFrag.getView();
		ViewPropertyAnimator.animate(v)
			.setDuration(MODE_ANIMATION_DURATION)
			.translationXBy(v.getWidth())
			.setListener(toggleListener);

		Metrics.log("explore_map", metricsFilterString(), Metrics.Explore.viewed.name(), null);
	}

	/**
	 * Sliding by minus the width undoes showMap's offset, since both use relative translation.
	 */
	private void showStream() {
		View v = streamFrag.getView();
		ViewPropertyAnimator.animate(v)
			.setDuration(MODE_ANIMATION_DURATION)
			.translationXBy(-v.getWidth())
			.setListener(toggleListener);
	}
	
	public boolean isShowingMap() {
		return (this.viewMode == MODE_MAP);
	}
	
	void resetZoom() {
		if (this.mapFrag != null) {
			this.mapFrag.resetZoom(false);
		}
	}
	
	String getMapBoundsNE() {
		return this.mapFrag != null ? this.mapFrag.getMapNE() : null;
	}
	
	String getMapBoundsSW() {
		return this.mapFrag != null ? this.mapFrag.getMapSW() : null;
	}
	
	/**
	 * Each plot schedules the rating check 10 ms later, whether or not the map is showing.
	 */
	void plotSightingsOnMap(List<Sighting> sightings) {
		
		if (this.mapFrag != null && this.viewMode == MODE_MAP) {
			this.mapFrag.plotSightings(sightings);
		}
		
		// show rating dialog after next view load
		this.handler.sendEmptyMessageDelayed(SHOW_RATING_DIALOG, 10);
	}

	/**
	 * Deals go to the stream fragment. Other sightings open the detail screen; if a visible stream
	 * row shows the same id, its bitmap is cached and photo_cached tells the detail screen to use
	 * it. Always returns true.
	 */
	public boolean calloutClickedForSighting(Sighting sighting) {
		if (sighting != null) {
			if (sighting instanceof Deal) {
				if (this.streamFrag != null) {
					this.streamFrag.onDealTapped((Deal)sighting);
				}
			}
			else {
				
				Intent intent = new Intent(this, DetailActivity.class);
	    		intent.putExtra("sighting", sighting);
	    		
	    		// find a view that contains the requested sighting in the stream
	    		// cache its photo in a temporary slot
	    		StreamView stream = this.streamFrag.streamView;
	    		if (stream != null) {
	    			
	    			int count = stream.getChildCount();
	    			for (int i = 0; i < count; i++) {
	    				View v = stream.getChildAt(i);
	    				if (v instanceof SightingView) {
	    					SightingView sv = (SightingView)v;
	    					if (sv.getData() != null && sv.getSighting().id == sighting.id) {
	    						Macros.FS_APPLICATION().cacheObject(sv.getPhotoBitmap(), 10000L);
	    						intent.putExtra("photo_cached", true);
	    						break;
	    					}
	    				}
	    			}
	    		}
	    		
	    		this.startActivity(intent);
	
	    		Metrics.log("explore_map", this.metricsFilterString(),
	    				Metrics.Explore.discovered.name(), Metrics.Explore.tapped_sighting.name(),
						"distance", sighting.distance,
						"how_many_loveds", sighting.ribbonsCount,
						"how_many_great_shots", (sighting.currentReview != null ? sighting.currentReview.greatShotsCount : 0),
						"guide_badge", (sighting.guides != null ? (sighting.guides.size() > 0) : false),
						"page_number", (this.streamFrag != null ? this.streamFrag.currentPage : 0)
					);
			}
		}
		return true;
	}

	public boolean calloutClickedForPlace(Place place, Sighting sighting) {
		if (place != null) {
			this.streamFrag.showPlaceActivity(place, sighting);
		}
		return true;
	}

	/**
	 * Keeps the tab in step with the sort held in Filter without reloading the fragments.
	 */
	public void updatedSortFilter() {
		int newFilter = Filter.filterSort();
		if (this.currentSelectedFilter != newFilter) {
			this.currentSelectedFilter = newFilter;
			this.updateFilter(true);
		}
	}

	/**
	 * Only acts in map mode: spinner on, stream loads the given bounds and page, label shows the
	 * within-map text and the map reloads.
	 */
	public void loadSightingsAtCoordinate(Location location, String mapBoundsNE, String mapBoundsSW, int page) {
		
		if (this.viewMode == MODE_MAP) {
			this.setActionBarProgress(Boolean.TRUE);
			this.streamFrag.loadSightingsAtCoordinate(location, mapBoundsNE, mapBoundsSW, page);
			if (this.locationLabelAnimation != null)
				this.locationLabelAnimation.setText(this.addressWithinMap);
			
			if (this.mapFrag != null) {
				this.mapFrag.onFilterChanged();
			}
			
			if (this.streamFrag != null) {
				this.streamFrag.pushMetricsContext(Metrics.Explore.scanned_map_area);
			}
		}
		
	}
	
	TextChangeAnimation.AnimationListener locationChangeAnimListener = new TextChangeAnimation.AnimationListener() {

		public void onAnimationStart(Animation animation) {

			// In stream mode and portrait the location bar is shown when the label text starts
			// changing.
			if (!BrowseActivity.this.isFinishing()) {
				BrowseActivity.this.locationLabel.setShadowLayer(0, 0, 1, 0x00FFFFFF);
				if (BrowseActivity.this.viewMode == MODE_STREAM && BrowseActivity.this.currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
					BrowseActivity.this.showLocationBar();
				}
			}
		}

		public void onAnimationEnd(Animation animation) {

			if (!BrowseActivity.this.isFinishing()) {
				BrowseActivity.this.locationLabel.setShadowLayer(0.1f, 0, 1, 0x00FFFFFF);
			
				// workarounds
				if (BrowseActivity.this.ldpi) {
					hideLocationBar(false);
				}
			}
		}
		
		public void onAnimationRepeat(Animation animation) {}

		public void onTextChanged(Animation animation) {}
	};

	void showLocationBar() {
		
		if (!this.isFinishing()) {
			// Skips when the bar is shown or a show is already queued, so repeated calls post at
			// most one message.
			if (this.locationBar != null && !this.locationBar.isShown() && !handler.hasMessages(SHOW_LOCATION_BAR)) {
				handler.sendEmptyMessage(SHOW_LOCATION_BAR);
			}
		}
	}
	
	void hideLocationBar(boolean immediately) {
		
		if (!this.isFinishing()) {
			if (this.locationBar != null) {
				// Any earlier hide is cancelled first; example: a delayed hide queued 1000 ms ago
				// is replaced by a new one due in 1500 ms.
				handler.removeMessages(HIDE_LOCATION_BAR);
				if (immediately)
					handler.sendEmptyMessage(HIDE_LOCATION_BAR);
				else
					handler.sendEmptyMessageDelayed(HIDE_LOCATION_BAR, HIDE_LOCATION_BAR_DELAY);
			}
		}
	}

    public void setLocationOverride(ManualLocation loc) {
		// Filters are reset before the location is applied, so the reload uses the default Best
		// view.
		this.resetFilterSort();
		this.locationChanged(loc, true);
		if (this.streamFrag != null)
			this.streamFrag.pushMetricsContext(Metrics.Explore.set_location);
    }
    
	public void onSetLocation(View v) {
		// The result is handled under 257 in onActivityResult.
		startActivityForResult(new Intent(this, SetLocationActivity.class), LocationConstants.SET_LOCATION);
	}
    
    public void clearLocationOverride() {
    	OriginalLocationController lc = Macros.FS_LOCATION_SERVICE();
    	if (lc != null) {
    		// Clearing the cached location as well as the override makes the next request fetch a
    		// new location.
    		lc.clearLocationOverride();
    		lc.clearCurrentLocation();
    	}
    }
    
	public void onResetLocation(View v) {
		this.onResetLocation();
		if (this.streamFrag != null) {
			this.streamFrag.pushMetricsContext(Metrics.Explore.updated_location);
		}
	}
	
    /**
     * Without providers only the settings dialog appears and the override is kept.
     */
    public void onResetLocation() {
    	if (!OriginalLocationController.locationProvidersEnabled()) {
    		locationSettingsDialog().show();
		} else {
			clearLocationOverride();
			refreshLocation(); 
		}
    }

	public void checkShowRatingDialog()
	{
		// Nothing is shown while finishing or paused.
		if (this.isFinishing() || this.paused)
			return;
		
        if (this.supportsGooglePlus && RatingDialogFragment.shouldShow())
        {
    		FragmentManager mgr = this.getSupportFragmentManager();
    		FragmentTransaction trans = mgr.beginTransaction();
    		// Any earlier tagged dialog is removed in the same transaction, so at most one rating
    		// dialog exists.
    		Fragment prev = mgr.findFragmentByTag("rating-dialog");
    		
    		if (prev != null)
    			trans.remove(prev);
    		
    		RatingDialogFragment dialog = new RatingDialogFragment();
    		dialog.show(trans, "rating-dialog");
        }
	}
    
	boolean isPaused() { return paused; }
	
	/**
	 * Returns null while finishing or paused and for filters with no name, including the results
	 * value 101.
	 */
	String metricsFilterString()
	{
		if (this.isFinishing() || this.paused)
			return null;
		
		switch (this.getCurrentFilter())
		{
			case 1:
				return "nearby";

			case 2:
				return "latest";

			case 3:
				return "best";
				
			case 102:
				return "wanted";
				
			case 103:
				return "following";
				
			case 104:
				return "guides";
				
			case 105:
				return "specials";
				
			case 106:
				return "me";
				
			default:
				return null;
		}
	}
}
