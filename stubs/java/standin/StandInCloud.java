/*
 * STAND-IN, NOT THE REAL SERVICE. A small local replacement for the cloud's agent HTTPS API and its
 * MQTT server, for this library's tests and manual runs on this machine. It does the real work on
 * what it is sent (decrypts, registers, provisions, checks firmware, authenticates and routes
 * MQTT through the embedded Moquette broker), but it is not the cloud and knows nothing beyond
 * the products given at its start.
 */
package standin;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBufUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the agent API (HTTPS, certificate stubs/localhost.p12) and the MQTT server.
 * Start: {@code StandInCloud <httpsPort> <mqttPort> <productKey> <productSecret> <newestSoftVersion>
 * <downloadUrl> [more products, four arguments each]}; port 0 takes a free port.
 */
public class StandInCloud {

    /**
     * A product the stand-in knows, with its newest firmware (a dot-separated number).
     */
    public static final class Product {
        final String key;
        final String secret;
        final String softVersion;
        final String downloadUrl;

        public Product(String key, String secret, String softVersion, String downloadUrl) {
            this.key = key;
            this.secret = secret;
            this.softVersion = softVersion;
            this.downloadUrl = downloadUrl;
        }
    }

    /**
     * A registered device.
     */
    public static final class Device {
        public final String did;
        public final String productKey;
        public final String mac;
        public final String passcode;
        public final String type;
        public final String gwDid;

        Device(String did, String productKey, Map<String, String> params) {
            this.did = did;
            this.productKey = productKey;
            this.mac = params.get("mac");
            this.passcode = params.get("passcode");
            this.type = params.get("type");
            this.gwDid = params.get("gw_did");
        }
    }

    private static final String KEYSTORE = "stubs/localhost.p12";

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final Map<String, Product> products = new HashMap<>();

    private final Map<String, Device> devicesByDid = new ConcurrentHashMap<>();

    private final List<String> routed = new CopyOnWriteArrayList<>();

    private HttpsServer https;

    private Server broker;

    public StandInCloud(List<Product> products) {
        products.forEach(p -> this.products.put(p.key, p));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 6 || (args.length - 2) % 4 != 0) {
            System.err.println("usage: StandInCloud <httpsPort> <mqttPort> (<productKey> <productSecret> <newestSoftVersion> <downloadUrl>)+");
            System.exit(2);
        }
        List<Product> products = new ArrayList<>();
        for (int i = 2; i < args.length; i += 4) {
            products.add(new Product(args[i], args[i + 1], args[i + 2], args[i + 3]));
        }
        StandInCloud cloud = new StandInCloud(products);
        cloud.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.printf("stand-in: agent API https://%s, MQTT localhost:%d%n", cloud.apiHost(), cloud.mqttPort());
    }

    public void start(int httpsPort, int mqttPort) throws Exception {
        startBroker(mqttPort);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/dev/", this::handle);
        https.start();
    }

    /**
     * Starts the MQTT broker, or starts it again after {@code broker().stopServer()}; port 0 takes a free port.
     */
    public void startBroker(int mqttPort) throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "localhost");
        props.setProperty("port", String.valueOf(mqttPort));
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props), Collections.singletonList(new PublishLog()), null,
                (clientId, username, password) -> username != null && password != null && devicesByDid.containsKey(username)
                        && devicesByDid.get(username).passcode.equals(new String(password, StandardCharsets.UTF_8)),
                new PermitAllAuthorizatorPolicy());
    }

    public void stop() {
        https.stop(0);
        broker.stopServer();
    }

    /**
     * @return host:port of the agent API, for M2mClientConfig#setApiHost
     */
    public String apiHost() {
        return "localhost:" + https.getAddress().getPort();
    }

    public int mqttPort() {
        return broker.getPort();
    }

    public Server broker() {
        return broker;
    }

    public Device device(String did) {
        return devicesByDid.get(did);
    }

    /**
     * @return every PUBLISH the broker routed, as "topic HEX", oldest first
     */
    public List<String> routed() {
        return routed;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        try {
            if (path.length == 6 && "ota".equals(path[2]) && "POST".equals(method)) {
                otaCheck(exchange, path[5]);
            } else if (path.length == 4 && "device".equals(path[3]) && products.containsKey(path[2])) {
                Product product = products.get(path[2]);
                if ("POST".equals(method)) {
                    register(exchange, product);
                } else {
                    provision(exchange, product);
                }
            } else {
                reply(exchange, 404, "unknown product or path");
            }
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, e.getMessage());
        }
    }

    private void register(HttpExchange exchange, Product product) throws IOException {
        Map<String, String> params = parse(decrypt(parse(body(exchange)).get("data"), product.secret));
        if (isBlank(params.get("mac")) || isBlank(params.get("passcode"))) {
            throw new IllegalArgumentException("mac and passcode are required");
        }
        String did = devicesByDid.values().stream()
                .filter(d -> d.productKey.equals(product.key) && d.mac.equals(params.get("mac")))
                .map(d -> d.did).findFirst()
                .orElseGet(() -> UUID.randomUUID().toString().replace("-", "").substring(0, 22));
        devicesByDid.put(did, new Device(did, product.key, params));
        System.out.printf("stand-in: registered %s mac=%s type=%s gw_did=%s%n", did, params.get("mac"), params.get("type"), params.get("gw_did"));
        reply(exchange, 200, encrypt("did=" + did, product.secret));
    }

    private void provision(HttpExchange exchange, Product product) throws IOException {
        String did = decrypt(parse(exchange.getRequestURI().getRawQuery()).get("did"), product.secret);
        if (!devicesByDid.containsKey(did)) {
            throw new IllegalArgumentException("unknown did");
        }
        // Provision always answers with host localhost and the embedded broker's current port, the
        // same for every product and device, whereas the cloud's agent API hands devices the
        // address of the cloud's own MQTT server rather than one on the device's own machine.
        reply(exchange, 200, encrypt("host=localhost&port=" + mqttPort(), product.secret));
    }

    private void otaCheck(HttpExchange exchange, String did) throws IOException {
        Map<String, String> params = parse(body(exchange));
        Device device = devicesByDid.get(did);
        if (device == null || !device.passcode.equals(params.get("passcode"))) {
            reply(exchange, 400, "{\"error_code\":9004,\"error_message\":\"device auth failed\",\"detail_message\":\"unknown did or wrong passcode\"}");
            return;
        }
        Product product = products.get(device.productKey);
        if (compareVersions(product.softVersion, params.getOrDefault("soft_version", "0")) <= 0) {
            reply(exchange, 400, "{\"error_code\":9100,\"error_message\":\"no update\",\"detail_message\":\"soft_version is the newest\"}");
            return;
        }
        String otaid = isBlank(params.get("otaid")) ? String.valueOf(System.currentTimeMillis()) : params.get("otaid");
        reply(exchange, 200, "download_url=" + product.downloadUrl + "&soft_ver=" + product.softVersion + "&otaid=" + otaid);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String encrypt(String plain, String secret) {
        return ByteBufUtil.hexDump(crypt(Cipher.ENCRYPT_MODE, secret, plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String hex, String secret) {
        if (hex == null) {
            throw new IllegalArgumentException("no ciphertext");
        }
        return new String(crypt(Cipher.DECRYPT_MODE, secret, ByteBufUtil.decodeHexDump(hex)), StandardCharsets.UTF_8);
    }

    /**
     * AES/ECB/PKCS5Padding, key = MD5 of the product secret.
     */
    private static byte[] crypt(int mode, String secret, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES"));
            return cipher.doFinal(input);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), e);
        }
    }

    /**
     * Logs every PUBLISH the broker routes, so a run shows what the gateway sent.
     */
    private class PublishLog extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "stand-in-publish-log";
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            String line = msg.getTopicName() + " " + ByteBufUtil.hexDump(msg.getPayload()).toUpperCase();
            routed.add(line);
            System.out.println("stand-in: PUBLISH " + line);
            super.onPublish(msg);
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            System.out.println("stand-in: broker session error " + error);
        }
    }
}
