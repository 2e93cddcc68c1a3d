/*
 * Shows a paged feed of sightings at one place, sorted by popularity or by recency through a radio
 * bar. onResume reads the place-id extra and, when it is positive and differs from the place
 * shown, calls initWithPlaceId, which resets the UI and calls loadNextPage. That method sends a
 * place-stream request whose handler turns the JSON array into Sighting objects tagged with the
 * current sort. Changing the sort cancels the pending request and reloads from page 1, and
 * loadNextPage does nothing while the shared loadingData flag is set.
 */
package com.renbezo.feed;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.renbezo.BaseActivity;
import com.renbezo.R;
import com.renbezo.model.FSObject;
import com.renbezo.model.Sighting;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceSightingsFeedActivity extends FeedActivity
{
    static final String TAG = "PlaceSightings";
    
    AsyncHttpRequest apiRequest;

    /**
     * -1 means no place has been loaded yet, so any positive id from the intent counts as new.
     */
    int placeId = -1;
    /**
     * Controls both the sort code sent to the server (3 when true, 2 when false) and the subType
     * set on each parsed sighting.
     */
    boolean sortBest = true;
    
    RadioGroup sortModes;
    
    class PlaceSightingFeedHandler extends FeedActivity.FeedResponseHandler<Sighting>
    {
        /**
         * A null array gives null and an empty array gives an empty list; non-object elements are
         * skipped. sortBest is read when the response is parsed, so the tag follows the sort in
         * effect at that moment.
         */
        protected List<Sighting> parseList(JSONArray jsonObjs)
        {
            List<Sighting> list = null;
            
            if (jsonObjs != null)
            {
                list = new LinkedList<Sighting>();
                int len = jsonObjs.length();
                for (int i = 0; i < len; i++)
                {
                    JSONObject obj = jsonObjs.optJSONObject(i);
                    if (obj != null)
                    {
                        Sighting s = Sighting.FeedSighting(obj);
                        if (sortBest)
                        {
                            s.subType = Sighting.SightingType.Popular;
                        }
                        else
                        {
                            s.subType = Sighting.SightingType.Latest;
                        }
                        list.add(s);
                    }
                }
            }
            
            return list;
        }
    }
    
    PlaceSightingFeedHandler sightingHandler = new PlaceSightingFeedHandler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(savedInstanceState);
        
        ViewGroup parent = (ViewGroup) listView.getParent();
        parent.removeView(listView);
        
        FrameLayout content = new FrameLayout(this);
        parent.addView(content);
        
        int h = FrameLayout.LayoutParams.FILL_PARENT;
        final int filterBarOffset = getResources().getDimensionPixelOffset(R.dimen.filterbar_height_minus_nub);
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(h, h);
        lp.setMargins(0, filterBarOffset, 0, 0);
        lp.gravity = Gravity.BOTTOM;
        content.addView(listView, lp);
        
        View filterParent = getLayoutInflater().inflate(R.layout.place_filterbar, null);
        content.addView(filterParent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        
        final int backColor = getResources().getColor(R.color.light_cream);
        content.setBackgroundColor(backColor);
        
        listView.setVerticalFadingEdgeEnabled(false);
        
        sortModes = (RadioGroup)findViewById(R.id.filter_modes);
        // The initial check runs before the listener is attached, so it starts no load.
        sortModes.check((sortBest ? R.id.filter_popular  : R.id.filter_latest));
        sortModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // (re)set what we're suggesting..
                
                // if it wasn't one of the listed values, do NOT attempt to set it..
                if (checkedId == R.id.filter_popular || checkedId == R.id.filter_latest)
                {                
                
                    // cancel out any pending requests..
                    if (apiRequest != null)
                    {
                        // The old request is detached and cancelled first, so results for the
                        // previous sort are not delivered into the reset list.
                        apiRequest.setResponseHandler(null);
                        apiRequest.cancel(true);
                        apiRequest = null;
                    }
    
                    sortBest = checkedId == R.id.filter_popular;
                    
                    // sortBest changes before refresh, so the new request and the items it parses
                    // both use the new sort.
                    refresh();
                    firstRefresh = true;
                }
            }
        });

        // When an empty view exists, its message is set to the profile_empty text.
        if (emptyView != null)
        {
            TextView tv = (TextView) emptyView.findViewById(R.id.empty_message);
            tv.setText(getString(R.string.profile_empty));
        }
    }
    
    
    protected void onDestroy()
    {
        super.onDestroy();

        if (isFinishing())
        {
            // Only when finishing are the handler and the radio listener dropped; a failure while
            // clearing the listener is ignored.
            uiHandler = null;
            
            try
            {
                sortModes.setOnCheckedChangeListener(null);
            }
            catch (Throwable thr)
            {
            }
            sortModes = null;
            System.gc();
        }
    }
    
    
    static final int RE_SHOW_LOADING = 5;
    
    /**
     * On RE_SHOW_LOADING it asks the base handler to show the loading view and sets loadingData,
     * so loadNextPage starts no other request meanwhile. Nothing happens once the base handler is
     * null.
     */
    Handler uiHandler = new Handler()
    {
        public void handleMessage(Message message)
        {
            if (message.what == RE_SHOW_LOADING)
            {
                if (handler != null)
                {
                    handler.sendEmptyMessage(SHOW_LOADING_VIEW);
                    // we can set this now..
                    loadingData = true;
                }
            }
        }
    };


    protected void onResume()
    {
        super.onResume();

        // only (re)load when not already loading and the place id from the
        // intent differs from the one shown.
        if (!loadingData)
        {
            // A missing extra reads as 0 and is ignored. An id equal to the one shown is also
            // ignored, so coming back to the screen does not reload it.
            int pId = getIntent().getIntExtra("place-id", 0);
            if (pId > 0 && pId != placeId)
            {
                resetUI();
                initWithPlaceId(pId);
            }
        }
    }
    
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.follow_feed, menu);
        BaseActivity.convertMenuWithSelectableState(menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * resetUI runs before placeId is set and leaves currentPage at 0, so loadNextPage asks for
     * page 1 of the new place.
     */
    void initWithPlaceId(int pId)
    {
        resetUI();
        placeId = pId;
        loadNextPage();
    }

    void resetUI()
    {
        if (emptyView != null)
        {
            emptyView.setVisibility(View.GONE);
        }
        super.resetUI();
        currentPage = 0;
    }
    
    ViewGroup getHeaderView()
    {
        // This feed supplies no list header view.
        return null;
    }
    
    /**
     * Keeps only Sighting instances. Returns false when data is null or when nothing matched.
     */
    boolean addData(List<FSObject> newData)
    {
        boolean added = false;
        if (data == null)
            return added;
        
        for (FSObject o : newData)
        {
            if (o instanceof Sighting)
            {
                Sighting s = (Sighting)o;
                data.add(s);
                added = true;
            }
        }
        return added;
    }

    
    void loadNextPage()
    {
        if (!loadingData)
        {
            loadingData = true;
            ++currentPage;
            
            setActionBarProgress(true);
            
            // Sort code 3 for popular and 2 for latest, as passed to placeStream.
            int sort = (sortBest ? 3 : 2);
            AsyncHttpRequest request = Renbezo.placeStream(placeId, currentPage, sort, sightingHandler);
            apiRequest = request;
        }
    }

    /**
     * Reloads the same place from page 1 and sets firstRefresh afterwards.
     */
    void refresh()
    {
        int id = placeId;
        initWithPlaceId(id);
        firstRefresh = true;
    }
    
    @Override
    public String getMetricsSubscreen()
    {
        return "feed_place";
    }
}
