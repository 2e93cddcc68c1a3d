/*
 * Shows the last step of spotting a dish: a "dish @ place" title, a note field, a loved toggle and
 * one share checkbox per service. A service's checkbox appears only when a user is logged in and
 * has that service connected; otherwise a connect button appears, and it opens the settings screen
 * for that service. The host SpotActivity reads the choices through getNote, loved and the shareOn
 * methods, which all look up widgets in the current view, so they need the view to exist. The
 * upload action is a custom button that forwards to the activity's options handler, shown only
 * while this fragment is resumed and on top.
 */
package com.renbezo.spot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.model.User;
import com.renbezo.settings.SettingsActivity;
import com.renbezo.util.Constants;
import com.renbezo.util.MarkupStringBuilder;

public class SpotShareFragment extends SherlockFragment implements View.OnClickListener {
    static final String TAG = "SpotShare";
    /**
     * API level 11 or higher decides whether onCreateView inflates through a Holo Light themed
     * context.
     */
    static boolean SUPPORTS_HONEYCOMB = (android.os.Build.VERSION.SDK_INT >= 11);

    MenuItem uploadMenuItem;
    TextView title;
    boolean waitingOnSubactivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes the host call onCreateOptionsMenu for this fragment, which is where the upload
        // action is built.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (SUPPORTS_HONEYCOMB) {
            // Wrapping the activity in Holo Light makes the layout's widgets take that theme on
            // API 11 and up; older devices inflate with the inflater's own theme.
            Context darkContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
            LayoutInflater darkInflater = inflater.cloneInContext(darkContext);
            root = darkInflater.inflate(R.layout.spot_share_fragment, container, false);
        } else {
            root = inflater.inflate(R.layout.spot_share_fragment, container, false);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Non-null here because onCreateView always returns an inflated root.
        View view = getView();

        title = (TextView) view.findViewById(R.id.title);
        View v = view.findViewById(R.id.share_settings);
        v.setOnClickListener(this);

        v = view.findViewById(R.id.loved_button);
        v.setOnClickListener(this);

        // setup connect buttons
        v = view.findViewById(R.id.connect_facebook);
        v.setOnClickListener(this);
        v = view.findViewById(R.id.connect_twitter);
        v.setOnClickListener(this);
        v = view.findViewById(R.id.connect_tumblr);
        v.setOnClickListener(this);
        v = view.findViewById(R.id.connect_foursquare);
        v.setOnClickListener(this);
        v = view.findViewById(R.id.connect_flickr);
        v.setOnClickListener(this);

        // Logged only on a fresh creation, not when the fragment is rebuilt from saved state, so
        // one visit to this step is counted once.
        if (savedInstanceState == null) {
            Metrics.log(Metrics.Spot.spot, Metrics.Spot.step_4_details, Metrics.Explore.viewed, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // to make sure activated checks set correctly on resume
        enableDisableSharing();

        // The cast ties this fragment to SpotActivity; any other host fails here with a
        // ClassCastException.
        SpotActivity spotAct = ((SpotActivity) getActivity());
        Item i = spotAct.getDish();
        Place p = spotAct.getPlace();
        // The title is set only when both dish and place exist, for example "Tacos @ Corner Cafe"
        // with both names in bold; otherwise the layout's text stays.
        if (p != null && i != null) {
            MarkupStringBuilder msb = MarkupStringBuilder.obtain();
            msb.appendBold(i.name);
            msb.append(" @ ");
            msb.appendBold(p.name);
            title.setText(msb);
            // Hands the builder back, pairing with obtain() above.
            msb.recycle();
        }
        // The menu item is null until onCreateOptionsMenu runs. onPause hides it, so it is shown
        // again only for the fragment on top of the stack.
        if (spotAct.isOnTopOfStack(this) && uploadMenuItem != null) {
            uploadMenuItem.setVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (uploadMenuItem != null) {
            uploadMenuItem.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.spot_share, menu);
        BaseActivity.convertMenuWithSelectableState(menu);

        uploadMenuItem = menu.findItem(R.id.menu_upload);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the view becomes the menu item's action view rather than
        // part of a layout.
        View buttonParent = layoutInflater.inflate(R.layout.menu_button_submit, null);
        Button uploadButton = (Button) buttonParent.findViewById(R.id.menu_button);
        uploadButton.setText(R.string.spot_confirm_done_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the tap through the activity's onOptionsItemSelected with the real menu
                // item, so the custom button acts exactly like selecting the item.
                getSherlockActivity().onOptionsItemSelected(uploadMenuItem);
            }
        });
        uploadMenuItem.setActionView(buttonParent);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a = null;
        // Opening transitions slide in and closing ones slide out. Any other transit returns null,
        // which leaves the default behaviour. The enter flag is not consulted.
        if ((transit & FragmentTransaction.TRANSIT_FRAGMENT_OPEN) != 0) {
            a = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in);
        } else if ((transit & FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) != 0) {
            a = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
        }
        return a;
    }

    /**
     * Runs on each resume so the five checkbox and connect-button pairs reflect connections made
     * in settings meanwhile. With no current user, every setting is false, so all checkboxes hide
     * and all connect buttons show.
     */
    void enableDisableSharing() {
        User u = User.currentUser();
        View view = getView();
        CheckBox check;
        View   b;

        check = (CheckBox) view.findViewById(R.id.check_twitter);
        b     = view.findViewById(R.id.connect_twitter);
        enableCheckConnect(check, b, u != null ? u.twitter : false);


        check = (CheckBox) view.findViewById(R.id.check_facebook);
        b     = view.findViewById(R.id.connect_facebook);
        enableCheckConnect(check, b, u != null ? u.facebook : false);

        check = (CheckBox) view.findViewById(R.id.check_foursquare);
        b     = view.findViewById(R.id.connect_foursquare);
        enableCheckConnect(check, b, u != null ? u.foursquare : false);
        
        check = (CheckBox) view.findViewById(R.id.check_flickr);
        b     = view.findViewById(R.id.connect_flickr);
        enableCheckConnect(check, b, u != null ? u.flickr : false);

        check = (CheckBox) view.findViewById(R.id.check_tumblr);
        b     = view.findViewById(R.id.connect_tumblr);
        enableCheckConnect(check, b, u != null ? u.tumblr : false);
    }

    void enableCheckConnect(CheckBox check, View connect, boolean setting) {
        // Both login and the service flag are needed. For example, a logged-in user with twitter
        // false gets a hidden, unchecked box and a visible connect button.
        boolean enabled = User.isLoggedIn() && setting;
        check.setEnabled(enabled);
        check.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (!enabled) {
            // Clearing hidden boxes makes the matching shareOn method return false for a service
            // that is no longer connected.
            check.setChecked(false);
        }
        // Exactly one of the checkbox and the connect button is visible at a time.
        connect.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        final int share_settings_id = R.id.share_settings;
        final int connect_facebook_id = R.id.connect_facebook;
        final int connect_twitter_id = R.id.connect_twitter;
        final int connect_tumblr_id = R.id.connect_tumblr;
        final int connect_foursquare_id = R.id.connect_foursquare;
        final int connect_flickr_id = R.id.connect_flickr;

        if (share_settings_id == id) {
            // A null service opens the general settings page with no connect parameter.
            showShareSettings(null);
        } else if (R.id.loved_button == id) {
            CheckedTextView check = (CheckedTextView) v;
            check.toggle();
        } else if (connect_facebook_id == id) {
            showShareSettings(Constants.FACEBOOK);
        } else if (connect_twitter_id == id) {
            showShareSettings(Constants.TWITTER);
        } else if (connect_tumblr_id == id) {
            // Uses a literal because Constants defines no tumblr service name.
            showShareSettings("tumblr");
        } else if (connect_foursquare_id == id) {
            showShareSettings(Constants.FOURSQUARE);
        } else if (connect_flickr_id == id) {
            showShareSettings(Constants.FLICKR);
        }
    }

    void showShareSettings(String service) {
        String url;
        url = "http://www.foodapp.example/settings/notifications.html5?client=android";
        // Adds a connect parameter naming the service, so FACEBOOK appends "&connect=facebook" to
        // the settings URL.
        if (!TextUtils.isEmpty(service)) {
            url += "&connect=" + service;
        }

        final Activity activity = getActivity();
        final Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("url", url);
		HomeActivity.launchIntentOrAuth(activity, intent);
    }

    /**
     * Returns an empty string when nothing was typed. It throws if the view is gone.
     */
    public String getNote() {
        EditText edit = (EditText) getView().findViewById(R.id.edit_comments);
        return edit.getText().toString();
    }

    public boolean loved() {
        CheckedTextView check = (CheckedTextView) getView().findViewById(R.id.loved_button);
        return check.isChecked();
    }

    public boolean shareOnTwitter() {
        return isChecked(R.id.check_twitter);
    }

    public boolean shareOnFacebook() {
        return isChecked(R.id.check_facebook);
    }


    public boolean shareOnFoursquare() {
        return isChecked(R.id.check_foursquare);
    }

    public boolean shareOnFlickr() {
        return isChecked(R.id.check_flickr);
    }

    public boolean shareOnTumblr() {
        return isChecked(R.id.check_tumblr);
    }


    /**
     * Hidden boxes are always unchecked by enableCheckConnect, so unconnected services read as
     * false here.
     */
    private boolean isChecked(int check_id) {
        CheckBox check = (CheckBox) getView().findViewById(check_id);
        return check.isChecked();
    }
}
