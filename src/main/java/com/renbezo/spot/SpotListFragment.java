package com.renbezo.spot;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbezo.R;
import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.ProgressUtilities;
import com.renbezo.widget.SearchResultsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Spot page that picks one object from a list: a search field over the list, and a header row
 * that adds the typed name as a new object. While the field is empty the list shows the default
 * data set; typing searches the server after a short pause. Tapping a row chooses that place or
 * dish and moves to the next page.
 */
abstract class SpotListFragment extends Fragment implements Handler.Callback, View.OnClickListener,
        TextWatcher, AdapterView.OnItemClickListener {

    static final String TAG = "SpotList";

    /**
     * Handler message code of a pending search.
     */
    static final int SEARCH = 4096;

    /**
     * Each keystroke restarts this wait, so a search goes out once typing pauses.
     */
    static final int SEARCH_DELAY = 750;

    SpotActivity activity;

    EditText searchField;
    View listHeader;
    TextView addHeader;
    ListView listView;

    final List<Object> data = new ArrayList<Object>();
    BaseAdapter adapter;

    /**
     * The text of the search field, kept up to date on every change.
     */
    final StringBuilder searchTerm = new StringBuilder();

    Handler handler = new Handler(this);

    /**
     * The search in flight; replies to any older search are ignored.
     */
    AsyncHttpRequest apiRequest;

    /**
     * Set before a programmatic setText so that the change starts no search.
     */
    boolean manuallySettingText;

    /**
     * Set when the delayed search came due while paused; onResume sends it.
     */
    boolean searchPending;

    abstract int getRowLayoutId();

    /**
     * Sends the search for searchTerm with searchResponseHandler.
     */
    abstract AsyncHttpRequest searchRequest();

    abstract List<? extends Object> getDefaultDataSet();

    /**
     * The name of the results array inside the reply's data object.
     */
    abstract String getJsonResultsArrayName();

    abstract Object createObject(JSONObject json);

    /**
     * Whether the row of o carries the check mark.
     */
    boolean isChecked(Object o) {
        return false;
    }

    /**
     * Whether the list holds an exact match for the term; the header row is hidden then.
     */
    boolean findMatches(CharSequence term) {
        return false;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        activity = (SpotActivity) a;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        // Pages are stacked in one container, so this one must hide and block the pages below.
        content.setBackgroundResource(R.drawable.browse_bg);
        content.setClickable(true);

        searchField = new EditText(ctx);
        searchField.setSingleLine(true);
        searchField.addTextChangedListener(this);
        content.addView(searchField, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout listParent = new RelativeLayout(ctx);
        listView = new ListView(ctx);
        listView.setId(android.R.id.list);
        listView.setCacheColorHint(0);
        listParent.addView(listView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(listParent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The row is wrapped so that hiding it leaves no empty slot in the list.
        FrameLayout headerFrame = new FrameLayout(ctx);
        listHeader = inflater.inflate(R.layout.search_result_item, headerFrame, false);
        headerFrame.addView(listHeader);
        addHeader = (TextView) listHeader.findViewById(android.R.id.text2);
        listHeader.setOnClickListener(this);
        listHeader.setVisibility(View.GONE);
        listView.addHeaderView(headerFrame, null, false);

        adapter = new SearchResultsAdapter(ctx, getRowLayoutId(), (List) data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView name = (TextView) row.findViewById(android.R.id.text1);
                boolean checked = position < getCount() && isChecked(getItem(position));
                name.setCompoundDrawablesWithIntrinsicBounds(0, 0, checked ? R.drawable.follow_check : 0, 0);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean resumeSearch = searchPending;
        searchPending = false;
        if (TextUtils.isEmpty(searchTerm)) {
            hideHeaderView();
            showDefaultData();
        } else if (resumeSearch) {
            startSearch();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        boolean searching = apiRequest != null || handler.hasMessages(SEARCH) || searchPending;
        searchPending = false;
        handler.removeMessages(SEARCH);
        if (apiRequest != null) {
            apiRequest.cancel(true);
            apiRequest = null;
        }
        if (searching) {
            hideSearchProgress();
        }
    }

    void showDefaultData() {
        data.clear();
        List<? extends Object> defaults = getDefaultDataSet();
        if (defaults != null) {
            data.addAll(defaults);
        }
        adapter.notifyDataSetChanged();
    }

    void showHeaderView() {
        if (addHeader != null) {
            addHeader.setText(searchTerm);
            addHeader.setVisibility(View.VISIBLE);
        }
        listHeader.setVisibility(View.VISIBLE);
    }

    void hideHeaderView() {
        listHeader.setVisibility(View.GONE);
    }

    void showSearchProgress() {
        ProgressUtilities.showProgress(searchField, ProgressUtilities.RIGHT);
        activity.setActionBarProgress(Boolean.TRUE);
    }

    void hideSearchProgress() {
        ProgressUtilities.hideProgress(searchField, ProgressUtilities.RIGHT);
        activity.setActionBarProgress(Boolean.FALSE);
    }

    void startSearch() {
        if (apiRequest != null) {
            apiRequest.cancel(true);
        }
        apiRequest = searchRequest();
        if (apiRequest == null) {
            hideSearchProgress();
        }
    }

    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        searchTerm.setLength(0);
        searchTerm.append(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (manuallySettingText) {
            manuallySettingText = false;
            return;
        }
        if (!isResumed()) {
            return;
        }

        handler.removeMessages(SEARCH);

        if (TextUtils.isEmpty(searchTerm)) {
            if (apiRequest != null) {
                apiRequest.cancel(true);
                apiRequest = null;
            }
            hideSearchProgress();
            hideHeaderView();
            showDefaultData();
        } else {
            showHeaderView();
            showSearchProgress();
            handler.sendEmptyMessageDelayed(SEARCH, SEARCH_DELAY);
        }
    }

    // Handler.Callback

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SEARCH:
                if (!TextUtils.isEmpty(searchTerm)) {
                    if (isResumed()) {
                        startSearch();
                    } else {
                        searchPending = true;
                    }
                }
                return true;
        }
        return false;
    }

    // View.OnClickListener: the header row; subclasses act on it.

    @Override
    public void onClick(View v) {
    }

    // AdapterView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int index = position - listView.getHeaderViewsCount();
        if (index < 0 || index >= data.size()) {
            return;
        }

        Object o = data.get(index);
        if (o instanceof Place) {
            Place p = (Place) o;
            activity.updateItemsAtPlace(p);
            activity.setPlace(p);
            activity.goToNextPage(null);
        } else if (o instanceof Item) {
            activity.setDish((Item) o);
            activity.goToNextPage(null);
        }
    }

    /**
     * Fills the list with the objects of a search reply, unless a newer search replaced it or the
     * field was emptied meanwhile.
     */
    final JsonHttpResponseHandler searchResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onFinish(JSONObject json, AsyncHttpResponse response) {
            if (response.request != apiRequest || !isAdded()) {
                return;
            }
            apiRequest = null;
            hideSearchProgress();

            if (Renbezo.getStatusCode(json) != 200 || TextUtils.isEmpty(searchTerm)) {
                return;
            }

            data.clear();
            JSONObject d = json.optJSONObject("data");
            JSONArray results = (d != null) ? d.optJSONArray(getJsonResultsArrayName()) : null;
            if (results != null) {
                int len = results.length();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = results.optJSONObject(i);
                    if (obj != null) {
                        data.add(createObject(obj));
                    }
                }
            }

            if (findMatches(searchTerm)) {
                hideHeaderView();
            } else {
                showHeaderView();
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(JSONObject json, AsyncHttpResponse response) {
            if (response == null || response.request != apiRequest || !isAdded()) {
                return;
            }
            Log.e(TAG, "search failed: " + response);
            apiRequest = null;
            hideSearchProgress();

            if (!response.wasInterrupted()) {
                activity.showErrorDialog(R.string.network_error, R.string.please_try_again, null);
            }
        }
    };
}
