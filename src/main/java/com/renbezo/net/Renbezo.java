/*
 * Builds the app's API requests, starts them on one shared client made on first use, and reads
 * status codes, paging and errors out of the JSON replies. Each request URL comes from url(),
 * which joins the API base from AsyncHTTPRequest.apiBaseUrl, the path and ".json". get puts its
 * params in the query string, while post and send put them in the body; all of them end in start,
 * which sets the Accept header and runs the request under a tag. The client's cookie store is the
 * shared session state: it is seeded from the archived user when the client is made, extended by
 * loadCookies and emptied by clearCookies. The file also builds public page URLs and encrypts the
 * stored password with AES-CBC, using a random key kept in preferences.
 */
package com.renbezo.net;

import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.renbezo.model.Followable;
import com.renbezo.model.Item;
import com.renbezo.model.Person;
import com.renbezo.model.Place;
import com.renbezo.model.User;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.AsyncHttpResponseHandler;
import com.renbezo.net.http.RequestParams;
import com.renbezo.util.Macros;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's web API. Every call builds its request on the shared client and starts it before
 * returning; paths are relative to the API base (see AsyncHTTPRequest.apiBaseUrl) and end in
 * ".json". Handlers may be null.
 */
public class Renbezo {

    /**
     * Log tag, used by the encrypt and decrypt helpers at the end of the file.
     */
    static final String TAG = "Renbezo";

    /** Screen requests, cancelled by cancelAllRequests. */
    static final String TAG_API = "api";
    /** Requests that cancelAllRequests leaves alone. */
    static final String TAG_PING = "ping";
    /**
     * The tag for metrics posts; cancelAllRequests cancels only TAG_API, so these keep running.
     */
    static final String TAG_METRICS = "metrics";
    /**
     * The tag for sign-up (peopleCreate) and sign-in (session, registerFacebookToken), so a
     * screen's cancel does not cut off a sign-in.
     */
    static final String TAG_AUTH = "auth";
    /**
     * The tag for multipart photo posts (uploadReview, uploadProfilePhoto), which also outlive
     * cancelAllRequests.
     */
    static final String TAG_UPLOAD = "upload";

    static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Null until the first getClient call. It is read and written only under the Renbezo class
     * lock.
     */
    static AsyncHttpClient client;

    /**
     * The shared client; its cookie store holds the session. When first made it takes the
     * archived user's cookies, so a cold start carries the saved session.
     */
    public static synchronized AsyncHttpClient getClient() {
        // Creation and seeding happen under the class lock, so two threads asking at once get one
        // client and the cookies are added once. A user archived after this point is not copied in
        // here; loadCookies does that.
        if (client == null) {
            client = new AsyncHttpClient();
            User user = User.currentUser();
            if (user != null && user.cookies != null) {
                for (Cookie c : user.cookies) {
                    if (c != null) {
                        client.getCookieStore().addCookie(c);
                    }
                }
            }
        }
        return client;
    }

    /** Cancels the screen requests (not ping, metrics, sign-in or uploads). */
    public static void cancelAllRequests() {
        // The field is only read, never created here. When no client exists yet there are no
        // requests to cancel, and no client is made just to cancel nothing.
        AsyncHttpClient c;
        synchronized (Renbezo.class) {
            c = client;
        }
        // The cancel call runs outside the lock, on the reference taken inside it.
        if (c != null) {
            c.cancelRequests(TAG_API, true);
        }
    }

    public static void loadCookies(List<Cookie> cookies) {
        // A null list does nothing. Otherwise getClient may create the client, which first adds
        // the archived user's cookies and then adds these; null entries are skipped.
        if (cookies != null) {
            AsyncHttpClient c = getClient();
            for (Cookie cookie : cookies) {
                if (cookie != null) {
                    c.getCookieStore().addCookie(cookie);
                }
            }
        }
    }

    public static void clearCookies() {
        // Empties the one store that every later request from the shared client uses, so it signs
        // out all of them at once.
        getClient().getCookieStore().clear();
    }

    // ---------------------------------------------------------------------------------------
    // Request building

    static String url(String path, RequestParams params) {
        String url = AsyncHTTPRequest.apiBaseUrl() + "/" + path + ".json";
        // A null or empty params object adds no "?", so the URL ends at ".json".
        if (params != null && !params.isEmpty()) {
            url += "?" + params.getParamString();
        }
        return url;
    }

    static AsyncHttpRequest start(String tag, HttpUriRequest request, AsyncHttpResponseHandler h) {
        // The header is set here, so every request built in this file asks for JSON, the metrics
        // post included.
        request.setHeader("Accept", "application/json");
        // The tag passed here decides whether cancelAllRequests can cancel this request.
        AsyncHttpRequest r = getClient().newRequest(tag, request, h);
        r.execute();
        return r;
    }

    static AsyncHttpRequest send(String tag, HttpEntityEnclosingRequestBase request, RequestParams params, AsyncHttpResponseHandler h) {
        // With null params no entity is set, so calls such as hideSighting send a POST with an
        // empty body.
        if (params != null) {
            request.setEntity(params.getEntity());
        }
        return start(tag, request, h);
    }

    /** GET on an API path, with params in the query string. */
    public static AsyncHttpRequest get(String path, RequestParams params, AsyncHttpResponseHandler h) {
        return start(TAG_API, new HttpGet(url(path, params)), h);
    }

    /** POST on an API path, with params as a form body. */
    public static AsyncHttpRequest post(String path, RequestParams params, AsyncHttpResponseHandler h) {
        // The URL is built with null params so nothing goes into the query; params go into the
        // body through send.
        return send(TAG_API, new HttpPost(url(path, null)), params, h);
    }

    static RequestParams pageParams(int page) {
        RequestParams params = new RequestParams();
        // The page number goes in as a decimal string; this file does not say whether counting
        // starts at 0 or 1.
        params.put("page", Integer.toString(page));
        return params;
    }

    static String flag(boolean b) {
        // Every boolean the API takes is sent as "1" or "0".
        return b ? "1" : "0";
    }

    // ---------------------------------------------------------------------------------------
    // Sightings and deals

    public static AsyncHttpRequest sightings(RequestParams params, AsyncHttpResponseHandler h) {
        return get("sightings", params, h);
    }

    public static AsyncHttpRequest deals(RequestParams params, AsyncHttpResponseHandler h) {
        return get("deals", params, h);
    }

    public static AsyncHttpRequest sighting(int sightingId, AsyncHttpResponseHandler h) {
        return get("sightings/" + sightingId, null, h);
    }

    /** Toggles the want, tried or loved mark; reviewId is sent when positive. */
    public static AsyncHttpRequest markSighting(int sightingId, int reviewId, String action, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams();
        // A reviewId of 0 or less is left out. action goes straight into the path, so sightingId 5
        // with "want" gives sightings/5/want.json.
        if (reviewId > 0) {
            params.put("review_id", Integer.toString(reviewId));
        }
        return post("sightings/" + sightingId + "/" + action, params, h);
    }

    public static AsyncHttpRequest hideSighting(int sightingId, AsyncHttpResponseHandler h) {
        return post("sightings/" + sightingId + "/hide", null, h);
    }

    public static AsyncHttpRequest wantSighting(int sightingId, AsyncHttpResponseHandler h) {
        return post("sightings/" + sightingId + "/want", null, h);
    }

    public static AsyncHttpRequest triedSighting(int sightingId, AsyncHttpResponseHandler h) {
        return post("sightings/" + sightingId + "/tried", null, h);
    }

    public static AsyncHttpRequest nomSighting(int sightingId, AsyncHttpResponseHandler h) {
        return post("sightings/" + sightingId + "/nom", null, h);
    }

    public static AsyncHttpRequest reviewsForSighting(int sightingId, RequestParams params, AsyncHttpResponseHandler h) {
        return get("sightings/" + sightingId + "/reviews", params, h);
    }

    /**
     * A new parameter set for the browse stream: lat and lng when loc is known, the map's ne and
     * sw corners when given, and the page.
     */
    public static RequestParams getParamsDeals(Location loc, String neCoord, String swCoord, int page) {
        RequestParams params = new RequestParams();
        // Without a location the params carry only ne, sw and page.
        if (loc != null) {
            params.put("lat", Double.toString(loc.getLatitude()));
            params.put("lng", Double.toString(loc.getLongitude()));
        }
        params.put("ne", neCoord);
        params.put("sw", swCoord);
        params.put("page", Integer.toString(page));
        return params;
    }

    // ---------------------------------------------------------------------------------------
    // Places and items

    public static AsyncHttpRequest place(int placeId, AsyncHttpResponseHandler h) {
        return get("places/" + placeId, null, h);
    }

    public static AsyncHttpRequest placeAffiliateLinks(int placeId, AsyncHttpResponseHandler h) {
        return get("places/" + placeId + "/affiliate_links", null, h);
    }

    public static AsyncHttpRequest followPlace(int placeId, AsyncHttpResponseHandler h) {
        return post("places/" + placeId + "/follow", null, h);
    }

    /** sort: 3 popular, 2 latest. */
    public static AsyncHttpRequest placeStream(int placeId, int page, int sort, AsyncHttpResponseHandler h) {
        RequestParams params = pageParams(page);
        // sort is sent as its number as given; this code does not check it against the two values
        // named above.
        params.put("sort", Integer.toString(sort));
        return get("places/" + placeId + "/stream", params, h);
    }

    public static AsyncHttpRequest placeSearch(String query, Location loc, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams();
        params.put("query", query);
        if (loc != null) {
            params.put("lat", Double.toString(loc.getLatitude()));
            params.put("lng", Double.toString(loc.getLongitude()));
        }
        return get("places/search", params, h);
    }

    public static AsyncHttpRequest itemsAtPlace(int placeId, AsyncHttpResponseHandler h) {
        return get("places/" + placeId + "/items", null, h);
    }

    /**
     * Sends the fields of edited that are not null ("" clears a field); the coordinates when
     * changedCoords (an edit on the map), else the closed flag (an edit of the form).
     */
    public static AsyncHttpRequest submitPlaceEdits(Place edited, boolean changedCoords, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams();
        params.put("name", edited.name);
        params.put("address", edited.address);
        params.put("city", edited.city);
        params.put("state", edited.state);
        params.put("country", edited.country);
        params.put("phone", edited.phone);
        params.put("website", edited.website);
        // One edit sends either the coordinates or the closed flag, never both.
        if (changedCoords) {
            params.put("latitude", Double.toString(edited.latitude));
            params.put("longitude", Double.toString(edited.longitude));
        } else {
            params.put("closed", flag(edited.closed));
        }
        // edited is dereferenced with no null check, so a null Place throws before any request is
        // made.
        return post("places/" + edited.uid + "/edits", params, h);
    }

    public static AsyncHttpRequest itemSearch(String query, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams();
        params.put("query", query);
        return get("items/search", params, h);
    }

    // ---------------------------------------------------------------------------------------
    // Reviews

    public static AsyncHttpRequest review(int reviewId, AsyncHttpResponseHandler h) {
        return get("reviews/" + reviewId, null, h);
    }

    public static AsyncHttpRequest reviewComments(int reviewId, AsyncHttpResponseHandler h) {
        return get("reviews/" + reviewId + "/comments", null, h);
    }

    /** null when text is empty. */
    public static AsyncHttpRequest saveReviewComment(int reviewId, String text, AsyncHttpResponseHandler h) {
        // An empty or null text returns null and starts no request, so callers must allow a null
        // return.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        RequestParams params = new RequestParams();
        params.put("text", text);
        return post("reviews/" + reviewId + "/comments", params, h);
    }

    /** Toggles the great shot (greatShot true) or the great find (false) of the review. */
    public static AsyncHttpRequest reviewGreatShotFind(int reviewId, boolean greatShot, AsyncHttpResponseHandler h) {
        // For example, reviewId 9 with greatShot true posts to reviews/9/great_shot.json.
        return post("reviews/" + reviewId + (greatShot ? "/great_shot" : "/great_find"), null, h);
    }

    public static AsyncHttpRequest flagReview(int reviewId, int sightingId, String flag, String comment, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams();
        params.put("sighting_id", Integer.toString(sightingId));
        params.put("flag", flag);
        params.put("comment", comment);
        return post("reviews/" + reviewId + "/flag", params, h);
    }

    public static AsyncHttpRequest deleteReview(int reviewId, AsyncHttpResponseHandler h) {
        // A DELETE has no body, so it goes to start directly, tagged TAG_API so that screen
        // cancels reach it.
        return start(TAG_API, new HttpDelete(url("reviews/" + reviewId, null)), h);
    }

    /**
     * Posts a new review as multipart: the photo, the dish (item_id, or item_name for a new
     * dish), the place (place_id, or the fields of a new place), the note, loved and the
     * sharing flags.
     */
    public static AsyncHttpRequest uploadReview(File photo, Place place, Item dish, String note,
            boolean twitter, boolean foursquare, boolean facebook, boolean flickr, boolean tumblr,
            boolean loved, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams();
        // The photo goes as a file part with a fixed content type and file name, which makes the
        // body multipart.
        params.put("photo", photo, "image/jpeg", "photo.jpg");
        if (dish != null) {
            // A uid above 0 points to a known dish. Otherwise the dish name creates a new one, and
            // a null dish sends neither field.
            if (dish.uid > 0) {
                params.put("item_id", Integer.toString(dish.uid));
            } else {
                params.put("item_name", dish.name);
            }
        }
        if (place != null) {
            // The same rule applies to the place. A new place sends its coordinates only when both
            // are numbers, so an unknown position is left out instead of being sent as "NaN".
            if (place.uid > 0) {
                params.put("place_id", Integer.toString(place.uid));
            } else {
                params.put("place_name", place.name);
                params.put("address", place.address);
                params.put("city", place.city);
                params.put("state", place.state);
                params.put("country", place.country);
                params.put("phone", place.phone);
                params.put("website", place.website);
                if (!Double.isNaN(place.latitude) && !Double.isNaN(place.longitude)) {
                    params.put("latitude", Double.toString(place.latitude));
                    params.put("longitude", Double.toString(place.longitude));
                }
            }
        }
        // note, loved and the five sharing flags are always put, each flag as "1" or "0".
        params.put("note", note);
        params.put("loved", flag(loved));
        params.put("twitter", flag(twitter));
        params.put("facebook", flag(facebook));
        params.put("foursquare", flag(foursquare));
        params.put("flickr", flag(flickr));
        params.put("tumblr", flag(tumblr));
        // The tag is TAG_UPLOAD, so a photo upload is not cancelled when a screen cancels its
        // requests.
        return send(TAG_UPLOAD, new HttpPost(url("reviews", null)), params, h);
    }

    // ---------------------------------------------------------------------------------------
    // People

    public static AsyncHttpRequest people(int personId, AsyncHttpResponseHandler h) {
        return get("people/" + personId, null, h);
    }

    public static AsyncHttpRequest peopleCreate(String name, String email, String password, String passwordConfirmation, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("email", email);
        params.put("password", password);
        params.put("password_confirmation", passwordConfirmation);
        // Sent as a form body under TAG_AUTH, like session.
        return send(TAG_AUTH, new HttpPost(url("people", null)), params, h);
    }

    public static AsyncHttpRequest followPerson(int personId, AsyncHttpResponseHandler h) {
        return post("people/" + personId + "/follow", null, h);
    }

    /** Toggles following a person, place or item; null for anything else. */
    public static AsyncHttpRequest follow(Followable f, AsyncHttpResponseHandler h) {
        // The choice follows the object's runtime type. Items have no helper of their own, so
        // their follow URL is built inline as items/{uid}/follow.json.
        if (f instanceof Person) {
            return followPerson(((Person) f).uid, h);
        } else if (f instanceof Place) {
            return followPlace(((Place) f).uid, h);
        } else if (f instanceof Item) {
            return post("items/" + ((Item) f).uid + "/follow", null, h);
        }
        return null;
    }

    /** type: 1 people, 2 places, 3 items. */
    public static AsyncHttpRequest following(int personId, int type, int page, AsyncHttpResponseHandler h) {
        String what;
        switch (type) {
            // The number becomes the word the API expects; any type other than 1, 2 or 3 returns
            // null and starts no request.
            case 1:
                what = "people";
                break;
            case 2:
                what = "places";
                break;
            case 3:
                what = "items";
                break;
            default:
                return null;
        }
        // For example, personId 7, type 2 and page 3 ask people/7/following.json with page=3 and
        // type=places in the query.
        RequestParams params = pageParams(page);
        params.put("type", what);
        return get("people/" + personId + "/following", params, h);
    }

    public static AsyncHttpRequest followers(int personId, int page, AsyncHttpResponseHandler h) {
        return get("people/" + personId + "/followers", pageParams(page), h);
    }

    public static AsyncHttpRequest expertises(int personId, int page, AsyncHttpResponseHandler h) {
        return get("people/" + personId + "/expertises", pageParams(page), h);
    }

    public static AsyncHttpRequest expertiseReviews(int personId, int expertiseId, int page, AsyncHttpResponseHandler h) {
        return get("people/" + personId + "/expertises/" + expertiseId + "/reviews", pageParams(page), h);
    }

    public static AsyncHttpRequest peopleWants(int personId, int page, AsyncHttpResponseHandler h) {
        return get("people/" + personId + "/wants", pageParams(page), h);
    }

    public static AsyncHttpRequest peopleTrieds(int personId, int page, AsyncHttpResponseHandler h) {
        return get("people/" + personId + "/trieds", pageParams(page), h);
    }

    public static AsyncHttpRequest peopleLoves(int personId, int page, AsyncHttpResponseHandler h) {
        return get("people/" + personId + "/loves", pageParams(page), h);
    }

    public static AsyncHttpRequest peopleReviewsForPage(int personId, int page, AsyncHttpResponseHandler h) {
        return get("people/" + personId + "/reviews", pageParams(page), h);
    }

    public static AsyncHttpRequest personStream(int personId, int page, AsyncHttpResponseHandler h) {
        return get("people/" + personId + "/stream", pageParams(page), h);
    }

    /** filter: 101 all, 107 spotted. */
    public static AsyncHttpRequest followingStream(int personId, int page, int filter, AsyncHttpResponseHandler h) {
        RequestParams params = pageParams(page);
        // filter is sent as its number; the values are listed above.
        params.put("filter", Integer.toString(filter));
        return get("people/" + personId + "/following/stream", params, h);
    }

    public static AsyncHttpRequest personNotifications(int personId, int page, AsyncHttpResponseHandler h) {
        return get("people/" + personId + "/notifications", pageParams(page), h);
    }

    /** null when query is empty. */
    public static AsyncHttpRequest peopleSearch(String query, int page, AsyncHttpResponseHandler h) {
        // An empty query starts no request and returns null; the same holds for findFriends with
        // an empty service.
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        RequestParams params = pageParams(page);
        params.put("query", query);
        return get("people/search", params, h);
    }

    /** service: "facebook" or "twitter"; null when it is empty. */
    public static AsyncHttpRequest findFriends(String service, int page, AsyncHttpResponseHandler h) {
        if (TextUtils.isEmpty(service)) {
            return null;
        }
        RequestParams params = pageParams(page);
        params.put("service", service);
        return get("people/find_friends", params, h);
    }

    /** Follows the people in the list (sent as ids[]); service is sent when not null. */
    public static AsyncHttpRequest autofollowUsers(String service, List<? extends Followable> people, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams();
        params.put("service", service);
        if (people != null) {
            // Entries that are not Person are skipped, and one ids[] value is added for each
            // person. A null or empty list posts just the service.
            for (Followable f : people) {
                if (f instanceof Person) {
                    params.add("ids[]", Integer.toString(((Person) f).uid));
                }
            }
        }
        return post("people/autofollow", params, h);
    }

    public static AsyncHttpRequest uploadProfilePhoto(File photo, int personId, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams();
        params.put("photo", photo, "image/jpeg", "profile.jpg");
        return send(TAG_UPLOAD, new HttpPost(url("people/" + personId + "/photo", null)), params, h);
    }

    public static AsyncHttpRequest getSharingServices(AsyncHttpResponseHandler h) {
        return get("sharing_services", null, h);
    }

    // ---------------------------------------------------------------------------------------
    // Session, ping, metrics

    /** Signs in; null when email or password is empty. */
    public static AsyncHttpRequest session(String email, String password, AsyncHttpResponseHandler h) {
        // Both fields are checked, so a blank field never reaches the server.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return null;
        }
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        return send(TAG_AUTH, new HttpPost(url("session", null)), params, h);
    }

    /** Signs in with a Facebook token, which callers pass already URL-encoded. */
    public static AsyncHttpRequest registerFacebookToken(String urlEncodedToken, AsyncHttpResponseHandler h) {
        // The caller's URL-encoded token is decoded to its plain form before it goes into the
        // params; a null token is put as is.
        String token = urlEncodedToken;
        if (token != null) {
            try {
                token = URLDecoder.decode(token, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always there
            }
        }
        RequestParams params = new RequestParams();
        params.put("access_token", token);
        return send(TAG_AUTH, new HttpPost(url("session/facebook", null)), params, h);
    }

    /** personId -1 when signed out. */
    public static AsyncHttpRequest ping(int personId, boolean requestMessages, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams();
        // A signed-out ping sends person_id as the literal "-1".
        params.put("person_id", Integer.toString(personId));
        params.put("messages", flag(requestMessages));
        // The ping carries its params in the query string and runs under TAG_PING, so screen
        // cancels leave it alone.
        return start(TAG_PING, new HttpGet(url("ping", params)), h);
    }

    public static AsyncHttpRequest pingMessageClick(int messageId, AsyncHttpResponseHandler h) {
        // A bodyless POST that records a click on a message, also under TAG_PING.
        return start(TAG_PING, new HttpPost(url("ping/messages/" + messageId + "/click", null)), h);
    }

    /** Posts a JSON body; null when it is empty. */
    public static AsyncHttpRequest metrics(String jsonBody, AsyncHttpResponseHandler h) {
        if (TextUtils.isEmpty(jsonBody)) {
            return null;
        }
        HttpPost post = new HttpPost(url("metrics", null));
        // The body is the caller's JSON string with an application/json content type, not a form,
        // so send and RequestParams are not used.
        post.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        return start(TAG_METRICS, post, h);
    }

    // ---------------------------------------------------------------------------------------
    // Replies

    /** meta.code; 0 when json is null or has no meta. */
    public static int getStatusCode(JSONObject json) {
        if (json != null) {
            // For example, {"meta":{"code":200}} gives 200. A meta without code, or with a code
            // that is not a number, gives 0.
            JSONObject meta = json.optJSONObject("meta");
            if (meta != null) {
                return meta.optInt("code", 0);
            }
        }
        return 0;
    }

    /** meta.code when json has meta, else the HTTP status (0 without a response). */
    public static int getStatusCode(JSONObject json, AsyncHttpResponse response) {
        // When meta is present but is not an object, this path still returns 0 and does not fall
        // back to the HTTP status.
        if (json != null && json.has("meta")) {
            return getStatusCode(json);
        }
        return response != null ? response.statusCode : 0;
    }

    /** meta.code of the parsed body while the response holds it, else the HTTP status. */
    public static int getStatusCode(AsyncHttpResponse response) {
        if (response == null) {
            return 0;
        }
        // A body parsed to anything other than a JSONObject, such as an array or null, falls back
        // to the HTTP status code.
        if (response.data instanceof JSONObject) {
            return getStatusCode((JSONObject) response.data, response);
        }
        return response.statusCode;
    }

    /** pagination.total_pages; 0 when unknown. */
    public static int getTotalPages(JSONObject json) {
        JSONObject pagination = json != null ? json.optJSONObject("pagination") : null;
        return pagination != null ? pagination.optInt("total_pages", 0) : 0;
    }

    /** pagination.next_page, or null when there is none. */
    public static String nextPageLink(JSONObject json) {
        JSONObject pagination = json != null ? json.optJSONObject("pagination") : null;
        // isNull is true both for a missing key and for a JSON null, so both give null, and so
        // does an empty string.
        if (pagination == null || pagination.isNull("next_page")) {
            return null;
        }
        String next = pagination.optString("next_page", null);
        return TextUtils.isEmpty(next) ? null : next;
    }

    /** The error messages: meta.errors, else the top-level errors; null when there are none. */
    public static JSONArray getErrors(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONObject meta = json.optJSONObject("meta");
        // meta.errors wins; the top-level errors array is used only when meta is absent or has
        // none.
        JSONArray errors = meta != null ? meta.optJSONArray("errors") : null;
        if (errors == null) {
            errors = json.optJSONArray("errors");
        }
        return errors;
    }

    // ---------------------------------------------------------------------------------------
    // Web pages

    static String pageUrl(String path) {
        // Page links use getHost and plain http, so the renbezo.api.url property that moves API
        // calls has no effect on them.
        return "http://" + AsyncHTTPRequest.getHost() + "/" + path;
    }

    public static String getPeoplePageUrl(Person p) {
        // A null person gives a null link instead of a URL.
        return p != null ? pageUrl("people/" + p.uid) : null;
    }

    public static String getPlacePageUrl(int placeId) {
        return pageUrl("places/" + placeId);
    }

    public static String getReviewPageUrl(int reviewId) {
        return pageUrl("reviews/" + reviewId);
    }

    // ---------------------------------------------------------------------------------------
    // The stored password: AES with a random IV kept in front of the cipher text, in Base64. Its
    // key is random, made on first use and kept in the app's private preferences, not in the code.

    static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * 16 bytes, the AES block size, which a CBC IV must match.
     */
    static final int IV_LENGTH = 16;
    /**
     * The preference name under which the Base64 key is stored.
     */
    static final String PASSWORD_KEY = "password_key";

    static SecretKeySpec passwordKey() {
        // The key is read from preferences on every call and never cached in memory.
        String stored = Macros.FS_DEFAULT_GET_STRING(PASSWORD_KEY);
        byte[] key;
        // On first use, 16 random bytes make an AES-128 key, saved as unwrapped Base64. Later
        // calls decode that value. If the preference is lost, a new key is made and earlier
        // outputs can no longer be decrypted with it.
        if (TextUtils.isEmpty(stored)) {
            key = new byte[16];
            new SecureRandom().nextBytes(key);
            Macros.FS_DEFAULT_SET_STRING(PASSWORD_KEY, Base64.encodeToString(key, Base64.NO_WRAP));
        } else {
            key = Base64.decode(stored, Base64.NO_WRAP);
        }
        return new SecretKeySpec(key, "AES");
    }

    public static String encryptToBase64(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // A fresh IV on each call means the same password gives a different output every time.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(UTF_8));
            // The layout is IV then ciphertext. For example, "abc" pads to one 16-byte block, so
            // the output is 32 bytes, or 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Error encrypting", e);
            return null;
        }
    }

    /** The inverse of encryptToBase64; null when stored is empty or not its output. */
    public static String decryptFromBase64(String stored) {
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            // The input must be longer than the IV alone; 16 bytes or fewer cannot hold a block of
            // ciphertext, so it gives null.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The IV is taken from the first 16 bytes, and only the bytes after them are
            // decrypted.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, UTF_8);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Error decrypting", e);
            return null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Stored value is not Base64", e);
            return null;
        }
    }
}
