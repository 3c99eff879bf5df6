// Stand-in for the vendor's backend: the pay server (pay.vendor.example), the ID servers (id.login-portal.example,
// id.vendor.example) and the ads server (ads.vendor.example). Started in-process by the tests and the example:
// HTTPS on 127.0.0.1:443, HTTP on 127.0.0.1:80. Game config, ads and ID accounts come from the data files in
// -Dstandin.data (re-read per request); accounts, tokens, orders and ad tokens live in memory.
package com.dalrolia.sdk.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInBackend {
    private static boolean started;

    private static final Map<String, List<Map<String, String>>> REQUESTS = new ConcurrentHashMap<>();
    /** UserID -> profile answer (UserID, UserName, SmsStatus). */
    private static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();
    /** "fb:<id>", "gg:<email>", "id:<user name>" -> UserID. */
    private static final Map<String, String> LOGINS = new ConcurrentHashMap<>();
    /** access token -> UserID. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** "<client id>/<order id>" -> the IAPinit data. */
    private static final Map<String, Map<String, String>> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> AD_TOKENS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(100001);

    private StandInBackend() {
    }

    /** Starts both servers once per JVM. */
    public static synchronized void start() {
        if (started)
            return;
        try {
            char[] pass = System.getProperty("standin.password").toCharArray();
            // Pinned to the JDK providers so the server side does not depend on Robolectric's Conscrypt.
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);

            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            });
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            https.createContext("/", StandInBackend::handle);
            https.setExecutor(pool);
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            http.createContext("/", StandInBackend::handle);
            http.setExecutor(pool);
            // Started from a daemon thread, so the dispatcher threads are daemons too.
            pool.submit(() -> {
                https.start();
                http.start();
            }).get();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend did not start", e);
        }
    }

    /** The parameters of every request received on this path (case-insensitive, no query), oldest first. */
    public static List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = REQUESTS.get(path.toLowerCase());
        if (list == null)
            return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase();
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = in.readAllBytes();
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (body.startsWith("Data=")) {
                JSONObject data = new JSONObject(new String(Base64.getMimeDecoder().decode(body.substring(5)),
                        StandardCharsets.UTF_8));
                for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                    String key = it.next();
                    p.put(key, data.optString(key));
                }
            } else {
                parseForm(body, p);
            }
            REQUESTS.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(p);

            if (path.startsWith("/download/")) {
                Path file = dataDir().resolve(path.substring("/download/".length()));
                if (!Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
                }
                return;
            }
            if (path.equals("/api/mobilesdk/interstitial")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !AD_TOKENS.containsKey(auth.substring(7))) {
                    send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            String answer = answer(path, p);
            send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/config": {
                JSONObject game = config().optJSONObject(p.getOrDefault("client_id", ""));
                if (game == null)
                    return result(-1, "Client ID " + p.get("client_id") + " not found").toString();
                return result(1, "Success").put("AndroidVersion", game).toString();
            }
            case "/account/registerformobile": {
                JSONObject game = config().optJSONObject(p.getOrDefault("client_id", ""));
                if (game != null && !game.optBoolean("guest_play", true))
                    return "-7"; // the game takes no new guests
                String id = String.valueOf(NEXT_ID.getAndIncrement());
                return token(newAccount(id, "guest" + id));
            }
            case "/account/checkloginfacebook": {
                String decoded = URLDecoder.decode(new String(Base64.getMimeDecoder().decode(
                        p.getOrDefault("profile", "")), StandardCharsets.UTF_8), "UTF-8");
                String fbId = decoded.isEmpty() ? "" : new JSONObject(decoded).optString("id");
                if (fbId.isEmpty())
                    return "-1";
                return token(account("fb:" + fbId, "fb_" + fbId));
            }
            case "/account/checklogingoogle": {
                String email = p.getOrDefault("email", "");
                if (email.isEmpty())
                    return result(-1, "Missing e-mail").toString();
                JSONObject data = new JSONObject(token(account("gg:" + email.toLowerCase(), email)));
                return result(1, "Success").put("data", data).toString();
            }
            case "/auth/login": {
                JSONArray list = new JSONArray(read("id-accounts.json"));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject a = list.getJSONObject(i);
                    String name = a.getString("username");
                    if (name.equalsIgnoreCase(p.getOrDefault("username", ""))
                            && a.getString("password").equals(p.get("password"))) {
                        String id = account("id:" + name.toLowerCase(), name);
                        ACCOUNTS.get(id).put("SmsStatus", a.optInt("SmsStatus"));
                        return token(id);
                    }
                }
                return new JSONObject().put("error", "invalid_grant")
                        .put("error_description", "Wrong user name or password.").toString();
            }
            case "/auth/freshtoken": {
                String id = TOKENS.remove(p.getOrDefault("access_token", ""));
                return id == null ? invalidToken() : token(id);
            }
            case "/auth/profile2": {
                String id = TOKENS.get(p.getOrDefault("access_token", ""));
                return id == null ? invalidToken() : ACCOUNTS.get(id).toString();
            }
            case "/account/logoff":
                TOKENS.remove(p.getOrDefault("access_token", ""));
                return result(1, "Logged out").toString();
            case "/api/iapinit": {
                JSONObject game = config().optJSONObject(p.getOrDefault("ClientID", ""));
                if (game == null)
                    return result(-1, "Client ID not found").toString();
                String sign = md5(p.get("ClientID") + p.get("ServiceID") + p.get("OrderID") + p.get("Amount")
                        + "android" + game.getString("service_key"));
                if (!game.getString("service_id").equals(p.get("ServiceID")) || !sign.equals(p.get("Signature")))
                    return result(-2, "Invalid signature").toString();
                ORDERS.put(p.get("ClientID") + "/" + p.get("OrderID"), p);
                return result(1, "Order initialised").toString();
            }
            case "/api/verifygappv3": {
                JSONObject game = config().optJSONObject(p.getOrDefault("ClientID", ""));
                if (game == null)
                    return result(-1, "Client ID not found").toString();
                String sign = md5(p.get("ClientID") + p.get("ServiceID") + p.get("OrderID")
                        + game.getString("service_key") + game.getString("ggservice_email") + p.get("TransactionID"));
                if (!game.getString("service_id").equals(p.get("ServiceID")) || !sign.equals(p.get("Signature")))
                    return result(-2, "Invalid signature").toString();
                if (!ORDERS.containsKey(p.get("ClientID") + "/" + p.get("OrderID")))
                    return result(-3, "Order not found").toString();
                return result(1, "Verified").toString();
            }
            case "/api/tracking":
                return result(1, "Tracked").toString();
            case "/api/mobilesdk/init": {
                JSONObject config = config();
                for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                    JSONObject game = config.getJSONObject(it.next());
                    if (game.optString("gosuads_appkey").equals(p.get("app_key"))
                            && game.optString("gosuads_appsignature").equals(p.get("app_signature"))) {
                        String adToken = UUID.randomUUID().toString();
                        AD_TOKENS.put(adToken, true);
                        return new JSONObject().put("success", true)
                                .put("data", new JSONObject().put("token", adToken)).toString();
                    }
                }
                return new JSONObject().put("success", false).put("message", "Invalid app key or signature").toString();
            }
            case "/api/mobilesdk/interstitial": {
                JSONArray ads = new JSONArray(read("ads.json"));
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject ad = ads.getJSONObject(i);
                    if (ad.optString("type").equals(p.get("type")) && ad.optString("screen").equals(p.get("screen")))
                        return new JSONObject().put("success", true).put("data", ad).toString();
                }
                return new JSONObject().put("success", false).put("message", "No ad for this screen").toString();
            }
            default:
                return result(-404, "Unknown path " + path).toString();
        }
    }

    /** The account logged in with this key, made on first use. */
    private static String account(String key, String userName) throws JSONException {
        String id = LOGINS.computeIfAbsent(key, k -> String.valueOf(NEXT_ID.getAndIncrement()));
        if (!ACCOUNTS.containsKey(id))
            newAccount(id, userName);
        return id;
    }

    /** A new account, with no phone securing it (SmsStatus 0). */
    private static String newAccount(String id, String userName) throws JSONException {
        ACCOUNTS.put(id, new JSONObject().put("UserID", id).put("UserName", userName).put("SmsStatus", 0));
        return id;
    }

    /** A new access token for the account, as {"access_token": ..}. */
    private static String token(String userId) throws JSONException {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, userId);
        return new JSONObject().put("access_token", token).toString();
    }

    private static String invalidToken() throws JSONException {
        return new JSONObject().put("error", "invalid_token").toString();
    }

    private static JSONObject result(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static JSONObject config() throws Exception {
        return new JSONObject(read("config.json"));
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir().resolve(name)), StandardCharsets.UTF_8);
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("standin.data"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
