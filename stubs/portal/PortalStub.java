/*
 * Stand-in for the web portal the app signs in to (not the real service): a small HTTP server on
 * 127.0.0.1 that answers every path the app calls (BDCCommand's /api/... requests, the activities'
 * own /api/get_unassigned_device_list, /api/save_unassigned_device_list, /api/get_dsc_name and
 * /api/get_app_tutorial_info, the /download/test.rar speed test, the captcha page and the
 * /app/{pushType}/{GUID}/-2/{token} portal page). It keeps accounts, captchas, activation codes,
 * sessions, businesses, sub-units, cases, devices and push tokens in memory and computes every
 * answer from the requests, with the fields, HTTP statuses and error_msg values BDCCommand reads.
 * Activation codes are printed on the console, as the mail would carry them. Each start() begins
 * with empty state; one server can answer both WEB_ADDRESS and the tutorial host.
 */
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class PortalStub {

    /** reg_status of get_user_registration_status (the service maps them to TYPE_* = 10 + value). */
    static final int REG_NOT_REGISTERED = 0;
    static final int REG_ACTIVE = 1;
    static final int REG_NO_PERMISSION = 2;
    static final int REG_NOT_ACTIVATED = 3;        // activation mail sent, code not used yet
    static final int REG_NOT_ACTIVATED_RESEND = 4; // no code outstanding: mail must be (re)sent

    /** Entries of get_user_permission's permission_list. */
    static final int PERM_ADD_DEVICE = 1;  // may register devices to the cases of its businesses
    static final int PERM_CREATE_CASE = 2; // may create cases ("case control")

    /** get_device_permission_info_by_user: user_type of a business owner, capability bit 0 = may open. */
    static final int USER_TYPE_OWNER = 1;
    static final int CAPABILITY_CONTROL = 1;

    static final String JSON = "application/json; charset=utf-8";
    static final String HTML = "text/html; charset=utf-8";
    static final String CERT_ID = System.getProperty("portal.cert_id", "YOUR_CERT_ID");
    static final long TOKEN_TTL_MS = Long.getLong("portal.token.ttl.seconds", 86400L) * 1000L;
    static final int DOWNLOAD_BYTES = Integer.getInteger("portal.download.bytes", 2 * 1024 * 1024);

    private static final SecureRandom RANDOM = new SecureRandom();
    private static State state = new State();
    private static byte[] download;

    private PortalStub() {
    }

    // ------------------------------------------------------------------ public API

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) with empty state and returns it. */
    public static HttpServer start(int port) {
        synchronized (PortalStub.class) {
            state = new State();
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", PortalStub::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "portal-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("portal stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Signs a person up as the portal's own sign-up page would: an account (active, or waiting for
     * its activation) with its business and default sub-unit, and a case "Home" holding the given
     * devices when there are any.
     */
    public static synchronized void addAccount(String name, String email, String password, boolean active, String... deviceIds) {
        User u = new User(String.valueOf(1001 + state.users.size()), name);
        u.email = email;
        u.active = active;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            u.hash = hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        state.users.put(key(name), u);
        state.usersById.put(u.id, u);
        Biz b = new Biz(state.nextId++, name + " Co", u);
        state.bizs.add(b);
        Sub s = new Sub(state.nextId++, b.id, 0, "Default");
        state.subs.add(s);
        if (deviceIds.length > 0) {
            Case c = new Case(state.nextId++, s.id, "Home", "", "", "");
            state.cases.add(c);
            for (String id : deviceIds) {
                state.devices.put(id, new Device(id, id, c.id));
            }
        }
    }

    /** The last activation code mailed to this user (null if none is outstanding). */
    public static synchronized String activationCode(String userName) {
        User u = state.users.get(key(userName));
        return u == null ? null : u.code;
    }

    /** The text of the captcha image handed out last (null before the first get_captcha_token). */
    public static synchronized String captchaCode() {
        return state.lastCaptcha;
    }

    /** Devices (id to name) registered under the case(s) with this name, as the portal lists them. */
    public static synchronized Map<String, String> caseDevices(String caseName) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Device d : state.devices.values()) {
            if (state.caseById(d.caseId).name.equalsIgnoreCase(caseName)) out.put(d.id, d.name);
        }
        return out;
    }

    /** Devices (id to name) saved unassigned for this case phone and case code and not registered yet. */
    public static synchronized Map<String, String> unassignedDevices(String phone, String caseCode) {
        return state.unassigned(phone, caseCode);
    }

    /** The push registration (update_push_token3) kept for this mobile id, as JSON text; null if none. */
    public static synchronized String pushRegistration(String mobileId) {
        JSONObject push = state.pushTokens.get(mobileId);
        return push == null ? null : push.toString();
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static Reply ok(JSONObject o) {
        return new Reply(200, JSON, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply fail(int status, String message) {
        String body = "{\"message\":" + JSONObject.quote(message) + "}";
        return new Reply(status, JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answer of create_case3, create_user_biz_case3 and add_device_list3: error_msg is a number in
     * a string; success (0, 7) comes with 200, errors as a 500 JSON body (BDCCommand reads both).
     */
    static Reply result(int errorMsg, JSONObject extra) throws JSONException {
        JSONObject o = extra == null ? new JSONObject() : extra;
        o.put("error_msg", String.valueOf(errorMsg));
        Reply r = ok(o);
        return errorMsg == 0 || errorMsg == 7 ? r : new Reply(500, JSON, r.body);
    }

    /** error_msg 5 of create_user_biz_case3 / add_device_list3: the rest was done, these were already registered. */
    static Reply alreadyRegistered(JSONArray taken) throws JSONException {
        return ok(new JSONObject().put("error_msg", "5").put("registered_device_list", taken));
    }

    static Reply page(int status, String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>";
        return new Reply(status, HTML, html.getBytes(StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            if (path.startsWith("/api/")) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    r = fail(405, "POST only");
                } else {
                    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                    JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                    synchronized (PortalStub.class) {
                        r = state.api(path, in, base);
                    }
                }
            } else if (path.equals("/download/test.rar")) {
                r = new Reply(200, "application/octet-stream", testFile());
            } else {
                synchronized (PortalStub.class) {
                    r = state.get(path);
                }
            }
        } catch (JSONException e) {
            r = fail(400, "bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = fail(500, "internal error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status, head || r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(r.body);
        }
    }

    private static synchronized byte[] testFile() {
        if (download == null) {
            download = new byte[DOWNLOAD_BYTES];
            for (int i = 0; i < download.length; i++) download[i] = (byte) (i * 31 + (i >> 8));
        }
        return download;
    }

    // ------------------------------------------------------------------ small helpers

    static String key(String userName) {
        return userName == null ? "" : userName.trim().toLowerCase();
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String randomText(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    /** The app sends SHA-1 of the password as 40 hex digits (HandlerApp.setUserPassWord). */
    static boolean isSha1(String s) {
        return s != null && s.matches("[0-9a-fA-F]{40}");
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> companies() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String entry : System.getProperty("portal.dsc", "DSC001=Demo Service Co").split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) m.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
        }
        return m;
    }

    // ------------------------------------------------------------------ the portal's data

    static final class User {
        final String id;
        final String name;
        String email;
        String hash;         // SHA-1 hex as the app sends it
        boolean active;      // false until validate_account_activation succeeds
        String code;         // outstanding activation code, null if none
        String token;        // current access token, null when signed out
        long expires;

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Biz {
        final int id;
        final String name;
        final User owner;

        Biz(int id, String name, User owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }
    }

    static final class Sub {
        final int id;
        final int bizId;
        final int type;      // 0 = the business's default sub-unit (BDCCommand names it SET_DEFAULT_SUB_UNIT)
        final String name;

        Sub(int id, int bizId, int type, String name) {
            this.id = id;
            this.bizId = bizId;
            this.type = type;
            this.name = name;
        }
    }

    static final class Case {
        final int id;
        final int subId;
        final String name;
        final String phone;
        final String address;
        final String dsc;

        Case(int id, int subId, String name, String phone, String address, String dsc) {
            this.id = id;
            this.subId = subId;
            this.name = name;
            this.phone = phone;
            this.address = address;
            this.dsc = dsc;
        }
    }

    static final class Device {
        final String id;
        final String name;
        final int caseId;

        Device(String id, String name, int caseId) {
            this.id = id;
            this.name = name;
            this.caseId = caseId;
        }
    }

    static final class LoginToken {
        final User user;
        final String accessToken; // the session it was issued for
        final String task;
        final String instance;
        final String lang;

        LoginToken(User user, String accessToken, String task, String instance, String lang) {
            this.user = user;
            this.accessToken = accessToken;
            this.task = task;
            this.instance = instance;
            this.lang = lang;
        }
    }

    static final class State {
        final Map<String, User> users = new LinkedHashMap<>();       // by lower-case name
        final Map<String, User> usersById = new HashMap<>();
        final List<Biz> bizs = new ArrayList<>();
        final List<Sub> subs = new ArrayList<>();
        final List<Case> cases = new ArrayList<>();
        final Map<String, Device> devices = new LinkedHashMap<>();   // registered, by device id
        final Map<String, Map<String, String>> unassigned = new HashMap<>(); // "phone|code" -> id -> name
        final Map<String, String> captchas = new HashMap<>();        // token -> code
        final Map<String, LoginToken> loginTokens = new HashMap<>();
        final Map<String, JSONObject> pushTokens = new HashMap<>();  // mobile id -> registration
        String lastCaptcha;
        int nextId = 1;

        Biz bizById(int id) {
            for (Biz b : bizs) if (b.id == id) return b;
            return null;
        }

        Sub subById(int id) {
            for (Sub s : subs) if (s.id == id) return s;
            return null;
        }

        Case caseById(int id) {
            for (Case c : cases) if (c.id == id) return c;
            return null;
        }

        User ownerOf(Case c) {
            return bizById(subById(c.subId).bizId).owner;
        }

        List<Biz> bizsOf(User u) {
            List<Biz> out = new ArrayList<>();
            for (Biz b : bizs) if (b.owner == u) out.add(b);
            return out;
        }

        List<Device> devicesOf(User u) {
            List<Device> out = new ArrayList<>();
            for (Device d : devices.values()) if (ownerOf(caseById(d.caseId)) == u) out.add(d);
            return out;
        }

        JSONArray permissions(User u) {
            JSONArray a = new JSONArray();
            if (!bizsOf(u).isEmpty()) a.put(PERM_ADD_DEVICE).put(PERM_CREATE_CASE);
            return a;
        }

        int regStatus(User u) {
            if (u == null) return REG_NOT_REGISTERED;
            if (u.active) return permissions(u).length() > 0 ? REG_ACTIVE : REG_NO_PERMISSION;
            return u.code != null ? REG_NOT_ACTIVATED : REG_NOT_ACTIVATED_RESEND;
        }

        boolean sessionValid(User u, String accessToken) {
            return u.token != null && u.token.equals(accessToken) && System.currentTimeMillis() < u.expires;
        }

        /** The user named by user_id if access_token is its current, unexpired token; else null. */
        User auth(JSONObject in) {
            User u = usersById.get(in.optString("user_id"));
            return u != null && sessionValid(u, in.optString("access_token")) ? u : null;
        }

        Reply newSession(User u) throws JSONException {
            u.token = hex(16);
            u.expires = System.currentTimeMillis() + TOKEN_TTL_MS;
            return ok(new JSONObject().put("access_token", u.token).put("user_id", u.id));
        }

        Map<String, String> unassigned(String phone, String code) {
            Map<String, String> out = new LinkedHashMap<>();
            Map<String, String> saved = unassigned.get(phone.trim() + "|" + code.trim());
            if (saved != null) {
                for (Map.Entry<String, String> e : saved.entrySet()) {
                    if (!devices.containsKey(e.getKey())) out.put(e.getKey(), e.getValue());
                }
            }
            return out;
        }

        /** One page of a list as BDCCommand reads it: total_record is the size of this page. */
        Reply pageOf(List<JSONObject> all, JSONObject in) throws JSONException {
            int start = in.optInt("start_index", 0);
            int max = in.optInt("max_amount", 0);
            if (start < 0 || max <= 0 || (start > 0 && start >= all.size())) return fail(416, "query range fail");
            JSONArray data = new JSONArray();
            for (int i = start; i < Math.min(all.size(), start + max); i++) data.put(all.get(i));
            return ok(new JSONObject().put("total_record", data.length())
                    .put("last_record", start + data.length() >= all.size()).put("data_list", data));
        }

        /**
         * Registers the listed devices under case c. Devices already in c are skipped; devices
         * registered under another case are left there and their names returned.
         */
        JSONArray register(JSONArray list, Case c, int[] added) throws JSONException {
            JSONArray taken = new JSONArray();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                String id = item == null ? "" : item.optString("device_id").trim();
                if (id.isEmpty()) continue;
                Device d = devices.get(id);
                if (d == null) {
                    devices.put(id, new Device(id, item.optString("device_name", id), c.id));
                    added[0]++;
                } else if (d.caseId != c.id) {
                    taken.put(new JSONObject().put("device_id", d.id).put("device_name", d.name));
                }
            }
            return taken;
        }

        // -------------------------------------------------------------- /api/...

        Reply api(String path, JSONObject in, String base) throws JSONException {
            String name = path.substring("/api/".length());
            switch (name) {
                case "get_app_info":
                    return ok(new JSONObject().put("version", System.getProperty("portal.app.version", "1.0")));
                case "get_dsc_name": {
                    String dsc = companies().get(in.optString("dsc_code").trim());
                    return ok(new JSONObject().put("dsc_name", dsc == null ? "" : dsc));
                }
                case "get_biz_list":
                case "get_sub_biz_list":
                case "get_case_list":
                case "create_case3":
                case "get_device_permission_info_by_user":
                case "add_device_list3":
                case "user_exit":
                case "check_access_token":
                case "save_auto_login_info":
                    return session(name, in);
                case "get_user_registration_status":
                case "get_user_permission":
                case "activate_user_account":
                case "validate_account_activation":
                case "get_captcha_token":
                case "user_login":
                case "user_logout":
                case "ping_server":
                case "update_push_token3":
                case "create_user_biz_case3":
                case "save_unassigned_device_list":
                case "get_unassigned_device_list":
                case "get_app_tutorial_info":
                    if (!CERT_ID.equals(in.optString("cert_id"))) return fail(401, "unauthorized");
                    return open(name, in, base);
                default:
                    return fail(404, "no such api: " + name);
            }
        }

        /** Requests that carry cert_id and no session. */
        Reply open(String name, JSONObject in, String base) throws JSONException {
            User u = users.get(key(in.optString("user_name")));
            switch (name) {
                case "get_user_registration_status":
                    return ok(new JSONObject().put("reg_status", regStatus(u)));

                case "get_user_permission":
                    if (u == null) return fail(404, "no such user");
                    return ok(new JSONObject().put("permission_list", permissions(u)));

                case "activate_user_account":
                    if (u == null) return fail(404, "no such user");
                    u.code = randomText("0123456789", 6);
                    System.out.println("activation code for " + u.name + ": " + u.code);
                    System.out.flush();
                    return ok(new JSONObject().put("user_email", u.email));

                case "validate_account_activation": {
                    if (u == null) return fail(404, "no such user");
                    String hash = in.optString("hash_password");
                    if (!isSha1(hash)) return fail(400, "password format is wrong");
                    if (u.code == null || !u.code.equals(in.optString("opening_code").trim())) {
                        return fail(403, "verify code is wrong");
                    }
                    u.code = null;
                    u.hash = hash.toLowerCase();
                    u.active = true;
                    return newSession(u);
                }

                case "get_captcha_token": {
                    String token = hex(16);
                    lastCaptcha = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 5);
                    captchas.put(token, lastCaptcha);
                    return ok(new JSONObject().put("captcha_token", token)
                            .put("captcha_img_path", base + "/captcha/" + token));
                }

                case "user_login": {
                    String hash = in.optString("hash_password");
                    if (!isSha1(hash)) return fail(400, "password format is wrong");
                    if (u == null) return fail(404, "no such user");
                    String code = captchas.remove(in.optString("captcha_token")); // one use per token
                    if (code == null) return fail(404, "no such captcha token");
                    // a wrong code spends the token like an unknown one: 404 "no user or captcha token"
                    if (!code.equalsIgnoreCase(in.optString("captcha_code").trim())) return fail(404, "wrong captcha code");
                    if (!hash.equalsIgnoreCase(u.hash)) return fail(403, "wrong password");
                    if (!u.active) return fail(401, "account not activated");
                    return newSession(u);
                }

                case "user_logout":
                    if (u == null) return fail(404, "no such user");
                    u.token = null; // ends the session and every login token issued for it
                    return ok(new JSONObject());

                case "ping_server":
                    return ok(new JSONObject().put("alive", true));

                case "update_push_token3": {
                    String mobile = in.optString("mobile_id").trim();
                    if (mobile.isEmpty()) return fail(400, "mobile_id missing");
                    pushTokens.put(mobile, new JSONObject().put("device_token", in.optString("device_token"))
                            .put("push_type", in.optInt("push_type")).put("push_lang", in.optInt("push_lang"))
                            .put("mobile_model", in.optString("mobile_model")).put("user_id", in.optString("user_id")));
                    return ok(new JSONObject());
                }

                case "create_user_biz_case3":
                    return createUser(in);

                case "save_unassigned_device_list": {
                    String phone = in.optString("registration_phone").trim();
                    String code = in.optString("case_loc_id").trim();
                    JSONArray list = in.optJSONArray("device_list");
                    if (phone.isEmpty() || code.isEmpty() || list == null) return fail(400, "phone, code and device_list needed");
                    Map<String, String> saved = unassigned.computeIfAbsent(phone + "|" + code, k -> new LinkedHashMap<>());
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        String id = item == null ? "" : item.optString("device_id").trim();
                        if (!id.isEmpty()) saved.put(id, item.optString("device_name", id));
                    }
                    return ok(new JSONObject().put("error_msg", "0").put("device_count", saved.size()));
                }

                case "get_unassigned_device_list": {
                    Map<String, String> found = unassigned(in.optString("registration_phone"), in.optString("case_loc_id"));
                    JSONArray list = new JSONArray();
                    for (Map.Entry<String, String> e : found.entrySet()) {
                        list.put(new JSONObject().put("master_device_id", e.getKey()).put("device_name", e.getValue()));
                    }
                    // RegisterDeviceActivity reads the text "{}" as "no devices".
                    return ok(new JSONObject().put("device_list", list.length() == 0 ? new JSONObject() : list));
                }

                case "get_app_tutorial_info":
                    return ok(new JSONObject().put("installation", base + "/tutorial"));

                default:
                    return fail(404, "no such api: " + name);
            }
        }

        /** create_user_biz_case3: a new, not yet activated account with its business, default sub-unit and case. */
        Reply createUser(JSONObject in) throws JSONException {
            String code = captchas.remove(in.optString("captcha_token"));
            if (code == null || !code.equalsIgnoreCase(in.optString("captcha_code").trim())) return result(4, null);
            String name = in.optString("user_name").trim();
            String email = in.optString("user_email").trim();
            String bizName = in.optString("biz_name").trim();
            String caseName = in.optString("case_name").trim();
            String hash = in.optString("hash_password");
            if (name.isEmpty() || name.length() > 32 || !email.contains("@") || !isSha1(hash)
                    || bizName.isEmpty() || caseName.isEmpty()) {
                return result(1, null);
            }
            if (users.containsKey(key(name))) return result(2, null);
            for (Biz b : bizs) if (b.name.equalsIgnoreCase(bizName)) return result(3, null);

            User u = new User(String.valueOf(1001 + users.size()), name);
            u.email = email;
            u.hash = hash.toLowerCase();
            users.put(key(name), u);
            usersById.put(u.id, u);
            Biz b = new Biz(nextId++, bizName, u);
            bizs.add(b);
            Sub s = new Sub(nextId++, b.id, 0, "Default");
            subs.add(s);
            Case c = new Case(nextId++, s.id, caseName, in.optString("case_phone_no"), in.optString("case_address"),
                    in.optString("dsc_code"));
            cases.add(c);
            JSONArray taken = register(in.optJSONArray("device_list"), c, new int[1]);
            if (taken.length() > 0) return alreadyRegistered(taken);
            return result(0, null);
        }

        /** Requests that carry user_id + access_token. */
        Reply session(String name, JSONObject in) throws JSONException {
            if (name.equals("check_access_token")) {
                User u = usersById.get(in.optString("user_id"));
                if (u == null) return fail(404, "no such user");
                return ok(new JSONObject().put("valid", sessionValid(u, in.optString("access_token")) ? 1 : 0));
            }
            boolean known = usersById.containsKey(in.optString("user_id"));
            User u = auth(in);
            if (!known && (name.equals("create_case3") || name.equals("add_device_list3"))) return result(2, null);
            if (u == null) return fail(401, "unauthorized");

            switch (name) {
                case "get_biz_list": {
                    List<JSONObject> all = new ArrayList<>();
                    for (Biz b : bizsOf(u)) all.add(new JSONObject().put("biz_id", b.id).put("biz_name", b.name));
                    return pageOf(all, in);
                }

                case "get_sub_biz_list": {
                    Biz b = bizById(in.optInt("biz_id", -1));
                    if (b == null || b.owner != u) return fail(404, "no such business");
                    List<JSONObject> all = new ArrayList<>();
                    for (Sub s : subs) {
                        if (s.bizId == b.id) {
                            all.add(new JSONObject().put("sub_biz_id", s.id).put("sub_biz_name", s.name).put("sub_biz_type", s.type));
                        }
                    }
                    return pageOf(all, in);
                }

                case "get_case_list": {
                    Sub s = subById(in.optInt("sub_biz_id", -1));
                    if (s == null || bizById(s.bizId).owner != u) return fail(404, "no such sub-unit");
                    List<JSONObject> all = new ArrayList<>();
                    for (Case c : cases) {
                        if (c.subId == s.id) all.add(new JSONObject().put("case_id", c.id).put("case_name", c.name));
                    }
                    return pageOf(all, in);
                }

                case "create_case3": {
                    Sub s = subById(in.optInt("sub_biz_id", -1));
                    if (s == null) return result(3, null);
                    if (bizById(s.bizId).owner != u) return result(4, null);
                    String caseName = in.optString("case_name").trim();
                    if (caseName.isEmpty()) return result(1, null);
                    for (Case c : cases) if (c.subId == s.id && c.name.equalsIgnoreCase(caseName)) return result(5, null);
                    Case c = new Case(nextId++, s.id, caseName, in.optString("case_phone_no"), in.optString("case_address"), "");
                    cases.add(c);
                    return result(0, new JSONObject().put("case_id", c.id));
                }

                case "add_device_list3": {
                    Case c = caseById(in.optInt("case_id", -1));
                    if (c == null) return result(3, null);
                    if (ownerOf(c) != u) return result(4, null);
                    JSONArray list = in.optJSONArray("device_list");
                    if (list == null || list.length() == 0) return result(1, null);
                    int[] added = new int[1];
                    JSONArray taken = register(list, c, added);
                    if (taken.length() > 0) return alreadyRegistered(taken);
                    return result(added[0] == 0 ? 7 : 0, null); // 7: all were already in this case
                }

                case "get_device_permission_info_by_user": {
                    JSONArray list = new JSONArray();
                    for (Device d : devicesOf(u)) {
                        list.put(new JSONObject().put("device_id", d.id).put("device_name", d.name)
                                .put("capability", CAPABILITY_CONTROL));
                    }
                    return ok(new JSONObject().put("user_type", USER_TYPE_OWNER)
                            .put("device_count", list.length()).put("device_list", list));
                }

                case "user_exit": {
                    Device d = devices.get(in.optString("device_id"));
                    if (d == null || ownerOf(caseById(d.caseId)) != u) return fail(404, "no such device for this user");
                    return ok(new JSONObject());
                }

                case "save_auto_login_info": {
                    String token = hex(16);
                    loginTokens.put(token, new LoginToken(u, u.token, in.optString("task_id", "-1"),
                            in.optString("device_instance_id", "-1"), in.optString("lang_code", "0")));
                    return ok(new JSONObject().put("login_token", token));
                }

                default:
                    return fail(404, "no such api: " + name);
            }
        }

        // -------------------------------------------------------------- pages (GET)

        Reply get(String path) {
            String[] p = path.split("/");
            if (p.length == 3 && p[1].equals("captcha")) {
                String code = captchas.get(p[2]);
                if (code == null) return page(404, "Captcha", "<p>This captcha has expired.</p>");
                return page(200, "Captcha", "<div id=\"captcha\" style=\"font:bold 28px monospace;letter-spacing:6px;"
                        + "padding:4px\">" + esc(code) + "</div>");
            }
            if (p.length >= 2 && p[1].equals("app")) {
                return portalPage(p);
            }
            if (path.equals("/tutorial")) {
                return page(200, "Tutorial", "<h1>Setting up a door controller</h1><ol>"
                        + "<li>Power the module and join its Wi-Fi access point (DEI_...).</li>"
                        + "<li>Choose your home Wi-Fi in the app and send it to the module.</li>"
                        + "<li>Save the devices under the case phone and case code.</li>"
                        + "<li>Register them to your account and open the door from the door list.</li></ol>");
            }
            return page(404, "Not found", "<p>Nothing at " + esc(path) + "</p>");
        }

        /** /app/{pushType}/{GUID}/-2/{loginToken}: the portal page of the user the token belongs to. */
        Reply portalPage(String[] p) {
            LoginToken t = p.length == 6 ? loginTokens.get(p[5]) : null;
            if (t == null) return page(404, "Portal", "<p>Unknown sign-in link. Please sign in again in the app.</p>");
            User u = t.user;
            if (!sessionValid(u, t.accessToken)) {
                return page(401, "Portal", "<p>Your session has ended. Please sign in again in the app.</p>");
            }
            StringBuilder b = new StringBuilder();
            b.append("<script>")
                    .append("function call(f,a){if(window.dei_app){if(a===undefined)dei_app[f]();else dei_app[f](a);}}")
                    .append("function fnWebview_callback(json,flag){document.getElementById('callback').textContent=json;}")
                    .append("window.onload=function(){call('onNotReadMsg',0);};</script>");
            b.append("<h1 id=\"user\">Signed in as ").append(esc(u.name)).append("</h1>");
            b.append("<p>User id ").append(esc(u.id)).append(", e-mail ").append(esc(u.email)).append("</p>");
            b.append("<p>Opened for task ").append(esc(t.task)).append(", device instance ").append(esc(t.instance))
                    .append(", language ").append(esc(t.lang)).append(". Unread messages: 0.</p>");
            JSONObject push = pushTokens.get(p[3]);
            b.append("<p>This phone (").append(esc(p[3])).append(", push type ").append(esc(p[2])).append("): ")
                    .append(push == null ? "no push registration"
                            : "push type " + push.optInt("push_type") + ", language " + push.optInt("push_lang"))
                    .append("</p><ul id=\"businesses\">");
            for (Biz biz : bizsOf(u)) {
                b.append("<li>").append(esc(biz.name)).append("<ul>");
                for (Sub s : subs) {
                    if (s.bizId != biz.id) continue;
                    b.append("<li>").append(s.type == 0 ? "Default sub-unit" : esc(s.name)).append("<ul>");
                    for (Case c : cases) {
                        if (c.subId != s.id) continue;
                        b.append("<li>Case ").append(esc(c.name)).append(" ").append(esc((c.phone + " " + c.address).trim()))
                                .append(": ");
                        List<String> names = new ArrayList<>();
                        for (Device d : devices.values()) {
                            if (d.caseId == c.id) names.add(esc(d.name) + " [" + esc(d.id) + "]");
                        }
                        b.append(names.isEmpty() ? "no devices" : String.join(", ", names)).append("</li>");
                    }
                    b.append("</ul></li>");
                }
                b.append("</ul></li>");
            }
            b.append("</ul><p><button onclick=\"call('onBackHome')\">Back</button> ")
                    .append("<button onclick=\"call('onAddNewDevice')\">Add device</button> ")
                    .append("<button id=\"logout\" onclick=\"call('onWebLogout')\">Log out</button></p>")
                    .append("<pre id=\"callback\"></pre>");
            return page(200, "Portal", b.toString());
        }
    }
}
