/*
 * Stand-in web server (test code): the HTTP side of the stand-in for the app's web API and the
 * geocoder. It reads requests (query, form and multipart bodies, the session cookie; plain or in
 * proxy form with an absolute URI), routes the API paths of shared/inventory/api.md section 1 to
 * the store and answers in the section 3 shapes: {"meta":{"code":200},"data":{...},
 * "pagination":{...}} on success, {"meta":{"code":N,"errors":[...]},"errors":[...]} with HTTP
 * status N on errors. Also the geocoder (/maps/api/geocode/json) and photos (/photos/NAME.jpg).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Store.Comment;
import stubserver.Store.Deal;
import stubserver.Store.Event;
import stubserver.Store.Item;
import stubserver.Store.Mark;
import stubserver.Store.Message;
import stubserver.Store.Notification;
import stubserver.Store.Person;
import stubserver.Store.Place;
import stubserver.Store.PlaceEdit;
import stubserver.Store.Review;
import stubserver.Store.Sighting;
import stubserver.Store.View;

/**
 * Between overlapping patterns the segments decide, not the order: a '#' segment accepts only
 * digits, so "places/search" can never be taken by "places/#". handle locks the store around each
 * dispatch, so actions read and change store objects one request at a time.
 */
public class Router implements HttpHandler {

    /**
     * The cookie name that read looks for and that handle sets after a sign-in.
     */
    static final String SESSION_COOKIE = "session";
    /**
     * Default page size when per_page is absent; page clamps any request to 1..100.
     */
    static final int PER_PAGE = 10;

    /** An error answer: HTTP status and meta.code, with its messages. */
    static class Failure extends RuntimeException {
        /**
         * Unchecked, so route lambdas and helpers can throw it anywhere; handle catches it ahead
         * of other exceptions and answers with code as both status and meta.code, without printing
         * a stack trace.
         */
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Part {
        /**
         * An uploaded file: its file name, the part's own Content-Type (null when it has none) and
         * its raw bytes.
         */
        String filename, contentType;
        byte[] data;
    }

    /** One request: method, API path (without ".json"), parameters, files, body and viewer. */
    static class Req {
        /**
         * path is the raw URI path, ".json" included; dispatch strips the suffix. params keeps
         * every value of a repeated key in arrival order, query string first, then a form body;
         * base is the scheme and host that absolute links are built on.
         */
        String method, path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        byte[] body;
        String base;
        View view;

        /**
         * First value only: for a=1&a=2 this gives "1"; null when the key never came.
         */
        String param(String key) {
            List<String> values = params.get(key);
            return values != null && !values.isEmpty() ? values.get(0) : null;
        }

        /**
         * A missing or empty value gives def, but a present non-number fails with 422 rather than
         * falling back: page= gives def, page=abc an error. Surrounding spaces are trimmed first.
         */
        int intParam(String key, int def) {
            String v = param(key);
            try {
                return v != null && !v.isEmpty() ? Integer.parseInt(v.trim()) : def;
            } catch (NumberFormatException e) {
                throw new Failure(422, key + " is not a number");
            }
        }

        boolean flag(String key) {
            String v = param(key);
            // Only "1" or "true" in any case count; "yes", "0" or an absent key are false.
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        }

        Person viewer() {
            // Null for an anonymous request: read leaves the viewer unset unless a session cookie
            // names a known session.
            return view.viewer;
        }
    }

    static class Reply {
        /**
         * bytes, when set, are sent raw with type; otherwise json is serialised and sent as UTF-8
         * JSON. A non-null cookie becomes the session Set-Cookie.
         */
        int status = 200;
        Object json;
        byte[] bytes;
        String type;
        String cookie;

        Reply(Object json) {
            this.json = json;
        }
    }

    interface Action {
        /**
         * ids holds the numbers matched by the pattern's '#' segments, in order; unused slots stay
         * 0.
         */
        Reply run(Req q, int[] ids) throws Exception;
    }

    static class Route {
        String method;
        /**
         * The pattern split on '/', where "#" stands for one numeric segment.
         */
        String[] parts;
        Action action;
    }

    final Store store;
    final List<Route> routes = new ArrayList<>();
    /**
     * Used only when a request has no Host header, to build its base URL; it stays 0 unless set
     * from outside this class.
     */
    int port;

    Router(Store store) {
        this.store = store;
        // Lookups such as sighting(ids[0]) run as arguments, so an unknown id fails with 404
        // before the action method is entered.
        on("GET", "sightings", (q, ids) -> sightings(q));
        on("GET", "deals", (q, ids) -> deals(q));
        on("GET", "deals/#", (q, ids) -> dealTapped(ids[0]));
        // Redeeming is answered on GET as well as POST; both bump the same counter.
        on("GET", "deals/#/redeemed", (q, ids) -> dealRedeemed(ids[0]));
        on("POST", "deals/#/redeemed", (q, ids) -> dealRedeemed(ids[0]));
        on("GET", "sightings/#", (q, ids) -> ok("sighting", store.sightingJson(q.view, sighting(ids[0]))));
        for (String action : new String[] {"want", "tried", "loved", "nom"}) {
            // The enhanced for gives each lambda its own action, so four routes are made; "nom" is
            // handled as "loved".
            on("POST", "sightings/#/" + action, (q, ids) -> mark(q, ids[0], action.equals("nom") ? "loved" : action));
        }
        on("POST", "sightings/#/hide", (q, ids) -> hide(q, "sighting", sighting(ids[0]).id));
        on("GET", "sightings/#/reviews", (q, ids) -> sightingReviews(q, sighting(ids[0])));
        on("GET", "places/search", (q, ids) -> placeSearch(q));
        on("GET", "places/#", (q, ids) -> ok("place", store.placeJson(q.view, place(ids[0]), true)));
        on("GET", "places/#/affiliate_links", (q, ids) -> affiliateLinks(q, place(ids[0])));
        on("POST", "places/#/follow", (q, ids) -> follow(q, "places", place(ids[0]).id));
        on("POST", "places/#/hide", (q, ids) -> hide(q, "place", place(ids[0]).id));
        on("GET", "places/#/stream", (q, ids) -> placeStream(q, place(ids[0])));
        on("GET", "places/#/items", (q, ids) -> itemsAtPlace(q, place(ids[0])));
        on("POST", "places/#/edits", (q, ids) -> editPlace(q, place(ids[0])));
        on("GET", "places/#/edits", (q, ids) -> placeEdits(q, place(ids[0])));
        on("GET", "items/search", (q, ids) -> itemSearch(q));
        on("POST", "items/#/follow", (q, ids) -> follow(q, "items", item(ids[0]).id));
        on("POST", "items/#/hide", (q, ids) -> hide(q, "item", item(ids[0]).id));
        on("POST", "reviews", (q, ids) -> uploadReview(q));
        on("GET", "reviews/#", (q, ids) -> ok("review", store.reviewJson(q.view, review(ids[0]), true)));
        on("DELETE", "reviews/#", (q, ids) -> deleteReview(q, review(ids[0])));
        on("GET", "reviews/#/comments", (q, ids) -> comments(q, review(ids[0])));
        on("POST", "reviews/#/comments", (q, ids) -> addComment(q, review(ids[0])));
        on("POST", "reviews/#/great_shot", (q, ids) -> compliment(q, review(ids[0]), "great_shot"));
        on("POST", "reviews/#/great_find", (q, ids) -> compliment(q, review(ids[0]), "great_find"));
        on("POST", "reviews/#/flag", (q, ids) -> flag(q, review(ids[0])));
        on("POST", "people", (q, ids) -> join(q));
        on("GET", "people/search", (q, ids) -> peopleSearch(q));
        on("GET", "people/find_friends", (q, ids) -> findFriends(q));
        on("POST", "people/autofollow", (q, ids) -> autofollow(q));
        on("GET", "people/#", (q, ids) -> ok("person", store.personJson(q.view, person(ids[0]), true)));
        on("POST", "people/#/follow", (q, ids) -> follow(q, "people", person(ids[0]).id));
        on("GET", "people/#/following", (q, ids) -> following(q, person(ids[0])));
        on("GET", "people/#/followers", (q, ids) -> followers(q, person(ids[0])));
        on("GET", "people/#/expertises", (q, ids) -> expertises(q, person(ids[0])));
        on("GET", "people/#/expertises/#/reviews", (q, ids) -> expertiseReviews(q, person(ids[0]), item(ids[1])));
        on("GET", "people/#/wants", (q, ids) -> marked(q, person(ids[0]), "want"));
        on("GET", "people/#/trieds", (q, ids) -> marked(q, person(ids[0]), "tried"));
        on("GET", "people/#/loves", (q, ids) -> marked(q, person(ids[0]), "loved"));
        on("GET", "people/#/reviews", (q, ids) -> personReviews(q, person(ids[0])));
        // Passes false where followingStream passes its spots-only choice.
        on("GET", "people/#/stream", (q, ids) -> events(q, store.events(person(ids[0]).id, false)));
        on("GET", "people/#/following/stream", (q, ids) -> followingStream(q, person(ids[0])));
        on("GET", "people/#/notifications", (q, ids) -> notifications(q, person(ids[0])));
        on("POST", "people/#/photo", (q, ids) -> profilePhoto(q, person(ids[0])));
        on("GET", "sharing_services", (q, ids) -> sharingServices(q));
        on("POST", "session", (q, ids) -> login(q));
        on("POST", "session/facebook", (q, ids) -> facebook(q));
        on("GET", "ping", (q, ids) -> ping(q));
        on("POST", "ping/messages/#/click", (q, ids) -> messageClick(q, ids[0]));
        on("POST", "metrics", (q, ids) -> metrics(q));
        on("POST", "devices", (q, ids) -> device(q));
    }

    /**
     * Appends, so routes are tried in the order the constructor registers them.
     */
    void on(String method, String pattern, Action action) {
        Route r = new Route();
        r.method = method;
        r.parts = pattern.split("/");
        r.action = action;
        routes.add(r);
    }

    /* ============================== HTTP ============================== */

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // dispatch runs under the store's lock, so requests touch the store one at a time. A
        // Failure from reading or from an action keeps its code; any other exception is printed
        // and answered with 500 and its text.
        Reply reply;
        try {
            Req q = read(ex);
            synchronized (store) {
                reply = dispatch(q);
            }
        } catch (Failure f) {
            reply = error(f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Server error: " + e);
        }
        // Raw bytes win over json; Content-Type falls back to JSON in UTF-8.
        byte[] body = reply.bytes != null ? reply.bytes : Json.write(reply.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                reply.type != null ? reply.type : "application/json; charset=utf-8");
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + reply.cookie + "; Path=/");
        }
        // An empty body gives length 0, which HttpServer sends with chunked encoding and no data.
        ex.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    Req read(HttpExchange ex) throws IOException {
        Req q = new Req();
        // Upper-cased so that a request's "get" still matches the "GET" routes.
        q.method = ex.getRequestMethod().toUpperCase(Locale.US);
        // getPath() is the path in plain and in proxy form (absolute URI) alike.
        q.path = ex.getRequestURI().getPath();
        // The query is parsed before the body, so when both carry a key, param returns the query's
        // value.
        parseForm(ex.getRequestURI().getRawQuery(), q);
        // The body is read whole for every method, GET included; multipart and metrics work on
        // these bytes.
        q.body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(q.body, StandardCharsets.UTF_8), q);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(q, type);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        q.base = "http://" + (host != null ? host : "127.0.0.1:" + port);
        Person viewer = null;
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            // Every session pair in every Cookie header is tried; a later one that names a known
            // session replaces an earlier, and unknown ones are ignored, so a stale cookie leaves
            // the request anonymous instead of failing it.
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    int eq = c.indexOf('=');
                    // eq > 0 skips pairs with an empty name.
                    if (eq > 0 && c.substring(0, eq).trim().equals(SESSION_COOKIE)) {
                        Person p = store.sessionPerson(c.substring(eq + 1).trim());
                        if (p != null) {
                            viewer = p;
                        }
                    }
                }
            }
        }
        q.view = new View(q.base, viewer);
        // Location is taken only when both lat and lng came, from the query or a form body; one
        // alone is ignored, a non-number is a 422.
        String lat = q.param("lat"), lng = q.param("lng");
        if (lat != null && lng != null) {
            try {
                q.view.lat = Double.parseDouble(lat);
                q.view.lng = Double.parseDouble(lng);
            } catch (NumberFormatException e) {
                throw new Failure(422, "lat and lng must be numbers");
            }
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read gives -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String text, Req q) {
        // Pairs are split on '&'; empty pairs are skipped, a key without '=' gets "", '+' decodes
        // to a space, and repeats add values. For "a=1&b&a=x+y", a holds [1, x y] and b [""]. A
        // malformed %-escape makes URLDecoder throw IllegalArgumentException, which handle answers
        // with 500.
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
            q.params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** multipart/form-data: text parts become parameters, parts with a file name files. */
    static void parseMultipart(Req q, String type) {
        // Each part runs from the CRLF after a delimiter to the CRLF before the next one; a
        // delimiter followed by "--" closes the body. For "--X\r\nH\r\n\r\nDATA\r\n--X--" the one
        // part has header H and data DATA.
        int b = type.indexOf("boundary=");
        if (b < 0) {
            throw new Failure(400, "multipart body without boundary");
        }
        // b + 9 steps over "boundary="; a parameter after a ';' is cut off and surrounding quotes
        // are stripped.
        String boundary = type.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        // ISO-8859-1 maps each char to one byte, so the delimiter compares byte for byte with the
        // raw body whatever the parts contain.
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = q.body;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            // A part with no blank line after its headers or no following delimiter rejects the
            // whole body with 400.
            if (headersEnd < 0 || next < 0) {
                throw new Failure(400, "malformed multipart body");
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            String name = null, filename = null, contentType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }
            // Math.max keeps a part shorter than its trailing CRLF from giving a negative range;
            // such a part comes out empty.
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            // Parts without a name are dropped; a file replaces an earlier one under the same
            // name, while text values add to params in the charset the part names.
            if (name != null) {
                if (filename != null) {
                    Part p = new Part();
                    p.filename = filename;
                    p.contentType = contentType;
                    p.data = data;
                    q.files.put(name, p);
                } else {
                    q.params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(data, charset(contentType)));
                }
            }
            pos = next;
        }
    }

    static String attribute(String header, String key) {
        // The value must be quoted and preceded by ';' or a space, so looking up "name" skips the
        // "name=" inside "filename=", where an 'e' precedes it. key goes into the regex unescaped.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    /** The charset a part's Content-Type names; UTF-8 when none. */
    static java.nio.charset.Charset charset(String contentType) {
        // An unknown or malformed charset name makes Charset.forName throw an
        // IllegalArgumentException subclass, which handle answers with 500.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("charset=\"?([^\";\\s]+)")
                .matcher(contentType != null ? contentType : "");
        return m.find() ? java.nio.charset.Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    Reply dispatch(Req q) throws Exception {
        String path = q.path;
        // The geocoder and the sign-in service's /me answer any method, photos only GET; none of
        // these needs the ".json" suffix the API routes require.
        if (path.equals("/maps/api/geocode/json")) {
            return geocode(q);
        }
        if (path.equals("/me")) {
            return facebookMe(q);
        }
        if (path.startsWith("/photos/") && path.endsWith(".jpg") && q.method.equals("GET")) {
            Reply r = new Reply(null);
            // The photo name is what lies between "/photos/" and ".jpg": /photos/abc.jpg asks the
            // store for "abc".
            r.bytes = store.photo(path.substring(8, path.length() - 4));
            r.type = "image/jpeg";
            return r;
        }
        if (!path.endsWith(".json")) {
            throw new Failure(404, "No such page: " + path);
        }
        // /people/5/follow.json becomes people, 5, follow; a route needs the same method and
        // segment count, then every segment must match.
        String[] parts = path.substring(1, path.length() - 5).split("/");
        for (Route route : routes) {
            if (!route.method.equals(q.method) || route.parts.length != parts.length) {
                continue;
            }
            // Two slots suffice: no pattern has more than two '#' segments.
            int[] ids = new int[2];
            int n = 0;
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                if (route.parts[i].equals("#")) {
                    // At most nine digits, with an optional minus, so parseInt cannot overflow; a
                    // ten-digit id matches no route and ends in 404.
                    if (parts[i].matches("-?\\d{1,9}")) {
                        ids[n++] = Integer.parseInt(parts[i]);
                    } else {
                        match = false;
                    }
                } else {
                    match = route.parts[i].equals(parts[i]);
                }
            }
            if (match) {
                // The first route that matches runs; its Failures pass up to handle.
                return route.action.run(q, ids);
            }
        }
        throw new Failure(404, "No such call: " + q.method + " " + path);
    }

    /* ============================== Replies ============================== */

    static Map<String, Object> meta(int code) {
        return Json.obj("code", code);
    }

    static Reply ok(Object data) {
        return new Reply(Json.obj("meta", meta(200), "data", data));
    }

    static Reply ok(String key, Object value) {
        // data is a one-key object, e.g. ok("place", x) gives data {"place": x}.
        return ok(Json.obj(key, value));
    }

    static Reply error(int code, String message) {
        Map<String, Object> meta = meta(code);
        // The one message goes into both meta.errors and the top-level errors. List.of lists are
        // immutable, so a caller wanting more messages replaces them, as join does.
        meta.put("errors", List.of(message));
        Reply r = new Reply(Json.obj("meta", meta, "errors", List.of(message)));
        r.status = code;
        return r;
    }

    /** One page of a list: the rendered entries under key (or as data itself when key is null). */
    <T> Reply page(Req q, List<T> list, String key, java.util.function.Function<T, Object> render) {
        // per_page is clamped to 1..100 and page to at least 1; totalPages rounds up. With 23
        // entries and per_page 10, page 3 covers indexes 20 to 22 and totalPages is 3; page 4
        // gives an empty list with the same pagination, and an empty list gives totalPages 0.
        int perPage = Math.max(1, Math.min(100, q.intParam("per_page", PER_PAGE)));
        int page = Math.max(1, q.intParam("page", 1));
        int totalPages = (list.size() + perPage - 1) / perPage;
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) {
            out.add(render.apply(list.get(i)));
        }
        Map<String, Object> body = Json.obj("meta", meta(200), "data", key != null ? Json.obj(key, out) : out);
        body.put("pagination", pagination(q, list.size(), page, perPage, totalPages));
        return new Reply(body);
    }

    static Map<String, Object> pagination(Req q, int total, int page, int perPage, int totalPages) {
        // next_page is set only before the last page and is left out of the JSON otherwise, since
        // Json.write drops nulls. It repeats the path (".json" included) and every other
        // parameter, body ones too, after the new page: page 1 of 3 with query=pizza links to base
        // + path + "?page=2&query=pizza".
        String next = null;
        if (page < totalPages) {
            StringBuilder sb = new StringBuilder(q.base).append(q.path).append("?page=").append(page + 1);
            for (Map.Entry<String, List<String>> e : q.params.entrySet()) {
                if (!e.getKey().equals("page")) {
                    for (String v : e.getValue()) {
                        sb.append('&').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                                .append(URLEncoder.encode(v, StandardCharsets.UTF_8));
                    }
                }
            }
            next = sb.toString();
        }
        return Json.obj("current_page", page, "per_page", perPage, "total_pages", totalPages, "total_entries", total,
                "next_page", next);
    }

    /**
     * Casts for replies made by ok or page; data works only where data is an object, so not on a
     * page built with a null key.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> body(Reply r) {
        return (Map<String, Object>) r.json;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(Reply r) {
        return (Map<String, Object>) body(r).get("data");
    }

    /* ============================== Lookups ============================== */

    static Person me(Req q) {
        // Actions that need a signed-in person call this first; an anonymous request ends with
        // 401.
        if (q.viewer() == null) {
            throw new Failure(401, "Please sign in");
        }
        return q.viewer();
    }

    Sighting sighting(int id) {
        // Each lookup turns an unknown id into a 404 naming the kind; items are called "Dish" in
        // the message.
        return found(store.sightings.get(id), "Sighting");
    }

    Place place(int id) {
        return found(store.places.get(id), "Place");
    }

    Item item(int id) {
        return found(store.items.get(id), "Dish");
    }

    Review review(int id) {
        return found(store.reviews.get(id), "Review");
    }

    Person person(int id) {
        return found(store.people.get(id), "Person");
    }

    static <T> T found(T thing, String what) {
        if (thing == null) {
            throw new Failure(404, what + " not found");
        }
        return thing;
    }

    static String required(Req q, String key) {
        // Returns the trimmed value; a missing, empty or all-space value fails with 422.
        String v = q.param(key);
        if (v == null || v.trim().isEmpty()) {
            throw new Failure(422, key + " can't be blank");
        }
        return v.trim();
    }

    static boolean matches(String query, String... texts) {
        // Every whitespace-separated word of the query must occur, ignoring case, somewhere in the
        // texts joined by spaces; null texts count as empty. "pad thai" matches "Pad Thai House",
        // "thai pizza" needs both words. A null or blank query matches everything, and a word
        // cannot span two texts because they are joined with spaces.
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        String all = String.join(" ", java.util.Arrays.stream(texts).map(t -> t != null ? t : "")
                .toArray(String[]::new)).toLowerCase(Locale.US);
        for (String w : query.toLowerCase(Locale.US).split("\\s+")) {
            if (!w.isEmpty() && !all.contains(w)) {
                return false;
            }
        }
        return true;
    }

    /** "lat,lng" of a map corner, or null. */
    static double[] corner(String s) {
        // A value without a comma fails the p[1] lookup, a RuntimeException turned into 422; parts
        // after the second are ignored.
        if (s == null || s.isEmpty()) {
            return null;
        }
        String[] p = s.split(",");
        try {
            return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            throw new Failure(422, "bad corner: " + s);
        }
    }

    static boolean inside(double lat, double lng, double[] ne, double[] sw) {
        // Without both corners there is no box and everything is inside. There is no wrap across
        // the 180th meridian; a NaN coordinate fails every comparison, so a place without
        // coordinates falls outside any box.
        return ne == null || sw == null || (lat <= ne[0] && lat >= sw[0] && lng <= ne[1] && lng >= sw[1]);
    }

    /* ============================== Sightings and deals ============================== */

    Reply sightings(Req q) {
        // Keeps sightings that have a current review, are not hidden for the viewer, lie at
        // place_id when it is positive, fall in the ne/sw box and pass the filter; then the query
        // is matched against the item name, place name and city and every review's note.
        Person me = q.viewer();
        String filter = q.param("filter") != null ? q.param("filter") : "all";
        String query = q.param("query");
        int placeId = q.intParam("place_id", -1);
        double[] ne = corner(q.param("ne")), sw = corner(q.param("sw"));
        List<Sighting> list = new ArrayList<>();
        for (Sighting s : store.sightings.values()) {
            Place p = store.places.get(s.placeId);
            Review current = store.currentReview(s);
            if (current == null || store.hiddenFor(me, s) || (placeId > 0 && s.placeId != placeId)
                    || !inside(p.latitude, p.longitude, ne, sw) || !inFilter(filter, me, s)) {
                continue;
            }
            StringBuilder notes = new StringBuilder();
            for (Review r : store.reviewsOf(s)) {
                notes.append(' ').append(r.note);
            }
            if (matches(query, store.items.get(s.itemId).name, p.name, p.city, notes.toString())) {
                list.add(s);
            }
        }
        String sort = q.param("sort");
        // nearest needs a known viewer location; without it, as for any other sort or none, the
        // order is best.
        list.sort("nearest".equals(sort) && q.view.located() ? store.nearest(q.view)
                : "latest".equals(sort) ? store.latest() : store.best());
        Reply r = page(q, list, "sightings", s -> store.sightingJson(q.view, s));
        // One deal of the area goes with each page, nearest first.
        List<Deal> deals = dealsIn(q, ne, sw);
        // Page n gets the nth deal: with three deals, page 2 carries the second and page 4 none.
        // The page is clamped at 1 as page() does.
        int page = Math.max(1, q.intParam("page", 1));
        List<Object> pageDeals = new ArrayList<>();
        if (page <= deals.size()) {
            pageDeals.add(store.dealJson(q.view, deals.get(page - 1)));
        }
        data(r).put("deals", pageDeals);
        return r;
    }

    boolean inFilter(String filter, Person me, Sighting s) {
        // Unknown filters, "all" included, keep every sighting. The viewer-based filters never
        // match for an anonymous viewer; "me" also counts sightings the viewer only marked,
        // "spotted" only those with the viewer's own review.
        switch (filter) {
            case "wanted": {
                Mark k = me != null ? store.markOf(me.id, s.id) : null;
                return k != null && k.action.equals("want");
            }
            case "following": {
                // following: the viewer follows its place, its item or the author of any of its
                // reviews.
                if (me == null) {
                    return false;
                }
                if (store.follows(me.id, "places", s.placeId) || store.follows(me.id, "items", s.itemId)) {
                    return true;
                }
                for (Review r : store.reviewsOf(s)) {
                    if (store.follows(me.id, "people", r.personId)) {
                        return true;
                    }
                }
                return false;
            }
            case "guides":
                // guides: the sighting is in any guide, whoever the viewer is.
                for (Store.Guide g : store.guides.values()) {
                    if (g.sightingIds.contains(s.id)) {
                        return true;
                    }
                }
                return false;
            case "me":
            case "spotted": {
                if (me == null) {
                    return false;
                }
                for (Review r : store.reviewsOf(s)) {
                    if (r.personId == me.id) {
                        return true;
                    }
                }
                return filter.equals("me") && store.markOf(me.id, s.id) != null;
            }
            default:
                return true;
        }
    }

    List<Deal> dealsIn(Req q, double[] ne, double[] sw) {
        // Deals in the box, nearest the viewer first when a location came; otherwise in the
        // store's iteration order.
        List<Deal> list = new ArrayList<>();
        for (Deal d : store.deals.values()) {
            if (inside(d.latitude, d.longitude, ne, sw)) {
                list.add(d);
            }
        }
        if (q.view.located()) {
            list.sort(Comparator.comparingDouble(d -> Store.miles(q.view.lat, q.view.lng, d.latitude, d.longitude)));
        }
        return list;
    }

    Reply deals(Req q) {
        List<Deal> list = dealsIn(q, corner(q.param("ne")), corner(q.param("sw")));
        Reply r = page(q, list, "deals", d -> store.dealJson(q.view, d));
        // An empty sightings list keeps the same data shape as the sightings call.
        data(r).put("sightings", new ArrayList<>());
        return r;
    }

    /** Legacy: a deal was opened. */
    Reply dealTapped(int id) {
        // Answers in the older flat shape, without meta; each GET adds one tap.
        Deal d = found(store.deals.get(id), "Deal");
        d.taps++;
        return new Reply(Json.obj("success", 1, "taps", d.taps));
    }

    /** Legacy: a deal was redeemed. */
    Reply dealRedeemed(int id) {
        Deal d = found(store.deals.get(id), "Deal");
        d.redeems++;
        return new Reply(Json.obj("success", 1, "redeems", d.redeems));
    }

    Reply mark(Req q, int sightingId, String action) {
        // toggleMark's result goes out as marked; review_id defaults to 0 when absent.
        Person me = me(q);
        Sighting s = sighting(sightingId);
        boolean set = store.toggleMark(me, s, action, q.intParam("review_id", 0));
        Reply r = ok("sighting", store.sightingJson(q.view, s));
        data(r).put("marked", set);
        return r;
    }

    Reply hide(Req q, String kind, int id) {
        // Reply: {kind: {id, hidden}}, hidden being toggleHide's result.
        boolean hidden = store.toggleHide(me(q), kind, id);
        return ok(Json.obj(kind, Json.obj("id", id, "hidden", hidden)));
    }

    Reply sightingReviews(Req q, Sighting s) {
        // Score is the loved marks for this review plus its great_shot and great_find compliments.
        // Only a strictly higher score replaces top, and topScore starts at -1, so the first
        // review wins with score 0 and keeps later ties; no reviews leaves top null, and
        // remove(null) then changes nothing.
        List<Review> all = store.reviewsOf(s);
        // The top review: the most loved and complimented, the earliest on ties; listed apart.
        Review top = null;
        int topScore = -1;
        for (Review r : all) {
            int score = store.countMarks(s.id, r.id, "loved") + store.complimentsOf(r.id, "great_shot").size()
                    + store.complimentsOf(r.id, "great_find").size();
            if (score > topScore) {
                top = r;
                topScore = score;
            }
        }
        List<Review> others = new ArrayList<>(all);
        others.remove(top);
        // The rest are listed in the reverse of reviewsOf's order.
        java.util.Collections.reverse(others);
        Reply reply = page(q, others, "reviews", r -> store.reviewJson(q.view, r, true));
        // top_review appears only on the first page; page 0 or less counts as first.
        if (top != null && q.intParam("page", 1) <= 1) {
            data(reply).put("top_review", store.reviewJson(q.view, top, true));
        }
        return reply;
    }

    /* ============================== Places and items ============================== */

    Reply placeSearch(Req q) {
        String query = q.param("query");
        // Located viewers get the nearest places first, places without coordinates (NaN latitude)
        // last; otherwise places sort by name, ignoring case.
        List<Place> list = new ArrayList<>();
        for (Place p : store.places.values()) {
            if (matches(query, p.name, p.address, p.city)) {
                list.add(p);
            }
        }
        if (q.view.located()) {
            list.sort(Comparator.comparingDouble(p -> Double.isNaN(p.latitude) ? Double.MAX_VALUE
                    : Store.miles(q.view.lat, q.view.lng, p.latitude, p.longitude)));
        } else {
            list.sort(Comparator.comparing(p -> p.name.toLowerCase(Locale.US)));
        }
        return page(q, list, "places", p -> store.placeJson(q.view, p, false));
    }

    Reply affiliateLinks(Req q, Place p) {
        return ok("links", store.linksJson(q.view, p));
    }

    Reply follow(Req q, String kind, int id) {
        // You cannot follow yourself (422). After toggling, the followed thing is rendered; any
        // kind but people or places is taken as items.
        Person me = me(q);
        if (kind.equals("people") && id == me.id) {
            throw new Failure(422, "You can't follow yourself");
        }
        boolean following = store.toggleFollow(me, kind, id);
        Reply r;
        if (kind.equals("people")) {
            r = ok("person", store.personJson(q.view, person(id), true));
        } else if (kind.equals("places")) {
            r = ok("place", store.placeJson(q.view, place(id), false));
        } else {
            r = ok("item", store.itemJson(q.view, item(id)));
        }
        data(r).put("following", following);
        return r;
    }

    /** sort 2 = latest, otherwise (3) popular. */
    Reply placeStream(Req q, Place p) {
        // Only sightings at this place with a current review are listed; a missing sort counts as
        // 3.
        List<Sighting> list = new ArrayList<>();
        for (Sighting s : store.sightings.values()) {
            if (s.placeId == p.id && store.currentReview(s) != null) {
                list.add(s);
            }
        }
        list.sort(q.intParam("sort", 3) == 2 ? store.latest() : store.best());
        return page(q, list, "sightings", s -> store.sightingJson(q.view, s));
    }

    Reply itemsAtPlace(Req q, Place p) {
        // One entry per distinct item seen here, duplicates dropped with contains, whether or not
        // the sighting has a current review; sorted by name and not paginated.
        List<Item> list = new ArrayList<>();
        for (Sighting s : store.sightings.values()) {
            Item i = store.items.get(s.itemId);
            if (s.placeId == p.id && !list.contains(i)) {
                list.add(i);
            }
        }
        list.sort(Comparator.comparing(i -> i.name.toLowerCase(Locale.US)));
        List<Object> out = new ArrayList<>();
        for (Item i : list) {
            out.add(store.itemJson(q.view, i));
        }
        return ok("items", out);
    }

    Reply editPlace(Req q, Place p) {
        // Only PLACE_FIELDS that came are put in values, trimmed. Coordinates must parse when sent
        // and non-empty, but an empty one passes; name may be left out but not sent blank, e.g.
        // name=" " trims to "" and fails with 422.
        Person me = me(q);
        Map<String, String> values = new LinkedHashMap<>();
        for (String key : Store.PLACE_FIELDS) {
            String v = q.param(key);
            if (v != null) {
                values.put(key, v.trim());
            }
        }
        for (String key : new String[] {"latitude", "longitude"}) {
            String v = values.get(key);
            if (v != null && !v.isEmpty()) {
                try {
                    Double.parseDouble(v);
                } catch (NumberFormatException e) {
                    throw new Failure(422, key + " is not a number");
                }
            }
        }
        if ("".equals(values.get("name"))) {
            throw new Failure(422, "name can't be blank");
        }
        PlaceEdit e = store.editPlace(me, p, values);
        Reply r = ok("place", store.placeJson(q.view, p, true));
        data(r).put("edit", store.placeEditJson(q.view, e));
        return r;
    }

    Reply placeEdits(Req q, Place p) {
        // add(0, e) reverses the store's order, so the edit last in store.placeEdits comes first.
        List<PlaceEdit> list = new ArrayList<>();
        for (PlaceEdit e : store.placeEdits) {
            if (e.placeId == p.id) {
                list.add(0, e);
            }
        }
        return page(q, list, "edits", e -> store.placeEditJson(q.view, e));
    }

    Reply itemSearch(Req q) {
        // Matches on the item name only and sorts by name, ignoring case.
        String query = q.param("query");
        List<Item> list = new ArrayList<>();
        for (Item i : store.items.values()) {
            if (matches(query, i.name)) {
                list.add(i);
            }
        }
        list.sort(Comparator.comparing(i -> i.name.toLowerCase(Locale.US)));
        return page(q, list, "items", i -> store.itemJson(q.view, i));
    }

    /* ============================== Reviews ============================== */

    Reply uploadReview(Req q) {
        // Needs a signed-in person and a non-empty file part named photo. An item_id or place_id
        // picks an existing one (404 if unknown, 422 if not a number); without it the item is
        // found or added by item_name and a new place made from place_name.
        Person me = me(q);
        Part photo = q.files.get("photo");
        if (photo == null || photo.data.length == 0) {
            throw new Failure(422, "photo can't be blank");
        }
        Item item;
        if (q.param("item_id") != null) {
            item = item(q.intParam("item_id", -1));
        } else {
            item = store.findOrAddItem(required(q, "item_name"));
        }
        Place place;
        if (q.param("place_id") != null) {
            place = place(q.intParam("place_id", -1));
        } else {
            String name = required(q, "place_name");
            // A place added by its address (the add-place form) comes without coordinates.
            double lat = Double.NaN, lng = Double.NaN;
            // Sending either coordinate makes both required and numeric; they are checked before
            // addPlace, so a bad pair leaves no new place behind.
            if (q.param("latitude") != null || q.param("longitude") != null) {
                try {
                    lat = Double.parseDouble(required(q, "latitude"));
                    lng = Double.parseDouble(required(q, "longitude"));
                } catch (NumberFormatException e) {
                    throw new Failure(422, "latitude and longitude must be numbers");
                }
            }
            place = store.addPlace(name);
            place.address = q.param("address");
            place.city = q.param("city");
            place.state = q.param("state");
            place.country = q.param("country");
            place.phone = q.param("phone");
            place.website = q.param("website");
            place.latitude = lat;
            place.longitude = lng;
        }
        // A missing note is stored as ""; loved is read with flag, so only 1 or true count.
        String note = q.param("note") != null ? q.param("note").trim() : "";
        Review r = store.addReview(me, place, item, note, q.flag("loved"), photo.data);
        return ok("review", store.reviewJson(q.view, r, true));
    }

    Reply deleteReview(Req q, Review r) {
        Person me = me(q);
        // Only the author may delete (403 otherwise); the reply echoes the ids with deleted true.
        if (r.personId != me.id) {
            throw new Failure(403, "You can only delete your own reviews");
        }
        store.deleteReview(r);
        return ok("review", Json.obj("id", r.id, "sighting_id", r.sightingId, "deleted", true));
    }

    Reply comments(Req q, Review r) {
        // All comments at once, in commentsOf's order; this call is not paginated.
        List<Object> list = new ArrayList<>();
        for (Comment c : store.commentsOf(r.id)) {
            list.add(store.commentJson(c));
        }
        return ok("comments", list);
    }

    Reply addComment(Req q, Review r) {
        Person me = me(q);
        Comment c = store.addComment(me, r, required(q, "text"));
        return ok("comment", store.commentJson(c));
    }

    Reply compliment(Req q, Review r, String kind) {
        // The reply repeats the review and adds kind with toggleCompliment's result.
        boolean given = store.toggleCompliment(me(q), r, kind);
        Reply reply = ok("review", store.reviewJson(q.view, r, true));
        data(reply).put(kind, given);
        return reply;
    }

    Reply flag(Req q, Review r) {
        Person me = me(q);
        // sighting_id is -1 when absent; the reason in flag is required, comment is not.
        Store.Flag f = store.addFlag(me, r, q.intParam("sighting_id", -1), required(q, "flag"), q.param("comment"));
        return ok("flag", store.flagJson(f));
    }

    /* ============================== People ============================== */

    Reply join(Req q) {
        String name = q.param("name") != null ? q.param("name").trim() : "";
        String email = q.param("email") != null ? q.param("email").trim() : "";
        String password = q.param("password") != null ? q.param("password") : "";
        List<String> errors = new ArrayList<>();
        if (name.isEmpty()) {
            errors.add("Name can't be blank");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("Email is invalid");
        } else if (store.personByEmail(email) != null) {
            errors.add("Email has already been taken");
        }
        if (password.length() < 6) {
            errors.add("Password is too short (minimum is 6 characters)");
        } else if (!password.equals(q.param("password_confirmation"))) {
            errors.add("Password confirmation doesn't match Password");
        }
        if (!errors.isEmpty()) {
            Reply r = error(422, errors.get(0));
            @SuppressWarnings("unchecked")
            Map<String, Object> meta = (Map<String, Object>) body(r).get("meta");
            meta.put("errors", errors);
            body(r).put("errors", errors);
            return r;
        }
        // A new person is signed in at once, with the session cookie set.
        return signIn(q, store.addPerson(name, email, password));
    }

    Reply signIn(Req q, Person p) {
        // The viewer is set before rendering, so userJson sees the newly signed-in person as the
        // viewer of their own record.
        q.view.viewer = p;
        Reply r = ok("person", store.userJson(q.view, p));
        r.cookie = store.createSession(p);
        return r;
    }

    Reply login(Req q) {
        // Email is trimmed and the password compared exactly; an unknown email, a person whose
        // password is null and a wrong password all get the same 401.
        Person p = store.personByEmail(q.param("email") != null ? q.param("email").trim() : "");
        if (p == null || p.password == null || !p.password.equals(q.param("password"))) {
            throw new Failure(401, "Invalid email or password");
        }
        return signIn(q, p);
    }

    /**
     * Any non-empty token signs in: the person who used it before, else the signed-in person
     * (who thereby connects Facebook), else a new person.
     */
    Reply facebook(Req q) {
        String token = q.param("access_token");
        if (token == null || token.trim().isEmpty()) {
            throw new Failure(401, "Facebook sign-in failed");
        }
        Person p = null;
        // The last person holding this token wins if several do.
        for (Person x : store.people.values()) {
            if (token.equals(x.facebookToken)) {
                p = x;
            }
        }
        if (p == null && q.viewer() != null) {
            p = q.viewer();
            p.facebookToken = token;
        } else if (p == null) {
            // A new person starts with no name, email or password; the name is then made from the
            // id, e.g. Facebook User 12.
            p = store.addPerson(null, null, null);
            p.name = "Facebook User " + p.id;
            p.facebookToken = token;
        }
        p.services.add("facebook");
        return signIn(q, p);
    }

    /** The sign-in service's token check (its /me): the person whose token this server holds. */
    Reply facebookMe(Req q) {
        // Needs no session. An unknown or missing token gets the sign-in service's error shape
        // with HTTP 400, not this API's meta shape; the id goes out as a string.
        String token = q.param("access_token");
        for (Person p : store.people.values()) {
            if (token != null && token.equals(p.facebookToken)) {
                return new Reply(Json.obj("id", String.valueOf(p.id), "name", p.name));
            }
        }
        Reply r = new Reply(Json.obj("error", Json.obj("message", "Invalid OAuth access token", "type", "OAuthException")));
        r.status = 400;
        return r;
    }

    Reply peopleSearch(Req q) {
        // Unlike places and items, a query is required here; results stay in the store's order.
        String query = required(q, "query");
        List<Person> list = new ArrayList<>();
        for (Person p : store.people.values()) {
            if (matches(query, p.name)) {
                list.add(p);
            }
        }
        return page(q, list, "people", p -> store.personJson(q.view, p, false));
    }

    /** Others who linked the same service and whom the viewer does not follow yet. */
    Reply findFriends(Req q) {
        Person me = me(q);
        String service = required(q, "service");
        // A viewer who lacks the service is answered with status 500, not 422.
        if (!me.services.contains(service)) {
            throw new Failure(500, "Your " + service + " account is not connected");
        }
        List<Person> list = new ArrayList<>();
        for (Person p : store.people.values()) {
            if (p != me && p.services.contains(service) && !store.follows(me.id, "people", p.id)) {
                list.add(p);
            }
        }
        return page(q, list, "people", p -> store.personJson(q.view, p, false));
    }

    Reply autofollow(Req q) {
        Person me = me(q);
        String service = q.param("service");
        List<Object> followed = new ArrayList<>();
        List<String> ids = q.params.getOrDefault("ids[]", new ArrayList<>());
        // Each ids[] value must name a known person, or the call stops with 404; a non-numeric one
        // throws NumberFormatException, answered with 500. The viewer's own id is skipped. Only
        // facebook or twitter in service sets an autofollow flag.
        for (String id : ids) {
            Person p = person(Integer.parseInt(id.trim()));
            if (p != me) {
                store.follow(me, "people", p.id);
                followed.add(store.personJson(q.view, p, false));
            }
        }
        if ("facebook".equals(service)) {
            me.autofollowFacebook = true;
        } else if ("twitter".equals(service)) {
            me.autofollowTwitter = true;
        }
        return ok("people", followed);
    }

    Reply following(Req q, Person p) {
        // type defaults to people; anything but people, places or items is 422. The followed ids
        // are rendered with data as a bare list.
        String type = q.param("type") != null ? q.param("type") : "people";
        List<Integer> ids = store.followed(p.id, type);
        switch (type) {
            case "people":
                return page(q, ids, null, id -> store.personJson(q.view, store.people.get(id), false));
            case "places":
                return page(q, ids, null, id -> store.placeJson(q.view, store.places.get(id), false));
            case "items":
                return page(q, ids, null, id -> store.itemJson(q.view, store.items.get(id)));
            default:
                throw new Failure(422, "type must be people, places or items");
        }
    }

    Reply followers(Req q, Person p) {
        // data is a bare list of the follower records.
        return page(q, store.followers(p.id), null, id -> store.personJson(q.view, store.people.get(id), false));
    }

    Reply expertises(Req q, Person p) {
        return page(q, store.expertise(p.id), "item_experts", e -> store.expertiseJson(p, e));
    }

    Reply expertiseReviews(Req q, Person p, Item item) {
        // The person's reviews whose sighting is of this item, in reviewsBy's order.
        List<Review> list = new ArrayList<>();
        for (Review r : store.reviewsBy(p.id)) {
            if (store.sightings.get(r.sightingId).itemId == item.id) {
                list.add(r);
            }
        }
        return page(q, list, "reviews", r -> store.reviewJson(q.view, r, true));
    }

    Reply marked(Req q, Person p, String action) {
        // All of the person's marks with this action, newest createdAt first.
        List<Mark> list = new ArrayList<>();
        for (Mark k : store.marks) {
            if (k.personId == p.id && k.action.equals(action)) {
                list.add(k);
            }
        }
        list.sort(Comparator.comparingLong((Mark k) -> -k.createdAt));
        return page(q, list, "sightings", k -> store.markedSightingJson(q.view, k));
    }

    Reply personReviews(Req q, Person p) {
        return page(q, store.reviewsBy(p.id), "reviews", r -> store.reviewJson(q.view, r, true));
    }

    Reply events(Req q, List<Event> list) {
        return page(q, list, "events", e -> store.eventJson(q.view, e));
    }

    /** The stream of the people a person follows; filter 107 keeps only their spots. */
    Reply followingStream(Req q, Person p) {
        // filter defaults to 101. Events of every followed person are merged, then sorted newest
        // date first and, on equal dates, higher verbId first.
        boolean spotsOnly = q.intParam("filter", 101) == 107;
        List<Event> list = new ArrayList<>();
        for (int id : store.followed(p.id, "people")) {
            list.addAll(store.events(id, spotsOnly));
        }
        list.sort(Comparator.comparingLong((Event e) -> -e.date).thenComparingInt(e -> -e.verbId));
        return events(q, list);
    }

    /** A person's own notifications; reading them clears the unread count. */
    Reply notifications(Req q, Person p) {
        // Only the viewer's own notifications may be read (403 otherwise). The page is rendered
        // before the read flags are set, so it still shows them as they were; then every
        // notification of the person is marked read, not just those on this page.
        Person me = me(q);
        if (me != p) {
            throw new Failure(403, "These are someone else's notifications");
        }
        Reply r = page(q, store.notificationsOf(p.id), "notifications", n -> store.notificationJson(q.view, n));
        for (Notification n : store.notifications) {
            if (n.personId == p.id) {
                n.read = true;
            }
        }
        return r;
    }

    Reply profilePhoto(Req q, Person p) {
        // Only for one's own photo (403 otherwise), from a non-empty file part named photo.
        Person me = me(q);
        if (me != p) {
            throw new Failure(403, "You can only change your own photo");
        }
        Part photo = q.files.get("photo");
        if (photo == null || photo.data.length == 0) {
            throw new Failure(422, "photo can't be blank");
        }
        store.setAvatar(p, photo.data);
        return ok("person", store.userJson(q.view, p));
    }

    Reply sharingServices(Req q) {
        // Flat shape without data: success 1 and one boolean per listed service.
        Person me = me(q);
        Map<String, Object> body = Json.obj("meta", meta(200), "success", 1);
        for (String service : new String[] {"facebook", "twitter", "foursquare", "flickr", "tumblr"}) {
            body.put(service, me.services.contains(service));
        }
        return new Reply(body);
    }

    /* ============================== Ping, metrics, devices ============================== */

    /** The unread count and account state; with messages=1, one message not yet delivered. */
    Reply ping(Req q) {
        // A positive person_id must match the session's person, else 401 with success 0; without
        // one the count is 0. Each message for everyone (personId 0) or for this person goes out
        // once per person_id, at most one per ping, and is recorded as delivered before the reply;
        // pings without person_id share -1.
        int personId = q.intParam("person_id", -1);
        Map<String, Object> body = Json.obj("success", 1);
        if (personId > 0) {
            Person me = q.viewer();
            if (me == null || me.id != personId) {
                Reply r = error(401, "Please sign in");
                body(r).put("success", 0);
                return r;
            }
            body.put("recent_notifications_count", store.unreadCount(me.id));
            body.put("autofollow_facebook", me.autofollowFacebook);
            body.put("autofollow_twitter", me.autofollowTwitter);
            body.put("avatar", Store.photoUrl(q.view, Store.avatarName(me), "50"));
        } else {
            body.put("recent_notifications_count", 0);
        }
        if (q.flag("messages")) {
            for (Message m : store.messages) {
                if ((m.personId == 0 || m.personId == personId) && !m.deliveredTo.contains(personId)) {
                    m.deliveredTo.add(personId);
                    body.put("message", m.fields);
                    break;
                }
            }
        }
        return new Reply(body);
    }

    Reply messageClick(Req q, int id) {
        // The last message with the id counts; an anonymous click is recorded under -1, and clicks
        // is the size of clickedBy.
        Message found = null;
        for (Message m : store.messages) {
            if (m.id == id) {
                found = m;
            }
        }
        found = found(found, "Message");
        found.clickedBy.add(q.viewer() != null ? q.viewer().id : -1);
        return ok("message", Json.obj("id", id, "clicks", found.clickedBy.size()));
    }

    /** A batch {"session":{...},"actions":[...]} is kept and its actions counted. */
    Reply metrics(Req q) {
        // The body is parsed as JSON whatever its Content-Type; it must be an object with an
        // actions array, else 422. The reply gives this batch's action count and the running
        // totals.
        Object batch;
        try {
            batch = Json.parse(new String(q.body, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new Failure(422, "The metrics body is not JSON");
        }
        Object actions = batch instanceof Map ? ((Map<?, ?>) batch).get("actions") : null;
        if (!(actions instanceof List)) {
            throw new Failure(422, "The metrics body has no actions");
        }
        store.metricsBatches.add(batch);
        store.metricsActions += ((List<?>) actions).size();
        return ok(Json.obj("received", ((List<?>) actions).size(), "batches", store.metricsBatches.size(),
                "actions", store.metricsActions));
    }

    /** Legacy: registers the device's push token; an empty token unregisters the device. */
    Reply device(Req q) {
        // Flat shape: anonymous calls get 401 with success 0. Devices are keyed by person id and
        // fsuuid, e.g. 7:abc, so a person may hold several; the first value of every parameter is
        // stored.
        Person me = q.viewer();
        if (me == null) {
            Reply r = error(401, "Please sign in");
            body(r).put("success", 0);
            return r;
        }
        String key = me.id + ":" + (q.param("fsuuid") != null ? q.param("fsuuid") : "");
        String token = q.param("device_token");
        if (token == null || token.isEmpty()) {
            store.devices.remove(key);
        } else {
            Map<String, String> fields = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : q.params.entrySet()) {
                fields.put(e.getKey(), e.getValue().get(0));
            }
            store.devices.put(key, fields);
        }
        return new Reply(Json.obj("success", 1, "devices", store.devices.size()));
    }

    /* ============================== Geocoder ============================== */

    /** address= or latlng=, answered from the place-names list (latlng= also from the places' addresses) as the geocoding service does. */
    Reply geocode(Req q) {
        // A non-blank address wins over latlng; a latlng that corner rejects, or an empty one,
        // gives INVALID_REQUEST in the geocoding service's shape instead of a 422.
        List<Map<String, Object>> found;
        String address = q.param("address"), latlng = q.param("latlng");
        if (address != null && !address.trim().isEmpty()) {
            found = store.geocode(address);
        } else if (latlng != null) {
            double[] point;
            try {
                point = corner(latlng);
            } catch (Failure f) {
                point = null;
            }
            if (point == null) {
                return new Reply(Json.obj("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
            }
            found = store.reverseGeocode(point[0], point[1]);
        } else {
            return new Reply(Json.obj("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
        }
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> g : found) {
            results.add(Store.geocodeResult(g));
        }
        return new Reply(Json.obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }
}
