/*
 * Specialises a feed review for a person's review list: after the superclass parses the JSON, the
 * id, coordinates and taken-at time are copied into current-review fields. It also builds the
 * request for a person's reviews, extends the superclass parcel format with its own fields, and
 * can replace the review's user with one built from a Person.
 */
package com.renbezo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renbezo.net.AsyncHTTPRequest;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonReview extends FeedReview {
	static final String TAG = "PersonReview";

	public int currentReviewID;
	/**
	 * Double.MIN_VALUE remains only after the no-arg constructor; the JSON constructor sets 0 when
	 * a coordinate is missing or not numeric.
	 */
	public double latitude = Double.MIN_VALUE;
	public double longitude = Double.MIN_VALUE;
	public Date currentReviewTakenAt;

	public PersonReview() {
	}

	public PersonReview(JSONObject props) {
		super(props);

		if (props == null)
			return;

		Object nvpID = props.opt("id");
		if ((nvpID != null) && (nvpID != JSONObject.NULL)) {
			// A non-null id must be an Integer or the cast throws; when it is absent, reviewID
			// keeps the value the superclass set.
			reviewID = (Integer) nvpID;
		}

		currentReviewID = reviewID;
		latitude = props.optDouble("latitude", 0);
		longitude = props.optDouble("longitude", 0);
		currentReviewTakenAt = takenAt;
	}

	public static AsyncHTTPRequest reviewsRequestForPerson(int uid,
			HashMap<?, ?> params) {
		// For uid 42 the path is "people/42/reviews"; params are passed on unchanged.
		return FSObject.requestWithPath("people/" + uid + "/reviews", params);
	}

	/* ===================== PARCELABLE ================ */
	@Override
	public int describeContents() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		// Superclass data is written first and read first by the Parcel constructor, so the
		// subclass fields must follow in this same order.
		super.writeToParcel(out, i);
		out.writeInt(currentReviewID);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		// A null date is written as 0. On reading, 0 comes back as null.
		out.writeLong(currentReviewTakenAt != null ? currentReviewTakenAt
				.getTime() : 0L);
	}

	static public final Parcelable.Creator<PersonReview> CREATOR = new Parcelable.Creator<PersonReview>() {
		public PersonReview createFromParcel(Parcel in) {
			return new PersonReview(in);
		}

		public PersonReview[] newArray(int size) {
			return new PersonReview[size];
		}
	};

	private PersonReview(Parcel in) {
		super(in);
		currentReviewID = in.readInt();
		latitude = in.readDouble();
		longitude = in.readDouble();
		long currentReviewTakenAtMillis = in.readLong();
		currentReviewTakenAt = currentReviewTakenAtMillis != 0L ? new Date(
				currentReviewTakenAtMillis) : null;
	}

	@Override
	public String toString() {
		return String
				.format("{[PersonReview] id: %d, item: %s place: %s user: %s takenAt: %s wanted: %b nommed: %b, comments: %d, ribbons: %d, wants: %d}",
						reviewID, item, place, user, takenAt, wanted, nommed,
						commentsCount, ribbonsCount, wantsCount);
	}

	public void setUserFromPerson(Person person) {

		// org.json drops a key put with a null value, so a null name or avatar is simply absent
		// from the built object; a JSONException is only printed and leaves user unchanged.
		JSONObject json = new JSONObject();
		try {
			json.put("name", person.name);
			json.put("id", person.uid);
			json.put("avatar", person.avatarUrl);

			this.user = new User(json);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
