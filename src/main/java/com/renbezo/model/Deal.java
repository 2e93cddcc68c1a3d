/*
 * Represents a deal shown as a map sighting, built from a JSON dictionary or a Parcel, and reports
 * user interactions to the server. dealRedeemed and dealTapped each build a request carrying the
 * device identifier and model, attach the current user's cookies, and tag the request with a
 * userData string. When the response arrives, handleResponse uses that tag to pick the matching
 * success handler, while handleError forwards failures to the delegate as an errors array. All
 * deals share one decoded map-marker bitmap held weakly in a static field. Object-stream
 * serialization is refused, and Parcel writes and reads the same fields in one fixed order.
 */
package com.renbezo.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.renbezo.RenbezoApplication;
import com.renbezo.R;
import com.renbezo.net.AsyncHTTPRequest;
import com.renbezo.util.Identifier;
import com.renbezo.util.ImageUtilities;
import com.renbezo.util.JSONUtils;
import com.renbezo.util.Macros;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deal extends Sighting implements Parcelable {
    static final String TAG = "Deal";

    // Request userData tags
    static final String DEAL_REDEEMED = "deal-redeemed";
    /**
     * Tags set as request.userData and compared by reference in handleResponse, so requests must
     * be given these same constants.
     */
    static final String DEAL_TAPPED = "deal-tapped";

    public String title;
    public String subtitle;
    public String url;
    public String imageUrl;
    public String thumb280Url;

    // Cached images for deals
    static WeakReference<Bitmap> cachedMapMarker = null;

    public Deal() {}

    /**
     * A null dict leaves the object with default field values.
     */
    public Deal(JSONObject dict) {
        if (dict != null) {
            id = JSONUtils._int("id", dict);
            title = JSONUtils._str("title", dict);
            subtitle = JSONUtils._str("subtitle", dict);
            url = JSONUtils._str("url", dict);
            imageUrl = JSONUtils._str("image", dict);
            latitude = JSONUtils._dbl("latitude", dict);
            longitude = JSONUtils._dbl("longitude", dict);
            // This value is replaced a few lines below by distance(), which runs after latitude
            // and longitude have been set.
            distance = JSONUtils._dbl("distance", dict);

            // The thumbnail URL is the same as the full image URL.
            thumb280Url = imageUrl;

            // Update the distance from the user
            distance = distance();
        }
    }

    @Override
    public String toString() {
        return "{id: "+id+", title: "+title+", url: "+url+", imageUrl: "+imageUrl+"}";
    }

    /**
     * True when at least one of title and subtitle is non-empty.
     */
    public boolean hasText() {
        return !(TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle));
    }

    public Bitmap getImage() {
        return getImage(null);
    }

    public Bitmap getImage(Bitmap def) {
        return ImageUtilities.getBitmap(imageUrl, def);
    }

    public boolean hasImageCached() {
        // Checks the cache for imageUrl without loading the image; a null URL counts as not
        // cached.
        return imageUrl != null && Macros.FS_CACHE().getUrl(imageUrl) != null;
    }

    /// Deal redeemed
    static AsyncHTTPRequest dealRedeemedRequestWithID(int id) {
        // Targets deals/<id>/redeemed with the fsuuid identifier and a device_model of brand and
        // model joined by a space.
        HashMap<String,String> parameters = new HashMap<String,String>();

        // Persist scoutmob data
        parameters.put("fsuuid", Identifier.getScoutmobId());
        parameters.put("device_model", android.os.Build.BRAND+" "+android.os.Build.MODEL);

        return FSObject.requestWithPath("deals/"+id+"/redeemed", parameters);
    }

    public void dealRedeemed() {
        AsyncHTTPRequest request = dealRedeemedRequestWithID(id);
        // This object receives the outcome through handleResponse or handleError; userData tells
        // handleResponse which request finished.
        request.responseHandler = this;
        request.userData = DEAL_REDEEMED;

        // Setup cookies
        User user = User.currentUser();
        // Cookies are attached only when a current user exists; cookie persistence is turned on
        // even if that user has no cookies yet.
        if (user != null) {
            request.setUseCookiePersistence(true);
            if (user.cookies != null) {
                request.setRequestCookies(user.cookies);
            }
        }

        // Execute request
        request.execute();
        Log.d(TAG, request.url);
    }

    void dealRedeemedSuccess(AsyncHTTPRequest request, InputStream in, long contentLength) throws IOException {
        String json = AsyncHTTPRequest.toString(in, contentLength);
        Log.d(TAG, "Deal redeemed. Response: "+json);
    }

    /// Deal Tapped
    static AsyncHTTPRequest dealTappedRequestWithID(int id) {
        HashMap<String,String> parameters = new HashMap<String,String>();

        // Persist scoutmob data
        parameters.put("fsuuid", Identifier.getScoutmobId());
        parameters.put("device_model", android.os.Build.BRAND+" "+android.os.Build.MODEL);

        // Same parameters as the redeemed request, but the path is deals/<id> with no suffix.
        return FSObject.requestWithPath("deals/"+id, parameters);
    }

    public void dealTapped() {
        AsyncHTTPRequest request = dealTappedRequestWithID(id);
        request.responseHandler = this;
        request.userData = DEAL_TAPPED;

        // Setup cookies
        User user = User.currentUser();
        if (user != null) {
            request.setUseCookiePersistence(true);
            if (user.cookies != null) {
                request.setRequestCookies(user.cookies);
            }
        }

        // Execute request
        request.execute();
        Log.d(TAG, request.url);
    }

    void dealTappedSuccess(AsyncHTTPRequest request, InputStream in, long contentLength) throws IOException {
        String json = AsyncHTTPRequest.toString(in, contentLength);
        Log.d(TAG, "Deal tapped. Response: "+json);
    }


    @Override
    public void handleResponse(AsyncHTTPRequest request, InputStream in, long contentLength) throws IOException {
        // Reference comparison matches because userData is set to these exact constants; responses
        // carrying any other tag are ignored.
        if (request.userData == DEAL_REDEEMED) {
            dealRedeemedSuccess(request, in, contentLength);
        } else if (request.userData == DEAL_TAPPED) {
            dealTappedSuccess(request, in, contentLength);
        }
    }

    @Override
    public void handleError(AsyncHTTPRequest request, String error, InputStream errData, long errLength) throws IOException {
        Log.d(TAG, "handleError: " + error);

        // Without a delegate the error is only logged. The delegate receives {"errors": [error,
        // body]}, with the body included only when errData is non-null; a JSONException from put
        // or displayErrors is swallowed.
        if (delegate != null) {
            JSONArray errors = new JSONArray();
            errors.put(error);
            if (errData != null) {
                String err = AsyncHTTPRequest.toString(errData, errLength);
                errors.put(err);
            }
            JSONObject json = new JSONObject();
            try {
                json.put("errors", errors);
                delegate.displayErrors(json);
            } catch (JSONException ex) {
            }
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return subtitle;
    }

    @Override
    public Bitmap getThumb90() {
        // The marker image is the same for every deal, so it is decoded once and shared through a
        // weak reference that the garbage collector may clear.
        Bitmap def = null;
        if (cachedMapMarker != null) {
            def = cachedMapMarker.get();
            if (def != null) {
                return def;
            }
        }
        RenbezoApplication app = Macros.FS_APPLICATION();
        def = null;
        // If decoding runs out of memory, def stays null and a reference to null is cached, so the
        // next call sees get() return null and tries to decode again.
        try {
            def = android.graphics.BitmapFactory.decodeResource(app.getResources(), R.drawable.deal_map_marker);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Error: Failed to decode image "+url, ex);
        }
        cachedMapMarker = new WeakReference<Bitmap>(def);
        return def;
    }

    /**
     * Object-stream serialization is refused in both directions; Parcel is the supported way to
     * copy a Deal.
     */
    public Deal(ObjectInputStream in) throws IOException, ClassNotFoundException {
        throw new IOException("Deal.class does not support serialization");
    }

    @Override
    public void writeToOutputStream(ObjectOutputStream out) throws IOException {
        throw new IOException("Deal.class does not support serialization");
    }

    //	  *** Parcelable Methods ***
    @Override
    public int describeContents() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the private Parcel constructor exactly: id, title, url,
        // imageUrl, distance, subtitle, thumb280Url, latitude, longitude.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeDouble(distance);
        dest.writeString(subtitle);
        dest.writeString(thumb280Url);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<Deal> CREATOR = new Parcelable.Creator<Deal>() {

        @Override
        public Deal createFromParcel(Parcel source) {
            return new Deal(source);
        }

        @Override
        public Deal[] newArray(int size) {
            return new Deal[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them; unlike the JSON constructor, it keeps
     * the stored distance rather than recomputing it.
     */
    private Deal(Parcel source) {
        id = source.readInt();
        title = source.readString();
        url = source.readString();
        imageUrl = source.readString();
        distance = source.readDouble();
        subtitle = source.readString();
        thumb280Url = source.readString();
        latitude = source.readDouble();
        longitude = source.readDouble();
    }
}
