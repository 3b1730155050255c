/*
 * Tests of HttpUtil's static URL helpers, which take plain strings, and of Uri, which splits a URL
 * into parts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** URL rules that loading pages, links and the start page rest on. */
public class HttpUtilTest {
    @Test
    public void resolvesLinksAgainstThePage() {
        String page = "http://portal.test:8080/a/b.html?x=1";
        // A relative name replaces the last path segment, and ../ climbs one level. A leading /
        // keeps only the origin, a bare ? keeps the path and replaces the query, and // keeps only
        // the scheme.
        assertEquals("http://portal.test:8080/a/c.html", HttpUtil.resolveUrlDefault(page, "c.html"));
        assertEquals("http://portal.test:8080/c/", HttpUtil.resolveUrlDefault(page, "../c/"));
        assertEquals("http://portal.test:8080/news/?p=2", HttpUtil.resolveUrlDefault(page, "/news/?p=2"));
        assertEquals("http://portal.test:8080/a/b.html?q=2", HttpUtil.resolveUrlDefault(page, "?q=2"));
        assertEquals("http://other.test/p", HttpUtil.resolveUrlDefault(page, "//other.test/p"));
        assertEquals("http://portal.test:8080/?start=true", HttpUtil.resolveUrlDefault("http://portal.test:8080/", "?start=true"));
        assertEquals("sys:home", HttpUtil.resolveUrlDefault(page, "sys:home"));
        assertEquals("resource://jaldeno.png", HttpUtil.resolveUrlDefault("resource://splashscreen.html", "jaldeno.png"));
    }

    @Test
    public void splitsHostsAndPathsOutOfUrls() {
        assertEquals("portal.test:8080", HttpUtil.getAuthority("http://portal.test:8080/a?b"));
        assertEquals("http://portal.test:8080", HttpUtil.getOrigin("http://portal.test:8080/a?b"));
        // Only the leading scheme and host are removed; a URL-like text later in the path stays.
        assertEquals("/p/http://x", HttpUtil.stripAuthority("http://portal.test/p/http://x"));
        assertEquals("http://h/s.cgi", HttpUtil.stripQuery("http://h/s.cgi?x=1"));
    }

    @Test
    public void encodesFormValuesAsUtf8() {
        // A space becomes '+', the reserved characters & and = become %XX, and é becomes its two
        // UTF-8 bytes C3 A9.
        assertEquals("a+b%26c%3D%C3%A9", HttpUtil.urlEncode("a b&c=é"));
        assertEquals("a b&c=é", HttpUtil.urlDecode("a+b%26c%3D%C3%A9"));
    }

    @Test
    public void unescapesEachPartOfAUri() {
        // The URL is split before unescaping, so %3B turns into ';' inside params and does not act
        // as a separator.
        Uri uri = new Uri("http://h/a%20b/c;p%3B?q=%C3%A9#f%21");
        uri.unescapeParts();
        assertEquals("a b", uri.segments[0]);
        assertEquals("p;", uri.params);
        assertEquals("q=é", uri.query);
        assertEquals("f!", uri.fragment);
    }
}
