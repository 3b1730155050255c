package unnamed;

import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * What is kept of one response: its status, its content type, status text or redirect target in
 * location, its validators and expiry, and the id of the record holding its body (recordId).
 * prev and next link RecordCache's recently-used list.
 */
public class ResponseMetadata {
    public String url;
    public int statusCode;
    public String location;
    public String lastModified;
    public String etag;
    public long expiresAt;
    public int recordId;
    public ResponseMetadata prev;
    public ResponseMetadata next;

    public ResponseMetadata(String url) {
        this.url = url;
    }

    /**
     * A reload (method 1) always asks again; going back (2) and cache-first pages (3) take what
     * is kept; anything else is expired once its max-age has passed.
     */
    public boolean isExpired(byte method) {
        if (method == 1) {
            return true;
        }
        if (method == 2 || method == 3) {
            return false;
        }
        return expiresAt < System.currentTimeMillis();
    }

    private boolean isRedirect() {
        return statusCode == HttpConnection.HTTP_MOVED_TEMP || statusCode == HttpConnection.HTTP_MOVED_PERM;
    }

    public String getRedirectLocation() {
        return isRedirect() ? location : null;
    }

    /** The content type, or the status text of an error. */
    public String getContentType() {
        return isRedirect() ? null : location;
    }

    public Hashtable buildConditionalHeaders() {
        Hashtable headers = new Hashtable();
        if (etag != null) {
            headers.put("If-None-Match", etag);
        }
        if (lastModified != null) {
            headers.put("If-Modified-Since", lastModified);
        }
        return headers;
    }

    /** Pages and redirects with a max-age or a validator are kept. */
    public boolean isCacheable() {
        return (statusCode == HttpConnection.HTTP_OK || isRedirect())
                && (expiresAt > 0 || etag != null || lastModified != null);
    }
}
