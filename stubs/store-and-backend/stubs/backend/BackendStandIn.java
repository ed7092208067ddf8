/*
 * Stand-in for the app's backend servers, which can't be had here: backend.example
 * (Utils/RegisterDeviceGcm.php) and api.sampleapp.example (Utils/VerifyPurchase.php). It serves
 * both names over HTTPS on this machine (stubs/hosts points them at 127.0.0.1), and the same pages
 * over plain HTTP on a second port. It keeps each device's push token and checks a purchase's
 * SHA1withRSA signature against the public key of the store stand-in (stubs/store).
 *
 * Start: java -cp target/test-classes stubs.backend.BackendStandIn target/stubs.p12 [httpsPort] [httpPort]
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn implements HttpHandler {
    public static final String PASSWORD = "stubs-pass";

    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final PublicKey storeKey;
    private final HttpsServer https;
    private final HttpServer http;

    public BackendStandIn(String keystorePath, int httpsPort, int httpPort) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        storeKey = keys.getCertificate("store").getPublicKey();
        KeyStore tlsKeys = KeyStore.getInstance("PKCS12");
        tlsKeys.load(null, null);
        tlsKeys.setEntry("backend", keys.getEntry("backend", new KeyStore.PasswordProtection(PASSWORD.toCharArray())),
                new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(tlsKeys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this);
        https.start();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this);
        http.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public synchronized String tokenFor(String deviceId) {
        return tokens.get(deviceId);
    }

    public synchronized String userFor(String deviceId) {
        return users.get(deviceId);
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = parseForm(query);
        String answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/Utils/RegisterDeviceGcm.php":
                answer = registerDevice(fields);
                break;
            case "/Utils/VerifyPurchase.php":
                answer = verifyPurchase(fields);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String registerDevice(Map<String, String> fields) {
        String token = fields.get("gcm_token");
        String deviceId = fields.get("device_id");
        if (token == null || token.isEmpty()) {
            return error("gcm_token is missing");
        }
        if (deviceId == null || deviceId.isEmpty()) {
            return error("device_id is missing");
        }
        tokens.put(deviceId, token);
        users.put(deviceId, fields.get("user_id"));
        return "{\"state\":\"SUCCESS\"}";
    }

    private String verifyPurchase(Map<String, String> fields) {
        String data = fields.get("purchase_data");
        String signature = fields.get("purchase_signature");
        if (data == null || signature == null) {
            return error("purchase_data and purchase_signature are required");
        }
        boolean verified;
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(storeKey);
            check.update(data.getBytes(StandardCharsets.UTF_8));
            verified = check.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            verified = false;
        }
        return "{\"state\":\"SUCCESS\",\"result\":" + verified + "}";
    }

    private static String error(String message) {
        return "{\"state\":\"ERROR\",\"message\":\"" + message + "\"}";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn backend = new BackendStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 443,
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("backend stand-in: https on port " + backend.https.getAddress().getPort()
                + ", http on port " + backend.httpPort());
    }
}
