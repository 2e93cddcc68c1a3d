/*
 * Holds a user profile parsed from a JSON object and carries part of it across Android parcels.
 * init reads counts, URLs and text by key, picks the avatar URL from several keys, normalises the
 * follow flag and rewrites the background URL size to suit the device, then builds nested
 * Expertise and ReviewLite objects through JSONUtils. Avatar images are fetched or checked in the
 * shared cache by the stored URLs. writeToParcel and the Parcel constructor must list the same
 * fields in the same order, and only that subset survives a parcel round trip.
 */
package com.renbezo.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.renbezo.util.ImageUtilities;
import com.renbezo.util.JSONUtils;
import com.renbezo.util.Macros;
import com.renbezo.util.StringUtilities;

import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;

public class Person implements Followable,  Parcelable {
	static final String LOG_TAG = "Person";

	public int uid;
	public String name;

	public String avatarUrl;
	/**
	 * init never sets this bitmap or hugeAvatar; in this class they are filled only by the Parcel
	 * constructor.
	 */
	public Bitmap avatar;

	public String hugeAvatarUrl;
	public Bitmap hugeAvatar;
	public String location;

	public String website;
	public int nomsCount, tipsCount, sightingsCount, wantsCount, achievementsCount,
			recentAchievementsCount, followersCount, guidesCount;
	public int rank, expertiseCount, followingPeopleCount, followingPlacesCount,
			followingItemsCount, triedsCount;
	public String action;
	public Date actionCreatedAt;
	public String bio;
	public String twitterScreenName;
	public String url;
	public String backgroundImageUrl;
	public boolean isFollowing;
	public LinkedList<ReviewLite> topReviews;
	public LinkedList<Expertise> expertises;
	public ReviewLite latestWant, latestTried, latestLoved;
	boolean isSettingFollowing;
	boolean personLoading;
	boolean reviewsLoaded;
	boolean reviewsLoading;

	public Person() {
	}

	/**
	 * A null props object leaves every field at its Java default.
	 */
	public Person(JSONObject props) {
		if (props != null) {
			init(props);
		}
	}

	/**
	 * Expects non-null props: the later props.opt calls dereference it, so only the constructor's
	 * null check protects callers.
	 */
	public void init(JSONObject props) {
		uid = JSONUtils._int("id", props);
		name = JSONUtils._str("name", props);

		// The avatar may come as "avatar", "avatar_50" or "small_thumb"; a
		// later key wins when present, otherwise the earlier value is kept
		avatarUrl = JSONUtils._str("avatar", props);
		avatarUrl = JSONUtils._str("avatar_50", avatarUrl, props);
		avatarUrl = JSONUtils._str("small_thumb", avatarUrl, props);

		hugeAvatarUrl = JSONUtils._str("avatar_large", props);

		location = JSONUtils._str("location", props);
		nomsCount = JSONUtils._int("noms_count", props);
		tipsCount = JSONUtils._int("tips_count", props);
		sightingsCount = JSONUtils._int("sightings_count", props);
		wantsCount = JSONUtils._int("wants_count", props);
		triedsCount = JSONUtils._int("trieds_count", props);
		guidesCount = JSONUtils._int("guides_count", props);
		// achievementsCount is read from the notifications key, not from an achievements key.
		achievementsCount = JSONUtils._int("notifications_count", props);
		recentAchievementsCount = JSONUtils._int("recent_notifications_count",
				props);

		// The follow flag may arrive as a number or a boolean: 2 or 1 give true, 0 gives false; a
		// missing, null or other-typed value leaves isFollowing as it was.
		Object nvpFollowing = props.opt("following");
		if ((nvpFollowing != null) && (nvpFollowing != JSONObject.NULL)) {
			if (nvpFollowing instanceof Integer) {
				isFollowing = ((Integer) nvpFollowing).intValue() != 0;
			} else if (nvpFollowing instanceof Boolean) {
				isFollowing = ((Boolean) nvpFollowing).booleanValue();
			}
		}

		followersCount = JSONUtils._int("followers_count", props);
		followingPeopleCount = JSONUtils._int("following_people_count", props);
		followingPlacesCount = JSONUtils._int("following_places_count", props);
		followingItemsCount = JSONUtils._int("following_items_count", props);
		action = JSONUtils._str("action", props);
		actionCreatedAt = JSONUtils._date("created_at", props);
		bio = JSONUtils._str("bio", props);
		twitterScreenName = JSONUtils._str("twitter_screen_name", props);
		website = JSONUtils._str("website", props);
		url = JSONUtils._str("url", props);

		Object nvpBackground = props.opt("background");
		if ((nvpBackground != null) && (nvpBackground != JSONObject.NULL)) {
			// The background value must be a string; any other type makes this cast throw
			// ClassCastException.
			String bkUrl = (String) nvpBackground;
			boolean is600 = bkUrl.contains("_600");

			// Example: with large photos "bg_275.jpg" becomes "bg_600.jpg", and without them
			// "bg_600.jpg" becomes "bg_275.jpg"; replace changes every occurrence of the token,
			// and a URL already at the wanted size is copied as is.
			if (Macros.FS_APPLICATION().deviceUsesLargePhotos) {
				if (is600) {
					backgroundImageUrl = new StringBuilder(bkUrl).toString();
				} else {
					// Upgrade it to large...
					backgroundImageUrl = bkUrl.replace("_275", "_600");
				}
			} else {
				// Replace 600 with 275
				if (is600) {
					backgroundImageUrl = bkUrl.replace("_600", "_275");
				} else {
					backgroundImageUrl = new StringBuilder(bkUrl).toString();
				}
			}
		}

		rank = JSONUtils._int("rank", props);
		expertiseCount = JSONUtils._int("expertise_count", props);
		topReviews = JSONUtils._objs("reviews", ReviewLite.class, props);
		expertises = JSONUtils._objs("expertise", Expertise.class, props);

		// Only a JSON object under "latest" is read; otherwise the three latest reviews keep their
		// prior values.
		Object nvpLatest = props.opt("latest");
		if (nvpLatest != null && nvpLatest instanceof JSONObject) {
			JSONObject jsonLatest = (JSONObject) nvpLatest;
			latestWant = JSONUtils._obj("want", ReviewLite.class, jsonLatest);
			latestTried = JSONUtils._obj("tried", ReviewLite.class, jsonLatest);
			latestLoved = JSONUtils._obj("love", ReviewLite.class, jsonLatest);
		}
	}

	/* =========================== FOLLOWABLE ============================ */
	public boolean isFollowing() {
		return isFollowing;
	}

	public void setFollowing(boolean yesNo) {
		isFollowing = yesNo;
	}

	/* =========================== AVATARS ============================ */
	public Bitmap getAvatarImage(Bitmap pendingBitmap) {
		// The small avatar URL and pendingBitmap are handed to ImageUtilities.getBitmap, which
		// decides what is returned.
		return ImageUtilities.getBitmap(this.getAvatarUrl(), pendingBitmap);
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public boolean hasAvatarCached() {
		// True only when a URL is set and the shared cache from Macros.FS_CACHE returns an entry
		// for it; a null URL short-circuits before the cache is queried.
		return avatarUrl != null
				&& Macros.FS_CACHE().getUrl(avatarUrl) != null;
	}

	public String getHugeAvatarUrl() {
		return hugeAvatarUrl;
	}

	public Bitmap getHugeAvatarImage(Bitmap pendingBitmap) {
		return ImageUtilities.getBitmap(this.getHugeAvatarUrl(), pendingBitmap);
	}

	public boolean hasHugeAvatarCached() {
		return hugeAvatarUrl != null
				&& Macros.FS_CACHE().getUrl(hugeAvatarUrl) != null;
	}

	/* =========================== PARCELABLE ============================ */
	public int describeContents() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void writeToParcel(Parcel out, int i) {
		// Write order must match the Parcel constructor field by field; fields not written here,
		// such as bio, rank or topReviews, come back at their defaults after a round trip.
		out.writeInt(uid);
		out.writeString(name);
		out.writeString(avatarUrl);
		out.writeParcelable(avatar, 0);
		out.writeString(hugeAvatarUrl);
		out.writeParcelable(hugeAvatar, 0);
		out.writeString(location);
		out.writeInt(nomsCount);
		out.writeInt(tipsCount);
		out.writeInt(sightingsCount);
		out.writeInt(wantsCount);
		out.writeInt(achievementsCount);
		out.writeInt(recentAchievementsCount);
		out.writeInt(followersCount);
		out.writeInt(guidesCount);
		// The boolean goes as one byte, 1 or 0, and is read back by comparing with 1.
		out.writeByte((byte) (isFollowing ? 1 : 0));
	}

	static public final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
		public Person createFromParcel(Parcel in) {
			return new Person(in);
		}

		public Person[] newArray(int size) {
			return new Person[size];
		}

	};

	protected Person(Parcel in) {
		uid = in.readInt();
		name = in.readString();
		avatarUrl = in.readString();
		// Bitmap is a framework Parcelable, so a null class loader is enough to restore it; a null
		// bitmap written earlier reads back as null.
		avatar = (Bitmap) in.readParcelable(null);
		hugeAvatarUrl = in.readString();
		hugeAvatar = (Bitmap) in.readParcelable(null);
		location = in.readString();
		nomsCount = in.readInt();
		tipsCount = in.readInt();
		sightingsCount = in.readInt();
		wantsCount = in.readInt();
		achievementsCount = in.readInt();
		recentAchievementsCount = in.readInt();
		followersCount = in.readInt();
		guidesCount = in.readInt();
		isFollowing = in.readByte() == 1;
	}

	@Override
	public String toString() {
		return "{[Person] uid: " + uid + ", name: " + name + ", avatarURL: "
				+ avatarUrl + ", #sightings: " + sightingsCount + ", #tips: "
				+ tipsCount + ", #followers: " + followersCount
				+ ", isFollowing?: " + isFollowing + '}';
	}

	// ============================================================================
	// Expertise object for a Person
	// ============================================================================
	static public class Expertise implements Followable {
		public int id;
		public String name;
		public int level;
		public int spotted;
		public int personId;

		/**
		 * The name is passed through StringUtilities.toInitialCaps; level and spotted fall back to
		 * 0 when absent; a null props leaves all fields at their defaults.
		 */
		public Expertise(JSONObject props) {
			if (props != null) {
				id = JSONUtils._int("id", props);
				name = StringUtilities.toInitialCaps(JSONUtils._str("name",
						props));
				level = JSONUtils._int("level", 0, props);
				spotted = JSONUtils._int("spotted", 0, props);
				personId = JSONUtils._int("personId", props);
			}
		}

		/**
		 * Expertise satisfies Followable only formally: setting is ignored and isFollowing always
		 * reports false.
		 */
		public void setFollowing(boolean yesNo) {
		}

		public boolean isFollowing() {
			return false;
		}
	}

	// ============================================================================
	// Summary Review
	// ============================================================================
	static public class ReviewLite {
		public int id;
		public String thumb90;
		public String name;

		/**
		 * Keeps just the id, the name and the thumb_90 image URL; a null props leaves them at
		 * their defaults.
		 */
		public ReviewLite(JSONObject props) {
			if (props != null) {
				id = JSONUtils._int("id", props);
				thumb90 = JSONUtils._str("thumb_90", props);
				name = JSONUtils._str("name", props);
			}
		}
	}
}
