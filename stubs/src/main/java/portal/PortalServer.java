/*
 * Stand-in for the portal that Jaldeno-Home names, which can't be had: a small HTTP server on
 * this machine serving a folder of pages and answering the calls the browser makes of it.
 *
 *   java -cp jaldeno-stubs.jar portal.PortalServer [port] [folder]
 */
package portal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PortalServer {
    private final HttpServer server;
    private final File folder;

    public PortalServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/portal");
        PortalServer portal = new PortalServer(port, folder);
        portal.start();
        System.out.println("Portal stand-in on http://localhost:" + portal.getPort() + "/ serving " + folder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/nav/check-events/")) {
                checkEvents(exchange);
            } else {
                serveFile(exchange, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.merge(name, value, (a, b) -> a + "," + b);
            }
        }
        return params;
    }

    private final List<long[]> events = new ArrayList<>();

    /**
     * "ts:ci:co:mi:mo": the time now, then the calls in and out and the messages in and out held
     * since the time the browser gives.
     */
    private void checkEvents(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        long since = query.containsKey("since") ? Long.parseLong(query.get("since")) : 0;
        int[] counts = new int[4];
        synchronized (events) {
            for (long[] event : events) {
                if (event[0] > since) {
                    counts[(int) event[1]]++;
                }
            }
        }
        String answer = System.currentTimeMillis() + ":" + counts[0] + ":" + counts[1] + ":" + counts[2] + ":" + counts[3];
        send(exchange, 200, "text/plain", answer.getBytes("UTF-8"));
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(folder, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/html", "<body>Not found</body>".getBytes("UTF-8"));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        send(exchange, 200, contentType(file.getName()), body);
    }

    static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
