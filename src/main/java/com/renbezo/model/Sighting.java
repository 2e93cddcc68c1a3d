/*
 * Models a sighting, meaning an item seen at a place along with its current review, counters and
 * the user's want/tried/loved flags. It can be built from JSON, from a Parcel or from an
 * ObjectInputStream, and it writes itself back out in matching field orders. When its distance is
 * unknown, it computes one from the device's current location. It also parses paged service
 * responses into lists of Sightings or Reviews and hands them to a delegate. Toggle requests go to
 * the Renbezo service using only the sighting id.
 */
package com.renbezo.model;

import static com.renbezo.util.JSONUtils._bool;
import static com.renbezo.util.JSONUtils._date;
import static com.renbezo.util.JSONUtils._dbl;
import static com.renbezo.util.JSONUtils._int;
import static com.renbezo.util.JSONUtils._obj;
import static com.renbezo.util.JSONUtils._objs;
import static com.renbezo.util.JSONUtils._str;
import static com.renbezo.util.Macros.ACTION_PAGES;
import static com.renbezo.util.Macros.FS_CACHE;
import static com.renbezo.util.Macros.FS_CURRENT_LOCATION;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renbezo.location.util.LocationUtilities;
import com.renbezo.net.AsyncHTTPRequest;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponseHandler;
import com.renbezo.util.ImageUtilities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sighting extends FSObject implements Parcelable {

    public interface OnDecodeCompleteListener {

        public abstract void onDecodeComplete(Sighting sighting, Bitmap bitmap, Object hint);
    }
    private static final String TAG = "Sighting";
    /**
     * The hide variants share the 0x2_ range, separate from the tried action at 0x10.
     */
    public static final int ACTION_TYPE_NONE = 0x00;
    public static final int ACTION_TYPE_TRIED_SIGHTING = 0x10;
    public static final int ACTION_TYPE_HIDE_SIGHTING = 0x20;
    public static final int ACTION_TYPE_HIDE_DISH = 0x21;
    public static final int ACTION_TYPE_HIDE_PLACE = 0x22;
    /**
     * -1 means no id was parsed; the JSON constructor logs a sighting that keeps this value.
     */
    public int id = -1, creatorId = -1;
    public Item item;
    public Place place;
    public Person actor;
    public Review currentReview;
    /**
     * NaN marks an unknown coordinate or distance; location() and distance() both test for it.
     */
    public double latitude = Double.NaN, longitude = Double.NaN, distance = Double.NaN;
    public int ribbonsCount, reviewsCount, wantsCount;
    public boolean nommed, wanted, tried;
    public Date lastReviewAt, createdAt, updatedAt;
    public List<Guide> guides;
    public String recommendedText, recommendedExperts;
    public List<Person> recommendedByFriends;
    public List<Review> reviews;
    public List<ReviewComment> notes;
    public String actorAction;
    public Date actorActionDate;
    public String userAction;
    public int actionsApplied = 0;

    public Sighting() {
    }

    /**
     * Parses the basic fields only and builds the current review as a FeedReview instead of a
     * plain Review.
     */
    public static Sighting FeedSighting(JSONObject jsobj) {
        return new Sighting(jsobj, false, FeedReview.class);
    }

    /**
     * async chooses how much is parsed: the guides, reviews, notes, recommending experts and
     * friends are read only when it is true. reviewKlazz sets the class used for current_review.
     * The recommendation text, actor action and user action are read in either case. Distance is
     * resolved last because it needs the coordinates already parsed.
     */
    private Sighting(JSONObject jsobj, boolean async, Class<? extends Review> reviewKlazz) {
        super();
        id = _int("id", jsobj);
        if (id == -1) {
            Log.d(TAG, "Sighting with no ID! Init with map: " + jsobj);
        }
        item = _obj("item", Item.class, jsobj);
        place = _obj("place", Place.class, jsobj);
        currentReview = _obj("current_review", reviewKlazz, jsobj);
        creatorId = _int("creator_id", jsobj);
        latitude = _dbl("latitude", jsobj);
        longitude = _dbl("longitude", jsobj);
        distance = _dbl("distance", jsobj);
        ribbonsCount = _int("ribbons_count", jsobj);
        reviewsCount = _int("reviews_count", jsobj);
        wantsCount = _int("wants_count", jsobj);
        nommed = _bool("nommed", jsobj);
        wanted = _bool("wanted", jsobj);
        tried = _bool("tried", jsobj);
        lastReviewAt = _date("last_review_at", jsobj);
        createdAt = _date("created_at", jsobj);
        updatedAt = _date("updated_at", jsobj);

        // recommended is optional; when it is absent, the recommendation fields stay null.
        JSONObject json = jsobj.optJSONObject("recommended");
        if ((json != null)&&(json != JSONObject.NULL)) {
            recommendedText = _str("text", json);
            if (async) {
                recommendedExperts = _str("experts", json);
                recommendedByFriends = _objs("friends", Person.class, json);
            }
        }

        if (async) {
            guides = _objs("guides", Guide.class, jsobj);
            reviews = _objs("reviews", Review.class, jsobj);
            notes = _objs("notes", ReviewComment.class, jsobj);
        }
        json = jsobj.optJSONObject("actor_action");
        // actor_action is optional, so actorAction and actorActionDate stay null without it.
        if (json != null) {
            actorAction = _str("type", json);
            actorActionDate = _date("date", json);
        }
        userAction = _str("user_action", jsobj);

        // Replaces an unknown parsed distance with one computed from the current location, when
        // one is available.
        distance = distance();
    }

    public Sighting(JSONObject jsobj) {
        this(jsobj, false);
    }

    public Sighting(JSONObject jsobj, boolean async) {
        this(jsobj, async, Review.class);
    }

    /**
     * True only when place, item and current review are all present and the sighting, place, item
     * and review ids are all positive.
     */
    public static boolean validObject(Sighting s) {
        // TODO: Consider issues with place, review, item being no objects coming from JSON decoder & derefs
        return !(s.place == null || s.item == null || s.currentReview == null || s.id <= 0 ||
                s.place.uid <= 0 || s.item.uid <= 0 || s.currentReview.reviewID <= 0);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{[Sighting id %s] item: %s place: %s currentReview: %s lastReviewAt: %s lng: %f lat: %f wanted: %b nommed: %b, tried: %b #wants: %d #ribbons: %d}",
                id, item, place, currentReview, lastReviewAt, longitude, latitude, wanted, nommed, tried, wantsCount, ribbonsCount);
    }

    // Properties

    public Location location() {
        // Returns null unless both coordinates are set; the provider string only labels the
        // Location.
        Location result = null;
        if (!(Double.isNaN(latitude)) && !(Double.isNaN(longitude))) {
            result = new Location("fsservice");
            result.setLatitude(latitude);
            result.setLongitude(longitude);
        }
        return result;


    }

    double distance() {
        double result = distance;
        // Double.MIN_VALUE is treated as unknown, just like NaN. Any other value, including 0, is
        // returned as it is.
        if (result == Double.MIN_VALUE || Double.isNaN(distance)) {
            Location loc = FS_CURRENT_LOCATION();
            // With no current location, the stored value is returned unchanged, so it may still be
            // NaN.
            if (loc != null) {
                double srcLatitude = loc.getLatitude();
                double srcLongitude = loc.getLongitude();
                double dstLatitude = latitude;
                double dstLongitude = longitude;
                result = LocationUtilities.distanceBetween(srcLatitude, srcLongitude, dstLatitude, dstLongitude);
            }
        }
        return result;
    }

    // Actions

    public void applyAction(Action action, boolean flag) {
        // The three flags exclude each other: setting one always clears the other two, even when
        // flag is false. For example, applyAction(TRIED, false) leaves wanted, tried and nommed
        // all false. Any other action changes nothing.
        switch (action) {
            case WANT:
                wanted = flag;
                tried = false;
                nommed = false;
                // TODO: incr/decr wantsCount
                break;
            case TRIED:
                tried = flag;
                wanted = false;
                nommed = false;
                break;
            case LOVED:
                nommed = flag;
                wanted = false;
                tried = false;
                break;
            default:
                break;
        }
    }

    @Override
    protected void responseData(JSONObject result, AsyncHTTPRequest request) throws JSONException {
        List<FSObject> objArray;

        // A null result gives the delegate a null page and a null list.
        if (result == null) {
            if (delegate != null) {
                delegate.finishedAction(null);
                delegate.FSResponse(null);
            }
            return;
        }
        JSONArray data = result.optJSONArray("data");
        // A result without a data array reports only a null list, with no page info.
        if (data == null) {
            if (delegate != null) {
                delegate.FSResponse(null);
            }
            return;
        }

        objArray = new LinkedList<FSObject>();
        // loadingReviews decides whether the entries become Reviews or Sightings. It is reset
        // after one review page, so the next response is parsed as sightings.
        if (loadingReviews) {
            Review r;
            int i = 0, len = data.length();
            for (; i < len; i++) {
                JSONObject reviewObj;
                if ((reviewObj = data.optJSONObject(i)) != null) {
                    r = new Review(reviewObj);
                    objArray.add(r);
                } else {
                    // Entries that are not JSON objects are logged and skipped, so the list can be
                    // shorter than data.length().
                    Log.w(TAG, "responseData: Response object unknown! Object: " + data.opt(i));
                }
            }
            loadingReviews = false;
        } else {
            int i = 0, len = data.length();
            for (; i < len; i++) {
                JSONObject jsSighting;
                if ((jsSighting = data.optJSONObject(i)) != null) {
                    objArray.add(new Sighting(jsSighting));
                } else {
                    Log.w(TAG, "responseData: Response object unknown! Object: " + data.opt(i));
                }
            }
        }
        if (delegate != null) {
            // result.get throws JSONException when total is missing, so the delegate is then told
            // nothing.
            delegate.finishedAction(new JSONObject(ACTION_PAGES(result.get("total"))));
            delegate.FSResponse(objArray);
        }
    }

    /* Service calls */
    public AsyncHttpRequest toggleHide(AsyncHttpResponseHandler handler) {
        // Sends only the sighting id; the local flags and counts are left unchanged here.
        return Renbezo.hideSighting(id, handler);
    }

    public AsyncHttpRequest toggleWant(AsyncHttpResponseHandler handler) {
        return Renbezo.wantSighting(id, handler);
    }

    public AsyncHttpRequest toggleTried(AsyncHttpResponseHandler handler) {
        return Renbezo.triedSighting(id, handler);
    }

    public AsyncHttpRequest toggleLoved(AsyncHttpResponseHandler handler) {
        return Renbezo.nomSighting(id, handler);
    }
    public enum SightingType {

        Popular, Latest
    }
    public SightingType subType = null;
    /**
     * Set before a request to make responseData parse the next data array as reviews.
     */
    boolean loadingReviews = false;

    public String getPhotoUrl() {
        // The photo and thumbnail URLs come from the current review, and are null when there is
        // none.
        return (currentReview != null) ? currentReview.getPhotoUrl() : null;
    }

    public Bitmap getPhoto(Bitmap defaultBitmap) {
        return ImageUtilities.getBitmap(getPhotoUrl(), defaultBitmap);
    }

    public boolean hasPhotoCached() {
        String url = currentReview.getPhotoUrl();
        return (url != null) && (FS_CACHE().getUrl(url) != null);
    }

    public String getThumb90Url() {
        return (currentReview != null) ? currentReview.getThumb90Url() : null;
    }

    public Bitmap getThumb90() {
        return getThumb90(null);
    }

    public Bitmap getThumb90(Bitmap defaultBitmap) {
        return ImageUtilities.getBitmap(getThumb90Url(), defaultBitmap);
    }

    /**
     * Prepends the person, creating the list on first use. Duplicates are not checked.
     */
    public void addFriendRecommenation(Person person) {
        if (recommendedByFriends == null) {
            recommendedByFriends = new LinkedList<Person>();
        }
        recommendedByFriends.add(0, person);
    }

    /**
     * Removes only the first entry whose uid matches the person's uid. Null entries are skipped,
     * and nothing changes when there is no match.
     */
    public void removeFriendRecommentation(Person person) {
        if ((recommendedByFriends != null) && (person != null)) {
            int index = -1, personIdentity = person.uid;
            int i = 0, len = recommendedByFriends.size();
            for (; i < len; i++) {
                Person p = recommendedByFriends.get(i);
                if ((p != null) && (p.uid == personIdentity)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                recommendedByFriends.remove(index);
            }
        }
    }

    public String getTitle() {
        return item.name;
    }

    public String getSnippet() {
        return place.name;
    }

    public int describeContents() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Only the nested objects, id, coordinates, counters, flags, creator and the three dates are
     * written. The private Parcel constructor reads them back in this same order.
     */
    public void writeToParcel(Parcel out, int i) {
        out.writeParcelable(currentReview, i);
        out.writeParcelable(place, i);
        out.writeParcelable(item, i);
        out.writeInt(id);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(distance);
        out.writeInt(ribbonsCount);
        out.writeInt(reviewsCount);
        out.writeInt(wantsCount);
        out.writeByte((byte) (nommed ? 1 : 0));
        out.writeByte((byte) (wanted ? 1 : 0));
        out.writeByte((byte) (tried ? 1 : 0));
        out.writeInt(creatorId);
        // 0 stands for a null date; the reader maps any value of 0 or less back to null.
        if (lastReviewAt != null) {
            out.writeLong(lastReviewAt.getTime());
        } else {
            out.writeLong(0L);
        }
        if (createdAt != null) {
            out.writeLong(createdAt.getTime());
        } else {
            out.writeLong(0L);
        }
        if (updatedAt != null) {
            out.writeLong(updatedAt.getTime());
        } else {
            out.writeLong(0L);
        }
    }

    /**
     * Fields that are not in the parcel, such as lists, recommendations, actions and subType, keep
     * their field defaults.
     */
    private Sighting(Parcel in) {
        super();
        ClassLoader cl = getClass().getClassLoader();
        currentReview = in.<Review>readParcelable(cl);
        place = in.<Place>readParcelable(cl);
        item = in.<Item>readParcelable(cl);
        id = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        ribbonsCount = in.readInt();
        reviewsCount = in.readInt();
        wantsCount = in.readInt();
        nommed = in.readByte() == (byte) 1 ? true : false;
        wanted = in.readByte() == (byte) 1 ? true : false;
        tried = in.readByte() == (byte) 1 ? true : false;
        creatorId = in.readInt();
        long milli;
        milli = in.readLong();
        if (milli > 0) {
            lastReviewAt = new Date(milli);
        } else {
            lastReviewAt = null;
        }
        milli = in.readLong();
        if (milli > 0) {
            createdAt = new Date(milli);
        } else {
            createdAt = null;
        }
        milli = in.readLong();
        if (milli > 0) {
            updatedAt = new Date(milli);
        } else {
            updatedAt = null;
        }

    }
    public static final Parcelable.Creator<Sighting> CREATOR = new Parcelable.Creator<Sighting>() {

        public Sighting createFromParcel(Parcel in) {
            return new Sighting(in);
        }

        public Sighting[] newArray(int size) {
            return new Sighting[size];
        }
    };

    /**
     * Mirrors writeToOutputStream. The nested review, place and item come first and each consumes
     * its own part of the stream.
     */
    public Sighting(ObjectInputStream in) throws IOException, ClassNotFoundException {
        currentReview = new Review(in);
        place = new Place(in);
        item = new Item(in);
        id = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        ribbonsCount = in.readInt();
        reviewsCount = in.readInt();
        wantsCount = in.readInt();
        nommed = in.readBoolean();
        wanted = in.readBoolean();
        tried = in.readBoolean();
        creatorId = in.readInt();
        long milli;
        milli = in.readLong();
        // A 0 timestamp written for a null date turns back into null.
        lastReviewAt = (milli != 0) ? new Date(milli) : null;
        milli = in.readLong();
        createdAt = (milli != 0) ? new Date(milli) : null;
        milli = in.readLong();
        updatedAt = (milli != 0) ? new Date(milli) : null;
    }

    /**
     * Requires currentReview, place and item to be non-null, because each one writes itself first.
     */
    public void writeToOutputStream(ObjectOutputStream out) throws IOException {
        currentReview.writeToOutputStream(out);
        place.writeToOutputStream(out);
        item.writeToOutputStream(out);
        out.writeInt(id);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(distance);
        out.writeInt(ribbonsCount);
        out.writeInt(reviewsCount);
        out.writeInt(wantsCount);
        out.writeBoolean(nommed);
        out.writeBoolean(wanted);
        out.writeBoolean(tried);
        out.writeInt(creatorId);
        out.writeLong((lastReviewAt != null) ? lastReviewAt.getTime() : 0L);
        out.writeLong((createdAt != null) ? createdAt.getTime() : 0L);
        out.writeLong((updatedAt != null) ? updatedAt.getTime() : 0L);
    }

    /**
     * Writes -1 for a null list. Otherwise it writes a count followed by the sightings. The count
     * is taken in a first pass so that it matches the sightings skipped in the second.
     */
    public static void writeList(List<Sighting> sightings, ObjectOutputStream out) throws IOException {
        if (sightings == null) {
            out.writeInt(-1);
        } else {
            int len = 0;
            for (Sighting sighting : sightings) {
                // Null entries and Deals are left out of both the count and the stream.
                if ((sighting != null) && !(sighting instanceof Deal)) {
                    len++;
                }
            }
            out.writeInt(len);
            for (Sighting sighting : sightings) {
                if ((sighting != null) && !(sighting instanceof Deal)) {
                    sighting.writeToOutputStream(out);
                }
            }
        }
    }

    /**
     * Appends to the given list. A count of -1 or 0 adds nothing, so a null list and an empty list
     * read back the same.
     */
    public static void readList(List<Sighting> sightings, ObjectInputStream in) throws IOException, ClassNotFoundException {
        for (int len = in.readInt(); len > 0; len--) {
            sightings.add(new Sighting(in));
        }
    }
};
