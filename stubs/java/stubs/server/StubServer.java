// Stand-in for the company's server (written here from the app's callers, not the real server): an in-process
// HTTP stub for tests and the start command, state in memory, on ports 80 and 2030 of the address that
// s.tracker-host.example resolves to (stubs/hosts, given to the JVM with -Djdk.net.hosts.file).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The server stub. Requests' parameters are decoded as the server would: each ParamsJuggler alias (and
 * KCSendService's "zor") is turned into its canonical field name with its XORencryption value decoded, junk names
 * are dropped, plain names are kept as sent; JSON bodies (after undoing encryptPurReqParam where the app uses it)
 * and form or multipart bodies give their top-level names. Canonical names: id (install id), device, android
 * (Android version), lang, name, email, password, isparent, code, token. Doubled slashes in paths are accepted.
 */
public final class StubServer {

    /** The data server /getserver hands out; SID is the server id of every object it keeps. */
    public static final String DATA_SERVER = "http://s4.tracker-host.example/";
    public static final int SID = 4;
    /** Premium info of an account: the stub confirms no purchase, so every account stays community. */
    public static final String COMMUNITY = "0:null:null";

    // The protocol as the server knows it: XORencryption's keys and ParamsJuggler's names.
    private static final String KEY = "ks5iYcgvyPLVH", PUR_KEY = "dimDZPCYK";
    private static final Set<String> JUNK = new HashSet<>(List.of(
            "ykiz5", "ahw", "dbnl", "tcfd5", "hj", "mgo", "vlnh", "xs4", "hgr6", "bvma", "qmld", "okzb9", "aaa"));
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        alias("id", "vb jwyx qa ahhl xnwb cx4 tx tech loo zor");
        alias("device", "jh9 nffj rbwo vwz5 dwj3 gk6 tclt ctb rux3");
        alias("android", "wrf jj xn gynz xah5 ektl qo atbz zrdo0");
        alias("lang", "qi6 jgza ojff bzu1 yk1 ykpl lge lvft0 kmc");
        alias("name", "uy ijj8 osz ruw us0 aw vaj friw2 wd");
        alias("email", "cl9 kxz cpyj ozw kqzp zp prd sal7 vkl");
        alias("password", "keuf xgol hpef0 gexq9 wtob audx ig6 cjx rodu3");
        alias("isparent", "qn9 gnkt2 kuer5 ezg qb hyoy egi ze mq");
        alias("code", "wtn bo amyr xq yybk6 yx7 oh hsb kb");
        alias("token", "ixb sk cdgx yv nxop4 cjj9 bdel fklw6 dcl");
    }

    private static void alias(String field, String names) {
        for (String n : names.split(" ")) ALIASES.put(n, field);
    }

    /** A request as the stub received it: fields are decoded (see the class comment), body is the decoded text. */
    public static final class Request {
        public final String method, host, path, body;
        public final Map<String, String> fields;

        Request(String method, String host, String path, Map<String, String> fields, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.fields = Collections.unmodifiableMap(fields);
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + fields;
        }
    }

    /** A family account. */
    public static final class Account {
        public final String email, password, name, token = UUID.randomUUID().toString().replace("-", "");
        public final String premium = COMMUNITY;
        public final List<Install> members = new CopyOnWriteArrayList<>();
        public final List<Watch> watches = new CopyOnWriteArrayList<>();

        Account(String email, String password, String name) {
            this.email = email;
            this.password = password;
            this.name = name;
        }
    }

    /** An install of the app the stub has seen; a member of an account once it registered or joined. */
    public static final class Install {
        public final String id;
        public volatile Account account;
        public volatile int oid;
        public volatile boolean parent;
        public volatile String name, pushToken;
        /** The fixes /receiver stored, each the request's fields. */
        public final List<Map<String, String>> fixes = new CopyOnWriteArrayList<>();

        Install(String id) {
            this.id = id;
        }
    }

    /** A watch added to an account; its apikey is the key of the commands sent to it. */
    public static final class Watch {
        public final Account account;
        public final String wid, name, phone, apikey = UUID.randomUUID().toString().replace("-", "");
        public final int oid;
        /** The commands queued for it, as posted. */
        public final List<JSONObject> commands = new CopyOnWriteArrayList<>();

        Watch(Account account, String wid, String name, String phone, int oid) {
            this.account = account;
            this.wid = wid;
            this.name = name;
            this.phone = phone;
            this.oid = oid;
        }
    }

    private static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Install> installs = new LinkedHashMap<>();
    private static final Map<String, Object[]> invites = new HashMap<>();
    private static final Map<String, Watch> watches = new LinkedHashMap<>();
    private static final Map<Integer, byte[]> avatars = new HashMap<>();
    private static final Map<String, List<Request>> stored = new HashMap<>();
    private static final String[][] GEO = {
            {"127.", "59.4370", "24.7536", "Estonia", "Tallinn"},
            {"0:0:0:0:0:0:0:1", "59.4370", "24.7536", "Estonia", "Tallinn"},
            {"192.0.2.", "48.8566", "2.3522", "France", "Paris"}};
    private static int nextOid, latestVersion;
    private static List<Object> servers;

    static {
        reset();
    }

    private StubServer() {
    }

    /** Listens on ports 80 and 2030 (idempotent; after stop() it listens again with the state kept). */
    public static synchronized void start() {
        if (servers != null) return;
        servers = new ArrayList<>();
        try {
            InetAddress at = InetAddress.getByName("s.tracker-host.example");
            for (int port : new int[] {80, 2030}) {
                HttpServer inner = HttpServer.create(new InetSocketAddress(at, 0), 50);
                inner.createContext("/", ex -> exchange(ex, port));
                inner.start();
                servers.add(inner);
                ServerSocket front = new ServerSocket(port, 50, at);
                servers.add(front);
                daemon(() -> {
                    while (!front.isClosed())
                        try {
                            Socket client = front.accept();
                            daemon(() -> relay(client, inner.getAddress()));
                        } catch (IOException closed) {
                        }
                });
            }
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("server stub cannot listen (ports 80 and 2030 taken?)", e);
        }
    }

    /**
     * The JDK's HttpServer answers 400 to a request line whose path starts with "//" (it reads an authority there),
     * and the app sends such paths (srvr ends in "/" and callers add "/check"). So each port is a front that folds
     * the leading slashes of the request line, asks for Connection: close and passes the client's address on, then
     * relays bytes to the HttpServer behind it.
     */
    private static void relay(Socket client, InetSocketAddress inner) {
        try (Socket c = client; Socket s = new Socket(inner.getAddress(), inner.getPort())) {
            c.setTcpNoDelay(true);
            s.setTcpNoDelay(true);
            InputStream in = c.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int b; (b = in.read()) != -1 && b != '\n'; ) line.append((char) b);
            s.getOutputStream().write((line.toString().replaceFirst(" /+", " /") + "\nConnection: close\r\n"
                    + "X-Forwarded-For: " + c.getInetAddress().getHostAddress() + "\r\n").getBytes(ISO_8859_1));
            daemon(() -> {
                try {
                    in.transferTo(s.getOutputStream());
                } catch (IOException closed) {
                }
            });
            s.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException closed) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        t.start();
    }

    /** Stops listening, so the server is unreachable; the state stays. */
    public static synchronized void stop() {
        if (servers != null)
            for (Object s : servers)
                try {
                    if (s instanceof HttpServer) ((HttpServer) s).stop(0);
                    else ((ServerSocket) s).close();
                } catch (IOException ignored) {
                }
        servers = null;
    }

    /** Forgets every account, install, invite, watch, stored post and recorded request. */
    public static void reset() {
        synchronized (requests) {
            requests.clear();
            accounts.clear();
            installs.clear();
            invites.clear();
            watches.clear();
            avatars.clear();
            stored.clear();
            nextOid = 1001;
            latestVersion = app.talvevio.BuildConfig.VERSION_CODE;
        }
    }

    /** Every request received since the last reset, oldest first. */
    public static List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The latest request whose path ends with pathSuffix (trailing slashes ignored), or null. */
    public static Request last(String pathSuffix) {
        String suffix = trim(pathSuffix);
        List<Request> all = requests();
        for (int i = all.size() - 1; i >= 0; i--)
            if (trim(all.get(i).path).endsWith(suffix)) return all.get(i);
        return null;
    }

    /** The posts accepted of a kind: "blackbox", "sos", "waitls" or "purchase". */
    public static List<Request> stored(String kind) {
        synchronized (requests) {
            return new ArrayList<>(stored.getOrDefault(kind, List.of()));
        }
    }

    /** Seeds an account, as a registration with no install would. */
    public static Account account(String email, String password, String name) {
        synchronized (requests) {
            Account a = new Account(email, password, name);
            accounts.put(email.toLowerCase(), a);
            return a;
        }
    }

    /** Seeds an install the stub has seen; with an account it becomes a member of it with a new oid. */
    public static Install install(String installId, Account account, boolean parent) {
        synchronized (requests) {
            return join(installId, account, parent, account == null ? null : account.name);
        }
    }

    /** Issues an invite code of the account for a parent or a child, as /invite does. */
    public static String invite(Account account, boolean parent) {
        synchronized (requests) {
            String code;
            Random r = new Random();
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 6; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(r.nextInt(32)));
                code = b.toString();
            } while (invites.containsKey(code));
            invites.put(code, new Object[] {account, parent});
            return code;
        }
    }

    /** Seeds a watch of the account, as add-watch-with-imei does. */
    public static Watch watch(Account account, String wid, String name, String phone) {
        synchronized (requests) {
            Watch w = new Watch(account, wid, name, phone, nextOid++);
            account.watches.add(w);
            watches.put(wid, w);
            return w;
        }
    }

    public static Account findAccount(String email) {
        synchronized (requests) {
            return email == null ? null : accounts.get(email.toLowerCase());
        }
    }

    public static Install findInstall(String installId) {
        synchronized (requests) {
            return installs.get(installId);
        }
    }

    /** The watch with that watch id or apikey, or null. */
    public static Watch findWatch(String widOrKey) {
        synchronized (requests) {
            if (watches.containsKey(widOrKey)) return watches.get(widOrKey);
            for (Watch w : watches.values()) if (w.apikey.equals(widOrKey)) return w;
            return null;
        }
    }

    /** The avatar image stored for an object id, or null. */
    public static byte[] avatar(int oid) {
        synchronized (requests) {
            return avatars.get(oid);
        }
    }

    /** Sets the version code /getver gives (the app's own until set). */
    public static void latestVersion(int versionCode) {
        synchronized (requests) {
            latestVersion = versionCode;
        }
    }

    private static Install join(String installId, Account account, boolean parent, String name) {
        Install in = installs.computeIfAbsent(installId, Install::new);
        if (account != null && in.account != account) {
            if (in.account != null) in.account.members.remove(in);
            in.account = account;
            in.oid = nextOid++;
            account.members.add(in);
        }
        in.parent = parent;
        in.name = name;
        return in;
    }

    private static void exchange(HttpExchange ex, int port) throws IOException {
        int code = 200;
        String answer;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/"), route = trim(path);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            params(ex.getRequestURI().getRawQuery(), fields);
            String body = new String(raw, UTF_8);
            if (route.equals("/purchase/add") || route.equals("/user/add-watch-with-imei")) body = decrypt(body, PUR_KEY);
            if (type.startsWith("application/x-www-form-urlencoded")) params(body, fields);
            else if (type.startsWith("multipart/form-data")) multipart(raw, type, fields, files);
            else if (body != null && body.trim().startsWith("{")) {
                JSONObject o = new JSONObject(body);
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String n = k.next();
                    fields.put(n, String.valueOf(o.get(n)));
                }
            }
            Request r = new Request(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Host"), path, fields, body);
            requests.add(r);
            JSONObject out;
            synchronized (requests) {
                out = answer(r, route, port, files, ex.getRequestHeaders().getFirst("X-Forwarded-For"));
            }
            if (out.has("http")) code = (Integer) out.remove("http");
            answer = out.toString();
        } catch (Exception e) {
            e.printStackTrace();
            code = 400;
            answer = new JSONObject().toString();
        }
        byte[] bytes = answer.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Connection", "close"); // the front relays one exchange a connection
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject answer(Request r, String route, int port, Map<String, byte[]> files, String from)
            throws JSONException {
        Map<String, String> f = r.fields;
        String id = f.get("id");
        Install in = id == null ? null : installs.get(id);
        boolean post = r.method.equals("POST");
        if (port == 2030 || route.equals("/api/devices/callbacks/send"))
            return port == 2030 && post && route.equals("/api/devices/callbacks/send") ? command(r.body) : http(404);
        switch (route) {
            case "/getserver":
                if (id == null) return http(400);
                installs.computeIfAbsent(id, Install::new);
                return json("status", in == null ? 0 : 1, "server", DATA_SERVER);
            case "/getver":
                return json("status", 1, "version", latestVersion);
            case "/register2":
                return register(f, id);
            case "/login": {
                Account a = accounts.get(String.valueOf(f.get("email")).toLowerCase());
                if (a == null || !a.password.equals(f.get("password"))) return json("status", 7);
                return json("status", 1, "premium", a.premium, "token", a.token);
            }
            case "/check":
                if (in == null || in.account == null) return json("status", 0);
                return json("status", 3, "oid", in.oid, "sid", SID);
            case "/invite": {
                Account a = in != null && in.account != null ? in.account : accounts.get(String.valueOf(f.get("email")).toLowerCase());
                if (a == null || f.get("isparent") == null) return json("status", 0);
                return json("status", 1, "code", invite(a, "true".equals(f.get("isparent"))));
            }
            case "/receiver":
                if (id == null) return http(400);
                installs.computeIfAbsent(id, Install::new).fixes.add(f);
                return json("status", 1);
            case "/gcm/register":
                if (!post || id == null || f.get("token") == null) return http(400);
                installs.computeIfAbsent(id, Install::new).pushToken = f.get("token");
                return json("status", 1);
            case "/blackbox":
                return store("blackbox", r, post);
            case "/api/cmd/sos":
                return store("sos", r, post);
            case "/api/waitls":
                return store("waitls", r, post);
            case "/purchase/add": {
                JSONObject out = store("purchase", r, post && f.containsKey("productid"));
                return out.has("http") ? out : json("status", 0); // the store is not asked, so nothing is confirmed
            }
            case "/user/add-watch-with-imei": {
                Account a = accounts.get(String.valueOf(f.get("email")).toLowerCase());
                String wid = String.valueOf(f.get("wid"));
                if (!post || a == null || !wid.matches("\\d{10}|\\d{15}") || watches.containsKey(wid)) return json("status", 0);
                watch(a, wid, f.get("name"), f.get("phone"));
                return json("status", 1);
            }
            case "/api/objects/avatar/saveandroid": {
                Account a = null;
                for (Account x : accounts.values()) if (x.token.equals(f.get("token"))) a = x;
                int oid = f.getOrDefault("objid", "").matches("\\d+") ? Integer.parseInt(f.get("objid")) : -1;
                boolean owns = false;
                if (a != null) {
                    for (Install m : a.members) owns |= m.oid == oid;
                    for (Watch w : a.watches) owns |= w.oid == oid;
                }
                if (!post || !owns || !String.valueOf(SID).equals(f.get("serverid")) || files.get("avatar") == null) {
                    JSONObject out = json("status", 0);
                    out.put("http", 403);
                    return out;
                }
                avatars.put(oid, files.get("avatar"));
                return json("status", 1);
            }
            case "/json":
                for (String[] g : GEO)
                    if (from.startsWith(g[0]))
                        return json("ip", from, "latitude", Double.parseDouble(g[1]), "longitude",
                                Double.parseDouble(g[2]), "country_name", g[3], "city", g[4]);
                return json("ip", from, "latitude", 0, "longitude", 0, "country_name", "", "city", "");
            default:
                return http(404);
        }
    }

    private static JSONObject register(Map<String, String> f, String id) throws JSONException {
        String name = f.get("name");
        if (id == null || name == null || name.isEmpty()) return json("status", 0);
        Account a;
        boolean parent = true;
        if (f.containsKey("code")) {
            Object[] inv = invites.remove(f.get("code").toUpperCase());
            if (inv == null) return json("status", 8);
            a = (Account) inv[0];
            parent = (Boolean) inv[1];
        } else {
            String email = f.get("email"), password = f.get("password");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]{2,}")) return json("status", 4);
            if (password == null || password.isEmpty()) return json("status", 0);
            if (accounts.containsKey(email.toLowerCase())) return json("status", 5); // the email has an account
            a = account(email, password, name);
        }
        Install in = join(id, a, parent, name);
        JSONObject out = json("status", 1, "token", a.token, "email", a.email, "oid", in.oid, "sid", SID,
                "premium", a.premium);
        if (f.containsKey("code")) out.put("isparent", parent ? "1" : "0");
        return out;
    }

    private static JSONObject command(String body) throws JSONException {
        JSONObject c;
        try {
            c = new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            return http(400);
        }
        if (c.optString("key").isEmpty() || c.optString("type").isEmpty() || c.optInt("timeout") <= 0
                || c.optJSONObject("params") == null) return http(400);
        Watch w = findWatch(c.getString("key"));
        if (w == null || !w.apikey.equals(c.getString("key"))) return http(404);
        w.commands.add(c);
        return json("status", 1);
    }

    private static JSONObject store(String kind, Request r, boolean ok) throws JSONException {
        try {
            if (!ok || r.body == null) return http(400);
            if (r.body.trim().startsWith("[")) new JSONArray(r.body);
            else new JSONObject(r.body);
        } catch (JSONException e) {
            return http(400);
        }
        stored.computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
        return json("status", 1);
    }

    private static JSONObject http(int code) throws JSONException {
        return json("status", 0, "http", code);
    }

    private static JSONObject json(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Decodes a query or form body: aliases to their field with the value decoded, junk dropped, the rest as is. */
    private static void params(String query, Map<String, String> fields) {
        if (query == null || query.isEmpty()) return;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8);
            String field = ALIASES.get(name);
            if (field != null) {
                String plain = decrypt(value, KEY);
                if (plain != null) fields.put(field, plain);
            } else if (!JUNK.contains(name)) fields.put(name, value);
        }
    }

    /** Undoes XORencryption.encrypt / encryptPurReqParam: URL-safe Base64, XOR with the key, Base64 with line breaks. */
    static String decrypt(String text, String key) {
        try {
            byte[] x = Base64.getUrlDecoder().decode(text.replaceAll("\\s", ""));
            for (int i = 0; i < x.length; i++) x[i] ^= key.charAt(i % key.length());
            return new String(Base64.getMimeDecoder().decode(x), UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void multipart(byte[] raw, String type, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(raw, ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, head));
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (!name.find()) continue;
            byte[] content = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0)).getBytes(ISO_8859_1);
            if (file.find()) {
                files.put(name.group(1), content);
                fields.put(name.group(1), file.group(1));
            } else fields.put(name.group(1), new String(content, UTF_8));
        }
    }

    private static String trim(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
