// Stand-in for the app's JSON-RPC server and S3 store, used by the tests and the start command:
// the in-memory state it answers from, loaded from seed.json on every reset().
package com.beltetix.stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's whole state. Every table is a public list of JSONObjects that keeps the field names
 * of seed.json, so a test can read or change it directly, e.g.
 * {@code server.state.trip(1001).getInt("status")} or {@code server.state.events}.
 * <ul>
 * <li>Dates are strings "yyyy-MM-ddTHH:mm:ss". Trips hold dtstart/dtend (local wall clock); events,
 * notes, messages and check-in/out items hold "at". In seed.json they are written relative to today
 * ("dayOffset" with "start"/"end" or "time") and resolved when loaded.</li>
 * <li>A trip keeps its technicians (foreman first, each with trtid, uid, isFrontMan, rsvp_status) in
 * "technicians" and the checklist IDs assigned to it in "checklists".</li>
 * <li>checkRows holds one tick per checklist item and object of a trip (tcid); {@link #checkRows}
 * keeps it in step with the trip's checklists and the location's systems.</li>
 * <li>Systems, stations, towers and faucets are flat tables linked by sysid/stid/tid.</li>
 * </ul>
 * Callers that change state while the server runs should hold the lock on this object.
 */
public class State {
    public static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    public final List<JSONObject> users = table("users"), accounts = table("accounts"), customers = table("customers"),
            locations = table("locations"), systems = table("systems"), stations = table("stations"),
            towers = table("towers"), faucets = table("faucets"), brands = table("brands"),
            distributors = table("distributors"), changeRequests = table("changeRequests"),
            checklists = table("checklists"), trips = table("trips"), checkRows = table("checkRows"),
            items = table("items"), scans = table("scans"), notes = table("notes"), events = table("events"),
            threads = table("threads"), messages = table("messages"), products = table("products"),
            languages = table("languages"), translations = table("translations"), devices = table("devices"),
            lastLocations = table("lastLocations");
    /** Plain-text build number served at /app.build. */
    public String appBuild = "";
    /** {S3AccessKey, S3SecretKey}: what GetAmazonAwsSettings hands out and the S3 store accepts. */
    public JSONObject aws = new JSONObject();
    public String scguid = "";

    private List<JSONObject> table(String name) {
        List<JSONObject> list = new ArrayList<>();
        tables.put(name, list);
        return list;
    }

    /** Replaces all state with the seed's, resolving relative dates against today. */
    void load(JSONObject seed) throws JSONException {
        for (Map.Entry<String, List<JSONObject>> t : tables.entrySet()) {
            t.getValue().clear();
            JSONArray rows = seed.optJSONArray(t.getKey());
            for (int i = 0; rows != null && i < rows.length(); i++)
                t.getValue().add(resolveDates(rows.getJSONObject(i)));
        }
        appBuild = seed.optString("appBuild", "1");
        aws = seed.getJSONObject("aws");
        scguid = seed.optString("scguid");
        int trtid = 1, evid = 1;
        for (JSONObject trip : trips)
            for (JSONObject tech : techs(trip)) set(tech, "trtid", trtid++);
        for (JSONObject e : events) set(e, "evid", evid++);
        for (JSONObject trip : trips) {
            for (JSONObject row : checkRows(trip)) set(row, "checked", trip.optBoolean("checklistsDone"));
            trip.remove("checklistsDone");
        }
    }

    private JSONObject resolveDates(JSONObject o) throws JSONException {
        if (!o.has("dayOffset")) return o;
        LocalDate day = today().plusDays(o.getInt("dayOffset"));
        for (String[] f : new String[][]{{"start", "dtstart"}, {"end", "dtend"}, {"time", "at"}})
            if (o.has(f[0])) o.put(f[1], fmt(day.atTime(LocalTime.parse((String) o.remove(f[0])))));
        o.remove("dayOffset");
        return o;
    }

    // ---- time ----
    public static LocalDate today() { return LocalDate.now(); }
    /** Local wall clock, the frame of trip times and event datestamps. */
    public static LocalDateTime now() { return LocalDateTime.now().withNano(0); }
    /** UTC, the frame of dateUtc on notes and messages. */
    public static LocalDateTime nowUtc() { return LocalDateTime.now(ZoneOffset.UTC).withNano(0); }
    public static String fmt(LocalDateTime t) { return DT.format(t); }
    public static LocalDateTime parse(String s) { return LocalDateTime.parse(s, DT); }

    // ---- finders ----
    public static JSONObject find(List<JSONObject> table, String key, long id) {
        for (JSONObject o : table) if (o.has(key) && o.optLong(key) == id) return o;
        return null;
    }
    public static List<JSONObject> where(List<JSONObject> table, Predicate<JSONObject> p) {
        return table.stream().filter(p).collect(Collectors.toList());
    }
    public static int nextId(List<JSONObject> table, String key, int floor) {
        int max = floor;
        for (JSONObject o : table) max = Math.max(max, o.optInt(key));
        return max + 1;
    }
    public JSONObject user(int uid) { return find(users, "uid", uid); }
    public JSONObject trip(int tripId) { return find(trips, "tripId", tripId); }
    public JSONObject location(int id) { return find(locations, "id", id); }
    public JSONObject system(int sysid) { return find(systems, "sysid", sysid); }
    public JSONObject station(int stid) { return find(stations, "stid", stid); }
    public JSONObject tower(int tid) { return find(towers, "tid", tid); }
    public JSONObject faucet(int fid) { return find(faucets, "fid", fid); }
    public JSONObject brand(int bid) { return find(brands, "bid", bid); }
    public JSONObject distributor(int did) { return find(distributors, "did", did); }
    /** A checklist template (root) by ID, or null. */
    public JSONObject checklist(int id) { return find(checklists, "ID", id); }

    public JSONObject userByEmail(String email) {
        for (JSONObject u : users) if (u.optString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }
    public JSONObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JSONObject u : users) if (token.equals(u.optString("token", null))) return u;
        return null;
    }
    public static String fullName(JSONObject user) {
        return user == null ? "" : (user.optString("firstname") + " " + user.optString("lastname")).trim();
    }

    // ---- trips ----
    public static List<JSONObject> techs(JSONObject trip) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = trip.optJSONArray("technicians");
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optJSONObject(i));
        return list;
    }
    /** The trip's technician entry for uid, or null when uid is not on the trip. */
    public static JSONObject tech(JSONObject trip, int uid) {
        for (JSONObject t : techs(trip)) if (t.optInt("uid") == uid) return t;
        return null;
    }
    public int nextTrtid() {
        int max = 0;
        for (JSONObject trip : trips) for (JSONObject t : techs(trip)) max = Math.max(max, t.optInt("trtid"));
        return max + 1;
    }
    public static List<Integer> ids(JSONArray a) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optInt(i));
        return list;
    }

    /** Records an event-log row (newest rows come first in the log) and returns it. */
    public JSONObject event(int uid, int tripId, int type, String note, double lat, double lng) {
        JSONObject e = json("evid", nextId(events, "evid", 0), "uid", uid, "tripId", tripId, "eventLogType", type,
                "at", fmt(now()), "note", note == null ? "" : note, "lat", lat, "long", lng);
        events.add(e);
        return e;
    }
    public static final Comparator<JSONObject> NEWEST_FIRST = Comparator.<JSONObject, String>comparing(e -> e.optString("at"))
            .thenComparingInt(e -> e.optInt("evid")).reversed();

    /** 1 = checked in, 2 = checked out, 0 = neither: the user's last check event on the trip. */
    public int checkState(int uid, int tripId) {
        return events.stream().filter(e -> e.optInt("uid") == uid && e.optInt("tripId") == tripId)
                .filter(e -> e.optInt("eventLogType") == 1 || e.optInt("eventLogType") == 2)
                .sorted(NEWEST_FIRST).findFirst().map(e -> e.optInt("eventLogType")).orElse(0);
    }

    // ---- systems ----
    public List<JSONObject> systemsAt(int locid) { return where(systems, s -> s.optInt("locid") == locid); }
    public List<JSONObject> stationsOf(int sysid) { return where(stations, s -> s.optInt("sysid") == sysid); }
    public List<JSONObject> towersOf(int stid) { return where(towers, t -> t.optInt("stid") == stid); }
    public List<JSONObject> faucetsOf(int tid) { return where(faucets, f -> f.optInt("tid") == tid); }
    public List<JSONObject> towersAt(int locid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : systemsAt(locid))
            for (JSONObject st : stationsOf(s.optInt("sysid"))) list.addAll(towersOf(st.optInt("stid")));
        return list;
    }
    public List<JSONObject> faucetsAt(int locid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : towersAt(locid)) list.addAll(faucetsOf(t.optInt("tid")));
        return list;
    }
    /** The system a station, tower or faucet (objType 8, 9, 10) belongs to. */
    public JSONObject systemOf(int objType, int id) {
        if (objType == 10) { JSONObject f = faucet(id); return f == null ? null : systemOf(9, f.optInt("tid")); }
        if (objType == 9) { JSONObject t = tower(id); return t == null ? null : systemOf(8, t.optInt("stid")); }
        JSONObject st = station(id);
        return st == null ? null : system(st.optInt("sysid"));
    }

    // ---- checklists ----
    /** Item nodes of a template tree in tree order (depth first), not counting the root. */
    public static List<JSONObject> nodes(JSONObject node) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray kids = node.optJSONArray("Children");
        for (int i = 0; kids != null && i < kids.length(); i++) {
            list.add(kids.optJSONObject(i));
            list.addAll(nodes(kids.optJSONObject(i)));
        }
        return list;
    }
    /** [template root, item] for an item ID inside some template, or null. */
    public JSONObject[] checklistItem(int id) {
        for (JSONObject root : checklists)
            for (JSONObject n : nodes(root)) if (n.optInt("ID") == id) return new JSONObject[]{root, n};
        return null;
    }

    /**
     * The trip's tick rows, created or dropped so they match what is assigned now: for a line
     * cleaning or system checklist one row per check item and system of its type at the location
     * (optional items only when their own ID is assigned), for towers and faucets one row per tower
     * or faucet, for a value added option one row. A row: tcid, tripId, clid (the assigned ID),
     * checklistType, objType, objId, itemId, rootId, checked.
     */
    public List<JSONObject> checkRows(JSONObject trip) {
        int tripId = trip.optInt("tripId"), locid = trip.optInt("locid");
        List<JSONObject> wanted = new ArrayList<>();
        for (int clid : ids(trip.optJSONArray("checklists"))) {
            JSONObject root = checklist(clid);
            List<JSONObject> itemsOf;
            if (root != null) {
                itemsOf = where(nodes(root), n -> n.optBoolean("IsCheckItem") && !n.optBoolean("IsOptional"));
            } else {
                JSONObject[] ri = checklistItem(clid);
                if (ri == null || !ri[1].optBoolean("IsOptional")) continue;
                root = ri[0];
                itemsOf = List.of(ri[1]);
            }
            int ct = root.optInt("ChecklistType"), rootId = root.optInt("ID");
            if (ct == 1 || ct == 2) {
                for (JSONObject s : systemsAt(locid))
                    if (s.optInt("type") == root.optInt("SystemTypeId"))
                        for (JSONObject item : itemsOf) wanted.add(row(trip, clid, ct, 7, s.optInt("sysid"), item.optInt("ID"), rootId));
            } else if (ct == 3) {
                for (JSONObject t : towersAt(locid)) wanted.add(row(trip, clid, ct, 9, t.optInt("tid"), rootId, rootId));
            } else if (ct == 4) {
                for (JSONObject f : faucetsAt(locid)) wanted.add(row(trip, clid, ct, 10, f.optInt("fid"), rootId, rootId));
            } else if (ct == 5) {
                wanted.add(row(trip, clid, ct, 16, locid, rootId, rootId));
            }
        }
        checkRows.removeIf(r -> r.optInt("tripId") == tripId && !wanted.contains(r));
        return wanted;
    }

    private JSONObject row(JSONObject trip, int clid, int ct, int objType, int objId, int itemId, int rootId) {
        int tripId = trip.optInt("tripId");
        for (JSONObject r : checkRows)
            if (r.optInt("tripId") == tripId && r.optInt("clid") == clid && r.optInt("objType") == objType
                    && r.optInt("objId") == objId && r.optInt("itemId") == itemId) return r;
        JSONObject r = json("tcid", nextId(checkRows, "tcid", 9000), "tripId", tripId, "clid", clid, "checklistType", ct,
                "objType", objType, "objId", objId, "itemId", itemId, "rootId", rootId, "checked", false);
        checkRows.add(r);
        return r;
    }

    /** "a,,b," → "a,b": the non-empty names of a comma list. */
    public static String names(String list) {
        return java.util.Arrays.stream(list.split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.joining(","));
    }

    // ---- JSON helpers without checked exceptions ----
    /** A JSONObject from key/value pairs; a null value becomes JSON null. */
    public static JSONObject json(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) set(j, (String) kv[i], kv[i + 1]);
        return j;
    }
    public static JSONObject set(JSONObject j, String key, Object value) {
        try {
            return j.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    public static JSONArray arr(List<?> list) {
        JSONArray a = new JSONArray();
        for (Object x : list) a.put(x);
        return a;
    }
}
