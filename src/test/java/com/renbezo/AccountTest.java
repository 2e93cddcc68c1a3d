/*
 * Drives the sign-in, join, Facebook and sign-out screens through Robolectric activities against
 * the in-process test server that AppTest starts for each test. The helpers click a view, take the
 * intent it started, build the next activity from it, and poll with waitFor until the background
 * reply has landed. Each test then checks both sides: the app's user, preferences, cookies and
 * broadcasts, and the server store's people and sessions. Every read of the store holds its lock,
 * since server threads change it while the app is running.
 */
package com.renbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.renbezo.browse.BrowseActivity;
import com.renbezo.feed.FollowingFeedActivity;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.notifications.NotificationsActivity;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.settings.SettingsActivity;
import com.renbezo.spot.SpotActivity;
import com.renbezo.util.Macros;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;

/** The dashboard, sign in, join, Facebook sign-in, sign out and the account re-check. */
public class AccountTest extends AppTest {

    @After
    public void signOutOfFacebook() {
        // The stand-in SDK keeps its token in a static, which a new process would not have.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The dashboard as the other screens open it (home button, Back in browse). */
    static ActivityController<DashboardActivity> dashboard() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and ready to click.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(DashboardActivity.class, i).setup();
    }

    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The shadow hands back a started intent and drops it from its record, so each call reads
        // the intent this click just started, or null if the click started none.
        return shadowOf(a).getNextStartedActivity();
    }

    static AuthenticationActivity openAuth(Activity from, int buttonId) {
        Intent i = click(from, buttonId);
        // The intent is passed on as it is, so the extras that say which screen asked for sign-in
        // reach the auth screen.
        assertEquals(AuthenticationActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(AuthenticationActivity.class, i).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void press(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper lets a dialog posted by the click show before dialogTexts reads
        // it. Unlike signInWith, this does not wait for any network reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void signInWith(AuthenticationActivity a, String email, String password) {
        type(a, R.id.edit_login_email, email);
        type(a, R.id.edit_login_password, password);
        a.findViewById(R.id.btn_submit_login).performClick();
        // The screen finishes only after a successful sign-in, so a rejected one ends in waitFor's
        // 30-second timeout rather than passing.
        waitFor(a::isFinishing);
    }

    static List<String> dialogTexts(FragmentActivity a) {
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        // An empty list means either no dialog fragment is tagged "dialog" or its dialog has not
        // been created yet.
        if (d == null || d.getDialog() == null)
            return Collections.emptyList();
        return texts(d.getDialog().getWindow().getDecorView());
    }

    static List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        // Keeps every broadcast the application has sent, in order and with repeats, which the
        // count of login broadcasts later relies on.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            out.add(i.getAction());
        return out;
    }

    /**
     * The store maps each session cookie value to a person id, so the size of this list is the
     * number of open sessions that person has.
     */
    static List<Integer> sessionsOf(int personId) {
        List<Integer> out = new ArrayList<>();
        synchronized (server.store()) {
            for (Integer id : server.store().sessions.values())
                if (id == personId)
                    out.add(id);
        }
        return out;
    }

    static String sessionCookie() {
        // Returns null when the client's cookie store holds no cookie named "session", which is
        // the signed-out case.
        for (Cookie c : Renbezo.getClient().getCookieStore().getCookies())
            if (c.getName().equals("session"))
                return c.getValue();
        return null;
    }

    @Test
    public void dashboardOpensEachScreenAndItsBadgeFollowsThePing() {
        // The device location is set before the home screen starts, since the app reads it when
        // that screen starts.
        setDeviceLocation(37.7525, -122.4184);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Back on the browse stream goes to the dashboard.
        browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(browse).getNextStartedActivity()).setup();
        DashboardActivity dash = c.get();
        assertTrue(texts(dash.findViewById(R.id.dash_login_button)).contains("Sign In"));
        assertEquals(View.GONE, dash.findViewById(R.id.notifications_badge).getVisibility());

        signInWith(openAuth(dash, R.id.dash_login_button), "ben@example.com", "benpass1");
        // Pausing and resuming is what makes the dashboard redraw its button as "Sign Out"; the
        // sign-in alone does not change the already resumed screen.
        c.pause().resume();
        assertTrue(texts(dash.findViewById(R.id.dash_login_button)).contains("Sign Out"));
        View badge = dash.findViewById(R.id.notifications_badge);

        assertEquals(BrowseActivity.class.getName(), click(dash, R.id.dash_browse_button).getComponent().getClassName());
        assertEquals(SpotActivity.class.getName(), click(dash, R.id.dash_recommend_button).getComponent().getClassName());
        assertEquals(FollowingFeedActivity.class.getName(), click(dash, R.id.dash_follow_button).getComponent().getClassName());
        Intent profile = click(dash, R.id.dash_profile_button);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Ben is person 2, so the profile button opens the signed-in user's own profile.
        assertEquals(2, profile.getIntExtra("person-id", 0));
        assertEquals(NotificationsActivity.class.getName(),
                click(dash, R.id.dash_notifications_button).getComponent().getClassName());

        // Dev follows Ben; the next ping (five minutes on) brings the count to the badge.
        synchronized (server.store()) {
            Store s = server.store();
            // Person 4 now follows person 2, so the server has one notification waiting for Ben.
            s.follow(s.people.get(4), "people", 2);
        }
        assertEquals(View.GONE, badge.getVisibility());
        // The main looper's clock moves on five minutes so that the scheduled ping fires; the
        // reply still arrives on a background thread, hence the waitFor below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(Collections.singletonList("1"), texts(badge));
    }

    @Test
    public void signInOpensTheScreenThatAskedForIt() {
        DashboardActivity dash = dashboard().get();
        // Ann is signed out, so the profile button leads to the sign-in screen instead of the
        // profile.
        AuthenticationActivity auth = openAuth(dash, R.id.dash_profile_button);
        signInWith(auth, "ann@example.com", "annpass1");

        assertTrue(broadcasts().contains("com.renbezo.auth.login"));
        // Exactly one server session for person 1 shows the sign-in made a single session call.
        assertEquals(1, sessionsOf(1).size());
        assertEquals(1, User.archivedUser().uid);
        assertEquals("ann@example.com", Macros.FS_DEFAULT_GET_STRING("email"));
        Intent next = shadowOf(auth).getNextStartedActivity();
        // After sign-in, the auth screen forwards to the screen that asked, carrying Ann's id of
        // 1.
        assertEquals(1, next.getIntExtra("person-id", 0));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Ann Lee"));
    }

    @Test
    public void theKeyboardsGoKeyOnThePasswordSignsIn() {
        AuthenticationActivity auth = openAuth(dashboard().get(), R.id.dash_login_button);
        type(auth, R.id.edit_login_email, "ben@example.com");
        type(auth, R.id.edit_login_password, "benpass1");
        ((EditText) auth.findViewById(R.id.edit_login_password)).onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(auth::isFinishing);
        assertEquals(2, User.currentUser().uid);
        assertEquals(1, sessionsOf(2).size());
    }

    @Test
    public void signInForwardsWhereTheCallerAsked() {
        DashboardActivity dash = dashboard().get();
        // Each of these three calls asks for sign-in differently: an intent to forward to, the
        // settings screen, and a URL.
        HomeActivity.launchIntentOrAuth(dash, new Intent(dash, FollowingFeedActivity.class));
        Intent forward = shadowOf(dash).getNextStartedActivity();
        HomeActivity.showSettings(dash);
        Intent settings = shadowOf(dash).getNextStartedActivity();
        HomeActivity.showAuthentication(dash, "fspot://renbezo/profile");
        Intent url = shadowOf(dash).getNextStartedActivity();

        String[] expected = { FollowingFeedActivity.class.getName(), SettingsActivity.class.getName(),
                ProfileActivity.class.getName() };
        Intent[] asks = { forward, settings, url };
        for (int k = 0; k < asks.length; k++) {
            // Each intent gets a new auth screen. Ann signs in again each time, and the screen it
            // forwards to must match the one that asked.
            AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, asks[k]).setup().get();
            signInWith(auth, "ann@example.com", "annpass1");
            Intent next = shadowOf(auth).getNextStartedActivity();
            assertEquals(expected[k], next.getComponent().getClassName());
        }
    }

    @Test
    public void joinCreatesTheAccountAndSignsIn() {
        DashboardActivity dash = dashboard().get();
        AuthenticationActivity auth = openAuth(dash, R.id.dash_login_button);
        // The join button switches the same screen to its join form before the join fields are
        // filled.
        auth.findViewById(R.id.btn_join).performClick();
        type(auth, R.id.edit_name, "Zoe Quinn");
        type(auth, R.id.edit_email, "zoe@example.com");
        type(auth, R.id.edit_password, "zoepass1");
        type(auth, R.id.edit_confirm, "zoepass1");
        auth.findViewById(R.id.btn_submit_join).performClick();
        waitFor(auth::isFinishing);

        Store.Person zoe;
        synchronized (server.store()) {
            zoe = server.store().personByEmail("zoe@example.com");
            assertEquals("Zoe Quinn", zoe.name);
            // The server stores the password exactly as typed, which shows the join call sent it
            // unchanged.
            assertEquals("zoepass1", zoe.password);
        }
        assertEquals(zoe.id, User.currentUser().uid);
        assertEquals(1, sessionsOf(zoe.id).size());
        assertTrue(broadcasts().contains("com.renbezo.auth.login"));
        // A freshly built dashboard shows "Sign Out", so the signed-in state is read when the
        // screen starts.
        assertTrue(texts(dashboard().get().findViewById(R.id.dash_login_button)).contains("Sign Out"));
    }

    @Test
    public void facebookSignInStartsASessionAndKeepsTheToken() {
        DashboardActivity dash = dashboard().get();
        AuthenticationActivity auth = openAuth(dash, R.id.dash_notifications_button);
        // The Facebook button must be fully on screen before the click, so the test fails if the
        // layout clips it.
        assertShownWhole(auth.findViewById(R.id.fb_login_button));
        auth.findViewById(R.id.fb_login_button).performClick();
        waitFor(auth::isFinishing);

        String token = AccessToken.getCurrentAccessToken().getToken();
        int uid = User.currentUser().uid;
        synchronized (server.store()) {
            // The token the Facebook SDK now holds matches the one the server saved on the person
            // created or found for it.
            assertEquals(token, server.store().people.get(uid).facebookToken);
        }
        assertEquals(1, sessionsOf(uid).size());
        // The token is kept with the account, so a later account check validates it.
        assertEquals(token, User.archivedUser().fbAccessToken);
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "land")
    public void facebookSignInWorksInLandscape() {
        AuthenticationActivity auth = openAuth(dashboard().get(), R.id.dash_login_button);
        assertShownWhole(auth.findViewById(R.id.fb_login_button));
        auth.findViewById(R.id.fb_login_button).performClick();
        waitFor(auth::isFinishing);
        assertNotNull(User.currentUser());
    }

    /** Shown on screen at the full height it asks for (the default screen is 320x470 dp). */
    static void assertShownWhole(View v) {
        int height = v.getHeight();
        // Measuring at the laid-out width with no height limit gives the height the view asks for.
        // A view cut short by its parent has a laid-out height below this.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        Rect shown = new Rect();
        // The visible rectangle must be as tall as the view, so a view partly off the screen's
        // bottom also fails.
        assertTrue(height > 0 && height == v.getMeasuredHeight() && v.getGlobalVisibleRect(shown)
                && shown.height() == height);
    }

    @Test
    public void signOutClearsTheAccountAndTheDashboardShowsSignIn() {
        ActivityController<DashboardActivity> c = dashboard();
        DashboardActivity dash = c.get();
        AuthenticationActivity fb = openAuth(dash, R.id.dash_login_button);
        fb.findViewById(R.id.fb_login_button).performClick();
        waitFor(fb::isFinishing);
        int uid = User.currentUser().uid;
        // The pause and resume make the dashboard button read "Sign Out", so the next click on it
        // signs out instead of opening sign-in.
        c.pause().resume();
        // A web view session cookie is set as well, so the check below shows that sign-out clears
        // it too.
        CookieManager.getInstance().setCookie(server.baseUrl(), "session=" + sessionCookie());
        assertNotNull(sessionCookie());

        // The open auth screen itself is not used; what matters is that clicking the button while
        // signed in cleared everything checked below.
        openAuth(dash, R.id.dash_login_button);
        assertNull(User.currentUser());
        assertNull(User.archivedUser());
        assertTrue(Renbezo.getClient().getCookieStore().getCookies().isEmpty());
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl()));
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(broadcasts().contains("com.renbezo.auth.logout"));

        // Back from the sign-in screen, the dashboard offers to sign in again.
        c.pause().resume();
        assertTrue(texts(dash.findViewById(R.id.dash_login_button)).contains("Sign In"));
        // Facebook again on the same device reaches the same person.
        AuthenticationActivity again = openAuth(dash, R.id.dash_login_button);
        again.findViewById(R.id.fb_login_button).performClick();
        waitFor(again::isFinishing);
        assertEquals(uid, User.currentUser().uid);
    }

    @Test
    public void comingBackAfterFiveMinutesRenewsTheSession() {
        ActivityController<DashboardActivity> c = dashboard();
        signInWith(openAuth(c.get(), R.id.dash_login_button), "ann@example.com", "annpass1");
        String first = sessionCookie();

        // The user leaves; the app pauses once no screen has come up for seven seconds.
        c.pause();
        // Eight seconds passes the seven-second wait, so the app records its pause time in the
        // preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Six minutes pass on the device's clock, which the app reads for the pause time.
        Macros.FS_DEFAULT_SET_LONG("pause-time", Macros.FS_DEFAULT_GET_LONG("pause-time") - 6 * 60 * 1000);
        c.resume();

        // The old session stays on the server and a new one is added, so person 1 ends up with
        // two.
        waitFor(() -> sessionsOf(1).size() == 2);
        waitFor(() -> !first.equals(sessionCookie()));
        synchronized (server.store()) {
            // The cookie the client now holds belongs to the new session, and that session is
            // Ann's.
            assertEquals(Integer.valueOf(1), server.store().sessions.get(sessionCookie()));
        }
        assertEquals(1, User.currentUser().uid);
    }

    @Test
    public void comingBackAfterFiveMinutesChecksTheFacebookToken() {
        ActivityController<DashboardActivity> c = dashboard();
        AuthenticationActivity fb = openAuth(c.get(), R.id.dash_login_button);
        fb.findViewById(R.id.fb_login_button).performClick();
        waitFor(fb::isFinishing);
        int uid = User.currentUser().uid;

        c.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Same six-minute shift as in the test above, here for a Facebook account.
        Macros.FS_DEFAULT_SET_LONG("pause-time", Macros.FS_DEFAULT_GET_LONG("pause-time") - 6 * 60 * 1000);
        c.resume();

        // The sign-in service knows the token: the user stays signed in and the login goes out again.
        waitFor(() -> java.util.Collections.frequency(broadcasts(), "com.renbezo.auth.login") == 2);
        assertEquals(uid, User.currentUser().uid);
    }

    @Test
    public void formChecksShowTheirMessageAndSendNothing() {
        AuthenticationActivity auth = openAuth(dashboard().get(), R.id.dash_login_button);
        // With both fields empty, the email check is the first to fail.
        press(auth, R.id.btn_submit_login);
        assertTrue(dialogTexts(auth).contains("Please enter your email address."));

        type(auth, R.id.edit_login_email, "ann@example.com");
        press(auth, R.id.btn_submit_login);
        // With the email filled, the next failure is the empty password.
        assertTrue(dialogTexts(auth).contains("Please enter your password."));

        auth.findViewById(R.id.btn_join).performClick();
        type(auth, R.id.edit_email, "zoe@example.com");
        type(auth, R.id.edit_password, "zoepass1");
        type(auth, R.id.edit_confirm, "zoepass2");
        // The confirmation differs from the password, so the join form refuses before any call.
        // The name is left empty, yet the mismatch is the message expected.
        press(auth, R.id.btn_submit_join);
        assertTrue(dialogTexts(auth).contains("The passwords do not match."));

        AuthenticationFragment form = (AuthenticationFragment) auth.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // No request in flight, together with the empty store below, shows that none of the three
        // checks sent anything.
        assertNull(form.activeRequest);
        synchronized (server.store()) {
            assertTrue(server.store().sessions.isEmpty());
            assertNull(server.store().personByEmail("zoe@example.com"));
        }
    }

    @Test
    public void serverErrorsShowAndNobodyIsSignedIn() {
        AuthenticationActivity auth = openAuth(dashboard().get(), R.id.dash_login_button);
        type(auth, R.id.edit_login_email, "ann@example.com");
        type(auth, R.id.edit_login_password, "wrongpass");
        auth.findViewById(R.id.btn_submit_login).performClick();
        // The server's error message arrives asynchronously and is shown in the dialog, hence the
        // polling wait.
        waitFor(() -> dialogTexts(auth).contains("Invalid email or password"));

        auth.findViewById(R.id.btn_join).performClick();
        type(auth, R.id.edit_name, "Another Ann");
        type(auth, R.id.edit_email, "ann@example.com");
        type(auth, R.id.edit_password, "annpass2");
        type(auth, R.id.edit_confirm, "annpass2");
        auth.findViewById(R.id.btn_submit_join).performClick();
        // Ann's email is already taken, so the join is refused.
        waitFor(() -> dialogTexts(auth).contains("Email has already been taken"));

        assertNull(User.currentUser());
        assertFalse(auth.isFinishing());
        synchronized (server.store()) {
            assertTrue(server.store().sessions.isEmpty());
            // Ann's stored password is still her original, so the refused join left her account
            // unchanged.
            assertEquals("annpass1", server.store().personByEmail("ann@example.com").password);
        }
    }

    @Test
    public void storedAccountSurvivesARestart() throws Exception {
        signInWith(openAuth(dashboard().get(), R.id.dash_login_button), "ben@example.com", "benpass1");
        User before = User.currentUser();
        String stored = Macros.FS_DEFAULT_GET_STRING("password");
        // The password kept in the preferences is not the plain text, but Renbezo's decryption
        // turns it back into it.
        assertNotEquals("benpass1", stored);
        assertEquals("benpass1", Renbezo.decryptFromBase64(stored));

        // A new process: nothing in memory but the archive and the preferences.
        setStatic(User.class, "current", null);
        // Dropping both statics leaves only what was persisted, so currentUser must rebuild the
        // user from the archive.
        setStatic(Renbezo.class, "client", null);
        User after = User.currentUser();
        assertEquals(before.toString(), after.toString());
        assertEquals(before.notificationsCount, after.notificationsCount);
        assertEquals(before.followersCount, after.followersCount);
        assertEquals(before.followingPeopleCount, after.followingPeopleCount);
        synchronized (server.store()) {
            // The rebuilt client still holds a session cookie that maps to Ben's session, so the
            // cookie outlived the old client object.
            assertEquals(Integer.valueOf(2), server.store().sessions.get(sessionCookie()));
        }
    }
}
