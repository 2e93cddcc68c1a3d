/*
 * Models one place from the API and carries it through the app's storage forms. The JSON
 * constructor fills the address fields, coordinates and follow flag, parses the nested sighting
 * lists and, when present, the partner links, then settles distance against the current location.
 * Address helpers build one-line, URL-encoded and map-link text from whichever parts are filled.
 * Service calls post a hide toggle and load the edit history, which reports back through a
 * Message. The last place used can be archived to a private file in an object stream form, and a
 * whole place moves between components as a Parcel.
 */
package com.renbezo.model;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.renbezo.RenbezoApplication;
import com.renbezo.location.util.LocationUtilities;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.AsyncHttpResponseHandler;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.JSONUtils;
import com.renbezo.util.Macros;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A place (restaurant) with its address, position and, once fully loaded, its top sightings,
 * recommendations and partner links. Unknown coordinates and distance are NaN.
 */
public class Place extends FSObject implements Followable, Parcelable {

    static final String TAG = "Place";
    /**
     * Private app file shared by archivePlace and archivedPlace; both must use this same name.
     */
    static final String PLACE_ARCHIVE = "LastPlace.data";

    /**
     * Stays -1 until set from a JSON id, an archive or a parcel.
     */
    public int uid = -1;
    public String name;
    public String address;
    public String city;
    public String state;
    public String country;
    public String postalCode;
    public String fullAddress;
    public String phone;
    public String website;
    public String twitterName;
    /**
     * NaN means unknown; distance() computes a NaN distance from the current location instead of
     * returning it as is.
     */
    public double latitude = Double.NaN, longitude = Double.NaN, distance = Double.NaN;
    public boolean closed;
    public boolean isFollowing;
    public int sightingsCount;

    /** Null until the partner links have been loaded. */
    public LinkedList<Link> affiliateLinks;
    /**
     * Null when never filled; the parcel form keeps null apart from an empty list by writing -1 as
     * the size.
     */
    public LinkedList<SightingLite> topSightings;
    public LinkedList<SightingLite> recommendations;

    /** The edit history, filled by requestPlaceEdits. */
    public List<PlaceEdit> edits;
    /**
     * editsLoading is raised when requestPlaceEdits starts; loaded() lowers it and sets
     * editsLoaded whether or not a list arrived.
     */
    public boolean editsLoaded;
    public boolean editsLoading;

    /**
     * A partner link shown in the place's actions table.
     */
    public static class Link {
        /** The provider, e.g. "yelp". */
        public String name;
        /** The row title. */
        public String action;
        public String icon;
        public String url;
        public String mobile_url;
        public String ratingImgUrl;
        public String ratingImgUrlLarge;
        public int reviewCount;

        public Link() {
        }

        public Link(JSONObject json) {
            name = JSONUtils._str("name", json);
            action = JSONUtils._str("action", json);
            icon = JSONUtils._str("icon", json);
            url = JSONUtils._str("url", json);
            mobile_url = JSONUtils._str("mobile_url", json);
            ratingImgUrl = JSONUtils._str("rating_img_url", json);
            ratingImgUrlLarge = JSONUtils._str("rating_img_url_large", json);
            // reviewCount is read with 0 as its fallback.
            reviewCount = JSONUtils._int("review_count", 0, json);
        }

        /**
         * Reads the strings and count in writeToParcel's order; Place writes the link count first
         * and then each link through this pair.
         */
        Link(Parcel in) {
            name = in.readString();
            action = in.readString();
            icon = in.readString();
            url = in.readString();
            mobile_url = in.readString();
            ratingImgUrl = in.readString();
            ratingImgUrlLarge = in.readString();
            reviewCount = in.readInt();
        }

        void writeToParcel(Parcel out) {
            out.writeString(name);
            out.writeString(action);
            out.writeString(icon);
            out.writeString(url);
            out.writeString(mobile_url);
            out.writeString(ratingImgUrl);
            out.writeString(ratingImgUrlLarge);
            out.writeInt(reviewCount);
        }
    }

    /**
     * A dish sighted at the place, as listed in its top sightings and recommendations.
     */
    public static class SightingLite {
        /** The sighting id. */
        public int id = -1;
        /** The dish name. */
        public String name;
        public String thumb90;
        /** "nommed", "wanted" or another action of the viewer. */
        public String userAction;
        public int ribbonsCount;
        /** Why it is recommended, as strings under "friends" and "dish". */
        public Bundle reasons;

        public SightingLite() {
        }

        public SightingLite(JSONObject json) {
            id = JSONUtils._int("id", json);
            name = JSONUtils._str("name", json);
            thumb90 = JSONUtils._str("thumb_90", json);
            userAction = JSONUtils._str("user_action", json);
            ribbonsCount = JSONUtils._int("ribbons_count", 0, json);
            // Every key of the reasons object is copied into the Bundle as a string; a key whose
            // value _str gives as null is skipped, and a reply without a reasons object leaves
            // reasons null.
            JSONObject r = json.optJSONObject("reasons");
            if (r != null) {
                reasons = new Bundle();
                Iterator<String> keys = r.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = JSONUtils._str(key, r);
                    if (value != null) {
                        reasons.putString(key, value);
                    }
                }
            }
        }

        SightingLite(Parcel in) {
            id = in.readInt();
            name = in.readString();
            thumb90 = in.readString();
            userAction = in.readString();
            ribbonsCount = in.readInt();
            // A class loader is needed to read the Bundle back; a null bundle written by
            // writeBundle reads back as null.
            reasons = in.readBundle(SightingLite.class.getClassLoader());
        }

        void writeToParcel(Parcel out) {
            out.writeInt(id);
            out.writeString(name);
            out.writeString(thumb90);
            out.writeString(userAction);
            out.writeInt(ribbonsCount);
            out.writeBundle(reasons);
        }
    }

    public Place() {
        super();
    }

    public Place(JSONObject json) {
        super();
        // A null object leaves every field at its default: uid -1, coordinates and distance NaN,
        // lists and links null.
        if (json == null) {
            return;
        }
        uid = JSONUtils._int("id", json);
        name = JSONUtils._str("name", json);
        address = JSONUtils._str("address", json);
        city = JSONUtils._str("city", json);
        state = JSONUtils._str("state", json);
        country = JSONUtils._str("country", json);
        postalCode = JSONUtils._str("postal_code", json);
        fullAddress = JSONUtils._str("full_address", json);
        phone = JSONUtils._str("phone", json);
        website = JSONUtils._str("website", json);
        twitterName = JSONUtils._str("twitter", json);
        latitude = JSONUtils._dbl("latitude", json);
        longitude = JSONUtils._dbl("longitude", json);
        distance = JSONUtils._dbl("distance", json);
        closed = JSONUtils._bool("closed", json);
        sightingsCount = JSONUtils._int("sightings_count", 0, json);

        // "following" may be a number or a boolean, as for Person.
        Object following = json.opt("following");
        if (following instanceof Number) {
            isFollowing = ((Number) following).intValue() != 0;
        } else if (following instanceof Boolean) {
            isFollowing = ((Boolean) following).booleanValue();
        }

        // Each entry of these arrays becomes one SightingLite through its JSON constructor.
        topSightings = JSONUtils._objs("top_sightings", SightingLite.class, json);
        recommendations = JSONUtils._objs("recommendations", SightingLite.class, json);
        // Links are parsed only when the key is present, so a reply without it leaves
        // affiliateLinks null, meaning not loaded, while a reply with it always yields a list.
        if (json.has("links")) {
            parseAffiliateLinks(json);
        }

        // Needs latitude and longitude; recomputes only when no distance was given.
        distance = distance();
    }

    /* Followable */

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    /**
     * The stored distance, or, when it is unknown (NaN or Double.MIN_VALUE), the distance from
     * the current location; unknown stays unknown without a location.
     */
    public double distance() {
        double result = distance;
        // Double.MIN_VALUE, the smallest positive double, counts as unknown alongside NaN.
        // Example: a NaN distance with a current location known is replaced by the distance from
        // that location; with no location known, NaN is returned.
        if (result == Double.MIN_VALUE || Double.isNaN(result)) {
            Location loc = Macros.FS_CURRENT_LOCATION();
            if (loc != null) {
                result = LocationUtilities.distanceBetween(loc.getLatitude(), loc.getLongitude(), latitude, longitude);
            }
        }
        return result;
    }

    /**
     * Fills affiliateLinks from the "links" array of data (the affiliate links reply); the list is
     * empty, not null, when there are none.
     */
    public void parseAffiliateLinks(JSONObject data) {
        // A null result becomes an empty list so callers can tell links loaded but absent (empty)
        // from links not loaded (null).
        LinkedList<Link> links = JSONUtils._objs("links", Link.class, data);
        affiliateLinks = (links != null) ? links : new LinkedList<Link>();
    }

    public boolean hasYelpLink() {
        // Compares each provider name ignoring case and skips null entries; returns false before
        // the links are loaded.
        if (affiliateLinks != null) {
            for (Link link : affiliateLinks) {
                if (link != null && "yelp".equalsIgnoreCase(link.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the street address, the city and the coordinates are all known.
     */
    public boolean isAddressAccurate() {
        // A place with a street and city but unknown coordinates does not count as accurate.
        return !TextUtils.isEmpty(address) && !TextUtils.isEmpty(city)
                && LocationUtilities.validCoords(latitude, longitude);
    }

    /**
     * The address on one line: "address, city, state" or, with full, "address, city, state
     * postal code, country". Empty parts are left out; "" when nothing is known.
     */
    public String oneLineAddress(boolean full) {
        // Example with full: address "1 Main St", city "Springfield", empty state, postal code
        // "12345", country "US" gives "1 Main St, Springfield 12345, US", the empty state adding
        // neither text nor separator.
        StringBuilder sb = new StringBuilder();
        append(sb, address, ", ");
        append(sb, city, ", ");
        append(sb, state, ", ");
        if (full) {
            append(sb, postalCode, " ");
            append(sb, country, ", ");
        }
        return sb.toString();
    }

    static void append(StringBuilder sb, String part, String separator) {
        if (!TextUtils.isEmpty(part)) {
            // The separator goes in only after something is already written, so a missing first
            // part never leaves a leading comma or space.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part.trim());
        }
    }

    /**
     * oneLineAddress(full), URL-encoded.
     */
    public String urlEncodedAddress(boolean full) {
        return urlEncode(oneLineAddress(full));
    }

    /**
     * City and state alone, joined as "city, state" and encoded; "" when both are empty.
     */
    public String urlEncodedCityState() {
        StringBuilder sb = new StringBuilder();
        append(sb, city, ", ");
        append(sb, state, ", ");
        return urlEncode(sb.toString());
    }

    static String urlEncode(String s) {
        try {
            // Java requires every platform to support UTF-8, so the fallback to the raw string is
            // not reached in practice.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * A Google Maps link to the place (by address, else by coordinates); null when neither is
     * known.
     */
    public String googleMapsUrl() {
        String addr = urlEncodedAddress(true);
        // URLEncoder turns spaces into "+" and commas into "%2C", so the address travels as a
        // single daddr value.
        if (!TextUtils.isEmpty(addr)) {
            return "http://maps.google.com/maps?daddr=" + addr;
        }
        if (LocationUtilities.validCoords(latitude, longitude)) {
            // Locale.US keeps a dot as the decimal mark so the pair parses as numbers; %f prints
            // six decimals, as in 40.712800,-74.006000.
            return String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", latitude, longitude);
        }
        return null;
    }

    /* Service calls */

    /**
     * Toggles hiding this place from the viewer's stream (POST places/{uid}/hide).
     */
    public AsyncHttpRequest toggleHide(AsyncHttpResponseHandler handler) {
        return Renbezo.post("places/" + uid + "/hide", null, handler);
    }

    /**
     * Loads the edit history (GET places/{uid}/edits, list in data.edits) into edits. On success
     * editsLoaded is set and onLoaded is sent; on a failure too (with edits left null), so a
     * caller that re-reads the place stops asking.
     */
    public AsyncHttpRequest requestPlaceEdits(final Message onLoaded) {
        // The flag goes up before the request is sent, so callers can see that a load is already
        // running and avoid starting a second one.
        editsLoading = true;
        return Renbezo.get("places/" + uid + "/edits", null, new JsonHttpResponseHandler() {
            @Override
            public void onFinish(JSONObject response, AsyncHttpResponse httpResponse) {
                // A status outside 200 to 299, or a reply without data.edits, ends the same way as
                // a failure: edits null but marked loaded.
                int status = Renbezo.getStatusCode(response);
                List<PlaceEdit> list = null;
                if (status >= 200 && status <= 299) {
                    JSONObject data = response.optJSONObject("data");
                    JSONArray array = (data != null) ? data.optJSONArray("edits") : null;
                    if (array != null) {
                        list = new LinkedList<PlaceEdit>();
                        for (int i = 0, len = array.length(); i < len; i++) {
                            JSONObject obj = array.optJSONObject(i);
                            // Entries that are not objects are skipped, so the list can be shorter
                            // than the array.
                            if (obj != null) {
                                list.add(new PlaceEdit(obj));
                            }
                        }
                    }
                }
                loaded(list, onLoaded);
            }

            @Override
            public void onFailure(JSONObject response, AsyncHttpResponse httpResponse) {
                Log.d(TAG, "requestPlaceEdits failed: " + response);
                loaded(null, onLoaded);
            }
        });
    }

    /**
     * Shared end of both callbacks. The Message is sent only when it has a target Handler, because
     * sendToTarget needs one to deliver to.
     */
    void loaded(List<PlaceEdit> list, Message onLoaded) {
        edits = list;
        editsLoaded = true;
        editsLoading = false;
        if (onLoaded != null && onLoaded.getTarget() != null) {
            onLoaded.sendToTarget();
        }
    }

    /* Archive of the last place used for an upload */

    public static void archivePlace(Place place) {
        // A null place leaves any earlier archive untouched.
        if (place == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE without append replaces the file's contents, so only the last archived
            // place is kept.
            out = RenbezoApplication.instance.openFileOutput(PLACE_ARCHIVE, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(out);
            place.writeToOutputStream(oos);
            // The object stream buffers what it writes, so it is flushed before the file stream is
            // closed in finally.
            oos.flush();
        } catch (IOException e) {
            Log.e(TAG, "Error archiving place", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The archived place, or null when there is none or it cannot be read.
     */
    public static Place archivedPlace() {
        FileInputStream in = null;
        try {
            in = RenbezoApplication.instance.openFileInput(PLACE_ARCHIVE);
            // Any failure, from a missing file to a short or mismatched stream, yields null
            // instead of an exception.
            return new Place(new ObjectInputStream(in));
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /* Object stream form: the core fields, "" standing for null strings */

    public Place(ObjectInputStream in) throws IOException, ClassNotFoundException {
        super();
        // Reads in exactly writeToOutputStream's order; only these core fields are stored, so a
        // place read back from the archive has null sighting lists, links and edits.
        uid = in.readInt();
        name = readString(in);
        address = readString(in);
        city = readString(in);
        state = readString(in);
        country = readString(in);
        postalCode = readString(in);
        fullAddress = readString(in);
        phone = readString(in);
        website = readString(in);
        twitterName = readString(in);
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        closed = in.readBoolean();
        isFollowing = in.readBoolean();
        sightingsCount = in.readInt();
    }

    public void writeToOutputStream(ObjectOutputStream out) throws IOException {
        out.writeInt(uid);
        writeString(out, name);
        writeString(out, address);
        writeString(out, city);
        writeString(out, state);
        writeString(out, country);
        writeString(out, postalCode);
        writeString(out, fullAddress);
        writeString(out, phone);
        writeString(out, website);
        writeString(out, twitterName);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(distance);
        out.writeBoolean(closed);
        out.writeBoolean(isFollowing);
        out.writeInt(sightingsCount);
    }

    static String readString(ObjectInputStream in) throws IOException {
        // readUTF never returns null, so the "" that writeString puts in for null is mapped back;
        // a string that really was empty also returns as null.
        String s = in.readUTF();
        return (s.length() == 0) ? null : s;
    }

    static void writeString(ObjectOutputStream out, String s) throws IOException {
        out.writeUTF((s != null) ? s : "");
    }

    /* Parcelable: the core fields, then the sighting and link lists (edits are not parcelled) */

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(uid);
        out.writeString(name);
        out.writeString(address);
        out.writeString(city);
        out.writeString(state);
        out.writeString(country);
        out.writeString(postalCode);
        out.writeString(fullAddress);
        out.writeString(phone);
        out.writeString(website);
        out.writeString(twitterName);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(distance);
        out.writeByte((byte) (closed ? 1 : 0));
        out.writeByte((byte) (isFollowing ? 1 : 0));
        out.writeInt(sightingsCount);
        // Each list goes out as a count followed by its entries, with -1 standing for null; the
        // Parcel constructor reads them back in this same order, and edits are left out.
        writeSightings(out, topSightings);
        writeSightings(out, recommendations);
        if (affiliateLinks == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(affiliateLinks.size());
            for (Link link : affiliateLinks) {
                link.writeToParcel(out);
            }
        }
    }

    static void writeSightings(Parcel out, List<SightingLite> list) {
        if (list == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(list.size());
            for (SightingLite s : list) {
                s.writeToParcel(out);
            }
        }
    }

    static LinkedList<SightingLite> readSightings(Parcel in) {
        // A negative count restores null rather than an empty list, keeping "not loaded" apart
        // from "none".
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        LinkedList<SightingLite> list = new LinkedList<SightingLite>();
        for (int i = 0; i < n; i++) {
            list.add(new SightingLite(in));
        }
        return list;
    }

    Place(Parcel in) {
        super();
        uid = in.readInt();
        name = in.readString();
        address = in.readString();
        city = in.readString();
        state = in.readString();
        country = in.readString();
        postalCode = in.readString();
        fullAddress = in.readString();
        phone = in.readString();
        website = in.readString();
        twitterName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        closed = in.readByte() == 1;
        isFollowing = in.readByte() == 1;
        sightingsCount = in.readInt();
        topSightings = readSightings(in);
        recommendations = readSightings(in);
        // A negative count means the links were never loaded, so affiliateLinks stays null as it
        // was before parcelling.
        int n = in.readInt();
        if (n >= 0) {
            affiliateLinks = new LinkedList<Link>();
            for (int i = 0; i < n; i++) {
                affiliateLinks.add(new Link(in));
            }
        }
    }

    /**
     * Lets Android rebuild a Place, including its sighting lists and links, from a Parcel written
     * by writeToParcel.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public String toString() {
        return String.format(Locale.US, "{[Place uid %d] name: %s address: %s city: %s lat: %f lng: %f}",
                uid, name, address, city, latitude, longitude);
    }
}
