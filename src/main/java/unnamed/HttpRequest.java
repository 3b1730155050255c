/*
 * Describes one HTTP fetch and carries it out over a MIDP HttpConnection. fetch retries
 * openConnection, which adds fixed and custom headers and writes any form or byte post body.
 * openConnection then reads the status, headers and body into responseBody and returns a
 * ResponseMetadata. Redirects, including a 200 body that starts with REDIRECT:, come back as
 * status 302 with the target in location. While it runs it writes a progress marker into a
 * caller-supplied states slot, and checkAborted polls the aborted flag between steps so abort can
 * cancel the work. Listeners are held as null, one listener or a Vector, and the notify methods
 * fan out to them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequest {
    /**
     * Copied by redirect. openConnection does not consult it.
     */
    public byte method;
    public String url;
    /**
     * The part after the first '#' in the URL given to a constructor, or null if there was none.
     */
    public String fragment;
    public String referer;
    /**
     * Only compared in equals. The body actually sent is the postData argument given to fetch.
     */
    public Object postData;
    /**
     * Compared in equals but not sent by openConnection.
     */
    public String cookie;
    /**
     * Set from the response's content type by openConnection.
     */
    public String contentType;
    /**
     * Number of redirect hops behind this request. redirect refuses to go past 20.
     */
    private int redirectCount;
    /**
     * 0 sends Browser.acceptHeader, 1 sends Browser.acceptImages, and any other value sends no
     * Accept header.
     */
    public byte acceptMode;

    public byte[] responseBody;

    /**
     * Null, a single RequestListener, or a Vector once a second distinct listener has been added.
     */
    public Object listeners;
    /**
     * Set by abort and read by checkAborted and by fetch's retry loop.
     */
    public boolean aborted = false;

    /**
     * A 200 body starting with these bytes is turned into a redirect by extractRedirect.
     */
    public static final byte[] REDIRECT_PREFIX = "REDIRECT:".getBytes();
    /**
     * The connection of the current attempt. checkAborted closes and clears it.
     */
    private HttpConnection connection;

    private int index;
    /**
     * Progress slot owned by the caller. openConnection rewrites states[index] at each stage, so
     * the error from fetch names the last stage reached.
     */
    private String[] states;

    public HttpRequest(String url, String referer) {
        this.url = url;
        this.referer = referer;
        parseFragment();
    }

    public HttpRequest(String url, String referer, RequestListener listener) {
        this.url = url;
        this.referer = referer;
        addListener(listener);
        parseFragment();
    }

    public HttpRequest(String url, String referer, RequestListener listener, byte method) {
        this.url = url;
        this.referer = referer;
        addListener(listener);
        this.method = method;
        parseFragment();
    }

    public HttpRequest(String url, String referer, Object postData, RequestListener listener) {
        this.url = url;
        this.referer = referer;
        addListener(listener);
        this.postData = postData;
        parseFragment();
    }

    /**
     * Keeps method, acceptMode, referer and the very same listeners object, so a later addListener
     * on a Vector affects both requests. postData and cookie are not carried over. The hop count
     * grows by one, and a chain that already has 20 hops throws on the next call, so at most 20
     * hops are allowed.
     */
    public HttpRequest redirect(String url) {
        if (this.redirectCount >= 20) throw new RuntimeException("Too many redirects");
        HttpRequest newRequest = new HttpRequest(url, referer);
        newRequest.method = method;
        newRequest.acceptMode = acceptMode;
        newRequest.listeners = listeners;
        newRequest.redirectCount = redirectCount + 1;
        return newRequest;
    }

    /**
     * Splits at the first '#': url p#a#b becomes url p and fragment a#b. A url without '#' leaves
     * fragment untouched.
     */
    private void parseFragment() {
        if (url != null) {
            int pos = url.indexOf("#");
            if (pos >= 0) {
                fragment = url.substring(pos + 1);
                url = url.substring(0, pos);
            }
        }
    }

    /**
     * Makes up to three attempts, sleeping 400, 800 and then 1200 ms after each failure, including
     * the last. Each attempt sits between ResourceLoader.init and tick, and tick runs even when
     * the attempt throws. Setting aborted stops further attempts, and a request aborted before its
     * first attempt fails as aborted. The last progress marker in states[index] is appended to the
     * final error.
     */
    public ResponseMetadata fetch(Hashtable headers, Object postData, String[] states, int index) throws IOException {
        this.states = states;
        this.index = index;
        // Becomes the error when aborted is already set and the loop never runs.
        IOException lastError = new IOException("Connection aborted");

        for (int i = 0; i < 3 && !aborted; i++) {
            ResourceLoader.init();
            try {
                // A success returns at once, and the finally still runs tick.
                return openConnection(url, headers, postData);
            } catch (IOException e) {
                lastError = e;
                HttpUtil.sleep(400 * (i + 1));
            } finally {
                ResourceLoader.tick();
            }
        }

        // Example: a failure while waiting for the status ends as the exception message followed
        // by " - http-s".
        throw new IOException(lastError.getMessage() + " - " + states[index]);
    }

    /**
     * Only sets the flag. Work stops at the next checkAborted or at the retry loop's check.
     */
    public void abort() {
        this.aborted = true;
    }

    /**
     * Each notify method calls the single listener or every Vector entry in insertion order, and
     * does nothing when no listener is registered.
     */
    public void notifyError(int err, String message) {
        if (this.listeners instanceof Vector) {
            Enumeration e = ((Vector) this.listeners).elements();

            while (e.hasMoreElements()) {
                ((RequestListener) e.nextElement()).onError(this, err, message);
            }
        } else if (this.listeners != null) {
            ((RequestListener) this.listeners).onError(this, err, message);
        }
    }

    public void notifyLocation(String location) {
        if (this.listeners instanceof Vector) {
            Enumeration e = ((Vector) this.listeners).elements();

            while (e.hasMoreElements()) {
                ((RequestListener) e.nextElement()).onLocation(this, location);
            }
        } else if (this.listeners != null) {
            ((RequestListener) this.listeners).onLocation(this, location);
        }
    }

    public void notifyData(InputStream in) {
        if (this.listeners instanceof Vector) {
            Enumeration e = ((Vector) this.listeners).elements();

            while (e.hasMoreElements()) {
                ((RequestListener) e.nextElement()).onData(this, in);
            }
        } else if (this.listeners != null) {
            ((RequestListener) this.listeners).onData(this, in);
        }
    }

    /**
     * Null is ignored and a listener already present is not added again. Example: adding A gives
     * A, adding B gives [A, B], and adding A again leaves [A, B].
     */
    public void addListener(RequestListener listener) {
        if (listener == null) return;
        if (this.listeners == null) {
            this.listeners = listener;
        } else if (this.listeners instanceof Vector) {
            if (((Vector) this.listeners).indexOf(listener) == -1) {
                ((Vector) this.listeners).addElement(listener);
            }
        } else if (this.listeners != listener) {
            Vector vector = new Vector();
            vector.addElement(this.listeners);
            vector.addElement(listener);
            this.listeners = vector;
        }
    }

    /**
     * Copies each of req's listeners through addListener, so duplicates are skipped.
     */
    public void addListeners(HttpRequest req) {
        if (req.listeners instanceof Vector) {
            Enumeration e = ((Vector) req.listeners).elements();

            while (e.hasMoreElements()) {
                addListener((RequestListener) e.nextElement());
            }
        } else if (req.listeners != null) {
            addListener((RequestListener) req.listeners);
        }
    }

    /**
     * Requests match on url, post data and cookie only. Method, referer, fragment and acceptMode
     * are ignored.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof HttpRequest)) return false;

        HttpRequest that = (HttpRequest) obj;

        return HttpUtil.equalsSafe(this.url, that.url) &&
               HttpUtil.equalsSafe(this.postData, that.postData) &&
               HttpUtil.equalsSafe(this.cookie, that.cookie);
    }

    private ResponseMetadata openConnection(String url, Hashtable headers, Object postData) throws IOException {
        this.url = url;

        // A URL containing _snoop_ gets conditional headers, and its response headers are captured
        // into LazyLoadingPage.cachedValues.
        boolean supportsIfNoneMatch = url.indexOf("_snoop_") != -1;

        String addr = HttpUtil.getAuthority(url);
        this.states[this.index] = "http-o";
        // The final true asks Connector for timeout exceptions.
        this.connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        try {
            checkAborted();

            // send custom headers
            if (headers != null && !headers.isEmpty()) {
                // Custom headers go first, so a fixed header set below with the same name replaces
                // the custom value.
                Enumeration e = headers.keys();

                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    connection.setRequestProperty(name, (String) headers.get(name));
                }
            }

            connection.setRequestProperty("Accept-Language", Browser.language);

            // The user name goes out as an auth cookie and header only when Browser.userName is
            // set. The target must be the browser's own host, one of its subdomains, or the home
            // URL's host.
            if ((addr.equals("browserhost.example") || addr.endsWith(".browserhost.example")
                    || HttpUtil.getAuthority(Browser.homeUrl).equals(addr)) && Browser.userName != null) {
                String auth = Browser.userName;
                connection.setRequestProperty("Cookie", "auth=" + auth);
                connection.setRequestProperty("X-GJ-Auth", auth);
            }

            // Fixed conditional validators, so the server may answer 304.
            if (supportsIfNoneMatch) {
                connection.setRequestProperty("If-None-Match", "gj-resource-etag ");
                connection.setRequestProperty("If-Modified-Since", "Thu, 10 Apr 2008 17:23:24 GMT");
            }

            connection.setRequestProperty("X-GJ-UA", "J-2.1.4/" + Browser.wurflId);
            if (Browser.deviceId != null) {
                connection.setRequestProperty("X-GJ-Admob", Browser.deviceId);
            }

            // use correct host header
            connection.setRequestProperty("Host", connection.getHost());

            switch (acceptMode) {
                case 0:
                    connection.setRequestProperty("Accept", Browser.acceptHeader);
                    break;
                case 1:
                    connection.setRequestProperty("Accept", Browser.acceptImages);
                    break;
                default:
                    // accept anything...
                    break;
            }

            if (referer != null) {
                connection.setRequestProperty("Referer", referer);
            }

            // sending post data if any
            if (postData != null) {
                this.states[this.index] = "http-w";
                if (postData instanceof Form) {
                    ((Form)postData).submitPost(connection);
                } else if (postData instanceof byte[]) {
                    byte[] postBytes = (byte[]) postData;
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setRequestProperty("Content-Length", Integer.toString(postBytes.length));
                    OutputStream out = connection.openOutputStream();
                    try {
                        out.write(postBytes);
                    } finally {
                        out.close();
                    }
                }
            }

            checkAborted();

            this.states[this.index] = "http-s";
            // getResponseCode sends the request and waits for the reply.
            int responseCode = connection.getResponseCode();

            this.states[this.index] = "http-h";

            ResponseMetadata meta = new ResponseMetadata(url);
            meta.statusCode = responseCode;
            // location briefly carries the content type. It is overwritten below for error replies
            // without a body and for redirects.
            meta.location = connection.getType();
            this.contentType = meta.location;

            String newCookie = connection.getHeaderField("Set-Cookie");
            if (newCookie != null) {
                // A cookie that updates the auth loader ends the request. The home page cache
                // entry is evicted, and a 302 to the home URL is reported without reading the
                // body.
                if (Browser.instance.loader.parseAuthHeader(newCookie)) {
                    Browser.instance.loader.cache.remove(Browser.homeUrl);
                    meta.statusCode = HttpConnection.HTTP_MOVED_TEMP;
                    meta.location = Browser.homeUrl;
                    return meta;
                }
            }

            String newAdmobId = connection.getHeaderField("X-GJ-Admob");
            if (newAdmobId != null) {
                // A value from the server replaces the loader's stored id.
                Browser.instance.loader.setAdmobId(newAdmobId);
            }

            if (supportsIfNoneMatch) {
                LazyLoadingPage.cachedValues.clear();
                LazyLoadingPage.cachedValues.put("_snoop_code", String.valueOf(responseCode));
                String[] headerNames = new String[] {"Date", "ETag", "Set-Cookie", "Last-Modified", "GJ-Cache-Control", "Cache-Control"};
                StringBuffer out = new StringBuffer();

                for (int i = 0; i < headerNames.length; i++) {
                    // A missing header prints as null, since StringBuffer.append writes a null
                    // String as "null".
                    out.append(headerNames[i]).append(": ").append(connection.getHeaderField(headerNames[i])).append('\n');
                }

                LazyLoadingPage.cachedValues.put("_snoop_headers", out.toString());
                out.setLength(0);

                LazyLoadingPage.cachedValues.put("_snoop_all_headers", out.toString());
            }

            checkAborted();

            this.states[this.index] = String.valueOf(responseCode) + "r";

            // readResponse
            int length = (int) connection.getLength();
            responseBody = null;

            // WARNING: do not read http body when state is not modified!
            if (responseCode != HttpConnection.HTTP_NOT_MODIFIED && length != 0) {
                responseBody = readBody(responseCode, length);

                // A non-200 reply with no readable body reports the status message in location
                // instead.
                if (responseBody == null && responseCode != HttpConnection.HTTP_OK) {
                    meta.location = connection.getResponseMessage();
                }
            }

            if (this.responseBody != null) {
                ResourceLoader.addProgress(this.responseBody.length);
            }

            checkAborted();

            this.states[this.index] = "http- " + responseCode + "e";

            // Both 301 and 302 are reported as 302. Without a Location header the method returns
            // null instead of metadata.
            if (responseCode == HttpConnection.HTTP_MOVED_PERM || responseCode == HttpConnection.HTTP_MOVED_TEMP) {
                meta.statusCode = HttpConnection.HTTP_MOVED_TEMP;

                String loc = connection.getHeaderField("Location");

                if (loc == null) return null;

                // A relative location is resolved against the fetched url.
                meta.location = HttpUtil.resolveUrlDefault(url, loc);
                readHeaders(meta);
            } else if (responseCode == 304) {
                readHeaders(meta);
            } else if (responseCode == HttpConnection.HTTP_OK) {
                readHeaders(meta);

                // A 200 body such as REDIRECT:/next becomes a 302 to /next resolved against url,
                // and the body is discarded.
                String location = extractRedirect(responseBody);
                if (location != null) {
                    location = HttpUtil.resolveUrlDefault(url, location);
                    responseBody = null;
                    meta.statusCode = HttpConnection.HTTP_MOVED_TEMP;
                    meta.location = location;
                }
            }

            // A home-site .ico redirect without a max-age gets a four-hour expiry: 4*60*60*1000 =
            // 14,400,000 ms.
            if (meta.statusCode == HttpConnection.HTTP_MOVED_TEMP &&
                url.endsWith(".ico") && url.startsWith(Browser.homeUrl) && meta.expiresAt == 0) {
                meta.expiresAt = System.currentTimeMillis() + 4 * 60 * 60 * 1000;
            }

            checkAborted();

            return meta;
        } finally {
            // The connection is closed on every exit, including the early Set-Cookie return and
            // thrown errors.
            HttpUtil.closeConnection(connection);
        }
    }

    /**
     * Throws the same message fetch uses for an abort. fetch catches it, still sleeps once, and
     * then leaves its loop because aborted is set.
     */
    private void checkAborted() throws IOException {
        if (this.aborted) {
            HttpUtil.closeConnection(this.connection);
            this.connection = null;
            throw new IOException("Connection aborted");
        }
    }

    /**
     * Resets expiresAt to 0, so a reply without a usable max-age never keeps an earlier expiry.
     * Example: "private, max-age=60, must-revalidate" yields "60" and an expiry 60,000 ms from
     * now. A non-numeric value prints a stack trace and leaves 0.
     */
    private void readHeaders(ResponseMetadata info) throws IOException {
        info.lastModified = connection.getHeaderField("Last-Modified");
        info.etag = connection.getHeaderField("ETag");
        info.expiresAt = 0;

        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            int i = cacheControl.indexOf("max-age=");
            if (i != -1) {
                i += 8; // length of "max-age="
                int j = cacheControl.indexOf(',', i);
                if (j == -1) j = cacheControl.length();
                String str = cacheControl.substring(i, j);

                try {
                    long maxAge = Long.parseLong(str) * 1000;
                    info.expiresAt = System.currentTimeMillis() + maxAge;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A comma list of URLs, each resolved against url and evicted from the loader cache.
        // Blank entries are skipped.
        String invalidate = connection.getHeaderField("X-GJ-Invalidate");
        if (invalidate != null) {
            CacheStore cache = Browser.instance.loader.cache;
            String[] list = HttpUtil.split(invalidate, ',');

            for (int i = 0; i < list.length; i++) {
                String ref = list[i].trim();
                if (ref.length() > 0) {
                    ref = HttpUtil.resolveUrlDefault(url, ref);
                    cache.remove(ref);
                }
            }
        }
    }

    /**
     * Returns null for an empty body. A read error yields null for a non-200 reply and propagates
     * for a 200. checkAborted's IOException is caught here too, so an abort during a non-200 body
     * read returns null and is raised by the next checkAborted in openConnection.
     */
    private byte[] readBody(int statusCode, int contentLength) throws IOException {
        InputStream in = null;

        try {
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (contentLength < 0) {
                int ch;

                while ((ch = in.read()) >= 0) {
                    out.write(ch);
                    checkAborted();
                }
            } else {
                byte[] buf = new byte[1024];
                int pos = 0;
                int bytesRead = 0;

                while (pos != contentLength && bytesRead != -1) {
                    // Reads are capped by what remains, so a 2500-byte body arrives as 1024, 1024
                    // and 452 bytes and never goes past contentLength. A stream that ends early
                    // stops at -1 with a shorter body.
                    bytesRead = in.read(buf, 0, Math.min(contentLength - pos, buf.length));
                    if (bytesRead > 0) {
                        out.write(buf, 0, bytesRead);
                        pos += bytesRead;
                    }
                    checkAborted();
                }

                buf = null;
            }

            return out.size() == 0 ? null : out.toByteArray();
        } catch (IOException e) {
            if (statusCode == HttpConnection.HTTP_OK) {
                throw e;
            }

            return null;
        } finally {
            HttpUtil.closeStream(in);
        }
    }

    private static String extractRedirect(byte[] buf) {
        // At least one byte must follow the 9-byte prefix, so a body of exactly REDIRECT: is not a
        // redirect.
        if (buf == null || buf.length <= REDIRECT_PREFIX.length) return null;

        boolean redirect = true;

        for (int i = 0; i < REDIRECT_PREFIX.length; i++) {
            if (REDIRECT_PREFIX[i] != buf[i]) {
                redirect = false;
                break;
            }
        }

        if (!redirect) return null;

        // The remaining bytes decode with the platform default charset.
        return new String(buf, REDIRECT_PREFIX.length, buf.length - REDIRECT_PREFIX.length);
    }

    public int getRedirectCount() {
        return redirectCount;
    }
}
