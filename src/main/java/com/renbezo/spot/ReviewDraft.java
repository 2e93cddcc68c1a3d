/*
 * Holds a review being composed: the required photo file, place and dish, plus an optional note, a
 * loved flag, five sharing toggles and upload state. Chained setters fill it in, isValid checks
 * the three required values, and upload hands the draft fields to Renbezo.uploadReview with the
 * caller's handler. It moves between Android components as a Parcelable, and the parcel
 * constructor reads fields in exactly the order writeToParcel writes them. reset clears every
 * field and deletes the photo through CacheManager.
 */
package com.renbezo.spot;

import android.os.Parcel;
import android.os.Parcelable;

import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.model.Review;
import com.renbezo.net.CacheManager;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponseHandler;

import java.io.File;

/**
 * Encapsulates data for a review in progress.
 */
class ReviewDraft implements Parcelable {

    // Required draft fields
    private File file;
    private Place place;
    private Item dish;

    // Additional info
    private String note;
    private boolean loved;
    private boolean twitter;
    private boolean foursquare;
    private boolean facebook;
    private boolean flickr;
    private boolean tumblr;

    // State of the upload
    private boolean uploadFailed = false;

    // Status of the upload
    private boolean completed = false;

    // Stuff needed after upload is complete
    private Review review = null;


    /**
     * Rebuilds a draft from a parcel. A Parcel carries no field names, so reads must match
     * writeToParcel in sequence and type; adding a field to only one of the two methods would
     * shift every later value.
     */
    protected ReviewDraft(Parcel in) {
        String filename = in.readString();
        // A null path string becomes a null file, matching the null that writeToParcel writes when
        // no file is set.
        file = (filename != null) ? new File(filename) : null;
        // This class's loader is used to resolve the Place, Item and Review classes stored in the
        // parcel.
        ClassLoader loader = getClass().getClassLoader();
        place = in.readParcelable(loader);
        dish = in.readParcelable(loader);
        note = in.readString();
        // Each flag takes one byte, and only the value 1 reads as true.
        loved = (in.readByte() == 1);
        twitter = (in.readByte() == 1);
        foursquare = (in.readByte() == 1);
        facebook = (in.readByte() == 1);
        flickr = (in.readByte() == 1);
        tumblr = (in.readByte() == 1);
        uploadFailed = (in.readByte() == 1);
        completed = (in.readByte() == 1);
        review = in.readParcelable(loader);
    }


    public ReviewDraft(File f, Place p, Item d) {
        file = f;
        place = p;
        dish = d;
    }

    /**
     * Returns the draft to an empty state so it can be reused. The photo is deleted from disk
     * while its reference is still held, before the field is cleared.
     */
    public void reset() {
        if(file != null) {
            CacheManager.delete(file);
        }
        file = null;
        place = null;
        dish = null;
        note = null;
        loved = false;
        twitter = false;
        foursquare = false;
        facebook = false;
        flickr = false;
        tumblr = false;
        uploadFailed = false;
        completed = false;
        review = null;
    }


    /**
     * Draft setters return this so a draft can be built in one expression, e.g. new ReviewDraft(f,
     * p, d).note(s).loved(true).
     */
    public ReviewDraft file(File f) {
        file = f;
        return this;
    }

    public ReviewDraft place(Place p) {
        place = p;
        return this;
    }

    public ReviewDraft dish(Item d) {
        dish = d;
        return this;
    }


    public File file() {
        return file;
    }

    public Place place() {
        return place;
    }

    public Item dish() {
        return dish;
    }


    /**
     * A draft is ready only when all three required values are set. The note and flags may stay at
     * their defaults.
     */
    boolean isValid() {
        return file != null
                && place != null
                && dish != null;
    }


    public ReviewDraft note(String s) {
        note = s;
        return this;
    }

    public ReviewDraft loved(boolean b) {
        loved = b;
        return this;
    }

    public boolean loved() {
        return loved;
    }

    public ReviewDraft twitter(boolean b) {
        twitter = b;
        return this;
    }

    public ReviewDraft foursquare(boolean b) {
        foursquare = b;
        return this;
    }

    public ReviewDraft facebook(boolean b) {
        facebook = b;
        return this;
    }

    public ReviewDraft flickr(boolean b) {
        flickr = b;
        return this;
    }

    public ReviewDraft tumblr(boolean b) {
        tumblr = b;
        return this;
    }


    /**
     * Unlike the draft setters, the upload state setters return nothing, so they cannot be
     * chained.
     */
    public void uploadFailed(boolean b) {
        uploadFailed = b;
    }
    public boolean uploadFailed() {
        return uploadFailed;
    }


    public void completed(boolean b) {
        completed = b;
    }
    public boolean completed() {
        return completed;
    }


    public void review(Review r) {
        review = r;
    }
    public Review review() {
        return review;
    }


    /**
     * Passes every draft field except the upload state and review to the request. loved comes
     * after the five sharing flags to match that method's parameter order.
     */
    public AsyncHttpRequest upload(AsyncHttpResponseHandler handler) {
        return Renbezo.uploadReview(file,
                                         place,
                                         dish,
                                         note,
                                         twitter,
                                         foursquare,
                                         facebook,
                                         flickr,
                                         tumblr,
                                         loved,
                                         handler);
    }


    @Override
    public String toString() {
        // Appends dish and place in quotes, e.g. {"Ramen" @ "Noodle Bar"}, each rendered through
        // its own toString.
        return super.toString()
               + String.format("{\"%s\" @ \"%s\"}", dish, place);
    }

    // Parcelable interface

    @Override
    public int describeContents() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stores the file as its absolute path, or as null when no file is set.
        dest.writeString((file != null) ? file.getAbsolutePath() : null);
        dest.writeParcelable(place, flags);
        dest.writeParcelable(dish, flags);
        dest.writeString(note);
        // Booleans are written as 1 or 0, which the parcel constructor reads back with an == 1
        // test.
        dest.writeByte((byte)(loved ? 1 : 0));
        dest.writeByte((byte)(twitter ? 1 : 0));
        dest.writeByte((byte)(foursquare ? 1 : 0));
        dest.writeByte((byte)(facebook ? 1 : 0));
        dest.writeByte((byte)(flickr ? 1 : 0));
        dest.writeByte((byte)(tumblr ? 1 : 0));
        dest.writeByte((byte)(uploadFailed ? 1 : 0));
        dest.writeByte((byte)(completed ? 1 : 0));
        dest.writeParcelable(review, flags);
    }

    /**
     * Used by the Android framework to rebuild drafts. createFromParcel delegates to the parcel
     * constructor.
     */
    public static final Parcelable.Creator<ReviewDraft> CREATOR = new Parcelable.Creator<ReviewDraft>() {
        public ReviewDraft createFromParcel(Parcel in) {
            return new ReviewDraft(in);
        }

        public ReviewDraft[] newArray(int size) {
            return new ReviewDraft[size];
        }
    };
}
