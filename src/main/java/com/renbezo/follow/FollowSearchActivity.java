/*
 * An abstract activity that shows a searchable list of people, with a search bar as the list
 * header and a loading/empty footer. Subclasses supply doSearch and loadNextPage. Typing schedules
 * a delayed search through handler, while a key event from the editor searches at once.
 * PeopleListHandler parses a "people" array into Person objects, and addData appends results to
 * data, the list behind the adapter. ScrollController posts to scrollHandler, which loads further
 * pages and, once scrolling is idle, downloads and cross-fades avatars; row taps open a profile,
 * deferred until the soft keyboard has hidden.
 */
package com.renbezo.follow;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivityWithApiRequest;
import com.renbezo.DashboardActivity;
import com.renbezo.FollowableResultsAdapter;
import com.renbezo.R;
import com.renbezo.drawable.CrossFadeDrawable;
import com.renbezo.feed.FollowableAdapterController;
import com.renbezo.model.Followable;
import com.renbezo.model.Person;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.DownloadHttpResponseHandler;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.util.ProgressUtilities;
import com.renbezo.util.SoftKeyboardStateListener;
import com.renbezo.util.ViewUtilities;
import com.renbezo.widget.ScrollController;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FollowSearchActivity extends BaseActivityWithApiRequest
implements Handler.Callback, View.OnClickListener, AdapterView.OnItemClickListener {

	static final String TAG = "FollowSearch";
	
	/**
	 * Message codes for handler; the 4096 base keeps them numerically apart from the
	 * ScrollController codes listed above scrollHandler.
	 */
	final static int MESSAGE_BASE = 4096;
	final static int HIDE_PROGRESS = MESSAGE_BASE + 1;
	final static int HIDE_LOADING_VIEW = MESSAGE_BASE + 2;
	final static int ADD_AND_REFRESH_DATA = MESSAGE_BASE + 3;
	final static int HIDE_EMPTY_MSG = MESSAGE_BASE + 4;
	final static int SHOW_EMPTY_MSG = MESSAGE_BASE + 5;
	final static int FETCH_NEXT_PAGE = MESSAGE_BASE + 6;	
	final static int RETRY_LOAD = MESSAGE_BASE + 7;
	final static int START_SEARCH = MESSAGE_BASE + 8;
	final static int HIDE_SEARCH_PROGRESS = MESSAGE_BASE + 9;
	final static int PUSH_INTENT = MESSAGE_BASE + 10;
	
	/**
	 * Milliseconds: SCROLL_IDLE_DELAY delays the idle pass after a page loads, and
	 * IMAGE_TRANSITION_DURATION is the avatar cross-fade length.
	 */
	final static int SCROLL_IDLE_DELAY = 550;
	final static int FETCH_NEXT_GRACE_DELAY = 1500;
	final static int IMAGE_TRANSITION_DURATION = 175;
	
	/**
	 * API level 11 decides whether the header is inflated with the Holo light theme.
	 */
	static boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= 11;
	
	/**
	 * Shared with the adapter, so every change here must be followed by a notify call on adapter.
	 */
	LinkedList<Followable> data;
	FollowableResultsAdapter adapter;
	FollowableAdapterController followController;

	/**
	 * Routes messages to this activity's handleMessage; it is nulled in onDestroy, so code that
	 * posts to it checks for null first.
	 */
	Handler handler = new Handler(this);
	/**
	 * A pending PUSH_INTENT message held back until keyboardListener reports the keyboard hidden.
	 */
	Message keyboardHideMessage;
	
	ListView listView;

	// custom search action bar
	ViewGroup listHeader;
	EditText searchField;
	/**
	 * Refilled from the field on every text change, so it holds the current text.
	 */
	StringBuilder searchTerm = new StringBuilder();

	// footer
	ViewGroup listFooter;
	ViewGroup loadingView;
	View emptyView;

	ScrollController scrollController;
	AsyncHttpClient downloadClient;

	/**
	 * When true, the next addData empties data before appending, so a new result set replaces the
	 * old one instead of extending it.
	 */
	boolean clearResults = false;
	/**
	 * Only updated in onConfigurationChanged, so it stays false until a configuration change is
	 * delivered.
	 */
	boolean isLandscape = false;
	/**
	 * Set just before a programmatic setText so the text watcher skips exactly one search.
	 */
	boolean manuallySettingText = false;
	/**
	 * Blocks a second row tap from queuing another profile launch; cleared again in onResume.
	 */
	boolean ignoreTaps;
	
	final Intent followChangedIntent = new Intent("followableadaptercontroller.follow_changed");
	
	protected final PeopleListHandler apiResponseHandler = new PeopleListHandler();	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The header and footer are added before setAdapter, which older ListView versions require
		// for addHeaderView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		data = new LinkedList<Followable>();
		adapter = new FollowableResultsAdapter(this, R.layout.profile_row_item, data);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		// A zero cache color hint keeps rows transparent over the browse background while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setBackgroundResource(R.drawable.browse_bg);
		listView.setSelector(new ColorDrawable(0)); // transparent selector
		listView.setScrollingCacheEnabled(false);
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);

		listHeader = getHeaderView();
		if(listHeader != null) {
			listView.addHeaderView(listHeader);
		}
		listFooter = getFooterView();
		if(listFooter != null) {
			listView.addFooterView(listFooter);
			// Both views live inside the footer; the empty message starts hidden and is shown only
			// through showEmptyMessage.
			loadingView = (ViewGroup) listFooter.findViewById(R.id.content_fl);
			emptyView = listFooter.findViewById(android.R.id.empty);
			emptyView.setVisibility(View.GONE);
		}else {
			loadingView = null;
			emptyView = null;
		}

		listView.setAdapter(adapter);

		if(listHeader != null) {
			searchField = (EditText) listHeader.findViewById(R.id.search_src_text);
		}
		if(searchField != null){
			searchField.setTextSize(14);		
			searchField.setOnEditorActionListener(searchListener);
			searchField.addTextChangedListener(searchStringChangeListener);
		}

		// Clearing the field goes through the text watcher, so it schedules a delayed search with
		// an empty term.
		View closeBtn = listHeader.findViewById(R.id.search_close_btn);
		if(closeBtn != null) {
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isFinishing() && handler != null && searchField != null) {
						searchField.setText(null);	
					}
				}
			});
		}

		// The scroll controller reports scroll state by posting ScrollController codes to
		// scrollHandler.
		scrollController = new ScrollController(listView, scrollHandler);
		followController = new FollowableAdapterController(this, listView, R.id.button);
		adapter.setFollowController(followController);
		adapter.setScrollController(scrollController);

		downloadClient = Renbezo.getClient();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one.
		setIntent(intent);
	}

	abstract Enum<?> getMetricsSubscreen();

	protected void onResume() {
		super.onResume();
		// Re-enables row taps after coming back, for example from a profile opened by onItemClick.
		ignoreTaps = false;
		// Attach here and detach in onPause, so keyboard callbacks only arrive while the activity
		// is in the foreground.
		keyboardListener.attach(this);
	}

	protected void onPause() {
		super.onPause();
		keyboardListener.detach();
		if(searchField != null) {
			ProgressUtilities.hideProgress(searchField, 2);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Cancels image downloads by their shared tag and any running API request, then drops both
		// handlers so later callbacks cannot post to them.
		if(downloadClient != null) {
			downloadClient.cancelRequests(ViewUtilities.IMAGE_DOWNLOAD_TAG, true);
		}
		downloadClient = null;
		if(apiRequest != null) {
			apiRequest.cancel(true);
		}
		handler = null;
		scrollHandler = null;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		isLandscape = newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		super.onConfigurationChanged(newConfig);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Home goes back to the dashboard; CLEAR_TOP removes the activities stacked above it, and
		// this one finishes.
		switch(item.getItemId()) {
		case android.R.id.home: {
			Intent intent = new Intent(this, DashboardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			result = true;
		}
		break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected boolean addData(List<?> newData) {
		if(clearResults) {
			data.clear();
			clearResults = false;
		}
		// Unchecked cast: the incoming list must hold Followable items.
		data.addAll((Collection<? extends Followable>) newData);
		if(adapter != null) adapter.notifyDataSetChanged();
		// An idle pass right after new rows appear starts avatar downloads for them.
		scrollHandler.sendEmptyMessage(ScrollController.ON_IDLE); // idle
		return true;
	}
	
	@Override
	protected boolean shouldShowEmpty(final List<?> list) {
		// Empty only when nothing is shown and nothing arrived; for example, a page of 0 items
		// after 20 earlier results keeps the empty message hidden.
		return (data == null || data.size() == 0) && (list == null || list.size() == 0);
	}

	@Override
	protected void showLoadingView() {
		if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
		setActionBarProgress(Boolean.TRUE);
	}

	@Override
	protected void hideLoadingView() {
		setActionBarProgress(Boolean.FALSE);
		if(loadingView != null) {
			loadingView.setVisibility(View.INVISIBLE);
		}
		if(searchField != null) {
			ProgressUtilities.hideProgress(searchField, 2);
		}
	}

	protected void showEmptyMessage(){
		if(emptyView != null){
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	protected void hideEmptyMessage() {
		if(emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPageLoaded() {
		// Any pending idle pass is replaced by one 550 ms later so downloads wait for the layout
		// to settle, while cached avatars are drawn at once.
		scrollHandler.removeMessages(ScrollController.ON_IDLE);
		scrollHandler.sendEmptyMessageDelayed(ScrollController.ON_IDLE, SCROLL_IDLE_DELAY);
		firstRefresh = false;
		scrollHandler.removeMessages(ScrollController.ON_LOAD_IMAGES);
		scrollHandler.sendEmptyMessage(ScrollController.ON_LOAD_IMAGES);
	}

	ViewGroup getHeaderView() {
		ViewGroup vg;
		if(SUPPORTS_HONEYCOMB) {
			// Wrapping the context in the Holo light theme gives the search bar Holo-styled
			// widgets on API 11 and later.
			Context themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);
			LayoutInflater holoInflater = getLayoutInflater().cloneInContext(themedContext);
			vg = (ViewGroup) holoInflater.inflate(R.layout.follow_search_bar, null, false);
		}else {
			vg = (ViewGroup) getLayoutInflater().inflate(R.layout.follow_search_bar, null, false);				
		}

		return vg;
	}

	ViewGroup getFooterView() {
		ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.follow_search_list_footer, null);
		return vg;
	}

	abstract void loadNextPage();
	abstract void doSearch();

	/**
	 * Resets paging, clears the search text without starting a search, empties the adapter and
	 * shows the loading footer, ready for a fresh first page.
	 */
	void resetUI() {
		loadingData = false;
		currentPage = 0;
		totalPages = 0;
		if (loadingView != null) {
			TextView msg = (TextView) loadingView.findViewById(android.R.id.message);
			msg.setText(getString(R.string.loading_feed));
		}		
		if(searchField != null) {
			// Consumed by the watcher's next afterTextChanged, which setText triggers right away.
			manuallySettingText = true;
			searchField.setText("");
			ProgressUtilities.hideProgress(searchField, 2);
		}
		hideEmptyMessage();
		adapter.notifyDataSetInvalidated();
		adapter.clear();
		showLoadingView();
	}

	

	TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only key events are consumed; IME actions that arrive without an event return false.
			// Searching on ACTION_UP makes one key press start one search.
			boolean result = event != null;
			if(result && event.getAction() == KeyEvent.ACTION_UP) {
				startSearch(false);
				// In landscape the keyboard would hide the results, so it is dismissed.
				if(isLandscape) {
					hideKeyboard();
				}
			}
			return result;
		}
	};

	TextWatcher searchStringChangeListener = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged(Editable s) {
			searchTerm.setLength(0);
			searchTerm.append(s);
			// A programmatic change clears the flag instead of searching; any user edit searches
			// after the typing delay.
			if(manuallySettingText) {
				manuallySettingText = false;
			}else {
				startSearch(true);
			}
		}		
	};

	// 8192: load next page, 8193: update images, 8194: idle, 8195: ignored
	protected Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while finishing are dropped.
			if(!isFinishing()) {
				switch (msg.what) {
				case ScrollController.ON_IDLE:
					// Collapses queued idle passes into one, and skips the pass during a fling; a
					// later idle message covers it.
					this.removeMessages(ScrollController.ON_IDLE);
					if(!scrollController.isFlinging()) {
						doIdle();
					}
					break;
				case ScrollController.ON_LOAD_IMAGES:
					updateImages();
					break;
				case ScrollController.ON_NEXT_PAGE:
					this.removeMessages(ScrollController.ON_NEXT_PAGE);					
					// loadingData and hasMorePages keep a repeated next-page signal from starting
					// a second load or reading past the last page.
					if(!loadingData && hasMorePages()) {
						showLoadingView();
						loadNextPage();
					}
					break;
				case ScrollController.ON_NOT_IDLE:
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}			
	};

	/**
	 * For each visible row still waiting for an avatar whose Person has none cached, starts a
	 * download tagged IMAGE_DOWNLOAD_TAG so onDestroy can cancel it; downloadHandler redraws when
	 * each finishes. updateImages then draws any avatars already in memory.
	 */
	public void doIdle() {
		ListView list = listView;
		AsyncHttpClient client = downloadClient;

		int visibleCount = list.getChildCount();
		View candidate;
		FollowableResultsAdapter.ViewHolder vh;

		Person person;
		boolean hasUncachedImages = false;

		for(int i = 0; i < visibleCount; i++) {
			candidate = list.getChildAt(i);
			if(candidate != null && ((vh = (FollowableResultsAdapter.ViewHolder) candidate.getTag()) != null)) {
				if(vh.queryAvatar && vh.data != null && vh.data instanceof Person) {
					person = (Person) vh.data;
					if(person != null && !person.hasAvatarCached()) {
						AsyncHttpRequest request = client.get(ViewUtilities.IMAGE_DOWNLOAD_TAG, person.avatarUrl, downloadHandler);
						if(request != null) {
							request.execute();
						}
					}
				}
			}
		}

		if(!hasUncachedImages) {
			updateImages();
		}
	}


	/**
	 * Turns the response's "people" array into Person objects and gives 5xx failures to
	 * handle500Error first.
	 */
	class PeopleListHandler extends ApiObjectsResponseHandler<Person> {
		protected List<Person> parseList(JSONArray jsonObjs) {
			List<Person> data = null;
			if(jsonObjs != null) {
				data = new LinkedList<Person>();
				final int len = jsonObjs.length();
				JSONObject obj;

				for(int i = 0; i < len; i++) {
					// optJSONObject yields null for entries that are not objects, so they are
					// skipped; a null array yields a null list.
					obj = jsonObjs.optJSONObject(i);
					if(obj != null) {
						data.add(new Person(obj));
					}
				}
			}
			return data;
		}
		protected String jsonElementName() {
			return "people";
		}

		public void onFailure(JSONObject json, AsyncHttpResponse response) {
			int statusCode = Renbezo.getStatusCode(json, response);
			// A 5xx status skips the default failure handling only when handle500Error returns
			// true; with the default hook, a 503 still goes to super.
			if(statusCode >= 500 && statusCode < 600 && handle500Error(json, response)) {
				// do nothing
			}else {
				super.onFailure(json, response);
			}
		}
	};

	/**
	 * Subclass hook for server errors; return true to suppress the default failure handling.
	 */
	protected boolean handle500Error(JSONObject json, AsyncHttpResponse response) {
		// no-op
		return false;
	}

	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Row positions include header views; with one header, position 1 maps to data index 0,
		// and a tap on the header gives -1, which is rejected.
		pos -= listView.getHeaderViewsCount();
		if(pos < data.size() && pos >= 0) {
			final Person touchedPerson = (Person) data.get(pos);
			synchronized(listView) {
				if(!ignoreTaps) {
					ignoreTaps = true;					
					Intent i = new Intent(this, ProfileActivity.class);
					i.putExtra("person-id", touchedPerson.uid);
					Message m = handler.obtainMessage(PUSH_INTENT, i);
					// While the keyboard is showing, the launch message waits in
					// keyboardHideMessage until onSoftKeyboardHidden sends it, so the profile
					// opens only after the keyboard is down.
					if(keyboardListener.isSoftKeyboardShowing()) {
						hideKeyboard();
						keyboardHideMessage = m;
					}else {
						handler.sendMessage(m);				
					}
				}
			}
		} 
	}

	/**
	 * Opens a profile from the view holder tagged on the clicked view; unlike onItemClick, it does
	 * not check ignoreTaps.
	 */
	public void onClick(View v) {
		FollowableResultsAdapter.ViewHolder vh;
		if(!isFinishing()) {
			vh = (FollowableResultsAdapter.ViewHolder) v.getTag();
			if(vh.data != null) {
				if(vh.data instanceof Person) {
					final Person person = (Person) vh.data;
					Intent i = new Intent(this, ProfileActivity.class);
					i.putExtra("person-id", person.uid);
					startActivity(i);
				}
			}
		}
	}

	void showKeyboard(Dialog dialog, View view) {
		// The anonymous listener takes the dialog through init and forces the dialog's soft input
		// visible once the view gains focus.
		View.OnFocusChangeListener delayedKeyboardHandler = new View.OnFocusChangeListener() {
			Dialog dialog;			
			View.OnFocusChangeListener init(Dialog dialog) {
				this.dialog = dialog;
				return this;
			}			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}			
		}.init(dialog);
		view.setOnFocusChangeListener(delayedKeyboardHandler);
	}

	void hideKeyboard() {
		hideKeyboard(null);
	}

	void hideKeyboard(ResultReceiver receiver) {		
		View v = getCurrentFocus();
		// With nothing focused, the decor view supplies the window token needed to hide the
		// keyboard.
		if(v == null) {
			v = getWindow().getDecorView();
		}
		if(v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0, receiver);
		}
	}

	SoftKeyboardStateListener keyboardListener = new SoftKeyboardStateListener() {

		public void onSoftKeyboardHidden() {
			if(handler != null && keyboardHideMessage != null) {
				// Any queued copy with the same code is removed before the stored message is sent,
				// and the stored one is then cleared so it runs once.
				handler.removeMessages(keyboardHideMessage.what);
				handler.sendMessage(keyboardHideMessage);
				keyboardHideMessage = null;
			}
		}
	};

	void startSearch(boolean withDelay) {
		if(!isFinishing() && handler != null) {
			ProgressUtilities.showProgress(searchField, 2);
			// Dropping the pending search debounces typing: typing "ann" quickly reschedules three
			// times, and only one search runs 750 ms after the last key.
			handler.removeMessages(START_SEARCH);
			if(withDelay) {
				handler.sendEmptyMessageDelayed(START_SEARCH, 750);
			}else {
				doSearch();
			}
		}
	}

	boolean firstRefresh = true;

	public boolean handleMessage(Message msg) {
		boolean handled = true;
		// Messages are ignored while finishing or before onCreate has set up the list and data.
		if(!isFinishing() && listView != null && data != null) {
			switch(msg.what) {
			case START_SEARCH:
				handler.removeMessages(START_SEARCH);
				doSearch();
				handled = false;
				break;
			case HIDE_LOADING_VIEW:
				hideLoadingView();
				break;
			case HIDE_PROGRESS: 
				setActionBarProgress(Boolean.FALSE);
				break;
			case HIDE_SEARCH_PROGRESS:
				if(searchField != null) {
					ProgressUtilities.hideProgress(searchField, 2);
				}
				handled = false;
				break;
			case PUSH_INTENT:
				if(msg.obj instanceof Intent) {
					Intent i = (Intent) msg.obj;
					startActivity(i);
					// Clearing obj releases the intent once the activity has started.
					msg.obj = null;
				}
				handled = false;
				break;
			default:
				handled = false;
			}
		}
		return handled;
	}

	/**
	 * Drops pending image-load requests, then cross-fades over 175 ms each visible row whose
	 * Person avatar is already in memory, and clears queryAvatar so that row is not faded again.
	 */
	private void updateImages() {
		if(isFinishing()) {

		}else {
			if(scrollController != null) {
				scrollController.clearPendingLoadImages();
			}
			if(listView != null) {
				ListView list = listView;
				int visibleCount = list.getChildCount();
				View candidate;
				FollowableResultsAdapter.ViewHolder vh;
				Person person;
				Bitmap avatar;
				for(int i = 0; i < visibleCount; i++) {
					candidate = list.getChildAt(i);
					vh = (FollowableResultsAdapter.ViewHolder) candidate.getTag();
					if(vh != null && vh.queryAvatar && vh.data != null && vh.data instanceof Person) {
						person = (Person) vh.data;
						if(person != null) {
							avatar = person.getAvatarImage(null);
							if(avatar != null) {
								CrossFadeDrawable transition = vh.iconTransition;
								transition.setEnd(avatar);
								vh.icon.setImageDrawable(transition);
								transition.startTransition(IMAGE_TRANSITION_DURATION);
								vh.queryAvatar = false;
							}
						}
					}
				}
				// Invalidate so the new drawables are drawn.
				list.invalidate();
			}
		}
	}

	DownloadHttpResponseHandler downloadHandler = new DownloadHttpResponseHandler() {
		// Each finished download reruns updateImages over all visible rows, not just the row that
		// asked; failures are only logged.
		public void onFinish(com.renbezo.net.http.AsyncHttpResponse response) {
			updateImages();			
		};
		public void onFailure(com.renbezo.net.http.AsyncHttpResponse response) {
			Log.e(TAG, "downloadHandler.onFailure(" + response + ")");
		}
	};
}
