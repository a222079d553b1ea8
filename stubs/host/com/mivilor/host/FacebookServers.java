/*
 * Stands in for Facebook's servers, which the app reaches over HTTPS and whose FQL and old REST
 * endpoints are gone: graph.facebook.com (the sign-in token request /oauth/authorize, me,
 * me/permissions, me/feed, /fql?q= single and multi queries, the photo files under /photos/) and
 * api.facebook.com (/method/fql.query, /restserver.php auth.expireSession). One HttpsServer on
 * 127.0.0.1:443, with the key of the build's keystore (system property standin.keystore, alias
 * graph, password changeit); the hosts file beside this package points both names here.
 * Every answer is computed from the graph data file (stubs/host/graph.json: apps, the person at
 * the sign-in dialog, sessions, users with friends and albums of photos) and the request; photos
 * are JPEGs drawn from their size and colour, or bytes no decoder reads for a photo the data marks
 * "undecodable". Unknown tokens get Facebook's error objects.
 * A run may also take the network down from a given request on, to play a connection failure.
 */
package com.mivilor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookServers implements HttpHandler {

    /** The sample graph. */
    public static final File SAMPLE = new File("stubs/host/graph.json");

    public static final String GRAPH = "https://graph.facebook.com/";
    /** The app's constant for a user without a picture starts so (FacebookHandler.EMPTY_PROFILE_PICTURE_URL). */
    static final String NO_PICTURE = "http:////static.ak.fbcdn.net/pics/s_silhouette.jpg";

    /** Holds the running server across Robolectric sandboxes, whose class loaders each load this class. */
    private static final String RUNNING = "com.mivilor.host.FacebookServers.running";

    private final JSONObject graph;
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpsServer server;
    private ExecutorService executor;
    private int postCount;
    private String downPath;
    private int downCountdown = -1;
    private boolean down;

    private static class Session {
        final String uid;
        final Set<String> permissions;

        Session(String uid, Set<String> permissions) {
            this.uid = uid;
            this.permissions = permissions;
        }
    }

    private FacebookServers(JSONObject graph) throws JSONException {
        this.graph = graph;
        JSONArray list = graph.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            if (!u.has("feed")) {
                u.put("feed", new JSONArray());
            }
            users.put(u.getString("uid"), u);
        }
        JSONArray saved = graph.optJSONArray("sessions");
        for (int i = 0; saved != null && i < saved.length(); i++) {
            JSONObject s = saved.getJSONObject(i);
            sessions.put(s.getString("token"), new Session(s.getString("user"), strings(s.optJSONArray("permissions"))));
        }
    }

    public static FacebookServers start() throws Exception {
        return start(sample());
    }

    /** The sample graph, for a run to change before it starts the servers on it. */
    public static JSONObject sample() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(SAMPLE.toPath()), "UTF-8"));
    }

    /** Starts the servers on the graph, stopping any still left running. */

    public static FacebookServers start(JSONObject graph) throws Exception {
        Object old = System.getProperties().get(RUNNING);
        if (old instanceof HttpServer) {
            ((HttpServer) old).stop(0);
        }
        System.setProperty("java.awt.headless", "true");
        FacebookServers fs = new FacebookServers(graph);
        KeyStore ks = KeyStore.getInstance("JKS");
        char[] pass = "changeit".toCharArray();
        InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stand-in.jks"));
        ks.load(in, pass);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Another run on this machine may hold the port for a while: wait for it.
        for (long end = System.currentTimeMillis() + 120000; fs.server == null;) {
            try {
                fs.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        fs.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        fs.server.createContext("/", fs);
        fs.executor = Executors.newCachedThreadPool();
        fs.server.setExecutor(fs.executor);
        fs.server.start();
        System.getProperties().put(RUNNING, fs.server);
        return fs;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        System.getProperties().remove(RUNNING);
    }

    /** Each request so far as "METHOD host/path?decoded parameters". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** The posts on a user's wall, newest last. */
    public synchronized JSONArray feed(String uid) {
        return users.get(uid).optJSONArray("feed");
    }

    /**
     * From the nth request to come whose path contains pathPart, every request fails with a
     * dropped connection until networkUp().
     */
    public synchronized void networkDownAt(String pathPart, int nth) {
        downPath = pathPart;
        downCountdown = nth;
    }

    public synchronized void networkUp() {
        down = false;
        downCountdown = -1;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            // Read from the raw target: URI takes "//me/permissions" for an authority "me".
            String[] target = ex.getRequestURI().toString().split("\\?", 2);
            String path = URLDecoder.decode(target[0], "UTF-8").replaceAll("/+", "/");
            Map<String, String> params = decode(target.length > 1 ? target[1] : null);
            if (ex.getRequestMethod().equals("POST")) {
                params.putAll(decode(new String(readAll(ex.getRequestBody()), "UTF-8")));
            }
            requests.add(ex.getRequestMethod() + " " + host + path + "?" + params);
            synchronized (this) {
                // The countdown drops only on requests whose path contains downPath. The request
                // that brings it to 0, and every later request of any path, is closed without an
                // answer until networkUp() clears the flag.
                if (downCountdown > 0 && path.contains(downPath) && --downCountdown == 0) {
                    down = true;
                }
                if (down) {
                    ex.close();
                    return;
                }
            }
            if (path.startsWith("/photos/")) {
                photo(ex, path.substring(8));
            } else if (host.equals("api.facebook.com")) {
                rest(ex, path, params);
            } else if (host.equals("graph.facebook.com")) {
                graphApi(ex, path, params);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private synchronized void graphApi(HttpExchange ex, String path, Map<String, String> params) throws Exception {
        if (path.equals("/oauth/authorize")) {
            authorize(ex, params);
            return;
        }
        String token = params.get("access_token");
        Session s = token == null ? null : sessions.get(token);
        if (token != null && s == null) {
            graphError(ex, 190, "Invalid OAuth access token.");
            return;
        }
        if (path.equals("/fql")) {
            if (s == null) {
                graphError(ex, 104, "An access token is required to request this resource.");
                return;
            }
            String q = params.get("q");
            JSONArray data = new JSONArray();
            try {
                if (q.trim().startsWith("{")) {
                    JSONObject multi = new JSONObject(q);
                    for (java.util.Iterator<String> it = multi.keys(); it.hasNext();) {
                        String name = it.next();
                        data.put(new JSONObject().put("name", name)
                                .put("fql_result_set", Fql.query(multi.getString(name), tables(s), s.uid)));
                    }
                } else {
                    data = Fql.query(q, tables(s), s.uid);
                }
            } catch (Fql.FqlException e) {
                graphError(ex, e.code, "(#" + e.code + ") " + e.getMessage());
                return;
            }
            json(ex, 200, new JSONObject().put("data", data).toString());
            return;
        }
        String[] parts = path.substring(1).split("/");
        String id = parts[0];
        if (id.equals("me")) {
            if (s == null) {
                graphError(ex, 2500, "An active access token must be used to query information about the current user.");
                return;
            }
            id = s.uid;
        }
        JSONObject u = users.get(id);
        if (u == null || parts.length > 2) {
            graphError(ex, 803, "(#803) Some of the aliases you requested do not exist: " + path.substring(1));
            return;
        }
        if (parts.length == 1) {
            json(ex, 200, user(u, s).toString());
        } else if (parts[1].equals("permissions") && s != null && s.uid.equals(id)) {
            JSONObject granted = new JSONObject().put("installed", 1);
            for (String p : s.permissions) {
                granted.put(p, 1);
            }
            json(ex, 200, new JSONObject().put("data", new JSONArray().put(granted)).toString());
        } else if (parts[1].equals("feed") && ex.getRequestMethod().equals("POST")) {
            if (s == null || !s.uid.equals(id) || !s.permissions.contains("publish_stream")) {
                graphError(ex, 200, "(#200) The user hasn't authorized the application to perform this action");
                return;
            }
            JSONObject post = new JSONObject().put("id", id + "_" + (++postCount))
                    .put("from", new JSONObject().put("id", s.uid).put("name", name(users.get(s.uid))));
            for (String key : new String[] { "message", "name", "link", "picture", "description" }) {
                if (params.containsKey(key)) {
                    post.put(key, params.get(key));
                }
            }
            u.getJSONArray("feed").put(post);
            json(ex, 200, new JSONObject().put("id", post.getString("id")).toString());
        } else if (parts[1].equals("feed") && s != null) {
            // Posts are appended, so a feed read lists the oldest first. Facebook's feeds list the
            // newest first.
            json(ex, 200, new JSONObject().put("data", u.getJSONArray("feed")).toString());
        } else {
            // Only the permissions and feed connections get an answer. Any other connection
            // Facebook has, such as friends, gets this error here.
            graphError(ex, 2500, "Unknown path components: /" + parts[1]);
        }
    }

    /** The sign-in dialog's page: answers with the redirect to redirect_uri that ends the dialog. */
    private void authorize(HttpExchange ex, Map<String, String> params) throws Exception {
        String redirect = params.get("redirect_uri");
        if (redirect == null) {
            send(ex, 400, "text/html", "<html><body>Missing redirect_uri parameter.</body></html>".getBytes());
            return;
        }
        // Facebook's dialog first shows the person a sign-in and permission page. Here the answer
        // is read from the graph data's login entry and the redirect comes at once. The granted
        // scope is the requested permissions, cut down to login.grants when that list exists.
        JSONObject login = graph.optJSONObject("login");
        String target;
        if (!strings(graph.optJSONArray("apps")).contains(params.get("client_id"))) {
            target = redirect + "?error=invalid_client&error_description="
                    + URLEncoder.encode("Invalid application ID: " + params.get("client_id"), "UTF-8");
        } else if (login == null || !"allow".equals(login.optString("answer"))) {
            target = redirect + "?error_reason=user_denied&error=access_denied&error_description="
                    + URLEncoder.encode("The user denied your request.", "UTF-8");
        } else {
            Set<String> scope = new LinkedHashSet<String>();
            if (params.get("scope") != null) {
                scope.addAll(Arrays.asList(params.get("scope").split(",")));
            }
            if (login.has("grants")) {
                scope.retainAll(strings(login.getJSONArray("grants")));
            }
            String token = "AAA" + login.getString("user") + UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, new Session(login.getString("user"), scope));
            // A session stays valid on this server until auth.expireSession removes it, even when
            // the app was told 7200 seconds. Facebook lets such tokens lapse.
            target = redirect + "#access_token=" + token + "&expires_in=" + (scope.contains("offline_access") ? "0" : "7200");
        }
        ex.getResponseHeaders().set("Location", target);
        send(ex, 302, "text/html", new byte[0]);
    }

    private synchronized void rest(HttpExchange ex, String path, Map<String, String> params) throws Exception {
        String method = path.startsWith("/method/") ? path.substring(8) : params.get("method");
        String token = params.get("access_token");
        Session s = token == null ? null : sessions.get(token);
        // Of the REST methods, only fql.query and auth.expireSession are known here. Every other
        // method gets error 3, though the REST API defines many more.
        if (!"fql.query".equals(method) && !"auth.expireSession".equals(method)) {
            restError(ex, 3, "Unknown method", params);
        } else if (s == null) {
            restError(ex, token == null ? 104 : 190, token == null ? "Requires valid signature" : "Invalid OAuth 2.0 Access Token", params);
        } else if (method.equals("auth.expireSession")) {
            sessions.remove(token);
            json(ex, 200, "true");
        } else {
            try {
                json(ex, 200, Fql.query(String.valueOf(params.get("query")), tables(s), s.uid).toString());
            } catch (Fql.FqlException e) {
                restError(ex, e.code, e.getMessage(), params);
            }
        }
    }

    private void photo(HttpExchange ex, String file) throws Exception {
        JSONObject p = null;
        String pid = file.replaceFirst("_[nq]\\.jpg$", "");
        synchronized (this) {
            for (JSONObject u : users.values()) {
                for (JSONObject candidate : photos(u)) {
                    if (candidate.getString("pid").equals(pid) && !pid.equals(file)) {
                        p = candidate;
                    }
                }
            }
        }
        if (p == null) {
            send(ex, 404, "text/plain", "Not found".getBytes());
            return;
        }
        if (p.optBoolean("undecodable")) {
            send(ex, 200, "image/jpeg", "not a picture".getBytes());
            return;
        }
        // Both files are one flat colour rather than a picture. The _q file is drawn at half the
        // stored width and height, at least 1 pixel: a 200×150 photo gives a 100×75 _q JPEG.
        int scale = file.endsWith("_q.jpg") ? 2 : 1;
        BufferedImage img = new BufferedImage(Math.max(1, p.getInt("width") / scale),
                Math.max(1, p.getInt("height") / scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(p.getString("color")));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    /** The FQL tables as the session's user may see them: photos need user_photos or friends_photos. */
    private Fql.Tables tables(final Session s) {
        return new Fql.Tables() {
            public Set<String> columns(String table) throws Fql.FqlException {
                if (table.equals("friend")) {
                    return set("uid1", "uid2");
                } else if (table.equals("user")) {
                    return set("uid", "first_name", "last_name", "middle_name", "name", "pic_big", "sex", "birthday");
                } else if (table.equals("album")) {
                    return set("aid", "owner", "type", "name", "size");
                } else if (table.equals("photo")) {
                    return set("pid", "aid", "owner", "src_big", "src_big_height", "src_big_width", "created");
                }
                throw new Fql.FqlException(603, "Unknown table: " + table);
            }

            public List<Map<String, Object>> rows(String table) throws Fql.FqlException {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                try {
                    for (JSONObject u : users.values()) {
                        String uid = u.getString("uid");
                        if (table.equals("friend")) {
                            for (String f : friends(uid)) {
                                rows.add(row("uid1", uid, "uid2", f));
                            }
                        } else if (table.equals("user")) {
                            rows.add(row("uid", uid, "first_name", u.optString("first_name"), "last_name",
                                    u.optString("last_name"), "middle_name", u.optString("middle_name"), "name", name(u),
                                    "pic_big", picBig(u), "sex", u.optString("gender"), "birthday", u.optString("birthday")));
                        } else if (mayView(s, uid)) {
                            JSONArray albums = u.optJSONArray("albums");
                            for (int a = 0; albums != null && a < albums.length(); a++) {
                                JSONObject album = albums.getJSONObject(a);
                                JSONArray photos = album.getJSONArray("photos");
                                if (table.equals("album")) {
                                    rows.add(row("aid", album.getString("aid"), "owner", uid, "type", album.getString("type"),
                                            "name", album.optString("name"), "size", photos.length()));
                                }
                                for (int i = 0; table.equals("photo") && i < photos.length(); i++) {
                                    JSONObject p = photos.getJSONObject(i);
                                    // Photo addresses point back at graph.facebook.com/photos/ so
                                    // that this server serves them. Facebook gives addresses on
                                    // its content delivery hosts instead.
                                    rows.add(row("pid", p.getString("pid"), "aid", album.getString("aid"), "owner", uid,
                                            "src_big", GRAPH + "photos/" + p.getString("pid") + "_n.jpg",
                                            "src_big_height", p.getInt("height"), "src_big_width", p.getInt("width"),
                                            "created", p.getLong("created")));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    throw new Fql.FqlException(1, e.getMessage());
                }
                return rows;
            }
        };
    }

    private boolean mayView(Session s, String owner) throws JSONException {
        if (owner.equals(s.uid)) {
            return s.permissions.contains("user_photos");
        }
        return friends(s.uid).contains(owner) && s.permissions.contains("friends_photos");
    }

    /** Friendship goes both ways, whichever user's list names it. */
    private Set<String> friends(String uid) throws JSONException {
        Set<String> result = new LinkedHashSet<String>(strings(users.get(uid).optJSONArray("friends")));
        for (JSONObject u : users.values()) {
            if (strings(u.optJSONArray("friends")).contains(uid)) {
                result.add(u.getString("uid"));
            }
        }
        return result;
    }

    private List<JSONObject> photos(JSONObject u) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray albums = u.optJSONArray("albums");
        for (int a = 0; albums != null && a < albums.length(); a++) {
            JSONArray photos = albums.getJSONObject(a).getJSONArray("photos");
            for (int i = 0; i < photos.length(); i++) {
                list.add(photos.getJSONObject(i));
            }
        }
        return list;
    }

    /** The newest photo of the profile album, or Facebook's silhouette. */
    private String picBig(JSONObject u) throws JSONException {
        JSONObject newest = null;
        JSONArray albums = u.optJSONArray("albums");
        for (int a = 0; albums != null && a < albums.length(); a++) {
            if (albums.getJSONObject(a).getString("type").equals("profile")) {
                JSONArray photos = albums.getJSONObject(a).getJSONArray("photos");
                for (int i = 0; i < photos.length(); i++) {
                    if (newest == null || photos.getJSONObject(i).getLong("created") > newest.getLong("created")) {
                        newest = photos.getJSONObject(i);
                    }
                }
            }
        }
        return newest == null ? NO_PICTURE : GRAPH + "photos/" + newest.getString("pid") + "_q.jpg";
    }

    private JSONObject user(JSONObject u, Session s) throws JSONException {
        String uid = u.getString("uid");
        JSONObject o = new JSONObject().put("id", uid).put("name", name(u))
                .put("first_name", u.optString("first_name")).put("last_name", u.optString("last_name"))
                .put("link", "http://www.facebook.com/profile.php?id=" + uid);
        if (u.optString("middle_name").length() > 0) {
            o.put("middle_name", u.getString("middle_name"));
        }
        if (u.has("gender")) {
            o.put("gender", u.getString("gender"));
        }
        if (s != null && s.uid.equals(uid) && s.permissions.contains("user_birthday") && u.has("birthday")) {
            o.put("birthday", u.getString("birthday"));
        }
        return o;
    }

    private static String name(JSONObject u) {
        String middle = u.optString("middle_name");
        return u.optString("first_name") + (middle.length() > 0 ? " " + middle : "") + " " + u.optString("last_name");
    }

    private void graphError(HttpExchange ex, int code, String message) throws Exception {
        json(ex, 400, new JSONObject().put("error", new JSONObject().put("message", message)
                .put("type", "OAuthException").put("code", code)).toString());
    }

    private void restError(HttpExchange ex, int code, String message, Map<String, String> params) throws Exception {
        JSONArray args = new JSONArray();
        for (Map.Entry<String, String> e : params.entrySet()) {
            args.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
        }
        json(ex, 200, new JSONObject().put("error_code", code).put("error_msg", message).put("request_args", args).toString());
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/javascript; charset=UTF-8", body.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> decode(String s) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (s != null && s.length() > 0) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Set<String> strings(JSONArray a) {
        Set<String> set = new LinkedHashSet<String>();
        for (int i = 0; a != null && i < a.length(); i++) {
            set.add(a.optString(i));
        }
        return set;
    }

    private static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> row = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            row.put((String) kv[i], kv[i + 1]);
        }
        return row;
    }
}
