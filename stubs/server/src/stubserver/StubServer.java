/*
 * Stub server: a stand-in for the app's own server (baseUrl /sync/, base2Url /api/, pictures),
 * Google's Directions/Places web services and iPaymu's transaction check, for runs and tests on
 * this machine. One program on the JDK's com.sun.net.httpserver, state in memory, seeded from
 * stubs/server/data.json (system property stubserver.data).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    // State, public so tests can check what was stored. Every record is a map of strings.
    public final List<Map<String, String>> users = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> orders = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> ratings = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> suggestions = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> mutations = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> deposits = new CopyOnWriteArrayList<>();
    /** token -> userid */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    // Seed catalog (drivers can be moved by tests).
    public final List<Map<String, String>> cities = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> categories = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> partners = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> productCategories = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> products = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> news = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> drivers = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> places = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> tariffs = new CopyOnWriteArrayList<>();
    /** Time used for dates and opening hours. */
    public Clock clock = Clock.system(ZoneId.of("Asia/Jakarta"));

    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final byte[] png = makePng();
    private int minVersion;
    private HttpServer http;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] PROFILE = {"name", "userid", "phone", "email", "password", "gender", "picture", "banned",
            "date_join", "last_access", "last_device", "lat", "lng", "location", "phone_valid", "gcm_id"};
    private static final String[] ORDER = {"orderid", "distance", "service", "status", "payment_type", "payment_status",
            "price", "lat_from", "lng_from", "lat_to", "lng_to", "location_from", "location_detail_from", "location_to",
            "location_detail_to", "date_insert"};

    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.load(System.getProperty("stubserver.data", "stubs/server/data.json"));
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    /** Test-only: listens again on the same address after stop(), with the same state. */
    public void restart() {
        try {
            http = HttpServer.create(http.getAddress(), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::handle);
        http.start();
    }

    /** Test-only: iPaymu will answer this transaction as paid. */
    public void markPaid(String trxId) {
        paid.add(trxId);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        start(port);
        System.out.println("stub server on http://127.0.0.1:" + port + "/");
    }

    /** Wire format of the app's own server, the reverse of Util.decrypt. */
    public static String encode(String json) {
        if (json.getBytes(StandardCharsets.UTF_8).length < 7) json = json + "______";
        String t = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        String a = t.substring(0, 5), m = t.substring(5, t.length() - 5), b = t.substring(t.length() - 5);
        String s = b + new StringBuilder(m).reverse() + a;
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- seed data

    private void load(String path) throws IOException {
        JsonObject root;
        try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        }
        minVersion = root.has("min_version") ? root.get("min_version").getAsInt() : 0;
        read(root, "users", users);
        read(root, "orders", orders);
        read(root, "messages", messages);
        read(root, "mutations", mutations);
        read(root, "cities", cities);
        read(root, "categories", categories);
        read(root, "partners", partners);
        read(root, "product_categories", productCategories);
        read(root, "products", products);
        read(root, "news", news);
        read(root, "drivers", drivers);
        read(root, "places", places);
        read(root, "tariffs", tariffs);
        for (Map<String, String> u : users) setPassword(u, u.get("password"));
    }

    private static void read(JsonObject root, String key, List<Map<String, String>> into) {
        if (!root.has(key)) return;
        for (JsonElement e : root.getAsJsonArray(key)) {
            Map<String, String> row = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                row.put(f.getKey(), f.getValue().isJsonNull() ? "" : f.getValue().getAsString());
            }
            into.add(row);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
            if (path.contains("/images/")) {
                send(ex, 200, "image/png", png);
            } else if (path.equals("/maps/api/directions/json")) {
                json(ex, directions(p));
            } else if (path.equals("/maps/api/place/details/json")) {
                json(ex, placeDetails(p));
            } else if (path.equals("/maps/api/place/autocomplete/json")) {
                json(ex, autocomplete(p));
            } else if (path.equals("/ipaymu/api/CekTransaksi.php")) {
                json(ex, cekTransaksi(p));
            } else {
                JsonObject answer = null;
                if (path.startsWith("/sync/")) answer = sync(path.substring(6), p);
                else if (path.startsWith("/api/")) answer = api(path.substring(5), p);
                if (answer == null) {
                    send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/plain; charset=UTF-8", encode(gson.toJson(answer)).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] makePng() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2E, 0x7D, 0x32));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- app server: baseUrl (/sync/)

    private JsonObject sync(String name, Map<String, String> p) {
        switch (name) {
            case "c-register": return register(p);
            case "c-login": return login(p);
            case "c-getprofile": return getProfile(p);
            case "c-chprofile": return changeProfile(p);
            case "a-getbank":
            case "/a-getbank": return getBank(p);
            case "a-postbank":
            case "/a-postbank": return postBank(p);
            case "c-chpass": return changePassword(p);
            case "c-logout": return logout(p);
            case "c-getmutation": return getMutation(p);
            case "c-getmessage": return getMessage(p);
            case "c-sendmessage": return sendMessage(p);
            case "c-deposit": return deposit(p);
            case "a-deposit": return confirmDeposit(p);
            case "c-ratedriver": return rateDriver(p);
            case "c-getorderall": return getOrderAll(p);
            case "c-getorder": return getOrder(p);
            case "c-drivernearby": return driversNearby(p, "ride", "send");
            case "c-taxidrivernearby": return driversNearby(p, "taxi");
            case "c-getprice0": return getPrice(p, "0", false);
            case "c-getprice4": return getPrice(p, "4", false);
            case "c-getprice1": return getPrice(p, "1", true);
            case "c-order0": return order(p, "0");
            case "c-order1": return order(p, "1");
            case "c-order2": return order(p, "2");
            case "c-order4": return order(p, "4");
            case "c-resentorder": return resendOrder(p);
            case "c-chorder": return changeOrder(p);
            case "c-partnernearby": return partnerNearby(p);
            case "c-partnerpopular": return partnerPopular(p);
            case "c-partnercat": return partnerCat(p);
            case "c-productcat": return productCat(p);
            case "c-partnerproduct": return partnerProduct(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- app server: base2Url (/api/)

    private JsonObject api(String name, Map<String, String> p) {
        String[] seg = name.split("/");
        if (seg.length == 5 && seg[3].equals("get")) {
            if (seg[0].equals("c-city") && seg[1].equals("service")) return cityService(seg[2], seg[4]);
            if (seg[0].equals("c-partner") && seg[1].equals("slider")) return partnerSlider(seg[2], seg[4]);
            if (seg[0].equals("c-partner") && seg[1].equals("search")) return partnerSearch(seg[2], seg[4]);
        }
        switch (name) {
            case "c-news": return success(rows(news, "id", "name", "picture"));
            case "c-city": return success(rows(cities, "id", "name", "picture"));
            case "c-categoryfood": return success(rows(byKey(categories, "service", "0"), "id", "name", "picture"));
            case "c-forgotpassword": return forgotPassword(p);
            case "c-sarankan": return suggest(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- answers

    private JsonObject success(JsonElement message) {
        JsonObject o = new JsonObject();
        o.addProperty("response", "success");
        o.add("message", message);
        return o;
    }

    private JsonObject success(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("response", "success");
        o.addProperty("message", message);
        return o;
    }

    private JsonObject failed(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("response", "failed");
        o.addProperty("message", message);
        return o;
    }

    private JsonObject obj(Map<String, String> row, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.addProperty(k, row.containsKey(k) ? row.get(k) : "");
        return o;
    }

    private JsonArray rows(List<Map<String, String>> list, String... keys) {
        JsonArray a = new JsonArray();
        for (Map<String, String> row : list) a.add(obj(row, keys));
        return a;
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, String> session(Map<String, String> p) {
        String userid = sessions.get(p.getOrDefault("token", ""));
        if (userid == null || !userid.equals(p.get("userid"))) return null;
        return find(users, "userid", userid);
    }

    private JsonObject profile(Map<String, String> u) {
        return obj(u, PROFILE);
    }

    private JsonObject loggedIn(Map<String, String> u, Map<String, String> p) {
        String token = hex(32);
        sessions.put(token, u.get("userid"));
        u.put("last_access", now());
        if (p.containsKey("device")) u.put("last_device", p.get("device"));
        JsonObject o = success(profile(u));
        JsonObject s = new JsonObject();
        s.addProperty("token", token);
        s.addProperty("userid", u.get("userid"));
        o.add("session", s);
        return o;
    }

    private JsonObject register(Map<String, String> p) {
        String name = p.getOrDefault("name", "").trim(), email = p.getOrDefault("email", "").trim();
        String phone = p.getOrDefault("phone", "").trim(), password = p.getOrDefault("password", "");
        if (name.isEmpty() || email.isEmpty() || phone.isEmpty() || password.isEmpty()) return failed("Data belum lengkap");
        String taken = taken(null, email, phone);
        if (taken != null) return failed(taken);
        Map<String, String> u = new LinkedHashMap<>();
        u.put("userid", nextId(users, "userid"));
        u.put("name", name);
        u.put("email", email);
        u.put("phone", phone);
        u.put("gender", "m");
        u.put("picture", "");
        u.put("banned", "0");
        u.put("date_join", now());
        u.put("phone_valid", "0");
        u.put("credit", "0");
        setPassword(u, password);
        users.add(u);
        return loggedIn(u, p);
    }

    private JsonObject login(Map<String, String> p) {
        String login = p.getOrDefault("email", "").trim();
        Map<String, String> u = null;
        for (Map<String, String> x : users) {
            if (x.get("email").equalsIgnoreCase(login) || x.get("phone").equals(login)) u = x;
        }
        if (u == null) return failed("Akun tidak ditemukan");
        if (!checkPassword(u, p.getOrDefault("password", ""))) return failed("Password salah");
        return loggedIn(u, p);
    }

    private JsonObject getProfile(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        JsonObject m = profile(u);
        JsonObject credit = new JsonObject();
        credit.addProperty("credit", u.get("credit"));
        m.add("credit", credit);
        return success(m);
    }

    private JsonObject changeProfile(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        String name = p.getOrDefault("name", "").trim(), email = p.getOrDefault("email", "").trim();
        String phone = p.getOrDefault("phone", "").trim();
        if (name.isEmpty() || email.isEmpty() || phone.isEmpty()) return failed("Data belum lengkap");
        String taken = taken(u, email, phone);
        if (taken != null) return failed(taken);
        u.put("name", name);
        u.put("email", email);
        u.put("phone", phone);
        if (p.containsKey("gender")) u.put("gender", p.get("gender"));
        if (p.containsKey("gcm_id")) u.put("gcm_id", p.get("gcm_id"));
        return success(profile(u));
    }

    private String taken(Map<String, String> self, String email, String phone) {
        for (Map<String, String> x : users) {
            if (x == self) continue;
            if (x.get("email").equalsIgnoreCase(email)) return "Email sudah terdaftar";
            if (x.get("phone").equals(phone)) return "Nomor telepon sudah terdaftar";
        }
        return null;
    }

    private JsonObject bank(Map<String, String> u) {
        JsonObject m = new JsonObject();
        m.addProperty("name", u.getOrDefault("bank_name", ""));
        m.addProperty("bank", u.getOrDefault("bank", ""));
        m.addProperty("number", u.getOrDefault("bank_number", ""));
        return m;
    }

    private JsonObject getBank(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        if (u.getOrDefault("bank", "").isEmpty()) return failed("Rekening bank belum diisi");
        return success(bank(u));
    }

    private JsonObject postBank(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        String bank = p.getOrDefault("bank", "").trim(), number = p.getOrDefault("number", "").trim();
        String name = p.getOrDefault("name", "").trim();
        if (bank.isEmpty() || number.isEmpty() || name.isEmpty()) return failed("Data bank belum lengkap");
        u.put("bank", bank.toUpperCase(Locale.ROOT)); // ProfileActivity looks it up in its upper-cased list
        u.put("bank_number", number);
        u.put("bank_name", name);
        return success(bank(u));
    }

    private JsonObject changePassword(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        if (!checkPassword(u, p.getOrDefault("oldpass", ""))) return failed("Password lama salah");
        String n1 = p.getOrDefault("newpass1", ""), n2 = p.getOrDefault("newpass2", "");
        if (n1.isEmpty()) return failed("Password baru tidak boleh kosong");
        if (!n1.equals(n2)) return failed("Password baru tidak sama");
        setPassword(u, n1);
        JsonObject m = new JsonObject();
        m.addProperty("password", u.get("password"));
        return success(m);
    }

    private JsonObject logout(Map<String, String> p) {
        if (session(p) == null) return failed("session not found");
        sessions.remove(p.get("token"));
        return success("Anda telah keluar");
    }

    private JsonObject forgotPassword(Map<String, String> p) {
        String login = p.getOrDefault("emailOrPhone", "").trim();
        for (Map<String, String> u : users) {
            if (u.get("email").equalsIgnoreCase(login) || u.get("phone").equals(login)) {
                return success("Petunjuk reset password telah dikirim ke " + u.get("email"));
            }
        }
        return failed("Email atau nomor telepon tidak terdaftar");
    }

    private void setPassword(Map<String, String> u, String password) {
        u.put("salt", hex(16));
        u.put("password", sha256(u.get("salt") + password));
    }

    private boolean checkPassword(Map<String, String> u, String password) {
        return sha256(u.get("salt") + password).equals(u.get("password"));
    }

    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- credit, messages

    private void mutate(Map<String, String> u, long amount, String type, String note) {
        long balance = Long.parseLong(u.get("credit")) + amount;
        u.put("credit", String.valueOf(balance));
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", nextId(mutations, "id"));
        m.put("userid", u.get("userid"));
        m.put("date_update", now());
        m.put("amount", String.valueOf(Math.abs(amount)));
        m.put("balance", String.valueOf(balance));
        m.put("type", type);
        m.put("note", note);
        mutations.add(m);
    }

    private JsonObject getMutation(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        List<Map<String, String>> list = newestFirst(byKey(mutations, "userid", u.get("userid")), "id");
        JsonObject m = new JsonObject();
        m.add("data", rows(list, "date_update", "amount", "balance", "type", "note"));
        return success(m);
    }

    private JsonObject getMessage(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        List<Map<String, String>> list = newestFirst(byKey(messages, "userid", u.get("userid")), "id");
        JsonObject m = new JsonObject();
        m.add("data", rows(list, "message", "date_insert", "type"));
        return success(m);
    }

    private JsonObject sendMessage(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        String text = p.getOrDefault("message", "").trim();
        if (text.isEmpty()) return failed("Pesan kosong");
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", nextId(messages, "id"));
        m.put("userid", u.get("userid"));
        m.put("message", text);
        m.put("type", "0"); // InboxActivity shows type "0" on the side of the user's own messages
        m.put("date_insert", now());
        messages.add(m);
        return success(obj(m, "id", "message", "type", "date_insert"));
    }

    private JsonObject deposit(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        String trxid = p.getOrDefault("trxid", "").trim();
        long amount = parseLong(p.get("amount"));
        if (trxid.isEmpty() || amount <= 0) return failed("Data deposit tidak valid");
        if (find(deposits, "trxid", trxid) != null) return failed("Transaksi sudah tercatat");
        Map<String, String> d = new LinkedHashMap<>();
        d.put("trxid", trxid);
        d.put("userid", u.get("userid"));
        d.put("amount", String.valueOf(amount));
        d.put("status", "pending");
        d.put("date_insert", now());
        deposits.add(d);
        return success("Deposit Rp " + amount + " menunggu konfirmasi pembayaran");
    }

    private JsonObject confirmDeposit(Map<String, String> p) {
        Map<String, String> u = session(p);
        JsonObject o;
        if (u == null) {
            o = failed("session not found");
        } else {
            Map<String, String> d = find(deposits, "trxid", p.getOrDefault("trxid", ""));
            if (d == null || !d.get("userid").equals(u.get("userid"))) {
                o = failed("Transaksi tidak ditemukan");
            } else if (d.get("status").equals("confirmed")) {
                o = failed("Transaksi sudah dikonfirmasi");
            } else if (!paid.contains(d.get("trxid"))) {
                o = failed("Transaksi belum dibayar");
            } else {
                d.put("status", "confirmed");
                d.put("date_update", now());
                mutate(u, Long.parseLong(d.get("amount")), "Masuk", "Isi saldo iPaymu " + d.get("trxid"));
                o = success("Deposit berhasil");
            }
        }
        // Util.deposit reads "credit" before it looks at "response".
        o.addProperty("credit", u == null ? "0" : u.get("credit"));
        return o;
    }

    private JsonObject cekTransaksi(Map<String, String> p) {
        String id = p.getOrDefault("id", "");
        boolean isPaid = paid.contains(id);
        JsonObject o = new JsonObject();
        o.addProperty("Status", isPaid ? "1" : "0");
        o.addProperty("ID", id);
        o.addProperty("Keterangan", isPaid ? "Berhasil" : "Pending");
        Map<String, String> d = find(deposits, "trxid", id);
        if (d != null) o.addProperty("Nominal", d.get("amount"));
        return o;
    }

    private JsonObject suggest(Map<String, String> p) {
        String name = p.getOrDefault("name", "").trim(), city = p.getOrDefault("city", "").trim();
        String address = p.getOrDefault("address", "").trim();
        if (name.isEmpty() || city.isEmpty() || address.isEmpty()) return failed("Data belum lengkap");
        Map<String, String> s = new LinkedHashMap<>();
        s.put("id", nextId(suggestions, "id"));
        s.put("name", name);
        s.put("city", city);
        s.put("address", address);
        s.put("phone", p.getOrDefault("phone", ""));
        s.put("type", p.getOrDefault("type", ""));
        s.put("proposer", p.getOrDefault("proposer", ""));
        s.put("date_insert", now());
        suggestions.add(s);
        return success("Terima kasih atas saran Anda");
    }

    // ---------------------------------------------------------------- drivers, prices, orders

    private static List<String> kinds(String service) {
        switch (service) {
            case "0": return Arrays.asList("ride");
            case "2": return Arrays.asList("send");
            case "4": return Arrays.asList("taxi");
            default: return Arrays.asList("ride", "send");
        }
    }

    private boolean isFree(Map<String, String> driver) {
        for (Map<String, String> o : orders) {
            String s = o.get("status");
            if (driver.get("userid").equals(o.get("driver")) && (s.equals("0") || s.equals("1") || s.equals("2"))) return false;
        }
        return true;
    }

    private List<Map<String, String>> freeDrivers(List<String> kinds, final double lat, final double lng) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> d : drivers) {
            if (kinds.contains(d.get("kind")) && isFree(d)) list.add(d);
        }
        list.sort(Comparator.comparingDouble(d -> distanceTo(d, lat, lng)));
        return list;
    }

    private JsonObject driversNearby(Map<String, String> p, String... kinds) {
        double lat = parseDouble(p.get("lat")), lng = parseDouble(p.get("lng")), radius = parseDouble(p.get("radius"));
        JsonArray a = new JsonArray();
        for (Map<String, String> d : freeDrivers(Arrays.asList(kinds), lat, lng)) {
            double km = distanceTo(d, lat, lng);
            if (km <= radius) {
                JsonObject o = obj(d, "userid", "name", "lat", "lng", "kind");
                o.addProperty("distance", String.format(Locale.US, "%.2f", km));
                a.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("response", "success");
        o.add("message", a.size() == 0 ? JsonNull.INSTANCE : a);
        return o;
    }

    /** Price of the tariff for km: the first distance at the first price, then per started km. */
    private Map<String, String> price(String service, double km) {
        Map<String, String> t = find(tariffs, "service", service);
        long first = parseLong(t.get("first_distance")), extra = (long) Math.ceil(Math.max(0, km - first));
        Map<String, String> r = new LinkedHashMap<>();
        r.put("price", String.valueOf(parseLong(t.get("first_price")) + extra * parseLong(t.get("per_km"))));
        r.put("price_first", t.get("first_price"));
        r.put("price_next", t.get("per_km"));
        r.put("distance_first", t.get("first_distance"));
        r.put("distance_next", String.valueOf(extra));
        r.put("service_fee", t.get("service_fee"));
        return r;
    }

    /** Total of a Gson list of {product_id, product_name, product_price, product_qty}; prices from the data. */
    private long productTotal(String json) {
        long total = 0;
        if (json == null || !json.trim().startsWith("[")) return 0;
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            long qty = o.has("product_qty") ? parseLong(o.get("product_qty").getAsString()) : 0;
            Map<String, String> prod = o.has("product_id") ? find(products, "id", o.get("product_id").getAsString()) : null;
            long price = prod != null ? parseLong(prod.get("price"))
                    : o.has("product_price") ? parseLong(o.get("product_price").getAsString()) : 0;
            if (qty > 0 && price > 0) total += qty * price;
        }
        return total;
    }

    private JsonObject getPrice(Map<String, String> p, String service, boolean food) {
        double km = parseDouble(p.get("distance"));
        if (Double.isNaN(km) || km < 0) return failed("Jarak tidak valid");
        Map<String, String> r = price(service, km);
        JsonObject m = obj(r, "price", "price_first", "price_next", "distance_first", "distance_next", "service_fee");
        if (food) {
            long products = productTotal(p.get("product"));
            m.addProperty("product_total", String.valueOf(products));
            m.addProperty("total", String.valueOf(products + parseLong(r.get("price"))));
        }
        return success(m);
    }

    private Map<String, String> pickDriver(Map<String, String> o, Map<String, String> p, String exclude) {
        String wanted = p.getOrDefault("driver", "").trim();
        boolean femOnly = "1".equals(o.get("fem_only"));
        double lat = parseDouble(o.get("lat_from")), lng = parseDouble(o.get("lng_from"));
        if (Double.isNaN(lat) || Double.isNaN(lng)) return null;
        for (Map<String, String> d : freeDrivers(kinds(o.get("service")), lat, lng)) {
            if (d.get("userid").equals(exclude)) continue;
            if (femOnly && !"f".equals(d.get("gender"))) continue;
            if (!wanted.isEmpty() && !wanted.equals(d.get("userid")) && !wanted.equals(d.get("phone"))) continue;
            return d;
        }
        return null;
    }

    private JsonObject order(Map<String, String> p, String service) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        double km = parseDouble(p.get("distance"));
        if (Double.isNaN(km) || km < 0) return failed("Jarak tidak valid");
        Map<String, String> o = new LinkedHashMap<>();
        for (String k : new String[]{"lat_from", "lng_from", "lat_to", "lng_to", "location_from", "location_detail_from",
                "location_to", "location_detail_to", "phone", "note", "fem_only", "payment_type", "gcm_id"}) {
            o.put(k, p.getOrDefault(k, ""));
        }
        o.put("service", service);
        Map<String, String> driver = pickDriver(o, p, null);
        if (driver == null) return failed("Tidak ada driver yang tersedia");
        Map<String, String> r = price(service.equals("2") ? "0" : service, km);
        long price = parseLong(r.get("price")), total = price;
        if (service.equals("1")) {
            o.put("product", p.getOrDefault("product", "[]"));
            total = productTotal(p.get("product")) + price;
        }
        // payment_type "1" (first entry of the pay-with spinner) is credit, "0" is cash.
        boolean byCredit = "1".equals(p.get("payment_type"));
        if (byCredit && parseLong(u.get("credit")) < total) return failed("Saldo tidak cukup");
        String id = nextId(orders, "orderid");
        o.put("orderid", id);
        o.put("userid", u.get("userid"));
        o.put("status", "0");
        o.put("driver", driver.get("userid"));
        o.put("distance", String.valueOf(km));
        o.put("price", r.get("price"));
        o.put("price_first", r.get("price_first"));
        o.put("price_next", r.get("price_next"));
        o.put("distance_first", r.get("distance_first"));
        o.put("distance_next", r.get("distance_next"));
        o.put("total", String.valueOf(total));
        o.put("payment_status", byCredit ? "1" : "0");
        o.put("charged", byCredit ? String.valueOf(total) : "0");
        o.put("cancel_note", "");
        o.put("sent", "1");
        o.put("date_insert", now());
        o.put("date_update", o.get("date_insert"));
        if (byCredit) mutate(u, -total, "Keluar", "Pembayaran order " + id);
        orders.add(o);
        return success(obj(o, ORDER));
    }

    private Map<String, String> userOrder(Map<String, String> u, String orderid) {
        Map<String, String> o = find(orders, "orderid", orderid == null ? "" : orderid);
        return o != null && o.get("userid").equals(u.get("userid")) ? o : null;
    }

    private JsonObject resendOrder(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        Map<String, String> o = userOrder(u, p.get("orderid"));
        if (o == null) return failed("Order tidak ditemukan");
        if (!o.get("status").equals("0")) return failed("Order tidak dapat dikirim ulang");
        if (p.containsKey("product") && !p.get("product").equals("0")) o.put("product", p.get("product"));
        Map<String, String> driver = pickDriver(o, Collections.<String, String>emptyMap(), o.get("driver"));
        if (driver != null) o.put("driver", driver.get("userid"));
        o.put("sent", String.valueOf(parseLong(o.get("sent")) + 1));
        o.put("date_update", now());
        return success(obj(o, "orderid", "sent", "date_update", "status"));
    }

    private JsonObject changeOrder(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        Map<String, String> o = userOrder(u, p.get("orderid"));
        if (o == null) return failed("Order tidak ditemukan");
        if (!"4".equals(p.get("status"))) return failed("Status tidak valid");
        if (o.get("status").equals("3") || o.get("status").equals("4")) return failed("Order sudah selesai");
        o.put("status", "4");
        o.put("cancel_note", "Dibatalkan oleh pelanggan");
        o.put("date_update", now());
        long charged = parseLong(o.get("charged"));
        if (charged > 0) {
            o.put("charged", "0");
            mutate(u, charged, "Masuk", "Pengembalian order " + o.get("orderid"));
        }
        return success(obj(o, "orderid", "date_update", "status"));
    }

    private JsonObject getOrder(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        Map<String, String> o = userOrder(u, p.get("orderid"));
        if (o == null) return failed("Order tidak ditemukan");
        JsonObject m = obj(o, "orderid", "service", "status", "lat_from", "lng_from", "lat_to", "lng_to", "location_from",
                "location_detail_from", "location_to", "location_detail_to", "distance", "cancel_note", "date_insert",
                "date_update", "price", "total", "payment_type", "payment_status", "phone", "note");
        Map<String, String> d = find(drivers, "userid", o.get("driver"));
        m.add("driver", d == null ? JsonNull.INSTANCE
                : obj(d, "userid", "name", "email", "phone", "gender", "picture", "lat", "lng", "location"));
        return success(m);
    }

    private JsonObject getOrderAll(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> o : byKey(orders, "userid", u.get("userid"))) {
            if (o.get("status").equals("3") || o.get("status").equals("4")) list.add(o);
        }
        list.sort(Comparator.comparing((Map<String, String> o) -> o.get("date_update"))
                .thenComparingLong(o -> parseLong(o.get("orderid"))).reversed());
        JsonArray a = new JsonArray();
        for (Map<String, String> o : list) {
            JsonObject row = obj(o, "orderid", "date_update", "lat_from", "lng_from", "location_from", "lat_to", "lng_to",
                    "location_to", "service", "distance", "price", "payment_type", "status");
            Map<String, String> d = find(drivers, "userid", o.get("driver"));
            row.addProperty("driver", d == null ? "" : d.get("name"));
            a.add(row);
        }
        JsonObject m = new JsonObject();
        m.add("data", a);
        return success(m);
    }

    private JsonObject rateDriver(Map<String, String> p) {
        Map<String, String> u = session(p);
        if (u == null) return failed("session not found");
        double star = parseDouble(p.get("star"));
        if (Double.isNaN(star) || star < 0 || star > 5) return failed("Rating tidak valid");
        Map<String, String> r = new LinkedHashMap<>();
        r.put("id", nextId(ratings, "id"));
        r.put("userid", u.get("userid"));
        r.put("driver", p.getOrDefault("driver", ""));
        r.put("star", p.get("star"));
        r.put("comment", p.getOrDefault("comment", ""));
        r.put("date_insert", now());
        ratings.add(r);
        return success(obj(r, "id", "driver", "star", "comment", "date_insert"));
    }

    // ---------------------------------------------------------------- food and shopping

    private boolean isOpen(Map<String, String> partner) {
        LocalTime now = LocalTime.now(clock), open = LocalTime.parse(partner.get("open")), close = LocalTime.parse(partner.get("close"));
        return open.isBefore(close) ? !now.isBefore(open) && now.isBefore(close) : !now.isBefore(open) || now.isBefore(close);
    }

    private JsonObject partnerRow(Map<String, String> partner, double lat, double lng) {
        JsonObject o = obj(partner, "id", "userid", "name", "picture", "location", "lat", "lng", "city_id", "category_id");
        String hours = partner.get("open") + " - " + partner.get("close");
        o.addProperty("isOpen", isOpen(partner) ? "1" : "0");
        o.addProperty("open", hours);
        o.addProperty("timeOpen", hours);
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            o.addProperty("distance", String.format(Locale.US, "%.2f", distanceTo(partner, lat, lng)));
        }
        return o;
    }

    private JsonArray partnerRows(List<Map<String, String>> list, final double lat, final double lng) {
        List<Map<String, String>> sorted = new ArrayList<>(list);
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) sorted.sort(Comparator.comparingDouble(x -> distanceTo(x, lat, lng)));
        JsonArray a = new JsonArray();
        for (Map<String, String> x : sorted) a.add(partnerRow(x, lat, lng));
        return a;
    }

    /** A category_id of "", "0" or "null" means every category. */
    private static boolean categoryMatches(Map<String, String> partner, String categoryId) {
        return categoryId == null || categoryId.isEmpty() || categoryId.equals("0") || categoryId.equals("null")
                || categoryId.equals(partner.get("category_id"));
    }

    private JsonObject partnerNearby(Map<String, String> p) {
        double lat = parseDouble(p.get("lat")), lng = parseDouble(p.get("lng")), radius = parseDouble(p.get("radius"));
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> x : partners) {
            if (categoryMatches(x, p.get("category_id")) && distanceTo(x, lat, lng) <= radius) list.add(x);
        }
        return success(partnerRows(list, lat, lng));
    }

    private JsonObject partnerPopular(Map<String, String> p) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> x : partners) {
            if (x.get("popular").equals("1") && x.get("city_id").equals(p.get("city_id"))
                    && categoryMatches(x, p.get("category_id"))) list.add(x);
        }
        return success(partnerRows(list, parseDouble(p.get("lat")), parseDouble(p.get("lng"))));
    }

    private JsonObject partnerCat(Map<String, String> p) {
        if (parseLong(p.get("version")) < minVersion) {
            JsonObject o = new JsonObject();
            o.addProperty("response", "version");
            o.addProperty("message", "Versi aplikasi sudah lama, silakan perbarui aplikasi");
            return o;
        }
        double lat = parseDouble(p.get("lat")), lng = parseDouble(p.get("lng"));
        JsonArray a = new JsonArray();
        for (Map<String, String> c : byKey(categories, "service", "0")) {
            JsonObject o = obj(c, "id", "name", "picture");
            o.add("partner", partnerRows(byKey(byKey(partners, "service", "0"), "category_id", c.get("id")), lat, lng));
            a.add(o);
        }
        return success(a);
    }

    private JsonObject productCat(Map<String, String> p) {
        List<Map<String, String>> own = byKey(products, "partner", p.getOrDefault("partner", ""));
        JsonArray a = new JsonArray();
        for (Map<String, String> c : productCategories) {
            if (byKey(own, "category_id", c.get("id")).isEmpty()) continue;
            JsonObject o = obj(c, "name", "picture");
            o.addProperty("category_id", c.get("id"));
            a.add(o);
        }
        return success(a);
    }

    private JsonObject partnerProduct(Map<String, String> p) {
        List<Map<String, String>> list = byKey(byKey(products, "partner", p.getOrDefault("partner", "")),
                "category_id", p.getOrDefault("category_id", ""));
        JsonArray a = new JsonArray();
        for (Map<String, String> x : list) {
            JsonObject o = obj(x, "id", "name", "price", "description", "available");
            JsonArray img = new JsonArray();
            JsonObject source = new JsonObject();
            source.addProperty("source", x.get("picture"));
            img.add(source);
            o.add("img", img);
            a.add(o);
        }
        return success(a);
    }

    private List<Map<String, String>> partnersOf(String service, String city) {
        return byKey(byKey(partners, "service", service), "city_id", city);
    }

    private JsonObject cityService(String service, String city) {
        List<Map<String, String>> here = partnersOf(service, city);
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> c : byKey(categories, "service", service)) {
            if (!byKey(here, "category_id", c.get("id")).isEmpty()) list.add(c);
        }
        if (list.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("response", "comingsoon");
            o.addProperty("message", "Layanan ini segera hadir di kota Anda");
            return o;
        }
        return success(rows(list, "id", "name", "picture"));
    }

    private JsonObject partnerSlider(String service, String city) {
        return success(rows(partnersOf(service, city), "name", "picture"));
    }

    private JsonObject partnerSearch(String service, String city) {
        return success(partnerRows(partnersOf(service, city), Double.NaN, Double.NaN));
    }

    // ---------------------------------------------------------------- Google web services

    private static double[] latLng(String s) {
        if (s == null) return null;
        String[] parts = s.split(",");
        if (parts.length != 2) return null;
        double lat = parseDouble(parts[0]), lng = parseDouble(parts[1]);
        return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[]{lat, lng};
    }

    private static JsonObject location(double[] ll) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", ll[0]);
        o.addProperty("lng", ll[1]);
        return o;
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    /**
     * Unlike Google's Directions service, which routes along roads and answers REQUEST_DENIED
     * without an API key, this stub ignores the key and every option. It builds one straight
     * route. Origin and destination must both be plain "lat,lng" text; an address or place ID,
     * which Google would geocode, gives INVALID_REQUEST here.
     */
    private JsonObject directions(Map<String, String> p) {
        double[] from = latLng(p.get("origin")), to = latLng(p.get("destination"));
        JsonObject answer = new JsonObject();
        answer.add("routes", new JsonArray());
        if (from == null || to == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            return answer;
        }
        // The distance is the great-circle distance between the two ends, not a road distance as
        // Google gives. The time assumes a fixed 30 km/h with no traffic. For example, 3 km gives
        // 3000 m, and 3000 / 8.333 rounds to 360 s, which durationText shows as "6 mins".
        long metres = Math.round(haversineKm(from[0], from[1], to[0], to[1]) * 1000);
        long seconds = Math.round(metres / (30000.0 / 3600)); // 30 km/h in town
        JsonObject distance = textValue(metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0), metres);
        JsonObject duration = textValue(durationText(seconds), seconds);
        JsonObject polyline = new JsonObject();
        // Google's polyline traces the road through many points. This one holds only the two ends,
        // so a map draws a straight segment between origin and destination. The same polyline
        // serves as both the step polyline and the overview polyline.
        polyline.addProperty("points", encodePolyline(new double[][]{from, to}));

        JsonObject step = new JsonObject();
        step.add("distance", distance);
        step.add("duration", duration);
        step.add("start_location", location(from));
        step.add("end_location", location(to));
        step.addProperty("html_instructions", "Menuju tujuan");
        step.add("polyline", polyline);
        step.addProperty("travel_mode", "DRIVING");
        JsonArray steps = new JsonArray();
        // The leg carries a single step with a fixed instruction text, where Google gives one step
        // per manoeuvre. The route list always holds exactly one route, never alternatives.
        steps.add(step);

        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        leg.add("duration", duration);
        // Google fills these with the geocoded address of each end. This stub echoes the raw
        // origin and destination parameters, so the app sees the "lat,lng" text it sent.
        leg.addProperty("start_address", p.get("origin"));
        leg.addProperty("end_address", p.get("destination"));
        leg.add("start_location", location(from));
        leg.add("end_location", location(to));
        leg.add("steps", steps);
        leg.add("via_waypoint", new JsonArray());
        JsonArray legs = new JsonArray();
        legs.add(leg);

        JsonObject bounds = new JsonObject();
        // The bounds are just the box around the two ends. For a straight route this matches the
        // area the route covers.
        bounds.add("northeast", location(new double[]{Math.max(from[0], to[0]), Math.max(from[1], to[1])}));
        bounds.add("southwest", location(new double[]{Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.addProperty("copyrights", "Stub server");
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        route.addProperty("summary", "Rute langsung");
        route.add("warnings", new JsonArray());
        route.add("waypoint_order", new JsonArray());
        answer.getAsJsonArray("routes").add(route);
        answer.addProperty("status", "OK");
        return answer;
    }

    private static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0)), hours = minutes / 60;
        minutes = minutes % 60;
        String m = minutes == 1 ? "1 min" : minutes + " mins";
        if (hours == 0) return m;
        String h = hours == 1 ? "1 hour" : hours + " hours";
        return minutes == 0 ? h : h + " " + m;
    }

    /** Google's encoded polyline algorithm format. */
    static String encodePolyline(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] pt : points) {
            long lat = Math.round(pt[0] * 1e5), lng = Math.round(pt[1] * 1e5);
            encodeValue(lat - prevLat, sb);
            encodeValue(lng - prevLng, sb);
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /**
     * Place Details here looks only in the seeded places list, where Google answers for any valid
     * place ID. It also ignores the API key and any fields parameter. It always returns just
     * place_id, name, formatted_address and geometry, and NOT_FOUND for an ID missing from the
     * seed.
     */
    private JsonObject placeDetails(Map<String, String> p) {
        String id = p.containsKey("placeid") ? p.get("placeid") : p.getOrDefault("place_id", "");
        Map<String, String> place = find(places, "place_id", id);
        JsonObject answer = new JsonObject();
        if (place == null) {
            answer.addProperty("status", "NOT_FOUND");
            return answer;
        }
        JsonObject geometry = new JsonObject();
        geometry.add("location", location(new double[]{parseDouble(place.get("lat")), parseDouble(place.get("lng"))}));
        JsonObject result = new JsonObject();
        result.addProperty("place_id", id);
        result.addProperty("name", place.get("name"));
        result.addProperty("formatted_address", place.get("address"));
        result.add("geometry", geometry);
        answer.add("result", result);
        answer.addProperty("status", "OK");
        return answer;
    }

    /**
     * Autocomplete here is a case-insensitive substring search over each seeded place's "name,
     * address" text. It ignores the key, location bias and session token, where Google predicts
     * from its own place data. An empty input matches nothing and gives ZERO_RESULTS.
     */
    private JsonObject autocomplete(Map<String, String> p) {
        String input = p.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
        JsonArray predictions = new JsonArray();
        for (Map<String, String> place : places) {
            String text = place.get("name") + ", " + place.get("address");
            if (input.isEmpty() || !text.toLowerCase(Locale.ROOT).contains(input)) continue;
            JsonObject f = new JsonObject();
            f.addProperty("main_text", place.get("name"));
            f.addProperty("secondary_text", place.get("address"));
            JsonObject o = new JsonObject();
            o.addProperty("description", text);
            o.addProperty("place_id", place.get("place_id"));
            o.add("structured_formatting", f);
            predictions.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("predictions", predictions);
        answer.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        return answer;
    }

    // ---------------------------------------------------------------- helpers

    static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** km from a row with lat/lng to a point; infinite when either is unknown. */
    private static double distanceTo(Map<String, String> row, double lat, double lng) {
        double d = haversineKm(parseDouble(row.get("lat")), parseDouble(row.get("lng")), lat, lng);
        return Double.isNaN(d) ? Double.POSITIVE_INFINITY : d;
    }

    private static double parseDouble(String s) {
        try {
            return s == null ? Double.NaN : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static long parseLong(String s) {
        double d = parseDouble(s);
        return Double.isNaN(d) ? 0 : (long) d;
    }

    private static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
        for (Map<String, String> row : list) {
            if (value != null && value.equals(row.get(key))) return row;
        }
        return null;
    }

    private static List<Map<String, String>> byKey(List<Map<String, String>> list, String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : list) {
            if (value != null && value.equals(row.get(key))) out.add(row);
        }
        return out;
    }

    private static List<Map<String, String>> newestFirst(List<Map<String, String>> list, final String idKey) {
        List<Map<String, String>> out = new ArrayList<>(list);
        out.sort(Comparator.comparingLong((Map<String, String> row) -> parseLong(row.get(idKey))).reversed());
        return out;
    }

    private static String nextId(List<Map<String, String>> list, String key) {
        long max = 0;
        for (Map<String, String> row : list) max = Math.max(max, parseLong(row.get(key)));
        return String.valueOf(max + 1);
    }

    private String now() {
        return LocalDateTime.now(clock).format(DATE);
    }
}
