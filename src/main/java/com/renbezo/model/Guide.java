/*
 * Builds a guide from JSON, holding its title, author, location, counts and a thumbnail URL. That
 * URL's cached or downloaded bitmap serves as the guide's avatar.
 */
package com.renbezo.model;

import android.graphics.Bitmap;

import com.renbezo.util.ImageUtilities;
import com.renbezo.util.JSONUtils;
import com.renbezo.util.Macros;

import java.util.Date;

import org.json.JSONObject;

public class Guide {

	static final String LOG_TAG = Guide.class.getSimpleName();
	
	public int id;
	public int personId;
	public Date createdAt;
	public String title;
	public String tagline;
	public int sightingsCount;
	public int participantsCount;  
	public int contributorsCount;
	public double latitude;
	public double longitude;
	public String city;
	public String description;
	public String thumbUrl;
	public Person person;

	public Guide(JSONObject json) {
		this.id = -1;
        this.personId = -1;
        // These defaults survive only when json is null; with JSON, missing coordinates become 0
        // instead. Double.MIN_VALUE is the smallest positive double, not a negative one.
        this.latitude = Double.MIN_VALUE;
        this.longitude = Double.MIN_VALUE;
		
		if (json != null) {
		    id = JSONUtils._int("id", json);
			title = JSONUtils._str("title", json);
			tagline = JSONUtils._str("tagline", json);
			person = JSONUtils._obj("person", Person.class, json);
			latitude = JSONUtils._dbl("latitude", 0d, json);
			longitude = JSONUtils._dbl("longitude", 0d, json);
			participantsCount = JSONUtils._int("participants_count", json);
			sightingsCount = JSONUtils._int("sightings_count", json);
			contributorsCount = JSONUtils._int("contributors_count", json);
			city = JSONUtils._str("city", json);
			createdAt = JSONUtils._date("created_at", json);

			// Hi-res devices try thumb_90 first. thumb_50 is used when the device is not hi-res or
			// thumb_90 yields null.
			if (Macros.FS_APPLICATION().deviceIsHiRes) {
				thumbUrl = JSONUtils._str("thumb_90", json);
			}
			if (thumbUrl == null) {
				thumbUrl = JSONUtils._str("thumb_50", json);
			}
		}
	}
	
	//Avatar (guide thumbnail)
	public Bitmap getAvatarImage(Bitmap fallbackImage) {
		// ImageUtilities.getBitmap receives the fallback image along with the thumbnail URL, which
		// may be null.
		return ImageUtilities.getBitmap(getAvatarUrl(), fallbackImage);
	}
	
	/**
	 * True only when a thumbnail URL exists and the shared cache returns an entry for it.
	 */
	public boolean hasAvatarCached() {
		String url = getAvatarUrl();
		return ((url != null) && (Macros.FS_CACHE().getUrl(url) != null));
	}
	
	public String getAvatarUrl() {
		return this.thumbUrl;
	}
	
}
