// Stand-in for the app's REST server, which cannot be had here. It does the real work (key and
// credential checks, date windows, cancellations, prices, calendars, messages, notifications,
// password reset) over in-memory data seeded from stubs/server/seed.json; no answer is canned.
// Endpoints: the Retrofit interfaces in services/*Service.java.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Serves the app's API on 127.0.0.1:8089 for the one host user of the seed. Dates are "yyyy-MM-dd"
 * (DateUtils.DATE_FORMAT); message and notification times are "yyyy-MM-dd HH:mm:ss". Errors answer
 * {"error": "..."} with 400 (bad parameters), 401 (wrong user, password or code), 403 (wrong key),
 * 404 (unknown endpoint, room or reservation) or 409 (quick booking already answered).
 */
public final class ApiServer {

    public static final int PORT = 8089;
    static final String SEED_FILE = "stubs/server/seed.json";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String CANCELLED = "cancelada";
    private static final String PENDING = "pendiente";
    private static final String[] ROOM_KEYS = {"room_id", "name", "room_type", "price_high_season",
            "price_low_season", "price_high_season_to_own", "price_low_season_to_own"};
    private static final String[] RESERVATION_KEYS = {"res_id", "cas", "from_date", "to_date", "user_name",
            "user_email", "country", "adults", "childrens", "nights", "price_in_home", "status"};
    private static final String[] MESSAGE_KEYS = {"message_id", "message_sender", "message_send_to",
            "mesage_body", "reading", "message_date", "own_res_id", "draft"};

    private final HttpServer http;
    private final String key;
    private final LocalDate seedDay = LocalDate.now();
    /** The stored user tree: seed keys with real dates, plus password and internal keys. */
    private final JsonObject user;
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> feed = new ArrayList<>();
    private final Random random = new Random();
    private String pendingCode;
    private String lastCode;
    private long nextMessageId = 1;

    private ApiServer(JsonObject seed) throws IOException {
        key = seed.get("key").getAsString();
        user = seed.getAsJsonObject("user");
        for (JsonObject acc : objects(user, "accommodations")) {
            for (JsonObject room : objects(acc, "room")) {
                for (JsonObject ud : objects(room, "udetails"))
                    datesFromOffsets(ud, "from", "from_date", "to", "to_date");
                for (JsonObject res : objects(room, "reservations"))
                    datesFromOffsets(res, "from", "from_date", "to", "to_date");
            }
            for (JsonObject st : objects(acc, "statistics"))
                datesFromOffsets(st, "start", "start_date", "end", "end_date");
        }
        for (JsonObject m : objects(seed, "messages")) {
            LocalDate day = seedDay.plusDays(m.remove("days").getAsInt());
            m.addProperty("message_date", STAMP.format(day.atTime(LocalTime.parse(m.remove("time").getAsString()))));
            m.addProperty("delivered", false);
            messages.add(m);
            nextMessageId = Math.max(nextMessageId, m.get("message_id").getAsLong() + 1);
        }
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (JsonObject n : objects(seed, "notifications")) {
            n.addProperty("string_created", STAMP.format(now.plusMinutes(n.remove("minutes").getAsLong())));
            feed.add(n);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
    }

    // ---- public surface ----

    /** Loads stubs/server/seed.json (relative to the working directory) and starts serving. */
    public static ApiServer start() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8);
        ApiServer server = new ApiServer(JsonParser.parseString(text).getAsJsonObject());
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ApiServer server = start();
        System.out.println("apiserver: stand-in REST server listening on http://127.0.0.1:" + PORT
                + " (key " + server.key + ", user " + server.user.get("name").getAsString() + ")");
        Thread.currentThread().join(); // serve until the process is stopped
    }

    /** The day the seed offsets count from, plus dayOffset, as "yyyy-MM-dd". */
    public String date(int dayOffset) {
        return seedDay.plusDays(dayOffset).toString();
    }

    /** The password-reset code last sent (as if by SMS) to that user, or null. */
    public synchronized String lastCode(String userName) {
        return name().equals(userName) ? lastCode : null;
    }

    /** Adds an item, created now, to the host's notification feed. */
    public synchronized void queueNotification(String subtype, String message, String reason) {
        JsonObject n = new JsonObject();
        n.addProperty("subtype", subtype);
        n.addProperty("message", message);
        n.addProperty("reason", reason);
        n.addProperty("string_created", STAMP.format(LocalDateTime.now()));
        feed.add(n);
    }

    /** A copy of the stored user tree (with password, all rooms, reservations and ranges), or null. */
    public synchronized JsonObject user(String name) {
        return name().equals(name) ? user.deepCopy() : null;
    }

    /** A copy of the stored room (owner prices, "udetails", "reservations"), or null. */
    public synchronized JsonObject room(long roomId) {
        JsonObject room = findRoom(roomId);
        return room != null ? room.deepCopy() : null;
    }

    /** A copy of the stored reservation ("status", and "cancel_reason"/"quick_answer" once set), or null. */
    public synchronized JsonObject reservation(long resId) {
        JsonObject res = findReservation(resId);
        return res != null ? res.deepCopy() : null;
    }

    /** Copies of the reservation's stored messages, oldest first, each with its "delivered" flag. */
    public synchronized JsonArray messages(long resId) {
        JsonArray out = new JsonArray();
        for (JsonObject m : messages)
            if (m.get("own_res_id").getAsLong() == resId)
                out.add(m.deepCopy());
        return out;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement body;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> p = params(exchange);
            synchronized (this) {
                body = route(method, path, p);
            }
        } catch (ApiError e) {
            status = e.status;
            body = error(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = error(String.valueOf(e));
        }
        System.out.println("apiserver: " + method + " " + path + " -> " + status);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String method, String path, Map<String, String> p) {
        if (!key.equals(p.get("key")))
            throw new ApiError(403, "invalid key");
        String endpoint = method + " " + path.replaceFirst("\\.json$", "");
        switch (endpoint) {
            case "POST /api/v1/logins/mycasarentas":
                auth(p);
                return userJson(day(p, "start"), day(p, "end"));
            case "POST /api/v1/requests/changes/passes":
                return requestPass(p);
            case "POST /api/v1/changes/passes":
                return changePass(p);
            case "GET /api/v1/notifications":
                auth(p);
                return takeNotifications("true".equals(p.get("new_version")));
            case "GET /api/v1/messages":
                auth(p);
                return findMessages(day(p, "start"), day(p, "end"), p.get("find_all"));
            case "POST /api/v1/adds/messages":
                auth(p);
                return addMessage(p);
            case "POST /api/v1/adds/cancels/bookings":
                auth(p);
                return cancelBooking(required(p, "reservation"));
            case "POST /api/v1/updates/prices/rooms":
                auth(p);
                return updatePrices(required(p, "prices"));
            case "POST /api/v1/updates/calendars/rooms":
                auth(p);
                return updateCalendars(required(p, "availability"));
            case "POST /api/v1/adds/responses/quicks/bookings":
                auth(p);
                return answerQuickBooking(required(p, "cas"), p.get("availability"));
            case "GET /api/v1/statistics":
                auth(p);
                JsonObject acc = objects(user, "accommodations").get(0);
                JsonObject out = pick(acc, "own_id", "own_mcp_code", "own_name", "des_name");
                out.add("statistics", acc.get("statistics").deepCopy());
                return out;
            default:
                throw new ApiError(404, "no endpoint " + method + " " + path);
        }
    }

    // ---- endpoints ----

    private JsonElement requestPass(Map<String, String> p) {
        if (!name().equals(p.get("user")))
            throw new ApiError(401, "unknown user");
        String mobile = user.get("mobil_response").getAsString();
        if (mobile.isEmpty())
            throw new ApiError(400, "the user has no mobile to send the code to");
        pendingCode = lastCode = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        System.out.println("apiserver: password-reset code for " + name() + " (SMS to " + mobile + "): " + lastCode);
        return new JsonObject();
    }

    private JsonElement changePass(Map<String, String> p) {
        if (pendingCode == null || !pendingCode.equals(p.get("code")))
            throw new ApiError(401, "wrong code");
        user.addProperty("password", required(p, "password"));
        pendingCode = null;
        return userJson(LocalDate.now(), LocalDate.now().plusYears(1));
    }

    /** Pending feed items, each sent once; NEW_VERSION items wait for new_version=true. */
    private JsonElement takeNotifications(boolean withVersion) {
        JsonArray out = new JsonArray();
        for (Iterator<JsonObject> it = feed.iterator(); it.hasNext(); ) {
            JsonObject n = it.next();
            if (!withVersion && "NEW_VERSION".equals(n.get("subtype").getAsString()))
                continue;
            out.add(pick(n, "subtype", "message", "reason", "string_created"));
            it.remove();
        }
        return out;
    }

    /** Messages of the reservations overlapping [start, end]: all, or only the undelivered ones. */
    private JsonElement findMessages(LocalDate start, LocalDate end, String findAll) {
        if (!"0".equals(findAll) && !"1".equals(findAll))
            throw new ApiError(400, "find_all must be 0 or 1");
        List<Long> resIds = new ArrayList<>();
        for (JsonObject room : rooms())
            for (JsonObject res : objects(room, "reservations"))
                if (overlaps(res, start, end))
                    resIds.add(res.get("res_id").getAsLong());
        JsonArray out = new JsonArray();
        for (JsonObject m : messages) {
            if (!resIds.contains(m.get("own_res_id").getAsLong()))
                continue;
            if ("1".equals(findAll) || !m.get("delivered").getAsBoolean())
                out.add(pick(m, MESSAGE_KEYS));
            m.addProperty("delivered", true);
        }
        return out;
    }

    /** A message from the host to the reservation's guest; the host has it already, so it counts as delivered. */
    private JsonElement addMessage(Map<String, String> p) {
        JsonObject res = findReservation(number(required(p, "id_ownres"), "id_ownres"));
        if (res == null)
            throw new ApiError(404, "unknown reservation " + p.get("id_ownres"));
        JsonObject m = new JsonObject();
        m.addProperty("message_id", nextMessageId++);
        m.addProperty("message_sender", user.get("user_id").getAsLong());
        m.addProperty("message_send_to", res.get("guest_id").getAsLong());
        m.addProperty("mesage_body", required(p, "message"));
        m.addProperty("reading", 1);
        m.addProperty("message_date", STAMP.format(LocalDateTime.now()));
        m.addProperty("own_res_id", res.get("res_id").getAsLong());
        m.addProperty("draft", false);
        m.addProperty("delivered", true);
        messages.add(m);
        return pick(m, MESSAGE_KEYS);
    }

    /** "idRef-reason" or "idRef". */
    private JsonElement cancelBooking(String reservation) {
        int dash = reservation.indexOf('-');
        String id = dash < 0 ? reservation : reservation.substring(0, dash);
        JsonObject res = findReservation(number(id, "reservation"));
        if (res == null)
            throw new ApiError(404, "unknown reservation " + id);
        setStatus(res, CANCELLED);
        if (dash >= 0)
            res.addProperty("cancel_reason", reservation.substring(dash + 1));
        return new JsonObject();
    }

    /** Comma-joined "roomIdRef:ownerHigh:ownerLow" (Room.getPrices()); all checked before any is stored. */
    private JsonElement updatePrices(String prices) {
        List<Object[]> changes = new ArrayList<>();
        for (String item : prices.split(",")) {
            String[] f = item.split(":");
            if (f.length != 3)
                throw new ApiError(400, "bad prices item '" + item + "'");
            JsonObject room = findRoom(number(f[0], "room id"));
            if (room == null)
                throw new ApiError(404, "unknown room " + f[0]);
            changes.add(new Object[]{room, price(f[1]), price(f[2])});
        }
        for (Object[] c : changes) {
            ((JsonObject) c[0]).addProperty("price_high_season_to_own", (Double) c[1]);
            ((JsonObject) c[0]).addProperty("price_low_season_to_own", (Double) c[2]);
        }
        return roomJson((JsonObject) changes.get(0)[0], LocalDate.now(), LocalDate.now().plusYears(1));
    }

    /**
     * Comma-joined "roomIdRef:" + window start and end (yyyyMMdd) + one MMddMMdd per unavailable
     * range (ActivitiesUtil.generateStringRanges). Each room's ranges inside the window are replaced
     * by the given ones; the answer holds each such room with all its data from today to a year
     * ahead (widened to the window), since the app replaces all its local rows of the room with it.
     */
    private JsonElement updateCalendars(String availability) {
        List<Object[]> changes = new ArrayList<>();
        for (String entry : availability.split(",")) {
            int colon = entry.indexOf(':');
            String digits = colon < 0 ? "" : entry.substring(colon + 1);
            if (!digits.matches("(\\d{8}){2}(\\d{8})*"))
                throw new ApiError(400, "bad availability entry '" + entry + "'");
            JsonObject room = findRoom(number(entry.substring(0, colon), "room id"));
            if (room == null)
                throw new ApiError(404, "unknown room " + entry.substring(0, colon));
            LocalDate start = basicDate(digits.substring(0, 8));
            LocalDate end = basicDate(digits.substring(8, 16));
            if (end.isBefore(start))
                throw new ApiError(400, "window ends before it starts in '" + entry + "'");
            List<LocalDate[]> ranges = new ArrayList<>();
            for (int i = 16; i < digits.length(); i += 8) {
                LocalDate from = inWindow(monthDay(digits.substring(i, i + 4)), start, end);
                LocalDate to = inWindow(monthDay(digits.substring(i + 4, i + 8)), start, end);
                if (to.isBefore(from))
                    to = to.plusYears(1);
                ranges.add(new LocalDate[]{from, to});
            }
            changes.add(new Object[]{room, start, end, ranges});
        }
        Map<Long, JsonObject> answered = new LinkedHashMap<>();
        for (Object[] c : changes) {
            JsonObject room = (JsonObject) c[0];
            LocalDate start = (LocalDate) c[1], end = (LocalDate) c[2];
            @SuppressWarnings("unchecked") List<LocalDate[]> ranges = (List<LocalDate[]>) c[3];
            replaceRanges(room, start, end, ranges);
            LocalDate today = LocalDate.now();
            answered.put(room.get("room_id").getAsLong(), roomJson(room, start.isBefore(today) ? start : today,
                    end.isAfter(today.plusYears(1)) ? end : today.plusYears(1)));
        }
        JsonObject out = pick(accommodationOf((JsonObject) changes.get(0)[0]), "own_id", "own_mcp_code", "own_name", "des_name");
        JsonArray rooms = new JsonArray();
        for (JsonObject r : answered.values())
            rooms.add(r);
        out.add("room", rooms);
        return out;
    }

    /** Like UDetailsRepository.saveUDetailsFromRanges: parts of old ranges outside the window stay. */
    private void replaceRanges(JsonObject room, LocalDate start, LocalDate end, List<LocalDate[]> ranges) {
        List<JsonObject> old = new ArrayList<>();
        JsonArray kept = new JsonArray();
        for (JsonObject ud : objects(room, "udetails")) {
            if (!overlaps(ud, start, end)) {
                kept.add(ud);
                continue;
            }
            old.add(ud);
            String reason = text(ud, "reason");
            if (day(ud, "from_date").isBefore(start))
                kept.add(range(day(ud, "from_date"), start.minusDays(1), reason));
            if (day(ud, "to_date").isAfter(end))
                kept.add(range(end.plusDays(1), day(ud, "to_date"), reason));
        }
        for (LocalDate[] r : ranges) {
            String reason = "No disponible";
            for (JsonObject ud : old)
                if (!day(ud, "from_date").isAfter(r[0]) && !day(ud, "to_date").isBefore(r[0]) && text(ud, "reason") != null)
                    reason = text(ud, "reason");
            kept.add(range(r[0], r[1], reason));
        }
        List<JsonObject> sorted = objects(kept, null);
        sorted.sort((a, b) -> a.get("from_date").getAsString().compareTo(b.get("from_date").getAsString()));
        JsonArray udetails = new JsonArray();
        for (JsonObject ud : sorted)
            udetails.add(ud);
        room.add("udetails", udetails);
    }

    /** cas "CAS<code>" and availability 1/0 answer a pending request: it becomes confirmada or cancelada. */
    private JsonElement answerQuickBooking(String cas, String availability) {
        if (!"0".equals(availability) && !"1".equals(availability))
            throw new ApiError(400, "availability must be 1 or 0");
        String code = cas.startsWith("CAS") ? cas.substring(3) : cas;
        JsonObject found = null;
        for (JsonObject room : rooms())
            for (JsonObject res : objects(room, "reservations"))
                if (code.equals(res.get("cas").getAsString()))
                    found = res;
        if (found == null)
            throw new ApiError(404, "unknown cas " + cas);
        if (!PENDING.equals(found.getAsJsonObject("status").get("name").getAsString()))
            throw new ApiError(409, "request " + cas + " is not pending");
        found.addProperty("quick_answer", Integer.parseInt(availability));
        setStatus(found, "1".equals(availability) ? "confirmada" : CANCELLED);
        return new JsonObject();
    }

    // ---- JSON views ----

    /** The login answer: only the reservations and unavailable ranges overlapping [from, to]. */
    private JsonObject userJson(LocalDate from, LocalDate to) {
        if (to.isBefore(from))
            throw new ApiError(400, "end is before start");
        JsonObject out = pick(user, "user_id", "name", "mobil_response");
        JsonArray accs = new JsonArray();
        for (JsonObject acc : objects(user, "accommodations")) {
            JsonObject a = pick(acc, "own_id", "own_mcp_code", "own_name", "des_name", "own_commission_percent");
            JsonArray rooms = new JsonArray();
            for (JsonObject room : objects(acc, "room"))
                rooms.add(roomJson(room, from, to));
            a.add("room", rooms);
            a.add("statistics", acc.get("statistics").deepCopy());
            accs.add(a);
        }
        out.add("accommodations", accs);
        return out;
    }

    private JsonObject roomJson(JsonObject room, LocalDate from, LocalDate to) {
        JsonObject out = pick(room, ROOM_KEYS);
        JsonArray uds = new JsonArray();
        for (JsonObject ud : objects(room, "udetails"))
            if (overlaps(ud, from, to))
                uds.add(pick(ud, "from_date", "to_date", "reason"));
        JsonArray res = new JsonArray();
        for (JsonObject r : objects(room, "reservations"))
            if (overlaps(r, from, to))
                res.add(pick(r, RESERVATION_KEYS));
        out.add("udetails", uds);
        out.add("reservations", res);
        return out;
    }

    // ---- helpers ----

    private String name() {
        return user.get("name").getAsString();
    }

    private void auth(Map<String, String> p) {
        if (!name().equals(p.get("user")) || !user.get("password").getAsString().equals(p.get("password")))
            throw new ApiError(401, "wrong user or password");
    }

    private List<JsonObject> rooms() {
        List<JsonObject> rooms = new ArrayList<>();
        for (JsonObject acc : objects(user, "accommodations"))
            rooms.addAll(objects(acc, "room"));
        return rooms;
    }

    private JsonObject findRoom(long roomId) {
        for (JsonObject room : rooms())
            if (room.get("room_id").getAsLong() == roomId)
                return room;
        return null;
    }

    private JsonObject findReservation(long resId) {
        for (JsonObject room : rooms())
            for (JsonObject res : objects(room, "reservations"))
                if (res.get("res_id").getAsLong() == resId)
                    return res;
        return null;
    }

    private JsonObject accommodationOf(JsonObject room) {
        for (JsonObject acc : objects(user, "accommodations"))
            for (JsonObject r : objects(acc, "room"))
                if (r == room)
                    return acc;
        throw new IllegalStateException("room without accommodation");
    }

    private static void setStatus(JsonObject res, String status) {
        JsonObject s = new JsonObject();
        s.addProperty("name", status);
        res.add("status", s);
    }

    private void datesFromOffsets(JsonObject o, String fromOffset, String fromKey, String toOffset, String toKey) {
        o.addProperty(fromKey, date(o.remove(fromOffset).getAsInt()));
        o.addProperty(toKey, date(o.remove(toOffset).getAsInt()));
    }

    private static JsonObject range(LocalDate from, LocalDate to, String reason) {
        JsonObject r = new JsonObject();
        r.addProperty("from_date", from.toString());
        r.addProperty("to_date", to.toString());
        r.addProperty("reason", reason);
        return r;
    }

    /** Both ends inclusive (a reservation's to_date is its last night). */
    private static boolean overlaps(JsonObject o, LocalDate from, LocalDate to) {
        return !day(o, "from_date").isAfter(to) && !day(o, "to_date").isBefore(from);
    }

    /** The year that puts an MMdd in, or else nearest to, the window. */
    private static LocalDate inWindow(MonthDay md, LocalDate start, LocalDate end) {
        LocalDate best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int year = start.getYear() - 1; year <= end.getYear() + 1; year++) {
            LocalDate d = md.atYear(year);
            long distance = d.isBefore(start) ? ChronoUnit.DAYS.between(d, start)
                    : d.isAfter(end) ? ChronoUnit.DAYS.between(end, d) : 0;
            if (distance < bestDistance) {
                best = d;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static MonthDay monthDay(String mmdd) {
        try {
            return MonthDay.of(Integer.parseInt(mmdd.substring(0, 2)), Integer.parseInt(mmdd.substring(2)));
        } catch (RuntimeException e) {
            throw new ApiError(400, "bad MMdd '" + mmdd + "'");
        }
    }

    private static LocalDate basicDate(String yyyyMMdd) {
        try {
            return LocalDate.parse(yyyyMMdd, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            throw new ApiError(400, "bad date '" + yyyyMMdd + "'");
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static LocalDate day(JsonObject o, String key) {
        return LocalDate.parse(o.get(key).getAsString());
    }

    /** A "yyyy-MM-dd" request parameter. */
    private static LocalDate day(Map<String, String> p, String name) {
        try {
            return LocalDate.parse(required(p, name));
        } catch (RuntimeException e) {
            if (e instanceof ApiError)
                throw e;
            throw new ApiError(400, name + " must be yyyy-MM-dd");
        }
    }

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.isEmpty())
            throw new ApiError(400, "missing " + name);
        return value;
    }

    private static long number(String text, String what) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad " + what + " '" + text + "'");
        }
    }

    private static double price(String text) {
        try {
            double value = Double.parseDouble(text);
            if (Double.isFinite(value) && value >= 0)
                return value;
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new ApiError(400, "bad price '" + text + "'");
    }

    /** The JsonObject elements of o[key], or of o itself when key is null (o must be an array then). */
    private static List<JsonObject> objects(JsonElement o, String key) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement array = key == null ? o : o.getAsJsonObject().get(key);
        if (array != null && array.isJsonArray())
            for (JsonElement e : array.getAsJsonArray())
                list.add(e.getAsJsonObject());
        return list;
    }

    private static JsonObject pick(JsonObject src, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys)
            if (src.has(k))
                out.add(k, src.get(k).deepCopy());
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        return e;
    }

    /** Query string and form-encoded body, URL-decoded as UTF-8. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
        }
        parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
