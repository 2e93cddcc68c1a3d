/*
 * Robolectric tests of the follow-people screen against the stub server. Each test signs a person
 * in, then reaches FollowPeopleActivity through the following feed's button via followPeople. It
 * then drives searches, follow buttons, paging, and the connected-service flows through
 * FindPeopleActivity and WebViewActivity. Results are checked on screen through texts and row, and
 * in the server's store through follows, which reads the store under its lock like every other
 * store access here. Background requests are awaited with waitFor, and the main looper is idled so
 * that posted UI work lands before each assertion.
 */
package com.renbezo.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renbezo.AppTest;
import com.renbezo.R;
import com.renbezo.WebViewActivity;
import com.renbezo.feed.FollowingFeedActivity;
import com.renbezo.model.User;
import com.renbezo.profile.ProfileActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Finding people to follow, and friends from a connected service. */
public class FollowPeopleTest extends AppTest {

    /** The following feed's follow-people button opens the screen, which lists whom one follows. */
    static ActivityController<FollowPeopleActivity> followPeople() {
        // The feed is built and set up, then the main looper is idled so its posted work has run
        // before the button is clicked.
        FollowingFeedActivity feed = Robolectric.buildActivity(FollowingFeedActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        feed.findViewById(R.id.follow_people_button_loggedin).performClick();
        // The new screen is built from the intent the click actually started, so it gets the same
        // extras a real launch would carry.
        ActivityController<FollowPeopleActivity> c =
                Robolectric.buildActivity(FollowPeopleActivity.class, shadowOf(feed).getNextStartedActivity()).setup();
        // This waits until the following list has loaded at least one row, then idles so the
        // adapter's redraw reaches the list view.
        waitFor(() -> c.get().data.size() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Only rows currently laid out as children are searched, so a row scrolled off screen is not
     * found. On failure the message lists every text the list shows.
     */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /**
     * This reads whether person who follows person whom under "people", holding the store's lock
     * for the read.
     */
    static boolean follows(int who, int whom) {
        synchronized (server.store()) {
            return server.store().follows(who, "people", whom);
        }
    }

    @Test
    public void searchByNameAndFollowARow() {
        signIn("ann@example.com", "annpass1");
        // Ann sees whom she already follows, Chloe and Ben, before any search.
        FollowPeopleActivity screen = followPeople().get();
        ListView list = screen.listView;
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Chloe Park") && shown.contains("Ben Ortiz"));

        ((EditText) list.findViewById(R.id.search_src_text)).setText("dev");
        waitFor(() -> texts(list).contains("Dev Shah"));
        // Matches come from the search text "dev", which the search field inside the list view
        // sends.
        TextView follow = (TextView) row(list, "Dev Shah").findViewById(R.id.button);
        assertEquals("Follow", follow.getText().toString());
        // A click disables the button while its request runs. It is enabled again once the server
        // answers, so waiting on isEnabled waits for the round trip.
        follow.performClick();
        waitFor(follow::isEnabled);
        assertEquals("Following", follow.getText().toString());
        // Ann, person 1, now follows Dev, person 4, in the store as well as on the button.
        assertTrue(follows(1, 4));
        // A second click on the same button unfollows, turning both the label and the store back.
        follow.performClick();
        waitFor(follow::isEnabled);
        assertEquals("Follow", follow.getText().toString());
        assertFalse(follows(1, 4));

        // A row opens that person's profile.
        shadowOf(list).performItemClick(list.getPositionForView(row(list, "Dev Shah")));
        // Idling lets the item click's startActivity be recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(4, open.getIntExtra("person-id", 0));
    }

    @Test
    public void searchPagesToItsLastPage() {
        // Twelve matching people are added before sign-in, so the search needs two pages.
        synchronized (server.store()) {
            for (int i = 0; i < 12; i++) {
                server.store().addPerson("Sam Cook " + i, "sam" + i + "@example.com", "sampass1");
            }
        }
        signIn("ann@example.com", "annpass1");
        FollowPeopleActivity screen = followPeople().get();
        ListView list = screen.listView;
        ((EditText) list.findViewById(R.id.search_src_text)).setText("sam cook");
        waitFor(() -> screen.data.size() >= 10);
        // The first page holds 10 rows, leaving 2 of the 12 matches for the next page.
        assertEquals(10, screen.data.size());

        // Selecting the last row scrolls to the end, which asks for the next page: 10 plus 2 gives
        // 12.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> screen.data.size() == 12);
        shadowOf(Looper.getMainLooper()).idle();
        // The loading view is hidden once the last page is in.
        assertEquals(View.INVISIBLE, screen.loadingView.getVisibility());
        // At the end of the last page nothing more is asked for (a repeated page would add rows).
        list.setSelection(list.getCount() - 1);
        // Three seconds of wall time give any extra page request time to arrive. The count still
        // being 12 after that shows that none was made.
        long until = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(12, screen.data.size());
    }

    @Test
    public void searchWithNoMatchEmptiesTheList() {
        signIn("ann@example.com", "annpass1");
        FollowPeopleActivity screen = followPeople().get();
        ListView list = screen.listView;
        EditText field = (EditText) list.findViewById(R.id.search_src_text);
        field.setText("zzz");
        // No one matches "zzz", so the adapter's data ends up empty.
        waitFor(screen.data::isEmpty);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(list).contains("Ben Ortiz"));
        // Only an empty following list says so; an empty search shows the bare list.
        assertEquals(View.GONE, screen.emptyView.getVisibility());

        // Clearing the search lists whom one follows again.
        list.findViewById(R.id.search_close_btn).performClick();
        // Clearing the search brings back the following list, so Ben shows again.
        waitFor(() -> texts(list).contains("Ben Ortiz"));
    }

    @Test
    public void connectedServiceListsFriendsAndFollowsThemAll() {
        signIn("ben@example.com", "benpass1");
        FollowPeopleActivity screen = followPeople().get();
        // The Facebook button sits inside the list view's header. For a person with Facebook
        // linked, it starts the friends screen for a result.
        screen.listView.findViewById(R.id.find_facebook_button).performClick();
        IntentForResult toFriends = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FollowPeopleActivity.SHOULD_RETRY, toFriends.requestCode);

        // The friends screen is built from the started intent, as the system would start it.
        FindPeopleActivity friends = Robolectric.buildActivity(FindPeopleActivity.class, toFriends.intent).setup().get();
        View root = friends.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Dev Shah"));
        assertTrue(texts(root).contains("Friends from Facebook"));
        // Follow-all asks first with a dialog. Its positive button, button1, follows every friend
        // and turns Facebook auto-follow on.
        root.findViewById(R.id.follow_all_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Follow all your Facebook friends on Renbezo?"));
        dialog.findViewById(android.R.id.button1).performClick();

        waitFor(friends::isFinishing);
        assertTrue(follows(2, 4));
        synchronized (server.store()) {
            // The setting is checked both in the store, for Ben as person 2, and on the app's
            // current user.
            assertTrue(server.store().people.get(2).autofollowFacebook);
        }
        assertTrue(User.currentUser().autofollow_facebook);
    }

    @Test
    public void declinedAutoFollowFollowsTheFriendsButKeepsAutoFollowOff() {
        signIn("ben@example.com", "benpass1");
        FollowPeopleActivity screen = followPeople().get();
        screen.listView.findViewById(R.id.find_facebook_button).performClick();
        FindPeopleActivity friends = Robolectric.buildActivity(FindPeopleActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        View root = friends.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Dev Shah"));
        root.findViewById(R.id.follow_all_button).performClick();
        // The negative button, button2, still follows the friends but leaves auto-follow off.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();

        waitFor(friends::isFinishing);
        assertTrue(follows(2, 4));
        assertFalse(User.currentUser().autofollow_facebook);
    }

    @Test
    public void aFriendsRowOpensTheProfileAgainAfterComingBack() {
        signIn("ben@example.com", "benpass1");
        FollowPeopleActivity screen = followPeople().get();
        screen.listView.findViewById(R.id.find_facebook_button).performClick();
        ActivityController<FindPeopleActivity> c = Robolectric.buildActivity(FindPeopleActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup();
        FindPeopleActivity friends = c.get();
        ListView list = friends.listView;
        // The first pass taps Dev's row. Pause, stop, restart and resume then stand for coming
        // back from the profile, and the second pass checks that the same row opens the profile
        // again.
        for (int i = 0; i < 2; i++) {
            waitFor(() -> texts(list).contains("Dev Shah"));
            shadowOf(list).performItemClick(list.getPositionForView(row(list, "Dev Shah")));
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(friends).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(4, open.getIntExtra("person-id", 0));
            c.pause().stop().restart().resume();
        }
    }

    @Test
    public void unconnectedServiceOpensItsConnectPageAndReconnectCodesReturnThere() {
        // The editors' account has no service linked on the server.
        signIn("editors@example.com", "editorspass1");
        ActivityController<FollowPeopleActivity> c = followPeople();
        FollowPeopleActivity screen = c.get();
        // These parallel arrays give, for each index, the service name, its button and its
        // reconnect result code.
        String[] services = {"facebook", "twitter"};
        int[] buttons = {R.id.find_facebook_button, R.id.find_twitter_button};
        int[] codes = {FollowPeopleActivity.SERVICE_FACEBOOK, FollowPeopleActivity.SERVICE_TWITTER};
        for (int i = 0; i < 2; i++) {
            screen.listView.findViewById(buttons[i]).performClick();
            IntentForResult toConnect = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(WebViewActivity.class.getName(), toConnect.intent.getComponent().getClassName());
            // The connect page is started with SHOULD_RETRY, the same request code as the friends
            // screen.
            assertEquals(FollowPeopleActivity.SHOULD_RETRY, toConnect.requestCode);
            String url = toConnect.intent.getStringExtra("url");
            assertTrue(url, url.endsWith("connect=" + services[i]));
            // The follow screen is paused and stopped while the web page covers it.
            c.pause().stop();

            // The page reports the connection in its address, and closes.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, toConnect.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            WebView page = (WebView) web.findViewById(R.id.webview);
            assertEquals(url, shadowOf(page).getLastLoadedUrl());
            // When the page starts loading the connect address with #connected_ and the service
            // name, WebViewActivity finishes.
            shadowOf(page).getWebViewClient().onPageStarted(page, url + "#connected_" + services[i], null);
            assertTrue(web.isFinishing());
            shadowOf(screen).receiveResult(toConnect.intent, Activity.RESULT_CANCELED, null);
            // After the canceled result and a restart, the screen goes on to ask for that
            // service's friends.
            c.restart().resume();

            // The friends are asked for, but the server knows no such link: the reconnect code.
            IntentForResult toFriends = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(services[i], toFriends.intent.getStringExtra("service-name"));
            c.pause().stop();
            FindPeopleActivity friends = Robolectric.buildActivity(FindPeopleActivity.class, toFriends.intent).setup().get();
            // The server knows no link for the editors, so the friends screen finishes with the
            // service's reconnect code, and the user's service flags stay false.
            waitFor(friends::isFinishing);
            assertEquals(codes[i], shadowOf(friends).getResultCode());
            assertFalse(User.currentUser().facebook || User.currentUser().twitter);

            // It opens that service's connect page again.
            shadowOf(screen).receiveResult(toFriends.intent, codes[i], shadowOf(friends).getResultIntent());
            // Handing that code back as the result and resuming makes the screen start the same
            // connect URL again.
            c.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            toConnect = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(url, toConnect.intent.getStringExtra("url"));
            c.pause();
            // The reopened connect page is answered with a cancel before the loop moves on to the
            // next service.
            shadowOf(screen).receiveResult(toConnect.intent, Activity.RESULT_CANCELED, null);
            c.resume();
        }
    }
}
