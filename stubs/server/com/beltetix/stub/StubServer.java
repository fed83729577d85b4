// Stand-in for the app's JSON-RPC server and S3 store, used by the tests and the start command:
// the HTTP server, the JSON-RPC transport and the routing to the handlers and the S3 store.
package com.beltetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One port serves the app's three remote parts:
 * <ul>
 * <li>{@code GET /JsonRPC.aspx?id=N&method=M&params=BASE64([token, args…])} and the same fields as a
 * form body in a POST (CheckListAPIver2.UpdateChecklist): the JSON-RPC methods of UserRpc, TripRpc
 * and ChecklistRpc, answered from {@link #state};</li>
 * <li>{@code GET /app.build}: the build number (state.appBuild);</li>
 * <li>{@code /bdplive/<key>}: the S3 bucket, path style ({@link #s3}); also the static image prefix.</li>
 * </ul>
 * Use from a test: {@code StubServer server = StubServer.start(port);} on the port of the app's
 * settings (bdp.rpcHost, bdp.staticPrefix, bdp.s3Endpoint); {@link #reset()} before each test;
 * assert on {@link #state} and {@link #calls}.
 * The seed file is the system property bdp.stubSeed, else stubs/server/seed.json under the
 * working directory.
 */
public class StubServer {
    /** A received JSON-RPC call: full method name, arguments after the token, caller uid (0 if none). */
    public static final class Received {
        public final String method;
        public final JSONArray params;
        public final int uid;
        Received(String method, JSONArray params, int uid) { this.method = method; this.params = params; this.uid = uid; }
        @Override public String toString() { return method + " " + params + " (uid " + uid + ")"; }
    }

    /** Thrown by handlers: becomes the error reply carrying the message. */
    static final class RpcError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        RpcError(String message) { super(message); }
    }

    interface Handler { Object call(Args a) throws Exception; }

    static final String TECH_API = "TechnicianAPIver2.", CHECKLIST_API = "CheckListAPIver2.";
    private static final Set<String> NO_TOKEN = Set.of("AuthApi.GetAuthToken", TECH_API + "SendPasswordResetLink");
    /** Sent with the token, which is empty at start before anyone logs in. */
    private static final Set<String> ANY_TOKEN = Set.of(TECH_API + "GetAndroidTranslationsByLngCode");

    public final State state = new State();
    public final S3Store s3 = new S3Store(this);
    /** Every JSON-RPC call received since the last reset, in order. */
    public final List<Received> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Handler> methods = new HashMap<>();
    private final HttpServer http;

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        new UserRpc(this).register(methods);
        new TripRpc(this).register(methods);
        new ChecklistRpc(this).register(methods);
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public String staticPrefix() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + S3Store.BUCKET + "/"; }

    /** The URL of a user's picture under the static prefix. */
    String userImg(JSONObject u) {
        return u == null ? "" : staticPrefix() + "images/users/user" + u.optString("guid") + ".png";
    }

    /** Reloads all state from the seed file, reseeds the S3 store and clears {@link #calls}. */
    public void reset() {
        synchronized (state) {
            try {
                state.load(new JSONObject(readSeed()));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot load the seed: " + e.getMessage(), e);
            }
            s3.reseed();
            calls.clear();
        }
    }

    /** The calls whose full method name ends with the given name, e.g. "CheckInVer2". */
    public List<Received> callsTo(String method) {
        synchronized (calls) {
            return calls.stream().filter(c -> c.method.endsWith(method)).collect(Collectors.toList());
        }
    }

    private static String readSeed() throws IOException {
        String prop = System.getProperty("bdp.stubSeed");
        return Files.readString(prop != null ? Paths.get(prop) : Paths.get("stubs", "server", "seed.json"));
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.equalsIgnoreCase("/JsonRPC.aspx")) {
                rpc(ex);
            } else if (path.equals("/app.build")) {
                String build;
                synchronized (state) { build = state.appBuild; }
                send(ex, 200, "text/plain; charset=utf-8", build.getBytes(StandardCharsets.UTF_8));
            } else {
                s3.handle(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** Splits "a=b&c=d" and percent-decodes each value; '+' is kept as it is (it belongs to Base64). */
    static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(percentDecode(pair.substring(0, eq)), percentDecode(pair.substring(eq + 1)));
        }
        return map;
    }

    static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                int v = hex(s, i + 1);
                if (v >= 0) {
                    out.write(v);
                    i += 2;
                    continue;
                }
            }
            int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
            byte[] b = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            i = end - 1;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(String s, int at) {
        if (at + 2 > s.length()) return -1;
        try {
            return Integer.parseInt(s.substring(at, at + 2), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Base64 of the UTF-8 JSON array; a '+' that arrived as a space is put back, line breaks dropped. */
    static JSONArray decodeParams(String p) throws Exception {
        if (p == null || p.isEmpty()) return new JSONArray();
        String b64 = p.replace(' ', '+').replaceAll("[\\r\\n\\t]", "");
        return new JSONArray(new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8));
    }

    private void rpc(HttpExchange ex) throws IOException {
        String raw = ex.getRequestMethod().equals("POST")
                ? new String(readBody(ex), StandardCharsets.UTF_8).trim() : ex.getRequestURI().getRawQuery();
        Map<String, String> f = form(raw);
        String method = f.getOrDefault("method", "");
        String id = f.get("id");
        JSONObject reply = State.json("id", id == null ? null : id.matches("-?\\d{1,18}") ? (Object) Long.parseLong(id) : id,
                "method", method);
        try {
            JSONArray all;
            try {
                all = decodeParams(f.get("params"));
            } catch (Exception e) {
                throw new RpcError("Malformed params: " + e.getMessage());
            }
            synchronized (state) {
                JSONObject user = null;
                JSONArray args = all;
                if (!NO_TOKEN.contains(method)) {
                    user = state.userByToken(all.optString(0, ""));
                    args = new JSONArray();
                    for (int i = 1; i < all.length(); i++) args.put(all.opt(i));
                }
                calls.add(new Received(method, args, user == null ? 0 : user.optInt("uid")));
                Handler h = methods.get(method);
                if (method.isEmpty()) throw new RpcError("Missing method");
                if (h == null) throw new RpcError("Unknown method: " + method);
                if (user == null && !NO_TOKEN.contains(method) && !ANY_TOKEN.contains(method)) throw new RpcError("Invalid or expired token");
                Object result = h.call(new Args(args, user));
                State.set(reply, "result", result);
            }
        } catch (Exception e) {
            if (!(e instanceof RpcError)) e.printStackTrace();
            String msg = e instanceof RpcError ? e.getMessage() : "Server error: " + e;
            reply.remove("result");
            State.set(reply, "error", State.json("message", msg));
            State.set(reply, "message", msg);
        }
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The decoded arguments of one call (after the token) and the signed-in user. */
    static final class Args {
        private static final Pattern MS_DATE = Pattern.compile("Date\\((-?\\d+)");
        private static final DateTimeFormatter[] LOCAL = {
                new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("yyyy-MM-dd h:mm a").toFormatter(Locale.US),
                DateTimeFormatter.ofPattern("MM/dd/yyyy H:mm", Locale.US), State.DT};
        final JSONArray params;
        final JSONObject user;

        Args(JSONArray params, JSONObject user) { this.params = params; this.user = user; }

        int uid() { return user.optInt("uid"); }
        boolean has(int n) { return n < params.length() && !params.isNull(n); }
        Object raw(int n) {
            if (!has(n)) throw new RpcError("Missing argument " + (n + 1));
            return params.opt(n);
        }
        String string(int n) { return raw(n).toString(); }
        String string(int n, String def) { return has(n) ? string(n) : def; }
        double number(int n) {
            Object o = raw(n);
            if (o instanceof Number) return ((Number) o).doubleValue();
            try {
                return Double.parseDouble(o.toString().trim());
            } catch (NumberFormatException e) {
                throw new RpcError("Argument " + (n + 1) + " is not a number: " + o);
            }
        }
        double number(int n, double def) { return has(n) ? number(n) : def; }
        int integer(int n) { return (int) Math.round(number(n)); }
        boolean bool(int n) {
            Object o = raw(n);
            return o instanceof Boolean ? (Boolean) o : o.toString().equalsIgnoreCase("true") || o.toString().equals("1");
        }
        /** "\/Date(ms)\/" (the device's wall clock read as UTC), or one of the app's text formats. */
        LocalDateTime date(int n) {
            String s = string(n).trim();
            Matcher m = MS_DATE.matcher(s);
            if (m.find()) {
                long ms = Long.parseLong(m.group(1));
                return LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000), Math.floorMod(ms, 1000) * 1_000_000, ZoneOffset.UTC);
            }
            for (DateTimeFormatter f : LOCAL) {
                try {
                    return LocalDateTime.parse(s, f);
                } catch (Exception ignored) {
                }
            }
            throw new RpcError("Argument " + (n + 1) + " is not a date: " + s);
        }
        /** A comma list of ids such as "12,40," (empty parts skipped). */
        List<Integer> ids(int n) {
            List<Integer> list = new ArrayList<>();
            for (String part : string(n, "").split(","))
                if (!part.trim().isEmpty()) {
                    try {
                        list.add(Integer.parseInt(part.trim()));
                    } catch (NumberFormatException e) {
                        throw new RpcError("Not an id: " + part);
                    }
                }
            return list;
        }
    }
}
