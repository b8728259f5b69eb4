/*
 * Part of the stand-in scanner (see FakeScanner), for the tests and the example:
 * the iX2500's web API.
 * It is not the scanner maker's firmware: it was written from what this library sends and parses.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The iX2500's web API (the calls app.aldenix.ScannerClient makes) at https://&lt;ix2500&gt;:443,
 * with a self-signed certificate made by the JDK's keytool. It keeps what it is sent (session,
 * connector, lock, profiles, task), feeds sheets from a chute of --sheets sheets, draws each
 * scanned side as a JPEG block, and serves, lists and releases those blocks.
 *
 * Public fields are the scanner's settings and counters; a test may read or set them (or use the
 * "set" command).
 */
public final class IrisScanner {
    // device info (GET device-info): parsed.eep / firm_version / system
    public volatile int totalCount = 1000;          // eep.count.total, +1 per sheet fed
    public volatile int brakeRollerCount = 1000;    // eep.count.brake_roller, +1 per sheet fed
    public volatile int batterySaveMode = 0;        // eep.battery_save_mode
    public volatile String firmwareVersion = "1.0.0"; // firm_version.main_version
    public volatile int notificationIfPort = FakeScanner.TRIGGER_PORT; // system.notification_if_port
    // network config: network.wlan.status
    public volatile int signalLevel = 3;            // wireless_signal_strength_level
    public volatile int signalStrength = -50;       // wireless_signal_strength
    // panel and feeder (hardware status)
    public volatile String feedMode = "normal";     // normal | continuous | manual (byte 15)
    public volatile boolean multifeedSaveImage = false;        // byte 16 0x40
    public volatile boolean multifeedInvalidate = false;       // byte 16 0x20
    public volatile boolean paperProtectionContinued = false;  // byte 16 0x10
    public volatile boolean adfOpen = false;                   // byte 6 0x01

    // what it was sent
    public volatile String connectorJson;   // connector_info of the last register
    public volatile String profilesJson;    // binary_data of the last profiles change
    public volatile List<String> profileNames = new ArrayList<>();
    public volatile String taskJson;        // task of the last register

    private final FakeScanner f;
    private final ExecutorService pool;
    private final SSLContext ssl;
    private HttpsServer server;

    // session and scan state, guarded by this
    private String sessionId;
    private String sessionLocalId;
    private long sessionTimeoutMs;
    private long lastUse;
    private boolean lockHeld;
    private boolean capturing;
    private boolean captureOpen;   // from a successful begin until end, or until its session is gone
    private boolean jammed;
    private boolean jamFired;
    private boolean multifeedPending;
    private int buttons;
    private int sheetsLoaded;
    private int sheetsFed;
    private String lastLocalId;
    private final TreeMap<Integer, byte[]> blocks = new TreeMap<>();
    private final Map<Integer, List<Object>> scannedSheets = new TreeMap<>();

    private static SSLContext cachedSsl;

    private IrisScanner(FakeScanner f) {
        this.f = f;
        this.sheetsLoaded = f.sheets;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-iris");
            t.setDaemon(true);
            return t;
        });
        this.ssl = sslContext();
    }

    static IrisScanner start(FakeScanner f) {
        IrisScanner s = new IrisScanner(f);
        s.setReachable(true);
        return s;
    }

    /** on: serve HTTPS; off: close the listening socket (connections are refused). */
    synchronized void setReachable(boolean on) {
        if (on && server == null) {
            try {
                HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(f.ix2500), f.irisPort), 16);
                s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.createContext("/", this::handle);
                s.setExecutor(pool);
                s.start();
                server = s;
                f.say("iX2500: HTTPS on https://" + f.ix2500 + (f.irisPort == 443 ? "" : ":" + f.irisPort)
                        + "/api/v2/ (password " + f.password + ", " + sheetsLoaded + " sheets in the chute)");
            } catch (IOException e) {
                throw new IllegalStateException("cannot serve HTTPS on " + f.ix2500 + ":" + f.irisPort + ": " + e, e);
            }
        } else if (!on && server != null) {
            server.stop(0);
            server = null;
        }
    }

    void stop() {
        synchronized (this) {
            if (server != null) {
                server.stop(0);
                server = null;
            }
        }
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A self-signed RSA key pair made once per process with the JDK's keytool. */
    private static synchronized SSLContext sslContext() {
        if (cachedSsl != null) {
            return cachedSsl;
        }
        try {
            File dir = Files.createTempDirectory("standin-tls").toFile();
            File ks = new File(dir, "iris.p12");
            char[] pw = "standin".toCharArray();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "iris", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=ScanSnap iX2500 stand-in",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin",
                    "-keypass", "standin").redirectErrorStream(true).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, pw);
            }
            ks.delete();
            dir.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            cachedSsl = ctx;
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the TLS certificate: " + e, e);
        }
    }

    // ---------------------------------------------------------------- commands from FakeScanner

    synchronized boolean sessionOpen() {
        expire();
        return sessionId != null;
    }

    synchronized String lastLocalId() {
        return lastLocalId;
    }

    synchronized void press(String button) {
        int bit;
        switch (button) {
            case "scan": bit = 0x80; break;
            case "long": bit = 0x40; break;
            case "end": bit = 0x20; break;
            case "cancel": bit = 0x10; break;
            default: throw new IllegalArgumentException("button scan|end|cancel|long");
        }
        buttons |= bit;
        f.say("iX2500: " + button + " button pressed (shown in the next hardware status)");
    }

    synchronized void load(int n) {
        sheetsLoaded = sheetsFed + n;
        f.say("iX2500: " + n + " sheets in the chute (sheets " + (sheetsFed + 1) + ".." + sheetsLoaded + ")");
    }

    synchronized void clearJam() {
        f.say("iX2500: jam " + (jammed ? "cleared" : "was not set"));
        jammed = false;
    }

    synchronized void setAdfOpen(boolean open) {
        adfOpen = open;
        f.say("iX2500: feeder cover " + (open ? "open" : "closed"));
    }

    synchronized void set(String name, String value) {
        try {
            Field fld = IrisScanner.class.getField(name);
            Class<?> t = fld.getType();
            if (t == int.class) {
                fld.setInt(this, Integer.parseInt(value));
            } else if (t == boolean.class) {
                fld.setBoolean(this, Boolean.parseBoolean(value));
            } else if (t == String.class) {
                fld.set(this, value);
            } else {
                throw new IllegalArgumentException(name + " cannot be set");
            }
            f.say("iX2500: " + name + " = " + fld.get(this));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("no field " + name);
        }
    }

    synchronized String state() {
        expire();
        return "iX2500: session " + (sessionId == null ? "none" : sessionId + " (local id " + sessionLocalId + ")")
                + ", lock " + (lockHeld ? "held" : "free") + ", capturing " + capturing
                + ", chute " + sheetsFed + "/" + sheetsLoaded + " fed, jam " + jammed
                + ", multifeed pending " + multifeedPending + ", blocks " + blocks.keySet()
                + ", adf " + (adfOpen ? "open" : "closed") + ", feed " + feedMode
                + ", count " + totalCount + ", roller " + brakeRollerCount
                + ", firmware " + firmwareVersion + ", signal " + signalLevel
                + ", profiles " + profileNames;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int code;
        final byte[] body;
        final String type;
        final String note;

        Reply(int code, Object json, String note) {
            this(code, Json.write(json).getBytes(StandardCharsets.UTF_8), "application/json", note);
        }

        Reply(int code, byte[] body, String type, String note) {
            this.code = code;
            this.body = body;
            this.type = type;
            this.note = note;
        }
    }

    private static final class Req {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        String auth;
        String contentType;
        byte[] body;
        Map<String, Object> json;

        String mode() {
            return json == null ? null : str(json.get("mode"));
        }

        Map<String, Object> params() {
            Object p = json == null ? null : json.get("parameters");
            return p instanceof Map ? cast(p) : new LinkedHashMap<>();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    if (kv.isEmpty()) continue;
                    int eq = kv.indexOf('=');
                    String k = eq < 0 ? kv : kv.substring(0, eq);
                    String v = eq < 0 ? "" : kv.substring(eq + 1);
                    r.query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = ex.getRequestBody()) {
                r.body = in.readAllBytes();
            }
            boolean multipart = r.contentType != null && r.contentType.startsWith("multipart/");
            if (!multipart && r.body.length > 0) {
                Object parsed = Json.parse(new String(r.body, StandardCharsets.UTF_8));
                if (parsed instanceof Map) {
                    r.json = cast(parsed);
                }
            }
            synchronized (this) {
                reply = route(r);
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, error("bad_request", String.valueOf(e.getMessage())), "bad request: " + e);
        }
        f.say("iX2500: " + r.method + " " + r.path + (r.mode() == null ? "" : " " + r.mode())
                + " -> " + reply.code + (reply.note == null || reply.note.isEmpty() ? "" : ": " + reply.note));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(Req r) {
        expire();
        String p = r.path.endsWith("/") && r.path.length() > 1 ? r.path.substring(0, r.path.length() - 1) : r.path;
        boolean get = r.method.equals("GET");
        boolean post = r.method.equals("POST");
        rememberLocalId(r);
        switch (p) {
            case "/api/v2/session":
                if (!post) return methodNotAllowed(r);
                if ("create".equals(r.mode())) return createSession(r);
                if ("delete".equals(r.mode())) return authorized(r) ? deleteSession() : unauthorized();
                return badMode(r);
            case "/api/v2/device-info":
                if (!get) return methodNotAllowed(r);
                // a plain GET is allowed; a Bearer, when sent, must be the open session's
                if (r.auth != null && !authorized(r)) return unauthorized();
                if (r.auth != null) lastUse = System.currentTimeMillis();
                return deviceInfo(r);
            case "/api/v2/network-config":
                if (!get) return methodNotAllowed(r);
                if ((r.query.containsKey("security") || r.auth != null) && !authorized(r)) return unauthorized();
                if (r.auth != null) lastUse = System.currentTimeMillis();
                return networkConfig(r);
            default:
        }
        if (!p.startsWith("/api/v2/")) {
            return new Reply(404, error("not_found", p), "no such path");
        }
        if (!authorized(r)) {
            return unauthorized();
        }
        lastUse = System.currentTimeMillis();
        switch (p) {
            case "/api/v2/init-function/connector-info":
                if (!post) break;
                return "register".equals(r.mode()) ? registerConnector(r) : badMode(r);
            case "/api/v2/init-function/device":
                if (!post) break;
                if ("lock".equals(r.mode())) return lock(r);
                if ("keep_alive".equals(r.mode())) return keepAlive(r);
                return badMode(r);
            case "/api/v2/term-function/device":
                if (!post) break;
                return "unlock".equals(r.mode()) ? unlock(r) : badMode(r);
            case "/api/v2/profiles":
                if (!post) break;
                return profiles(r);
            case "/api/v2/device-info/hardware-status":
                if (!get) break;
                return hardwareStatus(r);
            case "/api/v2/scan-control/task":
                if (!post) break;
                return "register".equals(r.mode()) ? registerTask(r) : badMode(r);
            case "/api/v2/scan-control":
                if (!post) break;
                if ("begin".equals(r.mode())) return begin(r);
                if ("notify".equals(r.mode())) return notifyScan(r);
                if ("end".equals(r.mode())) return endScan();
                if ("cancel".equals(r.mode())) return cancelScan(r);
                return badMode(r);
            case "/api/v2/scan-control/images/info":
                if (!get) break;
                return imagesInfo(r);
            case "/api/v2/scan-control/images":
                if (get) return download(r);
                if (post) return "delete".equals(r.mode()) ? deleteImages(r) : badMode(r);
                break;
            default:
                return new Reply(404, error("not_found", p), "no such path");
        }
        return methodNotAllowed(r);
    }

    private static Reply methodNotAllowed(Req r) {
        return new Reply(405, error("method_not_allowed", r.method), "method not allowed");
    }

    private void rememberLocalId(Req r) {
        String id = r.query.get("local_id");
        Map<String, Object> params = r.params();
        for (String holder : new String[] {"connector_id", "occupier_info"}) {
            Object h = params.get(holder);
            if (id == null && h instanceof Map) {
                id = str(((Map<?, ?>) h).get("local_id"));
            }
        }
        if (id != null && !id.isEmpty()) {
            lastLocalId = id;
        }
    }

    private void expire() {
        if (sessionId != null && sessionTimeoutMs > 0 && System.currentTimeMillis() - lastUse > sessionTimeoutMs) {
            f.say("iX2500: session " + sessionId + " timed out");
            dropSession();
        }
    }

    private boolean authorized(Req r) {
        return sessionId != null && r.auth != null && r.auth.equals("Bearer " + sessionId);
    }

    private static Reply unauthorized() {
        return new Reply(401, error("invalid_token", "no such session"), "no open session for this Bearer");
    }

    private static Reply badMode(Req r) {
        return new Reply(400, error("invalid_request", "mode " + r.mode()), "unknown mode");
    }

    private static Map<String, Object> error(String error, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("error_description", description);
        return m;
    }

    private static Map<String, Object> errorCode(int code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_code", code);
        return m;
    }

    private static final Map<String, Object> OK = new LinkedHashMap<>();

    // ---------------------------------------------------------------- session, connector, lock

    private Reply createSession(Req r) {
        Map<String, Object> params = r.params();
        String localId = str(path(params, "connector_id", "local_id"));
        String given = str(params.get("password"));
        if (!f.password.equals(given)) {
            return new Reply(401, error("invalid_grant", "password mismatch"),
                    given == null ? "refused: no password sent (access_mode " + params.get("access_mode") + ")" : "refused: wrong password");
        }
        if (sessionId != null && !String.valueOf(sessionLocalId).equals(localId)) {
            return new Reply(409, error("occupied", "the scanner is in use by another connector"),
                    "refused: occupied by local id " + sessionLocalId);
        }
        if (sessionId != null) {
            f.say("iX2500: local id " + localId + " opens a new session; its old one " + sessionId + " is closed");
            dropSession();
        }
        sessionId = UUID.randomUUID().toString().replace("-", "");
        sessionLocalId = localId;
        Object minutes = params.get("timeout_minute");
        sessionTimeoutMs = minutes instanceof Number ? ((Number) minutes).longValue() * 60_000L : 0;
        lastUse = System.currentTimeMillis();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("session_id", sessionId);
        return new Reply(200, body, "session " + sessionId + " for local id " + localId + ", timeout " + minutes + " min");
    }

    private Reply deleteSession() {
        String id = sessionId;
        dropSession();
        return new Reply(200, OK, "session " + id + " closed");
    }

    private void dropSession() {
        if (captureOpen) {
            // a capture belongs to its session: it ends with it, as end would end it
            f.say("iX2500: session " + sessionId + " gone with its capture open; " + endCapture());
        }
        sessionId = null;
        sessionLocalId = null;
        lockHeld = false;
        capturing = false;
        if (!blocks.isEmpty()) {
            f.say("iX2500: discarded image blocks " + blocks.keySet());
        }
        blocks.clear();
    }

    private Reply registerConnector(Req r) {
        Object info = r.params().get("connector_info");
        if (!(info instanceof Map)) {
            return new Reply(400, error("invalid_request", "connector_info"), "no connector_info");
        }
        connectorJson = Json.write(info);
        Map<String, Object> m = cast(info);
        return new Reply(200, OK, "connector " + Json.write(m.get("connector_name")) + " application_type "
                + m.get("application_type") + " address_info " + Json.write(m.get("address_info")));
    }

    private Reply lock(Req r) {
        Object fn = path(r.params(), "occupier_info", "function_type");
        lockHeld = true;
        return new Reply(200, OK, "locked (function_type " + fn + ", system_time " + r.params().get("system_time") + ")");
    }

    private Reply unlock(Req r) {
        Object fn = path(r.params(), "occupier_info", "function_type");
        boolean was = lockHeld;
        lockHeld = false;
        return new Reply(200, OK, (was ? "unlocked" : "was not locked") + " (function_type " + fn + ")");
    }

    private Reply keepAlive(Req r) {
        return new Reply(200, OK, "target " + r.params().get("target"));
    }

    // ---------------------------------------------------------------- profiles (multipart)

    private Reply profiles(Req r) {
        String ct = r.contentType == null ? "" : r.contentType;
        int bi = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/form-data") || bi < 0) {
            return new Reply(415, error("unsupported_media_type", ct), "not multipart");
        }
        String boundary = ct.substring(bi + 9).replace("\"", "").trim();
        Map<String, byte[]> parts = multipart(r.body, boundary);
        byte[] jsonPart = parts.get("json_data");
        if (jsonPart == null) {
            return new Reply(400, error("invalid_request", "json_data"), "no json_data part");
        }
        Object j = Json.parse(new String(jsonPart, StandardCharsets.UTF_8).trim());
        if (!(j instanceof Map) || !"change".equals(str(((Map<?, ?>) j).get("mode")))) {
            return new Reply(400, error("invalid_request", "mode"), "json_data is not a change");
        }
        Map<String, Object> params = cast(((Map<?, ?>) j).get("parameters"));
        String localId = str(path(params, "connector_id", "local_id"));
        if (localId != null) {
            lastLocalId = localId;
        }
        byte[] bin = parts.get("binary_data");
        StringBuilder note = new StringBuilder("display_function " + params.get("display_function")
                + " prof_kind " + params.get("prof_kind") + (params.containsKey("prof_id") ? " prof_id " + params.get("prof_id") : ""));
        List<String> names = new ArrayList<>();
        if (bin != null && bin.length > 0) {
            String text = new String(bin, StandardCharsets.UTF_8).trim();
            profilesJson = text;
            try {
                Object prof = Json.parse(text);
                Object list = prof instanceof Map ? ((Map<?, ?>) prof).get("profiles") : prof;
                if (list instanceof List) {
                    for (Object o : (List<?>) list) {
                        if (o instanceof Map) {
                            Map<?, ?> p = (Map<?, ?>) o;
                            names.add(str(p.get("prof_name")));
                            f.say("iX2500: profile " + p.get("prof_id") + " name '" + p.get("prof_name")
                                    + "' desc '" + p.get("prof_desc") + "'");
                        }
                    }
                }
                note.append(", ").append(names.size()).append(" profile(s)");
            } catch (RuntimeException e) {
                note.append(", binary_data ").append(bin.length).append(" bytes, not JSON");
            }
        } else {
            note.append(", no binary_data");
        }
        profileNames = names;
        return new Reply(200, OK, note.toString());
    }

    /** Splits a multipart body leniently: LF or CRLF line ends, blank-line separated headers. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> at = new ArrayList<>();
        for (int i = indexOf(body, delim, 0); i >= 0; i = indexOf(body, delim, i + delim.length)) {
            at.add(i);
        }
        for (int k = 0; k + 1 < at.size(); k++) {
            int start = at.get(k) + delim.length;
            int end = at.get(k + 1);
            // skip the line end after the delimiter
            if (start < end && body[start] == '\r') start++;
            if (start < end && body[start] == '\n') start++;
            int headerEnd = -1;
            int contentStart = -1;
            for (int i = start; i < end; i++) {
                if (body[i] == '\n' && i + 1 < end && body[i + 1] == '\n') {
                    headerEnd = i; contentStart = i + 2; break;
                }
                if (body[i] == '\n' && i + 2 < end && body[i + 1] == '\r' && body[i + 2] == '\n') {
                    headerEnd = i; contentStart = i + 3; break;
                }
            }
            if (headerEnd < 0) continue;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            int ni = headers.indexOf("name=\"");
            if (ni < 0) continue;
            String name = headers.substring(ni + 6, headers.indexOf('"', ni + 6));
            // the line end before the next delimiter belongs to the delimiter
            int contentEnd = end;
            if (contentEnd > contentStart && body[contentEnd - 1] == '\n') contentEnd--;
            if (contentEnd > contentStart && body[contentEnd - 1] == '\r') contentEnd--;
            parts.put(name, Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd)));
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- device info, network, status

    private Reply deviceInfo(Req r) {
        Map<String, Object> parsed = new LinkedHashMap<>();
        if (r.query.containsKey("eep")) {
            Map<String, Object> count = new LinkedHashMap<>();
            count.put("total", totalCount);
            count.put("after_cleaning", totalCount % 5000);
            count.put("brake_roller", brakeRollerCount);
            count.put("brake_roller_lifespan", 200000);
            count.put("pick_roller", brakeRollerCount);
            count.put("pick_roller_lifespan", 200000);
            Map<String, Object> eep = new LinkedHashMap<>();
            eep.put("serial_number", f.ix.serial);
            eep.put("count", count);
            eep.put("battery_save_mode", batterySaveMode);
            parsed.put("eep", eep);
        }
        if (r.query.containsKey("inquiry")) {
            Map<String, Object> inq = new LinkedHashMap<>();
            inq.put("model", f.ix.product);
            parsed.put("inquiry", inq);
        }
        if (r.query.containsKey("firm_version")) {
            Map<String, Object> fw = new LinkedHashMap<>();
            fw.put("main_version", firmwareVersion);
            parsed.put("firm_version", fw);
        }
        if (r.query.containsKey("system")) {
            Map<String, Object> sys = new LinkedHashMap<>();
            sys.put("scanner_name", f.ix.hostName);
            sys.put("notification_if_port", notificationIfPort);
            parsed.put("system", sys);
        }
        if (parsed.isEmpty()) {
            return new Reply(400, error("invalid_request", "eep, inquiry, firm_version or system"), "nothing asked");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("parsed", parsed);
        return new Reply(200, body, "total " + totalCount + ", roller " + brakeRollerCount + ", battery_save_mode "
                + batterySaveMode + ", firmware " + firmwareVersion + ", notification_if_port " + notificationIfPort);
    }

    private Reply networkConfig(Req r) {
        Map<String, Object> body = new LinkedHashMap<>();
        if (r.query.containsKey("system")) {
            Map<String, Object> base = new LinkedHashMap<>();
            base.put("nw_usage_mode", 1);
            base.put("wifi_mode_current", 1);
            body.put("system", Map.of("base_conf", base));
        }
        if (r.query.containsKey("network")) {
            Map<String, Object> iface = new LinkedHashMap<>();
            iface.put("mac_addr", f.ix.macString());
            iface.put("ipv4_setting_mode", 0);
            iface.put("ipv4_addr", f.ix2500);
            iface.put("ipv4_subnetmask", "255.0.0.0");
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("wireless_signal_strength", signalStrength);
            status.put("wireless_signal_strength_level", signalLevel);
            // The access-point link is always reported as connected here, with one profile applied
            // out of one, while a real scanner reports the state and profiles of its actual
            // wireless link.
            status.put("ap_connection_status", "connected");
            status.put("mac_addr", f.ix.macString());
            status.put("applied_profile_number", 1);
            status.put("total_profile_num", 1);
            Map<String, Object> wlan = new LinkedHashMap<>();
            wlan.put("interface", iface);
            wlan.put("status", status);
            body.put("network", Map.of("wlan", wlan));
        }
        if (r.query.containsKey("server")) {
            body.put("server", Map.of("general", Map.of("secure_mode", 0)));
        }
        if (r.query.containsKey("security")) {
            body.put("security", Map.of("certificate", new ArrayList<>()));
        }
        if (body.isEmpty()) {
            return new Reply(400, error("invalid_request", "system, network, server or security"), "nothing asked");
        }
        return new Reply(200, body, "sections " + body.keySet() + ", signal level " + signalLevel);
    }

    private Reply hardwareStatus(Req r) {
        int[] a = new int[48];
        if (jammed) a[3] |= 0x20;
        a[5] = buttons & 0xF0;
        if (adfOpen) a[6] |= 0x01;
        if ("continuous".equals(feedMode)) a[15] |= 0x80;
        if ("manual".equals(feedMode)) a[15] |= 0x40;
        if (lockHeld) a[15] |= 0x20;
        if (multifeedPending) a[16] |= 0x80;
        if (multifeedSaveImage) a[16] |= 0x40;
        if (multifeedInvalidate) a[16] |= 0x20;
        if (paperProtectionContinued) a[16] |= 0x10;
        if (sheetsFed >= sheetsLoaded) a[21] |= 0x08;
        int shown = buttons;
        buttons = 0;
        List<Object> arr = new ArrayList<>();
        for (int v : a) arr.add(v);
        Map<String, Object> hs = new LinkedHashMap<>();
        hs.put("data_type00", arr);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("hardware_status", hs);
        StringBuilder flags = new StringBuilder();
        if (jammed) flags.append(" jam");
        if ((shown & 0x80) != 0) flags.append(" scan-button");
        if ((shown & 0x40) != 0) flags.append(" scan-long");
        if ((shown & 0x20) != 0) flags.append(" end-button");
        if ((shown & 0x10) != 0) flags.append(" cancel-button");
        if (adfOpen) flags.append(" adf-open");
        if (!"normal".equals(feedMode)) flags.append(" ").append(feedMode);
        if (lockHeld) flags.append(" locked");
        if (multifeedPending) flags.append(" multifeed");
        if (sheetsFed >= sheetsLoaded) flags.append(" no-paper");
        return new Reply(200, body, "operation_code " + r.query.get("operation_code")
                + (flags.length() == 0 ? ", no flags" : ", flags:" + flags));
    }

    // ---------------------------------------------------------------- scanning

    private Reply registerTask(Req r) {
        Object task = r.params().get("task");
        if (!(task instanceof Map)) {
            return new Reply(400, error("invalid_request", "task"), "no task");
        }
        taskJson = Json.write(task);
        Map<String, Object> t = cast(task);
        Object doc = path(t, "edge_image_process", "document_type");
        return new Reply(200, OK, "task " + t.keySet() + (doc == null ? "" : " document_type " + doc)
                + " (" + taskJson.length() + " chars)");
    }

    private Reply begin(Req r) {
        Map<String, Object> cf = cast(r.params().get("control_function"));
        String what = "scan_mode " + (cf == null ? null : cf.get("scan_mode")) + " application_type "
                + (cf == null ? null : cf.get("application_type")) + " prof_id " + path(r.params(), "other_info", "prof_id");
        if (taskJson == null) {
            return new Reply(400, error("invalid_request", "no task registered"), "refused: no task registered; " + what);
        }
        String detected;
        if (adfOpen) {
            detected = "03800200000000";      // ADF cover open
        } else if (jammed) {
            detected = "03800100000000";      // jam not cleared
        } else if (sheetsFed >= sheetsLoaded) {
            detected = "03800300000000";      // chute empty
        } else {
            detected = "success";
            capturing = true;
            captureOpen = true;
            multifeedPending = false;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("detected", detected);
        return new Reply(200, body, "detected " + detected + "; " + what);
    }

    private Reply notifyScan(Req r) {
        Object code = path(r.params(), "notify_data", "error_code");
        Object counter = path(r.params(), "notify_data", "scan_counter");
        String meaning = "";
        if (code instanceof Number) {
            int c = ((Number) code).intValue();
            if (c == 85) meaning = " (multifeed pause)";
            if (c == 61442) {
                meaning = " (abort)";
                capturing = false;
            }
            if (c == 61456 || c == 65535) meaning = " (cancel)";
        }
        return new Reply(200, OK, "error_code " + code + meaning + (counter == null ? "" : " scan_counter " + counter));
    }

    private Reply endScan() {
        return new Reply(200, OK, endCapture());
    }

    private String endCapture() {
        capturing = false;
        captureOpen = false;
        String note = "capture ended after " + sheetsFed + " sheet(s)";
        if (!blocks.isEmpty()) {
            note += ", discarded blocks " + blocks.keySet();
            blocks.clear();
        }
        // the next run starts with a full chute again
        sheetsFed = 0;
        sheetsLoaded = f.sheets;
        jamFired = false;
        multifeedPending = false;
        scannedSheets.clear();
        return note + "; chute refilled with " + sheetsLoaded;
    }

    private Reply cancelScan(Req r) {
        capturing = false;
        return new Reply(200, OK, "cancelled (notification_only " + path(r.params(), "control_function", "notification_only") + ")");
    }

    private Reply imagesInfo(Req r) {
        String mode = r.query.get("mode");
        int block;
        try {
            block = Integer.parseInt(r.query.get("image_block_num"));
        } catch (RuntimeException e) {
            return new Reply(400, error("invalid_request", "image_block_num"), "no image_block_num");
        }
        boolean duplex = "duplex".equals(mode);
        if (!duplex && !"simplex".equals(mode)) {
            return new Reply(400, error("invalid_request", "mode"), "mode must be simplex or duplex");
        }
        if (block < 1 || (duplex && block % 2 == 0)) {
            return new Reply(400, error("invalid_request", "image_block_num"), "block " + block + " is not a page's first block");
        }
        int sheet = duplex ? (block + 1) / 2 : block;
        List<Object> meta = scannedSheets.get(sheet);
        if (meta != null) {
            return new Reply(200, Map.of("metadata", meta), "block " + block + " (sheet " + sheet + ", already scanned)");
        }
        if (!capturing) {
            return new Reply(400, error("invalid_request", "not capturing"), "block " + block + ": no capture in progress");
        }
        if (jammed || (sheet == f.jamSheet && !jamFired)) {
            jamFired = true;
            jammed = true;
            capturing = false;
            return new Reply(500, errorCode(86), "block " + block + ": sheet " + sheet + " jammed");
        }
        if (sheet > sheetsLoaded) {
            return new Reply(500, errorCode(1), "block " + block + ": no sheet " + sheet + " (chute has " + sheetsLoaded + ")");
        }
        sheetsFed = Math.max(sheetsFed, sheet);
        totalCount++;
        brakeRollerCount++;
        boolean multifeed = sheet == f.multifeedSheet;
        if (multifeed) {
            multifeedPending = true;
        }
        boolean last = sheet >= sheetsLoaded;
        meta = new ArrayList<>();
        byte[] front = Pages.jpeg(sheet, false);
        blocks.put(block, front);
        meta.add(side(block, "front", front.length, multifeed, last, sheet));
        String note = "block " + block + " sheet " + sheet + " front " + front.length + " bytes";
        if (duplex) {
            byte[] back = Pages.jpeg(sheet, true);
            blocks.put(block + 1, back);
            meta.add(side(block + 1, "back", back.length, multifeed, last, sheet));
            note += ", back block " + (block + 1) + " " + back.length + " bytes";
        }
        scannedSheets.put(sheet, meta);
        return new Reply(200, Map.of("metadata", meta), note + (multifeed ? ", multifeed" : "") + (last ? ", end_of_scan" : ""));
    }

    private Map<String, Object> side(int block, String source, int size, boolean multifeed, boolean last, int sheet) {
        Map<String, Object> address = new LinkedHashMap<>();
        address.put("source", source);
        address.put("uri", "/api/v2/scan-control/images?image_block_num=" + block);
        Map<String, Object> other = new LinkedHashMap<>();
        other.put("data_size", size);
        other.put("multifeed", multifeed ? 2 : 0);
        other.put("end_of_scan", last ? "true" : "false");
        other.put("feeder", "adf");
        other.put("image_quality_mode", "auto");
        other.put("imp_counter", sheet);
        other.put("detected", "success");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("path", "");
        info.put("type", 1);
        info.put("color", 1);
        info.put("width", Pages.WIDTH);
        info.put("height", Pages.HEIGHT);
        info.put("dpi_x", Pages.DPI);
        info.put("dpi_y", Pages.DPI);
        info.put("is_front", "front".equals(source) ? 1 : 0);
        Map<String, Object> edge = new LinkedHashMap<>();
        edge.put("image_info", info);
        edge.put("document_type", 0);
        edge.put("blank_page_detection", 0);
        edge.put("rotation", 0);
        edge.put("carrier_sheet_detection", 0);
        Map<String, Object> rtos = new LinkedHashMap<>();
        rtos.put("scan_mode", 0);
        rtos.put("crop_state", 0);
        rtos.put("blank_page_detection", 0);
        rtos.put("carrier_sheet_detection", 0);
        rtos.put("color_detection", 0);
        rtos.put("image_width", Pages.WIDTH);
        rtos.put("image_height", Pages.HEIGHT);
        rtos.put("image_dpi", Pages.DPI);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("address", address);
        m.put("other_info", other);
        m.put("edge_image_process", edge);
        m.put("rtos_image_proc", rtos);
        return m;
    }

    private Reply download(Req r) {
        int block;
        try {
            block = Integer.parseInt(r.query.get("image_block_num"));
        } catch (RuntimeException e) {
            return new Reply(400, error("invalid_request", "image_block_num"), "no image_block_num");
        }
        byte[] jpeg = blocks.get(block);
        if (jpeg == null) {
            return new Reply(404, error("not_found", "image block " + block), "no block " + block + " (held: " + blocks.keySet() + ")");
        }
        return new Reply(200, jpeg, "image/jpeg", "block " + block + ", " + jpeg.length + " bytes JPEG");
    }

    private Reply deleteImages(Req r) {
        Object first = r.params().get("image_block_num");
        Object last = r.params().get("last_image_block_num");
        if (!(first instanceof Number)) {
            return new Reply(400, error("invalid_request", "image_block_num"), "no image_block_num");
        }
        int from = ((Number) first).intValue();
        int to = last instanceof Number && ((Number) last).intValue() > 0 ? ((Number) last).intValue() : from;
        List<Integer> released = new ArrayList<>(blocks.subMap(from, true, Math.max(from, to), true).keySet());
        for (Integer b : released) {
            blocks.remove(b);
        }
        return new Reply(200, OK, "released blocks " + released + " (asked " + from + (to != from ? ".." + to : "") + ")");
    }

    // ---------------------------------------------------------------- small helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static Object path(Map<String, Object> m, String... keys) {
        Object cur = m;
        for (String k : keys) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<?, ?>) cur).get(k);
        }
        return cur;
    }

    /** A small JSON reader and writer (objects keep their key order; numbers are Long or Double). */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            j.ws();
            Object v = j.value();
            j.ws();
            if (j.i != j.s.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    ws();
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    ws();
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            if (num.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + st);
            if (num.contains(".") || num.contains("e") || num.contains("E")) return Double.parseDouble(num);
            return Long.parseLong(num);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
