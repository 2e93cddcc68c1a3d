/*
 * Parses a notification from JSON, taking the sender's id and name from a nested person object.
 * The related review's id and thumbnail come from a nested review object, and the text is then
 * cleaned. The image URLs it keeps back avatar and review-image lookups against the shared cache.
 */
package com.renbezo.model;

import android.graphics.Bitmap;

import com.renbezo.util.ImageUtilities;
import com.renbezo.util.JSONUtils;
import com.renbezo.util.Macros;

import java.util.Date;

import org.json.JSONObject;

public class Notification extends FSObject {
		
	static final String LOG_TAG = Notification.class.getSimpleName();

	//Notification
	public int id;
	public String type;
	public String text;
	public String imageUrl;
	public int personId;
	public String personName;
    public int reviewId;
	public String reviewUrl;
	public Date date;
	public int tips;
	public String contentUrl;
	public String entryUrl;

	public Notification(JSONObject json) {
		// -1 marks an id that JSON did not supply. FeedReview treats a personId below 1 as missing
		// and fills it in.
		this.id = -1;
		this.personId = -1;
		this.reviewId = -1;
		
		if (json != null) {
			id = JSONUtils._int("id", json);
			text = JSONUtils._str("text", json);
			type = JSONUtils._str("type", json);
			imageUrl = JSONUtils._str("image", json);
			tips = JSONUtils._int("tips", json);
			
			Object obj = json.opt("person");
			if (obj != null && obj != JSONObject.NULL) {
				JSONObject jPerson = (JSONObject) obj;
				personId = JSONUtils._int("id", jPerson);
				personName = JSONUtils._str("name", jPerson);
			}

			obj = json.opt("review");
            if (obj != null && obj != JSONObject.NULL) {
                JSONObject jReview = (JSONObject) obj;
                this.reviewId = JSONUtils._int("id", jReview);
                // reviewUrl holds the review's thumb_90 image, not a page link.
                this.reviewUrl = JSONUtils._str("thumb_90", jReview);
            }

			date = JSONUtils._date("date", json);
			contentUrl = JSONUtils._str("url", json);
			// After the fields are read, the text loses any points suffix and is trimmed. For
			// example, "Great find +10 points!" becomes "Great find".
			entryUrl = JSONUtils._str("entry_url", json);

			//Transformations
			if (text != null) {
				//Remove points
				text = text.replaceAll("\\+\\d+\\s+points!", "").trim();
			}
		}
	}
	
	//Person Avatar
	public Bitmap getAvatarImage(Bitmap fallbackImage) {
		return ImageUtilities.getBitmap(imageUrl, fallbackImage);
	}
	
	public boolean hasAvatarCached() {
		return ((imageUrl != null) && (Macros.FS_CACHE().getUrl(imageUrl) != null));
	}
	
	//Review Image
    public Bitmap getReviewImage(Bitmap fallbackImage) {
        return ImageUtilities.getBitmap(reviewUrl, fallbackImage);
    }
    
    /**
     * Checks the review thumbnail the same way hasAvatarCached checks the sender image: a URL must
     * exist and be present in the cache.
     */
    public boolean hasReviewImageCached() {
        return ((reviewUrl != null) && (Macros.FS_CACHE().getUrl(reviewUrl) != null));
    }
	
	@Override
	public String toString() {
		return String.format("{[Notification] id: %d, text: %s, type: %s, personId: %d, personName: %s, " +
				"imageUrl: %s, date: %s, reviewId: %d, reviewUrl: %s}",
				id, text, type, personId, personName, imageUrl, date, reviewId, reviewUrl);
	}
}
