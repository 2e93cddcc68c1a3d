/*
 * Robolectric tests of how the app starts. The launcher activity does no work of its own: it
 * starts the browse screen and finishes, and the browse screen then fills in its cards and
 * location label in the background. The second test checks that a view link, given either as the
 * intent's data or as an extra, starts the screen it names. Location, polling and text gathering
 * come from helpers of the superclass.
 */
package com.renbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renbezo.browse.BrowseActivity;
import com.renbezo.feed.ReviewFeedActivity;
import com.renbezo.notifications.NotificationsActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher opens the browse screen with the sightings near the device. */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsNearbySightings() {
        setDeviceLocation(37.7525, -122.4184);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create through resume, as a real launch would.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        // Robolectric records the started intent instead of opening the screen, so the test builds
        // the browse screen itself from this intent below, keeping its extras.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());

        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
        View root = browse.getWindow().getDecorView();
        // The best-rated sighting comes first; the location bar shows the geocoded address.
        waitFor(() -> texts(root).contains("at Golden Bowl Noodles"));
        // Passing the whole list as the message shows every text on screen when an assertion
        // fails.
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.contains("Pho"));
        assertTrue(shown.toString(), shown.contains("3.4 miles"));
        // The address label depends on a separate lookup and can show up later than the cards, so
        // it gets its own wait.
        waitFor(() -> texts(root).contains("Near 2889 Mission St"));
    }

    @Test
    public void linksOpenTheScreenTheyName() {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("fspot://reviews?id=3"));
        // The trampoline finishes in onCreate, so a device goes no further with it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, view).create().get();
        assertTrue(home.isFinishing());
        // The application's shadow is read here, not the activity's, and it records starts made
        // from any context of the app.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ReviewFeedActivity.class.getName(), next.getComponent().getClassName());
        // The query's id=3 becomes the int extra; -1 is only the fallback for a missing extra.
        assertEquals(3, next.getIntExtra("review-id", -1));

        Intent withUrl = new Intent(app, HomeActivity.class).putExtra(HomeActivity.EXTRA_URL, "fspot://notifications");
        Robolectric.buildActivity(HomeActivity.class, withUrl).create();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
    }
}
