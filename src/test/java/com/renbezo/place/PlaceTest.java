package com.renbezo.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renbezo.AppTest;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.ShareDialogFragment;
import com.renbezo.browse.BrowseActivity;
import com.renbezo.detail.DetailActivity;
import com.renbezo.feed.PlaceSightingsFeedActivity;
import com.renbezo.model.Place;
import com.renbezo.spot.SpotActivity;
import com.renbezo.util.Macros;
import com.google.android.gms.maps.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;

/** A place's page, adding a place from the spot flow, editing a place and its edit history. */
public class PlaceTest extends AppTest {

    /** Opens the place page through the place link of a dish page. */
    static ActivityController<PlaceActivity> openPlaceFromDish(int sightingId, String placeName, String itemName) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        i.putExtra(DetailActivity.SIGHTING_ID, sightingId);
        i.putExtra("place_name", placeName);
        i.putExtra("item_name", itemName);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        // The link leads to the place once the full sighting, with the place's address, has come.
        TextView address = (TextView) detail.findViewById(R.id.description);
        waitFor(() -> address.length() > 0);
        tapLink((TextView) detail.findViewById(R.id.subtitle));
        ActivityController<PlaceActivity> place =
                Robolectric.buildActivity(PlaceActivity.class, started(detail, PlaceActivity.class)).setup();
        waitFor(() -> (place.get().loaded & PlaceActivity.FLAG_FULL_PLACE) != 0);
        return place;
    }

    static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The text view that shows this text. */
    static TextView shown(View root, String text) {
        for (View v : views(root))
            if (v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString()))
                return (TextView) v;
        throw new AssertionError("not shown: " + text);
    }

    /** The clickable row that shows this text. */
    static View row(View root, String text) {
        View v = shown(root, text);
        while (!v.isClickable())
            v = (View) v.getParent();
        return v;
    }

    /** Taps the first link of a text view. */
    static void tapLink(TextView tv) {
        ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class)[0].onClick(tv);
    }

    /** Opens the edit screen from the place page's edit row. */
    static PlaceEditActivity openEdit(PlaceActivity place) {
        place.findViewById(R.id.key_action_edit).performClick();
        Intent edit = shadowOf(place).getNextStartedActivityForResult().intent;
        assertEquals(PlaceEditActivity.class.getName(), edit.getComponent().getClassName());
        return Robolectric.buildActivity(PlaceEditActivity.class, edit).setup().get();
    }

    /** Taps the done button, then the confirm dialog's positive button, and waits for the reply. */
    static void submit(PlaceEditActivity edit) {
        edit.getWindow().getDecorView().findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("dialog");
        // The dialog says what its button does: it submits the edits.
        for (String t : texts(confirm.getDialog().getWindow().getDecorView()))
            assertTrue(t, t.equals("Cancel") || t.toLowerCase().contains("submit"));
        confirm.getDialog().findViewById(android.R.id.button1).performClick();
        waitFor(edit::isFinishing);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Taps the map, then long-presses the pin and drags it by dx, dy pixels. */
    static void movePin(PlaceEditActivity edit, int dx, int dy) {
        PlaceEditMapFragment f = edit.mapFragment;
        waitFor(() -> f.mapMarker != null);
        edit.findViewById(R.id.map_screen).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View map = f.mapFrag.getView();
        Point p = f.map.getProjection().toScreenLocation(f.mapMarker.getPosition());
        touch(map, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(map, MotionEvent.ACTION_MOVE, p.x + dx, p.y + dy);
        touch(map, MotionEvent.ACTION_UP, p.x + dx, p.y + dy);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The summary of the place's last edit on the server. */
    static Map<String, Object> lastEdit(int placeId) {
        synchronized (server.store()) {
            List<Store.PlaceEdit> edits = server.store().placeEdits;
            Store.PlaceEdit e = edits.get(edits.size() - 1);
            assertEquals(placeId, e.placeId);
            return e.summary;
        }
    }

    @Test
    public void placePageShowsThePlaceAndItsActions() {
        signIn("ann@example.com", "annpass1");
        PlaceActivity place = openPlaceFromDish(1, "Casa Verde Taqueria", "Super Burrito").get();
        View root = place.getWindow().getDecorView();
        List<String> shown = texts(root);
        for (String s : new String[] { "Casa Verde Taqueria", "2889 Mission St\nSan Francisco, CA 94110",
                "2 sightings", "Super Burrito", "Tacos al Pastor", "(415) 555-0101", "Read reviews", "412 reviews",
                "See the menu", "http://casaverde.example.com", "Unfollow" })
            assertTrue(s + " in " + shown, shown.contains(s));

        // Ann follows the place; the follow button toggles it on the page and on the server.
        Button follow = (Button) root.findViewById(R.id.menu_button);
        follow.performClick();
        waitFor(() -> "Follow".equals(follow.getText().toString()));
        synchronized (server.store()) {
            assertFalse(server.store().follows(1, "places", 1));
        }

        root.findViewById(R.id.header_highlightbar).performClick();
        assertEquals(1, started(place, PlaceSightingsFeedActivity.class).getIntExtra("place-id", 0));
        row(root, "Tacos al Pastor").performClick();
        Intent dish = started(place, DetailActivity.class);
        assertEquals(2, dish.getIntExtra("sighting_id", 0));
        // The dish page opens on the row's names; the address shows once the full sighting comes.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, dish).setup().get();
        TextView address = (TextView) detail.findViewById(R.id.description);
        waitFor(() -> address.length() > 0);
        assertTrue(texts(detail.getWindow().getDecorView()).contains("2889 Mission St\nSan Francisco, CA 94110"));
        root.findViewById(R.id.key_action_spot).performClick();
        assertEquals(1, ((Place) started(place, SpotActivity.class).getParcelableExtra("place")).uid);
        root.findViewById(R.id.key_action_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(place.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ShareDialogFragment);

        // The map header opens into map mode; the pin's callout opens the place in a maps app.
        root.findViewById(R.id.map_screen).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapView map = (MapView) views(root.findViewById(R.id.map_fragment)).stream()
                .filter(v -> v instanceof MapView).findFirst().get();
        assertEquals("[Casa Verde Taqueria, 2889 Mission St, \u203a]", texts(map).toString());
        View callout = map.getChildAt(map.getChildCount() - 1);
        touch(map, MotionEvent.ACTION_DOWN, callout.getLeft() + 5, callout.getTop() + 5);
        touch(map, MotionEvent.ACTION_UP, callout.getLeft() + 5, callout.getTop() + 5);
        Intent maps = shadowOf(place).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("http://maps.google.com/maps?q=37.7525,-122.4184("));
    }

    @Test
    public void addingAPlaceFromTheSpotFlow() throws Exception {
        signIn("ben@example.com", "benpass1");
        setDeviceLocation(37.7545, -122.4200);
        // A photo shared from another app starts the spot flow.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dish.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
                .setClass(RuntimeEnvironment.getApplication(), SpotActivity.class);
        ActivityController<SpotActivity> spot = Robolectric.buildActivity(SpotActivity.class, send).setup();
        View root = spot.get().getWindow().getDecorView();
        waitFor(() -> Macros.FS_CURRENT_LOCATION() != null && root.findViewById(R.id.next_button) != null);
        root.findViewById(R.id.next_button).performClick();
        waitFor(() -> texts(root).contains("Casa Verde Taqueria (2)"));

        // On the place page the user types a new name and taps "add a new place".
        for (View v : views(spot.get().getSupportFragmentManager().findFragmentByTag("2").getView()))
            if (v instanceof EditText)
                ((EditText) v).setText("Taco Stand");
        waitFor(() -> texts(root).contains("Add a New Place"));
        row(root, "Taco Stand").performClick();
        Intent addIntent = shadowOf(spot.get()).getNextStartedActivityForResult().intent;
        PlaceAddActivity add = Robolectric.buildActivity(PlaceAddActivity.class, addIntent).setup().get();
        assertEquals("Taco Stand", ((TextView) add.findViewById(R.id.edit_name)).getText().toString());

        // The pin starts at the device; dragged onto a street the geocoder knows, it shows its address.
        movePin(add, 93, 93);
        String finding = add.getString(R.string.add_place_finding_address);
        waitFor(() -> !finding.equals(add.mapFragment.mapMarker.getTitle()));
        assertEquals("Taco Stand", add.mapFragment.mapMarker.getTitle());
        assertEquals("2889 Mission St", add.mapFragment.mapMarker.getSnippet());
        add.getWindow().getDecorView().findViewById(R.id.menu_button).performClick();
        Place added = shadowOf(add).getResultIntent().getParcelableExtra("place");
        assertEquals("Taco Stand", added.name);
        assertEquals(37.7535, added.latitude, 0.0001);
        assertEquals(-122.4190, added.longitude, 0.0001);

        // Back in the spot flow the new place is chosen and the dish page comes next.
        spot.pause();
        shadowOf(spot.get()).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        spot.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(root).toString(), texts(root).contains("What Dish Is It?"));
    }

    @Test
    public void editingAPlaceSendsTheEditsAndReloadsThePage() {
        signIn("ben@example.com", "benpass1");
        ActivityController<PlaceActivity> c = openPlaceFromDish(3, "Golden Bowl Noodles", "Pho");
        PlaceEditActivity edit = openEdit(c.get());
        assertEquals("(415) 555-0102", ((TextView) edit.findViewById(R.id.edit_phone)).getText().toString());
        type(edit, R.id.edit_phone, "(415) 555-0199");
        c.pause();
        submit(edit);

        // Only the changed field reached the server as an edit; no coordinates came from the form.
        assertEquals("{added=[], changed=[[phone, [(415) 555-0102, (415) 555-0199]]], removed=[]}",
                lastEdit(2).toString());

        // The edit comes back as "place-updated"; the page reloads the place from the server.
        shadowOf(c.get()).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(),
                shadowOf(edit).getResultIntent());
        c.resume();
        View root = c.get().getWindow().getDecorView();
        waitFor(() -> texts(root).contains("(415) 555-0199"));

        // The edit screen lists the place's edits from the server.
        View history = openEdit(c.get()).findViewById(R.id.table_edit_history);
        waitFor(() -> texts(history).size() == 1);
        String shown = texts(history).get(0);
        assertTrue(shown, shown.startsWith("Ben Ortiz\n") && shown.contains("(415) 555-0199"));
    }

    @Test
    public void aClearedFieldIsSentEmpty() {
        signIn("ben@example.com", "benpass1");
        ActivityController<PlaceActivity> c = openPlaceFromDish(5, "Nonna's Oven", "Margherita Pizza");
        PlaceEditActivity edit = openEdit(c.get());
        type(edit, R.id.edit_website, "");
        submit(edit);
        assertEquals("{added=[], changed=[], removed=[[website, http://nonnasoven.example.com]]}",
                lastEdit(3).toString());
        synchronized (server.store()) {
            assertNull(server.store().places.get(3).website);
        }
    }

    @Test
    public void coordinatesAreSentOnlyWhenThePinMoved() {
        signIn("ben@example.com", "benpass1");
        // From the app's start: the browse stream knows where the device is; a card's place link.
        setDeviceLocation(37.7525, -122.4184);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, started(home, BrowseActivity.class))
                .setup().get();
        View stream = browse.getWindow().getDecorView();
        waitFor(() -> texts(stream).contains("at Golden Bowl Noodles"));
        tapLink(shown(stream, "at Golden Bowl Noodles"));
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, started(browse, PlaceActivity.class))
                .setup().get();
        waitFor(() -> (place.loaded & PlaceActivity.FLAG_FULL_PLACE) != 0);

        // The pin starts where the device is and is dragged 93 pixels right and 60 up.
        PlaceEditActivity edit = openEdit(place);
        movePin(edit, 93, -60);
        submit(edit);
        // The name came along from the map page unchanged; only the coordinates changed.
        Map<String, Object> summary = lastEdit(2);
        assertEquals("[][]", summary.get("added").toString() + summary.get("removed"));
        List<?> changed = (List<?>) summary.get("changed");
        assertEquals(2, changed.size());
        assertEquals("latitude", ((List<?>) changed.get(0)).get(0));
        assertEquals("longitude", ((List<?>) changed.get(1)).get(0));
        synchronized (server.store()) {
            Store.Place p = server.store().places.get(2);
            assertEquals(37.7531, p.latitude, 0.0001);
            assertEquals(-122.4174, p.longitude, 0.0001);
            assertEquals("Golden Bowl Noodles", p.name);
        }
    }
}
