/*
 * Stand-in for the cloud account and device server (not part of the app): a JDK HttpServer on
 * 127.0.0.1 that keeps everything in memory and answers every path of network/http/ApiConfig, the
 * terminal paths LoginActivity, ForgetPasswordByEmailActivity and WifiConfigResultActivity call, the
 * app update query of AboutActivity/MainActivity and the upgrade host query of DevicevEditActivity.
 * Replies are {"code", "data", "error"}: code "0" is success, code "1" carries the reason number in
 * data (the numbers the app's screens map to messages).
 *
 * It registers users (phone + SMS code, e-mail + mailed code), keeps the codes it "sends" in an
 * outbox (lastCode / lastMessage), logs in, issues tokens that expire after 1800 s and refreshes
 * them (refreshTokenPath), changes and resets passwords, binds, lists, edits and deletes devices per
 * account, shares devices (add, update, delete, list, shared-to-me, confirm, give back), keeps push
 * subscriptions, and answers the app update query from the versions it keeps (setAppVersion).
 * Device, share and password requests need a valid "token" header, else status 401. Unknown path: 404.
 *
 * Tests: start(port) once (TestSupport.startCloud()), clear() between tests, advanceClock(s) to let
 * tokens and codes age. The server object lives in the system properties, so a test class loaded by
 * another Robolectric class loader takes the port over with its own state.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class CloudServer implements HttpHandler {
    private static final String KEY = "standin.cloud.server";
    public static final long TOKEN_LIFETIME_S = 1800;
    public static final long REFRESH_LIMIT_S = 15 * 24 * 3600;
    public static final long CODE_LIFETIME_S = 600;
    public static final long RESEND_S = 60;
    public static final long RESET_MAIL_S = 30 * 60;
    public static final int SHARE_LIMIT = 10;

    static final class User {
        String account, password, userId;
    }

    static final class Code {
        String code;
        long sentAt;
    }

    static final class Token {
        String account;
        long issuedAt;
    }

    /** A device in one account's list: the owner's own, or a guest copy (attr3 "1", host the owner). */
    static final class Device {
        int id;
        String account, did, username, pwd, alias, sn, attr1, attr2, attr3, host, dtype = "0", createTime;
    }

    static final class Share {
        int id;
        String did, host, visitor, attr2 = "", createTime, updateTime;
        boolean confirmed;
    }

    private static CloudServer current;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Long> resetMails = new HashMap<>();
    private final Map<String, String> auths = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<Device> devices = new ArrayList<>();
    private final List<Share> shares = new ArrayList<>();
    private final Map<String, List<Integer>> subscriptions = new HashMap<>();
    private final Map<String, List<String>> outbox = new HashMap<>();
    private final Map<String, JSONObject> appVersions = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1001;
    private long clockOffsetMs;
    private int port;

    private CloudServer() {
    }

    /** Serves on 127.0.0.1:port; a second call from the same class loader does nothing. */
    public static synchronized void start(int port) throws IOException {
        if (current != null) {
            return;
        }
        current = new CloudServer();
        current.port = port;
        Object existing = System.getProperties().get(KEY);
        HttpServer server;
        if (existing instanceof HttpServer) {
            server = (HttpServer) existing;
            server.removeContext("/");
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cloud-standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            System.getProperties().put(KEY, server);
        }
        server.createContext("/", current);
    }

    /** Forgets users, codes, tokens, devices, shares, subscriptions, mail and kept versions. */
    public static synchronized void clear() {
        if (current != null) {
            int port = current.port;
            Object server = System.getProperties().get(KEY);
            CloudServer fresh = new CloudServer();
            fresh.port = port;
            ((HttpServer) server).removeContext("/");
            ((HttpServer) server).createContext("/", fresh);
            current = fresh;
        }
    }

    /** Creates an account directly, as if it had registered; returns its userId. */
    public static synchronized String addUser(String account, String password) {
        return current.createUser(account, password).userId;
    }

    public static synchronized String password(String account) {
        User u = current.users.get(account);
        return u == null ? null : u.password;
    }

    /** The last verification code sent to a phone number or e-mail address, or null. */
    public static synchronized String lastCode(String phoneOrEmail) {
        Code c = current.codes.get(phoneOrEmail);
        return c == null ? null : c.code;
    }

    /** The last message (SMS or mail text) sent to a phone number or e-mail address, or null. */
    public static synchronized String lastMessage(String phoneOrEmail) {
        List<String> l = current.outbox.get(phoneOrEmail);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Lets time pass on the server: tokens, codes and send limits age by this many seconds. */
    public static synchronized void advanceClock(long seconds) {
        current.clockOffsetMs += seconds * 1000L;
    }

    /** The newest app version for an ApkId, answered by getAPPUpdateInfo. */
    public static synchronized void setAppVersion(String apkId, int versionCode, String versionName, String... features) {
        JSONObject v = new JSONObject();
        try {
            v.put("code", versionCode);
            v.put("name", versionName);
            JSONArray arr = new JSONArray();
            for (String f : features) {
                arr.put(new JSONObject().put("feature", f));
            }
            v.put("features", arr);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        current.appVersions.put(apkId, v);
    }

    /** The dids in an account's device list, in order. */
    public static synchronized List<String> deviceDids(String account) {
        List<String> l = new ArrayList<>();
        for (Device d : current.devices) {
            if (d.account.equals(account)) {
                l.add(d.did);
            }
        }
        return l;
    }

    /** The device ids subscribed with a push token. */
    public static synchronized List<Integer> subscriptions(String deviceToken) {
        List<Integer> l = current.subscriptions.get(deviceToken);
        return l == null ? new ArrayList<Integer>() : new ArrayList<>(l);
    }

    /** Records a push subscription of a device id for a push token, as /api/push/subscribe does. */
    public static synchronized void subscribe(String deviceToken, int deviceId) {
        try {
            current.subscribe(new JSONObject().put("deviceToken", deviceToken).put("deviceId", deviceId), true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds a device to an account directly, as if the app had added it; returns its device id. */
    public static synchronized int bindDevice(String account, String did, String username, String pwd, String alias) {
        try {
            JSONObject p = new JSONObject().put("did", did).put("username", username).put("pwd", pwd).put("alias", alias);
            return Integer.parseInt(current.addDevice(p, account).optString("data"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds a device and marks it shareable, as DeviceAddActivity does (addDevice, then add-shared). */
    public static synchronized int bindSharedDevice(String account, String did, String username, String pwd, String alias) {
        int id = bindDevice(account, did, username, pwd, alias);
        try {
            current.addShared(new JSONObject().put("did", did), account);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /** Shares a host's device with a visitor, as MyDevShareAddActivity does; returns the reply code. */
    public static synchronized String shareDevice(String host, String did, String visitor) {
        try {
            return current.shareAdd(new JSONObject().put("did", did).put("visitor", visitor), host).optString("code");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visitor accepts a share, as ShareToMyDevFragment does; returns the reply code. */
    public static synchronized String confirmShare(String visitor, String did) {
        try {
            return current.shareConfirm(new JSONObject().put("did", did), visitor).optString("code");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject p = params(ex);
            String token = ex.getRequestHeaders().getFirst("token");
            Object reply;
            synchronized (CloudServer.class) {
                reply = route(path, p, token);
            }
            if (reply == null) {
                status = 404;
                body = "{\"code\":\"404\",\"data\":\"\",\"error\":\"not found\"}";
            } else if (reply instanceof Integer) {
                status = (Integer) reply;
                body = "{\"code\":\"" + status + "\",\"data\":\"\",\"error\":\"unauthorized\"}";
            } else {
                body = reply.toString();
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"code\":\"500\",\"data\":\"\",\"error\":\"" + e + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml;charset=utf-8" : "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Query string pairs, then the body as JSON (or form pairs). */
    private static JSONObject params(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = new JSONObject();
        addForm(p, ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        String text = buf.toString("UTF-8").trim();
        if (text.startsWith("{")) {
            JSONObject o = new JSONObject(text);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                p.put(k, o.get(k));
            }
        } else {
            addForm(p, text);
        }
        return p;
    }

    private static void addForm(JSONObject p, String query) throws IOException, JSONException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            p.put(k, v);
        }
    }

    private static boolean at(String path, String base) {
        return path.equals(base) || path.startsWith(base + "/");
    }

    /** The path segment after base, e.g. the id in /share/update/12. */
    private static String tail(String path, String base) {
        return path.length() > base.length() ? path.substring(base.length() + 1) : "";
    }

    private Object route(String path, JSONObject p, String token) throws JSONException {
        // account
        if (at(path, "/api/account/login")) return login(p);
        if (at(path, "/api/account/refresh-token")) return refresh(p);
        if (at(path, "/api/account/send-phone-code")) return sendPhoneCode(p);
        if (at(path, "/api/account/verify-phone-code")) return verifyPhoneCode(p);
        if (at(path, "/api/account/register-by-phone")) return registerByPhone(p);
        if (at(path, "/api/account/reset-password")) return resetPassword(p);
        if (at(path, "/api/account/send-email-code")) return sendEmailCode(p);
        if (at(path, "/api/account/register-by-email")) return registerByEmail(p);
        if (at(path, "/p6s/api/mgr/terminal/sendmsg")) return sendResetMail(p);
        if (at(path, "/p6s/api/mgr/terminal/register")) return terminalRegister(p);
        if (at(path, "/api/mgr/userDevice/getAPPUpdateInfo")) return appUpdateInfo(p);
        if (at(path, "/UtilERP/device/GetCloudUpgradeHost")) {
            return "<CloudUpgradeServerInfo><Host>127.0.0.1</Host><Port>" + port + "</Port></CloudUpgradeServerInfo>";
        }
        if (at(path, "/api/device/bind-query")) return bindQuery(p);
        // push subscriptions: the push token names the phone
        if (at(path, "/api/push/subscriptions")) return subscriptionList(p, accountOf(token));
        if (at(path, "/api/push/subscribe")) return subscribe(p, true);
        if (at(path, "/api/push/unsubscribe")) return subscribe(p, false);

        boolean known = at(path, "/api/account/modify-password") || at(path, "/api/device") || at(path, "/api/share")
                || at(path, "/p6s/api/mgr/userDevice");
        if (!known) {
            return null;
        }
        String me = accountOf(token);
        if (me == null) {
            return 401;
        }
        if (at(path, "/api/account/modify-password")) return modifyPassword(p, me);
        if (at(path, "/api/device/list")) return deviceList(me);
        if (at(path, "/p6s/api/mgr/userDevice/addDevice")) return addDevice(p, me);
        if (at(path, "/api/device/add-shared")) return addShared(p, me);
        if (at(path, "/api/device/edit")) return editDevice(p, me);
        if (at(path, "/p6s/api/mgr/userDevice/remove")) return removeDevice(tail(path, "/p6s/api/mgr/userDevice/remove"), me);
        if (at(path, "/api/share/add")) return shareAdd(p, me);
        if (at(path, "/api/share/update")) return shareUpdate(tail(path, "/api/share/update"), p, me);
        if (at(path, "/api/share/delete")) return shareDelete(p, me);
        if (at(path, "/api/share/users")) return shareUsers(p, me);
        if (at(path, "/api/share/cancel")) return shareCancel(p, me);
        if (at(path, "/api/share/to-me")) return sharedToMe(me);
        if (at(path, "/api/share/confirm")) return shareConfirm(p, me);
        return null;
    }

    // ---------------------------------------------------------------- replies

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", "0").put("data", data == null ? JSONObject.NULL : data).put("error", "");
    }

    private static JSONObject fail(int reason, String error) throws JSONException {
        return new JSONObject().put("code", "1").put("data", String.valueOf(reason)).put("error", error);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    private String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean validPhone(String s) {
        return s != null && s.matches("[0-9]{6,15}");
    }

    private static boolean validEmail(String s) {
        return s != null && s.length() <= 64 && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    private String accountOf(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || now() - t.issuedAt > TOKEN_LIFETIME_S * 1000L) {
            return null;
        }
        return t.account;
    }

    private User createUser(String account, String password) {
        User u = new User();
        u.account = account;
        u.password = password;
        u.userId = String.valueOf(nextId++);
        users.put(account, u);
        return u;
    }

    private String issueToken(String account) {
        Token t = new Token();
        t.account = account;
        t.issuedAt = now();
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, t);
        return token;
    }

    private void send(String to, String text) {
        List<String> l = outbox.get(to);
        if (l == null) {
            l = new ArrayList<>();
            outbox.put(to, l);
        }
        l.add(text);
    }

    /** Sends a new code unless one went out less than RESEND_S ago (reason 4). */
    private JSONObject sendCode(String to) throws JSONException {
        Code last = codes.get(to);
        if (last != null && now() - last.sentAt < RESEND_S * 1000L) {
            return fail(4, "code sent recently");
        }
        Code c = new Code();
        c.code = String.format("%06d", random.nextInt(1000000));
        c.sentAt = now();
        codes.put(to, c);
        send(to, "Your verification code is " + c.code);
        return ok("1");
    }

    /** 0 when code is the one sent to "to" and still valid; else the app's reason number. */
    private int checkCode(String to, String code, int wrong, int expired) {
        Code c = codes.get(to);
        if (c == null || !c.code.equals(code)) {
            return wrong;
        }
        if (now() - c.sentAt > CODE_LIFETIME_S * 1000L) {
            return expired;
        }
        return 0;
    }

    // ---------------------------------------------------------------- account

    private JSONObject login(JSONObject p) throws JSONException {
        String account = p.optString("account"), password = p.optString("password");
        if (empty(account) || empty(password)) return fail(1, "parameter error");
        User u = users.get(account);
        if (u == null) return fail(2, "no such account");
        if (!u.password.equals(password)) return fail(3, "wrong password");
        JSONObject data = new JSONObject().put("userId", u.userId).put("cid", "cid-" + u.userId)
                .put("token", issueToken(account)).put("country", validPhone(account) ? "1" : "2");
        return ok(data);
    }

    /** {account, oldToken}: a token of the account issued within REFRESH_LIMIT_S gets a new one. */
    private JSONObject refresh(JSONObject p) throws JSONException {
        String account = p.optString("account"), old = p.optString("oldToken");
        if (empty(account) || empty(old)) return fail(1, "parameter error");
        Token t = tokens.get(old);
        if (t == null || !t.account.equals(account) || now() - t.issuedAt > REFRESH_LIMIT_S * 1000L) {
            return fail(2, "token invalid");
        }
        tokens.remove(old);
        return ok(new JSONObject().put("token", issueToken(account)));
    }

    /** type 1 registers (phone must be new), type 2 resets (phone must be registered). */
    private JSONObject sendPhoneCode(JSONObject p) throws JSONException {
        String phone = p.optString("phone"), type = p.optString("type");
        if (empty(phone) || empty(type)) return fail(1, "parameter error");
        if (!validPhone(phone)) return fail(2, "invalid phone");
        boolean registered = users.containsKey(phone);
        if ("1".equals(type) ? registered : !registered) return fail(3, registered ? "registered" : "not registered");
        return sendCode(phone);
    }

    /** data is the auth value (36 characters) that resetPwdPath takes. */
    private JSONObject verifyPhoneCode(JSONObject p) throws JSONException {
        String phone = p.optString("phone"), code = p.optString("code");
        if (empty(phone) || empty(code)) return fail(1, "parameter error");
        if (!validPhone(phone) && !validEmail(phone)) return fail(2, "invalid phone");
        if (!users.containsKey(phone)) return fail(3, "not registered");
        int bad = checkCode(phone, code, 5, 4);
        if (bad != 0) return fail(bad, "code rejected");
        codes.remove(phone);
        String auth = UUID.randomUUID().toString();
        auths.put(auth, phone);
        return ok(auth);
    }

    private JSONObject registerByPhone(JSONObject p) throws JSONException {
        String phone = p.optString("phone"), password = p.optString("password"), code = p.optString("code");
        if (empty(phone) || empty(password) || empty(code)) return fail(1, "parameter error");
        if (users.containsKey(phone)) return fail(4, "registered");
        int bad = checkCode(phone, code, 2, 3);
        if (bad != 0) return fail(bad, "code rejected");
        codes.remove(phone);
        return ok(createUser(phone, password).userId);
    }

    private JSONObject resetPassword(JSONObject p) throws JSONException {
        String auth = p.optString("auth"), password = p.optString("password");
        if (empty(auth) || empty(password)) return fail(1, "parameter error");
        String account = auths.remove(auth);
        if (account == null || !users.containsKey(account)) return fail(2, "auth invalid");
        users.get(account).password = password;
        return ok("1");
    }

    private JSONObject sendEmailCode(JSONObject p) throws JSONException {
        String email = p.optString("email");
        if (empty(email)) return fail(1, "parameter error");
        if (!validEmail(email)) return fail(2, "invalid email");
        if ("1".equals(p.optString("type")) && users.containsKey(email)) return fail(3, "registered");
        return sendCode(email);
    }

    private JSONObject registerByEmail(JSONObject p) throws JSONException {
        String email = p.optString("email"), pwd = p.optString("pwd"), code = p.optString("emailCode");
        if (empty(email) || empty(pwd) || empty(code)) return fail(1, "parameter error");
        if (users.containsKey(email)) return fail(3, "registered");
        int bad = checkCode(email, code, 4, 5);
        if (bad != 0) return fail(bad, "code rejected");
        codes.remove(email);
        return ok(createUser(email, pwd).userId);
    }

    /** Mails a reset link to a registered address, at most once in RESET_MAIL_S. */
    private JSONObject sendResetMail(JSONObject p) throws JSONException {
        String email = p.optString("email");
        if (empty(email)) return fail(1, "parameter error");
        if (!validEmail(email)) return fail(2, "invalid email");
        if (!users.containsKey(email)) return fail(3, "not registered");
        Long last = resetMails.get(email);
        if (last != null && now() - last < RESET_MAIL_S * 1000L) return fail(4, "mail sent recently");
        resetMails.put(email, now());
        String auth = UUID.randomUUID().toString();
        auths.put(auth, email);
        send(email, "Reset your password: http://127.0.0.1:" + port + "/reset?auth=" + auth);
        return ok("1");
    }

    /** LoginActivity.RegisterTask: data "3" when the address is taken, else the new userId. */
    private JSONObject terminalRegister(JSONObject p) throws JSONException {
        String account = p.optString("account"), pwd = p.optString("pwd");
        if (empty(account) || empty(pwd)) return fail(1, "parameter error");
        if (users.containsKey(account)) return fail(3, "registered");
        return ok(createUser(account, pwd).userId);
    }

    private JSONObject modifyPassword(JSONObject p, String me) throws JSONException {
        String pwd = p.optString("pwd"), npwd = p.optString("npwd");
        if (empty(pwd) || empty(npwd)) return fail(1, "parameter error");
        User u = users.get(me);
        if (!u.password.equals(pwd)) return fail(2, "wrong old password");
        u.password = npwd;
        return ok("1");
    }

    /** {update_available, apk_version, download_url, version_feature} against the kept version. */
    private JSONObject appUpdateInfo(JSONObject p) throws JSONException {
        JSONObject v = appVersions.get(p.optString("ApkId"));
        int have = p.optInt("ApkVersion", 0);
        JSONObject r = new JSONObject();
        if (v != null && v.getInt("code") > have) {
            r.put("update_available", "1").put("apk_version", v.getString("name"))
                    .put("download_url", "http://127.0.0.1:" + port + "/apk/" + v.getInt("code") + ".apk")
                    .put("version_feature", v.getJSONArray("features"));
        } else {
            r.put("update_available", "0").put("version_feature", new JSONArray());
        }
        return r;
    }

    // ---------------------------------------------------------------- devices

    private Device own(String me, String did) {
        for (Device d : devices) {
            if (d.account.equals(me) && d.did.equals(did)) return d;
        }
        return null;
    }

    private String ownerOf(String did) {
        for (Device d : devices) {
            if (d.did.equals(did) && !"1".equals(d.attr3)) return d.account;
        }
        return null;
    }

    private JSONObject bean(Device d) throws JSONException {
        return new JSONObject().put("id", d.id).put("account", d.account).put("did", d.did)
                .put("username", d.username).put("pwd", d.pwd).put("alias", d.alias).put("sn", d.sn)
                .put("attr1", d.attr1).put("attr2", d.attr2).put("attr3", d.attr3).put("host", d.host)
                .put("dtype", d.dtype).put("createTime", d.createTime).put("shareNumber", String.valueOf(sharesOf(d.did, d.account).size()));
    }

    private JSONObject deviceList(String me) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Device d : devices) {
            if (d.account.equals(me)) arr.put(bean(d));
        }
        return ok(arr);
    }

    private JSONObject bindQuery(JSONObject p) throws JSONException {
        String did = p.optString("did");
        if (empty(did)) return fail(1, "parameter error");
        String owner = ownerOf(did);
        return ok(owner == null ? null : new JSONObject().put("account", owner));
    }

    /** Binds a did to the caller; data is the device id (the same id when it is already bound to them). */
    private JSONObject addDevice(JSONObject p, String me) throws JSONException {
        String did = p.optString("did");
        if (empty(did)) return fail(1, "parameter error");
        Device d = own(me, did);
        if (d == null) {
            String owner = ownerOf(did);
            if (owner != null) return fail(2, "bound to another account");
            d = new Device();
            d.id = nextId++;
            d.account = me;
            d.did = did;
            d.createTime = time(now());
            devices.add(d);
        }
        d.username = p.optString("username");
        d.pwd = p.optString("pwd");
        d.alias = p.optString("alias");
        d.sn = p.optString("sn");
        return ok(String.valueOf(d.id));
    }

    /** Marks the caller's device as one it shares; data is its share key (attr1). */
    private JSONObject addShared(JSONObject p, String me) throws JSONException {
        Device d = own(me, p.optString("did"));
        if (d == null || "1".equals(d.attr3)) return fail(2, "no such device");
        if (empty(d.attr1)) d.attr1 = UUID.randomUUID().toString().substring(0, 8);
        d.attr3 = "0";
        return ok(d.attr1);
    }

    private JSONObject editDevice(JSONObject p, String me) throws JSONException {
        Device d = null;
        int id = p.optInt("id", 0);
        for (Device x : devices) {
            if (x.account.equals(me) && (id != 0 ? x.id == id : x.did.equals(p.optString("did")))) d = x;
        }
        if (d == null) return fail(2, "no such device");
        d.username = p.optString("username", d.username);
        d.pwd = p.optString("pwd", d.pwd);
        d.alias = p.optString("alias", d.alias);
        String newDid = p.optString("newDid");
        if (!empty(newDid) && "1".equals(d.attr3)) return fail(1, "a guest cannot move the device");
        if (!empty(newDid)) {
            for (Device x : devices) {
                if (x.did.equals(d.did) && x != d) x.did = newDid;
            }
            for (Share s : shares) {
                if (s.did.equals(d.did)) s.did = newDid;
            }
            d.did = newDid;
        }
        return ok("1");
    }

    /** Removes one of the caller's devices; an owner's removal ends its shares and guests' copies. */
    private JSONObject removeDevice(String idText, String me) throws JSONException {
        Device d = null;
        for (Device x : devices) {
            if (x.account.equals(me) && String.valueOf(x.id).equals(idText)) d = x;
        }
        if (d == null) return fail(2, "no such device");
        devices.remove(d);
        if ("1".equals(d.attr3)) {
            Share s = share(d.did, d.host, me);
            if (s != null) shares.remove(s);
        } else {
            for (Share s : sharesOf(d.did, me)) dropShare(s);
        }
        return ok("1");
    }

    // ---------------------------------------------------------------- shares

    private List<Share> sharesOf(String did, String host) {
        List<Share> l = new ArrayList<>();
        for (Share s : shares) {
            if (s.did.equals(did) && s.host.equals(host)) l.add(s);
        }
        return l;
    }

    private Share share(String did, String host, String visitor) {
        for (Share s : shares) {
            if (s.did.equals(did) && (host == null || s.host.equals(host)) && s.visitor.equals(visitor)) return s;
        }
        return null;
    }

    private void dropShare(Share s) {
        shares.remove(s);
        Device guest = own(s.visitor, s.did);
        if (guest != null && "1".equals(guest.attr3)) devices.remove(guest);
    }

    private JSONObject shareAdd(JSONObject p, String me) throws JSONException {
        String visitor = p.optString("visitor"), did = p.optString("did");
        if (empty(visitor) || empty(did)) return fail(1, "parameter error");
        if (!users.containsKey(visitor)) return fail(2, "no such user");
        if (visitor.equals(me)) return fail(3, "cannot share with yourself");
        Device d = own(me, did);
        if (d == null) return fail(4, "no such device");
        if (!"0".equals(d.attr3)) return fail(7, "not the owner");
        if (share(did, me, visitor) != null) return fail(5, "already shared");
        if (sharesOf(did, me).size() >= SHARE_LIMIT) return fail(6, "share limit");
        Share s = new Share();
        s.id = nextId++;
        s.did = did;
        s.host = me;
        s.visitor = visitor;
        s.createTime = s.updateTime = time(now());
        shares.add(s);
        return ok(String.valueOf(s.id));
    }

    private Share shareById(String id) {
        for (Share s : shares) {
            if (String.valueOf(s.id).equals(id)) return s;
        }
        return null;
    }

    private JSONObject shareUpdate(String id, JSONObject p, String me) throws JSONException {
        Share s = shareById(id);
        if (s == null || !s.host.equals(me)) return fail(2, "no such share");
        s.attr2 = p.optString("attr2");
        s.updateTime = time(now());
        Device guest = own(s.visitor, s.did);
        if (guest != null && "1".equals(guest.attr3)) guest.attr2 = s.attr2;
        return ok("1");
    }

    private JSONObject shareDelete(JSONObject p, String me) throws JSONException {
        Share s = shareById(p.optString("id"));
        if (s == null || !(s.host.equals(me) || s.visitor.equals(me))) return fail(2, "no such share");
        dropShare(s);
        return ok("1");
    }

    /** The users a device of the caller is shared with (ShareUserListInfo). */
    private JSONObject shareUsers(JSONObject p, String me) throws JSONException {
        Device d = own(me, p.optString("did"));
        JSONArray arr = new JSONArray();
        for (Share s : sharesOf(p.optString("did"), me)) {
            arr.put(new JSONObject().put("id", s.id).put("account", s.visitor).put("did", s.did)
                    .put("attr1", d == null ? null : d.attr1).put("attr2", s.attr2).put("attr3", s.confirmed ? "1" : "0")
                    .put("alias", d == null ? null : d.alias).put("dtype", d == null ? null : d.dtype)
                    .put("create_time", s.createTime).put("update_time", s.updateTime));
        }
        return ok(arr);
    }

    /** The visitor gives a shared device back (or the host ends it): {did, visitor}. */
    private JSONObject shareCancel(JSONObject p, String me) throws JSONException {
        String did = p.optString("did"), visitor = p.optString("visitor");
        if (empty(did) || empty(visitor)) return fail(1, "parameter error");
        Share s = share(did, null, visitor);
        if (s == null || !(s.host.equals(me) || s.visitor.equals(me))) return fail(2, "no such share");
        dropShare(s);
        return ok("1");
    }

    /** Shares to the caller (ShareToMyDevInfo), confirmed or not. */
    private JSONObject sharedToMe(String me) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Share s : shares) {
            if (!s.visitor.equals(me)) continue;
            Device d = own(s.host, s.did);
            arr.put(new JSONObject().put("id", s.id).put("host_id", Integer.parseInt(users.get(s.host).userId))
                    .put("visitor_id", Integer.parseInt(users.get(me).userId)).put("create_time", s.createTime)
                    .put("dtype", d == null ? null : d.dtype).put("host", s.host).put("alias", d == null ? null : d.alias)
                    .put("visitor", me).put("did", s.did).put("isConfirm", s.confirmed));
        }
        return ok(arr);
    }

    /** Accepts a share: the device joins the visitor's list as a guest copy (attr3 "1"). */
    private JSONObject shareConfirm(JSONObject p, String me) throws JSONException {
        String did = p.optString("did");
        if (empty(did)) return fail(1, "parameter error");
        Share s = share(did, null, me);
        if (s == null) return fail(2, "no such share");
        Device d = own(s.host, did);
        if (d == null) return fail(3, "share cancelled");
        if (s.confirmed) return fail(4, "already received");
        s.confirmed = true;
        Device g = new Device();
        g.id = nextId++;
        g.account = me;
        g.did = did;
        g.username = d.username;
        g.pwd = d.pwd;
        g.alias = d.alias;
        g.sn = d.sn;
        g.attr1 = d.attr1;
        g.attr2 = s.attr2;
        g.attr3 = "1";
        g.host = s.host;
        g.dtype = d.dtype;
        g.createTime = time(now());
        devices.add(g);
        return ok("1");
    }

    // ---------------------------------------------------------------- push

    /** The caller's devices with subStatus 1 where this push token subscribed their id. */
    private JSONObject subscriptionList(JSONObject p, String me) throws JSONException {
        List<Integer> subs = subscriptions.get(p.optString("deviceToken"));
        JSONArray arr = new JSONArray();
        for (Device d : devices) {
            if (me == null ? subs != null && subs.contains(d.id) : d.account.equals(me)) {
                arr.put(new JSONObject().put("did", d.did).put("subStatus", subs != null && subs.contains(d.id) ? 1 : 0));
            }
        }
        return ok(arr);
    }

    private JSONObject subscribe(JSONObject p, boolean on) throws JSONException {
        String deviceToken = p.optString("deviceToken");
        int deviceId = p.optInt("deviceId", 0);
        if (deviceId == 0) return fail(1, "parameter error");
        List<Integer> l = subscriptions.get(deviceToken);
        if (l == null) {
            l = new ArrayList<>();
            subscriptions.put(deviceToken, l);
        }
        l.remove(Integer.valueOf(deviceId));
        if (on) l.add(deviceId);
        return ok("1");
    }
}
