/*
 * Checks that the model classes read the server's JSON replies and survive a Parcel round trip.
 * Each reply is fetched through a real API call to the server, waited on, and its data object is
 * handed to a model constructor. Hand-written JSON covers fields the server leaves out or values
 * the app does not know, and the round trips compare fields before and after.
 */
package com.renbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.model.Review;
import com.renbezo.model.Sighting;
import com.renbezo.net.Renbezo;

import org.json.JSONObject;
import org.junit.Test;

/** The models read the server's replies, and keep what screens hand on through a Parcel. */
public class ModelTest extends AppTest {

    static JSONObject data(java.util.function.Consumer<ApiClientTest.Reply> call) throws Exception {
        // The reply collects the call's outcome; the call is expected to set it done and fill its
        // JSON.
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        call.accept(r);
        // The call returns before its reply arrives, so the test waits for the done flag before
        // reading the JSON.
        waitFor(() -> r.done);
        // Every reply wraps its payload in a data object, which is what the models read.
        return r.json.getJSONObject("data");
    }

    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        // A fresh Parcel gets the value's fields written in order.
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        // Writing leaves the position at the end; rewinding to 0 lets the creator read the fields
        // back from the start.
        p.setDataPosition(0);
        return creator.createFromParcel(p);
    }

    @Test
    public void sightingReviewPlaceAndItemParseTheServersReplies() throws Exception {
        // The sighting's nested item and place are parsed too, so their names and coordinates are
        // checked through it.
        Sighting s = new Sighting(data(r -> Renbezo.sighting(1, r)).getJSONObject("sighting"), true);
        assertEquals(1, s.id);
        assertEquals("Super Burrito", s.item.name);
        assertEquals("Casa Verde Taqueria", s.place.name);
        assertEquals(37.7525, s.place.latitude, 1e-6);

        // The review id comes from the sighting just parsed, which ties the two replies together.
        Review review = new Review(data(r -> Renbezo.review(s.currentReview.reviewID, r)).getJSONObject("review"));
        assertEquals(s.currentReview.reviewID, review.reviewID);
        assertEquals("Super Burrito", review.item.name);
        assertTrue(review.user.name.length() > 0);
        // A viewer action the app does not know still gives the review, with the rest of its meta.
        Review other = new Review(new JSONObject("{\"id\":9,\"viewer_meta\":{\"action\":\"shared\",\"great_shot\":true}}"));
        assertEquals(9, other.reviewID);
        assertTrue(other.greatShot);

        Place place = new Place(data(r -> Renbezo.place(2, r)).getJSONObject("place"));
        assertEquals("Golden Bowl Noodles", place.name);
        assertEquals("(415) 555-0102", place.phone);

        // The first item of the search for pho is the one checked.
        Item item = new Item(data(r -> Renbezo.itemSearch("pho", r)).getJSONArray("items").getJSONObject(0));
        assertEquals("Pho", item.name);

        // Coordinates and distance the server does not send stay unknown.
        Place bare = new Place(new JSONObject("{\"id\":7,\"name\":\"Cart\"}"));
        // Missing coordinates and distance are kept as NaN, not 0, so they are not mistaken for
        // real values.
        assertTrue(Double.isNaN(bare.latitude) && Double.isNaN(bare.distance));
    }

    @Test
    public void parcelsKeepWhatScreensHandOn() throws Exception {
        Sighting s = new Sighting(data(r -> Renbezo.sighting(3, r)).getJSONObject("sighting"), true);
        // The round trip reads the sighting back through its own creator, nested item, place and
        // current review included.
        Sighting back = roundTrip(s, Sighting.CREATOR);
        assertEquals(s.id, back.id);
        assertEquals(s.item.name, back.item.name);
        assertEquals(s.place.uid, back.place.uid);
        assertEquals(s.currentReview.reviewID, back.currentReview.reviewID);

        Place place = new Place(data(r -> Renbezo.place(1, r)).getJSONObject("place"));
        Place placeBack = roundTrip(place, Place.CREATOR);
        assertEquals(place.name, placeBack.name);
        assertEquals(place.longitude, placeBack.longitude, 1e-9);
        // The affiliate links are compared only on being present or absent, so a null list must
        // come back null.
        assertEquals(place.affiliateLinks == null, placeBack.affiliateLinks == null);

        Item item = roundTrip(s.item, Item.CREATOR);
        assertEquals(s.item.uid, item.uid);
        assertEquals(s.item.name, item.name);
    }
}
