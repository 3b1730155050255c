/*
 * Integration tests that drive the running browser by reflection through Emulator. One opens the
 * left menu, types a key sequence and follows a link to grow its list of debug links. The other
 * loads each debug page by URL and checks its laid-out text or the static flag it toggles.
 */
package com.jaldeno;

import static com.jaldeno.Emulator.browser;
import static com.jaldeno.Emulator.call;
import static com.jaldeno.Emulator.get;
import static com.jaldeno.Emulator.getStatic;
import static com.jaldeno.Emulator.open;
import static com.jaldeno.Emulator.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The debug menu and its pages. */
public class DebugIT {
    /**
     * Emulator.start returns at once after its first call, so all test classes share one running
     * MIDlet and its state.
     */
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    private static String page(String target) throws Exception {
        return page(target, target);
    }

    /**
     * target is the href followed and url is the page waited for; they differ for links that act
     * and then show the main page.
     */
    private static String page(String target, String url) throws Exception {
        return Emulator.layoutText(get(Emulator.go(target, url), "root"));
    }

    private static int debugLinks(Object menu) throws Exception {
        int count = 0;
        // Only direct children of the menu root are counted; layoutText ends each text run with a
        // space, hence "Debug ".
        for (Object node = get(get(menu, "root"), "firstChild"); node != null; node = get(node, "next")) {
            if ("Debug ".equals(Emulator.layoutText(node))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void opensFromHash999HashInTheLeftMenuAndFromJaldenoLinks() throws Exception {
        open("text.html");
        press((Integer) getStatic("unnamed.Browser", "leftKey"));
        Object menu = get(browser(), "leftMenuPage");
        assertSame(menu, get(browser(), "focusedPage"));
        int before = debugLinks(menu);
        for (char key : "#999#".toCharArray()) {
            press(key);
        }
        assertEquals(before + 1, debugLinks(menu));
        assertEquals("Debug ", Emulator.layoutText(get(get(menu, "root"), "firstChild")));
        assertEquals("sys:dbg-main", call(get(get(menu, "root"), "firstChild"), "getStringAttribute",
                getStatic("unnamed.AttributeNames", "ATTR_HREF"), null));
        // Each trigger adds its own link instead of reusing the one already shown.
        call(browser(), "navigateFrom", "jaldeno:debug", null);
        assertEquals(before + 2, debugLinks(menu));
    }

    @Test
    public void eachDebugLinkDoesItsWork() throws Exception {
        assertTrue(page("sys:dbg-main").contains("System info"));
        assertTrue(page("sys:dbg-logs").contains("Sorry, only available in this version"));
        assertTrue(page("sys:dbg-cacheInfo").contains("Clear cache"));
        assertTrue(page("sys:dbg-props").contains("Detected platform"));
        assertTrue(page("sys:dbg-ptfreq").contains("rtsp/3gp"));
        String home = (String) getStatic("unnamed.Browser", "homeUrl");
        String snoop = page(home + "../_snoop_");
        assertTrue(snoop, snoop.contains("Status: 200"));
        assertTrue(snoop, snoop.contains("ETag: \"snoop\""));

        boolean threads = (Boolean) getStatic("unnamed.Browser", "threadInfoEnabled");
        // Two visits flip the flag and then flip it back, leaving it as found for later tests.
        page("sys:dbg-threadInfo", "sys:dbg-main");
        assertEquals(!threads, getStatic("unnamed.Browser", "threadInfoEnabled"));
        page("sys:dbg-threadInfo", "sys:dbg-main");
        call(browser(), "navigateFrom", "sys:dbg-showPtr", null);
        assertEquals(true, getStatic("unnamed.Browser", "showPointer"));
        assertTrue(page("sys:dbg-gc", "sys:dbg-main").contains("Garbage collect"));
    }
}
