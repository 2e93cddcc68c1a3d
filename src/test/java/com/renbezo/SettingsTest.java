/*
 * Covers the settings screen and the in-app web pages, push and quiet-time settings, and the
 * application's background work on caches and location. Web pages are driven by hand: loads are
 * pushed into the WebView shadow's history and reported to the app's client, and links go through
 * the client's override decision before being loaded. Several tests check the session cookie
 * copied into the WebView's cookie store and the flags kept on the current and archived user. The
 * cache and listener tests move the main looper's simulated clock to reach delayed work.
 */
package com.renbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.renbezo.browse.BrowseActivity;
import com.renbezo.detail.DetailActivity;
import com.renbezo.model.Deal;
import com.renbezo.model.Sighting;
import com.renbezo.model.User;
import com.renbezo.net.CacheManager;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.notifications.NotificationsActivity;
import com.renbezo.notifications.push.PushController;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.settings.SettingsActivity;
import com.renbezo.spot.SpotActivity;
import com.renbezo.util.Macros;
import com.renbezo.view.StreamView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings, the in-app web page, and the application's background work. */
public class SettingsTest extends AppTest {

    static final String SETTINGS_PAGE = "https://www.dishfinder.example/settings.html5?client=android";

    static Intent next(Activity from, Class<?> expected) {
        // The next started intent is consumed and must target the expected class, so a check and a
        // build use the same single intent.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The screen the last one started. */
    static <T extends Activity> T open(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, next(from, expected)).setup().get();
    }

    static ActionMenuItem item(Activity a, int id) {
        // The item carries only the id; group, category and order are 0 and the title is empty.
        return new ActionMenuItem(a, 0, id, 0, 0, "");
    }

    static WebView webView(Activity a) {
        return (WebView) a.findViewById(R.id.webview);
    }

    /** The WebView loads a page and reports it to the client the app set, as a device's would. */
    static void load(WebView w, String url) {
        // Pushing to history makes getUrl and Back see this page, since the shadow WebView loads
        // nothing itself.
        shadowOf(w).pushEntryToHistory(url);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // Start is reported before finish, as on a device, so the client's loading state is shown
        // and then cleared.
        client.onPageStarted(w, url, null);
        client.onPageFinished(w, url);
        // Idling runs whatever the client posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A link in the page: the client decides whether the WebView loads it. */
    static void follow(WebView w, String url) {
        // A true return means the client handled the URL itself; only on false does the WebView
        // load it.
        if (!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url))
            load(w, url);
    }

    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The looper is idled so any work posted by the Back handling runs before the caller
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String sessionCookie() {
        // The form name=value matches what the cookie store returns for a URL, so the two compare
        // directly. Null means the signed-in user has no session cookie.
        for (Cookie c : User.currentUser().cookies)
            if (c.getName().equals("session"))
                return "session=" + c.getValue();
        return null;
    }

    static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
    }

    @Test
    public void settingsOpenFromProfileNotificationsAndLinksWithTheSession() {
        signIn("ann@example.com", "annpass1");
        // Before any web page opens, the WebView's store has no cookie for the server.
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl()));
        Intent own = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("person-id", 1);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, own).setup().get();
        profile.onOptionsItemSelected(item(profile, R.id.menu_settings));
        SettingsActivity settings = open(profile, SettingsActivity.class);

        // The settings page loads with the session cookie copied into the WebView's store.
        assertEquals(SETTINGS_PAGE, shadowOf(webView(settings)).getLastLoadedUrl());
        // Opening the page copies the app's session cookie into the WebView's store for the
        // server's address.
        assertEquals(sessionCookie(), CookieManager.getInstance().getCookie(server.baseUrl()));
        settings.onOptionsItemSelected(item(settings, R.id.menu_cancel));
        assertTrue(settings.isFinishing());

        NotificationsActivity notes = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        notes.onOptionsItemSelected(item(notes, R.id.menu_settings));
        next(notes, SettingsActivity.class);
        // The custom-scheme link goes to the launcher screen, which forwards it to settings.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fspot://renbezo/settings"));
        Robolectric.buildActivity(HomeActivity.class, link).create();
        // The forwarded start is read from the application's record of started activities.
        assertEquals(SettingsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectingAServiceFromTheSpotFlowLetsTheSpotBeSharedThere() throws Exception {
        setDeviceLocation(37.7525, -122.4184);
        signIn("ann@example.com", "annpass1");
        // A one-element array holds the result, since the anonymous handler cannot assign a local
        // variable.
        Sighting[] tacos = new Sighting[1];
        Renbezo.sighting(2, new JsonHttpResponseHandler() {
            @Override
            public void onFinish(JSONObject json) {
                tacos[0] = new Sighting(json.optJSONObject("data").optJSONObject("sighting"));
            }
        });
        waitFor(() -> tacos[0] != null);
        // A photo shared from another app, for a dish at a place the user picked before.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tacos.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small 64 by 48 bitmap is written as JPEG at quality 90, just enough to be a
            // readable photo file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The shared photo comes with a place and a dish already chosen, taken from the fetched
        // sighting.
        Intent send = new Intent(Intent.ACTION_SEND).setClassName("com.renbezo", SpotActivity.class.getName())
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)).putExtra("place", tacos[0].place)
                .putExtra("dish", tacos[0].item);
        ActivityController<SpotActivity> c = Robolectric.buildActivity(SpotActivity.class, send).setup();
        SpotActivity spot = c.get();
        // Page 1 counts as ready once its photo view has a drawable, meaning the shared file was
        // decoded.
        waitFor(() -> page(spot, "1") != null
                && ((ImageView) page(spot, "1").getView().findViewById(R.id.photo)).getDrawable() != null);
        page(spot, "1").getView().findViewById(R.id.next_button).performClick();
        // The next button on page 1 leads to the page tagged 4, where sharing is set up.
        View share = page(spot, "4").getView();
        assertTrue(texts(share).contains("Connect Foursquare"));

        share.findViewById(R.id.connect_foursquare).performClick();
        SettingsActivity settings = open(spot, SettingsActivity.class);
        WebView w = webView(settings);
        String connect = "http://www.foodapp.example/settings/notifications.html5?client=android&connect=foursquare";
        // The settings screen opens straight onto the connect page for the service.
        assertEquals(connect, shadowOf(w).getLastLoadedUrl());
        load(w, connect);
        // Following a link whose fragment marks the service as connected finishes the screen and
        // sets the flag on both the current and the archived user.
        follow(w, "http://www.foodapp.example/settings/notifications.html5?client=android#connected_foursquare");
        assertTrue(settings.isFinishing());
        assertTrue(User.currentUser().foursquare);
        assertTrue(User.archivedUser().foursquare);

        // Pause and resume make the share page read the updated flag again.
        c.pause().resume();
        assertTrue(texts(share).contains("Share on Foursquare"));
        assertFalse(texts(share).contains("Connect Foursquare"));
    }

    static Fragment page(SpotActivity spot, String tag) {
        // Idling first lets pending fragment transactions run, so a page added by the last action
        // can be found.
        shadowOf(Looper.getMainLooper()).idle();
        return spot.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void settingsPageFragmentsSetTheSharingFlags() {
        signIn("ann@example.com", "annpass1");
        // This account starts with the flag on, so the tests below can see it turned off.
        assertTrue(User.currentUser().twitter);

        // A refused Twitter sign-in turns the flag off and shows the settings page again.
        SettingsActivity settings = settings();
        WebView w = webView(settings);
        load(w, SETTINGS_PAGE);
        // A denied sign-in turns the archived user's flag off and loads the settings page again
        // instead of finishing.
        follow(w, "https://www.dishfinder.example/twitter_auth?denied=t1");
        assertFalse(User.archivedUser().twitter);
        assertFalse(settings.isFinishing());
        assertEquals(SETTINGS_PAGE, w.getUrl());
        // Once the page has come back from a connection, Back leaves instead of going back
        // through the service's pages.
        follow(w, "https://www.dishfinder.example/settings#connect_twitter");
        back(settings);
        assertTrue(settings.isFinishing());

        settings = settings();
        // A connected fragment finishes the screen and turns the flag on.
        follow(webView(settings), "https://www.dishfinder.example/settings#connected_twitter");
        assertTrue(settings.isFinishing());
        assertTrue(User.archivedUser().twitter);

        settings = settings();
        // A disconnected fragment turns the flag off on both the current and the archived user.
        follow(webView(settings), "https://www.dishfinder.example/settings.html5#disconnected_twitter");
        assertTrue(settings.isFinishing());
        assertFalse(User.currentUser().twitter);
        assertFalse(User.archivedUser().twitter);
    }

    @Test
    public void pushAndQuietTimeAreKeptForThePushController() {
        signIn("ben@example.com", "benpass1");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.btn_push).performClick();
        // The push button flips the settings view to its second child, the push page.
        assertEquals(1, ((ViewFlipper) settings.findViewById(R.id.flipper)).getDisplayedChild());
        // While quiet time is off, its From and To rows are hidden.
        assertFalse(texts(settings.findViewById(R.id.group_quiet)).contains("From"));

        settings.findViewById(R.id.check_quiet_enabled).performClick();
        assertTrue(PushController.isQuietTimeEnabled());
        // Turning quiet time on shows the default span, 10:00 PM to 8:00 AM.
        assertTrue(texts(settings.findViewById(R.id.group_quiet)).containsAll(List.of("10:00 PM", "8:00 AM")));
        settings.findViewById(R.id.push_quiet_start).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Date[] quiet = PushController.getQuietTimeInterval();
        // 23:30 is 23 × 60 + 30 = 1410 minutes past midnight for the start; the end stays at 8 ×
        // 60 = 480.
        assertEquals(23 * 60 + 30, quiet[0].getHours() * 60 + quiet[0].getMinutes());
        assertEquals(8 * 60, quiet[1].getHours() * 60 + quiet[1].getMinutes());

        // Turning push on asks the push service for a registration.
        settings.findViewById(R.id.check_push_enabled).performClick();
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The push service is asked for a registration with its registration action, sent to the
        // app's receiver component.
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", register.getAction());
        assertEquals("com.renbezo.C2DMReceiver", register.getComponent().getClassName());

        // The screen shows what the controller keeps.
        SettingsActivity again = settings();
        // A new settings screen reads its state back from the controller, so the picked start time
        // shows as 11:30 PM.
        assertTrue(((CheckBox) again.findViewById(R.id.check_quiet_enabled)).isChecked());
        assertTrue(texts(again.findViewById(R.id.group_quiet)).containsAll(List.of("11:30 PM", "8:00 AM")));
        again.findViewById(R.id.check_quiet_enabled).performClick();
        assertFalse(PushController.isQuietTimeEnabled());
        assertFalse(texts(again.findViewById(R.id.group_quiet)).contains("From"));
    }

    @Test
    public void aDealOpensInTheWebPageAndIsRedeemedThere() {
        setDeviceLocation(37.7525, -122.4184);
        signIn("ann@example.com", "annpass1");
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        waitFor(() -> texts(browse.getWindow().getDecorView()).contains("2 for 1 burritos"));
        StreamView stream = (StreamView) browse.findViewById(R.id.streamView);
        int pos = 0;
        // The loop scans the visible children for the first one tagged with a Deal; it assumes one
        // is on screen.
        while (!(stream.getChildAt(pos).getTag() instanceof Deal))
            pos++;
        stream.performItemClick(stream.getChildAt(pos), pos, 0);
        WebViewActivity page = open(browse, WebViewActivity.class);
        WebView w = webView(page);
        String url = shadowOf(w).getLastLoadedUrl();
        assertEquals("http://deals.example.com/1", url);
        // The deal page also gets the session cookie copied into the WebView's store.
        assertEquals(sessionCookie(), CookieManager.getInstance().getCookie(server.baseUrl()));
        // The deal's address stays hidden while it loads.
        shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
        // Before the page finishes, a loading text is shown in place of the page's address.
        assertTrue(texts(page.getWindow().getDecorView()).contains("Loading…"));
        load(w, url);

        follow(w, "http://m.deals.example.com/1/buy");
        // A link within the deal's site stays in the WebView.
        assertEquals("http://m.deals.example.com/1/buy", w.getUrl());
        follow(w, "http://maps.example.org/casa-verde");
        // Other sites open in the browser.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The WebView stays on the buy page after the other site opened outside the app.
        assertEquals("http://m.deals.example.com/1/buy", w.getUrl());
        // The share fragment makes the app report a redeem to the server; the wait reads the store
        // under its lock.
        follow(w, "http://m.deals.example.com/1/buy#share");
        waitFor(() -> {
            synchronized (server.store()) {
                return server.store().deals.get(1).redeems == 1;
            }
        });
        synchronized (server.store()) {
            // Exactly one tap is recorded alongside the one redeem.
            assertEquals(1, server.store().deals.get(1).taps);
        }
        // The completion page finishes the deal screen.
        follow(w, "http://m.deals.example.com/deal/complete");
        assertTrue(page.isFinishing());
    }

    @Test
    public void aLinkOpensInTheWebPageAndBackWalksItsHistory() {
        signIn("ben@example.com", "benpass1");
        // A tapped notification carries its link to the launcher screen.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(HomeActivity.EXTRA_URL, "http://www.example.com/whats-new");
        // Creating the launcher screen is enough for it to forward the link.
        Robolectric.buildActivity(HomeActivity.class, tap).create();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView w = webView(page);
        assertEquals("http://www.example.com/whats-new", shadowOf(w).getLastLoadedUrl());
        assertEquals(sessionCookie(), CookieManager.getInstance().getCookie(server.baseUrl()));

        load(w, "http://www.example.com/whats-new");
        follow(w, "http://www.example.com/week/1");
        follow(w, "http://www.example.com/week/2");
        // Back steps through the WebView's own history first: from the second week page to the
        // first, then to the starting page.
        back(page);
        assertEquals("http://www.example.com/week/1", w.getUrl());
        back(page);
        assertEquals("http://www.example.com/whats-new", w.getUrl());
        assertFalse(page.isFinishing());
        // With no history left, Back finishes the screen.
        back(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void photosAreKeptOnDiskAndACardHandsItsPhotoToTheDishPageForTenSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File oldImages = new File(app.getCacheDir(), "imgcache/a.jpg");
        File lastRun = new File(app.getFileStreamPath("netCache"), "127.0.0.1/photos/b.jpg");
        // Empty files are planted in two cache locations, one under the cache directory and one
        // under the network cache, each with its parent folders.
        for (File f : new File[] { oldImages, lastRun }) {
            f.getParentFile().mkdirs();
            new FileOutputStream(f).close();
        }
        setDeviceLocation(37.7525, -122.4184);
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        // A start begins with an empty cache; the photos shown are kept in it.
        waitFor(() -> !oldImages.exists() && !lastRun.exists());
        waitFor(() -> texts(browse.getWindow().getDecorView()).contains("at Golden Bowl Noodles"));
        StreamView stream = (StreamView) browse.findViewById(R.id.streamView);
        CardView card = (CardView) stream.getChildAt(0);
        waitFor(() -> card.getPhotoBitmap() != null);
        // The photo shown on the card was stored in the disk cache under the sighting's photo URL.
        assertTrue(Macros.FS_CACHE().hasUrl(((Sighting) card.getTag()).getPhotoUrl()));

        stream.performItemClick(card, 0, 0);
        // The dish page shows the very same bitmap object the card holds, handed over through the
        // application.
        assertSame(card.getPhotoBitmap(), shownPhoto(open(browse, DetailActivity.class)));
        // A dish page that comes up after the ten seconds loads the photo itself.
        stream.performItemClick(card, 0, 0);
        Intent late = next(browse, DetailActivity.class);
        // Eleven simulated seconds pass the ten-second window, after which the application has
        // dropped the handed-over object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(Macros.FS_APPLICATION().getCachedObject());
        DetailActivity slow = Robolectric.buildActivity(DetailActivity.class, late).setup().get();
        waitFor(() -> shownPhoto(slow) != null);
        // The late dish page decoded its own copy, so it holds a different bitmap object.
        assertNotSame(card.getPhotoBitmap(), shownPhoto(slow));
    }

    static Bitmap shownPhoto(Activity detail) {
        ImageView iv = (ImageView) detail.findViewById(R.id.header_photo);
        // Null means the header has no bitmap yet, such as while the photo is still loading.
        return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
    }

    @Test
    public void leavingTheAppStopsTheLocationListeners() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and both providers enabled, so the browse screen
        // can register listeners.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // No fix comes while the browse screen waits for one.
        ActivityController<BrowseActivity> c = Robolectric.buildActivity(BrowseActivity.class).setup();
        // While it waits for a fix, the browse screen has two location listeners registered.
        assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());

        c.pause();
        // Eight simulated seconds let delayed work posted on pause run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theDiskCacheDropsItsOldestFilesPastFiveMegabytes() throws Exception {
        Robolectric.buildActivity(DashboardActivity.class).setup();
        File root = RuntimeEnvironment.getApplication().getFileStreamPath("netCache");
        // A start clears the network cache, so the directory is gone before the test writes into
        // it.
        waitFor(() -> !root.exists());
        CacheManager cache = Macros.FS_CACHE();
        // Seven megabytes, written a minute apart: the oldest go until 2.5 MB or less is left.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 7; i++) {
            String url = server.baseUrl() + "/photos/big" + i + ".jpg";
            // Each entry is 1 << 20 bytes, one mebibyte, so seven entries make seven mebibytes.
            cache.putUrl(url, new ByteArrayInputStream(new byte[1 << 20]), 1 << 20);
            new File(root, url.substring(7)).setLastModified(now - (7 - i) * 60000L);
        }
        cache.checkCache(true);
        // Files 0 to 4 are removed oldest first; files 5 and 6 remain.
        for (int i = 0; i < 7; i++)
            assertEquals(i >= 5, cache.hasUrl(server.baseUrl() + "/photos/big" + i + ".jpg"));
        // Two files of 1 << 20 bytes leave 2 << 20 = 2,097,152 bytes.
        assertEquals(2 << 20, CacheManager.sizeOfDirectory(root));

        // Under the limit nothing goes.
        cache.checkCache(true);
        assertEquals(2 << 20, CacheManager.sizeOfDirectory(root));
    }
}
