/*
 * Builds a wanted-item entry from JSON on top of Review: review_id becomes the review id, the
 * entry's own id becomes sightingID, and counts and dates are read only when present and non-null.
 * One parsed review_taken_at date is stored as takenAt, currentReviewTakenAt and createdAt alike.
 */
package com.renbezo.model;

import com.renbezo.util.DateUtilities;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonWant extends Review {
	public int reviewsCount;
	public double latitude = Double.MIN_VALUE;
	public double longitude = Double.MIN_VALUE;
	public Date currentReviewTakenAt;
	public Date lastReviewAt;

	public PersonWant() {
	}

	public PersonWant(JSONObject props) {
		super(props);

		if (props == null)
			return;

		Object nvpID = props.opt("review_id");
		if ((nvpID != null) && (nvpID != JSONObject.NULL)) {
			reviewID = (Integer) nvpID;
		}
		// sightingID is -1 when id is missing or not numeric.
		sightingID = props.optInt("id", -1);
		latitude = props.optDouble("latitude", 0);
		longitude = props.optDouble("longitude", 0);

		Object nvpReviewsCount = props.opt("reviews_count");
		if ((nvpReviewsCount != null) && (nvpReviewsCount != JSONObject.NULL)) {
			// Counts must be Integer values; absent or null keys leave the superclass or default
			// value in place.
			reviewsCount = (Integer) nvpReviewsCount;
		}

		Object nvpRibbons = props.opt("ribbons_count");
		if ((nvpRibbons != null) && (nvpRibbons != JSONObject.NULL)) {
			ribbonsCount = (Integer) nvpRibbons;
		}

		Object nvpWants = props.opt("wants_count");
		if ((nvpWants != null) && (nvpWants != JSONObject.NULL)) {
			wantsCount = (Integer) nvpWants;
		}

		Object nvpTakenAt = props.opt("review_taken_at");
		if ((nvpTakenAt != null) && (nvpTakenAt != JSONObject.NULL)) {
			// A review_taken_at string sets all three date fields to the same Date object,
			// overriding what the superclass parsed for takenAt and createdAt.
			currentReviewTakenAt = takenAt = DateUtilities
					.parse8601((String) nvpTakenAt);
			createdAt = takenAt;
		}

		Object nvpLastTakenAt = props.opt("last_review_at");
		if ((nvpLastTakenAt != null) && (nvpLastTakenAt != JSONObject.NULL)) {
			lastReviewAt = DateUtilities.parse8601((String) nvpLastTakenAt);
		}
	}

	@Override
	public String toString() {
		return String
				.format("{[PersonWant] id: %d, item: %s place: %s user: %s takenAt: %s wanted: %b nommed: %b, comments: %d, ribbons: %d, wants: %d}",
						reviewID, item, place, user, takenAt, wanted, nommed,
						commentsCount, ribbonsCount, wantsCount);
	}

	/**
	 * As in PersonReview, a null name or avatar is omitted from the JSON, and a JSONException
	 * leaves user unchanged.
	 */
	public void setUserFromPerson(Person person) {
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
