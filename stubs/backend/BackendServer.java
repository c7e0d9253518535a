/*
 * STAND-IN, NOT THE REAL SERVERS. A small in-memory HTTP server (com.sun.net.httpserver) that
 * stands in for the app's backend (shop/market/marketplace/velsatia hosts) and for the bug-report
 * API (www.instabug.com/api/android/v1), for the tests and the start command. It binds 127.0.0.1 on
 * an ephemeral port, loads users, products, follows and likes from seed.json (class path), keeps
 * everything in memory and routes on the request PATH only: callers rewrite scheme and host of the
 * app's written URLs to url() (system properties velsatia.server and instabug.server).
 * Image URLs in replies are url() + the stored path; /images/*.png serves a generated solid-colour
 * PNG, /uploads/<n>.jpg the bytes posted to app/webroot/demo.php.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
    private static final int PAGE_SIZE = 3;
    private static final Pattern PART_NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");

    private final HttpServer http;
    private final String base;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    /** Newest first, so a posted product leads its seller's lists. */
    private final Map<Integer, JSONObject> products = new TreeMap<>(Collections.reverseOrder());
    private final Set<List<Integer>> follows = new HashSet<>(); // [follower id, followed id]
    private final Set<List<Integer>> likes = new HashSet<>();   // [user id, product id]
    private final Map<String, byte[]> uploads = new HashMap<>(); // "/uploads/<n>.jpg" -> bytes
    private final Map<String, JSONObject> bugs = new LinkedHashMap<>();
    private final Map<String, Map<String, byte[]>> bugParts = new LinkedHashMap<>();
    private int nextProductId, nextUpload = 1, nextBugId = 1;

    private BackendServer() throws IOException, JSONException {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
            JSONArray a = seed.getJSONArray("users");
            for (int i = 0; i < a.length(); i++) users.put(id(a.getJSONObject(i)), a.getJSONObject(i));
            a = seed.getJSONArray("products");
            for (int i = 0; i < a.length(); i++) products.put(id(a.getJSONObject(i)), a.getJSONObject(i));
            nextProductId = Collections.max(products.keySet()) + 1;
            pairs(seed.getJSONArray("follows"), follows);
            pairs(seed.getJSONArray("likes"), likes);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a fresh server (seed state) on 127.0.0.1 and an ephemeral port. */
    public static BackendServer start() throws IOException {
        try {
            return new BackendServer();
        } catch (JSONException e) {
            throw new IOException("bad seed.json", e);
        }
    }

    /** Base URL, e.g. http://127.0.0.1:43211 (no trailing slash). */
    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Bug reports received by create_bug: id -> JSON body as posted. */
    public synchronized Map<String, JSONObject> bugs() {
        return new LinkedHashMap<>(bugs);
    }

    /** Parts uploaded per bug id: "image" / "attachment" -> bytes of the "file" part. */
    public synchronized Map<String, Map<String, byte[]>> bugParts() {
        Map<String, Map<String, byte[]>> copy = new LinkedHashMap<>();
        bugParts.forEach((id, parts) -> copy.put(id, new LinkedHashMap<>(parts)));
        return copy;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path.hashCode() & 0x7f7f7f | 0x808080));
                return;
            }
            if (uploads.containsKey(path)) {
                send(ex, 200, "image/jpeg", uploads.get(path));
                return;
            }
            Map<String, byte[]> q = type.startsWith("multipart/") ? multipart(body, type)
                    : type.contains("urlencoded") ? form(body) : new HashMap<>();
            JSONObject me = byAuth(s(q, "auth_key")), reply;
            switch (path) {
                case "/products/fetch_nearby_users_products" -> {
                    double lat = Double.parseDouble(s(q, "latitude")), lng = Double.parseDouble(s(q, "longitude"));
                    double range = Double.parseDouble(s(q, "range"));
                    int page = Integer.parseInt(s(q, "page_index"));
                    List<JSONObject> near = new ArrayList<>();
                    for (JSONObject u : users.values()) if (u != me && miles(lat, lng, u) <= range) near.add(u);
                    near.sort(Comparator.comparingDouble(u -> miles(lat, lng, u)));
                    JSONArray data = new JSONArray();
                    int from = Math.min(near.size(), page * PAGE_SIZE), to = Math.min(near.size(), from + PAGE_SIZE);
                    for (JSONObject u : near.subList(from, to))
                        data.put(new JSONObject().put("User", user(u, me, miles(lat, lng, u))).put("Product", productsOf(u)));
                    reply = ok().put("all", near.size()).put("data", data);
                }
                case "/products/user_profile_products" -> {
                    JSONObject u = users.get(Integer.valueOf(s(q, "user_id")));
                    reply = u == null ? error("No such user") : ok().put("data", new JSONArray().put(new JSONObject()
                            .put("User", user(u, me, me == null ? 0 : miles(me, u)))
                            .put("Product", productsOf(u))));
                }
                case "/users/toggle_follow" -> {
                    JSONObject u = users.get(Integer.valueOf(s(q, "user_id")));
                    if (me == null || u == null || u == me) {
                        reply = error(me == null ? "Please log in" : "No such user");
                        break;
                    }
                    List<Integer> pair = List.of(id(me), id(u));
                    if (!follows.remove(pair)) follows.add(pair);
                    reply = ok().put("followed", follows.contains(pair) ? 1 : 0);
                }
                case "/users/login", "/users/fetch_user_profile" -> {
                    boolean login = path.endsWith("login");
                    if (login) {
                        me = null;
                        for (JSONObject u : users.values())
                            if (u.getString("username").equals(s(q, "username")) && u.getString("password").equals(s(q, "password"))) me = u;
                    }
                    reply = me == null ? error(login ? "Wrong username or password" : "Please log in")
                            : ok().put("data", new JSONArray().put(new JSONObject()
                                    .put("User", user(me, null, 0).put("auth_key", me.getString("auth_key")))));
                }
                case "/users/fetch_following", "/users/fetch_followers" -> {
                    if (me == null) {
                        reply = error("Please log in");
                        break;
                    }
                    JSONArray data = new JSONArray();
                    for (JSONObject u : users.values())
                        if (follows.contains(path.endsWith("following") ? List.of(id(me), id(u)) : List.of(id(u), id(me))))
                            data.put(new JSONObject().put("User", user(u, me, miles(me, u))));
                    reply = ok().put("data", data);
                }
                case "/products/fetch_seller_products", "/products/fetch_favorites" -> {
                    if (me == null) {
                        reply = error("Please log in");
                        break;
                    }
                    JSONArray data = new JSONArray();
                    for (JSONObject p : products.values()) {
                        if (path.endsWith("seller_products") ? p.getInt("user_id") != id(me) : !likes.contains(List.of(id(me), id(p))))
                            continue;
                        JSONObject seller = users.get(p.getInt("user_id"));
                        data.put(new JSONObject().put("Product", product(p))
                                .put("User", new JSONObject(seller, new String[] {"id", "username"})
                                        .put("profile_picture", abs(seller.getString("picture"))))
                                .put("ProductsLike", new JSONObject().put("count", likeCount(p))));
                    }
                    reply = ok().put("data", data);
                }
                case "/app/webroot/demo.php" -> {
                    if (!q.containsKey("file")) {
                        reply = error("No file");
                        break;
                    }
                    String at = "/uploads/" + nextUpload++ + ".jpg";
                    uploads.put(at, q.get("file"));
                    reply = ok().put("url", base + at);
                }
                case "/products/post_product" -> {
                    if (me == null || !s(q, "user_id").equals(String.valueOf(id(me)))) {
                        reply = error(me == null ? "Please log in" : "Wrong user_id");
                        break;
                    }
                    JSONArray images = new JSONArray();
                    for (int i = 1; i <= 4; i++) images.put(s(q, "image" + i));
                    int id = nextProductId++;
                    products.put(id, new JSONObject().put("id", id).put("user_id", id(me)).put("name", s(q, "name"))
                            .put("description", s(q, "description")).put("price", s(q, "price"))
                            .put("category_id", Integer.parseInt(s(q, "category_id"))).put("images", images).put("sold", false));
                    reply = ok();
                }
                case "/api/android/v1/create_bug" -> {
                    JSONObject bug = new JSONObject(new String(body, UTF_8));
                    String id = String.valueOf(nextBugId++);
                    bugs.put(id, bug);
                    reply = new JSONObject().put("id", id);
                }
                case "/api/android/v1/upload_bug_image", "/api/android/v1/upload_bug_attachment" -> {
                    String id = s(q, "bugID");
                    if (!bugs.containsKey(id)) {
                        json(ex, 404, error("Unknown bugID " + id));
                        return;
                    }
                    if (q.containsKey("file"))
                        bugParts.computeIfAbsent(id, k -> new LinkedHashMap<>())
                                .put(path.endsWith("image") ? "image" : "attachment", q.get("file"));
                    reply = q.containsKey("file") ? ok() : error("No file");
                }
                default -> {
                    json(ex, 404, error("Not found: " + path));
                    return;
                }
            }
            json(ex, 200, reply);
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
        }
    }

    // ---- stored data -> reply JSON ----

    /** The User object of the app's replies; followed = whether viewer follows u. */
    private JSONObject user(JSONObject u, JSONObject viewer, double miles) throws JSONException {
        int id = id(u), followers = 0, following = 0, total = 0;
        for (List<Integer> f : follows) {
            if (f.get(1) == id) followers++;
            if (f.get(0) == id) following++;
        }
        for (JSONObject p : products.values()) if (p.getInt("user_id") == id) total++;
        return new JSONObject(u, new String[] {"id", "username", "email", "first_name", "last_name", "address", "latitude", "longitude"})
                .put("profile_picture", abs(u.getString("picture"))).put("memeber_since", u.getString("member_since"))
                .put("followers_count", followers).put("following_count", following).put("total_products", total)
                .put("followed", viewer != null && follows.contains(List.of(id(viewer), id)) ? 1 : 0)
                .put("distance_from_place", (int) Math.round(miles));
    }

    private JSONArray productsOf(JSONObject u) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject p : products.values()) if (p.getInt("user_id") == id(u)) a.put(product(p));
        return a;
    }

    /** Liked = how many users like it (the same number fetch_seller_products gives as ProductsLike.count). */
    private JSONObject product(JSONObject p) throws JSONException {
        JSONObject r = new JSONObject(p, new String[] {"id", "user_id", "category_id", "name", "description", "price", "sold"})
                .put("product_code", String.format("VB%05d", id(p))).put("Liked", likeCount(p));
        for (int i = 0; i < 4; i++) r.put("image" + (i + 1), abs(p.getJSONArray("images").optString(i, "")));
        return r;
    }

    private int likeCount(JSONObject p) {
        int n = 0;
        for (List<Integer> l : likes) if (l.get(1) == id(p)) n++;
        return n;
    }

    private String abs(String path) {
        return path.startsWith("/") ? base + path : path;
    }

    private JSONObject byAuth(String key) throws JSONException {
        for (JSONObject u : users.values()) if (u.getString("auth_key").equals(key)) return u;
        return null; // a guest, e.g. the app's "YOUR_DEFAULT_AUTH_KEY"
    }

    private static int id(JSONObject o) {
        return o.optInt("id");
    }

    private static double miles(JSONObject from, JSONObject u) {
        return miles(from.optDouble("latitude"), from.optDouble("longitude"), u);
    }

    /** Great-circle distance in miles from (lat, lng) to the user's place. */
    private static double miles(double lat, double lng, JSONObject u) {
        double la = u.optDouble("latitude"), lo = u.optDouble("longitude");
        double h = Math.pow(Math.sin(Math.toRadians(la - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(la)) * Math.pow(Math.sin(Math.toRadians(lo - lng) / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h)); // Earth radius 3958.8 mi
    }

    private static void pairs(JSONArray a, Set<List<Integer>> into) throws JSONException {
        for (int i = 0; i < a.length(); i++) into.add(List.of(a.getJSONArray(i).getInt(0), a.getJSONArray(i).getInt(1)));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("response", "success");
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("response", "error").put("message", message);
    }

    // ---- HTTP plumbing ----

    private static String s(Map<String, byte[]> q, String key) {
        return q.containsKey(key) ? new String(q.get(key), UTF_8) : "";
    }

    private static Map<String, byte[]> form(byte[] body) {
        Map<String, byte[]> m = new HashMap<>();
        for (String kv : new String(body, UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8).getBytes(UTF_8));
        }
        return m;
    }

    /** multipart/form-data: part name -> raw content bytes. */
    private static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> m = new HashMap<>();
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!name.find()) continue;
            String content = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            m.put(name.group(1), content.getBytes(ISO_8859_1));
        }
        return m;
    }

    private static void json(HttpExchange ex, int status, JSONObject reply) throws IOException {
        send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** A 16x16 solid-colour RGB PNG. */
    private static byte[] png(int rgb) throws IOException {
        int w = 16, row = 1 + 3 * w;
        byte[] raw = new byte[w * row]; // each row: filter byte 0, then R G B per pixel
        for (int i = 0; i < raw.length; i++) if (i % row > 0) raw[i] = (byte) (rgb >> (16 - 8 * ((i % row - 1) % 3)));
        ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
