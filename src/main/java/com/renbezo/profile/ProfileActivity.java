/*
 * Renders one user's profile: header photo, avatar, name and stats, a highlight bar of sighting
 * thumbnails, and tables of want/tried/loved items, expertises, follow counts and links. onResume
 * seeds the screen from the intent's parcelled Person or bare id, draws that partial data through
 * a CONFIGURE_UI message, and requests the full Person. The response handler sets FLAG_FULL_PERSON
 * in the shared loaded bitmask and redraws. The loaded bits stop the header image and avatar being
 * fetched twice, and avatar 404s are retried with a growing delay. Child lists and the avatar
 * viewer go on the fragment back stack, whose listener hides the content and menu items.
 */
package com.renbezo.profile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.DashboardActivity;
import com.renbezo.HomeActivity;
import com.renbezo.ImageDialogFragment;
import com.renbezo.R;
import com.renbezo.ShareDialogFragment;
import com.renbezo.feed.ExpertiseFeedActivity;
import com.renbezo.feed.ProfileSightingsFeedActivity;
import com.renbezo.feed.WantTryLoveFeedActivity;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Person;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.AsyncHttpResponseHandler;
import com.renbezo.net.http.DownloadHttpResponseHandler;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.Flurry;
import com.renbezo.util.MarkupStringBuilder;
import com.renbezo.util.ProgressUtilities;
import com.renbezo.util.ViewUtilities;
import com.renbezo.view.OverlayImageView;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Handler.Callback for its own handler's messages and View.OnClickListener as the
 * shared fallback click target for the follow button, avatar, highlight bar, see-all button and
 * action rows. It also implements DialogInterface.OnClickListener, so that a positive dialog
 * button re-requests the profile.
 */
public class ProfileActivity extends BaseActivity implements Handler.Callback, View.OnClickListener,
        DialogInterface.OnClickListener {

    static final String TAG = "Profile";

    /** The worker that loads images on background threads */
    AsyncHttpClient downloadClient;

    /** Message handling */
    Handler handler = new Handler(this);
    /**
     * Message codes dispatched in handleMessage. CONFIGURE_UI and CONFIGURE_AVATAR purge any
     * queued duplicates of themselves before running, so repeated posts collapse into one redraw.
     */
    static final int RETRY_LOAD = 256;
    static final int SCALE_IMAGE = 257;
    static final int PHOTO_LOADED = 258;
    static final int CONFIGURE_UI = 259;
    static final int SHOW_AVATAR = 260;
    static final int ENABLE_CLICK = 261;
    static final int CONFIGURE_AVATAR = 262;

    /** menu button */
    MenuItem settingsMenuItem;
    /**
     * The menu references are captured in onCreateOptionsMenu and stay null until then, which is
     * why onPrepareOptionsMenu and updateFollowing null-check them. followButton is a plain Button
     * installed as the action view of followMenuItem.
     */
    MenuItem shareMenuItem;
    MenuItem followMenuItem;
    Button followButton;
    Menu optionsMenu;

    /** UI components */
    DialogFragment shareDialog;
    /**
     * Created on the first tap on another user's avatar and reused after that. Its argument bundle
     * is rewritten with the current URL on each showing.
     */
    ImageDialogFragment imageDialogFragment;

    /** Follow list fragment and its arguments */
    ProfileListFragment followListFragment;
    /**
     * This is the same Bundle that was handed to followListFragment. It is kept so that
     * showProfileList can change data-type in place on later openings.
     */
    Bundle followListArguments;

    /** Data */
    Person person;
    /**
     * forceReload is set by the broadcast receiver and makes the next onResume re-request the
     * current person. updateHighlightBar is set by removePersonReview and makes onResume redraw
     * only the highlight bar.
     */
    boolean forceReload = false;
    boolean updateHighlightBar = false;

    /** Flags */
    int loaded = 0;
    /**
     * Bits of loaded. FLAG_LEAD_IMG is set once the header image fetch starts. FLAG_AVATAR is set
     * while an avatar fetch is in flight or done, and is cleared on failure or when a new photo
     * comes back. FLAG_FULL_PERSON is set once the API has returned the full record. For example,
     * loaded == 5 means the header image and the full person are in, but no avatar.
     */
    static final int FLAG_LEAD_IMG = 0x1;
    static final int FLAG_AVATAR = 0x2;
    static final int FLAG_FULL_PERSON = 0x4;

    /** Request codes */
    static final int PROFILE_PHOTO = 0x1;

    /** Id of the person to load */
    int loadPersonId;

    /** Calculated once */
    int TEN_DP;
    /**
     * Pixel sizes converted from dp in onCreate using the display density. TEN_DP is scaled
     * further for spacing in createRecommendRow and as a subtitle margin in the actions table.
     */
    int DEFAULT_ROW_HEIGHT;
    int moreIconSize;

    /**
     * Avatar retry data
     */
    static final int AVATAR_START_DELAY = 1000;
    /**
     * Avatar 404 retries: up to 8, the first after 1000 ms, each later delay doubling and capped
     * at 14000 ms. The waits therefore run 1000, 2000, 4000, 8000, 14000, 14000, 14000, 14000,
     * about 59 s in total. numAvatarRetries counts down, and both values are reset when a new
     * profile photo comes back.
     */
    static final int MAX_AVATAR_RETRY_DELAY = 14000;
    static final int AVATAR_MAX_RETRIES = 8;
    int avatarRetryDelay = AVATAR_START_DELAY;
    int numAvatarRetries = AVATAR_MAX_RETRIES;

    /** Page layouts */
    static final int ROW_ITEM_LAYOUT = R.layout.place_row_item;
    /**
     * At most this many review thumbnails go into the highlight bar, however many topReviews the
     * person has.
     */
    static final int MAX_HIGHLIGHT_BAR_THUMBS = 4;

    /** Requests */
    AsyncHttpRequest apiRequest;
    /**
     * The filter starts with only the login action; a highlight bar tap on one's own profile adds
     * review-deleted to this same filter. The receiver is registered only while another screen is
     * in front. It is unregistered in onResume or onDestroy, and registeredForBroadcast tracks
     * whether it is currently registered.
     */
    final IntentFilter broadcastFilter = new IntentFilter("com.renbezo.auth.login");
    boolean registeredForBroadcast = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pixel format and the indeterminate progress feature are set before super.onCreate
        // and setContentView, because window features must be requested before content is added.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        // resize header photo
        final View headerPhoto = findViewById(R.id.header_photo);
        final ViewGroup.LayoutParams photoLP = headerPhoto.getLayoutParams();
        // The header photo gets a fixed height from a dimension resource before any image is
        // loaded into it.
        photoLP.height = getResources().getDimensionPixelSize(R.dimen.header_img_size_two_thirds);

        // Flips the separator and every view after it. configureUI flips them again when called
        // with the full person, so these lower tables have one visibility while partial data is
        // shown and the other after the record arrives.
        toggleTables();

        // add a listener to the backstack in order to remove UI elements when showing dialogs
        FragmentManager fmgr = getSupportFragmentManager();
        fmgr.addOnBackStackChangedListener(backStackListener);

        downloadClient = Renbezo.getClient();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The float results are truncated by the int cast. For example, at density 1.5, TEN_DP is
        // 15 px and DEFAULT_ROW_HEIGHT is (int) 85.5 = 85 px.
        TEN_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        DEFAULT_ROW_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 57, dm);
        // Logged once per activity creation, not on every resume.
        Metrics.log("person_detail", null,
                Metrics.Explore.viewed.name(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any spinner left over from before; makeApiRequest turns it back on if a load
        // starts below.
        setActionBarProgress(false);

        // Branch order matters: a broadcast-triggered reload wins, then a first load if the full
        // person has not arrived, and only otherwise a highlight bar redraw after a deleted
        // review.
        if (forceReload) {
            if (person != null && !isFinishing()) {
                // makeApiRequest uses only the uid of the person already on screen.
                makeApiRequest(person);
            }
            forceReload = false;
        } else if ((loaded & FLAG_FULL_PERSON) == 0) {
            // This branch runs on every resume until the full record arrives, so a request that
            // failed is issued again each time the screen comes back.
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // getInt yields 0 when the extra is absent. loadPersonId is what the own-profile
                // checks compare with the logged-in user's uid, so a launch that carries only a
                // parcelled Person is never treated as one's own page.
                loadPersonId = extras.getInt("person-id");
                Person _person = (Person) extras.getParcelable("person");
                // A parcelled Person is drawn immediately with whatever fields it carries; a bare
                // positive id starts from a placeholder holding only the uid.
                if (_person != null) {
                    initWithPerson(_person);
                } else if (loadPersonId > 0) {
                    initWithPersonId(loadPersonId);
                }
            }
        } else if (updateHighlightBar) {
            updateHighlightBar = false;
            configureHighlightBar(person);
        }

        // clean up broadcast receivers, whether they exist or not
        if (registeredForBroadcast) {
            // Unregistering here closes the listening window opened by toggleFollow or the
            // highlight bar tap. Any flag the receiver set has already been acted on above, before
            // this point.
            unregisterReceiver(dataChangedReceiver);
            registeredForBroadcast = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // clean up broadcast receivers, whether they exist or not
        if (registeredForBroadcast) {
            // Covers the case where the screen is destroyed while another activity is in front, so
            // onResume never ran to unregister.
            unregisterReceiver(dataChangedReceiver);
            registeredForBroadcast = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PROFILE_PHOTO:
                // The result is accepted only when the photo screen returns OK with the
                // person-updated action and a Person whose uid matches the one shown; anything
                // else is ignored.
                if (resultCode == Activity.RESULT_OK && data != null && "person-updated".equals(data.getAction())) {
                    Person p = data.getParcelableExtra("person");
                    if (p != null && person != null && p.uid == person.uid) {
                        person = p;
                        // An avatar bitmap carried in the result is shown right away and then
                        // removed from the intent's extras.
                        Bitmap b = data.getParcelableExtra("avatar-bitmap");

                        if (b != null) {
                            data.removeExtra("avatar-bitmap");
                            ImageView iv = (ImageView) findViewById(R.id.avatar);
                            if (iv != null) {
                                iv.setImageBitmap(b);
                            }
                        }

                        // mask the FLAG_AVATAR
                        loaded &= ~FLAG_AVATAR;

                        // reset UI
                        if (b == null) {
                            ImageView iv = (ImageView) findViewById(R.id.avatar);
                            if (iv != null) {
                                iv.setImageDrawable(null);
                                // The spinner is removed, and CENTER_CROP restored, by
                                // DownloadHandlerWrapper when the download finishes or gives up.
                                ProgressUtilities.showProgress(iv, android.R.attr.progressBarStyleSmallInverse);
                                iv.setScaleType(ImageView.ScaleType.CENTER);
                            }
                        }

                        // reset avatar retry data
                        numAvatarRetries = AVATAR_MAX_RETRIES;
                        avatarRetryDelay = AVATAR_START_DELAY;

                        // With FLAG_AVATAR cleared above and the retry state reset,
                        // configureAvatar fetches from the new person's avatar URL. It disables
                        // the view until an image is set on it.
                        configureAvatar(p);
                    }
                }
                break;
            default:
                // do nothing...
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.profile, menu);

        // convert any selectable items to our custom state-based lists
        BaseActivity.convertMenuWithSelectableState(menu);

        // Kept so the back stack listener can re-run onPrepareOptionsMenu outside the normal menu
        // cycle.
        optionsMenu = menu;

        // follow button in the action bar
        View buttonParent = getLayoutInflater().inflate(R.layout.menu_button, null);
        followButton = (Button) buttonParent.findViewById(R.id.menu_button);
        followButton.setOnClickListener(this);
        followMenuItem = menu.findItem(R.id.menu_follow);
        // The follow control is a real Button set as the item's action view. Its clicks therefore
        // reach onClick, where it is matched by reference with followButton, rather than
        // onOptionsItemSelected.
        followMenuItem.setActionView(buttonParent);

        settingsMenuItem = menu.findItem(R.id.menu_settings);
        shareMenuItem = menu.findItem(R.id.menu_share);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = false;

        // The back stack listener passes optionsMenu, which is null until the menu has been
        // created; in that case only the base class runs.
        if (menu == null) {
            prepared = super.onPrepareOptionsMenu(menu);
        } else {
            // button state
            updateFollowing(person);

            // will only be true if there are child fragements that have been added to the back stack.  that is to say, the user has clicked on an item in one of the lists.  from a design standpoint, the options menu should go away.
            boolean showingChildPage = getSupportFragmentManager().getBackStackEntryCount() > 0;
            // Any back stack entry, including the image dialog, hides all three items. Otherwise
            // share always shows, follow shows only on others' profiles and settings only on one's
            // own. Ownership is decided by comparing the logged-in uid with loadPersonId.
            if (showingChildPage) {
                if (settingsMenuItem != null) {
                    settingsMenuItem.setVisible(false);
                }

                if (shareMenuItem != null) {
                    shareMenuItem.setVisible(false);
                }

                if (followMenuItem != null) {
                    followMenuItem.setVisible(false);
                }
            } else {
                boolean isCurrentUser = false;

                User currentUser = User.currentUser();
                if (currentUser != null && currentUser.uid == loadPersonId) {
                    isCurrentUser = true;
                }

                if (followMenuItem != null) {
                    // visible if not our own profile
                    followMenuItem.setVisible(!isCurrentUser);
                }

                if (shareMenuItem != null) {
                    // in all cases
                    shareMenuItem.setVisible(true);
                }

                // settings only visible on our own profile
                if (settingsMenuItem != null) {
                    settingsMenuItem.setVisible(isCurrentUser);
                }
            }

            prepared = super.onPrepareOptionsMenu(menu);
        }

        return prepared;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // go to dash
            case android.R.id.home:
                // The up button opens the dashboard, reusing an existing instance through
                // CLEAR_TOP, and finishes this screen so Back does not return here.
                Intent i = new Intent(this, DashboardActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                handled = true;
                break;

            // share
            case R.id.menu_share:
                showShareDialog();
                handled = true;
                break;

            // settings
            case R.id.menu_settings:
                HomeActivity.showSettings(this);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * The parcelled data is drawn first through a queued message, so it runs after the current
     * callback returns. The full record is then fetched, and the response handler redraws with it.
     */
    void initWithPerson(Person _person) {
        person = _person;
        handler.sendEmptyMessage(CONFIGURE_UI);
        makeApiRequest(_person);
    }

    /**
     * Ids of zero or below are ignored. Otherwise a placeholder Person holding only the uid is
     * drawn until the request returns.
     */
    void initWithPersonId(int _personId) {
        if (_personId > 0) {
            // initialize our person
            person = new Person();
            person.uid = _personId;
            handler.sendEmptyMessage(CONFIGURE_UI);
            makeApiRequest(person);
        }
    }

    /**
     * Shows the action bar spinner and starts the people request, whose reply lands in
     * personResponseHandler. apiRequest keeps only the latest request issued by this screen.
     */
    void makeApiRequest(Person p) {
        setActionBarProgress(true);
        AsyncHttpRequest request = Renbezo.people(p.uid, personResponseHandler);
        apiRequest = request;
    }

    /**
     * In a typical load this runs twice: once with partial data, and once with the parsed record
     * after FLAG_FULL_PERSON is set. Most parts are rebuilt on every call, while the header image
     * and avatar are guarded by loaded bits so they load only once. person is assigned only at the
     * end, so the sub-methods work from p.
     */
    void configureUI(Person p) {
        String backgroundUrl = p.backgroundImageUrl;

        // set background image
        if ((loaded & FLAG_LEAD_IMG) == 0) {
            ImageView photo = (ImageView) findViewById(R.id.header_photo);
            if (!TextUtils.isEmpty(backgroundUrl)) {
                // cache our image
                ViewUtilities.setImageFromUrl(downloadClient, backgroundUrl, photo);
                loaded |= FLAG_LEAD_IMG;
            } else if ((loaded & FLAG_FULL_PERSON) != 0) {
                photo.setImageResource(R.drawable.profile_empty_placeholder);
            }
        }

        updateFollowing(p);

        // Because toggleTables flips rather than sets, the flip happens only while the lower
        // tables are still hidden, so later configureUI calls with full data leave them shown.
        final View separator = findViewById(R.id.separator);
        if ((loaded & FLAG_FULL_PERSON) != 0 && separator != null && separator.getVisibility() != View.VISIBLE) {

            // a FLAG_FULL_PERSON object is now attached to our UI
            toggleTables();
        }

        // One pooled builder is shared by configureMetadata and configureExpertiseTable, each of
        // which clears it before use. It is returned with recycle after all tables are built.
        MarkupStringBuilder msb = MarkupStringBuilder.obtain();
        configureMetadata(p, msb);
        configureAvatar(p);

        // determine if this is our own page in order to configure the avatar
        boolean ownPage = false;
        User currentUser = User.currentUser();
        if (currentUser != null && currentUser.uid == loadPersonId) {
            ownPage = true;
        }

        // add a the update overlay to our interface's avatar
        if (ownPage) {
            // Own page is decided by loadPersonId, not p.uid. The overlay marks the avatar as
            // updatable; a tap on it goes to the photo screen through the SHOW_AVATAR case in
            // handleMessage.
            OverlayImageView oiv = (OverlayImageView) findViewById(R.id.avatar);
            oiv.setOverlayDrawable(getResources().getDrawable(R.drawable.profile_avatar_frame_update));
        }

        configureHighlightBar(p);
        configureWantTryLoveTable(p, msb);
        configureExpertiseTable(p, msb);
        configureEssentialsTable(p);
        configureActionsTable(p);
        person = p;

        msb.recycle();
    }

    /**
     * Fetches the avatar only when FLAG_AVATAR is clear. The view is disabled first and re-enabled
     * by the ENABLE_CLICK message the wrapper sends once an image is set. Setting the flag stops
     * repeat configureUI calls from fetching again, and DownloadHandlerWrapper clears it on
     * failure so that a retry can fetch. An empty URL leaves the flag clear and the view disabled.
     */
    void configureAvatar(Person p) {
        String avatarUrl = p.getAvatarUrl();

        // set the avatar
        if ((loaded & FLAG_AVATAR) == 0) {
            ImageView iv = (ImageView) findViewById(R.id.avatar);
            iv.setEnabled(false);

            if (!TextUtils.isEmpty(avatarUrl)) {
                // wrap our ImageView so we can forward on Bitmap stuff
                ImageViewWrapper ivw = new ImageViewWrapper(iv, handler.obtainMessage(ENABLE_CLICK));
                // setImageFromUrl is given the wrapper rather than the real view, so every image
                // set is forwarded. The returned request's handler is then wrapped to manage the
                // spinner and the 404 retries; a null return leaves nothing to wrap.
                AsyncHttpRequest r = ViewUtilities.setImageFromUrl(downloadClient, avatarUrl, ivw);
                if (r != null) {
                    r.setResponseHandler(new DownloadHandlerWrapper(r.getResponseHandler()));
                }
                loaded |= FLAG_AVATAR;

                // make the thing clickable
                iv.setOnClickListener(this);
            }
        }
    }

    /**
     * Flips the separator and every sibling after it in the same parent, based on the separator's
     * current state: VISIBLE becomes INVISIBLE, and anything else becomes VISIBLE. INVISIBLE keeps
     * their space in the layout. With no separator found, or one not among its parent's children,
     * nothing changes.
     */
    void toggleTables() {
        // the separator is what we use to toggle the visibility of portions of our UI
        final View v = findViewById(R.id.separator);

        if (v != null) {
            // toggle between visible and hidden
            int visibility = View.VISIBLE;

            if (v.getVisibility() == View.VISIBLE) {
                visibility = View.INVISIBLE;
            }

            final ViewGroup parent = (ViewGroup) v.getParent();
            final int count = parent.getChildCount();

            // break if we couldn't find our separator for some reason
            int start = parent.indexOfChild(v);

            if (start >= 0) {

                // starting at the separator...
                for (int i = start; i < count; i++) {
                    View child = parent.getChildAt(i);
                    child.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Before the full person arrives, the bar is GONE. Afterwards it shows the sightings count,
     * fades in the first time it becomes visible, and has its thumbnails rebuilt on every call, so
     * a call after a review is removed redraws from the updated list.
     */
    void configureHighlightBar(Person p) {
        if (p != null) {
            // hide the bar until the full person has loaded
            if ((loaded & FLAG_FULL_PERSON) == 0) {
                LinearLayout highlightBar = (LinearLayout) findViewById(R.id.header_highlightbar);
                highlightBar.setVisibility(View.GONE);
            } else {
                LinkedList<Person.ReviewLite> reviews = p.topReviews;
                int numReviews = 0;

                if (reviews != null) {
                    numReviews = reviews.size();
                }

                // display @personSightings
                LinearLayout highlightBar = (LinearLayout) findViewById(R.id.header_highlightbar);
                highlightBar.setClickable(true);
                highlightBar.setOnClickListener(this);
                TextView tv = (TextView) highlightBar.findViewById(R.id.reviews_count);

                // A zero or negative count shows the empty-highlight string. Otherwise
                // getQuantityString picks the plural form from sightingsCount and also formats
                // that count into it.
                if (p.sightingsCount > 0) {
                    tv.setText(getResources().getQuantityString(R.plurals.num_sightings, p.sightingsCount, p.sightingsCount));
                } else {
                    tv.setText(R.string.profile_other_empty_highlight);
                }

                // fade the highlight bar in if it isn't visible yet
                if (highlightBar.getVisibility() != View.VISIBLE) {
                    ViewUtilities.fade(highlightBar, View.VISIBLE, 0f, 1f, 250);
                }

                final int size = getResources().getDimensionPixelSize(R.dimen.detail_highlightbar_thumb);
                final int margin = getResources().getDimensionPixelOffset(R.dimen.detail_highlightbar_thumb_margin);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.leftMargin = margin;
                lp.rightMargin = margin;

                // dump all of our views
                for (int i = highlightBar.getChildCount() - 1; i >= 0; i--) {
                    View v = highlightBar.getChildAt(i);
                    if (v instanceof ImageView) {
                        highlightBar.removeViewAt(i);
                    }
                }

                // For example, 6 reviews give 4 thumbnails and 2 give 2. Each thumbnail is
                // inserted at index i, ahead of the children left in the bar. The first one drops
                // its left margin through a copied params object, so the shared lp keeps both
                // margins.
                final int len = Math.min(numReviews, MAX_HIGHLIGHT_BAR_THUMBS);
                for (int i = 0; i < len; i++) {
                    Person.ReviewLite review = reviews.get(i);
                    ImageView thumb = new ImageView(this);

                    // add some padding
                    thumb.setBackgroundResource(R.drawable.detail_highlight_thumb_bg);

                    if (i == 0) {
                        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams((ViewGroup.LayoutParams) lp);
                        lp2.leftMargin = 0;
                        highlightBar.addView(thumb, i, lp2);
                    } else {
                        highlightBar.addView(thumb, i, lp);
                    }

                    // thumb90 is loaded asynchronously into each thumbnail.
                    ViewUtilities.setImageFromUrl(downloadClient, review.thumb90, thumb);
                }
            }
        }
    }

    /**
     * Builds the description line by line: location if present, points once the full person is
     * loaded, then rank when it is positive. For example, full data with a location and rank 3
     * gives three lines, while partial data with no location and rank 0 gives empty text. The bio
     * and its separator show only when the bio is non-empty.
     */
    void configureMetadata(Person p, MarkupStringBuilder msb) {

        // name
        if (p != null) {
            TextView tv = (TextView) findViewById(R.id.title);
            tv.setText(p.name);

            tv = (TextView) findViewById(R.id.description);
            tv.setVisibility(View.VISIBLE);

            msb.clear();
            msb.clearSpans();

            // location
            if (!TextUtils.isEmpty(p.location)) {
                msb.append(p.location).append('\n');
            }

            // points
            if ((loaded & FLAG_FULL_PERSON) != 0) {
                // The points string is formatted with tipsCount and passed through Html.fromHtml,
                // so markup in the resource renders as spans.
                msb.append(Html.fromHtml(getString(R.string.profile_points, p.tipsCount)));
            }

            // rank
            if (p.rank > 0) {
                msb.append('\n');
                msb.append(Html.fromHtml(getString(R.string.profile_rank, p.rank)));
            }

            tv.setText(msb);

            // bio
            if (!TextUtils.isEmpty(p.bio)) {
                findViewById(R.id.bio_separator).setVisibility(View.VISIBLE);
                tv = (TextView) findViewById(R.id.bio);
                tv.setText(p.bio);
                tv.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.bio_separator).setVisibility(View.GONE);
                findViewById(R.id.bio).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The table is hidden only when all three counts are zero. Otherwise it is emptied and one row
     * is added per non-null latest item, in want, tried, loved order. Each row opens
     * WantTryLoveFeedActivity with data-type 1, 2 or 3 respectively.
     */
    void configureWantTryLoveTable(Person p, MarkupStringBuilder msb) {
        if (p != null && !isFinishing()) {
            LinearLayout table = (LinearLayout) findViewById(R.id.table_wanttrylove);

            if (p.wantsCount == 0 && p.triedsCount == 0 && p.nomsCount == 0) {
                table.setVisibility(View.GONE);

                // hide the see all button too
                Button seeAll = (Button) findViewById(R.id.btn_seeall);
                // btn_seeall is shared with the expertise table. That table is built later in
                // configureUI and sets the button's final visibility.
                seeAll.setVisibility(View.GONE);
            } else {
                table.setVisibility(View.VISIBLE);

                // clean out old rows...
                table.removeAllViews();

                // required layout params
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // inflater
                final LayoutInflater inflater = LayoutInflater.from(this);

                // determine our number of rows
                int rowCount = 0;
                // Rows are counted before any is built, so getRowBackground can tell first, middle
                // and last. For example, with only tried and loved present, rowCount is 2: tried
                // gets row_upper and loved gets row_lower.
                if (p.latestWant != null) {
                    rowCount++;
                }
                if (p.latestTried != null) {
                    rowCount++;
                }
                if (p.latestLoved != null) {
                    rowCount++;
                }

                int rowIndex = 0;
                if (p.latestWant != null) {
                    final String title = getString(R.string.profile_latest_want, p.wantsCount);
                    final String subtitle = getString(R.string.profile_latest_want_subtitle, p.latestWant.name);
                    final String iconUrl = p.latestWant.thumb90;
                    final Intent intent = new Intent(ProfileActivity.this, WantTryLoveFeedActivity.class);
                    intent.putExtra("person", p);
                    intent.putExtra("data-type", 1);

                    LinearLayout row = createRow(inflater, title, subtitle, iconUrl, true, intent);
                    row.setBackgroundResource(getRowBackground(rowIndex++, rowCount));
                    table.addView(row, lp);
                }

                if (p.latestTried != null) {
                    final String title = getString(R.string.profile_latest_tried, p.triedsCount);
                    final String subtitle = getString(R.string.profile_latest_want_subtitle, p.latestTried.name);
                    final String iconUrl = p.latestTried.thumb90;
                    final Intent intent = new Intent(ProfileActivity.this, WantTryLoveFeedActivity.class);
                    intent.putExtra("person", p);
                    intent.putExtra("data-type", 2);

                    LinearLayout row = createRow(inflater, title, subtitle, iconUrl, true, intent);
                    row.setBackgroundResource(getRowBackground(rowIndex++, rowCount));
                    table.addView(row, lp);
                }

                if (p.latestLoved != null) {
                    final String title = getString(R.string.profile_latest_loved, p.nomsCount);
                    final String subtitle = getString(R.string.profile_latest_want_subtitle, p.latestLoved.name);
                    final String iconUrl = p.latestLoved.thumb90;
                    final Intent intent = new Intent(ProfileActivity.this, WantTryLoveFeedActivity.class);
                    intent.putExtra("person", p);
                    intent.putExtra("data-type", 3);

                    LinearLayout row = createRow(inflater, title, subtitle, iconUrl, true, intent);
                    row.setBackgroundResource(getRowBackground(rowIndex++, rowCount));
                    table.addView(row, lp);
                }
            }
        }
    }

    /**
     * Picks the grouped-table background for a row: a lone row gets row_full, the first row_upper,
     * the last row_lower, and the rest row_middle. For example, with count 4, indexes 0 to 3 give
     * upper, middle, middle, lower. A count larger than the real number of rows means no row is
     * ever treated as last.
     */
    static int getRowBackground(int index, int count) {
        if (count == 1) {
            return R.drawable.row_full;
        }

        if (index == 0) {
            return R.drawable.row_upper;
        }

        if (index == (count - 1)) {
            return R.drawable.row_lower;
        }

        return R.drawable.row_middle;
    }

    /**
     * Inflates one row, loads its icon from iconUrl and starts actionIntent on click. When
     * iconHasFrame is false, the icon's overlay and mask are removed; that path casts the icon to
     * OverlayImageView, so it throws ClassCastException if the layout's icon is anything else.
     */
    LinearLayout createRow(LayoutInflater inflater, String titleString, String subtitleString, String iconUrl, boolean iconHasFrame, final Intent actionIntent) {
        final LinearLayout row = (LinearLayout) inflater.inflate(ROW_ITEM_LAYOUT, null);
        row.setClickable(true);

        final TextView title = (TextView) row.findViewById(R.id.title);
        final TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
        final ImageView icon = (ImageView) row.findViewById(R.id.icon);

        // The row and its icon get the same minimum height, so rows with short text still come out
        // uniform.
        row.setMinimumHeight(DEFAULT_ROW_HEIGHT);
        icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);

        if (!iconHasFrame) {
            OverlayImageView oiv = (OverlayImageView) icon;
            oiv.setOverlayDrawable(null);
            oiv.setMaskType(-1);
        }

        ViewUtilities.setImageFromUrl(downloadClient, iconUrl, icon);

        title.setText(titleString);
        title.setTextSize(15f);

        subtitle.setText(subtitleString);
        subtitle.setTextSize(14f);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(actionIntent);
            }
        });

        return row;
    }

    /**
     * Shows one row per expertise, with an award icon by level, the name and the spotted count.
     * Each row is added to the table before it is filled in. A click opens ExpertiseFeedActivity
     * with the person field as it is at click time, plus this expertise's id and name.
     */
    void configureExpertiseTable(Person p, MarkupStringBuilder msb) {
        if (p != null && !isFinishing()) {
            final View header = findViewById(R.id.table_expertise_header);
            final LinearLayout table = (LinearLayout) findViewById(R.id.table_expertise);
            final LinkedList<Person.Expertise> list = p.expertises;

            if (list == null || list.size() == 0) {
                header.setVisibility(View.GONE);
                table.setVisibility(View.GONE);

                // hide the all expertise button too
                Button seeAll = (Button) findViewById(R.id.btn_seeall);
                seeAll.setVisibility(View.GONE);
            } else {
                header.setVisibility(View.VISIBLE);
                table.setVisibility(View.VISIBLE);

                // clean out old rows...
                table.removeAllViews();

                // required layout params
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // inflater
                final LayoutInflater inflater = LayoutInflater.from(this);

                final int rowCount = list.size();
                for (int i = 0; i < rowCount; i++) {
                    final Person.Expertise e = list.get(i);
                    final LinearLayout row = (LinearLayout) inflater.inflate(ROW_ITEM_LAYOUT, null);
                    row.setClickable(true);
                    row.setBackgroundResource(getRowBackground(i, rowCount));

                    TextView title = (TextView) row.findViewById(R.id.title);
                    TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
                    ImageView icon = (ImageView) row.findViewById(R.id.icon);

                    table.addView(row, lp);

                    row.setMinimumHeight(DEFAULT_ROW_HEIGHT);
                    icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);

                    OverlayImageView oiv = (OverlayImageView) icon;
                    oiv.setOverlayDrawable(null);
                    oiv.setMaskType(-1);

                    // Levels outside 2 to 5 map to 0, which leaves the icon untouched.
                    int iconResId = expertiseDrawableResourceForLevel(e.level);
                    if (iconResId > 0) {
                        icon.setImageResource(iconResId);
                    }

                    title.setText(getString(R.string.profile_expertise_title, e.name));
                    title.setTextSize(15f);
                    subtitle.setText(getString(R.string.profile_expertise_count, e.spotted));
                    subtitle.setTextSize(14f);

                    // data for OnClick
                    final int id = e.id;
                    final String name = e.name;

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ProfileActivity.this, ExpertiseFeedActivity.class);
                            intent.putExtra("person", person);
                            intent.putExtra("expertise-id", id);
                            intent.putExtra("expertise-name", name);
                            startActivity(intent);
                        }
                    });
                }

                // the all expertise button
                Button seeAll = (Button) findViewById(R.id.btn_seeall);
                // See-all appears only when the server's expertiseCount exceeds the number listed,
                // for example 7 in total with 3 listed. Its click reaches onClick, which opens the
                // follow list with data-type 5.
                if (p.expertiseCount > 0 && p.expertiseCount > list.size()) {
                    seeAll.setOnClickListener(this);
                    seeAll.setVisibility(View.VISIBLE);
                    msb.clear();
                    msb.clearSpans();
                    msb.append(getString(R.string.profile_see_all_titles, p.expertiseCount));
                    seeAll.setText(msb);
                } else {
                    seeAll.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Maps an expertise level to an award drawable: 2 is bronze, 3 silver, 4 gold and 5 platinum.
     * Any other level returns 0, which callers treat as no icon.
     */
    public static int expertiseDrawableResourceForLevel(int level) {
        int iconResId = 0;
        switch (level) {
            case 2:
                iconResId = R.drawable.award_bronze;
                break;
            case 3:
                iconResId = R.drawable.award_silver;
                break;
            case 4:
                iconResId = R.drawable.award_gold;
                break;
            case 5:
                iconResId = R.drawable.award_platinum;
                break;
        }

        return iconResId;
    }

    /**
     * Builds a horizontal row of a top-aligned icon followed by comment text. Sizes scale from
     * TEN_DP and are truncated to int: at TEN_DP = 20, the icon gets 2 px of top padding in a 38
     * px wide slot, and the text gets 8 px of left padding.
     */
    View createRecommendRow(String comment, int drawableId) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        ImageView commentIcon = new ImageView(this);
        commentIcon.setImageResource(drawableId);
        commentIcon.setScaleType(ImageView.ScaleType.CENTER);
        commentIcon.setPadding(0, (int) (TEN_DP * 0.1), 0, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (TEN_DP * 1.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;

        row.addView(commentIcon, lp);

        TextView tv = new TextView(this);
        tv.setTextAppearance(this, R.style.PlaceSecondaryText);
        tv.setText(comment);
        tv.setPadding((int) (TEN_DP * 0.4), 0, 0, 0);
        row.addView(tv);

        return row;
    }

    /**
     * Always builds four rows in a fixed order: followers, followed places, followed dishes and
     * followed people, with backgrounds for a group of four. Each row opens the follow list with
     * data-type 2, 3, 4 or 1 respectively, but only when its count is positive.
     */
    void configureEssentialsTable(Person p) {
        if (p != null && !isFinishing()) {
            LinearLayout table = (LinearLayout) findViewById(R.id.table_essentials);

            if (table != null) {
                table.removeAllViews();

                // required layout params
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // inflater
                final LayoutInflater inflater = LayoutInflater.from(this);

                Resources res = getResources();
                int rowCount = 0;

                // populate

                // followers
                LinearLayout row = (LinearLayout) inflater.inflate(ROW_ITEM_LAYOUT, null);
                row.setClickable(true);
                // This generic listener is replaced by a specific one when the count is positive.
                // With a zero count it stays, but setClickable(false) afterwards keeps touches
                // from producing a click.
                row.setOnClickListener(this);
                row.setBackgroundResource(getRowBackground(rowCount++, 4));
                TextView title = (TextView) row.findViewById(R.id.title);
                TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
                ImageView icon = (ImageView) row.findViewById(R.id.icon);
                table.addView(row, lp);

                row.setMinimumHeight(DEFAULT_ROW_HEIGHT);
                icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subtitle.getLayoutParams();
                params.setMargins(0, 0, 0, 0);

                OverlayImageView oiv = (OverlayImageView) icon;
                oiv.setOverlayDrawable(null);
                oiv.setMaskType(-1);

                icon.setImageResource(R.drawable.profile_icon_social);
                // followersCount both selects the plural form and fills the format argument.
                String text = res.getQuantityString(R.plurals.profile_num_followers, p.followersCount, p.followersCount);
                title.setText(text);
                subtitle.setVisibility(View.GONE);

                if (p.followersCount > 0) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProfileList(2);
                        }
                    });
                } else {
                    row.setClickable(false);
                }

                // places
                row = (LinearLayout) inflater.inflate(ROW_ITEM_LAYOUT, null);
                row.setClickable(true);
                row.setOnClickListener(this);
                row.setBackgroundResource(getRowBackground(rowCount++, 4));
                title = (TextView) row.findViewById(R.id.title);
                subtitle = (TextView) row.findViewById(R.id.subtitle);
                icon = (ImageView) row.findViewById(R.id.icon);
                table.addView(row, lp);

                row.setMinimumHeight(DEFAULT_ROW_HEIGHT);
                icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);

                params = (LinearLayout.LayoutParams) subtitle.getLayoutParams();
                params.setMargins(0, 0, 0, 0);

                oiv = (OverlayImageView) icon;
                oiv.setOverlayDrawable(null);
                oiv.setMaskType(-1);

                icon.setImageResource(R.drawable.profile_icon_place);
                text = res.getQuantityString(R.plurals.profile_num_places_followed, p.followingPlacesCount, p.followingPlacesCount);
                title.setText(text);
                subtitle.setVisibility(View.GONE);

                if (p.followingPlacesCount > 0) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProfileList(3);
                        }
                    });
                } else {
                    row.setClickable(false);
                }

                // Dishes
                row = (LinearLayout) inflater.inflate(ROW_ITEM_LAYOUT, null);
                row.setClickable(true);
                row.setOnClickListener(this);
                row.setBackgroundResource(getRowBackground(rowCount++, 4));
                title = (TextView) row.findViewById(R.id.title);
                subtitle = (TextView) row.findViewById(R.id.subtitle);
                icon = (ImageView) row.findViewById(R.id.icon);
                table.addView(row, lp);

                row.setMinimumHeight(DEFAULT_ROW_HEIGHT);
                icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);

                params = (LinearLayout.LayoutParams) subtitle.getLayoutParams();
                params.setMargins(0, 0, 0, 0);

                oiv = (OverlayImageView) icon;
                oiv.setOverlayDrawable(null);
                oiv.setMaskType(-1);

                icon.setImageResource(R.drawable.profile_icon_dish);
                text = res.getQuantityString(R.plurals.profile_num_dishes_followed, p.followingItemsCount, p.followingItemsCount);
                title.setText(text);
                subtitle.setVisibility(View.GONE);

                if (p.followingItemsCount > 0) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProfileList(4);
                        }
                    });
                } else {
                    row.setClickable(false);
                }

                // People
                row = (LinearLayout) inflater.inflate(ROW_ITEM_LAYOUT, null);
                row.setClickable(true);
                row.setOnClickListener(this);
                row.setBackgroundResource(getRowBackground(rowCount++, 4));
                title = (TextView) row.findViewById(R.id.title);
                subtitle = (TextView) row.findViewById(R.id.subtitle);
                icon = (ImageView) row.findViewById(R.id.icon);
                table.addView(row, lp);

                row.setMinimumHeight(DEFAULT_ROW_HEIGHT);
                icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);

                params = (LinearLayout.LayoutParams) subtitle.getLayoutParams();
                params.setMargins(0, 0, 0, 0);

                oiv = (OverlayImageView) icon;
                oiv.setOverlayDrawable(null);
                oiv.setMaskType(-1);

                icon.setImageResource(R.drawable.profile_icon_social);
                text = res.getQuantityString(R.plurals.profile_num_people_followed, p.followingPeopleCount, p.followingPeopleCount);
                title.setText(text);
                subtitle.setVisibility(View.GONE);

                if (p.followingPeopleCount > 0) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProfileList(1);
                        }
                    });
                } else {
                    row.setClickable(false);
                }
            }
        }
    }

    /**
     * Builds optional Twitter and website rows, then always a share row. The optional rows store
     * their target URL and metrics action as view tags, which the generic onClick reads to open
     * the URL and log the event.
     */
    void configureActionsTable(Person p) {
        if (p != null && !isFinishing()) {
            LinearLayout table = (LinearLayout) findViewById(R.id.table_actions);

            if (table != null) {
                table.removeAllViews();

                // required layout params
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // inflater
                final LayoutInflater inflater = LayoutInflater.from(this);

                int rowCount = 0;

                // populate

                // connect twitter
                if (!TextUtils.isEmpty(p.twitterScreenName)) {
                    LinearLayout row = (LinearLayout) inflater.inflate(ROW_ITEM_LAYOUT, null);
                    table.addView(row, lp);

                    row.setClickable(true);
                    row.setOnClickListener(this);
                    // Passing 100 as the count means these rows are never treated as last: index 0
                    // gets row_upper and index 1 gets row_middle, and the share row below closes
                    // the group.
                    row.setBackgroundResource(getRowBackground(rowCount++, 100));
                    TextView title = (TextView) row.findViewById(R.id.title);
                    TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
                    ImageView icon = (ImageView) row.findViewById(R.id.icon);
                    row.setMinimumHeight(DEFAULT_ROW_HEIGHT);
                    icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subtitle.getLayoutParams();
                    params.setMargins(0, 0, TEN_DP, 0);
                    subtitle.setMaxLines(1);
                    subtitle.setEllipsize(TextUtils.TruncateAt.END);

                    title.setText(getText(R.string.connect_twitter));
                    subtitle.setText("@" + p.twitterScreenName);

                    OverlayImageView oiv = (OverlayImageView) icon;
                    oiv.setOverlayDrawable(null);
                    oiv.setMaskType(-1);

                    icon.setImageResource(R.drawable.icon_twitter);
                    row.setTag(R.id.key_url, "http://www.twitter.com/" + p.twitterScreenName);
                    row.setTag(R.id.key_metrics_action, Metrics.Person.tapped_twitter.name());
                }

                // connect website
                if (!TextUtils.isEmpty(p.website)) {
                    LinearLayout row = (LinearLayout) inflater.inflate(ROW_ITEM_LAYOUT, null);
                    table.addView(row, lp);

                    row.setClickable(true);
                    row.setOnClickListener(this);
                    row.setBackgroundResource(getRowBackground(rowCount++, 100));
                    TextView title = (TextView) row.findViewById(R.id.title);
                    TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
                    ImageView icon = (ImageView) row.findViewById(R.id.icon);
                    row.setMinimumHeight(DEFAULT_ROW_HEIGHT);
                    icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subtitle.getLayoutParams();
                    params.setMargins(0, 0, TEN_DP, 0);
                    subtitle.setMaxLines(2);
                    subtitle.setEllipsize(TextUtils.TruncateAt.END);

                    title.setText(getText(R.string.connect_website));
                    subtitle.setText(p.website);

                    OverlayImageView oiv = (OverlayImageView) icon;
                    oiv.setOverlayDrawable(null);
                    oiv.setMaskType(-1);

                    icon.setImageResource(R.drawable.icon_website);
                    row.setTag(R.id.key_url, p.website);
                    row.setTag(R.id.key_metrics_action, Metrics.Person.tapped_website.name());
                }

                // share our page
                LinearLayout row = (LinearLayout) inflater.inflate(ROW_ITEM_LAYOUT, null);
                table.addView(row, lp);

                row.setClickable(true);
                row.setOnClickListener(this);
                // The share row closes the group with rowCount + 1 as the total. With no optional
                // rows that is 0 of 1, giving row_full; with one it is 1 of 2, and with two it is
                // 2 of 3, both giving row_lower.
                int totalRows = rowCount + 1;
                if (totalRows == 0) {
                    totalRows = 1;
                }
                row.setBackgroundResource(getRowBackground(rowCount, totalRows));
                TextView title = (TextView) row.findViewById(R.id.title);
                TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
                ImageView icon = (ImageView) row.findViewById(R.id.icon);

                row.setMinimumHeight(DEFAULT_ROW_HEIGHT);
                icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subtitle.getLayoutParams();
                params.setMargins(0, 0, TEN_DP, 0);
                subtitle.setMaxLines(2);
                subtitle.setEllipsize(TextUtils.TruncateAt.END);

                String url = Renbezo.getPeoplePageUrl(p);
                if (url != null && url.startsWith("http://www.")) {
                    url = url.substring("http://www.".length());
                }
                title.setText(R.string.connect_share_profile);
                subtitle.setText(url);

                OverlayImageView oiv = (OverlayImageView) icon;
                oiv.setOverlayDrawable(null);
                oiv.setMaskType(-1);

                icon.setImageResource(R.drawable.icon_share_table);

                // Replaces the generic listener set above, so this row never goes through the tag
                // handling in onClick.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showShareDialog();
                    }
                });
            }
        }
    }

    /**
     * Pushes the follow list fragment into the scroll view's parent container under the back stack
     * name list. The single fragment and its bundle are reused. The callers in this class use
     * data-type 1 for followed people, 2 for followers, 3 for places, 4 for dishes and 5 for
     * expertises.
     */
    void showProfileList(int objectType) {
        if (!isFinishing()) {
            if (followListFragment == null) {
                followListFragment = new ProfileListFragment();
                followListArguments = new Bundle();
                followListFragment.setArguments(followListArguments);
            }

            // The bundle is edited in place rather than set again, because arguments cannot be
            // replaced on a fragment that has already been added.
            followListArguments.putInt("data-type", objectType);

            final View content = findViewById(R.id.scroll);
            final View parent = (View) content.getParent();

            getSupportFragmentManager()
                .beginTransaction()
                .add(parent.getId(), followListFragment, "list")
                .addToBackStack("list")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
        }
    }

    /**
     * Reached from the avatar tap on one's own profile. The result comes back to onActivityResult
     * under PROFILE_PHOTO.
     */
    void showProfilePhotoActivity() {
        Intent i = new Intent(this, ProfilePhotoActivity.class);
        i.putExtra("person", person);
        i.putExtra("person-id", person.uid);
        startActivityForResult(i, PROFILE_PHOTO);
    }

    /**
     * Shows the large avatar as a fragment pushed under the back stack name image-dialog. The back
     * stack listener recognises that name and keeps the content visible beneath it. Nothing
     * happens when there is no huge avatar URL.
     */
    void showImageDialog() {
        if (!isFinishing()) {
            String url = person.getHugeAvatarUrl();
            if (!TextUtils.isEmpty(url)) {

                if (imageDialogFragment == null) {
                    imageDialogFragment = new ImageDialogFragment();

                    Bundle arguments = new Bundle();
                    imageDialogFragment.setArguments(arguments);
                }

                imageDialogFragment.getArguments().putString("url", url);

                final View content = findViewById(R.id.scroll);
                final View parent = (View) content.getParent();

                getSupportFragmentManager()
                    .beginTransaction()
                    .add(parent.getId(), imageDialogFragment, "image-dialog")
                    .addToBackStack("image-dialog")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
            }
        }
    }

    /**
     * Returns the person currently drawn, which may still be the partial placeholder until the API
     * responds.
     */
    public Person getPerson() {
        return person;
    }

    // add a listener to the backstack in order to remove UI elements when showing dialogs
    FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

        @Override
        public void onBackStackChanged() {
            if (!isFinishing()) {
                // force an update of the actionbar to adhere to the state change
                onPrepareOptionsMenu(optionsMenu);

                // will only be true if there are child fragements that have been added to the back stack.  that is to say, the user has clicked on an item in one of the lists.  from a design standpoint, the options menu should go away.
                final FragmentManager fmgr = getSupportFragmentManager();
                final int backStackSize = fmgr.getBackStackEntryCount();

                // only hide the content if the top most fragment is not the image dialog
                boolean topIsImgDialog = false;
                // Only the top entry is checked. For example, a list alone hides the content, the
                // image dialog on top leaves it visible, and popping back to zero entries shows it
                // again.
                if (backStackSize > 0) {
                    FragmentManager.BackStackEntry entry = fmgr.getBackStackEntryAt(backStackSize - 1);
                    if (entry != null && "image-dialog".equals(entry.getName())) {
                        topIsImgDialog = true;
                    }
                }

                boolean showingChildPage = backStackSize > 0 && !topIsImgDialog;
                View content = findViewById(R.id.scroll);
                content.setVisibility(showingChildPage ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * Logged-out users are sent to authentication, with the receiver listening for login so the
     * next onResume reloads. For a logged-in user, the button is disabled and the follow endpoint
     * is called whatever the current state; followResponseHandler then flips isFollowing on
     * success. The metric is logged only when the call starts from not following.
     */
    void toggleFollow() {

        if (!isFinishing() && person != null) {
            if (User.isNotLoggedIn()) {
                registerReceiver(dataChangedReceiver, broadcastFilter);
                registeredForBroadcast = true;
                HomeActivity.showAuthentication(this);
            } else {
                if (followButton != null) {
                    followButton.setEnabled(false);
                }
                setActionBarProgress(true);
                apiRequest = Renbezo.followPerson(person.uid, followResponseHandler);

                if (!person.isFollowing) {
                    Metrics.log("person_detail",
                                null,
                                Metrics.Person.followed.name(),
                                Metrics.Person.followed_person.name());
                }
            }

        }
    }

    @Override
    public void onClick(View v) {

        final int id = v != null ? v.getId() : 0;

        // The follow button is matched by reference and the other views by id. Any other view
        // falls through to the tag-driven branch.
        if (v == followButton) {
            toggleFollow();
        } else if (R.id.header_highlightbar == id) {
            Intent i = new Intent(this, ProfileSightingsFeedActivity.class);
            i.putExtra("person", person);
            i.putExtra("person-id", person.uid);
            startActivity(i);

            User currentUser = User.currentUser();
            // On one's own profile, the receiver also listens for review deletions while the
            // sightings feed is in front, so that removed reviews update the highlight bar on
            // return.
            if (currentUser != null && person.uid == currentUser.uid) {
                // watch this guy for review deletion broadcasts
                broadcastFilter.addAction(ProfileSightingsFeedActivity.REVIEW_DELETED);
                registerReceiver(dataChangedReceiver, broadcastFilter);
                registeredForBroadcast = true;
            }
        } else if (R.id.avatar == id) {
            // Deferred through the handler, where SHOW_AVATAR chooses between the photo editor and
            // the large-image dialog.
            handler.sendEmptyMessage(SHOW_AVATAR);
        } else if (R.id.btn_seeall == id) {
            showProfileList(5);
        } else {
            // page connections via tag
            String url = (String) v.getTag(R.id.key_url);
            // Rows tagged by configureActionsTable open their URL in whatever app handles
            // ACTION_VIEW; views without a URL tag skip this step.
            if (url != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    showErrorDialog(R.string.generic_error, 0, e.getLocalizedMessage());
                }
            }


            // metrics items via tag
            String action = (String) v.getTag(R.id.key_metrics_action);
            String subaction = (String) v.getTag(R.id.key_metrics_subaction);

            // The event is logged when either the action or the subaction tag is non-empty.
            if (!TextUtils.isEmpty(action) || !TextUtils.isEmpty(subaction)) {
                Metrics.log("person_detail",
                            null,
                            action,
                            subaction);
            }
        }
    }

    /**
     * Opens the person's Twitter page. If starting the activity throws, for example because no app
     * handles the intent, the generic error dialog shows the exception message. The metric is
     * logged whether or not the launch worked.
     */
    public void goToTwitterPage(View v) {
        if (!isFinishing() && person != null) {
            String name = person.twitterScreenName;
            if (!TextUtils.isEmpty(name)) {
                String url = "http://www.twitter.com/" + name;
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (Exception e) {
                    showErrorDialog(R.string.generic_error, 0, e.getLocalizedMessage());
                }
                Metrics.log("person_detail",
                            null,
                            Metrics.Person.tapped_twitter.name(),
                            null);
            }
        }
    }

    /**
     * Same flow as goToTwitterPage, opening the stored website string as given, with no prefix
     * added.
     */
    public void goToWebsite(View v) {
        if (!isFinishing() && person != null) {
            String url = person.website;
            if (!TextUtils.isEmpty(url)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (Exception e) {
                    showErrorDialog(R.string.generic_error, 0, e.getLocalizedMessage());
                }
                Metrics.log("person_detail",
                            null,
                            Metrics.Person.tapped_website.name(),
                            null);
            }
        }
    }

    /**
     * Skipped while paused or finishing. The dialog is created once with the person current at
     * that moment, and later calls reuse that instance.
     */
    void showShareDialog() {
        if (!paused && !isFinishing() && handler != null) {
            if (shareDialog == null) {
                shareDialog = new ShareDialogFragment(person);
            }

            if (shareDialog != null) {
                shareDialog.show(getSupportFragmentManager(), "dialog");
            }

            Flurry.LOG("Profile-Show-Share-Dialog");
        }
    }

    /**
     * Sets Follow or Unfollow from isFollowing, treating a null person as not following. The
     * button is enabled only once the full person has loaded, so this call also re-enables it
     * after a follow request ends.
     */
    void updateFollowing(Person p) {
        final boolean following = p != null ? p.isFollowing : false;

        if (followButton != null) {
            final int textResId = following ? R.string.unfollow : R.string.follow;
            followButton.setText(textResId);
            followButton.setEnabled((loaded & FLAG_FULL_PERSON) != 0);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Returns false only for codes with no case below.
        boolean handled = true;

        switch (msg.what) {
            case RETRY_LOAD:
                if (!isFinishing()) {
                    if (person != null) {
                        refresh();
                    }
                }
                break;
            case CONFIGURE_UI:
                if (!isFinishing()) {
                    if (person != null) {
                        // Dropping queued CONFIGURE_UI messages means a burst of posts draws once,
                        // using the person field as it is when this runs.
                        handler.removeMessages(CONFIGURE_UI);
                        configureUI(person);
                    }
                }
                break;
            case CONFIGURE_AVATAR:
                if (!isFinishing()) {
                    if (person != null) {
                        // Delayed retries from DownloadHandlerWrapper land here. configureAvatar
                        // fetches again only because the failure cleared FLAG_AVATAR.
                        handler.removeMessages(CONFIGURE_AVATAR);
                        configureAvatar(person);
                    }
                }
                break;
            case SHOW_AVATAR:
                if (!isFinishing()) {
                    boolean isLoggedInUser = false;
                    User currentUser = User.currentUser();
                    if (currentUser != null && currentUser.uid == loadPersonId) {
                        isLoggedInUser = true;
                    }

                    if (isLoggedInUser) {
                        showProfilePhotoActivity();
                    } else if (person != null) {
                        showImageDialog();
                    }
                }
                break;
            case ENABLE_CLICK:
                // msg.obj is the real avatar view, filled in by ImageViewWrapper just before
                // sending.
                if (!isFinishing() && msg.obj != null && msg.obj instanceof View) {
                    View v = (View) msg.obj;
                    v.setEnabled(true);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    private void refresh() {
        makeApiRequest(person);
    }

    /**
     * An ImageView passed to the image loader in place of the avatar. Each image it receives is
     * set on theRealView, and then the held ENABLE_CLICK message is sent with that view as obj.
     * The target check skips sending when the message has no handler.
     */
    class ImageViewWrapper extends ImageView {
        ImageView theRealView;
        Message message;

        public ImageViewWrapper(Context context) {
            super(context);
        }

        public ImageViewWrapper(ImageView iv, Message msg) {
            super(ProfileActivity.this);
            theRealView = iv;
            message = msg;
        }

        @Override
        public void setImageBitmap(Bitmap b) {
            theRealView.setImageBitmap(b);
            if (message != null && message.getTarget() != null) {
                message.obj = theRealView;
                message.sendToTarget();
            }
        }

        @Override
        public void setImageDrawable(Drawable d) {
            theRealView.setImageDrawable(d);
            if (message != null && message.getTarget() != null) {
                message.obj = theRealView;
                message.sendToTarget();
            }
        }
    }

    /**
     * Wraps the avatar request's original handler. Both finish and failure restore the avatar
     * view, hiding the spinner and setting CENTER_CROP, before delegating; the one exception is a
     * 404 retry, where the spinner stays. On failure, FLAG_AVATAR is cleared so that a later
     * configureAvatar can fetch again.
     */
    class DownloadHandlerWrapper extends DownloadHttpResponseHandler {
        final AsyncHttpResponseHandler theRealHandler;

        public DownloadHandlerWrapper(AsyncHttpResponseHandler handler) {
            theRealHandler = handler;
        }

        @Override
        public void onFinish(AsyncHttpResponse response) {
            ImageView iv = (ImageView) ProfileActivity.this.findViewById(R.id.avatar);
            if (iv != null) {
                ProgressUtilities.hideProgress(iv);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            if (theRealHandler != null) {
                theRealHandler.onFinish(response);
            }
        }

        @Override
        public void onFailure(AsyncHttpResponse response) {
            // remove the FLAG_AVATAR, we failed
            ProfileActivity.this.loaded &= ~FLAG_AVATAR;

            if (response != null) {
                // A 404 with retries left schedules CONFIGURE_AVATAR after the current delay, then
                // doubles the delay up to 14000 ms. For example, the third 404 waits 4000 ms and
                // leaves the next delay at 8000. Other statuses, or an exhausted retry count, stop
                // the spinner.
                if (response.statusCode == 404 && ProfileActivity.this.numAvatarRetries > 0) {
                    // attempt to load this again...
                    ProfileActivity.this.numAvatarRetries--;
                    ProfileActivity.this.handler.sendEmptyMessageDelayed(CONFIGURE_AVATAR, ProfileActivity.this.avatarRetryDelay);
                    ProfileActivity.this.avatarRetryDelay = Math.min(ProfileActivity.this.avatarRetryDelay * 2, MAX_AVATAR_RETRY_DELAY);
                } else { // other non-success
                    ImageView iv = (ImageView) ProfileActivity.this.findViewById(R.id.avatar);
                    if (iv != null) {
                        ProgressUtilities.hideProgress(iv);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
            } else { // no response at all
                ImageView iv = (ImageView) ProfileActivity.this.findViewById(R.id.avatar);
                if (iv != null) {
                    ProgressUtilities.hideProgress(iv);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }

            if (theRealHandler != null) {
                theRealHandler.onFailure(response);
            }
        }
    }

    /** ***************************************************
     http handlers
     *  *************************************************** */
    JsonHttpResponseHandler personResponseHandler = new JsonHttpResponseHandler() {

        // Parses data.person from a 2xx reply into a full Person. FLAG_FULL_PERSON is set before
        // configureUI so that its full-data branches run. Non-2xx statuses go to handleError, and
        // a null response does nothing.
        @Override
        public void onFinish(JSONObject response) {
            if (response != null) {
                ProfileActivity.this.setActionBarProgress(false);

                int status = Renbezo.getStatusCode(response);
                if (status >= 200 && status <= 299) {
                    JSONObject _data = response.optJSONObject("data");
                    if (_data != null) {
                        JSONObject _person = _data.optJSONObject("person");
                        if (_person != null) {

                            // parse the API response
                            Person p = new Person(_person);

                            if (p.uid < 1) {
                            }

                            ProfileActivity.this.loaded |= FLAG_FULL_PERSON;
                            ProfileActivity.this.configureUI(p);
                        }

                        ProfileActivity.this.setActionBarProgress(false);
                    }
                } else {
                    ProfileActivity.this.handleError(null);
                }
            }
        }

        @Override
        public void onFailure(AsyncHttpResponse response) {
            // Transport-level failures stop the spinner and pass the response to handleError.
            Log.e(ProfileActivity.TAG, "onFailure(" + response + ")");
            ProfileActivity.this.setActionBarProgress(false);
            ProfileActivity.this.handleError(response);
        }
    };

    JsonHttpResponseHandler followResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onFinish(AsyncHttpResponse response) {
            // Routes the parsed body to the JSON overloads, then drops it. The HTTP status decides
            // the outcome: a 2xx flips isFollowing locally and refreshes the button, and anything
            // else goes to handleError.
            if (!ProfileActivity.this.isFinishing()) {
                ProfileActivity.this.setActionBarProgress(false);

                Object jsonObj = response.data;
                if (jsonObj instanceof JSONObject) {
                    onFinish((JSONObject) jsonObj);
                } else if (jsonObj instanceof JSONArray) {
                    onFinish((JSONArray) jsonObj);
                }

                // set the data to null so it gets reclaimed
                response.data = null;
                int status = response.statusCode;

                if (status >= 200 && status <= 299) {
                    ProfileActivity.this.person.isFollowing = !ProfileActivity.this.person.isFollowing;
                    ProfileActivity.this.updateFollowing(ProfileActivity.this.person);
                } else {
                    ProfileActivity.this.handleError(null);
                }
            }
        }

        @Override
        public void onFailure(AsyncHttpResponse response) {
            // Unlike the success path, the button is refreshed without changing isFollowing, which
            // re-enables it with its old label.
            Log.d(ProfileActivity.TAG, "followResponseHandler.onFailure: " + response);
            super.onFailure(response);

            if (!ProfileActivity.this.isFinishing()) {
                ProfileActivity.this.setActionBarProgress(false);
                ProfileActivity.this.updateFollowing(ProfileActivity.this.person);
                ProfileActivity.this.handleError(response);
            }
        }

    };

    /**
     * Only sets flags; the work happens in the next onResume. Login forces a reload. A
     * review-deleted broadcast carrying a review-id removes that review locally, and one without
     * it forces a reload.
     */
    final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // login/out
            if (action.equals("com.renbezo.auth.login")) {
                forceReload = true;
            } else if (action.equals(ProfileSightingsFeedActivity.REVIEW_DELETED)) {
                // review deletion
                if (intent != null && intent.hasExtra(ProfileSightingsFeedActivity.REVIEW_ID)) {
                    int deletedReview = intent.getIntExtra(ProfileSightingsFeedActivity.REVIEW_ID, 0);

                    // update our person object to remove the review
                    removePersonReview(deletedReview);
                } else {
                    forceReload = true;
                }
            }
        }
    };

    /**
     * Removes the first top review with the given id, decrements sightingsCount and asks onResume
     * to redraw the highlight bar. Ids of zero or below, and ids not in the list, change nothing.
     * Breaking right after reviews.remove keeps the iterator from being advanced over the modified
     * list.
     */
    void removePersonReview(int deletedReviewId) {
        if (deletedReviewId > 0) {
            if (person != null) {
                LinkedList<Person.ReviewLite> reviews = person.topReviews;
                if (reviews != null) {
                    Iterator<Person.ReviewLite> iterator = reviews.iterator();
                    while (iterator.hasNext()) {
                        Person.ReviewLite r = iterator.next();
                        if (r.id == deletedReviewId) {
                            reviews.remove(r);
                            person.sightingsCount--;
                            updateHighlightBar = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Dialog options.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Only the positive button acts, re-requesting the profile when a person is present.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            if (!isFinishing() && person != null) {
                refresh();
            }
        }
    }
}
