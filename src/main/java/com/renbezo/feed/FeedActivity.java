package com.renbezo.feed;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.CardView;
import com.renbezo.DashboardActivity;
import com.renbezo.HomeActivity;
import com.renbezo.ProgressDialogFragment;
import com.renbezo.R;
import com.renbezo.WebViewActivity;
import com.renbezo.detail.DetailActivity;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Action;
import com.renbezo.model.FSObject;
import com.renbezo.model.FSObjectDelegate;
import com.renbezo.model.FeedReview;
import com.renbezo.model.Item;
import com.renbezo.model.Notification;
import com.renbezo.model.Person;
import com.renbezo.model.Place;
import com.renbezo.model.Review;
import com.renbezo.model.ReviewComment;
import com.renbezo.model.ReviewMemento;
import com.renbezo.model.Sighting;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.DownloadHttpResponseHandler;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.place.PlaceActivity;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.util.DialogUtilities;
import com.renbezo.util.Flurry;
import com.renbezo.util.Macros;
import com.renbezo.util.ViewUtilities;
import com.renbezo.widget.ScrollController;

import java.io.InterruptedIOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for the feed screens. It hosts the cards (FeedViewHost: profile permission, info
 * box, display date), receives model callbacks (FSObjectDelegate: FSResponse, finishedAction,
 * displayErrors), hears delete results from the share/flag dialog, and serves as the click
 * listener for the retry dialog's buttons.
 */
public abstract class FeedActivity extends BaseActivity implements FSObjectDelegate,
                                                                   FeedView.FeedViewHost,
                                                                   ShareFlagDialogFragment.OnDeleteListener,
                                                                   DialogInterface.OnClickListener {
    /**
     * What codes for messages sent to `handler`. Each value is matched by a case in handleMessage,
     * so the values must stay distinct, and a new code needs its own case or it falls through to
     * the default, which ignores it.
     */
    static final int REFRESH_DATA                = 2;
    static final int SHOW_LOADING_VIEW           = 3;
    static final int HIDE_LOADING_VIEW           = 4;
    static final int SHOW_ERROR                  = 7;
    static final int HIDE_EMPTY_MSG              = 9;
    static final int SHOW_EMPTY_MSG              = 10;
    static final int ADD_AND_REFRESH_DATA        = 12;
    static final int HIDE_PROGRESS_VIEW          = 13;
    static final int RETRY_LOAD                  = 14;
    static final int CLEAR_COMMENT_DIALOG        = 15;
    static final int COMMENT_ADDED               = 16;
                                                 
    /**
     * Delay in milliseconds used by postScrollIdle. Each post removes the pending ON_IDLE first,
     * so the idle work runs 550 ms after the last call rather than once per call.
     */
    static final int SCROLL_IDLE_DELAY           = 550;

    /**
     * Log tag used by this activity and its response handlers.
     */
    static final String TAG                      = "Feed";

    /**
     * Extra keys for the OBJECT_ACTIONED broadcast. onPostActionSent writes the sighting id, kind,
     * value and originator. The receiver tries the review id first and falls back to the sighting
     * id.
     */
    public static final String ACTION_REVIEW_ID  = "action-review-id";
    public static final String ACTION_SIGHTING_ID= "action-sighting-id";
    public static final String ACTION_KIND       = "action-kind";
    public static final String ACTION_VALUE      = "action-value";

    /**
     * ORIGINATOR carries getOriginator() so that a screen can ignore its own broadcast.
     * OBJECT_ACTIONED is used both as the intent action and as a filter action.
     */
    public static final String ORIGINATOR        = "originator";
    public static final String OBJECT_ACTIONED   = "object-actioned";

    /**
     * Delay in milliseconds before the image refresh that ItemTracker schedules when a row view is
     * added during a touch scroll.
     */
    static final int LOAD_IMAGES_DELAY           = 200;

    /**
     * `data` is the same list instance passed to the adapter in onCreate. Subclasses' addData fill
     * it, and the lookup helpers index into it, so positions in `data` are adapter positions, not
     * ListView positions, which also count the header.
     */
    FeedAdapter                 adapter;
    List<Object>                data;
    /**
     * loadingView and emptyView both live inside the list footer. If the footer fails to inflate
     * they stay null, and showLoadingView and resetUI use loadingView without a null check.
     */
    ListView                    listView;
    ViewGroup                   loadingView;
    ViewGroup                   listHeader;
    ViewGroup                   listFooter;
    View                        emptyView;
    ScrollController            scrollController;

    /**
     * The feed's person, saved and restored with the instance state. A retry from RETRY_LOAD or
     * from the dialog's positive button only refreshes when it is non-null, and
     * SightingFeedHandler stamps it onto each parsed sighting as the actor.
     */
    Person                      person;
    int                         loadPersonId;
    /**
     * Paging starts at page 1 with zero known pages, so hasMorePages() is false until a response
     * sets totalPages. resetUI puts both values back to these defaults.
     */
    int                         currentPage             = 1;
    int                         totalPages              = 0;
    boolean                     loadedPerson;
    /**
     * While true, ON_NEXT_PAGE does not start another load. FSResponse and
     * FeedResponseHandler.onFinish clear it when a response arrives, and hide the loading footer
     * only if it was set.
     */
    boolean                     loadingData;
    /**
     * The review whose dirty flag onResume checks, to redraw the list after returning from another
     * screen.
     */
    Review                      currentReview;
    View                        currentActionButton;
    Dialog                      addCommentDialog;
    String                      loadingMessage;
    ShareFlagDialogFragment     shareDialog;

    /**
     * Starts with the login action only. onCreate adds OBJECT_ACTIONED, so every later
     * registerReceiver hears both broadcasts.
     */
    final IntentFilter      broadcastFilter           = new IntentFilter("com.renbezo.auth.login");
    /**
     * Set on every registerReceiver call in this class and cleared on unregister, so
     * unregisterReceiver in onResume and onDestroy only runs while the receiver is actually
     * registered.
     */
    boolean                 registeredForBroadcast    = false;
    /**
     * Set by the receiver after a login, or after an action broadcast that lacks kind or value.
     * onResume turns it into a single refresh().
     */
    boolean                 forceReload               = false;
    int                     scrollState               = 0;
    boolean                 fingerUp                  = true;
    /**
     * FSResponse schedules the idle pass and image update only while this is true. Both FSResponse
     * and FeedResponseHandler.onFinish set it to false.
     */
    boolean                 firstRefresh              = true;
    /**
     * Client for image downloads, taken from Renbezo.getClient() in onCreate. Every request it
     * sends is tagged IMAGE_DOWNLOAD_TAG, so onDestroy can cancel them all with one call.
     */
    AsyncHttpClient         downloadClient;

    /**
     * Routes card events to screen actions and ignores them once the activity is finishing. The
     * view is cast to FeedView for every event, so only FeedView cards may send events through
     * this listener.
     */
    CardView.OnEventListener feedViewEventListener    = new CardView.OnEventListener() {
        @Override public void onViewEvent(CardView v, int event, Object data) {
            if (!isFinishing()) {
                FeedView fv = (FeedView)v;
                switch(event) {
                    case CardView.ITEM_CLICK:
                        // An item tap starts a search by the item's name. Data of any other type
                        // is ignored here and in the other typed cases.
                        if (data instanceof Item)
                            doSearch(((Item)data).name);
                        break;

                    case CardView.PLACE_CLICK:
                        if (data instanceof Place)
                            showPlaceActivity((Place)data, fv.getData());
                        break;

                    // Both review and sighting taps open the detail screen, and showDetailActivity
                    // sorts out which of the two it received.
                    case CardView.REVIEW_CLICK:
                    case CardView.SIGHTING_CLICK:
                        showDetailActivity(data, v);
                        break;

                    case CardView.WANT_CLICK:
                    case CardView.TRIED_CLICK:
                    case CardView.LOVED_CLICK:
                        // A sighting is handled through its current review, so both kinds end in
                        // onWantTryLove(Review, …).
                        if (data instanceof Review)
                            onWantTryLove((Review)data, event, fv);
                        else if (data instanceof Sighting)
                            onWantTryLove((Sighting)data, event, fv);
                        break;

                    case FeedView.PERSON_CLICK:
                        if (!showProfile(data)) {
                        }
                        break;

                    case FeedView.GREAT_SHOT_CLICK:
                        // authenticated() starts the login flow and returns false when no user is
                        // logged in, so an anonymous tap marks nothing.
                        if (authenticated() && data instanceof Review)
                            onGreatShotFind((Review)data, fv, true);
                        break;

                    case FeedView.GREAT_FIND_CLICK:
                        if (authenticated() && data instanceof Review)
                            onGreatShotFind((Review)data, fv, false);
                        break;

                    case FeedView.ADD_COMMENT_CLICK:
                        // Adding a comment also needs a login, and showCommentDialog checks that
                        // itself.
                        if (data instanceof Review)
                            showCommentDialog((Review)data);
                        break;

                    case FeedView.MORE_ACTIONS_CLICK:
                        if (data instanceof Review) {
                            showMoreActionsDialog((Review) data);
                        }
                        break;

                    case FeedView.NOTIFICATION_CLICK:
                        if (data instanceof Notification)
                            showNotification((Notification)data);
                        break;
                }
            }
        }
    };

    final HashSet<ReviewMemento>    requestTracker      = new HashSet<ReviewMemento>();
    /**
     * Created as a field initializer, so it is bound to the looper of the thread that builds the
     * activity. Network callbacks post here rather than touching the list or the views directly.
     */
    Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_DATA:
                    // The adapter is null after onDestroy on a finish, so late messages become
                    // no-ops.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;

                case HIDE_LOADING_VIEW:
                    hideLoadingView();
                    break;

                case SHOW_LOADING_VIEW:
                    showLoadingView();
                    break;
                case HIDE_PROGRESS_VIEW:
                    setActionBarProgress(false);
                    break;

                case SHOW_ERROR:
                    // msg.obj carries the text that displayErrors assembled. Clearing it
                    // afterwards drops the message's reference to the string.
                    showErrorDialog(R.string.network_error,
                                    0,
                                    (String)msg.obj);
                    msg.obj = null;
                    break;

                case SHOW_EMPTY_MSG:
                    if (emptyView != null)
                        emptyView.setVisibility(View.VISIBLE);
                    break;

                case HIDE_EMPTY_MSG:
                    if (emptyView != null)
                        emptyView.setVisibility(View.GONE);
                    break;

                case ADD_AND_REFRESH_DATA:
                    // msg.obj is the parsed page list and may be null when a response had no
                    // recognised data key, in which case nothing is added. The result of addData
                    // is ignored, and the adapter is notified whenever a list was passed.
                    if (msg.obj != null && msg.obj instanceof List) {
                        if (!addData((List<FSObject>)msg.obj))
                            ;// nothing to do
                        
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        
                        msg.obj = null;
                    }
                    break;

                case RETRY_LOAD:
                    // Only retries when the screen is still alive and a person is loaded, matching
                    // the dialog retry in onClick.
                    if (!isFinishing() && person != null)
                        refresh();
                    break;
                    
                case CLEAR_COMMENT_DIALOG:
                    // Empties the comment field once a posted comment has been attached to its
                    // review, so the reused dialog opens blank next time.
                    if (addCommentDialog != null) {
                        EditText comment = (EditText) addCommentDialog.findViewById(R.id.new_comment);
                        comment.setText("");
                    }
                    break;
                case COMMENT_ADDED:
                    // Sent by saveCommentResponseHandler, whose comment.reviewID comes from the
                    // request's user data. The comment goes to the matching review, or to the
                    // matching sighting's current review. REFRESH_DATA and the metric are sent
                    // even when no row matches, but the field is only cleared when a review was
                    // found.
                    if (!isFinishing() && msg.obj instanceof ReviewComment) {
                        ReviewComment comment = (ReviewComment)msg.obj;
                        int reviewId = comment.reviewID;
                        int index = findElementWithReviewId(reviewId, data);
                        if (index != -1) {
                            Object o = data.get(index);
                            Review r;
                            if (o instanceof Sighting)
                                r = ((Sighting)o).currentReview;
                            else
                                r = (Review)o;
                            
                            if (r != null) {
                                r.addComment(comment);
                                handler.sendEmptyMessage(CLEAR_COMMENT_DIALOG);
                            }
                        }
                        handler.sendEmptyMessage(REFRESH_DATA);
                        METRICS(Metrics.Feed.interacted_with_person, Metrics.Feed.comment);
                    }
                    break;
                
                default:
                    break;
            }
        }
    };

    /**
     * Receives the messages ScrollController posts for scroll events, plus the ON_IDLE and
     * ON_LOAD_IMAGES messages that postScrollIdle and postUpdateImages post. All work stops once
     * the activity is finishing.
     */
    protected Handler scrollHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (!isFinishing()) {
                switch(msg.what) {
                    case ScrollController.ON_NEXT_PAGE: // end of items
                        // Duplicate end-of-list messages are dropped. A page is requested only
                        // when no load is in flight, no parsed page is still waiting in `handler`,
                        // and more pages exist, so a page is never requested before the previous
                        // one has been appended.
                        scrollHandler.removeMessages(ScrollController.ON_NEXT_PAGE);
                        if (!loadingData && !handler.hasMessages(ADD_AND_REFRESH_DATA) && hasMorePages())
                            showLoadingView(); // force disabled state
                        // load next page if more to load
                        if (!loadingData && !handler.hasMessages(ADD_AND_REFRESH_DATA) && hasMorePages()) {
                            loadNextPage();
                        }
                        break;
                        
                    case ScrollController.ON_LOAD_IMAGES: // images
                        // Swaps placeholders for the images that have already arrived. No new
                        // downloads are started here.
                        updateImages();
                        break;
                        
                    case ScrollController.ON_IDLE: // scroll idle
                        // Pending idle messages are removed. The download pass is skipped while
                        // the list is still flinging, so images are only fetched for rows that
                        // stay on screen.
                        scrollHandler.removeMessages(ScrollController.ON_IDLE);
                        if (!scrollController.isFlinging())
                            doIdle();
                        break;

                    case ScrollController.ON_NOT_IDLE:
                        break;
                        
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, because window features must be
        // requested before any content is added. The progress it enables is what
        // setActionBarProgress toggles.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        // The adapter receives this same collection, so what addData appends and what
        // onDeleteReviewCompleted removes is what the list shows after a notify.
        data = (List<Object>) createCollection();
        adapter  = new FeedAdapter(this, R.layout.review_cell_new, data);
        adapter.setFeedViewEventListener(feedViewEventListener);

        listView = (ListView) findViewById(android.R.id.list);

        listView.setBackgroundResource(R.drawable.browse_bg);
        listView.setDivider(null);
        listView.setCacheColorHint(getResources().getColor(R.color.dark_brown));
        listView.setScrollingCacheEnabled(false);

        // The header and footer are added before setAdapter, which older ListView versions
        // require. Both stay attached until onDestroy on a finish.
        listHeader = getHeaderView();
        if (listHeader != null)
            listView.addHeaderView(listHeader);

        // load more footer
        listFooter    = (ViewGroup)getLayoutInflater().inflate(R.layout.feed_list_footer, null);
        if (listFooter != null) {
            listView.addFooterView(listFooter);
            loadingView = (ViewGroup)listFooter.findViewById(R.id.content_fl);
            emptyView   = listFooter.findViewById(android.R.id.empty);
            // The empty message starts hidden, and SHOW_EMPTY_MSG and HIDE_EMPTY_MSG toggle it
            // after each response.
            emptyView.setVisibility(View.GONE);
        } else {
            loadingView = null;
            emptyView   = null;
        }

        listView.setAdapter(adapter);

        // ScrollController is both the list's scroll listener and the source of `scrollHandler`
        // messages. The adapter gets a reference to the same instance.
        scrollController = new ScrollController(listView, scrollHandler);
        adapter.setScrollController(scrollController);
        listView.setOnScrollListener(scrollController);
        // ItemTracker is told about each row view the adapter adds, so rows that appear during a
        // drag get their images refreshed.
        adapter.setOnItemAddedListener(new ItemTracker());
        downloadClient = Renbezo.getClient();

        broadcastFilter.addAction(OBJECT_ACTIONED);

        // Logs the screen view with the subclass's subscreen name.
        Metrics.log("feed", getMetricsSubscreen(), Metrics.Explore.viewed.name(), null);
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent() calls return it instead of the one that
        // created the activity.
        setIntent(intent);
    }
    
    @Override protected void onResume() {
        super.onResume();
        // are we returning from authenticating? if so, force a reload of data
        if (forceReload) {
            // Cleared before refresh() so the reload happens once per login or per incomplete
            // broadcast.
            forceReload = false;
            refresh();
        }

        // showDetailActivity clears dirty before leaving. If the review was marked dirty while the
        // detail screen was open, the list is redrawn once here.
        if (currentReview != null && currentReview.dirty) {
            currentReview.dirty = false;
            handler.sendEmptyMessage(REFRESH_DATA);
        }

        // Unregistering here means the receiver only hears broadcasts while another screen is in
        // front. The next launch or login prompt registers it again.
        if (registeredForBroadcast) {
            unregisterReceiver(broadcastReceiver);
            registeredForBroadcast = false;
        }
    }

    @Override protected void onDestroy() {
        if (downloadClient != null)
            downloadClient.cancelRequests(ViewUtilities.IMAGE_DOWNLOAD_TAG, true);
        
        if (registeredForBroadcast) {
            unregisterReceiver(broadcastReceiver);
            registeredForBroadcast = false;
        }

        if (isFinishing()) {
            if (addCommentDialog != null)
                ViewUtilities.unbindReferences(addCommentDialog.getWindow().getDecorView());

            // Header and footer are detached before their views are unbound and before the adapter
            // is removed from the list.
            if (listHeader != null && listView.getHeaderViewsCount() > 0)
                listView.removeHeaderView(listHeader);

            if (listFooter != null && listView.getFooterViewsCount() > 0)
                listView.removeFooterView(listFooter);

            if (listHeader != null)
                ViewUtilities.unbindReferences(listHeader);

            if (listFooter != null)
                ViewUtilities.unbindReferences(listFooter);

            ViewUtilities.unbindReferences(listView);

            listView.setAdapter(null);

            // The adapter is released and dropped, and `data` is emptied and dropped, so later
            // handler messages and delete callbacks find nulls and do nothing.
            adapter.release();
            adapter = null;

            if (data != null)
                data.clear();
            data = null;

            // Pending messages for these four codes are removed before the handler fields are set
            // to null.
            handler.removeMessages(REFRESH_DATA);
            handler.removeMessages(SHOW_LOADING_VIEW);
            handler.removeMessages(HIDE_LOADING_VIEW);
            handler.removeMessages(SHOW_ERROR);
            
            handler = null;
            scrollHandler = null;

            listView = null;
            listHeader = null;
            listFooter = null;
            loadingView = null;
            addCommentDialog = null;
            downloadClient = null;

            feedViewEventListener = null;

            person  = null;
            if (currentReview != null)
                currentReview.delegate = null;
            currentReview = null;
            currentActionButton = null;

            scrollController = null;
        }

        super.onDestroy();
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home returns to the dashboard with CLEAR_TOP and NEW_TASK, then finishes this
                // screen. Refresh reloads the feed from page 1 through the subclass.
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            break;

            case R.id.menu_refresh: {
                refresh();
                break;
            }

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation or resize can show different rows, so an idle pass is scheduled to load their
        // images.
        postScrollIdle();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // The person is saved as a Parcelable under "person" and read back under the same key
            // in onRestoreInstanceState.
            outState.putParcelable("person", person);
        }

        super.onSaveInstanceState(outState);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            person = (Person)savedInstanceState.getParcelable("person");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Create your header view.
     * 
     * @return your header view. null if you don't need a header.
     */
    abstract ViewGroup getHeaderView();

    /**
     *  Create the collection that holds the feed data.
     */
    protected List<?> createCollection() {
        // Default backing list for `data`. Subclasses may return another List, which must accept
        // add, remove and clear because the rest of this class uses them.
        return new LinkedList();
    }

    /**
     *  Load the next page of data
     */
    abstract void loadNextPage();

    /**
     * Process the list of data returned from a feed call.
     * 
     * @param newData The information showing up in this activity.
     */
    abstract boolean addData(final List<FSObject> newData);

    protected boolean hasMorePages() {
        // Example: with page 1 of 3 this is true. With totalPages at 0, before any response, it is
        // false.
        return currentPage < totalPages;
    }

    void onPostActionSent(Review review, String action, boolean add) {
        if (review != null) {
            // Only the sighting id is written, so receivers find the row by sighting id. The
            // originator token lets the sending screen skip its own broadcast, and a null review
            // sends nothing.
            Intent i = new Intent(OBJECT_ACTIONED);
            i.putExtra(ACTION_SIGHTING_ID, review.sightingID);
            i.putExtra(ACTION_KIND, action.toString());
            i.putExtra(ACTION_VALUE, add);
            i.putExtra(ORIGINATOR, getOriginator());
            sendBroadcast(i);
        }
    }

    String getLoadingMessage() {
        // Built from resources on first use and cached, so showLoadingView and resetUI share one
        // string.
        if (loadingMessage == null)
            loadingMessage = getString(R.string.loading_feed);
        return loadingMessage;
    }

    protected boolean shouldShowEmpty(List<?> newData) {
        // True only when the list is still empty and the new batch is null or empty. Example: 5
        // rows already shown and an empty page returns false, so the empty message stays hidden
        // while paging.
        return (data == null || data.size() == 0) &&
            (newData == null || newData.size() == 0);
    }

    /**
     * @return The token to use for determining if the originator of the OBJECT_ACTIONED message is
     *         this class or not.
     */
    String getOriginator() {
        // The token is the runtime class name, so two screens of the same subclass also ignore
        // each other's action broadcasts.
        return this.getClass().getName();
    }

    /**
     *  Reset the UI for a refresh of the data.
     */
    void resetUI() {
        // Returns paging and loading state to the start, so hasMorePages() is false and the next
        // response sets totalPages again.
        person          = null;
        loadedPerson    = false;
        loadPersonId    = 0;
        loadingData     = false;
        currentPage     = 1;
        totalPages      = 0;

        TextView tv = (TextView)loadingView.findViewById(android.R.id.message);
        tv.setText(getLoadingMessage());

        // The adapter is invalidated before clear, which empties the shared `data` list through
        // the adapter. The loading footer is then shown for the reload.
        adapter.notifyDataSetInvalidated();
        adapter.clear();

        showLoadingView();
    }

    // refresh data - starting from beginning
    abstract void refresh();

    void showLoadingView() {
        TextView tv = (TextView)loadingView.findViewById(android.R.id.message);
        tv.setText(getLoadingMessage());
        // The progress spinner and every child of the footer are made visible together with the
        // action bar spinner, which is how ON_NEXT_PAGE shows the footer as busy.
        loadingView.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        int len = loadingView.getChildCount();
        int i = 0;
        for(i=0; i<len; i++) 
            loadingView.getChildAt(i).setVisibility(View.VISIBLE);
        setActionBarProgress(true);
    }

    void hideLoadingView() {
        setActionBarProgress(false);
        loadingView.findViewById(android.R.id.progress).setVisibility(View.GONE);
        // With more pages to come, the children become INVISIBLE and keep their space for the next
        // load. On the last page they become GONE. Example: page 2 of 5 gives INVISIBLE, page 5 of
        // 5 gives GONE.
        int visibility = hasMorePages()? View.INVISIBLE : View.GONE;
        int len = loadingView.getChildCount();
        int i = 0;
        for(i=0; i<len; i++) 
            loadingView.getChildAt(i).setVisibility(visibility);
    }

    
    /*
     * a "phantom" button or value when the request tracker is populated, set to what you *want* it to
     * eventually be, but when it is removed from the tracker, put it back properly
     */

    public void setWantTryLovedButton(Object data, FeedView feedView) {
        // Drops the card's phantom marks and redraws its right tab from the review's or sighting's
        // real flags. Called after a want, tried or loved response once the memento has been
        // toggled or restored.
        if (!isFinishing() && data != null && feedView != null) {
            feedView.clearPhantomState();

            if (data instanceof Review) {
                feedView.configureRightTab((Review)data);
            } else if (data instanceof Sighting) {
                feedView.configureRightTab((Sighting)data);
            }
        }
    }

    /**
     * Returns true if the user is logged in.
     * Otherwise, begin the login/authentication process from here and return false.
     */
    boolean authenticated() {
        // When logged out, the receiver is registered so the login broadcast sets forceReload, and
        // the login screen is started. The caller gets false and drops the action.
        if (User.isNotLoggedIn()) {
            registerReceiver(broadcastReceiver, broadcastFilter);
            registeredForBroadcast = true;
            HomeActivity.showAuthentication(this);
            return false;
        }
        return true;
    }

    /* Want / Try / Love */
    void onWantTryLove(Sighting sighting, int event, FeedView view) {
        // currentReview may be null, and onWantTryLove(Review, …) ignores a null review.
        onWantTryLove(sighting.currentReview, event, view);
    }

    /**
     * Shows the requested state at once as a phantom and sends the mark to the server. A memento
     * records the review, the card and the kind, so the response can toggle or restore the state.
     */
    void onWantTryLove(Review review, int event, FeedView view) {
        if (!isFinishing() && review != null && authenticated()) {

            String action = null;
            WantTryLoveMemento memento = null;
            switch(event) {
                case CardView.WANT_CLICK:
                    action = "want";
                    memento = WantTryLoveMemento.WANT(review, view);
                    // The phantom is set to the negation of the memento's flag. This happens even
                    // for a repeated tap that the tracker check below then refuses to send.
                    view.setPhantomWant(!memento.getFlag());
                    break;
                case CardView.TRIED_CLICK:
                    action = "tried";
                    memento = WantTryLoveMemento.TRIED(review, view);
                    view.setPhantomTried(!memento.getFlag());
                    break;
                case CardView.LOVED_CLICK:
                    action = "loved";
                    memento = WantTryLoveMemento.LOVED(review, view);
                    view.setPhantomLoved(!memento.getFlag());
                    break;
            }

            // An unknown event leaves both memento and action null, and nothing is sent. A memento
            // already in the tracker means the same request is still in flight, so the tap does
            // not start a second one.
            if (!requestTracker.contains(memento) && action != null) {
                requestTracker.add(memento);
                setActionBarProgress(true);
                view.configureRightTab(review);
                view.collapseRightTab(true);
                // Other visible cards that show the same review get the same phantom marks, so
                // duplicate rows agree while the request is pending.
                configureRightTabs(review, view, true);
                // push the data to the server
                AsyncHttpRequest r = Renbezo.markSighting(review.sightingID, 
                                                               review.reviewID,
                                                               action, 
                                                               wantTryLoveResponseHandler );
                // The memento is attached as the request's user data, and applyMemento reads it
                // back from the response.
                r.setUserData(memento);
            }
        }
    }

    /**
     * Copies the want, tried and loved state to every other visible card whose review has the same
     * id. It uses the original card's phantoms while a request is pending, and the review's own
     * flags once the response is in. Rows not currently attached to the list are not touched.
     */
    void configureRightTabs(Review r, FeedView originalView, boolean phantoms) {
        if (r != null && originalView != null) {
            int reviewId = r.reviewID;
            boolean want = phantoms? originalView.phantomWant() : r.wanted;
            boolean tried= phantoms? originalView.phantomTried(): r.tried;
            boolean love = phantoms? originalView.phantomLoved(): r.nommed;

            FeedView fv;
            Review   thatReview;
            int len = listView.getChildCount();
            for(int i=0; i<len; i++) {
                View v = listView.getChildAt(i);
                if (v != originalView && v instanceof FeedView) {
                    fv = (FeedView)v;
                    thatReview = fv.getReview();
                    if (thatReview != null && thatReview.reviewID == reviewId)
                        fv.configureRightTab(want, tried, love);
                }
            }
        }
    }

    /* Great Shot - Great Find */

    void onGreatShotFind(Review review, FeedView feedView, boolean gs) {
        // The button to update is picked by gs: true means great shot, false means great find.
        View v = null;

        if (gs)
            v = feedView.getGreatShotButton();
        else
            v = feedView.getGreatFindButton();

        GreatShotFindMemento memento = (gs)?
            GreatShotFindMemento.GREATSHOT(review, feedView) :
            GreatShotFindMemento.GREATFIND(review, feedView)
        ;

        // A tap while the same request is still pending only keeps the button disabled. Otherwise
        // the memento is tracked and the request carries it as user data, like want, tried and
        // loved.
        if (requestTracker.contains(memento)) {
            // disable only
            v.setEnabled(false);
        } else {
            requestTracker.add(memento);
            AsyncHttpRequest r = Renbezo.reviewGreatShotFind(review.reviewID, 
                                                            gs, 
                                                            wantTryLoveResponseHandler);
            r.setUserData(memento);
            setActionBarProgress(true);
            // The button is checked with the opposite of the current flag. Example: greatShot
            // false gives add true, so the button shows checked until the response arrives, and it
            // stays disabled until then.
            final boolean add = gs? !review.greatShot : !review.greatFind;
            if (v instanceof CheckedTextView)
                ((CheckedTextView)v).setChecked(add);
            v.setEnabled(false); // disable button 'till response
        }
    }

    /* / Great Shot - Great Find */

    /* Other Actions */

    protected void showDetailActivity(Object dataObject, CardView cardView) {
        // A sighting or review is passed as an extra. Any other object returns without launching
        // anything.
        Intent intent = new Intent(this, DetailActivity.class);

        if (dataObject instanceof Sighting) {
            Sighting s = (Sighting)dataObject;
            if (s.currentReview != null)
                s.currentReview.dirty = false;
            intent.putExtra("sighting", s);
        } else if (dataObject instanceof Review) {
            Review r = (Review)dataObject;
            r.dirty = false;
            intent.putExtra("review", r);
        } else {
            // don't know what to do
            return;
        }

        // pass along the cached photo for the detail screen
        if (cardView != null) {
            // The card's current bitmap is placed in the application cache, and the extra tells
            // the detail screen it was cached.
            Macros.FS_APPLICATION().cacheObject(cardView.getPhotoBitmap(), 10000L); // 10 second shelf-life
            intent.putExtra("photo_cached", true);
        }

        // Registered before the launch so that login and action broadcasts sent while the detail
        // screen is in front reach this feed. onResume unregisters it.
        registerReceiver(broadcastReceiver, broadcastFilter);
        registeredForBroadcast = true;
        startActivity(intent);
        METRICS(Metrics.Explore.discovered, Metrics.Explore.tapped_sighting, dataObject);
    }

    void showPlaceActivity(Place place, Object dataObj) {
        // SINGLE_TOP reuses an existing PlaceActivity at the top of the stack instead of stacking
        // a second one.
        if (!isFinishing() && place != null) {
            Intent intent = new Intent(this, PlaceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("place", place);
            registerReceiver(broadcastReceiver, broadcastFilter);
            registeredForBroadcast = true;
            startActivity(intent);
            METRICS(Metrics.Explore.discovered, Metrics.Explore.tapped_place, dataObj);
        }
    }

    void doSearch(String itemOrPlaceName) {
        // The soft keyboard is hidden before the search screen opens.
        hideKeyboard();
        HomeActivity.doSearch(this, itemOrPlaceName);
    }

    public void hideKeyboard() {
        // The token comes from the focused view, or from the window's decor view when nothing has
        // focus.
        View v = getCurrentFocus();
        if (v == null) 
            v = getWindow().getDecorView();
        if (v != null) {
            InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public boolean shouldAllowShowProfile(int userId) {
        // An id of -1 means the object had no usable id, and showProfile refuses to open a profile
        // for it.
        return userId != -1;
    }

    @Override
    public boolean cardsShowInfoBox() {
        return true;
    }

    @Override 
    public Date reviewDisplayDate(Review r) {
        // Cards show the time the review was taken, and a null review gives a null date.
        return (r == null)? null : r.takenAt; 
    }

    boolean showProfile(Object personOrUser) {

        // Returns false, and opens nothing, for null, for types other than User, Person and
        // Integer, for id -1, or when the host refuses the id. A Person is also passed whole so
        // the profile screen can use it.
        if (personOrUser == null)
            return false;

        int id = -1;
        if (personOrUser instanceof User)
            id = ((User)personOrUser).uid;
        else if (personOrUser instanceof Person)
            id = ((Person)personOrUser).uid;
        else if (personOrUser instanceof Integer)
            id = (Integer)personOrUser;

        if (id == -1)
            return false;

        if (!shouldAllowShowProfile(id))
            return false;

        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("person-id", id);
        if (personOrUser instanceof Person)
            intent.putExtra("person", (Person)personOrUser);

        // Registered before the launch, like the detail and place screens, so broadcasts reach
        // this feed while the profile is in front.
        registerReceiver(broadcastReceiver, broadcastFilter);
        registeredForBroadcast = true;
        startActivity(intent);
        
        return true;
    }

    /* functions for adding comments */

    void showCommentDialog(Review review) {
        // The dialog is built once, on first use, and reused. The review is kept as the EditText's
        // tag, so Save always posts to the review the dialog was last opened for.
        if (authenticated()) {
            if (addCommentDialog == null) {
                final Dialog _d = DialogUtilities.newCustomDialog(FeedActivity.this, R.layout.add_comment_dialog);
                DialogUtilities.setLayoutParams(_d, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                ((Button)_d.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        _d.cancel();
                    }
                });
                ((Button)_d.findViewById(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Save reads the review from the tag, posts the text and dismisses the
                        // dialog. The text is only cleared later by CLEAR_COMMENT_DIALOG, once the
                        // posted comment has been attached to its review.
                        EditText comment = (EditText)_d.findViewById(R.id.new_comment);
                        Object o = comment.getTag();

                        if (o != null && o instanceof Review)
                            sendComment(((Review)o).reviewID, comment.getText().toString());

                        _d.dismiss();
                    }
                });
                _d.setCanceledOnTouchOutside(true);
                addCommentDialog = _d;
            }
            // remember which review the comment is for
            View editText = addCommentDialog.findViewById(R.id.new_comment);
            editText.setTag(review);
            addCommentDialog.show();
            showKeyboard(addCommentDialog, editText);
        }
    }

    void showMoreActionsDialog(Review review) {
        // Skipped while paused or finishing, since a dialog fragment cannot be shown after the
        // state has been saved. The fragment is created once with the first review and then given
        // the current review before each show.
        if (!paused && !isFinishing() && handler != null) {
            if (shareDialog == null) {
                shareDialog = new ShareFlagDialogFragment(review);
            }
            if (shareDialog != null) {
                shareDialog.setDataObject(review);
                shareDialog.show(getSupportFragmentManager(), "dialog");
            }
            Flurry.LOG("Feed-Show-ShareFlag-Dialog");
        }
    }

    void showNotification(Notification notification) {
        if (notification != null) {

            String url = null;
            User me = User.currentUser();

            // For the current user's own notification, the entry URL wins over the content URL
            // when it is present. Other notifications always use the content URL.
            if (me != null && notification.personId == me.uid) {
                // this notification is associated with the current user.

                if (notification.entryUrl != null)
                    url = notification.entryUrl;
                else 
                    url = notification.contentUrl;

            } else {
                url = notification.contentUrl;
            }

            // An empty or null URL opens nothing. A failure to start the web view is shown as a
            // generic error instead of crashing.
            if (!TextUtils.isEmpty(url)) {

                // open the url in a web view
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", url);

                try {
                    startActivity(intent);
                } catch(Exception e) {
                    showErrorDialog(R.string.generic_error, 0, e.getLocalizedMessage());
                }
            }
        }
    }

    void sendComment(int reviewId, String commentText) {
        // The review id rides along as user data so saveCommentResponseHandler can tag the
        // returned comment. Progress is only shown when a request was actually created.
        AsyncHttpRequest r = Renbezo.saveReviewComment(reviewId, 
                                                     commentText, 
                                                     saveCommentResponseHandler);        
        if (r != null) {
            r.setUserData(reviewId);
            setActionBarProgress(true);
        }
    }

    

    /**
     * Model callback with a parsed batch. It mirrors FeedResponseHandler.onFinish: the loading
     * state is cleared, the empty message is posted before the data, and on the first batch an
     * idle pass and an image update are scheduled.
     */
    @Override public void FSResponse(List<FSObject> response) {
        if (!isFinishing()) {
            if (loadingData)
                handler.sendEmptyMessage(HIDE_LOADING_VIEW);
            loadingData = false;

            // A null response changes nothing apart from clearing the loading state.
            if (response != null) {
                handler.sendEmptyMessage(shouldShowEmpty(response) ? SHOW_EMPTY_MSG : HIDE_EMPTY_MSG);
                handler.sendMessage(handler.obtainMessage(ADD_AND_REFRESH_DATA, response));

                if (firstRefresh) {
                    postScrollIdle();
                    firstRefresh = false;
                    postUpdateImages();
                }
            }
        }
    }

    @Override public void finishedAction(JSONObject responseData) throws JSONException {
        if (!isFinishing()) {
            if (responseData != null) {
                // The action string selects the case. "unauthorized" starts login with the
                // receiver registered, "total" sets the page count, and "comment-added" attaches
                // the comment the same way as COMMENT_ADDED, but parses it from this JSON. Any
                // other action is ignored.
                final String action = responseData.optString("action", null);
                if (action == null) {
                    Log.d(TAG, ">>> NULL action returned");
                } else if (action.equals("unauthorized")) {
                    registerReceiver(broadcastReceiver, broadcastFilter);
                    registeredForBroadcast = true;
                    HomeActivity.showAuthentication(this);
                } else if (action.equals("total")) {
                    // Example: total 1 with currentPage 1 makes hasMorePages() false, so the
                    // loading footer is hidden at once.
                    totalPages = responseData.getInt("total");
                    if (!hasMorePages())
                        handler.sendEmptyMessage(HIDE_LOADING_VIEW);
                } else if (action.equals("comment-added")) {
                    int reviewID = responseData.getInt("review");
                    JSONObject comment = responseData.getJSONObject("review-comment");
    
                    int index = findElementWithReviewId(reviewID, data);
                    if (index != -1) {
                        Object o = data.get(index);
                        Review r;
                        if (o instanceof Sighting)
                            r = ((Sighting)o).currentReview;
                        else
                            r = (Review)o;
                        
                        if (r != null) {
                            r.addComment(new ReviewComment(comment));
                            handler.sendEmptyMessage(CLEAR_COMMENT_DIALOG);
                        }
                    }
                    handler.sendEmptyMessage(REFRESH_DATA);
                    METRICS(Metrics.Feed.interacted_with_person, Metrics.Feed.comment);
                }
            }
        }
    }

    @Override public void displayErrors(JSONObject errors) throws JSONException {
        if (!isFinishing()) {
            // The loading footer is hidden first, so the error does not appear over a spinning
            // footer.
            handler.sendEmptyMessage(HIDE_LOADING_VIEW);
    
            StringBuilder errorMessage = null;
            if (errors != null) {
                errorMessage = new StringBuilder();
                String err;
                // Every non-empty key's value is added on its own line. Example: {"name":"blank"}
                // gives "blank\n".
                Iterator<?> i = errors.keys();
    
                while(i.hasNext()) {
                    err = (String)i.next();
                    if (!TextUtils.isEmpty(err)) {
                        errorMessage.append(errors.get(err)).append('\n');
                    }
                }
            }
    
            // errorMessage stays null when errors is null, and TextUtils.isEmpty accepts null, so
            // both a missing and an empty error object fall back to the please-try-again text.
            final String error = !TextUtils.isEmpty(errorMessage)?
                errorMessage.toString() : getString(R.string.please_try_again);
    
            handler.sendMessage(handler.obtainMessage(SHOW_ERROR, error));
    
            new Throwable().printStackTrace();
        }
    }

    @Override public void displaySuccess(JSONObject responseData) throws JSONException {
        // do nothing
    }
    
    @Override public void doSearchWithName(String name) {
        // do nothing - not relevant
    }

    // positive button of a dialog: reload the data
    @Override public void onClick(DialogInterface dialog, int whichButton) {
        // Only the positive button retries, and only while a person is loaded, matching
        // RETRY_LOAD.
        if (whichButton == DialogInterface.BUTTON_POSITIVE && !isFinishing() && person != null)
            refresh();
    }
    

    /**
     * Callbacks for ShareFlagDialogFragment.OnDeleteListener
     */

    @Override public void onDeleteReviewStarted(Review r) {
        if (!isFinishing()) {
            // The progress dialog uses the "progress-dialog" tag that hideProgress looks up to
            // remove it.
            ProgressDialogFragment progDialog = ProgressDialogFragment.newInstance(R.string.delete_review_progress_message);
            progDialog.show(getSupportFragmentManager(),"progress-dialog");
            setActionBarProgress(true);
        }
    }

    @Override public void onDeleteReviewCompleted(Review r) {
        // Nothing happens while paused, and that includes leaving the progress dialog up. The
        // review is removed from `data` by equals, and the list is redrawn only when something was
        // actually removed.
        if (!isFinishing() && !paused) {
            if (data != null ? data.remove(r) : false)
                if (adapter != null) 
                    adapter.notifyDataSetChanged();

            hideProgress();
        }
    }

    @Override public void onDeleteReviewFailed(Review r) {
        // Removes the progress dialog and stops the spinner, and the list keeps the review.
        hideProgress();
    }

    protected void hideProgress() {
        // The progress fragment is found by tag and removed in its own transaction. The action bar
        // spinner stops even when no dialog is found.
        if (!isFinishing()) {
            FragmentManager fmgr = getSupportFragmentManager();
            if (fmgr != null) {
                Fragment frag = fmgr.findFragmentByTag("progress-dialog");
                if (frag != null) {
                    FragmentTransaction ft = fmgr.beginTransaction();
                    ft.remove(frag);
                    ft.commit();
                }
            }
            
            setActionBarProgress(false);
        }
    }

    /* Listeners */

    void showKeyboard(final Dialog dialog, View view) {
        // Only installs a focus listener. The keyboard is forced visible for the dialog's window
        // when the view gains focus, not when this method runs.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    );
                }
            }
        });
    }

    /* Receivers */

    // listener for the authentication and object-actioned broadcasts
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A login marks the feed for reload, which onResume carries out.
            if (action.equals("com.renbezo.auth.login")) {
                FeedActivity.this.forceReload = true;
            } else if (action.equals(OBJECT_ACTIONED)) {
                // Broadcasts that carry this class's own token are skipped, because this screen
                // already updated its rows when it sent them.
                if (!getOriginator().equals(intent.getStringExtra(ORIGINATOR))) {
                    // find the matching object id and apply the action
                    int reviewId        = intent.getIntExtra(ACTION_REVIEW_ID, -1);
                    int sightingId      = intent.getIntExtra(ACTION_SIGHTING_ID, -1);
                    final String kind   = intent.getStringExtra(ACTION_KIND);
                    boolean value       = intent.getBooleanExtra(ACTION_VALUE, false);

                    // A broadcast without kind or value cannot be applied to one row, so the whole
                    // feed reloads on resume instead.
                    if (kind == null || !intent.hasExtra(ACTION_VALUE)) {
                        // the event came without the extra properties - full refresh time
                        FeedActivity.this.forceReload = true;
                    } else {

                        int objectIndex = -1;
                        // Broadcasts from onPostActionSent carry no review id, so reviewId is -1
                        // for them and the row is found by sighting id. A row that is not in this
                        // feed is left alone.
                        if (reviewId > -1) {
                            objectIndex = findElementWithReviewId(reviewId, FeedActivity.this.data);
                        } else if (sightingId > -1) {
                            objectIndex = findElementWithSightingId(sightingId, FeedActivity.this.data);
                        }

                        if (objectIndex > -1) {
                            applyObjectAction(objectIndex, kind, value);
                        }
                    }
                }
            }
        }
    };

    /**
     * Apply an action received from another screen to the object at the given index
     * and refresh the list.
     */
    void applyObjectAction(int objectIndex, final String kind, boolean value) {

        // Action.valueOf requires kind to match an Action constant name exactly. For a sighting,
        // the action is applied both to the sighting and to its current review, so that either one
        // shows the change.
        if (objectIndex > -1) {

            Object o = data.get(objectIndex);
            Review r = null;

            if (o instanceof Review) {
                r = (Review)o;
                r.applyAction(Action.valueOf(kind), value);
            } else if (o instanceof Sighting) {
                Sighting s = (Sighting)o;
                r = s.currentReview;
                s.applyAction(Action.valueOf(kind), value);
                if (r != null)
                    r.applyAction(Action.valueOf(kind), value);
            }

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Find the index of the element with the given review ID, or -1
     */
    static final int findElementWithReviewId(int reviewId, List<Object> data) {
        // Linear scan that returns the first row whose review id matches. A sighting matches
        // through its current review. Returns -1 when nothing matches, and data must not be null.
        int len = data.size();
        Review r;
        for(int i=0; i<len; i++) {
            Object o = data.get(i);
            if (o instanceof Review) {
                if (((Review)o).reviewID == reviewId)
                    return i;
            } else if (o instanceof Sighting) {
                r = ((Sighting)o).currentReview;
                if (r != null && r.reviewID == reviewId)
                    return i;
            } 
        }
        return -1;
    }
    static final int findElementWithSightingId(int sightingId, List<Object> data) {
        // Reviews match on their sightingID and sightings on their own id. Returns the first match
        // or -1.
        int len = data.size();
        for(int i=0; i<len; i++) {
            final Object o = data.get(i);
            if (o instanceof Review) {
                if (((Review)o).sightingID == sightingId)
                    return i;
            } else if (o instanceof Sighting) {
                if (((Sighting)o).id == sightingId)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Schedules an image refresh 200 ms later when a row view is added while the user is dragging.
     * postUpdateImages drops the pending message first, so a burst of rows leads to one refresh
     * after the last row.
     */
    class ItemTracker implements FeedAdapter.OnItemAddedListener {
        @Override public void onItemViewAdded(View parent, View child) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                postUpdateImages(LOAD_IMAGES_DELAY);
        }
    }

    /**
     * Do things when the list becomes idle: download missing images and show the loaded ones
     */
    public void doIdle() {
        // Requests every photo and avatar that visible cards with data have not cached yet. Each
        // finished download runs updateImages through downloadHandler, and updateImages is called
        // at the end for images that were already available.
        final AsyncHttpClient http = downloadClient;
        final ListView list = listView;
        final int count = list.getChildCount();
        View v;
        FeedView feedView;
        String photoUrl, userAvatarUrl;
        boolean needsUpdate = false;

        for (int i=0; i<count; i++) {
            v = list.getChildAt(i);
            if (v != null && v instanceof FeedView) {
                feedView = (FeedView)v;
                if (feedView.getData() != null) {
                    if (!feedView.hasPhotoCached()) {
                        photoUrl = feedView.getPhotoUrl();
                        if (photoUrl != null)
                            http.get(ViewUtilities.IMAGE_DOWNLOAD_TAG, photoUrl, downloadHandler)
                                .execute();
                    }

                    if (!feedView.hasUserAvatarCached()) {
                        userAvatarUrl = feedView.getUserAvatarUrl();
                        if (userAvatarUrl != null)
                            http.get(ViewUtilities.IMAGE_DOWNLOAD_TAG, userAvatarUrl, downloadHandler)
                                .execute();
                    }
                }
            }
        }

        if (!needsUpdate)
            updateImages();
    }

    /**
     * Do things when scrolling settles down
     */
    void postUpdateImages() {
        // A delay of 0 makes the update message go out at once.
        postUpdateImages(0);
    }

    /**
     * Do things when scrolling settles down
     */
    void postUpdateImages(long delay) {
        // Removing the pending message first keeps at most one image update queued, with the
        // newest delay.
        scrollHandler.removeMessages(ScrollController.ON_LOAD_IMAGES);
        if (delay <= 0)
            scrollHandler.sendEmptyMessage(ScrollController.ON_LOAD_IMAGES);
        else
            scrollHandler.sendEmptyMessageDelayed(ScrollController.ON_LOAD_IMAGES, delay);
    }

    /**
     * Do things when list has idled (fling or touch)
     */
    protected void postScrollIdle() {
        // Each call restarts the 550 ms idle timer, so repeated calls lead to one idle pass.
        scrollHandler.removeMessages(ScrollController.ON_IDLE);
        scrollHandler.sendEmptyMessageDelayed(ScrollController.ON_IDLE, SCROLL_IDLE_DELAY);
    }

    private void updateImages() {
        if (!isFinishing() && listView != null) {
            // Good to clear this since we are now going to update the images.
            if (scrollController != null)
                scrollController.clearPendingLoadImages();

            final ListView list = listView;
            int count = list.getChildCount();
            View view;
            FeedView feedView;
            
            for(int i=0; i<count; i++) {
                view = list.getChildAt(i);
                if (view instanceof FeedView) {
                    feedView = (FeedView)view;
                    // Each visible card that still shows a placeholder switches to its photo or
                    // avatar. The list is then invalidated to redraw.
                    if (feedView.isShowingPlaceholder()) {
                        feedView.transitionToPhoto();
                    }

                    if (feedView.isShowingAvatarPlaceholder())
                        feedView.transitionToAvatar();
                }
            }

            list.invalidate();
        }
    }
    
    /* Download Http Response Handler */

    DownloadHttpResponseHandler downloadHandler = new DownloadHttpResponseHandler() {
        @Override public void onFinish(AsyncHttpResponse response) {
            // Every finished download reruns updateImages over all visible rows, not only the one
            // whose image arrived.
            updateImages();
        }

        @Override public void onFailure(AsyncHttpResponse response) {
            // Interrupted transfers are not logged, and any other failure is logged with the
            // response.
            if (!(response.exception instanceof InterruptedIOException))
                Log.e(TAG, "downloadHandler.onFailure(" + response + ")");
        }
    };

    
    /* response handlers for the JSON calls */

    class ReviewFeedHandler extends FeedResponseHandler<Review> {
        @Override
        protected List<Review> parseList(JSONArray jsonObjs) {
            // build the data for display
            List<Review> list = null;

            if (jsonObjs != null) {
                list = new LinkedList<Review>();
                int len = jsonObjs.length();
                JSONObject obj;

                for(int i=0; i<len; i++) {
                    obj = jsonObjs.optJSONObject(i);
                    if (obj != null)
                        list.add(new FeedReview(obj));
                }
            }

            return list;
        }

        @Override
        protected void parseTopReview(JSONObject jsonReview, List<Review> reviews) {
            if (jsonReview != null) {
                FeedReview r = new FeedReview(jsonReview);
                r.isTopReview = true;
                if (reviews != null)
                    reviews.add(0, r);
            }
        }
    }

    class SightingFeedHandler extends FeedResponseHandler<Sighting> {
        @Override
        protected List<Sighting> parseList(JSONArray jsonObjs) {
            // build the data for display
            List<Sighting> list = null;

            if (jsonObjs != null) {
                list = new LinkedList<Sighting>();
                int len = jsonObjs.length();
                JSONObject obj;
                Sighting s;

                for(int i=0; i<len; i++) {
                    obj = jsonObjs.optJSONObject(i);
                    if (obj != null) {
                        s = new Sighting(obj);
                        s.actor = person;
                        list.add(s);
                    }
                }
            }

            return list;
        }
    }

    /**
     * Base for the page handlers. onFinish checks the status, updates paging, parses whichever
     * list key is present and posts it to `handler`, and subclasses supply the parsing.
     */
    abstract class FeedResponseHandler<T> extends JsonHttpResponseHandler {
        /**
         * Create the Listing of T items from the JSONArray of review/sighting data.
         * @param obj the JSONArray to parse
         * @return the parsed feed listing
         */
        abstract List<T> parseList(JSONArray obj);

        @Override public void onFinish(JSONObject response) {
            if (!isFinishing()) {
                // Loading state is cleared before any check, so even a null or failed response
                // lets ON_NEXT_PAGE try again.
                if (loadingData)
                    handler.sendEmptyMessage(HIDE_LOADING_VIEW);
                loadingData = false;
    
                if (response == null)
                    return;
    
                // A non-200 status shows the offline error and stops, leaving totalPages
                // unchanged.
                if (Renbezo.getStatusCode(response) != 200) {
                    showErrorDialog(R.string.generic_error, R.string.fs_offline, null);
                    setActionBarProgress(false);
                    return;
                }

                // When the server reports no page count but gives a next-page link, one more page
                // is assumed. Example: currentPage 2 with a link gives totalPages 3, so
                // hasMorePages() is true.
                totalPages = Renbezo.getTotalPages(response);
                if (totalPages == 0) {
                    // check for a next page link to see if we might have more pages
                    final String nextPageLink = Renbezo.nextPageLink(response);
                    if (nextPageLink != null)
                        // Expect more pages if there is a next page link.
                        totalPages = currentPage + 1;
                }
    
                if (!hasMorePages())
                    handler.sendEmptyMessage(HIDE_LOADING_VIEW);
    
                JSONObject _data    = response.optJSONObject("data");
                List<T> list        = null;
                if (_data != null) {
                    // Keys are checked in the order reviews, sightings, events. Only the reviews
                    // case adds a top review, and a response with none of the keys leaves list
                    // null.
                    if (_data.has("reviews")) {
                        list = parseList(_data.optJSONArray("reviews"));
                        // add the top review, if any
                        parseTopReview(_data.optJSONObject("top_review"), list);
                    } else if (_data.has("sightings")) {
                        list = parseList(_data.optJSONArray("sightings"));
                    } else if (_data.has("events")) {
                        list = parseList(_data.optJSONArray("events"));
                    }
                }
                
                // The empty message state is posted before the data, so both change in order on
                // `handler`.
                handler.sendEmptyMessage(shouldShowEmpty(list) ? SHOW_EMPTY_MSG : HIDE_EMPTY_MSG);
                handler.sendMessage(handler.obtainMessage(ADD_AND_REFRESH_DATA, list));

                setActionBarProgress(false);
                postScrollIdle();
                firstRefresh = false;
                postUpdateImages();

                // Paging is logged only for pages after the first.
                if (currentPage > 1)
                    METRICS(Metrics.Explore.explored, Metrics.Explore.paged);
            }

        }

        @Override public void onFailure(AsyncHttpResponse response) {
            Log.e(TAG, "onFailure: " + response);
            // A transport failure offers a retry dialog instead of the error text.
            showTryAgainDialog();
            setActionBarProgress(false);
        }

        protected void parseTopReview(JSONObject jsonReview, List<T> reviews) {
            // do nothing
        }
    }

    /**
     * Response handler for <tt>AsyncHttpRequest</tt>s 
     * specific to sending/receiving want/tried/loved and great shot/find operations.  
     */
    final JsonHttpResponseHandler wantTryLoveResponseHandler = new JsonHttpResponseHandler() {
        // Any 2xx status counts as success, and anything else also goes to handleError. The
        // response body is cleared before the memento is applied, and the spinner stops when the
        // screen is still alive.
        @Override public void onFinish(AsyncHttpResponse response) {
            if (!isFinishing()) {
                int status = Renbezo.getStatusCode(response);

                final boolean OK = (status >= 200 && status <= 299);
                if (!OK)
                    FeedActivity.this.handleError(response);

                response.data = null; // release
                applyMemento(response, OK);

                setActionBarProgress(false);
            }
        }

        @Override public void onFailure(AsyncHttpResponse response) {
            Log.d(TAG, "onFailure: " + response);
            // A failed request always restores the previous state, unless the screen is finishing.
            // The spinner stops either way.
            super.onFailure(response);
            FeedActivity.this.handleError(response);
            if (!isFinishing())
                applyMemento(response, false);
            setActionBarProgress(false);
        }

        void applyMemento(AsyncHttpResponse response, final boolean OK) {
            // The memento leaves the tracker whatever the outcome, so the same action can be sent
            // again. Success toggles the stored state and failure restores it.
            if (response.request != null) {
                Object userData = response.request.getUserData();
                if (userData != null && userData instanceof ReviewMemento) {
                    ReviewMemento memento = (ReviewMemento)userData;
                    requestTracker.remove(memento);
                    if (OK)
                        memento.toggle();
                    else
                        memento.restore();

                    View phantomView   = memento.getView();
                    Review thisReview  = memento.getData();
                    // The card may have been recycled for another row while the request ran. It is
                    // updated only if its tag is still this review, or a sighting whose current
                    // review is this review.
                    Object tagObj      = phantomView != null? phantomView.getTag() : null;
                    boolean matches    =
                         (thisReview == tagObj)
                         ||
                         ((tagObj instanceof Sighting) && (((Sighting)tagObj).currentReview == thisReview))
                         ;

                    // 
                    // provide the results to the appropriate UI element
                    //

                    if (memento instanceof WantTryLoveMemento) {
                        if (matches && (phantomView instanceof FeedView)) {
                            // The card's phantoms are cleared and the real state is copied to the
                            // other visible cards with the same review.
                            setWantTryLovedButton(thisReview, (FeedView)phantomView);
                            configureRightTabs(thisReview, (FeedView)phantomView, false);
                        }

                        // Only successful changes are broadcast to other screens and logged.
                        if (OK)
                            onPostActionSent(thisReview, memento.getKind().toString(), memento.getFlag());

                        if (OK)
                            METRICS(Metrics.Explore.interacted_with_food, (WantTryLoveMemento)memento);

                    } else if (memento instanceof GreatShotFindMemento) {

                        // update data itself
                        if (thisReview instanceof FeedReview) {
                            FeedReview feedReview = (FeedReview)thisReview;
                            // The review's flags now hold the final state, so the current user is
                            // added to, or removed from, the great shot or great find list to
                            // match.
                            User user = User.currentUser();
                            if (memento.getKind() == Action.GREATSHOT) {
    
                                if (feedReview.greatShot)
                                    feedReview.addGreatShot(user.name, user.uid);
                                else
                                    feedReview.removeGreatShot(user.uid);
    
                            } else if (memento.getKind() == Action.GREATFIND) {
    
                                if (feedReview.greatFind)
                                    feedReview.addGreatFind(user.name, user.uid);
                                else
                                    feedReview.removeGreatFind(user.uid);
                            }
                        }

                        // The card redraws its comments section to show the updated great shot or
                        // great find list.
                        if (matches && (phantomView instanceof FeedView)) {
                            ((FeedView)phantomView).refreshComments();
                        }
                        
                        // Logged only when the success left the flag set, so removals are not
                        // logged.
                        if (OK && memento.getFlag())
                            METRICS(Metrics.Feed.interacted_with_person, (GreatShotFindMemento)memento);
                    }
                }
            }
        }
    };
    
    final JsonHttpResponseHandler saveCommentResponseHandler = new JsonHttpResponseHandler() {
        @Override public void onFinish(JSONObject json, AsyncHttpResponse response) {
            
            // The spinner stops before any parsing, whatever the outcome.
            setActionBarProgress(false);

            int status = Renbezo.getStatusCode(response);
            final boolean OK = (status >= 200 && status <= 299);
            // The comment is read from data.comment and gets its review id from the request's user
            // data. It is then posted as COMMENT_ADDED so the list changes on `handler`. A missing
            // body or comment, or a non-2xx status, adds nothing.
            if (OK && json != null) { 
                JSONObject _data = json.optJSONObject("data");
                if (_data != null) {
                    JSONObject _comment = _data.optJSONObject("comment");
                    ReviewComment comment = (_comment != null) 
                                          ? new ReviewComment(_comment)
                                          : null
                                          ;
                    if (response != null && response.request != null) {
                        Object userData = response.request.getUserData();
                        if (userData instanceof Integer && comment != null && !isFinishing()) {
                            comment.reviewID = (Integer)userData;
                            handler.sendMessage(handler.obtainMessage(COMMENT_ADDED, comment));
                        }
                    }
                }
            }
        }

        @Override public void onFailure(AsyncHttpResponse response) {
            // Logs the response body when there is one, then reports the error and stops the
            // spinner.
            Log.d(TAG, "saveCommentResponseHandler.onFailure " + (response != null? response.data : ""));
            super.onFailure(response);
            FeedActivity.this.handleError(response);
            setActionBarProgress(false);
        }
    };

    /* Tracking */

    void METRICS(Enum action, Enum subaction, Object... values) {
        // An empty varargs array is passed as null. Overloads are picked by static type, so calls
        // that pass a plain Object, such as showDetailActivity, land here and log without
        // currentPage.
        String subscreen = getMetricsSubscreen();
        Metrics.log("feed",
                    subscreen, 
                    action != null ? action.name() : null,
                    subaction != null ? subaction.name() : null,
                    values != null && values.length > 0 ? values : null);
    }

    void METRICS(Metrics.Explore action, Metrics.Explore subaction, Sighting s) {
        String subscreen = getMetricsSubscreen();
        // Sighting form: logs the sighting together with the page currently loaded.
        Metrics.log("feed",
                    subscreen, 
                    action,
                    subaction,
                    s, currentPage);
    }

    void METRICS(Metrics.Explore action, Metrics.Explore subaction, Review r) {
        String subscreen = getMetricsSubscreen();
        // Review form: logs the review together with the page currently loaded.
        Metrics.log("feed",
                    subscreen, 
                    action,
                    subaction,
                    r, currentPage);
    }

    void METRICS(Metrics.Explore action, WantTryLoveMemento memento) {
        Metrics.Explore subaction = null;
        // The flag after the response picks the subaction. Example: WANT with flag true logs
        // wanted, and with flag false logs unwanted.
        switch(memento.getKind()) {
            case WANT:
                subaction = !memento.getFlag()? Metrics.Explore.unwanted : Metrics.Explore.wanted;
                break;
            case TRIED:
                subaction = !memento.getFlag()? Metrics.Explore.untried : Metrics.Explore.tried;
                break;
            case LOVED:
                subaction = !memento.getFlag()? Metrics.Explore.unloved : Metrics.Explore.loved;
                break;
        }

        Review r = memento.getData();
        String subscreen = getMetricsSubscreen();
        Metrics.log("feed",
                    subscreen, 
                    action,
                    subaction,
                    r, currentPage);
    }

    void METRICS(Metrics.Feed action, GreatShotFindMemento memento) {
        // GREATSHOT logs great_shot, and any other kind logs great_find.
        Metrics.Feed subaction = memento.getKind() == Action.GREATSHOT? Metrics.Feed.great_shot : Metrics.Feed.great_find;
        Review r = memento.getData();
        String subscreen = getMetricsSubscreen();
        Metrics.log("feed",
                    subscreen, 
                    action,
                    subaction,
                    r, currentPage);
    }

    /* / Tracking */
    
    abstract public String getMetricsSubscreen();
}
