/*
 * Fetches URLs for HttpRequest objects through a pool of worker threads, checking a CacheStore
 * before the network and updating it afterwards. A request moves from pending to active to
 * notifying. enqueue merges duplicate requests by joining their listeners, workers take requests
 * from the front of pending, and deliver hands each request a body stream, a redirect location or
 * an error. Thread 0 also polls an events URL, about every three minutes, and trims the cache
 * after idle periods. The constructor only creates the threads, and start launches them after
 * loading the stored user name and device id into Browser.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourceLoader implements Runnable {
    /**
     * Set by the constructor. addProgress dereferences it, so a loader must exist before
     * addProgress is called.
     */
    public static ResourceLoader instance;

    /**
     * checkEvents runs only while this flag and Browser.instance.enabled are both true.
     */
    public static boolean eventsEnabled = true;
    public boolean stopped = false;
    public int progress;
    /**
     * Requests waiting for a worker. active holds requests being fetched and notifying holds those
     * whose listeners are being called. hasPending reports true while any of the three lists is
     * non-empty.
     */
    private Vector pending = new Vector();
    private Vector active = new Vector();
    private Vector notifying = new Vector();
    /**
     * Maps each URL to the home URL. Only the keys are consulted, by applyCacheOnly.
     */
    public static Hashtable cacheOnlyUrls = new Hashtable();
    private Thread[] threads;
    /**
     * One short status label per worker, at the same index as in threads. run updates it and also
     * passes it to fetch.
     */
    public String[] threadStates;
    public CacheStore cache;
    /**
     * Time in ms at which thread 0 next calls checkEvents. It is set to 0 to force a check at the
     * next idle wakeup.
     */
    private static long nextEventCheck;

    public static void init() {
    }
    public static void tick() {
    }
    public static void flush() {
    }
    public static void release() {
    }

    public static void addProgress(final int val) {
        instance.progress += val;
    }

    /**
     * The value starts at index 5, after "auth=". If quoted, it ends at the next quote, otherwise
     * at ';'. For example, auth="bob";x gives p=6 and a closing quote at 9, so the value is "bob",
     * and auth=bob; also gives "bob". Without a terminator it returns false and saves nothing.
     */
    public boolean parseAuthHeader(String s) {
        if (s.startsWith("auth=")) {
            int p = 5;
            // A char held as int so that it can be passed to indexOf(int, int).
            int e = ';';
            if (s.length() > p && s.charAt(p) == '\"') {
                e = '\"';
                p++;
            }
            int idx = s.indexOf(e, p);
            if (idx != -1) {
                Browser.userName = s.substring(p,idx);
                HttpUtil.saveRecord("auth", Browser.userName);
                return true;
            }
        }
        return false;
    }

    public void setAdmobId(String id) {
        Browser.deviceId = id;
        HttpUtil.saveRecord("admob", Browser.deviceId);        
    }

    /**
     * Resets the user name to "-", drops the cached home page and deletes the "auth" record store.
     * An exception from the deletion is ignored.
     */
    public void clearAuth() {
        Browser.userName = "-";
        cache.remove(Browser.homeUrl);
        try {
            RecordStore.deleteRecordStore("auth");
        } catch (RecordStoreException ignored) {
        }
    }

    /**
     * Each field is read from its own record store, with the field's current value passed
     * alongside the key.
     */
    private void loadAuth() {
        Browser.userName = HttpUtil.readRecord("auth", Browser.userName);
        Browser.deviceId = HttpUtil.readRecord("admob", Browser.deviceId);
    }


    /**
     * Threads are created here but only started by start. The home URL and three pages under it
     * are marked cache-only, each mapped to the home URL. The first event check is due 10 s (10
     * 000 ms) after construction.
     */
    public ResourceLoader(CacheStore cache, int cores) {
        instance = this;
        this.cache = cache;
        threads = new Thread[cores];
        threadStates = new String[cores];
        for (int i = 0; i < threads.length; i++) {
            // All workers share this Runnable. run finds its own index by comparing thread
            // identity.
            Thread th = new Thread(this, "http-" + i);
            threads[i] = th;
            threadStates[i] = "--";
        }
        String accHome = Browser.homeUrl;
        cacheOnlyUrls.put(accHome, accHome);
        String[] ss = new String[] {
                "/g/contacts/contacts/",
                "/news/",
                "/messenger/",
        };
        for (int i = 0; i < ss.length; i++) {
            String url = HttpUtil.resolveUrlDefault(accHome, ss[i]);
            cacheOnlyUrls.put(url, accHome);
        }
        nextEventCheck = System.currentTimeMillis() + 10 * 1000;
    }

    /**
     * Credentials are loaded before any worker runs. Each Thread can be started only once, so
     * start must be called once.
     */
    public void start() {
        loadAuth();
        for (int i = 0; i < threads.length; i++) {
            threads[i].start();
        }
    }

    public boolean hasPending() {
        return !(pending.isEmpty() && active.isEmpty() && notifying.isEmpty());
    }

    /**
     * Returns a stream immediately for a bundled resource or for a fresh cached body of a request
     * without post data. Otherwise it returns null: after reporting a redirect or a 404, for
     * schemes other than http and https, or after queueing the request for a worker.
     */
    public InputStream openStream(HttpRequest r) {
        String url = r.url;
        if (url.startsWith("resource://")) {
            String n = url.substring("resource://".length() -1);
            InputStream is = getClass().getResourceAsStream(n);

            if (is != null) {
                // Any resource not ending in .html or .xml is labelled image/png.
                r.contentType = (url.endsWith(".html") || url.endsWith(".xml"))?
                    "text/html":
                    "image/png";
            } else {
                r.notifyError(404, "Resource does not exist");
            }
            return is;
        }
        final boolean isHttp =
            url.startsWith("http://") ||
            url.startsWith("https://");
        if (!isHttp)
            return null;

        // Runs before the cache lookup because isExpired is given the request's method.
        applyCacheOnly(r);

        if (r.postData == null) {
            ResponseMetadata e = cache.lookup(url);
            if (e != null && !e.isExpired(r.method)) {
                String loc = e.getRedirectLocation();
                if (loc != null) {
                    r.notifyLocation(loc);
                    return null;
                } else {
                    r.contentType = e.location;
                    byte data[] = cache.readBody(url);
                    // A fresh entry with no stored body falls through to the queue.
                    if (data != null) {
                        return new ByteArrayInputStream(data);
                    }
                }
            }
        }
        enqueue(r);
        return null;
    }

    /**
     * Returns true only when a stream was delivered synchronously. A queued request also yields
     * false.
     */
    public boolean fetchStream(HttpRequest r) {
        InputStream is = openStream(r);

        if (is != null) {
            r.notifyData(is);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Only resource URLs are served synchronously. Every other URL is queued without a cache check
     * here, and the worker does the check.
     */
    public void handle(HttpRequest r) {
        applyCacheOnly(r);
        if (r.url.startsWith("resource://")) {
            fetchStream(r);
        } else {
            enqueue(r);
        }
    }

    private void applyCacheOnly(HttpRequest r) {
        // Only method 0 is changed to method 3, the cached-copy-first mode used by run.
        if (r.method == 0 && cacheOnlyUrls.containsKey(r.url)) {
            r.method = 3;
        }
    }

    /**
     * indexOf relies on HttpRequest equality. A matching request already in active or pending
     * takes the new one's listeners, so no second fetch happens. Workers are woken only when a new
     * element is added.
     */
    private void enqueue(HttpRequest r) {
        synchronized (this) {
            int i = active.indexOf(r);
            if (i != -1) {
                HttpRequest q = (HttpRequest) active.elementAt(i);
                q.addListeners(r);
                return;
            }
            i = pending.indexOf(r);
            if (i != -1) {
                HttpRequest q = (HttpRequest) pending.elementAt(i);
                q.addListeners(r);
            } else {
                pending.addElement(r);
                notifyAll();
            }
        }
    }

    public void run() {
        int id = -1;
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] == Thread.currentThread()) {
                id = i;
            }
        }
        // Idle milliseconds counted by thread 0 in 200 ms steps. After 5000 ms (25 wakeups) with
        // every list empty, the cache is trimmed and the count restarts.
        int li = 0;
        while (!stopped) {
            threadStates[id] = "--";
          try {
            // The emptiness check is made without the lock. The 200 ms wait limit lets thread 0
            // keep its timers going even when no notify arrives.
            while (pending.isEmpty()) {
                synchronized (this) {
                    wait(200);
                }
                if (id == 0) {
                    long t = System.currentTimeMillis();
                    if (t > nextEventCheck) {
                        checkEvents();
                        // The next check is due 3 minutes (180 000 ms) later. If checkEvents
                        // throws, the outer catch takes over, this line is skipped and the check
                        // repeats at the next wakeup.
                        nextEventCheck = t + 3 * 60 * 1000;
                    }
                    li += 200;
                    if (li >= 5000 && !hasPending()) {
                        threadStates[id] = "w-cache";
                        li = 0;
                        cache.trim();
                    }
                    threadStates[id] = "--";
                }
            }
            HttpRequest r = null;
            synchronized (this) {
                // Another worker may have taken the last request between the unlocked check and
                // this lock. In that case it goes back to waiting.
                if (pending.isEmpty())
                    continue;

                threadStates[id] = "L1";
                // The request is taken first-in-first-out and moved to active under the same lock,
                // so enqueue can merge later duplicates into it.
                r = (HttpRequest) pending.firstElement();
                pending.removeElementAt(0);
                active.addElement(r);
            }
            li = 0;

            String url = r.url;
            Object postData = r.postData;
            // A messenger request makes thread 0 run checkEvents at its next idle wakeup.
            if (r.url.indexOf("/messenger/") >= 0) {
                nextEventCheck = 0;
            }

            threadStates[id] = "L2";
            ResponseMetadata e = null;
            if (postData == null) {
                e = cache.lookup(url);
            }
            Hashtable ifheaders = null;
            if (e != null) {
                final byte m = r.method;
                // Methods 3 and 2 serve a stored body without asking the network, whatever its
                // expiry. Method 3 also queues a method 4 copy that shares the listeners, to
                // revalidate. r leaves active before the copy is queued, so enqueue does not find
                // it there.
                if (m == 3 || m == 2)
                {
                    byte[] data = cache.readBody(r.url);

                    if (data != null) {
                        threadStates[id] = "clistn";
                        removeActive(r);
                        r.contentType = e.location;
                        if (m == 3) {
                            HttpRequest r2 = new HttpRequest(r.url, r.referer);
                            r2.listeners = r.listeners;
                            r2.method = 4;
                            enqueue(r2);
                        }
                        deliver(r, data, e, null);
                        continue;
                    }
                }
                // Built from the cached entry so that the server can answer 304.
                ifheaders = e.buildConditionalHeaders();
            }

            threadStates[id] = "http";
            String failReason = null;
            ResponseMetadata q;
            try {
                q = r.fetch(ifheaders, postData, threadStates, id);
            } catch (Exception ex) {
                ex.printStackTrace();
                q = new ResponseMetadata(url);
                q.statusCode = 600;
                failReason = ex.toString() + " " + threadStates[id];
            }
            // An aborted request gets no delivery and no cache update.
            if (r.aborted)
                continue;

            if (q.statusCode != 200 && failReason == null) {
                failReason = "Server returned " + q.getContentType();
            }

            threadStates[id] = "resp";
            ResponseMetadata resp = q;
            Object data = null;
            // Reached only when the request carried conditional headers, which means e is the
            // cached entry those headers came from.
            if (resp.statusCode == 304) {
                threadStates[id] = "r-cache";

                // not modified: carry the new expiry over to the cached entry
                if (q.expiresAt > 0) {
                    e.expiresAt = q.expiresAt;
                    cache.storeEntry(url, e);
                }
                // A method 4 revalidation ends here: its listeners already received the cached
                // body.
                if (r.method == 4) {
                    removeActive(r);
                    continue;
                }
                q = e;
                resp = q;
                r.contentType = resp.getContentType();
                data = cache.readBody(url);

                int len = (data == null)? 0: (((byte[])data).length);
                // A cached 200 with an empty or missing body is dropped and the request requeued.
                // The retry finds no entry, so it sends no conditional headers.
                if (q.statusCode == 200 && len == 0) {
                    cache.remove(url);
                    synchronized (this) {
                        int idx = active.indexOf(r);
                        if (idx != -1) {
                            active.removeElementAt(idx);
                        }
                    }

                    if (!r.aborted)
                        enqueue(r);
                    continue;
                }
            } else if (postData == null) {
                // acceptMode 1 gives an uncacheable response a one-hour (3 600 000 ms) expiry
                // before the cacheability check below.
                if (r.acceptMode == 1 &&
                    !resp.isCacheable())
                {
                    resp.expiresAt = System.currentTimeMillis() + 3600 * 1000;
                }
                if (!resp.isCacheable()) {
                    threadStates[id] = "d-cache";
                    cache.remove(url);
                } else {
                    threadStates[id] = "s-cache";
                    cache.storeWithBody(url, resp, r.responseBody);
                }
            }
            // Order of preference: the cached body (304 path), then a redirect location, then the
            // fresh body for status 200. If all are null, deliver reports an error.
            if (data == null) {
                data = resp.getRedirectLocation();
            }
            if (data == null && resp.statusCode == 200) {
                data = r.responseBody;
            }
            threadStates[id] = "lisnr";

            deliver(r, data, resp, failReason);
            removeActive(r);
            resp = null;
          } catch (Throwable t) {
              t.printStackTrace();
          }
        }
    }

    private void removeActive(HttpRequest r) {
        synchronized (this) {
            int idx = active.indexOf(r);
            if (idx != -1) {
                active.removeElementAt(idx);
            }
        }
    }

    /**
     * The type of data picks the callback: a String is a redirect, a byte[] becomes a stream, and
     * anything else is an error, except for method 4, which stays silent. Aborted requests get
     * nothing. While listeners run the request sits in notifying, so hasPending stays true, and
     * finally removes it even if a listener throws.
     */
    private void deliver(HttpRequest r, Object data, ResponseMetadata resp,
                                                            String failReason)
    {
        notifying.addElement(r);
        try {
            if (!r.aborted) {
                if (data instanceof String) {
                    r.notifyLocation((String)data);
                } else if (data instanceof byte[]) {
                    r.notifyData(new ByteArrayInputStream((byte[])data));
                } else if (r.method == 4) {
                    // ignore
                } else {
                    r.notifyError(resp.statusCode, failReason);
                }
            }
        } finally {
            notifying.removeElement(r);
        }
    }

    /**
     * Pending requests are dropped without any notification. Active ones are aborted, so their
     * workers skip delivery once fetch returns. notifying is left as it is.
     */
    public void cancelAll() {
        synchronized (this) {
            pending.removeAllElements();
            for (int i=0; i < active.size(); i++) {
                HttpRequest r = (HttpRequest) active.elementAt(i);
                r.abort();
            }
            active.removeAllElements();
        }
    }

    /**
     * Runs only on thread 0, so it uses status slot 0. The reply is colon-separated: a timestamp
     * stored as startTime, then four counts. For example, "500:1:0:2:0" sets startTime to 500,
     * finds messages (2+0) and calls (1+0), and calls setIndicator(true, true). With calls only,
     * setIndicator gets (false, false). A malformed reply throws to run's catch. Returns false
     * only when disabled.
     */
    private boolean checkEvents() throws IOException {
        if (!Browser.instance.enabled || !eventsEnabled) {
            return false;
        }
        final int id = 0;
        threadStates[id] = "evt";
        long st = Browser.instance.startTime;
        String url = Browser.homeUrl + "nav/check-events/?" +
                        "since=" + st + Browser.buildCellQuery();

        if (st == 0) {
            url += "&first=true";
        }

        HttpRequest r = new HttpRequest(url, null);
        ResponseMetadata resp = r.fetch(null, null, threadStates, id);

        if (resp != null && r.responseBody != null) {
            String s = new String(r.responseBody);
            String[] ss = HttpUtil.split(s, ':');

            long ts = Long.parseLong(ss[0]);
            int ci = Integer.parseInt(ss[1]);
            int co = Integer.parseInt(ss[2]);
            int mi = Integer.parseInt(ss[3]);
            int mo = Integer.parseInt(ss[4]);

            Browser.instance.startTime = ts;            
            boolean newMessages = mi + mo > 0;
            boolean newCalls = ci + co > 0;
            Browser.instance.setIndicator(newMessages, newMessages && newCalls);
        }
        
        return true;
    }

}
