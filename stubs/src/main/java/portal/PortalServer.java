/*
 * Stand-in for the portal that Jaldeno-Home names, which can't be had: a small HTTP server on
 * this machine serving a folder of pages and answering the calls the browser makes of it from
 * what it was sent and holds (messages, bookmarks, the signed-in user, the ad id).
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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Runs one handler on the JDK's HttpServer for every path: handle gives a request without an
 * X-GJ-Admob header a new numbered ad id in the response, merges the query with any POST fields
 * (urlencoded or multipart, with repeated names joined by commas), and hands them to route, which
 * picks an answer by path. Paths it does not match are served from the folder with ETag,
 * Last-Modified and max-age=60 headers, a 304 when If-None-Match equals that ETag, and a 404 page
 * when no file is there. The user is taken from X-GJ-Auth, or else from the auth cookie that
 * /login sets, and the message and bookmark lists kept across requests are each locked while read
 * or changed. A RuntimeException becomes a 500 with its text, and the exchange is closed in every
 * case.
 */
public class PortalServer {
    private final HttpServer server;
    private final File folder;

    /** A message sent through the portal: when, from whom, to whom, what. */
    private static final class Message {
        final long time;
        final String from;
        final String to;
        final String text;

        Message(long time, String from, String to, String text) {
            this.time = time;
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    private final List<Message> messages = new ArrayList<>();
    private final List<String[]> bookmarks = new ArrayList<>();
    private int adIds;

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
            Headers request = exchange.getRequestHeaders();
            if (request.getFirst("X-GJ-Admob") == null) {
                synchronized (this) {
                    exchange.getResponseHeaders().set("X-GJ-Admob", "ad-" + (++adIds));
                }
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(readBody(exchange));
            }
            route(exchange, path, params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String user = user(exchange);
        if (path.endsWith("/nav/check-events/")) {
            checkEvents(exchange, user, params);
        } else if (path.endsWith("_snoop_")) {
            exchange.getResponseHeaders().set("ETag", "\"snoop\"");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            page(exchange, 200, "Snoop", "<p>Status: <gj-param name='_snoop_code'/></p><pre><gj-param name='_snoop_headers'/></pre>");
        } else if (path.equals("/login")) {
            String name = params.getOrDefault("user", "");
            exchange.getResponseHeaders().set("Set-Cookie", "auth=" + name + "; path=/");
            page(exchange, 200, "Signed in", "<p>Signed in as " + escape(name) + "</p>");
        } else if (path.equals("/g/nav/profile/")) {
            page(exchange, 200, "Profile", user == null
                    ? "<p>Not signed in.</p><form action='/login' method='post'>Name: <input type='text' name='user'/><input type='submit' value='Sign in'/></form>"
                    : "<p>Signed in as <b>" + escape(user) + "</b></p><p>Ad id: " + escape(exchange.getRequestHeaders().getFirst("X-GJ-Admob")) + "</p>");
        } else if (path.equals("/g/nav/bookmark/")) {
            bookmark(exchange, params);
        } else if (path.equals("/g/nav/send-jaldeno/")) {
            String text = params.getOrDefault("title", "") + " " + params.getOrDefault("url", "");
            page(exchange, 200, "Send to a friend", "<form action='/messenger/send' method='post'>To: <input type='text' name='to'/><br/>"
                    + "<textarea name='text'>" + escape(text.trim()) + "</textarea><br/><input type='submit' value='Send'/></form>");
        } else if (path.equals("/messenger/send")) {
            synchronized (messages) {
                messages.add(new Message(System.currentTimeMillis(), params.getOrDefault("from", user), params.get("to"), params.getOrDefault("text", "")));
            }
            exchange.getResponseHeaders().set("X-GJ-Invalidate", "/messenger/");
            page(exchange, 200, "Message sent", "<p>Sent to " + escape(params.get("to")) + "</p><a href='/messenger/'>Messages</a>");
        } else if (path.equals("/messenger/")) {
            messenger(exchange, user);
        } else if (path.equals("/go")) {
            send(exchange, 200, "text/html", "REDIRECT:" + params.get("to"));
        } else if (path.equals("/moved")) {
            exchange.getResponseHeaders().set("Location", params.get("to"));
            send(exchange, 301, "text/html", "");
        } else if (path.equals("/loop")) {
            exchange.getResponseHeaders().set("Location", "/loop?n=" + (Integer.parseInt(params.getOrDefault("n", "0")) + 1));
            send(exchange, 302, "text/html", "");
        } else if (path.equals("/status")) {
            send(exchange, Integer.parseInt(params.get("code")), "text/html", "");
        } else if (path.equals("/echo")) {
            echo(exchange, params);
        } else {
            serveFile(exchange, path);
        }
    }

    /** The signed-in user, from the auth cookie or X-GJ-Auth. */
    private static String user(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("X-GJ-Auth");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (auth == null && cookie != null && cookie.startsWith("auth=")) {
            auth = cookie.substring(5).split(";")[0];
        }
        return auth == null || auth.isEmpty() || auth.equals("-") ? null : auth;
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = decode(eq == -1 ? pair : pair.substring(0, eq));
                String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
                params.merge(name, value, (a, b) -> a + "," + b);
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    /** The fields of a POST body: urlencoded, or multipart with "name: filename (type, N bytes)" for files. */
    private static Map<String, String> readBody(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            return parseMultipart(body, "--" + type.substring(type.indexOf("boundary=") + 9));
        }
        return parseQuery(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> fields = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd == -1) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            String name = between(headers, "name=\"", "\"");
            String file = between(headers, "filename=\"", "\"");
            if (name == null) {
                continue;
            }
            String value = file == null ? new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
                    : file + " (" + between(headers + "\r\n", "Content-Type: ", "\r\n") + ", " + content.length() + " bytes)";
            fields.merge(name, value, (a, b) -> a + "," + b);
        }
        return fields;
    }

    private static String between(String s, String start, String end) {
        int a = s.indexOf(start);
        if (a == -1) {
            return null;
        }
        a += start.length();
        int b = s.indexOf(end, a);
        return b == -1 ? null : s.substring(a, b);
    }

    /**
     * "ts:ci:co:mi:mo": the time now, then the calls in and out (the portal holds none) and the
     * messages to and from the signed-in user since the time the browser gives.
     */
    private void checkEvents(HttpExchange exchange, String user, Map<String, String> params) throws IOException {
        long since = Long.parseLong(params.getOrDefault("since", "0"));
        int in = 0;
        int out = 0;
        synchronized (messages) {
            for (Message m : messages) {
                if (m.time > since && user != null) {
                    in += user.equals(m.to) ? 1 : 0;
                    out += user.equals(m.from) ? 1 : 0;
                }
            }
        }
        send(exchange, 200, "text/plain", System.currentTimeMillis() + ":0:0:" + in + ":" + out);
    }

    private void messenger(HttpExchange exchange, String user) throws IOException {
        StringBuilder list = new StringBuilder();
        synchronized (messages) {
            for (Message m : messages) {
                if (user != null && (user.equals(m.to) || user.equals(m.from))) {
                    list.append("<p><b>").append(escape(m.from)).append(" &gt; ").append(escape(m.to)).append(":</b> ")
                            .append(escape(m.text)).append("</p>");
                }
            }
        }
        exchange.getResponseHeaders().set("Cache-Control", "max-age=600");
        page(exchange, 200, "Messages", list.length() == 0 ? "<p>No message.</p>" : list.toString());
    }

    private void bookmark(HttpExchange exchange, Map<String, String> params) throws IOException {
        StringBuilder list = new StringBuilder();
        synchronized (bookmarks) {
            if (params.containsKey("url")) {
                bookmarks.add(new String[] {params.get("url"), params.getOrDefault("title", params.get("url"))});
            }
            for (String[] b : bookmarks) {
                list.append("<a href='").append(escape(b[0])).append("'>").append(escape(b[1])).append("</a><br/>");
            }
        }
        page(exchange, 200, "Bookmarks", list.toString());
    }

    /** The request headers the browser sets, then the fields it sent. */
    private void echo(HttpExchange exchange, Map<String, String> params) throws IOException {
        StringBuilder out = new StringBuilder("<p>" + exchange.getRequestMethod() + "</p>");
        for (String name : new String[] {"Accept", "Accept-Language", "X-GJ-UA", "Referer", "Cookie", "X-GJ-Auth", "X-GJ-Admob"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                out.append("<p>").append(name).append(": ").append(escape(value)).append("</p>");
            }
        }
        for (Map.Entry<String, String> field : params.entrySet()) {
            out.append("<p id='").append(escape(field.getKey())).append("'>").append(escape(field.getKey()))
                    .append(" = ").append(escape(field.getValue())).append("</p>");
        }
        page(exchange, 200, "Echo", out.toString());
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(folder, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
            page(exchange, 404, "Not found", "<p>Not found: " + escape(path) + "</p>");
            return;
        }
        String etag = "\"" + file.length() + "-" + file.lastModified() + "\"";
        Headers headers = exchange.getResponseHeaders();
        headers.set("ETag", etag);
        headers.set("Last-Modified", httpDate(file.lastModified()));
        headers.set("Cache-Control", "max-age=60");
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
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

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8",
                "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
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
