package com.renbezo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbezo.model.Filter;
import com.renbezo.model.User;
import com.renbezo.net.AsyncHTTPRequest;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AuthResponseHandler;
import com.renbezo.notifications.push.PushController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stand-in server runs in-process on a free port, and the setting
 * (renbezo.api.url, and the proxy for plain http such as the geocoder) points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        // The previous application's onTerminate (after @After) leaves a push controller bound to it.
        setStatic(PushController.class, "instance", null);
        // Each test starts from the seed data.
        if (server != null)
            server.stop();
        server = StubServer.start(0);
        System.setProperty("renbezo.api.url", server.baseUrl());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void resetProcessState() throws Exception {
        // Replies still on their way (both HTTP clients' threads) reach this test's application,
        // not the next one's.
        Object client = get(Renbezo.class, null, "client");
        for (Object pool : new Object[] { get(AsyncHTTPRequest.class, null, "executor"),
                client == null ? null : get(client.getClass(), client, "threadPool") })
            if (pool != null)
                waitFor(() -> ((ThreadPoolExecutor) pool).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A device starts the app in a new process; this JVM keeps the app's statics (the HTTP
        // clients with their cookies, the current user, the filter).
        setStatic(Renbezo.class, "client", null);
        setStatic(User.class, "current", null);
        AsyncHTTPRequest.clearCookies();
        Filter.initDefaultFilters();
    }

    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Signs in through the app's own session call, as the sign-in screen does. */
    protected static User signIn(String email, String password) {
        Renbezo.session(email, password, new AuthResponseHandler());
        waitFor(() -> User.currentUser() != null);
        return User.currentUser();
    }

    /**
     * Runs the main looper, with its clock going on as a device's would, until the condition
     * holds; background HTTP delivers through it.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The device's location, as the location manager reports it to the app. */
    protected static void setDeviceLocation(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
    }

    /** The texts of the shown text views under a view, in layout order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE)
            return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
