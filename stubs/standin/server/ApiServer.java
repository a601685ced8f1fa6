/**
 * API server stand-in (the app's back end is not served): a small HTTP server (JDK HttpServer + Gson) with
 * in-memory state that does the work of every ApiService call, POST /api/<method> (JSON body for Map
 * arguments, query parameters for scalar ones, "Authorization: Bearer <token>" for the user). It also serves
 * uploaded images, generated APK and firmware files (/files/...), an OSS-style object store (PUT/HEAD/GET of
 * /oss/<bucket>/<key> or /<bucket>/<key>), the WeChat code-to-openid exchange (GET /sns/oauth2/access_token, each
 * code once; a code from weChatCode(account) answers that account's openid, any other code stands for an account
 * of its own) and report PDFs made from the records it holds (GET /api/reportFile?userId=&fileName=).
 * It runs plain http: GET /api/certificate answers 404, so the app logs "证书下载失败" and goes on.
 * SMS codes are printed to the console and readable with lastSmsCode(phone).
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the app's whole back end from a single in-memory object. Each request is first read into
 * memory. For `/api/` calls, the body is parsed into a `Req`, and `route` is then run inside
 * `synchronized(this)`. Its result or `Fail` is wrapped in a resultCode/resultMsg/resultData
 * envelope sent with HTTP 200; a `DataFail` adds resultData to a failing code. The other contexts
 * and the public `synchronized` set-up methods read and change the same maps under the same lock,
 * so a set-up call is seen by the next request. The WeChat code sets are concurrent collections,
 * so `weChatCode` and `handleWeChat` use them without that lock.
 */
public class ApiServer {
    private static final String[] AES_KEYS = {"AES_KEY_16_CHARS", "AES_KEY_16_BYTES"};
    private static final int SAMPLE_RATE = 256;
    private static final int FAMILY_MAX = 3;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] imSecret = new byte[32];

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();          // phone -> {code, millis}
    private final Set<String> usedWeChatCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> weChatAccounts = new ConcurrentHashMap<>();   // code -> WeChat account
    private final Map<String, Family> families = new LinkedHashMap<>();
    private final Map<String, Map<String, List<Map<String, Object>>>> records = new HashMap<>();
    private final Map<String, Map<Integer, Map<String, Object>>> screenInfos = new HashMap<>();
    private final List<Map<String, Object>> screenServices = new ArrayList<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final List<Map<String, Object>> symptoms = new ArrayList<>();
    private final List<Map<String, Object>> ecgData = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final Map<String, Map<String, Object>> prejudges = new HashMap<>();   // userId/fileName
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final Map<String, Map<String, Object>> doctors = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> doctorHistory = new HashMap<>();
    private final Map<String, Map<String, Object>> imAccounts = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();              // /files/<name>
    private final Map<String, byte[]> objects = new HashMap<>();            // OSS key -> content
    private final Map<String, Long> objectTimes = new HashMap<>();
    private final Map<String, String[]> ossCredentials = new HashMap<>();   // akid -> {secret, token, expiry millis}
    private int notifyOutages;
    private final Map<String, String> firmware = new HashMap<>();           // model -> latest version
    private final List<Map<String, String>> useLogs = new ArrayList<>();
    private final Map<String, Object> appVersion = new LinkedHashMap<>();
    private final Map<String, String> catalog = new LinkedHashMap<>();
    private final Map<String, String> glossary = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> questionnaires = new HashMap<>();   // userId -> answers
    /** Screening categories; classificationId = index + 1. */
    private static final String[] CLASSIFICATIONS = {"心血管风险筛查", "心律失常筛查"};
    private int nextId = 1;

    private static class User {
        final Map<String, Object> info = new LinkedHashMap<>();
        String password;
        final Map<String, String> openIds = new HashMap<>();

        String id() {
            return (String) info.get("userId");
        }

        String phone() {
            return (String) info.get("phone");
        }
    }

    private static class Family {
        String fid, familyName, familyIcon, owner, createTime;
        final List<String> members = new ArrayList<>();
    }

    private static class Req {
        String method, path, host, token;
        Map<String, String> query = new HashMap<>();
        Map<String, Object> body = new HashMap<>();
        byte[] raw;
        String contentType;
        User user;

        String q(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        String b(String name) {
            return str(body.get(name));
        }

        String base() {
            return "http://" + host + "/";
        }
    }

    private static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private ApiServer(int port) throws IOException {
        random.nextBytes(imSecret);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handleApi);
        server.createContext("/files/", this::handleFile);
        server.createContext("/sns/", this::handleWeChat);
        server.createContext("/questionnaire", this::handleQuestionnaire);
        server.createContext("/", this::handleObject);
        server.setExecutor(executor);
        seed();
        server.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized String lastSmsCode(String phone) {
        String[] code = smsCodes.get(phone);
        return code == null ? null : code[0];
    }

    /** Publishes a new app version; getAppVersion then offers it to older clients. */
    public synchronized void publishAppVersion(String version, int force) {
        String name = "app-" + version + ".apk";
        blobs.put(name, zip("AndroidManifest.xml", ("versionName=" + version + "\n").getBytes(StandardCharsets.UTF_8),
                "classes.dex", randomBytes(4096)));
        appVersion.clear();
        appVersion.put("version", version);
        appVersion.put("downloadUrl", "files/" + name);
        appVersion.put("minVersion", force == 1 ? version : "1.0.0");
        appVersion.put("remark", "新版本 " + version);
        appVersion.put("force", force);
    }

    /** Sets the latest firmware of a device model ("BENECARE_B", "BENECARE_U"). */
    public synchronized void setLatestFirmware(String model, String version) {
        firmware.put(model, version);
        byte[] bin = randomBytes(8192);
        String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}";
        blobs.put("fw-" + model + "-" + version + ".zip", zip("manifest.json", manifest.getBytes(StandardCharsets.UTF_8),
                "app.bin", bin, "app.dat", sha256(bin)));
    }

    /**
     * Registers a recorder of a channel, with no guard session: purpose (1 shared, 2 personal), white-list
     * status (0 = unusable), bound phone.
     */
    public synchronized void setDevice(String mac, int purpose, int whiteStatus, String bindPhone) {
        devices.remove(mac.toUpperCase(Locale.ROOT));
        Map<String, Object> d = device(mac);
        d.put("purpose", purpose);
        d.put("whiteStatus", whiteStatus);
        d.put("bindPhone", bindPhone);
    }

    /** A copy of a recorder's record (purpose, inService, bindPhone, whiteStatus, startTime, userName...). */
    public synchronized Map<String, Object> deviceRecord(String mac) {
        return new LinkedHashMap<>(device(mac));
    }

    /** Offers a screening service of the catalogue to the users of a device. */
    public synchronized void addScreeningService(String mac, int classificationId) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", nextId++);
        s.put("mac", mac);
        s.put("classificationId", classificationId);
        s.put("name", classificationId >= 1 && classificationId <= CLASSIFICATIONS.length
                ? CLASSIFICATIONS[classificationId - 1] : "筛查服务" + classificationId);
        Calendar c = Calendar.getInstance();
        s.put("startTime", fmt(c.getTime()));
        c.add(Calendar.YEAR, 1);
        s.put("endTime", fmt(c.getTime()));
        s.put("channelName", "默认渠道");
        s.put("activated", false);
        screenServices.add(s);
    }

    /** Registers an account whose profile is complete (as after the first-login profile screen); once a phone. */
    public synchronized String registerUser(String phone, String name, String password) {
        return registerUser(phone, name, password, "", phone);
    }

    /** The same, with the account's e-mail and user name (password login takes either). */
    public synchronized String registerUser(String phone, String name, String password, String email, String username) {
        if (userByPhone(phone) != null) {
            return userByPhone(phone).id();
        }
        User u = createUser(phone);
        u.info.put("name", name);
        u.info.put("email", email);
        u.info.put("username", username);
        u.info.put("isCreate", 1);
        u.password = password;
        return u.id();
    }

    /** Lets every OSS credential issued so far expire now (as STS credentials do after their hour). */
    public synchronized void expireOssCredentials() {
        for (String[] cred : ossCredentials.values()) cred[2] = "0";
    }

    /** A fresh code for the named WeChat account, as WeChat's app hands one over after the user allows a sign-in. */
    public String weChatCode(String account) {
        String code = "wx" + Long.toHexString(random.nextLong());
        weChatAccounts.put(code, account);
        return code;
    }

    /** Whether notifyServer has registered the user's file (isServerFileExists answers 200). */
    public synchronized boolean hasEcgFile(String userId, String fileName) {
        return findData(userId, fileName) != null;
    }

    /** The next notifyServer call fails as a busy server answers. */
    public synchronized void failNextNotify() {
        notifyOutages++;
    }

    /**
     * Takes an ECG file as the app's upload does: its content is PUT into the object store under
     * type/userId/fileName ("holter" or "timer"), then notifyServer registers it.
     */
    public synchronized void uploadEcgFile(String type, String userId, String fileName, String device, String startTime,
                                           int leadNum, byte[] content) {
        objects.put(type + "/" + userId + "/" + fileName, content);
        objectTimes.put(type + "/" + userId + "/" + fileName, System.currentTimeMillis());
        Req r = new Req();
        r.body.put("auditId", userId);
        r.body.put("userId", userId);
        r.body.put("fileName", fileName);
        r.body.put("device", device);
        r.body.put("fileLength", String.valueOf(content.length));
        r.body.put("leadNum", String.valueOf(leadNum));
        r.body.put("startTime", startTime);
        notifyServer(r);
    }

    /** Whether an access token still opens the session it was issued for. */
    public synchronized boolean isSignedIn(String accessToken) {
        return accessTokens.containsKey(accessToken);
    }

    /** Sets up a family created by the first user, with the others as members. */
    public synchronized void addFamily(String familyName, String... userIds) {
        Family f = newFamily(familyName, "", userIds[0]);
        for (int i = 1; i < userIds.length; i++) f.members.add(userIds[i]);
    }

    public synchronized List<Map<String, String>> useLogs() {
        return new ArrayList<>(useLogs);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        ApiServer s = start(port);
        System.out.println("API server stand-in on http://127.0.0.1:" + s.port() + "/");
    }

    private void seed() {
        catalog.put("心悸", "自觉心跳快、强或不规则");
        catalog.put("胸闷", "胸部憋闷、压迫感");
        catalog.put("胸痛", "胸前区疼痛或紧缩感");
        catalog.put("头晕", "头昏、眼前发黑或站立不稳");
        catalog.put("气短", "呼吸急促、喘不过气");
        catalog.put("乏力", "全身无力、容易疲劳");
        glossary.put("信号质量良好", "记录中大部分时段波形清晰、无明显干扰，可用于分析。");
        glossary.put("信号质量差", "记录中较多时段存在饱和或强干扰，分析结果仅供参考，建议重新佩戴后记录。");
        glossary.put("导联脱落", "记录的波形几乎是一条直线，通常是电极未贴牢或导联线脱落。");
        glossary.put("记录时长充足", "记录时长达到 24 小时，可较完整地反映一天的心电变化。");
        glossary.put("记录时长不足", "记录时长不足 24 小时，偶发的心律变化可能未被记录到。");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handleApi(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.host = ex.getRequestHeaders().getFirst("Host");
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.query = parseQuery(ex.getRequestURI().getRawQuery());
        r.raw = readAll(ex.getRequestBody());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) r.token = auth.substring(7).trim();
        String name = r.path.substring("/api/".length());
        if (name.equals("certificate")) {
            send(ex, 404, "text/plain", "no certificate: this server runs plain http".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (name.equals("reportFile")) {
            byte[] pdf;
            synchronized (this) {
                pdf = reportPdf(r.q("userId"), r.q("fileName"));
            }
            if (pdf == null) send(ex, 404, "text/plain", "no such report".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/pdf", pdf);
            return;
        }
        if (r.contentType != null && r.contentType.contains("json") && r.raw.length > 0) {
            Map<String, Object> body = gson.fromJson(new String(r.raw, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() { }.getType());
            if (body != null) r.body = body;
        }
        Map<String, Object> env = new LinkedHashMap<>();
        try {
            Object data;
            synchronized (this) {
                data = route(name, r);
            }
            env.put("resultCode", "200");
            env.put("resultMsg", "成功");
            env.put("resultData", data);
        } catch (Fail f) {
            env.put("resultCode", f.code);
            env.put("resultMsg", f.getMessage());
            if (f instanceof DataFail) env.put("resultData", ((DataFail) f).data);
        } catch (RuntimeException e) {
            e.printStackTrace();
            env.put("resultCode", "500");
            env.put("resultMsg", "服务器错误：" + e);
        }
        send(ex, 200, "application/json;charset=UTF-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange ex) throws IOException {
        readAll(ex.getRequestBody());
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] data;
        synchronized (this) {
            data = blobs.get(name);
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        send(ex, 200, type, data);
    }

    private void handleWeChat(HttpExchange ex) throws IOException {
        readAll(ex.getRequestBody());
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String code = q.get("code");
        Map<String, Object> out = new LinkedHashMap<>();
        // The appid, secret and grant_type parameters are never read, so any values pass. WeChat
        // instead rejects a request whose app id or secret is wrong.
        if (!ex.getRequestURI().getPath().equals("/sns/oauth2/access_token") || code == null || code.isEmpty()) {
            out.put("errcode", 40029);
            out.put("errmsg", "invalid code");
        } else if (!usedWeChatCodes.add(code)) {
            out.put("errcode", 40163);
            out.put("errmsg", "code been used");
        } else {
            // The reply has no refresh_token. WeChat's response to this endpoint includes one
            // alongside access_token, expires_in, openid and scope.
            out.put("access_token", "wxat_" + md5(code + "_access"));
            out.put("expires_in", 7200);
            out.put("openid", "o" + md5(weChatAccounts.getOrDefault(code, code)).substring(0, 27));
            out.put("scope", "snsapi_userinfo");
        }
        send(ex, 200, "application/json;charset=UTF-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /** The questionnaire page (QuestionnaireActivity): GET shows the form with the user's last answers, POST keeps them. */
    private void handleQuestionnaire(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        String userId = parseQuery(ex.getRequestURI().getRawQuery()).getOrDefault("userId", "").replaceAll("[^0-9A-Za-z]", "");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>问卷调查</title></head><body>");
        Map<String, String> answers;
        synchronized (this) {
            if (ex.getRequestMethod().equals("POST")) questionnaires.put(userId, parseQuery(new String(raw, StandardCharsets.UTF_8)));
            answers = questionnaires.getOrDefault(userId, new HashMap<>());
        }
        if (ex.getRequestMethod().equals("POST")) {
            html.append("<p>提交成功，感谢您的参与！</p>");
        } else {
            html.append("<form method=\"post\" action=\"questionnaire?userId=").append(userId).append("\">");
            for (String[] q : QUESTIONS) {
                html.append("<p>").append(q[1]).append("</p>");
                for (int i = 2; i < q.length; i++) {
                    html.append("<label><input type=\"radio\" name=\"").append(q[0]).append("\" value=\"").append(q[i])
                            .append(q[i].equals(answers.get(q[0])) ? "\" checked>" : "\">").append(q[i]).append("</label> ");
                }
            }
            html.append("<p><button type=\"submit\">提交</button></p></form>");
        }
        send(ex, 200, "text/html;charset=UTF-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static final String[][] QUESTIONS = {
            {"symptom", "近一个月是否有心悸、胸闷或胸痛？", "没有", "偶尔", "经常"},
            {"exercise", "每周运动几次（每次 30 分钟以上）？", "0 次", "1~2 次", "3 次以上"},
            {"sleep", "睡眠情况如何？", "良好", "一般", "较差"},
    };

    /** OSS-style object store: PUT/HEAD/GET of /oss/<bucket>/<key> (or /<bucket>/<key>). */
    private void handleObject(HttpExchange ex) throws IOException {
        byte[] content = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/oss/")) path = path.substring(4);
        int slash = path.indexOf('/', 1);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        String requestId = Long.toHexString(random.nextLong()).toUpperCase(Locale.ROOT);
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        String method = ex.getRequestMethod();
        if (!key.matches("(timer|holter)/[^/]+/[^/]+")) {
            ossError(ex, 403, "AccessDenied", "key not allowed: " + key, requestId);
            return;
        }
        byte[] data;
        long time;
        synchronized (this) {
            if (method.equals("PUT")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String akid = auth != null && auth.startsWith("OSS ") && auth.contains(":")
                        ? auth.substring(4, auth.lastIndexOf(':')) : "";
                String[] cred = ossCredentials.get(akid);
                // Only the AccessKeyId, its expiry and the x-oss-security-token header are
                // checked. The signature after the last colon of the Authorization header is never
                // verified. OSS instead rejects a PUT whose request signature does not match the
                // secret.
                if (cred == null || Long.parseLong(cred[2]) < System.currentTimeMillis()
                        || !cred[1].equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))) {
                    ossError(ex, 403, "InvalidAccessKeyId", "unknown or expired credentials", requestId);
                    return;
                }
                objects.put(key, content);
                objectTimes.put(key, System.currentTimeMillis());
            }
            data = objects.get(key);
            time = objectTimes.getOrDefault(key, 0L);
        }
        if (data == null) {
            ossError(ex, 404, "NoSuchKey", "The specified key does not exist.", requestId);
            return;
        }
        ex.getResponseHeaders().set("ETag", "\"" + hex(digest("MD5", data)).toUpperCase(Locale.ROOT) + "\"");
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(time)));
        if (method.equals("PUT")) {
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, "application/octet-stream", data);
            return;
        }
        ex.close();
    }

    private void ossError(HttpExchange ex, int status, String code, String msg, String requestId) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + msg
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
        } else {
            send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---------------------------------------------------------------- routes

    private Object route(String name, Req r) {
        switch (name) {
            // account
            case "refreshToken": return refreshToken(r);
            case "smsCode1": return smsCode1(r);
            case "smsCode": return smsCode(r);
            case "login": return login(r);
            case "otherLogin": return otherLogin(r);
            case "resetPassword": return resetPassword(r);
            case "logout": auth(r); accessTokens.remove(r.token); return null;
            case "cancel": return cancel(auth(r));
            case "bindList": return bindList(r.q("userId"));
            case "bind": return bind(auth(r));
            case "unbind": auth(r).user.openIds.remove(r.b("source")); return null;
            case "verify": return verify(auth(r));
            case "userInfo": return userView(auth(r).user);
            case "baseInfo": return userView(user(r.q("userId")));
            case "updateInfo": return updateInfo(auth(r));
            case "uploadImage": return uploadImage(r);
            // family
            case "familyInfo": return familyInfo(auth(r));
            case "familyUserList": return familyUserList(auth(r));
            case "interpret": return interpret(auth(r));
            case "memberUnbid": return memberUnbid(auth(r));
            case "createFamily": return createFamily(auth(r));
            case "addFamilyMember": return addFamilyMember(auth(r));
            case "findUser": return findUser(auth(r));
            // health record
            case "firstAidMessage": return firstAidMessage(auth(r));
            case "addEmergencyContact": return addRecord(auth(r), "contact");
            case "updateEmergencyContact": return updateRecord(auth(r), "contact");
            case "getMedicalRecord": return getMedicalRecord(auth(r));
            case "addMedicalRecord": return upsertSingle(auth(r), "medical");
            case "updateMedicalRecord": return upsertSingle(auth(r), "medical");
            case "addFamilyDisease": return addRecord(auth(r), "disease");
            case "updateFamilyDisease": return updateRecord(auth(r), "disease");
            case "habitsCustomsInfo": return single(auth(r), "habits");
            case "addLifeHabit": return upsertSingle(auth(r), "habits");
            case "updateLifeHabit": return upsertSingle(auth(r), "habits");
            case "getPhysicalExamination": return list(auth(r), "exam");
            case "addPhysicalExamination": return addRecord(auth(r), "exam");
            case "updatePhysicalExamination": return updateRecord(auth(r), "exam");
            case "deletePhysicalExaminationReportPic": return deletePic(auth(r), "exam");
            case "visitingRecord": return list(auth(r), "visit");
            case "addVisitingRecord": return addVisit(auth(r));
            case "updateVisitingRecord": return updateVisit(auth(r));
            case "deleteVisitingRecordPic": return deletePic(auth(r), "visit");
            case "getVisitingDrug": return visitDrugs(auth(r).user.id(), toInt(r.q("id")));
            case "getUserLastMedicationRecord": return lastMedication(auth(r).user.id());
            case "addUseMedicationRecord": return addRecord(auth(r), "drug");
            case "updateUseMedicationRecord": return updateRecord(auth(r), "drug");
            case "deleteVisitingRecordMedicationPic": return deletePic(auth(r), "drug");
            // screening
            case "getClassificationList": auth(r); return classifications();
            case "isExistScreeningServices": return isExistScreeningServices(auth(r));
            case "activationScreeningServices": return activateScreening(auth(r));
            case "getInfoByClassificationId": return screenInfo(auth(r).user.id(), toInt(r.q("id")));
            case "savePersonnelData": return savePersonnelData(auth(r));
            // devices, symptoms
            case "findChannelInfoByDevice": return channelInfo(device(r.q("mac")));
            case "addPhoneDeviceBind": return addPhoneDeviceBind(auth(r));
            case "appBindDevice": return appBindDevice(auth(r));
            case "appUnBindDevice": return appUnBindDevice(auth(r));
            case "getTimeByMac": return getTimeByMac(r);
            case "addChannelEquipment": auth(r); device(r.b("mac")).put("lastUserPhone", r.b("lastUserPhone")); return null;
            case "firmwareUpdate": return firmwareUpdate(auth(r));
            case "symptomAddShortTime": return symptomAddShortTime(r.q("name"));
            case "catalogListByName": return catalogListByName(r.q("name"));
            case "addUserSymptom": return addUserSymptom(auth(r));
            // ECG files and reports
            case "isServerFileExists": return isServerFileExists(r);
            case "notifyServer": return notifyServer(r);
            case "getEcgFileList": return getEcgFileList(auth(r));
            case "reportList": return reportList(auth(r));
            case "queryData": return queryData(auth(r));
            case "getAIPrejudge": return getAIPrejudge(r);
            case "glossary": return glossaryEntry(r);
            case "isBuyVerificationServiceLogs": auth(r); throw new Fail("0", "未购买认证服务");
            // messages, doctors
            case "appMessagePage": return messagePage(r.q("accountId"), toInt(r.q("page")), toInt(r.q("pageSize")));
            case "getMessageList": auth(r); return messagePage(r.q("userId"), toInt(r.q("page")), 10);
            case "messageState": return messageState(r);
            case "doctorList": return doctorList(auth(r));
            case "bindDoctor": return bindDoctor(auth(r));
            case "accountImport": return accountImport(r);
            // version, OSS, logs
            case "getAppVersion": return getAppVersion(r);
            case "getOssToken": return getOssToken();
            case "saveLastUseLog": return saveLastUseLog(auth(r));
            default: throw new Fail("404", "接口不存在：" + name);
        }
    }

    private Req auth(Req r) {
        String userId = r.token == null ? null : accessTokens.get(r.token);
        if (userId == null || !users.containsKey(userId)) throw new Fail("401", "登录已失效，请重新登录");
        r.user = users.get(userId);
        return r;
    }

    private User user(String userId) {
        User u = users.get(userId);
        if (u == null) throw new Fail("201", "用户不存在");
        return u;
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone())) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- account

    private Object smsCode1(Req r) {
        String phone = r.b("phone"), randstr = r.b("randstr");
        String expected = new StringBuilder(md5(phone + "_a_bmecg_" + randstr)).reverse().toString();
        String[] last = smsCodes.get(phone);
        // a wrong ticket, or a second code for the phone within 10 minutes, needs the graphic captcha
        if (phone.isEmpty() || randstr.isEmpty() || !expected.equals(r.b("ticket"))
                || last != null && System.currentTimeMillis() - Long.parseLong(last[1]) < 10 * 60 * 1000L) {
            throw new Fail("201", "需要图形验证");
        }
        return sendSms(phone);
    }

    /** Captcha tickets come from the captcha service, which this server cannot check: they must be present. */
    private Object smsCode(Req r) {
        if (r.b("phone").isEmpty() || r.b("randstr").isEmpty() || r.b("ticket").isEmpty()) {
            throw new Fail("201", "图形验证失败");
        }
        return sendSms(r.b("phone"));
    }

    private Object sendSms(String phone) {
        if (!phone.matches("1\\d{10}")) throw new Fail("201", "手机号格式不正确");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis())});
        System.out.println("[ApiServer] SMS code for " + phone + ": " + code);
        return null;
    }

    private void checkSms(String phone, String code) {
        String[] saved = smsCodes.get(phone);
        if (saved == null || !saved[0].equals(code)
                || System.currentTimeMillis() - Long.parseLong(saved[1]) > 5 * 60 * 1000L) {
            throw new Fail("201", "验证码错误或已过期");
        }
        smsCodes.remove(phone);
    }

    private static String decryptPassword(String cipherText) {
        if (cipherText == null || cipherText.isEmpty()) return "";
        for (String key : AES_KEYS) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
                return new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                // try the other key
            }
        }
        throw new Fail("201", "密码格式错误");
    }

    private User createUser(String phone) {
        User u = new User();
        String id = hex(randomBytes(16));
        for (String f : new String[]{"userId", "name", "username", "email", "phone", "sex", "height", "weight", "birthday", "abo",
                "rh", "headPic", "heart", "realName", "idType", "idNumber", "createTime", "diseaseHistory"}) {
            u.info.put(f, "");
        }
        u.info.put("userId", id);
        u.info.put("username", phone);
        u.info.put("phone", phone);
        u.info.put("name", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
        u.info.put("createTime", fmt(new Date()));
        u.info.put("isCreate", 0);
        users.put(id, u);
        return u;
    }

    private Map<String, Object> issueTokens(User u) {
        String access = hex(randomBytes(20)), refresh = hex(randomBytes(20));
        accessTokens.put(access, u.id());
        refreshTokens.put(refresh, u.id());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("access_token", access);
        out.put("refresh_token", refresh);
        out.put("expires_in", 30 * 24 * 3600);
        out.put("info", userView(u));
        return out;
    }

    private Object login(Req r) {
        if (!r.b("code").isEmpty()) {
            String phone = r.b("phone");
            checkSms(phone, r.b("code"));
            User u = userByPhone(phone);
            return issueTokens(u == null ? createUser(phone) : u);
        }
        String password = decryptPassword(r.b("password"));
        User found = null;
        for (User u : users.values()) {
            for (String k : new String[]{"phone", "email", "username"}) {
                String v = r.b(k);
                if (!v.isEmpty() && v.equals(u.info.get(k))) found = u;
            }
        }
        if (found == null) throw new Fail("201", "账号不存在");
        if (found.password == null) throw new Fail("201", "该账号未设置密码，请使用验证码登录");
        if (!found.password.equals(password)) throw new Fail("201", "账号或密码错误");
        return issueTokens(found);
    }

    private Object otherLogin(Req r) {
        String openId = r.b("openId"), source = r.b("source");
        if (openId.isEmpty() || source.isEmpty()) throw new Fail("201", "参数错误");
        String phone = r.b("phoneNumber");
        if (!phone.isEmpty()) {
            checkSms(phone, r.b("code"));
            User u = userByPhone(phone);
            if (u == null) u = createUser(phone);
            for (User other : users.values()) {
                if (other != u && openId.equals(other.openIds.get(source))) other.openIds.remove(source);
            }
            u.openIds.put(source, openId);
            String pwd = decryptPassword(r.b("password"));
            if (!pwd.isEmpty()) u.password = pwd;
            return issueTokens(u);
        }
        for (User u : users.values()) {
            if (openId.equals(u.openIds.get(source))) return issueTokens(u);
        }
        throw new Fail("400", "该账号未绑定手机号");
    }

    private Object refreshToken(Req r) {
        String userId = refreshTokens.remove(r.b("refreshToken"));
        if (userId == null || !users.containsKey(userId)) throw new Fail("401", "refresh token 无效");
        accessTokens.values().removeIf(userId::equals);
        Map<String, Object> out = issueTokens(users.get(userId));
        out.remove("info");
        return out;
    }

    private Object resetPassword(Req r) {
        String phone = r.b("phone");
        User u = userByPhone(phone);
        if (u == null) throw new Fail("201", "账号不存在");
        String pwd = decryptPassword(r.b("password"));
        if (pwd.isEmpty()) throw new Fail("201", "密码不能为空");
        checkSms(phone, r.b("code"));
        u.password = pwd;
        return null;
    }

    private Object cancel(Req r) {
        String phone = r.b("phone");
        if (!phone.equals(r.user.phone())) throw new Fail("201", "手机号与当前账号不一致");
        checkSms(phone, r.b("code"));
        String id = r.user.id();
        users.remove(id);
        accessTokens.values().removeIf(id::equals);
        refreshTokens.values().removeIf(id::equals);
        records.remove(id);
        for (Iterator<Family> it = families.values().iterator(); it.hasNext(); ) {
            Family f = it.next();
            f.members.remove(id);
            if (id.equals(f.owner)) it.remove();
        }
        return null;
    }

    private Object bindList(String userId) {
        User u = user(userId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("wechat", u.openIds.containsKey("wechat") ? 1 : 0);
        out.put("qq", u.openIds.containsKey("qq") ? 1 : 0);
        out.put("password", u.password == null ? 0 : 1);
        return out;
    }

    private Object bind(Req r) {
        String source = r.b("source"), openId = r.b("openId");
        if (source.isEmpty() || openId.isEmpty()) throw new Fail("201", "参数错误");
        for (User u : users.values()) {
            if (u != r.user && openId.equals(u.openIds.get(source))) throw new Fail("201", "该账号已绑定其他用户");
        }
        r.user.openIds.put(source, openId);
        return null;
    }

    private Object verify(Req r) {
        if (r.b("realName").isEmpty() || r.b("idNumber").isEmpty()) throw new Fail("201", "请填写完整的实名信息");
        r.user.info.put("realName", r.b("realName"));
        r.user.info.put("idType", r.b("idType"));
        r.user.info.put("idNumber", r.b("idNumber"));
        return null;
    }

    private Map<String, Object> userView(User u) {
        return new LinkedHashMap<>(u.info);
    }

    private Object updateInfo(Req r) {
        for (String f : new String[]{"name", "realName", "sex", "birthday", "height", "weight", "heart", "headPic", "rh",
                "abo", "diseaseHistory"}) {
            if (r.body.containsKey(f)) r.user.info.put(f, r.b(f));
        }
        r.user.info.put("isCreate", 1);
        return userView(r.user);
    }

    private Object uploadImage(Req r) {
        String ct = r.contentType == null ? "" : r.contentType;
        int i = ct.indexOf("boundary=");
        if (i < 0) throw new Fail("201", "请使用 multipart 上传");
        String boundary = ct.substring(i + 9).replace("\"", "");
        byte[] photo = multipartPart(r.raw, boundary, "photo");
        if (photo == null || photo.length == 0) throw new Fail("201", "缺少图片");
        String fileName = r.q("fileName");
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".jpg";
        String name = "img-" + hex(randomBytes(8)) + ext;
        blobs.put(name, photo);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("headPic", r.base() + "files/" + name);
        return out;
    }

    private static byte[] multipartPart(byte[] raw, String boundary, String field) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int headerStart = pos + delim.length + 2;
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(raw, delim, headerStart);
            if (headerEnd < 0 || next < 0) return null;
            String headers = new String(raw, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + field + "\"")) {
                int start = headerEnd + 4, end = next - 2;
                byte[] out = new byte[Math.max(0, end - start)];
                System.arraycopy(raw, start, out, 0, out.length);
                return out;
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- family

    private Family familyOf(String userId) {
        for (Family f : families.values()) {
            if (f.members.contains(userId)) return f;
        }
        return null;
    }

    private boolean mayRead(User caller, String userId) {
        if (caller.id().equals(userId)) return true;
        Family f = familyOf(caller.id());
        return f != null && f.members.contains(userId);
    }

    private Object familyInfo(Req r) {
        Family f = familyOf(r.user.id());
        if (f == null) throw new Fail("201", "尚未创建家庭");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("state", 2);
        out.put("fid", f.fid);
        out.put("account", users.containsKey(f.owner) ? users.get(f.owner).phone() : "");
        out.put("familyName", f.familyName);
        out.put("familyIcon", f.familyIcon);
        out.put("createTime", f.createTime);
        out.put("users", familyUsers(f));
        return out;
    }

    private List<Object> familyUsers(Family f) {
        List<Object> list = new ArrayList<>();
        for (String id : f.members) {
            if (users.containsKey(id)) list.add(userView(users.get(id)));
        }
        return list;
    }

    private Object familyUserList(Req r) {
        Family f = familyOf(r.user.id());
        if (f == null) return new ArrayList<>(Collections.singletonList(userView(r.user)));
        return familyUsers(f);
    }

    /** Paid interpretations of this month for the given members: none bought, so nothing remains. */
    private Object interpret(Req r) {
        Object ids = r.body.get("userIdList");
        List<String> userIds = new ArrayList<>();
        if (ids instanceof List) for (Object o : (List<?>) ids) userIds.add(str(o));
        String month = new SimpleDateFormat("yyyy-MM", Locale.ROOT).format(new Date());
        int monthNum = 0, used = 0;
        for (Map<String, Object> d : ecgData) {
            if (!userIds.contains(str(d.get("userId"))) || !mayRead(r.user, str(d.get("userId")))) continue;
            if (str(d.get("uploadTime")).startsWith(month)) monthNum++;
            if ("1".equals(d.get("isBuy"))) used++;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("totalMonthNum", monthNum);
        out.put("totalUseNum", used);
        out.put("remainingNum", 0);
        return out;
    }

    private Object createFamily(Req r) {
        if (familyOf(r.user.id()) != null) throw new Fail("201", "您已在一个家庭中");
        if (r.b("familyName").isEmpty()) throw new Fail("201", "请输入家庭名称");
        newFamily(r.b("familyName"), r.b("familyIcon"), r.user.id());
        return null;
    }

    private Family newFamily(String familyName, String familyIcon, String owner) {
        Family f = new Family();
        f.fid = String.valueOf(nextId++);
        f.familyName = familyName;
        f.familyIcon = familyIcon;
        f.owner = owner;
        f.createTime = fmt(new Date());
        f.members.add(owner);
        families.put(f.fid, f);
        return f;
    }

    private Object addFamilyMember(Req r) {
        Family f = familyOf(r.user.id());
        if (f == null) throw new Fail("201", "请先创建家庭");
        String memberId = r.b("username");
        User member = users.get(memberId);
        if (member == null) member = userByPhone(memberId);
        if (member == null) throw new Fail("201", "用户不存在");
        if (familyOf(member.id()) != null) throw new Fail("201", "该用户已加入其他家庭");
        if (f.members.size() >= FAMILY_MAX) throw new Fail("201", "家庭成员已满");
        f.members.add(member.id());
        return null;
    }

    private Object memberUnbid(Req r) {
        Family f = familyOf(r.user.id());
        String memberId = r.b("userId");
        if (f == null || !f.members.contains(memberId)) throw new Fail("201", "该用户不是家庭成员");
        if (!f.owner.equals(r.user.id()) && !memberId.equals(r.user.id())) throw new Fail("201", "只有创建者可以移除成员");
        f.members.remove(memberId);
        if (memberId.equals(f.owner)) {
            if (f.members.isEmpty()) families.remove(f.fid);
            else f.owner = f.members.get(0);
        }
        return null;
    }

    private Object findUser(Req r) {
        String key = r.q("username");
        User u = userByPhone(key);
        if (u == null) u = users.get(key);
        if (u == null) throw new Fail("201", "用户不存在");
        return userView(u);
    }

    // ---------------------------------------------------------------- health record (generic per-user store)

    private List<Map<String, Object>> coll(String userId, String name) {
        return records.computeIfAbsent(userId, k -> new HashMap<>()).computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Copies a request map into a record: int fields as ints, pics as [{id:int, picAddress}], others as strings. */
    private Map<String, Object> toRecord(Map<String, Object> body, String collection) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String k = e.getKey();
            if (k.equals("visitingRecordMedications") || k.equals("appKey")) continue;
            if (k.equals("pics")) rec.put(k, pics(e.getValue()));
            else if (intField(collection, k)) rec.put(k, toInt(str(e.getValue())));
            else rec.put(k, str(e.getValue()));
        }
        return rec;
    }

    private static boolean intField(String collection, String key) {
        if (key.equals("id")) return !collection.equals("disease");
        return key.equals("visitingId") || key.equals("itemType");
    }

    private List<Object> pics(Object value) {
        List<Object> out = new ArrayList<>();
        if (!(value instanceof List)) return out;
        for (Object o : (List<?>) value) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            Map<String, Object> pic = new LinkedHashMap<>();
            int id = toInt(str(m.get("id")));
            pic.put("id", id == 0 ? nextId++ : id);
            pic.put("picAddress", str(m.get("picAddress")));
            out.add(pic);
        }
        return out;
    }

    private Map<String, Object> defaults(String collection, Map<String, Object> rec, String userId) {
        switch (collection) {
            case "contact":
                rec.put("userId", userId);
                rec.putIfAbsent("createTime", fmt(new Date()));
                break;
            case "habits":
                rec.put("userId", userId);
                rec.putIfAbsent("smoke", "0");
                rec.putIfAbsent("drink", "0");
                rec.putIfAbsent("createTime", fmt(new Date()));
                rec.put("updateTime", fmt(new Date()));
                break;
            case "visit":
                rec.putIfAbsent("visitingTime", "");
                rec.putIfAbsent("pics", new ArrayList<>());
                break;
            case "exam":
                rec.putIfAbsent("pics", new ArrayList<>());
                break;
            case "drug":
                rec.putIfAbsent("visitingId", 0);
                rec.putIfAbsent("itemType", 0);
                rec.putIfAbsent("pics", new ArrayList<>());
                break;
            default:
        }
        return rec;
    }

    private Map<String, Object> insert(String userId, String collection, Map<String, Object> body) {
        Map<String, Object> rec = defaults(collection, toRecord(body, collection), userId);
        int id = nextId++;
        rec.put("id", collection.equals("disease") ? (Object) String.valueOf(id) : (Object) id);
        coll(userId, collection).add(rec);
        return rec;
    }

    private Map<String, Object> find(String userId, String collection, String id) {
        for (Map<String, Object> rec : coll(userId, collection)) {
            if (str(rec.get("id")).equals(id)) return rec;
        }
        throw new Fail("201", "记录不存在");
    }

    private Object addRecord(Req r, String collection) {
        if (collection.equals("contact") && coll(r.user.id(), "contact").size() >= 4) throw new Fail("201", "紧急联系人最多 4 位");
        insert(r.user.id(), collection, r.body);
        return null;
    }

    private Object updateRecord(Req r, String collection) {
        Map<String, Object> rec = find(r.user.id(), collection, r.b("id"));
        Map<String, Object> changes = toRecord(r.body, collection);
        changes.remove("id");
        rec.putAll(changes);
        defaults(collection, rec, r.user.id());
        return null;
    }

    private Object list(Req r, String collection) {
        List<Map<String, Object>> out = new ArrayList<>(coll(r.user.id(), collection));
        String timeKey = collection.equals("visit") ? "visitingTime" : "examinationTime";
        out.sort((a, b) -> str(b.get(timeKey)).compareTo(str(a.get(timeKey))));
        return out;
    }

    private Object single(Req r, String collection) {
        List<Map<String, Object>> list = coll(r.user.id(), collection);
        return list.isEmpty() ? null : list.get(0);
    }

    private Object upsertSingle(Req r, String collection) {
        List<Map<String, Object>> list = coll(r.user.id(), collection);
        if (list.isEmpty()) {
            insert(r.user.id(), collection, r.body);
        } else {
            Map<String, Object> changes = toRecord(r.body, collection);
            changes.remove("id");
            list.get(0).putAll(changes);
            defaults(collection, list.get(0), r.user.id());
        }
        return null;
    }

    private Object getMedicalRecord(Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> medical = coll(r.user.id(), "medical");
        if (medical.isEmpty()) insert(r.user.id(), "medical", new HashMap<>());    // every user has one
        out.put("id", medical.get(0).get("id"));
        out.put("anaphylaxis", str(medical.get(0).get("anaphylaxis")));
        out.put("familyDiseases", coll(r.user.id(), "disease"));
        return out;
    }

    private Object deletePic(Req r, String collection) {
        int picId = toInt(r.q("id"));
        if (picId == 0) return null;    // picture not saved with a record yet
        for (Map<String, Object> rec : coll(r.user.id(), collection)) {
            Object pics = rec.get("pics");
            if (pics instanceof List && ((List<?>) pics).removeIf(p -> toInt(str(((Map<?, ?>) p).get("id"))) == picId)) {
                return null;
            }
        }
        throw new Fail("201", "图片不存在");
    }

    private Object addVisit(Req r) {
        Map<String, Object> visit = insert(r.user.id(), "visit", r.body);
        saveDrugs(r, (Integer) visit.get("id"));
        return null;
    }

    private Object updateVisit(Req r) {
        updateRecord(r, "visit");
        saveDrugs(r, toInt(r.b("id")));
        return null;
    }

    /** Adds (id 0) or updates the drugs sent with a visit; an empty list leaves the visit's drugs alone. */
    private void saveDrugs(Req r, int visitId) {
        Object drugs = r.body.get("visitingRecordMedications");
        if (!(drugs instanceof List)) return;
        for (Object o : (List<?>) drugs) {
            @SuppressWarnings("unchecked")
            Map<String, Object> drug = new LinkedHashMap<>((Map<String, Object>) o);
            drug.put("visitingId", visitId);
            int id = toInt(str(drug.get("id")));
            if (id == 0) {
                insert(r.user.id(), "drug", drug);
            } else {
                Map<String, Object> rec = find(r.user.id(), "drug", String.valueOf(id));
                drug.remove("id");
                rec.putAll(toRecord(drug, "drug"));
            }
        }
    }

    private List<Map<String, Object>> visitDrugs(String userId, int visitId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : coll(userId, "drug")) {
            if (toInt(str(d.get("visitingId"))) == visitId) out.add(d);
        }
        return out;
    }

    /** Current medication: the drugs of the latest visit, or else the latest standalone medication records. */
    private List<Map<String, Object>> lastMedication(String userId) {
        Map<String, Object> latest = null;
        for (Map<String, Object> v : coll(userId, "visit")) {
            if (latest == null || str(v.get("visitingTime")).compareTo(str(latest.get("visitingTime"))) >= 0) latest = v;
        }
        List<Map<String, Object>> out = latest == null ? new ArrayList<>() : visitDrugs(userId, (Integer) latest.get("id"));
        if (out.isEmpty()) out = visitDrugs(userId, 0);
        return out;
    }

    private Object firstAidMessage(Req r) {
        User u = r.user;
        String id = u.id();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("userName", str(u.info.get("realName")).isEmpty() ? u.info.get("name") : u.info.get("realName"));
        out.put("abo", u.info.get("abo"));
        out.put("phone", u.phone());
        out.put("icon", u.info.get("headPic"));
        List<Map<String, Object>> medical = coll(id, "medical");
        out.put("anaphylaxis", medical.isEmpty() ? "" : str(medical.get(0).get("anaphylaxis")));
        out.put("emergencyContacts", coll(id, "contact"));
        out.put("familyDiseases", coll(id, "disease"));
        List<Object> meds = new ArrayList<>();
        for (Map<String, Object> d : lastMedication(id)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[]{"drugName", "drugDose", "drugNumber", "treatmentTotal", "visitingId"}) m.put(k, d.get(k));
            meds.add(m);
        }
        out.put("visitingRecordMedications", meds);
        return out;
    }

    // ---------------------------------------------------------------- screening

    private Object classifications() {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < CLASSIFICATIONS.length; i++) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", i + 1);
            c.put("name", CLASSIFICATIONS[i]);
            list.add(c);
        }
        return list;
    }

    private Object isExistScreeningServices(Req r) {
        String mac = r.q("mac");
        Map<String, Object> active = null;
        for (Map<String, Object> s : screenServices) {
            if (!mac.equalsIgnoreCase(str(s.get("mac")))) continue;
            if (!Boolean.TRUE.equals(s.get("activated"))) {
                Map<String, Object> out = new LinkedHashMap<>(s);
                out.remove("mac");
                out.remove("activated");
                out.remove("userId");
                return out;
            }
            if (r.user.id().equals(s.get("userId"))) active = s;
        }
        if (active == null) throw new Fail("201", "该设备没有筛查服务");
        int cid = (Integer) active.get("classificationId");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("classificationId", cid);
        Object info = screenInfo(r.user.id(), cid);
        if (info != null) out.put("personnelDatas", info);
        throw new DataFail("1000", info == null ? "请填写筛查资料" : "筛查资料已填写", out);
    }

    /** A non-200 reply that still carries resultData. */
    private static class DataFail extends Fail {
        final Object data;

        DataFail(String code, String msg, Object data) {
            super(code, msg);
            this.data = data;
        }
    }

    private Object activateScreening(Req r) {
        int id = toInt(r.q("mac"));
        for (Map<String, Object> s : screenServices) {
            if (toInt(str(s.get("id"))) == id) {
                if (Boolean.TRUE.equals(s.get("activated"))) throw new Fail("201", "服务已激活");
                s.put("activated", true);
                s.put("userId", r.user.id());
                return null;
            }
        }
        throw new Fail("201", "服务不存在");
    }

    private Map<String, Object> screenInfo(String userId, int classificationId) {
        Map<Integer, Map<String, Object>> byClass = screenInfos.get(userId);
        return byClass == null ? null : byClass.get(classificationId);
    }

    private Object savePersonnelData(Req r) {
        int cid = toInt(r.b("classificationId"));
        if (cid == 0) throw new Fail("201", "缺少筛查类别");
        Map<String, Object> info = screenInfos.computeIfAbsent(r.user.id(), k -> new HashMap<>())
                .computeIfAbsent(cid, k -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", nextId++);
                    return m;
                });
        for (String k : new String[]{"age", "sex", "sbp", "dbp", "ace", "drink", "smoke"}) info.put(k, toInt(r.b(k)));
        for (String k : new String[]{"fbg", "hdl", "tc"}) info.put(k, toDouble(r.b(k)));
        return null;
    }

    // ---------------------------------------------------------------- devices and symptoms

    private Map<String, Object> device(String mac) {
        if (mac == null || mac.isEmpty()) throw new Fail("201", "设备号不能为空");
        return devices.computeIfAbsent(mac.toUpperCase(Locale.ROOT), k -> {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("mac", k);
            d.put("purpose", 2);
            d.put("inService", false);
            d.put("bindPhone", "");
            d.put("whiteStatus", 1);
            d.put("startTime", "");
            d.put("userName", "");
            d.put("lastUserPhone", "");
            return d;
        });
    }

    private Object channelInfo(Map<String, Object> d) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"purpose", "inService", "bindPhone", "whiteStatus"}) out.put(k, d.get(k));
        return out;
    }

    private Object addPhoneDeviceBind(Req r) {
        Map<String, Object> d = device(r.b("realMac"));
        String bound = str(d.get("bindPhone"));
        if (toInt(str(d.get("purpose"))) == 2 && !bound.isEmpty() && !bound.equals(r.user.phone())) {
            throw new Fail("201", "设备已被其他用户绑定");
        }
        d.put("bindPhone", r.user.phone());
        return null;
    }

    private Object appBindDevice(Req r) {
        Map<String, Object> d = device(r.b("realMac"));
        if ("true".equals(r.b("isOpenGuard"))) {
            d.put("inService", true);
            d.put("startTime", fmt(new Date()));
            d.put("userName", r.user.info.get("name"));
        } else {
            d.put("inService", false);
            d.put("startTime", "");
        }
        return null;
    }

    private Object appUnBindDevice(Req r) {
        Map<String, Object> d = device(r.b("realMac"));
        if (r.user.phone().equals(d.get("bindPhone"))) d.put("bindPhone", "");
        d.put("inService", false);
        d.put("startTime", "");
        d.put("userName", "");
        return null;
    }

    private Object getTimeByMac(Req r) {
        Map<String, Object> d = device(r.q("mac"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("startTime", d.get("startTime"));
        out.put("systemTime", fmt(new Date()));
        out.put("userName", d.get("userName"));
        return out;
    }

    private Object firmwareUpdate(Req r) {
        String model = r.q("fsvn"), current = r.q("womd");
        String latest = firmware.get(model);
        Map<String, Object> out = new LinkedHashMap<>();
        boolean newer = latest != null && compareVersions(latest, current) > 0;
        out.put("version", newer ? latest : current);
        out.put("url", newer ? r.base() + "files/fw-" + model + "-" + latest + ".zip" : "");
        out.put("upGradation", newer);
        return out;
    }

    /** Sets one profile field of a user (as the profile screen leaves it). */
    public synchronized void setUserInfo(String userId, String field, String value) {
        user(userId).info.put(field, value);
    }

    /** The symptoms recorded with addUserSymptom, oldest first. */
    public synchronized List<Map<String, Object>> symptoms() {
        return new ArrayList<>(symptoms);
    }

    private boolean recentSymptom(String mac) {
        long now = System.currentTimeMillis();
        for (Map<String, Object> s : symptoms) {
            if (mac.equalsIgnoreCase(str(s.get("mac"))) && now - (Long) s.get("millis") < 5 * 60 * 1000L) return true;
        }
        return false;
    }

    private Object symptomAddShortTime(String mac) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("exist", recentSymptom(mac) ? 1 : 0);
        return out;
    }

    private Object catalogListByName(String name) {
        List<Object> list = new ArrayList<>();
        if (!name.contains("症状")) return list;
        for (Map.Entry<String, String> e : catalog.entrySet()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", e.getKey());
            m.put("description", e.getValue());
            list.add(m);
        }
        return list;
    }

    private Object addUserSymptom(Req r) {
        if (r.b("mac").isEmpty()) throw new Fail("201", "未连接设备");
        if (r.b("symptom").isEmpty()) throw new Fail("201", "请选择症状");
        if (recentSymptom(r.b("mac"))) throw new Fail("201", "5分钟内只能记录一次症状");
        Map<String, Object> s = toRecord(r.body, "symptom");
        s.put("userId", r.user.id());
        s.put("createTime", fmt(new Date()));
        s.put("millis", System.currentTimeMillis());
        symptoms.add(s);
        return null;
    }

    // ---------------------------------------------------------------- ECG files, data and reports

    private Map<String, Object> findData(String userId, String fileName) {
        for (Map<String, Object> d : ecgData) {
            if (userId.equals(d.get("userId")) && fileName.equals(d.get("fileName"))) return d;
        }
        return null;
    }

    private Object isServerFileExists(Req r) {
        if (findData(r.q("path"), r.q("type")) == null) throw new Fail("201", "文件不存在");
        return null;
    }

    /**
     * Registers an uploaded file: data record, and for Holter files an analysis, a report and a message. Records of
     * "timer/" objects are typed "常规" (routine), those of "holter/" objects "holter", as the app reads them.
     */
    private Object notifyServer(Req r) {
        if (notifyOutages > 0) {
            notifyOutages--;
            throw new Fail("500", "服务器繁忙，请稍后重试");
        }
        String userId = r.b("userId"), fileName = r.b("fileName");
        if (userId.isEmpty() || fileName.isEmpty()) throw new Fail("201", "参数错误");
        if (findData(userId, fileName) != null) throw new Fail("201", "文件已存在");
        String ecgType = null;
        byte[] content = null;
        for (String prefix : new String[]{"holter", "timer"}) {
            byte[] c = objects.get(prefix + "/" + userId + "/" + fileName);
            if (c != null) {
                ecgType = prefix.equals("timer") ? "常规" : prefix;
                content = c;
            }
        }
        if (content == null) throw new Fail("201", "文件未上传");
        int leadNum = Math.max(1, toInt(r.b("leadNum")));
        long seconds = content.length / (2L * leadNum * SAMPLE_RATE);
        String quality = signalQuality(Arrays.copyOfRange(content, headerSize(content), content.length));
        Date start = parseDate(r.b("startTime"));
        String now = fmt(new Date());

        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", (long) nextId++);
        d.put("userId", userId);
        d.put("fileName", fileName);
        d.put("recordTime", duration(seconds));
        d.put("uploadTime", now);
        d.put("startTime", fmt(start));
        d.put("device", r.b("device"));
        d.put("ecgType", ecgType);
        d.put("status", "1");
        d.put("flag", quality.equals("直线") ? "直线" : quality.equals("差") ? "质量劣" : "质量良好");
        d.put("isBuy", "0");
        d.put("auditId", r.b("auditId"));
        ecgData.add(d);

        User owner = users.get(userId);
        Map<String, Object> rep = new LinkedHashMap<>();
        rep.put("id", String.valueOf(nextId++));
        rep.put("startTime", fmt(start));
        rep.put("uploadTime", now);
        rep.put("userId", userId);
        rep.put("fileName", fileName);
        rep.put("fullName", owner == null ? "" : str(owner.info.get("name")));
        rep.put("device", r.b("device"));
        rep.put("ecgType", ecgType);
        rep.put("status", "1");
        rep.put("size", (long) content.length);
        reports.add(rep);
        if (!ecgType.equals("holter")) return null;

        List<String> keywords = new ArrayList<>();
        keywords.add(quality.equals("直线") ? "导联脱落" : quality.equals("差") ? "信号质量差" : "信号质量良好");
        keywords.add(seconds >= 24 * 3600 ? "记录时长充足" : "记录时长不足");
        int stars = quality.equals("直线") ? 1 : quality.equals("差") ? 2 : seconds >= 24 * 3600 ? 5 : seconds >= 3600 ? 4 : 3;
        Map<String, Object> ai = new LinkedHashMap<>();
        ai.put("startTime", fmt(start));
        ai.put("endTime", fmt(new Date(start.getTime() + seconds * 1000)));
        ai.put("collectTime", duration(seconds));
        ai.put("starLevel", stars);
        ai.put("starExplain", "数据质量 " + stars + " 星：" + String.join("，", keywords));
        ai.put("suggestion", stars >= 4 ? "数据完整，可提交医生解读。" : "建议检查电极贴合后重新记录，记录时长最好达到 24 小时。");
        ai.put("keywords", String.join(",", keywords));
        ai.put("fileName", fileName);
        ai.put("heartCheckTime", duration(seconds));
        prejudges.put(userId + "/" + fileName, ai);

        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("id", nextId++);
        msg.put("userId", userId);
        msg.put("createTime", now);
        msg.put("isRead", "0");
        msg.put("fileName", fileName);
        msg.put("type", "2");
        msg.put("msgTitle", "报告已生成");
        msg.put("msgContent", "您的心电记录 " + fileName + " 已完成分析，点击查看报告。");
        messages.add(msg);
        return null;
    }

    /** The report of a registered file as a one-page PDF (Helvetica, ASCII text); null if there is none. */
    private byte[] reportPdf(String userId, String fileName) {
        Map<String, Object> d = findData(userId, fileName);
        if (d == null) return null;
        Map<String, Object> ai = prejudges.get(userId + "/" + fileName);
        List<String> lines = new ArrayList<>();
        lines.add("File: " + fileName);
        lines.add("Type: " + ("holter".equals(d.get("ecgType")) ? "Holter" : "Routine") + " ECG");
        lines.add("Device: " + d.get("device"));
        lines.add("Recorded from: " + d.get("startTime"));
        lines.add("Duration: " + d.get("recordTime"));
        lines.add("Uploaded: " + d.get("uploadTime"));
        String flag = str(d.get("flag"));
        lines.add("Signal: " + (flag.equals("直线") ? "flat line (lead off)" : flag.contains("劣") ? "poor" : "good"));
        if (ai != null) lines.add("Data quality: " + ai.get("starLevel") + " of 5 stars");
        StringBuilder text = new StringBuilder("BT /F1 20 Tf 56 780 Td (ECG Report) Tj /F1 12 Tf");
        for (String line : lines) {
            text.append(" 0 -24 Td (").append(line.replaceAll("[^\\x20-\\x7E]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") Tj");
        }
        text.append(" ET");
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Bytes of the file header (EcgFileHeaderParse: 00 00 00 01 ..., 36 + L5 + L2 bytes) before the samples; 0 if none. */
    private static int headerSize(byte[] c) {
        if (c.length < 36 || c[0] != 0 || c[1] != 0 || c[2] != 0 || c[3] != 1) return 0;
        ByteBuffer b = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
        int l5 = b.getInt(26), l2 = l5 < 23 || l5 > c.length - 36 ? 0 : b.getInt(32 + l5);
        return l2 < 5 || l2 > c.length - 36 - l5 ? 0 : 36 + l5 + l2;
    }

    /** "直线" when the int16 samples hardly vary, "差" when many are clipped, else "良好". */
    private static String signalQuality(byte[] data) {
        int n = data.length / 2;
        if (n == 0) return "直线";
        double sum = 0, sumSq = 0;
        int clipped = 0;
        for (int i = 0; i < n; i++) {
            int v = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
            sum += v;
            sumSq += (double) v * v;
            if (v >= 32767 || v <= -32768) clipped++;
        }
        double mean = sum / n, sd = Math.sqrt(Math.max(0, sumSq / n - mean * mean));
        if (sd < 2) return "直线";
        return clipped > n / 20 ? "差" : "良好";
    }

    private Map<String, Object> page(List<Map<String, Object>> all, int page, int size) {
        int from = Math.max(0, (Math.max(1, page) - 1) * Math.max(1, size));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", all.size());
        out.put("datas", from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        return out;
    }

    private static boolean inRange(String time, String from, String to) {
        String day = dayKey(time);
        if (!from.isEmpty() && day.compareTo(dayKey(from)) < 0) return false;
        return to.isEmpty() || day.compareTo(dayKey(to)) <= 0;
    }

    /** getEcgFileList is called with shifted arguments: mac = userId, page = page size, pageSize = isHolter, type = page. */
    private Object getEcgFileList(Req r) {
        String userId = r.q("mac");
        if (!mayRead(r.user, userId)) throw new Fail("201", "无权查看该用户的数据");
        boolean holter = toInt(r.q("pageSize")) == 1;
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> d : ecgData) {
            if (!userId.equals(d.get("userId")) || holter != "holter".equals(d.get("ecgType"))) continue;
            if (!inRange(str(d.get("startTime")), r.q("startTime"), r.q("endTime"))) continue;
            Map<String, Object> item = new LinkedHashMap<>(d);
            item.remove("auditId");
            item.remove("startTime");
            list.add(item);
        }
        list.sort((a, b) -> str(b.get("uploadTime")).compareTo(str(a.get("uploadTime"))));
        return page(list, toInt(r.q("type")), Math.max(1, toInt(r.q("page"))));
    }

    /** reportList: type = isHolter, date = userId, sDate/eDate = range. */
    private Object reportList(Req r) {
        String userId = r.q("date");
        if (!mayRead(r.user, userId)) throw new Fail("201", "无权查看该用户的报告");
        boolean holter = toInt(r.q("type")) == 1;
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> rep : reports) {
            if (!userId.equals(rep.get("userId")) || holter != "holter".equals(rep.get("ecgType"))) continue;
            if (inRange(str(rep.get("startTime")), r.q("sDate"), r.q("eDate"))) list.add(rep);
        }
        list.sort((a, b) -> str(b.get("startTime")).compareTo(str(a.get("startTime"))));
        int size = toInt(r.q("pageSize"));
        return page(list, toInt(r.q("page")), size <= 0 ? 10 : size);
    }

    /** queryData: mac = "2" reports / "1" data, type = userId, year = "YYYY-M"; answers the days that have any. */
    private Object queryData(Req r) {
        String userId = r.q("type");
        if (!mayRead(r.user, userId)) throw new Fail("201", "无权查看该用户的数据");
        String[] ym = r.q("year").split("\\D+");
        List<Map<String, Object>> source = "2".equals(r.q("mac")) ? reports : ecgData;
        List<String> days = new ArrayList<>();
        for (Map<String, Object> m : source) {
            if (!userId.equals(m.get("userId"))) continue;
            String[] p = str(m.get("startTime")).split("\\D+");
            if (p.length < 3 || ym.length < 2 || toInt(p[0]) != toInt(ym[0]) || toInt(p[1]) != toInt(ym[1])) continue;
            String day = toInt(p[0]) + "-" + toInt(p[1]) + "-" + toInt(p[2]);
            if (!days.contains(day)) days.add(day);
        }
        Collections.sort(days);
        return days;
    }

    /** getAIPrejudge: fileName = userId, mac = fileName. */
    private Object getAIPrejudge(Req r) {
        Map<String, Object> ai = prejudges.get(r.q("fileName") + "/" + r.q("mac"));
        if (ai == null) throw new Fail("201", "分析结果尚未生成");
        return ai;
    }

    private Object glossaryEntry(Req r) {
        String word = r.q("type").isEmpty() ? r.q("keyword") : r.q("type");
        String text = glossary.get(word);
        if (text == null) throw new Fail("201", "暂无该词条的解释");
        return text;
    }

    // ---------------------------------------------------------------- messages and doctors

    private Object messagePage(String userId, int page, int size) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : messages) {
            if (userId.equals(m.get("userId"))) list.add(m);
        }
        Collections.reverse(list);
        return page(list, page, size <= 0 ? 10 : size);
    }

    /** messageState(state, messageId): (id, "") marks one message read, (0, userId) marks all of a user's. */
    private Object messageState(Req r) {
        int id = toInt(r.q("state"));
        String userId = r.q("messageId");
        boolean changed = false;
        for (Map<String, Object> m : messages) {
            if ((id != 0 && toInt(str(m.get("id"))) == id) || (id == 0 && !userId.isEmpty() && userId.equals(m.get("userId")))) {
                m.put("isRead", "1");
                changed = true;
            }
        }
        if (!changed && id != 0) throw new Fail("201", "消息不存在");
        return null;
    }

    private Object doctorList(Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> doctor = doctors.get(r.user.id());
        if (doctor != null) out.put("doctor", doctor);
        out.put("historyDoctorList", doctorHistory.getOrDefault(r.user.id(), new ArrayList<>()));
        return out;
    }

    private Object bindDoctor(Req r) {
        String uid = r.b("agentUserUid");
        if (uid.isEmpty()) throw new Fail("201", "无效的医生二维码");
        Map<String, Object> current = doctors.get(r.user.id());
        if (current != null && uid.equals(current.get("agentUserUid"))) throw new Fail("201", "已绑定该医生");
        if (current != null) {
            List<Map<String, Object>> history = doctorHistory.computeIfAbsent(r.user.id(), k -> new ArrayList<>());
            history.removeIf(h -> uid.equals(h.get("agentUserUid")));
            history.add(0, current);
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("agentUserUid", uid);
        doc.put("doctorNum", uid);
        doc.put("doctorName", r.b("agentUserName"));
        for (String k : new String[]{"hospitalNum", "hospitalName", "hospitalDepartments", "competent", "headIon", "goodAtDisease"}) {
            doc.put(k, "");
        }
        doc.put("unreadMessage", 0L);
        doctors.put(r.user.id(), doc);
        doctorHistory.computeIfAbsent(r.user.id(), k -> new ArrayList<>()).removeIf(h -> uid.equals(h.get("agentUserUid")));
        return null;
    }

    /** IM account import: registers the account and, when asked, signs it (HMAC of id and expiry). */
    private Object accountImport(Req r) {
        String userId = r.b("userId");
        if (userId.isEmpty()) throw new Fail("201", "缺少用户ID");
        Map<String, Object> acc = new LinkedHashMap<>();
        acc.put("userId", userId);
        acc.put("nickName", r.b("userName"));
        acc.put("faceUrl", r.b("faceUrl"));
        imAccounts.put(userId, acc);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("userId", userId);
        out.put("nickName", r.b("userName"));
        String sign = "";
        if ("true".equals(r.b("needSign"))) {
            long expiry = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
            sign = expiry + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(userId + ":" + expiry));
        }
        out.put("sign", sign);
        return out;
    }

    // ---------------------------------------------------------------- version, OSS, logs

    private Object getAppVersion(Req r) {
        String current = r.b("version");
        Map<String, Object> out = new LinkedHashMap<>();
        boolean newer = !appVersion.isEmpty() && compareVersions(str(appVersion.get("version")), current) > 0;
        if (newer) {
            out.putAll(appVersion);
            out.put("downloadUrl", r.base() + appVersion.get("downloadUrl"));
            boolean belowMin = compareVersions(str(appVersion.get("minVersion")), current) > 0;
            out.put("force", toInt(str(appVersion.get("force"))) == 1 || belowMin ? 1 : 0);
            out.put("update", 1);
        } else {
            out.put("version", current);
            out.put("downloadUrl", "");
            out.put("minVersion", current);
            out.put("remark", "已是最新版本");
            out.put("force", 0);
            out.put("update", 0);
        }
        return out;
    }

    private Object getOssToken() {
        String akid = "STS." + hex(randomBytes(10));
        String secret = hex(randomBytes(16));
        String token = Base64.getEncoder().encodeToString(randomBytes(48));
        long expiry = System.currentTimeMillis() + 3600 * 1000L;
        ossCredentials.put(akid, new String[]{secret, token, String.valueOf(expiry)});
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("accessKeyId", akid);
        out.put("accessKeySecret", secret);
        out.put("securityToken", token);
        out.put("expiration", iso.format(new Date(expiry)));
        return out;
    }

    private Object saveLastUseLog(Req r) {
        Map<String, String> log = new LinkedHashMap<>();
        log.put("userId", r.user.id());
        log.put("phoneType", r.b("phoneType"));
        log.put("phoneVersion", r.b("phoneVersion"));
        log.put("appKey", r.b("appKey"));
        log.put("time", fmt(new Date()));
        useLogs.add(log);
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /** JSON numbers arrive as Double: integral values become "37", not "37.0". */
    private static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
        }
        return String.valueOf(o);
    }

    private static int toInt(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String fmt(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(d);
    }

    /** Reads "yyyy.MM.dd HH:mm", "yyyy-MM-dd HH:mm:ss", "2024-3-5" and the like; now if unreadable. */
    private static Date parseDate(String s) {
        String[] p = s.trim().split("\\D+");
        if (p.length < 3 || p[0].isEmpty()) return new Date();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(toInt(p[0]), toInt(p[1]) - 1, toInt(p[2]), p.length > 3 ? toInt(p[3]) : 0,
                p.length > 4 ? toInt(p[4]) : 0, p.length > 5 ? toInt(p[5]) : 0);
        return c.getTime();
    }

    private static String dayKey(String s) {
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(parseDate(s));
    }

    private static String duration(long seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Compares dotted versions by their numbers ("V1.2.10" > "1.2.9"). */
    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? toInt(x[i]) : 0, v = i < y.length ? toInt(y[i]) : 0;
            if (u != v) return Integer.compare(u, v);
        }
        return 0;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) {
        return hex(digest("MD5", s.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] sha256(byte[] data) {
        return digest("SHA-256", data);
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(imSecret, "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    private static byte[] zip(Object... nameAndBytes) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (int i = 0; i < nameAndBytes.length; i += 2) {
                    zip.putNextEntry(new ZipEntry((String) nameAndBytes[i]));
                    zip.write((byte[]) nameAndBytes[i + 1]);
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
