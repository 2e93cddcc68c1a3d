/*
 * Robolectric tests of the browse screen against the stub server: the stream of cards, the filter
 * tabs, search, the actions on a card, paging and the rating prompt. Every test begins with
 * launch(), which fills the controller, browse and stream fields that the other helpers read.
 * Input is sent as real touch events and then play() advances the clock frame by frame, so that
 * animations and clicks run to the end. The tests read the server's state only while holding the
 * store's lock. Holding that lock also keeps the server from answering, which lets a test inspect
 * a request still in flight or cancel it.
 */
package com.renbezo.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.TextView;

import com.renbezo.AppTest;
import com.renbezo.AuthenticationActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.WebViewActivity;
import com.renbezo.detail.DetailActivity;
import com.renbezo.model.Deal;
import com.renbezo.model.Sighting;
import com.renbezo.place.PlaceActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.Store;

/** The browse stream, its filters, search, card actions and the rating prompt. */
public class ExploreNearbyTest extends AppTest {

    /**
     * Kept so that a test can pause and resume the activity, for example around the sign-in screen
     * or to cut off a page load.
     */
    ActivityController<BrowseActivity> controller;
    BrowseActivity browse;
    /**
     * The tests read its data, loading flag, page counters and current request directly.
     */
    BrowseStreamFragment stream;

    /** The launcher, then the browse screen it opens, with its first cards shown. */
    void launch() {
        setDeviceLocation(37.7525, -122.4184);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, main).setup().get();
        // open() builds the browse screen from the intent that the launcher forwarded.
        open(shadowOf(home).getNextStartedActivity());
    }

    void open(Intent intent) {
        controller = Robolectric.buildActivity(BrowseActivity.class, intent).setup();
        browse = controller.get();
        stream = browse.streamFrag;
        // Both conditions are needed: the first cards have arrived and no load is still running,
        // so every test starts from a stream that has settled.
        waitFor(() -> stream.getSightingsCount() > 0 && !stream.loadingData);
    }

    /**
     * Runs the main looper frame by frame for ms of device time: the filter bar and the stream
     * animate with runnables that post themselves again at once and read the clock, which moves
     * on between a device's frames but not while Robolectric idles.
     */
    static void play(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each pass is one 16 ms frame. play(1000) runs 63 passes (t = 0, 16, … 992), so the clock
        // moves on by 1008 ms.
        for (long t = 0; t < ms; t += 16) {
            // A runnable that posts itself again would keep the looper busy forever, so a frame
            // runs at most 20 tasks and stops early once the looper is idle.
            for (int i = 0; i < 20 && !looper.isIdle(); i++)
                looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            try {
                // The short sleep lets work on other threads go on between frames.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // The method cannot throw a checked exception, so an interruption fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** A finger's tap on v at x, y. */
    static void tap(View v, int x, int y) {
        // Both events use t as their down time. The up event comes 50 ms later at the same point,
        // so there is no movement and the gesture reads as a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the click and any animation it starts time to finish.
        play(1000);
    }

    void tapTab(int id) {
        View tab = browse.filterModes.findViewById(id);
        // The tap goes through the filter bar's own touch handling at the tab's centre; it does
        // not call performClick on the tab.
        int x = tab.getLeft() + tab.getWidth() / 2;
        // A tab that has scrolled out of the bar would miss the tap, so this fails early with a
        // clear message.
        assertTrue("tab on screen", x > 0 && x < browse.filterModes.getWidth());
        tap(browse.filterModes, x, tab.getHeight() / 2);
    }

    void showTab(int id) {
        tapTab(id);
        // Also waits for the load that the tap started.
        waitFor(() -> !stream.loadingData);
    }

    /** A finger drags the stream by dx (negative: towards the later cards). */
    void swipe(int dx) {
        View v = stream.streamView;
        long t = SystemClock.uptimeMillis();
        // The drag starts at the centre. With dx = -480, each of the ten moves adds 48 px every 10
        // ms, and the finger lifts at t + 110 at x - 480.
        int x = v.getWidth() / 2, y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Leaves time for the fling and the stream's settling animation.
        play(2000);
    }

    void menu(int id) {
        // Calls the item's handler directly, without opening the menu.
        browse.onOptionsItemSelected(browse.menu.findItem(id));
    }

    /** Sighting ids of the stream in order; a deal shows as its negated id. */
    List<Integer> shown() {
        List<Integer> ids = new ArrayList<>();
        // Deals sit in the same list as a subclass of Sighting, so they must be told apart.
        for (Sighting s : stream.data)
            ids.add(s instanceof Deal ? -s.id : s.id);
        return ids;
    }

    SightingView card(int sightingId) {
        // Two frames, so the children reflect the latest data before they are searched.
        play(32);
        // Only attached children are searched; a card that is off screen ends in the
        // AssertionError.
        for (int i = 0; i < stream.streamView.getChildCount(); i++) {
            View v = stream.streamView.getChildAt(i);
            if (v instanceof SightingView && ((SightingView) v).getSighting().id == sightingId)
                return (SightingView) v;
        }
        throw new AssertionError("no card of sighting " + sightingId);
    }

    View root() {
        return browse.getWindow().getDecorView();
    }

    static String markOf(int personId, int sightingId) {
        // The lock gives a consistent read, and it also blocks the server for as long as it is
        // held.
        synchronized (server.store()) {
            Store.Mark k = server.store().markOf(personId, sightingId);
            // null means the person has no mark on that sighting.
            return k != null ? k.action : null;
        }
    }

    static boolean hidden(String key) {
        synchronized (server.store()) {
            // Keys have the form person:item:id, as in "91:item:3" below.
            return server.store().hidden.contains(key);
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    Dialog dialog(String tag) {
        DialogFragment f = (DialogFragment) browse.getSupportFragmentManager().findFragmentByTag(tag);
        // null when the fragment is not added or its dialog has not been created yet.
        return f != null ? f.getDialog() : null;
    }

    /* ============================== Jobs ============================== */

    @Test
    public void streamShowsNearbyDishCardsWithPhotosAndOpensThem() {
        launch();
        // The server's best sort; a deal of the area follows the page's first sighting.
        assertEquals(List.of(3, -1, 10, 6, 7, 1, 5, 2, 12, 8, 4), shown());
        // The first card of the stream.
        SightingView first = card(3);
        assertTrue(texts(first).containsAll(List.of("Pho", "at Golden Bowl Noodles", "3.4 miles")));
        // The photo comes from the server through the disk cache.
        waitFor(() -> !first.isShowingPlaceholder());
        // The photo must also be in the cache, not just drawn.
        assertTrue(first.getSighting().hasPhotoCached());

        first.findViewById(R.id.photo).performClick();
        Intent detail = shadowOf(browse).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The whole sighting is passed as a parcelable extra.
        assertEquals(3, ((Sighting) detail.getParcelableExtra("sighting")).id);

        TextView subtitle = first.findViewById(R.id.subtitle);
        Spanned link = (Spanned) subtitle.getText();
        // The place link is a span in the subtitle. Its onClick is called directly because a tap
        // would need the span's position in the layout.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(subtitle);
        Intent place = shadowOf(browse).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
    }

    @Test
    public void refreshFollowsTheDeviceAndTheLabelShowsItsAddress() {
        launch();
        waitFor(() -> texts(root()).contains("Near 2889 Mission St"));
        menu(R.id.menu_refresh);
        // The location changes after the refresh starts, and the label and the distances must
        // follow it.
        setDeviceLocation(37.7826, -122.4686);
        // The stand-in geocoder's address of the new place; the cards measure from there.
        waitFor(() -> texts(root()).contains("Near 1040 Clement St"));
        // A card at 0 feet shows that distances are now measured from the new location.
        waitFor(() -> !stream.loadingData && texts(stream.streamView).contains("0 feet"));
    }

    @Test
    public void filtersShowWhatTheServerComputesAndNeedASession() {
        launch();
        showTab(R.id.filter_nearest);
        showTab(R.id.filter_latest);
        showTab(R.id.filter_following);
        // Signed out, the following filter asks for a sign-in.
        assertTrue(texts(root()).contains("Sign in to see dishes from people you follow."));
        // In the empty stream, the action button leads to sign-in.
        stream.noResultsView.findViewById(R.id.action_button).performClick();
        Intent auth = shadowOf(browse).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        // The browse screen is paused while sign-in is showing and resumed afterwards, as on a
        // device, and the wait below sees the list loaded after the resume.
        controller.pause();
        AuthenticationActivity signIn = Robolectric.buildActivity(AuthenticationActivity.class, auth).setup().get();
        ((TextView) signIn.findViewById(R.id.edit_login_email)).setText("ann@example.com");
        ((TextView) signIn.findViewById(R.id.edit_login_password)).setText("annpass1");
        signIn.findViewById(R.id.btn_submit_login).performClick();
        // The sign-in screen finishing marks a successful sign-in.
        waitFor(signIn::isFinishing);
        controller.resume();
        // Ann follows Ben, Chloe, Casa Verde and Tonkotsu Ramen; nearest first.
        waitFor(() -> !stream.loadingData && shown().equals(List.of(1, -1, 2, 12, 10, 7, 6, 3, 4, 9)));

        showTab(R.id.filter_deals);
        // The deals filter shows only deals, so every id is negative.
        assertEquals(List.of(-1, -2, -3), shown());
        assertTrue(texts(root()).containsAll(List.of("2 for 1 burritos", "Casa Verde Taqueria, weekdays")));
        // This list is compared as a set, so its order is not checked.
        showTab(R.id.filter_me);
        // What Ann spotted or marked.
        assertEquals(new TreeSet<>(List.of(1, 2, 3, 5, 6, 10, -1)), new TreeSet<>(shown()));
    }

    @Test
    public void searchShowsTheMatchesAndClosingRestoresTheStream() {
        launch();
        menu(R.id.menu_search);
        TextView query = browse.searchView.findViewById(R.id.search_src_text);
        query.setText("noodles");
        // Submits the query the way the keyboard's search key does.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !stream.loadingData && shown().equals(List.of(3, -1, 4)));
        assertTrue(texts(root()).containsAll(List.of("Pho", "at Golden Bowl Noodles", "noodles")));

        // Closing the search brings back the best-sorted stream that launch showed.
        browse.searchView.findViewById(R.id.search_close_btn).performClick();
        waitFor(() -> !stream.loadingData && shown().equals(List.of(3, -1, 10, 6, 7, 1, 5, 2, 12, 8, 4)));
        assertFalse(texts(root()).contains("noodles"));

        // A dish name tapped elsewhere opens the browse screen on its search.
        HomeActivity.doSearch(browse, "chowder");
        // doSearch starts a new browse screen, and open() points every field at it, so the rest of
        // the test reads the new screen.
        open(shadowOf(browse).getNextStartedActivity());
        waitFor(() -> !stream.loadingData && shown().equals(List.of(8, -1, 9)));
        assertTrue(texts(root()).containsAll(List.of("Cioppino", "at Harbor Chowder House", "chowder")));
    }

    @Test
    public void cardActionsToggleOnTheCardAndOnTheServer() {
        launch();
        signIn("editors@example.com", "editorspass1");
        SightingView pho = card(3);
        Sighting s = pho.getSighting();
        // The right button opens the card's control tab, and only then is the want button tapped.
        pho.findViewById(R.id.controltab_right_button).performClick();
        pho.findViewById(R.id.controltab_want).performClick();
        play(1000);
        // Waits for both the mark on the server and the flag on the card's sighting.
        waitFor(() -> "want".equals(markOf(91, 3)) && s.wanted);
        assertTrue(((Checkable) pho.findViewById(R.id.controltab_want)).isChecked());
        // The first want explains itself; its "show me" button opens the "me" filter.
        dialog("dialog").findViewById(android.R.id.button2).performClick();
        play(1000);
        // Waits until the filter change has landed and its load is done.
        waitFor(() -> browse.getCurrentFilter() == 106 && !stream.loadingData);
        assertEquals(List.of(3, -1), shown());

        // Loved replaces the want; loved again takes it back. The stream moves on after each.
        card(3).findViewById(R.id.controltab_right_button).performClick();
        card(3).findViewById(R.id.controltab_loved).performClick();
        play(1000);
        // The "me" list holds its own copy of sighting 3, first in [3, -1], so the flags are
        // checked on that copy and not on s from the earlier list.
        Sighting pho2 = stream.data.get(0);
        waitFor(() -> "loved".equals(markOf(91, 3)) && pho2.nommed && !pho2.wanted);
        // A positive drag goes back towards earlier cards, because the stream moved on after the
        // toggle.
        swipe(stream.streamView.getWidth());
        assertTrue(((Checkable) card(3).findViewById(R.id.controltab_loved)).isChecked());
        // A second tap on loved removes the mark.
        card(3).findViewById(R.id.controltab_loved).performClick();
        play(1000);
        waitFor(() -> markOf(91, 3) == null && !pho2.nommed);

        // Hiding the dish ghosts the card; back on it, its button shows it again.
        swipe(stream.streamView.getWidth());
        card(3).findViewById(R.id.controltab_left_button).performClick();
        card(3).findViewById(R.id.controltab_hide_dish).performClick();
        play(1000);
        // The hidden key has the form person:item:id.
        waitFor(() -> hidden("91:item:3"));
        swipe(stream.streamView.getWidth());
        SightingView ghost = card(3);
        assertTrue(ghost.ghostMode);
        assertTrue(texts(ghost).containsAll(List.of("Pho is hidden everywhere.", "Undo")));
        // Tapping the ghost card's button must clear the hidden key on the server and end ghost
        // mode on the card.
        ghost.findViewById(R.id.button1).performClick();
        waitFor(() -> !hidden("91:item:3") && !ghost.ghostMode);

        // A deal opens its page.
        View deal = stream.streamView.getChildAt(1);
        // The tap lands halfway between the deal's left edge and the stream's right edge, at the
        // deal's middle height, so the stream's touch handling picks it.
        tap(stream.streamView, (deal.getLeft() + stream.streamView.getWidth()) / 2, deal.getTop() + deal.getHeight() / 2);
        Intent web = shadowOf(browse).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The deal's page is passed to the web view as its url extra.
        assertEquals("http://deals.example.com/1", web.getStringExtra("url"));
        // The tap count is recorded on the server, so the test polls it under the lock.
        waitFor(() -> {
            synchronized (server.store()) {
                return server.store().deals.get(1).taps == 1;
            }
        });
    }

    @Test
    public void ratingPromptComesOnItsSeventhShowingAndItsButtonsDoWhatTheyName() {
        // A user of long ago, with five stream showings so far.
        prefs().edit().putLong(RatingDialogFragment.LAUNCH_COUNT, 5).putLong(RatingDialogFragment.FIRST_LAUNCH, 1).commit();
        launch();
        // Gives any posted dialog time to appear.
        play(100);
        // The count was preset to 5, so launching makes this the sixth showing, and no prompt
        // appears.
        assertNull(dialog("rating-dialog"));
        tapTab(R.id.filter_best); // the current tab again: a reload
        // The reload is the seventh showing, and the prompt appears.
        waitFor(() -> dialog("rating-dialog") != null);
        Dialog rating = dialog("rating-dialog");
        assertTrue(texts(rating.getWindow().getDecorView()).contains("Rate it on Google Play"));
        // A height above zero shows that the button was laid out, not just present.
        assertTrue(rating.findViewById(R.id.plus_one_button).getHeight() > 0);
        rating.findViewById(R.id.plus_one_button).performClick();
        // The button starts an activity for a result with the fragment's request code.
        assertEquals(RatingDialogFragment.PLUS_ONE_REQUEST_CODE, shadowOf(browse).getNextStartedActivityForResult().requestCode);
        rating.findViewById(android.R.id.button1).performClick(); // remind me later
        assertFalse(rating.isShowing());
        // Remind me later removes FIRST_LAUNCH, which resets when the prompt comes due.
        assertFalse(prefs().contains(RatingDialogFragment.FIRST_LAUNCH));

        // With the count at 6, the next reload is the seventh showing again.
        prefs().edit().putLong(RatingDialogFragment.LAUNCH_COUNT, 6).putLong(RatingDialogFragment.FIRST_LAUNCH, 1).commit();
        tapTab(R.id.filter_best);
        // It must be a new dialog, not the one already closed.
        waitFor(() -> dialog("rating-dialog") != null && dialog("rating-dialog") != rating);
        dialog("rating-dialog").findViewById(R.id.google_play_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.renbezo",
                shadowOf(browse).getNextStartedActivity().getDataString());
        // Rated: never again.
        tapTab(R.id.filter_best);
        // The reload has to finish before the absence of the prompt means anything.
        waitFor(() -> !stream.loadingData);
        play(100);
        assertNull(dialog("rating-dialog"));
    }

    /* ============================== Rules ============================== */

    @Test
    public void eachFilterTabSendsItsSortAndFilter() {
        launch();
        int[] tabs = {R.id.filter_nearest, R.id.filter_latest, R.id.filter_following, R.id.filter_deals, R.id.filter_me};
        String[] sent = {"sightings nearest all", "sightings latest all", "sightings nearest following",
                "deals nearest deals", "sightings nearest me"};
        for (int i = 0; i < tabs.length; i++) {
            // e holds [path, sort, filter].
            String[] e = sent[i].split(" ");
            // The server answers once the store is free: the request in flight can be read.
            synchronized (server.store()) {
                // The tap happens while the lock is held, so the server cannot answer and the
                // request is still in flight when it is read.
                tapTab(tabs[i]);
                // The coordinates are those set by launch; page 1 and 10 per page are what the
                // stream asks for first.
                assertEquals(server.baseUrl() + "/" + e[0] + ".json?lat=37.7525&lng=-122.4184&page=1&per_page=10&sort="
                        + e[1] + "&filter=" + e[2] + "&l=en", stream.apiRequest.getUrl());
            }
            // The lock is released by now, so the load can finish.
            waitFor(() -> !stream.loadingData);
        }
    }

    @Test
    public void pagingLoadsTheNextPageAndStopsAtTheLast() {
        launch();
        // The server's first reply reports two pages.
        assertEquals(2, stream.totalPages);
        // Drags towards the later cards until page 2 has been requested. The cap of 20 stops the
        // loop if it never is.
        for (int i = 0; i < 20 && stream.currentPage < 2; i++)
            swipe(-stream.streamView.getWidth());
        // 14 is the store's sightings plus one deal for each of the two pages.
        waitFor(() -> !stream.loadingData && stream.getSightingsCount() == 14);
        // Every sighting of the server, and a deal with each page.
        TreeSet<Integer> all = new TreeSet<>(List.of(-1, -2));
        synchronized (server.store()) {
            all.addAll(server.store().sightings.keySet());
        }
        assertEquals(all, new TreeSet<>(shown()));
        // At the end of the last page no further page is asked for.
        for (int i = 0; i < 3; i++)
            swipe(-stream.streamView.getWidth());
        // The extra drags at the end change neither the count nor the page.
        assertEquals(14, stream.getSightingsCount());
        assertEquals(2, stream.currentPage);
        // No request is in flight.
        assertNull(stream.apiRequest);
        // The loading view is gone.
        assertEquals(View.GONE, stream.loadingView.getVisibility());
    }

    @Test
    public void aPageCutOffByLeavingLoadsAfterComingBack() {
        launch();
        // The server holds the next page's reply while the user leaves, so leaving cancels it.
        synchronized (server.store()) {
            // The page-2 request goes out while the lock is held, so its reply never arrives.
            for (int i = 0; i < 20 && stream.currentPage < 2; i++)
                swipe(-stream.streamView.getWidth());
            controller.pause();
            // The pause cancels the request and clears it without any answer from the server.
            waitFor(() -> stream.apiRequest == null);
        }
        // The lock is released; after resuming, more drags must ask for page 2 again.
        controller.resume();
        for (int i = 0; i < 5 && stream.getSightingsCount() < 14; i++)
            swipe(-stream.streamView.getWidth());
        waitFor(() -> !stream.loadingData && stream.getSightingsCount() == 14);
    }

    @Test
    public void aToggleTheServerRefusesRestoresTheCard() {
        launch();
        signIn("editors@example.com", "editorspass1");
        // The session ends on the server while the app still holds it.
        synchronized (server.store()) {
            // The server forgets every session while the app still holds its own.
            server.store().sessions.clear();
        }
        SightingView pho = card(3);
        Checkable loved = pho.findViewById(R.id.controltab_loved);
        pho.findViewById(R.id.controltab_right_button).performClick();
        pho.findViewById(R.id.controltab_loved).performClick();
        // The card shows the change at once, before the server answers.
        assertTrue(loved.isChecked());
        play(1000);
        // Once the server refuses, the card goes back to its former state.
        waitFor(() -> !loved.isChecked());
        assertFalse(pho.getSighting().nommed);
        // Nothing is stored on the server.
        assertNull(markOf(91, 3));
    }

    @Test
    public void noResultsButtonsLeadToTheirTargets() {
        launch();
        signIn("editors@example.com", "editorspass1");
        // The tabs end on "me", and that tab is empty for this account near here.
        for (int tab : new int[] {R.id.filter_nearest, R.id.filter_latest, R.id.filter_following, R.id.filter_deals, R.id.filter_me})
            showTab(tab);
        assertTrue(texts(root()).contains("You have not spotted any dishes near here."));
        List<Integer> nearest = List.of(1, -1, 2, 12, 10, 7, 6, 11, 5, 3, 4);
        TextView button = stream.noResultsView.findViewById(R.id.action_button);
        assertEquals("Explore Nearby", button.getText().toString());
        // The button leads away from the empty "me" filter to the nearest dishes.
        button.performClick();
        play(1000);
        waitFor(() -> !stream.loadingData && shown().equals(nearest));
        assertEquals(1, browse.getCurrentFilter());

        showTab(R.id.filter_latest);
        menu(R.id.menu_search);
        TextView query = browse.searchView.findViewById(R.id.search_src_text);
        query.setText("lasagna");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query with no matches gives the same empty view with another text.
        waitFor(() -> texts(root()).contains("No dishes match your search."));
        // The same button now also drops the search.
        stream.noResultsView.findViewById(R.id.action_button).performClick();
        play(1000);
        // The search is gone and the nearest tab shows the nearest dishes.
        waitFor(() -> !stream.loadingData && shown().equals(nearest));
        assertEquals(1, browse.getCurrentFilter());
        // The query text is gone from the screen.
        assertFalse(texts(root()).contains("lasagna"));
    }
}
