/*
 * Stand-in for the app's server, an outside program that can't be had here. It speaks HTTPS on
 * this machine (the key that the build makes with keytool in target/tmv-server.p12) and keeps one
 * record per GUID: PUT /tmv/device/ stores the start-up fields, POST /tmv/device/ {GUID, k, v}
 * sets field k to v (the app sends ICEN and VREG; the owner arms the car with k isLocked), and
 * POST /tmv/status/ keeps the report and answers the owner's settings and the lock state.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.TmvServer -Dtmv.port=8443
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TmvServer {
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public TmvServer(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("tmv.keystore", "target/tmv-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/tmv/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("TmvServer " + method + " " + path + " " + body);
        int code = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject in = new JSONObject(body);
            JSONObject device = devices.computeIfAbsent(in.getString("GUID"), guid -> new JSONObject());
            synchronized (device) {
                if (method.equals("PUT") && path.equals("/tmv/device/")) {
                    for (String key : (Iterable<String>) in::keys) device.put(key, in.get(key));
                } else if (method.equals("POST") && path.equals("/tmv/device/")) {
                    device.put(in.getString("k"), in.get("v"));
                } else if (method.equals("POST") && path.equals("/tmv/status/")) {
                    reports.add(in);
                    reply.put("ICEN", device.optString("ICEN"));
                    reply.put("reg", device.optString("VREG"));
                    reply.put("isLocked", device.optInt("isLocked", 0));
                } else {
                    code = 404;
                }
            }
        } catch (Exception e) {
            System.out.println("TmvServer 400 " + e);
            code = 400;
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        TmvServer server = new TmvServer(Integer.getInteger("tmv.port", 8443));
        System.out.println("TmvServer listening on https://localhost:" + server.port() + "/tmv/");
    }
}
