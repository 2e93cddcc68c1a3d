/*
 * Robolectric tests of the dish detail page, run against a stub server whose store they read and
 * change under its lock. Most tests reach the page through openFirstCard, which walks from the
 * launcher through the browse stream to the page. Each step rebuilds the next activity from the
 * intent the previous one started, then waits for the page's asynchronous loads. Tests then tap
 * views or call handlers directly, and check checked states, the intents the page starts, and the
 * marks or flags the server stored. The signIn, waitFor, texts, setDeviceLocation and server
 * helpers are inherited from AppTest.
 */
package com.renbezo.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.renbezo.AppTest;
import com.renbezo.AuthenticationActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.browse.BrowseActivity;
import com.renbezo.feed.ReviewFeedActivity;
import com.renbezo.feed.SightingFeedActivity;
import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.net.Renbezo;
import com.renbezo.place.PlaceActivity;
import com.renbezo.spot.SpotActivity;
import com.renbezo.view.StreamView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/** A dish's page, sharing it and flagging it. */
public class DetailTest extends AppTest {

    /** Taps the first card of the browse stream: Pho at Golden Bowl Noodles, sighting 3. */
    static ActivityController<DetailActivity> openFirstCard() {
        // The location is fixed before any activity exists, so the browse screen built below
        // already has it when it loads its stream.
        setDeviceLocation(37.7525, -122.4184);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so home has already started the browse screen
        // when next() reads its queue.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class,
                next(home, BrowseActivity.class)).setup().get();
        // The stream fills asynchronously, so clicking before this text appears would find no
        // child at index 0.
        waitFor(() -> texts(browse.getWindow().getDecorView()).contains("at Golden Bowl Noodles"));
        StreamView stream = (StreamView) browse.findViewById(R.id.streamView);
        // The first child view is paired with the first visible adapter position, so the click
        // goes to whichever entry is rendered at the top.
        stream.performItemClick(stream.getChildAt(0), stream.getFirstVisiblePosition(), 0);
        // The controller, not just the activity, is kept so that callers can pause and resume the
        // page.
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class,
                next(browse, DetailActivity.class)).setup();
        // The partner links come last, from their own request.
        waitFor(() -> texts(c.get().getWindow().getDecorView()).contains("Read reviews"));
        return c;
    }

    /**
     * Pops the activity's queue of started intents, so successive calls check successive starts in
     * order. It fails when nothing was started or the target class differs.
     */
    static Intent next(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * The view must be a CheckedTextView; any other view type makes the cast throw.
     */
    static boolean checked(Activity a, int id) {
        return ((CheckedTextView) a.findViewById(id)).isChecked();
    }

    /**
     * Reads under the store's lock because the stub server changes the store on its own thread. It
     * returns the mark's action, or null when the person has no mark on that sighting.
     */
    static String markOf(int personId, int sightingId) {
        synchronized (server.store()) {
            Store.Mark k = server.store().markOf(personId, sightingId);
            return k != null ? k.action : null;
        }
    }

    /**
     * Dialogs appear after asynchronous work, so this polls until the most recent dialog exists
     * and is showing.
     */
    static Dialog shownDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The row's position is passed both as the position and as the id.
     */
    static void pick(Dialog listDialog, int position) {
        ListView list = (ListView) listDialog.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void dishPageShowsTheSightingFromTheServer() {
        // Signing in lets the page show the viewer's own mark and the marks of the people this
        // account follows.
        signIn("ann@example.com", "annpass1");
        DetailActivity detail = openFirstCard().get();

        List<String> shown = texts(detail.getWindow().getDecorView());
        // Dish, place, reviews, the people Ann follows who marked it, notes, guides, partner links.
        assertTrue(shown.toString(), shown.containsAll(List.of("Pho", "at Golden Bowl Noodles", "2 sightings",
                "Chloe Park tried it", "Ben Ortiz wanted it", "\"Rich broth, lots of basil.\"", "Ann Lee",
                "Noodle Crawl", "Read reviews", "188 reviews")));
        // A non-null drawable shows that the header photo was loaded and set.
        assertNotNull(((ImageView) detail.findViewById(R.id.header_photo)).getDrawable());
        ViewGroup highlights = (ViewGroup) detail.findViewById(R.id.header_highlightbar);
        // The first two children of the highlight bar must both be images.
        assertTrue(highlights.getChildAt(0) instanceof ImageView && highlights.getChildAt(1) instanceof ImageView);
        // Ann loved it when she spotted it.
        assertTrue(checked(detail, R.id.action_loved));
        assertFalse(checked(detail, R.id.action_want));
    }

    @Test
    public void toggleChangesTheButtonsAndTheServer() {
        signIn("ann@example.com", "annpass1");
        DetailActivity detail = openFirstCard().get();
        View want = detail.findViewById(R.id.action_want);

        // The button stays disabled while the request is in flight, so waiting for it to be
        // enabled again waits for the server's answer.
        want.performClick();
        waitFor(want::isEnabled);
        assertTrue(checked(detail, R.id.action_want));
        assertFalse(checked(detail, R.id.action_loved));
        // Person 1 now has a "want" mark on sighting 3, which replaced the earlier loved state.
        assertEquals("want", markOf(1, 3));

        // A second tap on the checked button clears the mark, both on screen and in the server's
        // store.
        want.performClick();
        waitFor(want::isEnabled);
        assertFalse(checked(detail, R.id.action_want));
        assertNull(markOf(1, 3));
    }

    @Test
    public void linksOpenThePlaceTheFeedsThePartnerAndTheSpotFlow() {
        // No sign-in here: every link checked below works while signed out.
        DetailActivity detail = openFirstCard().get();

        detail.findViewById(R.id.map).performClick();
        assertEquals(2, ((Place) next(detail, PlaceActivity.class).getParcelableExtra("place")).uid);

        TextView subtitle = (TextView) detail.findViewById(R.id.subtitle);
        Spanned link = (Spanned) subtitle.getText();
        // The span's onClick is called directly, as a tap routed through the text's link handling
        // would call it.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(subtitle);
        assertEquals(2, ((Place) next(detail, PlaceActivity.class).getParcelableExtra("place")).uid);

        detail.findViewById(R.id.header_highlightbar).performClick();
        // Each next() call consumes the start it checks, so each tap is verified against its own
        // intent.
        assertEquals(3, next(detail, SightingFeedActivity.class).getIntExtra(DetailActivity.SIGHTING_ID, -1));

        ((ViewGroup) detail.findViewById(R.id.table_reviews)).getChildAt(0).performClick();
        assertEquals(4, next(detail, ReviewFeedActivity.class).getIntExtra("review-id", -1));

        // Rows: phone, directions, then the partner link.
        ((ViewGroup) detail.findViewById(R.id.table_place_actions)).getChildAt(2).performClick();
        // The partner link is an implicit ACTION_VIEW intent without a component, so it is read
        // from the queue directly and not through next().
        Intent partner = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, partner.getAction());
        assertEquals("http://m.reviews.example.com/biz/golden-bowl", partner.getDataString());

        // The spot option is invoked through the handler with a wrapped menu item, because the
        // test has no menu on screen to tap.
        detail.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.menu_spot)));
        Intent spot = next(detail, SpotActivity.class);
        assertEquals(3, spot.getIntExtra("sighting_id", -1));
        assertEquals("Pho", ((Item) spot.getParcelableExtra("dish")).name);
        assertEquals(2, ((Place) spot.getParcelableExtra("place")).uid);
    }

    @Test
    public void actionTakenInTheSightingFeedShowsOnTheDishPage() {
        signIn("ann@example.com", "annpass1");
        ActivityController<DetailActivity> c = openFirstCard();
        DetailActivity detail = c.get();
        detail.findViewById(R.id.header_highlightbar).performClick();
        // The page is paused while the sighting feed is in front, as it would be on a device.
        c.pause();
        SightingFeedActivity feed = Robolectric.buildActivity(SightingFeedActivity.class,
                next(detail, SightingFeedActivity.class)).setup().get();
        waitFor(() -> feed.findViewById(R.id.controltab_loved) != null);

        // Ann takes back her love on the feed's card.
        feed.findViewById(R.id.controltab_loved).performClick();
        // The paused page must pick up the change made on the feed before it comes back to the
        // front.
        waitFor(() -> !checked(detail, R.id.action_loved));
        c.resume();
        // After resume, neither button may return to its old state, and the server holds no mark.
        assertFalse(checked(detail, R.id.action_loved));
        assertFalse(checked(detail, R.id.action_want));
        assertNull(markOf(1, 3));
    }

    @Test
    public void shareListsTheTargetsAndSendsThePageUrl() throws Exception {
        // A fake share target that accepts plain-text SEND intents is registered, so it is listed
        // among the share choices.
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(notes);
        shadowOf(pm).addIntentFilterForActivity(notes, filter);
        DetailActivity detail = openFirstCard().get();

        detail.findViewById(R.id.key_action_share).performClick();
        Dialog dialog = shownDialog();
        // The dialog title comes first, followed by the built-in choices with the registered
        // target in second place.
        assertEquals(List.of("Share This Dish", "Share on Google+", "org.example.notes", "Share on Facebook",
                "Share on Twitter", "Copy Link"), texts(dialog.getWindow().getDecorView()));

        // List position 1 is the registered target, because the title is not a row of the list.
        pick(dialog, 1);
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share intent is aimed at the chosen target's package.
        assertEquals("org.example.notes", sent.getPackage());
        // Sighting 3's current review is Chloe's, review 5.
        assertEquals(Renbezo.getReviewPageUrl(5), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(Renbezo.getReviewPageUrl(5).endsWith("/reviews/5"));
    }

    @Test
    public void flagSendsTheReasonAndCommentAfterSignIn() {
        DetailActivity detail = openFirstCard().get();
        View flag = detail.findViewById(R.id.key_action_flag);
        // While signed out, flagging starts the sign-in screen and not the reasons dialog.
        flag.performClick();
        next(detail, AuthenticationActivity.class);

        signIn("ben@example.com", "benpass1");
        // After sign-in, the same button on the same page opens the reasons dialog.
        flag.performClick();
        Dialog reasons = shownDialog();
        // Index 2 of the dialog's texts is list row 1, because the title sits at index 0; row 1 is
        // picked next.
        assertEquals("Wrong Location", texts(reasons.getWindow().getDecorView()).get(2));
        pick(reasons, 1);
        Dialog comment = shownDialog();
        ((EditText) comment.findViewById(R.id.new_comment)).setText("It is on Clement St");
        comment.findViewById(R.id.saveButton).performClick();

        waitFor(() -> {
            synchronized (server.store()) {
                return !server.store().flags.isEmpty();
            }
        });
        synchronized (server.store()) {
            Store.Flag f = server.store().flags.get(0);
            // The flag records review 5, sighting 3, and person 2, the account that signed in just
            // before.
            assertEquals(List.of(5, 3, 2), List.of(f.reviewId, f.sightingId, f.personId));
            assertEquals("Wrong Location", f.flag);
            assertEquals("It is on Clement St", f.comment);
        }
    }

    @Test
    public void toggleRefusedForAnEndedSessionRollsBackAndAsksForSignIn() {
        signIn("ann@example.com", "annpass1");
        DetailActivity detail = openFirstCard().get();
        synchronized (server.store()) {
            // Clearing the server's sessions makes it refuse the token the app still holds.
            server.store().sessions.clear();
        }
        View want = detail.findViewById(R.id.action_want);
        want.performClick();
        waitFor(want::isEnabled);

        // The refused toggle is rolled back to the state before the tap, the server keeps its
        // "loved" mark, and the sign-in screen is started.
        assertFalse(checked(detail, R.id.action_want));
        assertTrue(checked(detail, R.id.action_loved));
        assertEquals("loved", markOf(1, 3));
        next(detail, AuthenticationActivity.class);
    }

    @Test
    public void sightingIdTheServerDoesNotKnow() {
        signIn("ann@example.com", "annpass1");
        // A place page's row opens the dish page with the id and the two names.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        // The server knows no sighting with id 999.
        intent.putExtra(DetailActivity.SIGHTING_ID, 999);
        intent.putExtra(DetailActivity.PLACE_NAME, "Golden Bowl Noodles");
        intent.putExtra(DetailActivity.ITEM_NAME, "Pho");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        View want = detail.findViewById(R.id.action_want);
        // The page keeps the names it was given; a toggle there is refused and rolled back.
        want.performClick();
        waitFor(want::isEnabled);

        List<String> shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Pho", "at Golden Bowl Noodles", "0 sightings")));
        // The loaded flag stays false because no sighting came back, while the passed-in names are
        // still shown.
        assertFalse(detail.loadedSighting);
        assertFalse(checked(detail, R.id.action_want));
        // The refusal is reported in a dialog that shows the network error string.
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(detail.getString(R.string.network_error)));
        assertNull(markOf(1, 999));
    }
}
