/*
 * Stand-in for the analytics server (NetworkConsts.MAIN_SERVER and its workers), which cannot be
 * had here. One process plays both parts on 127.0.0.1:
 *   GET  /get_worker_server_url_v3/?app=KEY   hands out the worker address as {"url": "..."}
 *   GET  /core/config/?...&s=SIGNATURE         serves the configuration (setConfig changes it)
 *   POST /core/events/?...&s=SIGNATURE         takes a gzipped JSON batch
 * A signature is the MD5 of each sorted "key=value" (without s), then the body, then the secret;
 * a request with a wrong one gets 403. Every other path answers 200 and is only recorded (tracking
 * URLs). Run it alone with: java stubs/server/stub/AnalyticsServer.java PORT SECRET
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class AnalyticsServer {
    private final String secret;
    private HttpServer server;
    private volatile String config = "{\"flushInterval\":60,\"aliveInterval\":300,\"eventsLimit\":50,\"configVersion\":\"1\"}";
    private final List<String> batches = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> refused = Collections.synchronizedList(new ArrayList<String>());

    public AnalyticsServer(String secret) {
        this.secret = secret;
    }

    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setConfig(String json) {
        config = json;
    }

    /** Each received batch: the request's query, a tab, then the JSON body. */
    public List<String> getBatches() {
        return batches;
    }

    public List<String> getHits() {
        return hits;
    }

    public List<String> getRefused() {
        return refused;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                || (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b)) {
            body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        String text = new String(body, StandardCharsets.UTF_8);
        hits.add(path + (query == null ? "" : "?" + query));

        if (path.startsWith("/get_worker_server_url_v3")) {
            reply(exchange, 200, "{\"url\":\"" + getBaseUrl() + "\"}");
        } else if (path.startsWith("/core/")) {
            if (!signed(query, body.length == 0 ? null : text)) {
                refused.add(path + "?" + query);
                System.out.println("refused (bad signature): " + path);
                reply(exchange, 403, "{\"error\":\"signature\"}");
            } else if (path.startsWith("/core/config")) {
                reply(exchange, 200, config);
            } else {
                batches.add(query + "\t" + text);
                System.out.println("batch received: " + query + "\n  " + text);
                reply(exchange, 200, "{\"status\":\"ok\"}");
            }
        } else {
            reply(exchange, 200, "");
        }
    }

    private boolean signed(String query, String body) {
        if (query == null) return false;
        TreeMap<String, String> params = new TreeMap<>();
        String signature = null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.equals("s")) signature = value;
            else params.put(key, value);
        }
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            data.append(e.getKey()).append('=').append(e.getValue());
        }
        if (body != null) data.append(body);
        data.append(secret);
        return md5(data.toString()).equals(signature);
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AnalyticsServer server = new AnalyticsServer(args.length > 1 ? args[1] : "secret");
        server.start(port);
        System.out.println("stand-in analytics server on " + server.getBaseUrl()
                + " (point the library at it with -Deltenix.server=" + server.getBaseUrl() + ")");
    }
}
