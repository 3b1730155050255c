/*
 * Checks how the browser's loader talks to the local portal: the headers it sends, the response
 * cache kept in a record store, redirects, sign-in state, portal-driven eviction and the mail
 * indicator. Tests sign in by loading the login URL, then read the stored auth record through
 * HttpUtil.readRecord. Cache entries are looked up, and their expiry is forced, by field and
 * method access through Emulator.
 */
package com.jaldeno;

import static com.jaldeno.Emulator.browser;
import static com.jaldeno.Emulator.call;
import static com.jaldeno.Emulator.get;
import static com.jaldeno.Emulator.getStatic;
import static com.jaldeno.Emulator.go;
import static com.jaldeno.Emulator.open;
import static com.jaldeno.Emulator.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loading through the portal stand-in: headers, cache, redirects, sign-in, notifications. */
public class NetworkIT {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    private static String text(Object page) throws Exception {
        return Emulator.layoutText(get(page, "root"));
    }

    private static Object cache() throws Exception {
        return get(get(browser(), "loader"), "cache");
    }

    private static String record(String key) throws Exception {
        // Resolved through the browser's class loader, because a class of the same name loaded
        // elsewhere would be a separate class with its own statics and store.
        Class<?> util = Class.forName("unnamed.HttpUtil", true, browser().getClass().getClassLoader());
        // readRecord is static, so invoke takes null as the receiver.
        return (String) util.getMethod("readRecord", String.class, String.class).invoke(null, key, null);
    }

    private static void signIn(String user) throws Exception {
        // Loading the login URL sets both the static userName and the stored auth record.
        go(url("login?user=" + user), "");
        assertEquals(user, getStatic("unnamed.Browser", "userName"));
        assertEquals(user, record("auth"));
    }

    @Test
    public void sendsItsHeadersAndTheSignInOnlyToTheHomeHost() throws Exception {
        signIn("alice");
        open("text.html");
        // Requests echo with text.html as the referrer, so the echo shows every header the loader
        // sent.
        String echo = text(Emulator.after(() -> call(browser(), "navigateFrom", url("echo"), url("text.html")), "echo"));
        assertTrue(echo.contains("Accept: application/vnd.wap.xhtml+xml"));
        assertTrue(echo.contains("Accept-Language: en"));
        assertTrue(echo.contains("X-GJ-UA: J-2.1.4/microemulator"));
        assertTrue(echo.contains("Referer: " + url("text.html")));
        assertTrue(echo.contains("Cookie: auth=alice"));
        assertTrue(echo.contains("X-GJ-Auth: alice"));
        assertTrue(echo.contains("X-GJ-Admob: ad-"));
        String elsewhere = "http://127.0.0.1:" + Emulator.portal.getPort() + "/echo";
        assertFalse(text(go(elsewhere, elsewhere)).contains("alice"));

        // Signing out through the debug page clears the auth record, and the profile then reads
        // Not signed in.
        go("sys:dbg-logout", "sys:dbg-main");
        assertNull(record("auth"));
        assertTrue(text(go(url("g/nav/profile/"), "g/nav/profile/")).contains("Not signed in"));
    }

    @Test
    public void keepsResponsesInTheRecordStoreAcrossARestart() throws Exception {
        open("text.html");
        // After trim, a fresh cache built with the no-argument constructor must still find the
        // entry and its body, so both are read back from the record store.
        call(cache(), "trim");
        Object restarted = cache().getClass().getConstructor().newInstance();
        assertNotNull(call(restarted, "lookupEntry", url("text.html"), true));
        byte[] file = Files.readAllBytes(new File("src/test/resources/portal/text.html").toPath());
        assertArrayEquals(file, (byte[]) call(restarted, "readBody", url("text.html")));
    }

    @Test
    public void asksAgainForExpiredResponsesAndReusesTheBodyOnNotModified() throws Exception {
        open("table.html");
        Object entry = call(cache(), "lookupEntry", url("table.html"), false);
        // An expiry of 1 ms after the epoch makes the entry stale. The reload must then
        // revalidate, keep the same entry object with its body, and push the expiry into the
        // future.
        Emulator.set(entry, "expiresAt", 1L);
        assertTrue(text(open("table.html")).contains("span"));
        assertSame(entry, call(cache(), "lookupEntry", url("table.html"), false));
        assertTrue((Long) get(entry, "expiresAt") > System.currentTimeMillis());
    }

    @Test
    public void goesBackToTheCachedPageWithoutAskingAgain() throws Exception {
        open("nav.html");
        Object entry = call(cache(), "lookupEntry", url("nav.html"), false);
        open("text.html");
        // Going back to a page that expired in the meantime must reuse it without asking the
        // portal, so expiresAt stays 1.
        Emulator.set(entry, "expiresAt", 1L);
        go("javascript:history.go(-1)", "nav.html");
        assertEquals(1L, get(entry, "expiresAt"));
    }

    @Test
    public void followsRedirects() throws Exception {
        // Both moved and go lead by redirect to the path given in to.
        assertEquals("Text", get(go(url("moved?to=/text.html"), "text.html"), "title"));
        assertEquals("Table", get(go(url("go?to=/table.html"), "table.html"), "title"));
    }

    @Test
    public void evictsWhatThePortalInvalidates() throws Exception {
        signIn("bob");
        assertTrue(text(go(url("messenger/"), "messenger/")).contains("No message"));
        assertNotNull(call(cache(), "lookupEntry", url("messenger/"), false));
        // Sending a message makes the portal invalidate messenger/, so its cache entry disappears
        // and the next load shows hello.
        go(url("messenger/send?to=bob&text=hello"), "messenger/send?to=bob&text=hello");
        assertNull(call(cache(), "lookupEntry", url("messenger/"), false));
        assertTrue(text(go(url("messenger/"), "messenger/")).contains("hello"));
    }

    @Test
    public void showsTheMailIconWhenMessagesWait() throws Exception {
        signIn("dave");
        // The message is sent straight to the portal, outside the browser; reading one byte makes
        // sure the request went through.
        try (InputStream sent = new URL(url("messenger/send?from=carol&to=dave&text=hi")).openStream()) {
            assertTrue(sent.read() != -1);
        }
        go(url("messenger/"), "messenger/");
        Emulator.waitFor(() -> (Integer) getStatic("unnamed.Browser", "indicatorFrame") == 0, 10000);
    }

    @Test
    public void clearsTheCacheFromTheDebugPage() throws Exception {
        open("text.html");
        go("sys:dbg-clearCache", "resource://base");
        // The debug clear-cache link empties cacheEntries entirely.
        assertTrue(((java.util.Hashtable<?, ?>) get(cache(), "cacheEntries")).isEmpty());
    }
}
