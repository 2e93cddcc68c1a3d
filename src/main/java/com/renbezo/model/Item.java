/*
 * Holds one dish from the API and moves it between forms. It is built from a JSON object, written
 * to and read from an object stream with "" standing for a null name, and flattened into a Parcel
 * that CREATOR rebuilds. The follow flag backs the Followable methods, and toggleHide posts
 * through the Renbezo client.
 */
package com.renbezo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponseHandler;
import com.renbezo.util.JSONUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A dish. One typed by the user and not yet known to the server has no uid (-1).
 */
public class Item extends FSObject implements Followable, Parcelable {

    public int uid = -1;
    public String name;
    public int sightingsCount;
    public boolean isFollowing;

    public Item() {
        super();
    }

    public Item(JSONObject json) {
        super();
        // A null object leaves uid at -1 and the other fields at their defaults, the same as the
        // empty constructor.
        if (json == null) {
            return;
        }
        uid = JSONUtils._int("id", json);
        name = JSONUtils._str("name", json);
        sightingsCount = JSONUtils._int("sightings_count", 0, json);

        // "following" may be a number or a boolean, as for Person.
        Object following = json.opt("following");
        // Any nonzero number counts as following, so 2 gives true; a missing key or a value of
        // another type leaves the flag false.
        if (following instanceof Number) {
            isFollowing = ((Number) following).intValue() != 0;
        } else if (following instanceof Boolean) {
            isFollowing = ((Boolean) following).booleanValue();
        }
    }

    /* Followable */

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    /**
     * Toggles hiding this dish from the viewer's stream (POST items/{uid}/hide).
     */
    public AsyncHttpRequest toggleHide(AsyncHttpResponseHandler handler) {
        // The server flips the hidden state; this object keeps no local hide flag. The returned
        // request is handed back to the caller.
        return Renbezo.post("items/" + uid + "/hide", null, handler);
    }

    /* Object stream form, "" standing for a null name */

    public Item(ObjectInputStream in) throws IOException, ClassNotFoundException {
        super();
        uid = in.readInt();
        name = in.readUTF();
        // readUTF never yields null, so the "" written for a null name is turned back into null
        // here; a name that really was empty also comes back null.
        if (name.length() == 0) {
            name = null;
        }
        sightingsCount = in.readInt();
        isFollowing = in.readBoolean();
    }

    public void writeToOutputStream(ObjectOutputStream out) throws IOException {
        out.writeInt(uid);
        out.writeUTF((name != null) ? name : "");
        out.writeInt(sightingsCount);
        out.writeBoolean(isFollowing);
    }

    /* Parcelable */

    public int describeContents() {
        return 0;
    }

    /**
     * Fields go in a fixed order that the Parcel constructor reads back; the flag is a byte, 1 for
     * true.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(uid);
        out.writeString(name);
        out.writeInt(sightingsCount);
        out.writeByte((byte) (isFollowing ? 1 : 0));
    }

    /**
     * Reads in exactly writeToParcel's order; a change to one must be made to the other, or every
     * later field is misread.
     */
    Item(Parcel in) {
        super();
        uid = in.readInt();
        name = in.readString();
        sightingsCount = in.readInt();
        isFollowing = in.readByte() == 1;
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    @Override
    public String toString() {
        return String.format(Locale.US, "{[Item uid %d] name: %s}", uid, name);
    }
}
