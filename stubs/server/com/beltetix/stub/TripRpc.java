// Stand-in for the app's JSON-RPC server and S3 store, used by the tests and the start command:
// trips, their technicians, items, check-ins, scans and notes, accounts and the event log.
package com.beltetix.stub;

import static com.beltetix.stub.State.json;
import static com.beltetix.stub.State.set;
import static com.beltetix.stub.StubServer.TECH_API;

import com.beltetix.stub.StubServer.Args;
import com.beltetix.stub.StubServer.Handler;
import com.beltetix.stub.StubServer.RpcError;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trip lists are the signed-in user's trips (status 4 = deleted left out): next = from the given
 * day on, past = before it (newest first), daily = that day, open = that day with status 0 or 1,
 * pending = not yet answered RSVP (require_rsvp or survey) from today on.
 */
final class TripRpc {
    private static final Set<Integer> OPEN = Set.of(0, 1);
    private final StubServer srv;
    private final State st;

    TripRpc(StubServer srv) {
        this.srv = srv;
        this.st = srv.state;
    }

    void register(Map<String, Handler> m) {
        m.put(TECH_API + "GetNextTripsWithLimit", a -> list(a, t -> !day(t).isBefore(a.date(0).toLocalDate()), true));
        m.put(TECH_API + "GetPastTrips", a -> list(a, t -> day(t).isBefore(a.date(0).toLocalDate()), false));
        m.put(TECH_API + "GetDailyTrips", a -> list(a, t -> day(t).equals(a.date(0).toLocalDate()), true));
        m.put(TECH_API + "GetDailyOpenTrips", a -> list(a, t -> day(t).equals(a.date(0).toLocalDate()) && OPEN.contains(t.optInt("status")), true));
        m.put(TECH_API + "GetPendingTrips", a -> list(a, t -> isPending(t, a.uid()) && !day(t).isBefore(State.today()), true));
        m.put(TECH_API + "GetTripTechicians", a -> {
            JSONArray out = new JSONArray();
            List<JSONObject> techs = State.techs(trip(a, 0));
            techs.sort(Comparator.comparing(e -> !e.optBoolean("isFrontMan")));
            for (JSONObject e : techs) out.put(techJson(st.user(e.optInt("uid")), e));
            return out;
        });
        m.put(TECH_API + "GetTechnicians", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject u : st.users) if (u.optString("role").equals("technician")) out.put(techJson(u, null));
            return out;
        });
        m.put(TECH_API + "updateTripTechnicians", a -> {
            JSONObject t = trip(a, 0);
            setTechs(t, a.ids(2), a.bool(4), a.uid(), false);
            set(t, "sendemail", a.bool(3));
            set(t, "require_rsvp", a.bool(4));
            return true;
        });
        m.put(TECH_API + "GetDefaultLocationTechnician", a -> {
            JSONObject u = st.user(location(a.integer(0)).optInt("defaultTech", -1));
            return u == null ? -1 : u.optInt("uid");
        });
        m.put(TECH_API + "getAccounts", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : st.accounts) out.put(json("id", c.optInt("id"), "cid", c.optInt("id"), "name", c.optString("name")));
            return out;
        });
        m.put(TECH_API + "getLocations", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject l : st.locations)
                if (l.optInt("accountId") == a.integer(0))
                    out.put(json("id", l.optInt("id"), "locid", l.optInt("id"), "name", l.optString("name"), "guid", l.optString("guid")));
            return out;
        });
        m.put(TECH_API + "GetCustomers", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : st.customers) out.put(json("id", c.optInt("id"), "name", c.optString("name")));
            return out;
        });
        m.put(TECH_API + "insertOrUpdateTrip", this::insertOrUpdateTrip);
        m.put(TECH_API + "CancelTrip", a -> {
            JSONObject t = trip(a, 0);
            if (!OPEN.contains(t.optInt("status"))) return false;
            set(t, "status", 3);
            st.event(a.uid(), t.optInt("tripId"), 3, a.string(1, ""), -1, -1);
            return true;
        });
        m.put(TECH_API + "DeclineTrip", a -> {
            JSONObject t = trip(a, 0);
            return rsvp(a, t, me(a, t), false);
        });
        m.put(TECH_API + "UpdateRSVPTripStatus", a -> {
            int trtid = a.integer(0);
            for (JSONObject t : st.trips)
                for (JSONObject e : State.techs(t))
                    if (e.optInt("trtid") == trtid) return rsvp(a, t, e, a.bool(1));
            throw new RpcError("Trip assignment " + trtid + " not found");
        });
        m.put(TECH_API + "GetRecurringTripItems", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject it : itemsOf(trip(a, 0).optInt("tripId"))) out.put(itemJson(it));
            return out;
        });
        m.put(TECH_API + "AddOrUpdateRecurringTripItem", this::addOrUpdateItem);
        m.put(TECH_API + "RemoveTripItem", a -> {
            JSONObject it = State.find(st.items, "tiid", a.integer(0));
            if (it == null) throw new RpcError("Trip item not found");
            adjustInventory(it, 0);
            st.items.remove(it);
            return true;
        });
        m.put(TECH_API + "ConfirmSignatureAndMakeInvoice", a -> {
            JSONObject t = trip(a, 0);
            set(t, "invoiced", true);
            set(t, "invoiceDate", State.fmt(State.now()));
            return true;
        });
        m.put(TECH_API + "GetTripCheckInOutStatus", a -> st.checkState(a.uid(), trip(a, 0).optInt("tripId")));
        m.put(TECH_API + "CheckInVer2", a -> {
            JSONObject t = trip(a, 0);
            st.event(a.uid(), t.optInt("tripId"), 1, "", a.number(1, -1), a.number(2, -1));
            timeItem(t, 1, false);
            return true;
        });
        m.put(TECH_API + "CheckOutVer2", a -> checkOut(a, trip(a, 0), 1, 0));
        m.put(TECH_API + "CheckOutAndSetTripStatusVer2", a -> {
            int status = a.integer(1);
            return checkOut(a, trip(a, 0), 2, status, status == 2 ? 4 : status == 6 ? 5 : 6);
        });
        m.put(TECH_API + "CheckOutAndUpdateSurveyStatus", a -> {
            int status = a.integer(1);
            return checkOut(a, trip(a, 0), 2, status, status == 2 ? 103 : status);
        });
        m.put(TECH_API + "GetTripScans", a -> {
            JSONArray out = new JSONArray();
            int id = trip(a, 0).optInt("tripId");
            for (JSONObject s : st.scans)
                if (s.optInt("tripId") == id) out.put(json("fileguid", s.optString("fileguid"), "filetype", s.optString("filetype")));
            return out;
        });
        m.put(TECH_API + "AssignFileToTrip", a -> {
            JSONObject t = trip(a, 0);
            st.scans.add(json("tripId", t.optInt("tripId"), "fileguid", a.string(1), "filetype", a.string(2, "jpg"), "uid", a.uid()));
            st.event(a.uid(), t.optInt("tripId"), 1001, "", -1, -1);
            return true;
        });
        m.put(TECH_API + "GetNotes", a -> {
            int id = trip(a, 0).optInt("tripId");
            List<JSONObject> list = State.where(st.notes, n -> n.optInt("tripId") == id);
            list.sort(Comparator.<JSONObject, String>comparing(n -> n.optString("at")).thenComparingInt(n -> n.optInt("mid")));
            JSONArray out = new JSONArray();
            for (JSONObject n : list) {
                JSONObject from = st.user(n.optInt("uid"));
                out.put(json("mid", n.optInt("mid"), "dateUtc", n.optString("at"), "isReceived", n.optInt("uid") == a.uid() ? 0 : 1,
                        "fromName", State.fullName(from), "body", n.optString("body"), "userImg", srv.userImg(from),
                        "photos", n.optString("photos"), "files", n.optString("files"), "parentid", id));
            }
            return out;
        });
        m.put(TECH_API + "SendNote", this::sendNote);
        m.put(TECH_API + "getEventLogByUser", a -> eventLog(a, 0, e -> true));
        m.put(TECH_API + "getEventLogByUserAndLocation", a -> {
            int locid = a.integer(0);
            return eventLog(a, 1, e -> st.trip(e.optInt("tripId")).optInt("locid") == locid);
        });
        m.put(TECH_API + "getServicedLocations", a -> {
            String since = State.fmt(State.now().minusDays(a.has(0) ? a.integer(0) : 60));
            Map<Integer, String> locs = new LinkedHashMap<>();
            for (JSONObject e : sortedEvents(a.uid(), e -> e.optString("at").compareTo(since) >= 0)) {
                JSONObject l = st.location(st.trip(e.optInt("tripId")).optInt("locid"));
                locs.putIfAbsent(l.optInt("id"), l.optString("name"));
            }
            JSONArray out = new JSONArray();
            locs.forEach((id, name) -> out.put(json("locid", id, "name", name)));
            return out;
        });
    }

    // ---- helpers ----
    private JSONObject trip(Args a, int n) {
        JSONObject t = st.trip(a.integer(n));
        if (t == null) throw new RpcError("Trip " + a.string(n) + " not found");
        return t;
    }

    private JSONObject location(int id) {
        JSONObject l = st.location(id);
        if (l == null) throw new RpcError("Location " + id + " not found");
        return l;
    }

    private JSONObject me(Args a, JSONObject t) {
        JSONObject e = State.tech(t, a.uid());
        if (e == null) throw new RpcError("You are not assigned to this trip");
        return e;
    }

    private static LocalDate day(JSONObject t) { return State.parse(t.optString("dtstart")).toLocalDate(); }

    private static boolean isPending(JSONObject t, int uid) {
        JSONObject e = State.tech(t, uid);
        return e != null && (t.optBoolean("require_rsvp") || t.optInt("issurvey") == 1) && e.isNull("rsvp_status")
                && OPEN.contains(t.optInt("status"));
    }

    private JSONArray list(Args a, Predicate<JSONObject> filter, boolean ascending) {
        int limit = a.has(1) ? a.integer(1) : Integer.MAX_VALUE;
        Comparator<JSONObject> byStart = Comparator.comparing(t -> t.optString("dtstart"));
        JSONArray out = new JSONArray();
        st.trips.stream().filter(t -> State.tech(t, a.uid()) != null && t.optInt("status") != 4).filter(filter)
                .sorted(ascending ? byStart : byStart.reversed()).limit(limit).forEach(t -> out.put(tripJson(t, a.uid())));
        return out;
    }

    /** A trip as the user sees it: the location's fields plus the user's RSVP, foreman flag and check state. */
    JSONObject tripJson(JSONObject t, int uid) {
        JSONObject l = st.location(t.optInt("locid")), e = State.tech(t, uid);
        int id = t.optInt("tripId");
        return json("tripId", id, "eid", id, "name", t.optString("name"), "title", t.optString("name"),
                "description", t.optString("description"), "locid", l.optInt("id"), "cid", l.optInt("accountId"),
                "locationName", l.optString("name"), "address", l.optString("address"), "citystatezip", l.optString("citystatezip"),
                "latitude1", l.optDouble("latitude"), "longitude1", l.optDouble("longitude"), "guid", l.optString("guid"),
                "email", l.optString("email"), "phone", l.optString("phone"), "contact", l.optString("contact"),
                "dtstart", t.optString("dtstart"), "dtend", t.optString("dtend"), "issurvey", t.optInt("issurvey"),
                "status", t.optInt("status"), "require_rsvp", t.optBoolean("require_rsvp"), "sendemail", t.optBoolean("sendemail"),
                "rsvp_status", e == null ? null : e.opt("rsvp_status"), "isFrontMan", e != null && e.optBoolean("isFrontMan"),
                "trtid", e == null ? 0 : e.optInt("trtid"), "eventLogType", st.checkState(uid, id),
                "recur_parent_id", t.opt("recur_parent_id"), "customerId", t.optInt("customerId", -1),
                "SO", t.optString("SO"), "internalType", t.optInt("internalType", 1));
    }

    private JSONObject techJson(JSONObject u, JSONObject entry) {
        return json("uid", u.optInt("uid"), "guid", u.optString("guid"), "technicianName", State.fullName(u), "phone", u.optString("phone"),
                "rsvp_status", entry == null ? null : entry.opt("rsvp_status"), "isFrontMan", entry != null && entry.optBoolean("isFrontMan"),
                "userImg", srv.userImg(u));
    }

    /** Replaces the trip's technicians by uids (first = foreman); kept ones keep their RSVP. */
    private void setTechs(JSONObject t, List<Integer> uids, boolean requireRsvp, int caller, boolean isNew) {
        JSONArray list = new JSONArray();
        for (int uid : uids) {
            JSONObject old = State.tech(t, uid);
            JSONObject e = old != null ? old : json("trtid", st.nextTrtid() + list.length(), "uid", uid,
                    "rsvp_status", !requireRsvp || (isNew && uid == caller) ? Boolean.TRUE : null);
            set(e, "isFrontMan", list.length() == 0);
            list.put(e);
        }
        set(t, "technicians", list);
    }

    private Object rsvp(Args a, JSONObject t, JSONObject entry, boolean yes) {
        set(entry, "rsvp_status", yes);
        st.event(a.uid(), t.optInt("tripId"), yes ? 7 : 8, "", -1, -1);
        return true;
    }

    private Object checkOut(Args a, JSONObject t, int latArg, int status, int... logTypes) {
        double lat = a.number(latArg, -1), lng = a.number(latArg + 1, -1);
        st.event(a.uid(), t.optInt("tripId"), 2, "", lat, lng);
        timeItem(t, 2, true);
        if (status != 0) {
            set(t, "status", status);
            for (int log : logTypes) st.event(a.uid(), t.optInt("tripId"), log, "", lat, lng);
        }
        return true;
    }

    /** The trip's check-in (1) or check-out (2) time item, set to now; an existing check-in time is kept. */
    private void timeItem(JSONObject t, int type, boolean overwrite) {
        JSONObject it = itemOfType(t.optInt("tripId"), type);
        if (it == null) {
            it = json("tiid", State.nextId(st.items, "tiid", 0), "tripId", t.optInt("tripId"), "itemtype", type, "name", "", "description", "");
            st.items.add(it);
        } else if (!overwrite) {
            return;
        }
        set(it, "at", State.fmt(State.now()));
    }

    private JSONObject itemOfType(int tripId, int type) {
        for (JSONObject it : st.items) if (it.optInt("tripId") == tripId && it.optInt("itemtype") == type) return it;
        return null;
    }

    private List<JSONObject> itemsOf(int tripId) {
        List<JSONObject> list = State.where(st.items, it -> it.optInt("tripId") == tripId);
        list.sort(Comparator.comparingInt(it -> it.optInt("tiid")));
        return list;
    }

    private static JSONObject itemJson(JSONObject it) {
        int type = it.optInt("itemtype");
        return json("tiid", it.optInt("tiid"), "itemtype", type, "name", it.optString("name"), "description", it.optString("description"),
                "value", type == 1 || type == 2 ? it.optString("at") : it.opt("value"));
    }

    /** [tiid (MIN_VALUE = new), itemtype, tripId, name, description, value]; a part's quantity comes off the product's inventory. */
    private Object addOrUpdateItem(Args a) {
        int tiid = a.integer(0), type = a.integer(1);
        JSONObject t = trip(a, 2);
        JSONObject it = tiid > 0 ? State.find(st.items, "tiid", tiid) : null;
        if (it == null && (type == 1 || type == 2)) it = itemOfType(t.optInt("tripId"), type);
        Object value = type == 1 || type == 2 ? State.fmt(a.date(5)) : (Object) a.number(5);
        if (it == null) {
            it = json("tiid", State.nextId(st.items, "tiid", 0), "tripId", t.optInt("tripId"), "itemtype", type);
            st.items.add(it);
        }
        adjustInventory(it, 0);
        set(it, "itemtype", type);
        set(it, "name", a.string(3, ""));
        set(it, "description", a.string(4, ""));
        set(it, type == 1 || type == 2 ? "at" : "value", value);
        adjustInventory(it, 1);
        return it.optInt("tiid");
    }

    /** sign 0 puts a part item's quantity back on the shelf, 1 takes it off. */
    private void adjustInventory(JSONObject it, int sign) {
        if (it.optInt("itemtype") != 6) return;
        for (JSONObject p : st.products)
            if (p.optString("part_no").equals(it.optString("name")))
                set(p, "inventory", p.optDouble("inventory") + (sign == 0 ? 1 : -1) * it.optDouble("value", 0));
    }

    /** [trip, title, description, locid, parentId, eventType, allDay, start, end, "uid,uid", sendEmail, requireRsvp, internalType (4 = survey), customerId, SO, "clid,clid"]. */
    private Object insertOrUpdateTrip(Args a) {
        String sid = a.string(0, "").trim();
        JSONObject t = sid.isEmpty() || sid.equals("0") ? null : trip(a, 0);
        JSONObject l = location(a.integer(3));
        List<Integer> techs = a.ids(9);
        if (techs.isEmpty()) techs = List.of(a.uid());
        boolean isNew = t == null;
        if (isNew) {
            t = json("tripId", State.nextId(st.trips, "tripId", 0), "status", 1, "technicians", new JSONArray());
            st.trips.add(t);
        }
        int parent = a.integer(4);
        set(t, "name", a.string(1, "").trim());
        set(t, "description", a.string(2, ""));
        set(t, "locid", l.optInt("id"));
        set(t, "recur_parent_id", parent == Integer.MIN_VALUE ? null : parent);
        set(t, "issurvey", a.integer(12) == 4 ? 1 : 0);
        set(t, "allday", a.bool(6));
        set(t, "dtstart", State.fmt(a.date(7)));
        set(t, "dtend", State.fmt(a.date(8)));
        set(t, "sendemail", a.bool(10));
        set(t, "require_rsvp", a.bool(11));
        set(t, "internalType", a.integer(12));
        set(t, "customerId", a.integer(13));
        set(t, "SO", a.string(14, ""));
        set(t, "checklists", State.arr(a.ids(15)));
        setTechs(t, techs, a.bool(11), a.uid(), isNew);
        return t.optInt("tripId");
    }

    /** [0, tripId, body, "name,name,", type]: names without an extension are photos (images/notes/<name>.jpg), others files. */
    private Object sendNote(Args a) {
        JSONObject t = trip(a, 1);
        String body = a.string(2, "");
        List<String> photos = new ArrayList<>(), files = new ArrayList<>();
        for (String name : State.names(a.string(3, "")).split(","))
            if (!name.isEmpty()) (name.contains(".") ? files : photos).add(name);
        int mid = State.nextId(st.notes, "mid", 0), id = t.optInt("tripId");
        st.notes.add(json("mid", mid, "tripId", id, "uid", a.uid(), "at", State.fmt(State.nowUtc()), "body", body,
                "photos", String.join(",", photos), "files", String.join(",", files), "type", a.string(4, "")));
        if (!body.trim().isEmpty()) st.event(a.uid(), id, 1000, body, -1, -1);
        if (!photos.isEmpty()) st.event(a.uid(), id, 1001, "", -1, -1);
        if (!files.isEmpty()) st.event(a.uid(), id, 1002, "", -1, -1);
        return mid;
    }

    private List<JSONObject> sortedEvents(int uid, Predicate<JSONObject> filter) {
        List<JSONObject> list = State.where(st.events, e -> e.optInt("uid") == uid && st.trip(e.optInt("tripId")) != null);
        list.removeIf(filter.negate());
        list.sort(State.NEWEST_FIRST);
        return list;
    }

    /** Rows of the user's event log, newest first, page (from 0) of size; each row carries its trip's fields. */
    private JSONArray eventLog(Args a, int pageArg, Predicate<JSONObject> filter) {
        int page = a.integer(pageArg), size = a.has(pageArg + 1) ? a.integer(pageArg + 1) : 20;
        JSONArray out = new JSONArray();
        sortedEvents(a.uid(), filter).stream().skip((long) Math.max(page, 0) * size).limit(size).forEach(e -> {
            JSONObject trip = st.trip(e.optInt("tripId")), row = tripJson(trip, a.uid());
            set(row, "eventName", trip.optString("name"));
            set(row, "locName", row.optString("locationName"));
            set(row, "datestamp", e.optString("at"));
            set(row, "eventLogType", e.optInt("eventLogType"));
            set(row, "note", e.optString("note"));
            out.put(row);
        });
        return out;
    }
}
