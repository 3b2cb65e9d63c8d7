/*
 * Local replacement of the app's content server, for tests and the start command; not the real server.
 *
 * It speaks the protocol the app's own code uses (guidemap/download/HttpRequest, ServerResponse,
 * ServerConnection, GuideDownload, GuideMapDownloader and cache/ProjectManager):
 *   POST <prefix>/text  field "tipo" selects the command; the reply is
 *                       <respuesta value="1|0"><param id=".." value=".."/>...</respuesta>,
 *                       a refusal is value="0" with a "cod" param.
 *   POST <prefix>/bin   binary downloads (downloadData, downloadNews, downloadGuide): only the bytes from
 *                       "posicion" on, with the cr-response-offset / cr-response-size headers; a refusal
 *                       is the cr-response-error header with an empty body.
 *   GET  <prefix>/tile/<map>/<z>/<x>/<y>.png           one-colour 256x256 PNG (colour by zoom), 404 off the world
 *   GET  <prefix>/pkg/<map>/<z>/<l>/<t>/<w>/<h>.pkg    SQLite file with the tables tiles and tilesInfo
 * Bodies may be application/x-www-form-urlencoded or multipart/form-data.
 *
 * Data (dataDir): catalogue.sql, news.sql and guide-<id>.sql are run with sqlite-jdbc into SQLite files
 * under workDir/db at start; the SQL may call png(width, height, 'rrggbb') to get a solid-colour PNG blob.
 * users.txt lists the accounts (with the areas they are subscribed to), codes.txt the redeem codes; a
 * redeemed package adds the subscriptions of its catalogue row (paquetes.suscripciones). Key/value tables are
 * settings(key TEXT PRIMARY KEY, value TEXT) and info(key TEXT PRIMARY KEY, value TEXT).
 * State that must survive a restart (install ids, user codes, redeemed codes) is kept in
 * workDir/state.properties; sessions (install_code) live in memory only.
 *
 * "cod" values sent: 3 download code unknown/outdated (the app starts a new check), 11 unknown login,
 * 12 wrong password, 14 unknown user id, 15 bad user code or session (the app logs in again),
 * 20 no such data (guide, map, catalogue), 21 unknown command,
 * 43 invalid redeem code, 44 code already used, 45 code not redeemable, 46 package already owned.
 *
 * Standalone: java -cp <sqlite-jdbc jar> stubs/src/stubs/ContentServer.java [port] [dataDir] [workDir]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ContentServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String PREFIX = "/rc";
    private static final double HALF_WORLD = 2.0037508342789244E07;
    private static final int MAX_ZOOM = 22;

    private final int requestedPort;
    private final File dataDir, workDir;
    private HttpServer http;
    private ExecutorService pool;

    /** A served SQLite file: its download code and file. */
    private static final class Download {
        final String code;
        final File file;
        Download(String code, File file) { this.code = code; this.file = file; }
    }

    private static final class User {
        final long id;
        final String login, pass, areas;
        User(long id, String login, String pass, String areas) { this.id = id; this.login = login; this.pass = pass; this.areas = areas; }
    }

    private static final class RedeemCode {
        final String code, packageId, state;
        final int days;
        RedeemCode(String code, String packageId, String state, int days) {
            this.code = code; this.packageId = packageId; this.state = state; this.days = days;
        }
    }

    private Download catalogue, news;
    private int catalogueVersion;
    private boolean catalogueCompatible;
    private double newsTimestamp;
    private final Map<Integer, Download> guides = new TreeMap<>();
    private final Map<Integer, Integer> guideExtraSize = new HashMap<>();
    private final Map<String, Download> downloadsByCode = new HashMap<>();
    private final Map<String, User> usersByLogin = new LinkedHashMap<>();
    private final Map<Long, User> usersById = new HashMap<>();
    private final Map<String, RedeemCode> codes = new LinkedHashMap<>();
    /** install_code -> idUser */
    private final Map<String, Long> sessions = new HashMap<>();
    private final Properties state = new Properties();
    private final Map<Integer, byte[]> tilePngs = new ConcurrentHashMap<>();

    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private final List<String> receivedLogs = new ArrayList<>();
    private int receivedLogEntries;
    private final SecureRandom random = new SecureRandom();

    public ContentServer(int port, File dataDir, File workDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
        this.workDir = workDir;
    }

    // ------------------------------------------------------------------------------------------
    // start / stop

    public synchronized void start() throws IOException {
        if (http != null) return;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        File dbDir = new File(workDir, "db");
        if (!dbDir.isDirectory() && !dbDir.mkdirs()) throw new IOException("cannot create " + dbDir);
        loadState();
        loadUsers();
        loadCodes();
        try {
            buildDatabases(dbDir);
        } catch (SQLException e) {
            throw new IOException("building the databases from " + dataDir + ": " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 32);
        http.createContext(PREFIX + "/text", ex -> serve(ex, false));
        http.createContext(PREFIX + "/bin", ex -> serve(ex, true));
        http.createContext(PREFIX + "/tile/", this::serveTile);
        http.createContext(PREFIX + "/pkg/", this::servePackage);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    /** The port really bound (useful with port 0). */
    public int getPort() {
        return http != null ? http.getAddress().getPort() : requestedPort;
    }

    /** e.g. http://127.0.0.1:8765/rc, the value for the plist "url". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + PREFIX;
    }

    /** How many requests arrived with this "tipo" (or "tile" / "pkg" for the GETs). */
    public int getRequestCount(String tipo) {
        AtomicInteger n = requestCounts.get(tipo);
        return n == null ? 0 : n.get();
    }

    /** The usage-log XML documents received with checkServerData, unescaped. */
    public synchronized List<String> getReceivedLogs() {
        return new ArrayList<>(receivedLogs);
    }

    /** The number of log elements received with checkServerData. */
    public synchronized int getReceivedLogEntries() {
        return receivedLogEntries;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.port", DEFAULT_PORT);
        File data = new File(args.length > 1 ? args[1] : System.getProperty("stubs.data", "stubs/data"));
        File work = new File(args.length > 2 ? args[2]
                : System.getProperty("stubs.work", new File(System.getProperty("java.io.tmpdir"), "rc-content-server").getPath()));
        final ContentServer server = new ContentServer(port, data, work);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("content server on " + server.getBaseUrl() + " (text: " + server.getBaseUrl() + "/text, bin: "
                + server.getBaseUrl() + "/bin), data " + data.getAbsolutePath() + ", work " + work.getAbsolutePath());
        System.out.println("catalogue v" + server.catalogueVersion + (server.catalogue != null ? " " + server.catalogue.code : " (none)")
                + ", news " + (server.news != null ? server.news.code + " ts " + (long) server.newsTimestamp : "(none)")
                + ", guides " + server.guides.keySet());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------------------
    // data loading

    private void buildDatabases(File dbDir) throws IOException, SQLException {
        File sql = new File(dataDir, "catalogue.sql");
        if (sql.isFile()) {
            File db = buildDatabase(sql, new File(dbDir, "catalogue.db"));
            Map<String, String> settings = readKeyValues(db, "settings");
            if (!settings.containsKey("timestamp")) settings = readKeyValues(db, "info");
            catalogueVersion = Integer.parseInt(settings.getOrDefault("timestamp", "0").trim());
            catalogueCompatible = !"0".equals(settings.getOrDefault("compatible", "1").trim());
            catalogue = register("cat" + catalogueVersion, db);
        }
        sql = new File(dataDir, "news.sql");
        if (sql.isFile()) {
            File db = buildDatabase(sql, new File(dbDir, "news.db"));
            newsTimestamp = Double.parseDouble(readKeyValues(db, "info").getOrDefault("timestamp", "0").trim());
            news = register("news", db);
        }
        File[] files = dataDir.listFiles();
        if (files != null) {
            Pattern name = Pattern.compile("guide-(\\d+)\\.sql");
            for (File f : files) {
                Matcher m = name.matcher(f.getName());
                if (!m.matches()) continue;
                int id = Integer.parseInt(m.group(1));
                File db = buildDatabase(f, new File(dbDir, "guide-" + id + ".db"));
                guides.put(id, register("g" + id, db));
                guideExtraSize.put(id, computeExtraSize(readKeyValues(db, "settings")));
            }
        }
    }

    /** The download code names the content: prefix plus the start of the file's SHA-1. */
    private Download register(String prefix, File db) throws IOException {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(db.toPath()));
            StringBuilder code = new StringBuilder(prefix).append('-');
            for (int i = 0; i < 5; i++) code.append(String.format("%02x", sha[i]));
            Download d = new Download(code.toString(), db);
            downloadsByCode.put(d.code, d);
            return d;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Straight through the driver, so no DriverManager class-loader check (Robolectric's sandbox). */
    private static Connection open(File db) throws SQLException {
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getAbsolutePath(), new Properties());
    }

    /** Runs the SQL script into a new SQLite file. The script may call png(w, h, 'rrggbb'). */
    private File buildDatabase(File sql, File db) throws IOException, SQLException {
        Files.deleteIfExists(db.toPath());
        String script = new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8);
        try (Connection c = open(db)) {
            org.sqlite.Function.create(c, "png", new org.sqlite.Function() {
                @Override
                protected void xFunc() throws SQLException {
                    String hex = value_text(2);
                    result(png(value_int(0), value_int(1), new Color(Integer.parseInt(hex.replace("#", ""), 16))));
                }
            });
            try (Statement s = c.createStatement()) {
                s.executeUpdate(script);
            } catch (SQLException e) {
                throw new SQLException(sql.getName() + ": " + e.getMessage(), e);
            }
        }
        return db;
    }

    private static Map<String, String> readKeyValues(File db, String table) throws SQLException {
        Map<String, String> values = new LinkedHashMap<>();
        try (Connection c = open(db); Statement s = c.createStatement()) {
            ResultSet t = s.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = '" + table + "' COLLATE NOCASE");
            if (!t.next()) return values;
            ResultSet r = s.executeQuery("SELECT key, value FROM " + table);
            while (r.next()) values.put(r.getString(1), r.getString(2));
        }
        return values;
    }

    /**
     * tamDescargaExtra: -1 when the guide has no map (map < 0 or no area), else the bytes of every tile
     * of its areas, counted the way GuideMapDownloader.Area / TileRange.fromBounds walk them.
     */
    private int computeExtraSize(Map<String, String> settings) {
        String map = settings.get("map"), area = settings.get("area");
        if (map == null || Integer.parseInt(map.trim()) < 0 || area == null || area.trim().isEmpty()) return -1;
        long bytes = 0;
        Matcher areas = Pattern.compile("<area\\b([^>]*)>").matcher(area);
        Pattern attribute = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
        boolean any = false;
        try {
            while (areas.find()) {
                any = true;
                Map<String, Double> a = new HashMap<>();
                for (Matcher m = attribute.matcher(areas.group(1)); m.find(); )
                    if (m.group(1).matches("[xyz](min|max)")) a.put(m.group(1), Double.parseDouble(m.group(2)));
                double x0 = a.getOrDefault("xmin", 0.0), x1 = a.getOrDefault("xmax", 0.0);
                double y0 = a.getOrDefault("ymin", 0.0), y1 = a.getOrDefault("ymax", 0.0);
                for (int z = a.getOrDefault("zmin", 0.0).intValue(), zMax = a.getOrDefault("zmax", 28.0).intValue(); z <= zMax; z++) {
                    double s = Math.pow(2, z) / 4.007501668557849E07;
                    long w = (long) Math.ceil((HALF_WORLD + x1) * s) - (long) Math.floor((HALF_WORLD + x0) * s) + 1;
                    long h = (long) Math.ceil((HALF_WORLD - y0) * s) - (long) Math.floor((HALF_WORLD - y1) * s) + 1;
                    bytes += w * h * (z <= MAX_ZOOM ? tilePng(z).length : 0);
                }
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        if (!any) return -1;
        return (int) Math.min(bytes, Integer.MAX_VALUE);
    }

    private void loadUsers() throws IOException {
        for (String[] f : readTable(new File(dataDir, "users.txt"))) {
            if (f.length < 3) continue;
            User u = new User(Long.parseLong(f[0]), f[1], f[2], f.length > 3 ? f[3] : null);
            usersByLogin.put(u.login, u);
            usersById.put(u.id, u);
        }
    }

    private void loadCodes() throws IOException {
        for (String[] f : readTable(new File(dataDir, "codes.txt"))) {
            if (f.length < 3) continue;
            codes.put(f[0].toUpperCase(), new RedeemCode(f[0].toUpperCase(), f[1], f[2], f.length > 3 ? Integer.parseInt(f[3]) : 0));
        }
    }

    /** Whitespace-separated columns; '#' starts a comment. */
    private static List<String[]> readTable(File f) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (!f.isFile()) return rows;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (!line.isEmpty()) rows.add(line.split("\\s+"));
        }
        return rows;
    }

    private void loadState() throws IOException {
        File f = new File(workDir, "state.properties");
        if (f.isFile()) try (InputStream in = new FileInputStream(f)) {
            state.load(in);
        }
    }

    private void saveState() throws IOException {
        try (OutputStream out = new FileOutputStream(new File(workDir, "state.properties"))) {
            state.store(out, "local content server state");
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private void count(String what) {
        requestCounts.computeIfAbsent(what, k -> new AtomicInteger()).incrementAndGet();
    }

    private void serve(HttpExchange ex, boolean binary) throws IOException {
        try {
            Map<String, String> p = readParams(ex);
            String tipo = p.getOrDefault("tipo", "");
            count(tipo);
            if (binary) {
                serveBinary(ex, tipo, p);
            } else {
                Map<String, String> reply = new LinkedHashMap<>();
                boolean ok;
                synchronized (this) {
                    ok = command(tipo, p, reply, ex);
                }
                sendText(ex, ok, reply);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> readParams(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseUrlEncoded(query, p);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length == 0) return p;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase().startsWith("multipart/") && m.find()) {
            parseMultipart(new String(body, StandardCharsets.UTF_8), "--" + m.group(1), p);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseUrlEncoded(String s, Map<String, String> p) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /**
     * Parts are separated by "--boundary" lines. HttpRequest writes CRLF "--boundary" CRLF headers CRLF CRLF
     * value, and ends with CRLF "--boundary--"; curl writes the usual layout. Both end up here.
     */
    private static void parseMultipart(String body, String delimiter, Map<String, String> p) {
        int pos = body.indexOf(delimiter);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (body.startsWith("--", start)) break;
            int next = body.indexOf(delimiter, start);
            if (next < 0) break;
            String part = body.substring(start, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            if (part.endsWith("\r\n")) part = part.substring(0, part.length() - 2);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                Matcher m = name.matcher(part.substring(0, split));
                if (m.find()) p.put(m.group(1), part.substring(split + 4));
            }
            pos = next;
        }
    }

    private static void sendText(HttpExchange ex, boolean ok, Map<String, String> reply) throws IOException {
        StringBuilder xml = new StringBuilder("<respuesta value=\"").append(ok ? 1 : 0).append("\">\n");
        for (Map.Entry<String, String> e : reply.entrySet())
            xml.append("  <param id=\"").append(escape(e.getKey())).append("\" value=\"").append(escape(e.getValue())).append("\"/>\n");
        xml.append("</respuesta>\n");
        byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\n': b.append("&#10;"); break;
                case '\r': b.append("&#13;"); break;
                case '\t': b.append("&#9;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static boolean refuse(Map<String, String> reply, int cod, String message) {
        reply.put("cod", String.valueOf(cod));
        if (message != null) reply.put("message", message);
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // text commands

    private boolean command(String tipo, Map<String, String> p, Map<String, String> reply, HttpExchange ex) throws IOException {
        switch (tipo) {
            case "getApp": return getApp(p, reply);
            case "loginUser": return loginUser(p, reply);
            case "checkServerData": return checkServerData(p, reply);
            case "updateInfoData":
                if (catalogue == null) return refuse(reply, 20, "no catalogue");
                return downloadInfo(catalogue, reply);
            case "updateInfoNews":
                if (news == null) return refuse(reply, 20, "no news");
                return downloadInfo(news, reply);
            case "downloadOkNews":
                return downloadsByCode.containsKey(p.getOrDefault("codDescarga", "")) || refuse(reply, 3, "unknown download");
            case "consumeRedeemCode": return consumeRedeemCode(p, reply);
            case "getDownloadInfoGuide": return getDownloadInfoGuide(p, reply);
            case "downloadedGuide":
            case "downloadedPurchasesGuide":
            case "downloadedExtraGuide":
                if (session(p) == null) return refuse(reply, 15, "session expired");
                return downloadsByCode.containsKey(p.getOrDefault("codDescarga", "")) || refuse(reply, 20, "unknown download");
            case "urlMapDownload": return urlMapDownload(p, reply, ex);
            default: return refuse(reply, 21, "unknown command " + tipo);
        }
    }

    private boolean getApp(Map<String, String> p, Map<String, String> reply) throws IOException {
        String id = p.getOrDefault("id", "0");
        if (id.equals("0") || !state.containsKey("install." + id)) {
            int next = Integer.parseInt(state.getProperty("install.next", "1"));
            id = String.valueOf(next);
            state.setProperty("install.next", String.valueOf(next + 1));
        }
        state.setProperty("install." + id, p.getOrDefault("idApp", "") + "|" + p.getOrDefault("device", "")
                + "|" + p.getOrDefault("osVersion", "") + "|" + p.getOrDefault("appVersion", "") + "|" + p.getOrDefault("escala", ""));
        saveState();
        reply.put("id", id);
        reply.put("version", System.getProperty("stubs.appVersion", p.getOrDefault("appVersion", "1.1")));
        return true;
    }

    private boolean loginUser(Map<String, String> p, Map<String, String> reply) throws IOException {
        User user;
        if (p.containsKey("user")) {
            user = usersById.get(Long.parseLong(p.get("user")));
            if (user == null) return refuse(reply, 14, "unknown user");
            String code = state.getProperty("usercode." + user.id);
            if (code == null || !code.equals(p.getOrDefault("cod", ""))) return refuse(reply, 15, "invalid user code");
        } else {
            user = usersByLogin.get(p.getOrDefault("login", ""));
            if (user == null) return refuse(reply, 11, "unknown login");
            if (!user.pass.equals(p.getOrDefault("pass", ""))) return refuse(reply, 12, "wrong password");
        }
        String userCode = state.getProperty("usercode." + user.id);
        if (userCode == null) {
            userCode = token();
            state.setProperty("usercode." + user.id, userCode);
            saveState();
        }
        String installCode = token();
        sessions.put(installCode, user.id);
        putUser(reply, user, userCode, installCode);
        return true;
    }

    private void putUser(Map<String, String> reply, User user, String userCode, String installCode) {
        reply.put("idUser", String.valueOf(user.id));
        reply.put("cod", userCode);
        reply.put("install_code", installCode);
        reply.put("purchases", purchasesXml(user.id));
        reply.put("suscripciones", subscriptionsXml(user));
    }

    /**
     * The user's subscriptions (SubscriptionList): the areas of the account's row in users.txt, then,
     * for each package the user redeemed, the entries of the catalogue's paquetes.suscripciones for that
     * package, dated like the purchase.
     */
    private String subscriptionsXml(User user) {
        StringBuilder xml = new StringBuilder("<s>");
        if (user.areas != null) xml.append("<x area=\"").append(escape(user.areas)).append("\"/>");
        for (RedeemCode code : codes.values()) {
            String r = state.getProperty("redeemed." + code.code);
            if (r == null || Long.parseLong(r.split(",")[0]) != user.id || catalogue == null) continue;
            long when = Long.parseLong(r.split(",")[1]);
            String dates = " desde=\"" + when + "\"" + (code.days > 0 ? " hasta=\"" + (when + code.days * 86400L) + "\"" : "");
            try (Connection c = open(catalogue.file);
                 java.sql.PreparedStatement q = c.prepareStatement("SELECT suscripciones FROM paquetes WHERE lower(paqueteId) = lower(?)")) {
                q.setString(1, code.packageId);
                java.sql.ResultSet rs = q.executeQuery();
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("<x\\b([^>]*?)/>").matcher(rs.next() ? rs.getString(1) : "");
                while (m.find()) xml.append("<x").append(m.group(1)).append(dates).append("/>");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return xml.append("</s>").toString();
    }

    /** The user's purchases: one element per code redeemed by them (PurchaseList reads id/desde/hasta/timestamp). */
    private String purchasesXml(long idUser) {
        StringBuilder xml = new StringBuilder("<c>");
        for (RedeemCode code : codes.values()) {
            String r = state.getProperty("redeemed." + code.code);
            if (r == null) continue;
            String[] f = r.split(",");
            if (Long.parseLong(f[0]) != idUser) continue;
            long when = Long.parseLong(f[1]);
            xml.append("<p id=\"").append(escape(code.packageId)).append("\" desde=\"").append(when).append('"');
            if (code.days > 0) xml.append(" hasta=\"").append(when + code.days * 86400L).append('"');
            xml.append(" timestamp=\"").append(when).append("\"/>");
        }
        return xml.append("</c>").toString();
    }

    private boolean ownsPackage(long idUser, String packageId) {
        long now = System.currentTimeMillis() / 1000;
        for (RedeemCode code : codes.values()) {
            String r = state.getProperty("redeemed." + code.code);
            if (r == null || !code.packageId.equalsIgnoreCase(packageId)) continue;
            String[] f = r.split(",");
            if (Long.parseLong(f[0]) == idUser && (code.days <= 0 || Long.parseLong(f[1]) + code.days * 86400L > now)) return true;
        }
        return false;
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(random.nextInt() & 0xfffffff);
    }

    /** The user of a valid idUser + install_code pair, or null. */
    private User session(Map<String, String> p) {
        Long id = sessions.get(p.getOrDefault("install_code", ""));
        if (id == null || !String.valueOf(id).equals(p.getOrDefault("idUser", ""))) return null;
        return usersById.get(id);
    }

    private boolean checkServerData(Map<String, String> p, Map<String, String> reply) throws IOException {
        String data = p.get("data");
        if (data != null) {
            String xml = unescape(data);
            receivedLogs.add(xml);
            Matcher m = Pattern.compile("<log[\\s/>]").matcher(xml);
            while (m.find()) receivedLogEntries++;
            Files.write(new File(workDir, "received-logs.xml").toPath(), (xml + "\n").getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        reply.put("data", data != null ? "1" : "0");
        reply.put("versionData", String.valueOf(catalogueVersion));
        reply.put("compatibleData", catalogueCompatible ? "1" : "0");
        reply.put("timestampNews", String.valueOf((long) newsTimestamp));
        return true;
    }

    private static boolean downloadInfo(Download d, Map<String, String> reply) {
        reply.put("codDescarga", d.code);
        reply.put("tamDescarga", String.valueOf(d.file.length()));
        reply.put("isFullVersion", "1");
        return true;
    }

    private boolean consumeRedeemCode(Map<String, String> p, Map<String, String> reply) throws IOException {
        User user = session(p);
        if (user == null) return refuse(reply, 15, "session expired");
        RedeemCode code = codes.get(p.getOrDefault("redeem_code", "").trim().toUpperCase());
        if (code == null || code.state.equals("invalid")) return refuse(reply, 43, "invalid code");
        if (ownsPackage(user.id, code.packageId)) return refuse(reply, 46, "package " + code.packageId + " is already yours");
        if (code.state.equals("used") || state.containsKey("redeemed." + code.code)) return refuse(reply, 44, "code already used");
        if (!code.state.equals("valid")) return refuse(reply, 45, "code cannot be redeemed");
        state.setProperty("redeemed." + code.code, user.id + "," + System.currentTimeMillis() / 1000);
        saveState();
        putUser(reply, user, state.getProperty("usercode." + user.id), p.get("install_code"));
        reply.put("message", "package " + code.packageId + " unlocked");
        return true;
    }

    private boolean getDownloadInfoGuide(Map<String, String> p, Map<String, String> reply) {
        if (session(p) == null) return refuse(reply, 15, "session expired");
        int id;
        try {
            id = Integer.parseInt(p.getOrDefault("idItem", ""));
        } catch (NumberFormatException e) {
            return refuse(reply, 20, "bad guide id");
        }
        Download d = guides.get(id);
        if (d == null) return refuse(reply, 20, "no guide " + id);
        downloadInfo(d, reply);
        reply.put("tamDescargaExtra", String.valueOf(guideExtraSize.get(id)));
        reply.put("tamDescargaCompras", "0");
        reply.put("compras", "");
        return true;
    }

    private boolean urlMapDownload(Map<String, String> p, Map<String, String> reply, HttpExchange ex) {
        int map;
        try {
            map = Integer.parseInt(p.getOrDefault("idMap", ""));
        } catch (NumberFormatException e) {
            map = -1;
        }
        if (map < 0) return refuse(reply, 20, "no map");
        // Absolute URLs: the app resolves them against http://<hostName>, which has no port.
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + PREFIX;
        reply.put("urlMap", base + "/tile/" + map + "/$z/$x/$y.png");
        reply.put("urlPackage", base + "/pkg/" + map + "/$z/$l/$t/$w/$h.pkg");
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // binary downloads

    private void serveBinary(HttpExchange ex, String tipo, Map<String, String> p) throws IOException {
        if (tipo.equals("downloadGuide") && session(p) == null) {
            sendBinaryError(ex, 15);
            return;
        }
        if (!tipo.equals("downloadData") && !tipo.equals("downloadNews") && !tipo.equals("downloadGuide")) {
            sendBinaryError(ex, 21);
            return;
        }
        Download d = downloadsByCode.get(p.getOrDefault("codDescarga", ""));
        boolean matches = d != null && (tipo.equals("downloadData") ? d == catalogue
                : tipo.equals("downloadNews") ? d == news : guides.containsValue(d));
        if (!matches) {
            sendBinaryError(ex, 3);
            return;
        }
        long size = d.file.length(), offset;
        try {
            offset = Long.parseLong(p.getOrDefault("posicion", "0"));
        } catch (NumberFormatException e) {
            offset = -1;
        }
        if (offset < 0 || offset > size) {
            sendBinaryError(ex, 3);
            return;
        }
        long length = size - offset;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("cr-response-error", "0");
        ex.getResponseHeaders().set("cr-response-valid", "1");
        ex.getResponseHeaders().set("cr-response-offset", String.valueOf(offset));
        ex.getResponseHeaders().set("cr-response-size", String.valueOf(length));
        ex.sendResponseHeaders(200, length == 0 ? -1 : length);
        if (length > 0) try (RandomAccessFile in = new RandomAccessFile(d.file, "r")) {
            in.seek(offset);
            byte[] buffer = new byte[16384];
            OutputStream out = ex.getResponseBody();
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    /** A refused binary request: the error header and an empty body (a body would crash ServerResponse.writeChunk). */
    private static void sendBinaryError(HttpExchange ex, int cod) throws IOException {
        ex.getResponseHeaders().set("cr-response-error", String.valueOf(cod));
        ex.getResponseHeaders().set("cr-response-valid", "0");
        ex.sendResponseHeaders(200, -1);
    }

    // ------------------------------------------------------------------------------------------
    // tiles and tile packages

    /** /rc/tile/<map>/<z>/<x>/<y>.png */
    private void serveTile(HttpExchange ex) throws IOException {
        try {
            count("tile");
            long[] v = pathNumbers(ex, "/tile/", 4);
            if (v == null || !inWorld((int) v[1], v[2], v[3])) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] png = tilePng((int) v[1]);
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
        } finally {
            ex.close();
        }
    }

    /**
     * /rc/pkg/<map>/<z>/<l>/<t>/<w>/<h>.pkg: a SQLite file with the tables GuideMapDownloader creates,
     * holding the w x h tiles from (l, t); tiles off the world are rows with isNullData = 1 and no image.
     */
    private void servePackage(HttpExchange ex) throws IOException {
        File pkg = null;
        try {
            count("pkg");
            long[] v = pathNumbers(ex, "/pkg/", 6);
            if (v == null || v[1] < 0 || v[1] > MAX_ZOOM || v[4] < 1 || v[5] < 1 || v[4] * v[5] > 16384) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            int z = (int) v[1];
            pkg = File.createTempFile("pkg-", ".pkg", workDir);
            Files.delete(pkg.toPath());
            try (Connection c = open(pkg)) {
                c.setAutoCommit(false);
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CREATE TABLE tiles(tileKey integer primary key, image blob);"
                            + "CREATE TABLE tilesInfo(tileKey integer, tileZoom integer, tileY integer, tileX integer, size integer,"
                            + " retainCount integer, isNullData BOOL, PRIMARY KEY (tileZoom,tileY,tileX))");
                }
                try (PreparedStatement tile = c.prepareStatement("INSERT INTO tiles(tileKey, image) VALUES (?,?)");
                     PreparedStatement info = c.prepareStatement("INSERT INTO tilesInfo(tileKey, tileZoom, tileY, tileX, size, retainCount, isNullData) VALUES (?,?,?,?,?,0,?)")) {
                    byte[] png = tilePng(z);
                    for (long y = v[3]; y < v[3] + v[5]; y++)
                        for (long x = v[2]; x < v[2] + v[4]; x++) {
                            long key = ((long) z << 56) | (x << 28) | y;   // TileKey.packKey(x, y, z)
                            boolean inside = inWorld(z, x, y);
                            if (inside) {
                                tile.setLong(1, key);
                                tile.setBytes(2, png);
                                tile.executeUpdate();
                            }
                            info.setLong(1, key);
                            info.setInt(2, z);
                            info.setLong(3, y);
                            info.setLong(4, x);
                            info.setInt(5, inside ? png.length : 0);
                            info.setInt(6, inside ? 0 : 1);
                            info.executeUpdate();
                        }
                }
                c.commit();
            } catch (SQLException e) {
                throw new IOException(e);
            }
            long length = pkg.length();
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("cr-response-offset", "0");
            ex.getResponseHeaders().set("cr-response-size", String.valueOf(length));
            ex.sendResponseHeaders(200, length);
            Files.copy(pkg.toPath(), ex.getResponseBody());
        } finally {
            if (pkg != null) Files.deleteIfExists(pkg.toPath());
            ex.close();
        }
    }

    /** The n numbers after the marker in the path (the last one may end in an extension), or null. */
    private static long[] pathNumbers(HttpExchange ex, String marker, int n) {
        String path = ex.getRequestURI().getPath();
        int at = path.indexOf(marker);
        if (at < 0) return null;
        String[] parts = path.substring(at + marker.length()).replaceFirst("\\.[a-z]+$", "").split("/");
        if (parts.length != n) return null;
        long[] v = new long[n];
        try {
            for (int i = 0; i < n; i++) v[i] = Long.parseLong(parts[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return v;
    }

    private static boolean inWorld(int z, long x, long y) {
        return z >= 0 && z <= MAX_ZOOM && x >= 0 && y >= 0 && x < (1L << z) && y < (1L << z);
    }

    /** The placeholder tile of a zoom level: one colour per level, so levels can be told apart. */
    private byte[] tilePng(int z) {
        return tilePngs.computeIfAbsent(z, k -> png(256, 256, Color.getHSBColor((k * 0.137f) % 1f, 0.35f, 0.95f)));
    }

    static byte[] png(int width, int height, Color colour) {
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
