package com.jaldeno;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import portal.PortalServer;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless mode, with the JAD the build
 * wrote pointed at a portal stand-in on a free port, and reaches the running browser's objects by
 * reflection: MicroEmulator loads them from the MIDlet jar with a class loader of its own.
 */
final class Emulator {
    static PortalServer portal;
    /** The page the browser showed first. */
    static Object startPage;
    private static ClassLoader loader;

    private Emulator() {
    }

    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        // the phone's address book, SMS outbox and cell broadcasts (the stand-ins of stubs/) start empty
        for (String store : new String[] {"contacts", "sms", "cbs"}) {
            File file = File.createTempFile("jaldeno-" + store, ".txt");
            file.delete();
            file.deleteOnExit();
            System.setProperty("jaldeno." + store, file.getPath());
        }
        portal = new PortalServer(0, new File("src/test/resources/portal"));
        portal.start();
        String jad = new String(Files.readAllBytes(new File(System.getProperty("jaldeno.jad")).toPath()), StandardCharsets.UTF_8)
                .replaceAll("Jaldeno-Home: .*", "Jaldeno-Home: http://localhost:" + portal.getPort() + "/")
                .replace("MIDlet-Jar-URL: jaldeno.jar", "MIDlet-Jar-URL: " + new File("target/jaldeno.jar").toURI());
        File file = File.createTempFile("jaldeno", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Thread thread = new Thread(() -> Headless.main(new String[] {file.getPath()}), "emulator");
        thread.setDaemon(true);
        thread.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.jaldeno.JaldenoBrowser"), 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(() -> browser() != null && get(browser(), "loader") != null, 20000);
        startPage = waitForPage(null, url("?start=true"));
    }

    /** The running Browser. */
    static Object browser() throws Exception {
        return getStatic("unnamed.Browser", "instance");
    }

    static Object getStatic(String className, String name) throws Exception {
        return field(Class.forName(className, true, loader), name).get(null);
    }

    interface Action {
        void run() throws Exception;
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name that takes as many arguments. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String url(String path) {
        return "http://localhost:" + portal.getPort() + "/" + path;
    }

    static Object page() throws Exception {
        return get(browser(), "currentPage");
    }

    /**
     * Does what the action does and waits for the page at target (a URL, or a path of the portal)
     * to replace the current one.
     */
    static Object after(Action action, String target) throws Exception {
        Object before = page();
        action.run();
        return waitForPage(before, target == null || target.contains(":") ? target : url(target));
    }

    /** Follows a link to href, as the browser does, and waits for the page at target. */
    static Object go(String href, String target) throws Exception {
        return after(() -> call(browser(), "navigateFrom", href, null), target);
    }

    /** Follows a link to the portal's page at path and waits for its layout. */
    static Object open(String path) throws Exception {
        return go(url(path), path);
    }

    /** The screen the display shows. */
    static Object shown() throws Exception {
        return call(getStatic("unnamed.Browser", "display"), "getCurrent");
    }

    /** A key pressed and released on the canvas, as the phone's keypad does. */
    static void press(Object canvas, int keyCode) throws Exception {
        call(canvas, "keyPressed", keyCode);
        call(canvas, "keyReleased", keyCode);
    }

    static void press(int keyCode) throws Exception {
        press(get(browser(), "canvas"), keyCode);
    }

    /** The key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    static void pressGame(int action) throws Exception {
        press((Integer) call(get(browser(), "canvas"), "getKeyCode", action));
    }

    /** Once the page is back on screen and laid out, focuses the element and presses FIRE on it. */
    static void activate(Object page, String id) throws Exception {
        waitFor(() -> shown() == get(browser(), "canvas") && !(Boolean) call(page, "isLoading"), 5000);
        int index = ((java.util.Vector<?>) get(page, "focusables")).indexOf(element(page, id));
        if (index < 0) {
            throw new AssertionError(id + " is no focus target");
        }
        call(page, "setFocus", index);
        pressGame(8);
    }

    /** Waits for a page other than before, at url, to be laid out. */
    static Object waitForPage(Object before, String url) throws Exception {
        Object browser = browser();
        waitFor(() -> {
            Object page = get(browser, "currentPage");
            return page != before && java.util.Objects.equals(url, get(page, "url")) && !(Boolean) call(page, "isLoading");
        }, 20000);
        return get(browser, "currentPage");
    }

    static Object element(Object page, String id) throws Exception {
        return ((java.util.Hashtable<?, ?>) get(page, "elementsById")).get(id);
    }

    static int intOf(Object target, String name) throws Exception {
        return (Integer) get(target, name);
    }

    /** The text of the laid-out text runs under node, in document order. */
    static String layoutText(Object node) throws Exception {
        StringBuilder out = new StringBuilder();
        collect(node, out);
        return out.toString();
    }

    private static void collect(Object node, StringBuilder out) throws Exception {
        if (node.getClass().getName().equals("unnamed.WrappedText")) {
            if (get(node, "firstBox") != null) {
                out.append(get(node, "text")).append(' ');
            }
            return;
        }
        for (Object child = get(node, "firstChild"); child != null; child = get(child, "next")) {
            collect(child, out);
        }
    }

    static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                Object page = browser() == null ? null : get(browser(), "currentPage");
                throw new AssertionError("timed out waiting; the browser shows " + (page == null ? null : get(page, "url"))
                        + (page == null ? "" : " (loading: " + call(page, "isLoading") + ")"));
            }
            Thread.sleep(50);
        }
    }
}
