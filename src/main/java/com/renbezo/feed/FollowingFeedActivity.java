/*
 * Shows a paged feed of review events from the people the current user follows, filtered to "all"
 * or "spotted" by a radio bar whose choice is kept as a saved preference. onResume chooses the
 * logged-in or logged-out user and, when nothing is loading and either the user changed or no data
 * is held, calls initWithPerson, which resets the UI and calls loadNextPage. loadNextPage sends a
 * following-stream request, and its response handler parses the JSON array into FeedReviewEvent
 * objects. When the first page comes back empty, the feed switches to a default stream fetched for
 * a fixed user id and shows an animated note. The loadingData, currentPage, data and person fields
 * are shared with FeedActivity, and loadNextPage does nothing while loadingData is set.
 */
package com.renbezo.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.renbezo.BaseActivity;
import com.renbezo.R;
import com.renbezo.animation.LayoutParamAnimation;
import com.renbezo.follow.FollowPeopleActivity;
import com.renbezo.model.FSObject;
import com.renbezo.model.FeedReview;
import com.renbezo.model.FeedReviewEvent;
import com.renbezo.model.Person;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.util.Macros;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowingFeedActivity extends FeedActivity
{
    static final String TAG = "FollowingFeed";
    
    /**
     * The request in flight, kept so that a filter change can cancel it; addData sets it back to
     * null.
     */
    AsyncHttpRequest apiRequest;
    
    /**
     * One handler instance is reused for every page request, whether for the followed stream or
     * the default stream.
     */
    EventFeedHandler followingStreamHandler = new EventFeedHandler();
    
    class EventFeedHandler extends FeedActivity.FeedResponseHandler<FeedReviewEvent>
    {
        /**
         * Returns null for a null or empty array; otherwise returns a list with a FeedReviewEvent
         * for each element that is a JSON object, so non-object elements are skipped and the list
         * can be shorter than the array.
         */
        protected List<FeedReviewEvent> parseList(JSONArray jsonObjs)
        {
            List<FeedReviewEvent> list = null;
            
            if (jsonObjs == null || jsonObjs.length() == 0)
            {
                // An empty first page falls back to the default stream,
                // unless we're finishing or the handler is gone.
                if (currentPage == 1 && !isFinishing() && handler != null)
                {
                    // Trace: page 1 comes back empty, currentPage is set to 0, and loadNextPage
                    // increments it back to 1, so the default stream is requested from its first
                    // page rather than from page 2.
                    showDefaultStream = true;
                    currentPage = 0; // set back so we re-use.
                    // The pending hide is dropped and the loading view is shown again after 500
                    // ms, so it stays up while the default stream loads.
                    handler.removeMessages(HIDE_LOADING_VIEW);
                    handler.sendEmptyMessageDelayed(SHOW_LOADING_VIEW, 500);
                    loadNextPage();
                }
            }
            else
            {                
                list = new LinkedList<FeedReviewEvent>();
                int len = jsonObjs.length();
                for (int i = 0; i < len; i++)
                {
                    JSONObject obj = jsonObjs.optJSONObject(i);
                    if (obj != null)
                        list.add(new FeedReviewEvent(obj));
                }
            }

            return list;
        }
    }
    
    /**
     * Mirrors the stored filter: true when the filter is 101 (the filter_all button) and false for
     * 107 (filter_spotted).
     */
    boolean filterAll;
    RadioGroup filterModes;
    View loggedInHeader;
    View loggedOutHeader;
    
    /**
     * Set when the followed stream's first page is empty; loadNextPage then requests id 91 and
     * shows the follow_loggedin_empty note, and shouldShowEmpty and getLoadingMessage change their
     * results. resetUI clears it.
     */
    boolean showDefaultStream = false;
    
    /**
     * Non-null once the note's expand-and-fade animation has been built and started, which keeps
     * it from running a second time.
     */
    AnimationSet emptyMsgAnim = null;
    
    final IntentFilter followChangeFilter = new IntentFilter("followableadaptercontroller.follow_changed");
    
    /**
     * True only between the follow button registering the receiver and onResume or onDestroy
     * unregistering it. Android throws if a receiver that is not registered is unregistered, so
     * this guard is needed.
     */
    boolean registeredForBroadcast = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(savedInstanceState);
        
        // shuffle the list view in under the header view. This looks much
        // nicer.
        
        ViewGroup parent = (ViewGroup) listView.getParent();
        // The list is moved into a new FrameLayout with a top margin of
        // filterbar_height_minus_nub, so it sits below the filter bar that is added next.
        parent.removeView(listView);
        
        FrameLayout content = new FrameLayout(this);
        parent.addView(content);
        
        int h = FrameLayout.LayoutParams.FILL_PARENT;
        final int filterBarOffset = getResources().getDimensionPixelOffset(R.dimen.filterbar_height_minus_nub);
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(h, h);
        lp.setMargins(0, filterBarOffset, 0, 0);
        lp.gravity = Gravity.BOTTOM;
        content.addView(listView, lp);
        
        View filterParent = getLayoutInflater().inflate(R.layout.profile_filterbar, null);
        // The filter bar is added after the list, so the FrameLayout draws it on top of the list.
        content.addView(filterParent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        
        final int backColor = getResources().getColor(R.color.light_cream);
        content.setBackgroundColor(backColor);
        
        listView.setVerticalFadingEdgeEnabled(false);
        
        
        filterAll = filterResultsAll();
        
        filterModes = (RadioGroup)findViewById(R.id.filter_modes);
        // The radio bar starts on the stored filter. This runs before the listener is attached, so
        // it does not trigger a refresh.
        filterModes.check(filterAll ? R.id.filter_all  : R.id.filter_spotted);
        
        filterModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // (re)set what we're suggesting..
                
                // if it wasn't one of the listed values, do NOT attempt to set it..
                if (checkedId == R.id.filter_all || checkedId == R.id.filter_spotted)
                {                
                
                    // cancel out any pending requests..
                    if (apiRequest != null)
                    {
                        // The old request loses its handler before it is cancelled, so results for
                        // the previous filter are not delivered to this feed.
                        apiRequest.setResponseHandler(null);
                        apiRequest.cancel(true);
                        apiRequest = null;
                    }
    
                    filterAll = checkedId == R.id.filter_all;
                    // The filter is saved here so that getFilterResults, which loadNextPage reads
                    // on every page, picks up the new value.
                    setFilterResults(filterAll ? 101 : 107);
                    
                    refresh();
                    firstRefresh = true;
                }
            }
        });
        // Both headers get the same follow-people listener; if a header has no button, it is
        // simply left without one.
        loggedOutHeader = listHeader.findViewById(R.id.follow_header_loggedout);
        View v = loggedOutHeader.findViewById(R.id.follow_people_button_loggedout);
        if (v != null)
        {
            v.setOnClickListener(followPeopleButtonListener);
        }
        loggedInHeader = listHeader.findViewById(R.id.follow_header_loggedin);
        v = loggedInHeader.findViewById(R.id.follow_people_button_loggedin);
        if (v != null)
        {
            v.setOnClickListener(followPeopleButtonListener);
        }
    }
    
    
    
    
    // we join to an activity to follow, and he will send a broadcast when
    // a follow change happens. We register for this broadcast on joining
    // another activity and clear indication when we perform the hook back.
    
    View.OnClickListener followPeopleButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Registers for follow-change broadcasts while the follow screen is open; onResume
            // unregisters the receiver on return.
            startActivity(new Intent(FollowingFeedActivity.this, FollowPeopleActivity.class));
            registeredForBroadcast = true;
            FollowingFeedActivity.this.registerReceiver(broadcastReceiver, followChangeFilter);
        }
    };
    
    protected void onResume()
    {
        super.onResume();
        
        User user;
        // Header visibility is set on every resume, so logging in or out on another screen shows
        // up when the user comes back.
        if (User.isLoggedIn())
        {
            user = User.currentUser();
            loggedOutHeader.setVisibility(View.GONE);
            loggedInHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            user = User.loggedOutUser();
            loggedOutHeader.setVisibility(View.VISIBLE);
            loggedInHeader.setVisibility(View.GONE);
        }
        // we ought to make sure that this person has not changed. Hopefully
        // if we climb back up to this view then it could be because someone
        // logged back in.
        
        // to be safe we double check that we have data. That way if someone
        // transitions out of and then back into an OS managed event (e.g.
        // another activity) we continue to persist and don't refresh or repeat
        // the initial network call.
        if (!loadingData)
        {
            // Only a non-null person whose uid differs from the user chosen above counts as
            // changed. A null person is handled by the next branch, which loads the user without
            // calling resetUI first.
            boolean personChanged = person != null && person.uid != user.uid;
            if (personChanged)
            {
                resetUI();
                initWithPerson(user);
            }
            else
                if (person == null || data.size() == 0)
                {
                    initWithPerson(user);
                }
        }
        
        if (registeredForBroadcast)
        {
            registeredForBroadcast = false;
            // Unregisters on return from the follow screen. Any follow change reported while the
            // user was away has already set forceReload.
            unregisterReceiver(broadcastReceiver);
        }
    }
    
    
    protected void onDestroy()
    {
        super.onDestroy();
        if (registeredForBroadcast)
        {
            registeredForBroadcast = false;
            unregisterReceiver(broadcastReceiver);
        }
        // References are dropped only when the activity is really finishing. The listener reset is
        // wrapped so that any failure there cannot stop the rest of the cleanup.
        if (isFinishing())
        {
            loggedInHeader = null;
            loggedOutHeader = null;
            followPeopleButtonListener = null;
            try
            {
                filterModes.setOnCheckedChangeListener(null);
            }
            catch (Throwable thr)
            {
            }
            filterModes = null;
            System.gc();
        }
    }
    
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("followableadaptercontroller.follow_changed".equals(action))
            {
                // Only sets the flag held in FeedActivity; no reload starts here.
                forceReload = true;
            }
        }
    };
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.follow_feed, menu);
        BaseActivity.convertMenuWithSelectableState(menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * resetUI clears showDefaultStream and sets currentPage to 0 before the person is stored, so
     * loadNextPage requests page 1 of that person's own stream.
     */
    void initWithPerson(Person _person)
    {
        resetUI();
        person = _person;
        loadedPerson = true;
        loadNextPage();
    }

    /**
     * The default-stream state is cleared before the base reset, and currentPage is zeroed after
     * it, so the next loadNextPage asks for page 1.
     */
    void resetUI()
    {
        showDefaultStream = false;
        if (emptyView != null)
            emptyView.setVisibility(View.GONE);
        super.resetUI();
        currentPage = 0;        
    }

    
    void setFilterResults(int filter)
    {
        Macros.FS_DEFAULT_SET_INT("FSFilterFollowingResults", filter);
    }
    /**
     * A stored value of 0 is treated as unset: 101 (all) is saved and returned, so the filter
     * starts as "all".
     */
    int getFilterResults()
    {
        int filter = Macros.FS_DEFAULT_GET_INT("FSFilterFollowingResults");
        if (filter == 0)
        {
            filter = 101;
            setFilterResults(filter);
        }
        return filter;
    }
    boolean filterResultsAll()
    {
        return getFilterResults() == 101;
    }
    
    ViewGroup getHeaderView()
    {
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.follow_feed_header, null);
        return header;
    }
    
    /**
     * Keeps only FeedReview instances and reports whether any were added. A null data list adds
     * nothing and returns false. apiRequest is cleared first because the request has delivered its
     * results.
     */
    boolean addData(List<FSObject> newData)
    {
        apiRequest = null;
        boolean added = false;
        if (data == null)
            return added;
        
        for (FSObject o : newData)
        {
            if (o instanceof FeedReview)
            {
                FeedReview review = (FeedReview)o;
                data.add(review);
                added = true;
            }
        }
        
        return added;
    }

    
    /**
     * The default-stream message is used only while that stream is active and nothing has been
     * listed yet; otherwise the base message is returned.
     */
    String getLoadingMessage()
    {
        return ((showDefaultStream && (data == null || data.size() == 0)) ? getString(R.string.loading_feed_default_stream) : super.getLoadingMessage());
    }
    
    void loadNextPage()
    {
        if (!loadingData)
        {
            loadingData = true;
            ++currentPage;
            
            setActionBarProgress(true);
            
            // The default stream is requested with the fixed id 91 in place of the person's uid.
            int userId = (showDefaultStream ? 91 : person.uid);
            TextView tv = ((TextView) findViewById(R.id.follow_loggedin_empty));
            if (showDefaultStream)
            {
                // don't animate more than once
                if (emptyMsgAnim == null)
                {
                    // Expand the view and fade it in
                    emptyMsgAnim = new AnimationSet(true);
                    // The note's height animates from 0 to two line heights, together with the
                    // fade, over 300 ms.
                    final int h = tv.getLineHeight() * 2; // two lines
                    LayoutParamAnimation heightAnim = new LayoutParamAnimation.Height(tv, 0, h);
                    heightAnim.updateLayoutParam(0);
                    
                    emptyMsgAnim.addAnimation(heightAnim);
                    
                    final AlphaAnimation alpha = new AlphaAnimation(0, 1);
                    emptyMsgAnim.addAnimation(alpha);
                    
                    emptyMsgAnim.setDuration(300);
                    
                    tv.startAnimation(emptyMsgAnim);
                }
            }
            // The note is hidden whenever the followed stream loads, so it appears only with the
            // default stream.
            tv.setVisibility((showDefaultStream ? View.VISIBLE : View.GONE));
            
            // The filter is read from storage on each page, so every page of one load uses the
            // value last set by the radio bar.
            AsyncHttpRequest request = Renbezo.followingStream(userId, currentPage, getFilterResults(), followingStreamHandler);
            apiRequest = request;
        }
    }

    /**
     * Reloads the current person from page 1. person is passed on as it is, even when it is null.
     */
    void refresh()
    {
        Person p = person;
        initWithPerson(p);
        firstRefresh = true;
    }

    @Override
    protected boolean shouldShowEmpty(List<?> newData)
    {
        boolean notDefaultStream = !showDefaultStream;
        boolean noExistingData = (data == null || data.size() == 0);
        boolean noNewData = (newData == null || newData.size() == 0);
        // The expression reduces to: not in the default stream, and both the held data and the new
        // data are empty. Example: in the default stream with no data the result is false, so no
        // empty view replaces the loading view while the fallback loads.
        return (notDefaultStream || (!noExistingData)) && noExistingData && noNewData;
    }
    
    @Override
    public String getMetricsSubscreen()
    {
        return "feed_following";
    }
    
    /**
     * Each header child's width and height from before it was hidden, keyed by the view;
     * hideHeader saves them and showHeader gives them back.
     */
    private final Map<View, int[]> hiddenHeaderSizes = new HashMap<View, int[]>();
    
    /**
     * Each saved size is removed as it is restored, so the next hide saves whatever sizes the
     * children have at that time.
     */
    void showHeader()
    {
        if (listHeader != null)
        {
            listHeader.setVisibility(View.VISIBLE);
            int len = listHeader.getChildCount();
            for (int i = 0; i < len; ++i)
            {
                View v = listHeader.getChildAt(i);
                int[] size = hiddenHeaderSizes.remove(v);
                if (size != null)
                {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.width = size[0];
                    lp.height = size[1];
                    v.setLayoutParams(lp);
                }
                v.setVisibility(View.VISIBLE);
            }
        }
    }
    
    void hideHeader()
    {
        if (listHeader != null)
        {
            listHeader.setVisibility(View.GONE);
            int len = listHeader.getChildCount();
            for (int i = 0; i < len; ++i)
            {
                View v = listHeader.getChildAt(i);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // Only the first hide saves sizes. Without this check, a second hide with no show
                // in between would save the zeroed sizes and lose the real ones.
                if (!hiddenHeaderSizes.containsKey(v))
                    hiddenHeaderSizes.put(v, new int[] { lp.width, lp.height });
                lp.width = 0;
                lp.height = 0;
                v.setLayoutParams(lp);
                v.setVisibility(View.GONE);
            }
        }
    }
}
