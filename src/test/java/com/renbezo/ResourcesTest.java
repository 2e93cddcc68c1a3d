package com.renbezo;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.text.format.DateUtils;

import com.renbezo.util.DateUtilities;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's resources load as the code uses them, and the relative-age rule that cards show. */
public class ResourcesTest extends AppTest {

    @Test
    public void formatStringPluralAndForcedDimensLoad() {
        Resources r = RuntimeEnvironment.getApplication().getResources();

        assertEquals("Searching tacos…", r.getString(R.string.searching_message, "tacos"));
        assertEquals("1 sighting", r.getQuantityString(R.plurals.num_sightings, 1, 1));
        assertEquals("3 sightings", r.getQuantityString(R.plurals.num_sightings, 3, 3));
        assertEquals(0.4f, r.getFraction(R.dimen.place_add_form_land, 1, 1), 1e-6f);
        assertEquals(1.5f, r.getDimension(R.dimen.deal_art_aspect_ratio), 1e-6f);
    }

    @Test
    public void relativeAgeTakesTheLargestWholeUnit() {
        long now = System.currentTimeMillis();

        assertEquals("now", DateUtilities.getRelativeTimeSpanString(now - 10 * 1000).toString());
        assertEquals("3h", DateUtilities.getRelativeTimeSpanString(now - 3 * DateUtils.HOUR_IN_MILLIS - 60000).toString());
        // Future times read like past ones.
        assertEquals("5m", DateUtilities.getRelativeTimeSpanString(now + 5 * DateUtils.MINUTE_IN_MILLIS + 1000).toString());
    }
}
