/*
 * Stand-in web server (test code): the in-memory store of the stand-in for the app's web API and
 * the geocoder. It is loaded from data.json (people, places, dishes, sightings, reviews, marks,
 * comments, compliments, follows, guides, deals, ping messages, geocoder place names), keeps what
 * the requests change (sessions, marks, follows, hides, comments, uploads, edits, notifications,
 * devices, flags, metrics) and renders every entity in the JSON shapes the app's models read.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Store {

    /* ============================== Records ============================== */

    public static class Person {
        public int id;
        public String name, email, password, location, bio, website, twitterName, facebookToken;
        public long createdAt;
        public Set<String> services = new LinkedHashSet<>();
        public boolean autofollowFacebook, autofollowTwitter;
        public int avatarVersion = 1;
    }

    public static class Place {
        public int id;
        public String name, address, city, state, postalCode, country, phone, website, twitter;
        public double latitude, longitude;
        public boolean closed;
        public List<Object> links = new ArrayList<>();
    }

    public static class Item {
        public int id;
        public String name;
    }

    public static class Sighting {
        public int id, placeId, itemId, creatorId;
        public long createdAt;
    }

    public static class Review {
        public int id, sightingId, personId;
        public String note, photo;
        public boolean loved;
        public long createdAt;
    }

    /** A person's want, tried or loved mark on a sighting (one at a time), for one of its reviews. */
    public static class Mark {
        public int id, personId, sightingId, reviewId;
        public String action;
        public long createdAt;
    }

    public static class Comment {
        public int id, reviewId, personId;
        public String text;
        public long createdAt;
    }

    /** A great shot or great find given to a review. */
    public static class Compliment {
        public int id, reviewId, personId;
        public String kind;
        public long createdAt;
    }

    public static class Follow {
        public int personId, targetId;
        public String kind;
        public long createdAt;
    }

    public static class Guide {
        public int id, personId;
        public String title, tagline, city;
        public List<Integer> sightingIds = new ArrayList<>();
        public long createdAt;
    }

    public static class Deal {
        public int id;
        public String title, subtitle, url, image;
        public double latitude, longitude;
        public int taps, redeems;
    }

    public static class Notification {
        public int id, personId, actorId, reviewId;
        public String type, text;
        /** A web page the notification links to, or null. */
        public String url;
        public long createdAt;
        public boolean read;
    }

    public static class PlaceEdit {
        public int id, placeId, editorId;
        public long appliedAt;
        public Map<String, Object> summary;
    }

    public static class Flag {
        public int id, reviewId, sightingId, personId;
        public String flag, comment;
        public long createdAt;
    }

    public static class Message {
        public int id, personId;
        public Map<String, Object> fields;
        public Set<Integer> deliveredTo = new HashSet<>();
        public Set<Integer> clickedBy = new HashSet<>();
    }

    /** An entry of a person's stream: one of their reviews, marks or compliments. */
    public static class Event {
        public int verbId, subjectId;
        public String verb;
        public long date;
        public Review object;
        public boolean original;
    }

    /** Who asks and from where: the base URL for photo links, the signed-in person, the location. */
    public static class View {
        public String base;
        public Person viewer;
        public double lat = Double.NaN, lng = Double.NaN;

        public View(String base, Person viewer) {
            this.base = base;
            this.viewer = viewer;
        }

        boolean located() {
            return !Double.isNaN(lat) && !Double.isNaN(lng);
        }
    }

    /* ============================== State ============================== */

    public final Map<Integer, Person> people = new LinkedHashMap<>();
    public final Map<Integer, Place> places = new LinkedHashMap<>();
    public final Map<Integer, Item> items = new LinkedHashMap<>();
    public final Map<Integer, Sighting> sightings = new LinkedHashMap<>();
    public final Map<Integer, Review> reviews = new LinkedHashMap<>();
    public final List<Mark> marks = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Compliment> compliments = new ArrayList<>();
    public final List<Follow> follows = new ArrayList<>();
    public final Set<String> hidden = new HashSet<>();
    public final Map<Integer, Guide> guides = new LinkedHashMap<>();
    public final Map<Integer, Deal> deals = new LinkedHashMap<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<PlaceEdit> placeEdits = new ArrayList<>();
    public final List<Flag> flags = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Map<String, Object>> geocoder = new ArrayList<>();
    public final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    public final List<Object> metricsBatches = new ArrayList<>();
    public int metricsActions;
    public final Map<String, byte[]> photos = new HashMap<>();
    public final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Integer> lastIds = new HashMap<>();

    /* ============================== Loading ============================== */

    @SuppressWarnings("unchecked")
    public static Store load(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        Map<String, Object> d = (Map<String, Object>) Json.parse(out.toString("UTF-8"));
        Store s = new Store();
        for (Map<String, Object> m : maps(d.get("people"))) {
            Person p = new Person();
            p.id = s.seen("person", num(m.get("id")));
            p.name = str(m.get("name"));
            p.email = str(m.get("email"));
            p.password = str(m.get("password"));
            p.location = str(m.get("location"));
            p.bio = str(m.get("bio"));
            p.website = str(m.get("website"));
            p.twitterName = str(m.get("twitter_screen_name"));
            p.facebookToken = str(m.get("facebook_token"));
            p.createdAt = date(m.get("created_at"));
            for (Object o : (List<Object>) m.get("services")) {
                p.services.add((String) o);
            }
            s.people.put(p.id, p);
        }
        for (Map<String, Object> m : maps(d.get("places"))) {
            Place p = new Place();
            p.id = s.seen("place", num(m.get("id")));
            p.name = str(m.get("name"));
            p.address = str(m.get("address"));
            p.city = str(m.get("city"));
            p.state = str(m.get("state"));
            p.postalCode = str(m.get("postal_code"));
            p.country = str(m.get("country"));
            p.phone = str(m.get("phone"));
            p.website = str(m.get("website"));
            p.twitter = str(m.get("twitter"));
            p.latitude = dbl(m.get("latitude"));
            p.longitude = dbl(m.get("longitude"));
            if (m.get("links") != null) {
                p.links.addAll((List<Object>) m.get("links"));
            }
            s.places.put(p.id, p);
        }
        for (Map<String, Object> m : maps(d.get("items"))) {
            Item i = new Item();
            i.id = s.seen("item", num(m.get("id")));
            i.name = str(m.get("name"));
            s.items.put(i.id, i);
        }
        for (Map<String, Object> m : maps(d.get("sightings"))) {
            Sighting x = new Sighting();
            x.id = s.seen("sighting", num(m.get("id")));
            x.placeId = num(m.get("place_id"));
            x.itemId = num(m.get("item_id"));
            x.creatorId = num(m.get("creator_id"));
            x.createdAt = date(m.get("created_at"));
            s.sightings.put(x.id, x);
        }
        for (Map<String, Object> m : maps(d.get("reviews"))) {
            Review r = new Review();
            r.id = s.seen("review", num(m.get("id")));
            r.sightingId = num(m.get("sighting_id"));
            r.personId = num(m.get("person_id"));
            r.note = str(m.get("note"));
            r.loved = Boolean.TRUE.equals(m.get("loved"));
            r.createdAt = date(m.get("created_at"));
            r.photo = "r" + r.id;
            s.reviews.put(r.id, r);
        }
        for (Map<String, Object> m : maps(d.get("marks"))) {
            Mark k = new Mark();
            k.id = s.nextId("mark");
            k.personId = num(m.get("person_id"));
            k.sightingId = num(m.get("sighting_id"));
            k.action = str(m.get("action"));
            k.reviewId = m.get("review_id") != null ? num(m.get("review_id")) : 0;
            k.createdAt = date(m.get("created_at"));
            s.marks.add(k);
        }
        // A mark given without a review answers the sighting's current review.
        for (Mark k : s.marks) {
            Review current = k.reviewId == 0 ? s.currentReview(s.sightings.get(k.sightingId)) : null;
            if (current != null) {
                k.reviewId = current.id;
            }
        }
        // A review marks its sighting for its author (loved or tried), as an upload does.
        for (Review r : s.reviews.values()) {
            if (s.markOf(r.personId, r.sightingId) == null) {
                s.addMark(r.personId, r.sightingId, r.loved ? "loved" : "tried", r.id, r.createdAt);
            }
        }
        for (Map<String, Object> m : maps(d.get("comments"))) {
            Comment c = new Comment();
            c.id = s.seen("comment", num(m.get("id")));
            c.reviewId = num(m.get("review_id"));
            c.personId = num(m.get("person_id"));
            c.text = str(m.get("text"));
            c.createdAt = date(m.get("created_at"));
            s.comments.add(c);
            s.notifyReviewAuthor(c.personId, s.reviews.get(c.reviewId), "comment", c.createdAt).read = true;
        }
        for (Map<String, Object> m : maps(d.get("compliments"))) {
            Compliment c = new Compliment();
            c.id = s.nextId("compliment");
            c.reviewId = num(m.get("review_id"));
            c.personId = num(m.get("person_id"));
            c.kind = str(m.get("kind"));
            c.createdAt = date(m.get("created_at"));
            s.compliments.add(c);
            s.notifyReviewAuthor(c.personId, s.reviews.get(c.reviewId), c.kind, c.createdAt).read = true;
        }
        Map<String, Object> f = (Map<String, Object>) d.get("follows");
        long seedTime = date("2012-06-10T00:00:00Z");
        for (String kind : new String[] {"people", "places", "items"}) {
            for (Object o : (List<Object>) f.get(kind)) {
                List<Object> pair = (List<Object>) o;
                Follow w = s.addFollow(num(pair.get(0)), kind, num(pair.get(1)), seedTime);
                if ("people".equals(kind)) {
                    s.notify(w.targetId, w.personId, "follow", 0, seedTime).read = true;
                }
            }
        }
        for (Map<String, Object> m : maps(d.get("guides"))) {
            Guide g = new Guide();
            g.id = s.seen("guide", num(m.get("id")));
            g.personId = num(m.get("person_id"));
            g.title = str(m.get("title"));
            g.tagline = str(m.get("tagline"));
            g.city = str(m.get("city"));
            for (Object o : (List<Object>) m.get("sighting_ids")) {
                g.sightingIds.add(num(o));
            }
            g.createdAt = date(m.get("created_at"));
            s.guides.put(g.id, g);
        }
        for (Map<String, Object> m : maps(d.get("deals"))) {
            Deal x = new Deal();
            x.id = s.seen("deal", num(m.get("id")));
            x.title = str(m.get("title"));
            x.subtitle = str(m.get("subtitle"));
            x.url = str(m.get("url"));
            x.image = str(m.get("image"));
            x.latitude = dbl(m.get("latitude"));
            x.longitude = dbl(m.get("longitude"));
            s.deals.put(x.id, x);
        }
        for (Map<String, Object> m : maps(d.get("messages"))) {
            Message x = new Message();
            x.id = num(m.get("id"));
            x.personId = m.get("person_id") != null ? num(m.get("person_id")) : 0;
            x.fields = new LinkedHashMap<>(m);
            x.fields.remove("person_id");
            s.messages.add(x);
        }
        s.geocoder.addAll(maps(d.get("geocoder")));
        return s;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object list) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (list != null) {
            for (Object o : (List<Object>) list) {
                out.add((Map<String, Object>) o);
            }
        }
        return out;
    }

    static int num(Object o) {
        return ((Number) o).intValue();
    }

    static double dbl(Object o) {
        return o != null ? ((Number) o).doubleValue() : Double.NaN;
    }

    static String str(Object o) {
        return o != null ? o.toString() : null;
    }

    /* ============================== Ids, dates, distances ============================== */

    int seen(String kind, int id) {
        lastIds.merge(kind, id, Math::max);
        return id;
    }

    public int nextId(String kind) {
        int id = lastIds.getOrDefault(kind, 0) + 1;
        lastIds.put(kind, id);
        return id;
    }

    /** The wall-clock time (read through java.time, which test frameworks leave alone). */
    static long now() {
        return java.time.Instant.now().toEpochMilli();
    }

    static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static long date(Object s) {
        if (s == null) {
            return 0;
        }
        try {
            return dateFormat().parse(s.toString()).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + s, e);
        }
    }

    public static String date(long millis) {
        return millis > 0 ? dateFormat().format(new java.util.Date(millis)) : null;
    }

    /** Great-circle distance in miles, the unit the app shows. */
    public static double miles(double lat1, double lng1, double lat2, double lng2) {
        double r = 3958.8;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double distance(View v, double lat, double lng) {
        return v.located() ? miles(v.lat, v.lng, lat, lng) : Double.NaN;
    }

    /* ============================== Lookups ============================== */

    public Person personByEmail(String email) {
        for (Person p : people.values()) {
            if (p.email != null && p.email.equalsIgnoreCase(email)) {
                return p;
            }
        }
        return null;
    }

    public List<Review> reviewsOf(Sighting s) {
        List<Review> list = new ArrayList<>();
        for (Review r : reviews.values()) {
            if (r.sightingId == s.id) {
                list.add(r);
            }
        }
        list.sort(Comparator.comparingLong((Review r) -> r.createdAt).thenComparingInt(r -> r.id));
        return list;
    }

    /** The latest review of a sighting, the one it shows. */
    public Review currentReview(Sighting s) {
        List<Review> list = reviewsOf(s);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    long lastReviewAt(Sighting s) {
        Review r = currentReview(s);
        return r != null ? r.createdAt : s.createdAt;
    }

    public Mark markOf(int personId, int sightingId) {
        for (Mark k : marks) {
            if (k.personId == personId && k.sightingId == sightingId) {
                return k;
            }
        }
        return null;
    }

    int countMarks(int sightingId, int reviewId, String action) {
        int n = 0;
        for (Mark k : marks) {
            if (k.action.equals(action) && (sightingId == 0 || k.sightingId == sightingId)
                    && (reviewId == 0 || k.reviewId == reviewId)) {
                n++;
            }
        }
        return n;
    }

    int countPersonMarks(int personId, String action) {
        int n = 0;
        for (Mark k : marks) {
            if (k.personId == personId && k.action.equals(action)) {
                n++;
            }
        }
        return n;
    }

    public List<Review> reviewsBy(int personId) {
        List<Review> list = new ArrayList<>();
        for (Review r : reviews.values()) {
            if (r.personId == personId) {
                list.add(r);
            }
        }
        list.sort(Comparator.comparingLong((Review r) -> -r.createdAt).thenComparingInt(r -> -r.id));
        return list;
    }

    public List<Comment> commentsOf(int reviewId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.reviewId == reviewId) {
                list.add(c);
            }
        }
        return list;
    }

    List<Compliment> complimentsOf(int reviewId, String kind) {
        List<Compliment> list = new ArrayList<>();
        for (Compliment c : compliments) {
            if (c.reviewId == reviewId && c.kind.equals(kind)) {
                list.add(c);
            }
        }
        return list;
    }

    Compliment complimentBy(int personId, int reviewId, String kind) {
        for (Compliment c : compliments) {
            if (c.personId == personId && c.reviewId == reviewId && c.kind.equals(kind)) {
                return c;
            }
        }
        return null;
    }

    public boolean follows(int personId, String kind, int targetId) {
        return findFollow(personId, kind, targetId) != null;
    }

    Follow findFollow(int personId, String kind, int targetId) {
        for (Follow w : follows) {
            if (w.personId == personId && w.kind.equals(kind) && w.targetId == targetId) {
                return w;
            }
        }
        return null;
    }

    /** The ids a person follows of one kind, most recent first. */
    public List<Integer> followed(int personId, String kind) {
        List<Integer> ids = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            Follow w = follows.get(i);
            if (w.personId == personId && w.kind.equals(kind)) {
                ids.add(w.targetId);
            }
        }
        return ids;
    }

    public List<Integer> followers(int personId) {
        List<Integer> ids = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            Follow w = follows.get(i);
            if (w.kind.equals("people") && w.targetId == personId) {
                ids.add(w.personId);
            }
        }
        return ids;
    }

    public boolean isHidden(Person viewer, String kind, int id) {
        return viewer != null && hidden.contains(viewer.id + ":" + kind + ":" + id);
    }

    boolean hiddenFor(Person viewer, Sighting s) {
        return isHidden(viewer, "sighting", s.id) || isHidden(viewer, "place", s.placeId)
                || isHidden(viewer, "item", s.itemId);
    }

    /** Sightings by popularity: loves count double, then wants and reviews; the latest first on ties. */
    Comparator<Sighting> best() {
        return Comparator.comparingInt((Sighting s) -> -(2 * countMarks(s.id, 0, "loved")
                + countMarks(s.id, 0, "want") + reviewsOf(s).size())).thenComparing(latest());
    }

    Comparator<Sighting> latest() {
        return Comparator.comparingLong((Sighting s) -> -lastReviewAt(s)).thenComparingInt(s -> -s.id);
    }

    Comparator<Sighting> nearest(View v) {
        return Comparator.comparingDouble((Sighting s) -> {
            Place p = places.get(s.placeId);
            return miles(v.lat, v.lng, p.latitude, p.longitude);
        }).thenComparing(latest());
    }

    /** People with expertise in a dish: two or more of their reviews are of it. */
    List<Person> experts(int itemId) {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (Review r : reviews.values()) {
            Sighting s = sightings.get(r.sightingId);
            if (s != null && s.itemId == itemId) {
                counts.merge(r.personId, 1, Integer::sum);
            }
        }
        List<Person> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            if (e.getValue() >= 2) {
                list.add(people.get(e.getKey()));
            }
        }
        return list;
    }

    /** A person's dishes with how many times they spotted each, most spotted first. */
    public List<int[]> expertise(int personId) {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (Review r : reviewsBy(personId)) {
            Sighting s = sightings.get(r.sightingId);
            if (s != null) {
                counts.merge(s.itemId, 1, Integer::sum);
            }
        }
        List<int[]> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            list.add(new int[] {e.getKey(), e.getValue()});
        }
        list.sort((a, b) -> b[1] - a[1]);
        return list;
    }

    /* ============================== Changes ============================== */

    public String createSession(Person p) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, p.id);
        return token;
    }

    public Person sessionPerson(String token) {
        Integer id = token != null ? sessions.get(token) : null;
        return id != null ? people.get(id) : null;
    }

    public Person addPerson(String name, String email, String password) {
        Person p = new Person();
        p.id = nextId("person");
        p.name = name;
        p.email = email;
        p.password = password;
        p.createdAt = now();
        people.put(p.id, p);
        return p;
    }

    Mark addMark(int personId, int sightingId, String action, int reviewId, long when) {
        Mark k = new Mark();
        k.id = nextId("mark");
        k.personId = personId;
        k.sightingId = sightingId;
        k.action = action;
        k.reviewId = reviewId;
        k.createdAt = when;
        marks.add(k);
        return k;
    }

    /**
     * Toggles a want, tried or loved mark: the same action again removes it, another one replaces
     * it. reviewId (0 for the current review) says which review the mark answers. True when set.
     */
    public boolean toggleMark(Person p, Sighting s, String action, int reviewId) {
        Mark old = markOf(p.id, s.id);
        if (old != null) {
            marks.remove(old);
            if (old.action.equals(action)) {
                return false;
            }
        }
        Review r = reviewId > 0 ? reviews.get(reviewId) : null;
        if (r == null || r.sightingId != s.id) {
            r = currentReview(s);
        }
        long now = now();
        addMark(p.id, s.id, action, r != null ? r.id : 0, now);
        if ("loved".equals(action)) {
            notifyReviewAuthor(p.id, r, "loved", now);
        }
        return true;
    }

    /** Toggles hiding a sighting, place or item from a person's stream; true when hidden. */
    public boolean toggleHide(Person p, String kind, int id) {
        String key = p.id + ":" + kind + ":" + id;
        if (hidden.remove(key)) {
            return false;
        }
        hidden.add(key);
        return true;
    }

    Follow addFollow(int personId, String kind, int targetId, long when) {
        Follow w = new Follow();
        w.personId = personId;
        w.kind = kind;
        w.targetId = targetId;
        w.createdAt = when;
        follows.add(w);
        return w;
    }

    /** Toggles following a person, place or item; true when now following. */
    public boolean toggleFollow(Person p, String kind, int targetId) {
        Follow w = findFollow(p.id, kind, targetId);
        if (w != null) {
            follows.remove(w);
            return false;
        }
        follow(p, kind, targetId);
        return true;
    }

    /** Follows (once) and tells a followed person. */
    public void follow(Person p, String kind, int targetId) {
        if (findFollow(p.id, kind, targetId) == null) {
            long now = now();
            addFollow(p.id, kind, targetId, now);
            if ("people".equals(kind)) {
                notify(targetId, p.id, "follow", 0, now);
            }
        }
    }

    public Comment addComment(Person p, Review r, String text) {
        Comment c = new Comment();
        c.id = nextId("comment");
        c.reviewId = r.id;
        c.personId = p.id;
        c.text = text;
        c.createdAt = now();
        comments.add(c);
        notifyReviewAuthor(p.id, r, "comment", c.createdAt);
        return c;
    }

    /** Toggles a great shot or great find; true when given. */
    public boolean toggleCompliment(Person p, Review r, String kind) {
        Compliment old = complimentBy(p.id, r.id, kind);
        if (old != null) {
            compliments.remove(old);
            return false;
        }
        Compliment c = new Compliment();
        c.id = nextId("compliment");
        c.reviewId = r.id;
        c.personId = p.id;
        c.kind = kind;
        c.createdAt = now();
        compliments.add(c);
        notifyReviewAuthor(p.id, r, kind, c.createdAt);
        return true;
    }

    public Flag addFlag(Person p, Review r, int sightingId, String flag, String comment) {
        Flag x = new Flag();
        x.id = nextId("flag");
        x.reviewId = r.id;
        x.sightingId = sightingId > 0 ? sightingId : r.sightingId;
        x.personId = p.id;
        x.flag = flag;
        x.comment = comment;
        x.createdAt = now();
        flags.add(x);
        return x;
    }

    /** Removes a review and what hangs on it; a sighting left without reviews goes too. */
    public void deleteReview(Review r) {
        reviews.remove(r.id);
        comments.removeIf(c -> c.reviewId == r.id);
        compliments.removeIf(c -> c.reviewId == r.id);
        notifications.removeIf(n -> n.reviewId == r.id);
        Sighting s = sightings.get(r.sightingId);
        if (s != null && reviewsOf(s).isEmpty()) {
            sightings.remove(s.id);
            marks.removeIf(k -> k.sightingId == s.id);
            for (Guide g : guides.values()) {
                g.sightingIds.remove(Integer.valueOf(s.id));
            }
        } else {
            Review current = s != null ? currentReview(s) : null;
            for (Mark k : marks) {
                if (k.reviewId == r.id) {
                    k.reviewId = current != null ? current.id : 0;
                }
            }
        }
    }

    public Item findOrAddItem(String name) {
        for (Item i : items.values()) {
            if (i.name.equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        Item i = new Item();
        i.id = nextId("item");
        i.name = name.trim();
        items.put(i.id, i);
        return i;
    }

    public Place addPlace(String name) {
        Place p = new Place();
        p.id = nextId("place");
        p.name = name;
        places.put(p.id, p);
        return p;
    }

    /** A new review (and sighting when the place has none of the dish), marking it for its author. */
    public Review addReview(Person p, Place place, Item item, String note, boolean loved, byte[] photo) {
        long now = now();
        Sighting s = null;
        for (Sighting x : sightings.values()) {
            if (x.placeId == place.id && x.itemId == item.id) {
                s = x;
            }
        }
        if (s == null) {
            s = new Sighting();
            s.id = nextId("sighting");
            s.placeId = place.id;
            s.itemId = item.id;
            s.creatorId = p.id;
            s.createdAt = now;
            sightings.put(s.id, s);
        }
        Review r = new Review();
        r.id = nextId("review");
        r.sightingId = s.id;
        r.personId = p.id;
        r.note = note;
        r.loved = loved;
        r.createdAt = now;
        r.photo = "u" + r.id;
        photos.put(r.photo, photo);
        reviews.put(r.id, r);
        Mark old = markOf(p.id, s.id);
        if (old != null) {
            marks.remove(old);
        }
        addMark(p.id, s.id, loved ? "loved" : "tried", r.id, now);
        return r;
    }

    /** A new profile photo under a new URL. */
    public void setAvatar(Person p, byte[] photo) {
        p.avatarVersion++;
        photos.put(avatarName(p), photo);
    }

    static final String[] PLACE_FIELDS = {"name", "address", "city", "state", "country", "phone", "website",
            "closed", "latitude", "longitude"};

    /**
     * Applies the given fields ("" clears one) and keeps the edit with its summary: added
     * [[key, value]], changed [[key, [from, to]]], removed [[key, value]].
     */
    public PlaceEdit editPlace(Person editor, Place place, Map<String, String> values) {
        List<Object> added = new ArrayList<>(), changed = new ArrayList<>(), removed = new ArrayList<>();
        for (String key : PLACE_FIELDS) {
            String now = values.get(key);
            if (now == null) {
                continue;
            }
            String was = placeField(place, key);
            if (was == null || was.isEmpty()) {
                if (!now.isEmpty()) {
                    added.add(List.of(key, now));
                }
            } else if (now.isEmpty()) {
                removed.add(List.of(key, was));
            } else if (!now.equals(was)) {
                changed.add(List.of(key, List.of(was, now)));
            }
            setPlaceField(place, key, now);
        }
        PlaceEdit e = new PlaceEdit();
        e.id = nextId("edit");
        e.placeId = place.id;
        e.editorId = editor.id;
        e.appliedAt = now();
        e.summary = Json.obj("added", added, "changed", changed, "removed", removed);
        placeEdits.add(e);
        return e;
    }

    static String placeField(Place p, String key) {
        switch (key) {
            case "name": return p.name;
            case "address": return p.address;
            case "city": return p.city;
            case "state": return p.state;
            case "country": return p.country;
            case "phone": return p.phone;
            case "website": return p.website;
            case "closed": return p.closed ? "1" : "0";
            case "latitude": return Double.isNaN(p.latitude) ? null : Double.toString(p.latitude);
            default: return Double.isNaN(p.longitude) ? null : Double.toString(p.longitude);
        }
    }

    static void setPlaceField(Place p, String key, String v) {
        String value = v.isEmpty() ? null : v;
        switch (key) {
            case "name": p.name = value; break;
            case "address": p.address = value; break;
            case "city": p.city = value; break;
            case "state": p.state = value; break;
            case "country": p.country = value; break;
            case "phone": p.phone = value; break;
            case "website": p.website = value; break;
            case "closed": p.closed = "1".equals(v) || "true".equalsIgnoreCase(v); break;
            case "latitude": p.latitude = value != null ? Double.parseDouble(value) : Double.NaN; break;
            default: p.longitude = value != null ? Double.parseDouble(value) : Double.NaN;
        }
    }

    Notification notify(int recipientId, int actorId, String type, int reviewId, long when) {
        Notification n = new Notification();
        n.id = nextId("notification");
        n.personId = recipientId;
        n.actorId = actorId;
        n.type = type;
        n.reviewId = reviewId;
        n.createdAt = when;
        Person actor = people.get(actorId);
        String who = actor != null ? actor.name : "Someone";
        Review r = reviews.get(reviewId);
        Sighting s = r != null ? sightings.get(r.sightingId) : null;
        String dish = s != null ? items.get(s.itemId).name : "dish";
        switch (type) {
            case "follow":
                n.text = who + " started following you";
                break;
            case "comment":
                n.text = who + " commented on your " + dish;
                break;
            case "great_shot":
                n.text = who + " called your " + dish + " a great shot";
                break;
            case "great_find":
                n.text = who + " called your " + dish + " a great find";
                break;
            default:
                n.text = who + " loved your " + dish;
        }
        notifications.add(n);
        return n;
    }

    /** Tells a review's author what someone else did to it; for their own, a notification not kept. */
    Notification notifyReviewAuthor(int actorId, Review r, String type, long when) {
        if (r == null || r.personId == actorId) {
            return new Notification();
        }
        return notify(r.personId, actorId, type, r.id, when);
    }

    public List<Notification> notificationsOf(int personId) {
        List<Notification> list = new ArrayList<>();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            if (notifications.get(i).personId == personId) {
                list.add(notifications.get(i));
            }
        }
        list.sort(Comparator.comparingLong((Notification n) -> -n.createdAt));
        return list;
    }

    public int unreadCount(int personId) {
        int n = 0;
        for (Notification x : notifications) {
            if (x.personId == personId && !x.read) {
                n++;
            }
        }
        return n;
    }

    /** A person's stream: their reviews, their marks on others' reviews and their compliments. */
    public List<Event> events(int personId, boolean spotsOnly) {
        List<Event> list = new ArrayList<>();
        for (Review r : reviewsBy(personId)) {
            Sighting s = sightings.get(r.sightingId);
            List<Review> all = reviewsOf(s);
            list.add(event(r.id, personId, r.loved ? "loved" : "tried", r.createdAt, r, all.get(0) == r));
        }
        if (!spotsOnly) {
            for (Mark k : marks) {
                Review r = reviews.get(k.reviewId);
                if (k.personId == personId && r != null && r.personId != personId) {
                    list.add(event(1000000 + k.id, personId, k.action, k.createdAt, r, false));
                }
            }
            for (Compliment c : compliments) {
                if (c.personId == personId && reviews.containsKey(c.reviewId)) {
                    list.add(event(2000000 + c.id, personId, c.kind.replace("_", ""), c.createdAt,
                            reviews.get(c.reviewId), false));
                }
            }
        }
        list.sort(Comparator.comparingLong((Event e) -> -e.date).thenComparingInt(e -> -e.verbId));
        return list;
    }

    static Event event(int verbId, int subjectId, String verb, long date, Review r, boolean original) {
        Event e = new Event();
        e.verbId = verbId;
        e.subjectId = subjectId;
        e.verb = verb;
        e.date = date;
        e.object = r;
        e.original = original;
        return e;
    }

    /* ============================== Rendering ============================== */

    static String avatarName(Person p) {
        return "p" + p.id + "v" + p.avatarVersion;
    }

    static String url(View v, String path) {
        return path != null && path.startsWith("/") ? v.base + path : path;
    }

    static String photoUrl(View v, String name, String size) {
        return v.base + "/photos/" + name + "_" + size + ".jpg";
    }

    static String userAction(Mark k) {
        if (k == null) {
            return null;
        }
        return "want".equals(k.action) ? "wanted" : "loved".equals(k.action) ? "nommed" : "tried";
    }

    public Map<String, Object> personJson(View v, Person p, boolean full) {
        Map<String, Object> m = Json.obj("id", p.id, "name", p.name,
                "avatar", photoUrl(v, avatarName(p), "50"), "avatar_large", photoUrl(v, avatarName(p), "600"),
                "location", p.location, "sightings_count", reviewsBy(p.id).size(),
                "followers_count", followers(p.id).size());
        if (v.viewer != null && v.viewer.id != p.id) {
            m.put("following", follows(v.viewer.id, "people", p.id));
        }
        if (!full) {
            return m;
        }
        List<Review> own = reviewsBy(p.id);
        int tips = 0;
        for (Review r : own) {
            if (r.note != null && !r.note.isEmpty()) {
                tips++;
            }
        }
        int guidesCount = 0;
        for (Guide g : guides.values()) {
            if (g.personId == p.id) {
                guidesCount++;
            }
        }
        int rank = 1;
        for (Person o : people.values()) {
            if (reviewsBy(o.id).size() > own.size()) {
                rank++;
            }
        }
        m.put("noms_count", countPersonMarks(p.id, "loved"));
        m.put("wants_count", countPersonMarks(p.id, "want"));
        m.put("trieds_count", countPersonMarks(p.id, "tried"));
        m.put("tips_count", tips);
        m.put("guides_count", guidesCount);
        m.put("notifications_count", notificationsOf(p.id).size());
        m.put("recent_notifications_count", unreadCount(p.id));
        m.put("following_people_count", followed(p.id, "people").size());
        m.put("following_places_count", followed(p.id, "places").size());
        m.put("following_items_count", followed(p.id, "items").size());
        m.put("created_at", date(p.createdAt));
        m.put("bio", p.bio);
        m.put("twitter_screen_name", p.twitterName);
        m.put("website", p.website);
        m.put("url", v.base + "/people/" + p.id);
        m.put("rank", rank);
        List<Object> lites = new ArrayList<>();
        for (Review r : own) {
            lites.add(reviewLite(v, r));
        }
        m.put("reviews", lites);
        // The profile carries the top three; people/{id}/expertises lists them all.
        List<int[]> expertise = expertise(p.id);
        List<Object> exp = new ArrayList<>();
        for (int[] e : expertise.subList(0, Math.min(3, expertise.size()))) {
            exp.add(expertiseJson(p, e));
        }
        m.put("expertise_count", expertise.size());
        m.put("expertise", exp);
        Map<String, Object> latest = new LinkedHashMap<>();
        for (String action : new String[] {"want", "tried", "loved"}) {
            Mark last = null;
            for (Mark k : marks) {
                if (k.personId == p.id && k.action.equals(action) && (last == null || k.createdAt >= last.createdAt)) {
                    last = k;
                }
            }
            Review r = last != null ? reviews.get(last.reviewId) : null;
            if (r != null) {
                latest.put("loved".equals(action) ? "love" : action, reviewLite(v, r));
            }
        }
        m.put("latest", latest);
        return m;
    }

    /** The signed-in person: the person, their email and their linked services. */
    public Map<String, Object> userJson(View v, Person p) {
        Map<String, Object> m = personJson(v, p, true);
        m.put("email", p.email);
        Map<String, Object> sharing = new LinkedHashMap<>();
        for (String service : new String[] {"facebook", "twitter", "foursquare", "flickr", "tumblr"}) {
            m.put(service, p.services.contains(service));
            sharing.put(service, p.services.contains(service));
        }
        m.put("sharing_available_for", sharing);
        return m;
    }

    Map<String, Object> reviewLite(View v, Review r) {
        Sighting s = sightings.get(r.sightingId);
        return Json.obj("id", r.id, "thumb_90", photoUrl(v, r.photo, "90"), "name", items.get(s.itemId).name);
    }

    public Map<String, Object> expertiseJson(Person p, int[] e) {
        return Json.obj("id", e[0], "name", items.get(e[0]).name, "level", Math.min(5, e[1]), "spotted", e[1],
                "personId", p.id);
    }

    public Map<String, Object> placeJson(View v, Place p, boolean full) {
        int count = 0;
        for (Sighting s : sightings.values()) {
            if (s.placeId == p.id) {
                count++;
            }
        }
        StringBuilder fullAddress = new StringBuilder();
        for (String part : new String[] {p.address, p.city, p.state}) {
            if (part != null && !part.isEmpty()) {
                fullAddress.append(fullAddress.length() > 0 ? ", " : "").append(part);
            }
        }
        if (p.postalCode != null) {
            fullAddress.append(' ').append(p.postalCode);
        }
        Map<String, Object> m = Json.obj("id", p.id, "name", p.name, "address", p.address, "city", p.city,
                "state", p.state, "postal_code", p.postalCode, "country", p.country,
                "full_address", fullAddress.toString().trim(), "phone", p.phone, "website", p.website,
                "twitter", p.twitter, "latitude", p.latitude, "longitude", p.longitude, "closed", p.closed,
                "sightings_count", count);
        double d = distance(v, p.latitude, p.longitude);
        if (!Double.isNaN(d)) {
            m.put("distance", d);
        }
        if (v.viewer != null) {
            m.put("following", follows(v.viewer.id, "places", p.id));
        }
        if (full) {
            List<Sighting> here = new ArrayList<>();
            for (Sighting s : sightings.values()) {
                if (s.placeId == p.id) {
                    here.add(s);
                }
            }
            here.sort(best());
            List<Object> top = new ArrayList<>();
            List<Object> recommended = new ArrayList<>();
            for (Sighting s : here) {
                Map<String, Object> lite = sightingLite(v, s);
                if (top.size() < 5) {
                    top.add(lite);
                }
                Map<String, Object> reasons = reasons(v, s);
                Object action = lite.get("user_action");
                if (!reasons.isEmpty() || "nommed".equals(action) || "wanted".equals(action)) {
                    Map<String, Object> rec = new LinkedHashMap<>(lite);
                    rec.put("reasons", reasons);
                    recommended.add(rec);
                }
            }
            m.put("top_sightings", top);
            m.put("recommendations", recommended);
            m.put("links", linksJson(v, p));
        }
        return m;
    }

    /** The place's partner links, their paths as full URLs. */
    public List<Object> linksJson(View v, Place p) {
        List<Object> links = new ArrayList<>();
        for (Object o : p.links) {
            @SuppressWarnings("unchecked")
            Map<String, Object> link = new LinkedHashMap<>((Map<String, Object>) o);
            for (Map.Entry<String, Object> e : link.entrySet()) {
                if (e.getValue() instanceof String) {
                    e.setValue(url(v, (String) e.getValue()));
                }
            }
            links.add(link);
        }
        return links;
    }

    Map<String, Object> sightingLite(View v, Sighting s) {
        Review r = currentReview(s);
        Map<String, Object> m = Json.obj("id", s.id, "name", items.get(s.itemId).name,
                "thumb_90", r != null ? photoUrl(v, r.photo, "90") : null,
                "ribbons_count", countMarks(s.id, 0, "loved"));
        if (v.viewer != null) {
            m.put("user_action", userAction(markOf(v.viewer.id, s.id)));
        }
        return m;
    }

    /** Why a sighting suits the viewer: friends who loved it, or a dish they follow. */
    Map<String, Object> reasons(View v, Sighting s) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (v.viewer == null) {
            return m;
        }
        List<String> names = new ArrayList<>();
        for (Person f : friendsWhoLoved(v.viewer, s)) {
            names.add(f.name);
        }
        if (!names.isEmpty()) {
            m.put("friends", "Loved by " + String.join(", ", names));
        }
        if (follows(v.viewer.id, "items", s.itemId)) {
            m.put("dish", "You follow " + items.get(s.itemId).name);
        }
        return m;
    }

    List<Person> friendsWhoLoved(Person viewer, Sighting s) {
        List<Person> list = new ArrayList<>();
        for (Mark k : marks) {
            if (k.sightingId == s.id && k.action.equals("loved") && k.personId != viewer.id
                    && follows(viewer.id, "people", k.personId)) {
                list.add(people.get(k.personId));
            }
        }
        return list;
    }

    public Map<String, Object> itemJson(View v, Item i) {
        int count = 0;
        for (Sighting s : sightings.values()) {
            if (s.itemId == i.id) {
                count++;
            }
        }
        Map<String, Object> m = Json.obj("id", i.id, "name", i.name, "sightings_count", count);
        if (v.viewer != null) {
            m.put("following", follows(v.viewer.id, "items", i.id));
        }
        return m;
    }

    static Map<String, Object> personRef(Person p) {
        return Json.obj("id", p.id, "name", p.name);
    }

    public Map<String, Object> commentJson(Comment c) {
        return Json.obj("id", c.id, "text", c.text, "person", personRef(people.get(c.personId)),
                "created_at", date(c.createdAt));
    }

    Map<String, Object> complimentJson(Compliment c) {
        return Json.obj("review_id", c.reviewId, "person", personRef(people.get(c.personId)));
    }

    /** A review; feed adds its comments and compliments (the FeedReview form). */
    public Map<String, Object> reviewJson(View v, Review r, boolean feed) {
        Sighting s = sightings.get(r.sightingId);
        Place place = places.get(s.placeId);
        Mark mine = v.viewer != null ? markOf(v.viewer.id, s.id) : null;
        String creatorAction = r.loved ? "loved" : "spotted";
        Map<String, Object> m = Json.obj("id", r.id, "sighting_id", s.id,
                "item", itemJson(v, items.get(s.itemId)), "place", placeJson(v, place, false),
                "person", personJson(v, people.get(r.personId), false),
                "nommed", mine != null && mine.action.equals("loved"),
                "wanted", mine != null && mine.action.equals("want"),
                "tried", mine != null && mine.action.equals("tried"),
                "great_shot", v.viewer != null && complimentBy(v.viewer.id, r.id, "great_shot") != null,
                "great_find", v.viewer != null && complimentBy(v.viewer.id, r.id, "great_find") != null,
                "great_shots_count", complimentsOf(r.id, "great_shot").size(),
                "great_finds_count", complimentsOf(r.id, "great_find").size(),
                "comments_count", commentsOf(r.id).size(),
                "ribbons_count", countMarks(s.id, r.id, "loved"),
                "wants_count", countMarks(s.id, r.id, "want"),
                "taken_at", date(r.createdAt), "created_at", date(r.createdAt), "note", r.note,
                "user_action", userAction(mine), "creator_action", creatorAction,
                "thumb_600", photoUrl(v, r.photo, "600"), "thumb_90", photoUrl(v, r.photo, "90"),
                "thumb_280", photoUrl(v, r.photo, "275"),
                "creator_meta", Json.obj("action", creatorAction));
        double d = distance(v, place.latitude, place.longitude);
        if (!Double.isNaN(d)) {
            m.put("distance", d);
        }
        if (v.viewer != null) {
            Map<String, Object> meta = Json.obj("great_shot", m.get("great_shot"), "great_find", m.get("great_find"));
            if (mine != null) {
                meta.put("action", mine.action.equals("want") ? "wanted" : mine.action);
            }
            m.put("viewer_meta", meta);
        }
        if (feed) {
            List<Object> list = new ArrayList<>();
            for (Comment c : commentsOf(r.id)) {
                list.add(commentJson(c));
            }
            m.put("comments", list);
            for (String kind : new String[] {"great_shot", "great_find"}) {
                List<Object> given = new ArrayList<>();
                for (Compliment c : complimentsOf(r.id, kind)) {
                    given.add(complimentJson(c));
                }
                m.put(kind + "s", given);
            }
        }
        return m;
    }

    /**
     * A sighting with its current review (a FeedReview), counts, the viewer's marks, guides,
     * reviews, notes and recommendation.
     */
    public Map<String, Object> sightingJson(View v, Sighting s) {
        Place place = places.get(s.placeId);
        Review current = currentReview(s);
        List<Review> all = reviewsOf(s);
        Mark mine = v.viewer != null ? markOf(v.viewer.id, s.id) : null;
        Map<String, Object> m = Json.obj("id", s.id, "item", itemJson(v, items.get(s.itemId)),
                "place", placeJson(v, place, false),
                "current_review", current != null ? reviewJson(v, current, true) : null,
                "creator_id", s.creatorId, "latitude", place.latitude, "longitude", place.longitude,
                "ribbons_count", countMarks(s.id, 0, "loved"), "reviews_count", all.size(),
                "wants_count", countMarks(s.id, 0, "want"),
                "nommed", mine != null && mine.action.equals("loved"),
                "wanted", mine != null && mine.action.equals("want"),
                "tried", mine != null && mine.action.equals("tried"),
                "last_review_at", date(lastReviewAt(s)), "created_at", date(s.createdAt),
                "updated_at", date(Math.max(lastReviewAt(s), s.createdAt)),
                "user_action", userAction(mine));
        double d = distance(v, place.latitude, place.longitude);
        if (!Double.isNaN(d)) {
            m.put("distance", d);
        }
        List<Object> guideList = new ArrayList<>();
        for (Guide g : guides.values()) {
            if (g.sightingIds.contains(s.id)) {
                guideList.add(guideJson(v, g));
            }
        }
        m.put("guides", guideList);
        List<Object> reviewList = new ArrayList<>();
        List<Object> notes = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            Review r = all.get(i);
            reviewList.add(reviewJson(v, r, false));
            if (r.note != null && !r.note.isEmpty()) {
                notes.add(Json.obj("review_id", r.id, "note", r.note, "person", personRef(people.get(r.personId))));
            }
        }
        m.put("reviews", reviewList);
        m.put("notes", notes);
        List<String> expertNames = new ArrayList<>();
        for (Person e : experts(s.itemId)) {
            if (v.viewer == null || e.id != v.viewer.id) {
                expertNames.add(e.name);
            }
        }
        // The people the viewer follows who marked this sighting, each with the mark as
        // "action" ("loves", "tried" or "wants").
        List<Object> friends = new ArrayList<>();
        int lovers = 0;
        if (v.viewer != null) {
            for (Mark k : marks) {
                if (k.sightingId == s.id && k.personId != v.viewer.id && follows(v.viewer.id, "people", k.personId)) {
                    Map<String, Object> f = personJson(v, people.get(k.personId), false);
                    f.put("action", k.action.equals("loved") ? "loves" : k.action.equals("want") ? "wants" : "tried");
                    f.put("created_at", date(k.createdAt));
                    friends.add(f);
                    lovers += k.action.equals("loved") ? 1 : 0;
                }
            }
        }
        if (!friends.isEmpty() || !expertNames.isEmpty()) {
            Map<String, Object> rec = Json.obj("experts", String.join(", ", expertNames), "friends", friends);
            if (lovers > 0 || !expertNames.isEmpty()) {
                rec.put("text", lovers > 0 ? "Loved by " + lovers + " people you follow"
                        : "Recommended by " + items.get(s.itemId).name + " experts");
            }
            m.put("recommended", rec);
        }
        return m;
    }

    /** A sighting in a person's want, tried or loved list, with that person's mark. */
    public Map<String, Object> markedSightingJson(View v, Mark k) {
        Map<String, Object> m = sightingJson(v, sightings.get(k.sightingId));
        m.put("actor_action", Json.obj("type", userAction(k), "date", date(k.createdAt)));
        return m;
    }

    public Map<String, Object> guideJson(View v, Guide g) {
        double lat = 0, lng = 0;
        int n = 0;
        Set<Integer> contributors = new HashSet<>();
        for (int id : g.sightingIds) {
            Sighting s = sightings.get(id);
            if (s != null) {
                Place p = places.get(s.placeId);
                lat += p.latitude;
                lng += p.longitude;
                n++;
                for (Review r : reviewsOf(s)) {
                    contributors.add(r.personId);
                }
            }
        }
        Person owner = people.get(g.personId);
        int followersOfOwner = followers(g.personId).size();
        return Json.obj("id", g.id, "title", g.title, "tagline", g.tagline, "person", personJson(v, owner, false),
                "latitude", n > 0 ? lat / n : 0.0, "longitude", n > 0 ? lng / n : 0.0,
                "participants_count", followersOfOwner, "sightings_count", n,
                "contributors_count", contributors.size(), "city", g.city, "created_at", date(g.createdAt),
                "thumb_90", photoUrl(v, "g" + g.id, "90"), "thumb_50", photoUrl(v, "g" + g.id, "50"));
    }

    public Map<String, Object> dealJson(View v, Deal d) {
        Map<String, Object> m = Json.obj("id", d.id, "title", d.title, "subtitle", d.subtitle, "url", d.url,
                "image", url(v, d.image), "latitude", d.latitude, "longitude", d.longitude);
        double dist = distance(v, d.latitude, d.longitude);
        if (!Double.isNaN(dist)) {
            m.put("distance", dist);
        }
        return m;
    }

    public Map<String, Object> notificationJson(View v, Notification n) {
        Person actor = people.get(n.actorId);
        Map<String, Object> m = Json.obj("id", n.id, "text", n.text, "type", n.type,
                "image", actor != null ? photoUrl(v, avatarName(actor), "50") : null, "tips", 0,
                "person", actor != null ? personRef(actor) : null, "date", date(n.createdAt));
        Review r = reviews.get(n.reviewId);
        if (r != null) {
            m.put("review", Json.obj("id", r.id, "thumb_90", photoUrl(v, r.photo, "90")));
        }
        if (n.url != null) {
            m.put("url", n.url);
        }
        return m;
    }

    public Map<String, Object> eventJson(View v, Event e) {
        Sighting s = sightings.get(e.object.sightingId);
        return Json.obj("verb_id", e.verbId, "verb_type", e.verb, "verb_created_at", date(e.date),
                "subject", personJson(v, people.get(e.subjectId), false),
                "place", placeJson(v, places.get(s.placeId), false), "object_type", "review",
                "object", reviewJson(v, e.object, true), "is_original_review", e.original);
    }

    public Map<String, Object> placeEditJson(View v, PlaceEdit e) {
        return Json.obj("id", e.id, "editor", personJson(v, people.get(e.editorId), false),
                "applied_at", date(e.appliedAt), "summary", e.summary);
    }

    public Map<String, Object> flagJson(Flag f) {
        return Json.obj("id", f.id, "review_id", f.reviewId, "sighting_id", f.sightingId, "flag", f.flag,
                "comment", f.comment, "created_at", date(f.createdAt));
    }

    /* ============================== Geocoder ============================== */

    /** Place names matching every word of the address, the largest area first. */
    public List<Map<String, Object>> geocode(String address) {
        // Forward geocoding here only filters the place names loaded from data.json, keeping those
        // whose name plus formatted address contains every word of the query. A query with a word
        // found in none of them gives an empty list. The geocoding service, by contrast, resolves
        // arbitrary addresses.
        String[] words = address.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> g : geocoder) {
            String text = (g.get("name") + " " + g.get("formatted_address")).toLowerCase(Locale.US);
            boolean all = true;
            for (String w : words) {
                if (!w.isEmpty() && !text.contains(w)) {
                    all = false;
                }
            }
            if (all) {
                found.add(g);
            }
        }
        String wanted = address.trim();
        found.sort(Comparator.comparingInt((Map<String, Object> g) -> wanted.equalsIgnoreCase((String) g.get("name")) ? 0 : 1)
                .thenComparingDouble(g -> -dbl(g.get("span"))));
        return found;
    }

    /**
     * As the geocoding service answers in a city: the nearest street address within a quarter mile
     * (about 400 m), from the street-address place names and the places' addresses, then the areas
     * holding the point, the most specific first; else the nearest place name within 25 miles.
     */
    public List<Map<String, Object>> reverseGeocode(double lat, double lng) {
        List<Map<String, Object>> names = new ArrayList<>(geocoder), found = new ArrayList<>();
        for (Place p : places.values()) {
            if (p.address != null && !p.address.trim().isEmpty()) {
                names.add(streetAddress(p));
            }
        }
        Map<String, Object> nearest = null, street = null;
        double best = Double.MAX_VALUE, bestStreet = 0.25;
        for (Map<String, Object> g : names) {
            double glat = dbl(g.get("lat")), glng = dbl(g.get("lng")), half = dbl(g.get("span")) / 2;
            double d = miles(lat, lng, glat, glng);
            if (((List<?>) g.get("types")).contains("street_address")) {
                if (d < bestStreet) {
                    bestStreet = d;
                    street = g;
                }
            } else if (Math.abs(lat - glat) <= half && Math.abs(lng - glng) <= half) {
                found.add(g);
            }
            if (d < best) {
                best = d;
                nearest = g;
            }
        }
        found.sort(Comparator.comparingDouble(g -> dbl(g.get("span"))));
        if (street != null) {
            found.add(0, street);
        }
        if (found.isEmpty() && nearest != null && best <= 25) {
            found.add(nearest);
        }
        return found;
    }

    /** A place's address as a street-address place name ("1200 Irving St": number and route). */
    static Map<String, Object> streetAddress(Place p) {
        String address = p.address.trim();
        String[] numberRoute = address.split(" ", 2);
        boolean numbered = numberRoute.length == 2 && Character.isDigit(numberRoute[0].charAt(0));
        String stateLine = p.state == null || p.postalCode == null ? p.state : p.state + " " + p.postalCode;
        StringBuilder formatted = new StringBuilder(address);
        for (String part : new String[] {p.city, stateLine, "US".equals(p.country) ? "USA" : p.country}) {
            if (part != null && !part.isEmpty()) {
                formatted.append(", ").append(part);
            }
        }
        return Json.obj("name", address, "formatted_address", formatted.toString(), "lat", p.latitude, "lng", p.longitude,
                "span", 0.003, "types", List.of("street_address"), "street_number", numbered ? numberRoute[0] : null,
                "route", numbered ? numberRoute[1] : address, "locality", p.city, "state", p.state, "country", p.country);
    }

    /** A geocoder result: formatted_address, address_components, geometry and types. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> geocodeResult(Map<String, Object> g) {
        List<Object> components = new ArrayList<>();
        String[][] parts = {{"street_number", "street_number"}, {"route", "route"}, {"locality", "locality"},
                {"state", "administrative_area_level_1"}, {"country", "country"}};
        for (String[] part : parts) {
            String value = (String) g.get(part[0]);
            if (value != null) {
                // Only the state CA and the country US get a spelled-out long_name here; every
                // other value comes back with long_name equal to short_name. The geocoding service
                // gives the full long name for every state and country.
                String longName = "state".equals(part[0]) && "CA".equals(value) ? "California"
                        : "country".equals(part[0]) && "US".equals(value) ? "United States" : value;
                components.add(Json.obj("long_name", longName, "short_name", value,
                        "types", "route".equals(part[0]) || "street_number".equals(part[0])
                                ? List.of(part[1]) : List.of(part[1], "political")));
            }
        }
        double lat = dbl(g.get("lat")), lng = dbl(g.get("lng")), half = dbl(g.get("span")) / 2;
        Map<String, Object> viewport = Json.obj("northeast", Json.obj("lat", lat + half, "lng", lng + half),
                "southwest", Json.obj("lat", lat - half, "lng", lng - half));
        // location_type is only ROOFTOP, when the first type is street_address, or APPROXIMATE for
        // every other entry. The geocoding service can also answer RANGE_INTERPOLATED and
        // GEOMETRIC_CENTER, which this stub never returns.
        Map<String, Object> geometry = Json.obj("location", Json.obj("lat", lat, "lng", lng),
                "location_type", "street_address".equals(((List<Object>) g.get("types")).get(0)) ? "ROOFTOP" : "APPROXIMATE",
                "viewport", viewport);
        if (half > 0.005) {
            geometry.put("bounds", viewport);
        }
        return Json.obj("address_components", components, "formatted_address", g.get("formatted_address"),
                "geometry", geometry, "types", g.get("types"));
    }

    /* ============================== Photos ============================== */

    /** The bytes of a photo: an upload kept under its name, else a small generated JPEG. */
    public byte[] photo(String name) {
        String key = name.replaceFirst("_\\d+$", "");
        byte[] kept = photos.containsKey(key) ? photos.get(key) : photos.get(name);
        if (kept != null) {
            return kept;
        }
        int size = 100;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("_(\\d+)$").matcher(name);
        if (m.find()) {
            size = Math.max(8, Math.min(640, Integer.parseInt(m.group(1))));
        }
        int hue = key.hashCode();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int r = ((hue >> 16) & 0xff) * (size - y) / size + 40 * x / size;
                int g = ((hue >> 8) & 0xff) * (size - x) / size + 40 * y / size;
                int b = (hue & 0xff);
                img.setRGB(x, y, (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        photos.put(name, out.toByteArray());
        return out.toByteArray();
    }
}
