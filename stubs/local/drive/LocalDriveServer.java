/*
 * Stand-in for the Google Drive REST server (Drive API v3), which can not be reached here. A small HTTP server on
 * 127.0.0.1 that keeps files in memory and serves the calls the app's Drive client makes (CSGoogleDriveSyncableStorage,
 * CSGetStorageInfoTask): files.list with the query forms the app uses, files.create (metadata only, and with content
 * through a resumable upload), files.update (metadata, trash, content), files.get with alt=media, about.get
 * (storageQuota) and batch requests. The app's Drive client is pointed at it by the setting PSSettings.driveRootUrl.
 * A test can have it drop the connection of one upload, as a network failure would.
 */
package local.drive;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

/**
 * Every request goes through handle(), which reads the body and unzips it if gzipped, then lets
 * dispatch() route it by path and HTTP method. The public helpers let a test read and change the
 * stored files directly. All state sits in the files and uploads maps under the server's lock. A
 * resumable upload takes two calls: the first stores its metadata under a new upload id, and the
 * second must name that id in upload_id.
 */
public class LocalDriveServer {

    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /** One stored file or folder. */
    public static class Entry {
        public String id;
        public String name;
        public String mimeType;
        public String parent;
        public boolean trashed;
        public long modifiedTime;
        public byte[] content;
    }

    private static class Reply {
        int status = 200;
        String contentType = "application/json; charset=UTF-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new HashMap<>();
    }

    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final Gson gson = new Gson();
    private final long quotaLimit;
    private HttpServer server;
    private String dropUploadOf;

    /** Thrown inside a request to close its connection without an answer. */
    private static class DroppedConnection extends RuntimeException {
    }

    public LocalDriveServer(long quotaLimit) {
        this.quotaLimit = quotaLimit;
    }

    /** Starts on a free port of 127.0.0.1 and returns the root URL to give the Drive client. */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        // Outside the lock, which a request still in progress needs to finish.
        if (running != null) {
            running.stop(0);
        }
    }

    /** The files and folders not in the trash whose parent is the given id ("root" for the top). */
    public synchronized List<Entry> children(String parentId) {
        List<Entry> result = new ArrayList<>();
        for (Entry e : files.values()) {
            if (!e.trashed && parentId.equals(e.parent)) result.add(e);
        }
        return result;
    }

    public synchronized Entry get(String id) {
        return files.get(id);
    }

    /** Changes a file's content as another device would. */
    public synchronized void putContent(String id, byte[] content) {
        Entry e = files.get(id);
        e.content = content;
        e.modifiedTime = System.currentTimeMillis();
    }

    public synchronized void trash(String id) {
        files.get(id).trashed = true;
    }

    /** Closes the connection of the next upload that creates a file with this name, without an answer. */
    public synchronized void dropNextUpload(String name) {
        dropUploadOf = name;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange.getRequestHeaders(), exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        Reply reply;
        try {
            reply = dispatch(method, exchange.getRequestURI(), exchange.getRequestHeaders(), body);
        } catch (DroppedConnection e) {
            exchange.close();
            return;
        } catch (RuntimeException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readBody(Headers headers, InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        byte[] bytes = out.toByteArray();
        if ("gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding")) && bytes.length > 0) {
            ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
            new GZIPInputStream(new ByteArrayInputStream(bytes)).transferTo(unzipped);
            bytes = unzipped.toByteArray();
        }
        return bytes;
    }

    private synchronized Reply dispatch(String method, URI uri, Headers headers, byte[] body) throws IOException {
        String path = uri.getRawPath();
        Map<String, String> query = query(uri.getRawQuery());
        if (path.endsWith("batch/drive/v3")) {
            return batch(headers.getFirst("Content-Type"), body);
        }
        if (path.endsWith("drive/v3/about")) {
            JsonObject quota = new JsonObject();
            quota.addProperty("limit", String.valueOf(quotaLimit));
            quota.addProperty("usage", String.valueOf(usage()));
            JsonObject about = new JsonObject();
            about.add("storageQuota", quota);
            return json(about);
        }
        boolean upload = path.contains("/upload/drive/v3/files");
        String id = path.replaceFirst(".*/drive/v3/files/?", "");
        if (upload) {
            if (query.containsKey("upload_id")) {
                return finishUpload(query.get("upload_id"), body);
            }
            String uploadId = String.valueOf(ids.incrementAndGet());
            JsonObject meta = body.length == 0 ? new JsonObject() : parse(body);
            if (id.isEmpty() && meta.has("name") && meta.get("name").getAsString().equals(dropUploadOf)) {
                dropUploadOf = null;
                throw new DroppedConnection();
            }
            meta.addProperty("__target", id);
            String uploadType = headers.getFirst("X-Upload-Content-Type");
            if (!meta.has("mimeType") && uploadType != null && id.isEmpty()) meta.addProperty("mimeType", uploadType);
            uploads.put(uploadId, meta);
            Reply reply = new Reply();
            reply.headers.put("Location", "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            return reply;
        }
        if (id.isEmpty()) {
            if ("GET".equals(method)) return list(query);
            if ("POST".equals(method)) return json(toJson(create(parse(body), null)));
        } else {
            Entry entry = files.get(id);
            if (entry == null) return error(404, "File not found: " + id);
            if ("GET".equals(method)) {
                if ("media".equals(query.get("alt"))) {
                    Reply reply = new Reply();
                    reply.contentType = "application/octet-stream";
                    reply.body = entry.content == null ? new byte[0] : entry.content;
                    return reply;
                }
                return json(toJson(entry));
            }
            if ("PATCH".equals(method) || "PUT".equals(method)) {
                // Only name and trashed are taken from the metadata, and query parameters are not
                // read. Moving a file between parents or changing its mimeType has no effect here,
                // unlike the real Drive files.update.
                update(entry, parse(body), null);
                return json(toJson(entry));
            }
            if ("DELETE".equals(method)) {
                files.remove(id);
                Reply reply = new Reply();
                reply.status = 204;
                return reply;
            }
        }
        return error(405, method + " " + path);
    }

    private Reply finishUpload(String uploadId, byte[] content) {
        JsonObject meta = uploads.remove(uploadId);
        if (meta == null) return error(404, "Upload not found");
        String target = meta.remove("__target").getAsString();
        Entry entry;
        if (target.isEmpty()) {
            entry = create(meta, content);
        } else {
            entry = files.get(target);
            if (entry == null) return error(404, "File not found: " + target);
            update(entry, meta, content);
        }
        return json(toJson(entry));
    }

    private Entry create(JsonObject meta, byte[] content) {
        Entry entry = new Entry();
        // Ids are "f" followed by a counter value, unlike the long opaque ids the real Drive gives
        // out.
        entry.id = "f" + ids.incrementAndGet();
        entry.name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
        entry.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
        entry.parent = meta.has("parents") && meta.getAsJsonArray("parents").size() > 0
                ? meta.getAsJsonArray("parents").get(0).getAsString() : "root";
        entry.content = content;
        entry.modifiedTime = System.currentTimeMillis();
        files.put(entry.id, entry);
        return entry;
    }

    private static void update(Entry entry, JsonObject meta, byte[] content) {
        if (meta.has("name")) entry.name = meta.get("name").getAsString();
        if (meta.has("trashed")) entry.trashed = meta.get("trashed").getAsBoolean();
        if (content != null) entry.content = content;
        entry.modifiedTime = System.currentTimeMillis();
    }

    private Reply list(Map<String, String> query) {
        List<String[]> clauses = parseQuery(query.getOrDefault("q", ""));
        List<Entry> result = new ArrayList<>();
        for (Entry e : files.values()) {
            if (matches(e, clauses)) result.add(e);
        }
        Comparator<Entry> byTime = Comparator.comparingLong(e -> e.modifiedTime);
        String orderBy = query.getOrDefault("orderBy", "");
        result.sort(orderBy.startsWith("name") ? Comparator.<Entry, String>comparing(e -> e.name).thenComparing(byTime)
                : byTime);
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        // The page token is simply the index of the first entry to return, unlike the opaque
        // tokens of the real Drive. For example, 250 matches with pageSize 100 give the tokens
        // "100" and "200", and the third page has no nextPageToken.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        JsonObject list = new JsonObject();
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        for (int i = start; i < Math.min(result.size(), start + pageSize); i++) {
            array.add(toJson(result.get(i)));
        }
        list.add("files", array);
        if (start + pageSize < result.size()) {
            list.addProperty("nextPageToken", String.valueOf(start + pageSize));
        }
        return json(list);
    }

    /** Splits "a = 'x' and 'p' in parents and ..." into {field, operator, value} triples. */
    static List<String[]> parseQuery(String q) {
        List<String[]> clauses = new ArrayList<>();
        int i = 0;
        List<String> tokens = new ArrayList<>();
        while (i < q.length()) {
            char c = q.charAt(i);
            if (c == ' ') {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < q.length() && q.charAt(i) != '\'') {
                    if (q.charAt(i) == '\\' && i + 1 < q.length()) i++;
                    sb.append(q.charAt(i++));
                }
                i++;
                tokens.add(sb.toString());
            } else {
                int j = i;
                while (j < q.length() && q.charAt(j) != ' ') j++;
                tokens.add(q.substring(i, j));
                i = j;
            }
        }
        // Clauses are read as groups of four tokens, and the joining word in each fourth slot is
        // never checked. A query joined with or is therefore treated as if joined with and, unlike
        // the real Drive query language.
        for (int t = 0; t + 2 < tokens.size() + 1; t += 4) {
            if (t + 2 >= tokens.size()) break;
            clauses.add(new String[]{tokens.get(t), tokens.get(t + 1), tokens.get(t + 2)});
        }
        return clauses;
    }

    private static boolean matches(Entry e, List<String[]> clauses) {
        for (String[] c : clauses) {
            String value = c[2].startsWith("'") ? c[2].substring(1) : c[2];
            boolean ok;
            // Only 'id' in parents, trashed, mimeType and name are understood; any other field
            // throws, which handle() turns into a 400 reply. For name and mimeType, any operator
            // other than = counts as "not equal", so forms such as contains are not supported as
            // on the real Drive.
            if ("in".equals(c[1])) {
                String parentId = c[0].substring(1);
                ok = parentId.equals(e.parent);
            } else if ("trashed".equals(c[0])) {
                ok = e.trashed == Boolean.parseBoolean(value);
            } else if ("mimeType".equals(c[0])) {
                ok = value.equals(e.mimeType) == "=".equals(c[1]);
            } else if ("name".equals(c[0])) {
                ok = value.equals(e.name) == "=".equals(c[1]);
            } else {
                throw new IllegalArgumentException("Unsupported query: " + c[0]);
            }
            if (!ok) return false;
        }
        return true;
    }

    private Reply batch(String contentType, byte[] body) throws IOException {
        String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String responseBoundary = "batch_" + ids.incrementAndGet();
        StringBuilder out = new StringBuilder();
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int http = part.indexOf("\r\n\r\n");
            if (http < 0 || part.trim().equals("--")) continue;
            String request = part.substring(http + 4);
            int headEnd = request.indexOf("\r\n\r\n");
            String head = headEnd < 0 ? request : request.substring(0, headEnd);
            String content = headEnd < 0 ? "" : request.substring(headEnd + 4).replaceFirst("\r\n$", "");
            String[] requestLine = head.split("\r\n")[0].split(" ");
            URI uri = URI.create(requestLine[1]);
            // Each part is dispatched with empty headers, so headers inside a batch part, such as
            // a method override or gzip encoding, are ignored here, unlike the real batch
            // endpoint.
            Reply reply = dispatch(requestLine[0], uri, new Headers(), content.getBytes(StandardCharsets.ISO_8859_1));
            out.append("--").append(responseBoundary).append("\r\nContent-Type: application/http\r\n\r\n")
                    .append("HTTP/1.1 ").append(reply.status).append(reply.status == 200 ? " OK" : " Error")
                    .append("\r\nContent-Type: ").append(reply.contentType).append("\r\nContent-Length: ")
                    .append(reply.body.length).append("\r\n\r\n")
                    .append(new String(reply.body, StandardCharsets.ISO_8859_1)).append("\r\n");
        }
        out.append("--").append(responseBoundary).append("--\r\n");
        Reply reply = new Reply();
        reply.contentType = "multipart/mixed; boundary=" + responseBoundary;
        reply.body = out.toString().getBytes(StandardCharsets.ISO_8859_1);
        return reply;
    }

    private long usage() {
        long total = 0;
        for (Entry e : files.values()) {
            if (e.content != null) total += e.content.length;
        }
        return total;
    }

    private JsonObject toJson(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("mimeType", e.mimeType);
        o.addProperty("trashed", e.trashed);
        com.google.gson.JsonArray parents = new com.google.gson.JsonArray();
        parents.add(e.parent);
        o.add("parents", parents);
        if (!FOLDER_MIME_TYPE.equals(e.mimeType)) {
            o.addProperty("md5Checksum", md5(e.content == null ? new byte[0] : e.content));
        }
        return o;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject parse(byte[] body) {
        return body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private Reply json(JsonObject o) {
        Reply reply = new Reply();
        reply.body = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private Reply error(int status, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", status);
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        Reply reply = json(o);
        reply.status = status;
        return reply;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
