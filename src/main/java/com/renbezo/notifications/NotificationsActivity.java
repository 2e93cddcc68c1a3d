/*
 * Shows the signed-in user's notifications as a paged list with images that load lazily. onResume
 * starts loading from page one whenever the current user changes. loadNextPage sends a request
 * whose JSON reply goes to NotificationFeedHandler, which parses it and posts messages to
 * `handler`; those messages append rows and switch the footer between its loading, hidden and
 * empty states. `scrollHandler` takes codes from ScrollController and from this class, and uses
 * them to load the next page, refresh row images, or download missing images once scrolling stops.
 * Downloads share the "img-dwnld" tag and end in updateImages, which cross-fades cached bitmaps
 * into the visible rows.
 */
package com.renbezo.notifications;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.DashboardActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.WebViewActivity;
import com.renbezo.drawable.CrossFadeDrawable;
import com.renbezo.feed.ReviewFeedActivity;
import com.renbezo.model.FSObject;
import com.renbezo.model.Notification;
import com.renbezo.model.Person;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.DownloadHttpResponseHandler;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.util.ViewUtilities;
import com.renbezo.widget.ScrollController;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides being the screen, the activity is the adapter's button and row-added listener, the
 * callback behind `handler`, and a dialog listener whose positive button reloads the list.
 */
public class NotificationsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
    NotificationsAdapter.ButtonClickListener, NotificationsAdapter.OnItemAddedListener, Handler.Callback,
    DialogInterface.OnClickListener {

    static final String TAG = "Notifkshns";

    NotificationsAdapter adapter;

    /**
     * The adapter is built over this same list, so rows appended by addData appear after
     * notifyDataSetChanged.
     */
    LinkedList<Notification> data;

    ListView listView;

    Person person;

    /**
     * A single handler instance serves every page request.
     */
    NotificationFeedHandler streamHandler = new NotificationFeedHandler();

    AsyncHttpRequest apiRequest;

    AsyncHttpClient downloadClient;

    /**
     * Subtracted from list positions in onItemClick to get indexes into data.
     */
    int numHeaderViews;

    // Set to true when an item is clicked, so we don't allow rapid clicking.
    boolean ignoreTaps;

    ScrollController scrollController;

    View listHeader;

    View listFooter;

    /**
     * True from the moment loadNextPage sends a request until its reply is handled, so page
     * requests never overlap.
     */
    boolean loadingData;

    /**
     * Runs this activity's handleMessage on the looper of the thread that builds the activity.
     */
    Handler handler = new Handler(this);

    int scrollState = ListView.OnScrollListener.SCROLL_STATE_IDLE;

    static final int IMAGE_TRANSITION_DURATION = 175;

    /**
     * Milliseconds to wait after the last postScrollIdle before doIdle runs.
     */
    static final int SCROLL_IDLE_DELAY = 550;

    /**
     * Milliseconds that row-added refreshes wait, so a burst of new rows leads to one image
     * refresh.
     */
    static final int LOAD_IMAGES_DELAY = 200;

    /**
     * Message codes for `handler`, kept apart from the 819x codes used on scrollHandler.
     */
    static final int ADD_AND_REFRESH_DATA = 2;

    static final int SHOW_LOADING_VIEW = 3;

    static final int HIDE_LOADING_VIEW = 4;
    
    static final int SHOW_EMPTY_MSG = 18;

    static final int HIDE_EMPTY_MSG = 17;
    
    /**
     * Set by refresh and cleared by onPageLoaded.
     */
    boolean firstRefresh = true;

    /**
     * The last page requested, counted from one after the first increment; hasMorePages compares
     * it with totalPages.
     */
    int currentPage = 0;

    int totalPages = 0;

    /**
     * Built without a callback, so it uses the looper of the thread that builds the activity.
     */
    protected Handler scrollHandler = new Handler() {

        public void handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped.
            if (isFinishing())
                return;
            
            switch (msg.what) {
                // load the next page when scrolled to the end
                case ScrollController.ON_NEXT_PAGE:
                    // Removing queued copies first means several triggers cause at most one page
                    // load.
                    removeMessages(ScrollController.ON_NEXT_PAGE);
                    // The handler.hasMessages check keeps a new page from loading while the last
                    // page is still waiting to be appended.
                    if (!loadingData && !handler.hasMessages(ADD_AND_REFRESH_DATA) && hasMorePages()) {
                        showLoadingView();
                        loadNextPage();
                    }
                    break;

                // refresh the visible images
                case ScrollController.ON_LOAD_IMAGES:
                    updateImages();
                    break;

                // scrolling went idle: download missing images
                case ScrollController.ON_IDLE:
                    removeMessages(ScrollController.ON_IDLE);
                    // Nothing is downloaded while a fling is still moving the list.
                    if (!scrollController.isFlinging()) {
                        doIdle();
                    }
                    break;

                // This code is consumed and ignored on purpose, so it never reaches the default
                // branch.
                case ScrollController.ON_NOT_IDLE:
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Every image download shares this handler; on completion it rescans all visible rows, not
     * only the row that asked.
     */
    DownloadHttpResponseHandler downloadHandler = new DownloadHttpResponseHandler() {

        @Override
        public void onFinish(AsyncHttpResponse response) {
            updateImages();
        }

        @Override
        public void onFailure(AsyncHttpResponse response) {
            // Failures are only logged. The image stays uncached, so the next doIdle pass requests
            // it again.
            Log.e(TAG, "downloadHandler.onFailure(" + response + 
                ")");
        }
        
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        // Must exist before the adapter is built, because the adapter wraps this list.
        data = new LinkedList<Notification>();
        adapter = new NotificationsAdapter(this, 
                                           R.layout.notif_list_item,
                                           data);

        adapter.setButtonClickListener(this);
        adapter.setOnItemAddedListener(this);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setBackgroundResource(R.drawable.browse_bg);
        listView.setSelector(new ColorDrawable(0));
        
        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        if ((listHeader = getHeaderView()) != null) {
            listView.addHeaderView(listHeader);
        }
        
        if ((listFooter = getFooterView()) != null) {
            listView.addFooterView(listFooter);
        }

        listView.setAdapter(adapter);

        // Read after the header is attached, so the count includes it.
        numHeaderViews = listView.getHeaderViewsCount();

        listView.setOnItemClickListener(this);

        // One controller serves as the scroll listener, posts to scrollHandler, and is shared with
        // the adapter.
        scrollController = new ScrollController(listView, scrollHandler);
        listView.setOnScrollListener(scrollController);

        adapter.setScrollController(scrollController);

        downloadClient = com.renbezo.net.Renbezo.getClient();
    }

    protected void onResume() {
        super.onResume();

        // Lets taps through again when the user comes back from a screen an earlier tap opened.
        ignoreTaps = false;

        User currentUser = User.currentUser();
        if (currentUser != null) {
            // The list reloads only on first show or when the user's uid changes; the same user
            // returning keeps the loaded pages.
            if ((person == null) || 
                (currentUser.uid != person.uid)) {
                person = currentUser;
                data.clear();
                adapter.notifyDataSetChanged();
                currentPage = 0;
                totalPages = 0;
                loadNextPage();
            }

            // Reset notifications count
            currentUser.notificationsCount = 0;
            // The zero count is archived and made current so that later reads of the current user
            // see it.
            User.archiveUser(currentUser);
            User.setCurrentUser(currentUser);

        }

        // Clears every status-bar notification this app has posted.
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mgr.cancelAll();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Stops pending image downloads. Nulling `handler` makes later API replies skip their work
        // through the null check in onFinish.
        if (downloadClient!=null)
            downloadClient.cancelRequests(ViewUtilities.IMAGE_DOWNLOAD_TAG, true);
        downloadClient = null;
        person = null; 
        handler = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu theMenu) {
        getSupportMenuInflater().inflate(R.menu.notifications, theMenu);
        convertMenuWithSelectableState(theMenu);
        return super.onCreateOptionsMenu(theMenu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                Intent intent = new Intent(this, 
                                           DashboardActivity.class);
                // Goes back to an existing dashboard instance by clearing everything above it,
                // then closes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_settings:
                HomeActivity.showSettings(this);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    String getHeaderText() {
        return getString(R.string.recent_activity);
    }
    
    /**
     * A plain, non-interactive title row above the notifications.
     */
    View getHeaderView() {
        TextView tv = new TextView(this);
        tv.setTextAppearance(this, R.style.ProfileHeaderText);
        tv.setText(getHeaderText());
        tv.setClickable(false);
        int pad = getResources().getDimensionPixelOffset(R.dimen.profile_table_margin);
        tv.setPadding(pad, pad, pad, pad);
        tv.setFocusable(false);
        return tv;
    }

    /**
     * The footer holds a progress view and a message, and serves both as the loading indicator and
     * as the empty-list message.
     */
    View getFooterView() {
        View v = getLayoutInflater().inflate(R.layout.profile_list_footer,
                                             null);
        v.setClickable(false);
        v.setFocusable(false);
        return v;
    }

    /**
     * Needs a non-null person. The page number goes up before the request, so the first call asks
     * for page 1, going from 0 to 1.
     */
    void loadNextPage() {
        if (!loadingData) {
            loadingData = true;
            currentPage += 1;
            AsyncHttpRequest request = com.renbezo.net.Renbezo.personNotifications(person.uid,
                                                                                  currentPage,
                                                                                  streamHandler);
            apiRequest = request;
        }
    }

    /**
     * loadingData is forced to false so a new first-page request goes out even while an older
     * request is pending.
     */
    void refresh() {
        data.clear();
        adapter.notifyDataSetChanged();
        currentPage = 0;
        totalPages = 0;

        loadingData = false;
        loadNextPage();

        firstRefresh = true;
    }


    /**
     * Only Notification entries are appended and the rest are skipped. Returns whether any were
     * added, or false when data is null.
     */
    boolean addData(List<FSObject> newData) {
        boolean found = false;
        if (data == null) {
            return found;
        }

        for (FSObject o : newData) {
            if (o instanceof Notification) {
                Notification n = (Notification) o;
                data.add(n);
                found = true;
            }
        }

        return found;
    }

    /**
     * Scans the visible rows and requests the avatar and review images that have no cached bitmap.
     * A row counts as uncached even when its URL is empty. updateImages runs here only if every
     * image was already cached; otherwise the downloads trigger it when they finish.
     */
    public void doIdle() {
        AsyncHttpClient http = downloadClient;

        ListView list = this.listView;
        int count = list.getChildCount();

        boolean uncachedImages = false;

        for (int i = 0; i < count; i++) {
            View v = list.getChildAt(i);
            NotificationsAdapter.ViewHolder holder = (NotificationsAdapter.ViewHolder) v.getTag();
            if (v != null && holder != null && holder.data!=null && 
                    holder.data instanceof Notification) {

                Notification notif = (Notification) holder.data;
                if (notif != null && !notif.hasAvatarCached()) {
                    if (!TextUtils.isEmpty(notif.imageUrl)) {
                        http.get(ViewUtilities.IMAGE_DOWNLOAD_TAG, notif.imageUrl, downloadHandler).execute();
                    }
                    uncachedImages = true;
                }
                if (notif != null && !notif.hasReviewImageCached()) {
                    if (!TextUtils.isEmpty(notif.reviewUrl)) {
                        http.get(ViewUtilities.IMAGE_DOWNLOAD_TAG, notif.reviewUrl, downloadHandler).execute();
                    }
                    uncachedImages = true;
                }


            }
        }

        if (!uncachedImages) {
            updateImages();
        }
    }

    void showLoadingView() {
        if (listFooter!=null) 
            listFooter.setVisibility(View.VISIBLE);
    }

    void hideLoadingView() {
        if (listFooter!=null)
            listFooter.setVisibility(View.INVISIBLE);
    }

    /**
     * The empty state swaps the footer text, hides the spinner and shows the footer.
     */
    void showEmptyView() {
        if (listFooter!=null) {
            TextView tv = (TextView) listFooter.findViewById(android.R.id.message);
            tv.setText(R.string.activity_no_results);

            View progress = listFooter.findViewById(android.R.id.progress);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
            listFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts back the loading text and spinner but leaves the footer invisible until
     * showLoadingView.
     */
    void hideEmptyView() {
        if (listFooter!=null) {
            TextView tv = (TextView) listFooter.findViewById(android.R.id.message);
            tv.setText(R.string.profile_follow_list_loading);
            View progress = listFooter.findViewById(android.R.id.progress);
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
            listFooter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each new row view schedules an image refresh 200 ms later; earlier pending refreshes are
     * replaced, so only one runs.
     */
    public void onItemViewAdded(View parent, View child) {
        if (isFinishing() || scrollHandler==null) 
            return;

        postUpdateImages(LOAD_IMAGES_DELAY);
    }

    /**
     * Only the left icon opens the profile, and this path does not set ignoreTaps.
     */
    public void onButtonClicked(View button, Object data) {
        if (data != null && !ignoreTaps && 
                button.getId() == R.id.icon_left) {

            Notification notif = (Notification) data;
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("person-id", notif.personId);
            startActivity(intent);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        // With one header, position 1 maps to index 0, the header (position 0) maps to -1, and the
        // footer maps to data.size(); the range check rejects both.
        final int index = position - numHeaderViews;
        if (index < data.size() && index >= 0) {
            Notification notif = data.get(index);
            if (notif.reviewId > 0 || notif.personId > 0) {
                // ignoreTaps is set before the launch, so later taps do nothing until onResume
                // clears the flag.
                synchronized(listView) {
                    if (!ignoreTaps) {
                        ignoreTaps = true;
                        Intent intent = null;
                        
                        // entryUrl is preferred over contentUrl, and any URL wins over the review
                        // and profile targets.
                        final String url = (notif.entryUrl != null) ?
                                notif.entryUrl : notif.contentUrl;
                        if (!TextUtils.isEmpty(url)) {
                            intent = new Intent(this, WebViewActivity.class);
                            intent.putExtra("url", url);
                        } else if (notif.reviewId > 0) {
                            intent = new Intent(this, ReviewFeedActivity.class);
                            intent.putExtra("review-id", notif.reviewId);
                        } else if (notif.personId >= 0) {
                            intent = new Intent(this, ProfileActivity.class);
                            intent.putExtra("person-id", notif.personId);
                        }

                        if (intent != null) {
                            // A failed launch is only logged, and taps stay blocked until the next
                            // onResume.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e(TAG, e.getLocalizedMessage(), e);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Replacing the pending message means idle work runs 550 ms after the last call.
     */
    protected void postScrollIdle() {
        scrollHandler.removeMessages(ScrollController.ON_IDLE);
        scrollHandler.sendEmptyMessageDelayed(ScrollController.ON_IDLE, SCROLL_IDLE_DELAY);
    }
    
    void postUpdateImages() {
        postUpdateImages(0);
    }

    /**
     * A delay of zero or less still goes through the queue; it is never run synchronously.
     */
    void postUpdateImages(long loadImagesDelay) {
        scrollHandler.removeMessages(ScrollController.ON_LOAD_IMAGES);
        
        if (loadImagesDelay <= 0) {
            scrollHandler.sendEmptyMessage(ScrollController.ON_LOAD_IMAGES);
        } else {
            scrollHandler.sendEmptyMessageDelayed(ScrollController.ON_LOAD_IMAGES, loadImagesDelay);
        }
    }

    /**
     * Only rows whose queryAvatar or queryItem flag is still set are touched. When a cached bitmap
     * exists it fades in over 175 ms and the flag is cleared, so each image fades once. Rows whose
     * bitmap is still missing keep their flag for the next pass.
     */
    protected void updateImages() {
        if (isFinishing() || listView == null)
            return;

        if (scrollController!=null)
            scrollController.clearPendingLoadImages();

        ListView list = listView;
        int count = list.getChildCount();

        for (int i = 0; i < count; i++) {
            View v = list.getChildAt(i);
            NotificationsAdapter.ViewHolder holder = (NotificationsAdapter.ViewHolder) v.getTag();
            if (holder == null || holder.data==null || !(holder.data instanceof Notification)) {
                continue;
            }

            Notification notif = (Notification) holder.data;

            // holder is already known to be non-null here; this test only reads the flag.
            if (holder != null && holder.queryAvatar) {
                Bitmap pic;
                if ((pic = notif.getAvatarImage(null)) != null) {
                    CrossFadeDrawable d = holder.avatarTransition;
                    d.setEnd(pic);
                    holder.avatar.setImageDrawable(d);
                    d.startTransition(IMAGE_TRANSITION_DURATION);
                    holder.queryAvatar = false;
                }
            }

            if (holder != null && holder.queryItem) {
                Bitmap pic;
                if ((pic = notif.getReviewImage(null)) != null) {
                    CrossFadeDrawable d = holder.itemTransition;
                    d.setEnd(pic);
                    holder.itemImage.setImageDrawable(d);
                    d.startTransition(IMAGE_TRANSITION_DURATION);
                    holder.queryItem = false;
                }
            }
        }
    }

    /**
     * Always returns true, so every message counts as handled.
     */
    public boolean handleMessage(Message msg) {
        if (isFinishing()) 
            return true;

        switch (msg.what) {
            case ADD_AND_REFRESH_DATA:
                // A null obj means the reply had no notifications list; onFinish has already
                // cleared loadingData in that case.
                if (msg.obj != null && (msg.obj instanceof List<?>)) {
                    List<?> objs = (List<?>) msg.obj;
                    addData((List<FSObject>) objs);

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                    // Drops the message's reference to the parsed list.
                    msg.obj = null;

                    loadingData = false;
                }
                break;

            case SHOW_LOADING_VIEW:
                showLoadingView();
                break;
                
            case SHOW_EMPTY_MSG:
                showEmptyView();
                break;

            case HIDE_EMPTY_MSG:
                hideEmptyView();
                break;
                
            case HIDE_LOADING_VIEW:
                hideLoadingView();
                break;

        }

        return true;
    }

    /**
     * Shared handling for paged API replies; subclasses only supply parseList.
     */
    abstract class ApiObjectsResponseHandler<T> extends JsonHttpResponseHandler {

        public void onFinish(JSONObject response) {
            Log.d(TAG, "onFinish(JSONObject): " + (response != null ? response.optJSONObject("pagination") : "<null>"));
            
            // Skipped after finish() or after onDestroy has nulled handler.
            if (!isFinishing() && handler!=null) {
                // The loading view is hidden only if a request was in flight.
                if (loadingData)
                    handler.sendEmptyMessage(HIDE_LOADING_VIEW);
                
                loadingData = false;
                if (response != null) {
                    int status = com.renbezo.net.Renbezo.getStatusCode(response);
                    if (status != HttpStatus.SC_OK) {
                        showErrorDialog(R.string.generic_error,
                            R.string.fs_offline, null);
                        setActionBarProgress(Boolean.FALSE);
                    } else {
                        totalPages = com.renbezo.net.Renbezo.getTotalPages(response);

                        // With no page count, a next link allows one more page. For example,
                        // currentPage 2 and a next link give totalPages 3; with no link,
                        // totalPages stays 0 and paging stops.
                        if (totalPages == 0) {
                            String next = com.renbezo.net.Renbezo.nextPageLink(response);
                            if (next != null) {
                                totalPages = currentPage + 1;
                            }
                        }
                        
                        if (!hasMorePages()) {
                            handler.sendEmptyMessage(HIDE_LOADING_VIEW);
                        }

                        List<?> objects = null;

                        JSONObject dataObject = response.optJSONObject("data");
                        if (dataObject != null && dataObject.has("notifications")) {                    
                            objects = parseList(dataObject.optJSONArray("notifications"));
                        }


                        // Posted before the data message, so the footer state is set before the
                        // rows are appended.
                        handler.sendEmptyMessage(shouldShowEmpty(objects) ? SHOW_EMPTY_MSG : HIDE_EMPTY_MSG);
                        
                        handler.sendMessage(handler.obtainMessage(ADD_AND_REFRESH_DATA,
                                                                  objects));
                        setActionBarProgress(Boolean.FALSE);
                        onPageLoaded();
                    }
                }
            }
        }

        abstract List<T> parseList(JSONArray jsonObjs);

        /**
         * loadingData stays true here; refresh clears it before asking again.
         */
        public void onFailure(AsyncHttpResponse response) {
            Log.e(TAG, "onFailure: " + response);
            
            showTryAgainDialog();
            setActionBarProgress(Boolean.FALSE);

        }
    }

    class NotificationFeedHandler extends
        ApiObjectsResponseHandler<Notification> {

        /**
         * A null array gives null, which shouldShowEmpty treats as empty. Non-object entries are
         * skipped.
         */
        protected List<Notification> parseList(JSONArray jsonObjs) {
            if (jsonObjs == null) {
                return null;
            }

            List<Notification> list = new LinkedList<Notification>();
            int len = jsonObjs.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = jsonObjs.optJSONObject(i);
                if (obj != null) {
                    list.add(new Notification(obj));
                }
            }

            return list;
        }
    }

    /**
     * After page 1 of 3, 1 < 3 is true; after page 3, paging stops.
     */
    protected boolean hasMorePages() {
        return (currentPage < totalPages);
    }

    /**
     * The empty message shows only when nothing is loaded yet and the new page is empty too.
     */
    protected boolean shouldShowEmpty(List<?> newData) {
        return (data == null || data.size() == 0) && 
            (newData == null || newData.size() == 0);
    }

    /**
     * Schedules an idle download pass and an immediate image refresh for the rows just added.
     */
    public void onPageLoaded() {
        postScrollIdle();
        firstRefresh = false;
        postUpdateImages();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button reloads from page one, but only while a person is known.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (!isFinishing() && this.person != null) {
                refresh();
            }
        }
    }

}
