/*
 * Stand-in for the companies' own Orbitar servers (an outside server): HTTPS on 127.0.0.1:443 for
 * the host names in stubs/hosts, answering the app's hello from stubs/companies.json and serving
 * the technician dashboard page. Its key pair is the trust store that the build makes.
 */
package techportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class CompanyServer {
    private static final String DASHBOARD = "<!doctype html><title>Tech dashboard</title><h1>Today's jobs</h1>"
        + "<button onclick='Capacitor.Plugins.OrbitarTech.changeCompany()'>Change company</button>";
    private static HttpsServer server;

    private CompanyServer() {}

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        JSONObject companies = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/companies.json")), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            JSONObject company = companies.optJSONObject(host);
            if (company != null && path.equals("/api/app/hello/")) {
                reply(exchange, 200, "application/json", company.toString());
            } else if (company != null && path.equals("/dispatch/tech-dashboard/")) {
                reply(exchange, 200, "text/html", DASHBOARD);
            } else {
                reply(exchange, 404, "text/plain", "Not found");
            }
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
