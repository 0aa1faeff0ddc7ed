// Stand-in for the app's backends, which are sign-in, CRM and tracking services that can't be
// reached from here: one small server for the Piraya API (JSON-RPC style under /api/v2/), the
// tracking endpoint (/<shortcut>/<kind>/) and the CRM API (/v2/...). Its answers are computed
// from what it received: users are made by guest, register and social logins and checked on
// login; tokens map to users; transforms and attachments change them. It keeps every request,
// and answers these controls on plain HTTP under /_stub/:
//   GET requests (what it received, as JSON), POST reset, POST offline?count=N[&status=S] (drop the
//   next N calls without an answer, or answer them with status S, as a backend that is down), POST notifications/<appInstanceId> (queue a
//   CRM notification, {"id", "payload"}, for that app instance; its next CRM answer says that
//   notifications wait, and the pop hands them out as one batch), POST
//   overlays/<overlayId> (the overlay config that the CRM API hands out for that id).
// Run: java --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED stubserver.BackendServer
//   <keystore.p12> <password> [httpsPort] [httpPort]
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {

    static class User {
        long userId;
        String publicId;
        String email;
        String password;
        String facebookToken;
        String googleToken;
        boolean guest;
    }

    private final List<JsonObject> received = new ArrayList<JsonObject>();
    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private final Map<String, JsonArray> notifications = new HashMap<String, JsonArray>();
    private final Map<String, JsonObject> overlays = new HashMap<String, JsonObject>();
    private long nextId = 1000;
    private int offline;
    private int offlineStatus;
    private String lastFacebookToken;

    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : 80;
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(args[0]), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        BackendServer handler = new BackendServer();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        http.createContext("/", handler);
        http.start();
        System.out.println("stub backend listening on 127.0.0.1:" + httpsPort + " (https) and :" + httpPort + " (http)");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                if (path.startsWith("/_stub/")) {
                    control(ex, path.substring(7), body);
                    return;
                }
                JsonObject record = new JsonObject();
                record.addProperty("method", ex.getRequestMethod());
                record.addProperty("host", host);
                record.addProperty("path", ex.getRequestURI().toString());
                JsonObject headers = new JsonObject();
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    headers.addProperty(h.getKey().toLowerCase(), h.getValue().get(0));
                }
                record.add("headers", headers);
                record.addProperty("body", body);
                received.add(record);
                if (offline > 0) {
                    offline--;
                    record.addProperty("dropped", true);
                    if (offlineStatus > 0) send(ex, offlineStatus, "text/plain", "backend down".getBytes());
                    else ex.close();
                    return;
                }
                if (path.endsWith(".png")) {
                    send(ex, 200, "image/png", placeholderPng(path));
                } else if (path.startsWith("/api/v2/")) {
                    JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                    JsonObject answer = piraya(request);
                    if (request.has("id")) answer.add("id", request.get("id"));
                    sendJson(ex, 200, answer);
                } else if (path.startsWith("/v2/")) {
                    crm(ex, path.substring(4), body);
                } else {
                    send(ex, 200, "text/plain", "OK".getBytes());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    // ---- controls

    private void control(HttpExchange ex, String what, String body) throws IOException {
        if (what.equals("requests")) {
            JsonArray all = new JsonArray();
            for (JsonObject r : received) all.add(r);
            sendJson(ex, 200, all);
            return;
        }
        if (what.equals("reset")) {
            received.clear();
            users.clear();
            sessions.clear();
            notifications.clear();
            overlays.clear();
            offline = 0;
            lastFacebookToken = null;
        } else if (what.equals("offline")) {
            Map<String, String> q = new HashMap<String, String>();
            for (String kv : ex.getRequestURI().getQuery().split("&")) q.put(kv.split("=")[0], kv.split("=")[1]);
            offline = Integer.parseInt(q.get("count"));
            offlineStatus = q.containsKey("status") ? Integer.parseInt(q.get("status")) : 0;
        } else if (what.startsWith("notifications/")) {
            String appInstance = what.substring(14);
            if (!notifications.containsKey(appInstance)) notifications.put(appInstance, new JsonArray());
            notifications.get(appInstance).add(JsonParser.parseString(body));
        } else if (what.startsWith("overlays/")) {
            overlays.put(what.substring(9), JsonParser.parseString(body).getAsJsonObject());
        } else {
            send(ex, 404, "text/plain", "unknown control".getBytes());
            return;
        }
        send(ex, 200, "text/plain", "OK".getBytes());
    }

    // ---- Piraya API

    private JsonObject piraya(JsonObject request) throws Exception {
        String method = request.get("method").getAsString();
        JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
        JsonObject credentials = params.has("credentials") ? params.getAsJsonObject("credentials") : null;
        String connector = credentials != null ? credentials.get("connector").getAsString() : null;
        String key = credentials != null && credentials.has("key") ? credentials.get("key").getAsString() : null;
        String secret = credentials != null && credentials.has("secret") ? credentials.get("secret").getAsString() : null;

        if (method.equals("Auth.Accounts.guest")) {
            User user = newUser();
            user.guest = true;
            return session(user, true);
        }
        if (method.equals("Auth.Accounts.register")) {
            if (!validEmail(key)) return error(1000, 1400, "bad email");
            if (byEmail(key) != null) return error(1000, 1100, "email already registered");
            User user = newUser();
            user.email = key;
            user.password = secret;
            return session(user, true);
        }
        if (method.equals("Auth.Accounts.login")) {
            if ("EP".equals(connector)) {
                User user = byEmail(key);
                if (user == null) return error(1000, 1010, "email does not exist");
                if (!user.password.equals(secret)) return error(1000, 1201, "bad credentials");
                return session(user, false);
            }
            if ("FB".equals(connector)) {
                // Any non-empty token is accepted without asking Facebook: the same token string
                // later signs in the same user, and an unseen one makes a new user.
                if (key == null || key.isEmpty()) return error(3000, 3001, "facebook token invalid");
                lastFacebookToken = key;
                User user = bySocial(key, true);
                boolean isNew = user == null;
                if (isNew) {
                    user = newUser();
                    user.facebookToken = key;
                }
                return session(user, isNew);
            }
            if ("GP".equals(connector)) {
                if (key == null || key.isEmpty()) return error(4000, 4001, "google token invalid");
                User user = bySocial(key, false);
                boolean isNew = user == null;
                if (isNew) {
                    user = newUser();
                    user.googleToken = key;
                }
                return session(user, isNew);
            }
            return error(1000, 1201, "unknown connector");
        }
        if (method.equals("Auth.Accounts.requestPasswordReset")) {
            String email = params.has("email") ? params.get("email").getAsString() : null;
            if (!validEmail(email)) return error(1000, 1400, "bad email");
            if (byEmail(email) == null) return error(1000, 1010, "email does not exist");
            // Nothing is sent here. The stub only checks that the address is well formed and
            // belongs to a user, then answers true, where a real reset would mail the account
            // owner.
            return result(new Gson().toJsonTree(true));
        }
        if (method.equals("User.Accounts.transform")) {
            User user = byToken(params.get("accessToken").getAsString());
            if (user == null) return error(1000, 1005, "invalid access token");
            if (!user.guest) return error(1000, 1300, "user is not a guest");
            if ("EP".equals(connector)) {
                if (!validEmail(key)) return error(1000, 1400, "bad email");
                if (byEmail(key) != null) return error(1000, 1305, "email already registered");
                user.email = key;
                user.password = secret;
            } else if ("FB".equals(connector)) {
                if (bySocial(key, true) != null) return error(1000, 1306, "facebook account already connected");
                user.facebookToken = key;
                lastFacebookToken = key;
            } else if ("GP".equals(connector)) {
                if (bySocial(key, false) != null) return error(1000, 1307, "google account already connected");
                user.googleToken = key;
            } else {
                return error(1000, 1301, "unknown connector");
            }
            user.guest = false;
            return session(user, false);
        }
        if (method.equals("User.Accounts.attachFacebook")) {
            User user = byToken(params.get("accessToken").getAsString());
            String fbToken = params.get("facebookAccessToken").getAsString();
            if (user == null) return error(1000, 1005, "invalid access token");
            if (user.facebookToken != null) return error(1000, 1501, "user has a facebook account");
            if (bySocial(fbToken, true) != null) return error(1000, 1500, "facebook account already connected");
            user.facebookToken = fbToken;
            lastFacebookToken = fbToken;
            return result(new Gson().toJsonTree(true));
        }
        if (method.equals("User.Details.getFacebookAccessToken")) {
            // This stub answers with the last Facebook token that any login, transform or attach
            // stored. It is shared by all users, kept until reset, and the request's params are
            // not read.
            if (lastFacebookToken == null) return error(3000, 3001, "no facebook token");
            return result(new Gson().toJsonTree(lastFacebookToken));
        }
        if (method.equals("User.Details.getData")) {
            User user = bySocial(params.get("accessToken").getAsString(), true);
            if (user == null) return error(3000, 3001, "facebook token unknown");
            return result(userData(user, false));
        }
        if (method.equals("User.Details.getFacebookFriendsList")) {
            User me = byToken(params.get("accessToken").getAsString());
            if (me == null) return error(1000, 1005, "invalid access token");
            JsonArray friends = new JsonArray();
            // No Facebook friendship is consulted. Every other user holding a Facebook token
            // counts as a friend, named "Player <userId>" with the id from facebookId. So after
            // two Facebook sign-ins each user sees one friend.
            for (User u : users.values()) {
                if (u != me && u.facebookToken != null) {
                    JsonObject f = new JsonObject();
                    f.addProperty("id", facebookId(u));
                    f.addProperty("name", "Player " + u.userId);
                    friends.add(f);
                }
            }
            return result(friends);
        }
        if (method.equals("Offerwall.Offer.initialization")) {
            JsonObject data = params.getAsJsonObject("data");
            int page = data.get("page").getAsInt();
            // The offers are made up from the page number. Pages 1 and 2 each give five offers
            // with ids "<page>-<i>" and payout 10·page·i; for example page 2, offer 3 gives id
            // "2-3" and payout 60. Any other page gives error 6001.
            if (page < 1 || page > 2) return error(6000, 6001, "no offer available");
            JsonObject r = new JsonObject();
            r.addProperty("currency", "Gems");
            r.addProperty("header", "Free Gems");
            r.addProperty("sub_header", "Complete an offer to earn Gems");
            r.addProperty("support_url", "https://api.sdk-backend.example/support/" + data.get("uid").getAsString());
            JsonArray offers = new JsonArray();
            for (int i = 1; i <= 5; i++) {
                JsonObject o = new JsonObject();
                String id = page + "-" + i;
                o.addProperty("title", "Offer " + id);
                o.addProperty("teaser", "Install and play, offer " + id);
                o.addProperty("link", "https://api.sdk-backend.example/offers/click/" + data.get("uid").getAsString() + "/" + id);
                o.addProperty("payout", String.valueOf(10 * page * i));
                JsonArray types = new JsonArray();
                JsonObject type = new JsonObject();
                type.addProperty("readable", i % 2 == 0 ? "Free" : "Install");
                types.add(type);
                o.add("offer_types", types);
                JsonObject thumb = new JsonObject();
                thumb.addProperty("hires", "https://api.sdk-backend.example/img/offer-" + id + ".png");
                o.add("thumbnail", thumb);
                offers.add(o);
            }
            r.add("offers", offers);
            return result(r);
        }
        if (method.equals("Overlay.Offer.initialization")) {
            JsonObject data = params.getAsJsonObject("data");
            String userId = data.get("game_user_id").getAsString();
            if (!users.containsKey(Long.parseLong(userId))) return error(8000, 8002, "unknown user");
            String offerId = "ovl-" + data.get("server_id").getAsString() + "-" + data.get("event").getAsString();
            String token = md5(userId + offerId).substring(0, 16);
            JsonObject r = new JsonObject();
            r.addProperty("offer_url", "https://api.sdk-backend.example/offers/overlay/" + offerId);
            JsonArray images = new JsonArray();
            for (String ratio : new String[] {"4:3", "16:9"}) {
                JsonObject img = new JsonObject();
                img.addProperty("ratio", ratio);
                img.addProperty("url", "https://api.sdk-backend.example/img/" + offerId + "-" + ratio.replace(':', 'x') + ".png");
                images.add(img);
            }
            r.add("images", images);
            r.addProperty("offer_id", offerId);
            r.addProperty("token", token);
            r.addProperty("signature", md5(token + offerId));
            return result(r);
        }
        if (method.equals("Overlay.Offer.confirmation")) {
            JsonObject data = params.getAsJsonObject("data");
            String token = data.get("token").getAsString();
            String offerId = data.get("offer_id").getAsString();
            // Confirmation checks only that the signature equals md5(token + offerId), the form
            // that initialization produced. It then answers true and stores nothing.
            if (!md5(token + offerId).equals(data.get("signature").getAsString())) return error(8000, 8004, "signature invalid");
            return result(new Gson().toJsonTree(true));
        }
        return error(9000, 9001, "unknown method " + method);
    }

    private User newUser() {
        User user = new User();
        user.userId = nextId++;
        user.publicId = "pub" + Long.toHexString(user.userId * 7919);
        users.put(user.userId, user);
        return user;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (email != null && email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    private User bySocial(String token, boolean facebook) {
        for (User u : users.values()) if (token != null && token.equals(facebook ? u.facebookToken : u.googleToken)) return u;
        return null;
    }

    private User byToken(String accessToken) {
        return accessToken != null ? sessions.get(accessToken) : null;
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String facebookId(User u) {
        return String.valueOf(100000 + u.userId);
    }

    private JsonObject session(User user, boolean isNew) throws Exception {
        String accessToken = md5(user.userId + ":" + System.nanoTime());
        sessions.put(accessToken, user);
        JsonObject s = new JsonObject();
        s.addProperty("accessToken", accessToken);
        s.addProperty("isGuest", user.guest ? 1 : 0);
        s.addProperty("userId", user.userId);
        s.add("userData", userData(user, isNew));
        return result(s);
    }

    private JsonObject userData(User user, boolean isNew) {
        JsonObject d = new JsonObject();
        d.addProperty("userId", String.valueOf(user.userId));
        d.addProperty("publicId", user.publicId);
        d.addProperty("isNew", isNew ? 1 : 0);
        d.addProperty("isGuest", user.guest ? 1 : 0);
        JsonObject c = new JsonObject();
        c.addProperty("hasFacebook", user.facebookToken != null ? 1 : 0);
        c.addProperty("hasGplus", user.googleToken != null ? 1 : 0);
        d.add("connections", c);
        if (user.facebookToken != null) {
            JsonObject fb = new JsonObject();
            fb.addProperty("id", facebookId(user));
            fb.addProperty("firstName", "Player");
            fb.addProperty("lastName", String.valueOf(user.userId));
            d.add("facebookData", fb);
        }
        return d;
    }

    private static JsonObject result(JsonElement value) {
        JsonObject o = new JsonObject();
        o.add("result", value);
        return o;
    }

    private static JsonObject error(int code, int subcode, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("subcode", subcode);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    // ---- CRM API

    private void crm(HttpExchange ex, String path, String body) throws IOException {
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        String[] parts = path.split("/");
        if (path.equals("app-instances-combined") && method.equals("POST")) {
            long n = nextId++;
            String appInstance = "ai-" + n;
            JsonObject data = new JsonObject();
            data.addProperty("id", appInstance);
            data.addProperty("deviceId", "dev-" + n);
            data.addProperty("personId", "per-" + n);
            data.addProperty("customer", "dinoonfire");
            JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
            if (sent.has("appInstance") && sent.getAsJsonObject("appInstance").has("test")) data.addProperty("testId", "test-" + n);
            // The CRM's business-session config for this app, as its first client action.
            JsonObject session = JsonParser.parseString("{\"type\":\"updateClientConfig\",\"configSection\":"
                    + "\"businessSession\",\"params\":{\"sessionTimeSeconds\":1800,"
                    + "\"eventNamesProlongingSession\":[\"app_AppOpened\",\"app_AppClosed\"]}}").getAsJsonObject();
            JsonArray actions = new JsonArray();
            actions.add(session);
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            answer.add("clientActions", actions);
            crmJson(ex, 201, appInstance, answer);
        } else if (path.equals("events")) {
            crmJson(ex, 201, appInstanceOf(body), new JsonObject());
        } else if (parts[0].equals("appInstance") && path.endsWith("/action/notificationsPop")) {
            JsonArray queued = notifications.remove(parts[1]);
            JsonObject batch = new JsonObject();
            batch.addProperty("id", "batch-" + nextId++);
            batch.add("notifications", queued != null ? queued : new JsonArray());
            JsonObject answer = new JsonObject();
            answer.add("data", batch);
            crmJson(ex, 200, parts[1], answer);
        } else if (parts[0].equals("appInstance") && path.endsWith("/action/confirm")) {
            crmJson(ex, 200, parts[1], new JsonObject());
        } else if (parts[0].equals("overlays")) {
            JsonObject overlay = overlays.get(parts[1]);
            if (overlay == null) send(ex, 404, "application/json", "{}".getBytes());
            else crmJson(ex, 200, null, overlay);
        } else if (parts[0].equals("app-instances") || parts[0].equals("devices") || parts[0].equals("persons")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("id", parts.length > 1 ? parts[1] : "");
            crmJson(ex, 200, parts[0].equals("app-instances") ? parts[1] : null, answer);
        } else {
            send(ex, 404, "application/json", "{}".getBytes());
        }
    }

    private static String appInstanceOf(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            JsonObject first = e.isJsonArray() ? e.getAsJsonArray().get(0).getAsJsonObject() : e.getAsJsonObject();
            return first.getAsJsonObject("meta").get("appInstanceId").getAsString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Tells the app that notifications wait for its app instance, as the CRM API does. */
    private void crmJson(HttpExchange ex, int status, String appInstance, JsonElement json) throws IOException {
        if (appInstance != null && notifications.containsKey(appInstance) && notifications.get(appInstance).size() > 0) {
            headerAsSpelled(ex, "D360-Notifications-Waiting", "true");
        }
        sendJson(ex, status, json);
    }

    // ---- plumbing

    /**
     * The app reads this header by its exact spelling, and Headers.add would change its case; so
     * it goes into the header map as written (the server runs with jdk.httpserver opened for it).
     */
    @SuppressWarnings("unchecked")
    private static void headerAsSpelled(HttpExchange ex, String name, String value) throws IOException {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(ex.getResponseHeaders())).put(name, Collections.singletonList(value));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A 204 reply carries no body.
        ex.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        if (status != 204) out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * A solid PNG whose colour comes from its path, so that each image tells itself apart. An
     * offer image named for its ratio (-4x3.png, -16x9.png) is 640 wide at that ratio; others are 64x48.
     */
    static byte[] placeholderPng(String path) throws IOException {
        Matcher ratio = Pattern.compile("-(\\d+)x(\\d+)\\.png$").matcher(path);
        boolean offer = ratio.find();
        int w = offer ? 640 : 64, rgb = path.hashCode() | 0x404040;
        int h = offer ? w * Integer.parseInt(ratio.group(2)) / Integer.parseInt(ratio.group(1)) : 48;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(intBytes(w));
        header.write(intBytes(h));
        header.write(new byte[] {8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(intBytes(data.length));
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(intBytes((int) crc.getValue()));
    }

    private static byte[] intBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
