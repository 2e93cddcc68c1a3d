/*
 * Checks that logged actions are written to the metrics database, sent to the server in timed
 * batches and then removed. The unsent count reads the database directly through its unsubmitted
 * cursor, and batches are triggered by advancing the main looper's simulated clock. The second
 * test stops the server so a batch fails, then restarts it on the same port and takes the
 * dashboard through pause and resume, after which the kept rows must reach the server.
 */
package com.renbezo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.renbezo.metrics.Metrics;
import com.renbezo.metrics.MetricsDb;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The actions the app logs reach the server in batches; what was sent leaves the database. */
public class MetricsTest extends AppTest {

    static int unsent() {
        // A fresh database helper reads the same app database the metrics code writes to.
        Cursor c = new MetricsDb(RuntimeEnvironment.getApplication()).getUnsubmitted();
        // A null cursor counts as nothing unsent; otherwise the cursor is closed once it is
        // counted.
        int n = c == null ? 0 : c.getCount();
        if (c != null)
            c.close();
        return n;
    }

    static void nextBatch() {
        // The main looper's clock moves 31 simulated seconds, so work posted with a delay of up to
        // that long runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void loggedActionsAreSentAndDropped() {
        Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup();
        Metrics.log("anywhere", "dashboard", "tapped", "browse");
        // The logged action must first land in the database as unsent before a batch can carry it.
        waitFor(() -> unsent() > 0);

        nextBatch();
        waitFor(() -> server.store().metricsActions > 0 && unsent() == 0);
    }

    @Test
    public void aBatchThatFailsIsKeptUntilTheAppComesBack() {
        ActivityController<DashboardActivity> dashboard =
                Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup();
        // The port is kept so the server can come back at the same address the app already uses.
        int port = server.port();
        server.stop();
        Metrics.log("anywhere", "dashboard", "tapped", "browse");
        waitFor(() -> unsent() > 0);
        nextBatch();
        // One second of real time gives the failed send a chance to finish before the count is
        // taken.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        int kept = unsent();
        // A failed batch leaves its rows in the database for a later try.
        assertTrue(kept > 0);

        // Away and back: the application stops its services on pause and starts them on resume.
        server = StubServer.start(port);
        dashboard.pause();
        // Idling 8 simulated seconds lets work posted on pause run before the app resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        dashboard.resume();
        nextBatch();
        waitFor(() -> unsent() == 0);
        // At least the kept rows reach the server; more may arrive if others were logged
        // meanwhile.
        assertTrue(server.store().metricsActions >= kept);
    }
}
