package com.renbezo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.renbezo.AppTest;
import com.renbezo.AuthenticationActivity;
import com.renbezo.C2DMReceiver;
import com.renbezo.DashboardActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.WebViewActivity;
import com.renbezo.browse.BrowseActivity;
import com.renbezo.feed.ReviewFeedActivity;
import com.renbezo.model.Notification;
import com.renbezo.model.User;
import com.renbezo.notifications.push.PushController;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.settings.SettingsActivity;
import com.renbezo.util.Macros;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Json;
import stubserver.Store;
import stubserver.StubServer;

/** Notifications, ping and server messages, and push. */
public class NotificationsTest extends AppTest {

    static final Duration PING_INTERVAL = Duration.ofMillis(PingService.PING_MESSAGE_CHECK_INTERVAL);

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent next(Class<?> expected) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return Robolectric.buildActivity(screen, next(screen)).setup();
    }

    /** Ben comments on a review, on the server. */
    static void benComments(int reviewId) {
        synchronized (server.store()) {
            Store st = server.store();
            st.addComment(st.people.get(2), st.reviews.get(reviewId), "Looks great");
        }
    }

    /** Types the login on the sign-in screen just started, as a user does, and waits until it closes. */
    static void signInOnScreen(String email, String password) {
        AuthenticationActivity auth = open(AuthenticationActivity.class).get();
        ((EditText) auth.findViewById(R.id.edit_login_email)).setText(email);
        ((EditText) auth.findViewById(R.id.edit_login_password)).setText(password);
        auth.findViewById(R.id.btn_submit_login).performClick();
        waitFor(auth::isFinishing);
    }

    static ActivityController<BrowseActivity> launch() {
        setDeviceLocation(37.7525, -122.4184);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(HomeActivity.class, launch).setup();
        return open(BrowseActivity.class);
    }

    static int unread(int personId) {
        synchronized (server.store()) {
            return server.store().unreadCount(personId);
        }
    }

    /** Pings answered so far: each answered ping broadcasts the unread count. */
    static int pings() {
        int n = 0;
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if (PingService.NOTIFICATIONS_COUNT_ACTION.equals(i.getAction()))
                n++;
        return n;
    }

    static List<String> badge(DashboardActivity dash) {
        return texts(dash.findViewById(R.id.notifications_badge));
    }

    static AlertDialog shownAlert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether the server's message id went to (or was clicked by) the person; -1 when signed out. */
    static boolean messageReached(int id, int personId, boolean clicked) {
        synchronized (server.store()) {
            for (Store.Message m : server.store().messages)
                if (m.id == id)
                    return (clicked ? m.clickedBy : m.deliveredTo).contains(personId);
        }
        return false;
    }

    /** A push message as the C2DM library hands it to the app's push service. */
    static void push(String text, String link) {
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
        received.putExtra("message", text);
        if (link != null)
            received.putExtra("link", link);
        app().sendBroadcast(received);
        runPushService();
    }

    /** Runs the push service with the intent the app or the C2DM library last started it with. */
    static void runPushService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(C2DMReceiver.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(C2DMReceiver.class, started).create().get().onHandleIntent(started);
    }

    static List<android.app.Notification> statusBar() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void notificationsOpenFromTheDashboardThroughSignIn() {
        // Ben comments on Ann's four reviews and calls two of them great shots; the editors point
        // her at a web page.
        for (int review : new int[] { 2, 4, 7, 13 })
            benComments(review);
        synchronized (server.store()) {
            Store st = server.store();
            st.toggleCompliment(st.people.get(2), st.reviews.get(2), "great_shot");
            st.toggleCompliment(st.people.get(2), st.reviews.get(7), "great_shot");
            Store.Notification n = new Store.Notification();
            n.id = 500;
            n.personId = 1;
            n.actorId = 91;
            n.text = "Dish Editors picked your Pho for the weekly guide";
            n.url = "http://www.example.com/guides/weekly";
            n.createdAt = System.currentTimeMillis() - 60000;
            st.notifications.add(n);
        }

        ActivityController<DashboardActivity> dash = Robolectric.buildActivity(DashboardActivity.class).setup();
        dash.get().findViewById(R.id.dash_notifications_button).performClick();
        dash.pause();
        signInOnScreen("ann@example.com", "annpass1");
        // The ping that sign-in starts brings the unread count.
        waitFor(() -> User.currentUser().notificationsCount == 7);

        ActivityController<NotificationsActivity> c = open(NotificationsActivity.class);
        NotificationsActivity screen = c.get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        waitFor(() -> texts(list).contains("Ben Ortiz called your Margherita Pizza a great shot"));
        assertEquals(10, screen.data.size());
        assertEquals(0, unread(1));
        // Scrolling to the end loads the second page: 13 in all.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> screen.data.size() == 13);
        assertTrue(texts(list).toString(), texts(list).contains("Chloe Park commented on your Pho"));

        // A row opens what it names: a review's feed, a profile, a web page.
        tap(c, "Chloe Park commented on your Pho");
        assertEquals(4, next(ReviewFeedActivity.class).getIntExtra("review-id", -1));
        tap(c, "Chloe Park started following you");
        assertEquals(3, next(ProfileActivity.class).getIntExtra("person-id", -1));
        tap(c, "Dish Editors picked your Pho for the weekly guide");
        assertEquals("http://www.example.com/guides/weekly", next(WebViewActivity.class).getStringExtra("url"));

        // Back on the dashboard the badge is gone.
        dash.resume();
        assertEquals(0, User.currentUser().notificationsCount);
        assertFalse(dash.get().findViewById(R.id.notifications_badge).isShown());
    }

    /** Scrolls to the row that shows text, taps it, then comes back to the list. */
    static void tap(ActivityController<NotificationsActivity> c, String text) {
        NotificationsActivity screen = c.get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < screen.data.size(); i++) {
            if (text.equals(screen.data.get(i).text)) {
                int position = i + list.getHeaderViewsCount();
                list.setSelection(position);
                shadowOf(Looper.getMainLooper()).idle();
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                assertEquals(text, texts(row).get(0));
                list.performItemClick(row, position, 0);
                c.pause().resume();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    @Test
    public void theNextPersonSignedInSeesOnlyTheirOwnNotifications() {
        benComments(10);
        signIn("ann@example.com", "annpass1");
        ActivityController<NotificationsActivity> c = Robolectric.buildActivity(NotificationsActivity.class).setup();
        waitFor(() -> !c.get().data.isEmpty());
        c.pause();

        // Ann signs out and Dev signs in; back on the list, only Dev's notifications show.
        User.clearCurrentUser();
        signIn("dev@example.com", "devpass1");
        List<String> devs = new ArrayList<>();
        synchronized (server.store()) {
            for (Store.Notification n : server.store().notificationsOf(4))
                devs.add(n.text);
        }
        c.resume();
        List<String> shown = new ArrayList<>();
        waitFor(() -> {
            shown.clear();
            for (Notification n : c.get().data)
                shown.add(n.text);
            return shown.containsAll(devs);
        });
        assertEquals(devs, shown);
    }

    @Test
    public void pingBringsTheUnreadCountAndTheServersMessage() {
        benComments(10);
        ActivityController<BrowseActivity> browse = launch();

        // Dev signs in on the dashboard; the ping brings the badge, and on its schedule the next.
        browse.get().onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(android.R.id.home)));
        browse.pause();
        ActivityController<DashboardActivity> dash = open(DashboardActivity.class);
        dash.get().findViewById(R.id.dash_login_button).performClick();
        dash.pause();
        signInOnScreen("dev@example.com", "devpass1");
        dash.resume();
        waitFor(() -> badge(dash.get()).equals(List.of("1")));
        benComments(11);
        shadowOf(Looper.getMainLooper()).idleFor(PING_INTERVAL);
        waitFor(() -> badge(dash.get()).equals(List.of("2")));

        // The server's message for Dev waits for the browse screen.
        dash.get().findViewById(R.id.dash_browse_button).performClick();
        dash.pause();
        open(BrowseActivity.class);
        AlertDialog dialog = shownAlert();
        assertEquals(List.of("Welcome back", "See what your friends spotted this week.", "Dismiss", "Open"),
                texts(dialog.getWindow().getDecorView()));
        assertTrue(messageReached(1, 4, false));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.example.com/whats-new", next(WebViewActivity.class).getStringExtra("url"));
        waitFor(() -> messageReached(1, 4, true));
    }

    @Test
    public void pushRegistersTheDeviceAndShowsPushedMessages() {
        signIn("ann@example.com", "annpass1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_push).performClick();
        View enabled = settings.findViewById(R.id.check_push_enabled);
        enabled.performClick();
        // The C2DM library answers with a registration id, which goes to the server.
        runPushService();
        String id = PushController.getPushId();
        waitFor(PushController::isPushEnabled);
        synchronized (server.store()) {
            assertEquals(1, server.store().devices.size());
            Map<String, String> device = server.store().devices.values().iterator().next();
            assertEquals(id, device.get("device_token"));
            assertEquals("android", device.get("client"));
        }

        push("Ben commented on your Pho", "fspot://reviews?id=4");
        android.app.Notification shown = statusBar().get(0);
        assertEquals("Ben commented on your Pho", shown.tickerText.toString());
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class, tapped).create();
        assertEquals(4, next(ReviewFeedActivity.class).getIntExtra("review-id", -1));

        // Turning push off takes the device off the server.
        enabled.performClick();
        runPushService();
        waitFor(() -> {
            synchronized (server.store()) {
                return server.store().devices.isEmpty();
            }
        });
        assertFalse(PushController.isPushEnabled());
    }

    /** Turns push on from Settings, as the signed-in person does, until the server has the device. */
    static void turnPushOn() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_push).performClick();
        settings.findViewById(R.id.check_push_enabled).performClick();
        runPushService();
        waitFor(PushController::isPushEnabled);
    }

    @Test
    public void signingOutTakesThePersonsDeviceOffTheServer() {
        // From the start, before Settings opens, a push controller takes the logout broadcast.
        launch();
        assertFalse(shadowOf(app()).getReceiversForIntent(new Intent("com.renbezo.auth.logout")).isEmpty());
        signIn("chloe@example.com", "chloepass1");
        turnPushOn();

        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dash.findViewById(R.id.dash_login_button).performClick();
        waitFor(() -> {
            synchronized (server.store()) {
                return server.store().devices.isEmpty();
            }
        });
        // The C2DM registration is dropped with the push setting.
        runPushService();
        assertFalse(PushController.isPushEnabled());
        assertEquals(null, PushController.getPushId());

        signIn("ann@example.com", "annpass1");
        turnPushOn();
        synchronized (server.store()) {
            assertEquals(1, server.store().devices.size());
            assertTrue(server.store().devices.keySet().iterator().next().startsWith("1:"));
        }
    }

    @Test
    public void pushedMessagesWaitOutQuietTime() {
        signIn("ann@example.com", "annpass1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_push).performClick();
        settings.findViewById(R.id.check_quiet_enabled).performClick();
        // Quiet from an hour ago until an hour from now.
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        pickTime(settings, R.id.push_quiet_start, minute - 60);
        pickTime(settings, R.id.push_quiet_end, minute + 60);

        push("Ben commented on your Pho", null);
        assertTrue(statusBar().isEmpty());

        // Quiet time that is over lets the next message through; without a link it opens the list.
        pickTime(settings, R.id.push_quiet_end, minute - 30);
        push("Chloe started following you", null);
        assertEquals(1, statusBar().size());
        Intent tapped = shadowOf(statusBar().get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), tapped.getComponent().getClassName());
    }

    static void pickTime(SettingsActivity settings, int button, int minuteOfDay) {
        settings.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        int m = Math.floorMod(minuteOfDay, 24 * 60);
        picker.updateTime(m / 60, m % 60);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pingKeepsItsScheduleWhenAScreenCancelsItsRequests() {
        ActivityController<BrowseActivity> browse = launch();
        waitFor(() -> pings() == 1);

        // The next ping is on its way (the server is busy) when the user goes to the dashboard, and
        // the browse screen's onPause cancels its requests.
        synchronized (server.store()) {
            shadowOf(Looper.getMainLooper()).idleFor(PING_INTERVAL);
            browse.get().onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(android.R.id.home)));
            browse.pause();
        }
        open(DashboardActivity.class);
        waitFor(() -> pings() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(PING_INTERVAL);
        waitFor(() -> pings() == 3);
    }

    @Test
    public void pingsGoOnAfterTheAppComesBackSoon() {
        ActivityController<BrowseActivity> browse = launch();
        waitFor(() -> pings() == 1);
        // The user leaves the app for a minute and comes back; the pings keep their schedule.
        browse.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        browse.resume();
        shadowOf(Looper.getMainLooper()).idleFor(PING_INTERVAL);
        waitFor(() -> pings() == 2);
    }

    @Test
    public void afterAFailedPingTheNextComesOnSchedule() {
        launch();
        signIn("ann@example.com", "annpass1");
        waitFor(() -> pings() == 2);
        PingService ping = Macros.FS_PING_SERVICE();

        // The server is down when the next ping goes out; the one after waits the full interval.
        int port = server.port();
        server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(PING_INTERVAL);
        waitFor(() -> ping.handler.hasMessages(PingService.CHECK_MESSAGES));
        server = StubServer.start(port);
        shadowOf(Looper.getMainLooper()).idleFor(PING_INTERVAL.minusSeconds(1));
        assertTrue(User.isLoggedIn());

        // The server is back but no longer knows Ann's session: she is signed out, and the pings
        // go on for a signed-out user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(User::isNotLoggedIn);
        assertEquals(2, pings());
        shadowOf(Looper.getMainLooper()).idleFor(PING_INTERVAL);
        waitFor(() -> pings() == 3);
    }

    @Test
    public void aMessageThatRequiresSignInOpensItsLinkAfterSignIn() {
        synchronized (server.store()) {
            Store.Message m = new Store.Message();
            m.id = 2;
            m.fields = Json.obj("id", 2, "title", "Your week", "text", "See who liked your dishes.",
                    "action", "Show me", "url", "fspot://activity", "require_auth", true);
            server.store().messages.add(m);
        }
        launch();
        AlertDialog dialog = shownAlert();
        assertEquals("Your week", texts(dialog.getWindow().getDecorView()).get(0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> messageReached(2, -1, true));

        signInOnScreen("ann@example.com", "annpass1");
        open(NotificationsActivity.class);
    }
}
