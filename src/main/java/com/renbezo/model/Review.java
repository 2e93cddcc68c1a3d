/*
 * Models one review of an item at a place, filled from server JSON, from an Android Parcel or from
 * an ObjectInputStream, and written back to the last two in the same field order it reads them.
 * The JSON path builds the three photo URLs from a thumb_600 link and its thumb_90/thumb_280 keys,
 * and merges the viewer's own action from viewer_meta. Comments load asynchronously: loadComments
 * starts a request only when commentsLoaded and commentsLoading are both false, and the shared
 * commentsResponseHandler fills the list and resets those flags. responseData routes replies from
 * action endpoints to the delegate, and applyAction keeps the want, tried and loved flags mutually
 * exclusive.
 */
package com.renbezo.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renbezo.net.AsyncHTTPRequest;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.ImageUtilities;
import com.renbezo.util.JSONUtils;
import com.renbezo.util.Macros;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review extends FSObject implements Parcelable {

    /**
     * Log tag for every message this class writes.
     */
    static final String TAG = "Review";
    /**
     * The action constants are matched case-insensitively against viewer_meta's action string in
     * initialize.
     */
    public static final String USER_ACTION_TRIED = "tried";
    public static final String USER_ACTION_WANTED = "wanted";
    public static final String USER_ACTION_NOMMED = "nommed";

    /**
     * Callback for a Review image that has been decoded.
     */
    public static interface OnDecodeCompleteListener {
        /**
         * Callback when a Review image has been decoded.
         * @param review The Review the image is for.
         * @param bitmap - The Bitmap of the decoded image.
         */
        public void onDecodeComplete(final Review review, final Bitmap bitmap, final Object data);
    }
    public User user;
    public Place place;
    public Item item;
    public Sighting sighting;
    public int reviewID;
    /**
     * Photo URLs are set only by initialize or by deserialization, and are read through the
     * getters further down.
     */
    String thumb90Url;
    String thumb280Url;
    String photoUrl;
    public boolean nommed;
    public boolean wanted;
    public boolean tried;
    public boolean greatShot;
    public boolean greatFind;
    public int greatShotsCount;
    public int greatFindsCount;
    public int commentsCount;
    public int ribbonsCount;
    public int wantsCount;
    public Date takenAt;
    public Date createdAt;
    public String note;
    public int sightingID;
    public String userAction;
    public String creatorAction;
    /**
     * NaN means no distance is known; distance() then falls back to the place's distance.
     */
    public double distance = Double.NaN;
    /**
     * A list of ReviewComment objects, set by loadComments() or addComment().
     */
    public List<ReviewComment> comments;
    /**
     * These two flags guard loadComments against duplicate requests: loading is true while a
     * request is in flight, and loaded is true once the list matches commentsCount.
     */
    public boolean commentsLoaded = false;
    public boolean commentsLoading = false;
	public boolean dirty = false; // used for keeping local track of unsynced changes
    public Review() {
        super();
    }

    //Constructor for getting the Review from a parcel
    protected Review(Parcel in) {
        // Fields are read back in exactly the order writeToParcel writes them; changing either
        // method alone shifts every later read.
        final ClassLoader cl = getClass().getClassLoader();
        this.user = in.readParcelable(cl);
        this.place = in.readParcelable(cl);
        this.item = in.readParcelable(cl);
        this.sighting = in.readParcelable(cl);
        this.reviewID = in.readInt();
        this.thumb90Url = in.readString();
        this.thumb280Url = in.readString();
        this.photoUrl = in.readString();
        this.nommed = (in.readByte() == 1);
        this.wanted = (in.readByte() == 1);
        this.greatShot = (in.readByte() == 1);
        this.greatFind = (in.readByte() == 1);
        this.greatShotsCount = in.readInt();
        this.greatFindsCount = in.readInt();
        this.commentsCount = in.readInt();
        //Date is a special case and needs to be set as date from the millis
        final long takenAtMillis = in.readLong();
        // writeToParcel stores a missing date as 0, so any non-positive value comes back as null.
        this.takenAt = takenAtMillis > 0 ? new Date(takenAtMillis) : null;
        final long createdAtMillis = in.readLong();
        this.createdAt = createdAtMillis > 0 ? new Date(createdAtMillis) : null;
        this.sightingID = in.readInt();
        this.note = in.readString();
        this.userAction = in.readString();
        this.distance = in.readDouble();
        // A fresh list is needed because readTypedList fills an existing list instead of creating
        // one.
        this.comments = new LinkedList<ReviewComment>();
        in.readTypedList(this.comments, ReviewComment.CREATOR);
        this.commentsLoaded = (in.readByte() == 1);
		this.dirty = (in.readByte() == 1);
    }

    //Create from each of the variables
    public Review(Item _item, Place _place) {
        super();
        this.item = _item;
        this.place = _place;
        // A review created locally is credited to the signed-in user.
        this.user = User.currentUser();
    }

    // Create from JSON object
    public Review(JSONObject obj) {
        super();
        if (obj != null) {
            this.initialize(obj);
        }
    }

    public Review(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Nested objects come first and must match the order writeToOutputStream writes them;
        // user, place and item are always read, so all three must have been written.
        this.user = new User(in);
        this.place = new Place(in);
        this.item = new Item(in);
        this.reviewID = in.readInt();
        this.sightingID = in.readInt();
        this.thumb90Url = Place.readString(in);
        this.thumb280Url = Place.readString(in);
        this.photoUrl = Place.readString(in);
        this.nommed = in.readBoolean();
        this.wanted = in.readBoolean();
        this.greatShot = in.readBoolean();
        this.greatFind = in.readBoolean();
        this.greatShotsCount = in.readInt();
        this.greatFindsCount = in.readInt();
        this.commentsCount = in.readInt();
        this.ribbonsCount = in.readInt();
        this.wantsCount = in.readInt();
        long _t = in.readLong();
        // Zero is the marker writeToOutputStream uses for a null date.
        this.takenAt = _t != 0 ? new Date(_t) : null;
        long _ca = in.readLong();
        this.createdAt = _ca != 0 ? new Date(_ca) : null;
        this.note = Place.readString(in);
    }

    // Initialize from a JSON object
    protected void initialize(final JSONObject obj) {
        // Assume passed-in obj is for a Review
        this.reviewID = JSONUtils._int("id", obj);
        // Nested objects are built by JSONUtils from their sub-objects; note the user comes from
        // the "person" key.
        this.item = JSONUtils._obj("item", Item.class, obj);
        this.place = JSONUtils._obj("place", Place.class, obj);
        this.user = JSONUtils._obj("person", User.class, obj);
        this.nommed = JSONUtils._bool("nommed", obj);
        this.wanted = JSONUtils._bool("wanted", obj);
        this.tried = JSONUtils._bool("tried", obj);
        this.greatShot = JSONUtils._bool("great_shot", obj);
        this.greatFind = JSONUtils._bool("great_find", obj);
        this.greatShotsCount = JSONUtils._int("great_shots_count", obj);
        this.greatFindsCount = JSONUtils._int("great_finds_count", obj);
        this.commentsCount = JSONUtils._int("comments_count", obj);
        this.ribbonsCount = JSONUtils._int("ribbons_count", obj);
        this.wantsCount = JSONUtils._int("wants_count", obj);
        this.takenAt = JSONUtils._date("taken_at", obj);
        this.createdAt = JSONUtils._date("created_at", obj);
        this.note = JSONUtils._str("note", obj);
        this.sightingID = JSONUtils._int("sighting_id", obj);
        this.userAction = JSONUtils._str("user_action", obj);
        this.creatorAction = JSONUtils._str("creator_action", obj);
        this.distance = JSONUtils._dbl("distance", obj);
        // The raw JSON distance is kept only if it is set; otherwise distance() replaces it with
        // the place's distance.
        this.distance = this.distance();
        // TODO: Examine whether we ever need thumb_280 images.
        // Assign the photo URL.
        Object _psObj = obj.opt("thumb_600");
        // opt returns JSONObject.NULL for an explicit JSON null, so both checks are needed before
        // the cast to String.
        if (_psObj != null
                && _psObj != JSONObject.NULL) {
            String photoSourceStr = (String) _psObj;

            // Sizes are derived by text substitution, e.g. ".../abc_600.jpg" gives
            // ".../abc_90.jpg" and ".../abc_275.jpg".
            thumb90Url = photoSourceStr.replace("_600", "_90");
            thumb280Url = photoSourceStr.replace("_600", "_275");

            // On devices that use large photos the full thumb_600 link becomes the photo;
            // otherwise the mid-size link is used.
            this.photoUrl = Macros.FS_APPLICATION().deviceUsesLargePhotos
                    ? new StringBuilder(photoSourceStr).toString()
                    : thumb280Url;
        }

        // An explicit thumb_90 or thumb_280 key replaces the derived link, and the current value
        // is passed in as the fallback for when the key is absent.
        thumb90Url = JSONUtils._str("thumb_90", thumb90Url, obj);
        thumb280Url = JSONUtils._str("thumb_280", thumb280Url, obj);

        // If thumb_600 was missing but thumb_280 exists, a large-photo device rebuilds the large
        // link from it, e.g. "x_275.jpg" becomes "x_600.jpg".
        if (this.photoUrl == null
                && Macros.FS_APPLICATION().deviceUsesLargePhotos
                && this.thumb280Url != null) {
            this.photoUrl =
                    thumb280Url.replace("_275", "_600");
        }
        else if (!Macros.FS_APPLICATION().deviceUsesLargePhotos || this.photoUrl == null) {
            // Small-photo devices always end up with the thumb_280 link, including one overridden
            // by an explicit thumb_280 key; this may still be null.
            this.photoUrl = this.thumb280Url;
        }

        // viewer_meta describes the signed-in viewer's relation to this review; its action only
        // turns a flag on and never clears flags set above.
        JSONObject dataObj = obj.optJSONObject("viewer_meta");
        if (dataObj != null && dataObj != JSONObject.NULL) {
            _psObj = dataObj.opt("action");
            if (_psObj != null && _psObj != JSONObject.NULL) {
                final String reviewAction = (String) _psObj;

                // Wanted, tried and loved set their flags; any other action string is logged and
                // ignored.
                if (USER_ACTION_WANTED.equalsIgnoreCase(reviewAction)) {
                    this.wanted = true;
                }
                else if (USER_ACTION_TRIED.equalsIgnoreCase(reviewAction)) {
                    this.tried = true;
                }
                else if ("loved".equalsIgnoreCase(reviewAction)) {
                    this.nommed = true;
                }
                else {
                    Log.w(TAG, "Unknown viewer_meta action: " + reviewAction);
                }
            }
            // The viewer's great_shot and great_find values override the top-level ones only when
            // present.
            this.greatShot = JSONUtils._bool("great_shot", this.greatShot, dataObj);
            this.greatFind = JSONUtils._bool("great_find", this.greatFind, dataObj);
        }

        // creator_meta's action, if present, overrides the top-level creator_action value.
        dataObj = obj.optJSONObject("creator_meta");
        if (dataObj != null && dataObj != JSONObject.NULL) {
            this.creatorAction = JSONUtils._str("action", this.creatorAction, dataObj);
        }
    }

    /**
     * Double.MIN_VALUE is treated as unset just like NaN; when there is no place, the unset value
     * is returned unchanged.
     */
    double distance() {
        //Fall back to the place's distance if no distance has been set
        double d = this.distance;
        if ((d == Double.MIN_VALUE || Double.isNaN(d))
                && this.place != null) {
            d = this.place.distance();
        }
        return d;
    }

    @Override
    public String toString() {
        return String.format("{[Review] id: %d, item: %s place: %s user: %s takenAt: %s "
                + "wanted: %b nommed: %b, tried: %b}",
                this.reviewID,
                this.item,
                this.place,
                this.user,
                this.takenAt,
                this.wanted,
                this.nommed,
                this.tried);
    }

    @Override
    @SuppressWarnings("empty-statement")
    protected void responseData(JSONObject json,
            AsyncHTTPRequest request) throws JSONException {

        // A null body is reported as a failed response so the delegate is not left waiting.
        if (json == null) {
            if (this.delegate != null) {
                this.delegate.FSResponse(null);
            }
            return;
        }

        Uri _uri = Uri.parse(request.url);
        String lastPathComp = _uri.getLastPathSegment();
        // The last five characters of the final path segment are dropped, e.g. "want.json" gives
        // "want".
        final String pathAction =
                lastPathComp.substring(0, lastPathComp.length() - 5);

        // The action name is added so the delegate can tell which endpoint finished.
        json.put("action", pathAction);

        try {
            // getBoolean throws when "success" is absent; that case goes to the catch block and is
            // reported as a failure.
            boolean success = json.getBoolean("success");
            if (success) {
                if (this.delegate != null) {
                    this.delegate.finishedAction(json);
                }
            }
            else {
                int status = json.optInt("status", -1);
                // A 403 status clears the stored account for this action and hands the delegate a
                // prepared unauthorized result instead of null.
                if (status == 403) {
                    // Not authorized
                    Log.d(TAG, "responseData: Clearing account...");
                    Macros.FS_APPLICATION().clearAccount(pathAction);

                    if (this.delegate != null) {
                        this.delegate.finishedAction(
                                new JSONObject(Macros.ACTION_DONE_UNAUTHORIZED()));
                    }
                }
                else {
                    if (this.delegate != null) {
                        this.delegate.FSResponse(null);
                    }
                }
            }
        }
        catch (JSONException e) {
            // Every parse error ends with FSResponse(null), the same signal as a null body or a
            // non-403 failure.
            Log.e(TAG, "Error parsing response: " + e.getLocalizedMessage(), e);
            e.printStackTrace();
            if (this.delegate != null) {
                this.delegate.FSResponse(null);
            }
        }
    }

    public String getPhotoUrl() {
        return this.photoUrl;
    }

    public Bitmap getPhoto(Bitmap placeholderImage) {
        // The placeholder is handed to ImageUtilities together with the URL.
        return ImageUtilities.getBitmap(this.photoUrl, placeholderImage);
    }

    public boolean hasPhotoCached() {
        // True only when a URL is set and the cache holds an entry for it; nothing is downloaded
        // here.
        return this.photoUrl != null && Macros.FS_CACHE().getUrl(this.photoUrl) != null;
    }

    public String getThumb90Url() {
        return this.thumb90Url;
    }

    public boolean hasThumb90Cached() {
        return this.thumb90Url != null && Macros.FS_CACHE().getUrl(this.thumb90Url) != null;
    }

    public Bitmap getThumb90(Bitmap placeholderImage) {
        return ImageUtilities.getBitmap(this.thumb90Url, placeholderImage);
    }

    /**
     * Adds the comment to this Review's list of comments.
     */
    public void addComment(ReviewComment comment) {
        // The list may be null after a load that returned no comments, so it is created on demand.
        if (this.comments == null) {
            this.comments = new LinkedList<ReviewComment>();
        }
        this.comments.add(comment);
    }

    public void incrementCommentsCount() {
        this.commentsCount++;
        // We have had the number of comments change, so we need to re-query.
        this.commentsLoaded = false;
		//This object needs an update
		this.dirty = true;
    }
    /**
     * A single handler is shared by every loadComments call on this review and writes back into it
     * through Review.this.
     */
    final JsonHttpResponseHandler commentsResponseHandler =
            new JsonHttpResponseHandler() {
                @Override
                public void onFinish(JSONObject response, AsyncHttpResponse httpResponse) {
                    int statusCode = Renbezo.getStatusCode(httpResponse);

                    // Only a 2xx status with a non-null body counts as success; anything else
                    // clears both flags so a later loadComments can retry.
                    if (statusCode >= 200 && statusCode <= 299 && response != null) {
                        final JSONObject _data = response.optJSONObject("data");
                        // Without a "data" object the load is treated as failed, and the caller's
                        // message is not sent.
                        if (_data == null) {
                            Review.this.commentsLoaded = false;
                            Review.this.commentsLoading = false;
                        } else {
                            final JSONArray _comments = _data.optJSONArray("comments");

                            // An absent or empty comments array leaves the list null while still
                            // marking comments as loaded.
                            List<ReviewComment> reviewComments = null;
                            if (_comments != null && _comments.length() > 0) {
                                reviewComments = new LinkedList<ReviewComment>();
                                final int len = _comments.length();
                                for (int i = 0; i < len; i++) {
                                    // A malformed entry is logged and skipped, so the list can be
                                    // shorter than the array.
                                    try {
                                        reviewComments.add(
                                                new ReviewComment(_comments.getJSONObject(i)));
                                    } catch (JSONException je) {
                                        Log.d(TAG, je.getLocalizedMessage(), je);
                                    }
                                }
                            }

                            Review.this.comments = reviewComments;

                            Review.this.commentsLoaded = true;
                            Review.this.commentsLoading = false;

                            // The success Message stored by loadComments is sent only after the
                            // list and flags are updated, and only if it has a target handler.
                            if (httpResponse != null
                                    && httpResponse.request != null) {
                                final Object userData = httpResponse.request.getUserData();
                                if (userData instanceof Message) {
                                    final Message messageToSend = (Message) userData;
                                    if (messageToSend.getTarget() != null) {
                                        messageToSend.sendToTarget();
                                    }
                                }
                            }
                        }
                    } else {
                        Review.this.commentsLoaded = false;
                        Review.this.commentsLoading = false;
                    }
                }

                @Override
                public void onFailure(JSONObject response, AsyncHttpResponse httpResponse) {
                }
            };

    /**
     * Builds the request for the review's comments endpoint, e.g. id 42 gives the path
     * "reviews/42/comments", with no parameters.
     */
    public static AsyncHTTPRequest commentsForReviewId(int reviewId) {
        return FSObject.requestWithPath("reviews/" + reviewId + "/comments", null);
    }

    public AsyncHttpRequest loadComments(final Message successMessage) {
        AsyncHttpRequest r = null;
        // Returns null without a request when comments are already loaded or a load is in
        // progress.
        if (false == this.commentsLoaded && false == this.commentsLoading) {
            // A count of zero or less marks comments loaded without a request, so the success
            // message is never sent in that case.
            if (this.commentsCount <= 0) {
                this.commentsLoaded = true;
                this.commentsLoading = false;
            } else {
                this.commentsLoading = true;

                r = Renbezo.reviewComments(reviewID, commentsResponseHandler);
                // The message rides on the request as user data so the shared handler can find and
                // send it.
                r.setUserData(successMessage);
            }
        }
        return r;
    }

    public void applyAction(Action action, boolean on) {
        // Each action clears the other two flags whatever the value of on, e.g. applyAction(TRIED,
        // false) leaves all three false.
        switch (action) {
            case WANT:
                this.wanted = on;
                this.tried = false;
                this.nommed = false;
                break;
            case TRIED:
                this.tried = on;
                this.wanted = false;
                this.nommed = false;
                break;
            case LOVED:
                this.nommed = on;
                this.wanted = false;
                this.tried = false;
                break;
        }
    }

    //Parcelable
    @Override
    public int describeContents() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each value written here is read back at the same position by the Parcel constructor.
        out.writeParcelable(this.user, flags);
        out.writeParcelable(this.place, flags);
        out.writeParcelable(this.item, flags);
        out.writeParcelable(this.sighting, flags);
        out.writeInt(this.reviewID);
        out.writeString(this.thumb90Url);
        out.writeString(this.thumb280Url);
        out.writeString(this.photoUrl);
        out.writeByte((byte) (this.nommed ? 1 : 0));
        out.writeByte((byte) (this.wanted ? 1 : 0));
        out.writeByte((byte) (this.greatShot ? 1 : 0));
        out.writeByte((byte) (this.greatFind ? 1 : 0));
        out.writeInt(this.greatShotsCount);
        out.writeInt(this.greatFindsCount);
        out.writeInt(this.commentsCount);
        //Date is a special case, need to write this out in millis
        out.writeLong(this.takenAt != null ? this.takenAt.getTime() : 0);
        out.writeLong(this.createdAt != null ? this.createdAt.getTime() : 0);
        out.writeInt(this.sightingID);
        out.writeString(this.note);
        out.writeString(this.userAction);
        out.writeDouble(this.distance);
        // The comment list is read back with ReviewComment.CREATOR into a new list.
        out.writeTypedList(this.comments);
        out.writeByte((byte) (this.commentsLoaded ? 1 : 0));
		out.writeByte((byte) (this.dirty ? 1 : 0));
    }
    //Need to define a Creator so the Parcel can re-create the object
    public static final Parcelable.Creator<Review> CREATOR = new Parcelable.Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public Review[] newArray(int i) {
            return new Review[i];
        }
    };

    public void writeToOutputStream(ObjectOutputStream out) throws IOException {
        // user, place and item must be non-null here, since each one is asked to write itself.
        this.user.writeToOutputStream(out);
        this.place.writeToOutputStream(out);
        this.item.writeToOutputStream(out);
        out.writeInt(this.reviewID);
        out.writeInt(this.sightingID);
        // writeUTF does not accept null, so a missing string is written as "" and read back as null.
        Place.writeString(out, this.thumb90Url);
        Place.writeString(out, this.thumb280Url);
        Place.writeString(out, this.photoUrl);
        out.writeBoolean(this.nommed);
        out.writeBoolean(this.wanted);
        out.writeBoolean(this.greatShot);
        out.writeBoolean(this.greatFind);
        out.writeInt(this.greatShotsCount);
        out.writeInt(this.greatFindsCount);
        out.writeInt(this.commentsCount);
        out.writeInt(this.ribbonsCount);
        out.writeInt(this.wantsCount);
        // Zero stands for a null date, matching the check in the ObjectInputStream constructor.
        out.writeLong(this.takenAt != null ? this.takenAt.getTime() : 0);
        out.writeLong(this.createdAt != null ? this.createdAt.getTime() : 0);
        Place.writeString(out, this.note);
    }
}
