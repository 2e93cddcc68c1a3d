/*
 * Loads a person's wanted, tried or loved sightings into the feed inherited from FeedActivity, one
 * page at a time. On resume, if nothing is loading and the list is empty, it reads the person and
 * list type from the launching intent. initWithPerson then resets the UI and the page counter and
 * calls loadNextPage. loadNextPage starts the Renbezo request that matches the type, with
 * sightingHandler. addData keeps only the Sighting items of each page. loadNextPage does nothing
 * while loadingData is set, and refresh reloads the same person and type from the first page.
 */
package com.renbezo.feed;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.renbezo.BaseActivity;
import com.renbezo.R;
import com.renbezo.model.FSObject;
import com.renbezo.model.Person;
import com.renbezo.model.Sighting;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.RequestParams;

import java.util.LinkedList;
import java.util.List;

/**
 * Shows the sightings a person has wanted, tried or loved.
 */
public class WantTryLoveFeedActivity extends FeedActivity {
    static final String TAG = "WantTryLoveFeed";

    /**
     * Intent extra key for the list type; onResume falls back to WANT when it is absent.
     */
    public final static String TYPE = "data-type";

    public static final String PERSON = "person";

    /* want, try, loves types */
    final public static int WANT = 1;
    final public static int TRY = 2;
    final public static int LOVE = 3;

    String uniqueToken = null;

    AsyncHttpRequest apiRequest;

    /**
     * Holds WANT, TRY or LOVE, and selects both the request in loadNextPage and the name returned
     * by getMetricsSubscreen.
     */
    int dataType;
    final RequestParams params = new RequestParams();

    SightingFeedHandler sightingHandler = new SightingFeedHandler();

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Nothing is reloaded while a request is in flight or the list already has items, and
        // nothing starts if the intent carries no person.
        if (!loadingData) {
            if (data == null || data.size() == 0) {
                Bundle state = getIntent().getExtras();
                if (state != null) {
                    Person p = (Person) state.getParcelable(PERSON);
                    int type = state.getInt(TYPE, WANT);
                    if (p != null) {
                        initWithPerson(p, type);
                    }
                }
            }

            // Checked again because initWithPerson may have just set loadingData through
            // loadNextPage; the progress indicator is cleared only when no load is running.
            if (!loadingData) {
                setActionBarProgress(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isFinishing()) {
            // give gc a hint
            System.gc();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(com.renbezo.R.menu.follow_feed, menu);

        BaseActivity.convertMenuWithSelectableState(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Order matters: resetUI sets currentPage to 0 before loadNextPage increments it, so the first
     * request asks for page 1.
     */
    void initWithPerson(Person p, int type) {
        resetUI();

        this.person = p;
        this.dataType = type;
        loadNextPage();
    }

    @Override
    void resetUI() {

        if (this.emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        super.resetUI();

        // start over from the first page
        currentPage = 0;
    }

    @Override
    ViewGroup getHeaderView() {
        // implements FeedActivity
        return null;
    }

    @Override
    public boolean shouldAllowShowProfile(int personId) {
        // Returns false for the feed's own person (personId equal to person.uid), so that profile
        // isn't opened from its own feed; with no person it defers to the superclass.
        return (person != null) ? personId != person.uid : super.shouldAllowShowProfile(personId);
    }

    @Override
    protected List<?> createCollection() {
        return new LinkedList();
    }

    @Override
    boolean addData(List<FSObject> newData) {
        boolean success = false;

        // Returns true only if at least one Sighting was added; e.g. a page with two Sightings and
        // one other object adds two and returns true, while a null data list returns false.
        if (data == null) {
            success = false;
        } else {
            for (FSObject item : newData) {
                if (item instanceof Sighting) {
                    Sighting s = (Sighting) item;
                    data.add(s);
                    success = true;
                }
            }
        }

        return success;
    }

    @Override
    void loadNextPage() {
        if (!loadingData) {
            loadingData = true;

            // The counter rises before the request, so after a reset the calls ask for page 1,
            // then 2, and so on.
            currentPage++;
            setActionBarProgress(true);

            params.put("page", Integer.toString(currentPage));
            AsyncHttpRequest apiRequest = null;
            // Each request uses person.uid, so person must already be set, as initWithPerson does;
            // the request is also kept in the field.
            if (dataType == WANT) {
                apiRequest = Renbezo.peopleWants(person.uid, currentPage, sightingHandler);
            } else if (dataType == TRY) {
                apiRequest = Renbezo.peopleTrieds(person.uid, currentPage, sightingHandler);
            } else if (dataType == LOVE) {
                apiRequest = Renbezo.peopleLoves(person.uid, currentPage, sightingHandler);
            }

            this.apiRequest = apiRequest;
        }
    }

    @Override
    void refresh() {
        initWithPerson(person, dataType);
    }

    @Override
    public String getMetricsSubscreen() {
        // Maps the list type to a metrics name; any other type gives null.
        String sub = (dataType == WANT) ? "feed_person_wanted"
            : (dataType == TRY) ? "feed_person_tried"
                : (dataType == LOVE) ? "feed_person_loved" : null;

        return sub;
    }
}
