/*
 * Displays one place's details: a map header that can open into an interactive map mode, a bar of
 * top-sighting thumbnails, the address and distance, tables of recommended and popular sightings,
 * and a follow toggle in the action bar. A partial Place arrives in the launching intent's extras,
 * and initWithPlace draws it at once and requests the full record. That response sets
 * FLAG_FULL_PLACE in loaded and redraws through configureUI, which then shows the tables, enables
 * the follow button and can show the closed or bad-address notice. A login broadcast or an edit
 * result sets forceReload, and onPostResume then fetches the place again. Map mode is one flag
 * shared by toggleMapMode, the pull-down listener, the scroll touch listener and forceOffMapMode,
 * which all resize mapScreen and re-center the marker through mapFragment.
 */
package com.renbezo.place;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.DashboardActivity;
import com.renbezo.HomeActivity;
import com.renbezo.ProgressDialogFragment;
import com.renbezo.R;
import com.renbezo.TableBuilder;
import com.renbezo.animation.LayoutParamAnimation;
import com.renbezo.detail.DetailActivity;
import com.renbezo.feed.PlaceSightingsFeedActivity;
import com.renbezo.location.util.LocationUtilities;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Place;
import com.renbezo.model.Place.SightingLite;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.MarkupStringBuilder;
import com.renbezo.util.ViewUtilities;
import com.renbezo.view.OverlayImageView;
import com.renbezo.widget.PullDownScrollView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceActivity extends BaseActivity implements Handler.Callback,
        View.OnClickListener, Animation.AnimationListener, DialogInterface.OnClickListener {

    static final String TAG = "Place";
    /**
     * Screen name passed as the first argument of every Metrics.log call made here.
     */
    static final String METRICS_SCREEN = Metrics.Screen.place_detail.name();

    /**
     * Key for the Place parcelable, both in the launching intent's extras and in the saved
     * instance state.
     */
    public static final String PLACE = "place";

    static final int FLAG_PHOTO = 1;
    /**
     * Bit in loaded that placeResponseHandler sets once a full server record has been applied;
     * configureUI, configureMetadata, updateFollowing and onResume all test it with a bitwise AND.
     */
    static final int FLAG_FULL_PLACE = 2;
    static final int PHOTO_LOADED = 256;

    static final int ROW_ITEM_LAYOUT = R.layout.place_row_item;

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply whose action is "place-updated"
     * sets forceReload.
     */
    public static final int EDIT_PLACE = 1;

    /**
     * Pixel height of a table row, computed in onCreate from 57dp; at a density of 1.5 it is (int)
     * 85.5 = 85.
     */
    int DEFAULT_ROW_HEIGHT;

    /**
     * Pixels in 10dp, the base unit for the margins and paddings below; at density 1.5 it is 15,
     * so 1.4 * TEN_DP gives 21.
     */
    int TEN_DP;

    Place place;
    PlaceMapFragment mapFragment;
    /**
     * Uses this activity as its callback, and handleMessage returns false for every message.
     */
    Handler handler = new Handler(this);
    /**
     * Set by the login receiver or an edit result; while it is true, onResume skips its own
     * loading and onPostResume requests the place again, then clears it.
     */
    boolean forceReload = false;
    /**
     * Written only by configureForOrientation; it chooses the thumbnail limit, the map heights and
     * which cached transition toggleMapMode uses.
     */
    boolean isLandscape = false;
    boolean inMapMode = false;
    /**
     * Set when state is restored so that the next onResume redraws from the restored place instead
     * of the intent extras.
     */
    boolean reconfigureUI = false;

    /**
     * Reused by toggleMapMode to receive mapScreen's hit rectangle, so no Rect is allocated per
     * toggle.
     */
    private Rect tmpRect = new Rect();

    /**
     * Bitmask of load flags; it is saved and restored so that a recreated activity knows whether
     * the full record had already arrived.
     */
    int loaded = 0;

    /**
     * Both are created in onCreateOptionsMenu and stay null until then, which is why
     * updateFollowing and toggleFollow check followButton for null.
     */
    MenuItem followMenuItem;
    Button followButton;

    /**
     * The forward one plays a map-mode transition normally and the reverse one plays it backwards;
     * toggleMapMode swaps them onto the same cached animation.
     */
    Interpolator forwardInterpolator, reverseInterpolator;

    /**
     * Overlay on top of the map fragment; its height sets how much map shows, and clicks on it
     * enter map mode.
     */
    View mapScreen;
    PullDownScrollView scrollView;

    /**
     * Shared client from Renbezo used to load every thumbnail this screen shows.
     */
    AsyncHttpClient downloadClient;

    /**
     * currentAnimation is set in onAnimationStart and cleared by cancelMapModeTransition; the two
     * transitions are built on first use and kept per orientation.
     */
    Animation currentAnimation, landscapeMapModeTransition, portraitMapModeTransition;

    /**
     * Duration in milliseconds of the map-mode transition set.
     */
    static final int PRIMARY_ANIMATION_DURATION = 300;

    /**
     * Released and set to null in onDestroy, so every caller checks it for null first.
     */
    TableBuilder tableBuilder;
    Button seeAllButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pixel format and window feature are set before super.onCreate and setContentView,
        // because Android only accepts window feature requests before the content is set.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.place);

        isLandscape = false;

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        // Both pixel sizes are derived once here from the display metrics and reused by all table
        // and warning layout code.
        TEN_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        DEFAULT_ROW_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 57, dm);

        mapFragment = (PlaceMapFragment)getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment);

        scrollView = (PullDownScrollView)findViewById(R.id.scroll);
        scrollView.setOnPullDownListener(scrollPullDown);
        scrollView.setOnTouchListener(scrollTouch);

        mapScreen = findViewById(R.id.map_screen);
        mapScreen.setOnClickListener(this);

        // When the overlay background is a radial GradientDrawable, its radius is set to half the
        // screen width, for example 240px on a 480px-wide display.
        Drawable d = mapScreen.getBackground();
        if (d instanceof GradientDrawable) {
            int w = dm.widthPixels;
            if (w > 0) {
                GradientDrawable gd = (GradientDrawable)d;
                gd.setGradientRadius(0.5f * w);
            }
        }

        forwardInterpolator = new AccelerateDecelerateInterpolator();
        // Shifting the input by -1 makes the accelerate-decelerate curve run from 1 to 0: input 0
        // gives 1.0, input 0.5 gives 0.5 and input 1 gives 0, so a transition plays backwards.
        reverseInterpolator = new AccelerateDecelerateInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return super.getInterpolation(input - 1f);
            }
        };

        // The separator and everything below it stay hidden until the full place record has
        // arrived.
        showTables(false);

        tableBuilder = new TableBuilder(this, ROW_ITEM_LAYOUT);

        downloadClient = Renbezo.getClient();

        // Logs a screen view once per creation, not once per resume.
        Metrics.log(METRICS_SCREEN, null, Metrics.Explore.viewed.name(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setActionBarProgress(false);

        // Orientation setup runs on every resume; it leaves map mode and resizes the map header
        // before any place data is drawn.
        configureForOrientation(getResources().getConfiguration().orientation);

        // First resume path: with no full record yet, the partial Place from the extras is drawn
        // and fetched; after a restore, the saved place is redrawn once and reconfigureUI is
        // cleared.
        if (!forceReload) {
            if ((loaded & FLAG_FULL_PLACE) == 0) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    Place place = (Place)extras.getParcelable(PLACE);
                    if (place != null) {
                        initWithPlace(place);
                    }
                }
            } else if (reconfigureUI) {
                if (place != null) {
                    configureUI(place);
                }
                reconfigureUI = false;
            }
        }

        // The login receiver is registered only just before another activity is shown, so it is
        // unregistered as soon as this screen is back in front.
        if (registeredForBroadcast) {
            unregisterReceiver(dataChangedReceiver);
            registeredForBroadcast = false;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The reload runs here, after onResume has finished, and is skipped when no place is known
        // or the activity is closing; the flag is cleared either way.
        if (forceReload) {
            if (place != null && !isFinishing()) {
                makeApiRequest(place);
            }
            forceReload = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered here too, in case the activity is destroyed while another
        // screen is still in front.
        super.onDestroy();

        if (registeredForBroadcast) {
            unregisterReceiver(dataChangedReceiver);
            registeredForBroadcast = false;
        }

        if (tableBuilder != null) {
            tableBuilder.release();
            tableBuilder = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the load flags, the current place, the pending reload and the map-mode flag so
        // that a recreated activity can rebuild without a new fetch.
        outState.putInt("loaded", loaded);
        outState.putParcelable(PLACE, place);
        outState.putBoolean("forceReload", forceReload);
        outState.putBoolean("inMapMode", inMapMode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android restores state after onStart and before onResume, so reconfigureUI is already
        // true when onResume checks it.
        loaded = savedInstanceState.getInt("loaded", loaded);
        place = savedInstanceState.getParcelable(PLACE);
        forceReload = savedInstanceState.getBoolean("forceReload");
        inMapMode = savedInstanceState.getBoolean("inMapMode");

        reconfigureUI = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The user edited the information about the place. Reload it.
            case EDIT_PLACE:
                // A successful edit only sets forceReload; the new data is fetched in onPostResume
                // once this activity is resumed.
                if (resultCode == RESULT_OK && PlaceEditActivity.PLACE_UPDATED.equals(data.getAction())) {
                    forceReload = true;
                }
                break;
            default:
                super.onActivityResult(requestCode,  resultCode, data);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.place, menu);

        // updateFollowing runs right after the button is made, so its label and enabled state
        // match the place and load flags known at that moment.
        convertMenuWithSelectableState(menu);

        View buttonParent = getLayoutInflater().inflate(R.layout.menu_button, null);
        followButton = (Button)buttonParent.findViewById(R.id.menu_button);
        followButton.setOnClickListener(this);
        updateFollowing(place);

        followMenuItem = menu.findItem(R.id.menu_follow);
        // The inflated button becomes the follow item's action view; its clicks reach onClick,
        // which recognises it by reference instead of by id.
        followMenuItem.setActionView(buttonParent);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
            // Up navigation opens the dashboard with CLEAR_TOP and NEW_TASK and closes this
            // screen.
            case android.R.id.home:
                Intent intent;
                intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_share:
                if (tableBuilder != null) {
                    // Sharing goes through tableBuilder, which is null after onDestroy.
                    tableBuilder.showShareDialog(place);
                }
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }

    /**
     * configureMapAndScreen works from the orientation argument; isLandscape is updated
     * afterwards, before the highlight bar is rebuilt, because the bar's thumbnail limit depends
     * on it.
     */
    private void configureForOrientation(int newOrientation) {
        boolean wantsLandscapeMode = (newOrientation == Configuration.ORIENTATION_LANDSCAPE);
        configureMapAndScreen(newOrientation);

        // Store the new orientation
        isLandscape = wantsLandscapeMode;

        if (place != null) {
            configureHighlightBar(place);
        }
    }

    /**
     * Leaves map mode without animating, then sets the overlay to the orientation's minimum map
     * height and centers the marker in a rectangle of full screen width by that height.
     */
    private void configureMapAndScreen(int orientation) {
        if (inMapMode) {
            forceOffMapMode();
        }

        View v = mapScreen;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = mapFragment.getMapMinimumHeight(orientation);
        v.setLayoutParams(lp);

        int l = 0;
        int t = 0;
        int r = getResources().getDisplayMetrics().widthPixels;
        int b = t + lp.height;
        mapFragment.centerMarkerInBounds(l, t, r, b, false);
    }

    /**
     * Draws the partial place at once and then requests the full record; nothing happens while the
     * activity is finishing.
     */
    void initWithPlace(Place _place) {
        if (!isFinishing()) {
            place = _place;
            configureUI(place);
            makeApiRequest(_place);
        }
    }

    /**
     * Copies the editable name, address, contact and closed fields from editedPlace into
     * originalPlace, only when both are present and share a uid; all other fields are kept.
     */
    void mergePlaces(Place originalPlace, Place editedPlace) {
        if (originalPlace != null && editedPlace != null) {
            if (originalPlace.uid != editedPlace.uid) {
                return;
            }
            // Copy the relevant fields

            originalPlace.name = editedPlace.name;

            originalPlace.address = editedPlace.address;
            originalPlace.city = editedPlace.city;
            originalPlace.state = editedPlace.state;
            originalPlace.country = editedPlace.country;

            originalPlace.fullAddress = editedPlace.fullAddress;

            originalPlace.phone = editedPlace.phone;
            originalPlace.website = editedPlace.website;

            originalPlace.closed = editedPlace.closed;
        }
    }

    /**
     * Handles the full-place request. A response that arrives while the activity is paused or
     * finishing is dropped, and the progress dialog is left as it is.
     */
    JsonHttpResponseHandler placeResponseHandler = new JsonHttpResponseHandler() {
        public void onFinish(JSONObject response) {
            if (!paused && !isFinishing()) {
                hideProgress();

                if (response != null) {
                    int status = Renbezo.getStatusCode(response);
                    // Any status code outside 200 to 299 inside the response body goes to
                    // handleError.
                    if (status < 200 || status > 299) {
                        handleError(null);
                    } else {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            JSONObject placeObj = data.optJSONObject("place");
                            if (placeObj != null) {
                                Place p = new Place(placeObj);
                                if (p.uid < 1) {
                                }
                                // The flag is set before configureUI so that the same redraw shows
                                // the tables, enables the follow button and can show the closed or
                                // address notice.
                                loaded |= FLAG_FULL_PLACE;
                                configureUI(p);
                            }
                            // The action bar spinner is turned off only when the response holds a
                            // data object.
                            setActionBarProgress(false);
                        }
                    }
                }
            }
        }

        public void onFailure(AsyncHttpResponse response) {
            Log.e(TAG, "onFailure(" + response + ")");
            hideProgress();
            handleError(response);
        }
    };

    /**
     * Handle of the most recent place or follow request.
     */
    AsyncHttpRequest apiRequest;
    JsonHttpResponseHandler followResponseHandler = new JsonHttpResponseHandler() {
        // Handles a follow toggle: it forwards the payload to the JSON overloads, clears the data,
        // and on a 2xx status flips isFollowing locally instead of reading it back from the
        // server.
        public void onFinish(AsyncHttpResponse response) {
            if (!isFinishing()) {
                Object data;

                setActionBarProgress(false);
                data = response.data;
                if (data instanceof JSONObject) {
                    onFinish((JSONObject)data);
                } else if (data instanceof JSONArray) {
                    onFinish((JSONArray)data);
                }
                response.data = null;

                int status = response.statusCode;
                if (status >= 200 && status <= 299) {
                    place.isFollowing = !place.isFollowing;
                    // updateFollowing sets the new label and enables the button again, because the
                    // full record was already loaded for the button to be usable.
                    updateFollowing(place);
                } else {
                    handleError(null);
                }
            }
        }

        public void onFailure(AsyncHttpResponse response) {
            Log.d(TAG, "followResponseHandler.onFailure: " + response);
            super.onFailure(response);
            if (!isFinishing()) {
                setActionBarProgress(false);
                // The button was disabled in toggleFollow; this redraw enables it again with the
                // unchanged label.
                updateFollowing(place); // Revert the toggle
                handleError(response);
            }
        }
    };

    void makeApiRequest(Place p) {
        // Shows the bottom progress dialog, which hideProgress removes when the response arrives.
        showProgress(true);
        apiRequest = Renbezo.place(p.uid, placeResponseHandler);
    }

    /**
     * Redraws the whole screen from p: map marker, follow state, table visibility, highlight bar,
     * metadata, both sighting tables and the action tables. The place field is replaced only at
     * the end.
     */
    void configureUI(Place p) {
        if (!isFinishing()) {
            // Let the map fragment know about place name/address
            // so they can display a marker
            if (LocationUtilities.validCoords(p.latitude, p.longitude) && mapFragment != null) {
                // The marker is placed only when the coordinates are valid and the map fragment
                // exists; otherwise the map is left as it was.
                mapFragment.setPlace(p.name, p.address);

                // Configure the place marker with the right "center"
                int l = mapScreen.getLeft();
                int t = mapScreen.getTop();
                int r = mapScreen.getRight();
                int b = mapScreen.getBottom();
                // When mapScreen's current edges pass this check they are used as the marker
                // bounds; otherwise the bounds are rebuilt as full screen width by the
                // orientation's minimum map height, the same rectangle configureMapAndScreen uses.
                if (b > t && r > l) {
                    mapFragment.setLocation(p.latitude, p.longitude, l, t, r, b);
                } else {
                    int orientation = (isLandscape ? Configuration.ORIENTATION_LANDSCAPE
                                                   : Configuration.ORIENTATION_PORTRAIT);
                    int endHeight = mapFragment.getMapMinimumHeight(orientation);

                    l = 0;
                    t = 0;
                    r = getResources().getDisplayMetrics().widthPixels;
                    b = t + endHeight;
                    mapFragment.setLocation(p.latitude, p.longitude, l, t, r, b);
                }
            }
            updateFollowing(p);

            // The tables are only ever made visible here; showTables(false) runs only in onCreate.
            if ((loaded & FLAG_FULL_PLACE) != 0) {
                showTables(true);
            }

            // Load up the tables
            MarkupStringBuilder msb = MarkupStringBuilder.obtain();

            // msb is obtained once for this pass and recycled at the end; of these calls only
            // configureMetadata appends to it.
            configureHighlightBar(p);
            configureMetadata(p, msb);
            configureRecommendTable(p, msb);
            configurePopularTable(p, msb);

            if (tableBuilder != null) {
                tableBuilder.configurePlaceActionsTable(p);
                tableBuilder.configureToolsTable(p);
            }

            // Until this line the place field may still hold the previous place, so the configure
            // methods above take p as an argument instead of reading the field.
            place = p;

            msb.recycle();
        }
    }

    /**
     * Refreshes only the title, address and distance, using a scratch MarkupStringBuilder that is
     * recycled straight away.
     */
    void reconfigureForPlace(Place p) {
        MarkupStringBuilder msb = MarkupStringBuilder.obtain();
        configureMetadata(p, msb);
        msb.recycle();
    }

    /**
     * Sets the visibility of the separator and of every sibling after it in the same parent; if
     * the separator is missing or not a child of its parent, nothing changes.
     */
    void showTables(boolean show) {
        View v = findViewById(R.id.separator);
        if (v != null) {
            // INVISIBLE rather than GONE, so the hidden rows keep their space and the layout
            // height does not jump when they appear.
            int visibility = (show ? View.VISIBLE : View.INVISIBLE);
            ViewGroup parent = (ViewGroup)v.getParent();

            int count = parent.getChildCount();
            int start = parent.indexOfChild(v);
            if (start < 0) {
                return;
            }

            for (int index = start; index < count; index++) {
                parent.getChildAt(index).setVisibility(visibility);
            }
        }
    }

    void configureHighlightBar(Place p) {
        LinearLayout highlightBar = (LinearLayout)findViewById(R.id.header_highlightbar);

        // With no sightings the bar is removed from the layout, and its listener and count are not
        // set.
        if (p.sightingsCount < 1) {
            highlightBar.setVisibility(View.GONE);
        } else {
            highlightBar.setClickable(true);
            highlightBar.setOnClickListener(this);

            TextView tv = (TextView)findViewById(R.id.reviews_count);
            tv.setText(getResources().getQuantityString(R.plurals.num_sightings,
                                                        p.sightingsCount,
                                                        p.sightingsCount));

            // The fade runs only when the bar was not already visible, so redraws after the first
            // one do not flash it.
            if (highlightBar.getVisibility() != View.VISIBLE) {
                ViewUtilities.fade(highlightBar, 0, 0.0f, 1.0f, 250L);
            }

            if (p.topSightings != null && p.topSightings.size() > 0) {
                int size = getResources().getDimensionPixelSize(R.dimen.detail_highlightbar_thumb);
                int margin = getResources().getDimensionPixelOffset(R.dimen.detail_highlightbar_thumb_margin);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.leftMargin = margin;
                lp.rightMargin = margin;

                // Remove the existing thumbnails
                for (int i = highlightBar.getChildCount() - 1; i >= 0; i--) {
                    // Only ImageView children are removed, so the count TextView and any other
                    // non-image children survive repeated redraws.
                    if (highlightBar.getChildAt(i) instanceof ImageView) {
                        highlightBar.removeViewAt(i);
                    }
                }

                // The limit follows the current orientation, for example 4 thumbnails in portrait
                // and 7 in landscape even when topSightings holds 10.
                int numThumbs;
                if (isLandscape) {
                    numThumbs = MAX_HIGHLIGHT_BAR_THUMBS_LAND;
                } else {
                    numThumbs = MAX_HIGHLIGHT_BAR_THUMBS_PORT;
                }
                List<SightingLite> list = p.topSightings;
                int len = Math.min(list.size(), numThumbs);
                for (int i = 0; i < len; i++) {
                    SightingLite s = list.get(i);
                    String url = s.thumb90;
                    // Sightings with no thumbnail URL are skipped, so fewer than the limit may be
                    // shown.
                    if (!TextUtils.isEmpty(url)) {
                        ImageView thumb = new ImageView(this);
                        thumb.setBackgroundResource(R.drawable.detail_highlight_thumb_bg);

                        // The first thumbnail copies lp with its left margin set to 0, so it sits
                        // flush with the start of the bar while the others keep margins on both
                        // sides.
                        if (i == 0) {
                            // Add appropriate spacing for the first child.
                            LinearLayout.LayoutParams firstLp = new LinearLayout.LayoutParams((ViewGroup.LayoutParams) lp);
                            firstLp.leftMargin = 0;
                            highlightBar.addView(thumb, i, firstLp);
                        } else {
                            highlightBar.addView(thumb, i, lp);
                        }

                        // Thumbnails are inserted at index i, ahead of the bar's existing
                        // children, and loaded asynchronously through downloadClient.
                        ViewUtilities.setImageFromUrl(downloadClient, url, thumb);
                    }
                }
            }
        }
    }

    /**
     * Thumbnail limits for the highlight bar by orientation.
     */
    static final int MAX_HIGHLIGHT_BAR_THUMBS_PORT = 4;
    static final int MAX_HIGHLIGHT_BAR_THUMBS_LAND = 7;

    /**
     * Sets the title, then either the closed or incomplete-address notice or the address and
     * distance lines; the notice needs the full record because partial places may lack the closed
     * and accuracy fields.
     */
    void configureMetadata(Place p, MarkupStringBuilder msb) {
        if (p != null) {
            View info = findViewById(R.id.place_info_parent);
            TextView tv = (TextView)info.findViewById(R.id.title);
            tv.setText(p.name);

            if ((loaded & FLAG_FULL_PLACE) != 0
                        && (p.closed || !p.isAddressAccurate())) {
                // We have the full Place object so we can present the
                // "Address is wrong" or "This place is closed"
                configureIncompleteAddressOrClosed(p);
            } else {
                // Hide the "Address is wrong" button before displaying the address
                View v = info.findViewById(R.id.key_action_edit);
                // A notice view from an earlier redraw carries this id, so it is hidden before the
                // plain address is shown.
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                TextView dv = (TextView)info.findViewById(R.id.description);
                StringBuilder sb = new StringBuilder();
                // Address lines are joined so that, for parts A, C, S and P, the text becomes "A",
                // a newline, then "C, S P"; any part that is empty is left out together with its
                // separator.
                if (!TextUtils.isEmpty(p.address)) {
                    sb.append(p.address).append('\n');
                }
                if (!TextUtils.isEmpty(p.city)) {
                    sb.append(p.city);
                }
                if (!TextUtils.isEmpty(p.state)) {
                    if (!TextUtils.isEmpty(p.city)) {
                        sb.append(", ");
                    }
                    sb.append(p.state);
                }
                if (!TextUtils.isEmpty(p.postalCode)) {
                    sb.append(' ').append(p.postalCode);
                }
                // With no address parts at all the description view is hidden instead of showing
                // blank text.
                if (sb.length() > 0) {
                    dv.setText(sb);
                    dv.setVisibility(View.VISIBLE);
                } else {
                    dv.setVisibility(View.GONE);
                }

                Resources res = getResources();

                // Set up the distance subtitle.
                v = info.findViewById(R.id.info);
                TextView infoView = (TextView)v;
                // NaN and Double.MIN_VALUE both mean no distance is known; in that case no icon or
                // distance text is added.
                if (!Double.isNaN(p.distance) && p.distance != Double.MIN_VALUE) {
                    Drawable d = getResources().getDrawable(R.drawable.icon_geo);
                    // mutate() gives this view its own copy of the icon's drawable state, so the
                    // multiply tint does not change other users of the same resource.
                    d.mutate().setColorFilter(0xFF5A4F43, PorterDuff.Mode.MULTIPLY);
                    infoView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    infoView.setCompoundDrawablePadding(6);
                    msb.append(TextUtils.expandTemplate(res.getText(R.string.preposition_for_distance),
                                                        LocationUtilities.distanceAsString(p.distance)));
                    infoView.setVisibility(View.VISIBLE);
                }
                // The text is set even when msb is empty, which clears any earlier distance line.
                infoView.setText(msb);
            }
        }
    }

    /**
     * Hides the address and distance lines and puts a tappable notice below the title; its text
     * and background depend on whether the place is closed.
     */
    void configureIncompleteAddressOrClosed(Place p) {
        if (p != null && !isFinishing()) {
            View info = findViewById(R.id.place_info_parent);

            // Hide the address and info views
            info.findViewById(R.id.description).setVisibility(View.GONE);
            info.findViewById(R.id.info).setVisibility(View.GONE);

            int res;
            if (p.closed) {
                res = R.string.place_closed_message;
            } else {
                res = R.string.place_address_incomplete_message;
            }

            TextView tv = new TextView(this);
            tv.setTextAppearance(this, R.style.PlaceSecondaryText);
            tv.setText(res);
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            int backgroundResId;
            if (p.closed) {
                backgroundResId = R.drawable.place_warning_closed_bg;
            } else {
                backgroundResId = R.drawable.place_warning_addr_bg;
            }
            tv.setBackgroundResource(backgroundResId);

            // The notice takes the key_action_edit id, so onClick sends taps on it to the
            // edit-place screen.
            tv.setId(R.id.key_action_edit);
            tv.setOnClickListener(this);

            RelativeLayout rl = (RelativeLayout)info;
            // A notice from an earlier call is removed first, so repeated redraws never stack two
            // of them.
            View v = rl.findViewById(R.id.key_action_edit);
            if (v != null) {
                rl.removeView(v);
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Top margin of 10dp and right margin of 1.4 times that, for example 15 and 21 pixels
            // at density 1.5.
            lp.setMargins(0, TEN_DP, (int)(1.4 * TEN_DP), 0);
            tv.setPadding(TEN_DP, TEN_DP, TEN_DP, TEN_DP);
            lp.addRule(RelativeLayout.BELOW, R.id.title);
            lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.title);
            rl.addView(tv, lp);
        }
    }

    /**
     * Rebuilds the recommendations table from p.recommendations, or hides it and its header when
     * the list is null or empty.
     */
    void configureRecommendTable(Place p, MarkupStringBuilder msb) {
        if (p == null || isFinishing()) {
            return;
        }
        View header = findViewById(R.id.table_recommend_header);
        LinearLayout table = (LinearLayout)findViewById(R.id.table_recommend);

        if (p.recommendations == null || p.recommendations.size() == 0) {
            header.setVisibility(View.GONE);
            table.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
            table.setVisibility(View.VISIBLE);

            // All earlier rows are discarded, so each redraw builds every row again from the
            // current list.
            table.removeAllViews();

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                         LinearLayout.LayoutParams.WRAP_CONTENT);
            final LayoutInflater inflater = LayoutInflater.from(this);

            Drawable overlay = getResources().getDrawable(R.drawable.recessed_frame);

            final LinkedList<SightingLite> sightings = p.recommendations;
            final int numSightings = sightings.size();

            for (int i = 0; i < numSightings; i++) {
                final SightingLite s = sightings.get(i);
                final LinearLayout row = (LinearLayout)inflater.inflate(ROW_ITEM_LAYOUT, null);
                row.setClickable(true);
                // The row background is chosen from the row's position and the row count, so
                // first, middle and last rows can differ.
                row.setBackgroundResource(TableBuilder.getRowBackground(i, numSightings));

                final TextView title = (TextView)row.findViewById(R.id.title);
                final TextView subtitle = (TextView)row.findViewById(R.id.subtitle);
                final ImageView icon = (ImageView)row.findViewById(R.id.icon);

                table.addView(row, lp);

                // The minimum height is applied after addView, once the row and icon have their
                // parents.
                row.setMinimumHeight(DEFAULT_ROW_HEIGHT);
                icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);

                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)icon.getLayoutParams();
                // In recommendation rows the icon sits at the top instead of being vertically centered
                flp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // Top margin of 1.1 times TEN_DP, for example 16 pixels at density 1.5.
                flp.topMargin = (int)(1.1 * TEN_DP);

                // Fixes an interplay between margins/padding
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)subtitle.getLayoutParams();
                params.setMargins(0, 0, 0, 0);

                String url = s.thumb90;
                // The icon is cast to OverlayImageView, so the row layout's icon view must be of
                // that type for the recessed frame overlay to be set.
                if (url != null) {
                    ((OverlayImageView)icon).setOverlayDrawable(overlay);
                    ViewUtilities.setImageFromUrl(downloadClient, url, icon);
                }

                title.setText(s.name);

                subtitle.setVisibility(View.GONE);
                LinearLayout ll = (LinearLayout)subtitle.getParent();
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                              LinearLayout.LayoutParams.WRAP_CONTENT);

                String msg;
                Bundle reasons;
                String commentString;
                // "nommed" and "wanted" each add a labeled line with its own icon; any other
                // userAction adds none.
                if ("nommed".equals(s.userAction)) {
                    msg = getString(R.string.place_you_loved_it);
                    ll.addView(createRecommendRow(msg, R.drawable.icon_placerecloved), llp);
                } else if ("wanted".equals(s.userAction)) {
                    msg = getString(R.string.place_you_want_it);
                    ll.addView(createRecommendRow(msg, R.drawable.icon_placerecwant), llp);
                }

                reasons = s.reasons;
                // The "friends" and "dish" reason strings each add one more line when they are
                // present and not empty.
                if (reasons != null && reasons.size() > 0) {
                    llp.topMargin = (int)(0.4 * TEN_DP);

                    commentString = reasons.getString("friends");
                    if (!TextUtils.isEmpty(commentString)) {
                        ll.addView(createRecommendRow(commentString, R.drawable.icon_placerecsocial), llp);
                    }

                    commentString = reasons.getString("dish");
                    if (!TextUtils.isEmpty(commentString)) {
                        ll.addView(createRecommendRow(commentString, R.drawable.icon_placerectitle), llp);
                    }
                }

                // Copied into final locals so the click listener captures this row's values and
                // not the loop variables.
                final int sightingId = s.id;
                final String placeName = p.name;
                final String itemName = s.name;
                final String recType = s.userAction;
                // A tap opens the sighting detail and logs two events, one generic discovery and
                // one carrying the sighting id and recommendation type.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PlaceActivity.this, DetailActivity.class);
                        intent.putExtra("sighting_id", sightingId);
                        intent.putExtra("place_name", placeName);
                        intent.putExtra("item_name", itemName);
                        startActivity(intent);

                        Metrics.log(METRICS_SCREEN, null,
                                    Metrics.Explore.discovered.name(),
                                    Metrics.Explore.tapped_sighting.name());

                        Metrics.log(METRICS_SCREEN, null,
                                    Metrics.Place.tapped_recommendation.name(),
                                    null,
                                    "sighting_id", sightingId,
                                    "type", recType);
                    }
                });

                // An impression is logged for every row each time the table is built, so every
                // redraw logs again.
                Metrics.log(METRICS_SCREEN, null,
                            Metrics.Place.saw_recommendation.name(),
                            null,
                            "sighting_id", sightingId,
                            "type", recType);
            }
        }
    }

    /**
     * Builds a horizontal line with a top-aligned icon column and a text view in the secondary
     * text style.
     */
    View createRecommendRow(String comment, int drawableId) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        ImageView commentIcon = new ImageView(this);
        commentIcon.setImageResource(drawableId);
        commentIcon.setScaleType(ImageView.ScaleType.CENTER);
        commentIcon.setPadding(0, (int)(0.1 * TEN_DP), 0, 0);
        // The icon column is 1.9 times TEN_DP wide, for example (int) 28.5 = 28 pixels at density
        // 1.5, with about 1 pixel of top padding.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(1.9 * TEN_DP), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        row.addView(commentIcon, lp);

        TextView tv = new TextView(this);
        tv.setTextAppearance(this, R.style.PlaceSecondaryText);
        tv.setText(comment);
        // Left padding of 0.4 times TEN_DP separates the text from the icon column.
        tv.setPadding((int)(0.4 * TEN_DP), 0, 0, 0);
        row.addView(tv);

        return row;
    }

    /**
     * Rebuilds the popular table from p.topSightings, numbering the rows from 1, or hides it and
     * its header when the list is empty.
     */
    void configurePopularTable(Place p, MarkupStringBuilder msb) {
        if (p == null || isFinishing()) {
            return;
        }
        View header = findViewById(R.id.table_popular_header);
        LinearLayout table = (LinearLayout)findViewById(R.id.table_popular);

        if (p.topSightings == null || p.topSightings.size() == 0) {
            header.setVisibility(View.GONE);
            table.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
            table.setVisibility(View.VISIBLE);

            table.removeAllViews();

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                         LinearLayout.LayoutParams.WRAP_CONTENT);
            final LayoutInflater inflater = LayoutInflater.from(this);

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            // Recomputes the same 57dp row height that DEFAULT_ROW_HEIGHT holds.
            final int ROW_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 57, dm);

            Drawable overlay = getResources().getDrawable(R.drawable.recessed_frame);

            final LinkedList<SightingLite> sightings = p.topSightings;
            final int numSightings = sightings.size();

            for (int i = 0; i < numSightings; i++) {
                final SightingLite s = sightings.get(i);
                final LinearLayout row = (LinearLayout)inflater.inflate(ROW_ITEM_LAYOUT, null);
                row.setClickable(true);
                row.setBackgroundResource(TableBuilder.getRowBackground(i, numSightings));

                final TextView title = (TextView)row.findViewById(R.id.title);
                final TextView subtitle = (TextView)row.findViewById(R.id.subtitle);
                final ImageView icon = (ImageView)row.findViewById(R.id.icon);

                table.addView(row, lp);
                row.setMinimumHeight(ROW_HEIGHT);
                icon.setMinimumHeight(ROW_HEIGHT);

                // Fixes an interplay between margins/padding
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)subtitle.getLayoutParams();
                params.setMargins(0, 0, 0, 0);

                String url = s.thumb90;
                if (url != null) {
                    ((OverlayImageView)icon).setOverlayDrawable(overlay);
                    ViewUtilities.setImageFromUrl(downloadClient, url, icon);
                }

                title.setText(s.name);
                // A count of 0 or less uses the plural string for 0, so the subtitle never shows a
                // negative number.
                if (s.ribbonsCount > 0) {
                    subtitle.setText(res.getQuantityString(R.plurals.num_loved_it,
                                                           s.ribbonsCount,
                                                           s.ribbonsCount));
                } else {
                    subtitle.setText(res.getQuantityString(R.plurals.num_loved_it, 0, 0));
                }

                final int sightingId = s.id;
                final String placeName = p.name;
                final String itemName = s.name;
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PlaceActivity.this, DetailActivity.class);
                        intent.putExtra("sighting_id", sightingId);
                        intent.putExtra("place_name", placeName);
                        intent.putExtra("item_name", itemName);
                        startActivity(intent);
                    }
                });

                // Add a text view with the number rank
                TextView tv = new TextView(this);
                // The rank label is added after the title column, so it appears at the row's end;
                // i = 0 shows "1".
                tv.setTextColor(0xFFCCCCCC);
                tv.setTextSize(28);
                tv.setText(Integer.toString(i + 1));
                LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                countLp.gravity = Gravity.CENTER;
                countLp.setMargins((int)(0.2 * TEN_DP), 0, TEN_DP, 0);
                row.addView(tv, countLp);

                // Weight 1 on the title's parent lets the title column take all the spare width
                // and pushes the rank label to the end of the row.
                LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams)((View)title.getParent()).getLayoutParams();
                titleLp.weight = 1f;
            }
        }
    }

    /**
     * Matches only the login action, the one intent dataChangedReceiver acts on.
     */
    final IntentFilter broadcastFilter = new IntentFilter("com.renbezo.auth.login");
    /**
     * Guards unregisterReceiver so that onResume and onDestroy never unregister a receiver that is
     * not registered.
     */
    boolean registeredForBroadcast = false;

    /**
     * Logged-out users get the authentication screen and a login receiver that sets forceReload;
     * logged-in users send the follow request with the button disabled until the response returns.
     */
    void toggleFollow() {
        if (!isFinishing() && place != null) {
            if (User.isNotLoggedIn()) {
                registerReceiver(dataChangedReceiver, broadcastFilter);
                registeredForBroadcast = true;
                HomeActivity.showAuthentication(this);
            } else {
                if (followButton != null) {
                    followButton.setEnabled(false);
                }

                setActionBarProgress(true);
                apiRequest = Renbezo.followPlace(place.uid, followResponseHandler);
                // Only a change from not following to following is logged; an unfollow request
                // sends no event.
                if (!place.isFollowing) {
                    Metrics.log(METRICS_SCREEN, null, Metrics.Place.followed.name(),
                                Metrics.Place.followed_place.name());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // v may be null, so -1 stands in for its id; the follow button is matched by reference
        // because its id belongs to the shared menu button layout.
        int id = (v != null ? v.getId() : -1);
        if (v == followButton) {
            toggleFollow();
        } else if (id == R.id.map_screen) {
            toggleMapMode();
        } else if (id == R.id.header_highlightbar) {
            Intent intent = new Intent(this, PlaceSightingsFeedActivity.class);
            intent.putExtra("place-id", place.uid);
            // The login receiver is registered before the feed opens, so a login made there
            // reloads this place when it returns.
            registerReceiver(dataChangedReceiver, broadcastFilter);
            registeredForBroadcast = true;
            startActivity(intent);
        } else if (id == R.id.key_action_edit) {
            // Taps on the closed or address notice open the edit screen through tableBuilder.
            if (tableBuilder != null) {
                tableBuilder.showEditPlaceActivity(place);
            }
        }
    }

    /**
     * In map mode, the first down or move event on the scroll view, outside the ignored map area,
     * leaves map mode, and the listener then removes itself.
     */
    View.OnTouchListener scrollTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent e) {
            if (inMapMode) {
                int action = e.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    toggleMapMode();
                    scrollView.setOnTouchListener(null);
                }
            }
            // Returning false lets the scroll view handle the same event as usual.
            return false;
        }
    };

    /**
     * Grows the map header while the content is pulled down and snaps it back to the minimum
     * height when the pull ends.
     */
    PullDownScrollView.OnPullDownListener scrollPullDown = new PullDownScrollView.OnPullDownListener() {

        // Upper bound for the eased pull, set at the start of each pull; while it is zero or less,
        // pulling does not change the height.
        int maxPullOffset = -1;
        int initialHeight;

        public boolean onPullDownStart(PullDownScrollView v, float offsetY) {
            initialHeight = mapScreen.getLayoutParams().height;

            int h = scrollView.getHeight();

            int orientation = (isLandscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
            int mapMaxHeight = mapFragment.getMapMaximumHeight(orientation);

            // The pull is capped at the smaller of the scroll view height and the orientation's
            // maximum map height.
            maxPullOffset = Math.min(h, mapMaxHeight);

            return false;
        }

        public boolean onPullDownEnd(PullDownScrollView v, float offsetY) {
            int orientation = (isLandscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
            ViewGroup.LayoutParams lp = mapScreen.getLayoutParams();
            lp.height = mapFragment.getMapMinimumHeight(orientation);
            mapScreen.setLayoutParams(lp);
            if (mapFragment != null) {
                int l = mapScreen.getLeft();
                int t = mapScreen.getTop();
                // Marker bounds are the overlay width minus its left edge by the overlay height
                // minus its top edge.
                int r = mapScreen.getWidth() - l;
                int b = lp.height - t;
                mapFragment.centerMarkerInBounds(l, t, r, b, false);
            }
            return false;
        }

        // Eases the pull distance with a cubic curve
        private int transformPullDistance(float distance) {
            // Eases with a cubic curve over twice the cap: with maxPullOffset 400 and a pull of
            // 400, x is 0.5, y is 0.875, del is 350 and the growth is 175; a pull of 800 gives the
            // full 200, half the cap.
            int r;
            if (maxPullOffset <= 0) {
                r = 0;
            } else {
                final int max = maxPullOffset;  // "a"
                final float xNorm = distance / 2f / (float)max;   // Normalized x value: "x"
                final float term = 1f - xNorm;   // "1 - x"
                final float y = 1f - term * term * term;   // Compute the result (y): "1 - (1 - x)^3"
                int del = (int)(max * y);   // Compute the delta: "a * (1 - (1 - x)^3)"
                r = del / 2;
            }
            return r;
        }

        public boolean onPullDown(PullDownScrollView v, float offsetY) {
            ViewGroup.LayoutParams lp = mapScreen.getLayoutParams();
            // The height is always measured from the height at the pull's start, not added to the
            // height from the previous move.
            lp.height = initialHeight + transformPullDistance(offsetY);
            mapScreen.setLayoutParams(lp);
            if (mapFragment != null) {
                int l = mapScreen.getLeft();
                int t = mapScreen.getTop();
                int r = mapScreen.getWidth() - l;
                int b = lp.height - t;
                mapFragment.centerMarkerInBounds(l, t, r, b, false);
            }
            return false;
        }

        // Empty methods
        public void onScrollChanged(ScrollView v, int l, int t, int oldl, int oldt) { }
    };

    /**
     * Landscape uses the same construction as portrait; the orientation comes from the current
     * configuration.
     */
    Animation buildAnimationsLandscape() {
        return buildAnimationsPortrait();
    }

    Animation buildAnimationsPortrait() {
        int orientation = getResources().getConfiguration().orientation;
        int shortHeight = mapFragment.getMapMinimumHeight(orientation);
        int tallHeight = mapFragment.getMapMaximumHeight(orientation);
        // The overlay height animates from the minimum to the maximum map height and keeps the
        // final size because of fillAfter.
        Animation sizeAnim = new LayoutParamAnimation.Height(mapScreen, shortHeight, tallHeight);
        sizeAnim.setFillAfter(true);
        // The overlay fades out while it grows; with the reverse interpolator it fades back in
        // while it shrinks.
        Animation screenFade = new AlphaAnimation(1.0f, 0.0f);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(sizeAnim);
        set.addAnimation(screenFade);
        set.setFillAfter(true);
        set.setDuration(PRIMARY_ANIMATION_DURATION);
        set.setInterpolator(forwardInterpolator);
        set.setAnimationListener(this);
        return set;
    }

    /**
     * Flips map mode, tells the fragment, plays the cached transition with the matching
     * interpolator, then sets which view gets touches and re-centers the marker with animation.
     */
    void toggleMapMode() {
        inMapMode = !inMapMode;
        if (mapFragment != null) {
            if (inMapMode) {
                mapFragment.activateMapMode();
            } else {
                mapFragment.deactivateMapMode();
            }
            Interpolator interp = (inMapMode ? forwardInterpolator : reverseInterpolator);
            // Each orientation's transition is built once and then reused; only its interpolator
            // changes between entering and leaving.
            if (isLandscape) {
                if (landscapeMapModeTransition == null) {
                    landscapeMapModeTransition = buildAnimationsLandscape();
                }
                landscapeMapModeTransition.setInterpolator(interp);
                mapScreen.startAnimation(landscapeMapModeTransition);
            } else {
                if (portraitMapModeTransition == null) {
                    portraitMapModeTransition = buildAnimationsPortrait();
                }
                portraitMapModeTransition.setInterpolator(interp);
                mapScreen.startAnimation(portraitMapModeTransition);
            }

            // Set up click/touch semantics for the map
            if (inMapMode) {
                int mapOrientation = (isLandscape ? Configuration.ORIENTATION_LANDSCAPE
                                                 : Configuration.ORIENTATION_PORTRAIT);
                int endHeight = mapFragment.getMapMaximumHeight(mapOrientation);

                // Ask the scroll view to ignore the map region
                mapScreen.getHitRect(tmpRect);
                // Extending the hit rectangle to x 0 and to the top plus the maximum map height
                // makes the scroll view ignore touches over the whole opened map, so they reach
                // the map.
                tmpRect.union(0, tmpRect.top + endHeight);
                scrollView.setIgnoreEventsInRect(tmpRect);

                // The map screen is no longer clickable
                mapScreen.setOnClickListener(null);

                // Configure the map
                if (mapFragment != null) {
                    int l = mapScreen.getLeft();
                    int t = mapScreen.getTop();
                    int r = mapScreen.getWidth() - l;
                    int b = endHeight - t;
                    mapFragment.centerMarkerInBounds(l, t, r, b, true);
                }
            } else {
                // Tell the scroll view it can consume all events
                scrollView.setIgnoreEventsInRect(null);

                // The map screen IS clickable
                mapScreen.setOnClickListener(this);

                // Configure the map
                if (mapFragment != null) {
                    int mapOrientation = (isLandscape ? Configuration.ORIENTATION_LANDSCAPE
                                                      : Configuration.ORIENTATION_PORTRAIT);

                    int endHeight = mapFragment.getMapMinimumHeight(mapOrientation);

                    int l = mapScreen.getLeft();
                    int t = mapScreen.getTop();
                    int r = mapScreen.getRight();
                    int b = endHeight - t;
                    mapFragment.centerMarkerInBounds(l, t, r, b, true);
                }
            }

            // The scroll touch listener is attached only on entering map mode; it removes itself
            // once it has closed map mode.
            if (inMapMode && scrollView != null) {
                scrollView.setOnTouchListener(scrollTouch);
            }
        }
    }

    /**
     * Clears the animations only when one is recorded as running, and then forgets it.
     */
    void cancelMapModeTransition() {
        if (currentAnimation != null) {
            scrollView.clearAnimation();
            mapScreen.clearAnimation();
            currentAnimation = null;
        }
    }

    /**
     * Leaves map mode at once without a transition, resetting the cached animations and restoring
     * the normal touch and click handling; configureMapAndScreen calls it before resizing for a
     * new orientation.
     */
    void forceOffMapMode() {
        inMapMode = false;

        cancelMapModeTransition();

        mapFragment.deactivateMapMode();

        // Reset the transitions since configuration may have changed
        if (landscapeMapModeTransition != null) {
            landscapeMapModeTransition.reset();
        }

        if (portraitMapModeTransition != null) {
            portraitMapModeTransition.reset();
        }

        scrollView.setOnTouchListener(null);
        scrollView.setIgnoreEventsInRect(null);
        mapScreen.setOnClickListener(this);
        mapScreen.setVisibility(View.VISIBLE);
    }

    /**
     * The overlay is made visible at the start of every transition, so a reverse transition is
     * seen fading back in.
     */
    public void onAnimationStart(Animation animation) {
        currentAnimation = animation;
        mapScreen.setVisibility(View.VISIBLE);
    }

    /**
     * After entering map mode the overlay is hidden, so only the map is shown; after leaving it
     * stays visible.
     */
    public void onAnimationEnd(Animation animation) {
        cancelMapModeTransition();
        if (inMapMode) {
            mapScreen.setVisibility(View.INVISIBLE);
        }
    }

    public void onAnimationRepeat(Animation animation) { }

    /**
     * Opens an external map view for the place's coordinates, labeled with its URL-encoded
     * address; nothing happens when that encoded address is empty.
     */
    public void showMapActivity() {
        if (!isFinishing() && place != null) {
            final double lat, lng;
            final String gmapsAddress;

            gmapsAddress = place.urlEncodedAddress(false);

            if (!TextUtils.isEmpty(gmapsAddress)) {

                // Missing coordinates become 0.0 rather than being written as NaN.
                if (Double.isNaN(place.latitude)) {
                    lat = 0.0;
                } else {
                    lat = place.latitude;
                }
                if (Double.isNaN(place.longitude)) {
                    lng = 0.0;
                } else {
                    lng = place.longitude;
                }
                String url = "http://maps.google.com/maps?q=" + lat + "," + lng + "(" + gmapsAddress + ")";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Any failure to start the viewer, such as no app handling the intent, is
                // swallowed; the metrics event below is logged either way.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // Ignore
                }
                Metrics.log(METRICS_SCREEN, null,
                            Metrics.Place.tapped_integration.name(),
                            Metrics.Place.map.name());
            }
        }
    }

    /**
     * A null place counts as not following; the button is enabled only once the full record has
     * loaded, whatever the follow state.
     */
    void updateFollowing(Place p) {
        boolean following = (p != null ? p.isFollowing : false);
        if (followButton != null) {
            followButton.setText(following ? R.string.unfollow
                                           : R.string.follow);
            followButton.setEnabled((loaded & FLAG_FULL_PLACE) != 0);
        }
    }

    /**
     * Callback for handler; no message is handled, so false is always returned.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    void refresh() {
        makeApiRequest(place);
    }

    /**
     * Does nothing while paused or finishing; otherwise it starts the action bar spinner and, when
     * asked, shows the loading dialog under the tag hideProgress looks for.
     */
    void showProgress(boolean showMessage) {
        if (paused || isFinishing()) {
            return;
        }
        setActionBarProgress(true);

        if (showMessage) {
            ProgressDialogFragment progDialog = ProgressDialogFragment.newInstance(R.string.loading_feed);
            Bundle args = progDialog.getArguments();
            if (args != null) {
                // The gravity argument is added to the fragment's own arguments bundle after
                // creation.
                args.putInt("gravity", Gravity.BOTTOM);
            }
            if (!paused && !isFinishing()) {
                progDialog.show(getSupportFragmentManager(), "progress-dialog");
            }
        }
    }

    /**
     * Removes the dialog found by the shared "progress-dialog" tag and stops the spinner; it does
     * nothing while paused or finishing.
     */
    void hideProgress() {
        if (!paused && !isFinishing()) {
            FragmentManager fmgr = getSupportFragmentManager();
            if (fmgr != null) {
                Fragment frag = fmgr.findFragmentByTag("progress-dialog");
                if (frag != null) {
                    fmgr.beginTransaction().remove(frag).commit();
                }
            }
            setActionBarProgress(false);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The positive button of a dialog using this listener requests the place again, as long as
        // one is known and the activity is not finishing.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            if (!isFinishing() && place != null) {
                refresh();
            }
        }
    }

    /**
     * A login only sets forceReload; the reload itself runs in onPostResume when this screen is
     * back in front.
     */
    final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.renbezo.auth.login")) {
                forceReload = true;
            }
        }
    };

    /**
     * Forwards compound drawables to the wrapped TextView, each inset 2 pixels at the top; the
     * wrapper itself never receives them.
     */
    class TextViewWrapper extends TextView {

        TextView theRealView;

        public TextViewWrapper(TextView tv) {
            super(PlaceActivity.this);
            theRealView = tv;
        }

        @Override
        public void setCompoundDrawablesWithIntrinsicBounds(Drawable l, Drawable t, Drawable r, Drawable b) {
            if (theRealView != null) {
                theRealView.setCompoundDrawablesWithIntrinsicBounds(wrap(l), wrap(t), wrap(r), wrap(b));
            }
        }

        /**
         * A null drawable stays null, so empty sides are passed through unchanged.
         */
        Drawable wrap(Drawable d) {
            Drawable r = null;
            if (d != null) {
                InsetDrawable id = new InsetDrawable(d, 0, 2, 0, 0);
                r = id;
            }
            return r;
        }
    }
}
