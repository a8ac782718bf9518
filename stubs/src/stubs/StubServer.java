// Stand-in for the SDK's API servers (not rebuilt): one HTTPS process that answers every host the SDK names.
// Run (the pom does): java -cp target/stubs/<ip>/classes stubs.StubServer <ip> <keystore.p12> <password>
// Each area registers its endpoints in its own XxxApi.register(); answers are computed from the request and State.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** A JSON endpoint; it may set r.status for another HTTP status than 200. */
    public interface Endpoint {
        JSONObject handle(Req r) throws Exception;
    }

    /** A raw endpoint (an image, a file); null answers 404. */
    public interface RawEndpoint {
        byte[] handle(Req r) throws Exception;
    }

    /** One request: its host (no port) and its parameters, query and form-urlencoded body merged. */
    public static final class Req {
        public final String host;
        public final Map<String, String> params;
        public int status = 200;

        Req(String host, Map<String, String> params) {
            this.host = host;
            this.params = params;
        }

        /** The parameter's value, "" when absent. */
        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        public boolean has(String name) { return params.containsKey(name); }

        /** The "device" parameter decoded (Base64 of a JSON object); an empty object when absent or invalid. */
        public JSONObject device() {
            try {
                byte[] json = Base64.getDecoder().decode(param("device").trim().replace(' ', '+'));
                return JSONObject.parse(new String(json, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                return new JSONObject();
            }
        }
    }

    private static final Map<String, Endpoint> ROUTES = new HashMap<>();
    private static final Map<String, RawEndpoint> RAW = new HashMap<>();
    private static final Map<String, String> RAW_TYPES = new HashMap<>();

    public static void route(String path, Endpoint e) { ROUTES.put(path, e); }

    public static void routeRaw(String path, String contentType, RawEndpoint e) {
        RAW.put(path, e);
        RAW_TYPES.put(path, contentType);
    }

    public static void main(String[] args) throws Exception {
        String ip = args.length > 0 ? args[0] : "127.0.0.1";
        String keystore = args.length > 1 ? args[1] : "target/stubs/" + ip + "/stub.p12";
        char[] password = (args.length > 2 ? args[2] : "stubpass").toCharArray();

        route("/stub/session", r -> {
            State.User u = State.newUser(r.param("name"));
            return new JSONObject().put("code", 200).put("uid", u.uid).put("state", State.newSession(u.uid))
                    .put("token", u.token).put("name", u.name);
        });
        // Foundation: EventReporter's statistics events; the answer names the event received.
        route("/openapiv2/stat-report.html", r -> new JSONObject().put("code", 200).put("message", "ok")
                .put("event", r.param("event")));
        LoginApi.register();
        VerifyApi.register();
        BindPhoneApi.register();
        RealNameApi.register();
        AntiApi.register();
        RechargeApi.register();
        UpgradeApi.register();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in listening on https://" + ip + ":443");
    }

    private static void serve(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(x.getRequestURI().getRawQuery(), params);
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.contains("form-urlencoded")) parseForm(body, params);
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = x.getRequestURI().getPath();
        Req r = new Req(host, params);

        byte[] out;
        String contentType = "application/json; charset=utf-8";
        synchronized (StubServer.class) { // one request at a time: area state needs no locking
            try {
                if (RAW.containsKey(path)) {
                    out = RAW.get(path).handle(r);
                    contentType = RAW_TYPES.get(path);
                    if (out == null) {
                        r.status = 404;
                        out = new byte[0];
                    }
                } else if (ROUTES.containsKey(path)) {
                    out = ROUTES.get(path).handle(r).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    r.status = 404;
                    out = new JSONObject().put("code", 404).put("message", "not found").toString()
                            .getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                e.printStackTrace();
                r.status = 500;
                out = new JSONObject().put("code", 500).put("message", String.valueOf(e)).toString()
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        x.getResponseHeaders().set("Content-Type", contentType);
        x.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                into.put(k, v);
            }
        }
    }
}
