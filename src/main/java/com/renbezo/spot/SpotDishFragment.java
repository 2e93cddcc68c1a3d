/*
 * Dish-picking step of the spot flow, built on SpotListFragment: it supplies the search hint,
 * header label, row layout, item search request and parsing of JSON into Item objects. While the
 * field is empty it shows a default list, either set through setDefaultDataSet or taken from the
 * activity's items for the place read from the arguments. As the user types, an exact
 * case-insensitive name match among the loaded rows is swapped to the top and marked checked, and
 * the remote search is skipped; otherwise the base class searches. Tapping the header creates an
 * Item named by the typed text and advances the activity.
 */
package com.renbezo.spot;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renbezo.R;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;

import java.util.List;

import org.json.JSONObject;

/**
 * Spot pane that lets the user pick a dish or enter
 * the name of the dish themself.
 */
public class SpotDishFragment extends SpotListFragment {

    // Handler message codes
    static final int UPDATE_DATA = 4196;

    // Model data
    Place place;
    /**
     * Once filled, this list is returned by getDefaultDataSet, which only asks the activity while
     * it is null.
     */
    List<? extends Object> defaultData;

    // Current match for full search term
    Item matchingDish;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header row's label offers adding the typed text as a new dish.
        searchField.setHint(R.string.edit_item_hint);
        ((TextView)listHeader.findViewById(android.R.id.text1))
                .setText(R.string.spot_add_dish_button);

        // Logs the view metric only on a fresh creation, not when the fragment is restored from
        // saved state.
        if(savedInstanceState == null) {
            Metrics.log(Metrics.Spot.spot,
                        Metrics.Spot.step_3_dish,
                        Metrics.Explore.viewed,
                        null);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();
        if(args != null) {
            // place is re-read from the arguments on every resume. getDefaultDataSet needs it
            // while defaultData is still null.
            place = args.getParcelable("place");
        }
    }


    /**
     * Set the initial data set in this fragment to be displayed when the
     * edit field is empty.
     */
    public void setDefaultDataSet(List<? extends Object> list) {
        defaultData = list;
        // The list is displayed only while the search field is empty. Otherwise it is only stored
        // and returned later by getDefaultDataSet.
        if(TextUtils.isEmpty(searchTerm)) {
            handler.sendMessage(handler.obtainMessage(UPDATE_DATA, list));
        }
    }


    @Override
    int getRowLayoutId() {
        return R.layout.search_result_item_1line;
    }


    @Override
    AsyncHttpRequest searchRequest() {
        // The search runs on a String snapshot of the current term, with results going to the base
        // class's handler.
        return Renbezo.itemSearch(searchTerm.toString(), searchResponseHandler);
    }


    @Override
    List<? extends Object> getDefaultDataSet() {
        if(defaultData == null) {
            defaultData = activity.getPlaceItems(place);
        }
        return defaultData;
    }


    @Override
    String getJsonResultsArrayName() {
        return "items";
    }

    @Override
    Object createObject(JSONObject json) {
        return new Item(json);
    }

    // Handler.Callback

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case UPDATE_DATA :
                // Updates that arrive while not resumed, or before the list exists, are consumed
                // and dropped.
                if(!isResumed() || data == null) {
                    return true;
                }
                // The list is replaced in place, and a null obj leaves it empty.
                data.clear();
                if(msg.obj != null) {
                    // msg.obj holds the list to display
                    data.addAll((List)msg.obj);
                }
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // After UPDATE_DATA is handled, the message still goes to the base class, and its
                // result is what gets returned.
                break;
        }
        return super.handleMessage(msg);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(listHeader == v) {
            // The header creates a new Item that carries only the typed name.
            Item d = new Item();
            d.name = searchTerm.toString();
            activity.setDish(d);
            activity.goToNextPage(null);
        }
    }


    @Override
    boolean isChecked(Object gOBject) {
        // Uses identity rather than equals, so only the exact object found by findMatches is
        // checked.
        return matchingDish != null && gOBject == matchingDish;
    }


    @Override
    boolean findMatches(CharSequence searchTerm) {
        matchingDish = null;
        // A null list gives a count of 0, which means no match.
        int count = data != null ? data.size() : 0;
        for(int i = 0; i < count; i++) {
            Item d = (Item)data.get(i);
            if(d != null && d.name != null && equalsIgnoreCase(d.name, searchTerm)) {
                // Move to top of list
                Object tmp = data.get(0);
                data.set(0, d);
                data.set(i, tmp);
                matchingDish = d;
                break;
            }
        }
        return matchingDish != null;
    }


    @Override
    public void afterTextChanged(Editable s) {
        if(!isResumed()) {
            return;
        }

        // findMatches reorders the rows in place, so the adapter only needs a refresh.
        boolean match = findMatches(s);
        if(match && matchingDish != null) {
            // If we have a full match then don't bother searching. Just
            // reorder list and notify adapter.
            hideHeaderView();
            hideSearchProgress();
            // Drop any pending search request
            handler.removeMessages(SEARCH);
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Without an exact match, the base class handles the text change.
            super.afterTextChanged(s);
        }
    }


    // Helpers

    static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        // The same reference, including both being null, counts as equal.
        if(a == b) {
            return true;
        }
        if(a == null || b == null) {
            return false;
        }
        int count = a.length();
        // Different lengths rule out a match before any characters are compared.
        if(count != b.length()) {
            return false;
        }
        // Plain strings use String's own case-insensitive comparison.
        if(a instanceof String && b instanceof String) {
            return ((String)a).equalsIgnoreCase((String)b);
        }
        for(int i = 0; i < count; i++) {
            // Other CharSequences, such as the field's Editable, are compared one char at a time
            // after lowercasing, so "Pho" matches "PHO".
            if(Character.toLowerCase(a.charAt(i)) != Character.toLowerCase(b.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
