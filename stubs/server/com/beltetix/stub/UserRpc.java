// Stand-in for the app's JSON-RPC server and S3 store, used by the tests and the start command:
// sign-in, user settings, languages, devices, location, messages and other per-user methods.
package com.beltetix.stub;

import static com.beltetix.stub.State.json;
import static com.beltetix.stub.State.set;
import static com.beltetix.stub.StubServer.TECH_API;

import com.beltetix.stub.StubServer.Args;
import com.beltetix.stub.StubServer.Handler;

import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserRpc {
    private static final DateTimeFormatter LIST_DATE = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US);
    private final StubServer srv;
    private final State st;

    UserRpc(StubServer srv) {
        this.srv = srv;
        this.st = srv.state;
    }

    void register(Map<String, Handler> m) {
        m.put("AuthApi.GetAuthToken", this::getAuthToken);
        m.put(TECH_API + "SendPasswordResetLink", a -> {
            JSONObject u = st.userByEmail(a.string(0));
            if (u != null) set(u, "passwordResetRequested", State.fmt(State.now()));
            return u != null;
        });
        m.put(TECH_API + "GetUserInfoAndSettings", a -> userInfo(a.user));
        m.put(TECH_API + "TechAcceptedTerms", a -> {
            set(a.user, "tech_accepted_terms_date", State.fmt(State.now()));
            return true;
        });
        m.put(TECH_API + "GetActiveLanguages", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject l : st.languages) out.put(json("name", l.optString("name"), "locale_settings", l.optString("locale_settings")));
            return out;
        });
        m.put(TECH_API + "GetAndroidTranslationsByLngCode", a -> {
            String code = a.string(0).trim().toUpperCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            for (JSONObject t : st.translations)
                if (t.optString("code").equals(code)) out.put(json("android_key", t.optString("android_key"), "translation", t.optString("translation")));
            return out;
        });
        m.put(TECH_API + "registerDeviceAndroid", a -> {
            String regId = a.string(0);
            st.devices.removeIf(d -> d.optString("regId").equals(regId));
            st.devices.add(json("uid", a.uid(), "regId", regId, "at", State.fmt(State.now())));
            return true;
        });
        m.put(TECH_API + "unregisterDevice", a -> st.devices.removeIf(d -> d.optString("regId").equals(a.string(0)) && d.optInt("uid") == a.uid()));
        m.put(TECH_API + "UpdateLastKnownLocation2", a -> {
            JSONArray extra = new JSONArray();
            for (int i = 2; i < a.params.length(); i++) extra.put(a.params.opt(i));
            st.lastLocations.removeIf(l -> l.optInt("uid") == a.uid());
            st.lastLocations.add(json("uid", a.uid(), "lat", a.number(0), "long", a.number(1), "extra", extra, "at", State.fmt(State.now())));
            return true;
        });
        m.put(TECH_API + "GetAmazonAwsSettings", a -> json("S3AccessKey", st.aws.optString("S3AccessKey"), "S3SecretKey", st.aws.optString("S3SecretKey")));
        m.put(TECH_API + "GetExternalProductsList", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject p : st.products) out.put(json("part_no", p.optString("part_no"), "name", p.optString("name"), "inventory", p.optDouble("inventory")));
            return out;
        });
        m.put(TECH_API + "GetServiceManagers", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject u : st.users)
                if (u.optString("role").equals("manager")) out.put(json("uid", u.optInt("uid"), "name", State.fullName(u), "img", srv.userImg(u)));
            return out;
        });
        m.put(TECH_API + "GetMessages", this::getMessages);
        m.put(TECH_API + "GetMessageThread", a -> {
            JSONArray out = new JSONArray();
            for (JSONObject msg : messagesOf(a.integer(0))) {
                JSONObject from = st.user(msg.optInt("fromUid"));
                out.put(json("dateUtc", msg.optString("at"), "isReceived", msg.optInt("fromUid") == a.uid() ? 0 : 1,
                        "fromName", State.fullName(from), "body", msg.optString("body"), "userImg", srv.userImg(from),
                        "files", msg.optString("files")));
            }
            return out;
        });
        m.put(TECH_API + "SetMessageAsRed", a -> {
            for (JSONObject msg : messagesOf(a.integer(0)))
                if (msg.optInt("toUid") == a.uid()) set(msg, "read", true);
            return true;
        });
        m.put(TECH_API + "SendMessage", this::sendMessage);
    }

    private Object getAuthToken(Args a) {
        JSONObject u = st.userByEmail(a.string(0));
        // Wrong credentials get no token: the app tells the user so itself.
        if (u == null || !u.optString("password").equals(a.string(1))) return "";
        if (u.optString("token").isEmpty()) set(u, "token", "tok-" + UUID.randomUUID());
        return u.optString("token");
    }

    private JSONObject userInfo(JSONObject u) {
        JSONObject info = json("uid", u.optInt("uid"), "firstname", u.optString("firstname"), "lastname", u.optString("lastname"),
                "email", u.optString("email"), "guid", u.optString("guid"),
                "units", u.optString("units", "us"), "currency", u.optString("currency", "$"),
                "tech_accepted_terms_date", u.optString("tech_accepted_terms_date"), "scguid", st.scguid,
                "translations", u.optJSONObject("translations") == null ? new JSONObject() : u.optJSONObject("translations"));
        for (String flag : new String[]{"enable_gps", "allow_expenses", "enable_surveys", "allow_notime", "allowTripEdit",
                "allow_tech_edit", "allow_system_builder"})
            set(info, flag, u.optBoolean(flag, flag.equals("enable_gps")));
        return info;
    }

    private List<JSONObject> messagesOf(int threadId) {
        List<JSONObject> list = State.where(st.messages, msg -> msg.optInt("threadId") == threadId);
        list.sort(Comparator.<JSONObject, String>comparing(msg -> msg.optString("at")).thenComparingInt(msg -> msg.optInt("mid")));
        return list;
    }

    private JSONObject last(JSONObject thread) {
        List<JSONObject> msgs = messagesOf(thread.optInt("id"));
        return msgs.isEmpty() ? new JSONObject() : msgs.get(msgs.size() - 1);
    }

    /** Threads of the user, latest message first; "from" is the other party, whom a reply goes to. */
    private Object getMessages(Args a) {
        List<JSONObject> mine = State.where(st.threads, t -> State.ids(t.optJSONArray("uids")).contains(a.uid()));
        JSONArray out = new JSONArray();
        mine.sort(Comparator.<JSONObject, String>comparing(t -> last(t).optString("at", "")).reversed());
        for (JSONObject t : mine) {
            JSONObject last = last(t);
            int other = State.ids(t.optJSONArray("uids")).stream().filter(u -> u != a.uid()).findFirst().orElse(a.uid());
            JSONObject ou = st.user(other);
            String at = last.optString("at", "");
            out.put(json("id", t.optInt("id"), "title", t.optString("title"), "fromUid", other, "fromName", State.fullName(ou),
                    "imageUrl", srv.userImg(ou), "userImg", srv.userImg(ou), "body", last.optString("body", ""),
                    "date", at.isEmpty() ? "" : LIST_DATE.format(State.parse(at))));
        }
        return out;
    }

    /** [uid, subject, body, "file,file,", threadId (-1 new)] → the thread id (also messages/<id>/ in S3). */
    private Object sendMessage(Args a) {
        int to = a.integer(0), threadId = a.integer(4);
        if (threadId <= 0) {
            threadId = State.nextId(st.threads, "id", 0);
            st.threads.add(json("id", threadId, "title", a.string(1, "").trim(), "uids", State.arr(List.of(a.uid(), to))));
        }
        st.messages.add(json("mid", State.nextId(st.messages, "mid", 0), "threadId", threadId, "fromUid", a.uid(),
                "toUid", to, "at", State.fmt(State.nowUtc()), "body", a.string(2, ""), "files", State.names(a.string(3, "")), "read", false));
        return threadId;
    }
}
