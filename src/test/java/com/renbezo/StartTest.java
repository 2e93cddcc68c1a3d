package com.renbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.renbezo.browse.BrowseActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start: the launcher opens the browse screen with the sightings near the device. */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsNearbySightings() {
        setDeviceLocation(37.7525, -122.4184);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());

        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
        View root = browse.getWindow().getDecorView();
        // The best-rated sighting comes first; the location bar shows the geocoded address.
        waitFor(() -> texts(root).contains("at Golden Bowl Noodles"));
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.contains("Pho"));
        assertTrue(shown.toString(), shown.contains("3.4 miles"));
        waitFor(() -> texts(root).contains("Near 2889 Mission St"));
    }
}
