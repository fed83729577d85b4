// Stand-in for the app's JSON-RPC server and S3 store, used by the tests and the start command:
// the S3 bucket (path style) that the app uploads to and loads its images from.
package com.beltetix.stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Objects of the one bucket, in memory, keyed by object key. {@link #get}, {@link #keys} and
 * {@link #put} give tests direct access. reset() reseeds a small generated image for every
 * location, user, the service center and every seeded trip scan, so the app's image URLs resolve.
 * <p>
 * Requests: PUT object (plain body or aws-chunked framing), PUT with x-amz-copy-source (copy),
 * DELETE object, GET bucket (list: prefix, delimiter, max-keys), GET object.
 * Writes and listings need the access key GetAmazonAwsSettings hands out (Authorization
 * "…Credential=KEY/…" or "AWS KEY:…"); object reads are public, as the app uploads public-read.
 */
public class S3Store {
    public static final String BUCKET = "bdplive";

    public static final class S3Object {
        public final byte[] data;
        public final String contentType, etag;
        public final Instant lastModified;
        S3Object(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            this.etag = md5(data);
            this.lastModified = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        }
    }

    private final StubServer server;
    private final Map<String, S3Object> objects = new TreeMap<>();

    S3Store(StubServer server) { this.server = server; }

    public synchronized S3Object get(String key) { return objects.get(key); }
    public synchronized List<String> keys(String prefix) {
        List<String> list = new ArrayList<>();
        for (String k : objects.keySet()) if (k.startsWith(prefix)) list.add(k);
        return list;
    }
    public synchronized void put(String key, byte[] data, String contentType) { objects.put(key, new S3Object(data, contentType)); }

    synchronized void reseed() {
        objects.clear();
        State st = server.state;
        for (JSONObject l : st.locations) put("images/locations/" + l.optString("guid") + ".png", image(l.optString("guid"), "png"), "image/png");
        for (JSONObject u : st.users) put("images/users/user" + u.optString("guid") + ".png", image(u.optString("guid"), "png"), "image/png");
        put("images/servicecenters/" + st.scguid + ".png", image(st.scguid, "png"), "image/png");
        for (JSONObject s : st.scans) {
            String name = s.optString("fileguid") + "." + s.optString("filetype");
            put("images/tripscans/" + name, image(name, "jpg"), "image/jpeg");
        }
    }

    private static final Map<String, byte[]> IMAGES = new java.util.concurrent.ConcurrentHashMap<>();

    /** A 96x96 image: a circle on a dark background, in hues derived from the seed text (made once, then reused). */
    private static byte[] image(String seed, String format) {
        return IMAGES.computeIfAbsent(seed + "." + format, k -> draw(seed, format));
    }

    private static byte[] draw(String seed, String format) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int h = seed.hashCode();
        int bg = Color.HSBtoRGB((h & 0xff) / 255f, 0.6f, 0.25f), fg = Color.HSBtoRGB((h >>> 8 & 0xff) / 255f, 0.6f, 0.5f);
        for (int y = 0; y < 96; y++)
            for (int x = 0; x < 96; x++) img.setRGB(x, y, (x - 48) * (x - 48) + (y - 48) * (y - 48) < 24 * 24 ? fg : bg);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----
    void handle(HttpExchange ex) throws IOException {
        String path = StubServer.percentDecode(ex.getRequestURI().getRawPath());
        String rest = path.startsWith("/") ? path.substring(1) : path;
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String key = slash < 0 ? "" : rest.substring(slash + 1);
        String method = ex.getRequestMethod();
        // Only path-style addressing is read here; S3 also accepts the bucket in the Host name,
        // which this stub answers with NoSuchBucket.
        if (!bucket.equals(BUCKET)) { error(ex, 404, "NoSuchBucket", "The specified bucket does not exist"); return; }
        // Only GET counts as a read, so a HEAD on an object needs the access key here, unlike S3,
        // where public-read objects allow an anonymous HEAD.
        boolean read = key.length() > 0 && method.equals("GET");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the access key ID is compared and the request signature is never verified, whereas
        // S3 rejects a bad signature with SignatureDoesNotMatch.
        if ((!read || auth != null) && !authorized(auth)) {
            StubServer.readBody(ex);
            // S3 reports an unknown key ID under the code InvalidAccessKeyId; this stub sends the
            // same message under AccessDenied.
            error(ex, 403, "AccessDenied", auth == null ? "Access Denied" : "The AWS Access Key Id you provided does not exist in our records.");
            return;
        }
        if (key.isEmpty()) {
            list(ex, StubServer.form(ex.getRequestURI().getRawQuery()));
            return;
        }
        switch (method) {
            case "PUT": put(ex, key); break;
            case "DELETE":
                StubServer.readBody(ex);
                synchronized (this) { objects.remove(key); }
                log("S3.DeleteObject", key);
                StubServer.send(ex, 204, null, null);
                break;
            default: {
                S3Object o = get(key);
                // The Range header is ignored and the whole object is returned, where S3 answers a
                // range request with 206 and only the requested bytes.
                if (o == null) { error(ex, 404, "NoSuchKey", "The specified key does not exist."); return; }
                ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(o.lastModified.atOffset(ZoneOffset.UTC)));
                StubServer.send(ex, 200, o.contentType, o.data);
            }
        }
    }

    private boolean authorized(String auth) {
        if (auth == null) return false;
        String key;
        int c = auth.indexOf("Credential=");
        if (c >= 0) {
            int end = auth.indexOf('/', c);
            key = end < 0 ? "" : auth.substring(c + "Credential=".length(), end);
        } else if (auth.startsWith("AWS ") && auth.indexOf(':') > 4) {
            key = auth.substring(4, auth.indexOf(':')).trim();
        } else {
            return false;
        }
        synchronized (server.state) {
            return !key.isEmpty() && key.equals(server.state.aws.optString("S3AccessKey"));
        }
    }

    private void put(HttpExchange ex, String key) throws IOException {
        byte[] body = StubServer.readBody(ex);
        String copySource = ex.getRequestHeaders().getFirst("x-amz-copy-source");
        if (copySource != null) {
            // Any versionId query is dropped and x-amz-metadata-directive is ignored, so the copy
            // always keeps the source's content type, while S3 with REPLACE takes the request's
            // headers.
            String src = StubServer.percentDecode(copySource.split("\\?")[0]).replaceFirst("^/?" + BUCKET + "/", "");
            S3Object o = get(src);
            if (o == null) { error(ex, 404, "NoSuchKey", "The specified key does not exist."); return; }
            put(key, o.data, o.contentType);
            log("S3.CopyObject", src + " -> " + key);
            S3Object copy = get(key);
            xml(ex, 200, "<CopyObjectResult><LastModified>" + iso(copy.lastModified) + "</LastModified><ETag>&quot;"
                    + copy.etag + "&quot;</ETag></CopyObjectResult>");
            return;
        }
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        // Chunk signatures are stripped but not checked, unlike S3, which verifies each one.
        if ((encoding != null && encoding.contains("aws-chunked")) || (sha != null && sha.startsWith("STREAMING-"))) body = decodeChunked(body);
        put(key, body, ex.getRequestHeaders().getFirst("Content-Type"));
        log("S3.PutObject", key);
        ex.getResponseHeaders().set("ETag", "\"" + get(key).etag + "\"");
        StubServer.send(ex, 200, null, new byte[0]);
    }

    /** Strips the framing "hex-size;chunk-signature=…\r\n data \r\n" … "0;chunk-signature=…\r\n\r\n". */
    static byte[] decodeChunked(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            if (eol + 1 >= in.length) throw new IllegalArgumentException("chunk header without CRLF");
            String header = new String(in, pos, eol - pos, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            pos = eol + 2;
            if (size == 0) return out.toByteArray();
            if (pos + size > in.length) throw new IllegalArgumentException("chunk longer than the body");
            out.write(in, pos, size);
            pos += size + 2;
        }
        throw new IllegalArgumentException("no final chunk");
    }

    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        String prefix = q.getOrDefault("prefix", ""), delimiter = q.getOrDefault("delimiter", "");
        // A max-keys above 1000 is used as given, while S3 returns at most 1000; marker,
        // continuation-token and list-type are ignored, so a truncated listing cannot be resumed
        // and always restarts from the first key.
        int max = q.containsKey("max-keys") ? Integer.parseInt(q.get("max-keys")) : 1000;
        StringBuilder contents = new StringBuilder();
        TreeSet<String> prefixes = new TreeSet<>();
        int count = 0;
        boolean truncated = false;
        synchronized (this) {
            for (Map.Entry<String, S3Object> e : objects.entrySet()) {
                String k = e.getKey();
                if (!k.startsWith(prefix)) continue;
                String common = null;
                if (!delimiter.isEmpty()) {
                    int d = k.indexOf(delimiter, prefix.length());
                    if (d >= 0) common = k.substring(0, d + delimiter.length());
                }
                if (common != null && prefixes.contains(common)) continue;
                if (count == max) { truncated = true; break; }
                count++;
                if (common != null) {
                    prefixes.add(common);
                    continue;
                }
                S3Object o = e.getValue();
                contents.append("<Contents><Key>").append(esc(k)).append("</Key><LastModified>").append(iso(o.lastModified))
                        .append("</LastModified><ETag>&quot;").append(o.etag).append("&quot;</ETag><Size>").append(o.data.length)
                        .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
        }
        StringBuilder x = new StringBuilder("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>")
                .append(BUCKET).append("</Name><Prefix>").append(esc(prefix)).append("</Prefix><MaxKeys>").append(max).append("</MaxKeys>");
        if (!delimiter.isEmpty()) x.append("<Delimiter>").append(esc(delimiter)).append("</Delimiter>");
        x.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        x.append(contents);
        for (String p : prefixes) x.append("<CommonPrefixes><Prefix>").append(esc(p)).append("</Prefix></CommonPrefixes>");
        x.append("</ListBucketResult>");
        log("S3.ListObjects", prefix);
        xml(ex, 200, x.toString());
    }

    private void log(String op, String key) {
        server.calls.add(new StubServer.Received(op, State.arr(List.of(key)), 0));
    }

    private static void error(HttpExchange ex, int code, String s3Code, String message) throws IOException {
        xml(ex, code, "<Error><Code>" + s3Code + "</Code><Message>" + esc(message) + "</Message><RequestId>stub</RequestId></Error>");
    }

    private static void xml(HttpExchange ex, int code, String body) throws IOException {
        StubServer.send(ex, code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String iso(Instant t) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(t.atOffset(ZoneOffset.UTC));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
