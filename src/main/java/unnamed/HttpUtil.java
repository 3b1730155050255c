/*
 * Static helpers shared across the browser. They cover a UI-string table that is loaded from a
 * resource and rebuilt when Browser.language changes, string splitting and replacing, form URL
 * encoding and decoding over UTF-8 bytes, and URL resolution built on the fields Uri parses. The
 * record-store helpers keep one UTF-8 record per named store, and saveIfChanged reads before it
 * writes. The close and sleep helpers swallow their checked exceptions so they can sit in finally
 * blocks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * String, URL and storage helpers, and the UI strings of Browser.language.
 */
public class HttpUtil {
    public static final Boolean TRUE = Boolean.TRUE;

    /**
     * Built and replaced only inside synchronized getMessage, always together with
     * messagesLanguage, the language it was loaded for.
     */
    private static Hashtable messages;
    private static String messagesLanguage;

    /** The optional APIs the debug page reports. */
    private static final String[] OPTIONAL_APIS = {
        "javax.wireless.messaging.MessageConnection",
        "javax.microedition.pim.PIM",
        "javax.microedition.media.Manager",
        "javax.microedition.media.control.VideoControl",
    };

    /**
     * The UI string of that key in Browser.language, read from /messages_LANG.txt (key=value
     * lines, UTF-8); null for an unknown key.
     */
    public static synchronized String getMessage(String key) {
        if (messages == null || !Browser.language.equals(messagesLanguage)) {
            // The language is recorded before loading, so a missing or unreadable resource leaves
            // an empty table that is not reloaded until the language changes.
            messagesLanguage = Browser.language;
            messages = new Hashtable();
            InputStream in = HttpUtil.class.getResourceAsStream("/messages_" + messagesLanguage + ".txt");
            if (in != null) {
                try {
                    // Lines are split on '\n' only; trim then drops the '\r' of CRLF lines and the
                    // spaces around key and value.
                    String[] lines = split(new String(readAll(in), "UTF-8"), '\n');
                    for (int i = 0; i < lines.length; i++) {
                        int eq = lines[i].indexOf('=');
                        // eq > 0 skips lines without '=' or with an empty key. Only the first '='
                        // splits, so 'a = b=c' gives key 'a' and value 'b=c', and a repeated key
                        // keeps its last value.
                        if (eq > 0) {
                            messages.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeStream(in);
                }
            }
        }
        // Hashtable.get would throw on a null key, so null is answered directly.
        return key == null ? null : (String) messages.get(key);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The one instance of that text, so values can be compared by identity. */
    public static String intern(String s) {
        return s == null ? null : s.intern();
    }

    /** The pieces between the separators, empty ones included. */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        // Example: split("a,,b", ',') gives {"a", "", "b"}. A trailing separator adds a final
        // empty piece, and "" gives {""}, never an empty array.
        while ((at = s.indexOf(separator, from)) != -1) {
            parts.addElement(s.substring(from, at));
            from = at + 1;
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Matches are found left to right without overlap, and scanning resumes after each match, so a
     * replacement containing from is not replaced again: replaceAll("aaa", "aa", "b") gives "ba".
     */
    public static String replaceAll(String text, String from, String to) {
        int at = text.indexOf(from);
        if (at == -1) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        while (at != -1) {
            out.append(text.substring(start, at)).append(to);
            start = at + from.length();
            at = text.indexOf(from, start);
        }
        return out.append(text.substring(start)).toString();
    }

    /** application/x-www-form-urlencoded, from the text's UTF-8 bytes. */
    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking to 0..255 keeps the bytes of non-ASCII characters, which are negative in
            // Java, from breaking the range tests and the nibble lookups.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                // Any other byte becomes '%' and two upper-case hex digits from its high and low
                // nibbles: '/' (0x2F) gives %2F.
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    public static String urlDecode(String s) {
        if (s == null) {
            return null;
        }
        // Bytes are gathered first and decoded once at the end, so the escapes of one multi-byte
        // UTF-8 character join back into that character.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Unescaped characters are written as their UTF-8 bytes so the final decode
                // returns them unchanged.
                byte[] bytes;
                try {
                    bytes = String.valueOf(c).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    bytes = String.valueOf(c).getBytes();
                }
                out.write(bytes, 0, bytes.length);
            }
        }
        try {
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(out.toByteArray());
        }
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * url resolved against base. A url with a scheme stands as it is; a path is merged with the
     * base's path, with "." and ".." segments removed.
     */
    public static String resolveUrlDefault(String base, String url) {
        if (url == null) {
            return base;
        }
        Uri rel = new Uri(url);
        if (base == null || rel.scheme != null) {
            return url;
        }
        // In every case below, the result takes its scheme from the base and its fragment from
        // url; toString rebuilds the text from the fields.
        Uri b = new Uri(base);
        Uri result = new Uri();
        result.scheme = b.scheme;
        result.fragment = rel.fragment;
        if (rel.authority != null) {
            result.authority = rel.authority;
            result.absolute = rel.absolute;
            result.segments = rel.segments;
            result.noTrailingSlash = rel.noTrailingSlash;
            result.params = rel.params;
            result.query = rel.query;
            return result.toString();
        }
        result.authority = b.authority;
        result.absolute = true;
        // url has no path: the base's segments stay, and url's params replace the base's when
        // present. The base's query is kept only when url has neither query nor params.
        if (rel.segments == null && !rel.absolute) {
            // only a query, parameters or a fragment: the base's path stays
            result.segments = b.segments;
            result.noTrailingSlash = b.noTrailingSlash;
            result.params = rel.params != null ? rel.params : b.params;
            result.query = rel.query != null || rel.params != null ? rel.query : b.query;
            return result.toString();
        }
        Vector path = new Vector();
        if (!rel.absolute && b.segments != null) {
            // A base path without a trailing slash drops its last segment, so relative paths
            // resolve against its directory: base segments {a, b} with url segments {c} give {a,
            // c}.
            int keep = b.noTrailingSlash ? b.segments.length - 1 : b.segments.length;
            for (int i = 0; i < keep; i++) {
                path.addElement(b.segments[i]);
            }
        }
        // A final '.' or '..' forces a trailing slash, since such a path names a directory.
        boolean trailingSlash = !rel.noTrailingSlash;
        if (rel.segments != null) {
            for (int i = 0; i < rel.segments.length; i++) {
                String segment = rel.segments[i];
                boolean last = i == rel.segments.length - 1;
                if (segment.equals(".")) {
                    trailingSlash |= last;
                } else if (segment.equals("..")) {
                    // A '..' past the root is dropped: base segments {a, b} without a trailing
                    // slash and url ../../x give {x}.
                    if (!path.isEmpty()) {
                        path.removeElementAt(path.size() - 1);
                    }
                    trailingSlash |= last;
                } else {
                    path.addElement(segment);
                }
            }
        }
        if (!path.isEmpty()) {
            result.segments = new String[path.size()];
            path.copyInto(result.segments);
        }
        result.noTrailingSlash = !trailingSlash;
        // After a path merge, url's params and query replace the base's even when url has none.
        result.params = rel.params;
        result.query = rel.query;
        return result.toString();
    }

    /** The host (and port) of an http URL, "" when it has none. */
    public static String getAuthority(String url) {
        if (url == null) {
            return "";
        }
        String authority = new Uri(url).authority;
        return authority == null ? "" : authority;
    }

    /** scheme://authority */
    public static String getOrigin(String url) {
        Uri uri = new Uri(url);
        return uri.scheme + "://" + (uri.authority == null ? "" : uri.authority);
    }

    /** The path and query of a URL, without its scheme and authority. */
    public static String stripAuthority(String url) {
        int at = url.indexOf("://");
        if (at == -1) {
            return url;
        }
        int slash = url.indexOf('/', at + 3);
        return slash == -1 ? "/" : url.substring(slash);
    }

    public static String stripQuery(String url) {
        int at = url.indexOf('?');
        return at == -1 ? url : url.substring(0, at);
    }

    /** The URL handed to the platform: one without a scheme is taken as http. */
    public static String fixHttpPrefix(String url) {
        return new Uri(url).scheme == null ? "http://" + url : url;
    }

    public static boolean equalsSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void closeStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void closeRecordStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
        }
    }

    /**
     * Catching InterruptedException clears the thread's interrupted status, so an interrupt only
     * ends the sleep early.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Keeps value as the one record of the record store named key. */
    public static void saveRecord(String key, String value) {
        // The store is opened with create true, so the first save makes it. Record 1 is
        // overwritten when any record exists, else the value is added. A null value is stored as
        // zero bytes, and any failure is only printed.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, true);
            byte[] data = value == null ? new byte[0] : value.getBytes("UTF-8");
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeRecordStore(store);
        }
    }

    /** The value saved under key, or defaultValue when there is none. */
    public static String readRecord(String key, String defaultValue) {
        // The store is opened without create, so a missing store throws and ends at defaultValue,
        // as do an empty store and any read or decode error.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, false);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                return data == null ? "" : new String(data, "UTF-8");
            }
        } catch (Exception ignored) {
        } finally {
            closeRecordStore(store);
        }
        return defaultValue;
    }

    /** Saves value under key when it differs from the saved one; true when it did. */
    public static boolean saveIfChanged(String key, String value) {
        // An absent store reads as null here, so saving null to it returns false and creates
        // nothing. A saved null reads back as "", so saving "" afterwards returns false.
        if (equalsSafe(readRecord(key, null), value)) {
            return false;
        }
        saveRecord(key, value);
        return true;
    }

    /**
     * Class.forName also initializes the class, and catching Throwable makes one that is missing
     * or fails to load or initialize count as unavailable.
     */
    public static boolean isClassAvailable(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Which of the optional APIs this phone has. */
    public static String getLoadedClasses() {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < OPTIONAL_APIS.length; i++) {
            if (isClassAvailable(OPTIONAL_APIS[i])) {
                if (out.length() > 0) {
                    out.append(", ");
                }
                out.append(OPTIONAL_APIS[i]);
            }
        }
        return out.toString();
    }
}
