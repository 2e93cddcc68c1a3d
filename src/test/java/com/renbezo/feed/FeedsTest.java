/*
 * Robolectric tests of the feed screens (following, sighting, review, place, profile, mark and
 * expertise feeds) and of the actions on each card. Navigation follows the app's own started
 * intents: next() takes the app-wide started intent and builds that activity, so each screen runs
 * its real lifecycle. Helpers find views by their visible text, scroll a feed's list until a card
 * is rendered, and drive the dialogs shown in the fragment tagged "dialog". Server effects are
 * checked by reading the stub store under its lock. Some tests hold that lock to stall the server
 * at a chosen moment.
 */
package com.renbezo.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.renbezo.AppTest;
import com.renbezo.CustomDialogFragment;
import com.renbezo.DashboardActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.browse.BrowseActivity;
import com.renbezo.detail.DetailActivity;
import com.renbezo.detail.ListDialogFragment;
import com.renbezo.model.Action;
import com.renbezo.model.FeedReview;
import com.renbezo.model.FeedReviewEvent;
import com.renbezo.model.Review;
import com.renbezo.model.Sighting;
import com.renbezo.place.PlaceActivity;
import com.renbezo.profile.ProfileActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/** The feeds and the actions on their cards. */
public class FeedsTest extends AppTest {

    /** Builds the screen the activity started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        // The application's queue is read, so starts made from any context of the app are seen
        // here.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        // setup() runs the full lifecycle, so the returned screen has already begun its own loads.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static List<String> shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static Store store() {
        return server.store();
    }

    /**
     * Depth-first search for the first TextView whose text contains the given substring and that
     * is shown, meaning it and all its ancestors are visible. It returns null when there is no
     * match.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown())
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** Taps the clickable row that shows the text. */
    static void clickRow(Activity a, String text) {
        // The matching text may sit inside a clickable row, so the walk climbs through parents
        // until one is clickable. A missing text makes v null and throws.
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isClickable())
            v = (View) v.getParent();
        v.performClick();
    }

    /** Taps the link over the text, as LinkMovementMethod does. */
    static void clickLink(View root, String text) {
        TextView tv = find(root, text);
        Spanned s = (Spanned) tv.getText();
        // The span is looked up over the range where the text sits in the plain string. The first
        // clickable span there is fired.
        int at = s.toString().indexOf(text);
        s.getSpans(at, at + text.length(), ClickableSpan.class)[0].onClick(tv);
    }

    /** The card of the index-th entry, scrolled into view. */
    static FeedView card(FeedActivity feed, int index) {
        // setSelection takes list positions, which count header views. For example, entry 0 under
        // one header is position 1.
        feed.listView.setSelection(index + feed.listView.getHeaderViewsCount());
        FeedView[] found = new FeedView[1];
        waitFor(() -> {
            for (int i = 0; i < feed.listView.getChildCount(); i++) {
                View v = feed.listView.getChildAt(i);
                // List rows are recycled, so a card is matched by the identity of its data object
                // and not by the child's index.
                if (v instanceof FeedView && ((FeedView) v).getData() == feed.data.get(index))
                    found[0] = (FeedView) v;
            }
            // The one-element array lets the lambda hand out the card it found.
            return found[0] != null;
        });
        return found[0];
    }

    static void scrollToEnd(FeedActivity feed) {
        feed.listView.setSelection(feed.listView.getCount() - 1);
        // Waits until the last row is laid out and visible; reaching it is what triggers the feed
        // to load its next page.
        waitFor(() -> feed.listView.getLastVisiblePosition() == feed.listView.getCount() - 1);
    }

    /**
     * The menu item carries only the given id, and the activity must be a FeedActivity.
     */
    static void menu(Activity a, int id) {
        ((FeedActivity) a).onOptionsItemSelected(new ActionMenuItem(a, 0, id, 0, 0, ""));
    }

    static Object frag(FeedActivity feed, String tag) {
        return feed.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The list of the dialog the feed shows now. */
    static ListView dialogList(FeedActivity feed) {
        // The fragment's list view is created after the fragment is committed, so this waits for
        // both.
        waitFor(() -> frag(feed, "dialog") instanceof ListDialogFragment
                && ((ListDialogFragment) frag(feed, "dialog")).getListView() != null);
        return ((ListDialogFragment) frag(feed, "dialog")).getListView();
    }

    static void clickItem(ListView list, int pos) {
        // Rows are laid out asynchronously, so this waits until row pos exists.
        waitFor(() -> list.getChildCount() > pos);
        list.performItemClick(list.getChildAt(pos), pos, pos);
    }

    /** The following feed, opened from the dashboard's button. */
    static FollowingFeedActivity openFollowingFeed() {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dash.findViewById(R.id.dash_follow_button).performClick();
        return next(dash, FollowingFeedActivity.class);
    }

    /** A review link, opened as the system opens it: through the launcher activity. */
    static ReviewFeedActivity openReviewLink(int reviewId) {
        // The deep link goes to the launcher activity, which hands it on to the review feed.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fspot://open/reviews?id=" + reviewId));
        // HomeActivity finishes in onCreate, so the system neither starts nor resumes it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, link).create().get();
        ReviewFeedActivity feed = next(home, ReviewFeedActivity.class);
        // The review feed holds exactly one entry, the linked review.
        waitFor(() -> feed.data.size() == 1);
        return feed;
    }

    /** The dish page, opened as a row of its place page opens it. */
    static DetailActivity openDishPage(int sightingId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        i.putExtra("sighting_id", sightingId);
        i.putExtra("place_name", "Golden Bowl Noodles");
        i.putExtra("item_name", "Pho");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        // The highlight bar gets its click listener only once the sighting has loaded, so this
        // serves as the loaded signal.
        waitFor(() -> detail.findViewById(R.id.header_highlightbar).hasOnClickListeners());
        return detail;
    }

    /** A profile, opened as a notification row opens it, once it shows the text. */
    static ProfileActivity openProfile(int personId, String text) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("person-id", personId);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        waitFor(() -> find(profile.getWindow().getDecorView(), text) != null);
        return profile;
    }

    @Test
    public void followingFeedSignedOutShowsTheDefaultStreamPagedToItsLastPage() {
        FollowingFeedActivity feed = openFollowingFeed();
        // The first page holds 10 entries.
        waitFor(() -> feed.data.size() == 10);
        assertTrue(shown(feed).contains("Find people to follow"));
        assertTrue(texts(card(feed, 0)).contains("Chloe Park Good pho on a foggy day."));
        int total = 0;
        synchronized (store()) {
            // The expected total is the sum of the events of every person that person 91 follows
            // in the store.
            for (int id : store().followed(91, "people"))
                total += store().events(id, false).size();
        }
        // Scrolling to the end loads the next page until the last one; then nothing more.
        while (feed.data.size() < total) {
            int had = feed.data.size();
            scrollToEnd(feed);
            waitFor(() -> feed.data.size() > had);
        }
        // The total spans 3 pages.
        assertEquals(3, feed.totalPages);
        assertEquals(total, feed.data.size());
        // A further scroll at the end requests nothing: the page count and the size stay the same,
        // and the progress view stays hidden.
        scrollToEnd(feed);
        waitFor(() -> !feed.loadingData);
        assertEquals(3, feed.currentPage);
        assertEquals(total, feed.data.size());
        assertEquals(View.GONE, feed.loadingView.findViewById(android.R.id.progress).getVisibility());
    }

    @Test
    public void followingFeedFiltersAllOrSpottedAndRefreshes() {
        signIn("ann@example.com", "annpass1");
        FollowingFeedActivity feed = openFollowingFeed();
        waitFor(() -> feed.data.size() > 0);
        assertTrue(shown(feed).contains("Find people"));
        // All activity holds the great shots given by the people Ann follows; spotted only their reviews.
        assertTrue(feed.data.stream().anyMatch(o -> ((FeedReviewEvent) o).verb == Action.GREATSHOT));

        feed.findViewById(R.id.filter_spotted).performClick();
        waitFor(() -> feed.data.size() > 0 && !feed.loadingData);
        // Each entry is cast both as an event and as a review: under "spotted", the event's
        // subject is always the review's author.
        assertTrue(feed.data.stream().allMatch(o -> ((FeedReviewEvent) o).subject.uid == ((Review) o).user.uid));
        int spots = feed.data.size();

        synchronized (store()) {
            // A comment is added on the server while the feed is open, and a refresh must show it.
            store().addComment(store().people.get(3), store().reviews.get(16), "Still the best.");
        }
        menu(feed, R.id.menu_refresh);
        // Refresh replaces the entries and does not append to them, so the count stays the same
        // while card 0 shows the new comment.
        waitFor(() -> feed.data.size() == spots && !feed.loadingData);
        assertTrue(texts(card(feed, 0)).contains("Chloe Park Still the best."));
    }

    @Test
    public void followingFeedOfSomeoneWhoFollowsNobodyShowsTheDefaultStream() {
        synchronized (store()) {
            // The new person follows nobody, which makes the feed fall back to the default stream.
            store().addPerson("Eve Nash", "eve@example.com", "evepass1");
        }
        signIn("eve@example.com", "evepass1");
        FollowingFeedActivity feed = openFollowingFeed();
        waitFor(() -> feed.data.size() == 10);
        assertTrue(feed.showDefaultStream);
        assertTrue(shown(feed).contains("You don't follow anyone yet, so here are some dishes we like."));
    }

    @Test
    public void sightingFeedFromTheDishPageShowsItsReviewsTopFirst() {
        DetailActivity detail = openDishPage(3);
        detail.findViewById(R.id.header_highlightbar).performClick();
        SightingFeedActivity feed = next(detail, SightingFeedActivity.class);
        waitFor(() -> feed.data.size() == 2);
        // Ann's loved review with a great shot is the top review; Chloe's follows.
        assertTrue(((FeedReview) feed.data.get(0)).isTopReview);
        assertEquals(4, ((Review) feed.data.get(0)).reviewID);
        assertEquals(5, ((Review) feed.data.get(1)).reviewID);
        assertTrue(texts(card(feed, 0)).contains("Ann Lee Rich broth, lots of basil."));
    }

    @Test
    public void reviewFeedFromANoteOfTheDishPageShowsTheReviewWithItsComments() {
        DetailActivity detail = openDishPage(3);
        // Tapping a note row on the dish page opens the review feed for that note's review.
        clickRow(detail, "Rich broth, lots of basil.");
        ReviewFeedActivity feed = next(detail, ReviewFeedActivity.class);
        waitFor(() -> feed.data.size() == 1);
        List<String> shown = texts(card(feed, 0));
        assertTrue(shown.contains("Pho"));
        assertTrue(shown.contains("Chloe Park Going this weekend!"));
        assertTrue(shown.contains("Ben Ortiz says great shot"));
    }

    @Test
    public void placeOfACardOpensThePlaceAndItsSightingsFeed() {
        ReviewFeedActivity reviews = openReviewLink(8);
        // The place name on the card is a link span.
        clickLink(card(reviews, 0), "Jade Garden Dim Sum");
        PlaceActivity place = next(reviews, PlaceActivity.class);
        waitFor(() -> place.findViewById(R.id.header_highlightbar).hasOnClickListeners());
        assertTrue(shown(place).contains("Jade Garden Dim Sum"));
        place.findViewById(R.id.header_highlightbar).performClick();
        PlaceSightingsFeedActivity feed = next(place, PlaceSightingsFeedActivity.class);
        waitFor(() -> feed.data.size() == 2);
        // Popular: the loved dim sum first; latest: the egg tart, reviewed again later.
        assertEquals(6, ((Sighting) feed.data.get(0)).id);
        assertTrue(texts(card(feed, 0)).contains("Dim Sum"));
        feed.findViewById(R.id.filter_latest).performClick();
        waitFor(() -> feed.data.size() == 2 && !feed.loadingData);
        assertEquals(7, ((Sighting) feed.data.get(0)).id);
        assertTrue(texts(card(feed, 0)).contains("Egg Tart"));
    }

    @Test
    public void profileOfACardOpensTheProfileAndItsSightingsFeed() {
        ReviewFeedActivity reviews = openReviewLink(4);
        card(reviews, 0).findViewById(R.id.avatar_image).performClick();
        ProfileActivity profile = next(reviews, ProfileActivity.class);
        waitFor(() -> profile.findViewById(R.id.header_highlightbar).hasOnClickListeners());
        assertTrue(shown(profile).contains("Ann Lee"));
        profile.findViewById(R.id.header_highlightbar).performClick();
        ProfileSightingsFeedActivity feed = next(profile, ProfileSightingsFeedActivity.class);
        int events, own;
        synchronized (store()) {
            // Both expected counts are read from the store before waiting, outside the lambdas.
            events = store().events(1, false).size();
            own = store().reviewsBy(1).size();
        }
        waitFor(() -> feed.data.size() == events);
        feed.findViewById(R.id.filter_spotted).performClick();
        waitFor(() -> feed.data.size() == own && !feed.loadingData);
        // The "spotted" filter keeps only reviews written by person 1.
        assertTrue(feed.data.stream().allMatch(o -> ((Review) o).user.uid == 1));
        assertTrue(texts(card(feed, 0)).contains("Ann Lee Creamy broth, soft egg."));
        // Names in a person's own feed do not lead back to the profile it came from.
        assertFalse(feed.shouldAllowShowProfile(1));
        assertTrue(feed.shouldAllowShowProfile(2));
    }

    @Test
    public void wantTriedAndLovedRowsOfAProfileOpenTheirFeeds() {
        ProfileActivity profile = openProfile(1, "Loved (");
        // Each pair is a row-label prefix on the profile and the mark action that row lists.
        String[][] rows = { { "Wants (", "want" }, { "Tried (", "tried" }, { "Loved (", "loved" } };
        for (String[] row : rows) {
            clickRow(profile, row[0]);
            WantTryLoveFeedActivity feed = next(profile, WantTryLoveFeedActivity.class);
            List<Object> marked;
            synchronized (store()) {
                // The expected sighting ids are person 1's marks that carry this row's action.
                marked = store().marks.stream().filter(m -> m.personId == 1 && m.action.equals(row[1]))
                        .map(m -> m.sightingId).collect(Collectors.toList());
            }
            waitFor(() -> feed.data.size() == marked.size());
            assertTrue(feed.data.stream().allMatch(o -> marked.contains(((Sighting) o).id)));
            assertTrue(texts(card(feed, 0)).contains(((Sighting) feed.data.get(0)).item.name));
        }
    }

    @Test
    public void expertiseRowOfAProfileOpensTheReviewsOfThatDish() {
        // The profile shows Ann's top expertise first: a dish she spotted once.
        Store.Review review;
        String dish;
        synchronized (store()) {
            // The first element of the first expertise entry is used as the item id.
            int itemId = store().expertise(1).get(0)[0];
            dish = store().items.get(itemId).name;
            // The expected review is person 1's first review of a sighting of that item.
            review = store().reviewsBy(1).stream()
                    .filter(r -> store().sightings.get(r.sightingId).itemId == itemId).findFirst().get();
        }
        ProfileActivity profile = openProfile(1, dish + " Fan");
        clickRow(profile, dish + " Fan");
        ExpertiseFeedActivity feed = next(profile, ExpertiseFeedActivity.class);
        waitFor(() -> feed.data.size() == 1);
        assertEquals(review.id, ((Review) feed.data.get(0)).reviewID);
        assertTrue(texts(card(feed, 0)).contains(dish));
    }

    // Card actions

    @Test
    public void dishNameOfACardSearchesForIt() {
        ReviewFeedActivity feed = openReviewLink(4);
        clickLink(card(feed, 0), "Pho");
        // The queue is read directly so that the browse screen is not built; only the search term
        // it would receive is checked.
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Pho", search.getStringExtra("search-term"));
    }

    @Test
    public void photoOfACardOpensTheDishPage() {
        ReviewFeedActivity feed = openReviewLink(4);
        card(feed, 0).findViewById(R.id.photo).performClick();
        DetailActivity detail = next(feed, DetailActivity.class);
        waitFor(() -> shown(detail).contains("\"Rich broth, lots of basil.\""));
        assertTrue(shown(detail).contains("at Golden Bowl Noodles"));
    }

    @Test
    public void wantTriedAndLovedMarkTheSighting() {
        signIn("chloe@example.com", "chloepass1");
        ReviewFeedActivity feed = openReviewLink(4);
        FeedView card = card(feed, 0);
        card.findViewById(R.id.controltab_want).performClick();
        // An empty request tracker means that every request the card sent has been answered.
        waitFor(() -> feed.requestTracker.isEmpty());
        assertTrue(((CheckedTextView) card.findViewById(R.id.controltab_want)).isChecked());
        card.findViewById(R.id.controltab_loved).performClick();
        waitFor(() -> feed.requestTracker.isEmpty());
        assertTrue(((CheckedTextView) card.findViewById(R.id.controltab_loved)).isChecked());
        // Loved replaces want, since a person holds one mark per sighting.
        assertFalse(((CheckedTextView) card.findViewById(R.id.controltab_want)).isChecked());
        synchronized (store()) {
            Store.Mark m = store().markOf(3, 3);
            assertEquals("loved", m.action);
            // The mark also records the review it was made from, review 4.
            assertEquals(4, m.reviewId);
        }
    }

    @Test
    public void greatShotAndGreatFindShowUnderTheReview() {
        signIn("chloe@example.com", "chloepass1");
        ReviewFeedActivity feed = openReviewLink(4);
        FeedView card = card(feed, 0);
        card.findViewById(R.id.great_shot).performClick();
        card.findViewById(R.id.great_find).performClick();
        waitFor(() -> feed.requestTracker.isEmpty());
        List<String> shown = texts(card);
        // Two people are listed because the review already had one great-shot compliment before
        // this tap.
        assertTrue(shown.contains("Ben Ortiz, Chloe Park say great shot"));
        assertTrue(shown.contains("Chloe Park says great find"));
        synchronized (store()) {
            assertEquals(2, store().compliments.stream().filter(c -> c.reviewId == 4 && c.kind.equals("great_shot")).count());
            assertTrue(store().compliments.stream().anyMatch(c -> c.reviewId == 4 && c.kind.equals("great_find")));
        }
    }

    @Test
    public void commentTypedInTheDialogShowsUnderTheReview() {
        signIn("ben@example.com", "benpass1");
        ReviewFeedActivity feed = openReviewLink(4);
        card(feed, 0).findViewById(R.id.add_comment).performClick();
        // The comment dialog is read straight after the tap, with no wait.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_comment)).setText("Went back for more.");
        dialog.findViewById(R.id.saveButton).performClick();
        waitFor(() -> texts(card(feed, 0)).contains("Ben Ortiz Went back for more."));
        synchronized (store()) {
            List<Store.Comment> comments = store().commentsOf(4);
            assertEquals("Went back for more.", comments.get(comments.size() - 1).text);
        }
    }

    @Test
    public void moreShareCopiesTheReviewLinkAndMoreFlagSendsAFlag() {
        signIn("ben@example.com", "benpass1");
        ReviewFeedActivity feed = openReviewLink(4);
        card(feed, 0).findViewById(R.id.more_actions_button).performClick();
        ListView more = dialogList(feed);
        // The review belongs to someone else, so row 0 is Flag and row 1 opens the share list.
        assertEquals("Flag", ((TextView) more.getChildAt(0)).getText().toString());
        clickItem(more, 1);
        ListView share = dialogList(feed);
        // The last share row copies the review's link to the clipboard.
        clickItem(share, share.getCount() - 1);
        ClipboardManager clip = (ClipboardManager) feed.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/reviews/4"));

        card(feed, 0).findViewById(R.id.more_actions_button).performClick();
        // Row 0 opens the reasons list, where row 1 is the "Wrong Location" reason.
        clickItem(dialogList(feed), 0);
        clickItem(dialogList(feed), 1);
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.new_comment)).setText("It is on Clement St.");
        comment.findViewById(R.id.saveButton).performClick();
        waitFor(() -> { synchronized (store()) { return !store().flags.isEmpty(); } });
        synchronized (store()) {
            Store.Flag f = store().flags.get(0);
            assertEquals(4, f.reviewId);
            assertEquals("Wrong Location", f.flag);
            assertEquals("It is on Clement St.", f.comment);
        }
    }

    @Test
    public void moreDeleteOfTheUsersOwnReviewRemovesItFromTheFeedAndTheServer() {
        signIn("ann@example.com", "annpass1");
        ReviewFeedActivity feed = openReviewLink(7);
        confirmDelete(feed);
        // The deleted review leaves the feed, and the progress fragment is gone once the server
        // has answered.
        waitFor(() -> feed.data.isEmpty()
                && frag(feed, "progress-dialog") == null);
        synchronized (store()) {
            assertNull(store().reviews.get(7));
        }
    }

    @Test
    public void deleteTheServerRefusesKeepsTheReview() {
        signIn("ann@example.com", "annpass1");
        ReviewFeedActivity feed = openReviewLink(7);
        // The session ended on the server: the delete comes back 401.
        synchronized (store()) {
            // With no sessions left, the server refuses the delete request.
            store().sessions.clear();
        }
        confirmDelete(feed);
        waitFor(() -> frag(feed, "progress-dialog") == null);
        // The refused delete leaves the review both in the feed and in the store.
        assertEquals(1, feed.data.size());
        synchronized (store()) {
            assertNotNull(store().reviews.get(7));
        }
    }

    static void confirmDelete(FeedActivity feed) {
        card(feed, 0).findViewById(R.id.more_actions_button).performClick();
        ListView more = dialogList(feed);
        // Delete comes first in the more-actions list only for the signed-in user's own review.
        assertEquals("Delete", ((TextView) more.getChildAt(0)).getText().toString());
        clickItem(more, 0);
        // Waits for the confirmation fragment to replace the list and show its dialog.
        waitFor(() -> frag(feed, "dialog") instanceof CustomDialogFragment
                && ((CustomDialogFragment) frag(feed, "dialog")).getDialog() != null);
        // The server waits while the test holds its store: the progress shows until it answers.
        synchronized (store()) {
            ((CustomDialogFragment) frag(feed, "dialog")).getDialog().findViewById(android.R.id.button1).performClick();
            // While the test holds the lock, the server cannot answer, so the progress fragment is
            // sure to be seen. Releasing the lock lets the reply through.
            waitFor(() -> frag(feed, "progress-dialog") != null);
        }
    }
}
