// Stands in for the Renvero support server (REST API under /api, update feed and downloads) and its
// relay (WebSocket at /relay), in memory, on okhttp3 mockwebserver.
package com.renvero.stubs;

import com.google.gson.*;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.*;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import okhttp3.mockwebserver.Dispatcher;
import okio.Buffer;

public final class StandInServer implements AutoCloseable {
    /** One app link as a host sees it: the app's messages, then its end. */
    public interface Link {
        void text(String message);

        void closed();
    }

    /** A computer reachable through the relay by its Host ID (see SimulatedHost). */
    public interface RelayHost {
        String hostId();

        /** A new app link; authenticated when it came with a session token, else hello comes first. */
        Link open(WebSocket socket, boolean authenticated);
    }

    public enum UpdateFault { NONE, BAD_CHECKSUM, FAILED_DOWNLOAD }

    private static final class Account {
        String email, password, name, role, avatarUrl;
        final Map<String, String[]> hosts = new LinkedHashMap<>(); // hostId -> {name, secret}
    }

    private static final class Device {
        long id, clientId, lastSeen;
        String name, os, secret;
        RelayHost host; // set while the device's host is linked to the relay: online
    }

    private static final class Update {
        String version;
        boolean mandatory;
        UpdateFault fault;
        byte[] build;
    }

    private static final Gson GSON = new Gson();
    private static final Pattern AVATAR = Pattern.compile("/api/avatars/(\\d+)\\.jpg");
    private final MockWebServer web = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>(), tokens = new LinkedHashMap<>();
    private final Map<Long, byte[]> avatars = new LinkedHashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<Long, String> clients = new LinkedHashMap<>(); // id -> name
    private final Map<String, Long> enrollTokens = new LinkedHashMap<>(), sessions = new LinkedHashMap<>();
    private final Map<String, RelayHost> hosts = new LinkedHashMap<>();
    private final Map<String, Update> updates = new LinkedHashMap<>();
    private long nextId = 1;

    /** Listens on 127.0.0.1 (port 0: any free one). */
    public StandInServer start(int port) throws IOException {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (RuntimeException e) {
                    return error(400, "Bad request: " + e.getMessage());
                }
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + web.getPort();
    }

    @Override
    public void close() throws IOException {
        web.shutdown();
    }

    // ── Seeding and inspection, for tests and the runner ────────────────

    public synchronized void addStaff(String email, String password, String name, String role) {
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.name = name;
        a.role = role;
        accounts.put(email.toLowerCase(), a);
    }

    /** A new single-use enroll token for the client (customer) of that name. */
    public synchronized String createEnrollToken(String clientName) {
        long id = clients.entrySet().stream().filter(e -> e.getValue().equals(clientName)).map(Map.Entry::getKey).findFirst().orElse(nextId);
        if (id == nextId) clients.put(nextId++, clientName);
        String token = "enr_" + secret(12);
        enrollTokens.put(token, id);
        return token;
    }

    /** Offers a build of product (e.g. "controller") at version; a null version withdraws it. */
    public synchronized void offerUpdate(String product, String version, boolean mandatory, UpdateFault fault) {
        if (version == null) {
            updates.remove(product);
            return;
        }
        Update u = new Update();
        u.version = version;
        u.mandatory = mandatory;
        u.fault = fault;
        u.build = new byte[48 * 1024];
        new Random(version.hashCode()).nextBytes(u.build);
        System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, u.build, 0, 4);
        updates.put(product, u);
    }

    /** Revokes every bearer token, as if all sessions timed out. */
    public synchronized void expireAllTokens() {
        tokens.clear();
    }

    /** The hosts saved on an account, hostId -> name. */
    public synchronized Map<String, String> savedHosts(String email) {
        Map<String, String> out = new LinkedHashMap<>();
        accounts.get(email.toLowerCase()).hosts.forEach((id, v) -> out.put(id, v[0]));
        return out;
    }

    // ── The hosts' own side of the relay ────────────────────────────────

    /** Links a host, proven by its device credentials, to the relay: its device is online from now on. */
    public synchronized void attachHost(RelayHost host, long deviceId, String deviceSecret) {
        Device d = devices.get(deviceId);
        if (d == null || !d.secret.equals(deviceSecret)) throw new IllegalArgumentException("unknown device credentials");
        d.host = host;
        hosts.put(host.hostId(), host);
    }

    public synchronized void detachHost(RelayHost host) {
        hosts.remove(host.hostId(), host);
        for (Device d : devices.values()) {
            if (d.host == host) d.lastSeen = System.currentTimeMillis();
            if (d.host == host) d.host = null;
        }
    }

    // ── HTTP ────────────────────────────────────────────────────────────

    private synchronized MockResponse handle(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath(), call = r.getMethod() + " " + path;
        if (path.equals("/relay")) return relay(url);
        if (call.startsWith("GET /api/updates/")) return update(path.substring(13));
        if (call.startsWith("GET /downloads/")) return download(path.substring(11));
        Matcher avatar = AVATAR.matcher(path);
        if (call.startsWith("GET ") && avatar.matches()) {
            byte[] bytes = avatars.get(Long.parseLong(avatar.group(1)));
            return bytes == null ? error(404, "No such picture.") : bytes("image/jpeg", bytes);
        }
        JsonObject body = r.getBodySize() > 0 ? JsonParser.parseString(r.getBody().readUtf8()).getAsJsonObject() : new JsonObject();
        if (call.equals("POST /api/devices/enroll")) return enroll(body);
        if (call.equals("POST /api/auth/login")) return login(body);
        String bearer = String.valueOf(r.getHeader("Authorization")), token = bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
        Account me = tokens.get(token);
        if (me == null) return error(401, "Not signed in.");
        switch (call) {
            case "GET /api/auth/me": return json(200, obj("name", me.name, "role", me.role, "avatarUrl", me.avatarUrl, "email", me.email));
            case "POST /api/auth/logout": tokens.remove(token); return ok();
            case "POST /api/auth/change-password": return changePassword(me, str(body, "currentPassword"), str(body, "newPassword"));
            case "POST /api/auth/me/avatar": return setAvatar(me, str(body, "image"));
            case "DELETE /api/auth/me/avatar": dropAvatar(me); return ok();
            case "GET /api/devices": return listDevices();
            case "POST /api/sessions/request": return requestSession(body.get("deviceId"));
            case "GET /api/auth/me/hosts": {
                JsonArray list = new JsonArray();
                me.hosts.forEach((id, v) -> list.add(obj("hostId", id, "name", v[0], "secret", v[1])));
                return json(200, list);
            }
            default: break;
        }
        if (path.startsWith("/api/auth/me/hosts/") && url.pathSize() == 5) {
            String hostId = url.pathSegments().get(4);
            if (!hostId.matches("\\d+")) return error(400, "A Host ID is digits.");
            if (call.startsWith("PATCH ")) me.hosts.put(hostId, new String[] {str(body, "name"), str(body, "secret")});
            if (call.startsWith("DELETE ")) me.hosts.remove(hostId); // already gone is the same outcome
            if (call.startsWith("PATCH ") || call.startsWith("DELETE ")) return ok();
        }
        return error(404, "No such endpoint: " + call);
    }

    private MockResponse enroll(JsonObject body) {
        Long clientId = enrollTokens.remove(String.valueOf(str(body, "enrollToken")));
        String name = str(body, "name");
        if (clientId == null) return error(403, "Unknown or used enroll token.");
        if (name == null || name.isBlank()) return error(400, "A device needs a name.");
        Device d = new Device();
        d.id = nextId++;
        d.clientId = clientId;
        d.name = name;
        d.os = str(body, "os");
        d.secret = "dev_" + secret(24);
        d.lastSeen = System.currentTimeMillis();
        devices.put(d.id, d);
        return json(201, obj("deviceId", d.id, "deviceSecret", d.secret, "clientId", clientId));
    }

    private MockResponse login(JsonObject body) {
        Account a = accounts.get(String.valueOf(str(body, "email")).trim().toLowerCase());
        if (a == null || !a.password.equals(str(body, "password"))) return error(401, "Wrong email or password.");
        String token = "stf_" + secret(24);
        tokens.put(token, a);
        return json(200, obj("token", token, "staff", obj("name", a.name, "role", a.role, "avatarUrl", a.avatarUrl)));
    }

    private MockResponse changePassword(Account me, String current, String next) {
        if (!me.password.equals(current)) return error(400, "The current password is not correct.");
        if (next == null || next.length() < 8) return error(400, "The new password must have at least 8 characters.");
        if (next.equals(current)) return error(400, "The new password must differ from the current one.");
        me.password = next;
        return ok();
    }

    private MockResponse setAvatar(Account me, String base64) {
        byte[] image;
        try {
            image = Base64.getDecoder().decode(String.valueOf(base64));
        } catch (IllegalArgumentException e) {
            return error(400, "The picture is not base64.");
        }
        if (image.length < 4 || (image[0] & 0xFF) != 0xFF || (image[1] & 0xFF) != 0xD8) return error(415, "The picture must be a JPEG.");
        dropAvatar(me);
        avatars.put(nextId, image);
        me.avatarUrl = "/api/avatars/" + nextId++ + ".jpg";
        return json(200, obj("avatarUrl", me.avatarUrl));
    }

    private void dropAvatar(Account me) {
        Matcher m = AVATAR.matcher(String.valueOf(me.avatarUrl));
        if (m.matches()) avatars.remove(Long.parseLong(m.group(1)));
        me.avatarUrl = null;
    }

    private MockResponse listDevices() {
        JsonArray list = new JsonArray();
        long now = System.currentTimeMillis();
        for (Device d : devices.values()) {
            list.add(obj("id", d.id, "name", d.name, "online", d.host != null, "os", d.os, "last_seen_at", d.host != null ? now : d.lastSeen,
                    "client", obj("name", clients.get(d.clientId))));
        }
        return json(200, list);
    }

    private MockResponse requestSession(JsonElement deviceId) {
        Device d = deviceId == null ? null : devices.get(deviceId.getAsLong());
        if (d == null) return error(404, "No such device.");
        if (d.host == null) return error(409, "The device is offline.");
        String token = "ses_" + secret(24);
        sessions.put(token, d.id);
        return json(200, obj("sessionId", nextId++, "sessionToken", token, "deviceId", d.id, "relayUrl", url().replaceFirst("^http", "ws")));
    }

    private MockResponse update(String product) {
        Update u = updates.get(product);
        if (u == null) return error(404, "No update.");
        String sum = sha256(u.build);
        return json(200, obj("version", u.version, "changelog", "Stand-in build " + u.version + " of " + product + ".",
                "checksum", u.fault == UpdateFault.BAD_CHECKSUM ? sha256(sum.getBytes()) : sum, "mandatory", u.mandatory,
                "downloadUrl", url() + "/downloads/" + product + "-" + u.version + ".apk"));
    }

    private MockResponse download(String file) {
        for (Map.Entry<String, Update> e : updates.entrySet()) {
            if (!file.equals(e.getKey() + "-" + e.getValue().version + ".apk")) continue;
            if (e.getValue().fault == UpdateFault.FAILED_DOWNLOAD) return error(503, "Download unavailable.");
            return bytes("application/vnd.android.package-archive", e.getValue().build);
        }
        return error(404, "No such build.");
    }

    // ── Relay ───────────────────────────────────────────────────────────

    /** ?host=ID (the app says hello with the password next) or ?session=TOKEN (from a session request). */
    private MockResponse relay(HttpUrl url) {
        String hostId = url.queryParameter("host");
        RelayHost target;
        String refusal;
        if (hostId != null) {
            target = hosts.get(hostId);
            refusal = "Unknown host ID";
        } else {
            Device d = devices.get(sessions.remove(String.valueOf(url.queryParameter("session"))));
            target = d == null ? null : d.host;
            refusal = d == null ? "Unknown or used session" : "The device is offline";
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private Link link;

            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (target != null) {
                    link = target.open(ws, hostId == null);
                } else {
                    ws.send(obj("type", "denied", "reason", refusal).toString());
                    ws.close(1000, "denied");
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                if (link != null) link.text(text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                onFailure(ws, null, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (link != null) link.closed();
                link = null;
            }
        });
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    /** A JSON object of key, value pairs (a null value is left out). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }

    private static MockResponse ok() {
        return json(200, new JsonObject());
    }

    private static MockResponse bytes(String type, byte[] data) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(data));
    }

    private static MockResponse error(int code, String message) {
        return json(code, obj("error", message));
    }

    private String secret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
