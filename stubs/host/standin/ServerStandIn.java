/*
 * Stand-in for the monitoring server that the app calls (HTTP under /appweb/ws/, WebSockets under
 * /exampleweb/), for running the app here. The real server relays to and commands BeiDou
 * terminals; this one keeps users, terminals, tracks, alerts, messages, fences, fence assignments
 * and authorizations in memory, seeded from server-data.json, and answers from that state on one
 * localhost port. Terminals are played by calling report(...).
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the monitoring server for the app from in-memory JSON state: start seeds it through load,
 * then serves on a MockWebServer whose dispatcher hands each request to handle. Paths under
 * /appweb/ws/ go to call, which answers login, registration and password change first, then
 * requires a valid user and password token for every other call and answers failures through
 * denied. Per-terminal rights come from allowed, which merges a user's own lists with
 * authorizations that are currently valid. Paths under /exampleweb/ open WebSockets that receive
 * pushes only after they send a MonitoringTerminals list, and report plays a terminal by storing a
 * position, message or status record and pushing it to those sockets. Calls into state from
 * handle, report, the socket callbacks and the other public methods go through the instance's
 * monitor.
 */
public class ServerStandIn {
    // the key and iteration count util.SecurityUtils.encrypt uses
    private static final String KEY = "YOUR_ENCRYPTION_KEY";
    private static final List<String> SOCKETS = Arrays.asList("terminalSocket", "terminalLocationSocket",
            "terminalStatusSocket", "terminalStatusNumberSocket", "userBdMessageNewForNumberSocket",
            "userBdMessageNewForMessageSocket", "userBdMessageNewSocket", "logSocket");
    private static final List<String> ARRAY_PATHS = Arrays.asList("u/u/gd", "u/u/ga", "u/t/gts", "u/l/glt",
            "u/s/gv", "u/f/utf", "u/f/guf", "u/m/lms", "u/m/ns", "u/m/m");

    private final MockWebServer server = new MockWebServer();
    private double latestVersion;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> terminals = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> tracks = new HashMap<>();   // oldest first
    private final List<JSONObject> alerts = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, JSONObject> fences = new LinkedHashMap<>();
    private final List<JSONObject> assignments = new ArrayList<>();
    private final List<JSONObject> authorizations = new ArrayList<>();
    private final List<JSONObject> feedbacks = new ArrayList<>();
    private final Map<String, Long> lastRead = new HashMap<>();             // user + "\n" + terminal
    private final List<Subscriber> subscribers = new ArrayList<>();
    private int nextAlertId = 1;
    private int nextMessageId = 1;
    // false plays the server's BeiDou sending port being down: u/m/s then answers -1
    public volatile boolean sendPortReady = true;

    private static class Subscriber {
        String name;
        String user;
        WebSocket socket;
        Set<String> terminals = new HashSet<>();
    }

    /**
     * Starts the server on 127.0.0.1 (a free port), seeded from the JSON data file.
     */
    public static ServerStandIn start(String dataPath) throws IOException, JSONException {
        ServerStandIn s = new ServerStandIn();
        s.load(new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8)));
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.handle(request);
            }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), 0);
        return s;
    }

    /**
     * "127.0.0.1:port", the value for Settings.serverHost.
     */
    public String hostPort() {
        return "127.0.0.1:" + server.getPort();
    }

    /**
     * Sets the latest app version that c/s/lvn answers (seeded from latest_version).
     */
    public synchronized void setLatestVersion(double version) {
        latestVersion = version;
    }

    /**
     * The feedback received so far: user, title (t), source (s), detail (d), record_time.
     */
    public synchronized JSONArray feedbacks() {
        return new JSONArray(feedbacks);
    }

    /**
     * How many open sockets of that name are subscribed to terminal t (lets a caller wait until the
     * app's socket has sent its subscription).
     */
    public synchronized int subscriptions(String socket, String t) {
        int n = 0;
        for (Subscriber s : subscribers) {
            if (s.name.equals(socket) && s.terminals.contains(t)) {
                n++;
            }
        }
        return n;
    }

    public void shutdown() throws IOException {
        synchronized (this) {
            for (Subscriber s : subscribers) {
                s.socket.close(1001, null);
            }
            subscribers.clear();
        }
        server.shutdown();
    }

    /**
     * What a terminal reports. kind "position": terminal, x, y, [z, speed, direction].
     * kind "message": terminal, message, [user | phone, is_urgent]. kind "status": terminal,
     * update (new | updated | cleared, default new), for new: status_type, [record_x, record_y,
     * record_z, fence, alert_message]; for updated / cleared: [dataid] (default: the terminal's
     * latest uncleared record, for updated of the same status_type). All take [record_time] (ms,
     * default now). Stores it, pushes it to the sockets subscribed to the terminal, and returns
     * the stored record.
     */
    public synchronized JSONObject report(JSONObject r) throws JSONException {
        String kind = r.getString("kind");
        String t = r.getString("terminal");
        if (!terminals.containsKey(t)) {
            throw new IllegalArgumentException("unknown terminal " + t);
        }
        long time = r.optLong("record_time", System.currentTimeMillis());
        JSONObject stored;
        if ("position".equals(kind)) {
            stored = point(t, r, time);
            tracks.get(t).add(stored);
        } else if ("message".equals(kind)) {
            stored = new JSONObject().put("dataid", nextMessageId++).put("terminal", t).put("from_terminal", true)
                    .put("message", r.getString("message")).put("is_urgent", r.optBoolean("is_urgent", false))
                    .put("is_success", true).put("record_time", time);
            copy(r, stored, "user", "phone");
            messages.add(stored);
        } else if ("status".equals(kind)) {
            String update = r.optString("update", "new");
            if ("new".equals(update)) {
                stored = newAlert(t, r.getString("status_type"), time);
                copy(r, stored, "record_x", "record_y", "record_z", "fence", "alert_message");
            } else if ("updated".equals(update) || "cleared".equals(update)) {
                stored = findAlert(t, r.optInt("dataid", -1), "updated".equals(update) ? r.optString("status_type", null) : null);
                if (stored == null) {
                    throw new IllegalArgumentException("no status record to " + update + " for " + t);
                }
                if ("updated".equals(update)) {
                    stored.put("repeats", stored.getInt("repeats") + 1).put("last_record_time", time);
                    copy(r, stored, "record_x", "record_y", "record_z", "alert_message");
                } else {
                    stored.put("cleared", true).put("cleared_time", time);
                }
            } else {
                throw new IllegalArgumentException("unknown update " + update);
            }
            push("status", t, new JSONObject(stored.toString()).put("updateType", update));
        } else {
            throw new IllegalArgumentException("unknown kind " + kind);
        }
        if (!"status".equals(kind)) {
            push(kind, t, stored);
        }
        return new JSONObject(stored.toString());
    }

    // ---- seeding ----

    private void load(JSONObject data) throws JSONException {
        long now = System.currentTimeMillis();
        latestVersion = data.optDouble("latest_version", 0);
        JSONArray a = data.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            users.put(a.getJSONObject(i).getString("name"), a.getJSONObject(i));
        }
        a = data.getJSONArray("terminals");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.getJSONObject(i);
            String name = t.getString("register_number");
            List<JSONObject> track = new ArrayList<>();
            JSONArray p = t.optJSONArray("positions");
            for (int j = 0; p != null && j < p.length(); j++) {
                track.add(point(name, p.getJSONObject(j), seedTime(p.getJSONObject(j), "minutes_ago", now)));
            }
            t.remove("positions");
            terminals.put(name, t);
            tracks.put(name, track);
        }
        a = data.optJSONArray("alerts");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            JSONObject rec = newAlert(s.getString("terminal"), s.getString("status_type"), seedTime(s, "minutes_ago", now));
            rec.put("last_record_time", seedTime(s, "last_minutes_ago", rec.getLong("record_time")));
            copy(s, rec, "record_x", "record_y", "record_z", "fence", "alert_message", "repeats", "cleared");
        }
        a = data.optJSONArray("messages");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject m = a.getJSONObject(i);
            JSONObject rec = new JSONObject().put("dataid", nextMessageId++).put("terminal", m.getString("terminal"))
                    .put("from_terminal", m.getBoolean("from_terminal")).put("message", m.getString("message"))
                    .put("is_urgent", m.optBoolean("is_urgent", false)).put("is_success", true)
                    .put("record_time", seedTime(m, "minutes_ago", now));
            copy(m, rec, "user", "phone");
            messages.add(rec);
        }
        Collections.sort(messages, (x, y) -> Long.compare(x.optLong("record_time"), y.optLong("record_time")));
        a = data.optJSONArray("fences");
        for (int i = 0; a != null && i < a.length(); i++) {
            fences.put(a.getJSONObject(i).getString("fence_name"), a.getJSONObject(i));
        }
        a = data.optJSONArray("fence_assignments");
        for (int i = 0; a != null && i < a.length(); i++) {
            assignments.add(a.getJSONObject(i));
        }
        a = data.optJSONArray("authorizations");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject g = a.getJSONObject(i);
            g.put("valid_start", parseCompact(g.getString("valid_start"))).put("valid_end", parseCompact(g.getString("valid_end")));
            authorizations.add(g);
        }
    }

    private static long seedTime(JSONObject o, String minutesKey, long base) {
        if (o.has("record_time")) {
            return o.optLong("record_time");
        }
        return o.has(minutesKey) ? System.currentTimeMillis() - o.optLong(minutesKey) * 60000L : base;
    }

    // ---- HTTP ----

    private MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        try {
            if (path.startsWith("/exampleweb/")) {
                return socket(path.substring("/exampleweb/".length()), url);
            }
            if (!path.startsWith("/appweb/ws/")) {
                return new MockResponse().setResponseCode(404);
            }
            Map<String, String> q = new HashMap<>();
            for (String name : url.queryParameterNames()) {
                q.put(name, url.queryParameter(name));
            }
            String body;
            synchronized (this) {
                body = call(path.substring("/appweb/ws/".length()), q);
            }
            if (body == null) {
                return new MockResponse().setResponseCode(404);
            }
            boolean json = body.startsWith("[") || body.startsWith("{");
            return new MockResponse().setHeader("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8")
                    .setBody(body);
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500);
        }
    }

    /**
     * Answers one call; null for an unknown path.
     */
    private String call(String path, Map<String, String> q) throws Exception {
        String me = q.get("u");
        JSONObject user = me == null ? null : users.get(me);
        switch (path) {
            case "u/li":
                return "" + checkPassword(me, q.get("ap"), 2);
            case "ru": {
                String p = q.get("p");
                if (me == null || me.trim().isEmpty() || user != null || p == null || p.isEmpty() || !p.equals(q.get("a"))) {
                    return "false";
                }
                users.put(me, new JSONObject().put("name", me).put("password", p).put("admin", false));
                return "true";
            }
            case "u/u/cp": {
                String n = q.get("n");
                if (user == null || !user.getString("password").equals(q.get("p")) || n == null || n.isEmpty() || !n.equals(q.get("a"))) {
                    return "false";
                }
                user.put("password", n);
                return "true";
            }
        }
        if (!checkPassword(me, q.get("ap"), 1)) {
            return denied(path);
        }
        String t = q.get("t");
        long now = System.currentTimeMillis();
        switch (path) {
            case "c/s/lvn":
                return "" + latestVersion;
            case "u/e/sf":
                feedbacks.add(new JSONObject().put("user", me).put("title", q.get("t")).put("source", q.get("s"))
                        .put("detail", q.get("d")).put("record_time", now));
                return "true";
            case "u/u/cst":
            case "u/u/cmt":
                return "true";
            case "u/u/ic":
                return "" + !user.optBoolean("admin");

            // ---- authorizations ----
            case "u/u/gd":
            case "u/u/ga": {
                JSONArray out = new JSONArray();
                boolean mine = "u/u/ga".equals(path);
                for (JSONObject g : authorizations) {
                    boolean self = g.getString("grantor").equals(g.getString("user"));
                    if (mine ? g.getString("grantor").equals(me) && !self : g.getString("user").equals(me)) {
                        out.put(new JSONObject().put("user", g.getString(mine ? "user" : "grantor"))
                                .put("operate", g.getString("operate")).put("terminal", g.getString("terminal"))
                                .put("is_valid", g.getBoolean("is_valid")).put("valid_start", g.getLong("valid_start"))
                                .put("valid_end", g.getLong("valid_end")));
                    }
                }
                return out.toString();
            }
            case "u/u/at": {
                String grantee = q.get("s");
                if (grantee == null || !users.containsKey(grantee) || q.get("r") == null
                        || !allowed(me, "manage").contains(t) || q.get("v") == null || q.get("e") == null) {
                    return "false";
                }
                removeGrants(me, grantee, t);
                authorizations.add(new JSONObject().put("grantor", me).put("user", grantee).put("operate", q.get("r"))
                        .put("terminal", t).put("is_valid", "true".equals(q.get("i")))
                        .put("valid_start", parseCompact(q.get("v"))).put("valid_end", parseCompact(q.get("e"))));
                return "true";
            }
            case "u/u/ra":
                return "" + removeGrants(me, q.get("s"), t);
            case "u/u/au": {
                JSONObject terminal = t == null ? null : terminals.get(t);
                if (terminal == null || !terminal.optString("right_code").equals(q.get("k"))) {
                    return "false";
                }
                removeGrants(me, me, t);
                authorizations.add(new JSONObject().put("grantor", me).put("user", me).put("operate", "管理")
                        .put("terminal", t).put("is_valid", "true".equals(q.get("i")))
                        .put("valid_start", now).put("valid_end", parseCompact("20991231235959")));
                return "true";
            }

            // ---- terminals ----
            case "u/t/gn":
                return join(allowed(me, q.get("r")));
            case "u/t/gt": {
                String right = "manage".equals(q.get("r")) ? "manage" : "monitor";
                return allowed(me, right).contains(t) ? terminalObject(t, "manage".equals(right)).toString() : "";
            }
            case "u/t/sc": {
                if (!allowed(me, "manage").contains(t)) {
                    return "false";
                }
                terminals.get(t).put("contact_phones", q.containsKey("h") ? q.get("h") : "")
                        .put("contact_mails", q.containsKey("e") ? q.get("e") : "");
                return "true";
            }
            case "u/t/gts": {
                JSONArray out = new JSONArray();
                List<String> monitored = allowed(me, "monitor");
                for (String name : split(t)) {
                    if (monitored.contains(name)) {
                        out.put(terminalObject(name, false));
                    }
                }
                return out.toString();
            }
            case "u/l/glt": {
                int max = (int) parseLong(q.get("m"), 0);
                long since = Long.MIN_VALUE;
                if (q.get("a") != null) {
                    since = parseCompact(q.get("a"));
                } else if (q.get("i") != null) {
                    since = now - parseLong(q.get("i"), 0) * 60000L;
                }
                List<JSONObject> points = new ArrayList<>();
                List<String> monitored = allowed(me, "monitor");
                for (String name : split(t)) {
                    if (!monitored.contains(name)) {
                        continue;
                    }
                    List<JSONObject> track = tracks.get(name);
                    int taken = 0;
                    for (int i = track.size() - 1; i >= 0 && (max <= 0 || taken < max); i--) {
                        if (track.get(i).getLong("record_time") >= since) {
                            points.add(track.get(i));
                            taken++;
                        }
                    }
                }
                return newestFirst(points, "record_time").toString();
            }

            // ---- alerts ----
            case "u/s/gv": {
                List<JSONObject> out = new ArrayList<>();
                List<String> monitored = allowed(me, "monitor");
                List<String> asked = split(t);
                for (JSONObject s : alerts) {
                    if (asked.contains(s.getString("terminal")) && monitored.contains(s.getString("terminal")) && !s.getBoolean("cleared")) {
                        out.add(s);
                    }
                }
                return newestFirst(out, "last_record_time").toString();
            }
            case "u/s/csd": {
                int dataid = (int) parseLong(q.get("d"), -1);
                JSONObject s = dataid < 0 ? null : findAlert(t, dataid, null);
                if (s == null || !allowed(me, "manage").contains(t)) {
                    return "false";
                }
                s.put("cleared", true).put("cleared_time", now);
                push("status", t, new JSONObject(s.toString()).put("updateType", "cleared"));
                return "true";
            }

            // ---- fences ----
            case "u/f/utf": {
                JSONArray out = new JSONArray();
                for (JSONObject f : fences.values()) {
                    if (ownsFence(user, f)) {
                        out.put(f);
                    }
                }
                return out.toString();
            }
            case "u/f/cf":
            case "u/f/uf": {
                String name = q.get("n");
                JSONObject f = name == null ? null : fences.get(name);
                boolean create = "u/f/cf".equals(path);
                if (name == null || t == null || (create ? f != null : f == null || !ownsFence(user, f))) {
                    return "false";
                }
                if (create) {
                    f = new JSONObject().put("fence_name", name).put("definer", me);
                    fences.put(name, f);
                }
                f.put("fence_type", t).put("fence_X", parseDouble(q.get("x"))).put("fence_Y", parseDouble(q.get("y")))
                        .put("fence_size", parseDouble(q.get("s")));
                return "true";
            }
            case "u/f/df": {
                JSONObject f = q.get("n") == null ? null : fences.get(q.get("n"));
                if (f == null || !ownsFence(user, f)) {
                    return "false";
                }
                fences.remove(q.get("n"));
                for (int i = assignments.size() - 1; i >= 0; i--) {
                    if (assignments.get(i).getString("fence_name").equals(q.get("n"))) {
                        assignments.remove(i);
                    }
                }
                return "true";
            }
            case "u/f/afs": {
                String fence = q.get("f");
                if (fence == null || !fences.containsKey(fence) || !ownsFence(user, fences.get(fence))) {
                    return "0";
                }
                int added = 0;
                List<String> fenceable = allowed(me, "fence");
                for (String name : split(t)) {
                    if (fenceable.contains(name) && findAssignment(name, fence) < 0) {
                        assignments.add(new JSONObject().put("terminal_name", name).put("fence_name", fence));
                        added++;
                    }
                }
                return "" + added;
            }
            case "u/f/rf": {
                int i = findAssignment(t, q.get("f"));
                JSONObject f = fences.get(q.get("f"));
                if (i < 0 || f == null || !ownsFence(user, f)) {
                    return "false";
                }
                assignments.remove(i);
                return "true";
            }
            case "u/f/guf": {
                // the fence's assignments (f), or those of all my fences when f is absent
                JSONArray out = new JSONArray();
                for (JSONObject a : assignments) {
                    JSONObject f = fences.get(a.getString("fence_name"));
                    if (f != null && ownsFence(user, f) && (q.get("f") == null || q.get("f").equals(a.getString("fence_name")))) {
                        out.put(a);
                    }
                }
                return out.toString();
            }

            // ---- messages ----
            case "u/m/lms": {
                List<JSONObject> out = new ArrayList<>();
                for (String name : t == null ? new ArrayList<>(terminals.keySet()) : split(t)) {
                    JSONObject last = lastMessage(name);
                    if (last != null && sees(me, name)) {
                        out.add(last);
                    }
                }
                return newestFirst(out, "record_time").toString();
            }
            case "u/m/ns": {
                JSONArray out = new JSONArray();
                for (String name : split(t)) {
                    if (!sees(me, name)) {
                        continue;
                    }
                    Long read = lastRead.get(me + "\n" + name);
                    int count = 0;
                    for (JSONObject m : messages) {
                        if (m.getString("terminal").equals(name) && (read == null || m.getLong("record_time") > read)) {
                            count++;
                        }
                    }
                    out.put(new JSONObject().put("theKey", name).put("theValue", "" + count));
                }
                return out.toString();
            }
            case "u/m/m": {
                if (t == null || !sees(me, t)) {
                    return "[]";
                }
                int max = (int) parseLong(q.get("m"), 0);
                long since = parseLong(q.get("a"), Long.MIN_VALUE);
                JSONArray out = new JSONArray();
                for (int i = messages.size() - 1; i >= 0 && (max <= 0 || out.length() < max); i--) {
                    JSONObject m = messages.get(i);
                    if (m.getString("terminal").equals(t) && m.getLong("record_time") > since) {
                        out.put(m);
                    }
                }
                lastRead.put(me + "\n" + t, now);
                return out.toString();
            }
            case "u/m/s": {
                if (t == null || !terminals.containsKey(t)) {
                    return "-3";
                }
                if (!allowed(me, "communicate").contains(t)) {
                    return "-5";
                }
                String text = q.get("m");
                if (text == null || text.trim().isEmpty()) {
                    return "-2";
                }
                if (!sendPortReady) {
                    return "-1";
                }
                JSONObject m = new JSONObject().put("dataid", nextMessageId++).put("terminal", t).put("from_terminal", false)
                        .put("user", me).put("message", me + ":" + text).put("is_urgent", "true".equals(q.get("g")))
                        .put("is_success", true).put("record_time", now);
                messages.add(m);
                push("message", t, m);
                return "0";
            }
            case "u/m/slc":
                return "" + (t != null && sees(me, t));
        }
        return null;
    }

    /**
     * The answer to a call with a wrong user or password, in the form its mode reads as failure.
     */
    private static String denied(String path) {
        if (ARRAY_PATHS.contains(path)) {
            return "[]";
        }
        switch (path) {
            case "u/t/gt":
            case "u/t/gn":
            case "c/s/lvn":
                return "";
            case "u/f/afs":
                return "0";
            case "u/m/s":
                return "-4";
        }
        return "false";
    }

    // ---- WebSockets ----

    private MockResponse socket(String name, HttpUrl url) {
        if (!SOCKETS.contains(name)) {
            return new MockResponse().setResponseCode(404);
        }
        final Subscriber sub = new Subscriber();
        sub.name = name;
        sub.user = url.queryParameter("user");
        synchronized (this) {
            if (!checkPassword(sub.user, url.queryParameter("apass"), 2)) {
                return new MockResponse().setResponseCode(401);
            }
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (ServerStandIn.this) {
                    sub.socket = webSocket;
                    subscribers.add(sub);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if ("HB".equals(text)) {
                    return;
                }
                synchronized (ServerStandIn.this) {
                    try {
                        Set<String> wanted = new HashSet<>();
                        for (String t : split(new JSONObject(text).optString("MonitoringTerminals", ""))) {
                            if (sees(sub.user, t)) {
                                wanted.add(t);
                            }
                        }
                        sub.terminals = wanted;
                    } catch (Exception e) {
                        webSocket.close(1003, null);
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                synchronized (ServerStandIn.this) {
                    subscribers.remove(sub);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                synchronized (ServerStandIn.this) {
                    subscribers.remove(sub);
                }
            }
        });
    }

    /**
     * Sends a stored change of terminal t, in each socket's shape, to every socket subscribed to t.
     */
    private void push(String kind, String t, JSONObject record) throws JSONException {
        for (Subscriber s : subscribers) {
            if (!s.terminals.contains(t)) {
                continue;
            }
            String text = null;
            switch (s.name) {
                case "terminalLocationSocket":
                    text = "position".equals(kind) ? record.toString() : null;
                    break;
                case "terminalStatusSocket":
                    text = "status".equals(kind) ? record.toString() : null;
                    break;
                case "userBdMessageNewSocket":
                case "userBdMessageNewForMessageSocket":
                case "userBdMessageNewForNumberSocket":
                    text = "message".equals(kind) ? record.toString() : null;
                    break;
                case "terminalSocket":
                    text = terminalObject(t, false).toString();
                    break;
            }
            if (text != null) {
                s.socket.send(text);
            }
        }
    }

    // ---- state helpers ----

    private boolean checkPassword(String name, String token, int wraps) {
        JSONObject user = name == null ? null : users.get(name);
        String p = token;
        for (int i = 0; i < wraps && p != null; i++) {
            p = decrypt(p);
        }
        return user != null && p != null && p.equals(user.optString("password"));
    }

    /**
     * Reverses SecurityUtils.encrypt: hex(8-byte salt) + hex(PBEWithMD5AndDES ciphertext).
     */
    private static String decrypt(String hex) {
        try {
            byte[] all = new byte[hex.length() / 2];
            for (int i = 0; i < all.length; i++) {
                all[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(KEY.toCharArray())),
                    new PBEParameterSpec(Arrays.copyOfRange(all, 0, 8), 128));
            return new String(c.doFinal(Arrays.copyOfRange(all, 8, all.length)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Terminals (in seed order) on which the user holds the right (monitor / manage / fence /
     * communicate): all for an admin, else the user's own list plus valid authorizations granted to
     * the user whose operate text names the right.
     */
    private List<String> allowed(String name, String right) throws JSONException {
        List<String> out = new ArrayList<>();
        JSONObject user = name == null ? null : users.get(name);
        if (user == null || right == null) {
            return out;
        }
        JSONArray own = user.optJSONArray(right);
        long now = System.currentTimeMillis();
        for (String t : terminals.keySet()) {
            boolean ok = user.optBoolean("admin");
            for (int i = 0; !ok && own != null && i < own.length(); i++) {
                ok = t.equals(own.getString(i));
            }
            for (JSONObject g : authorizations) {
                ok = ok || (g.getString("user").equals(name) && g.getString("terminal").equals(t) && g.getBoolean("is_valid")
                        && g.getLong("valid_start") <= now && now <= g.getLong("valid_end") && grants(g.getString("operate"), right));
            }
            if (ok) {
                out.add(t);
            }
        }
        return out;
    }

    // the operate text is the label of the radio button the app shows; manage grants everything
    private static boolean grants(String operate, String right) {
        String o = operate.toLowerCase();
        if (o.contains("manage") || o.contains("管理")) {
            return true;
        }
        switch (right) {
            case "monitor":
                return o.contains("monitor") || o.contains("监控");
            case "fence":
                return o.contains("fence") || o.contains("围栏");
            case "communicate":
                return o.contains("communicat") || o.contains("通信") || o.contains("通讯");
        }
        return false;
    }

    private boolean sees(String name, String t) throws JSONException {
        return allowed(name, "monitor").contains(t) || allowed(name, "communicate").contains(t);
    }

    private boolean removeGrants(String grantor, String grantee, String t) throws JSONException {
        boolean removed = false;
        for (int i = authorizations.size() - 1; i >= 0; i--) {
            JSONObject g = authorizations.get(i);
            if (g.getString("grantor").equals(grantor) && g.getString("user").equals(grantee) && g.getString("terminal").equals(t)) {
                authorizations.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private JSONObject terminalObject(String t, boolean withContacts) throws JSONException {
        JSONObject seed = terminals.get(t);
        JSONObject o = new JSONObject().put("register_number", t).put("BD_card", seed.optString("BD_card"));
        List<JSONObject> track = tracks.get(t);
        if (!track.isEmpty()) {
            JSONObject p = track.get(track.size() - 1);
            o.put("last_x", p.getDouble("x")).put("last_y", p.getDouble("y")).put("last_location_time", p.getLong("record_time"));
            if (p.has("z")) o.put("last_z", p.getDouble("z"));
            if (p.has("speed")) o.put("last_speed", p.getDouble("speed"));
            if (p.has("direction")) o.put("last_direction", p.get("direction"));
        }
        JSONObject status = null;
        for (JSONObject s : alerts) {
            if (s.getString("terminal").equals(t) && (status == null || s.getLong("last_record_time") >= status.getLong("last_record_time"))) {
                status = s;
            }
        }
        if (status != null) {
            o.put("last_status", new JSONObject(status.toString()));
        }
        JSONObject m = lastMessage(t);
        if (m != null) {
            o.put("last_message", m.getString("message")).put("last_message_time", m.getLong("record_time"));
        }
        if (withContacts) {
            o.put("contact_phones", seed.optString("contact_phones")).put("contact_mails", seed.optString("contact_mails"));
        }
        return o;
    }

    private static JSONObject point(String t, JSONObject src, long time) throws JSONException {
        JSONObject p = new JSONObject().put("terminal", t).put("x", src.getDouble("x")).put("y", src.getDouble("y"));
        copy(src, p, "z", "speed", "direction");
        return p.put("record_time", time);
    }

    private JSONObject newAlert(String t, String type, long time) throws JSONException {
        JSONObject s = new JSONObject().put("dataid", nextAlertId++).put("terminal", t).put("status_type", type)
                .put("record_time", time).put("last_record_time", time).put("alert_message", "").put("repeats", 1)
                .put("cleared", false).put("email_sent", false).put("message_sent", false).put("feedback_sent", false);
        List<JSONObject> track = tracks.get(t);
        if (!track.isEmpty()) {
            JSONObject p = track.get(track.size() - 1);
            s.put("record_x", p.getDouble("x")).put("record_y", p.getDouble("y"));
            if (p.has("z")) s.put("record_z", p.getDouble("z"));
        }
        alerts.add(s);
        return s;
    }

    // by dataid when given (>= 0), else the terminal's latest uncleared record (of the type, if given)
    private JSONObject findAlert(String t, int dataid, String type) throws JSONException {
        JSONObject found = null;
        for (JSONObject s : alerts) {
            if (!s.getString("terminal").equals(t)) {
                continue;
            }
            if (dataid >= 0 ? s.getInt("dataid") == dataid
                    : !s.getBoolean("cleared") && (type == null || type.equals(s.getString("status_type")))) {
                found = s;
            }
        }
        return found;
    }

    private JSONObject lastMessage(String t) throws JSONException {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getString("terminal").equals(t)) {
                return messages.get(i);
            }
        }
        return null;
    }

    private int findAssignment(String t, String fence) throws JSONException {
        for (int i = 0; i < assignments.size(); i++) {
            if (assignments.get(i).getString("terminal_name").equals(t) && assignments.get(i).getString("fence_name").equals(fence)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean ownsFence(JSONObject user, JSONObject fence) {
        return user.optBoolean("admin") || user.optString("name").equals(fence.optString("definer"));
    }

    private static JSONArray newestFirst(List<JSONObject> list, final String timeKey) {
        List<JSONObject> sorted = new ArrayList<>(list);
        Collections.sort(sorted, (x, y) -> Long.compare(y.optLong(timeKey), x.optLong(timeKey)));
        return new JSONArray(sorted);
    }

    private static void copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
        for (String k : keys) {
            if (from.has(k)) {
                to.put(k, from.get(k));
            }
        }
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) {
            for (String part : s.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(sb.length() == 0 ? "" : ",").append(s);
        }
        return sb.toString();
    }

    private static long parseCompact(String s) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
