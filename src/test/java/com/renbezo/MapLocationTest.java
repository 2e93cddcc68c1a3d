/*
 * Drives the browse screen under Robolectric to check its map and how it finds and shows a
 * location. Most tests set the device location, start the launcher screen and follow the intent it
 * starts into the browse screen. Map tests then switch to the map through the options menu and act
 * on it with touches placed through the map's projection. Location tests open the set-location
 * screen as its own activity, stop the browse screen behind it, and hand the result back by
 * restarting the browse controller, so the steps must run as open, type or pick, then return.
 * Assertions read the visible texts, the started intents and the server's store, which is read
 * under its lock.
 */
package com.renbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.renbezo.browse.BrowseActivity;
import com.renbezo.browse.SetLocationActivity;
import com.renbezo.detail.DetailActivity;
import com.renbezo.location.ManualLocation;
import com.renbezo.model.Place;
import com.renbezo.model.Sighting;
import com.renbezo.place.PlaceActivity;
import com.renbezo.util.Macros;
import com.renbezo.view.StreamView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Store;

/**
 * The browse screen's map (markers, clusters, callouts, scanning an area) and its location: the
 * device's own, one set by address, and back.
 */
public class MapLocationTest extends AppTest {

    /**
     * The device position most tests start from. The first sighting's place sits exactly here,
     * which is why its callout rows read 0 feet.
     */
    static final double HOME_LAT = 37.7525, HOME_LNG = -122.4184;

    /** The launcher's browse screen, its first page of sightings shown. */
    static ActivityController<BrowseActivity> startBrowse() {
        // Starting from the launcher intent runs the same path as a real launch: the home screen
        // decides what to start, and that intent is reused below.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The home screen's next started intent must target the browse screen; it is rebuilt as a
        // real activity because Robolectric only records the start.
        Intent next = shadowOf(home).getNextStartedActivity();
        // The controller, not just the activity, is returned so location tests can pause, stop,
        // restart and resume the browse screen around the set-location screen.
        ActivityController<BrowseActivity> c = Robolectric.buildActivity(BrowseActivity.class, next).setup();
        return c;
    }

    static BrowseActivity browseNearHome() {
        // The location is set before the screen starts, so the first load of sightings already
        // uses it.
        setDeviceLocation(HOME_LAT, HOME_LNG);
        BrowseActivity browse = startBrowse().get();
        // A home-area dish line being visible marks the first page as loaded; callers rely on this
        // before opening the map.
        waitFor(() -> texts(browse.getWindow().getDecorView()).contains("at Golden Bowl Noodles"));
        return browse;
    }

    static void menu(Activity a, int id) {
        // Only the id is given to the menu item, so this reaches whatever branch the activity's
        // menu handler keys on that id.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    static SupportMapFragment mapOf(BrowseActivity a) {
        // The map fragment is nested: the activity's fragment with id map holds the actual map
        // fragment in its child fragment manager.
        SupportMapFragment map = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)
                .getChildFragmentManager().findFragmentById(R.id.mapFragment);
        // The camera fits the plotted sightings.
        waitFor(() -> map.getMap().getCameraPosition().zoom > 10);
        return map;
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state is 0, so each event stands
        // alone rather than as part of a timed gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A tap just above a point of the map, where a marker on it is drawn. */
    static void tapMap(SupportMapFragment map, double lat, double lng) {
        // The projection turns the coordinate into pixels of the map view as currently zoomed, so
        // the tap follows any earlier camera change.
        Point p = map.getMap().getProjection().toScreenLocation(new LatLng(lat, lng));
        // A down and an up at the same point make a tap, not a drag, in the map's gesture
        // handling.
        touch(map.getView(), MotionEvent.ACTION_DOWN, p.x, p.y - 4);
        touch(map.getView(), MotionEvent.ACTION_UP, p.x, p.y - 4);
    }

    /** The list of the callout that a marker tap opened. */
    static ViewGroup callout(SupportMapFragment map) {
        // The callout list is looked up in the map view's parent, so it lives beside the map in
        // the same container rather than inside the map view.
        ViewGroup list = ((View) map.getView().getParent()).findViewById(android.R.id.list);
        waitFor(() -> list.isShown() && list.getChildCount() > 0);
        return list;
    }

    static List<Sighting> listed(StreamView stream) {
        List<Sighting> out = new ArrayList<>();
        // A null adapter yields an empty list. Rows that are not sightings are skipped, so the
        // result holds only dish entries in adapter order.
        for (int i = 0; stream.getAdapter() != null && i < stream.getAdapter().getCount(); i++)
            if (stream.getAdapter().getItem(i) instanceof Sighting)
                out.add((Sighting) stream.getAdapter().getItem(i));
        return out;
    }

    static boolean inside(LatLngBounds b, double lat, double lng) {
        // Edges count as inside. Latitude and longitude are compared as two independent ranges
        // from the south-west to the north-east corner.
        return lat >= b.southwest.latitude && lat <= b.northeast.latitude
                && lng >= b.southwest.longitude && lng <= b.northeast.longitude;
    }

    static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.location_label)).getText().toString();
    }

    /** Types into the set-location screen's field and presses Enter. */
    static void typeAddress(SetLocationActivity screen, String address) {
        EditText field = (EditText) screen.findViewById(R.id.location_field);
        field.setText(address);
        // Both the key-down and the key-up of Enter are dispatched, so the field reacts whichever
        // of the two its listener handles.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void mapMarkerCalloutOpensTheDishAndThePlace() {
        BrowseActivity browse = browseNearHome();
        menu(browse, R.id.menu_map);
        SupportMapFragment map = mapOf(browse);

        // The place's two dishes and its deal share one marker.
        tapMap(map, HOME_LAT, HOME_LNG);
        ViewGroup list = callout(map);
        // The place's deal comes first, then its two dishes; each row contributes its title, its
        // place line, any schedule and its distance.
        assertEquals("[2 for 1 burritos, at Casa Verde Taqueria, weekdays, 0 feet, Super Burrito, "
                + "at Casa Verde Taqueria, 0 feet, Tacos al Pastor, at Casa Verde Taqueria, 0 feet]",
                texts(list).toString());

        // Child 1 is the first dish row, because child 0 is the deal.
        list.getChildAt(1).performClick();
        // The started intent is consumed here, so the place intent checked next is the only one
        // left on the queue.
        Intent dish = shadowOf(browse).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), dish.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, dish).setup().get();
        waitFor(() -> texts(detail.getWindow().getDecorView()).contains("\"Worth the line.\""));

        // The subtitle inside the same row is its own click target: it opens the place instead of
        // the dish.
        list.getChildAt(1).findViewById(R.id.subtitle).performClick();
        Intent place = shadowOf(browse).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("Casa Verde Taqueria", ((Place) place.getParcelableExtra("place")).name);
    }

    @Test
    public void scanLoadsWhatIsInsideTheVisibleBounds() {
        BrowseActivity browse = browseNearHome();
        View root = browse.getWindow().getDecorView();
        StreamView stream = (StreamView) browse.findViewById(R.id.streamView);
        menu(browse, R.id.menu_map);
        SupportMapFragment map = mapOf(browse);

        // Drag the map east, past the Richmond and the Sunset, then scan.
        View v = map.getView();
        // The drag starts at the centre of the map view and goes 150 pixels left in five 30-pixel
        // steps. Moving the content left moves the view east.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++)
            touch(v, MotionEvent.ACTION_MOVE, x - 30 * i, y);
        touch(v, MotionEvent.ACTION_UP, x - 150, y);
        // The bounds are read after the drag and before the scan, so they are the area the scan is
        // expected to cover.
        LatLngBounds shown = map.getMap().getProjection().getVisibleRegion().latLngBounds;
        browse.findViewById(R.id.btn_scan).performClick();

        // The wait ends only once the stream is non-empty and every listed sighting falls inside
        // the scanned bounds, which excludes the home-area page loaded before.
        waitFor(() -> !listed(stream).isEmpty()
                && listed(stream).stream().allMatch(s -> inside(shown, s.latitude, s.longitude)));
        int expected = 0;
        // The store is shared with the server's threads, so it is counted under its own lock.
        synchronized (server.store()) {
            for (Store.Sighting s : server.store().sightings.values()) {
                // Each sighting is counted by its place's coordinates, since store sightings carry
                // only a place id.
                Store.Place p = server.store().places.get(s.placeId);
                if (inside(shown, p.latitude, p.longitude))
                    expected++;
            }
        }
        // Eight sightings fall inside the area this drag reaches with the server's data, so a
        // change to the drag or the data shows up here first.
        assertEquals(8, expected);
        // Only sightings with a place are counted, matching the store count, which goes through
        // each sighting's place.
        assertEquals(expected, listed(stream).stream().filter(s -> s.place != null).count());

        // Back on the list, the location bar tells where the dishes come from.
        menu(browse, R.id.menu_map);
        waitFor(() -> texts(root).contains("Within the map area"));
        // The home-area dish must be gone, proving the list was replaced by the scanned results
        // rather than added to.
        assertFalse(texts(root).contains("at Golden Bowl Noodles"));
    }

    @Test
    public void nearMarkersClusterWhenTheMapZoomsOut() {
        BrowseActivity browse = browseNearHome();
        menu(browse, R.id.menu_map);
        SupportMapFragment map = mapOf(browse);
        GoogleMap google = map.getMap();

        // Jade Garden and Nonna's Oven, half a kilometre apart, have a marker each.
        tapMap(map, 37.7955, -122.4066);
        ViewGroup list = callout(map);
        // The nearer marker lists this place's two dishes and a row leading to more at the same
        // place.
        assertEquals("[Dim Sum, Egg Tart, More at Jade Garden Dim Sum]", titles(list).toString());
        // A tap on the dimmed map closes the callout.
        ((View) list.getParent().getParent()).performClick();
        waitFor(() -> !list.isShown());

        // Zoomed out, they are a few pixels apart and share one marker, which lists both places.
        google.moveCamera(CameraUpdateFactory.newLatLngZoom(google.getCameraPosition().target, 10.7f));
        waitFor(() -> true);
        tapMap(map, 37.7955, -122.4066);
        // One tap now lists dishes of both places: the two from the first place and one from the
        // second.
        assertEquals("[Dim Sum, Egg Tart, Margherita Pizza]", titles(callout(map)).toString());
    }

    static List<String> titles(ViewGroup list) {
        List<String> out = new ArrayList<>();
        // Each row gives only its first text, its title. Rows without any text are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = texts(list.getChildAt(i));
            if (!t.isEmpty())
                out.add(t.get(0));
        }
        return out;
    }

    /** Opens the set-location screen from the browse screen, the browse screen going behind. */
    static SetLocationActivity openSetLocation(ActivityController<BrowseActivity> c, Runnable open) {
        // The runnable is whatever action on the browse screen should start the set-location
        // screen.
        open.run();
        // Peeking leaves the intent queued; returnFrom later takes it off the queue and passes it
        // to receiveResult, which needs the original request to deliver the result.
        Intent set = shadowOf(c.get()).peekNextStartedActivity();
        assertEquals(SetLocationActivity.class.getName(), set.getComponent().getClassName());
        // The browse screen is paused and stopped so it is behind, as it would be on a device
        // while the other screen is in front.
        c.pause().stop();
        return Robolectric.buildActivity(SetLocationActivity.class, set).setup().get();
    }

    /** The set-location screen has finished: its result reaches the browse screen, which comes back. */
    static void returnFrom(SetLocationActivity screen, ActivityController<BrowseActivity> c) {
        // The result code and intent are only complete once the set-location screen has finished.
        waitFor(screen::isFinishing);
        Intent set = shadowOf(c.get()).getNextStartedActivity();
        // The order follows Android's: the browse screen restarts, then gets the activity result,
        // and only then resumes.
        c.restart();
        shadowOf(c.get()).receiveResult(set, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        c.resume();
    }

    @Test
    public void typedAddressMovesTheStreamAndResetReturnsToTheDevice() {
        setDeviceLocation(HOME_LAT, HOME_LNG);
        ActivityController<BrowseActivity> c = startBrowse();
        BrowseActivity browse = c.get();
        View root = browse.getWindow().getDecorView();
        // Distances are from the device's location at first; this value is what the reset at the
        // end must bring back.
        waitFor(() -> texts(root).contains("Near 2889 Mission St") && texts(root).contains("3.4 miles"));

        // A click on the location label is one way in; the other test uses the menu item.
        SetLocationActivity screen = openSetLocation(c, () -> browse.findViewById(R.id.location_label).performClick());
        typeAddress(screen, "Oakland");
        returnFrom(screen, c);
        // The stream reloads around the address: its distances are from Oakland.
        waitFor(() -> texts(root).contains("Near Oakland, CA, USA") && texts(root).contains("10.9 miles"));
        // The geocoder's full address, not the typed word, is what the manual location keeps.
        assertEquals("Oakland, CA, USA", ManualLocation.cached().getAddress());

        menu(browse, R.id.menu_reset_location);
        // After the reset, the label and the distances go back to the same values as at the start.
        waitFor(() -> texts(root).contains("Near 2889 Mission St") && texts(root).contains("3.4 miles"));
        // Reset clears both the cached manual location and the override flag on the location
        // service.
        assertEquals(null, ManualLocation.cached());
        assertFalse(Macros.FS_LOCATION_SERVICE().isLocationOverridden());
    }

    @Test
    public void recentSearchesArePickedAndMoveToTheFront() {
        setDeviceLocation(HOME_LAT, HOME_LNG);
        ActivityController<BrowseActivity> c = startBrowse();
        BrowseActivity browse = c.get();
        View root = browse.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Near 2889 Mission St"));

        SetLocationActivity screen = openSetLocation(c, () -> menu(browse, R.id.menu_set_location));
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.table_buttons);
        // Before any search, six suggested cities are offered, one text per row.
        assertEquals("[San Francisco, CA, New York, NY, Los Angeles, CA, Chicago, IL, Seattle, WA, Austin, TX]",
                texts(rows).toString());
        typeAddress(screen, "Berkeley");
        returnFrom(screen, c);
        waitFor(() -> texts(root).contains("Near Berkeley, CA, USA"));

        screen = openSetLocation(c, () -> browse.findViewById(R.id.location_label).performClick());
        ViewGroup offered = (ViewGroup) screen.findViewById(R.id.table_buttons);
        // The typed search comes back as the first row.
        assertEquals("Berkeley", texts(offered.getChildAt(0)).get(0));
        // Row 1 here is the first suggested city, now pushed one place down by the new search.
        offered.getChildAt(1).performClick();
        returnFrom(screen, c);
        waitFor(() -> texts(root).contains("Near San Francisco, CA, USA"));

        screen = openSetLocation(c, () -> menu(browse, R.id.menu_set_location));
        // Picking moves the picked row to the front: it leads, followed by the earlier search and
        // then the next suggested city.
        assertEquals("[San Francisco, CA, Berkeley, New York, NY]",
                texts((ViewGroup) screen.findViewById(R.id.table_buttons)).subList(0, 3).toString());
        // The screen's own reset goes back to the device's location.
        menu(screen, R.id.menu_reset_location);
        returnFrom(screen, c);
        waitFor(() -> texts(root).contains("Near 2889 Mission St"));
    }

    @Test
    public void unknownAddressShowsItsMessage() {
        BrowseActivity browse = browseNearHome();
        // Here the set-location screen is built without stopping the browse screen, because no
        // result is handed back.
        browse.findViewById(R.id.location_label).performClick();
        Intent set = shadowOf(browse).getNextStartedActivity();
        SetLocationActivity screen = Robolectric.buildActivity(SetLocationActivity.class, set).setup().get();
        typeAddress(screen, "Atlantis");
        View root = screen.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("That location could not be found."));
        // A failed lookup keeps the screen open so the user can try another address.
        assertFalse(screen.isFinishing());
        // Neither a manual location is cached nor is the device location overridden when the
        // lookup fails.
        assertEquals(null, ManualLocation.cached());
        assertFalse(Macros.FS_LOCATION_SERVICE().isLocationOverridden());
    }

    @Test
    public void anUnreachableGeocoderShowsTheMessage() throws Exception {
        BrowseActivity browse = browseNearHome();
        browse.findViewById(R.id.location_label).performClick();
        Intent set = shadowOf(browse).getNextStartedActivity();
        SetLocationActivity screen = Robolectric.buildActivity(SetLocationActivity.class, set).setup().get();
        // The geocoder is reached through the proxy; here nothing listens there.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The proxy port is a JVM-wide system property, so it takes effect for the connections
            // opened after this line.
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        typeAddress(screen, "Oakland");
        // A connection failure shows the same message as an address that is not found.
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("That location could not be found."));
        assertEquals(null, ManualLocation.cached());
    }

    @Test
    public void theSetLocationScreenComesBackOnceAfterTheSystemRestoresIt() {
        BrowseActivity browse = browseNearHome();
        menu(browse, R.id.menu_set_location);
        Intent set = shadowOf(browse).getNextStartedActivity();
        ActivityController<SetLocationActivity> c = Robolectric.buildActivity(SetLocationActivity.class, set).setup();
        // Recreating mimics the system destroying and restoring the screen.
        c.recreate();
        // One screen, so each recent search is listed once.
        assertEquals(1, texts(c.get().getWindow().getDecorView()).stream().filter("San Francisco, CA"::equals).count());
    }

    @Test
    public void withNoProviderTheSettingsAreOfferedAndTheirReturnLocates() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the app treats location services as turned off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BrowseActivity browse = startBrowse().get();
        View root = browse.getWindow().getDecorView();

        menu(browse, R.id.menu_refresh);
        // The refresh menu item, rather than the start, brings up the dialog in this state.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Location services are turned off. Turn them on to find dishes near you.",
                shadowOf(d).getMessage().toString());
        // The positive button both closes the dialog and starts the system's location-source
        // settings screen.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !d.isShowing());
        Intent settings = shadowOf(browse).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // The user turns location on and comes back.
        setDeviceLocation(HOME_LAT, HOME_LNG);
        // The settings screen returns a canceled result, yet the app still locates once it is
        // back, so it must not rely on the result code.
        shadowOf(browse).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitFor(() -> texts(root).contains("Near 2889 Mission St") && texts(root).contains("at Golden Bowl Noodles"));
    }

    @Test
    public void refreshUsesTheFixThePassiveReceiverGot() {
        BrowseActivity browse = browseNearHome();
        View root = browse.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Near 2889 Mission St"));

        // The device moves while the app listens only passively.
        setDeviceLocation(37.7955, -122.4066);
        waitFor(() -> true);
        // A zero delta demands the exact home latitude: the stored fix does not change by itself
        // while the app only listens passively.
        assertEquals(HOME_LAT, Macros.FS_CURRENT_LOCATION().getLatitude(), 0);

        menu(browse, R.id.menu_refresh);
        // Only after refresh do the label and distances follow the new fix, measured from the new
        // spot.
        waitFor(() -> texts(root).contains("Near 950 Grant Ave") && texts(root).contains("3.5 miles"));
    }

    @Test
    public void awayFromTheGeocodersAddressesTheLabelNamesTheNearestStreet() {
        // By Sunset Ramen Bar, whose street address only the server's places know.
        setDeviceLocation(37.7643, -122.4705);
        View root = startBrowse().get().getWindow().getDecorView();
        // The label shows a street address that the server's places supply for this spot.
        waitFor(() -> texts(root).contains("Near 1200 Irving St"));
    }
}
