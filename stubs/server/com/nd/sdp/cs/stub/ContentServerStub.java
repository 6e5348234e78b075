/*
 * Stand-in for the content server, its sign-in service (UC) and its protection service, which
 * can't be had: one program that serves, on 127.0.0.1, the endpoints the SDK calls, doing the real
 * work. Dentries live in memory (Store); every file's bytes live in an object store that s3proxy, a
 * real S3 server, serves from inside this program, so direct uploads and downloads reach it too.
 * The protection service's encryption is not rebuilt: a temporary URL gives the file as it is.
 *
 * Start: ContentServerStub <port> [settings file, default stubs/content-server.json]
 */
package com.nd.sdp.cs.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nd.sdp.cs.constant.ConfigConstant;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

public class ContentServerStub {
    private static final long CHUNK_SIZE = 5L * 1024 * 1024;
    private static final long DAY = 24L * 3600 * 1000;

    /** One service of the settings file. */
    static class Svc {
        String name;
        String id;
        String accessKey;
        String secretKey;
        String platform;
        String bucket;
        int uploadDirect;
        int downloadDirect;
    }

    /** A session: the service and path it was made for, and its expiry. */
    static class Sess {
        String serviceName;
        JSONObject json;
        long expireAt;
    }

    /** A temporary protected URL. */
    static class TempUrl {
        String dentryId;
        long expireAt;
    }

    private final Map<String, Svc> services = new LinkedHashMap<>();
    private final Map<String, Sess> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> ucTokens = new ConcurrentHashMap<>();
    private final Map<String, TempUrl> tempUrls = new ConcurrentHashMap<>();
    private final String ucLogin;
    private final String ucPassword;
    private final String identity;
    private final String credential;
    private final S3Proxy s3Proxy;
    private final Server server;
    final Store store;

    public ContentServerStub(int port, String settingsFile) throws Exception {
        JSONObject settings = JSON.parseObject(new String(Files.readAllBytes(Paths.get(settingsFile)), StandardCharsets.UTF_8));
        ucLogin = settings.getJSONObject("uc").getString("login_name");
        ucPassword = settings.getJSONObject("uc").getString("password");
        identity = settings.getJSONObject("storage").getString("identity");
        credential = settings.getJSONObject("storage").getString("credential");
        BlobStore blobStore = ContextBuilder.newBuilder("transient").credentials(identity, credential)
                .build(BlobStoreContext.class).getBlobStore();
        store = new Store(blobStore);
        for (Object o : settings.getJSONArray("services")) {
            JSONObject s = (JSONObject) o;
            Svc svc = new Svc();
            svc.name = s.getString("name");
            svc.id = s.getString("id");
            svc.accessKey = s.getString("access_key");
            svc.secretKey = s.getString("secret_key");
            svc.platform = s.getString("platform");
            svc.bucket = s.getString("bucket");
            svc.uploadDirect = s.getIntValue("upload_direct");
            svc.downloadDirect = s.getIntValue("download_direct");
            services.put(svc.name, svc);
            store.addService(svc);
            JSONArray preset = s.getJSONArray("sessions");
            for (int i = 0; preset != null && i < preset.size(); i++) {
                Sess sess = new Sess();
                sess.serviceName = svc.name;
                sess.expireAt = Long.MAX_VALUE;
                sessions.put(preset.getString(i), sess);
            }
        }
        s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, identity, credential).build();
        s3Proxy.start();
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                handle(req, resp);
            }
        });
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir"), -1, -1, 1024 * 1024));
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
    }

    public int getPort() {
        return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The address of the object store, as host:port. */
    public String getStorageHost() {
        return "127.0.0.1:" + s3Proxy.getPort();
    }

    public String getIdentity() {
        return identity;
    }

    public String getCredential() {
        return credential;
    }

    public void stop() throws Exception {
        server.stop();
        s3Proxy.stop();
    }

    public static void main(String[] args) throws Exception {
        ContentServerStub stub = new ContentServerStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/content-server.json");
        System.out.println("content-server stand-in on 127.0.0.1:" + stub.getPort() + ", object store on " + stub.getStorageHost());
        stub.server.join();
    }

    // ---------------------------------------------------------------- one request

    /** One request: its method, decoded path and query, and its body. */
    class Call {
        final HttpServletRequest req;
        final HttpServletResponse resp;
        final String method;
        final String path;
        final String rawPath;
        final String rawQuery;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> form = new HashMap<>();
        byte[] file;
        String pathSession;

        Call(HttpServletRequest req, HttpServletResponse resp) {
            this.req = req;
            this.resp = resp;
            this.method = req.getMethod();
            this.rawPath = req.getRequestURI();
            this.path = decode(rawPath.replace("+", "%2B"));
            this.rawQuery = req.getQueryString() == null ? "" : req.getQueryString();
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    params.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        String param(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String session() {
            String s = pathSession != null ? pathSession : param("session");
            s = s != null ? s : req.getHeader("session");
            return s == null || s.isEmpty() ? null : s;
        }

        JSONObject json() throws IOException {
            JSONObject o = JSON.parseObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            return o == null ? new JSONObject() : o;
        }

        void readForm() throws Exception {
            for (Part part : req.getParts()) {
                byte[] data = part.getInputStream().readAllBytes();
                if ("file".equals(part.getName())) {
                    file = data;
                } else {
                    form.put(part.getName(), new String(data, StandardCharsets.UTF_8));
                }
            }
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Call c = new Call(req, resp);
        try {
            route(c);
        } catch (StubException e) {
            error(c, e.status, e.code, e.getMessage());
        } catch (Exception e) {
            error(c, 500, "CS/INTERNAL_SERVER_ERROR", String.valueOf(e));
        }
    }

    private void error(Call c, int status, String code, String message) throws IOException {
        JSONObject body = new JSONObject(true);
        body.put("code", code);
        body.put("message", message);
        send(c, status, body);
    }

    private void send(Call c, int status, Object body) throws IOException {
        byte[] data = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        c.resp.setStatus(status);
        c.resp.setContentType("application/json;charset=UTF-8");
        c.resp.setContentLength(data.length);
        c.resp.getOutputStream().write(data);
    }

    private static JSONObject items(List<Node> nodes) {
        JSONArray list = new JSONArray();
        for (Node n : nodes) {
            list.add(n.toJson());
        }
        JSONObject o = new JSONObject();
        o.put("items", list);
        return o;
    }

    private static final Pattern ID = Pattern.compile("^/v0\\.1/dentries/([^/]+)(/actions/(move|copy|capacity))?$");
    private static final Pattern SESSION_STATIC = Pattern.compile("^/v0\\.1/([^/]+)/static(/.+)$");

    private void route(Call c) throws Exception {
        String p = c.path;
        String m = c.method;
        Matcher id = ID.matcher(p);
        Matcher sessionStatic = SESSION_STATIC.matcher(p);
        if (p.equals("/uc/bearer_tokens") && m.equals("POST")) {
            ucLogin(c);
        } else if (p.equals("/v0.1/sessions") && m.equals("POST")) {
            createSession(c);
        } else if (p.equals("/v0.1/hosts")) {
            hosts(c);
        } else if (p.startsWith("/v0.1/services/serviceName/")) {
            service(c, p.substring("/v0.1/services/serviceName/".length()));
        } else if (p.equals("/v0.1/upload") && m.equals("POST")) {
            upload(c);
        } else if (p.equals("/v0.1/upload/actions/status")) {
            uploadStatus(c);
        } else if (p.equals("/v0.1/upload/actions/direct") && m.equals("POST")) {
            uploadDirect(c);
        } else if (p.equals("/v0.1/dentries/actions/valid") && m.equals("PUT")) {
            valid(c);
        } else if (p.equals("/v0.1/dentries/actions/quick") && m.equals("POST")) {
            quick(c);
        } else if (p.equals("/v0.1/dentries/actions/copy/url") && m.equals("POST")) {
            copyFromUrl(c);
        } else if (p.equals("/v0.1/download") || p.equals("/v0.1/realUrl")) {
            download(c, target(c), false);
        } else if (p.equals("/v0.1/download/actions/direct")) {
            download(c, target(c), true);
        } else if (p.startsWith("/v0.1/download/direct/")) {
            download(c, store.byPath(p.substring("/v0.1/download/direct".length())), true);
        } else if (p.startsWith("/v0.1/static/") && m.equals("DELETE")) {
            Node n = store.byPath(p.substring("/v0.1/static".length()));
            auth(c, n.serviceName, "manage");
            store.recycle(n);
            send(c, 200, n.toJson());
        } else if (p.startsWith("/v0.1/static/")) {
            download(c, store.byPath(p.substring("/v0.1/static".length())), false);
        } else if (sessionStatic.matches()) {
            c.pathSession = sessionStatic.group(1);
            download(c, store.byPath(sessionStatic.group(2)), false);
        } else if (p.startsWith("/v0.1/temp/protection/")) {
            tempDownload(c, p.substring("/v0.1/temp/protection/".length()));
        } else if (p.equals("/v0.1/urls") && m.equals("POST")) {
            createTempUrl(c);
        } else if (p.equals("/v0.1/urls/batch") && m.equals("POST")) {
            batchTempUrl(c);
        } else if (p.equals("/v0.1/dentries") && m.equals("POST")) {
            createFolder(c);
        } else if (p.equals("/v0.1/dentries") && m.equals("GET")) {
            list(c);
        } else if (p.equals("/v0.1/dentries") && m.equals("PATCH")) {
            multiGet(c);
        } else if (p.equals("/v0.1/dentries/actions/get")) {
            Node n = store.byPath(c.param("path"));
            auth(c, n.serviceName, "manage");
            send(c, 200, n.toJson());
        } else if (p.equals("/v0.1/dentries/actions/move") && m.equals("PATCH")) {
            batch(c, "move");
        } else if (p.equals("/v0.1/dentries/actions/copy") && m.equals("PATCH")) {
            batch(c, "copy");
        } else if (p.equals("/v0.1/dentries/actions/delete") && m.equals("PATCH")) {
            batch(c, "delete");
        } else if (p.equals("/v0.1/recycle") && m.equals("GET")) {
            recycleList(c);
        } else if (p.startsWith("/v0.1/recycle/actions/")) {
            recycleAction(c, p.substring("/v0.1/recycle/actions/".length()));
        } else if (id.matches()) {
            dentry(c, id.group(1), id.group(3));
        } else {
            throw new StubException(404, "CS/NOT_FOUND", "no such API: " + m + " " + p);
        }
    }

    // ---------------------------------------------------------------- sign-in, sessions, hosts

    private void ucLogin(Call c) throws IOException {
        JSONObject body = c.json();
        if (!ucLogin.equals(body.getString("login_name")) || !ucPassword.equals(body.getString("password"))) {
            throw new StubException(401, "UC/PASSWORD_NOT_CORRECT", "wrong login name or password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long expireAt = System.currentTimeMillis() + DAY;
        ucTokens.put(token, expireAt);
        JSONObject o = new JSONObject(true);
        o.put("access_token", token);
        o.put("expires_at", OffsetDateTime.ofInstant(new Date(expireAt).toInstant(), ZoneOffset.ofHours(8)).toString());
        send(c, 201, o);
    }

    /** Drops a sign-in token, as when it lapses on the sign-in service. */
    public void expireUcTokens() {
        ucTokens.clear();
    }

    private void createSession(Call c) throws IOException {
        String auth = c.req.getHeader("Authorization");
        Matcher bearer = Pattern.compile("^Bearer \"(.+)\"$").matcher(auth == null ? "" : auth);
        Long expireAt = bearer.matches() ? ucTokens.get(bearer.group(1)) : null;
        if (expireAt == null || expireAt < System.currentTimeMillis()) {
            throw new StubException(401, "UC/AUTH_TOKEN_EXPIRED", "the sign-in token is unknown or expired");
        }
        JSONObject body = c.json();
        Svc svc = null;
        for (Svc s : services.values()) {
            if (s.id.equals(body.getString("service_id")) || s.name.equals(body.getString("service_id"))) {
                svc = s;
            }
        }
        if (svc == null) {
            throw new StubException(404, "CS/SERVICE_NOT_FOUND", "no service " + body.getString("service_id"));
        }
        Sess sess = new Sess();
        sess.serviceName = svc.name;
        long expires = body.getLongValue("expires") > 0 ? body.getLongValue("expires") : 86400;
        sess.expireAt = System.currentTimeMillis() + expires * 1000;
        JSONObject o = new JSONObject(true);
        o.put("session", UUID.randomUUID().toString());
        o.put("path", body.getString("path"));
        o.put("service_id", svc.id);
        o.put("uid", body.getLong("uid"));
        o.put("role", body.getString("role"));
        o.put("expires", expires);
        o.put("expire_at", sess.expireAt);
        sess.json = o;
        sessions.put(o.getString("session"), sess);
        send(c, 200, o);
    }

    private void hosts(Call c) throws IOException {
        List<String> self = List.of(c.req.getHeader("Host"));
        JSONObject download = new JSONObject();
        download.put("public_host", self);
        download.put("private_host", self);
        JSONObject h = new JSONObject();
        for (String k : new String[] {"api", "upload", "protection_download", "protection_api"}) {
            h.put(k, self);
        }
        h.put("download", download);
        JSONObject data = new JSONObject();
        data.put("expires", 3600);
        data.put("hosts", h);
        data.put("ssl_hosts", h);
        JSONObject o = new JSONObject();
        o.put("data", data);
        send(c, 200, o);
    }

    private Svc svc(String name) {
        Svc svc = name == null ? null : services.get(name);
        if (svc == null) {
            throw new StubException(404, "CS/SERVICE_NOT_FOUND", "no service " + name);
        }
        return svc;
    }

    private void service(Call c, String name) throws IOException {
        Svc svc = svc(name);
        JSONObject direct = new JSONObject();
        direct.put("upload_direct", svc.uploadDirect);
        direct.put("download_direct", svc.downloadDirect);
        direct.put("expires", 300);
        JSONObject strategies = new JSONObject();
        strategies.put("direct", direct);
        JSONObject o = new JSONObject(true);
        o.put("service_name", svc.name);
        o.put("platform", svc.platform);
        o.put("bucket_name", svc.bucket);
        o.put("strategies", strategies);
        send(c, 200, o);
    }

    // ---------------------------------------------------------------- authorization

    /**
     * A call of serviceName goes through with a live session of that service, or with a token
     * signed by its key whose policy is of one of the given types.
     */
    private void auth(Call c, String serviceName, String... policyTypes) {
        String session = c.session();
        if (session != null) {
            Sess sess = sessions.get(session);
            if (sess == null || sess.expireAt < System.currentTimeMillis() || !sess.serviceName.equals(serviceName)) {
                throw new StubException(401, "CS/SESSION_INVALID", "the session is unknown, expired or of another service");
            }
            return;
        }
        if (c.param("token") == null) {
            throw new StubException(401, "CS/AUTH_REQUIRED", "a session or a token is needed");
        }
        String token = c.param("token");
        Svc svc = null;
        for (Svc s : services.values()) {
            if (token.startsWith(s.accessKey + ":")) {
                svc = s;
            }
        }
        if (svc == null || !svc.name.equals(serviceName)) {
            throw new StubException(403, "CS/INVALID_TOKEN", "the token's key is not one of service " + serviceName);
        }
        String policyJson = new String(Base64.getUrlDecoder().decode(String.valueOf(c.param("policy"))), StandardCharsets.UTF_8);
        String policyType = JSON.parseObject(policyJson).getString("policyType");
        if (!List.of(policyTypes).contains(policyType)) {
            throw new StubException(403, "CS/POLICY_TYPE_INVALID", "a " + policyType + " policy can't be used here");
        }
        String dateOrExpireAt;
        if (c.param("expireAt") != null) {
            dateOrExpireAt = c.param("expireAt");
            if (Long.parseLong(dateOrExpireAt) < System.currentTimeMillis()) {
                throw new StubException(403, "CS/TOKEN_EXPIRED", "the token has expired");
            }
        } else {
            dateOrExpireAt = String.valueOf(c.param("date"));
            try {
                long date = httpDate().parse(dateOrExpireAt).getTime();
                if (Math.abs(date - System.currentTimeMillis()) > 15 * 60 * 1000) {
                    throw new StubException(403, "CS/TOKEN_EXPIRED", "the token's date is more than 15 minutes off");
                }
            } catch (java.text.ParseException e) {
                throw new StubException(403, "CS/INVALID_TOKEN", "bad date: " + dateOrExpireAt);
            }
        }
        for (String uri : signedUris(c)) {
            String stringToSign = String.join("\n", c.method, uri, svc.name, dateOrExpireAt, policyJson);
            if (token.equals(svc.accessKey + ":" + hmac("HmacSHA256", svc.secretKey, stringToSign, true))) {
                return;
            }
        }
        throw new StubException(403, "CS/INVALID_TOKEN", "the token does not match the request");
    }

    /**
     * The forms in which a client may have signed this request's URI: the query as sent, less the
     * token's own parameters, with '+' as a space and percent-escapes decoded or not; or, for a
     * signed download URL, sorted by name, decoded and without the names that are not signed.
     */
    private static Set<String> signedUris(Call c) {
        Set<String> uris = new TreeSet<>();
        List<String> kept = new ArrayList<>();
        List<String[]> sorted = new ArrayList<>();
        for (String pair : c.rawQuery.split("&")) {
            String name = pair.contains("=") ? pair.substring(0, pair.indexOf('=')) : pair;
            if (!pair.isEmpty() && !List.of("token", "policy", "date", "expireAt").contains(name)) {
                kept.add(pair);
                if (!ConfigConstant.USELESS_QUERY.contains(name)) {
                    sorted.add(new String[] {name, decode(pair.substring(name.length() + (pair.contains("=") ? 1 : 0)))});
                }
            }
        }
        String raw = c.rawPath + (kept.isEmpty() ? "" : "?" + String.join("&", kept));
        uris.add(raw);
        uris.add(raw.replace('+', ' '));
        uris.add(decode(raw.replace("+", "%2B")));
        uris.add(decode(raw));
        sorted.sort(Comparator.comparing(a -> a[0]));
        StringBuilder q = new StringBuilder();
        for (String[] a : sorted) {
            q.append(q.length() == 0 ? "" : "&").append(a[0]).append('=').append(a[1]);
        }
        uris.add((c.rawPath + (q.length() == 0 ? "" : "?" + q)).replace('+', ' '));
        return uris;
    }

    static String hmac(String algorithm, String key, String data, boolean urlSafe) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            byte[] sig = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return urlSafe ? Base64.getUrlEncoder().withoutPadding().encodeToString(sig) : Base64.getEncoder().encodeToString(sig);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    // ---------------------------------------------------------------- uploads

    /** The folder an upload goes into and the name it takes, from the upload form's fields. */
    private Object[] uploadTarget(Map<String, String> f) {
        if (f.get("dentryId") != null) {
            Node n = store.byId(f.get("dentryId"));
            return new Object[] {store.byId(n.parentId), n.name};
        }
        String filePath = f.get("filePath");
        if (filePath != null) {
            return new Object[] {store.folder(filePath.substring(0, filePath.lastIndexOf('/')), true), filePath.substring(filePath.lastIndexOf('/') + 1)};
        }
        Node parent = f.get("parentId") != null ? store.byId(f.get("parentId")) : store.folder(f.get("path"), true);
        if (f.get("name") == null || f.get("name").isEmpty()) {
            throw new StubException(400, "CS/INVALID_ARGUMENT", "name is missing");
        }
        return new Object[] {parent, f.get("name")};
    }

    private Node newFile(Call c, Map<String, String> f, String name, Node.Inode inode) {
        Node n = new Node();
        n.name = name;
        n.type = Node.FILE;
        n.inode = inode;
        n.otherName = f.get("otherName");
        n.info = f.get("infoJson") == null ? null : JSON.parseObject(f.get("infoJson"));
        n.scope = f.get("scope") == null ? 0 : Integer.parseInt(f.get("scope"));
        n.createAt = n.updateAt = System.currentTimeMillis();
        if (f.get("expireDays") != null) {
            n.expireAt = n.createAt + Long.parseLong(f.get("expireDays")) * DAY;
        }
        return n;
    }

    private void upload(Call c) throws Exception {
        c.readForm();
        Map<String, String> f = c.form;
        Object[] target = uploadTarget(f);
        Node parent = (Node) target[0];
        auth(c, parent.serviceName, "upload");
        if (c.file == null) {
            throw new StubException(400, "CS/INVALID_ARGUMENT", "the file part is missing");
        }
        byte[] data = c.file;
        int chunks = f.get("chunks") == null ? 1 : Integer.parseInt(f.get("chunks"));
        if (chunks > 1) {
            int chunk = Integer.parseInt(f.get("chunk"));
            data = store.chunk(parent.serviceName + "|" + parent.path + "/" + target[1] + "|" + chunks, chunk, chunks, data);
            if (data == null) {
                JSONObject o = new JSONObject(true);
                o.put("chunk", chunk);
                o.put("chunks", chunks);
                send(c, 200, o);
                return;
            }
        }
        if (f.get("md5") != null && !f.get("md5").equalsIgnoreCase(org.apache.commons.codec.digest.DigestUtils.md5Hex(data))) {
            throw new StubException(400, "CS/MD5_NOT_MATCH", "the file's md5 is not " + f.get("md5"));
        }
        Node.Inode inode = store.store(services.get(parent.serviceName).bucket, data, f.get("mime"));
        Node n;
        if (f.get("dentryId") != null) {
            n = store.byId(f.get("dentryId"));
            n.inode = inode;
            n.updateAt = System.currentTimeMillis();
        } else {
            n = store.put(parent, newFile(c, f, (String) target[1], inode), !"false".equals(c.param("rename")));
        }
        send(c, 200, n.toJson());
    }

    private void uploadStatus(Call c) throws IOException {
        Node parent = c.param("parentId") != null ? store.byId(c.param("parentId")) : store.folder(c.param("path"), false);
        auth(c, parent.serviceName, "manage", "upload");
        send(c, 200, store.chunksHeld(parent.serviceName + "|" + parent.path + "/" + c.param("name") + "|" + c.param("chunks")));
    }

    private void quick(Call c) throws IOException {
        JSONObject b = c.json();
        Map<String, String> f = new HashMap<>();
        f.put("dentryId", b.getString("dentry_id"));
        f.put("filePath", b.getString("file_path"));
        f.put("parentId", b.getString("parent_id"));
        f.put("path", b.getString("path"));
        f.put("name", b.getString("name"));
        f.put("otherName", b.getString("other_name"));
        f.put("infoJson", b.getString("info"));
        f.put("scope", b.getString("scope"));
        f.put("expireDays", b.getString("expire_days"));
        Object[] target = uploadTarget(f);
        Node parent = (Node) target[0];
        auth(c, parent.serviceName, "upload");
        Node.Inode inode = store.inodeByMd5(b.getString("md5"));
        send(c, 200, store.put(parent, newFile(c, f, (String) target[1], inode), true).toJson());
    }

    /** The signed parameters of the one storage request that a direct upload's client sends next. */
    private JSONObject uploadParams(String bucket, String object, String method, String subresource) {
        String date = httpDate().format(new Date());
        String resource = "/" + bucket + "/" + object + subresource;
        String signature = hmac("HmacSHA1", credential, method + "\n\n\n" + date + "\n" + resource, false);
        JSONObject p = new JSONObject(true);
        p.put("upload_host", getStorageHost());
        p.put("upload_bucket", bucket);
        p.put("object_name", object);
        p.put("chunk_size", CHUNK_SIZE);
        p.put("upload_date", date);
        p.put("upload_token", "AWS " + identity + ":" + signature);
        p.put("upload_url", "http://" + getStorageHost() + resource);
        return p;
    }

    private void uploadDirect(Call c) throws Exception {
        c.readForm();
        Map<String, String> f = c.form;
        Object[] target = uploadTarget(f);
        Node parent = (Node) target[0];
        auth(c, parent.serviceName, "upload");
        String bucket = c.param("bucketName") != null ? c.param("bucketName") : services.get(parent.serviceName).bucket;
        if (!store.blobs.containerExists(bucket)) {
            store.blobs.createContainerInLocation(null, bucket);
        }
        int chunkType = Integer.parseInt(f.get("chunkType"));
        JSONObject tokenParams = f.get("tokenParams") == null ? new JSONObject() : JSON.parseObject(f.get("tokenParams"));
        if (chunkType == 2 || chunkType == 3) {
            String object = tokenParams.getString("objectName");
            String uploadId = tokenParams.getString("uploadId");
            JSONObject o = new JSONObject();
            o.put("upload_params", chunkType == 2
                    ? uploadParams(bucket, object, "PUT", "?partNumber=" + tokenParams.getIntValue("chunkNum") + "&uploadId=" + uploadId)
                    : uploadParams(bucket, object, "POST", "?uploadId=" + uploadId));
            send(c, 200, o);
            return;
        }
        Node.Inode inode = new Node.Inode();
        inode.id = UUID.randomUUID().toString();
        inode.bucket = bucket;
        inode.md5 = f.get("md5");
        inode.mime = f.get("mime");
        Node n = store.pending(parent, newFile(c, f, (String) target[1], inode), !"false".equals(c.param("rename")));
        JSONObject o = n.toJson();
        o.put("upload_params", uploadParams(bucket, inode.id, chunkType == 0 ? "PUT" : "POST", chunkType == 0 ? "" : "?uploads"));
        send(c, 200, o);
    }

    private void valid(Call c) throws Exception {
        Node n = store.pendingByPath(c.param("path"));
        auth(c, n.serviceName, "manage");
        String inodeId = c.param("inodeId");
        if (!n.pending && n.inode != null && n.inode.id.equals(inodeId)) {
            throw new StubException(400, "CS/DENTRY_VALID", "dentry 无需更新: " + n.path);
        }
        Node.Inode inode = store.confirm(n.inode.bucket, inodeId, n.inode.mime);
        if (inode == null) {
            throw new StubException(400, "CS/OBJECT_NOT_FOUND", "the object has not been uploaded: " + inodeId);
        }
        if (n.inode.md5 != null && !n.inode.md5.equalsIgnoreCase(inode.md5)) {
            throw new StubException(400, "CS/MD5_NOT_MATCH", "the object's md5 is not " + n.inode.md5);
        }
        n.inode = inode;
        store.activate(n);
        send(c, 200, n.toJson());
    }

    private void copyFromUrl(Call c) throws Exception {
        String path = c.param("path");
        Node parent = store.folder(path.substring(0, path.lastIndexOf('/')), true);
        auth(c, parent.serviceName, "manage");
        URI src = URI.create(c.param("srcUrl"));
        if (!"127.0.0.1".equals(src.getHost()) && !"localhost".equals(src.getHost())) {
            throw new StubException(400, "CS/INVALID_ARGUMENT", "srcUrl must be on this machine");
        }
        java.net.http.HttpResponse<byte[]> got = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(src).build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        if (got.statusCode() != 200) {
            throw new StubException(400, "CS/SRC_URL_FAILED", "srcUrl answered " + got.statusCode());
        }
        Map<String, String> f = new HashMap<>();
        f.put("scope", c.param("scope"));
        Node.Inode inode = store.store(services.get(parent.serviceName).bucket, got.body(), got.headers().firstValue("Content-Type").orElse(null));
        send(c, 201, store.put(parent, newFile(c, f, path.substring(path.lastIndexOf('/') + 1), inode), true).toJson());
    }

    // ---------------------------------------------------------------- downloads

    private Node target(Call c) {
        return c.param("dentryId") != null ? store.byId(c.param("dentryId")) : store.byPath(c.param("path"));
    }

    /** Sends a file; a public one to anyone, else with a session or a download token. */
    private void download(Call c, Node n, boolean direct) throws Exception {
        if (n.scope != 1) {
            auth(c, n.serviceName, "download");
        }
        if (n.inode == null) {
            throw new StubException(400, "CS/NOT_A_FILE", "a folder can't be downloaded: " + n.path);
        }
        n.hits++;
        if (direct) {
            long expires = System.currentTimeMillis() / 1000 + 300;
            String resource = "/" + n.inode.bucket + "/" + n.inode.id;
            String signature = hmac("HmacSHA1", credential, "GET\n\n\n" + expires + "\n" + resource, false);
            c.resp.setStatus(302);
            c.resp.setHeader("Location", "http://" + getStorageHost() + resource + "?AWSAccessKeyId=" + identity
                    + "&Expires=" + expires + "&Signature=" + URLEncoder.encode(signature, StandardCharsets.UTF_8));
            return;
        }
        sendFile(c, n);
    }

    private void sendFile(Call c, Node n) throws Exception {
        byte[] data = store.read(n.inode);
        int from = 0;
        int to = data.length - 1;
        Matcher range = Pattern.compile("^bytes=(\\d*)-(\\d*)$").matcher(String.valueOf(c.req.getHeader("Range")));
        if (range.matches()) {
            from = range.group(1).isEmpty() ? Math.max(0, data.length - Integer.parseInt(range.group(2))) : Integer.parseInt(range.group(1));
            to = range.group(1).isEmpty() || range.group(2).isEmpty() ? data.length - 1 : Math.min(to, Integer.parseInt(range.group(2)));
            if (from > to) {
                throw new StubException(416, "CS/RANGE_NOT_SATISFIABLE", "range " + c.req.getHeader("Range"));
            }
            c.resp.setStatus(206);
            c.resp.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        } else {
            c.resp.setStatus(200);
        }
        c.resp.setContentType(n.inode.mime);
        c.resp.setHeader("ETag", "\"" + n.inode.md5 + "\"");
        c.resp.setHeader("Content-Disposition", "attachment; filename=\"" + n.name + "\"");
        c.resp.setContentLength(to - from + 1);
        if (!c.method.equals("HEAD")) {
            c.resp.getOutputStream().write(data, from, to - from + 1);
        }
    }

    // ---------------------------------------------------------------- temporary protected URLs

    /** Checks a protection-service token, signed with the service's key over the call's fields. */
    private Svc checkProtectionToken(Call c, String uri, String path, String dentryId) {
        Svc svc = svc(c.param("serviceName"));
        String expireAt = String.valueOf(c.param("expireAt"));
        String stringToSign = String.join("\n", "POST", uri, path == null ? "" : path, dentryId == null ? "" : dentryId, "", expireAt);
        if (!String.valueOf(c.param("token")).equals(svc.accessKey + ":" + hmac("HmacSHA256", svc.secretKey, stringToSign, true))) {
            throw new StubException(403, "CS/INVALID_TOKEN", "the token does not match the request");
        }
        if (Long.parseLong(expireAt) < System.currentTimeMillis()) {
            throw new StubException(403, "CS/TOKEN_EXPIRED", "the token has expired");
        }
        return svc;
    }

    private JSONObject tempUrl(Svc svc, JSONObject item) {
        Node n = item.getString("dentry_id") != null ? store.byId(item.getString("dentry_id")) : store.byPath(item.getString("path"));
        if (!n.serviceName.equals(svc.name) || n.inode == null) {
            throw new StubException(400, "CS/INVALID_ARGUMENT", "not a file of service " + svc.name + ": " + n.path);
        }
        TempUrl t = new TempUrl();
        t.dentryId = n.id;
        t.expireAt = item.getLongValue("url_expire_at");
        String id = UUID.randomUUID().toString();
        tempUrls.put(id, t);
        JSONObject o = new JSONObject(true);
        o.put("service_name", svc.name);
        o.put("dentry_id", n.id);
        o.put("path", n.path);
        o.put("uri", "/v0.1/temp/protection/" + id);
        o.put("url_expire_at", t.expireAt);
        o.put("encrypt", item.getBooleanValue("encrypt"));
        o.put("encryptions", item.getString("encryptions"));
        return o;
    }

    private void createTempUrl(Call c) throws IOException {
        JSONObject body = c.json();
        Svc svc = checkProtectionToken(c, "/v0.1/urls", body.getString("path"), body.getString("dentry_id"));
        send(c, 201, tempUrl(svc, body));
    }

    private void batchTempUrl(Call c) throws IOException {
        JSONObject body = c.json();
        Svc svc = checkProtectionToken(c, "/v0.1/urls/batch", "", "");
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (Object o : body.getJSONArray("items")) {
            JSONObject item = (JSONObject) o;
            try {
                success.add(tempUrl(svc, item));
            } catch (StubException e) {
                JSONObject f = new JSONObject(true);
                f.put("service_name", svc.name);
                f.put("dentry_id", item.getString("dentry_id"));
                f.put("path", item.getString("path"));
                f.put("encrypt", item.getBooleanValue("encrypt"));
                f.put("encryptions", item.getString("encryptions"));
                f.put("url_expire_at", item.getLong("url_expire_at"));
                f.put("error_message", e.getMessage());
                fail.add(f);
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("success", success);
        o.put("fail", fail);
        send(c, 201, o);
    }

    private void tempDownload(Call c, String id) throws Exception {
        TempUrl t = tempUrls.get(id);
        if (t == null) {
            throw new StubException(404, "CS/URL_NOT_FOUND", "no such temporary URL");
        }
        if (t.expireAt < System.currentTimeMillis()) {
            throw new StubException(403, "CS/URL_EXPIRED", "the temporary URL has expired");
        }
        sendFile(c, store.byId(t.dentryId));
    }

    // ---------------------------------------------------------------- dentries

    private void createFolder(Call c) throws IOException {
        JSONObject b = c.json();
        Node parent = b.getString("parent_id") != null ? store.byId(b.getString("parent_id")) : store.folder(b.getString("path"), true);
        auth(c, parent.serviceName, "manage", "upload");
        Node n = new Node();
        n.name = b.getString("name");
        n.type = Node.FOLDER;
        n.otherName = b.getString("other_name");
        n.info = b.getJSONObject("info");
        n.scope = b.getIntValue("scope");
        n.capacity = b.getInteger("capacity");
        n.expireDays = b.getInteger("expire_days");
        n.createAt = n.updateAt = System.currentTimeMillis();
        if (n.expireDays != null) {
            n.expireAt = n.createAt + n.expireDays * DAY;
        }
        send(c, 201, store.put(parent, n, false).toJson());
    }

    private void dentry(Call c, String id, String action) throws IOException {
        Node n = store.byId(id);
        auth(c, n.serviceName, "manage");
        if ("capacity".equals(action)) {
            JSONObject o = new JSONObject(true);
            o.put("capacity", n.capacity);
            o.put("used_size", store.usedSize(n));
            send(c, 200, o);
        } else if ("move".equals(action) || "copy".equals(action)) {
            Node dst = store.byId(c.json().getString("dst_dentry_id"));
            if ("move".equals(action)) {
                store.move(n, dst);
            }
            send(c, 200, "move".equals(action) ? n.toJson() : store.copy(n, dst).toJson());
        } else if (c.method.equals("PUT")) {
            JSONObject b = c.json();
            if (b.containsKey("other_name")) {
                n.otherName = b.getString("other_name");
            }
            if (b.containsKey("info")) {
                n.info = b.getJSONObject("info");
            }
            n.updateAt = System.currentTimeMillis();
            send(c, 200, n.toJson());
        } else if (c.method.equals("DELETE")) {
            store.recycle(n);
            send(c, 200, n.toJson());
        } else {
            send(c, 200, n.toJson());
        }
    }

    /** The dentries a batch call names, by ids under parent_id or by paths under parent_path. */
    private List<Node> named(Call c, JSONObject b) {
        List<Node> nodes = new ArrayList<>();
        if ("true".equals(c.param("fromPath"))) {
            for (Object p : b.getJSONArray("paths")) {
                String path = (String) p;
                nodes.add(store.byPath(path.startsWith("/") ? path : b.getString("parent_path") + "/" + path));
            }
        } else {
            for (Object id : b.getJSONArray("dentry_ids")) {
                nodes.add(store.byId((String) id));
            }
        }
        return nodes;
    }

    private void batch(Call c, String action) throws IOException {
        JSONObject b = c.json();
        List<Node> nodes = named(c, b);
        Node dst = null;
        if (!action.equals("delete")) {
            dst = b.getString("dst_dentry_id") != null ? store.byId(b.getString("dst_dentry_id")) : store.folder(b.getString("dst_parent_path"), false);
            auth(c, dst.serviceName, "manage");
        }
        for (Node n : nodes) {
            auth(c, n.serviceName, "manage");
        }
        List<Node> result = new ArrayList<>();
        for (Node n : nodes) {
            if (action.equals("move")) {
                store.move(n, dst);
                result.add(n);
            } else if (action.equals("copy")) {
                result.add(store.copy(n, dst));
            } else {
                store.recycle(n);
                result.add(n);
            }
        }
        send(c, 200, items(result));
    }

    private void multiGet(Call c) throws IOException {
        JSONObject b = c.json();
        List<Node> found = new ArrayList<>();
        List<Object> wanted = new ArrayList<>();
        if (b.getJSONArray("dentry_ids") != null) {
            wanted.addAll(b.getJSONArray("dentry_ids"));
        }
        if (b.getJSONArray("paths") != null) {
            wanted.addAll(b.getJSONArray("paths"));
        }
        for (Object w : wanted) {
            try {
                found.add(((String) w).startsWith("/") ? store.byPath((String) w) : store.byId((String) w));
            } catch (StubException e) {
                if ("true".equals(c.param("exception"))) {
                    throw e;
                }
            }
        }
        for (Node n : found) {
            auth(c, n.serviceName, "manage");
        }
        send(c, 200, items(query(found, null, c.param("orderby"), null)));
    }

    private void list(Call c) throws IOException {
        Node folder = c.param("dentryId") != null ? store.byId(c.param("dentryId")) : store.folder(c.param("path"), false);
        auth(c, folder.serviceName, "manage");
        send(c, 200, items(query(store.children(folder), c.param("$filter"), c.param("$orderby"), c.param("$limit"))));
    }

    /**
     * Applies a filter such as "createAt gt 0 and type eq 1", an order such as "createAt desc"
     * and a limit.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<Node> query(List<Node> nodes, String filter, String orderby, String limit) {
        List<Node> list = new ArrayList<>(nodes);
        if (filter != null) {
            for (String cond : filter.trim().split("\\s+and\\s+")) {
                String[] t = cond.trim().split("\\s+", 3);
                if (t.length != 3) {
                    throw new StubException(400, "CS/INVALID_ARGUMENT", "bad $filter: " + filter);
                }
                list.removeIf(n -> {
                    Comparable v = n.field(t[0]);
                    String raw = t[2].replace("'", "");
                    int cmp = v instanceof Long ? ((Long) v).compareTo(Long.parseLong(raw)) : v.compareTo(raw);
                    switch (t[1]) {
                        case "gt": return cmp <= 0;
                        case "ge": return cmp < 0;
                        case "lt": return cmp >= 0;
                        case "le": return cmp > 0;
                        case "eq": return cmp != 0;
                        default: throw new StubException(400, "CS/INVALID_ARGUMENT", "bad $filter operator: " + t[1]);
                    }
                });
            }
        }
        if (orderby != null) {
            String[] t = orderby.trim().split("\\s+");
            Comparator<Node> by = Comparator.comparing(n -> (Comparable) n.field(t[0]));
            list.sort(t.length > 1 && t[1].equalsIgnoreCase("desc") ? by.reversed() : by);
        }
        if (limit != null && Integer.parseInt(limit) < list.size()) {
            list = list.subList(0, Integer.parseInt(limit));
        }
        return list;
    }

    // ---------------------------------------------------------------- recycle bin

    private String sessionService(Call c) {
        String serviceName = svc(c.param("serviceName")).name;
        auth(c, serviceName, "manage");
        return serviceName;
    }

    private void recycleList(Call c) throws IOException {
        String serviceName = sessionService(c);
        send(c, 200, items(query(store.recycleBin(serviceName), c.param("$filter"), c.param("$orderby"), c.param("$limit"))));
    }

    private void recycleAction(Call c, String action) throws IOException {
        String serviceName = sessionService(c);
        List<Node> nodes = new ArrayList<>();
        if (action.equals("flush")) {
            nodes.addAll(store.recycleBin(serviceName));
        } else {
            for (Object id : c.json().getJSONArray("dentry_ids")) {
                nodes.add(store.anyById((String) id));
            }
        }
        for (Node n : nodes) {
            if (!n.serviceName.equals(serviceName)) {
                throw new StubException(403, "CS/FORBIDDEN", "not a dentry of service " + serviceName);
            }
            if (action.equals("restore")) {
                store.restore(n);
            } else if (action.equals("delete") || action.equals("flush")) {
                store.purge(n);
            } else {
                throw new StubException(404, "CS/NOT_FOUND", "no such API: " + action);
            }
        }
        send(c, 200, items(nodes));
    }
}
