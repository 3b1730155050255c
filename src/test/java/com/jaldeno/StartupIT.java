/*
 * Integration tests of the state the browser reaches after Emulator.start. They read fields,
 * static fields and methods of the running browser's classes by name through Emulator or by
 * reflection. Each test only inspects the state already reached, except for the key press on the
 * splash screen and the records written through HttpUtil.
 */
package com.jaldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start-up as the user sees it: the MIDlet, started from its JAD, reads its settings, builds the
 * browser and shows the portal's start page.
 */
public class StartupIT {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    @Test
    public void showsTheStartPageFromThePortal() throws Exception {
        Object browser = Emulator.browser();
        Object page = Emulator.startPage;
        assertEquals("Portal home", Emulator.get(page, "title"));
        assertTrue(Emulator.layoutText(Emulator.get(page, "root")).contains("start page of the portal stand-in"));
        String home = "http://localhost:" + Emulator.portal.getPort() + "/";
        assertEquals(home + "?start=true", Emulator.get(page, "url"));
        assertEquals(home + "?start=true", Emulator.getStatic("unnamed.Browser", "startUrl"));
        assertEquals("Menu", Emulator.get(browser, "leftMenuLabel"));
    }

    @Test
    public void aKeyOnTheSplashScreenChangesNoKeyAndStartsNothingAgain() throws Exception {
        Object splash = Emulator.getStatic("unnamed.StartupCanvas", "currentInstance");
        Object clearKey = Emulator.getStatic("unnamed.Browser", "clearKey");
        Object view = Emulator.get(Emulator.getStatic("com.jaldeno.JaldenoBrowser", "instance"), "view");
        // A key on the splash screen must not reset clearKey or build a second view. The same view
        // object before and after shows that nothing was started again.
        Emulator.press(splash, '5');
        assertEquals(clearKey, Emulator.getStatic("unnamed.Browser", "clearKey"));
        assertEquals(view, Emulator.get(Emulator.getStatic("com.jaldeno.JaldenoBrowser", "instance"), "view"));
    }

    @Test
    public void takesTheLargestIconSizeOfWhichThreeFitTheScreen() throws Exception {
        int width = (Integer) Emulator.call(Emulator.browser(), "getScreenWidth");
        int size = (Integer) Emulator.getStatic("unnamed.GraphicsUtil", "size");
        // These checks accept only the largest size, from 32 up to 64 in steps of 16, for which
        // three icons with a tenth of their size as gap fit. For example, a width of 176 gives 48:
        // 3*(48+4)=156 fits, while the next size gives 3*(64+6)=210, which is too wide.
        assertTrue(3 * (size + size / 10) <= width || size == 32);
        assertTrue(size == 64 || 3 * (size + 16 + (size + 16) / 10) > width);
    }

    @Test
    public void buildsThePartsWhoseApisArePresent() throws Exception {
        Object browser = Emulator.browser();
        // Each optional part is built as its concrete class because the APIs it needs are on the
        // class path.
        assertEquals("unnamed.SmsService", Emulator.get(browser, "cellInfoProvider").getClass().getName());
        assertEquals("unnamed.CameraCanvas", Emulator.get(browser, "mmaHandler").getClass().getName());
        assertEquals("unnamed.EntryHolder", Emulator.get(browser, "pageFactory").getClass().getName());
        Object loader = Emulator.get(browser, "loader");
        assertEquals(4, ((String[]) Emulator.get(loader, "threadStates")).length);
        assertEquals("unnamed.RecordCache", Emulator.get(loader, "cache").getClass().getName());
    }

    @Test
    public void keepsTheJadIdOnlyWhenItChanges() throws Exception {
        // Loads HttpUtil through the browser's class loader, so that its statics and records are
        // those of the running browser.
        Class<?> util = Class.forName("unnamed.HttpUtil", true, Emulator.browser().getClass().getClassLoader());
        java.lang.reflect.Method save = util.getMethod("saveIfChanged", String.class, String.class);
        // saveIfChanged returns true only when it stores a value that differs from the stored one.
        // readRecord then gives the last value, or the default when nothing is stored.
        assertTrue((Boolean) save.invoke(null, "auth-test", "alice"));
        assertEquals(false, save.invoke(null, "auth-test", "alice"));
        assertTrue((Boolean) save.invoke(null, "auth-test", "bob"));
        assertEquals("bob", util.getMethod("readRecord", String.class, String.class).invoke(null, "auth-test", null));
    }
}
