/*
 * Stand-in for the platform's own server (accounts, orders, notices, share list, user centre), which
 * cannot be had here. A small in-memory HTTPS server on 127.0.0.1 that answers the paths the SDK's
 * request classes call (com.lorvonor.network.*), in the shapes they parse. Its settings, notices and
 * pages come from platform-data.json beside it; everything else follows from what was sent before.
 */
package stubserver;

import app.security.AesUtil;
import app.security.Md5Util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
    /** Status of an order once paid; the SDK reads status >= 100 as paid. */
    public static final int PAID = 100;

    private static PlatformServer instance;

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();

    private JSONObject data;
    private Map<String, JSONObject> accounts;     // user_id -> account
    private Map<String, String> tokens;           // login token -> user_id
    private Map<String, Object[]> ucenterTokens;  // ucenter token -> {user_id, expiry (ms)}
    private Map<String, String> codes;            // scene + ":" + email -> code
    private Map<String, String> lastCodes;        // email -> last code
    private Map<String, JSONObject> orders;       // sevenga_order_id -> order
    private List<JSONObject> shareEvents;
    private Set<String> seenNotices;              // event_id + ":" + udid
    private Set<String> servedNotices;            // event_id + ":" + udid
    private List<JSONObject> statistics;          // parameters of each report that is not a shown notice's
    private int nextUserId;
    private int nextOrder;
    private String lastOrderId;

    /** Starts the server once (later calls return the running one). Listens at the data file's port. */
    public static synchronized PlatformServer start() {
        if (instance != null) {
            return instance;
        }
        // A server started by another class loader of this JVM (another Robolectric sandbox) holds the port.
        Object other = System.getProperties().get("stubserver.running");
        if (other != null) {
            try {
                other.getClass().getMethod("stop").invoke(other);
            } catch (Exception e) {
                log("cannot stop the earlier server: " + e);
            }
        }
        try {
            instance = new PlatformServer();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server cannot start", e);
        }
        System.getProperties().put("stubserver.running", instance);
        return instance;
    }

    private PlatformServer() throws Exception {
        reset();
        String keystore = System.getProperty("stub.keystore", "target/stub-server.p12");
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", data.getInt("port")), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        log("listening on https://127.0.0.1:" + data.getInt("port"));
    }

    public synchronized void stop() {
        server.stop(0);
        if (instance == this) {
            instance = null;
            System.getProperties().remove("stubserver.running");
        }
    }

    // ---- test hooks ----

    /** Forgets accounts, tokens, codes, orders and events, and reads the data file again. */
    public synchronized void reset() {
        try {
            data = new JSONObject(readData());
        } catch (JSONException e) {
            throw new IllegalStateException("stand-in server data file is not JSON", e);
        }
        accounts = new LinkedHashMap<>();
        tokens = new HashMap<>();
        ucenterTokens = new HashMap<>();
        codes = new HashMap<>();
        lastCodes = new HashMap<>();
        orders = new LinkedHashMap<>();
        shareEvents = new ArrayList<>();
        seenNotices = new HashSet<>();
        servedNotices = new HashSet<>();
        statistics = new ArrayList<>();
        nextUserId = 100001;
        nextOrder = 1;
        lastOrderId = null;
    }

    /** Sets (or with null removes) a value of the data, by a dotted path such as "check.privacy_url". */
    public synchronized void set(String path, Object value) {
        String[] keys = path.split("\\.");
        JSONObject node = data;
        try {
            for (int i = 0; i < keys.length - 1; i++) {
                node = node.getJSONObject(keys[i]);
            }
            if (value == null) {
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    /** The last email code issued for the address, or null. */
    public synchronized String lastEmailCode(String email) {
        return lastCodes.get(email.trim().toLowerCase());
    }

    /** The order's status (0 created, 100 paid), or -1 for an unknown order. */
    public synchronized int orderStatus(String orderId) {
        JSONObject order = orders.get(orderId);
        return order == null ? -1 : order.optInt("status");
    }

    /** The statistics reported so far (event_id, event_category, event_name and their parameters), oldest first. */
    public synchronized List<JSONObject> statistics() {
        return new ArrayList<>(statistics);
    }

    public synchronized String lastOrderId() {
        return lastOrderId;
    }

    /** For tests: pays an order, as the platform's payment would; false for an unknown order. */
    public synchronized boolean payOrder(String orderId) {
        JSONObject order = orders.get(orderId);
        if (order == null) {
            return false;
        }
        try {
            markPaid(order);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** For tests: buys a product of the web pay page for the user, as the platform's payment would; returns the paid order's id. */
    public synchronized String webPay(String userId, String productId) {
        try {
            JSONObject product = product(productId);
            if (product == null || !accounts.containsKey(userId)) {
                return null;
            }
            JSONObject order = newOrder(userId, product, "web", new JSONObject());
            markPaid(order);
            return order.getString("sevenga_order_id");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- transport ----

    private static final class Reply {
        final String type;
        final String body;
        final int code;

        Reply(String type, String body, int code) {
            this.type = type;
            this.body = body;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            Map<String, String> form = readForm(ex);
            String base = "https://" + ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                reply = route(path, form, base, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) {
            log(path + " failed: " + e);
            reply = new Reply("application/json; charset=utf-8", "{\"code\":-10,\"msg\":\"Server error\"}", -10);
        }
        try {
            byte[] bytes = reply == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            log(ex.getRequestMethod() + " " + path + " -> " + (reply == null ? "404" : reply.type.startsWith("text/html") ? "page" : "" + reply.code));
            if (reply != null) {
                ex.getResponseHeaders().set("Content-Type", reply.type);
            }
            ex.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            log(path + " reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws Exception {
        Map<String, String> form = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), form);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        parseForm(body.toString("UTF-8"), form);
        return form;
    }

    private static void parseForm(String text, Map<String, String> form) throws Exception {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /**
     * The envelope of NetworkUtil.encodeRequest: Base64 of AES of {"sign","data"}, data the URL-encoded
     * JSON of the parameters, sign the MD5 of data plus the app's key. Null if it does not decode or sign.
     */
    private JSONObject decode(String a) {
        if (a == null) {
            return null;
        }
        try {
            JSONObject envelope = new JSONObject(AesUtil.decryptAes(a.replaceAll("\\s", "")));
            String encoded = envelope.getString("data");
            JSONObject params = new JSONObject(URLDecoder.decode(encoded, "UTF-8"));
            JSONObject app = data.getJSONObject("apps").optJSONObject(str(params, "app_id"));
            if (app == null || !Md5Util.md5(encoded + app.getString("app_key")).equals(envelope.optString("sign"))) {
                return null;
            }
            return params;
        } catch (Exception e) {
            log("undecodable request: " + e);
            return null;
        }
    }

    private Reply route(String path, Map<String, String> form, String base, String authorization) throws Exception {
        // Paths ending in "/" are followed by six hex characters of the package's MD5.
        String route = path.matches(".*/[0-9a-f]{6}") ? path.substring(0, path.lastIndexOf('/') + 1) : path;
        switch (route) {
            case "/message/api/get-event":
                return getEvent(new JSONObject(form), base);
            case "/message/api/report-event/":
                return reportEvent(new JSONObject(form));
            case "/h5/ucenter":
                return html(ucenterPage(authorization));
            case "/privacy/gave_help":
                return html(helpPage(decode(form.get("a"))));
        }
        if (!form.containsKey("a")) {
            JSONObject page = data.getJSONObject("pages").optJSONObject(path);
            return page == null ? null : html(page(page.getString("title"), "<p>" + esc(page.getString("body")) + "</p>"));
        }
        JSONObject p = decode(form.get("a"));
        if (p == null) {
            return json(fail(-5, "Bad request or sign"));
        }
        switch (route) {
            case "/overseauser/server/":
                return json(check(p, base));
            case "/api/usercenter/v1/login":
                return json(v1Login(p));
            case "/overseauser/glogin/":
                return json(tpLogin(p.optString("tp_name"), p));
            case "/overseauser/login2/":
                return json(tokenLogin(p));
            case "/overseauser/register3/":
                return json(register(p));
            case "/api/usercenter/v1/get_email_code":
                return json(emailCode(p));
            case "/api/usercenter/v1/pwd_modify":
                return json(resetPassword(p));
            case "/overseauser/bind2/":
                return json(bindEmail(p));
            case "/overseauser/bdfb/":
                return json(bindFacebook(p));
            case "/overseauser/logout/":
                return json(logout(p));
            case "/h5api/ucenter/v1/auth/exchange":
                return json(exchange(p, base));
            case "/overseaport/createg/":
                return json(createOrder(p));
            case "/overseaport/check/":
                return json(checkOrder(p));
            case "/overseaport/updateg/":
                return json(updateOrder(p));
            case "/overseaport/select":
                return selectPage(p);
            case "/api/fbshare/get_share_list":
                return shareListPage(p);
            case "/api/fbshare/upload_event":
                return json(uploadEvent(p));
        }
        // The web pay page sits at the path the game names (TivicloudPlatform.openWebViewWithUrl).
        if ("requestProducts".equals(str(p, "action"))) {
            return webPayPage(p);
        }
        return null;
    }

    // ---- server check ----

    private JSONObject check(JSONObject p, String base) throws JSONException {
        JSONObject check = data.getJSONObject("check");
        if (!check.optString("maintenance").isEmpty()) {
            return fail(-10, check.getString("maintenance"));
        }
        JSONObject answer = resolve(new JSONObject(check.toString()), base);
        answer.remove("maintenance");
        answer.remove("register_switches");
        JSONObject switches = check.optJSONObject("register_switches");
        answer.put(str(p, "package_name") + "_" + str(p, "version_code"), switches == null ? "{}" : switches.toString());
        return ok(answer);
    }

    /** Makes the values of keys ending in "url" that start with "/" absolute on the requested host. */
    private static JSONObject resolve(JSONObject object, String base) throws JSONException {
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                resolve((JSONObject) value, base);
            } else if (key.endsWith("url") && value instanceof String && ((String) value).startsWith("/")) {
                object.put(key, base + value);
            }
        }
        return object;
    }

    // ---- notices (message host, clear parameters, answered inside "data" as text) ----

    private Reply getEvent(JSONObject p, String base) throws JSONException {
        JSONObject inner;
        if (!data.getJSONObject("apps").has(str(p, "app_id"))) {
            inner = fail(-6, "Unknown app");
        } else if (!str(p, "user_id").isEmpty() && !validToken(p, "token")) {
            inner = fail(-16, "Token invalid");
        } else {
            JSONArray list = new JSONArray();
            JSONArray notices = data.getJSONArray("notices");
            for (int i = 0; i < notices.length(); i++) {
                JSONObject notice = new JSONObject(notices.getJSONObject(i).toString());
                boolean seen = notice.getBoolean("report") && seenNotices.contains(notice.getInt("id") + ":" + str(p, "udid"));
                if (str(p, "type").equals("" + notice.remove("type")) && !seen) {
                    servedNotices.add(notice.getInt("id") + ":" + str(p, "udid"));
                    list.put(resolve(notice, base));
                }
            }
            inner = ok(null).put("data", list);
        }
        return json(new JSONObject().put("data", inner.toString()));
    }

    private Reply reportEvent(JSONObject p) throws JSONException {
        JSONObject inner;
        if (!data.getJSONObject("apps").has(str(p, "app_id"))) {
            inner = fail(-6, "Unknown app");
        } else if (servedNotices.contains(str(p, "event_id") + ":" + str(p, "udid"))) {
            seenNotices.add(str(p, "event_id") + ":" + str(p, "udid"));
            inner = ok(new JSONObject());
        } else {
            // Any other report is a statistic (StatisticManager): a numbered event, or event 0 with a name.
            statistics.add(p);
            inner = ok(new JSONObject());
        }
        return json(new JSONObject().put("data", inner.toString()));
    }

    // ---- accounts ----

    private JSONObject v1Login(JSONObject p) throws JSONException {
        String type = str(p, "login_type");
        String email = str(p, "email").trim().toLowerCase();
        JSONObject account;
        switch (type) {
            case "2":
                if (str(p, "udid").isEmpty()) {
                    return fail(-5, "udid required");
                }
                account = find("udid", str(p, "udid"));
                if (account == null) {
                    account = newAccount(p);
                    account.put("udid", str(p, "udid")).put("display_name", "Guest" + account.getString("user_id"));
                    return loginAnswer(account, true, null, null);
                }
                return loginAnswer(account, false, null, null);
            case "4":
                account = find("email", email);
                if (account == null) {
                    return fail(-118, "Email not registered");
                }
                if (!account.optString("password").equals(str(p, "password"))) {
                    return fail(-104, "Wrong email or password");
                }
                return loginAnswer(account, false, null, null);
            case "1":
                if (!useCode("1", email, str(p, "verify_code"))) {
                    return fail(-122, "Wrong verify code");
                }
                account = find("email", email);
                if (account == null) {
                    account = newAccount(p).put("email", email);
                    account.put("display_name", email);
                    return loginAnswer(account, true, null, null);
                }
                return loginAnswer(account, false, null, null);
            case "3":
                return tpLogin("facebook", p);
        }
        return fail(-5, "Unknown login_type");
    }

    /** Facebook or Google: the account of the platform's user id (tp_uid of extra_data). */
    private JSONObject tpLogin(String tpName, JSONObject p) throws JSONException {
        String uid = tpUid(p);
        if (tpName.isEmpty() || uid.isEmpty() || str(p, "access_token").isEmpty()) {
            return fail(-5, "access_token and tp_uid required");
        }
        JSONObject account = find(tpName, uid);
        boolean isNew = account == null;
        if (isNew) {
            account = newAccount(p).put(tpName, uid);
            account.put("display_name", tpName + "_" + uid);
        }
        return loginAnswer(account, isNew, tpName, null);
    }

    private JSONObject tokenLogin(JSONObject p) throws JSONException {
        JSONObject account = user(p);
        if (account == null) {
            return fail(-16, "Token invalid");
        }
        return loginAnswer(account, false, null, str(p, "login_token"));
    }

    private JSONObject loginAnswer(JSONObject account, boolean isNew, String tpName, String token) throws JSONException {
        if (token == null) {
            token = newToken();
            tokens.put(token, account.getString("user_id"));
        }
        account.put("last_login_at", account.optString("login_at", account.getString("create_at")));
        account.put("login_at", now());
        JSONObject answer = new JSONObject()
                .put("user_id", account.getString("user_id"))
                .put("display_name", account.getString("display_name"))
                .put("login_token", token)
                .put("is_new_user", isNew ? 2 : 1)
                .put("create_at", account.getString("create_at"))
                .put("last_login_at", account.getString("last_login_at"))
                .put("login_at", account.getString("login_at"))
                .put("device_id", account.getString("device_id"));
        if (tpName != null) {
            answer.put("extra_data", new JSONObject().put("tp_name", tpName).put("tp_uid", account.getString(tpName)));
        }
        return ok(answer);
    }

    private JSONObject register(JSONObject p) throws JSONException {
        String email = str(p, "email").trim().toLowerCase();
        if (!isEmail(email)) {
            return fail(-116, "Email format incorrect");
        }
        if (str(p, "password").isEmpty()) {
            return fail(-101, "Password required");
        }
        if (find("email", email) != null) {
            return fail(-107, "Email already registered");
        }
        JSONObject account = newAccount(p).put("email", email).put("password", Md5Util.md5(str(p, "password")));
        account.put("display_name", email);
        return ok(new JSONObject().put("user_id", account.getString("user_id")));
    }

    /** Scene 1: code to log in by email; scene 3: code for an account's email (verify, reset password). */
    private JSONObject emailCode(JSONObject p) throws JSONException {
        String email = str(p, "email").trim().toLowerCase();
        String scene = str(p, "scene");
        if (!isEmail(email)) {
            return fail(-116, "Email format incorrect");
        }
        if (!scene.equals("1") && !scene.equals("3")) {
            return fail(-5, "Unknown scene");
        }
        if (scene.equals("3") && find("email", email) == null) {
            return fail(-118, "Email not registered");
        }
        // The code only goes to this server's log, where lastEmailCode also finds it; the
        // platform's server mails it to the address instead.
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(scene + ":" + email, code);
        lastCodes.put(email, code);
        log("email to " + email + ": your verify code is " + code + " (scene " + scene + ")");
        return ok(new JSONObject());
    }

    private boolean useCode(String scene, String email, String code) {
        return !code.isEmpty() && code.equals(codes.remove(scene + ":" + email));
    }

    private JSONObject resetPassword(JSONObject p) throws JSONException {
        String email = str(p, "email").trim().toLowerCase();
        JSONObject account = find("email", email);
        if (account == null) {
            return fail(-118, "Email not registered");
        }
        if (str(p, "new_password").isEmpty()) {
            return fail(-101, "Password required");
        }
        if (!useCode("3", email, str(p, "verify_code"))) {
            return fail(-122, "Wrong verify code");
        }
        account.put("password", Md5Util.md5(str(p, "new_password")));
        return ok(new JSONObject());
    }

    private JSONObject bindEmail(JSONObject p) throws JSONException {
        JSONObject account = user(p);
        String email = str(p, "email").trim().toLowerCase();
        if (account == null) {
            return fail(-16, "Token invalid");
        }
        if (!isEmail(email)) {
            return fail(-116, "Email format incorrect");
        }
        if (str(p, "password").isEmpty()) {
            return fail(-101, "Password required");
        }
        if (account.has("email")) {
            return fail(-210, "This account already has an email");
        }
        if (find("email", email) != null) {
            return fail(-117, "Email already bound to another account");
        }
        account.put("email", email).put("password", Md5Util.md5(str(p, "password")));
        return ok(new JSONObject());
    }

    private JSONObject bindFacebook(JSONObject p) throws JSONException {
        JSONObject account = accounts.get(str(p, "user_id"));
        String uid = tpUid(p);
        if (account == null) {
            return fail(-103, "Account does not exist");
        }
        if (uid.isEmpty() || str(p, "access_token").isEmpty()) {
            return fail(-5, "access_token and tp_uid required");
        }
        if (account.has("facebook") || find("facebook", uid) != null) {
            return fail(-210, "Facebook account already bound");
        }
        account.put("facebook", uid);
        return ok(new JSONObject());
    }

    private JSONObject logout(JSONObject p) throws JSONException {
        if (user(p) == null) {
            return fail(-16, "Token invalid");
        }
        tokens.remove(str(p, "login_token"));
        return ok(new JSONObject());
    }

    private JSONObject exchange(JSONObject p, String base) throws JSONException {
        JSONObject account = user(p);
        if (account == null) {
            return fail(-16, "Token invalid");
        }
        String token = newToken();
        ucenterTokens.put(token, new Object[]{account.getString("user_id"), System.currentTimeMillis() + 7200 * 1000L});
        return ok(new JSONObject().put("ucenter_token", token).put("expires_in", 7200).put("ucenter_url", base + "/h5/ucenter"));
    }

    private JSONObject newAccount(JSONObject p) throws JSONException {
        String id = "" + nextUserId++;
        JSONObject account = new JSONObject().put("user_id", id).put("create_at", now()).put("device_id", str(p, "udid"));
        accounts.put(id, account);
        return account;
    }

    private JSONObject find(String key, String value) throws JSONException {
        for (JSONObject account : accounts.values()) {
            if (!value.isEmpty() && value.equals(account.optString(key))) {
                return account;
            }
        }
        return null;
    }

    /** The account of user_id when the login token sent under tokenKey is its own, else null. */
    private JSONObject user(JSONObject p) throws JSONException {
        return validToken(p, "login_token") ? accounts.get(str(p, "user_id")) : null;
    }

    private boolean validToken(JSONObject p, String tokenKey) throws JSONException {
        return !str(p, "user_id").isEmpty() && str(p, "user_id").equals(tokens.get(str(p, tokenKey)));
    }

    private static String tpUid(JSONObject p) {
        try {
            return str(new JSONObject(str(p, "extra_data")), "tp_uid");
        } catch (JSONException e) {
            return "";
        }
    }

    // ---- orders ----

    private JSONObject createOrder(JSONObject p) throws JSONException {
        JSONObject account = user(p);
        if (account == null) {
            return fail(-16, "Token invalid");
        }
        if (str(p, "product_id").isEmpty() || !isAmount(str(p, "amount"))) {
            return fail(-5, "product_id and amount required");
        }
        JSONObject order = newOrder(account.getString("user_id"), p, str(p, "payment_type"), p);
        order.put("game_coin_amount", str(p, "game_coin_amount")).put("extra_data", str(p, "extra_data"));
        String payInfo = new JSONObject().put("gamePayInfo", data.getJSONObject("pay_info")).toString();
        JSONObject extra = new JSONObject()
                .put("ggtype", Base64.getEncoder().encodeToString(payInfo.getBytes(StandardCharsets.UTF_8)))
                .put("paysum", paidBefore(order))
                .put("create_at", order.getString("create_at"))
                .put("update_at", order.getString("update_at"));
        return ok(new JSONObject().put("sevenga_order_id", order.getString("sevenga_order_id")).put("extra_data", extra));
    }

    /** An unpaid order of the product for the user; game fields (server, game user) come from game. */
    private JSONObject newOrder(String userId, JSONObject product, String paymentType, JSONObject game) throws JSONException {
        String id = "SO" + System.currentTimeMillis() + String.format("%04d", nextOrder++);
        JSONObject order = new JSONObject()
                .put("sevenga_order_id", id)
                .put("user_id", userId)
                .put("product_id", str(product, "product_id"))
                .put("product_name", str(product, "product_name"))
                .put("product_description", str(product, "product_description"))
                .put("currency", str(product, "currency"))
                .put("amount", str(product, "amount"))
                .put("count", str(game, "count").isEmpty() ? "1" : str(game, "count"))
                .put("server_id", str(game, "server_id").isEmpty() ? str(game, "game_server_id") : str(game, "server_id"))
                .put("game_user_id", str(game, "game_user_id"))
                .put("game_user_name", str(game, "game_user_name"))
                .put("game_extra", str(game, "game_extra"))
                .put("payment_type", paymentType)
                .put("status", 0)
                .put("create_at", now())
                .put("update_at", now());
        orders.put(id, order);
        lastOrderId = id;
        return order;
    }

    /** What the user had paid before this order (the sum of the user's earlier paid orders): 0 makes it a first purchase. */
    private double paidBefore(JSONObject order) throws JSONException {
        double sum = 0;
        for (JSONObject earlier : orders.values()) {
            if (earlier == order) {
                break;
            }
            if (earlier.getString("user_id").equals(order.getString("user_id")) && earlier.getInt("status") >= PAID) {
                sum += Double.parseDouble(earlier.getString("amount"));
            }
        }
        return sum;
    }

    private void markPaid(JSONObject order) throws JSONException {
        order.put("status", PAID).put("update_at", now());
        log("order " + order.getString("sevenga_order_id") + " paid");
    }

    private JSONObject checkOrder(JSONObject p) throws JSONException {
        JSONObject account = user(p);
        JSONObject order = orders.get(str(p, "order_id"));
        if (account == null) {
            return fail(-16, "Token invalid");
        }
        if (order == null || !order.getString("user_id").equals(account.getString("user_id"))) {
            return fail(-19032, "Order does not exist");
        }
        return ok(new JSONObject()
                .put("order_id", order.getString("sevenga_order_id"))
                .put("payment_type", order.getString("payment_type"))
                .put("pay_sum", paidBefore(order))
                .put("create_at", order.getString("create_at"))
                .put("update_at", order.getString("update_at"))
                .put("count", order.getString("count"))
                .put("amount", order.getString("amount"))
                .put("product_id", order.getString("product_id"))
                .put("product_name", order.getString("product_name"))
                .put("product_description", order.getString("product_description"))
                .put("currency", order.getString("currency"))
                .put("status", "" + order.getInt("status")));
    }

    /** Google purchase report: the receipt must be for the order's product and carry the token sent. */
    private JSONObject updateOrder(JSONObject p) throws JSONException {
        JSONObject order = orders.get(str(p, "sevenga_order_id"));
        if (order == null) {
            return fail(-19032, "Order does not exist");
        }
        JSONObject receipt;
        try {
            receipt = new JSONObject(str(p, "platform_reciept"));
        } catch (JSONException e) {
            return fail(-19032, "Receipt cannot be read");
        }
        JSONArray productIds = receipt.optJSONArray("productIds");
        String productId = receipt.has("productId") ? receipt.optString("productId") : productIds == null ? "" : productIds.optString(0);
        if (!productId.equals(order.getString("product_id"))
                || !receipt.optString("purchaseToken", str(p, "platform_purchasetoken")).equals(str(p, "platform_purchasetoken"))) {
            return fail(-19032, "Receipt does not match the order");
        }
        order.put("platform_orderid", str(p, "platform_orderid"));
        if (order.getInt("status") < PAID) {
            markPaid(order);
        }
        return ok(new JSONObject());
    }

    private JSONObject product(String productId) throws JSONException {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("product_id").equals(productId)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    // ---- share events ----

    private JSONObject uploadEvent(JSONObject p) throws JSONException {
        JSONObject account = user(p);
        if (account == null) {
            return fail(-16, "Token invalid");
        }
        JSONObject upload;
        try {
            upload = new JSONObject(str(p, "upload_data"));
        } catch (JSONException e) {
            return fail(-5, "upload_data is not JSON");
        }
        String type = str(p, "upload_type");
        if (!(type.equals("1") && !str(upload, "content_url").isEmpty()) && !(type.equals("2") && upload.optJSONArray("fb_to") != null)) {
            return fail(-5, "Unknown upload");
        }
        shareEvents.add(new JSONObject().put("user_id", account.getString("user_id")).put("game_user_id", str(p, "game_user_id"))
                .put("game_server_id", str(p, "game_server_id")).put("type", type).put("data", upload).put("at", now()));
        return ok(new JSONObject());
    }

    // ---- pages (HTML; the SDK reads a body that is not JSON as code 6) ----

    private Reply selectPage(JSONObject p) throws JSONException {
        JSONObject order = orders.get(str(p, "sevenga_order_id"));
        if (order == null || !order.getString("user_id").equals(str(p, "user_id"))) {
            return json(fail(-19032, "Order does not exist"));
        }
        boolean paid = order.getInt("status") >= PAID;
        String body = "<h3>" + esc(order.getString("product_name")) + "</h3>"
                + "<p>" + esc(order.getString("product_description")) + "</p>"
                + "<p>" + esc(order.getString("amount")) + " " + esc(order.getString("currency")) + " &times; " + esc(order.getString("count")) + "</p>"
                + "<p>Order " + esc(order.getString("sevenga_order_id")) + "</p>"
                + "<p id=\"state\">" + (paid ? "Paid" : "") + "</p>"
                + "<button onclick=\"js2java.closeDialog()\">Cancel</button>";
        return html(page("Pay", body));
    }

    private Reply webPayPage(JSONObject p) throws JSONException {
        if (user(p) == null) {
            return json(fail(-16, "Please log in first"));
        }
        StringBuilder body = new StringBuilder();
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            body.append("<p>").append(esc(product.getString("product_name"))).append(" &ndash; ").append(esc(product.getString("amount")))
                    .append(" ").append(esc(product.getString("currency"))).append("</p>");
        }
        body.append("<button onclick=\"js2java.closeDialog()\">Close</button>");
        return html(page("Shop", body.toString()));
    }

    private Reply shareListPage(JSONObject p) throws JSONException {
        JSONObject account = user(p);
        if (account == null) {
            return json(fail(-16, "Token invalid"));
        }
        int shares = 0;
        int invited = 0;
        for (JSONObject event : shareEvents) {
            if (event.getString("user_id").equals(account.getString("user_id")) && event.getString("game_user_id").equals(str(p, "game_user_id"))
                    && event.getString("game_server_id").equals(str(p, "game_server_id"))) {
                if (event.getString("type").equals("1")) {
                    shares++;
                } else {
                    invited += event.getJSONObject("data").getJSONArray("fb_to").length();
                }
            }
        }
        JSONObject share = data.getJSONObject("share");
        String link = "https://play.google.com/store/apps/details?id=" + str(p, "package_name");
        boolean invites = str(p, "tab").equals("1");
        String body = "<p><button onclick=\"tab('0')\">Share</button> <button onclick=\"tab('1')\">Invite</button></p>"
                + "<div id=\"t0\"" + (invites ? " style=\"display:none\"" : "") + "><p>Share the game on Facebook.</p>"
                + "<p>Shares so far: " + shares + "</p>"
                + "<button onclick=\"js2java.resultData(" + esc(JSONObject.quote(link)) + ")\">Share</button></div>"
                + "<div id=\"t1\"" + (invites ? "" : " style=\"display:none\"") + "><p>Invite your friends.</p>"
                + "<p>Friends invited so far: " + invited + "</p>"
                + "<button onclick=\"js2java.result(" + esc(JSONObject.quote(share.getString("invite_title"))) + ","
                + esc(JSONObject.quote(share.getString("invite_message"))) + ")\">Invite</button></div>"
                + "<script>function tab(t){document.getElementById('t0').style.display=t=='1'?'none':'block';"
                + "document.getElementById('t1').style.display=t=='1'?'block':'none';js2java.resultTab(t);}</script>";
        return html(page("Share", body));
    }

    /** The user centre, for the user of the ucenter token that the SDK sends as Bearer. */
    private String ucenterPage(String authorization) throws JSONException {
        Object[] session = authorization == null ? null : ucenterTokens.get(authorization.replaceFirst("^Bearer ", ""));
        JSONObject account = session == null || (Long) session[1] < System.currentTimeMillis() ? null : accounts.get((String) session[0]);
        String post = "<script>function post(m){var s=JSON.stringify(m);if(window.android){android.ucenter(s);}else{js2java.ucenter(s);}}</script>";
        if (account == null) {
            return page("User centre", "<p>Your session has ended. Please log in again.</p>" + post
                    + "<button onclick=\"post({action:'need_relogin',payload:{reason:'session_expired'}})\">Log in</button>");
        }
        JSONObject info = new JSONObject()
                .put("user_id", account.getString("user_id"))
                .put("username", account.getString("display_name"))
                .put("email", account.optString("email"))
                .put("create_at", account.getString("create_at"))
                .put("social_provider", account.has("facebook") ? "facebook" : account.has("google") ? "google" : "")
                .put("social_identifier", account.optString("facebook", account.optString("google")))
                .putOpt("device_id", account.opt("udid"));   // only the guest login's account is a device's guest
        String body = "<p>User id: " + esc(info.getString("user_id")) + "</p>"
                + "<p>Name: " + esc(info.getString("username")) + "</p>"
                + "<p>Email: " + esc(info.getString("email").isEmpty() ? "not bound" : info.getString("email")) + "</p>"
                + "<p id=\"fb\">Facebook: " + (account.has("facebook") ? "bound" : "not bound") + "</p>"
                + (account.has("facebook") ? "" : "<button onclick=\"post({action:'bind_facebook',request_id:'bind-' + Date.now()})\">Bind Facebook</button> ")
                + "<button onclick=\"post({action:'switch_account'})\">Switch account</button> "
                + "<button onclick=\"post({action:'close_page',payload:{reason:'user'}})\">Close</button>"
                + post
                + "<script>var info=" + info.toString().replace("</", "<\\/") + ";"
                + "window.ucenterInit=function(p){post({action:'user_info_updated',payload:info});};"
                + "window.ucenterBridgeMessage=function(m){if(m.action==='bind_facebook_result'&&m.payload.success===1){"
                + "document.getElementById('fb').textContent='Facebook: bound';}};</script>";
        return page("User centre", body);
    }

    private String helpPage(JSONObject p) throws JSONException {
        if (p == null) {
            return page("Help", "<p>This link is not valid.</p>");
        }
        return page("Help", "<p>" + esc(data.getJSONObject("check").optString("cs_info")) + "</p>"
                + "<p>Quote your device id: " + esc(str(p, "udid")) + "</p>");
    }

    // ---- helpers ----

    private static JSONObject ok(JSONObject data) throws JSONException {
        JSONObject answer = new JSONObject().put("code", 0).put("msg", "ok");
        return data == null ? answer : answer.put("data", data);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static Reply json(JSONObject answer) {
        return new Reply("application/json; charset=utf-8", answer.toString(), answer.optInt("code", 6));
    }

    private static Reply html(String page) {
        return new Reply("text/html; charset=utf-8", page, 6);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A parameter as text; absent or JSON null gives "". */
    private static String str(JSONObject p, String key) {
        return p.isNull(key) ? "" : p.optString(key);
    }

    private static boolean isEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isAmount(String amount) {
        return amount.matches("\\d+(\\.\\d+)?");
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String now() {
        return "" + System.currentTimeMillis() / 1000;
    }

    /** platform-data.json: system property stub.data, else beside this class on the class path, else in stubs/stubserver/. */
    private static String readData() {
        try {
            String file = System.getProperty("stub.data");
            InputStream in = file != null ? new FileInputStream(file) : PlatformServer.class.getResourceAsStream("platform-data.json");
            if (in == null) {
                in = new FileInputStream(new File("stubs/stubserver/platform-data.json"));
            }
            try (InputStream stream = in) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server data file cannot be read", e);
        }
    }

    private static void log(String line) {
        System.out.println("[stub-server] " + line);
    }
}
