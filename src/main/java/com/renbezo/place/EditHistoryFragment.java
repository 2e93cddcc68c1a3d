/*
 * Shows a place's edit history as a list of text rows, one per PlaceEdit: the editor as a tappable
 * link, the added, changed and removed entries, then a relative time. On first creation the
 * fragment reads the place from the host activity's intent and passes it to setPlace. setPlace
 * builds the rows at once, hides the whole view when there is nothing to show, or asks the place
 * to load its edits. That request carries a LOADED_EDITS message for this fragment's handler, and
 * handleMessage calls setPlace again once the edits are in. Tapping an editor's name opens that
 * person's profile.
 */
package com.renbezo.place;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbezo.R;
import com.renbezo.model.Person;
import com.renbezo.model.Place;
import com.renbezo.model.PlaceEdit;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.util.DateUtilities;
import com.renbezo.util.MarkupStringBuilder;

import java.util.List;

public class EditHistoryFragment extends Fragment implements Handler.Callback, MarkupStringBuilder.OnLinkClickedListener {

    static final String TAG = "EditHist";

    static final int LOADED_EDITS = 256;

    /**
     * True from API level 11, where the view is inflated with the Holo Light theme instead of the
     * caller's theme.
     */
    static boolean SUPPORTS_HONEYCOMB = android.os.Build.VERSION.SDK_INT >= 11;

    /**
     * Ten density-independent pixels converted to device pixels, used as the top margin of every
     * row.
     */
    int TEN_DP;

    Place place;

    int timeStampColor;
    int linkColor;
    int linkHighlight;

    Handler handler = new Handler(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = null;
        if (SUPPORTS_HONEYCOMB) {
            // Cloning the inflater with a themed context gives the fragment's views Holo Light
            // styles without changing the activity's theme.
            Context ctx = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
            LayoutInflater lf = inflater.cloneInContext(ctx);
            v = lf.inflate(R.layout.edit_history_fragment, container, false);
        } else {
            v =  inflater.inflate(R.layout.edit_history_fragment, container, false);
        }
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs on every creation, including when restoring from saved state.
        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // For example, density 2.0 gives 20 pixels; the cast drops any fraction, so density
        // 1.33 gives 13 rather than 13.3.
        TEN_DP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
        linkColor = r.getColor(R.color.link_active);
        linkHighlight = r.getColor(R.color.link_highlight_bg);
        timeStampColor = r.getColor(R.color.half_grey);
        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();
        if ((extras != null) && extras.containsKey("place")) {
            place = (Place) extras.getParcelable("place");
        }
        setPlace(place);
    }
    
    /**
     * A null place, or edits that are loaded but empty, hides the whole view. Loaded edits build
     * the table. Edits neither loaded nor loading start a request. If a load is already running,
     * nothing happens here, and the pending message calls back later.
     */
    public void setPlace(Place place) {
        this.place = place;
        if (place != null) {
            if (place.editsLoaded) {
                if ((place.edits != null) && place.edits.size() > 0) {
                    buildTable(place.edits);
                } else {
                    View v = getView();
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            } else if (!this.place.editsLoading) {
                loadPlaceEdits();
            }
        } else {
            View v = getView();
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The LOADED_EDITS message targets this fragment's handler and is handed to the place, to be
     * delivered when the request completes.
     */
    void loadPlaceEdits() {
        showProgress();
        place.requestPlaceEdits(handler.obtainMessage(LOADED_EDITS));
    }
    
    void showProgress() {
        View v = getView().findViewById(R.id.progress_group);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }
    
    void hideProgress() {
        View v = getView().findViewById(R.id.progress_group);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }
    
    /**
     * Old rows are removed first, so a repeated call replaces the list rather than appending to
     * it; all rows share one params object and one builder.
     */
    void buildTable(List<PlaceEdit> edits) {
        LinearLayout ll = (LinearLayout) getView().findViewById(R.id.table_edit_history);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = TEN_DP;
        ll.removeAllViews();
        MarkupStringBuilder msb = MarkupStringBuilder.obtain();
        for(PlaceEdit edit : edits) {
            ll.addView(createRow(edit, msb), llp);
        }
    }
    
    /**
     * The builder is cleared of text and spans first because the previous row left its content in
     * it. An edit with one add and two changes yields the name line, three entry lines and the
     * time line.
     */
    View createRow(PlaceEdit edit, MarkupStringBuilder msb) {
        msb.clear();
        msb.clearSpans();
        Person p = edit.editor;
        if (p != null) {
            // This fragment is passed as link listener with the Person as user data, which is what
            // onLinkClicked receives when the name is tapped.
            msb.appendLink(p.name, this, p, true, linkColor);
        }
        List<String> adds = edit.adds;
        if ((adds != null) && adds.size() > 0) {
            for(String add : adds) {
                msb.append('\n').append(add);
            }
        }
        List<String> changes = edit.changes;
        if ((changes != null) && changes.size() > 0) {
            for(String change : changes) {
                msb.append('\n').append(change);
            }
        }
        List<String> removes = edit.removes;
        if ((removes != null) && removes.size() > 0) {
            for(String remove : removes) {
                msb.append('\n').append(remove);
            }
        }
        if (edit.appliedAt != null) {
            long appliedAtTime = edit.appliedAt.getTime();
            CharSequence timeSpan = DateUtilities.getRelativeTimeSpanString(appliedAtTime);
            msb.append("\n")
               .appendColored(timeSpan, timeStampColor);
        }
        
        Context context = getActivity();
        TextView tv = new TextView(context);
        tv.setTextAppearance(context, R.style.PlaceSecondaryText);
        tv.setText(msb);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return tv;
    }
    
    @Override
    public void onLinkClicked(Object userData) {
        // Only Person data opens a profile; both its uid and the Person itself go into the intent,
        // and SINGLE_TOP reuses a profile already on top.
        if ((userData != null) && (userData instanceof Person)) {
            Person p = (Person) userData;
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("person-id", p.uid);
            if (p != null) {
                intent.putExtra("person", p);
            }
            startActivity(intent);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch(msg.what) {
            case LOADED_EDITS:
                // If the fragment has no view, the message is dropped: the table is built when
                // the view is created again and setPlace runs.
                if (getView() != null) {
                    if (place != null) {
                        setPlace(place);
                        hideProgress();
                    }
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

}
