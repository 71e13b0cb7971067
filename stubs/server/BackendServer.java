package server;

import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.HybridEncrypt;
import com.google.crypto.tink.JsonKeysetReader;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.hybrid.HybridConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own server, which cannot be had: a small HTTP server that runs on this
 * machine (loopback, port 8086 by default, the port of the app's base-URL string resources) and
 * answers the calls the app makes - the quick messaging API (api/v1/quick/...), the analysis API
 * (api/sms_log/...), the second-number API, the file hosts the code names (media-cdn.example,
 * images.example, cdn.example), the blog and news feeds and the poll moderation page. It keeps in
 * memory, for as long as it runs, what the app sends it: users, their push tokens and public keys,
 * synced contacts, channels, messages and their parts and files, groups, polls with answers,
 * results, moderation and winners, poll chats, tags and details, uploaded message logs, Mei
 * messages, notices and a credit ledger; every answer is computed from that (Store). Pushes the
 * app would get from Firebase are queued per push token (takePushes) for the host to deliver.
 *
 * Its port also answers proxy-style requests (absolute URIs, and CONNECT for https hosts, ended
 * here with a certificate made by the JDK's keytool), so a ProxySelector in the host can route
 * the *.example hosts to it. Started by the host (src/test/java/com/zenrilor/host/Backend.java)
 * or on its own: java server.BackendServer [port].
 */
public final class BackendServer {

    static final String[] TLS_HOSTS = {"localhost", "blog.example", "api.messaging.example", "media-cdn.example",
            "images.example", "cdn.example", "messaging.example", "messenger.example", "app.example", "www.app.example"};
    static final String TLS_PASSWORD = "backend";

    private static volatile BackendServer current;
    private static File keystore;

    final Store store = new Store();
    final QuickApi quick = new QuickApi(this);
    final AnalysisApi analysis = new AnalysisApi(this);
    final PollApi polls = new PollApi(this);

    /** While set, every request is answered 503, as by a server that is out; its data stays. */
    public volatile boolean out;
    /** Calls (the last part of their path) answered two seconds late, as by a busy server. */
    public final java.util.Set<String> late = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket front;
    private final HttpServer http;
    private HttpsServer https;

    private BackendServer(int port) throws IOException {
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        File ks = keystore();
        if (ks != null) {
            try {
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(ks)) {
                    store.load(in, TLS_PASSWORD.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, TLS_PASSWORD.toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", this::handle);
                https.setExecutor(pool);
                https.start();
            } catch (Exception e) {
                System.err.println("[backend] no https: " + e);
            }
        }
        for (String n : System.getProperty("backend.moderators", "").split(",")) {
            if (!n.isBlank()) store.moderators.add(Store.digits(n));
        }
        pool.execute(this::accept);
    }

    /** Starts a server on the port (0 picks a free one); it becomes the one takePushes reads. */
    public static synchronized BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        current = server;
        System.out.println("[backend] listening on 127.0.0.1:" + server.port());
        return server;
    }

    public synchronized void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
        if (current == this) current = null;
    }

    public int port() {
        return front.getLocalPort();
    }

    public static BackendServer current() {
        return current;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        Thread.currentThread().join();
    }

    /** Push data maps queued for this token since the last call, oldest first. */
    public static List<Map<String, String>> takePushes(String token) {
        BackendServer server = current;
        if (server == null || token == null) return new ArrayList<>();
        synchronized (server.store) {
            List<Map<String, String>> list = server.store.pushes.remove(token);
            return list == null ? new ArrayList<>() : list;
        }
    }

    /** Numbers whose users get polls to moderate (push 203); also -Dbackend.moderators=a,b. */
    public void addModerator(String number) {
        synchronized (store) {
            store.moderators.add(Store.digits(number));
        }
    }

    /** The PKCS12 key store (password "backend") whose certificate the https hosts present; null without keytool. */
    public static synchronized File keystore() {
        if (keystore != null) return keystore;
        try {
            File f = File.createTempFile("backend-tls", ".p12");
            f.delete();
            f.deleteOnExit();
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String h : TLS_HOSTS) san.append(",dns:").append(h);
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=backend.example", "-ext", san.toString(), "-keystore", f.getPath(),
                    "-storetype", "PKCS12", "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD)
                    .redirectErrorStream(true).start();
            p.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0 && f.length() > 0) keystore = f;
        } catch (Exception e) {
            System.err.println("[backend] keytool failed: " + e);
        }
        return keystore;
    }

    // ---- The front port: plain requests go on to the HTTP server, CONNECT to the HTTPS one ----

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> bridge(client));
            } catch (IOException e) {
                return;
            } catch (Exception e) {
                return; // pool shut down
            }
        }
    }

    private void bridge(Socket client) {
        try {
            InputStream in = client.getInputStream();
            byte[] first = readLine(in);
            String line = new String(first, StandardCharsets.ISO_8859_1);
            byte[] replay = first;
            int target = http.getAddress().getPort();
            if (line.startsWith("CONNECT ")) {
                while (readLine(in).length > 2) {
                    // the proxy request's headers end at the empty line
                }
                if (https == null) {
                    client.getOutputStream().write("HTTP/1.1 502 No TLS\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    client.close();
                    return;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
                replay = new byte[0];
                target = https.getAddress().getPort();
            }
            Socket up = new Socket(InetAddress.getLoopbackAddress(), target);
            up.getOutputStream().write(replay);
            pool.execute(() -> pipe(up, client));
            pipe(client, up);
        } catch (Exception e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            out.write(c);
            if (c == '\n' || out.size() > 16384) break;
        }
        return out.toByteArray();
    }

    // ---- Requests ----

    static final class Part {
        String name, filename, type;
        byte[] data;
    }

    static final class Req {
        String method, path, host;
        final Map<String, String> p = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        boolean has(String k) {
            return p.containsKey(k) && !p.get(k).isEmpty();
        }

        long l(String k, long def) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(s(k).trim());
                } catch (NumberFormatException e2) {
                    return def;
                }
            }
        }

        int i(String k, int def) {
            return (int) l(k, def);
        }

        double d(String k, double def) {
            try {
                return Double.parseDouble(s(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean b(String k) {
            String v = s(k).trim();
            return v.equalsIgnoreCase("true") || v.equals("1");
        }

        /** Files sent under this name (loopj sends arrays under the same name, or name[]). */
        List<Part> files(String name) {
            List<Part> list = new ArrayList<>();
            for (Part f : files) if (f.name.equals(name) || f.name.equals(name + "[]")) list.add(f);
            return list;
        }

        Part file(String name) {
            List<Part> list = files(name);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    static final class Resp {
        int status = 200;
        String type;
        byte[] body;

        static Resp of(int status, String type, byte[] body) {
            Resp r = new Resp();
            r.status = status;
            r.type = type;
            r.body = body;
            return r;
        }

        static Resp json(Object json) {
            return of(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Resp text(String text) {
            return of(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Resp error(String error) throws Exception {
            return json(new JSONObject().put("error", error));
        }

        static Resp notFound() {
            return of(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = read(ex);
            if (late.contains(r.path.replaceAll("/$", "").replaceAll(".*/", ""))) Thread.sleep(2000);
            if (out) {
                resp = Resp.of(503, "text/plain", new byte[0]);
            } else synchronized (store) {
                resp = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.of(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (resp == null) resp = Resp.notFound();
        ex.getResponseHeaders().set("Content-Type", resp.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(resp.status, head ? -1 : resp.body.length == 0 ? -1 : resp.body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
        ex.close();
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath() == null ? "/" : URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        String host = ex.getRequestURI().getHost();
        if (host == null) host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        r.host = host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        } else if (type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        }
        return r;
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
            String name = headers.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.toLowerCase(Locale.ROOT).contains("filename=")) {
                Part f = new Part();
                f.name = name;
                f.filename = headers.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
                f.type = headers.matches("(?is).*content-type:\\s*([^\\r\\n;]+).*")
                        ? headers.replaceAll("(?is).*content-type:\\s*([^\\r\\n;]+).*", "$1").trim() : "";
                f.data = data;
                r.files.add(f);
            } else {
                r.p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- Routing ----

    private Resp route(Req r) throws Exception {
        String path = r.path;
        if (path.startsWith("/v2/api/")) path = path.substring(3); // the second-number API's base
        if (path.startsWith("/api/v1/quick/") || path.startsWith("/api/v2/quick/")) {
            return quick.handle(path.substring("/api/v1/quick/".length()), r);
        }
        if (path.equals("/getChannelTest")) return quick.handle("getChannelTest", r);
        if (path.startsWith("/api/sms_log/")) {
            String name = path.substring("/api/sms_log/".length()).replaceAll("/$", "");
            Resp resp = polls.handle(name, r);
            return resp != null ? resp : analysis.handle(name, r);
        }
        if (path.startsWith("/smsanalyzeradmin/sms_analyzer/pollingquestionnaire/")) {
            return polls.page(path.substring(path.lastIndexOf('/') + 1));
        }
        if (path.equals("/maps/api/place/nearbysearch/json")) return Resp.json(nearby(r.s("location"), r.s("radius")));
        if (path.equals("/news/rss")) return Resp.of(200, "application/rss+xml; charset=utf-8", rss("News", r.s("q")));
        if (path.equals("/feed/") || path.equals("/feed")) return Resp.of(200, "application/rss+xml; charset=utf-8", rss("Blog", ""));
        Store.Media m = store.media.get(path.startsWith("/") ? path.substring(1) : path);
        if (m != null) return Resp.of(200, m.type, m.data);
        return Resp.notFound();
    }

    String base() {
        return "http://localhost:" + port();
    }

    /**
     * An RSS feed of the polls the server holds (opened ones, tests and campaigns left out): the
     * news feed keeps those whose title or questions hold a word of the query, the blog lists all,
     * newest first, with their results so far.
     */
    byte[] rss(String title, String query) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">"
                + "<channel><title>" + title + "</title><link>" + base() + "</link><description>Polls on this server</description>");
        for (JSONObject item : feedItems(query)) {
            sb.append("<item><title>").append(xml(item.getString("title"))).append("</title><link>")
                    .append(xml(item.getString("link"))).append("</link><pubDate>").append(Store.rfc822(item.getLong("ts")))
                    .append("</pubDate><dc:creator>Mei</dc:creator><category>polls</category><source url=\"")
                    .append(xml(base())).append("\">Polls</source><guid>").append(item.getString("guid"))
                    .append("</guid><description>").append(xml(item.getString("summary"))).append("</description><content:encoded>")
                    .append(xml(item.getString("summary"))).append("</content:encoded></item>");
        }
        return sb.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    List<JSONObject> feedItems(String query) throws Exception {
        List<String> words = new ArrayList<>();
        for (String w : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (w.length() > 2) words.add(w);
        List<JSONObject> items = new ArrayList<>();
        for (Store.Poll p : store.polls.values()) {
            if (p.opened == 0 || p.test || "campaign".equals(p.campaignType)) continue;
            String text = (p.title + " " + p.questions).toLowerCase(Locale.ROOT);
            boolean match = words.isEmpty();
            for (String w : words) match |= text.contains(w);
            if (!match) continue;
            items.add(0, new JSONObject().put("title", p.title).put("ts", p.opened).put("guid", "poll-" + p.id)
                    .put("link", base() + "/smsanalyzeradmin/sms_analyzer/pollingquestionnaire/" + p.id)
                    .put("summary", polls.summary(p)).put("poll", p.id));
        }
        return items;
    }

    /**
     * The Places web service's nearby search, which the app's Places stand-in asks here: the places
     * the server knows within the radius (metres) of the point "lat,lng", nearest first.
     */
    JSONObject nearby(String location, String radius) throws Exception {
        String[] at = location.split(",");
        double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]), within = Double.parseDouble(radius);
        List<Store.Place> found = new ArrayList<>();
        synchronized (store) {
            for (Store.Place p : store.places) if (metres(lat, lng, p) <= within) found.add(p);
        }
        found.sort(java.util.Comparator.comparingDouble(p -> metres(lat, lng, p)));
        JSONArray results = new JSONArray();
        for (Store.Place p : found) {
            results.put(new JSONObject().put("name", p.name).put("vicinity", p.vicinity)
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.lat).put("lng", p.lng))));
        }
        return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    /** The great-circle distance from the point to the place, in metres. */
    static double metres(double lat, double lng, Store.Place p) {
        double dLat = Math.toRadians(p.lat - lat), dLng = Math.toRadians(p.lng - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- Encryption of message content for the recipient (CFirebaseMessagingService.attemptDecrypt) ----

    private static boolean tinkReady;

    /** Tink hybrid encryption with the recipient's registered public keyset, base64; the text as is without a key. */
    static String encryptFor(String publicKey, String plain) {
        if (publicKey == null || publicKey.isBlank() || publicKey.equalsIgnoreCase("null")) return plain;
        try {
            synchronized (BackendServer.class) {
                if (!tinkReady) HybridConfig.register();
                tinkReady = true;
            }
            KeysetHandle handle = CleartextKeysetHandle.read(JsonKeysetReader.withBytes(Base64.getMimeDecoder().decode(publicKey)));
            byte[] ct = handle.getPrimitive(HybridEncrypt.class).encrypt(plain.getBytes(StandardCharsets.UTF_8), new byte[0]);
            return Base64.getEncoder().encodeToString(ct);
        } catch (Exception e) {
            System.err.println("[backend] not encrypted: " + e);
            return plain;
        }
    }

    /** True when the content is already a ciphertext under that keyset (Tink prefix: 1, primary key id). */
    static boolean encryptedFor(String publicKey, String content) {
        try {
            JSONObject keyset = new JSONObject(new String(Base64.getMimeDecoder().decode(publicKey), StandardCharsets.UTF_8));
            byte[] ct = Base64.getMimeDecoder().decode(content.trim());
            return ct.length > 5 && ct[0] == 1 && ByteBuffer.wrap(ct, 1, 4).getInt() == (int) keyset.getLong("primaryKeyId");
        } catch (Exception e) {
            return false;
        }
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }
}
