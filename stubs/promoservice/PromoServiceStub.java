/*
 * STAND-IN for the promo service (https://api.promo-service.example), an ad service that can't be
 * had here. A plain HTTPS server on this machine's port 443: it makes the square waterfall from a
 * folder of videos, one entry for each <appBundle>.mp4 in name order, leaving out the app that
 * asks, and serves those videos. The JVM reaches it through stubs/hosts and trusts its
 * certificate through stubs/promo-service.p12 (see pom.xml's argLine).
 */
package promoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PromoServiceStub {
    private static final String VIDEO_PATH = "/CrossPromo/Video/";
    private final File folder;
    private final HttpsServer server;

    // The key store is the one that the JVM trusts: its path and password are the trust store's.
    public PromoServiceStub(File _folder) throws Exception {
        folder = _folder;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/CrossPromo/GetWaterfall")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            body = waterfall(query(exchange.getRequestURI().getQuery()), host).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith(VIDEO_PATH) && videoNames().contains(path.substring(VIDEO_PATH.length()))) {
            body = Files.readAllBytes(new File(folder, path.substring(VIDEO_PATH.length())).toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String waterfall(Map<String, String> query, String host) {
        List<Object> apps = new ArrayList<>();
        for (String name : videoNames()) {
            String appBundle = name.substring(0, name.length() - ".mp4".length());
            if (!appBundle.equals(query.get("bundleId"))) {
                Map<String, Object> app = new HashMap<>();
                app.put("appBundle", appBundle);
                app.put("videoUrl", "https://" + host + VIDEO_PATH + name);
                apps.add(app);
            }
        }
        Map<String, Object> waterfall = new HashMap<>();
        waterfall.put("waterfallName", query.get("waterfallType") + "Waterfall");
        waterfall.put("apps", apps);
        return new JSONObject(waterfall).toString();
    }

    private List<String> videoNames() {
        String[] names = folder.list((dir, name) -> name.endsWith(".mp4"));
        List<String> sorted = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
        sorted.sort(null);
        return sorted;
    }

    private static Map<String, String> query(String _query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : _query == null ? new String[0] : _query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        return values;
    }
}
