// Stand-in for the game box servers (api/res/app/pp/pay/game.gamebox.example), which can't be had here.
// One HTTPS server answers every host; it keeps its state in memory, seeded from stubs/data/seed.json.
package gamebox.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Rather than serving stored content, it draws every image itself (captchas, invite posters, and a
 * one-colour placeholder for any other .png) and streams made-up APK bytes. It also hands its
 * captcha and SMS codes back to tests through static accessors instead of sending them anywhere.
 */
public final class GameBoxServer {

    public static final String RES = "https://res.gamebox.example";
    public static final String GAME = "https://game.gamebox.example";
    private static final int PAGE_SIZE = 10;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static volatile GameBoxServer instance;
    private static volatile int apkChunkDelayMs = 60;

    // ---- state (guarded by this) ----
    static final class U {
        int uid, parent, coin, point, verify, verifyRank, ctime;
        String phone, password, token, code, realname = "", idcard = "";
        final List<String> plays = new ArrayList<>();
    }
    static final class Coin { int id, uid, coin, type, ctime, atime; }
    static final class Power { int id, uid, power, type, ctime, etime; String gameid; }
    static final class Gift {
        int id, begin, end, reuse, amount, used, tao;
        String gameid, name, intro;
        final List<String> codes = new ArrayList<>();
    }
    static final class Pick { int uid, giftId, time; String code; }

    private final int port;
    private final HttpsServer http;
    private final int started = now();
    private final Random random = new SecureRandom();
    private final Map<Integer, U> users = new LinkedHashMap<>();
    private final Map<Integer, Coin> coins = new LinkedHashMap<>();
    private final Map<Integer, Power> powers = new LinkedHashMap<>();
    private final Map<Integer, Gift> gifts = new LinkedHashMap<>();
    private final List<Pick> picks = new ArrayList<>();
    private final Map<String, JsonObject> games = new LinkedHashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String[]> sms = new HashMap<>();          // phone -> {code, action}
    private final Map<Integer, Map<String, String>> clients = new HashMap<>();
    private final List<Map<String, Object>> popupLog = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> searchLog = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, int[]> delays = new HashMap<>();           // path -> {ms, fail}
    private JsonObject seed;
    private int verifyRank;

    private GameBoxServer(int port) { this.port = port; this.http = null; }   // handle on another loader's server

    private GameBoxServer(int port, String keystore, String password, File seedFile) throws Exception {
        this.port = port;
        loadSeed(seedFile);
        char[] pw = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("gamebox.address", "127.0.0.1")), port), 64);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gamebox-server");
            t.setDaemon(true);
            return t;
        }));
        // The JDK's dispatcher thread inherits daemon-ness from the thread that starts it.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread starter = new Thread(() -> { try { http.start(); } catch (Throwable e) { failure.set(e); } });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure.get() != null) throw new IllegalStateException("cannot start", failure.get());
    }

    // ---- API ----

    /** Starts the server once (later calls return the running one); keystore from system properties. */
    public static GameBoxServer start(int port) {
        return start(port, System.getProperty("gamebox.keystore"),
                System.getProperty("gamebox.keystore.password", "changeit"));
    }

    public static synchronized GameBoxServer start(int port, String keystore, String password) {
        if (instance != null) return instance;
        if (home() != GameBoxServer.class) {
            remote("start", new Class<?>[]{int.class, String.class, String.class}, port, keystore, password);
            return instance = new GameBoxServer(port);
        }
        System.setProperty("java.awt.headless", "true");
        if (keystore == null || !new File(keystore).isFile())
            throw new IllegalStateException("gamebox.keystore (PKCS12) not found: " + keystore);
        try {
            instance = new GameBoxServer(port, keystore, password == null ? "changeit" : password, seedFile());
        } catch (Exception e) {
            throw new IllegalStateException("GameBoxServer failed to start on port " + port + ": " + e, e);
        }
        log("listening on https://" + System.getProperty("gamebox.address", "127.0.0.1") + ":" + port);
        return instance;
    }

    public static synchronized void stop() {
        if (home() != GameBoxServer.class) remote("stop", new Class<?>[0]);
        else if (instance != null) instance.http.stop(0);
        instance = null;
    }

    /**
     * The copy of this class that runs the one server of the JVM: the system class loader's when it can load it,
     * so that copies loaded again by test sandboxes (Robolectric) share it instead of binding the port twice.
     */
    private static Class<?> home() {
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        if (GameBoxServer.class.getClassLoader() == sys) return GameBoxServer.class;
        try { return Class.forName(GameBoxServer.class.getName(), true, sys); } catch (ClassNotFoundException e) { return GameBoxServer.class; }
    }

    @SuppressWarnings("unchecked")
    private static <T> T remote(String name, Class<?>[] types, Object... args) {
        try {
            return (T) home().getMethod(name, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean foreign() { return home() != GameBoxServer.class; }

    public int port() { return port; }

    /** args: [port=443] [keystore=$gamebox.keystore] [password=$gamebox.keystore.password|changeit] */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String ks = args.length > 1 ? args[1] : System.getProperty("gamebox.keystore");
        String pw = args.length > 2 ? args[2] : System.getProperty("gamebox.keystore.password", "changeit");
        start(port, ks, pw);
        Thread.currentThread().join();
    }

    // ---- accessors for tests ----

    private static GameBoxServer it() {
        GameBoxServer s = instance;
        if (s == null) throw new IllegalStateException("GameBoxServer not started");
        return s;
    }

    /** The SMS code last sent to this phone by /gb/sendvcode, or null. */
    public static String lastSmsCode(String phone) {
        if (foreign()) return remote("lastSmsCode", new Class<?>[]{String.class}, phone);
        GameBoxServer s = it();
        synchronized (s) { String[] v = s.sms.get(phone); return v == null ? null : v[0]; }
    }

    /** The code drawn in the captcha image last fetched for this id, or null. */
    public static String captchaCode(String id) {
        if (foreign()) return remote("captchaCode", new Class<?>[]{String.class}, id);
        GameBoxServer s = it();
        synchronized (s) { return s.captchas.get(id); }
    }

    /** Every /app/popuplog call: {pid, type, uid, time}. */
    public static List<Map<String, Object>> popupLog() {
        if (foreign()) return remote("popupLog", new Class<?>[0]);
        return Collections.unmodifiableList(it().popupLog);
    }

    /** Every /app/gamesearch call: {keyword, log, uid}. */
    public static List<Map<String, Object>> searchLog() {
        if (foreign()) return remote("searchLog", new Class<?>[0]);
        return Collections.unmodifiableList(it().searchLog);
    }

    /** The parameters of the last /gb/updateclient of this uid (0 = without a valid token), or null. */
    public static Map<String, String> clientInfo(int uid) {
        if (foreign()) return remote("clientInfo", new Class<?>[]{int.class}, uid);
        GameBoxServer s = it();
        synchronized (s) { return s.clients.get(uid); }
    }

    /** The user with this phone, as /gb/getmy would answer it (token included), or null. */
    public static Map<String, Object> user(String phone) {
        if (foreign()) return remote("user", new Class<?>[]{String.class}, phone);
        GameBoxServer s = it();
        synchronized (s) { U u = s.byPhone(phone); return u == null ? null : s.userJson(u, true); }
    }

    /** Sets latest.versionCode in the served /gb/update.json. */
    public static void setUpdateVersionCode(int versionCode) {
        if (foreign()) { remote("setUpdateVersionCode", new Class<?>[]{int.class}, versionCode); return; }
        GameBoxServer s = it();
        synchronized (s) {
            s.res().getAsJsonObject("update.json").getAsJsonObject("latest").addProperty("versionCode", versionCode);
        }
    }

    /** Replaces a served res-host JSON file (name like "update.json") with the given JSON text. */
    public static void setResJson(String name, String json) {
        if (foreign()) { remote("setResJson", new Class<?>[]{String.class, String.class}, name, json); return; }
        GameBoxServer s = it();
        synchronized (s) { s.res().add(name, new JsonParser().parse(json)); }
    }

    /** Mines an uncollected coin of this amount into the pool of the user with this phone. */
    public static void addCoin(String phone, int coin) {
        if (foreign()) { remote("addCoin", new Class<?>[]{String.class, int.class}, phone, coin); return; }
        GameBoxServer s = it();
        synchronized (s) {
            Coin c = new Coin();
            c.id = s.coins.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
            c.uid = s.byPhone(phone).uid; c.coin = coin; c.type = 1; c.ctime = now();
            s.coins.put(c.id, c);
        }
    }

    /** Replaces the popups /app/getpopup chooses from with the given JSON array text. */
    public static void setPopups(String json) {
        if (foreign()) { remote("setPopups", new Class<?>[]{String.class}, json); return; }
        GameBoxServer s = it();
        synchronized (s) { s.seed.add("popups", new JsonParser().parse(json)); }
    }

    /** Every request as path?query, in arrival order. */
    public static List<String> requests() {
        if (foreign()) return remote("requests", new Class<?>[0]);
        return Collections.unmodifiableList(it().requests);
    }

    /** Holds the next answer on this path back for ms; with fail that answer is then cut short, so the call fails. */
    public static void delayNext(String path, int ms, boolean fail) {
        if (foreign()) { remote("delayNext", new Class<?>[]{String.class, int.class, boolean.class}, path, ms, fail); return; }
        GameBoxServer s = it();
        synchronized (s) { s.delays.put(path, new int[]{ms, fail ? 1 : 0}); }
    }

    /** Pause between 32 KB chunks of an APK download (default 60 ms, about 1 s for one APK). */
    public static void setApkChunkDelay(int ms) {
        if (foreign()) remote("setApkChunkDelay", new Class<?>[]{int.class}, ms);
        apkChunkDelayMs = ms;
    }

    // ---- seed ----

    private static File seedFile() {
        String p = System.getProperty("gamebox.seed");
        if (p != null) return new File(p);
        List<File> starts = new ArrayList<>(List.of(new File("").getAbsoluteFile()));
        try { starts.add(new File(GameBoxServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())); }
        catch (Exception | Error ignored) { }            // no code source: the working directory only
        for (File start : starts)
            for (File d = start; d != null; d = d.getParentFile()) {
                File f = new File(d, "stubs/data/seed.json");
                if (f.isFile()) return f;
            }
        throw new IllegalStateException("stubs/data/seed.json not found (set -Dgamebox.seed)");
    }

    private void loadSeed(File file) throws Exception {
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(r).getAsJsonObject();
        }
        verifyRank = seed.get("verify_rank_base").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            U u = new U();
            u.uid = o.get("uid").getAsInt(); u.parent = i(o, "parent"); u.coin = i(o, "coin");
            u.point = i(o, "point"); u.ctime = t(o, "ctime");
            u.verify = i(o, "verify"); u.verifyRank = i(o, "verify_rank");
            u.phone = s(o, "phone"); u.password = s(o, "password"); u.token = s(o, "token"); u.code = s(o, "code");
            if (o.has("realname")) u.realname = s(o, "realname");
            if (o.has("idcard")) u.idcard = s(o, "idcard");
            users.put(u.uid, u);
            verifyRank = Math.max(verifyRank, u.verifyRank);
        }
        for (JsonElement e : seed.getAsJsonArray("coins")) {
            JsonObject o = e.getAsJsonObject();
            Coin c = new Coin();
            c.id = i(o, "id"); c.uid = i(o, "uid"); c.coin = i(o, "coin"); c.type = i(o, "type");
            c.ctime = t(o, "ctime"); c.atime = o.has("atime") ? t(o, "atime") : 0;
            coins.put(c.id, c);
        }
        for (JsonElement e : seed.getAsJsonArray("powers")) {
            JsonObject o = e.getAsJsonObject();
            Power p = new Power();
            p.id = i(o, "id"); p.uid = i(o, "uid"); p.power = i(o, "power"); p.type = i(o, "type");
            p.ctime = t(o, "ctime"); p.etime = t(o, "etime"); p.gameid = o.has("gameid") ? s(o, "gameid") : null;
            powers.put(p.id, p);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("plays").entrySet())
            for (JsonElement g : e.getValue().getAsJsonArray()) users.get(Integer.parseInt(e.getKey())).plays.add(g.getAsString());
        for (JsonElement e : seed.getAsJsonArray("games")) {
            JsonObject o = e.getAsJsonObject();
            String id = s(o, "gameid");
            JsonObject g = new JsonObject();
            g.addProperty("gameid", id);
            g.addProperty("gamename", s(o, "gamename"));
            g.addProperty("gameicon", GAME + "/" + id + "/icon.png");
            g.addProperty("game_comment", s(o, "game_comment"));
            g.add("tags", o.get("tags"));
            g.addProperty("rate", o.get("rate").getAsDouble());
            g.addProperty("online_time", t(o, "online"));
            games.put(id, g);
        }
        for (JsonElement e : seed.getAsJsonArray("gifts")) {
            JsonObject o = e.getAsJsonObject();
            Gift g = new Gift();
            g.id = i(o, "id"); g.gameid = s(o, "gameid"); g.name = s(o, "package_name"); g.intro = s(o, "intro");
            g.begin = t(o, "package_begin"); g.end = t(o, "package_end"); g.reuse = i(o, "package_reuse_begin");
            g.amount = i(o, "amount"); g.tao = i(o, "tao_count");
            for (int k = 0; k < i(o, "used"); k++) g.codes.add(newGiftCode(g));
            g.used = g.codes.size();
            gifts.put(g.id, g);
        }
        for (JsonElement e : seed.getAsJsonArray("articles")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("dt", t(o, "dt"));
        }
    }

    private static int i(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsInt() : 0; }
    private static String s(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }
    private int t(JsonObject o, String k) { return started + i(o, k); }
    private JsonObject res() { return seed.getAsJsonObject("res"); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            requests.add(path + "?" + ex.getRequestURI().getRawQuery());
            int[] delay;
            synchronized (this) { delay = delays.remove(path); }
            if (delay != null) Thread.sleep(delay[0]);
            if (delay != null && delay[1] == 1) {
                send(ex, 200, "application/json; charset=utf-8", "{".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/captcha/getcode")) {
                send(ex, 200, "image/png", captchaPng(q.getOrDefault("id", "")));
            } else if (path.startsWith("/gb/poster/") && path.endsWith(".png")) {
                byte[] png = posterPng(path.substring(11, path.length() - 4));
                if (png == null) sendJson(ex, 404, err(404, "not found"));
                else send(ex, 200, "image/png", png);
            } else if (path.endsWith(".png")) {
                send(ex, 200, "image/png", solidPng(path));
            } else if (path.startsWith("/apk/") && path.endsWith(".apk")) {
                apk(ex, path);
            } else if (path.endsWith(".html")) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path
                        + "</title></head><body><h3>game box page " + path + "</h3></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                Object answer;
                synchronized (this) { answer = api(path, q); }
                if (answer == null) sendJson(ex, 404, err(404, "not found: " + path));
                else sendJson(ex, 200, answer);
            }
        } catch (Throwable e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            try { sendJson(ex, 500, err(500, String.valueOf(e))); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static void sendJson(HttpExchange ex, int status, Object answer) throws Exception {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void log(String msg) { System.out.println("[gamebox-server] " + msg); }

    private static Map<String, Object> err(int code, String msg) { return map("errcode", code, "errmsg", msg); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static int num(Map<String, String> q, String k) {
        try { return Integer.parseInt(q.getOrDefault(k, "0").trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = (Math.max(page, 1) - 1) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static Map<String, Object> dataList(List<?> list, int page, int total) {
        return map("list", list, "page", Math.max(page, 1), "total", total);
    }

    private static int now() { return (int) (System.currentTimeMillis() / 1000); }

    // ---- endpoints ----

    private Object api(String path, Map<String, String> q) {
        U me = null;
        String token = q.get("token");
        if (token != null) for (U u : users.values()) if (u.token.equals(token)) me = u;
        Map<String, Object> invalid = err(46000, "invalid token");
        switch (path) {
            // accounts
            case "/gb/register": return register(q);
            case "/gb/login": {
                U u = byPhone(q.getOrDefault("phone", ""));
                if (u == null) return err(40000, "该手机号未注册");
                if (!u.password.equals(q.get("password"))) return err(40001, "密码错误");
                return userJson(u, true);
            }
            case "/gb/getmy":
            case "/gb/refreshmembercount": return me == null ? invalid : userJson(me, true);
            case "/gb/getuserlinklist": {
                if (me == null) return invalid;
                int child = num(q, "child");
                if (child != 0 && (!users.containsKey(child) || users.get(child).parent != me.uid))
                    return err(40300, "只能查看自己邀请的好友");
                int of = child == 0 ? me.uid : child;
                List<U> all = users.values().stream().filter(u -> u.parent == of)
                        .sorted(Comparator.comparingInt((U u) -> u.ctime).reversed()).collect(Collectors.toList());
                List<Object> list = page(all, num(q, "page"), 20).stream().map(u -> userJson(u, false)).collect(Collectors.toList());
                return dataList(list, num(q, "page"), all.size());
            }
            case "/gb/userverify": return verify(me, q);
            case "/captcha/checkcode": {
                String code = captchas.get(q.getOrDefault("id", ""));
                return code != null && code.equalsIgnoreCase(q.getOrDefault("content", "").trim())
                        ? map("result", 1) : map("result", 0, "errmsg", "验证码错误");
            }
            case "/gb/sendvcode": {
                String phone = q.getOrDefault("phone", "");
                if (!phone.matches("1\\d{10}")) return err(40002, "手机号格式错误");
                if (!takeCaptcha(q)) return err(40010, "验证码错误");
                String action = q.getOrDefault("action", "");
                if ("register".equals(action) && byPhone(phone) != null) return err(40003, "该手机号已注册");
                String code = String.format("%06d", random.nextInt(1000000));
                sms.put(phone, new String[]{code, action});
                // No text message is sent: the code is only printed here and kept in sms, where
                // lastSmsCode reads it.
                log("SMS to " + phone + " (" + action + "): " + code);
                return map("errcode", 0, "errmsg", "ok", "result", 1);
            }
            // games
            case "/app/gethome": {
                List<JsonObject> top = games.values().stream()
                        .sorted(Comparator.comparingDouble((JsonObject g) -> g.get("rate").getAsDouble()).reversed())
                        .limit(PAGE_SIZE).collect(Collectors.toList());
                Map<String, Object> home = map("slides", seed.get("slides"), "games", top);
                if (me != null) home.put("my", map("games", played(me)));
                return home;
            }
            case "/app/getgamelist": {
                List<JsonObject> all = new ArrayList<>(games.values());
                int type = num(q, "type");
                if (type == 1) all.sort(Comparator.comparingDouble((JsonObject g) -> g.get("rate").getAsDouble()).reversed());
                if (type == 2) all.sort(Comparator.comparingInt((JsonObject g) -> g.get("online_time").getAsInt()).reversed());
                return map("games", page(all, num(q, "page"), PAGE_SIZE), "page", Math.max(1, num(q, "page")), "total", all.size());
            }
            case "/app/gamesearch": {
                String kw = q.getOrDefault("keyword", "").trim().toLowerCase();
                boolean tags = num(q, "tag") == 1;
                searchLog.add(map("keyword", kw, "log", num(q, "log"), "uid", me == null ? 0 : me.uid));
                if (kw.isEmpty()) return new ArrayList<>();
                return games.values().stream().filter(g -> {
                    if (g.get("gamename").getAsString().toLowerCase().contains(kw) || g.get("gameid").getAsString().contains(kw)) return true;
                    if (tags) for (JsonElement t : g.getAsJsonArray("tags"))
                        if (t.getAsJsonObject().get("name").getAsString().toLowerCase().contains(kw)) return true;
                    return false;
                }).collect(Collectors.toList());
            }
            case "/app/gamedetail": {
                JsonObject g = games.get(q.getOrDefault("gameid", ""));
                if (g == null) return err(40400, "游戏不存在");
                if (me != null) { me.plays.remove(g.get("gameid").getAsString()); me.plays.add(0, g.get("gameid").getAsString()); }
                return g;
            }
            case "/sns/getgameplaylist": return me == null ? new ArrayList<>() : page(played(me), num(q, "page"), PAGE_SIZE);
            case "/app/getarticlelist": {
                List<JsonObject> all = new ArrayList<>();
                for (JsonElement e : seed.getAsJsonArray("articles")) all.add(e.getAsJsonObject());
                all.sort(Comparator.comparingInt((JsonObject a) -> a.get("dt").getAsInt()).reversed());
                return page(all, num(q, "page"), PAGE_SIZE);
            }
            case "/ad/getad": {
                List<JsonElement> ads = new ArrayList<>();
                for (JsonElement e : seed.getAsJsonArray("ads"))
                    if (e.getAsJsonObject().get("url").getAsString().equals(q.getOrDefault("url", ""))) ads.add(e);
                return ads;
            }
            // gifts
            case "/ka/getpackagelist": {
                List<Gift> all = new ArrayList<>(gifts.values());
                int size = num(q, "page_size") > 0 ? num(q, "page_size") : 20;
                return dataList(page(all, num(q, "page"), size).stream().map(this::giftJson).collect(Collectors.toList()),
                        num(q, "page"), all.size());
            }
            case "/ka/getpackagedetail": {
                Gift g = gifts.get(num(q, "id"));
                return g == null ? err(40404, "礼包不存在") : giftJson(g);
            }
            case "/ka/pickpackage": return pick(me, q);
            case "/ka/taopackage": return tao(me, q);
            case "/ka/getpackagehistory": {
                if (me == null) return new ArrayList<>();
                U u = me;
                int id = num(q, "id");
                List<Object> list = new ArrayList<>();
                for (int k = picks.size() - 1; k >= 0; k--) {
                    Pick p = picks.get(k);
                    if (p.uid != u.uid || id != 0 && p.giftId != id) continue;
                    Map<String, Object> j = giftJson(gifts.get(p.giftId));
                    j.put("content", p.code);
                    j.put("ctime", p.time);
                    list.add(j);
                }
                return list;
            }
            // coins and power
            case "/gb/getcoinout": {
                if (me == null) return invalid;
                U u = me;
                List<Object> list = coinsOf(c -> c.uid == u.uid && c.atime == 0, Comparator.comparingInt(c -> c.ctime));
                return dataList(list, 1, list.size());
            }
            case "/gb/getcoinin": {
                if (me == null) return invalid;
                Coin c = coins.get(num(q, "id"));
                if (c == null || c.uid != me.uid || c.atime != 0) return err(40401, "G币不存在或已收取");
                c.atime = now();
                me.coin += c.coin;
                Map<String, Object> j = coinJson(c);
                j.put("amount", c.coin);
                j.put("coin", me.coin);
                return j;
            }
            case "/gb/getcoinlist": {
                if (me == null) return invalid;
                U u = me;
                List<Object> all = coinsOf(c -> c.uid == u.uid && c.atime != 0, Comparator.comparingInt((Coin c) -> -c.atime));
                return dataList(page(all, num(q, "page"), 20), num(q, "page"), all.size());
            }
            case "/gb/getpowerlist": {
                if (me == null) return invalid;
                U u = me;
                List<Object> all = powers.values().stream().filter(p -> p.uid == u.uid)
                        .sorted(Comparator.comparingInt((Power p) -> -p.ctime)).map(this::powerJson).collect(Collectors.toList());
                return dataList(page(all, num(q, "page"), 20), num(q, "page"), all.size());
            }
            case "/gb/getpowerinfo": {
                if (me == null) return invalid;
                Power p = powers.get(num(q, "id"));
                return p == null || p.uid != me.uid ? err(40402, "算力记录不存在") : powerJson(p);
            }
            // rest
            case "/app/getpopup": {
                for (JsonElement e : seed.getAsJsonArray("popups")) {
                    JsonObject p = e.getAsJsonObject();
                    if (s(p, "spid").equals(q.get("spid")) && i(p, "type") == num(q, "type")) return p;
                }
                return map("error", "no popup");
            }
            case "/app/popuplog":
                popupLog.add(map("pid", num(q, "pid"), "type", num(q, "type"), "uid", me == null ? 0 : me.uid, "time", now()));
                return map("result", 1);
            case "/gb/updateclient": {
                Map<String, String> info = new LinkedHashMap<>(q);
                info.remove("token");
                clients.put(me == null ? 0 : me.uid, info);
                log("updateclient uid=" + (me == null ? 0 : me.uid) + " " + info);
                return map("result", 1);
            }
            case "/gb/getposter":
                return me == null ? invalid : map("imgurl", RES + "/gb/poster/" + me.code + ".png", "code", me.code);
            case "/open/getsp": {
                String spid = q.getOrDefault("spid", "");
                JsonObject sp = seed.getAsJsonObject("sps").getAsJsonObject(spid);
                if (sp == null) return map("error", "invalid spid");
                return map("spid", spid, "spname", s(sp, "spname"), "gameid", s(sp, "gameid"), "pkg", s(sp, "pkg"),
                        "icon", GAME + "/" + s(sp, "gameid") + "/icon.png");
            }
            default:
                if (path.startsWith("/gb/") && path.endsWith(".json")) return res().get(path.substring(4));
                return null;
        }
    }

    private Object register(Map<String, String> q) {
        String phone = q.getOrDefault("phone", "").trim();
        String password = q.getOrDefault("password", "");
        if (!phone.matches("1\\d{10}")) return err(40002, "手机号格式错误");
        if (password.length() < 6) return err(40006, "请设置不少于6位数密码");
        if (byPhone(phone) != null) return err(40003, "该手机号已注册");
        U inviter = null;
        for (U u : users.values()) if (u.code.equalsIgnoreCase(q.getOrDefault("code", "").trim())) inviter = u;
        if (inviter == null) return err(40004, "邀请码无效");
        String[] v = sms.get(phone);
        if (v == null || !"register".equals(v[1]) || !v[0].equals(q.getOrDefault("vcode", "").trim()))
            return err(40005, "短信验证码错误");
        sms.remove(phone);
        U u = new U();
        u.uid = users.keySet().stream().mapToInt(Integer::intValue).max().orElse(10000) + 1;
        u.phone = phone; u.password = password; u.parent = inviter.uid; u.ctime = now();
        u.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        do { u.code = randomCode(6); } while (byCode(u.code) != null);
        users.put(u.uid, u);
        Power p = new Power();                           // the registration reward
        p.id = powers.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        p.uid = u.uid; p.power = 5; p.type = 1; p.ctime = u.ctime; p.etime = u.ctime + 30 * 86400;
        powers.put(p.id, p);
        log("registered uid=" + u.uid + " phone=" + phone + " invited by " + inviter.uid);
        return userJson(u, true);
    }

    private Object verify(U me, Map<String, String> q) {
        if (me == null) return map("result", 0, "errcode", 46000, "errmsg", "invalid token");
        if (!takeCaptcha(q)) return map("result", 0, "errmsg", "验证码错误");
        String name = q.getOrDefault("name", "").trim(), idcard = q.getOrDefault("idcard", "").trim().toUpperCase();
        String mobile = q.getOrDefault("mobile", "");
        if (me.verify == 1) return map("result", 0, "errmsg", "您已完成实名认证");
        if (!mobile.isEmpty() && !mobile.equals(me.phone)) return map("result", 0, "errmsg", "手机号与账号不符");
        if (!name.matches("[\\p{IsHan}·]{2,20}")) return map("result", 0, "errmsg", "请填写正确的姓名");
        if (!idcard.matches("\\d{15}|\\d{17}[\\dX]")) return map("result", 0, "errmsg", "身份证号格式错误");
        for (U u : users.values()) if (idcard.equals(u.idcard)) return map("result", 0, "errmsg", "该身份证号已被认证");
        me.verify = 1; me.realname = name; me.idcard = idcard; me.verifyRank = ++verifyRank;
        return map("result", 1, "rank", me.verifyRank);
    }

    private Object pick(U me, Map<String, String> q) {
        if (me == null) return err(46000, "invalid token");
        Gift g = gifts.get(num(q, "id"));
        if (g == null) return err(40404, "礼包不存在");
        for (Pick p : picks) if (p.uid == me.uid && p.giftId == g.id) return err(40405, "您已领取过该礼包");
        if (!"ok".equals(giftType(g))) return err(40406, "当前不可领号");
        String code = newGiftCode(g);
        g.codes.add(code);
        g.used++;
        addPick(me, g, code);
        return map("errcode", 0, "result", 1, "code", code);
    }

    private Object tao(U me, Map<String, String> q) {
        if (me == null) return err(46000, "invalid token");
        Gift g = gifts.get(num(q, "id"));
        if (g == null) return err(40404, "礼包不存在");
        if (!"tao".equals(giftType(g))) return err(40407, "当前不可淘号");
        g.tao++;
        String code = g.codes.isEmpty() ? newGiftCode(g) : g.codes.get(random.nextInt(g.codes.size()));
        picks.removeIf(p -> p.uid == me.uid && p.giftId == g.id);
        addPick(me, g, code);
        return map("errcode", 0, "result", 1, "code", code, "tao_count", g.tao);
    }

    private void addPick(U me, Gift g, String code) {
        Pick p = new Pick();
        p.uid = me.uid; p.giftId = g.id; p.code = code; p.time = now();
        picks.add(p);
    }

    private boolean takeCaptcha(Map<String, String> q) {
        String code = captchas.remove(q.getOrDefault("id", ""));
        return code != null && code.equalsIgnoreCase(q.getOrDefault("content", "").trim());
    }

    // ---- JSON shapes ----

    private U byPhone(String phone) {
        for (U u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private U byCode(String code) {
        for (U u : users.values()) if (u.code.equalsIgnoreCase(code)) return u;
        return null;
    }

    private Map<String, Object> userJson(U u, boolean self) {
        Map<String, Object> j = map("uid", u.uid, "phone", u.phone, "headimgurl", RES + "/gb/img/head/" + u.uid + ".png",
                "ctime", u.ctime);
        if (!self) return j;
        int first = 0, second = 0;
        for (U c : users.values()) {
            if (c.parent != u.uid) continue;
            first++;
            for (U d : users.values()) if (d.parent == c.uid) second++;
        }
        j.put("token", u.token);
        j.put("code", u.code);
        j.put("coin", u.coin);
        j.put("power", validPower(u));
        j.put("point", u.point);
        j.put("verify", u.verify);
        j.put("verify_rank", u.verifyRank);
        j.put("realname", u.realname);
        j.put("idcard", u.idcard);
        j.put("member_count_1", first);
        j.put("member_count_2", second);
        j.put("member_count", first + second);
        return j;
    }

    /** The user's power: the sum of the user's unexpired power records. */
    private int validPower(U u) {
        int now = now();
        return powers.values().stream().filter(p -> p.uid == u.uid && p.etime >= now).mapToInt(p -> p.power).sum();
    }

    private List<JsonObject> played(U u) {
        return u.plays.stream().map(games::get).filter(g -> g != null).collect(Collectors.toList());
    }

    private String giftType(Gift g) {
        int now = now();
        if (now < g.begin) return "wait";
        if (now < g.end && g.used < g.amount) return "ok";
        if (g.reuse < 0) return "closed";
        return now < g.end + g.reuse * 86400 ? "tao_wait" : "tao";
    }

    private Map<String, Object> giftJson(Gift g) {
        JsonObject game = games.get(g.gameid);
        return map("id", g.id, "gameid", g.gameid, "gamename", game == null ? "" : game.get("gamename").getAsString(),
                "package_name", g.name, "package_desc", map("intro", g.intro), "type", giftType(g),
                "amount", g.amount, "used", g.used, "package_begin", g.begin, "package_end", g.end,
                "package_reuse_begin", g.reuse, "tao_count", g.tao);
    }

    private String newGiftCode(Gift g) { return g.gameid.toUpperCase() + "-" + g.id + "-" + randomCode(8); }

    private String randomCode(int n) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        return b.toString();
    }

    private List<Object> coinsOf(Predicate<Coin> which, Comparator<Coin> order) {
        return coins.values().stream().filter(which).sorted(order).map(this::coinJson).collect(Collectors.toList());
    }

    private Map<String, Object> coinJson(Coin c) {
        JsonObject types = seed.getAsJsonObject("coin_types");
        return map("id", c.id, "coin", c.coin, "type", c.type, "type_name", s(types, String.valueOf(c.type)),
                "ctime", c.ctime, "atime", c.atime);
    }

    private Map<String, Object> powerJson(Power p) {
        JsonObject types = seed.getAsJsonObject("power_types");
        boolean expired = p.etime < now();
        JsonObject game = p.gameid == null ? null : games.get(p.gameid);
        return map("id", p.id, "power", p.power, "type", p.type, "type_name", s(types, String.valueOf(p.type)),
                "status", expired ? -1 : 1, "status_name", expired ? "已过期" : "有效",
                "gameid", p.gameid == null ? "" : p.gameid, "gamename", game == null ? "" : game.get("gamename").getAsString(),
                "ctime", p.ctime, "etime", p.etime);
    }

    // ---- images and files ----

    private byte[] captchaPng(String id) throws Exception {
        String code = randomCode(4);
        synchronized (this) { captchas.put(id, code); }
        log("captcha " + id + ": " + code);
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(235, 240, 245));
        g.fillRect(0, 0, 100, 40);
        for (int k = 0; k < 6; k++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        for (int k = 0; k < code.length(); k++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            text(g, String.valueOf(code.charAt(k)), new Font(Font.SANS_SERIF, Font.BOLD, 26), 8 + k * 22, 30 + random.nextInt(5) - 2);
        }
        g.dispose();
        return png(img);
    }

    private byte[] posterPng(String code) throws Exception {
        synchronized (this) { if (byCode(code) == null) return null; }
        BufferedImage img = new BufferedImage(540, 960, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(255, 120, 40));
        g.fillRect(0, 0, 540, 960);
        g.setColor(Color.WHITE);
        g.fillRoundRect(60, 520, 420, 360, 30, 30);
        text(g, "GAME BOX", new Font(Font.SANS_SERIF, Font.BOLD, 64), -1, 200);
        text(g, "INVITE CODE", new Font(Font.SANS_SERIF, Font.PLAIN, 32), -1, 330);
        text(g, code, new Font(Font.SANS_SERIF, Font.BOLD, 72), -1, 430);
        // The grid is random cells seeded from the code's hash, not a QR code that a scanner could
        // read.
        Random r = new Random(code.hashCode());          // a QR-like pattern derived from the code
        g.setColor(Color.BLACK);
        for (int y = 0; y < 21; y++)
            for (int x = 0; x < 21; x++)
                if (r.nextBoolean()) g.fillRect(165 + x * 10, 595 + y * 10, 10, 10);
        g.setStroke(new BasicStroke(6));
        g.drawRect(155, 585, 230, 230);
        g.dispose();
        return png(img);
    }

    private static byte[] solidPng(String path) throws Exception {
        boolean wide = path.contains("/slide/") || path.contains("/ad/");
        boolean tall = path.contains("/popup/");
        int w = wide ? 640 : tall ? 480 : 128, h = wide ? 180 : tall ? 640 : 128;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.55f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    private static void text(Graphics2D g, String s, Font font, int x, int y) {
        try {                                            // x < 0: centred on the image
            g.setFont(font);
            g.drawString(s, x >= 0 ? x : (540 - g.getFontMetrics().stringWidth(s)) / 2, y);
        } catch (Throwable noFonts) { g.fillRect(Math.max(x, 0), y - 8, 6 * s.length(), 8); }
    }

    private static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** 512 KB of bytes that look like a zip, with Content-Length and Range support, sent in timed chunks. */
    private static void apk(HttpExchange ex, String path) throws Exception {
        byte[] body = new byte[512 * 1024];
        new Random(path.hashCode()).nextBytes(body);
        body[0] = 'P'; body[1] = 'K'; body[2] = 3; body[3] = 4;
        int from = 0, to = body.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] p = range.substring(6).split("-", -1);
            if (p[0].isEmpty()) from = Math.max(0, body.length - Integer.parseInt(p[1]));
            else { from = Integer.parseInt(p[0]); if (!p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1])); }
            if (from > to) { ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length); send(ex, 416, "text/plain", new byte[0]); return; }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = from; off <= to; off += 32 * 1024) {
                out.write(body, off, Math.min(32 * 1024, to - off + 1));
                out.flush();
                if (apkChunkDelayMs > 0) Thread.sleep(apkChunkDelayMs);
            }
        }
    }
}
