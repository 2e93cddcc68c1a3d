/*
 * Robolectric tests that drive the profile screens against the stub server and check both what the
 * screens show and what the server's store records. Each test signs a user in through the base
 * class first, except the one about signing in from Follow, which starts signed out. The helpers
 * then open a profile, open one of its lists through the counts table, or move into the photo
 * screen. The store is shared with the server, so every read or change of it here holds the
 * store's lock. Activity results are handed over only while the receiving activity is paused or
 * stopped, and it is resumed afterwards, as it would be after coming back from another screen.
 */
package com.renbezo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbezo.AppTest;
import com.renbezo.AuthenticationActivity;
import com.renbezo.DashboardActivity;
import com.renbezo.R;
import com.renbezo.browse.BrowseActivity;
import com.renbezo.model.User;
import com.renbezo.place.PlaceActivity;
import com.renbezo.settings.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.Store;

/** Profiles, their lists, following a person and the profile photo. */
public class ProfileTest extends AppTest {

    /** The dashboard's profile button opens the signed-in user's own profile. */
    static ActivityController<ProfileActivity> ownProfile() {
        // The dashboard is built with no intent. Tapping its profile button only records an
        // intent, and that intent is used to build the profile activity. Callers sign in first, so
        // the profile opened is the signed-in user's own.
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dash.findViewById(R.id.dash_profile_button).performClick();
        ActivityController<ProfileActivity> c =
                Robolectric.buildActivity(ProfileActivity.class, shadowOf(dash).getNextStartedActivity()).setup();
        View root = c.get().getWindow().getDecorView();
        // The share row marks the page as loaded. The controller is returned rather than the
        // activity so that callers such as photoScreen can pause, stop and restart it.
        waitFor(() -> texts(root).contains("Share your profile"));
        return c;
    }

    /** The first child of a table or list whose texts hold the given one. */
    static View row(ViewGroup parent, String text) {
        // Only direct children are checked, and the first child whose texts contain the string
        // wins. In a ListView these are only the rows that are laid out, so a row that is not laid
        // out is reported as missing.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (texts(parent.getChildAt(i)).contains(text)) {
                return parent.getChildAt(i);
            }
        }
        // The failure message lists every text under the parent, so a mismatch shows what was on
        // screen instead.
        throw new AssertionError(text + " not in " + texts(parent));
    }

    /** Opens the list behind a row of the profile's counts table and waits for its first page. */
    static ListView openList(ProfileActivity profile, String countRow) {
        // Each count, such as "4 followers", is a clickable row of the essentials table, and
        // tapping it puts a list fragment under the tag "list".
        row((ViewGroup) profile.findViewById(R.id.table_essentials), countRow).performClick();
        return shownList(profile);
    }

    static ListView shownList(ProfileActivity profile) {
        // The idle lets the pending fragment transaction commit. Without it,
        // findFragmentByTag("list") would still return null.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) profile.getSupportFragmentManager().findFragmentByTag("list").getView()
                .findViewById(android.R.id.list);
        // The test waits until the adapter holds more than two entries. The second idle then lets
        // the ListView lay out its rows, so that row() can find them among its children.
        waitFor(() -> list.getAdapter().getCount() > 2);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static boolean follows(int who, String kind, int id) {
        // Holding the store's lock keeps the server from changing the follow table while it is
        // read.
        synchronized (server.store()) {
            return server.store().follows(who, kind, id);
        }
    }

    @Test
    public void ownProfileShowsCountsExpertisesAndLatestActions() {
        signIn("ann@example.com", "annpass1");
        ProfileActivity profile = ownProfile().get();
        View root = profile.getWindow().getDecorView();
        List<String> shown = texts(root);
        for (String s : new String[] {"Ann Lee", "Noodles first, questions later.", "4 sightings", "Wants (1)",
                "Latest: Tacos al Pastor", "Tonkotsu Ramen Fan", "See all 4 titles", "4 followers",
                "Follows 1 place", "Follows 1 dish", "Follows 2 people", "@annlee", "http://ann.example.com"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        synchronized (server.store()) {
            // The server's follower count of user 1 matches the "4 followers" row shown above.
            assertEquals(4, server.store().followers(1).size());
        }

        // One's own page offers settings, not following.
        assertFalse(profile.optionsMenu.findItem(R.id.menu_follow).isVisible());
        assertTrue(profile.optionsMenu.findItem(R.id.menu_settings).isVisible());
        profile.onOptionsItemSelected(profile.optionsMenu.findItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.onOptionsItemSelected(profile.optionsMenu.findItem(R.id.menu_share));
        // The share dialog is shown through a fragment transaction, so the looper must idle before
        // the dialog counts as added.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.getSupportFragmentManager().findFragmentByTag("dialog").isAdded());

        // The twitter and website rows open their pages.
        ViewGroup actions = (ViewGroup) profile.findViewById(R.id.table_actions);
        row(actions, "@annlee").performClick();
        assertEquals(Uri.parse("http://www.twitter.com/annlee"), shadowOf(profile).getNextStartedActivity().getData());
        row(actions, "http://ann.example.com").performClick();
        assertEquals(Uri.parse("http://ann.example.com"), shadowOf(profile).getNextStartedActivity().getData());
        // So do the header's buttons.
        profile.findViewById(R.id.btn_twitter).performClick();
        assertEquals(Uri.parse("http://www.twitter.com/annlee"), shadowOf(profile).getNextStartedActivity().getData());
        profile.findViewById(R.id.btn_website).performClick();
        assertEquals(Uri.parse("http://ann.example.com"), shadowOf(profile).getNextStartedActivity().getData());
    }

    @Test
    public void followingAPersonTwiceFromTheirProfileTogglesBack() {
        signIn("ann@example.com", "annpass1");
        ProfileActivity own = ownProfile().get();
        // Dev follows Ann: his row in her followers list opens his profile.
        ListView followers = openList(own, "4 followers");
        // performItemClick takes an adapter position, so the laid-out row view is first turned
        // into its position.
        int position = followers.getPositionForView(row(followers, "Dev Shah"));
        shadowOf(followers).performItemClick(position);
        ProfileActivity dev = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(own).getNextStartedActivity()).setup().get();
        View root = dev.getWindow().getDecorView();
        // "Cioppino Fan", one of Dev's titles, marks his profile as loaded. Settings stays hidden
        // because this is someone else's profile.
        waitFor(() -> texts(root).contains("Cioppino Fan"));
        assertFalse(dev.optionsMenu.findItem(R.id.menu_settings).isVisible());

        android.widget.Button follow = (android.widget.Button) root.findViewById(R.id.menu_button);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        // The test waits for the button to be enabled again and only then reads its label, so the
        // server's reply has been handled before the check.
        waitFor(() -> follow.isEnabled());
        assertEquals("Unfollow", follow.getText().toString());
        // The store records that Ann (1) now follows Dev (4). The second tap below must remove
        // that follow again.
        assertTrue(follows(1, "people", 4));

        follow.performClick();
        waitFor(() -> follow.isEnabled());
        assertEquals("Follow", follow.getText().toString());
        assertFalse(follows(1, "people", 4));
    }

    @Test
    public void signingInToFollowReloadsTheProfileWithItsTablesShown() {
        // No one is signed in here. Person 4 is Dev, opened directly by id.
        Intent toDev = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("person-id", 4);
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, toDev).setup();
        ProfileActivity dev = c.get();
        View root = dev.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Cioppino Fan"));
        // Signed out, Follow asks for a sign-in; back on the profile it loads again.
        root.findViewById(R.id.menu_button).performClick();
        // While signed out, Follow starts the sign-in screen instead of sending a follow.
        Intent auth = shadowOf(dev).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        // The profile is paused while the sign-in screen runs, so that resuming it afterwards is
        // what makes the page load again.
        c.pause();
        AuthenticationActivity signIn = Robolectric.buildActivity(AuthenticationActivity.class, auth).setup().get();
        ((TextView) signIn.findViewById(R.id.edit_login_email)).setText("ann@example.com");
        ((TextView) signIn.findViewById(R.id.edit_login_password)).setText("annpass1");
        signIn.findViewById(R.id.btn_submit_login).performClick();
        waitFor(signIn::isFinishing);
        c.resume();
        // The profile's own request is awaited first, and the idle then runs the UI updates posted
        // from its reply.
        waitFor(() -> dev.apiRequest.isDone());
        shadowOf(Looper.getMainLooper()).idle();
        // After the reload as a signed-in user, the separator and the actions table are visible.
        assertEquals(View.VISIBLE, dev.findViewById(R.id.separator).getVisibility());
        assertEquals(View.VISIBLE, dev.findViewById(R.id.table_actions).getVisibility());
    }

    @Test
    public void listsFollowWithTheirButtonsAndOpenTheirRows() {
        signIn("ben@example.com", "benpass1");
        // Ben opens Ann's profile by her id, as a name link does.
        Intent toAnn = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("person-id", 1);
        ProfileActivity ann = Robolectric.buildActivity(ProfileActivity.class, toAnn).setup().get();
        waitFor(() -> texts(ann.getWindow().getDecorView()).contains("Follows 1 place"));

        ListView places = openList(ann, "Follows 1 place");
        assertTrue(texts(places).contains("Followed by Ann Lee"));
        // Each list row has its own follow button. In a list it turns from "Follow" to
        // "Following", where the profile's button reads "Unfollow".
        View button = row(places, "Casa Verde Taqueria").findViewById(R.id.button);
        assertEquals("Follow", ((android.widget.Button) button).getText().toString());
        button.performClick();
        waitFor(() -> button.isEnabled());
        assertEquals("Following", ((android.widget.Button) button).getText().toString());
        assertTrue(follows(2, "places", 1));
        // Tapping the row itself, not its button, opens the place page.
        shadowOf(places).performItemClick(places.getPositionForView(row(places, "Casa Verde Taqueria")));
        Intent open = shadowOf(ann).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), open.getComponent().getClassName());

        // Back closes the list fragment, and the profile's scroll view is shown again.
        ann.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ann.findViewById(R.id.scroll).getVisibility());
        ListView dishes = openList(ann, "Follows 1 dish");
        // A followed dish opens a browse search on the dish's name, not a dish page.
        shadowOf(dishes).performItemClick(dishes.getPositionForView(row(dishes, "Tonkotsu Ramen")));
        open = shadowOf(ann).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Tonkotsu Ramen", open.getStringExtra("search-term"));
    }

    @Test
    public void followersListStopsAtItsLastPage() {
        // The 12 new fans plus Ann's 4 followers make 16. This is why the row reads "16 followers"
        // and the list fills two pages, 10 then 6.
        synchronized (server.store()) {
            for (int i = 0; i < 12; i++) {
                Store.Person fan = server.store().addPerson("Fan " + i, "fan" + i + "@example.com", "fanpass1");
                server.store().follow(fan, "people", 1);
            }
        }
        signIn("ann@example.com", "annpass1");
        ProfileActivity profile = ownProfile().get();
        ListView list = openList(profile, "16 followers");
        ProfileListFragment fragment = (ProfileListFragment) profile.getSupportFragmentManager().findFragmentByTag("list");
        // The first page brings 10 entries.
        assertEquals(10, fragment.data.size());

        // Scrolling to the end shows the loading footer and fetches the second, last page.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, fragment.listFooter.getVisibility());
        waitFor(() -> fragment.data.size() == 16);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the second page has arrived, the footer is hidden again with INVISIBLE.
        assertEquals(View.INVISIBLE, fragment.listFooter.getVisibility());

        // At the end of the last page nothing more is asked for.
        list.setSelection(list.getCount() - 1);
        // No request can be observed as absent, so the test waits three seconds of wall-clock
        // time. currentPage must still be 2 and the data still 16 entries.
        long until = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(2, fragment.currentPage);
        assertEquals(16, fragment.data.size());
        // Dev Shah, one of the first followers, is still shown after the second page is appended.
        assertTrue(texts(list).contains("Dev Shah"));
    }

    @Test
    public void listsReadBothReplyForms() {
        signIn("ann@example.com", "annpass1");
        ProfileActivity profile = ownProfile().get();
        // People followed: the reply's data is the list itself.
        ListView people = openList(profile, "Follows 2 people");
        List<String> shown = texts(people);
        assertTrue(shown.toString(), shown.contains("Chloe Park") && shown.contains("Ben Ortiz"));
        profile.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // All titles: the list is data.item_experts; the profile carries only the top three.
        profile.findViewById(R.id.btn_seeall).performClick();
        ListView titles = shownList(profile);
        shown = texts(titles);
        assertTrue(shown.toString(), shown.contains("Titles of Ann Lee") && shown.contains("Pho Fan"));
        synchronized (server.store()) {
            assertEquals(4, server.store().expertise(1).size());
        }
    }

    /** Taps the avatar of one's own profile, which opens the photo screen. */
    static ActivityController<ProfilePhotoActivity> photoScreen(ActivityController<ProfileActivity> pc) {
        ImageView avatar = (ImageView) pc.get().findViewById(R.id.avatar);
        // The test waits for the avatar to be enabled before tapping it.
        waitFor(avatar::isEnabled);
        avatar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult toPhoto = shadowOf(pc.get()).getNextStartedActivityForResult();
        // The profile starts the photo screen with request code 1. The profile is paused and
        // stopped, as it would be behind the photo screen.
        assertEquals(1, toPhoto.requestCode);
        pc.pause().stop();
        return Robolectric.buildActivity(ProfilePhotoActivity.class, toPhoto.intent).setup();
    }

    static void writeImage(File file, int width, int height) throws Exception {
        // The parent directory is created because the camera's output path may sit in a folder
        // that does not exist yet. PNG is lossless, so the quality value 100 has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Hands an image back to the photo screen as the camera or picker does, and uploads it. */
    static void returnAndUpload(ActivityController<ProfilePhotoActivity> c, Intent request, Intent result) {
        ProfilePhotoActivity photo = c.get();
        // The result is delivered while the photo screen is stopped, and it is then restarted, in
        // the order Android uses when returning from the camera or the picker.
        c.pause().stop();
        shadowOf(photo).receiveResult(request, Activity.RESULT_OK, result);
        c.restart().resume();
        View bar = photo.getWindow().getDecorView();
        // The test waits for the upload button to exist and be shown before tapping it.
        waitFor(() -> bar.findViewById(R.id.menu_button) != null && bar.findViewById(R.id.menu_button).isShown());
        bar.findViewById(R.id.menu_button).performClick();
        waitFor(photo::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        synchronized (server.store()) {
            // The upload raises person 1's avatar version from its start to 2, stores the photo
            // under "p1v2", and points the current user's avatar address at its 50-pixel form.
            assertEquals(2, server.store().people.get(1).avatarVersion);
            assertNotNull(server.store().photos.get("p1v2"));
        }
        assertTrue(User.currentUser().avatarUrl.endsWith("/photos/p1v2_50.jpg"));
    }

    @Test
    public void pickedPhotoBecomesTheNewAvatar() throws Exception {
        signIn("ann@example.com", "annpass1");
        ActivityController<ProfileActivity> pc = ownProfile();
        ActivityController<ProfilePhotoActivity> c = photoScreen(pc);
        ProfilePhotoActivity photo = c.get();
        photo.findViewById(R.id.gallery_button).performClick();
        Intent chooser = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        writeImage(picked, 400, 300);
        returnAndUpload(c, chooser, new Intent().setData(Uri.fromFile(picked)));

        // Back on the profile, the avatar is loaded again from its new address.
        ProfileActivity profile = pc.get();
        // The photo screen's result goes back to the profile, which then loads the avatar again.
        // The 400 by 300 size shows that the picked image, not the old one, is displayed.
        shadowOf(profile).receiveResult(photo.getIntent(), shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        pc.restart().resume();
        ImageView avatar = (ImageView) profile.findViewById(R.id.avatar);
        waitFor(avatar::isEnabled);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());
    }

    @Test
    public void cameraPhotoIsUploadedAndTheCameraFileRemoved() throws Exception {
        signIn("ann@example.com", "annpass1");
        ActivityController<ProfilePhotoActivity> c = photoScreen(ownProfile());
        c.get().findViewById(R.id.camera_button).performClick();
        Intent capture = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes its picture where it is asked to and returns no data.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeImage(shot, 640, 480);
        returnAndUpload(c, capture, null);
        // After the upload, the camera's file has been deleted.
        assertFalse(shot.exists());
    }
}
