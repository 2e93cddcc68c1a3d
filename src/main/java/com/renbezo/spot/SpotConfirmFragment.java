/*
 * Shows the confirmation pane after a review is posted: first the photo thumbnail with a bold
 * "dish @ place" title, then a success web page. setReview posts START_LOAD with the page address.
 * handleMessage loads that address into the web view and either shows it at once or schedules
 * SHOW_WEB_VIEW, so the photo stays up for at least MIN_PHOTO_VIEW_TIME milliseconds after
 * onResume set loadStart. showWebView flips to the page, sets the success title and reveals the
 * add and done menu items, which onCreateOptionsMenu hides. The layout is rearranged for landscape
 * or portrait on resume and on each configuration change.
 */
package com.renbezo.spot;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.R;
import com.renbezo.WebViewFragment;
import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.model.Review;
import com.renbezo.util.MarkupStringBuilder;

public class SpotConfirmFragment extends WebViewFragment
                                 implements Handler.Callback
{
    static final String TAG = "SpotConfirm";

    // Handler messages
    static final int START_LOAD = 256;
    /**
     * Message codes for this fragment's handler. handleMessage passes any other code to the base
     * class.
     */
    static final int SHOW_WEB_VIEW = 257;

    // Amount of time we want user to see photo
    static final int MIN_PHOTO_VIEW_TIME = 3000;

    // Layout views
    TextView title;
    ImageView photo;

    // Load delay management
    long loadStart;

    // Menu items
    MenuItem addMenuItem;
    MenuItem doneMenuItem;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for options menu callbacks so that onCreateOptionsMenu is called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        layoutId = R.layout.spot_confirm_fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up here because the fragment's view hierarchy exists by
        // onActivityCreated.
        View parent = getView();
        title = (TextView)parent.findViewById(R.id.title);
        photo = (ImageView)parent.findViewById(R.id.photo);

        View shadow = parent.findViewById(R.id.shadow);
        // The shadow view is optional in the layout; when it is present it is hidden.
        if(shadow != null) {
            shadow.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory()");
        super.onLowMemory();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Get orientation and display appropriate layout.
        boolean landscape = getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE;
        if(landscape) {
            configureLandscape();
        } else {
            configurePortrait();
        }

        // Set the photo on the header and the page title.
        SpotActivity activity = (SpotActivity)getActivity();
        {
            // The thumbnail comes from the hosting SpotActivity. If it is null, the image view
            // keeps whatever it already shows.
            Bitmap thumbnail = activity.getPhotoThumbnail();
            if(thumbnail != null) {
                photo.setImageBitmap(thumbnail);
            }
        }
        {
            Item d = activity.getDish();
            Place p = activity.getPlace();

            // Builds, e.g., **Ramen** @ **Noodle Bar**. With no dish only the place appears, with
            // no place the text ends in " @ ", and with neither the title is empty.
            MarkupStringBuilder sb = MarkupStringBuilder.obtain();
            if(d != null) {
                sb.appendBold(d.name).append(" @ ");
            }
            if(p != null) {
                sb.appendBold(p.name);
            }
            title.setText(sb);
            // recycle pairs with the obtain call above, so sb must not be used after this line.
            sb.recycle();
        }

        // Marks when the photo became visible. handleMessage measures the minimum viewing time
        // from this moment.
        loadStart = System.currentTimeMillis();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.spot_confirm, menu);
        // Convert it to the corresponding stateful icon
        BaseActivity.convertMenuWithSelectableState(menu);
        // Both items stay hidden until showWebView reveals them. The fields keep references to the
        // items so it can do so.
        addMenuItem = menu.findItem(R.id.menu_add);
        addMenuItem.setVisible(false);
        doneMenuItem = menu.findItem(R.id.menu_done);
        doneMenuItem.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Upload is consumed here without any action; every other item goes to the base class.
        return (R.id.menu_upload == item.getItemId())
               ? true
               : super.onOptionsItemSelected(item);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the layout for the new orientation, the same choice onResume makes.
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(landscape) {
            configureLandscape();
        } else {
            configurePortrait();
        }
        super.onConfigurationChanged(newConfig);
    }


    void configureLandscape() {
        // In landscape the photo and title sit side by side, so the title is padded left and right
        // instead of top and bottom.
        LinearLayout layout = (LinearLayout)getView().findViewById(R.id.photo_group);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Pad title
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                             10.0f,
                                             getResources().getDisplayMetrics());
        // 10dp is converted to pixels and truncated by the int cast, e.g. 20px at density 2.0.
        title.setPadding((int)dp, 0, (int)dp, 0);

        // Resize image so that it fills entire height of layout.
        View image = layout.findViewById(R.id.photo);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)image.getLayoutParams();
        // The photo stretches to the full height of the horizontal group.
        params.height = LinearLayout.LayoutParams.FILL_PARENT;
        image.setLayoutParams(params);
    }


    void configurePortrait() {
        // In portrait the photo and title are stacked, with the padding above and below the title.
        LinearLayout layout = (LinearLayout)getView().findViewById(R.id.photo_group);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Pad title
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                             10.0f,
                                             getResources().getDisplayMetrics());
        title.setPadding(0, (int)dp, 0, (int)dp);

        // Resize image so that it is a 300dp x 300dp square.
        float dp2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                              300.0f,
                                              getResources().getDisplayMetrics());
        View image = layout.findViewById(R.id.photo);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)image.getLayoutParams();
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 300dp at density 2.625 is
        // 787.5, which gives 788.
        params.width = (int)(0.5f + dp2);
        // The height copies the width, so the photo is square.
        params.height = params.width;
        image.setLayoutParams(params);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Slides in from the left on open and out to the right on close. Any other transit returns
        // null, so no custom animation is supplied.
        return (0 != (transit & FragmentTransaction.TRANSIT_FRAGMENT_OPEN))
               ? AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in)
               : (0 != (transit & FragmentTransaction.TRANSIT_FRAGMENT_CLOSE))
                 ? AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out)
                 : null;
    }

    // Public API

    public void setReview(Review review) {
        // Only the review id goes into the page address. The load is posted through the handler
        // rather than run directly, so handleMessage can first check that the fragment is resumed.
        int reviewId = review.reviewID;
        String url = "http://www.dishsite.example/reviews/" + reviewId + "/success.html5?client=android";
        handler.sendMessage(handler.obtainMessage(START_LOAD, url));
    }

    // Handler.Callback

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch(msg.what) {
            case START_LOAD :
                // A load that arrives while the fragment is not resumed is consumed and dropped.
                if(!isResumed()) {
                    handled = true;
                    break;
                }
                // With no web view or no address there is no break, so control falls into default
                // and the base class handles START_LOAD.
                if(webView != null && msg.obj != null) {
                    // URL is posted in msg.obj
                    initWithURL((String)msg.obj);

                    // Example: if 1200 ms have passed since onResume, SHOW_WEB_VIEW is posted with
                    // an 1800 ms delay. At 3000 ms or more, the page shows immediately.
                    long delta = System.currentTimeMillis() - loadStart;
                    if(delta >= MIN_PHOTO_VIEW_TIME) {
                        showWebView();
                    } else {
                        handler.sendEmptyMessageDelayed(SHOW_WEB_VIEW, MIN_PHOTO_VIEW_TIME - delta);
                    }
                    handled = true;
                    break;
                }
            // Although default sits between the cases, it runs only for codes with no matching
            // case or through the fall-through from START_LOAD.
            default :
                handled = super.handleMessage(msg);
                break;
            case SHOW_WEB_VIEW :
                // A delayed message can arrive after a pause or after the web view is gone, and it
                // is then consumed with no effect.
                if(!isResumed() || webView == null) {
                    handled = true;
                    break;
                }
                showWebView();
                handled = true;
                break;
        }
        return handled;
    }

    void showWebView() {
        SpotActivity activity = (SpotActivity)getActivity();
        // The activity may be detached or finishing by the time a delayed message runs.
        if(activity == null || activity.isFinishing()) {
            return;
        }

        // Flipping to index 1, setting the success title and showing the menu items together make
        // up the success state. The items are null-checked because the options menu may not have
        // been created yet.
        ViewFlipper flipper = (ViewFlipper)getView().findViewById(R.id.top_level);
        flipper.setDisplayedChild(1);

        activity.setPageTitle(getText(R.string.spot_title_success));

        if(addMenuItem != null) {
            addMenuItem.setVisible(true);
        }
        if(doneMenuItem != null) {
            doneMenuItem.setVisible(true);
        }
    }
}
