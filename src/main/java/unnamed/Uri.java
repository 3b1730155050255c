/*
 * Splits a URI string into scheme, authority, path segments, params, query and fragment; toString
 * puts them back together, and unescapeParts URL-decodes the parsed parts in place. The
 * constructor peels pieces off the string in a fixed order: fragment, scheme, authority, query,
 * params, then path. A resource scheme skips authority parsing and makes toString add a slash
 * after the colon.
 */
package unnamed;

import java.util.Vector;

public class Uri {
    String scheme;
    String authority;
    String[] segments;
    String params;
    String query;
    String fragment;
    boolean absolute;
    boolean noTrailingSlash;

    Uri() {
    }

    public Uri(String file) {
        int offset;
        // The string is cut first at the first #, so any ? or ; after it stays in the fragment.
        int sep = file.indexOf("#");
        if (sep >= 0) {
            this.fragment = file.substring(sep + 1);
            file = file.substring(0, sep);
        }
        int col = file.indexOf(":");
        // A scheme needs at least one character before the colon, and all of them must be letters,
        // digits, +, - or .; otherwise col becomes 0 and nothing is removed. For example, c:/x
        // yields scheme c.
        if (col >= 1) {
            for (int i = 0; i < col; i++) {
                char c = file.charAt(i);
                if (c != '+' && c != '-' && c != '.' && ((c < '0' || c > '9') && ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')))) {
                    col = 0;
                }
            }
            if (col > 0) {
                this.scheme = file.substring(0, col);
                file = file.substring(col + 1);
            }
        }
        if (this.scheme == null || !this.scheme.equals("resource")) {
            String fixedDSlash = file.replace('\\', '/');
            if (fixedDSlash.startsWith("//")) {
                // replace keeps the length, so offsets found in fixedDSlash also index file;
                // //host/a gives authority host and path /a.
                if ((offset = fixedDSlash.indexOf("/", 2)) >= 0) {
                    this.authority = file.substring(0, offset);
                    file = file.substring(offset);
                } else {
                    this.authority = file;
                    file = "";
                }
                this.authority = this.authority.substring(2);
            }
        }
        // The query is cut before the params, so in /a;p?q the query is q and params is p.
        int sep2 = file.indexOf("?");
        if (sep2 >= 0) {
            this.query = file.substring(sep2 + 1);
            file = file.substring(0, sep2);
        }
        int sep3 = file.indexOf(";");
        if (sep3 >= 0) {
            this.params = file.substring(sep3 + 1);
            file = file.substring(0, sep3);
        }
        String fixedFileSlash = file.replace('\\', '/');
        this.absolute = fixedFileSlash.startsWith("/");
        this.noTrailingSlash = !fixedFileSlash.endsWith("/");
        Vector<String> temp = new Vector<>();
        // Empty parts are dropped, so /a//b/ gives segments a and b, absolute true and a trailing
        // slash.
        for (int index = fixedFileSlash.indexOf("/"); index >= 0; index = fixedFileSlash.indexOf("/")) {
            String part = fixedFileSlash.substring(0, index);
            if (part.length() > 0) {
                temp.addElement(part);
            }
            fixedFileSlash = fixedFileSlash.substring(index + 1);
        }
        if (fixedFileSlash.length() > 0) {
            temp.addElement(fixedFileSlash);
        }
        // segments stays null when the path has no non-empty part.
        if (temp.size() > 0) {
            this.segments = new String[temp.size()];
            for (int index2 = 0; index2 < this.segments.length; index2++) {
                this.segments[index2] = (String) temp.elementAt(index2);
            }
        }
    }

    /**
     * Scheme and authority are not decoded, and each call decodes the parts again.
     */
    public void unescapeParts() {
        if (this.segments != null) {
            for (int i = 0; i < this.segments.length; i++) {
                this.segments[i] = HttpUtil.urlDecode(this.segments[i]);
            }
        }
        if (this.params != null) {
            this.params = HttpUtil.urlDecode(this.params);
        }
        if (this.query != null) {
            this.query = HttpUtil.urlDecode(this.query);
        }
        if (this.fragment != null) {
            this.fragment = HttpUtil.urlDecode(this.fragment);
        }
    }

    public String toString() {
        StringBuffer out = new StringBuffer();
        if (this.scheme != null) {
            out.append(this.scheme).append(':');
            if (this.scheme.equals("resource")) {
                out.append('/');
            }
        }
        if (this.authority != null) {
            out.append("//").append(this.authority);
        }
        if (this.absolute) {
            out.append('/');
        }
        if (this.segments != null) {
            for (int i = 0; i < this.segments.length; i++) {
                if (i > 0) {
                    out.append('/');
                }
                out.append(this.segments[i]);
            }
            // The trailing slash is written only when there are segments, so a path of just / is
            // rebuilt from absolute alone.
            if (!this.noTrailingSlash) {
                out.append('/');
            }
        }
        if (this.params != null) {
            out.append(';').append(this.params);
        }
        if (this.query != null) {
            out.append('?').append(this.query);
        }
        if (this.fragment != null) {
            out.append('#').append(this.fragment);
        }
        return out.toString();
    }
}
