/*
 * Shows the reviews that one person wrote within one expertise, as a paged feed. When the activity
 * resumes with no load running and no data held, it reads the person and expertise id from the
 * intent extras. initWithPersonAndExpertise resets the UI, stores both values and requests the
 * next page. loadNextPage guards on loadingData, advances currentPage and sends
 * Renbezo.expertiseReviews with the shared reviewsResponseHandler. refresh reruns the same setup
 * with the stored values, and addData keeps only FeedReview items.
 */
package com.renbezo.feed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.renbezo.BaseActivity;
import com.renbezo.R;
import com.renbezo.model.FSObject;
import com.renbezo.model.FeedReview;
import com.renbezo.model.Person;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.RequestParams;

import java.util.List;

public class ExpertiseFeedActivity extends FeedActivity {
    static final String TAG = "ExpertiseFeed";
    public static final String PERSON = "person";

    public static final String EXPERTISE_ID = "expertise-id";
    public static final String EXPERTISE_NAME = "expertise-name";

    int personExpertiseId;

    @Override
    public String getMetricsSubscreen() {
        return "feed_person_expertise";
    }

    AsyncHttpRequest apiRequest;
    final RequestParams params = new RequestParams();

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarProgress(false);
        // Loading starts only when no request is in flight and the list is empty, so resuming over
        // a feed that is already shown does not fetch it again.
        if (loadingData == false && (data == null || data.size() == 0)) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Person p = (Person) extras.getParcelable(PERSON);
                int expertiseId = extras.getInt(EXPERTISE_ID, -1);
                // An id of zero or less, including the -1 default used when the extra is absent,
                // leaves the feed unloaded.
                if (p != null && expertiseId > 0) {
                    initWithPersonAndExpertise(p, expertiseId);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isFinishing()) {
            System.gc();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.follow_feed, menu);
        BaseActivity.convertMenuWithSelectableState(menu);
        return super.onCreateOptionsMenu(menu);
    }

    void initWithPersonAndExpertise(Person p, int expertiseId) {
        // The reset runs first so that currentPage is back at 0 before loadNextPage raises it to
        // 1.
        resetUI();
        person = p;
        personExpertiseId = expertiseId;
        loadedPerson = true;
        loadNextPage();
    }

    @Override
    void resetUI() {
        if (this.emptyView != null)
            this.emptyView.setVisibility(View.GONE);
        super.resetUI();
        // Zeroed after super.resetUI, so the next loadNextPage asks for page 1.
        currentPage = 0;
    }

    @Override
    ViewGroup getHeaderView() {
        return null;
    }

    @Override
    public boolean shouldAllowShowProfile(int personId) {
        // do not allow showing the same person list
        return person != null ? personId != person.uid : super.shouldAllowShowProfile(personId);
    }

    /**
     * Any item that is not a FeedReview is dropped. The method returns true only if at least one
     * review was appended, and it returns false when data is null.
     */
    @Override
    boolean addData(List<FSObject> newData) {
        boolean added = false;
        if (data != null) {
            for (FSObject o : newData) {
                if (o instanceof FeedReview) {
                    FeedReview review = (FeedReview) o;
                    data.add(review);
                    added = true;
                }
            }
        }
        return added;
    }

    @Override
    void loadNextPage() {
        // While loadingData is set, repeated calls do nothing, and this method never clears the
        // flag. For example, the first call after a reset requests page 1, and the next accepted
        // call requests page 2.
        if (!loadingData) {
            loadingData = true;
            currentPage++;
            setActionBarProgress(true);
            // person must already be set here, as initWithPersonAndExpertise ensures.
            AsyncHttpRequest request = Renbezo.expertiseReviews(person.uid, personExpertiseId, currentPage, reviewsResponseHandler);
            apiRequest = request;
        }
    }

    @Override
    void refresh() {
        // Reuses the stored person and expertise id, so paging restarts at page 1.
        initWithPersonAndExpertise(person, personExpertiseId);
    }

    FeedActivity.ReviewFeedHandler reviewsResponseHandler = new FeedActivity.ReviewFeedHandler();
}
