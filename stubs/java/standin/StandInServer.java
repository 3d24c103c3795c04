// Stand-in for the app's server (NOT the real server): HTTPS on 443 and HTTP on 80, for tests and demos.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers POST /Interfaces/Mobile.svc/&lt;Method&gt; with JSON computed from {@link State}, and
 * GET /UserControls/General/ImageHandler.ashx?Type=&amp;ID= with a generated PNG. Both host names
 * (www. and demonstration.) get the same answers from the same state.
 * System properties: standin.keystore, standin.password (PKCS12 key store), standin.data (seed file,
 * default stubs/data.json). Publishes standin.started and standin.reset (a Runnable); holds the
 * API's answers while a test has a CountDownLatch under standin.hold.
 */
public final class StandInServer {
    private static final String API = "/Interfaces/Mobile.svc/";
    private static final String IMAGES = "/UserControls/General/ImageHandler.ashx";
    /** Methods that need no AuthKey; the second set takes one when given. */
    private static final Set<String> LOGGED_OUT = Set.of("Login", "GetSignUpSettings", "SignUp", "GetSecurity", "SendPasswordReset");
    private static final Set<String> AUTH_OPTIONAL = Set.of("GetDistrictList", "UpdateLogin");
    private static final Map<String, Ctx.Method> METHODS = new HashMap<>();
    static {
        METHODS.putAll(AccountMethods.METHODS);
        METHODS.putAll(StudentMethods.METHODS);
        METHODS.putAll(StoreMethods.METHODS);
        METHODS.putAll(BillingMethods.METHODS);
    }

    private static final Object LOCK = new Object();
    private static State state;
    private static final Map<Integer, byte[]> PNGS = new HashMap<>();

    private StandInServer() {
    }

    /** Starts both servers once per JVM (the flag is a system property: tests use several class loaders). */
    public static synchronized void start() {
        if (System.getProperty("standin.started") != null) return;
        System.setProperty("standin.started", "true");
        try {
            reset();
            System.getProperties().put("standin.reset", (Runnable) StandInServer::reset);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-worker");
                t.setDaemon(true);
                return t;
            });
            // Listens where the app's host name points (stubs/hosts, through -Djdk.net.hosts.file).
            InetAddress here = InetAddress.getByName("www.lunchfunds.example");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(here, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext(API, StandInServer::api);
            https.createContext(IMAGES, StandInServer::image);
            https.setExecutor(pool);
            HttpServer http = HttpServer.create(new InetSocketAddress(here, 80), 50);
            http.createContext(IMAGES, StandInServer::image);
            http.setExecutor(pool);
            // The servers' dispatcher threads inherit daemon status from the thread that starts them.
            Thread starter = new Thread(() -> {
                https.start();
                http.start();
            }, "standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.out.println("[stand-in] listening on " + here.getHostAddress() + ", https :443 and http :80 (data " + dataFile() + ")");
        } catch (Exception e) {
            System.clearProperty("standin.started");
            throw new IllegalStateException("The stand-in server could not start: " + e, e);
        }
    }

    /** Starts the stand-in and keeps running until killed. */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Reloads all state from the data file (also published as the Runnable "standin.reset"). */
    static void reset() {
        try {
            State fresh = State.load(Paths.get(dataFile()));
            synchronized (LOCK) {
                state = fresh;
            }
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in could not load " + dataFile() + ": " + e, e);
        }
    }

    private static String dataFile() {
        return System.getProperty("standin.data", "stubs/data.json");
    }

    /**
     * SunJSSE explicitly: under Robolectric Conscrypt may be the first provider. Conscrypt is taken
     * out while the context and a first engine are made, so the JDK's TLS classes initialise with
     * the JDK's own providers, and is put back afterwards. During handshakes the JDK still asks for
     * key-pair generators by name, and Conscrypt's X25519 keys break the JDK's key exchange
     * ("Could not generate XDH keypair"), so the JDK's TLS is limited to the NIST curves (read once,
     * when the JDK's TLS classes load; only if the property is not already set).
     */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore");
        String password = System.getProperty("standin.password");
        if (path == null || password == null)
            throw new IllegalStateException("set -Dstandin.keystore=<PKCS12 file> and -Dstandin.password=<password>");
        if (System.getProperty("jdk.tls.namedGroups") == null)
            System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
        List<Provider> removed = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        Provider[] all = Security.getProviders();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getName().toLowerCase().startsWith("conscrypt")) {
                removed.add(all[i]);
                positions.add(i + 1);
            }
        }
        for (Provider p : removed) Security.removeProvider(p.getName());
        try {
            KeyStore ks;
            try {
                ks = KeyStore.getInstance("PKCS12", "SUN");
            } catch (Exception e) {
                ks = KeyStore.getInstance("PKCS12");
            }
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, password.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine().setUseClientMode(false);
            return ctx;
        } finally {
            for (int i = 0; i < removed.size(); i++) Security.insertProviderAt(removed.get(i), positions.get(i));
        }
    }

    // ---------------------------------------------------------------- API

    private static void api(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestURI().getPath().substring(API.length());
            // Which of the app's hosts was asked last (tests read it to tell demo mode apart).
            System.setProperty("standin.lastHost", String.valueOf(ex.getRequestHeaders().getFirst("Host")));
            // A test may hold the answers, as a slow server would, with a CountDownLatch in standin.hold.
            Object hold = System.getProperties().get("standin.hold");
            if (hold instanceof CountDownLatch) try {
                ((CountDownLatch) hold).await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject out = "POST".equalsIgnoreCase(ex.getRequestMethod())
                    ? call(method, text)
                    : answer(new JSONObject(), 96, "Use POST.", 0);
            if (!Boolean.getBoolean("standin.quiet"))
                System.out.println("[stand-in] " + method + " -> " + out.optInt("StatusID"));
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    /** Runs one method and wraps its answer with the status fields. */
    static JSONObject call(String method, String text) {
        Ctx c = new Ctx();
        try {
            c.body = text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            return answer(new JSONObject(), 98, "The request could not be read.", 0);
        }
        Object rq = c.body.opt("request");
        if (rq instanceof JSONArray && ((JSONArray) rq).length() > 0) rq = ((JSONArray) rq).opt(((JSONArray) rq).length() - 1);
        if (rq instanceof JSONObject) c.authKey = Ctx.str((JSONObject) rq, "AuthKey");
        Ctx.Method f = METHODS.get(method);
        if (f == null) return answer(new JSONObject(), 99, "Unknown method: " + method, 0);
        synchronized (LOCK) {
            c.st = state;
            try {
                if (!LOGGED_OUT.contains(method)) {
                    Integer id = c.st.authKeys.get(c.authKey);
                    State.Account a = id == null ? null : c.st.accounts.get(id);
                    if (a != null && !a.closed) c.acct = a;
                    else if (!(AUTH_OPTIONAL.contains(method) && c.authKey.isEmpty())) throw new Fail(2, Ctx.EXPIRED);
                }
                JSONObject out = f.call(c);
                return answer(out == null ? new JSONObject() : out, 0, c.statusText, c.recordId);
            } catch (Fail e) {
                return answer(new JSONObject(), e.id, e.getMessage(), 0);
            } catch (Exception e) {
                e.printStackTrace();
                return answer(new JSONObject(), 97, "The server could not process the request (" + e + ").", 0);
            }
        }
    }

    private static JSONObject answer(JSONObject out, int id, String text, int record) {
        try {
            out.put("Status", new JSONObject().put("StatusID", id).put("StatusText", text).put("RecordID", record));
            return out.put("StatusID", id).put("StatusText", text).put("RecordID", record);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- images

    /** A solid square: blue for student photos (type 1), orange for store items (type 3). */
    private static void image(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq).toLowerCase(),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String t = q.getOrDefault("type", "");
            int type = t.matches("\\d+") ? Integer.parseInt(t) : 0;
            String id = q.getOrDefault("id", "");
            boolean known;
            synchronized (LOCK) {
                known = type == 1 ? id.matches("\\d+") && state.students.containsKey(Integer.parseInt(id))
                        : type == 3 && state.items.containsKey(id);
            }
            if (!known || !"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] png = png(type);
            // Not image/png: on the JDK URL.getContent() would then give an image producer, not a stream.
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
        } finally {
            ex.close();
        }
    }

    private static synchronized byte[] png(int type) throws IOException {
        byte[] cached = PNGS.get(type);
        if (cached != null) return cached;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = type == 1 ? 0x3F7FBF : 0xF08C28;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        PNGS.put(type, out.toByteArray());
        return out.toByteArray();
    }
}
