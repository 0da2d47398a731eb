// Stand-in for the app's server (which can't be had here): a small working server for the app's API, with its state
// in memory and each answer computed from what was posted before. Each area of the API adds its handlers in a file of
// its own (SessionApi, CommonApi …). Serves https://<host>/api/<section>/<method>/ form and multipart posts, the
// long-poll channel at /lp/, uploads at /upload/ (served back at /f/), pictures at /i/, the domain list at / and
// /crossdomain.xml.
// Standalone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer -Dexec.args=8443
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    public static final String JSON_TYPE = "application/json; charset=utf-8";
    /** how long the long-poll channel holds a request that has no events */
    public static long POLL_WAIT = 25_000;
    public static final String KEYSTORE = System.getProperty("stub.keystore", "target/stub-server.jks");

    public final State state = new State();
    private final Map<String, Api.Handler> handlers = new HashMap<>();
    private final Map<String, Api.Page> pages = new HashMap<>();
    private final HttpsServer server;
    /** the same server at the site's own port, 443, on a loopback address of its own (null where that port can't be had) */
    private final HttpsServer siteServer;

    public StubServer(int port) throws Exception {
        SSLContext ssl = sslContext();
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        siteServer = siteServer(ssl);
        state.host = host();
        SessionApi.register(this);
        CommonApi.register(this);
        FriendsApi.register(this);
        DiaryApi.register(this);
        PollsApi.register(this);
        VotingApi.register(this);
        MailApi.register(this);
        JournalApi.register(this);
        LentaApi.register(this);
        ChatApi.register(this);
        FilesApi.register(this);
        BlackListApi.register(this);
        CommentsApi.register(this);
        ReactionsApi.register(this);
        StickersApi.register(this);
        SyncApi.register(this);
        SharedZoneApi.register(this);
        SearchApi.register(this);
        ServicesApi.register(this);
        AppApi.register(this);
        AnketaApi.register(this);
        RemarksApi.register(this);
        state.forgetEvents(); // what the seeds did happened before any device listened
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443).start();
        System.out.println("stub server on " + stub.host() + "; accounts: " + stub.state.accountsText());
    }

    private static StubServer running;

    /** the one server of this class loader, started on a free port at the first call (what tests use) */
    public static synchronized StubServer running() throws Exception {
        if (running == null) running = new StubServer(0).start();
        return running;
    }

    public StubServer start() {
        server.start();
        if (siteServer != null) siteServer.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        if (siteServer != null) siteServer.stop(0);
    }

    /** the loopback address where this server answers at port 443, as the site's hosts do; null without one */
    public InetAddress siteAddress() {
        return siteServer == null ? null : siteServer.getAddress().getAddress();
    }

    private HttpsServer siteServer(SSLContext ssl) {
        Random random = new Random();
        byte[] address = {127, (byte) (1 + random.nextInt(254)), (byte) random.nextInt(256), (byte) (1 + random.nextInt(254))};
        try {
            HttpsServer site = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(address), 443), 0);
            site.setHttpsConfigurator(new HttpsConfigurator(ssl));
            site.setExecutor(Executors.newCachedThreadPool());
            site.createContext("/", this::serve);
            return site;
        } catch (IOException e) {
            System.err.println("stub server: no port 443 on a loopback address: " + e);
            return null;
        }
    }

    /** host:port, as the app's Const.setHostForce takes it */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void handle(String section, String method, Api.Handler handler) {
        handlers.put(section + "/" + method, handler);
    }

    /** serves the site's pages under a path prefix */
    public void page(String prefix, Api.Page page) {
        pages.put(prefix, page);
    }

    private Api.Page page(String path) {
        for (Map.Entry<String, Api.Page> page : pages.entrySet())
            if (path.startsWith(page.getKey())) return page.getValue();
        return null;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> lists = new HashMap<>();
            Api.Call call = new Api.Call(this, exchange, readParams(exchange, lists), lists);
            if (!path.startsWith("/api/") && !path.startsWith("/lp/")) state.requests.add(path);
            if (path.startsWith("/api/")) {
                String[] parts = path.substring(5).split("/");
                String key = parts.length >= 2 ? parts[parts.length - 2] + "/" + parts[parts.length - 1] : path;
                Api.Handler handler = handlers.get(key);
                State.User user = call.user();
                if (user != null) user.lastSeen = System.currentTimeMillis() / 1000;
                state.requests.add(key);
                JSONObject answer = handler == null
                        ? Api.error(2, "Неизвестный метод " + key)
                        : handler.handle(call);
                if (!answer.has("code")) answer.put("code", 0);
                answer.put("time", System.currentTimeMillis() / 1000);
                send(exchange, 200, JSON_TYPE, answer.toString().getBytes(StandardCharsets.UTF_8), call.cookie);
            } else if (path.equals("/crossdomain.xml")) {
                send(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\"/></cross-domain-policy>"
                        .getBytes(StandardCharsets.UTF_8), null);
            } else if (path.startsWith("/lp/")) {
                // the channel's events (State.push, each as {"text": event}), or 304 when none came within the wait
                JSONArray events = state.poll(state.userByChannel(path.substring(4)),
                        exchange.getRequestHeaders().getFirst("If-None-Match"), sidCookie(exchange), POLL_WAIT);
                if (events.length() == 0) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                } else {
                    exchange.getResponseHeaders().set("Etag", events.getJSONObject(events.length() - 1).getJSONObject("text").optString("_e_tag"));
                    send(exchange, 200, JSON_TYPE, events.toString().getBytes(StandardCharsets.UTF_8), null);
                }
            } else if (path.startsWith("/upload/")) {
                send(exchange, 200, JSON_TYPE, Uploads.store(call).toString().getBytes(StandardCharsets.UTF_8), null);
            } else if (path.startsWith("/f/")) {
                // an uploaded file: /f/<id>/<name>
                Uploads.Upload upload = Uploads.get(Integer.parseInt(path.split("/")[2]));
                if (upload == null) send(exchange, 404, "text/plain", new byte[0], null);
                else send(exchange, 200, "application/octet-stream", upload.file.bytes, null);
            } else if (path.startsWith("/i/")) {
                // the site's pictures: files' previews, avatars, icons
                send(exchange, 200, "image/png", Uploads.picture(path), null);
            } else if (path.equals("/")) {
                send(exchange, 200, "text/plain; charset=utf-8", String.join("\n", state.domains(host())).getBytes(StandardCharsets.UTF_8), null);
            } else if (page(path) != null) {
                byte[] html = page(path).handle(call).getBytes(StandardCharsets.UTF_8);
                if (call.location != null) exchange.getResponseHeaders().set("Location", call.location);
                send(exchange, call.location != null ? 302 : 200, "text/html; charset=utf-8", html, call.cookie);
            } else {
                send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String cookie) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** form fields of the query string and of a urlencoded or multipart body; a file part keeps its bytes; lists gets
     *  every value of a repeated form field */
    private static Map<String, Object> readParams(HttpExchange exchange, Map<String, List<String>> lists) throws IOException {
        Map<String, Object> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params, lists);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9), params, lists);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params, lists);
        }
        return params;
    }

    /** a field the form repeats (the app's lists, such as reCeivers) keeps its values joined by commas; lists gets
     *  each of its values apart (Api.Call.values) */
    private static void parseForm(String form, Map<String, Object> params, Map<String, List<String>> lists) {
        if (form == null || form.isEmpty()) return;
        Map<String, Object> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.merge(key, value, (a, b) -> a + "," + b);
            lists.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        fields.forEach(params::putIfAbsent);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** the sid cookie of a request, if any */
    static String sidCookie(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies)
            for (String cookie : header.split(";")) {
                String c = cookie.trim();
                if (c.startsWith("sid=")) return c.substring(4);
            }
        return null;
    }
}
