// Stands in for the fitness-sync server (BuildConfig.BASE_URL_API, .../appv2/) that ServerAPI talks to.
package fitnesssync.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FitnessSyncServer {
    public static final String BASE_PATH = "/appv2/";
    private static final DateTimeFormatter DAILY_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss Z");
    private static final DateTimeFormatter UTC_SPACE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter UTC_T = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    /** What the server holds for one bearer token. */
    public static class User {
        public String connectionStatus = "disabled";
        public String lastSyncedUtc = "0000-00-00 00:00:00";
        public String lastSyncedTotalUtc = "";
        public final List<JsonObject> fitData = new ArrayList<>();
        public final Map<String, JsonObject> dailyTotals = new TreeMap<>(); // by yyyy-MM-dd, sorted
    }

    /** Minutes answered as background_frequency on each daily-total post. */
    public volatile int backgroundFrequency;
    private final Map<String, User> users = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    public FitnessSyncServer(int port, int backgroundFrequencyMinutes) throws IOException {
        backgroundFrequency = backgroundFrequencyMinutes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "fitness-sync-server"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Started from a daemon thread: the JDK's dispatcher thread inherits that, so it never holds the JVM open. */
    public void start() {
        Thread t = new Thread(server::start, "fitness-sync-server-start");
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH; }

    public synchronized User user(String token) { return users.computeIfAbsent(token, t -> new User()); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (!path.startsWith(BASE_PATH)) { send(ex, 404, error("not found")); return; }
            if (token.isEmpty()) { send(ex, 401, error("unauthorized")); return; }
            String route = method + " " + path.substring(BASE_PATH.length());
            JsonObject answer;
            try {
                synchronized (this) {
                    User u = user(token);
                    switch (route) {
                        case "GET googlefit/mvm-status": answer = getStatus(u); break;
                        case "POST googlefit/mvm-status": answer = postStatus(u, JsonParser.parseString(body).getAsJsonObject()); break;
                        case "POST googlefit/mvm-daily-total": answer = postDaily(u, JsonParser.parseString(body).getAsJsonArray()); break;
                        case "POST googlefit/distance": answer = postDistance(u, JsonParser.parseString(body).getAsJsonArray()); break;
                        default: answer = null;
                    }
                }
            } catch (RuntimeException e) { // malformed JSON, wrong shape, unparseable date
                send(ex, 400, error("bad request: " + e.getMessage()));
                return;
            }
            if (answer == null) send(ex, 404, error("not found"));
            else send(ex, 200, answer);
        } finally {
            ex.close();
        }
    }

    private JsonObject getStatus(User u) {
        JsonObject o = ok();
        o.addProperty("connection_status", u.connectionStatus);
        o.addProperty("last_synced_utc", u.lastSyncedUtc);
        o.addProperty("last_synced_total_utc", u.lastSyncedTotalUtc);
        return o;
    }

    private JsonObject postStatus(User u, JsonObject body) {
        JsonElement s = body.get("connection_status");
        String status = s == null || s.isJsonNull() ? null : s.getAsString();
        if (!"enabled".equals(status) && !"disabled".equals(status)) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("error_msg", "connection_status must be enabled or disabled, got " + status);
            return o;
        }
        u.connectionStatus = status;
        JsonObject o = ok();
        o.addProperty("connection_status", status);
        return o;
    }

    private JsonObject postDaily(User u, JsonArray totals) {
        Instant newest = null;
        for (JsonElement e : totals) {
            JsonObject d = e.getAsJsonObject();
            String date = d.get("date").getAsString();
            Instant at = OffsetDateTime.parse(date, DAILY_DATE).toInstant();
            u.dailyTotals.put(date.substring(0, 10), d);
            if (newest == null || at.isAfter(newest)) newest = at;
        }
        if (newest != null) u.lastSyncedTotalUtc = UTC_SPACE.format(newest);
        JsonObject o = ok();
        o.addProperty("background_frequency", backgroundFrequency);
        o.addProperty("latest_sync_utc", newest == null ? "" : UTC_T.format(newest));
        return o;
    }

    private JsonObject postDistance(User u, JsonArray data) {
        long newest = Long.MIN_VALUE;
        List<JsonObject> received = new ArrayList<>();
        for (JsonElement e : data) {
            JsonObject d = e.getAsJsonObject();
            newest = Math.max(newest, d.get("end_time").getAsLong());
            received.add(d);
        }
        u.fitData.addAll(received);
        if (newest != Long.MIN_VALUE) {
            String end = UTC_SPACE.format(Instant.ofEpochMilli(newest));
            if (end.compareTo(u.lastSyncedUtc) > 0) u.lastSyncedUtc = end;
        }
        return ok();
    }

    private static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("success", true); return o; }

    private static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error_msg", msg);
        return o;
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
