/*
 * Shows a paged, scrolling stream of sightings and deals from the Renbezo API for the activity's
 * current filter or search, and plots the same list on the activity's map. Filter changes,
 * searches and coordinate loads reset the paging state and start a request.
 * sightingsResponseHandler appends the parsed results to the shared data list behind the adapter,
 * then didPopulateSightings ends the load and chooses between the list and an empty-state card.
 * Most UI steps are posted as codes to one Handler: ScrollController messages show the footer,
 * fetch the next page after a grace delay, and load images for visible cards. Want, tried, loved
 * and hide taps update the card at once, then confirm or roll back when the server replies. Deals
 * open in a web view whose parcelable delegate tracks redemption.
 */
package com.renbezo.browse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbezo.CardView;
import com.renbezo.CustomDialogFragment;
import com.renbezo.RenbezoApplication;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.WebViewActivity;
import com.renbezo.WebViewDelegate;
import com.renbezo.detail.DetailActivity;
import com.renbezo.feed.FollowingFeedActivity;
import com.renbezo.location.ManualLocation;
import com.renbezo.metrics.Metrics;
import com.renbezo.metrics.Metrics.Explore;
import com.renbezo.model.Deal;
import com.renbezo.model.Filter;
import com.renbezo.model.Place;
import com.renbezo.model.Review;
import com.renbezo.model.Sighting;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.DownloadHttpResponseHandler;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.net.http.RequestParams;
import com.renbezo.place.PlaceActivity;
import com.renbezo.util.Constants;
import com.renbezo.util.Macros;
import com.renbezo.util.ViewUtilities;
import com.renbezo.view.StreamView;
import com.renbezo.widget.ScrollController;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own Handler.Callback, so every code posted to handler, whether its own or
 * one sent by ScrollController, is dispatched to handleMessage below. It also receives card
 * events, hint-dialog buttons, list item taps and the empty-card button click.
 */
public class BrowseStreamFragment extends Fragment
	implements Handler.Callback,
		CardView.OnEventListener,
		DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener,
		View.OnClickListener
{
	static final String TAG = "BSF";	// logging tag

	// MESSAGE_BASE is the base for this fragment's handler message codes
	static final int MESSAGE_BASE = 0x1000;
	/**
	 * Codes built on MESSAGE_BASE are case labels in the same switch as the ScrollController codes
	 * in handleMessage, so they must stay distinct from those values.
	 */
	static final int CLEAR_STREAM = MESSAGE_BASE + 0x00;
	/**
	 * Used only with actionButtonHandler, next to the UNHIDE_* codes, and never sent to the
	 * fragment handler, so it only has to differ from 1, 2 and 3.
	 */
	static final int GOTO_ME = 4;
	static final int SHOW_PROGRESS_MSG = MESSAGE_BASE + 0x01;
	static final int HIDE_PROGRESS_MSG = MESSAGE_BASE + 0x02;
	static final int HIDE_LOADING_VIEW = MESSAGE_BASE + 0x03;
	/**
	 * Posted by showLoadingView after FETCH_NEXT_GRACE_DELAY. handleMessage loads the next page
	 * only if the footer is still on screen when the message arrives.
	 */
	static final int FETCH_NEXT_PAGE = MESSAGE_BASE + 0x04;
	static final int SHOW_NO_RESULTS = MESSAGE_BASE + 0x05;
	static final int HIDE_NO_RESULTS = MESSAGE_BASE + 0x06;

	// FETCH_NEXT_GRACE_DELAY is the delay after the Loading view has been
	// shown before the next page of sightings is fetched.
	static final int FETCH_NEXT_GRACE_DELAY = 1500;

	// Message codes for actionButtonHandler:
	static final int UNHIDE_SIGHTING = 1;
	/**
	 * The three UNHIDE codes choose which undo method actionButtonHandler calls with the
	 * SightingView carried in msg.obj.
	 */
	static final int UNHIDE_DISH = 2;
	static final int UNHIDE_PLACE = 3;

	/**
	 * getHeaderView returns null here, so listHeader stays null and list positions match indexes
	 * into data.
	 */
	android.view.ViewGroup listHeader;
	android.view.ViewGroup listFooter;
	/**
	 * The footer view doubles as the loading view; it is null when getFooterView returns null, and
	 * showLoadingView and hideLoadingView then do nothing.
	 */
	android.view.ViewGroup loadingView;

	/**
	 * Added as an overlay sibling of streamView inside its parent, not as a list row, so it shows
	 * while the list is empty.
	 */
	View noResultsView;

	StreamView streamView;
	ScrollController scrollController;

	/**
	 * One-based number of the page last requested. It is 0 before the first load and is stepped
	 * back on a failed request so that the same page is asked for again.
	 */
	int currentPage = 0;
	/**
	 * Starts at 0, which no real orientation value equals, so the first onConfigurationChanged
	 * call always goes on to relayout.
	 */
	int currentOrientation;
	/**
	 * Filled from each response's pagination. ON_NEXT_PAGE compares it with currentPage to decide
	 * whether more pages remain.
	 */
	int totalPages = 0;
	/**
	 * total_entries from the latest response, reported as how_many_results in first-page metrics.
	 */
	int totalResults = 0;
	/**
	 * Set before a request starts and cleared in didPopulateSightings or on failure. While set,
	 * loadNextPage and the ON_NEXT_PAGE footer are suppressed, which prevents overlapping page
	 * fetches.
	 */
	boolean loadingData = false;

	/**
	 * Null, together with a place id of -1, means no search is active. getSightingRequestParams
	 * sends query and place_id only when these hold other values.
	 */
	String currentSearch = null;
	int currentSearchPlaceId = -1;

	/**
	 * Built over the data list itself, so changes to data show after notifyDataSetChanged.
	 */
	SightingListAdapter adapter;
	/**
	 * Set by doSearch and used only by the first-page response, which logs it and then clears it.
	 */
	Metrics.Explore metricsContext;
	/**
	 * The list the adapter displays and the map plots. CLEAR_STREAM empties it, responses append
	 * to it, and onItemClick indexes into it by list position.
	 */
	List<Sighting> data;

	AsyncHttpRequest apiRequest;	// current API request, if any
	AsyncHttpClient downloadClient;	// AsyncHttpClient object that manages image downloads

	/**
	 * A format string with a single placeholder, filled in doSearch with the search term or the
	 * place name.
	 */
	CharSequence searchingMessage;

	/**
	 * Created with this as its callback, so messages run in handleMessage on the thread that
	 * created the fragment.
	 */
	final Handler handler = new Handler(this);
	/**
	 * Matches the only action dataChangedReceiver reacts to.
	 */
	final IntentFilter broadcastFilter = new IntentFilter("com.renbezo.auth.login");

	/**
	 * Tracks registration so unregisterReceiver is called only for a registered receiver;
	 * unregistering one that is not registered throws IllegalArgumentException.
	 */
	boolean registeredForBroadcast = false;
	/**
	 * Set by dataChangedReceiver when a login broadcast arrives. onResume consumes it with a full
	 * refresh, and shouldRequestLocation reports false while it is set.
	 */
	boolean forceReload = false;
	boolean firstHide = false;				// used to determine whether to show the hide hint dialog first
	/**
	 * Evaluated when the fragment is constructed. Once wantSighting stores the flag, later
	 * fragments start with firstWant false and skip the hint.
	 */
	boolean firstWant = !Macros.FS_DEFAULT_GET_BOOL(FTUE_DID_FIRST_WANT);	// used to determine whether to show the want hint dialog first

	int streamTopPad = -1;	// saved top-padding for the enclosing view, prior to entering landscape
	            		// mode, where it is assumed to be zero; restored when returning to
	            		// portrait mode.

	/**
	 * Handles the buttons of the hint dialogs: undoes a hide or switches
	 * to the "me" filter.
	 */
	Handler actionButtonHandler = new Handler()
	{
		// Runs when a hint dialog's negative button sends the Message that was attached to it when
		// the dialog was built.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case UNHIDE_SIGHTING:
				{
					// msg.obj is the SightingView that was hidden; the sighting is read back from
					// the view at the time the button is pressed.
					SightingView sv = (SightingView)msg.obj;
					if (sv != null)
						unhideSighting(sv, sv.getSighting());
					break;
				}

				case UNHIDE_DISH:
				{
					SightingView sv = (SightingView)msg.obj;
					if (sv != null)
						unhideDish(sv, sv.getSighting());
					break;
				}

				case UNHIDE_PLACE:
				{
					SightingView sv = (SightingView)msg.obj;
					if (sv != null)
						unhidePlace(sv, sv.getSighting());
					break;
				}

				// Sent by the want hint dialog's second button; it switches the activity to filter
				// 106.
				case GOTO_ME:
					((BrowseActivity)getActivity()).selectFilter(106);
					break;
			}

			// Drops the view reference so the recycled Message does not keep the card alive.
			msg.obj = null;
		}
	};

	// === Fragment lifecycle methods ===

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.browse_stream_fragment, container, false);
	}

	/**
	 * Builds the adapter, list, footer, scroll controller and empty card. The list and
	 * handler-driven code all assume these fields are set, so nothing posts to handler before this
	 * runs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Initialize the StreamView:

		data = new LinkedList<Sighting>();
		// The adapter takes the current orientation, this fragment as listener for card events,
		// and the layout used for deal rows.
		adapter = new SightingListAdapter(getActivity(), data);
		adapter.setOrientation(getResources().getConfiguration().orientation);
		adapter.setSightingViewEventListener(this);
		adapter.setDealLayoutId(R.layout.browse_deal);

		// Looked up through the activity, so the layout containing R.id.streamView must be
		// attached to the activity by now.
		streamView = (StreamView)getActivity().findViewById(R.id.streamView);

		streamView.setOnItemClickListener(this);
		// Disabling the scrolling cache and divider drawing keeps the card list's appearance
		// unchanged while it scrolls.
		streamView.setScrollingCacheEnabled(false);
		streamView.setHeaderDividersEnabled(false);
		streamView.setFooterDividersEnabled(false);

		// A subclass override of getHeaderView would add a row at position 0, shifting every
		// position onItemClick and FETCH_NEXT_PAGE compare with data.
		listHeader = getHeaderView(savedInstanceState);
		if (listHeader != null)
			streamView.addHeaderView(listHeader);

		listFooter = getFooterView(savedInstanceState);
		if (listFooter != null)
		{
			// The footer starts hidden and is added as not selectable, so it does not behave as an
			// item.
			loadingView = listFooter;
			hideLoadingView();
			streamView.addFooterView(listFooter, null, false);
		}
		else
			loadingView = null;

		streamView.setAdapter(adapter);

		// The controller watches streamView and posts ON_NEXT_PAGE, ON_IDLE, ON_NOT_IDLE and
		// ON_LOAD_IMAGES to handler; the adapter shares it for its own use.
		scrollController = new ScrollController(streamView, handler);
		adapter.setScrollController(scrollController);

		// A separate client for image downloads, so ON_NOT_IDLE can cancel them by
		// IMAGE_DOWNLOAD_TAG while a fling is under way.
		downloadClient = new AsyncHttpClient();

		// We need to know when items are added to the stream view
		streamView.setOnHierarchyChangeListener(streamViewHierarchyListener);

		// Read once here; doSearch casts it to String, so the resource must be a plain string.
		searchingMessage = getString(R.string.searching_message);

		// Setup the no results view:

		noResultsView = getLayoutInflater(savedInstanceState).inflate(R.layout.browse_empty_card, null);
		// The card starts hidden; SHOW_NO_RESULTS fades it in and HIDE_NO_RESULTS hides it again.
		noResultsView.setVisibility(View.GONE);
		Button b = (Button)noResultsView.findViewById(R.id.action_button);
		b.setOnClickListener(this);

		// The parameters are FrameLayout.LayoutParams, centred, which assumes streamView's parent
		// is a FrameLayout or accepts that type.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		((ViewGroup)streamView.getParent()).addView(noResultsView, lp);

		// Place for holding weak references to images (Deal images)
		dealImages = new HashMap<String, WeakReference<Bitmap>>(2);
	}

	/**
	 * Maps a deal image URL to a weak reference to its bitmap. An entry only yields a bitmap while
	 * something else still holds it, so readers must null-check the result of get().
	 */
	HashMap<String, WeakReference<Bitmap>> dealImages;

	@Override
	public void onLowMemory()
	{
		// Clearing the map only drops the weak references; bitmaps still held by views stay alive.
		Log.d(TAG, "onLowMemory()");

		super.onLowMemory();

		// Clear the Deal images:
		if (dealImages != null)
			dealImages.clear();
	}

	/**
	 * Handles two follow-ups from an earlier login prompt: a reload requested by the broadcast,
	 * and removal of the receiver.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		Log.d(TAG, "onResume: Thread ID: " + Thread.currentThread().getId());

		// Reload if forceReload was set while away:

		if (forceReload)
		{
			// Cleared before calling handleRefresh, so the refresh does not see the flag still
			// set.
			forceReload = false;
			((BrowseActivity)getActivity()).handleRefresh();
		}

		// No longer listen for login broadcasts:

		if (registeredForBroadcast)
		{
			// The receiver is registered only for the time the login screen is shown, by
			// authenticated() or the logged-out empty-card button.
			getActivity().unregisterReceiver(dataChangedReceiver);
			registeredForBroadcast = false;
		}
	}

	@Override
	public void onPause()
	{
		// Renbezo.cancelAllRequests cancels every pending Renbezo request, not only this
		// fragment's, so callbacks cannot run against a paused fragment.
		super.onPause();

		// Stop API requests so their callbacks don't get leaked by
		// the request threads:

		Renbezo.cancelAllRequests();
	}

	@Override
	public void onDestroyView()
	{
		// Releases the list, scroll controller and adapter, and drops the cached deal images,
		// because the views they refer to are being destroyed.
		super.onDestroyView();

		// No longer listen for login broadcasts:

		if (registeredForBroadcast)
		{
			getActivity().unregisterReceiver(dataChangedReceiver);
			registeredForBroadcast = false;
		}

		if (streamView != null)
		{
			streamView.release();
			streamView = null;
		}

		if (scrollController != null)
			scrollController.release();
		// Set to null in every case; updateImages checks for null before using it.
		scrollController = null;

		if (adapter != null)
			adapter.release();

		if (dealImages != null)
			dealImages.clear();
	}

	/**
	 * Returns true if the key event should *not* be dispatched to the
	 * normal key handling code, false if it should.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Always returns false, so every key goes to normal dispatch.
		return false;
	}

	/**
	 * Called only when the activity handles configuration changes itself. It saves or restores the
	 * parent's top padding and rebuilds the list for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The previous value is kept so that repeated calls with the same orientation return
		// early; for example, portrait followed by portrait does nothing the second time.
		int orientation = currentOrientation;
		currentOrientation = newConfig.orientation;

		if (newConfig.orientation == orientation)
			return;

		boolean landscapeMode = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

		// If we're entering landscape mode:

		if (landscapeMode)
		{
			// If there's room to pull up, pull up...

			View v = (View)streamView.getParent();
			// The saved padding lets portrait mode restore the original inset, since landscape
			// forces it to zero.
			streamTopPad = v.getPaddingTop();
			v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), v.getPaddingBottom());
			// After 300 ms the runnable asks for a new layout, then for an idle pass 200 ms later
			// to load images for the cards now visible.
			handler.postDelayed(landscapeRelayoutRunnable, 300L);
		}

		// Otherwise we're exiting landscape mode; restore the saved padding:

		else
		{
			// -1 means landscape was never entered since the fragment was created, so no padding
			// is restored.
			if (streamTopPad >= 0)
			{
				View v = (View)streamView.getParent();
				v.setPadding(v.getPaddingLeft(), streamTopPad, v.getPaddingRight(), v.getPaddingBottom());
			}

			// Loads images for the cards visible after the portrait relayout.
			handler.sendEmptyMessageDelayed(ScrollController.ON_IDLE, 500L);
		}

		// Force the list view to rebuild:

		adapter.setOrientation(newConfig.orientation);
		// Setting the same adapter again discards existing rows, so every card is rebuilt with the
		// orientation passed just above.
		streamView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs 300 ms after entering landscape, by which time the fragment may be hidden or its views
	 * released, hence the guard.
	 */
	Runnable landscapeRelayoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isVisible() || streamView == null || handler == null)
				return;

			streamView.requestLayout();

			// A short second delay, so that images load after the relayout.
			handler.sendEmptyMessageDelayed(ScrollController.ON_IDLE, 200L);
		}
	};

	// === Public methods ===

	ViewGroup getHeaderView(Bundle savedInstanceState)
	{
		// Default: no header. An override that returns a view shifts list positions, as noted
		// where the header is added.
		return null;
	}

	ViewGroup getFooterView(Bundle savedInstanceState)
	{
		// Inflated without a parent; the caller adds it as the list footer.
		return (ViewGroup)getLayoutInflater(savedInstanceState).inflate(R.layout.page_next, null);
	}

	/**
	 * A location is only needed when no reload is forced and no sightings
	 * are loaded yet.
	 */
	public boolean shouldRequestLocation()
	{
		// For example, when a login broadcast has set forceReload, this returns false because
		// onResume's refresh will reload anyway.
		return !forceReload && getSightingsCount() == 0;
	}

	/**
	 * Called when the selected filter changes.  Clears the list of
	 * sightings, shows the ProgressDialog, and starts the async network
	 * request for the newly-selected filter.
	 */
	public void onFilterChanged()
	{
		// Pending responses for the old filter are cancelled before the list is cleared, so they
		// cannot add stale rows.
		Renbezo.cancelAllRequests();

		hideLoadingView();
		showProgressDialog(null);
		setActionBarProgress(true);

		// Let the activity update its filter state:

		BrowseActivity activity = (BrowseActivity)getActivity();
		// The activity updates its filter state first, because the request parameters read Filter
		// below.
		if (activity != null)
			activity.updateFilter(true);

		// Posted rather than done inline, so the list is emptied when the handler next runs.
		handler.sendEmptyMessage(CLEAR_STREAM);

		// This starts a remote request:

		currentPage = 1;
		// Page counters restart at page 1 of an unknown total; totalPages is filled when the
		// response arrives.
		totalPages = 0;
		totalResults = 0;

		// Set before the request so a scroll to the end cannot trigger loadNextPage while page 1
		// is loading.
		loadingData = true;
		requestCurrentPageResults();

		// Metrics:

		METRICS(metricsFilterString(), Explore.viewed, null);
	}

	public int getSightingsCount()
	{
		// Returns 0 before onActivityCreated has created the list.
		return data != null ? data.size() : 0;
	}

	void doSearch(String searchTerm, int searchPlaceId)
	{
		// An empty term and no place id means there is nothing to search, so the stream goes back
		// to the plain filter.
		if (TextUtils.isEmpty(searchTerm) && searchPlaceId == -1)
		{
			clearSearch();
		}
		else
		{
			// Show "Searching..." message:

			String msg;
			// The progress text names the term if present, otherwise the activity's place name,
			// and otherwise fills the placeholder with an empty string.
			if (!TextUtils.isEmpty(searchTerm))
				msg = String.format((String)searchingMessage, searchTerm);
			else if (searchPlaceId != -1)
			{
				BrowseActivity activity = (BrowseActivity)getActivity();
				String s = activity.getSearchPlaceName();

				if (!TextUtils.isEmpty(s))
					msg = String.format((String)searchingMessage, s);
				else
					msg = String.format((String)searchingMessage, "");
			}
			else
				msg = String.format((String)searchingMessage, "");

			// The text goes in msg.obj; handleMessage shows it and then clears obj.
			handler.sendMessage(Message.obtain(handler, SHOW_PROGRESS_MSG, msg));
			loadingData = true;
			setActionBarProgress(true);

			// Set the currentSearch info

			currentSearch = searchTerm;
			// Both search values are stored before the params are built, because
			// getSightingRequestParams reads them.
			currentSearchPlaceId = searchPlaceId;
			handler.sendEmptyMessage(CLEAR_STREAM);

			// Load the first page

			currentPage = 1;
			totalPages = 0;
			totalResults = 0;

			// Earlier requests are cancelled so their responses cannot mix into the new result
			// list.
			Renbezo.cancelAllRequests();

			String neCoord = null;
			String swCoord = null;

			// Map corner coordinates are sent only when the search area is limited to the map.
			if (Filter.areaIsWithinMap())
			{
				BrowseActivity activity = (BrowseActivity)getActivity();
				neCoord = activity.getMapBoundsNE();
				swCoord = activity.getMapBoundsSW();
			}

			// Same page size and sort as requestCurrentPageResults.
			RequestParams params = getSightingRequestParams(10,
					currentPage, Filter.filterSortString(),
					Macros.FS_CURRENT_LOCATION(), neCoord, swCoord);

			AsyncHttpRequest r;
			// Filter 105 uses the deals endpoint and every other filter uses sightings, the same
			// choice made in downloadSightings. No location is attached as user data here, so the
			// ManualLocation fallback in the response handler never applies to a search.
			if (Filter.filterResults() == 105)
				r = Renbezo.deals(params, sightingsResponseHandler);
			else
				r = Renbezo.sightings(params, sightingsResponseHandler);

			apiRequest = r;

			// The first-page response logs this as the explored action, then clears it.
			pushMetricsContext(Explore.searched);
		}
	}

	/**
	 * Clears the current search and reloads the stream for the current
	 * filter.
	 */
	void clearSearch()
	{
		// Search state is reset before onFilterChanged runs, because that method rebuilds the
		// request from the current search fields.
		Renbezo.cancelAllRequests();

		currentSearch = null;
		currentSearchPlaceId = -1;

		onFilterChanged();
	}

	/**
	 * Does nothing while a load is running. For example, with currentPage at 2 and no load
	 * running, this requests page 3.
	 */
	void loadNextPage()
	{
		if (!loadingData)
		{
			loadingData = true;
			currentPage++;
			requestCurrentPageResults();
		}
	}

	void requestCurrentPageResults()
	{
		// Returns without a request if the activity is gone or finishing.
		BrowseActivity activity = (BrowseActivity)getActivity();

		if (activity == null || activity.isFinishing())
			return;

		// The map zoom is reset before each page request.
		activity.resetZoom();

		String neCoord = null, swCoord = null;

		if (Filter.areaIsWithinMap())
		{
			neCoord = activity.getMapBoundsNE();
			swCoord = activity.getMapBoundsSW();
		}

		// Uses the location returned by Macros.FS_CURRENT_LOCATION and the bounds read just above.
		downloadSightings(10, currentPage, Filter.filterSortString(),
				Macros.FS_CURRENT_LOCATION(), neCoord, swCoord);
	}

	/**
	 * Unlike onFilterChanged, this empties the list at once instead of posting CLEAR_STREAM, and
	 * it leaves loadingData unchanged.
	 */
	void loadSightingsAtCoordinate(Location location, String neCoord, String swCoord, int page)
	{
		showProgressDialog(null);

		data.clear();
		adapter.notifyDataSetChanged();
		currentPage = page;
		totalPages = 0;
		totalResults = 0;

		// The given location becomes the request's user data in downloadSightings, which is what
		// the ManualLocation fallback inspects.
		downloadSightings(10, currentPage,
				Filter.filterSortString(),
				location,
				neCoord, swCoord);
	}

	void downloadSightings(int perPage, int pageNum, String sortOrder, Location newLocation,
			String neMapCoord, String swMapCoord)
	{
		// Only one stream request is active at a time; starting one cancels any request still
		// pending.
		Renbezo.cancelAllRequests();

		RequestParams params = getSightingRequestParams(perPage, pageNum,
				sortOrder, newLocation, neMapCoord, swMapCoord);

		AsyncHttpRequest r;
		if (Filter.filterResults() == 105)
			r = Renbezo.deals(params, sightingsResponseHandler);
		else
			r = Renbezo.sightings(params, sightingsResponseHandler);

		// The response handler reads this back to check whether a ManualLocation produced the
		// results.
		r.setUserData(newLocation);	// save the current location data used
		apiRequest = r;
	}

	RequestParams getSightingRequestParams(int perPage, int pageNum, String sortOrder,
			Location newLocation, String neMapCoord, String swMapCoord)
	{
		// Renbezo.getParamsDeals builds the base parameters (location, map corners, page) for both
		// endpoints; the lines below add the rest.
		RequestParams params = Renbezo.getParamsDeals(newLocation, neMapCoord, swMapCoord, pageNum);
		params.put("per_page", Integer.toString(perPage));
		params.put("sort", sortOrder);
		params.put("filter", Filter.filterResultsString());

		// query and place_id are added only when a search is active.
		if (!TextUtils.isEmpty(currentSearch))
			params.put("query", currentSearch);
		if (currentSearchPlaceId != -1)
			params.put("place_id", Integer.toString(currentSearchPlaceId));

		// The device language code, such as "en", sent with each request.
		params.put("l", Locale.getDefault().getLanguage());

		return params;
	}

	/**
	 * Ends a load. It clears the progress indicators, decides between the list and the empty card,
	 * asks for images, and updates the search bar and the map. It does nothing unless the fragment
	 * is resumed.
	 */
	void didPopulateSightings()
	{
		if (!isResumed())
			return;

		setActionBarProgress(false);

		// Was it a forced reload or page change?

		if (loadingData)
			handler.sendEmptyMessage(HIDE_LOADING_VIEW);

		// Cleared here so the next scroll to the end can load another page.
		loadingData = false;

		// Show the appropriate label

		if (data != null && !data.isEmpty())
		{
			// Any rows, sightings or deals, hide the empty card.
			handler.sendEmptyMessage(HIDE_NO_RESULTS);
		}

		// Else drill down to figure out why list is empty:

		else
		{
			// Picks the empty-card message and icon for the current filter; filters without a case
			// keep -1 so showNoResults uses its defaults.
			int filter = Filter.filterResults();
			int msgId, iconId;

			switch (filter)
			{
				case Constants.FSFilterResultsWanted:	// want list
					msgId = R.string.browse_want_no_results;
					iconId = R.drawable.explore_empty_want;
					break;

				case Constants.FSFilterResultsFollowing:	// following
					if (User.isLoggedIn())
						msgId = R.string.browse_follow_no_results;
					else
						msgId = R.string.browse_follow_no_results_logged_out;

					iconId = R.drawable.explore_empty_follow;
					break;

				case Constants.FSFilterResultsGuides:	// guides
					msgId = R.string.browse_guides_no_results;
					iconId = R.drawable.explore_empty_guides;
					break;

				case Constants.FSFilterResultsDeals:	// deals
					msgId = R.string.browse_deals_no_results;
					iconId = R.drawable.explore_empty_deals;
					break;

				case Constants.FSFilterResultsMe:	// me
					if (User.isLoggedIn())
						msgId = R.string.browse_me_no_results;
					else
						msgId = R.string.browse_me_no_results_logged_out;

					iconId = R.drawable.explore_empty_me;
					break;

				default:
					msgId = -1;
					iconId = -1;
					break;
			}

			// If user tapped search link, overload the no results message:

			if (currentSearch != null || currentSearchPlaceId != -1)
			{
				// A term or place search takes priority over the filter message. For example,
				// filter 105 with a search gives the search-deals message and the deals icon.
				msgId = R.string.browse_search_no_results;
				iconId = R.drawable.explore_empty_search;

				if (filter == 105)
				{
					msgId = R.string.browse_search_deals_no_results;
					iconId = R.drawable.explore_empty_deals;
				}
			}

			// The message and icon resource ids are carried in arg1 and arg2.
			handler.sendMessage(handler.obtainMessage(SHOW_NO_RESULTS, msgId, iconId));
		}

		// Queues an idle pass to load images for the newly shown cards, then hides the progress
		// dialog.
		handler.sendEmptyMessage(ScrollController.ON_IDLE);
		handler.sendEmptyMessage(HIDE_PROGRESS_MSG);

		// Don't hide the search field, even if empty/null results etc.
		// The user should still have access to the control here

		((BrowseActivity)getActivity()).updateSearchChrome(currentSearch, currentSearchPlaceId);

		// Flush the data over the map:

		((BrowseActivity)getActivity()).plotSightingsOnMap(data);
	}

	// === CardView.OnEventListener interface ===

	@Override
	public void onViewEvent(CardView v, int event, Object data)
	{
		// The data parameter here shadows the data list field; it is the card's own payload, such
		// as a Place or Sighting.
		SightingView sv = (SightingView)v;

		switch (event)
		{
			case CardView.PLACE_CLICK:		// tapped restaurant
				// A Place payload is required; place taps with any other payload are ignored.
				if (data instanceof Place)
					showPlaceActivity((Place)data, sv.getSighting());
				break;

			case CardView.REVIEW_CLICK:
			// The payload may be a Sighting or a Review, which showDetailActivity handles
			// separately.
			case CardView.SIGHTING_CLICK:		// tapped user name or sighting
				showDetailActivity(data, sv);
				break;

			case CardView.WANT_CLICK:		// toggle want
				// authenticated() shows the login screen when the user is logged out, so these
				// actions run only for a logged-in user.
				if (authenticated())
					wantSighting((Sighting)data, (SightingView)v);
				break;

			case CardView.TRIED_CLICK:		// toggle tried
				if (authenticated())
					triedSighting((Sighting)data, (SightingView)v);
				break;

			case CardView.LOVED_CLICK:		// toggle loved
				if (authenticated())
					lovedSighting((Sighting)data, (SightingView)v);
				break;

			case SightingView.HIDE_SIGHTING:	// hide sighting
				if (authenticated())
					hideSighting((Sighting)data, sv);
				break;

			case SightingView.HIDE_DISH:	// hide dish
				if (authenticated())
					hideDish((Sighting)data, sv);
				break;

			case SightingView.HIDE_PLACE:	// hide place
				if (authenticated())
					hidePlace((Sighting)data, sv);
				break;

			case SightingView.GHOST_BUTTON:	// unhide
				// The ghost button undoes whatever actionsApplied records; a tried action has no
				// undo and leaves the card as it is.
				Sighting s = (Sighting)data;
				if (s.actionsApplied == Sighting.ACTION_TYPE_HIDE_SIGHTING)
					unhideSighting(sv, s);
				else if (s.actionsApplied == Sighting.ACTION_TYPE_HIDE_DISH)
					unhideDish(sv, s);
				else if (s.actionsApplied == Sighting.ACTION_TYPE_HIDE_PLACE)
					unhidePlace(sv, s);
				else if (s.actionsApplied == Sighting.ACTION_TYPE_TRIED_SIGHTING)
					;	// no-op
				break;
		}
	}

	boolean authenticated()
	{
		// While logged out this registers the login receiver, shows the login screen and returns
		// false. onResume later removes the receiver and refreshes if a login arrived.
		if (User.isNotLoggedIn())
		{
			getActivity().registerReceiver(dataChangedReceiver, broadcastFilter);
			registeredForBroadcast = true;
			HomeActivity.showAuthentication(getActivity());

			return false;
		}

		return true;
	}

	// === Hide things ===

	// The following methods assume that a previous call to authenticated()
	// was performed on the calling thread.

	void hideSighting(Sighting s, SightingView sv)
	{
		if (s != null)
		{
			// actionsApplied is set before the request so the ghost card and the undo paths know
			// which hide to reverse.
			s.actionsApplied = Sighting.ACTION_TYPE_HIDE_SIGHTING;
			// toggleHide sends the change and may return null; the card switches to ghost mode at
			// once, without waiting for the reply.
			AsyncHttpRequest r = s.toggleHide(defaultJsonResponseHandler);
			setActionBarProgress(true);

			sv.configureGhostMode(s);
			sv.setGhostMode(true, true);

			// When firstHide is set, a hint dialog replaces the card's slide-away. Its cancel
			// button carries an UNHIDE_SIGHTING message holding this view, and its OK button goes
			// to onClick(DialogInterface, int), which does nothing.
			if (firstHide)
			{
				CustomDialogFragment dialog = CustomDialogFragment.newInstance(
						R.string.browse_hint_dialog_title_hide_sighting,
						R.string.browse_hint_dialog_message_hide_sighting);
				dialog.setTargetFragment(this, 0);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						R.string.browse_hint_dialog_ok, this, null);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						R.string.browse_hint_dialog_cancel,
						null, actionButtonHandler.obtainMessage(UNHIDE_SIGHTING, sv));
				dialog.show(getFragmentManager(), "dialog");

				firstHide = false;
			}
			else
			{
				// Without the hint, the card's left tab closes and the stream moves on to the next
				// card.
				sv.collapseLeftTab(true);
				streamView.advanceRightOf(sv);
			}

			// The Explore value set as user data makes defaultJsonResponseHandler log hid_sighting
			// when the reply arrives.
			if (r != null)
				r.setUserData(Explore.hid_sighting);
		}
	}

	/**
	 * The server change is sent only if the sighting is still marked hidden. For example, after a
	 * dialog undo has reset actionsApplied to none, a ghost-button tap only clears ghost mode and
	 * sends no second request.
	 */
	void unhideSighting(SightingView sv, Sighting s)
	{
		AsyncHttpRequest r = null;

		if (s != null && s.actionsApplied == Sighting.ACTION_TYPE_HIDE_SIGHTING)
		{
			r = s.toggleHide(defaultJsonResponseHandler);
			s.actionsApplied = Sighting.ACTION_TYPE_NONE;
			setActionBarProgress(true);
		}

		if (sv != null)
			sv.setGhostMode(false, true);

		if (r != null)
			r.setUserData(Explore.unhid);
	}

	void hideDish(Sighting s, SightingView sv)
	{
		// Requires the sighting's item; the hide is applied to the item rather than to the
		// sighting.
		if (s != null && s.item != null)
		{
			s.actionsApplied = Sighting.ACTION_TYPE_HIDE_DISH;
			AsyncHttpRequest r = s.item.toggleHide(defaultJsonResponseHandler);
			setActionBarProgress(true);

			sv.configureGhostMode(s);
			sv.setGhostMode(true, true);

			if (firstHide)
			{
				CustomDialogFragment dialog = CustomDialogFragment.newInstance(
						R.string.browse_hint_dialog_title_hide_dish,
						R.string.browse_hint_dialog_message_hide_dish);
				dialog.setTargetFragment(this, 0);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						R.string.browse_hint_dialog_ok, this, null);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						R.string.browse_hint_dialog_cancel,
						null, actionButtonHandler.obtainMessage(UNHIDE_DISH, sv));
				dialog.show(getFragmentManager(), "dialog");

				firstHide = false;
			}
			else
			{
				sv.collapseLeftTab(true);
				streamView.advanceRightOf(sv);
			}

			if (r != null)
				r.setUserData(Explore.hid_item);
		}
	}

	void unhideDish(SightingView sv, Sighting s)
	{
		AsyncHttpRequest r = null;

		// Same guard as unhideSighting, applied to the item hide.
		if (s != null && s.item != null && s.actionsApplied == Sighting.ACTION_TYPE_HIDE_DISH)
		{
			r = s.item.toggleHide(defaultJsonResponseHandler);
			s.actionsApplied = Sighting.ACTION_TYPE_NONE;
			setActionBarProgress(true);
		}

		if (sv != null)
			sv.setGhostMode(false, true);

		if (r != null)
			r.setUserData(Explore.unhid);
	}

	void hidePlace(Sighting s, SightingView sv)
	{
		// Requires the sighting's place; the hide is applied to the place.
		if (s != null && s.place != null)
		{
			s.actionsApplied = Sighting.ACTION_TYPE_HIDE_PLACE;
			AsyncHttpRequest r = s.place.toggleHide(defaultJsonResponseHandler);
			setActionBarProgress(true);

			sv.configureGhostMode(s);
			sv.setGhostMode(true, true);

			if (firstHide)
			{
				CustomDialogFragment dialog = CustomDialogFragment.newInstance(
						R.string.browse_hint_dialog_title_hide_place,
						R.string.browse_hint_dialog_message_hide_place);
				dialog.setTargetFragment(this, 0);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						R.string.browse_hint_dialog_ok, this, null);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						R.string.browse_hint_dialog_cancel,
						null, actionButtonHandler.obtainMessage(UNHIDE_PLACE, sv));
				dialog.show(getFragmentManager(), "dialog");

				firstHide = false;
			}
			else
			{
				sv.collapseLeftTab(true);
				streamView.advanceRightOf(sv);
			}

			if (r != null)
				r.setUserData(Explore.hid_place);
		}
	}

	void unhidePlace(SightingView sv, Sighting s)
	{
		AsyncHttpRequest r = null;

		// Same guard as unhideSighting, applied to the place hide.
		if (s != null && s.place != null && s.actionsApplied == Sighting.ACTION_TYPE_HIDE_PLACE)
		{
			r = s.place.toggleHide(defaultJsonResponseHandler);
			s.actionsApplied = Sighting.ACTION_TYPE_NONE;
			setActionBarProgress(true);
		}

		if (sv != null)
			sv.setGhostMode(false, true);

		if (r != null)
			r.setUserData(Explore.unhid);
	}

	// === Want, tried, love reactions ===

	// The following methods assume that a previous call to authenticated()
	// was performed on the calling thread.

	void wantSighting(Sighting s, SightingView sv)
	{
		if (s != null)
		{
			// -1 is sent when the sighting has no current review.
			int reviewID = (s.currentReview != null) ? s.currentReview.reviewID : -1;
			AsyncHttpRequest r = Renbezo.markSighting(s.id, reviewID,
				"want", defaultJsonResponseHandler);

			// The memento stores the sighting and view so that defaultJsonResponseHandler can
			// commit the change with toggle() or roll it back with restore().
			if (r != null)
				r.setUserData(SightingMemento.WANT(s, sv));

			// A phantom state shows the opposite of s.wanted until the server replies; s.wanted
			// itself is not changed here.
			sv.setPhantomWant(!s.wanted);
			sv.configureRightTab(s);
			setActionBarProgress(true);

			// The hint shows only when the tap is adding a want. For example, with s.wanted false
			// and firstWant true, the dialog appears and the stored flag is set so it does not
			// return.
			if (firstWant && !s.wanted)
			{
				CustomDialogFragment dialog = CustomDialogFragment.newInstance(
						R.string.browse_hint_dialog_title_want_sighting,
						R.string.browse_hint_dialog_message_want_sighting);
				dialog.setTargetFragment(this, 0);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						android.R.string.ok, this, null);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						R.string.browse_hint_dialog_show_me,
						null, actionButtonHandler.obtainMessage(GOTO_ME));
				dialog.show(getFragmentManager(), "dialog");

				firstWant = false;

				Macros.FS_DEFAULT_SET_BOOL(FTUE_DID_FIRST_WANT, true);
			}
			else
			{
				sv.collapseRightTab(true);
				streamView.advanceRightOf(sv);
			}
		}
	}

	void triedSighting(Sighting s, SightingView sv)
	{
		if (s != null)
		{
			// The new tried state is the opposite of the current flag; it is shown as a phantom
			// until the reply settles it.
			boolean tried = !s.tried;
			int reviewID = s.currentReview != null ? s.currentReview.reviewID : -1;

			AsyncHttpRequest r = Renbezo.markSighting(s.id, reviewID,
					"tried", defaultJsonResponseHandler);

			if (r != null)
				r.setUserData(SightingMemento.TRIED(s, sv));

			sv.setPhantomTried(tried);
			sv.configureRightTab(s);
			setActionBarProgress(true);
			sv.collapseRightTab(true);
			streamView.advanceRightOf(sv);
		}
	}

	void lovedSighting(Sighting s, SightingView sv)
	{
		if (s != null)
		{
			int reviewID = s.currentReview != null ? s.currentReview.reviewID : -1;
			AsyncHttpRequest r = Renbezo.markSighting(s.id, reviewID,
					"loved", defaultJsonResponseHandler);

			if (r != null)
				r.setUserData(SightingMemento.LOVED(s, sv));

			// The loved reaction reads and flips s.nommed.
			sv.setPhantomLoved(!s.nommed);
			sv.configureRightTab(s);
			setActionBarProgress(true);

			sv.collapseRightTab(true);
			streamView.advanceRightOf(sv);
		}
	}

	/**
	 * Positive hint-dialog buttons are wired to this listener and need no action.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The bounds check drops taps outside data, including the footer row, whose position
		// equals data.size().
		if (position >= 0 && position < data.size())
		{
			// Deal rows open the deal page; every other row opens the detail screen.
			Sighting s = data.get(position);

			if (s instanceof Deal)
				onDealTapped((Deal)s);
			else
				showDetailActivity(s, (SightingView)v);
		}
	}

	void onDealTapped(Deal deal)
	{
		// The tap is recorded on the deal even when the user is logged out and no page opens.
		deal.dealTapped();

		if (authenticated())
		{
			// Open a WebView to show the deal:

			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", deal.url);

			// A single delegate is reused for every deal, and its deal is replaced before it is
			// put into the intent as a parcelable extra.
			createWebViewDelegate();
			if (webViewDelegate != null)
				webViewDelegate.deal = deal;

			intent.putExtra("webview-delegate", webViewDelegate);
			// The extras pass the deal URL, the delegate and a hide-urls flag to WebViewActivity.
			intent.putExtra("hide-urls", true);
			startActivity(intent);

			// Metrics:

			METRICS(metricsFilterString(), Explore.tapped_special, null,
					"distance", deal.distance);
		}
	}

	/**
	 * More flexible form:  data object can be Sighting or Review.
	 */
	protected void showDetailActivity(Object dataObject, CardView cardView)
	{
		// Accepts a Sighting or a Review; any other payload returns before an activity starts.
		Intent intent = new Intent(getActivity(), DetailActivity.class);

		if (dataObject instanceof Sighting)
		{
			Sighting s = (Sighting)dataObject;
			// The review's dirty flag is cleared before the object is put into the intent.
			if (s.currentReview != null)
				s.currentReview.dirty = false;
			intent.putExtra("sighting", s);
		}
		else if (dataObject instanceof Review)
		{
			Review r = (Review)dataObject;
			r.dirty = false;
			intent.putExtra("review", r);
		}
		else
			return;

		// Stash the displayed photo in the application cache for the
		// detail view:

		if (cardView != null)
		{
			// The card's current bitmap is cached in the application, and photo_cached tells the
			// detail screen to look for it there.
			Macros.FS_APPLICATION().cacheObject(cardView.getPhotoBitmap(), 10000L);
			intent.putExtra("photo_cached", true);
		}

		startActivity(intent);

		if (dataObject instanceof Sighting)
			METRICS(Explore.discovered, Explore.tapped_sighting, (Sighting)dataObject);
	}

	void showPlaceActivity(Place place, Sighting s)
	{
		if (isResumed() && place != null)
		{
			Intent intent = new Intent(getActivity(), PlaceActivity.class);
			// SINGLE_TOP reuses a PlaceActivity already at the top of the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("place", place);
			startActivity(intent);

			METRICS(Explore.discovered, Explore.tapped_place, s);
		}
	}

	void showErrorDialog(int title, int message, String messageText)
	{
		// Dialogs are shown only while resumed, when the fragment manager can commit the
		// transaction.
		if (isResumed())
		{
			CustomDialogFragment d = CustomDialogFragment.newInstance(
					title,
					message);

			// Now configure the dialog before it gets shown:

			Bundle args = d.getArguments();

			// Positive button is 'OK', no negative button:

			args.putInt("button-positive", android.R.string.ok);
			// The dialog's argument bundle is edited before show, so the dialog has a single OK
			// button and an optional literal message.
			args.remove("button-negative");

			if (!TextUtils.isEmpty(messageText))
				args.putString("message-text", messageText);

			// Only one error dialog can show, so remove an existing one first:

			FragmentManager mgr = getFragmentManager();
			FragmentTransaction trans = mgr.beginTransaction();
			// Any fragment tagged "dialog" is replaced, including an open hint dialog, since those
			// use the same tag.
			Fragment prev = mgr.findFragmentByTag("dialog");
			if (prev != null)
				trans.remove(prev);
			d.show(trans, "dialog");
		}
	}

	// === Handles Handler messages ===

	public boolean handleMessage(Message msg)
	{
		// Messages arriving while the fragment is being removed or is detached are consumed and
		// ignored.
		if (this.isRemoving() || this.isDetached())
			return true;

		switch (msg.what)
		{
			case SHOW_NO_RESULTS:
				showNoResults(msg.arg1, msg.arg2);
				return true;

			case HIDE_NO_RESULTS:
				if (noResultsView != null)
					noResultsView.setVisibility(View.GONE);
				return true;

			case CLEAR_STREAM:
				if (data != null)
				{
					data.clear();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				return true;

			case SHOW_PROGRESS_MSG:
				showProgressDialog((String)msg.obj);
				msg.obj = null;
				return true;

			case HIDE_PROGRESS_MSG:
				if (isResumed())
					((BrowseActivity)getActivity()).hideProgressDialog();
				return true;

			case FETCH_NEXT_PAGE:
			{
				// Clears queued duplicates so one page fetch runs per burst of requests.
				handler.removeMessages(FETCH_NEXT_PAGE);
				Activity activity = getActivity();
				if (activity == null || activity.isFinishing())
					return true;

				if (streamView != null && data != null)
				{
					// Loads only if the footer is still visible. For example, with 10 rows, a last
					// visible position of 9 returns, while 10 (the footer) fetches the next page.
					int visibleLimitPosition = streamView.getLastVisiblePosition();
					if (visibleLimitPosition < data.size())
						return true;

					setActionBarProgress(true);
					loadNextPage();
				}
				return true;
			}

			case ScrollController.ON_NEXT_PAGE:
			{
				// Show the loading view if more pages remain:

				handler.removeMessages(ScrollController.ON_NEXT_PAGE);

				// For example, currentPage 2 of 5 with no load running shows the footer, which
				// then schedules FETCH_NEXT_PAGE.
				if (!loadingData && currentPage < totalPages)
					showLoadingView();

				return true;
			}

			case ScrollController.ON_IDLE:
			{
				// Any further queued idle messages are dropped, so a burst of requests leads to
				// one image pass; no pass runs while a fling is in progress.
				handler.removeMessages(ScrollController.ON_IDLE);

				if (!scrollController.isFlinging())
					doIdle();

				return true;
			}

			case HIDE_LOADING_VIEW:
				hideLoadingView();
				return true;

			case ScrollController.ON_NOT_IDLE:
			{
				// Cancels image downloads tagged IMAGE_DOWNLOAD_TAG once scrolling starts.
				downloadClient.cancelRequests(ViewUtilities.IMAGE_DOWNLOAD_TAG, true);
				return true;
			}

			case ScrollController.ON_LOAD_IMAGES:
			{
				updateImages();
				return true;
			}
		}

		// Returning false leaves unknown codes unhandled.
		return false;
	}

	void showNoResults(int msgId, int iconId)
	{
		// -1 selects the general no-results text and the search icon. The button label follows the
		// message, and the message id is stored on the button for onClick.
		if (noResultsView != null)
		{
			// Which text to use:

			if (msgId == -1)
				msgId = R.string.browse_no_results;

			// Which icon to use:

			if (iconId == -1)
				iconId = R.drawable.explore_empty_search;

			// Select appropriate button label based on msgId:

			int actionId;
			switch (msgId)
			{
				case R.string.browse_deals_no_results:
					actionId = R.string.browse_deals_no_results_action;
					break;
				case R.string.browse_follow_no_results:
					actionId = R.string.browse_follow_no_results_action;
					break;
				case R.string.browse_follow_no_results_logged_out:
					actionId = R.string.browse_no_results_action_logged_out;
					break;
				case R.string.browse_me_no_results_logged_out:
					actionId = R.string.browse_no_results_action_logged_out;
					break;
				case R.string.browse_guides_no_results:
					actionId = R.string.browse_guides_no_results_action;
					break;
				case R.string.browse_me_no_results:
					actionId = R.string.browse_me_no_results_action;
					break;
				case R.string.browse_search_no_results:
					actionId = R.string.browse_search_no_results_action;
					break;
				default:
					actionId = R.string.browse_no_results_action;
					break;
			}

			TextView tv = (TextView)noResultsView.findViewById(R.id.message);
			tv.setText(getText(msgId));
			ImageView iv = (ImageView)noResultsView.findViewById(R.id.icon);
			iv.setImageResource(iconId);
			Button b = (Button)noResultsView.findViewById(R.id.action_button);
			b.setText(getText(actionId));
			// The stored message id decides the button's action in onClick(View).
			b.setTag(R.id.key_item, msgId);

			// Fades the card in from transparent to opaque over 250 ms.
			ViewUtilities.fade(noResultsView, 0, 0.0f, 1.0f, 250L);
		}
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.action_button)
		{
			// Reads back the message id stored by showNoResults and chooses the action for it.
			int msgId = (Integer)v.getTag(R.id.key_item);

			switch (msgId)
			{
				case R.string.browse_deals_no_results:
				case R.string.browse_me_no_results:
					((BrowseActivity)getActivity()).selectFilter(1);
					break;

				case R.string.browse_follow_no_results:
					// Following, with no results, opens the following feed, reusing it if it is
					// already on top.
					Intent i = new Intent(getActivity(), FollowingFeedActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
					break;

				case R.string.browse_follow_no_results_logged_out:
				case R.string.browse_me_no_results_logged_out:
					// The same login flow as authenticated(): a login while away makes onResume
					// refresh the stream.
					getActivity().registerReceiver(dataChangedReceiver, broadcastFilter);
					registeredForBroadcast = true;
					HomeActivity.showAuthentication(getActivity());
					break;

				case R.string.browse_search_no_results:
					BrowseActivity activity = (BrowseActivity)getActivity();
					// A failed search is reset to nearest and filter 101, reselected by force, and
					// then the activity closes the search.
					Filter.setNearest();
					Filter.setFilterResults(101);
					activity.selectFilter(1, true);	// forced
					activity.onClose();		// clear the search
					break;

				default:
					((BrowseActivity)getActivity()).handleRefresh();
			}
		}

	}

	// === Helper methods ===

	void METRICS(Explore action, Explore subaction, Sighting s)
	{
		// The screen name depends on whether the activity is showing its map.
		BrowseActivity a = (BrowseActivity)getActivity();
		Metrics.log(a != null && a.isShowingMap() ? "explore_map" : "explore",
				metricsFilterString(), action, subaction, s, currentPage);
	}

	void METRICS(Explore action, SightingMemento memento)
	{
		// Turns the memento's kind and flag, as left by toggle() or restore(), into the matching
		// subaction. For example, WANT with flag true gives wanted, and false gives unwanted.
		Explore subaction = null;

		switch (memento.getKind())
		{
			case WANT:
				if (memento.getFlag())
					subaction = Explore.wanted;
				else
					subaction = Explore.unwanted;
				break;

			case TRIED:
				if (memento.getFlag())
					subaction = Explore.tried;
				else
					subaction = Explore.untried;
				break;

			case LOVED:
				if (memento.getFlag())
					subaction = Explore.loved;
				else
					subaction = Explore.unloved;
				break;
		}

		Sighting s = memento.getData();

		// This form always logs to the "explore" screen, whether or not the map is showing.
		Metrics.log("explore", metricsFilterString(),
				action, subaction, s, currentPage);
	}

	void METRICS(String subscreen, Explore action, Explore subaction, Object... extras)
	{
		String screen = "explore";
		BrowseActivity activity = (BrowseActivity)getActivity();

		if (activity != null && activity.isShowingMap())
			screen = "explore_map";

		// Special cases:

		if (subaction == Explore.set_location_updated_location)
		{
			// A location update is logged as its own screen with the explored and updated_location
			// values, whatever the caller passed.
			screen = "explore_set_location";
			subscreen = null;
			action = Explore.explored;
			subaction = Explore.updated_location;
		}

		// Enum values are logged by name, and an empty extras array is passed as null.
		Metrics.log(screen, subscreen,
				action != null ? action.name() : null,
				subaction != null ? subaction.name() : null,
				extras != null && extras.length > 0 ? extras : null);
	}

	// Smallest distance among the sightings in the list; NaN if the list is empty:

	static double nearestResultDistance(List<Sighting> list)
	{
		// For example, distances 3.2 and 0.8 give 0.8, while a null or empty list gives NaN.
		double baseDistance;
		if (list == null || list.size() == 0)
			baseDistance = Double.NaN;
		else
		{
			baseDistance = Double.MAX_VALUE;
			for (Sighting s : list)
				baseDistance = Math.min(baseDistance, s.distance);
		}

		return baseDistance;
	}

	void pushMetricsContext(Metrics.Explore context)
	{
		// Kept until the next first-page response logs it.
		metricsContext = context;
	}

	String metricsFilterString()
	{
		// Nothing to report while the activity is unavailable:

		BrowseActivity activity = (BrowseActivity)getActivity();
		// Returns null while the activity is missing, finishing or paused, so metrics logged then
		// have no filter string.
		if (activity == null || activity.isFinishing() || activity.isPaused())
			return null;

		return activity.metricsFilterString();
	}

	// === AsyncHttpClient ResponseHandler impls ===

	/**
	 * Default handler for JSON responses to want/tried/loved and hide
	 * requests.
	 */
	JsonHttpResponseHandler defaultJsonResponseHandler = new JsonHttpResponseHandler()
	{
		// Runs for every want, tried, loved and hide request. It hides the progress bar, then
		// commits or rolls back the change according to the status in the JSON body.
		@Override
		public void onFinish(AsyncHttpResponse response)
		{
			// Hide the progress bar:

			setActionBarProgress(false);

			// Inspect the response and status code:

			Object jsonObj = response.data;
			// The status comes from the JSON body through Renbezo.getStatusCode; a body that is
			// not a JSONObject gives -1.
			response.data = null;
			int statusCode = jsonObj instanceof JSONObject ?
					Renbezo.getStatusCode((JSONObject)jsonObj) : -1;

			// Do the appropriate thing:

			if (response.request != null && response.request.getUserData() != null)
			{
				Object userData = response.request.getUserData();

				// A memento commits with toggle() only on status 200; any other status, including
				// -1, rolls it back with restore().
				if (userData instanceof SightingMemento)
				{
					SightingMemento m = (SightingMemento)userData;
					if (statusCode == 200)
						m.toggle();
					else
						m.restore();

					// And metrics:

					METRICS(Explore.interacted_with_food, m);
				}
				else if (userData instanceof Explore)
				{
					// Hide and unhide requests carry an Explore value, which is only logged.
					Explore subaction = (Explore)userData;
					METRICS(metricsFilterString(), Explore.interacted_with_food, subaction);
				}
			}
		}

		/**
		 * Restores the sighting state saved before the request.
		 */
		@Override
		public void onFailure(AsyncHttpResponse response)
		{
			// A failed request rolls back a want, tried or loved change; hides are left as they
			// are.
			Log.d(TAG, "defaultJsonResponseHandler.onFailure: " + response);
			super.onFailure(response);

			setActionBarProgress(false);

			if (response.request != null && response.request.getUserData() != null)
			{
				Object userData = response.request.getUserData();

				if (userData instanceof SightingMemento)
				{
					SightingMemento m = (SightingMemento)userData;
					m.restore();
				}
			}
		}
	};


	JsonHttpResponseHandler sightingsResponseHandler = new JsonHttpResponseHandler()
	{
		// Parses one page. It updates pagination, appends valid sightings, inserts deals,
		// refreshes the list, finishes the load and logs metrics.
		@Override
		public void onFinish(JSONObject json, AsyncHttpResponse response)
		{
			// json may be null here, so the pagination is logged only when json is present.
			Log.d(TAG, "onFinish(JSONObject): current page: " + currentPage +
					", pagination: " + (json != null ? json.optJSONObject("pagination") : null));

			// The request has finished, so the handle is dropped whether or not the body can be
			// used.
			apiRequest = null;	// request is done

			if (json == null)
				return;
			else if (getActivity() == null || getActivity().isFinishing())
				return;

			// For example, page 3 of 3 hides the footer because no later page exists.
			totalPages = Renbezo.getTotalPages(json);
			if (currentPage >= totalPages)
			{
				handler.sendMessage(handler.obtainMessage(HIDE_LOADING_VIEW));
			}

			JSONObject pagination = json.optJSONObject("pagination");
			if (pagination != null)
			{
				// total_entries defaults to 0 when pagination is present without it.
				totalResults = pagination.optInt("total_entries", 0);
			}

			// Stash the relevant item data list:

			JSONObject _data = json.optJSONObject("data");

			// A body without data ends the load with nothing added.
			if (_data == null)
			{
				setActionBarProgress(false);
				didPopulateSightings();
				return;
			}

			// Handle sightings response:

			JSONArray _sightings = _data.optJSONArray("sightings");
			// The list size before this page, so that deals can be inserted after this page's
			// first sighting.
			int origDataLen = data.size();	// used to determine position to insert deals

			// If the response contains no sightings for a manually set
			// location while the search area is within the map, fall back
			// to "Anywhere" and search again.

			Object userData = response.request.getUserData();
			// When a manual location in map mode finds no sightings, the area is widened to
			// anywhere and the same page is requested again. The method returns before
			// didPopulateSightings, so progress stays on until the retry answers.
			if ((_sightings == null || _sightings.length() == 0) &&
					userData instanceof ManualLocation &&
					Filter.areaIsWithinMap())
			{
				Filter.setAnywhere();
				requestCurrentPageResults();

				// Since an automatic re-search was triggered, reset the
				// map zoom:

				BrowseActivity activity = (BrowseActivity)getActivity();
				if (activity != null && activity.mapFrag != null)
					activity.mapFrag.resetZoom(true);	// switch back to full zoom

				return;
			}

			// Get the number of sightings in the response.
			// Set skipDeals to whether or not to add Deals to the list.
			// Suppress deal addition if count is zero and the Deals filter
			// isn't selected:

			int numResultsReturned = 0;

			if (_sightings != null)
			{
				numResultsReturned = _sightings.length();

				// Entries that are not objects are logged; sightings that fail
				// Sighting.validObject are skipped.
				for (int i = 0; i < numResultsReturned; i++)
				{
					JSONObject obj = _sightings.optJSONObject(i);
					if (obj != null)
					{
						Sighting s = new Sighting(obj, true);
						if (Sighting.validObject(s))
							data.add(s);
					}
					else
						Log.w(TAG, "responseData: Response object unknown! Object: " + _sightings.opt(i));
				}
			}

			// For example, with a filter other than 105 and no sightings in the response, the
			// page's deals are not added.
			boolean skipDeals = Filter.filterResults() != 105 &&
					numResultsReturned == 0;

			// Add the deals:

			JSONArray _deals = _data.optJSONArray("deals");
			boolean gotADeal = false;
			// Compares list sizes, so a page whose sightings were all invalid counts as having
			// none.
			boolean gotSightings = data.size() > origDataLen;

			if (_deals != null && !skipDeals)
			{
				int count = _deals.length();

				for (int i = 0; i < count; i++)
				{
					JSONObject obj = _deals.optJSONObject(i);
					if (obj != null)
					{
						// With sightings on the page, each deal goes to the same index. For
						// example, with origDataLen 20 and deals A then B, A lands at 21, then B
						// takes 21 and A moves to 22.
						Deal d = new Deal(obj);

						// With sightings on this page, insert the deal
						// after the page's first sighting; otherwise
						// append it.

						if (gotSightings)
							data.add(origDataLen + 1, d);
						else
							data.add(d);
						gotADeal = true;
					}
					else
						Log.w(TAG, "responseData: Response (deal) object unknown! Object: " + _deals.opt(i));
				}
			}

			// Update the adapter/stream view & map:

			adapter.notifyDataSetChanged();
			// The adapter is notified before didPopulateSightings so the empty-card check and the
			// map read the updated list.
			didPopulateSightings();

			// Metrics:

			String metricsFilter = metricsFilterString();

			// The nearest result distance is computed from the first page:

			double nearestResultDist = Double.NaN;
			// Nearest distance is computed on page 1 only. A result of MAX_VALUE means no sighting
			// reported a smaller distance, and it becomes -1 along with NaN.
			if (currentPage == 1)
			{
				nearestResultDist = nearestResultDistance(data);
				if (Double.isNaN(nearestResultDist) || nearestResultDist >= Double.MAX_VALUE)
					nearestResultDist = Double.NaN;
			}
			if (Double.isNaN(nearestResultDist))
				nearestResultDist = -1.0;		// nearest result is unknown

			// The pushed context is logged with the query, nearest distance and total results on
			// the first page only; later pages log paged.
			if (metricsContext != null && currentPage == 1)
			{
				METRICS(metricsFilter, Explore.explored, metricsContext,
						"query", currentSearch,
						"nearest_result", nearestResultDist,
						"how_many_results", totalResults);
			}

			if (currentPage > 1)
				METRICS(metricsFilter, Explore.explored, Explore.paged);

			if (gotADeal)
				METRICS(metricsFilter, Explore.got_specials, null,
						"nearest_result", nearestResultDist);

			// Cleared so that later page loads do not log the search context again.
			metricsContext = null;
		}

		@Override
		public void onFailure(AsyncHttpResponse response)
		{
			Log.e(TAG, "sightingsResponseHandler.onFailure(" + response + ")");

			// Clears the request handle and loading flag so a later scroll can retry.
			apiRequest = null;

			setActionBarProgress(false);

			// The page that failed is asked for again on the next scroll to the end.
			loadingData = false;
			// For example, a failed page 4 sets currentPage to 3, and the next loadNextPage asks
			// for page 4 again; a failed page 1 stays at 1.
			if (currentPage > 1)
				currentPage--;

			// Only report the error while the fragment is resumed:

			if (!isResumed())
				return;

			// Errors are checked in order: no internet, an interrupted request (silent), status
			// 503, then the server's message, and finally a generic retry message.
			RenbezoApplication app = Macros.FS_APPLICATION();
			if (app != null && !app.haveInternet())
				showErrorDialog(R.string.network_error, R.string.no_network, null);
			else if (response != null && response.wasInterrupted())
			{
				// Interrupted requests show no error
			}
			else if (response != null && response.statusCode == 503)
				showErrorDialog(R.string.network_error, R.string.error_maintenance, null);
			else
			{
				String err = response != null ? response.getErrorMessage() : null;
				if (!TextUtils.isEmpty(err))
					showErrorDialog(R.string.network_error, 0, err);
				else
					showErrorDialog(R.string.network_error, R.string.please_try_again, null);
			}

			// The progress dialog is hidden after the error dialog is shown, unless the early
			// return above skipped both.
			handler.sendEmptyMessage(HIDE_PROGRESS_MSG);
		}
	};

	DownloadHttpResponseHandler downloadHandler = new DownloadHttpResponseHandler()
	{
		@Override
		public void onFinish(AsyncHttpResponse response)
		{
			// Each finished image download redraws any cards still showing placeholders.
			updateImages();
		}

		@Override
		public void onFailure(AsyncHttpResponse response)
		{
			Log.e(TAG, "downloadHandler.onFailure(" + response + ")");
		}
	};

	/**
	 * Registered while authentication is shown; a login broadcast makes
	 * onResume() force-reload the list.
	 */
	final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver()
	{
		// A login broadcast only sets forceReload; the reload itself waits for onResume.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.renbezo.auth.login"))
			{
				forceReload = true;
			}
		}
	};

	ViewGroup.OnHierarchyChangeListener streamViewHierarchyListener = new ViewGroup.OnHierarchyChangeListener()
	{
		/**
		 * Any time a new sighting or deal view is added to the view
		 * hierarchy, generate a msg to recalc the scrollController snap
		 * position.
		 */
		@Override
		public void onChildViewAdded(View parent, View child)
		{
			// Delayed by 300 ms, so a burst of added rows ends in one idle pass, because ON_IDLE
			// removes the other queued idle messages.
			if (child != null &&
					(child instanceof SightingView || child.getId() == R.id.deal_view) &&
					handler != null)
				handler.sendEmptyMessageDelayed(ScrollController.ON_IDLE, 300L);
		}

		@Override
		public void onChildViewRemoved(View parent, View child)
		{
		}
	};

	/**
	 * Starts image work for the visible rows. Sightings without a cached photo are downloaded;
	 * deal images come from dealImages when still alive, and are otherwise downloaded unless
	 * already cached. updateImages() runs at the end of each pass.
	 */
	public void doIdle()
	{
		AdapterView<?> stream = streamView;
		AsyncHttpClient http = downloadClient;
		WeakReference<Bitmap> imgRef;
		ImageView iv;

		// Only the child views currently attached are visited, which are the visible rows.
		int count = stream.getChildCount();
		boolean haveUncachedImages = false;

		for (int i = 0; i < count; i++)
		{
			View v = stream.getChildAt(i);

			if (v == null)
				continue;
			else if (v instanceof SightingView)
			{
				SightingView sv = (SightingView)v;

				// Rows without bound data are skipped.
				if (sv.getData() == null)
					continue;

				Sighting sighting = sv.getSighting();
				if (!sighting.hasPhotoCached())
				{
					String url = sighting.getPhotoUrl();

					if (!TextUtils.isEmpty(url))
					{
						// Downloads share IMAGE_DOWNLOAD_TAG so ON_NOT_IDLE can cancel them, and
						// downloadHandler calls updateImages when each one finishes.
						AsyncHttpRequest r = http.get(ViewUtilities.IMAGE_DOWNLOAD_TAG, url, downloadHandler);
						if (r != null)
							r.execute();
					}
				}
			}
			else if (v.getId() == R.id.deal_view)
			{
				Object tag;

				if ((tag = v.getTag()) instanceof Deal)
				{
					Deal deal = (Deal)tag;
					Bitmap img;

					// See if we've got the image in the weak hashmap:

					if ((imgRef = dealImages.get(deal.imageUrl)) != null)
					{
						// The weak reference can be empty; in that case no download is started
						// here, and updateImages falls back to deal.getImage.
						img = imgRef.get();
						if (img != null)
						{
							iv = (ImageView)v.findViewById(R.id.photo);
							if (iv != null)
							{
								iv.setImageBitmap(img);
								SightingListAdapter.setDealCardVisibility(v, View.VISIBLE);
							}
						}
					}

					// Otherwise download it if it isn't cached; updateImages()
					// gets called on completion:

					else if (!deal.hasImageCached())
					{
						// Only deals whose image is neither in dealImages nor in the deal's own
						// cache are downloaded.
						http.get(ViewUtilities.IMAGE_DOWNLOAD_TAG, deal.imageUrl, downloadHandler).execute();
					}
				}
			}
		}

		// If there were no uncached images, we have to call updateImages()
		// manually:

		if (!haveUncachedImages)
			updateImages();
	}

	/**
	 * Swaps placeholders for loaded images on visible rows and refreshes deal images, then redraws
	 * the list.
	 */
	private void updateImages()
	{
		// Pending image loads are cleared before the view checks, while the scroll controller
		// still exists.
		if (getActivity() == null || getActivity().isFinishing())
			return;

		if (scrollController != null)
			scrollController.clearPendingLoadImages();

		if (isRemoving() || isDetached() || streamView == null)
			return;

		AdapterView<?> stream = streamView;
		int count = stream.getChildCount();
		View view;

		for (int i = 0; i < count; i++)
		{
			view = stream.getChildAt(i);

			if (view == null)
				continue;

			else if (view instanceof SightingView)
			{
				SightingView sv = (SightingView)view;

				// Only cards still showing a placeholder are swapped to their photo.
				if (sv == null || !sv.isShowingPlaceholder())
					continue;

				Bitmap photo = sv.getSighting().getPhoto(null);
				sv.transitionToPhoto(photo);
			}
			else if (view.getId() == R.id.deal_view)
			{
				Object tag;

				if ((tag = view.getTag()) instanceof Deal)
				{
					Deal deal = (Deal)tag;
					Bitmap img = null;
					WeakReference<Bitmap> imgRef;
					ImageView iv;

					// Always refresh image:

					if ((imgRef = dealImages.get(deal.imageUrl)) != null)
						img = imgRef.get();
					// The weak cache is tried first, then the deal's own image; a found bitmap is
					// shown and stored in dealImages again.
					if (img == null)
						img = deal.getImage(null);

					if (img != null)
					{
						iv = (ImageView)view.findViewById(R.id.photo);
						if (iv != null)
						{
							iv.setImageBitmap(img);
							SightingListAdapter.setDealCardVisibility(view, View.VISIBLE);
						}

						dealImages.put(deal.imageUrl, new WeakReference<Bitmap>(img));
					}
				}
			}
		}

		// Redraws the list so swapped images appear at once.
		stream.invalidate();
	}

	/**
	 * Shows the activity's ProgressDialog.  A null message selects the
	 * default message for the current filter.
	 */
	void showProgressDialog(String message)
	{
		// Nothing is shown while the activity is missing, finishing or paused.
		BrowseActivity activity = (BrowseActivity)getActivity();

		if (activity == null || activity.isFinishing() || activity.isPaused())
			return;

		int filter;
		int msgId;

		// Special handling if we're loading a search:

		if (message != null)
			msgId = -1;
		else
		{
			// With no message given, the text follows the activity's current filter; unlisted
			// filters get the general loading text.
			filter = activity.getCurrentFilter();
			switch (filter)
			{
				case 1:		// nearest
					msgId = R.string.browse_loading_nearest;
					break;

				case 2:		// latest
					msgId = R.string.browse_loading_latest;
					break;

				case 3:		// best
					msgId = R.string.browse_loading_best;
					break;

				case 102:	// wanted
					msgId = R.string.browse_loading_wanted;
					break;

				case 103:	// following
					msgId = R.string.browse_loading_following;
					break;

				case 106:	// me
					msgId = R.string.browse_loading_me;
					break;

				case 104:	// guides
					msgId = R.string.browse_loading_guides;
					break;

				case 105:	// deals
					msgId = R.string.browse_loading_deals;
					break;

				default:
					msgId = R.string.browse_loading;
					break;
			}

			message = getString(msgId);
		}

		// A supplied message, such as the searching text, is shown unchanged.
		activity.showProgressDialog(message);
	}

	/**
	 * Show or hide the activity's "ambient" progress bar.
	 */
	void setActionBarProgress(Boolean onOff)
	{
		// Forwards to the activity when attached; the argument is auto-unboxed by the activity's
		// method.
		BrowseActivity activity = (BrowseActivity)getActivity();
		if (activity != null)
			activity.setActionBarProgress(onOff);
	}

	/**
	 * Shows the footer with its progress view and children, recalculates the snap point, then
	 * schedules FETCH_NEXT_PAGE after 1500 ms.
	 */
	void showLoadingView()
	{
		if (loadingView != null)
		{
			loadingView.setVisibility(View.VISIBLE);
			loadingView.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
			for (int i = loadingView.getChildCount() - 1; i >= 0; i--)
				loadingView.getChildAt(i).setVisibility(View.VISIBLE);

			streamView.calculateSnapPoint(true);
			handler.sendEmptyMessageDelayed(FETCH_NEXT_PAGE, FETCH_NEXT_GRACE_DELAY);
		}
	}

	/**
	 * Hides the footer and each of its children.
	 */
	void hideLoadingView()
	{
		if (loadingView != null)
		{
			loadingView.setVisibility(View.GONE);
			loadingView.findViewById(android.R.id.progress).setVisibility(View.GONE);
			for (int i = loadingView.getChildCount() - 1; i >= 0; i--)
				loadingView.getChildAt(i).setVisibility(View.GONE);
		}
	}

	// == Deals WebView ==

	DealWebViewDelegate webViewDelegate;

	/**
	 * Created on first use and reused afterwards, with only its deal field changing.
	 */
	void createWebViewDelegate()
	{
		if (webViewDelegate == null)
			webViewDelegate = new DealWebViewDelegate();
	}

	/**
	 * Delegate for the Deals web view; closes the web view on reaching the
	 * deal completion page, opens links outside the deal's domain in the
	 * system browser, and marks the deal redeemed when a "#share" url has
	 * finished loading.
	 */
	static class DealWebViewDelegate extends WebViewDelegate
	{
		/**
		 * The deal whose page is open; written to the parcel and read back so the activity that
		 * receives the delegate can mark it redeemed.
		 */
		Deal deal = null;
		/**
		 * The last two labels of the first http host seen, used to decide which links stay in the
		 * web view.
		 */
		String host = null;

		public DealWebViewDelegate()
		{
		}

		/**
		 * Reads fields in the same order writeToParcel writes them: the superclass state, then
		 * deal, then host.
		 */
		private DealWebViewDelegate(Parcel in)
		{
			super(in);
			deal = in.readParcelable(getClass().getClassLoader());
			host = in.readString();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Find the initial domain if not already set:

			if (host == null)
			{
				// host is taken from the first http page only; an https start page leaves host
				// null, and every later link then opens outside.
				Uri uri = Uri.parse(url);
				if (uri != null && "http".equals(uri.getScheme()))
				{
					String _host = uri.getHost();

					// Keeps the last two dot-separated labels. For example, m.shop.example.com
					// gives example.com, while a host without a dot gives no match and leaves host
					// null.
					Pattern tld = Pattern.compile("(?:^|\\.)([^.]+\\.[^.]+)$");
					Matcher m = tld.matcher(_host);
					if (m.find())
						host = m.group(1);
				}
			}

			// Close the web view once the deal is complete:

			if (url.contains("/deal/complete"))
			{
				// The completion page stops loading and closes the activity holding the web view.
				view.stopLoading();
				if (activity != null)
					activity.finish();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Completion URLs load in the view so onPageStarted can close it.
			if (url.contains("/deal/complete"))
				return false;

			// A URL that is not http, or any URL before host is known, falls through to the system
			// browser.
			Uri uri = Uri.parse(url);

			// Handle local domain in the WebView, otherwise launch system browser

			if (uri == null || !"http".equals(uri.getScheme()) || host == null)
				;
			else
			{
				String _host = uri.getHost();
				// A suffix match keeps the domain and its subdomains in the view; for example,
				// shop.example.com ends with example.com.
				if (_host.endsWith(host))
					return false;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK is needed because the activity is started from the application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Macros.FS_APPLICATION().startActivity(intent);

			// Returning true stops the web view from loading the URL itself.
			return true;	// don't load into the view
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// If the new page is claiming that the deal has been redeemed, do the work:

			if (url.lastIndexOf("#share") != -1 && deal != null)
			{
				// Any URL that contains #share marks the deal redeemed and logs it with the deal's
				// id and title.
				deal.dealRedeemed();

				Metrics.log("explore", null,
						Explore.redeemed_special.name(),
						null,
						"special_id", deal.id,
						"special_name", deal.title);
			}
		}

		// == Parcelable ==

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			// Writes in the order the Parcel constructor reads: the superclass state, then deal,
			// then host.
			super.writeToParcel(out, flags);
			out.writeParcelable(deal, flags);
			out.writeString(host);
		}

		/**
		 * Parcelable classes need this creator so the intent extra can be rebuilt in the receiving
		 * activity.
		 */
		public static final Parcelable.Creator<DealWebViewDelegate> CREATOR = new Parcelable.Creator<DealWebViewDelegate>()
		{
			public DealWebViewDelegate createFromParcel(Parcel in) {
				return new DealWebViewDelegate(in);
			}

			public DealWebViewDelegate[] newArray(int size) {
				return new DealWebViewDelegate[size];
			}
		};
	}

	// === Constants ===

	static final String FTUE_DID_FIRST_WANT = "first-want";
}
