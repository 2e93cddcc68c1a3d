/*
 * Models one compliment attached to a review, built from JSON or restored from a Parcel. The JSON
 * constructor first reads the newer layout, where the review id is at the top level and the person
 * is a nested object. If either id is still -1 after that, it falls back to the older flat layout
 * through initV1. writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.renbezo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renbezo.util.JSONUtils;

import org.json.JSONObject;

/**
 * Simple wrapper for compliment objects returned from review activities
 *
 */
public class ReviewCompliment implements Parcelable {

    public static final int COMPLIMENT_INVALID = 0;
    public static final int COMPLIMENT_GREAT_SHOT = 1;
    public static final int COMPLIMENT_GREAT_FIND = 2;

    public String personName;
    /**
     * Starts at -1 so the JSON constructor can tell when no nested person id was found and switch
     * to the older layout.
     */
    public int personId = -1;
    public int reviewID;
    public String avatarUrl;
    public int sightingsCount;

    public ReviewCompliment() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any change to one method
     * must be made in the other.
     */
    private ReviewCompliment(Parcel in) {
        personName = in.readString();
        personId = in.readInt();
        reviewID = in.readInt();
        avatarUrl = in.readString();
        sightingsCount = in.readInt();
    }

    public ReviewCompliment(JSONObject props) {
        if (null != props) {
            reviewID = JSONUtils._int("review_id", props);
            Object value = props.opt("person");
            if ((null != value)&&(value != JSONObject.NULL)) {
                JSONObject tmp = (JSONObject) value;
                personId = JSONUtils._int("id", tmp);
                personName = JSONUtils._str("name", tmp);
            }

            // v2 format failed, try v1
            if ((reviewID == -1) || (personId == -1)) {
                initV1(props);
            }
        }
    }

    void initV1(JSONObject props) {
        if (null != props) {

            personId = JSONUtils._int("id", props);
            personName = JSONUtils._str("name", props);
            // sightings_count defaults to 0 when absent, unlike the id read above, which is
            // compared against -1.
            sightingsCount = JSONUtils._int("sightings_count", 0, props);
            avatarUrl = JSONUtils._str("avatar", props);
        }
    }

    public String toString() {
        return String.format("{[ReviewCompliment] review ID: %d, person: %s}", reviewID, personName);
    }

    @Override
    public int describeContents() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(personName);
        out.writeInt(personId);
        out.writeInt(reviewID);
        out.writeString(avatarUrl);
        out.writeInt(sightingsCount);
    }

    public static final Parcelable.Creator<ReviewCompliment> CREATOR = new Parcelable.Creator<ReviewCompliment>() {

        @Override
        public ReviewCompliment createFromParcel(Parcel parcel) {
            return new ReviewCompliment(parcel);
        }

        @Override
        public ReviewCompliment[] newArray(int size) {
            return new ReviewCompliment[size];
        }
    };
}
