/*
 * Lets the user pick a location by typing a search or tapping one of the recent searches, geocodes
 * it, and returns the result to the hosting activity. A search from the text field or a row tap
 * goes through doSearch to Google.geocode, and the answer comes back through onGeocodeSuccess or
 * onGeocodeFailure. A successful first result becomes a ManualLocation, which is set as the
 * location override and kept in currentLocation. The search term moves to the front of the stored
 * recents list, and the activity is then finished with the location, either at once or after a
 * delayed message. A Handler drives row removal, row re-insertion and the delayed finish, while
 * ignoreTaps blocks taps while a search or row shuffle is running.
 */
package com.renbezo.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.R;
import com.renbezo.location.ManualLocation;
import com.renbezo.location.OriginalLocationController;
import com.renbezo.metrics.Metrics;
import com.renbezo.net.Google;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.util.Flurry;
import com.renbezo.util.Macros;
import com.renbezo.util.ProgressUtilities;
import com.renbezo.util.ViewUtilities;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetLocationFragment extends SherlockFragment implements OnEditorActionListener, Google.Listener, OnClickListener, Handler.Callback {
	
	/**
	 * Intent extra key under which finish hands back the chosen ManualLocation.
	 */
	public static final String EXTRA_LOCATION = "location";
	/**
	 * Boolean Intent extra set by finish(true) when the reset menu item is chosen; it takes
	 * priority over any found location.
	 */
	public static final String RESET_LOCATION = "reset-location";
	
	/**
	 * Separator placed between entries when the recents list is stored as one string; split on
	 * load by the same value.
	 */
	static final String DELIM = "&#x0007;";
	static final String TAG = "SetLoc";
	
	/**
	 * Message codes are separate single bits: REMOVE_ROW is 0x2000, ADD_ROW 0x4000 and
	 * DELAYED_FINISH 0x8000. removeRow adds a row index to REMOVE_ROW, so row 3 becomes 0x2003,
	 * and handleMessage clears that bit to get 3 back.
	 */
	static final int MESSAGE_BASE = 0x1000;
	static final int REMOVE_ROW = (MESSAGE_BASE << 1);
	static final int ADD_ROW = (MESSAGE_BASE << 2);
	static final int DELAYED_FINISH = (MESSAGE_BASE << 3);
	
	/**
	 * Milliseconds after a row tap before DELAYED_FINISH fires, giving the geocode request that
	 * long to fill currentLocation.
	 */
	static final int MIN_REQUEST_DURATION = 600;
	static final int ROW_ANIM_DURATION = 300;
	
	static final int MAX_RECENT_SEARCHES = 8;
	static final int MAX_SEARCH_TERM_LENGTH = 128;
	
	/**
	 * Picks the Holo-themed inflater in onCreateView on API 11 and above.
	 */
	static boolean SUPPORTS_HONEYCOMB = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB); // 11

	/**
	 * Messages sent here are dispatched to this fragment's handleMessage.
	 */
	Handler handler = new Handler(this);
	
	/**
	 * Last query sent to geocode, after truncation; it is what gets stored in the recents list on
	 * success.
	 */
	String currentSearchTerm = null;
	/**
	 * Cleared at the start of each search and set only on a usable geocode result, so finish
	 * returns a cancel while it is null.
	 */
	ManualLocation currentLocation = null;
	
	// UI
	LinearLayout buttonTable; // contains buttons
	EditText searchField;

	// network
	AsyncHttpRequest apiRequest;
	
	// storage
	List<String> recentSearches; 

	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		
		Metrics.log(
			"explore_set_location",
			null,
			Metrics.Explore.viewed.name(),
			null
		);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content;
		if(SUPPORTS_HONEYCOMB) {
			// theme the layout!
			ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
			LayoutInflater hcInflater = inflater.cloneInContext(ctw);
			content = hcInflater.inflate(R.layout.set_location, container, false);
		} else {
			content = inflater.inflate(R.layout.set_location, container, false);
		}
		return content;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// Loaded here and not in onCreate, since it reads resources; the null check keeps the list
		// when the view is rebuilt for the same instance.
		if(recentSearches == null) {
			// activity context not guaranteed at onCreate
			loadRecentSearches();
		}
		
		// load up searches
		final View parent = getView();
		
		searchField = (EditText)parent.findViewById(R.id.location_field); 
		searchField.setOnEditorActionListener(this);
		
		buttonTable = (LinearLayout)parent.findViewById(R.id.table_buttons);
		// Rows are appended in list order, so the most recent search is on top.
		populateTable(buttonTable, recentSearches);

		ScrollView sv = (ScrollView)parent.findViewById(R.id.scrollView);
		// Touching the scroll list dismisses the keyboard and pulls focus off the search field;
		// returning false lets the scroll still handle the touch.
		sv.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if(searchField != null && searchField.hasFocus()) {
					hideKeyboard();
					parent.requestFocus();
				}
				return false;
			}
		});
		
	}
	
	public void onResume() {
		super.onResume();
		
		// The orientation is recorded here so onConfigurationChanged can compare against it and
		// only relayout on a real change.
		currentOrientation = getResources().getConfiguration().orientation;
		isLandscape = (currentOrientation == Configuration.ORIENTATION_LANDSCAPE);
		if(isLandscape) {
			configureLandscape();
		} else {
			configurePortrait();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancels an in-flight geocode so its callback does not run against a destroyed fragment.
		if(apiRequest != null) {
			apiRequest.cancel(true);
		}
		apiRequest = null;
	}
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.set_location, menu);
		BaseActivity.convertMenuWithSelectableState(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		// Reset finishes with RESET_LOCATION, whatever search is pending.
		if(R.id.menu_reset_location == id) {
			finish(true);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Only open and close transitions animate: open slides up in, close slides down out,
		// anything else gets the default (null).
		return ((transit & FragmentTransaction.TRANSIT_FRAGMENT_OPEN) != 0) ?
			AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in) :
			((transit & FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) != 0) ?
				AnimationUtils.loadAnimation(getActivity(), R.anim.push_down_out) :
				null;
	}

	// #################################################################
	// # Configuration
	
	int currentOrientation;
	boolean isLandscape = false;
	
	public void onConfigurationChanged(Configuration newConfig) {
		int oldOrientation = currentOrientation;
		currentOrientation = newConfig.orientation;
		if(newConfig.orientation != oldOrientation) {
			isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
			if(isLandscape) {
				configureLandscape();
			} else {
				configurePortrait();
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Lays the two panes side by side at half width each, with the separator turned into a blank
	 * 20dp by 10dp gap. At density 1.5, TEN_DP is 15px, so padding is 15px on every side and the
	 * gap is 30px by 15px.
	 */
	void configureLandscape() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		LinearLayout topLevel = (LinearLayout)getView().findViewById(R.id.top_level);
		View v;
		
		int TEN_DP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, dm);
		topLevel.setOrientation(LinearLayout.HORIZONTAL);
		topLevel.setPadding(TEN_DP, TEN_DP, TEN_DP, TEN_DP);

		v = topLevel.findViewById(R.id.separator);
		v.setBackgroundResource(0);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)v.getLayoutParams();
		llp.width = TEN_DP * 2;
		llp.height = TEN_DP;
		
		ViewGroup topLeft = (ViewGroup)topLevel.findViewById(R.id.topleft_group);
		View bottomRight = topLevel.findViewById(R.id.scrollView);
		
		llp = (LinearLayout.LayoutParams)topLeft.getLayoutParams();
		llp.width = 0; 
		llp.height = LinearLayout.LayoutParams.FILL_PARENT;
		llp.weight = .5f;
		
		llp = (LinearLayout.LayoutParams)bottomRight.getLayoutParams();
		llp.width = 0;
		llp.height = LinearLayout.LayoutParams.FILL_PARENT;
		llp.weight = .5f;
		
		// Both views are moved to the end of the group only while the search field sits at child
		// 1, the portrait order, so calling this twice does not reorder again.
		View subheader = topLeft.getChildAt(1);
		View searchBox = topLeft.getChildAt(2);
		if(subheader == searchField) {
			// don't thrash in case they move it
			topLeft.removeViewAt(1);
			topLeft.removeViewAt(1);
			topLeft.addView(subheader);
			topLeft.addView(searchBox);
		}
		
		((TextView)topLeft.findViewById(R.id.set_location_subheader)).setText(R.string.location_search_subheader_landscape);
	}

	/**
	 * Stacks the panes vertically, with the search area taking 30% and the list 70% of the height,
	 * or 40/60 on screens below density 1.0. At density 0.75, TEN_DP truncates 7.5 to 7px, giving
	 * 14px side padding and 7px top and bottom padding.
	 */
	void configurePortrait() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		boolean lowDensity = dm.density < 1.0f;
		
		LinearLayout topLevel = (LinearLayout)getView().findViewById(R.id.top_level);
		
		topLevel.setOrientation(LinearLayout.VERTICAL);
		
		int TEN_DP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics());
		int leftPadding = TEN_DP * 2;
		int topPadding = (lowDensity ? TEN_DP : (TEN_DP * 2));
		int rightPadding = TEN_DP * 2;
		int bottomPadding = lowDensity ? TEN_DP : (TEN_DP * 2);
		topLevel.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
		
		View v = topLevel.findViewById(R.id.separator);
		v.setBackgroundResource(R.drawable.separator_horiz_light);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)v.getLayoutParams();
		llp.width = LinearLayout.LayoutParams.FILL_PARENT;
		llp.height = 2;
		
		ViewGroup topLeft = (ViewGroup)topLevel.findViewById(R.id.topleft_group);
		View bottomRight = topLevel.findViewById(R.id.scrollView);
		
		llp = (LinearLayout.LayoutParams)topLeft.getLayoutParams();
		llp.width = LinearLayout.LayoutParams.FILL_PARENT;
		llp.height = 0;
		llp.weight = lowDensity ? .4f : .3f;
		topLeft.setPadding(0, 0, 0, 0);
		
		llp = (LinearLayout.LayoutParams)bottomRight.getLayoutParams();
		llp.width = LinearLayout.LayoutParams.FILL_PARENT;
		llp.height = 0;
		llp.weight = lowDensity ? .6f : .7f;
		
		int lastIndex = topLeft.getChildCount() - 1;
		View subheader = topLeft.getChildAt(lastIndex);
		View searchBox = topLeft.getChildAt(lastIndex - 1);
		// Runs only when the search field is second to last, the landscape order. Inserting the
		// subheader at 1 and then the search field at 1 leaves the search field at 1 and the
		// subheader at 2.
		if(searchBox == searchField) {
			topLeft.removeViewAt(lastIndex);
			topLeft.removeViewAt(lastIndex - 1);
			topLeft.addView(subheader, 1);
			topLeft.addView(searchBox, 1);
		}
		
		((TextView)topLeft.findViewById(R.id.set_location_subheader)).setText(R.string.location_search_subheader);
	}
	
	// #################################################################
	// # OnEditorActionListener
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returns false for editor actions that come without a key event, leaving them to default
		// handling. Key events are consumed, and only the key-up starts a search, so one press
		// searches once.
		boolean result = true;
		if(event != null) {
			if(event.getAction() == KeyEvent.ACTION_UP) {
				String text = v.getText().toString();
				doSearch(text);
			}
		} else {
			result = false;
		}
		return result;
	}
	
	void doSearch(String query) {
		// Skipped when not resumed, detached or the query is empty. Otherwise taps are blocked
		// until a geocode callback clears ignoreTaps.
		if(isResumed() && getActivity() != null && !TextUtils.isEmpty(query)) {
			ignoreTaps = true;
			hideKeyboard();
			// A 200-character query is cut to its first 128 characters, and that shorter text is
			// what gets stored in the recents list.
			if(query.length() > MAX_SEARCH_TERM_LENGTH) {
				query = query.substring(0, MAX_SEARCH_TERM_LENGTH);
			}
			// Only one geocode request is kept; a newer search cancels the older one so only the
			// latest answer reaches the callbacks.
			if(apiRequest != null) {
				apiRequest.cancel(true);
			}
			apiRequest = Google.geocode(query, this);
			currentSearchTerm = query; // may differ from initial!
			currentLocation = null;
			showSearchProgress();
			

			Flurry.LOG("Browse-SetLocation");
		}
	}
	
	void hideKeyboard() {
		Activity activity = getActivity();
		if(activity != null && !activity.isFinishing()) {
			View v = activity.getCurrentFocus();
			// Falls back to the decor view's window token when nothing has focus.
			if(v == null) {
				v = activity.getWindow().getDecorView();
			}
			if(v != null) {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}		
	}
	
	// #################################################################
	// # Google.Listener

	public void onGeocodeSuccess(JSONArray results) {
		// Clears the request and tap block before the resumed check, so a result arriving in the
		// background still leaves the fragment usable.
		apiRequest = null;
		ignoreTaps = false;
		if(isResumed() && getActivity() != null) {
			hideSearchProgress();

			// Only the first result is used. It needs a geometry with a location and either a
			// viewport or bounds; otherwise the method returns with no location set.
			if(results != null && results.length() >= 1) {
				JSONObject entry;
				try {
					entry = (JSONObject)results.get(0);
				} catch(JSONException ex) {
					ignoreTaps = false;
					return;
				}
				
				String address = entry.optString("formatted_address");
				
				JSONObject geometry = entry.optJSONObject("geometry");
				if(geometry == null) {
					ignoreTaps = false;
					return;
				}
				
				JSONObject location = geometry.optJSONObject("location");
				JSONObject viewport = geometry.optJSONObject("viewport");
				JSONObject bounds = geometry.optJSONObject("bounds");
				if(location == null || (viewport == null && bounds == null)) {
					ignoreTaps = false;
					return;
				}
				if(viewport == null) {
					viewport = bounds;
				}

				ManualLocation manualLoc = new ManualLocation("set-location");
				manualLoc.setAddress(address);
				
				// The shared tmp buffer is reused for each coordinate pair; each setter runs only
				// when getLatLng accepted the pair.
				if(getLatLng(location, tmp)) {
					manualLoc.setLocation(tmp[0], tmp[1]);
				}
				
				if(getLatLng(viewport.optJSONObject("northeast"), tmp)) {
					manualLoc.setViewportNE(tmp[0], tmp[1]);
				}
				if(getLatLng(viewport.optJSONObject("southwest"), tmp)) {
					manualLoc.setViewportSW(tmp[0], tmp[1]);
				}
				
				// The override is applied here even though the activity is finished afterwards.
				OriginalLocationController locationSvc = Macros.FS_LOCATION_SERVICE();
				if(locationSvc != null) {
					locationSvc.setLocationOverride(manualLoc);
				}
				currentLocation = manualLoc;
				
				// add to recents list
				int searchIndex = -1;
				// Matching ignores case, so a search for paris after Paris moves the existing
				// entry instead of adding a second one.
				int len = recentSearches.size();
				for(int i = 0; i < len; i++) {
					String recent = recentSearches.get(i);
					if(recent.equalsIgnoreCase(currentSearchTerm)) {
						searchIndex = i;
						break;
					}
				}
				
				boolean preexistingSearch = searchIndex != -1;
				if(preexistingSearch) {
					// move to front
					recentSearches.remove(searchIndex);
					recentSearches.add(0, currentSearchTerm);
				} else {
					// add to front
					recentSearches.add(0, currentSearchTerm);
					int recentTotal = recentSearches.size();
					// With 8 entries stored, a new term makes 9, and the oldest (last) one is
					// dropped to keep at most MAX_RECENT_SEARCHES.
					if(recentTotal > MAX_RECENT_SEARCHES) {
						recentSearches.remove(recentTotal - 1);
					}
				}
				saveRecentSearches();
				// An existing term already has a row, so the activity finishes now, unless a row
				// tap has already queued DELAYED_FINISH. A new term first gets a row slid in at
				// the top, and the finish waits ROW_ANIM_DURATION for that animation.
				if(preexistingSearch) {
					if(!handler.hasMessages(DELAYED_FINISH)) {
						finish(false);
					}
				} else {
					// animate into place
					addRow(buttonTable, createRow(currentSearchTerm), true);
					handler.sendEmptyMessageDelayed(DELAYED_FINISH, ROW_ANIM_DURATION);
				}
				ignoreTaps = false;
				
			} else {
				ignoreTaps = false;
			}
		}
	}

	/**
	 * The reset flag wins; otherwise a found location returns RESULT_OK with it, and with no
	 * location the activity is cancelled. The cast means the host must be a SetLocationActivity.
	 */
	void finish(boolean resetLocation) {
		SetLocationActivity activity = (SetLocationActivity)getActivity();
		if(activity != null) {
			Intent data = new Intent();
			if(resetLocation) {
				data.putExtra(RESET_LOCATION, true);
				activity.finishWithResult(Activity.RESULT_OK, data);
			} else if(currentLocation != null) {
				data.putExtra(EXTRA_LOCATION, currentLocation);
				activity.finishWithResult(Activity.RESULT_OK, data);
			} else {
				activity.finishWithResult(Activity.RESULT_CANCELED, null);
			}
		}
	}
	
	/**
	 * A missing lat or lng defaults to negative infinity, which fails the range check. So absent,
	 * out-of-range, null or too-short input all return false and leave latlng untouched.
	 */
	static boolean getLatLng(JSONObject jsonLocation, double[] latlng) {
		boolean result = true;
		if(jsonLocation != null && latlng != null && latlng.length >= 2) {
			double lat = jsonLocation.optDouble("lat", Double.NEGATIVE_INFINITY);
			double lng = jsonLocation.optDouble("lng", Double.NEGATIVE_INFINITY);
			if(lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) {
				result = false;
			} else {
				latlng[0] = lat;
				latlng[1] = lng;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Scratch buffer for getLatLng in onGeocodeSuccess: index 0 holds the latitude and index 1 the
	 * longitude.
	 */
	double[] tmp = new double[2];
	
	public void onGeocodeFailure(String error) {
		Log.d(TAG, "onGeocodeFailure(" + error + ")");
		apiRequest = null;
		ignoreTaps = false;
		if(isResumed() && getActivity() != null) {
			// insert error text
			hideSearchProgress();
			TextView tv = (TextView)getView().findViewById(R.id.set_location_subheader);
			// Fades the subheader out over 200ms; fill-after keeps it hidden once the animation
			// ends.
			Animation anim = ViewUtilities.fade(tv, 0, 1.0f, 0.0f, 200);
			anim.setFillAfter(true);
			
			final TextView header = (TextView)getView().findViewById(R.id.set_location_header);
			// The header text is swapped to the not-found message over one second, and its color
			// is set at the moment the text changes.
			TextChangeAnimation tca = new TextChangeAnimation(header);
			tca.setDuration(1000);
			tca.setAnimationListener(new TextChangeAnimation.AnimationListener() {
				public void onTextChanged(Animation animation) {
					header.setTextColor(Color.argb(0, 255, 0, 0));
				}
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {}
			});
			tca.setText(getString(R.string.location_not_found));
			
			ignoreTaps = false;
		}
	}

	void setActionBarProgress(Boolean onOff) {
		final BaseActivity act = (BaseActivity)getActivity();
		if(act != null && !act.isFinishing()) {
			act.setActionBarProgress(onOff);
		}		
	}
	
	/**
	 * The spinner in the search field is shown only while resumed, but the action bar progress is
	 * always attempted, and setActionBarProgress ignores a finishing activity.
	 */
	void showSearchProgress() {
		if(isResumed()) {
			if(searchField != null) {
				ProgressUtilities.showProgress(searchField, 0);
			}
		}
		setActionBarProgress(Boolean.TRUE);
	}
	
	void hideSearchProgress() {
		if(isResumed()) {
			if(searchField != null) {
				ProgressUtilities.hideProgress(searchField, 0);
			}
		}
		setActionBarProgress(Boolean.FALSE);
	}
	
	// ===================================================================
	// Button stuff

	boolean ignoreTaps = false;
	
	/**
	 * Returns null when the activity is gone or finishing; addRow ignores a null row. The listener
	 * is on the whole row, so onClick receives the row view and finds its index in buttonTable.
	 */
	View createRow(CharSequence search) {
		View row = null;
		final Activity activity = getActivity();
		if(activity != null && !activity.isFinishing()) {
			// create a new row
			row = LayoutInflater.from(activity).inflate(R.layout.set_location_button, null);
			row.setOnClickListener(this); // actually listening to whole row
			
			Button btn = (Button)row.findViewById(android.R.id.button1);
			btn.setText(search);
		}
		return row;
	}
	
	void populateTable(ViewGroup vg, List<String> searches) {
		// Rows share one layout with 3dp top and bottom margins, and are added without the
		// top-insert used for new searches.
		if(vg != null && searches != null && searches.size() >= 1) {

			DisplayMetrics dm = getResources().getDisplayMetrics();
			int THREE_DP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, dm);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			lp.setMargins(0, THREE_DP, 0, THREE_DP);

			for(String search : searches) {
				addRow(vg, createRow(search), lp, false);
			}
		}
	}
	
	void addRow(ViewGroup vg, View row, boolean animate) {
		addRow(vg, row, null, animate);
	}
	
	Animation rowAddAnim;
	/**
	 * The animate flag only chooses the position: true inserts at the top, false appends. The
	 * slide-in animation plays in both cases, and one cached Animation instance is shared by every
	 * row.
	 */
	void addRow(ViewGroup vg, View row, ViewGroup.LayoutParams lp, boolean animate) {
		Activity activity = getActivity();
		if(vg != null && row != null && activity != null && !activity.isFinishing()) {
			if(animate) {
				if(lp != null) {
					vg.addView(row, 0, lp);
				} else {
					vg.addView(row, 0);
				}
			} else {
				if(lp != null) {
					vg.addView(row, lp);
				} else {
					vg.addView(row);
				}
			}
			
			if(rowAddAnim == null) {
				rowAddAnim = AnimationUtils.makeInAnimation(getActivity(), true);
				rowAddAnim.setFillEnabled(true);
				rowAddAnim.setFillBefore(true);
				rowAddAnim.setDuration(ROW_ANIM_DURATION);
			}
			
			row.startAnimation(rowAddAnim);
			row.setClickable(true);
		}
	}
	
	Animation rowRemoveAnim;
	Message removeRow(ViewGroup vg, int rowIndex) {
		Message msg = null;
		// A second removal for the same index is ignored while one is pending, and returns null so
		// the caller does not attach a re-add. The row stops taking clicks at once, and its view
		// is removed only after the slide-out, when the delayed message arrives.
		if(rowIndex != -1 && !handler.hasMessages(rowIndex + REMOVE_ROW)) {
			vg.getChildAt(rowIndex).setClickable(false);
			
			if(rowRemoveAnim == null) {
				rowRemoveAnim = AnimationUtils.makeOutAnimation(getActivity(), false);
				rowRemoveAnim.setFillEnabled(true);
				rowRemoveAnim.setFillAfter(true);
				rowRemoveAnim.setDuration(ROW_ANIM_DURATION);
			}
			vg.getChildAt(rowIndex).startAnimation(rowRemoveAnim);
			
			msg = handler.obtainMessage(REMOVE_ROW + rowIndex);
			handler.sendMessageDelayed(msg, ROW_ANIM_DURATION);
		}
		return msg;
	}
	
	// #################################################################
	// # Handler.Callback
	
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		
		switch(msg.what) {
			case ADD_ROW:
				if(msg.obj instanceof View) {
					View row = (View)msg.obj;
					addRow(buttonTable, row, true);
				}
				handled = true;
				break;
			case DELAYED_FINISH:
				if(currentLocation != null) {
					finish(false);
				}
				handled = true;
				break;
			default:
				// Any code carrying the REMOVE_ROW bit is a row removal. The index is
				// range-checked against the current children before removing, and the Message
				// attached in obj (the ADD_ROW from onClick) is sent only after a removal.
				if((msg.what & REMOVE_ROW) > 0) {
					if(isResumed()) {
						int rowIndex = msg.what & ~REMOVE_ROW;
						if(buttonTable != null && rowIndex >= 0 && rowIndex < buttonTable.getChildCount()) {
							buttonTable.removeViewAt(rowIndex);
							if(msg.obj instanceof Message) {
								((Message)msg.obj).sendToTarget();
							}
						}
					}
					handled = true;
				}
				break;
		}
		
		return handled;
	}
	
	// #################################################################
	// # Callbacks
	
	public void onClick(View v) {
		
		if(v != null && !ignoreTaps) {
			// Tapping row 2 slides it out, and after 300ms handleMessage removes it and sends the
			// attached ADD_ROW, which re-inserts the same view at the top. The top row (index 0)
			// is not moved.
			int index = buttonTable.indexOfChild(v);
			if(index >= 0) {
				ignoreTaps = true;
				
				// shift around in the table
				if(index > 0) {
					Message msg = removeRow(buttonTable, index);
					if(msg != null) {
						msg.obj = handler.obtainMessage(ADD_ROW, v);
					}
				}
				
				Button btn = (Button)v.findViewById(android.R.id.button1);
				String name = btn.getText().toString();
				doSearch(name);
				if(searchField != null) {
					searchField.setText(name);
				}
				// Finishes after 600ms if the geocode has returned by then; if not,
				// onGeocodeSuccess finishes later, because a tapped term is already in the recents
				// list.
				handler.sendEmptyMessageDelayed(DELAYED_FINISH, MIN_REQUEST_DURATION);
			}
		}
	}
	
	void saveRecentSearches() {
		if(recentSearches != null) {
			StringBuilder sb = new StringBuilder();
			for(String s : this.recentSearches) {
				sb.append(s).append(DELIM);
			}
			// remove trailing delimiter
			int len = sb.length(); 
			// Trims the separator appended after the last entry, so two searches A and B are
			// stored as A, the separator, then B.
			if(len > 0) sb.setLength(len - DELIM.length());
			Macros.FS_DEFAULT_SET_STRING("recent-searches", sb.toString());
		}
	}

	void loadRecentSearches() {
		// A stored string is split back into the list; if nothing is stored, the bundled default
		// searches fill it instead.
		String concat = Macros.FS_DEFAULT_GET_STRING("recent-searches");
		if(concat != null) {
			String[] searches = concat.split(DELIM);
			if(searches != null) {
				this.recentSearches = new LinkedList<String>();
				for(String s : searches) {
					this.recentSearches.add(s);
				}
				return;
			}
		}
		
		// fall back to the default searches
		this.recentSearches = new LinkedList<String>();
		String[] searches = getResources().getStringArray(R.array.location_default_searches);
		for(String s : searches) {
			this.recentSearches.add(s);
		}
	}
}
