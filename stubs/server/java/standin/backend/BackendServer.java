// Stand-in for the app's backend server (the real one can't be had): a small HTTP server on
// 127.0.0.1 that answers every ApiService call from state kept in BackendState, checks each API
// request's signature the way RequestSignInterceptor makes it, serves the files it hands out
// (book zips, covers, medals, FM audio, H5 pages) and takes the OSS SDK's uploads (PUT) and
// serves them back (GET).
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melot.engine.utils.EncodeString;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.backend.BackendState.ApiError;
import standin.backend.BackendState.Book;
import standin.backend.BackendState.Fm;
import standin.backend.BackendState.User;

public final class BackendServer {

    /** Code of a request whose signature "s" is missing or wrong (not one of the app's logout codes). */
    public static final String SIGN_INVALID = "00000003";
    private static final String SERVER_ERROR = "99999999";

    private interface Handler {
        Object handle(Call call);
    }

    private static final class Route {
        final boolean needsToken;
        final Handler handler;

        Route(boolean needsToken, Handler handler) {
            this.needsToken = needsToken;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final String baseUrl;
    private final BackendState state;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, byte[]> fileCache = new ConcurrentHashMap<>();

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        state = new BackendState(baseUrl);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        defineRoutes();
    }

    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.http.start();
        routeOssHost(server.http.getAddress());
        return server;
    }

    /** Requests for the OSS endpoint's host go to this server through the JVM's ProxySelector. */
    private static void routeOssHost(InetSocketAddress address) {
        final ProxySelector system = ProxySelector.getDefault();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return BackendState.OSS_HOST.equalsIgnoreCase(uri.getHost()) ? Collections.singletonList(proxy)
                        : system != null ? system.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                if (system != null) {
                    system.connectFailed(uri, sa, e);
                }
            }
        });
    }

    /** http://127.0.0.1:PORT/ (with the trailing slash Retrofit wants). */
    public String baseUrl() {
        return baseUrl;
    }

    /** The last SMS code "sent" to this phone (it is also printed to System.out), or null. */
    public String lastSmsCode(String phone) {
        return state.lastSmsCode(phone);
    }

    // ---- the ApiService calls: "METHOD path" -> handler ----
    private void defineRoutes() {
        BackendState s = state;
        open("POST account/public/loginViaPicPhoneNum", c -> s.loginViaPhone(c.str("phoneNum"), c.str("verifyCode")));
        open("GET common/public/sms/send", c -> s.sendSms(c.str("phoneNum"), c.integer("smsType")));
        open("POST account/public/loginViaDevice", c -> s.loginViaDevice(c.str("deviceUid")));
        open("POST imagebook/public/user/regist", c -> s.regist(c.str("accessToken"), c.str("openId")));
        open("GET imagebook/conf/list", c -> s.configList(c.opt("configParentGuid")));

        user("GET account/refresh/token", c -> s.refreshToken(c.user));
        user("GET imagebook/mine/getStatusWithNew", c -> s.statusWithNew(c.user));
        user("POST imagebook/mine/update", c -> s.updateUserInfo(c.user, c.str("nickname"), c.integer("gender"),
                c.integer("birthday"), c.opt("portrait")));
        user("GET imagebook/mine/getById", c -> s.userInfo(c.user));
        user("POST imagebook/mine/feedback", c -> s.feedback(c.user, c.str("message"), c.opt("contactNumber")));
        user("GET imagebook/aliyun/token", c -> s.aliyunToken(c.user, c.integer("fileType")));

        user("GET imagebook/homepage/unit", c -> s.unitList(c.user, c.lng("level")));
        user("GET imagebook/homepage/units/books", c -> s.unitDetail(c.user, c.lng("unitId")));
        user("GET imagebook/homepage/units/report", c -> s.unitReport(c.user, c.lng("unitId")));
        user("POST imagebook/homepage/picture/unlock", c -> s.unlock(c.user, c.lng("bookId")));
        // getBookDetailById and getBookDetail (which adds histId) share this path.
        user("GET imagebook/homepage/books", c -> s.bookDetail(c.user, c.integer("bookId"), c.integerOr("histId", 0)));
        user("POST imagebook/homepage/book/collect", c -> s.collect(c.user, c.integer("bookId"), c.bool("isCollect")));
        user("GET imagebook/homepage/collect/books", c -> s.collectedBooks(c.user));
        user("GET imagebook/homepage/playerlist", c -> s.bookPlayers(c.user, c.integer("levelId")));
        user("POST imagebook/homepage/book/record", c -> s.recordBookComplete(c.user, c.integer("pictureBookId"),
                c.integer("type"), c.integerOr("repeatedFraction", 0), c.opt("repeatedAudioZipUrl")));
        user("GET imagebook/homepage/book/reward/read", c -> s.readReward(c.user, c.lng("histId")));
        user("GET imagebook/homepage/book/reward/repeat", c -> s.repeatReward(c.user, c.lng("histId")));
        user("GET imagebook/mine/shows", c -> s.myWorks(c.user));
        user("POST imagebook/mine/shows/deleteById", c -> s.deleteWork(c.user, c.lng("histId")));

        // shareBook sends bookId, share (the report) does not; both use this path.
        user("POST imagebook/homepage/share", c -> c.opt("bookId") != null
                ? s.shareBook(c.user, c.integer("bookId"), c.str("type")) : s.share(c.user, c.str("type")));
        user("POST imagebook/homepage/books/shareRepeat", c -> s.shareRepeat(c.user, c.integer("bookId")));
        user("POST imagebook/homepage/unit/share", c -> s.shareUnit(c.user, c.lng("unitId")));

        user("GET imagebook/homepage/tasks", c -> s.tasks(c.user));
        user("POST imagebook/homepage/task/reward", c -> s.claimTask(c.user, c.lng("histId")));
        user("POST imagebook/homepage/card", c -> s.checkIn(c.user));
        user("GET imagebook/homepage/medals", c -> s.homeMedals(c.user));
        user("GET imagebook/mine/medals", c -> s.mineMedals(c.user));
        user("GET imagebook/mine/medal/getById", c -> s.medalInfo(c.user, c.lng("medalId")));
        user("GET imagebook/mine/report", c -> s.report(c.user, c.integer("num"), c.str("type")));

        // getFmByPage pages through the tracks; getFm / getFmById ask for one by fmId.
        user("GET imagebook/homepage/fm", c -> c.opt("fmId") != null
                ? s.fmById(c.user, c.integer("fmId"), c.boolOr("isMine", false))
                : s.fmByPage(c.user, c.integer("currentPage"), c.boolOr("isFirst", false), c.boolOr("isMine", false)));
        user("POST imagebook/homepage/fm", c -> s.updateFm(c.user, c.integer("fmId"), c.integer("opeate")));
        user("GET imagebook/homepage/fm/mine", c -> s.myFm(c.user));
    }

    private void open(String key, Handler handler) {
        routes.put(key, new Route(false, handler));
    }

    private void user(String key, Handler handler) {
        routes.put(key, new Route(true, handler));
    }

    /** One API request: its parameters (GET query or POST form) and, for user calls, its user. */
    private static final class Call {
        final Map<String, String> params;
        User user;

        Call(Map<String, String> params) {
            this.params = params;
        }

        String opt(String name) {
            return params.get(name);
        }

        String str(String name) {
            String v = params.get(name);
            if (v == null) {
                throw new ApiError(BackendState.BAD_PARAM, "缺少参数 " + name);
            }
            return v;
        }

        long lng(String name) {
            try {
                return Long.parseLong(str(name).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(BackendState.BAD_PARAM, "参数 " + name + " 不正确");
            }
        }

        int integer(String name) {
            long v = lng(name);
            if (v != (int) v) {
                throw new ApiError(BackendState.BAD_PARAM, "参数 " + name + " 不正确");
            }
            return (int) v;
        }

        int integerOr(String name, int fallback) {
            return params.containsKey(name) ? integer(name) : fallback;
        }

        boolean bool(String name) {
            String v = str(name);
            if (!"true".equals(v) && !"false".equals(v)) {
                throw new ApiError(BackendState.BAD_PARAM, "参数 " + name + " 不正确");
            }
            return Boolean.parseBoolean(v);
        }

        boolean boolOr(String name, boolean fallback) {
            return params.containsKey(name) ? bool(name) : fallback;
        }
    }

    // ---- HTTP ----
    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = requestPath(ex.getRequestURI()).replaceAll("/+", "/").replaceFirst("^/", "");
            Route route = routes.get(method + " " + path);
            if (route != null) {
                api(ex, method, path, route);
            } else if (routes.containsKey("GET " + path) || routes.containsKey("POST " + path)) {
                sendJson(ex, 405, failure("405", "请求方法不正确"));
            } else if ("PUT".equals(method)) {
                ossPut(ex);
            } else if ("GET".equals(method) && (path.startsWith("h5/") || path.startsWith("picbook/")
                    || path.equals("leadreg"))) {
                String query = ex.getRequestURI().getRawQuery();
                send(ex, 200, "text/html; charset=utf-8", FileMaker.html(pageTitle(path),
                        "Stand-in page /" + path + (query == null ? "" : "?" + query)), null);
            } else if ("GET".equals(method) && path.startsWith("files/")) {
                byte[] body = fileCache.computeIfAbsent(path, this::makeFile);
                sendFileOr404(ex, path, body);
            } else if ("GET".equals(method)) {
                sendFileOr404(ex, path, state.getObject(path));
            } else {
                sendJson(ex, 404, failure("404", "没有这个接口"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, failure(SERVER_ERROR, "服务器内部错误"));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String path, Route route) throws IOException {
        String raw = "POST".equals(method)
                ? new String(readBody(ex.getRequestBody()), StandardCharsets.UTF_8)
                : ex.getRequestURI().getRawQuery();
        Call call = new Call(parseForm(raw));
        Map<String, Object> reply;
        try {
            if (!signatureOk(ex.getRequestHeaders(), call.params)) {
                throw new ApiError(SIGN_INVALID, "签名校验失败");
            }
            if (route.needsToken) {
                String token = ex.getRequestHeaders().getFirst("token");
                call.user = state.userByToken(token != null ? token : call.opt("token"));
                String userId = call.opt("userId");
                if (userId != null && !userId.equals(String.valueOf(call.user.userId))) {
                    throw new ApiError(BackendState.NO_PERMISSION, "无权访问其他用户的数据");
                }
            }
            Object data = route.handler.handle(call);
            reply = BackendState.obj("success", true, "code", "00000000", "errorMsg", "", "data", data);
        } catch (ApiError e) {
            reply = failure(e.code, e.getMessage());
        }
        System.out.println("[stand-in backend] " + method + " /" + path + " -> " + reply.get("code"));
        sendJson(ex, 200, reply);
    }

    /**
     * The app's scheme (RequestSignInterceptor + SignUtils.signMap): headers a, c, p, v, t and, when
     * sent, token and userId, overlaid with the request's own parameters; keys sorted
     * case-insensitively; "key:value" for each key but the last, then "lastKey:"; keyed with the last
     * key's value.
     */
    private static boolean signatureOk(Headers headers, Map<String, String> params) {
        String sign = headers.getFirst("s");
        Map<String, String> map = new HashMap<>();
        for (String name : new String[]{"a", "c", "p", "v", "t"}) {
            String value = headers.getFirst(name);
            if (value == null) {
                return false;
            }
            map.put(name, value);
        }
        for (String name : new String[]{"token", "userId"}) {
            if (headers.getFirst(name) != null) {
                map.put(name, headers.getFirst(name));
            }
        }
        map.putAll(params);
        String[] keys = map.keySet().toArray(new String[0]);
        Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < keys.length - 1; i++) {
            text.append(keys[i]).append(':').append(map.get(keys[i]));
        }
        String last = keys[keys.length - 1];
        text.append(last).append(':');
        return sign != null && sign.equals(EncodeString.EncodeMD5(text.toString(), map.get(last)));
    }

    /**
     * The decoded path of the request target. The OSS SDK sends "//key" for an IP endpoint, which
     * java.net.URI reads as an authority ("//works/1/a.zip" = host "works", path "/1/a.zip"), so
     * that part is put back.
     */
    private static String requestPath(URI uri) {
        String raw = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            raw = "//" + uri.getRawAuthority() + raw;
        }
        return decode(raw.replace("+", "%2B"));
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> failure(String code, String message) {
        return BackendState.obj("success", false, "code", code, "errorMsg", message);
    }

    // ---- files and the OSS stand-in ----
    private byte[] makeFile(String path) {
        String[] seg = path.split("/");
        try {
            if (seg.length == 4 && "book".equals(seg[1])) {
                Book b = state.book(Integer.parseInt(seg[2]));
                if (b == null) {
                    return null;
                }
                Map<String, byte[]> entries = new LinkedHashMap<>();
                switch (seg[3]) {
                    case "cover.png":
                        return FileMaker.png(b.name);
                    case "images.zip":
                        for (BackendState.Page p : b.pages) {
                            entries.put(p.fileName + ".png", FileMaker.png(b.bookId + "/" + p.fileName));
                        }
                        return FileMaker.zip(entries);
                    case "audio.zip":
                        for (BackendState.Page p : b.pages) {
                            entries.put(p.fileName + ".wav", FileMaker.wav(p.messageEn, BackendState.pageAudioMillis()));
                        }
                        return FileMaker.zip(entries);
                    case "full.wav":
                        return FileMaker.wav(b.name, BackendState.bookAudioMillis(b));
                    default:
                        return null;
                }
            }
            if (seg.length == 3 && "fm".equals(seg[1]) && seg[2].endsWith(".wav")) {
                Fm f = state.fm(Integer.parseInt(seg[2].substring(0, seg[2].length() - 4)));
                return f == null ? null : FileMaker.wav(f.fmName, f.seconds * 1000);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return path.endsWith(".png") ? FileMaker.png(path) : null;
    }

    private static String pageTitle(String path) {
        String[] seg = path.split("/");
        String page = seg.length > 1 ? seg[1] : "";
        switch (page) {
            case "copyright":
                return "版权声明";
            case "share":
                return "绘本分享";
            case "guide":
                return "阅读指南";
            case "lesson":
                return "精品课程";
            case "announcement":
                return "服务条款";
            case "complaint":
                return "投诉与举报";
            default:
                return page;
        }
    }

    /**
     * Stores the body without checking the Authorization header, which OSS verifies. As OSS does
     * for a simple upload, it gives the body's MD5 in uppercase hex as the ETag.
     */
    private void ossPut(HttpExchange ex) throws IOException {
        byte[] body = readBody(ex.getRequestBody());
        String path = requestPath(ex.getRequestURI());
        state.putObject(path, body);
        String etag;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02X", b));
            }
            etag = "\"" + hex + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("[stand-in backend] PUT " + path + " (" + body.length + " bytes)");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("ETag", etag);
        headers.put("x-oss-request-id", Long.toHexString(System.nanoTime()));
        send(ex, 200, "application/xml", new byte[0], headers);
    }

    private void sendFileOr404(HttpExchange ex, String path, byte[] body) throws IOException {
        if (body == null) {
            sendJson(ex, 404, failure("404", "文件不存在"));
            return;
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
                : path.endsWith(".zip") ? "application/zip" : path.endsWith(".wav") ? "audio/wav"
                : "application/octet-stream";
        send(ex, 200, type, body, null);
    }

    private void sendJson(HttpExchange ex, int status, Map<String, Object> reply) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8), null);
    }

    /** Sends the whole body with its Content-Length. */
    private static void send(HttpExchange ex, int status, String type, byte[] body, Map<String, String> extra)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                ex.getResponseHeaders().set(e.getKey(), e.getValue());
            }
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
        if (body.length > 0 && !head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
