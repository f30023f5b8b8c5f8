/*
 * Stand-in for the door server and the two lookup services, which can't be had here. Plain JDK;
 * start it with `java stubs/door-server/DoorServer.java [properties file]`. Its data is in
 * door-server.properties beside it. It serves:
 * - the configuration lookup and the connection-code service (https, lookup.port, with the
 *   certificate of lookup.keystore, which the app's tests trust),
 * - the door server's REST API: configuration and snapshots (https, https.port, self-signed),
 * - the cameras: an MJPEG stream and single JPEGs made from the snapshots (http, camera.port),
 *   /camera/jpeg behind basic auth.
 * Each request is printed with what it changed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DoorServer {
    private static final String BOUNDARY = "frame";

    private final Properties data = new Properties();
    private final Path folder;
    private final Map<String, Snapshot> snapshots = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();

    static class Snapshot {
        final String id;
        final String date;
        volatile boolean isNew;
        final byte[] jpeg;

        Snapshot(String id, String date, boolean isNew, byte[] jpeg) {
            this.id = id;
            this.date = date;
            this.isNew = isNew;
            this.jpeg = jpeg;
        }
    }

    DoorServer(Path properties) throws IOException {
        folder = properties.toAbsolutePath().getParent();
        try (InputStream in = Files.newInputStream(properties)) {
            data.load(in);
        }
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("snapshot.")) {
                String id = key.substring("snapshot.".length());
                String[] value = data.getProperty(key).split(",");
                snapshots.put(id, new Snapshot(id, value[0], Boolean.parseBoolean(value[1]),
                        Files.readAllBytes(folder.resolve("snapshots/" + id + ".jpg"))));
            }
        }
    }

    private int port(String name) {
        return Integer.parseInt(data.getProperty(name));
    }

    void start() throws Exception {
        HttpsServer lookup = HttpsServer.create(new InetSocketAddress("127.0.0.1", port("lookup.port")), 0);
        lookup.setHttpsConfigurator(new HttpsConfigurator(sslContext("lookup.keystore")));
        lookup.createContext("/api/getConfiguration.php", this::lookup);
        lookup.createContext("/api/getConnection.php", this::connectionCode);
        lookup.start();

        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", port("https.port")), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(sslContext("keystore")));
        api.createContext("/apidevice/getConfiguration.php", this::configuration);
        api.createContext("/apidevice/snapshot/", this::snapshot);
        api.setExecutor(Executors.newCachedThreadPool());
        api.start();

        HttpServer cameras = HttpServer.create(new InetSocketAddress("127.0.0.1", port("camera.port")), 0);
        cameras.createContext("/camera/mjpeg", this::mjpeg);
        cameras.createContext("/camera/jpeg", this::jpeg);
        cameras.setExecutor(Executors.newCachedThreadPool());
        cameras.start();
        System.out.println("Door server ready: lookup on " + port("lookup.port") + ", https on " + port("https.port")
                + ", cameras on " + port("camera.port"));
    }

    private SSLContext sslContext(String keystore) throws Exception {
        char[] password = data.getProperty("keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(folder.resolve(data.getProperty(keystore)).toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void log(HttpExchange exchange, String what) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + what);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        if (data.getProperty("snr").equals(q.get("SNR")) && data.getProperty("hw").equals(q.get("HW"))) {
            log(exchange, "server found");
            json(exchange, "{\"State\":\"OK\",\"HW\":" + quote(data.getProperty("hw")) + ",\"IP\":\"127.0.0.1\",\"HttpsPort\":"
                    + port("https.port") + "}");
        } else {
            log(exchange, "unknown server");
            json(exchange, "{\"State\":\"Unknown\"}");
        }
    }

    private void connectionCode(HttpExchange exchange) throws IOException {
        String connection = data.getProperty("code." + query(exchange).get("code"));
        if (connection != null) {
            String[] snrHw = connection.split(",");
            log(exchange, "code valid for " + snrHw[0]);
            json(exchange, "{\"State\":\"OK\",\"SNR\":" + quote(snrHw[0]) + ",\"HW\":" + quote(snrHw[1]) + "}");
        } else {
            log(exchange, "invalid code");
            json(exchange, "{\"State\":\"Invalid\"}");
        }
    }

    private void configuration(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        devices.put(q.get("id"), q.get("name") + " (token " + q.get("token") + ")");
        log(exchange, "device " + q.get("id") + " recorded: " + devices.get(q.get("id")));
        String configuration = new String(Files.readAllBytes(folder.resolve(data.getProperty("configuration"))),
                StandardCharsets.UTF_8).trim();
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(configuration);
        StringBuilder filled = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(filled, Matcher.quoteReplacement(data.getProperty(m.group(1))));
        }
        m.appendTail(filled);
        json(exchange, "{\"status\":\"OK\"," + filled.substring(1));
    }

    private void snapshot(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && q.containsKey("count")) {
            long fresh = snapshots.values().stream().filter(s -> s.isNew).count();
            log(exchange, snapshots.size() + " snapshots, " + fresh + " new");
            json(exchange, "{\"Snapshots\":" + snapshots.size() + ",\"NewSnapshots\":" + fresh + "}");
        } else if ("GET".equals(method) && q.containsKey("list")) {
            StringBuilder list = new StringBuilder();
            snapshots.values().stream().sorted(Comparator.comparing((Snapshot s) -> s.date).reversed()).forEach(s ->
                    list.append(list.length() == 0 ? "" : ",").append("{\"ID\":").append(quote(s.id))
                            .append(",\"Date\":").append(quote(s.date)).append(",\"New\":").append(s.isNew).append("}"));
            log(exchange, "list of " + snapshots.size());
            json(exchange, "[" + list + "]");
        } else if ("GET".equals(method) && snapshots.containsKey(q.get("ID"))) {
            log(exchange, "image " + q.get("ID"));
            send(exchange, 200, "image/jpeg", snapshots.get(q.get("ID")).jpeg);
        } else if ("PUT".equals(method) && (q.containsKey("viewed") || q.containsKey("unviewed"))) {
            boolean viewed = q.containsKey("viewed");
            Snapshot s = snapshots.get(viewed ? q.get("viewed") : q.get("unviewed"));
            if (s != null) {
                s.isNew = !viewed;
            }
            log(exchange, s == null ? "unknown snapshot" : "snapshot " + s.id + (viewed ? " read" : " unread"));
            json(exchange, "{\"status\":" + (s != null) + "}");
        } else if ("PUT".equals(method) && q.containsKey("doorOpened")) {
            log(exchange, "door opened on call " + q.get("doorOpened"));
            json(exchange, "{\"status\":true}");
        } else if ("DELETE".equals(method)) {
            Snapshot s = snapshots.remove(q.get("ID"));
            log(exchange, s == null ? "unknown snapshot" : "snapshot " + s.id + " deleted");
            json(exchange, "{\"status\":" + (s != null) + "}");
        } else {
            log(exchange, "not found");
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The snapshots in turn, one frame a call. */
    private byte[] nextFrame(int n) {
        List<Snapshot> frames = new ArrayList<>(snapshots.values());
        frames.sort(Comparator.comparing((Snapshot s) -> s.id));
        return frames.isEmpty() ? new byte[0] : frames.get(n % frames.size()).jpeg;
    }

    private int frameCounter = 0;

    private void mjpeg(HttpExchange exchange) throws IOException {
        log(exchange, "MJPEG stream");
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int n = 0; ; n++) {
                byte[] frame = nextFrame(n);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("MJPEG stream closed");
        }
    }

    private void jpeg(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (data.getProperty("camera.user") + ":" + data.getProperty("camera.password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "image/jpeg", nextFrame(frameCounter++));
    }

    public static void main(String[] args) throws Exception {
        Path properties = Paths.get(args.length > 0 ? args[0] : "stubs/door-server/door-server.properties");
        new DoorServer(properties).start();
    }
}
