/*
 * Robolectric tests that run SpotActivity's spot flow from start to finish against the stub
 * server, entering it from the dashboard, browse, a dish page, a place page, a plain intent and a
 * shared image. Each test picks or captures a photo, reaches a place and a dish (or skips pages
 * the intent already fills), uploads, and then checks `server.store()` while holding the store's
 * monitor. The flow's pages are fragments tagged "0" to "5", looked up through `page(n)`. `start`
 * sets `controller` and `spot`, and `returnResult`, `page`, `next` and the pickers all use them,
 * so `start` must run first. Results from other activities, and sign-ins done mid-flow, happen
 * between `controller.pause()` and `controller.resume()`.
 */
package com.renbezo.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.AppTest;
import com.renbezo.AuthenticationActivity;
import com.renbezo.DashboardActivity;
import com.renbezo.R;
import com.renbezo.browse.BrowseActivity;
import com.renbezo.detail.DetailActivity;
import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.model.Sighting;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.place.PlaceActivity;
import com.renbezo.place.PlaceAddActivity;
import com.renbezo.profile.ProfileActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Store;

/** Spotting a dish: photo, place, dish, note, upload, from each way into the flow. */
public class SpotTest extends AppTest {

    /**
     * Set by `start`; pausing and resuming it makes a result or a sign-in arrive as it would after
     * another screen had been in front.
     */
    ActivityController<SpotActivity> controller;
    /**
     * The activity under test, taken from `controller`; it is replaced on each call to `start`.
     */
    SpotActivity spot;

    @Test
    public void spotFromDashboardAppearsOnServer() throws Exception {
        // Every test starts from these device coordinates, and place lists are ranked against them
        // unless the photo carries its own GPS.
        setDeviceLocation(37.7525, -122.4184);
        signIn("ann@example.com", "annpass1");
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dash.findViewById(R.id.dash_recommend_button).performClick();
        start(shadowOf(dash).getNextStartedActivity());

        // NaN latitude makes `jpeg` write no EXIF GPS, so only the device location can rank
        // places.
        pickFromGallery(jpeg("dish.jpg", Double.NaN, Double.NaN));
        // Page 1 is the photo page; a drawable on its image view shows the picked file was loaded.
        assertNotNull(((ImageView) page(1).getView().findViewById(R.id.photo)).getDrawable());
        next();

        // The places nearest the device come first; the chosen one's dishes are listed next.
        SpotShareFragment share = choose("Casa Verde Taqueria", "Tacos al Pastor");
        assertEquals("Casa Verde Taqueria", ((Place) ((SpotPlaceFragment) page(2)).data.get(0)).name);
        assertEquals(2, ((SpotDishFragment) page(3)).data.size());
        assertTrue(texts(share.getView()).contains("Tacos al Pastor @ Casa Verde Taqueria"));
        ((EditText) share.getView().findViewById(R.id.edit_comments)).setText("Crisp pork, sweet pineapple");
        share.getView().findViewById(R.id.loved_button).performClick();
        // The menu item must show the upload label before anything is sent.
        assertEquals(spot.getString(R.string.upload), share.uploadMenuItem.getTitle());
        upload(share);

        // The upload finishes off the test thread, so the test polls the draft's completed state
        // rather than checking right away.
        waitFor(() -> spot.currentDraft.completed());
        Store store = server.store();
        Store.Review r;
        synchronized (store) {
            // User 1 is the account signed in above; its first listed review is taken as the one
            // just sent.
            r = store.reviewsBy(1).get(0);
            assertEquals("Crisp pork, sweet pineapple", r.note);
            assertTrue(r.loved);
            // Existing place and dish: the sighting of tacos at Casa Verde, nothing new made.
            assertEquals(2, r.sightingId);
            // These counts match the store totals the other tests assert after they reuse an
            // existing place and dish.
            assertEquals(6, store.places.size());
            assertEquals(10, store.items.size());
            // The stream near the place shows it as the sighting's current review, the dish page
            // lists it, and so do the user's profile lists.
            assertEquals(r.id, store.currentReview(store.sightings.get(2)).id);
            assertTrue(store.reviewsOf(store.sightings.get(2)).contains(r));
            assertEquals("loved", store.markOf(1, 2).action);
        }
        // The confirm page shows the review's success page, then offers done, which opens the
        // profile.
        SpotConfirmFragment confirm = (SpotConfirmFragment) page(5);
        // The done item shows only after the confirm page has loaded, so the test polls for it.
        waitFor(() -> confirm.doneMenuItem.isVisible());
        // Each page is added over the last: only the top one shows.
        for (int n = 1; n <= 5; n++)
            assertEquals(PixelFormat.OPAQUE, page(n).getView().getBackground().getOpacity());
        WebView web = (WebView) confirm.getView().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/reviews/" + r.id + "/success.html5"));
        // `menuItem` carries only the id, which is all the handlers here match on.
        spot.onOptionsItemSelected(menuItem(spot, R.id.menu_done));
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(spot).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newPlaceAndDishAreSentByTheirFields() throws Exception {
        setDeviceLocation(37.7525, -122.4184);
        signIn("ben@example.com", "benpass1");
        // A camera app is installed.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registering a resolve entry makes a package manager query for ACTION_IMAGE_CAPTURE find
        // an activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(capture, camera);
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        browse.onOptionsItemSelected(menuItem(browse, R.id.menu_spot));
        start(shadowOf(browse).getNextStartedActivity());

        // The camera writes its picture where the app asked, and returns no data.
        waitFor(() -> page(0) != null);
        page(0).getView().findViewById(R.id.camera_button).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(spot).getNextStartedActivityForResult();
        // The test writes the picture to the EXTRA_OUTPUT path of the intent that was started, as
        // a camera app would.
        File out = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The parent directory may not exist in the test's file system, and `renameTo` needs it.
        out.getParentFile().mkdirs();
        jpeg("shot.jpg", Double.NaN, Double.NaN).renameTo(out);
        // Null result data, as a camera returns when it has written to EXTRA_OUTPUT.
        returnResult(shot.intent, null);
        waitFor(() -> spot.getPhotoFile() != null);
        // Once the photo file is set, the capture file is no longer at its old path.
        assertTrue(!out.exists());
        next();

        // A place not found is added through the place form.
        SpotPlaceFragment places = (SpotPlaceFragment) page(2);
        // No seeded place has this name, so the search returns nothing and the add header is
        // offered.
        search(places, "Taco Shack");
        assertTrue(places.data.isEmpty());
        assertEquals(View.VISIBLE, places.listHeader.getVisibility());
        places.listHeader.performClick();
        ShadowActivity.IntentForResult add = shadowOf(spot).getNextStartedActivityForResult();
        assertEquals(PlaceAddActivity.class.getName(), add.intent.getComponent().getClassName());
        // The form is built from the exact intent the spot screen sent, so the prefilled name
        // checked next comes from that intent's extras.
        PlaceAddActivity form = Robolectric.buildActivity(PlaceAddActivity.class, add.intent).setup().get();
        assertEquals("Taco Shack", ((EditText) form.findViewById(R.id.edit_name)).getText().toString());
        ((EditText) form.findViewById(R.id.edit_address1)).setText("3071 16th St");
        ((EditText) form.findViewById(R.id.edit_city)).setText("San Francisco");
        form.onOptionsItemSelected(menuItem(form, R.id.menu_done));
        // The form's result intent goes back to the spot screen as the answer to its request.
        returnResult(add.intent, shadowOf(form).getResultIntent());

        // A dish not found is typed in.
        SpotDishFragment dishes = (SpotDishFragment) page(3);
        assertNotNull(dishes);
        search(dishes, "Fish Tacos");
        assertTrue(dishes.data.isEmpty());
        assertEquals(View.VISIBLE, dishes.listHeader.getVisibility());
        // With no match, the header click uses the typed dish name and goes straight to the note
        // page.
        dishes.listHeader.performClick();
        SpotShareFragment share = (SpotShareFragment) page(4);
        assertTrue(texts(share.getView()).contains("Fish Tacos @ Taco Shack"));
        upload(share);

        waitFor(() -> spot.currentDraft.completed());
        Store store = server.store();
        synchronized (store) {
            // User 2 is the account signed in at the top of this test.
            Store.Review r = store.reviewsBy(2).get(0);
            // The new place and dish are reached through review, then sighting, then the place and
            // item ids.
            Store.Sighting s = store.sightings.get(r.sightingId);
            Store.Place p = store.places.get(s.placeId);
            assertEquals("Taco Shack", p.name);
            assertEquals("3071 16th St", p.address);
            assertEquals("San Francisco", p.city);
            assertEquals("Fish Tacos", store.items.get(s.itemId).name);
        }
    }

    @Test
    public void dishPageSpotGoesThroughSignInAndSendsIds() throws Exception {
        setDeviceLocation(37.7525, -122.4184);
        // No `signIn` here, so the flow runs signed out until the later sign-in.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.SIGHTING, sighting(3));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        View spotButton = detail.findViewById(R.id.key_action_spot);
        // The spot button gets its item tag once the page has loaded its data, so the test waits
        // for the tag before clicking.
        waitFor(() -> spotButton.getTag(R.id.key_item) != null);
        spotButton.performClick();
        start(shadowOf(detail).getNextStartedActivity());

        // Place and dish come with the intent: the photo leads straight to the note.
        pickFromGallery(jpeg("pho.jpg", Double.NaN, Double.NaN));
        next();
        // The intent already names the place, so page 2 is never added.
        assertNull(page(2));
        SpotShareFragment share = (SpotShareFragment) page(4);
        assertTrue(texts(share.getView()).contains("Pho @ Golden Bowl Noodles"));

        // Signed out, upload opens sign-in and sends nothing.
        upload(share);
        assertEquals(AuthenticationActivity.class.getName(),
                shadowOf(spot).getNextStartedActivity().getComponent().getClassName());
        // No request is in flight after the sign-in redirect.
        assertNull(spot.apiRequest);
        controller.pause();
        signIn("ann@example.com", "annpass1");
        controller.resume();
        upload(share);
        waitFor(() -> spot.currentDraft.completed());
        synchronized (server.store()) {
            Store.Review r = server.store().reviewsBy(1).get(0);
            // The review is filed on the same sighting the dish page opened, and the counts show
            // nothing was created.
            assertEquals(3, r.sightingId);
            assertEquals(6, server.store().places.size());
            assertEquals(10, server.store().items.size());
        }

        // Spot another: the picker, with nothing of the last spot kept.
        spot.onOptionsItemSelected(menuItem(spot, R.id.menu_add));
        assertNull(spot.currentDraft);
        // The tag reported for -1 is 0, meaning the picker page is on top after the reset.
        assertEquals(0, spot.getBackStackTag(-1));
        assertTrue(page(0).isVisible());
    }

    @Test
    public void placePageSpotKeepsTheDraftAcrossPages() throws Exception {
        setDeviceLocation(37.7525, -122.4184);
        signIn("chloe@example.com", "chloepass1");
        // The place page as a dish page's map opens it.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PlaceActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(PlaceActivity.PLACE, sighting(1).place);
        PlaceActivity placePage = Robolectric.buildActivity(PlaceActivity.class, open).setup().get();
        View spotButton = placePage.findViewById(R.id.key_action_spot);
        waitFor(() -> spotButton.getTag(R.id.key_item) != null);
        spotButton.performClick();
        start(shadowOf(placePage).getNextStartedActivity());

        // The place comes with the intent: the photo leads to the place's dishes.
        pickFromGallery(jpeg("burrito.jpg", Double.NaN, Double.NaN));
        next();
        assertNull(page(2));
        SpotDishFragment dishes = (SpotDishFragment) page(3);
        // The test waits for exactly two dishes, the ones the place serves in the seeded store.
        waitFor(() -> dishes.data.size() == 2);
        tap(dishes, "Super Burrito");
        assertTrue(texts(page(4).getView()).contains("Super Burrito @ Casa Verde Taqueria"));

        // Back to the dishes for another one: photo and place stay in the draft.
        spot.onBackPressed();
        // Back from the note page lands on the dishes page (tag 3) without redoing photo or place.
        assertEquals(3, spot.getBackStackTag(-1));
        tap(dishes, "Tacos al Pastor");
        SpotShareFragment share = (SpotShareFragment) page(4);
        assertTrue(texts(share.getView()).contains("Tacos al Pastor @ Casa Verde Taqueria"));
        assertNotNull(spot.getPhotoFile());
        upload(share);
        waitFor(() -> spot.currentDraft.completed());
        synchronized (server.store()) {
            // User 3's review lands on sighting 2, the same tacos-at-Casa-Verde sighting as in the
            // first test.
            assertEquals(2, server.store().reviewsBy(3).get(0).sightingId);
        }
    }

    @Test
    public void expiredSessionOnUploadSignsInAgainAndRetries() throws Exception {
        setDeviceLocation(37.7525, -122.4184);
        signIn("ann@example.com", "annpass1");
        // A bare intent with no place or dish, so every page of the flow is shown.
        start(new Intent(RuntimeEnvironment.getApplication(), SpotActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        pickFromGallery(jpeg("egg.jpg", Double.NaN, Double.NaN));
        next();
        SpotShareFragment share = choose("Jade Garden Dim Sum", "Egg Tart");

        int reviews;
        synchronized (server.store()) {
            reviews = server.store().reviews.size();
            // Clearing the server's sessions makes the next authenticated request get a 401.
            server.store().sessions.clear();
        }
        upload(share);
        // The screen the upload's 401 opens (intents for other apps are passed over).
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the last started intent. Intents with no
        // component (meant for other apps) are skipped until the sign-in screen is started.
        waitFor(() -> (started[0] = shadowOf(spot).getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertEquals(AuthenticationActivity.class.getName(), started[0].getComponent().getClassName());
        synchronized (server.store()) {
            // The rejected upload stored no review.
            assertEquals(reviews, server.store().reviews.size());
        }

        // Signed in again, back leaves the failed confirm page for the note, and the retry is sent.
        controller.pause();
        signIn("ann@example.com", "annpass1");
        controller.resume();
        spot.onBackPressed();
        // Back from the failed confirm page (tag 5) lands on the note page (tag 4), where the
        // draft can be sent again.
        assertEquals(4, spot.getBackStackTag(-1));
        upload(share);
        waitFor(() -> spot.currentDraft.completed());
        synchronized (server.store()) {
            assertEquals(reviews + 1, server.store().reviews.size());
            // Sighting 7 is the existing egg tart at Jade Garden, so only one review was added.
            assertEquals(7, server.store().reviewsBy(1).get(0).sightingId);
        }
        // Once sent, back closes the flow rather than reopening it over the sent review.
        spot.onBackPressed();
        // After a completed upload, back finishes the activity.
        assertTrue(spot.isFinishing());
    }

    @Test
    public void sharedImageStartsAtPhotoWithPlacesNearItsGps() throws Exception {
        setDeviceLocation(37.7525, -122.4184);
        signIn("ann@example.com", "annpass1");
        // The photo's GPS point is away from the device location, so the first place listed shows
        // which point was used for ranking.
        File photo = jpeg("shared.jpg", 37.7826, -122.4686);
        // An ACTION_SEND aimed straight at SpotActivity, with the file URI in EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .setClassName("com.renbezo", SpotActivity.class.getName())
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        start(send);

        waitFor(() -> page(1) != null && spot.getPhotoFile() != null);
        // The shared image takes the place of picking, so the picker page is never added.
        assertNull(page(0));
        next();
        SpotPlaceFragment places = (SpotPlaceFragment) page(2);
        waitFor(() -> !places.data.isEmpty());
        assertEquals("Golden Bowl Noodles", ((Place) places.data.get(0)).name);
    }

    // ------------------------------------------------------------------------------------------

    /** A sighting as the browse stream holds it when a card opens its dish page. */
    static Sighting sighting(int id) {
        // One-element holder, because the callback can only write to an effectively final local.
        Sighting[] found = new Sighting[1];
        Renbezo.sighting(id, new JsonHttpResponseHandler() {
            @Override
            public void onFinish(JSONObject json) {
                // The sighting is built from the response's `data.sighting` object.
                found[0] = new Sighting(json.optJSONObject("data").optJSONObject("sighting"));
            }
        });
        waitFor(() -> found[0] != null);
        return found[0];
    }

    static MenuItem menuItem(Activity a, int id) {
        // Group 0, the given id, order values 0 and an empty title.
        return new ActionMenuItem(a, 0, id, 0, 0, "");
    }

    void start(Intent intent) {
        // Fails here if the intent targets another activity, before any page lookup is attempted.
        assertEquals(SpotActivity.class.getName(), intent.getComponent().getClassName());
        // `setup()` runs the activity through create, start and resume, so the first page can be
        // added.
        controller = Robolectric.buildActivity(SpotActivity.class, intent).setup();
        spot = controller.get();
    }

    File jpeg(String name, double lat, double lng) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // A small 64 by 48 bitmap is enough for the flow to decode and show.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only a real latitude writes GPS tags. `dms` gets absolute values, and the sign goes into
        // the N/S and E/W ref tags.
        if (!Double.isNaN(lat)) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lng));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng < 0 ? "W" : "E");
            exif.saveAttributes();
        }
        return f;
    }

    static String dms(double deg) {
        // Rounds to whole milliseconds of arc. For 37.7826, ms = 136017360, giving 37 degrees,
        // 136017360 / 60000 = 2266 and 2266 % 60 = 46 minutes, and 136017360 % 60000 = 57360, so
        // "37/1,46/1,57360/1000" in EXIF rational form.
        long ms = Math.round(Math.abs(deg) * 3600000);
        return (ms / 3600000) + "/1," + (ms / 60000 % 60) + "/1," + (ms % 60000) + "/1000";
    }

    /** The gallery button, then the picker's answer while the spot screen waits behind it. */
    void pickFromGallery(File photo) {
        waitFor(() -> page(0) != null);
        page(0).getView().findViewById(R.id.gallery_button).performClick();
        // The gallery button starts a chooser for a result, and that request is answered below.
        ShadowActivity.IntentForResult pick = shadowOf(spot).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        returnResult(pick.intent, new Intent().setData(Uri.fromFile(photo)));
        // The result is handled asynchronously, so the test waits for both the photo page and the
        // stored photo file.
        waitFor(() -> page(1) != null && spot.getPhotoFile() != null);
    }

    void next() {
        // Page 1's next button moves the flow on from the photo.
        page(1).getView().findViewById(R.id.next_button).performClick();
    }

    void returnResult(Intent request, Intent result) {
        // Pausing first and resuming after delivers `onActivityResult` the way it happens when
        // another activity closes.
        controller.pause();
        shadowOf(spot).receiveResult(request, Activity.RESULT_OK, result);
        controller.resume();
    }

    Fragment page(int n) {
        // Idling the main looper lets pending fragment transactions commit before the lookup. Page
        // tags are the page numbers as decimal strings.
        shadowOf(Looper.getMainLooper()).idle();
        return spot.getSupportFragmentManager().findFragmentByTag(Integer.toString(n));
    }

    /** The place, then the dish once the place's dishes are listed. */
    SpotShareFragment choose(String place, String dish) {
        SpotPlaceFragment places = (SpotPlaceFragment) page(2);
        // The place list fills from the server asynchronously, so the test waits for it before
        // tapping.
        waitFor(() -> !places.data.isEmpty());
        tap(places, place);
        SpotDishFragment dishes = (SpotDishFragment) page(3);
        // The dish list is fetched only after a place is chosen, so the test waits again.
        waitFor(() -> !dishes.data.isEmpty());
        tap(dishes, dish);
        return (SpotShareFragment) page(4);
    }

    /** A tap on the row of the place or dish of that name. */
    void tap(SpotListFragment f, String name) {
        List<Object> data = f.data;
        for (int i = 0; i < data.size(); i++) {
            Object o = data.get(i);
            // Rows are either places or dishes. Anything that is not a Place is cast to Item.
            String n = (o instanceof Place) ? ((Place) o).name : ((Item) o).name;
            if (name.equals(n)) {
                // List positions count header views first, so the data index is shifted by the
                // header count.
                f.listView.performItemClick(null, i + f.listView.getHeaderViewsCount(), 0);
                return;
            }
        }
        // Lists the visible texts so a failed lookup shows what was on screen.
        throw new AssertionError(name + " not in " + texts(f.getView()));
    }

    /** Typed text, and the search it sends once typing pauses. */
    static void search(SpotListFragment f, String text) {
        f.searchField.setText(text);
        // Typing schedules a SEARCH message. The test waits until no SEARCH message is pending and
        // no request is outstanding, so `data` holds the results.
        waitFor(() -> !f.handler.hasMessages(SpotListFragment.SEARCH) && f.apiRequest == null);
    }

    /** The upload button in the action bar. */
    void upload(SpotShareFragment share) {
        // The upload item shows a custom action view, so the click goes to the button inside it.
        share.uploadMenuItem.getActionView().findViewById(R.id.menu_button).performClick();
    }
}
