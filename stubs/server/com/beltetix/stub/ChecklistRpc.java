// Stand-in for the app's JSON-RPC server and S3 store, used by the tests and the start command:
// checklists, the systems of a location (system builder), faucet change requests and brands.
package com.beltetix.stub;

import static com.beltetix.stub.State.json;
import static com.beltetix.stub.State.set;
import static com.beltetix.stub.StubServer.CHECKLIST_API;
import static com.beltetix.stub.StubServer.TECH_API;

import com.beltetix.stub.StubServer.Args;
import com.beltetix.stub.StubServer.Handler;
import com.beltetix.stub.StubServer.RpcError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trip's checklists are the template IDs in its "checklists"; the ticks are State.checkRows.
 * BdpObjType per ChecklistType: 1 and 2 → 7 (system), 3 → 9 (tower), 4 → 10 (faucet), 5 → 16.
 * System types: 1 Glycol, 2 Direct Draw, 3 Air Cooled, 4 Juice, 5 Post Mix.
 */
final class ChecklistRpc {
    private static final String[] SECTION = {"", "Line cleaning", "Systems", "Towers", "Faucets", "Value added options"};
    private static final String[] SYSTEM_TYPE = {"", "Glycol", "Direct Draw", "Air Cooled", "Juice", "Post Mix"};
    private static final int[] OBJ_TYPE = {0, 7, 7, 9, 10, 16};
    private final State st;

    ChecklistRpc(StubServer srv) { this.st = srv.state; }

    void register(Map<String, Handler> m) {
        m.put(CHECKLIST_API + "GetTripChecklistsVer2", a -> tripChecklists(trip(a, 0)));
        m.put(CHECKLIST_API + "GetTripChecklistItems", a -> {
            JSONObject trip = trip(a, 0);
            JSONArray out = new JSONArray();
            List<Integer> listed = new ArrayList<>();
            for (JSONObject r : st.checkRows(trip)) {
                out.put(json("tcid", r.optInt("tcid"), "checked", r.optBoolean("checked"), "clid", r.optInt("clid"),
                        "checklistType", r.optInt("checklistType"), "objId", r.optInt("objId"), "objType", r.optInt("objType")));
                listed.add(r.optInt("clid"));
            }
            // A checklist with nothing to check at the location is still assigned: its clid alone.
            for (int clid : State.ids(trip.optJSONArray("checklists")))
                if (!listed.contains(clid)) out.put(json("clid", clid));
            return out;
        });
        m.put(CHECKLIST_API + "UpdateChecklist", this::updateChecklist);
        m.put(CHECKLIST_API + "GetCheckListSections", a -> sections());
        m.put(TECH_API + "GetSystem", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject s : st.systemsAt(a.integer(0))) out.put(systemJson(s));
            return out;
        });
        m.put(TECH_API + "InsertOrUpdateSystem", a -> saveNode(a, st.systems, "sysid", 7));
        m.put(TECH_API + "InsertOrUpdateStation", a -> saveNode(a, st.stations, "stid", 8));
        m.put(TECH_API + "InsertOrUpdateTower", a -> saveNode(a, st.towers, "tid", 9));
        m.put(TECH_API + "InsertOrUpdateFaucet", this::saveFaucet);
        m.put(TECH_API + "GetPendingSystemChangeRequests", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject r : st.changeRequests)
                if (r.optInt("locid") == a.integer(0) && r.optBoolean("pending"))
                    out.put(json("scrid", r.optInt("scrid"), "oldId", r.optInt("oldId"), "name", r.optString("name"), "bid", r.optInt("bid"),
                            "brand", r.optString("brand"), "did", r.optInt("did"), "distributor", r.optString("distributor"),
                            "notes", r.optString("notes")));
            return out;
        });
        m.put(TECH_API + "SendSystemChangeRequestNew", this::changeRequest);
        m.put(TECH_API + "GetBrandsAndDistributors", a -> {
            JSONArray brands = new JSONArray(), dists = new JSONArray();
            for (JSONObject b : st.brands) brands.put(json("bid", b.optInt("bid"), "brewery", b.optString("brewery"), "name", b.optString("name")));
            for (JSONObject d : st.distributors) dists.put(json("did", d.optInt("did"), "name", d.optString("name")));
            return json("brands", brands, "distributors", dists);
        });
    }

    private JSONObject trip(Args a, int n) {
        JSONObject t = st.trip(a.integer(n));
        if (t == null) throw new RpcError("Trip " + a.string(n) + " not found");
        return t;
    }

    /** One section per checklist type assigned to the trip, with its templates and tick rows. */
    private JSONArray tripChecklists(JSONObject trip) {
        List<JSONObject> rows = st.checkRows(trip);
        JSONArray out = new JSONArray();
        for (int ct = 1; ct <= 5; ct++) {
            List<JSONObject> roots = new ArrayList<>();
            for (int clid : State.ids(trip.optJSONArray("checklists"))) {
                JSONObject root = st.checklist(clid);
                if (root == null && st.checklistItem(clid) != null) root = st.checklistItem(clid)[0];
                if (root != null && root.optInt("ChecklistType") == ct && !roots.contains(root)) roots.add(root);
            }
            if (roots.isEmpty()) continue;
            JSONArray templates = new JSONArray(), items = new JSONArray();
            for (JSONObject root : roots)
                templates.put(json("BdpObjType", OBJ_TYPE[ct], "SystemTypeId", root.optInt("SystemTypeId"),
                        "Checklist", json("ID", root.optInt("ID"), "Name", root.optString("Name"), "Children", tree(root))));
            int total = 0, done = 0;
            for (JSONObject r : rows) {
                if (r.optInt("checklistType") != ct) continue;
                total++;
                if (r.optBoolean("checked")) done++;
                JSONObject sys = r.optInt("objType") == 7 ? st.system(r.optInt("objId")) : st.systemOf(r.optInt("objType"), r.optInt("objId"));
                items.put(json("tcid", r.optInt("tcid"), "ObjType", r.optInt("objType"), "ObjId", r.optInt("objId"),
                        "SystemTypeId", sys == null ? 0 : sys.optInt("type"), "SystemName", objectName(r),
                        "CheckListItemId", r.optInt("itemId"), "CheckListId", r.optInt("rootId"), "IsChecked", r.optBoolean("checked")));
            }
            out.put(json("ChecklistType", ct, "BdpObjTYpe", OBJ_TYPE[ct], "ChecklistTemplates", templates, "SectionChecklistItems", items,
                    "Completed", total > 0 && done == total ? "Completed" : done > 0 ? "Partially completed" : "Not started"));
        }
        return out;
    }

    private String objectName(JSONObject r) {
        int id = r.optInt("objId");
        switch (r.optInt("objType")) {
            case 7: return st.system(id).optString("name");
            case 9: return st.tower(id).optString("name") + " - " + st.systemOf(9, id).optString("name");
            case 10: return st.faucet(id).optString("name") + " - " + st.tower(st.faucet(id).optInt("tid")).optString("name");
            default: return st.checklist(r.optInt("rootId")).optString("Name");
        }
    }

    private static JSONArray tree(JSONObject node) {
        JSONArray out = new JSONArray();
        JSONArray kids = node.optJSONArray("Children");
        for (int i = 0; kids != null && i < kids.length(); i++) {
            JSONObject k = kids.optJSONObject(i);
            out.put(json("ID", k.optInt("ID"), "Name", k.optString("Name"), "IsOptional", k.optBoolean("IsOptional"),
                    "IsCheckItem", k.optBoolean("IsCheckItem"), "Children", tree(k)));
        }
        return out;
    }

    /** Every template a trip can be given, by section; an optional item is offered on its own. */
    private JSONArray sections() {
        JSONArray out = new JSONArray();
        for (int ct = 1; ct <= 5; ct++) {
            JSONArray children = new JSONArray();
            for (JSONObject root : st.checklists) {
                if (root.optInt("ChecklistType") != ct) continue;
                JSONArray lines = new JSONArray();
                for (JSONObject n : State.nodes(root)) if (!n.optBoolean("IsOptional")) lines.put(json("Name", n.optString("Name")));
                children.put(json("ID", root.optInt("ID"), "Name", root.optString("Name"), "Children", lines));
                for (JSONObject n : State.nodes(root))
                    if (n.optBoolean("IsOptional"))
                        children.put(json("ID", n.optInt("ID"), "Name", root.optString("Name") + ": " + n.optString("Name") + " (optional)",
                                "Children", new JSONArray()));
            }
            out.put(json("ChecklistType", ct, "BdpObjType", OBJ_TYPE[ct], "Name", SECTION[ct], "Children", children));
        }
        return out;
    }

    /** [tripId, "tcid,tcid,", "1,0,"]; tcid -1 (a box with no checklist row) is skipped. */
    private Object updateChecklist(Args a) {
        JSONObject trip = trip(a, 0);
        List<JSONObject> rows = st.checkRows(trip);
        List<Integer> tcids = a.ids(1), values = a.ids(2);
        for (int i = 0; i < tcids.size(); i++) {
            JSONObject row = State.find(rows, "tcid", tcids.get(i));
            if (row != null) set(row, "checked", values.get(i) == 1);
        }
        return true;
    }

    private JSONObject systemJson(JSONObject s) {
        JSONArray stations = new JSONArray();
        for (JSONObject stn : st.stationsOf(s.optInt("sysid"))) {
            JSONArray towers = new JSONArray();
            for (JSONObject t : st.towersOf(stn.optInt("stid"))) {
                JSONArray faucets = new JSONArray();
                for (JSONObject f : st.faucetsOf(t.optInt("tid"))) {
                    JSONObject b = st.brand(f.optInt("bid")), d = st.distributor(f.optInt("did"));
                    JSONObject fj = json("fid", f.optInt("fid"), "name", f.optString("name"), "bid", f.optInt("bid"),
                            "did", f.optInt("did"), "serviceable", f.optBoolean("serviceable"));
                    if (b != null) set(fj, "brand", b.optString("name"));
                    if (d != null) set(fj, "distributor", d.optString("name"));
                    faucets.put(fj);
                }
                towers.put(json("tid", t.optInt("tid"), "name", t.optString("name"), "faucets", faucets));
            }
            stations.put(json("stid", stn.optInt("stid"), "name", stn.optString("name"), "towers", towers));
        }
        int type = s.optInt("type");
        return json("sysid", s.optInt("sysid"), "name", s.optString("name"), "type", type,
                "typename", type > 0 && type < SYSTEM_TYPE.length ? SYSTEM_TYPE[type] : "", "stations", stations);
    }

    /**
     * [tripEid, id (≤ 0 new), system type or parent id, name]: a new system goes to the trip's
     * location, a new station under a system, a new tower under a station; name "" deletes the
     * node and everything under it.
     */
    private Object saveNode(Args a, List<JSONObject> table, String key, int objType) {
        int id = a.integer(1);
        String name = a.string(3, "").trim();
        JSONObject node;
        if (id > 0) {
            node = State.find(table, key, id);
            if (node == null) throw new RpcError("Item " + id + " not found");
            if (name.isEmpty()) {
                delete(objType, id);
                return true;
            }
        } else {
            node = json(key, State.nextId(table, key, 0));
            if (objType == 7) set(node, "locid", trip(a, 0).optInt("locid"));
            table.add(node);
        }
        set(node, "name", name);
        set(node, objType == 7 ? "type" : objType == 8 ? "sysid" : "stid", a.integer(2));
        return node.optInt(key);
    }

    private void delete(int objType, int id) {
        if (objType == 7) {
            for (JSONObject s : st.stationsOf(id)) delete(8, s.optInt("stid"));
            st.systems.removeIf(s -> s.optInt("sysid") == id);
        } else if (objType == 8) {
            for (JSONObject t : st.towersOf(id)) delete(9, t.optInt("tid"));
            st.stations.removeIf(s -> s.optInt("stid") == id);
        } else if (objType == 9) {
            st.faucets.removeIf(f -> f.optInt("tid") == id);
            st.towers.removeIf(t -> t.optInt("tid") == id);
        } else {
            st.faucets.removeIf(f -> f.optInt("fid") == id);
        }
    }

    /** [tripEid, towerId, faucetId (0 new), did, distributor, bid, brand, name]; name "" with ids -1 deletes. */
    private Object saveFaucet(Args a) {
        int fid = a.integer(2), did = a.integer(3), bid = a.integer(5);
        String name = a.string(7, "").trim();
        if (fid > 0 && name.isEmpty() && bid < 0 && did < 0) {
            delete(10, fid);
            return true;
        }
        JSONObject brand = resolve(st.brands, "bid", bid, a.string(6, "")), dist = resolve(st.distributors, "did", did, a.string(4, ""));
        JSONObject f = st.faucet(fid), tower = st.tower(a.integer(1));
        if (f == null) {
            if (tower == null) throw new RpcError("Tower " + a.string(1) + " not found");
            f = json("fid", State.nextId(st.faucets, "fid", 0), "serviceable", true,
                    "name", name.isEmpty() ? (brand != null ? brand.optString("name") : "Faucet " + (st.faucetsOf(tower.optInt("tid")).size() + 1)) : name);
            st.faucets.add(f);
        } else if (!name.isEmpty()) {
            set(f, "name", name);
        }
        if (tower != null) set(f, "tid", tower.optInt("tid"));
        set(f, "bid", brand == null ? 0 : brand.optInt("bid"));
        set(f, "did", dist == null ? 0 : dist.optInt("did"));
        return f.optInt("fid");
    }

    /** The brand/distributor the id names when its name matches; else the one with that name, made if new. */
    private static JSONObject resolve(List<JSONObject> table, String key, int id, String name) {
        JSONObject byId = id > 0 ? State.find(table, key, id) : null;
        name = name.trim();
        if (byId != null && (name.isEmpty() || byId.optString("name").equalsIgnoreCase(name))) return byId;
        if (name.isEmpty()) return null;
        for (JSONObject x : table) if (x.optString("name").equalsIgnoreCase(name)) return x;
        JSONObject made = json(key, State.nextId(table, key, 0), "name", name);
        if (key.equals("bid")) set(made, "brewery", "");
        table.add(made);
        return made;
    }

    /** [scrid (0 new), locid, 10, 1 add | 2 edit, bid, brand, did, distributor, towerId, faucetId, name, notes] → {Item1, Item2}. */
    private Object changeRequest(Args a) {
        int scrid = a.integer(0), locid = a.integer(1), type = a.integer(3), towerId = a.integer(8), fid = a.integer(9);
        JSONObject faucet = st.faucet(fid), req = State.find(st.changeRequests, "scrid", scrid);
        String brand = a.string(5, "").trim(), dist = a.string(7, "").trim(), name = a.string(10, "").trim();
        JSONObject b = resolveExisting(st.brands, "bid", a.integer(4), brand), d = resolveExisting(st.distributors, "did", a.integer(6), dist);
        boolean isNew = req == null;
        if (isNew) {
            req = json("scrid", State.nextId(st.changeRequests, "scrid", 0), "pending", true);
            st.changeRequests.add(req);
        }
        set(req, "locid", locid);
        set(req, "uid", a.uid());
        set(req, "serviceType", a.integer(2));
        set(req, "requestType", type);
        set(req, "towerId", type == 2 ? faucet.optInt("tid") : towerId);
        set(req, "oldId", type == 2 ? fid : 0);
        set(req, "name", !name.isEmpty() ? name : type == 2 ? faucet.optString("name") : "New faucet");
        set(req, "bid", b == null ? 0 : b.optInt("bid"));
        set(req, "brand", b == null ? brand : b.optString("name"));
        set(req, "did", d == null ? 0 : d.optInt("did"));
        set(req, "distributor", d == null ? dist : d.optString("name"));
        set(req, "notes", a.string(11, ""));
        return json("Item1", true, "Item2", isNew ? "Change request sent" : "Change request updated");
    }

    private static JSONObject resolveExisting(List<JSONObject> table, String key, int id, String name) {
        JSONObject byId = id > 0 ? State.find(table, key, id) : null;
        if (byId != null && (name.isEmpty() || byId.optString("name").equalsIgnoreCase(name))) return byId;
        for (JSONObject x : table) if (!name.isEmpty() && x.optString("name").equalsIgnoreCase(name)) return x;
        return null;
    }
}
