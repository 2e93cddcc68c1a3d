/*
 * Checks that resources load in the forms the code asks for, that the relative-age text follows
 * its rule, and that list headers contrast enough with the list background. Strings, plurals,
 * fractions and dimensions are read from the application's resources. The age checks work against
 * the current time, and the contrast checks open the notifications and following-feed screens
 * after signing in and compare text colours with the list's gradient colour.
 */
package com.renbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.ColorUtils;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.renbezo.feed.FeedView;
import com.renbezo.feed.FollowingFeedActivity;
import com.renbezo.notifications.NotificationsActivity;
import com.renbezo.util.DateUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's resources load as the code uses them, the relative-age rule that cards show, and list
 * headers read on their background.
 */
public class ResourcesTest extends AppTest {

    @Test
    public void formatStringPluralAndForcedDimensLoad() {
        Resources r = RuntimeEnvironment.getApplication().getResources();

        // The format string takes one argument and puts it before the trailing ellipsis.
        assertEquals("Searching tacos…", r.getString(R.string.searching_message, "tacos"));
        // The quantity picks the plural form and the same number fills it: 1 gives the singular
        // form, 3 the plural.
        assertEquals("1 sighting", r.getQuantityString(R.plurals.num_sightings, 1, 1));
        assertEquals("3 sightings", r.getQuantityString(R.plurals.num_sightings, 3, 3));
        // A fraction of base 1 gives the stored value as is: 0.4.
        assertEquals(0.4f, r.getFraction(R.dimen.place_add_form_land, 1, 1), 1e-6f);
        // The aspect ratio is kept as a dimension without a unit, so it reads back as the plain
        // number 1.5.
        assertEquals(1.5f, r.getDimension(R.dimen.deal_art_aspect_ratio), 1e-6f);
    }

    @Test
    public void relativeAgeTakesTheLargestWholeUnit() {
        long now = System.currentTimeMillis();

        // Ten seconds ago is under a minute, so it reads as now.
        assertEquals("now", DateUtilities.getRelativeTimeSpanString(now - 10 * 1000).toString());
        // Three hours and one minute ago keeps only the whole hours: 3h.
        assertEquals("3h", DateUtilities.getRelativeTimeSpanString(now - 3 * DateUtils.HOUR_IN_MILLIS - 60000).toString());
        // Future times read like past ones.
        assertEquals("5m", DateUtilities.getRelativeTimeSpanString(now + 5 * DateUtils.MINUTE_IN_MILLIS + 1000).toString());
    }

    @Test
    public void listHeadersReadOnTheDarkListBackground() {
        signIn("ann@example.com", "annpass1");
        ListView notifications = (ListView) Robolectric.buildActivity(NotificationsActivity.class)
                .setup().get().findViewById(android.R.id.list);
        // The first child of the notifications list is its section header.
        assertReadable((TextView) notifications.getChildAt(0), notifications); // Recent Activity

        ListView feed = (ListView) Robolectric.buildActivity(FollowingFeedActivity.class)
                .setup().get().findViewById(android.R.id.list);
        // Feed cards come after any header views, so the first card sits at the header count.
        waitFor(() -> feed.getChildAt(feed.getHeaderViewsCount()) instanceof FeedView);
        FeedView card = (FeedView) feed.getChildAt(feed.getHeaderViewsCount());
        assertReadable((TextView) card.findViewById(R.id.title), feed);
        assertReadable((TextView) card.findViewById(R.id.subtitle), feed);
    }

    static void assertReadable(TextView text, ListView on) {
        // The list background must be a GradientDrawable; its default colour is what the text is
        // compared with.
        int background = ((GradientDrawable) on.getBackground()).getColor().getDefaultColor();
        // 4.5:1 is the usual minimum contrast for normal-size text. The text itself is the failure
        // message, so a failure names the header that fails.
        assertTrue(text.getText().toString(),
                ColorUtils.calculateContrast(text.getCurrentTextColor(), background) >= 4.5);
    }
}
