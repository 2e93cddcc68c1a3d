/*
 * Runs a step-by-step flow for posting a photo review: pick a photo, confirm it, choose a place,
 * choose a dish, set a note and sharing options, then upload and show a confirmation page. Each
 * step is a fragment added to the back stack, using its page number as both the fragment tag and
 * the back-stack name, so goToPage, onBackPressed and getBackStackTag move between pages by
 * parsing those numbers. The chosen photo, place, dish and share settings build up in one
 * ReviewDraft, which is saved and restored with the page and skip flags. Nearby places come from
 * the photo's EXIF coordinates, from a quick location fix when the activity is opened by a share
 * intent, or from the current location; change broadcasts then refresh the place and dish
 * fragments. The upload is queued through the Handler, and its response either updates the confirm
 * fragment or posts a system notification.
 */
package com.renbezo.spot;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.renbezo.BaseActivity;
import com.renbezo.DashboardActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.location.OriginalLocationController;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.model.Review;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.notifications.NotificationUtilities;
import com.renbezo.util.DialogUtilities;
import com.renbezo.util.ExifProxy;
import com.renbezo.util.Macros;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Messages sent to the handler field arrive in handleMessage. Location callbacks come through the
 * listener interface, and dialog button clicks become retry or go-back messages.
 */
public class SpotActivity extends BaseActivity implements Handler.Callback, OriginalLocationController.Listener, DialogInterface.OnClickListener {

	static final	String	TAG	= "Spot";
	
	/**
	 * Intent and fragment-argument keys shared with the page fragments.
	 */
	public static final String SIGHTING_ID	= "sighting_id";
	public static final String HAS_PHOTO	= "has-photo";
	public static final String PHOTO_URI	= "photo-uri";
	
	/**
	 * Request codes matched in onActivityResult.
	 */
	static final int PHOTO_TAKE	= 1;
	static final int PHOTO_PICK	= 2;
	static final int ADD_PLACE	= 3;
	
	/**
	 * Page numbers must stay consecutive and in flow order: goToPage treats a lower number as
	 * going back, goToNextPage adds 1, and the numbers double as fragment tags.
	 */
	static final int PAGE_PICK	= 0;
	static final int PAGE_PHOTO	= 1;
	static final int PAGE_PLACE	= 2;
	static final int PAGE_DISH	= 3;
	static final int PAGE_SHARE	= 4;
	static final int PAGE_CONF	= 5;
	static final int PAGE_NONE	= -1;
	
	/**
	 * Dialog id for the progress dialog; the other three values are Handler message codes and are
	 * kept outside the page-number range.
	 */
	static final int DIALOG_PROGRESS		= 1;
	static final int UPLOAD					= 256;
	static final int LOCATION_FIX_EXPIRED	= 257;
	static final int NETWORK_ERROR_RETRY	= 258;
	
	/**
	 * Used both as the timeout passed to the location request and as the delay of the
	 * LOCATION_FIX_EXPIRED fallback message.
	 */
	static final int LOCATION_UPDATE_TIMEOUT	= 5000;	//5 seconds.

    int currentOrientation;

	TextSwitcher title;
	
	/**
	 * Created lazily by setPhoto, setPlace, setDish or a photo result, so any of these may run
	 * first; clearFormData sets it back to null.
	 */
	ReviewDraft currentDraft;
	
	SpotNearbyPlaces	spotNearbyPlaces	= null;
	/**
	 * Cached list shown on the place page, possibly with the saved place first; it is rebuilt from
	 * spotNearbyPlaces when nearbyPlacesDirty is set.
	 */
	List<Place>		nearbyPlaces;
	SpotPlaceItems	spotPlaceItems		= null;

	boolean				uploadError = false;
	AsyncHttpRequest	apiRequest;
	Dialog				progressDialog;
	Menu				menu;
	Handler				handler		= new Handler(this);
	
	int					sourceSightingId	= -1;
	/**
	 * Shared argument bundle for the photo and place pages; a new photo result clears it before
	 * adding its own entries.
	 */
	Bundle				fragmentArgs		= new Bundle();
	
	WeakReference<Bitmap>	photoThumb;		// Don't keep a strong reference to a Bitmap unless you really have to.

	boolean	nearbyPlacesDirty		= true;
	boolean	initialized				= false;
	boolean	uploading				= false;
	boolean	startedWithSend			= false;
	boolean	requestingLocation		= false; //Whether or not we've requested a quick location update for the Spot flow.
	/**
	 * When true, the location-fix handlers leave the places found from the photo's coordinates
	 * alone instead of replacing them with places near the device.
	 */
	boolean usingPlacesFromPhoto	= false;
	int		startPage				= PAGE_PICK;
	/**
	 * nextPage holds a page requested while the activity was not resumed, such as from
	 * onActivityResult. onPostResume applies it, so the fragment transaction is not committed
	 * after state may already have been saved.
	 */
	int		currentPage				= PAGE_NONE;
	int		nextPage				= PAGE_NONE;
	boolean skipPlaceAndItem		= false;	// Skip choose-place and choose-dish pages.
	boolean skipPlace				= false;	// Skip choose-place page.

	/**
	 * Fixed file on external storage; the camera result is read from here, and a pick result with
	 * no data URI falls back to it.
	 */
	final File cameraFile = new File(Environment.getExternalStorageDirectory(), "spot_camera.jpg");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.spot);
		
		title = (TextSwitcher)findViewById(R.id.title);		

		// Initialize the nearby places.
		spotNearbyPlaces = new SpotNearbyPlaces();
		// One receiver is registered for both filters and tells them apart by action in onReceive.
		registerReceiver(dataChangedReceiver, nearbyPlacesFilter);

		// Initialize the place-items.
		spotPlaceItems = new SpotPlaceItems();
		registerReceiver(dataChangedReceiver, placeItemsFilter);
		
		// Always pick a photo first.
		nextPage = PAGE_PICK;
		
		Intent intent = getIntent();
		if ((intent != null) && Intent.ACTION_SEND.equals(intent.getAction())) {
			startedWithSend = true;
		}
		
		// If we started with a Sharing intent, request the current location.
		if (startedWithSend) {
			OriginalLocationController lc = Macros.FS_LOCATION_SERVICE();
			// The flag and the fallback message are set only if the request was accepted.
			// onLocationChanged removes the message; otherwise LOCATION_FIX_EXPIRED stops
			// listening after five seconds and uses the current location.
			if ((lc != null) && lc.requestLocationUpdate(this, LOCATION_UPDATE_TIMEOUT)) {
				requestingLocation = true;
				handler.sendEmptyMessageDelayed(LOCATION_FIX_EXPIRED, LOCATION_UPDATE_TIMEOUT);
			}
		}

		// In case there are intermittent issues.
		setActionBarProgress(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(dataChangedReceiver);
	}
	
	/**
	 * onRestoreInstanceState runs before this, so a restored initialized flag keeps initialize
	 * from reading the launch intent a second time.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		currentOrientation = getResources().getConfiguration().orientation;
		
		if (!initialized) {
			initialize();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		hideProgressDialog();
		
		// Applies a page queued while the activity was paused, then clears it with -1 (PAGE_NONE).
		if (nextPage >= 0) {
			goToPage(nextPage, fragmentArgs);
			nextPage = -1;
		}
		
		// On a first launch with nothing queued, no page is showing yet, so the picker is opened.
		if (currentPage == PAGE_NONE)
			goToPage(PAGE_PICK, null);
		
		// An upload may finish while the activity is in the background; the handler marks the
		// draft completed, and this pushes the review into the confirm page when it comes back.
		if ((currentDraft != null) && currentDraft.completed()) {
			Review r = currentDraft.review();
			if (r != null) {
				// If we're still on the confirm page, update it.				
				FragmentManager mgr = SpotActivity.this.getSupportFragmentManager();
				SpotConfirmFragment frag = (SpotConfirmFragment)mgr.findFragmentByTag(Integer.toString(PAGE_CONF));
				if (frag != null) {
					frag.setReview(r);
				}
			}
		}
	}
	
	/**
	 * Keeps the draft, flow position, skip flags and photo data across recreation; the thumbnail
	 * is saved only if the weak reference still holds it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (outState != null) {
			outState.putParcelable("current-draft", currentDraft);
			outState.putBoolean("initialized", initialized);
			outState.putInt("current-page", currentPage);
			outState.putInt("start-page", startPage);
			outState.putInt("next-page", nextPage);
			outState.putBoolean("started-with-send", startedWithSend);
			outState.putParcelable("photo-location", photoLocation);
			outState.putParcelable("photo-thumb", getPhotoThumbnail());
			outState.putBoolean("skip-place-dish", skipPlaceAndItem);
			outState.putBoolean("skip-place", skipPlace);
			outState.putBoolean("upload-error", uploadError);
			outState.putBoolean("places-from-photo", usingPlacesFromPhoto);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			currentDraft = savedInstanceState.getParcelable("current-draft");
			initialized = savedInstanceState.getBoolean("initialized", false);
			currentPage = savedInstanceState.getInt("current-page", PAGE_NONE);
			startPage = savedInstanceState.getInt("start-page", PAGE_PICK);
			nextPage = savedInstanceState.getInt("next-page", PAGE_NONE);
			startedWithSend = savedInstanceState.getBoolean("started-with-send", false);
			photoLocation = savedInstanceState.getParcelable("photo-location");
			skipPlaceAndItem = savedInstanceState.getBoolean("skip-place-dish", false);
			skipPlace = savedInstanceState.getBoolean("skip-place", false);
			uploadError = savedInstanceState.getBoolean("upload-error", false);
			usingPlacesFromPhoto = savedInstanceState.getBoolean("places-from-photo", false);

			Bitmap b = savedInstanceState.getParcelable("photo-thumb");
			if (b != null) {
				photoThumb = new WeakReference<Bitmap>(b);
			}
		}
	}

	/**
	 * Runs once per fresh start, or again after clearFormData resets initialized. It reads the
	 * launch intent to choose the start page and any preset place or dish, and starts the
	 * nearby-places lookup.
	 */
	void initialize() {
		initialized = true;
		
		Intent intent = getIntent();
		if (startedWithSend && (intent != null)) {
			Uri photoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			getPlacesNearbyPhoto(photoUri);
		}
		
		// If we're not waiting on a location fix and have no photo location,
		// refresh the nearby places from the current location.
		if (!requestingLocation && !usingPlacesFromPhoto) {
			// Refreshes only when the location has moved and no update is already running, so
			// repeated resumes do not start duplicate requests.
			if (spotNearbyPlaces.locationHasChanged() && !spotNearbyPlaces.locationIsUpdating) {
				spotNearbyPlaces.updateNearbyPlaces();
			}
		}

		// Check to see if we should update services.
		if (User.isLoggedIn()) {
			User.currentUser().updateServices();
		}
		
		startPage = PAGE_PICK;
		
		if (intent != null) {
			startPage = PAGE_PICK;

			// For a share intent the flow begins at the photo page. The intent extras are copied
			// into the page arguments, and EXTRA_STREAM is removed from the intent so it is not
			// read again.
			if (startedWithSend) {
				startPage = PAGE_PHOTO;
				
				Bundle extras = intent.getExtras();
				if (extras != null) {
					fragmentArgs.putAll(extras);
				}
				intent.removeExtra(Intent.EXTRA_STREAM);
				nextPage = PAGE_PHOTO;
			}
			
			sourceSightingId = intent.getIntExtra(SIGHTING_ID, 0);
			
			Place _place = null;
			Item _item = null;
			// Check for an initial place and dish.
			if (intent.hasExtra("place")) {
				_place = intent.getParcelableExtra("place");
			}
			if (intent.hasExtra("dish")) {
				_item = intent.getParcelableExtra("dish");
			}
			
			// Skip the place and dish pages if both place and dish are valid.
			if ((_place != null) && (_item != null)) {
				setPlace(_place);
				setDish(_item);
				skipPlaceAndItem = true;
			}
			// Skip the place page if just the place is valid.
			else if (_place != null) {
				updateItemsAtPlace(_place);
				setPlace(_place);
				skipPlace = true;
			}
		}
	}

	/**
	 * Photo results reset the draft's file, thumbnail and cached EXIF location so the new image is
	 * read fresh, then queue the photo page through nextPage. ADD_PLACE stores the new place and
	 * queues the dish page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			case PHOTO_TAKE:
				if (resultCode == RESULT_OK) {

					if (currentDraft == null) {
						currentDraft = new ReviewDraft(null, null, null);
					}
					else {
						currentDraft.file(null);
					}
					photoThumb = null;
					photoLocation = null;

					// Set up the photo view if we should stop here.
					Uri photoUri = Uri.fromFile(cameraFile);
					
					// Place a photo arg so it knows to confirm the selection by showing the photo.
					fragmentArgs.clear();
					// The photo page gets the image URI, plus a flag marking that the image came
					// from the shared camera file.
					fragmentArgs.putParcelable(PHOTO_URI, photoUri);
					fragmentArgs.putBoolean(SpotPhotoFragment.DELETE_CAMERA_IMAGE, true);
					
					nextPage = PAGE_PHOTO;
					
					getPlacesNearbyPhoto(photoUri);
				}
				break;

			case PHOTO_PICK:
				if (resultCode == RESULT_OK) {

					if (currentDraft == null) {
						currentDraft = new ReviewDraft(null, null, null);
					}
					else {
						currentDraft.file(null);
					}
					photoThumb = null;
					photoLocation = null;
					
					// Either pick up the choice via the intent, or use
					// the default image location.
					Uri photoUri = null;
					
					if (data != null) {
						photoUri = data.getData();
					}
					// A result with no data URI is treated as an image written to the camera file.
					if (photoUri == null) {
						photoUri = Uri.fromFile(cameraFile);
					}
					
					if (photoUri != null) {
						// Place the photo arg so it knows to confirm the selection by showing the photo.
						fragmentArgs.clear();
						fragmentArgs.putParcelable(PHOTO_URI, photoUri);
						
						nextPage = PAGE_PHOTO;
						
						getPlacesNearbyPhoto(photoUri);						
					}
				}
				break;	
				
			case ADD_PLACE:
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Place _place = extras.getParcelable("place");
						if (_place != null) {
							updateItemsAtPlace(_place);
							setPlace(_place);
							
							// Queued rather than shown directly; onPostResume opens the dish page
							// after the activity resumes.
							nextPage = PAGE_DISH;
							
							// If we're on the place fragment, make sure the place is set on it.
							FragmentManager mgr = SpotActivity.this.getSupportFragmentManager();
							Fragment frag = mgr.findFragmentByTag(Integer.toString(PAGE_PLACE));
							if (frag != null) {
								((SpotPlaceFragment)frag).setPlace(_place);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Kept so uploadForm can hide the upload item once a request starts.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Return to the dashboard.
				intent = new Intent(this, DashboardActivity.class); 
				// CLEAR_TOP returns to an existing dashboard instance rather than stacking a new
				// one.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			case R.id.menu_done:
				HomeActivity.showProfile(this);
				finish();
				break;
			case R.id.menu_upload:
				startUpload();
				break;
			case R.id.menu_add:
				// Resets the draft and goes to the picker. If the flow started at the photo page,
				// goToPage clears the whole stack, because 0 is below startPage.
				clearFormData();
				goToPage(PAGE_PICK, null);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;		
	}
	
	/**
	 * The created dialog is cached in progressDialog; showProgressDialog depends on this after its
	 * first showDialog call.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS:
				dialog = DialogUtilities.newCustomDialog(this, R.layout.progress_dialog);
				dialog.setCanceledOnTouchOutside(false);
				progressDialog = dialog;
				break;
		}
		return (dialog == null) ? super.onCreateDialog(id) : dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_PROGRESS:
				View v = (ProgressBar)dialog.findViewById(android.R.id.progress);
				if (v != null) {
					// Hide and show it again to restart the animation.
					v.setVisibility(View.GONE);
					v.setVisibility(View.VISIBLE);
				}
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		currentOrientation = newConfig.orientation;
		
		super.onConfigurationChanged(newConfig);
	}

	boolean isLandscape() {
		return (currentOrientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * A stack with one entry holds only the start page, so back closes the activity instead of
	 * leaving an empty container. After a successful upload, back on the confirm page also closes,
	 * so the flow cannot be reopened over a sent review.
	 */
	@Override
	public void onBackPressed() {
		
		FragmentManager mgr = getSupportFragmentManager();
		if (mgr.getBackStackEntryCount() == 1) {
			finish();
			return;
		}
		
		// Don't let the back key cancel a successful upload.
		if ((currentPage == PAGE_CONF) && !uploadError) {
			finish();
			return;
		}

		super.onBackPressed();

		// Reads the page now on top. An empty stack or a non-numeric name gives Integer.MIN_VALUE,
		// which is below PAGE_NONE, so the start page is used instead.
		currentPage = getBackStackTag(-1);
		if (currentPage < PAGE_NONE) {
			currentPage = startPage;
		}
		
		setPageTitleForPage(currentPage);	
	}
	
	/**
	 * A negative index counts from the top of the stack. With 3 entries, index -1 becomes 2, the
	 * top entry. An out-of-range index or a name that is not a number returns Integer.MIN_VALUE.
	 */
	int getBackStackTag(int index) {
		int tag = Integer.MIN_VALUE;
		FragmentManager mgr = getSupportFragmentManager();
		int cnt = mgr.getBackStackEntryCount();
		if (index < 0)
			index += cnt;
		if ((index >= 0) && (index < cnt)) {
			FragmentManager.BackStackEntry entry = mgr.getBackStackEntryAt(index);
			if (entry != null) {
				String t = entry.getName();
				try {
					tag = Integer.parseInt(t);
				} catch (NumberFormatException e) {
					// Not a page tag.
				}
			}
		}
		return tag;
	}

	/**
	 * True only when the fragment's tag and the top back-stack name parse to the same page number.
	 * A null or non-numeric tag makes parseInt throw, so the result is false.
	 */
	boolean isOnTopOfStack(Fragment frag) {
		boolean result = false;
		if (frag != null) {
			FragmentManager mgr = getSupportFragmentManager();
			int backStackSize = mgr.getBackStackEntryCount();
			if (backStackSize > 0) {
				FragmentManager.BackStackEntry entry = mgr.getBackStackEntryAt(backStackSize-1);
				if (entry != null) {
					String thisTag = frag.getTag();
					String thatTag = entry.getName();
					try {
						if (Integer.parseInt(thisTag) == Integer.parseInt(thatTag)) {
							result = true;
						}
					} catch (NumberFormatException e) {
						// Not a page tag.
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns false when finishing, when a backward target is not on the stack, or for an unknown
	 * page. Example: started at the photo page (startPage 1), a request for page 0 pops
	 * everything, sets startPage to 0 and currentPage to -1, and then adds the picker as a forward
	 * step.
	 */
	boolean goToPage(int num, Bundle args) {
		boolean result = false;
		
		if (!isFinishing()) {

			if (num == currentPage) {
				Log.d(TAG, "goToPage(" + num + ") == currentPage!!!");
			}
			
			FragmentManager mgr = getSupportFragmentManager();

			// Backing up before our start page? Clear the whole stack.
			if (num < startPage) {
				// Empties the stack one entry at a time, because the new page comes before
				// anything already on it.
				while (mgr.popBackStackImmediate()) {
					;
				}
				startPage = num;
				currentPage = PAGE_NONE;
			}

			// Going back, any previous page.
			if (num < currentPage) {
				// Pops down to the entry with this page's name, leaving it on top. If no entry has
				// that name, nothing changes and currentPage stays as it was.
				if (!mgr.popBackStackImmediate(Integer.toString(num), 0))
					return result;
			}
			// Jump forward
			else {
				// Skip pages if we don't need them.
				if (skipPlaceAndItem) {
					// From the photo page, goToNextPage asks for page 2. With both place and dish
					// preset this becomes page 4 (share); with only a place it becomes page 3
					// (dish).
					if ((num == PAGE_PLACE) || (num == PAGE_DISH))
						num = PAGE_SHARE;
				}
				else if (skipPlace) {
					if (num == PAGE_PLACE)
						num = PAGE_DISH;
				}

				Fragment frag = null;

				switch (num) {
				case PAGE_PICK:
					frag = new SpotPickFragment();
					break;
					
				case PAGE_PHOTO:
					frag = new SpotPhotoFragment();
					// Add a photo flag to the args, if we have a photo.
					if (args != null) {
						// HAS_PHOTO tells the photo page whether the draft already holds a photo
						// file; a stale true value is removed when it does not.
						if ((currentDraft != null) && (currentDraft.file() != null)) {
							args.putBoolean(HAS_PHOTO, true);
						}
						else {
							args.remove(HAS_PHOTO);
						}
					}
					frag.setArguments(args);
					break;
					
				case PAGE_PLACE:
					frag = new SpotPlaceFragment();
					// Falls back to the shared bundle, and adds the photo's coordinates as the
					// search location when they are known.
					Bundle _args = ((args != null) ? args : fragmentArgs);
					if (_args != null) {
						if (photoLocation != null) {
							_args.putParcelable(SpotPlaceFragment.SEARCH_LOCATION, photoLocation);
						}
						else {
							_args.remove(SpotPlaceFragment.SEARCH_LOCATION);
						}
					}
					frag.setArguments(_args);
					break;
					
				case PAGE_DISH:
					frag = new SpotDishFragment();
					frag.setArguments(args);
					break;
					
				case PAGE_SHARE:
					frag = new SpotShareFragment();
					frag.setArguments(args);
					break;
					
				case PAGE_CONF:
					frag = new SpotConfirmFragment();
					frag.setArguments(args);
					break;
					
				default:
					return result;
				}
				
				if (frag != null) {
					FragmentTransaction trans = mgr.beginTransaction();
					// The same page-number string is used as the tag and the back-stack name;
					// findFragmentByTag, getBackStackTag and isOnTopOfStack all rely on this.
					trans.add(R.id.main, frag, Integer.toString(num));
					trans.addToBackStack(Integer.toString(num));
					// The start page appears without the open transition; later pages animate in.
					if (num > startPage) {
						trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					}
					// Checked again just before commit, because the activity may have started
					// finishing while the fragment was being built.
					if (isFinishing())
						return result;
					
					trans.commit();
				}
			}
			
			currentPage = num;
			setPageTitleForPage(currentPage);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Takes a View so it can serve as a layout onClick handler. It depends on page numbers being
	 * consecutive, and goToPage may remap the target.
	 */
	public void goToNextPage(View v) {
		goToPage(currentPage + 1, null);
	}

	public void goToPreviousPage() {
		onBackPressed();
	}

	void setPageTitleForPage(int pageNum) {
		
		int resId;
		
		// An unknown page, including PAGE_NONE, gives -1, so the title is left unchanged.
		switch (pageNum) {
		case PAGE_PICK:		resId = R.string.spot_title_choose_img;	break;
		case PAGE_PHOTO:	resId = R.string.spot_title_confirm_img;	break;
		case PAGE_PLACE:	resId = R.string.spot_title_place;			break;
		case PAGE_DISH:		resId = R.string.spot_title_dish;			break;
		case PAGE_SHARE:	resId = R.string.spot_title_share;			break;
		case PAGE_CONF:		resId = R.string.spot_title_confirm;		break;
		default:			resId = -1;								break;
		}
		
		if (resId > 0) {
			title.setText(getText(resId));
		}
	}
	
	public void setPageTitle(CharSequence cs) {
		if (!isFinishing() && (title != null)) {
			title.setText(cs);
		}
	}
	
	/**
	 * Moves forward only once a photo file is in the draft; otherwise the user stays on the photo
	 * page.
	 */
	public void validatePhoto() {
		//if photo is good go to next page
		if ((currentDraft != null) && (currentDraft.file() != null)) {
			goToNextPage(null);
		}
	}

	/**
	 * Drops the photo and the HAS_PHOTO argument, then goes back as if the back key were pressed,
	 * usually to the picker.
	 */
	public void resetPhoto() {
		if (currentDraft != null) {
			currentDraft.file(null);
		}
		if (fragmentArgs != null) {
			fragmentArgs.remove(HAS_PHOTO);
		}
		
		goToPreviousPage();
	}
	
	/**
	 * Resets the flow for a new review. Setting initialized to false makes the next onResume run
	 * initialize again.
	 */
	void clearFormData() {
		initialized = false;
		
		// Clear all the variables.
		apiRequest = null;
		uploading	= false;
		startedWithSend = false;
		if (currentDraft != null) {
			currentDraft.reset();
		}
		currentDraft = null;
		skipPlaceAndItem	= false;
		skipPlace			= false;
		if (photoThumb != null) {
			photoThumb.clear();
			photoThumb = null;
		}
		sourceSightingId = -1;
		uploadError = false;
		usingPlacesFromPhoto = false;

		photoLocation = null;
		
		if (fragmentArgs != null) {
			fragmentArgs.clear();
		}

		// Remove all extras from the intent, so we don't replay the same.
		Intent intent = getIntent();
		// Every extra is removed, so that later initialize run finds no share stream or preset
		// place and dish to replay.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				intent.removeExtra(key);
			}
			extras.clear();
		}
	}

	/**
	 * The thumbnail is held only weakly, so getPhotoThumbnail can later return null and callers
	 * must handle that.
	 */
	void setPhoto(File f, Bitmap thumb) {
		if (currentDraft == null) {
			currentDraft = new ReviewDraft(null, null, null);
		}
		if (currentDraft != null) {
			currentDraft.file(f);
		}
		if (thumb == null) {
			photoThumb = null;
		}
		else {
			photoThumb = new WeakReference<Bitmap>(thumb);
		}
	}

	File getPhotoFile() {
		return (currentDraft != null) ? currentDraft.file() : null;
	}

	Bitmap getPhotoThumbnail() {
		return (photoThumb != null) ? photoThumb.get() : null;
	}

	Location photoLocation;
	/**
	 * Returns the cached photo location if there is one. Otherwise it reads EXIF coordinates from
	 * the given URI, or from the draft's file when the URI is null, and caches the result. A photo
	 * without GPS data clears the cache and returns null.
	 */
	Location getPhotoLocation(Uri photoUri) {

		Location loc = null;
		
		if (photoLocation != null) {
			loc = photoLocation;
		}
		else {
			Uri uri = null;
			if (photoUri != null)
				uri = photoUri;
			else if ((currentDraft != null) && (currentDraft.file() != null))
				uri = Uri.fromFile(currentDraft.file());
			
			if (uri != null) {
				ExifProxy exif = new ExifProxy(uri);
				float[] latLng = new float[2];
				// The array is filled as latitude then longitude; the call's return value says
				// whether the image had coordinates.
				if (exif.getLatLong(latLng)) {
					loc = new Location("explicit");
					loc.setLatitude(latLng[0]);
					loc.setLongitude(latLng[1]);
					photoLocation = loc;
				}
				else {
					photoLocation = null;
				}
			}
		}
		
		return loc;
	}

	void setPlace(Place p) {
		if (currentDraft == null) {
			currentDraft = new ReviewDraft(null, null, null);
		}
		currentDraft.place(p);
	}
	
	Place getPlace() {
		return (currentDraft != null) ? currentDraft.place() : null;
	}
	
	void setDish(Item d) {
		if (currentDraft == null) {
			currentDraft = new ReviewDraft(null, null, null);
		}
		currentDraft.dish(d);
	}
	
	Item getDish() {
		return (currentDraft != null) ? currentDraft.dish() : null;
	}
	
	/**
	 * Rebuilds the cached list when it is missing or marked dirty and source data exists.
	 * Otherwise it returns the cache, which may be null before the first result arrives.
	 */
	List<Place> getNearbyPlaces() {

		if (((nearbyPlaces == null) || nearbyPlacesDirty) && (spotNearbyPlaces != null) && (spotNearbyPlaces.nearbyPlaces != null)) {
			updateNearbyPlaces(spotNearbyPlaces.nearbyPlaces);
		}

		return nearbyPlaces;
	}
	
	Place getSavedPlace() {
		return Place.archivedPlace();
	}

	/**
	 * With a saved place S and places [A, B], the result is a new list [S, A, B], leaving the
	 * source list untouched. Without a saved place, the source list itself is cached. A null list
	 * leaves both the cache and the dirty flag as they were.
	 */
	void updateNearbyPlaces(List<Place> places) {
		
		if (places != null) {
			Place savedPlace = getSavedPlace();
			if (savedPlace != null) {
				nearbyPlaces = new LinkedList<Place>();
				nearbyPlaces.addAll(places);

				nearbyPlaces.add(0, savedPlace);	
			}
			else {
				nearbyPlaces = places;
			}

			nearbyPlacesDirty = false;
		}
	}
	
	/**
	 * Returns items only if they belong to the requested place, or to the draft's place when null
	 * is passed. This keeps the dish page from showing another place's dishes.
	 */
	List<Item> getPlaceItems(Place p) {
		// If the place is null, use the current place.
		if (p == null) {
			if (currentDraft != null) {
				p = currentDraft.place();
			}
		}
		
		return (spotPlaceItems.isSamePlace(p) ? spotPlaceItems.placeItems : null);
	}
	
	/**
	 * The place must not be null. Items cached for a different place are cleared first, and a
	 * fetch starts only when the place has at least one sighting.
	 */
	void updateItemsAtPlace(Place p) {
		// If place changes, clear out the old items.
		if ((spotPlaceItems.placeItems != null) &&	!spotPlaceItems.isSamePlace(p)) {
			spotPlaceItems.placeItems.clear();
		}
		
		if (p.sightingsCount > 0) {
			spotPlaceItems.updatePlaceItems(p);
		}
	}
	
	/**
	 * Needs a signed-in user, no upload already running, and a draft with file, place and dish.
	 * The share fragment must still exist, because the note and sharing toggles are read from it.
	 */
	public void startUpload() {
		
		hideKeyboard();

		if (User.isNotLoggedIn()) {
			HomeActivity.showAuthentication(this);
		}
		else if (uploading) {
			String e = "startUpload(): Upload is already in progress! apiRequest: " + apiRequest;
			Log.e(TAG, e);
			Crashlytics.logException(new Exception("Spot:: " + e));
		}
		else {
			File f = currentDraft.file();
			Place p = currentDraft.place();
			Item d = currentDraft.dish();
			if ((f == null) || (p == null) || (d == null)) {
				String e = "startUpload(): Required element is null. Have to bail."
					+ " file: " + f + ", place: " + p + ", item: " + d;
				Log.e(TAG, e);
				Crashlytics.logException(new Exception("Spot:: " + e));
			}
			else {
				FragmentManager mgr = SpotActivity.this.getSupportFragmentManager();
				SpotShareFragment frag = (SpotShareFragment)mgr.findFragmentByTag(Integer.toString(PAGE_SHARE));
				if (frag == null) {
					String e = "startUpload(): Couldn't find share fragment! Have to bail.";
					Log.e(TAG, e);
					Crashlytics.logException(new Exception("Spot:: " + e));
				}
				else {
					// Move to the confirm page.
					goToPage(PAGE_CONF, null);
					
					// The share fragment is still attached after the confirm page is added,
					// because goToPage adds fragments without removing earlier ones.
					currentDraft.note(frag.getNote())
						.loved(frag.loved())
						.twitter(frag.shareOnTwitter())
						.facebook(frag.shareOnFacebook())
						.foursquare(frag.shareOnFoursquare())
						.flickr(frag.shareOnFlickr())
						.tumblr(frag.shareOnTumblr());

					// Kick off the API call.
					uploading = true;
					handler.sendEmptyMessage(UPLOAD);
				}
			}
		}
	}
	
	/**
	 * Handles the upload result. On success it marks the draft that was attached as request user
	 * data as completed and shows the review on the confirm page, or in a notification when that
	 * page is gone. Errors set uploadError through handleError.
	 */
	final JsonHttpResponseHandler uploadResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onFinish(JSONObject json, AsyncHttpResponse response) {
			uploading = false;
			
			hideProgressDialog();
			setActionBarProgress(Boolean.FALSE);

			
			int code = Renbezo.getStatusCode(json);
			// Only a 2xx status with a data.review object counts as success, and the draft is
			// marked completed only when the review id is positive.
			if ((code >= 200) && (code <= 299)) {
				
				JSONObject _data = json.optJSONObject("data");
				if (_data != null) {
					JSONObject _review = _data.optJSONObject("review");
					if (_review != null) {
						Review r = new Review(_review);
						if (r.reviewID > 0) {
	
							if (response.request != null) {
								// This is the same draft uploadForm attached, so it is marked
								// completed even if currentDraft has since been replaced.
								ReviewDraft draft = (ReviewDraft)response.request.getUserData();
								if (draft != null) {
									draft.completed(true);
									draft.review(r);
								}
							}
							
							// If the confirm fragment is still available, update it.
							FragmentManager mgr = SpotActivity.this.getSupportFragmentManager();
							SpotConfirmFragment frag = (SpotConfirmFragment)mgr.findFragmentByTag(Integer.toString(PAGE_CONF));
							if (frag != null) {
								frag.setReview(r);
							}
							else {
								// Stick a notification on the system tray.
								String dishName = "";
								// Missing dish or place names become empty strings in the
								// notification text.
								if (r.item != null)
									dishName = r.item.name;

								String placeName = "";
								if (r.place != null)
									placeName = r.place.name;

								CharSequence msg = TextUtils.expandTemplate(getText(R.string.spot_confirm_notification), dishName, placeName);
								Intent notificationIntent = new Intent();
								notificationIntent.putExtra("message", msg.toString());
								notificationIntent.putExtra("link", "fspot://profile");
	
								Notification n = NotificationUtilities.getNotification(SpotActivity.this, notificationIntent);	
								if (n != null) {
									NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
									// XOR with a fixed value maps distinct review ids to distinct
									// notification ids, so one review's notification does not
									// replace another's.
									if (nm != null) {
										// Notification id unique per review.
										nm.notify(0x7f030073 ^ r.reviewID, n);
									}
								}
							}
						}

						// Recorded as loved or tried according to the current draft's loved flag.
						Metrics.log(Metrics.Spot.spot, null, Metrics.Spot.spotted, null);
						Metrics.log(Metrics.Spot.spot, null, Metrics.Explore.interacted_with_food, ((currentDraft != null) && currentDraft.loved()) ? Metrics.Explore.loved : Metrics.Explore.tried);
					}
					else {
						handleError(null);
					}
				}
			}
			else {
				handleError(null);
			}
		}
		
		// Network failure: clears the uploading state and reports the error, but only while the
		// activity is not finishing.
		@Override
		public void onFailure(AsyncHttpResponse response) {
			// Only if the activity is still active should this do anything.
			Log.d(TAG, "onFailure(" + response + ")");

			if (!isFinishing()) {
				uploading = false;
					
				hideProgressDialog();
				setActionBarProgress(Boolean.FALSE);
	
				handleError(response);
			}
		}
	};

	/**
	 * UPLOAD runs uploadForm from the message queue rather than inline. Returning false for an
	 * unknown code lets the Handler fall back to its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;

		switch (msg.what) {

			case UPLOAD:
				uploadForm();
				break;
				
			case LOCATION_FIX_EXPIRED:
				requestingLocation = false;
				OriginalLocationController lc = Macros.FS_LOCATION_SERVICE();
				if (lc != null) {
					// The five-second fallback ran out: stop listening, then use the current
					// location unless the photo already supplied places.
					lc.unregisterForLocationUpdates();
				}
				if (!isFinishing()) {
					if (!usingPlacesFromPhoto) {
						if (spotNearbyPlaces.locationHasChanged() && !spotNearbyPlaces.locationIsUpdating) {
							spotNearbyPlaces.updateNearbyPlaces();
						}
					}
				}
				break;
				
			case NETWORK_ERROR_RETRY:
				goToPreviousPage();
				break;
			
			default:
				handled = false;
				break;
		}
		
		return handled;
	}
	
	/**
	 * uploadError lets the back key leave the confirm page by popping it rather than closing the
	 * activity, so the user can go back and retry.
	 */
	@Override
	protected void handleError(AsyncHttpResponse response) {
		super.handleError(response);

		uploadError = true;
		if (currentDraft != null) {
			currentDraft.uploadFailed(true);
		}
	}
	
	/**
	 * Shows progress, starts the request, and attaches the draft as user data for the response
	 * handler. It hides the upload menu item and passes the place to Place.archivePlace;
	 * getSavedPlace reads Place.archivedPlace, which updateNearbyPlaces puts first in the list.
	 */
	void uploadForm() {
		if (currentDraft == null) {
			String e = "uploadForm(): currentDraft struct is null!";
			Log.e(TAG, e);
			Crashlytics.logException(new Exception("Spot:: " + e));
		}
		else {
			showProgressDialog(getString(R.string.uploading));
			setActionBarProgress(Boolean.TRUE);

			apiRequest = currentDraft.upload(uploadResponseHandler);
			apiRequest.setUserData(currentDraft);
			uploading = true;
			uploadError = false;
			if (menu != null) {
				MenuItem item = menu.findItem(R.id.menu_upload);
				if (item != null) {
					item.setVisible(false);
				}				
			}

			// Store the current selection.
			Place.archivePlace(currentDraft.place());
		}
	}

	void showKeyboard(View v) {
		// Ensure that the view is focusable.
		v.setFocusable(true);
		// Focus must be on the view before showSoftInput can attach the keyboard to it.
		v.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}
	
	void hideKeyboard() {
		View v = getCurrentFocus();
		if (v == null) {
			// With nothing focused, the decor view's window token is still enough to hide the
			// keyboard.
			v = getWindow().getDecorView();
		}
		if (v != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	void showProgressDialog(CharSequence message) {
		
		// If the dialog was visible, hide it. Otherwise the message won't get updated.
		if ((progressDialog != null) && progressDialog.isShowing()){
			progressDialog.hide();
		}
		// On first use this calls onCreateDialog, which sets progressDialog, so the null check
		// below passes from then on.
		showDialog(DIALOG_PROGRESS);
		if (progressDialog != null) {
			if (message != null) {
				TextView tv = (TextView)progressDialog.findViewById(android.R.id.message);
				tv.setText(message);
			}
			
			// Hide and show the progress bar again to restart its animation.
			progressDialog.findViewById(android.R.id.progress).setVisibility(View.GONE);
			progressDialog.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
		}
	}
	
	void hideProgressDialog() {
		// Dismissing only a showing dialog avoids calling dismissDialog for an id that was never
		// shown, which the platform rejects.
		if ((progressDialog != null) && progressDialog.isShowing()){
			dismissDialog(DIALOG_PROGRESS);
		}
	}
	
	/**
	 * Positive retries the upload and negative goes back a page; both go through the handler so
	 * the work runs outside the dialog callback.
	 */
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		
		if (!isFinishing()) {
			switch (whichButton) {
			case DialogInterface.BUTTON_POSITIVE:
				if (handler != null) {
					handler.sendEmptyMessage(UPLOAD);
				}
				break;
				
			case DialogInterface.BUTTON_NEGATIVE:
				if (handler != null) {
					handler.sendEmptyMessage(NETWORK_ERROR_RETRY);
				}
				break;
			}
		}
	}


	/**
	 * Uses the photo's EXIF location when available; otherwise updateNearbyPlaces falls back to
	 * the current location.
	 */
	void getPlacesNearbyPhoto(final Uri photoUri) {
		if (!isFinishing() && (spotNearbyPlaces != null)) {
			Location l = getPhotoLocation(photoUri);
			updateNearbyPlaces(l);
		}
	}
	
	void updateNearbyPlaces(Location l) {
		// If we have a location from the photo, update the nearby places.
		if (l != null) {
			// Photo coordinates take priority and set usingPlacesFromPhoto, so later location
			// fixes do not replace these results.
			spotNearbyPlaces.updateNearbyPlaces(l);
			usingPlacesFromPhoto = true;
		}
		// Otherwise, get the last known location.
		else if (spotNearbyPlaces.locationHasChanged()) {
			// With no photo location, refreshes only if the device location has changed; otherwise
			// usingPlacesFromPhoto keeps its previous value.
			spotNearbyPlaces.updateNearbyPlaces();
			usingPlacesFromPhoto = false;
		}
	}

	// From OriginalLocationController.Listener
	@Override
	public void onLocationChanged(Location l) {
		// The fix arrived in time, so the fallback message is cancelled and updates stop after
		// this single fix.
		requestingLocation = false;
		handler.removeMessages(LOCATION_FIX_EXPIRED);
		Macros.FS_LOCATION_SERVICE().unregisterForLocationUpdates();

		if (!isFinishing()) {
			if (!usingPlacesFromPhoto) {
				if (spotNearbyPlaces.locationHasChanged() && !spotNearbyPlaces.locationIsUpdating) {
					spotNearbyPlaces.updateNearbyPlaces();
				}
			}
		}
	}
	
	// From OriginalLocationController.Listener
	@Override
	public void onAddressChanged(CharSequence address) {
		// Required by the listener interface; addresses are not used in this flow.
		;
	}

	///////
	// DATA-CHANGED BROADCAST RECEIVER
	///////
	
	final IntentFilter	nearbyPlacesFilter	= new IntentFilter(SpotNearbyPlaces.DATA_CHANGED);
	final IntentFilter	placeItemsFilter	= new IntentFilter(SpotPlaceItems.DATA_CHANGED);

	/**
	 * For "nearby-places-changed", the cache is marked dirty and rebuilt right away only if the
	 * place page exists; otherwise getNearbyPlaces rebuilds it later. For "place-items-changed",
	 * the new items go to the dish page if it exists.
	 */
	final BroadcastReceiver	dataChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(SpotNearbyPlaces.DATA_CHANGED)) {
				
				nearbyPlacesDirty = true;

				// Update the place fragment, if applicable.
				FragmentManager mgr = SpotActivity.this.getSupportFragmentManager();
				Fragment frag = mgr.findFragmentByTag(Integer.toString(PAGE_PLACE));
				if (frag != null) {
					// The cache is rebuilt before being handed over, so the place page receives
					// the list with the saved place first.
					updateNearbyPlaces(spotNearbyPlaces.nearbyPlaces);
					((SpotPlaceFragment)frag).setDefaultDataSet(nearbyPlaces);
				}

			}
			else if (action.equals(SpotPlaceItems.DATA_CHANGED)) {

				// If the dish fragment is still available and applicable, update the view.
				FragmentManager mgr = SpotActivity.this.getSupportFragmentManager();
				// The whole current item list is pushed without checking which place it belongs
				// to.
				Fragment frag = mgr.findFragmentByTag(Integer.toString(PAGE_DISH));
				if (frag != null) {
					((SpotDishFragment)frag).setDefaultDataSet(spotPlaceItems.placeItems);
				}
				
			}
		}
	};
	
}
