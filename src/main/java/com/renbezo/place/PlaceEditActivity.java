/*
 * Hosts the place form, map and edit-history fragments, choosing the add or edit layout from the
 * mode extra. In add mode the done action returns the collected Place to the caller as the
 * activity result. In edit mode it asks for confirmation, and the confirm button's UPLOAD message
 * makes handleMessage call submitEdits to send the place in a request. The response handler posts
 * FINISH_WITH_PLACE or FINISH back through the same handler, where the result is set and the
 * screen closes. In add mode the form and map are rearranged per orientation until the map screen
 * is tapped, which collapses the form and hands control to the map.
 */
package com.renbezo.place;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.CustomDialogFragment;
import com.renbezo.DashboardActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.animation.LayoutParamAnimation;
import com.renbezo.model.Place;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.DialogUtilities;

import org.json.JSONObject;

/**
 * This activity contains several fragments for editing the place form, editing
 * the location on a map, and viewing the edit history. This activity is used
 * <ul>
 * <li>to add a new place (MODE_ADD),</li>
 * <li>and to edit any place (MODE_EDIT).</li>
 * </ul>
 * When adding a place, the form and map are stacked vertically in portrait and
 * placed side-by-side in landscape.
 */
public class PlaceEditActivity extends BaseActivity implements Handler.Callback, Animation.AnimationListener, View.OnClickListener, DialogInterface.OnClickListener {

    static final String TAG = "PlaceEdit";

    public static final String MODE = "mode";
    public static final String PLACE_NAME = "placeName";
    public static final String PHOTO_LOCATION = "photo-location";
    /**
     * Action of the result intent returned after a successful edit, carrying the updated place
     * under the "place" extra.
     */
    public static final String PLACE_UPDATED = "place-updated";

    public static final int MODE_ADD = 1;
    public static final int MODE_EDIT = 2;

    /**
     * Message codes handled by handleMessage; they share one handler with the confirmation
     * dialog's button message.
     */
    static final int UPLOAD = 256;
    static final int NETWORK_ERROR_RETRY = 257;
    static final int FINISH_WITH_PLACE = 258;
    static final int FINISH = 259;

    static final int DIALOG_PROGRESS = 1;

    static final int PRIMARY_ANIMATION_DURATION = 500;

    int mode;

    /**
     * Created on the activity's thread with this activity as callback, so every message it sends
     * or obtains ends in handleMessage.
     */
    Handler handler = new Handler(this);

    PlaceEditFormFragment formFragment;
    PlaceEditMapFragment mapFragment;
    EditHistoryFragment historyFragment;

    MenuItem doneMenuItem;

    Dialog progressDialog;

    boolean isLandscape = false;
    /**
     * Layout weights for form and map side by side in landscape; a form fraction of 0.4 gives
     * {0.4, 0.6}, always summing to 1.
     */
    float[] landscapeProportions;
    /**
     * Once true, the orientation methods stop rearranging the layout and map taps are ignored;
     * nothing in this class sets it back to false.
     */
    boolean inMapMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // Without extras, or without a mode extra, the activity runs in add mode.
        mode = MODE_ADD;
        if (b != null) {
            mode = b.getInt(MODE, MODE_ADD);
        }
        if (mode == MODE_EDIT) {
            setContentView(R.layout.place_edit);
        } else {
            setContentView(R.layout.place_add);
        }
        FragmentManager fm = getSupportFragmentManager();
        // mapFragment and historyFragment are null when the chosen layout lacks them, which is why
        // mapFragment is checked before every use.
        formFragment = (PlaceEditFormFragment) fm.findFragmentById(R.id.form_fragment);
        mapFragment = (PlaceEditMapFragment) fm.findFragmentById(R.id.map_fragment);
        historyFragment = (EditHistoryFragment) fm.findFragmentById(R.id.history_fragment);

        final Resources r = getResources();
        isLandscape = r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        landscapeProportions = new float[2];
        // getFraction with base 1 returns the fraction itself, and the map's share is its
        // complement.
        landscapeProportions[0] = r.getFraction(R.dimen.place_add_form_land, 1, 1);
        landscapeProportions[1] = 1f - landscapeProportions[0];

        if (mapFragment != null) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.top_level);
            View v = ll.findViewById(R.id.map_screen);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replacing the intent makes later getIntent calls, such as in collectFormData and
        // getEditedPlaceId, read the newest extras.
        setIntent(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is read again on every resume so the add-mode arrangement matches the
        // configuration the activity comes back in.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            configureLandscape();
        } else {
            configurePortrait();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the activity receives a configuration change without being recreated, the layout is
        // re-applied for the new orientation.
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            configureLandscape();
        } else {
            configurePortrait();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.add_place, menu);
        BaseActivity.convertMenuWithSelectableState(menu);
        doneMenuItem = menu.findItem(R.id.menu_done);
        // The custom Button stands in for the done item; its click forwards to
        // onOptionsItemSelected with doneMenuItem, so both go through one path.
        View v = getLayoutInflater().inflate(R.layout.menu_button_submit, null);
        Button b = (Button) v.findViewById(R.id.menu_button);
        b.setText(R.string.spot_confirm_done_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaceEditActivity.this.onOptionsItemSelected(doneMenuItem);
            }
        });
        doneMenuItem.setActionView(v);

        // customize action bar labels
        if (mode == MODE_EDIT && doneMenuItem != null) {
            doneMenuItem.setTitle(R.string.place_edit_submit_edit);
            b.setText(R.string.place_edit_submit_edit);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Restarts the dashboard, clearing activities above it, then closes this screen.
                Intent upIntent = new Intent(this, DashboardActivity.class);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
            }
            break;
           case R.id.menu_done: {
                // Add mode sends nothing over the network; the caller gets the collected place as
                // the result, and the break keeps the edit branch from running.
                if (mode == MODE_ADD) {
                    Intent data = new Intent();
                    data.putExtra("place", collectFormData());
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                }
                if (mode == MODE_EDIT) {
                    checkSubmitEdits();
                }
            }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Map and form display side-by-side
     */
    void configureLandscape() {
        // Applies only in add mode before map mode. Width 0 with weights splits the row by
        // proportion, so weights 0.4 and 0.6 give the form 40% of the width.
        if (mode == MODE_ADD && !inMapMode) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.top_level);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            View v = ll.findViewById(R.id.form_fragment);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.width = 0;
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.weight = landscapeProportions[0];
            v.setLayoutParams(lp);
            v = ll.findViewById(R.id.map_fragment);
            if (v != null) {
                lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = 0;
                lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.weight = landscapeProportions[1];
                v.setLayoutParams(lp);
            }
        }
    }

    /**
     * Form stacked on top of the map
     */
    void configurePortrait() {
        if (mode == MODE_ADD && !inMapMode) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.top_level);
            ll.setOrientation(LinearLayout.VERTICAL);
            View v = ll.findViewById(R.id.form_fragment);
            // New params replace the landscape weights: the form wraps its content, and the map is
            // set to MATCH_PARENT in both directions.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(lp);
            v = ll.findViewById(R.id.map_fragment);
            if (v != null) {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                v.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch (id) {
            case DIALOG_PROGRESS:
                // The dialog is kept in progressDialog so showProgressDialog can reach its message
                // and progress views; touches outside it do not cancel it.
                d = DialogUtilities.newCustomDialog(this, R.layout.progress_dialog);
                d.setCanceledOnTouchOutside(false);
                progressDialog = d;
                break;
        }

        if (d == null) {
            d = super.onCreateDialog(id);
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_PROGRESS:
                // The progress bar is hidden and shown again each time the dialog is prepared.
                ProgressBar pb = (ProgressBar) dialog.findViewById(android.R.id.progress);
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                }
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps count only while not in map mode, so the collapse animation is not started twice.
        if (R.id.map_screen == v.getId()) {
            if (!inMapMode) {
                onMapScreenTapped();
            }
        }
    }

    void onMapScreenTapped() {
        transitionToMapMode();
        if (mapFragment != null) {
            mapFragment.activateMapMode();
        }
    }

    /**
     * Marks map mode, then animates the form's size to zero over PRIMARY_ANIMATION_DURATION. In
     * landscape the weights are dropped and the form's width is pinned to its current pixels, so
     * the width animation, not the weight, sets its size. For example, a 400 px form shrinks from
     * 400 to 0 in 500 ms. In portrait its height shrinks instead.
     */
    void transitionToMapMode() {
        inMapMode = true;
        LinearLayout ll = (LinearLayout) findViewById(R.id.top_level);
        View v = ll.findViewById(R.id.form_fragment);
        Animation a = null;
        if (isLandscape) {
            a = new LayoutParamAnimation.Width(v, v.getWidth(), 0);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.width = v.getWidth();
            lp.weight = 0f;
            ll.setWeightSum(0);
        } else {
            a = new LayoutParamAnimation.Height(v, v.getHeight(), 0);
        }
        a.setDuration(PRIMARY_ANIMATION_DURATION);
        a.setAnimationListener(this);
        ll.startAnimation(a);
    }

    public String getPlaceName() {
        return formFragment != null ? formFragment.getPlaceName() : null;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Once the collapse is done, the form view is set to GONE so it no longer takes space or
     * touches.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        LinearLayout ll = (LinearLayout)findViewById(R.id.top_level);
        if (ll != null) {
            View v = ll.findViewById(R.id.form_fragment);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * If the map fragment reports a changed place, the whole place comes from the map; otherwise
     * it comes from the form. For form data, a field left empty in the form but filled in the
     * intent's original place becomes "". For example, an original city with a value and an empty
     * city field gives city "", while fields the original lacked stay as collected. The distance
     * is recomputed in both cases.
     */
    Place collectFormData() {
        Place place = null;

        if ((mapFragment != null) && mapFragment.placeChanged()) {
            place = mapFragment.collect();
        } else {
            place = formFragment.collect();

            // if editing a place then keep empty address fields blank instead of null
            Place originalPlace = (Place) getIntent().getParcelableExtra("place");
            if (originalPlace != null) {
                if (TextUtils.isEmpty(place.address) && !TextUtils.isEmpty(originalPlace.address)) {
                    place.address = "";
                }
                if (TextUtils.isEmpty(place.city) && !TextUtils.isEmpty(originalPlace.city)) {
                    place.city = "";
                }
                if (TextUtils.isEmpty(place.state) && !TextUtils.isEmpty(originalPlace.state)) {
                    place.state = "";
                }
                if (TextUtils.isEmpty(place.country) && !TextUtils.isEmpty(originalPlace.country)) {
                    place.country = "";
                }
                if (TextUtils.isEmpty(place.phone) && !TextUtils.isEmpty(originalPlace.phone)) {
                    place.phone = "";
                }
                if (TextUtils.isEmpty(place.website) && !TextUtils.isEmpty(originalPlace.website)) {
                    place.website = "";
                }
            }
        }

        place.distance = place.distance();
        return place;
    }

    /**
     * Returns -1 when the intent has no place, which submitEdits treats as nothing to submit.
     */
    int getEditedPlaceId() {
        int id = -1;
        Bundle b = getIntent().getExtras();
        if ((b != null) && b.containsKey("place")) {
            final Place place = (Place) b.getParcelable("place");
            if (place != null) {
                id = place.uid;
            }
        }
        return id;
    }

    void checkSubmitEdits() {
        // A signed-out user is sent to authentication instead of the dialog; nothing here resumes
        // the submit afterwards.
        if (User.isNotLoggedIn()) {
            HomeActivity.showAuthentication(this);
        } else {
            CustomDialogFragment df = CustomDialogFragment.newInstance(R.string.place_edit_dialog_title, R.string.place_edit_dialog_message);
            // The positive button carries an UPLOAD message for this activity's handler; the
            // negative button only closes the dialog.
            df.setButton(DialogInterface.BUTTON_POSITIVE, R.string.place_edit_dialog_confirm, null, handler.obtainMessage(UPLOAD));
            df.setButton(DialogInterface.BUTTON_NEGATIVE, android.R.string.cancel, null, null);
            df.show(getSupportFragmentManager(), "dialog");
        }
    }

    void submitEdits() {
        if (!isFinishing()) {
            final int placeId = getEditedPlaceId();
            // Without a positive id, nothing happens: no progress is shown and no request is sent.
            if (placeId > 0) {
                final AsyncHttpRequest r;
                if (doneMenuItem != null) {
                    // The done item is hidden while the request runs and made visible again by the
                    // response handler.
                    doneMenuItem.setVisible(false);
                }
                showProgressDialog(getString(R.string.place_edit_uploading));
                setActionBarProgress(Boolean.TRUE);
                Place editedPlace = collectFormData();
                if (editedPlace != null) {
                    // The submitted place always carries the id from the intent's original place.
                    editedPlace.uid = placeId;
                }
                boolean changedCoords = false;
                if ((mapFragment != null) && mapFragment.placeChanged()) {
                    changedCoords = true;
                }
                // changedCoords tells the request whether the map fragment reported a changed
                // place.
                r = Renbezo.submitPlaceEdits(editedPlace, changedCoords, editsResponseHandler);
                // The edited place is stored on the request so the response handler can return it
                // through response.request.getUserData().
                r.setUserData(editedPlace);
            }
        }
    }

    /**
     * onFinish judges success by the status code read from the JSON body. Outside 200 to 299, for
     * example 422, add mode calls handleError and edit mode posts FINISH, closing without a
     * result. Success posts FINISH_WITH_PLACE with the stored place. onFailure skips all UI work
     * while the activity is finishing.
     */
    final JsonHttpResponseHandler editsResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onFinish(JSONObject json, AsyncHttpResponse response) {
            hideProgressDialog();
            setActionBarProgress(Boolean.FALSE);
            final int statusCode = Renbezo.getStatusCode(json);
            if ((statusCode < 200) || (statusCode > 299)) {
                if (mode == MODE_ADD) {
                    handleError(null);
                } else {
                    handler.sendEmptyMessage(FINISH);
                }
            } else {
                // Finishing is routed through the handler so handleMessage can apply its finishing
                // and paused checks.
                handler.sendMessage(handler.obtainMessage(FINISH_WITH_PLACE, response.request.getUserData()));
                if (doneMenuItem != null) {
                    doneMenuItem.setVisible(true);
                    doneMenuItem.setEnabled(true);
                }
            }
        }

        @Override
        public void onFailure(JSONObject error, AsyncHttpResponse response) {
            Log.d(TAG, "editsResponseHandler.onFailure " + response.statusCode + ": " + error);
            if (!isFinishing()) {
                hideProgressDialog();
                setActionBarProgress(Boolean.FALSE);
                if (mode == MODE_ADD) {
                    handleError(response);
                } else {
                    handler.sendEmptyMessage(FINISH);
                }
                if (doneMenuItem != null) {
                    doneMenuItem.setVisible(true);
                    doneMenuItem.setEnabled(true);
                }
            }
        }
    };

    /**
     * An open dialog is hidden first. The first showDialog call runs onCreateDialog, which assigns
     * progressDialog; that is why the field is checked again afterwards.
     */
    void showProgressDialog(CharSequence message) {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.hide();
        }
        showDialog(DIALOG_PROGRESS);
        if (progressDialog != null) {
            if (message != null) {
                TextView tv = (TextView) progressDialog.findViewById(android.R.id.message);
                tv.setText(message);
            }
            progressDialog.findViewById(android.R.id.progress).setVisibility(View.GONE);
            progressDialog.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses only a dialog that is showing.
     */
    void hideProgressDialog() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            dismissDialog(DIALOG_PROGRESS);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The positive button posts UPLOAD. The negative button posts NETWORK_ERROR_RETRY, which
        // handleMessage reports as handled without any further action.
        if (!isFinishing()) {
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (handler != null) {
                        handler.sendEmptyMessage(UPLOAD);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if (handler != null) {
                        handler.sendEmptyMessage(NETWORK_ERROR_RETRY);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case UPLOAD:
                submitEdits();
                break;

            case NETWORK_ERROR_RETRY:
                break;

            case FINISH_WITH_PLACE:
                // If the activity is paused or already finishing when the message arrives, it
                // neither sets a result nor finishes. Otherwise it returns the place in a
                // PLACE_UPDATED intent when one is attached.
                if (!isFinishing() && !paused) {
                    if (msg.obj instanceof Place) {
                        Place place = (Place)msg.obj;
                        Intent data = new Intent(PLACE_UPDATED);
                        data.putExtra("place", place);
                        setResult(RESULT_OK, data);
                    }
                    finish();
                }
                break;

            case FINISH:
                if (!isFinishing() && !paused) {
                    finish();
                }
                break;

            default:
                // Other codes return false so the handler treats them as not processed.
                handled = false;
        }

        return handled;
    }

}
