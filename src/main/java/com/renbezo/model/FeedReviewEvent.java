/*
 * Models one feed event: a verb with its id and date, the subject person and the place. When the
 * event's object_type is review, that review's fields are read from the nested object through
 * FeedReview's parsing.
 */
package com.renbezo.model;

import com.renbezo.util.JSONUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class FeedReviewEvent extends FeedReview {

    //Verb
    public int verbId;
    public Action verb;
    public Date verbDate;
    
    //Review properties
    public boolean isSpot;

    //Other
    Place place;
    public Person subject;
    
    public FeedReviewEvent(JSONObject json) {
		super(json);
		
		if (json == null) {
			verbId = -1;
		}
	}
    
    @Override
	protected void initialize(JSONObject json) {
		verbId = JSONUtils._int("verb_id", json);
		Object obj = json.opt("verb_type");
		if (obj != null && obj != JSONObject.NULL) {
			// Workaround because the feed ribbon events are different than
			// action enum values...
			String tmp = (String) obj;
			if ("ribbon".equalsIgnoreCase(tmp)) {
				verb = Action.LOVED;
			} else {
				// Other verb strings are upper-cased in Locale.US so the match does not vary with
				// the device language. A string naming no Action constant makes valueOf throw
				// IllegalArgumentException.
				verb = Action.valueOf(tmp.toUpperCase(Locale.US));
			}
		}
		
		verbDate = JSONUtils._date("verb_created_at", json);
		subject = JSONUtils._obj("subject", Person.class, json);
		place = JSONUtils._obj("place", Place.class, json);

		if ("review".equalsIgnoreCase(json.optString("object_type"))) {
			obj = json.opt("object");
			if (obj != null && obj != JSONObject.NULL) {
				super.initialize((JSONObject)obj);
			}
		}
		
		//Review properties
		boolean spotted = JSONUtils._bool("is_original_review", json);
		// A spot needs the original-review flag and any verb other than WANT, so an absent verb
		// (null) still allows it.
		isSpot = ((spotted) && (verb != Action.WANT));
	}
	
	@Override
	public String toString() {
		return String.format("{[FeedReviewEvent] id: %d, subject: %s, verb: %s, review: %d, isSpot? %b }", verbId, subject == null ? null : subject.name, verb, reviewID, isSpot);
	}
}
