/*
 * Holds one comment on a review: its id, text and author's id and name, built from server JSON or
 * restored from an Android Parcel. The JSON constructor reads the author from a nested "person"
 * object, and the Parcel constructor reads fields in the same order writeToParcel writes them.
 */
package com.renbezo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renbezo.util.JSONUtils;

import org.json.JSONObject;

public class ReviewComment implements Parcelable {

    final static String TAG = "ReviewComment";
    /**
     * Minus one marks an id that has not been set.
     */
    public int id = -1;
    public int personId = -1;
    public String personName;
    public String text;
    // TODO: Fix up this ID to be read from the JSON
    public int reviewID = -1;

    public ReviewComment(int _reviewID) {
        super();
        this.reviewID = _reviewID;
    }

     //Private constructor for getting the ReviewComment from a parcel
    private ReviewComment(Parcel in) {
        // The read order must match writeToParcel field by field.
        this.id = in.readInt();
        this.personId = in.readInt();
        this.personName = in.readString();
        this.text = in.readString();
        this.reviewID = in.readInt();
    }
    
    public ReviewComment(JSONObject obj) {
        super();
        if (obj != null) {
            this.id = JSONUtils._int("id", obj);
            // A "note" key, when present, replaces the text read from "text".
            this.text = JSONUtils._str("text", obj);
            this.id = JSONUtils._int("review_id", this.id, obj);
            this.text = JSONUtils._str("note", this.text, obj);
            
            // An explicit JSON null for person is skipped, leaving personId at -1 and personName
            // null.
            Object personObjectValue = obj.opt("person");
            if(personObjectValue != null
                    && personObjectValue != JSONObject.NULL) {
                // The cast assumes any non-null person value is a JSON object.
                JSONObject personObject = (JSONObject) personObjectValue;
                this.personId = JSONUtils._int("id", personObject);
                this.personName = JSONUtils._str("name", personObject);
            }
        }
    }

    //Parcelable
    @Override
    public int describeContents() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the same order the private Parcel constructor reads.
        out.writeInt(this.id);
        out.writeInt(this.personId);
        out.writeString(this.personName);
        out.writeString(this.text);
        out.writeInt(this.reviewID);
    }
    //Need to define a Creator so the Parcel can re-create the object
    public static final Parcelable.Creator<ReviewComment> CREATOR = new Parcelable.Creator<ReviewComment>() {
        @Override
        public ReviewComment createFromParcel(Parcel in) {
            return new ReviewComment(in);
        }

        @Override
        public ReviewComment[] newArray(int i) {
            return new ReviewComment[i];
        }
    };
}
