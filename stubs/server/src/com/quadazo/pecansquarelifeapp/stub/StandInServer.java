// A stand-in for the community's server, for running the app here: it answers every path of rest/ApiInterface from stubs/server/data.json and keeps the app's changes in memory while it runs.
package com.quadazo.pecansquarelifeapp.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Started by tests with start(0) (a free loopback port) and by hand with main (port 8080 unless
 * given). Keys of data.json starting with '_' stay on the server; "{base}" in any answer becomes
 * baseUrl(); "day_offset" in the data becomes a date counted from today.
 */
public class StandInServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static volatile String latestVersion;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread t = new Thread(runnable, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final JsonObject db;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JsonObject> guests = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> uploadTypes = new HashMap<>();
    private int lastId = 1000;

    private interface Handler {
        Object handle(Req r) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    /** One request: path parameters, query, JSON body (or raw bytes) and the caller from the token. */
    private static class Req {
        List<String> params = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        byte[] bytes;
        String contentType;
        JsonObject user;

        String p(int i) {
            return params.get(i);
        }

        String q(String key, String def) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? def : v;
        }

        double d(String key, double def) {
            return Double.parseDouble(q(key, String.valueOf(def)));
        }
    }

    /** An answer with an error status and {"success":false,"message":...}. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The version the app/version listing reports; null goes back to data.json's. */
    public static void setLatestVersion(String version) {
        latestVersion = version;
    }

    public static StandInServer start(int port) throws IOException {
        return start(port, "stubs/server/data.json");
    }

    public static StandInServer start(int port, String dataPath) throws IOException {
        return new StandInServer(port, load(dataPath));
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("Stand-in server at " + server.baseUrl());
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private StandInServer(int port, JsonObject data) throws IOException {
        db = data;
        for (JsonObject r : list("reservations")) dated(r);
        for (JsonObject e : list("events")) for (JsonObject o : objects(e.getAsJsonArray("occurrences"))) dated(o);
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    /** The data file as given (relative to the working directory or above the program), else a classpath resource. */
    private static JsonObject load(String path) throws IOException {
        List<Path> candidates = new ArrayList<>(List.of(Paths.get(path)));
        try {
            Path dir = Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParent()) candidates.add(dir.resolve(path));
        } catch (Exception ignored) {
            // no file location for the program: only the other places are tried
        }
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) return GSON.fromJson(Files.readString(candidate), JsonObject.class);
        }
        InputStream in = StandInServer.class.getResourceAsStream("/" + path.replaceFirst("^/", ""));
        if (in == null) in = StandInServer.class.getResourceAsStream("/data.json");
        if (in == null) throw new FileNotFoundException(path);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }

    // ------------------------------------------------------------------ routing

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path.replaceAll("\\{[a-z_]+\\}", "([^/]+)")), handler));
    }

    /** Literal paths come before the {id} paths they would otherwise match. */
    private void routes() {
        on("POST", "guest_login", this::guestLogin);
        on("POST", "users", this::signUp);
        on("PUT", "users/me", this::updateUser);
        on("GET", "users/linked", r -> ok("users", linkedUsers(r)));
        on("GET", "conditional_roles", r -> ok("conditional_roles", mine("conditional_roles", uid(r))));
        on("POST", "cards/sync", this::syncCard);

        on("GET", "menus", r -> ok("menus", pub(db.getAsJsonArray("menus"))));
        on("GET", "menus/{id}", this::menuPlaces);
        on("GET", "places", r -> places(r, "places", p -> s(p, "type").equals("place:details")));
        on("GET", "places/reserved", r -> {
            int me = uid(member(r));
            return ok("places", placesJson(r, p -> !reservationsOf(p, me).isEmpty(), false));
        });
        on("GET", "places/nearby", this::nearbyPlaces);
        on("GET", "places/{id}", r -> ok("place", placeJson(place(num(r.p(0))), uid(r), true)));
        on("GET", "clubs", r -> places(r, "clubs", p -> isClub(p)));
        on("GET", "clubs/joined", r -> places(r, "clubs", p -> isClub(p) && ids(p, "_member_ids").contains(uid(r))));
        on("GET", "smart_buttons", this::smartButtons);
        on("GET", "smart_buttons/{id}/places", r -> {
            List<Integer> ids = ids(smartButton(r.p(0)), "_place_ids");
            return ok("places", placesJson(r, p -> ids.contains(i(p, "id")), false));
        });
        on("POST", "reservations", this::reserve);
        on("DELETE", "reservations/{id}", this::cancelReservation);

        on("GET", "memories", r -> memories(r, m -> s(m, "status").equalsIgnoreCase("approved"), r.d("accuracy", 0)));
        on("GET", "memories/mine", r -> memories(r, m -> i(m, "_user_id") == uid(r), 0));

        on("GET", "users/following", r -> page(r, users(u -> i(u, "id") != uid(r) && b(u, "is_searchable"))));
        on("GET", "users/search", this::searchUsers);
        on("GET", "users/checked_in", r -> page(r, checkedInUsers()));
        on("GET", "users/{id}/following", r -> users(r, follows(user(r).get("id").getAsInt(), true)));
        on("GET", "users/{id}/followers", r -> users(r, follows(user(r).get("id").getAsInt(), false)));
        on("POST", "users/{id}/toggle_following", this::toggleFollowing);
        on("GET", "users/{id}", r -> ok("user", followingUser(user(r), uid(r))));
        on("GET", "smart_buttons/{id}/users", this::smartButtonUsers);
        on("GET", "smart_buttons/{id}/club_members", r -> page(r, members(club(num(s(smartButton(r.p(0)), "item_id"))))));
        on("GET", "smart_buttons/{id}/event_attendees", r -> ok("users", attendees(event(num(s(smartButton(r.p(0)), "item_id")))).stream()
                .map(u -> followingUser(u, uid(r))).collect(Collectors.toList())));
        on("GET", "clubs/{id}/members", r -> page(r, without(members(club(num(r.p(0)))), uid(r))));

        on("GET", "checkins/nearby_places", this::checkinPlaces);
        on("POST", "checkins", this::checkIn);

        on("GET", "events/mine", r -> {
            int me = uid(member(r));
            return ok("message", "", "events", list("events").stream().filter(e -> list("event_reservations").stream()
                    .anyMatch(x -> i(x, "event_id") == i(e, "id") && i(x, "user_id") == me))
                    .map(e -> eventJson(e, me)).collect(Collectors.toList()), "filters", pub(db.getAsJsonArray("filters")));
        });
        on("GET", "events/{id}", r -> ok("event", eventJson(event(num(r.p(0))), uid(r))));
        on("POST", "event_reservations", this::reserveEvent);
        on("POST", "event_reservations/cancel", this::cancelEventReservation);

        on("GET", "announcements", r -> ok("announcements", pub(db.getAsJsonArray("announcements"))));
        on("GET", "user_requests", r -> userRequests(r, null));
        on("POST", "user_requests/{id}/messages", this::sendMessage);

        on("PUT", "uploads/(.+)", this::upload);
        on("POST", "uploads/(.+)", this::upload);
        on("GET", "uploads/(.+)", r -> {
            if (!uploads.containsKey(r.p(0))) throw new Fail(404, "Upload not found");
            r.contentType = uploadTypes.get(r.p(0));
            return uploads.get(r.p(0));
        });
        on("GET", "images/(.+)", r -> {
            r.contentType = "image/png";
            return png(0xFF000000 | r.p(0).hashCode(), r.p(0).contains("thumb") ? 48 : 160);
        });
        on("GET", "app/version", r -> {
            JsonObject version = db.getAsJsonObject("app_version").deepCopy();
            if (latestVersion != null) version.addProperty("version", latestVersion);
            return version;
        });
    }

    private void serve(HttpExchange ex) throws IOException {
        Req req = new Req();
        int status = 200;
        Object answer;
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    req.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            req.bytes = ex.getRequestBody().readAllBytes();
            req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            answer = null;
            synchronized (this) {
                req.user = caller(ex.getRequestHeaders().getFirst("Authorization"));
                for (Route route : routes) {
                    Matcher m = route.path().matcher(path);
                    if (!route.method().equals(ex.getRequestMethod()) || !m.matches()) continue;
                    for (int g = 1; g <= m.groupCount(); g++) req.params.add(URLDecoder.decode(m.group(g), StandardCharsets.UTF_8));
                    if (req.contentType != null && req.contentType.startsWith("application/json") && req.bytes.length > 0) {
                        req.body = GSON.fromJson(new String(req.bytes, StandardCharsets.UTF_8), JsonObject.class);
                    }
                    answer = route.handler().handle(req);
                    break;
                }
            }
            if (answer == null) throw new Fail(404, "Not found: " + ex.getRequestMethod() + " " + path);
        } catch (Fail f) {
            status = f.status;
            answer = error(f.getMessage());
        } catch (NumberFormatException e) {
            status = 400;
            answer = error("Bad number: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error(String.valueOf(e));
        }
        byte[] out;
        if (answer instanceof byte[] bytes) {
            out = bytes;
            ex.getResponseHeaders().set("Content-Type", req.contentType == null ? "application/octet-stream" : req.contentType);
        } else {
            out = GSON.toJson((JsonElement) answer).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ------------------------------------------------------------------ accounts

    private JsonObject caller(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring("Bearer ".length()).trim();
        for (JsonObject u : list("users")) if (s(u, "token").equals(token)) return u;
        return guests.get(token);
    }

    /** The signed-in member (not a guest), else 401. */
    private static JsonObject member(Req r) {
        if (r.user == null || b(r.user, "is_guest")) throw new Fail(401, "Please sign in first");
        return r.user;
    }

    /** The caller's user id; 0 for a guest or no token. */
    private static int uid(Req r) {
        return r.user == null ? 0 : i(r.user, "id");
    }

    private static int uid(JsonObject user) {
        return i(user, "id");
    }

    private Object guestLogin(Req r) {
        String code = s(r.body, "passcode").trim();
        JsonObject entry = list("guest_passcodes").stream().filter(g -> s(g, "passcode").equalsIgnoreCase(code)).findFirst()
                .orElseThrow(() -> new Fail(401, "Invalid guest code"));
        JsonObject guest = pub(entry);
        guest.remove("passcode");
        guest.addProperty("id", 0);
        guest.addProperty("is_guest", true);
        guest.addProperty("token", "guest-" + UUID.randomUUID());
        guest.addProperty("device_token", s(r.body, "device_token"));
        guest.addProperty("device_type", s(r.body, "device_type"));
        guests.put(s(guest, "token"), guest);
        return ok("message", "Welcome", "user", userJson(guest));
    }

    private Object signUp(Req r) {
        JsonObject form = r.body.has("user") ? r.body.getAsJsonObject("user") : new JsonObject();
        String email = s(form, "email").trim();
        if (email.isEmpty()) throw new Fail(422, "Email can't be blank");
        if (list("users").stream().anyMatch(u -> s(u, "email").equalsIgnoreCase(email))) throw new Fail(422, "Email has already been taken");
        if (s(form, "password").isEmpty()) throw new Fail(422, "Password can't be blank");
        if (!s(form, "password").equals(s(form, "confirm_password"))) throw new Fail(422, "Password confirmation doesn't match Password");
        JsonObject u = new JsonObject();
        u.addProperty("id", list("users").stream().mapToInt(x -> i(x, "id")).max().orElse(0) + 1);
        u.addProperty("email", email);
        u.addProperty("_password", s(form, "password"));
        u.addProperty("token", "token-" + UUID.randomUUID());
        u.addProperty("first_name", s(form, "first_name"));
        u.addProperty("last_name", s(form, "last_name"));
        for (String key : new String[]{"phone", "address", "bio", "picture"}) u.addProperty(key, "");
        u.add("fob_ids", new JsonArray());
        u.addProperty("user_type", "resident");
        for (String key : new String[]{"is_searchable", "shows_phone", "shows_email", "shows_address"}) u.addProperty(key, true);
        u.addProperty("hide_payment_button", false);
        u.addProperty("time_zone", "America/Chicago");
        u.addProperty("visible_place_calendar_weeks", 2);
        u.add("roles", strings("Resident"));
        u.addProperty("is_guest", false);
        if (r.body.has("retail_id")) u.add("_retail_id", r.body.get("retail_id"));
        db.getAsJsonArray("users").add(u);
        return ok("message", "Account created", "user", userJson(u));
    }

    private static final Set<String> EDITABLE = Set.of("first_name", "last_name", "bio", "picture", "address", "phone",
            "is_searchable", "shows_phone", "shows_email", "shows_address", "device_token", "device_type");

    private Object updateUser(Req r) {
        if (r.user == null) throw new Fail(401, "Please sign in first");
        JsonObject form = r.body.has("user") ? r.body.getAsJsonObject("user") : new JsonObject();
        for (String key : form.keySet()) {
            if (EDITABLE.contains(key) && (!b(r.user, "is_guest") || key.startsWith("device_"))) r.user.add(key, form.get(key));
        }
        return ok("message", "Profile updated", "user", userJson(r.user));
    }

    /** Every bool/int key of OUser is sent, so the app's stored settings never come from a missing key. */
    private static final JsonObject USER_DEFAULTS = GSON.fromJson("{\"hide_payment_button\":false,\"is_searchable\":true,"
            + "\"shows_phone\":true,\"shows_email\":true,\"shows_address\":true,\"visible_place_calendar_weeks\":0,"
            + "\"must_change_password\":false,\"is_guest\":false,\"fob_ids\":[],\"roles\":[],\"hide_menus\":[],\"suggested_options\":[]}", JsonObject.class);

    /** The user as OUser: its own fields, the token and the follower count. */
    private JsonObject userJson(JsonObject u) {
        JsonObject o = pub(u);
        for (String key : USER_DEFAULTS.keySet()) if (!o.has(key) || o.get(key).isJsonNull()) o.add(key, USER_DEFAULTS.get(key));
        o.addProperty("followers", follows(uid(u), false).size());
        return o;
    }

    private List<JsonObject> linkedUsers(Req r) {
        int me = uid(member(r));
        return list("family_links").stream().filter(l -> i(l, "user_id") == me).flatMap(l -> ids(l, "linked_user_ids").stream())
                .map(id -> {
                    JsonObject u = find("users", id), o = new JsonObject();
                    for (String key : new String[]{"id", "first_name", "last_name", "picture"}) o.add(key, u.get(key));
                    return o;
                }).collect(Collectors.toList());
    }

    private Object syncCard(Req r) {
        JsonObject me = member(r);
        me.addProperty("_card_syncs", i(me, "_card_syncs") + 1);
        JsonObject form = r.body.has("card") ? r.body.getAsJsonObject("card") : r.body;
        if (form.has("number")) {
            String number = s(form, "number").replaceAll("\\D", "");
            JsonObject card = new JsonObject();
            card.addProperty("user_id", uid(me));
            card.addProperty("name", s(form, "name"));
            card.addProperty("expiry", s(form, "expiry"));
            card.addProperty("last4", number.substring(Math.max(0, number.length() - 4)));
            db.getAsJsonArray("cards").add(card);
        }
        return ok("message", "Cards synced", "cards", list("cards").stream().filter(c -> i(c, "user_id") == uid(me)).collect(Collectors.toList()));
    }

    // ------------------------------------------------------------------ places, clubs, menus

    private JsonObject place(int id) {
        return all(List.of("places", "clubs")).stream().filter(p -> i(p, "id") == id).findFirst()
                .orElseThrow(() -> new Fail(404, "Place not found"));
    }

    private static boolean isClub(JsonObject p) {
        return s(p, "type").equals("club:details");
    }

    private List<JsonObject> placesJson(Req r, Predicate<JsonObject> which, boolean details) {
        return all(List.of("places", "clubs")).stream().filter(which).map(p -> placeJson(p, uid(r), details)).collect(Collectors.toList());
    }

    /** {key:[places], filters:[the filters these places use]}. */
    private Object places(Req r, String key, Predicate<JsonObject> which) {
        List<JsonObject> found = placesJson(r, which, false);
        return ok(key, found, "filters", filtersOf(found));
    }

    private JsonArray filtersOf(List<JsonObject> places) {
        Set<Integer> used = places.stream().flatMap(p -> ids(p, "filter_ids").stream()).collect(Collectors.toSet());
        return pub(list("filters").stream().filter(f -> used.contains(i(f, "id"))).collect(toArray()));
    }

    /** The place as OPA: open now from today's open period, its events and, with details, its time slots. */
    private JsonObject placeJson(JsonObject p, int me, boolean details) {
        JsonObject o = pub(p);
        JsonObject today = p.getAsJsonObject("open_periods").getAsJsonObject(LocalDate.now().getDayOfWeek().name().toLowerCase(Locale.ENGLISH));
        String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        o.addProperty("is_open_now", today != null && s(today, "open").compareTo(now) <= 0 && now.compareTo(s(today, "close")) < 0);
        o.add("events", list("events").stream().filter(e -> i(e, "place_id") == i(p, "id")).map(e -> eventJson(e, me)).collect(toArray()));
        if (details) o.add("reservations", timeSlots(p, me));
        return o;
    }

    /** [{date, time_slots:[{time, desc, note, state, username, reservation}]}] for the next reservation_days days. */
    private JsonArray timeSlots(JsonObject p, int me) {
        JsonArray days = new JsonArray();
        if (objects(p.getAsJsonArray("_time_slots")).isEmpty()) return days;
        for (int d = 0; d < i(db.getAsJsonObject("settings"), "reservation_days"); d++) {
            String date = LocalDate.now().plusDays(d).toString();
            JsonArray slots = new JsonArray();
            for (JsonObject template : objects(p.getAsJsonArray("_time_slots"))) {
                JsonObject slot = template.deepCopy();
                JsonObject booking = list("reservations").stream().filter(x -> i(x, "place_id") == i(p, "id")
                        && s(x, "date").equals(date) && s(x, "time").equals(s(template, "time"))).findFirst().orElse(null);
                slot.addProperty("state", booking == null ? "available" : "booked");
                if (booking != null) {
                    JsonObject by = find("users", i(booking, "user_id"));
                    slot.addProperty("username", s(by, "first_name") + " " + s(by, "last_name"));
                    if (i(booking, "user_id") == me) {
                        JsonObject res = new JsonObject();
                        for (String key : new String[]{"id", "state", "is_cancelable"}) res.add(key, booking.get(key));
                        slot.add("reservation", res);
                    }
                }
                slots.add(slot);
            }
            JsonObject day = new JsonObject();
            day.addProperty("date", date);
            day.add("time_slots", slots);
            days.add(day);
        }
        return days;
    }

    private List<JsonObject> reservationsOf(JsonObject place, int user) {
        return list("reservations").stream().filter(x -> i(x, "place_id") == i(place, "id") && i(x, "user_id") == user).collect(Collectors.toList());
    }

    private Object menuPlaces(Req r) {
        JsonObject menu = find("menus", num(r.p(0)));
        List<Integer> items = ids(menu, "_item_ids");
        List<JsonObject> found = items.stream().map(id -> placeJson(place(id), uid(r), false)).collect(Collectors.toList());
        JsonObject o = new JsonObject();
        o.add("id", menu.get("id"));
        o.add("name", menu.get("name"));
        o.add("items", GSON.toJsonTree(found));
        o.add("filters", filtersOf(found));
        return ok("menu", o);
    }

    /** Places and clubs within radius (metres; 0 = nearby_radius_m) plus the fix's accuracy, nearest first, with "distance". */
    private Object nearbyPlaces(Req r) {
        double radius = r.d("radius", 0) > 0 ? r.d("radius", 0) : d(db.getAsJsonObject("settings"), "nearby_radius_m");
        return ok("places", near(r, all(List.of("places", "clubs")), "latitude", "longitude", radius + Math.max(0, r.d("accuracy", 0)))
                .stream().map(p -> withDistance(r, placeJson(p, uid(r), false), p, "latitude", "longitude")).collect(Collectors.toList()));
    }

    private Object smartButtons(Req r) {
        String screen = r.q("screen", ""), parent = r.q("parent_id", "");
        return ok("smart_buttons", withImages(pub(list("smart_buttons").stream().filter(sb -> (screen.isEmpty() || s(sb, "_screen").equalsIgnoreCase(screen))
                && (parent.isEmpty() || s(sb, "_parent_id").equals(parent))).collect(toArray()))));
    }

    /** Smart buttons (inner SmartButton, built by Gson without its initialisers) always carry "images", [] when none. */
    private static JsonArray withImages(JsonArray smartButtons) {
        for (JsonObject sb : objects(smartButtons)) if (!sb.has("images")) sb.add("images", new JsonArray());
        return smartButtons;
    }

    private JsonObject smartButton(String id) {
        return find("smart_buttons", num(id));
    }

    private Object reserve(Req r) {
        int me = uid(member(r));
        JsonObject place = place(i(r.body, "place_id"));
        String date = s(r.body, "date"), time = s(r.body, "time");
        JsonArray days = timeSlots(place, me);
        boolean exists = objects(days).stream().anyMatch(d -> s(d, "date").equals(date)
                && objects(d.getAsJsonArray("time_slots")).stream().anyMatch(t -> s(t, "time").equals(time)));
        if (!exists) throw new Fail(404, "Time slot not found");
        if (list("reservations").stream().anyMatch(x -> i(x, "place_id") == i(place, "id") && s(x, "date").equals(date) && s(x, "time").equals(time))) {
            throw new Fail(409, "This time slot is already booked");
        }
        JsonObject res = new JsonObject();
        res.addProperty("id", ++lastId);
        res.add("place_id", place.get("id"));
        res.addProperty("user_id", me);
        res.addProperty("date", date);
        res.addProperty("time", time);
        if (r.body.has("service_id")) res.add("service_id", r.body.get("service_id"));
        res.addProperty("state", "pending");
        res.addProperty("is_cancelable", true);
        db.getAsJsonArray("reservations").add(res);
        return ok("message", "Reserved", "place", placeJson(place, me, true));
    }

    private Object cancelReservation(Req r) {
        int me = uid(member(r));
        JsonObject res = list("reservations").stream().filter(x -> i(x, "id") == num(r.p(0)) && i(x, "user_id") == me).findFirst()
                .orElseThrow(() -> new Fail(404, "Reservation not found"));
        if (s(res, "state").equals("approved") && !b(res, "is_cancelable")) throw new Fail(422, "You cannot cancel this reservation");
        db.getAsJsonArray("reservations").remove(res);
        return ok("message", "Reservation cancelled", "place", placeJson(place(i(res, "place_id")), me, true));
    }

    // ------------------------------------------------------------------ memories, check-ins

    private Object memories(Req r, Predicate<JsonObject> which, double accuracy) {
        double radius = d(db.getAsJsonObject("settings"), "memory_radius_m") + Math.max(0, accuracy);
        return ok("memories", near(r, list("memories").stream().filter(which).collect(Collectors.toList()), "lat", "lng", radius)
                .stream().map(m -> withDistance(r, pub(m), m, "lat", "lng")).collect(Collectors.toList()));
    }

    private Object checkinPlaces(Req r) {
        return ok("places", near(r, list("places"), "latitude", "longitude", d(db.getAsJsonObject("settings"), "checkin_radius_m")).stream()
                .map(p -> {
                    JsonObject o = new JsonObject();
                    for (String key : new String[]{"id", "name", "address"}) o.add(key, p.get(key));
                    return withDistance(r, o, p, "latitude", "longitude");
                }).collect(Collectors.toList()));
    }

    private Object checkIn(Req r) {
        JsonObject me = member(r);
        JsonObject place = place(num(s(r.body, "place_id")));
        String pass = s(r.body, "conditional_user_role_id");
        if (!pass.isEmpty() && !pass.equals("0") && mine("conditional_roles", uid(me)).stream().noneMatch(c -> s(c, "id").equals(pass))) {
            throw new Fail(404, "Pass not found");
        }
        JsonObject checkin = new JsonObject();
        checkin.addProperty("id", ++lastId);
        checkin.addProperty("user_id", uid(me));
        checkin.add("place_id", place.get("id"));
        checkin.addProperty("conditional_user_role_id", pass);
        checkin.add("family_member_ids", r.body.has("family_member_ids") ? r.body.get("family_member_ids") : new JsonArray());
        db.getAsJsonArray("checkins").add(checkin);
        int family = checkin.getAsJsonArray("family_member_ids").size();
        return ok("ui_title", "Thank you", "html_content", "<p>You are checked in at <b>" + s(place, "name") + "</b>"
                + (family > 0 ? " with " + family + " family member" + (family > 1 ? "s" : "") : "") + ".</p>");
    }

    /** Everyone with a check-in, themselves or as a family member, latest first. */
    private List<JsonObject> checkedInUsers() {
        Set<Integer> ids = new LinkedHashSet<>();
        List<JsonObject> checkins = list("checkins");
        for (int k = checkins.size() - 1; k >= 0; k--) {
            ids.add(i(checkins.get(k), "user_id"));
            ids.addAll(ids(checkins.get(k), "family_member_ids"));
        }
        return ids.stream().map(id -> find("users", id)).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ members

    private List<JsonObject> users(Predicate<JsonObject> which) {
        return list("users").stream().filter(which).collect(Collectors.toList());
    }

    private JsonObject user(Req r) {
        String id = r.p(0);
        if (!id.equals("0")) return find("users", num(id));
        if (r.user != null) return r.user;
        JsonObject nobody = new JsonObject();
        nobody.addProperty("id", 0);
        return nobody;
    }

    /** following=true: whom the user follows; false: who follows the user. */
    private List<JsonObject> follows(int user, boolean following) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement pair : db.getAsJsonArray("follows")) {
            JsonArray p = pair.getAsJsonArray();
            if (p.get(following ? 0 : 1).getAsInt() == user) out.add(find("users", p.get(following ? 1 : 0).getAsInt()));
        }
        return out;
    }

    private boolean isFollowing(int follower, int followed) {
        return follows(follower, true).stream().anyMatch(u -> uid(u) == followed);
    }

    private List<JsonObject> members(JsonObject club) {
        return ids(club, "_member_ids").stream().map(id -> find("users", id)).collect(Collectors.toList());
    }

    private static List<JsonObject> without(List<JsonObject> users, int me) {
        return users.stream().filter(u -> uid(u) != me).collect(Collectors.toList());
    }

    private List<JsonObject> attendees(JsonObject event) {
        return list("event_reservations").stream().filter(x -> i(x, "event_id") == i(event, "id") && !b(x, "wait_list"))
                .map(x -> i(x, "user_id")).distinct().map(id -> find("users", id)).collect(Collectors.toList());
    }

    private JsonObject club(int id) {
        JsonObject club = place(id);
        if (!isClub(club)) throw new Fail(404, "Club not found");
        return club;
    }

    /** {total, users} of one page (page from 1, per_page default 10). */
    private Object page(Req r, List<JsonObject> users) {
        int per = num(r.q("per_page", s(db.getAsJsonObject("settings"), "per_page")));
        int from = Math.min(users.size(), (Math.max(1, num(r.q("page", "1"))) - 1) * per);
        return ok("total", users.size(), "users", users.subList(from, Math.min(users.size(), from + per)).stream()
                .map(u -> followingUser(u, uid(r))).collect(Collectors.toList()));
    }

    /** A whole list, the caller left out. */
    private Object users(Req r, List<JsonObject> users) {
        List<JsonObject> shown = without(users, uid(r));
        return ok("total", shown.size(), "users", shown.stream().map(u -> followingUser(u, uid(r))).collect(Collectors.toList()));
    }

    private Object searchUsers(Req r) {
        String keyword = r.q("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> pool = r.query.containsKey("club_id") ? members(club(num(r.q("club_id", "0")))) : list("users");
        if ("true".equals(r.query.get("place_checkin"))) pool.retainAll(checkedInUsers());
        return users(r, pool.stream().filter(u -> b(u, "is_searchable")
                && (s(u, "first_name") + " " + s(u, "last_name")).toLowerCase(Locale.ROOT).contains(keyword)).collect(Collectors.toList()));
    }

    private Object smartButtonUsers(Req r) {
        JsonObject sb = smartButton(r.p(0));
        return users(r, sb.has("_user_ids") ? ids(sb, "_user_ids").stream().map(id -> find("users", id)).collect(Collectors.toList())
                : users(u -> b(u, "is_searchable")));
    }

    private Object toggleFollowing(Req r) {
        int me = uid(member(r));
        JsonObject other = find("users", num(r.p(0)));
        if (uid(other) == me) throw new Fail(422, "You cannot follow yourself");
        boolean now = !isFollowing(me, uid(other));
        JsonArray follows = db.getAsJsonArray("follows");
        if (now) {
            follows.add(GSON.toJsonTree(new int[]{me, uid(other)}));
        } else {
            for (int k = follows.size() - 1; k >= 0; k--) {
                JsonArray p = follows.get(k).getAsJsonArray();
                if (p.get(0).getAsInt() == me && p.get(1).getAsInt() == uid(other)) follows.remove(k);
            }
        }
        String name = s(other, "first_name") + " " + s(other, "last_name");
        return ok("message", now ? "You are now following " + name : "You have unfollowed " + name, "is_followed", now);
    }

    /** The member as FollowingUser, seen by me: shared contacts only, events, clubs, followers, is_followed. */
    private JsonObject followingUser(JsonObject u, int me) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "first_name", "last_name", "bio", "picture", "settings_identifier"}) {
            if (u.has(key)) o.add(key, u.get(key));
        }
        o.add("roles", u.has("roles") ? u.get("roles") : new JsonArray());
        for (String key : new String[]{"phone", "email", "address"}) if (b(u, "shows_" + key)) o.add(key, u.get(key));
        o.add("event_details", list("events").stream().filter(e -> attendees(e).contains(u)).map(e -> e.get("name")).collect(toArray()));
        o.add("clubs_details", list("clubs").stream().filter(c -> ids(c, "_member_ids").contains(uid(u))).map(c -> c.get("name")).collect(toArray()));
        o.addProperty("followers", follows(uid(u), false).size());
        o.addProperty("is_followed", isFollowing(me, uid(u)));
        return o;
    }

    // ------------------------------------------------------------------ events

    private JsonObject event(int id) {
        return find("events", id);
    }

    /** The event as Event: occurrences with counts and the caller's relationship, the event-wide totals and its place. */
    private JsonObject eventJson(JsonObject e, int me) {
        JsonObject o = pub(e);
        o.remove("place_id");
        all(List.of("places", "clubs")).stream().filter(p -> i(p, "id") == i(e, "place_id")).findFirst().ifPresent(p -> {
            JsonObject place = new JsonObject();
            for (String key : new String[]{"id", "name", "type", "latitude", "longitude", "address"}) place.add(key, p.get(key));
            o.add("place", place);
        });
        JsonArray occurrences = new JsonArray();
        int total = 0, left = 0;
        boolean reserved = false, waitListed = false, limited = false, full = true;
        for (JsonObject occ : objects(o.getAsJsonArray("occurrences"))) {
            List<JsonObject> held = list("event_reservations").stream()
                    .filter(x -> i(x, "event_id") == i(e, "id") && s(x, "occurrence_id").equals(s(occ, "id"))).collect(Collectors.toList());
            int count = (int) held.stream().filter(x -> !b(x, "wait_list")).count();
            boolean mine = held.stream().anyMatch(x -> i(x, "user_id") == me && !b(x, "wait_list"));
            boolean mineWaiting = held.stream().anyMatch(x -> i(x, "user_id") == me && b(x, "wait_list"));
            int spotsLeft = Math.max(0, i(occ, "max_spots") - count);
            occ.addProperty("reservations_count", count);
            occ.addProperty("reservations_left", spotsLeft);
            occ.add("is_reservation", e.get("is_reservation"));
            occ.add("relationship", relationship(mine, mineWaiting, b(e, "is_cancelable")));
            occurrences.add(occ);
            total += count;
            left += spotsLeft;
            reserved |= mine;
            waitListed |= mineWaiting;
            limited |= spotsLeft > 0 && spotsLeft <= 2;
            full &= spotsLeft == 0;
        }
        o.add("occurrences", occurrences);
        if (occurrences.size() > 0) o.add("date", occurrences.get(0).getAsJsonObject().get("date"));
        o.addProperty("reservations_count", total);
        o.addProperty("reservation_count", total);
        o.addProperty("reservations_left", left);
        o.addProperty("is_limited", b(e, "is_reservation") && limited);
        o.addProperty("no_availability", b(e, "is_reservation") && occurrences.size() > 0 && full);
        o.add("relationship", relationship(reserved, waitListed && !reserved, b(e, "is_cancelable")));
        return o;
    }

    private static JsonObject relationship(boolean reserved, boolean waitListed, boolean cancelable) {
        JsonObject rel = new JsonObject();
        rel.addProperty("is_reserved", reserved);
        rel.addProperty("wait_listed", waitListed);
        rel.addProperty("can_be_canceled", cancelable && (reserved || waitListed));
        rel.addProperty("is_saved", false);
        rel.addProperty("is_claimed", false);
        rel.addProperty("subscription_status", "");
        return rel;
    }

    private JsonObject occurrence(JsonObject event, String occurrenceId) {
        return objects(event.getAsJsonArray("occurrences")).stream().filter(o -> s(o, "id").equals(occurrenceId)).findFirst()
                .orElseThrow(() -> new Fail(404, "Occurrence not found"));
    }

    private Object reserveEvent(Req r) {
        int me = uid(member(r));
        JsonObject event = event(i(r.body, "event_id"));
        JsonObject occ = occurrence(event, s(r.body, "occurrence_id"));
        boolean waitList = b(r.body, "wait_list");
        if (!b(event, "is_reservation")) throw new Fail(422, "This date needs no reservation");
        List<JsonObject> held = list("event_reservations").stream()
                .filter(x -> i(x, "event_id") == i(event, "id") && s(x, "occurrence_id").equals(s(occ, "id"))).collect(Collectors.toList());
        if (held.stream().anyMatch(x -> i(x, "user_id") == me)) throw new Fail(409, "You already hold a place on this date");
        if (!waitList && held.stream().filter(x -> !b(x, "wait_list")).count() >= i(occ, "max_spots")) throw new Fail(409, "This date is full");
        JsonObject res = new JsonObject();
        res.add("event_id", event.get("id"));
        res.add("occurrence_id", occ.get("id"));
        res.addProperty("user_id", me);
        res.addProperty("wait_list", waitList);
        db.getAsJsonArray("event_reservations").add(res);
        return ok("message", waitList ? "Added to the waiting list" : "Reserved", "event", eventJson(event, me));
    }

    private Object cancelEventReservation(Req r) {
        int me = uid(member(r));
        JsonObject event = event(i(r.body, "event_id"));
        String occ = s(occurrence(event, s(r.body, "occurrence_id")), "id");
        JsonObject res = list("event_reservations").stream().filter(x -> i(x, "event_id") == i(event, "id")
                && s(x, "occurrence_id").equals(occ) && i(x, "user_id") == me).findFirst()
                .orElseThrow(() -> new Fail(404, "Reservation not found"));
        if (!b(event, "is_cancelable")) throw new Fail(422, "This reservation cannot be cancelled");
        db.getAsJsonArray("event_reservations").remove(res);
        return ok("message", "Reservation cancelled", "event", eventJson(event, me));
    }

    // ------------------------------------------------------------------ user requests, uploads

    private Object userRequests(Req r, JsonObject current) {
        List<JsonObject> mine = list("user_requests").stream().filter(x -> i(x, "_user_id") == uid(member(r))).collect(Collectors.toList());
        JsonObject shown = current != null ? current : mine.isEmpty() ? null : mine.get(0);
        JsonArray requests = pub(mine.stream().collect(toArray()));
        for (JsonObject request : objects(requests)) {
            withImages(objects(request.getAsJsonArray("messages")).stream().filter(m -> m.has("smart_button")).map(m -> m.get("smart_button")).collect(toArray()));
        }
        return ok("user_requests", requests, "user_request", shown == null ? null : requests.get(mine.indexOf(shown)));
    }

    private Object sendMessage(Req r) {
        int me = uid(member(r));
        JsonObject request = list("user_requests").stream().filter(x -> i(x, "id") == num(r.p(0)) && i(x, "_user_id") == me).findFirst()
                .orElseThrow(() -> new Fail(404, "Request not found"));
        JsonObject message = new JsonObject();
        message.addProperty("id", ++lastId);
        message.addProperty("sender", "user");
        message.addProperty("text", s(r.body, "text"));
        for (String key : new String[]{"coords", "upload"}) if (r.body.has(key)) message.add(key, r.body.get(key));
        request.getAsJsonArray("messages").add(message);
        return userRequests(r, request);
    }

    private Object upload(Req r) {
        uploads.put(r.p(0), r.bytes);
        uploadTypes.put(r.p(0), r.contentType == null ? "application/octet-stream" : r.contentType);
        return ok("url", baseUrl() + "uploads/" + r.p(0));
    }

    /** A plain square PNG of one colour, for the pictures the data names under {base}images/. */
    private static byte[] png(int argb, int size) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                pixels.write(argb >> 16);
                pixels.write(argb >> 8);
                pixels.write(argb);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            pixels.writeTo(z);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ------------------------------------------------------------------ small helpers

    private List<JsonObject> list(String key) {
        return objects(db.getAsJsonArray(key));
    }

    private List<JsonObject> all(List<String> keys) {
        return keys.stream().flatMap(k -> list(k).stream()).collect(Collectors.toList());
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) for (JsonElement e : array) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject find(String key, int id) {
        return list(key).stream().filter(o -> i(o, "id") == id).findFirst()
                .orElseThrow(() -> new Fail(404, key.substring(0, 1).toUpperCase(Locale.ROOT) + key.substring(1, key.length() - 1).replace('_', ' ') + " not found"));
    }

    /** Rows of key whose "_user_ids" hold the user. */
    private List<JsonObject> mine(String key, int user) {
        return list(key).stream().filter(o -> ids(o, "_user_ids").contains(user)).map(StandInServer::pub).collect(Collectors.toList());
    }

    /** The rows within radius metres of the request's lat/lng, nearest first. */
    private static List<JsonObject> near(Req r, List<JsonObject> rows, String latKey, String lngKey, double radius) {
        double lat = r.d("lat", 0), lng = r.d("lng", 0);
        return rows.stream().filter(o -> o.has(latKey) && o.has(lngKey))
                .filter(o -> metres(lat, lng, d(o, latKey), d(o, lngKey)) <= radius)
                .sorted(Comparator.comparingDouble(o -> metres(lat, lng, d(o, latKey), d(o, lngKey)))).collect(Collectors.toList());
    }

    /** out with "distance": metres from the request's lat/lng to the row. */
    private static JsonObject withDistance(Req r, JsonObject out, JsonObject row, String latKey, String lngKey) {
        out.addProperty("distance", Math.round(metres(r.d("lat", 0), r.d("lng", 0), d(row, latKey), d(row, lngKey))));
        return out;
    }

    /** Haversine distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    /** A deep copy without the server's own "_" keys. */
    private static <T extends JsonElement> T pub(T element) {
        @SuppressWarnings("unchecked") T copy = (T) element.deepCopy();
        strip(copy);
        return copy;
    }

    private static void strip(JsonElement e) {
        if (e.isJsonObject()) {
            e.getAsJsonObject().keySet().removeIf(k -> k.startsWith("_"));
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) strip(entry.getValue());
        } else if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) strip(item);
        }
    }

    /** Turns "day_offset" into "date" (yyyy-MM-dd from today). */
    private static void dated(JsonObject o) {
        if (o.has("day_offset")) o.addProperty("date", LocalDate.now().plusDays(o.remove("day_offset").getAsInt()).toString());
    }

    private static JsonObject ok(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        for (int k = 0; k < keysAndValues.length; k += 2) {
            Object v = keysAndValues[k + 1];
            if (v != null) o.add((String) keysAndValues[k], v instanceof JsonElement e ? e : GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return o;
    }

    private static java.util.stream.Collector<JsonElement, JsonArray, JsonArray> toArray() {
        return java.util.stream.Collector.of(JsonArray::new, JsonArray::add, (a, b) -> {
            a.addAll(b);
            return a;
        });
    }

    private static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String v : values) array.add(new JsonPrimitive(v));
        return array;
    }

    private static List<Integer> ids(JsonObject o, String key) {
        List<Integer> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsInt());
        return out;
    }

    private static int num(String value) {
        return Integer.parseInt(value.trim());
    }

    private static int i(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static double d(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean b(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }
}
