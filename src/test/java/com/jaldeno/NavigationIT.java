package com.jaldeno;

import static com.jaldeno.Emulator.browser;
import static com.jaldeno.Emulator.call;
import static com.jaldeno.Emulator.element;
import static com.jaldeno.Emulator.get;
import static com.jaldeno.Emulator.intOf;
import static com.jaldeno.Emulator.after;
import static com.jaldeno.Emulator.open;
import static com.jaldeno.Emulator.page;
import static com.jaldeno.Emulator.press;
import static com.jaldeno.Emulator.pressGame;
import static com.jaldeno.Emulator.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Moving around with the phone's keys and pointer: focus, links, history, menus, errors. */
public class NavigationIT {
    /**
     * These values match the game action constants of javax.microedition.lcdui.Canvas, which
     * pressGame takes.
     */
    private static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    /**
     * Reads a static int of the browser class by name, such as a soft key code, so the tests press
     * whatever keys the browser defines.
     */
    private static int staticKey(String name) throws Exception {
        return (Integer) Emulator.getStatic("unnamed.Browser", name);
    }

    @Test
    public void movesFocusWithUpAndDownAndPagesWithLeftAndRight() throws Exception {
        Object page = open("nav.html");
        pressGame(DOWN);
        // From the top of nav.html, the first DOWN focuses link one and the second focuses zoom.
        assertSame(element(page, "one"), call(page, "getFocusedElement"));
        pressGame(DOWN);
        assertSame(element(page, "zoom"), call(page, "getFocusedElement"));
        pressGame(UP);
        assertSame(element(page, "one"), call(page, "getFocusedElement"));
        // RIGHT pages down by more than half a view height, and LEFT returns to the top.
        pressGame(RIGHT);
        int screen = intOf(page, "scrollY");
        assertTrue(screen > intOf(page, "viewHeight") / 2);
        pressGame(LEFT);
        assertEquals(0, intOf(page, "scrollY"));
        // Dragging the pointer from y 150 up to y 110 leaves the page scrolled to exactly 60.
        call(browser(), "onPointerPressed", 5, 150);
        call(browser(), "onPointerDragged", 5, 110);
        call(browser(), "onPointerReleased", 5, 110);
        assertEquals(60, intOf(page, "scrollY"));
    }

    @Test
    public void followsLinksWithFireAccessKeysAndFragments() throws Exception {
        open("nav.html");
        pressGame(DOWN);
        pressGame(DOWN);
        // With focus on zoom, FIRE follows its link to table.html, and the view state's kind then
        // reads 1.
        after(() -> pressGame(FIRE), "table.html");
        assertEquals(1, intOf(get(browser(), "viewState"), "kind"));
        Object links = open("nav.html");
        // A link with an access key shows it in brackets before its text, and pressing 1 follows
        // link one.
        assertEquals("[1] Text page", call(element(links, "one"), "getLabel"));
        after(() -> press('1'), "text.html");
        // a link that only holds "contacts:" in its query is a page like any other
        Emulator.go(url("echo?to=contacts:1"), url("echo?to=contacts:1"));
        Object nav = open("nav.html");
        // Key 3 here leads to a fragment of the same page: there is no new page, and only the
        // scroll moves down.
        press('3');
        assertSame(nav, page());
        assertTrue(intOf(nav, "scrollY") > 0);
    }

    @Test
    public void goesBackThroughTheHistory() throws Exception {
        open("nav.html");
        open("text.html");
        after(() -> press('*'), "nav.html");
        // A missing page yields the 404 error page. Since Back from the next page lands on
        // nav.html, the error page is not kept in the history.
        after(() -> call(browser(), "navigateFrom", url("missing.html"), null), "resource://error-404.html");
        open("text.html");
        after(() -> press('*'), "nav.html");
        open("table.html");
        open("child.html");
        // From child.html, Back skips table.html and lands on nav.html.
        after(() -> press('*'), "nav.html");
        open("text.html");
        // A javascript:history.go(-1) link acts like Back.
        after(() -> call(browser(), "navigateFrom", "javascript:history.go(-1)", null), "nav.html");
        after(() -> press('0'), "");
        // Back on the first page of the history stays there, and leaves the history whole
        press('*');
        open("text.html");
        after(() -> press('*'), "");
        open("text.html");
        // Even with navStack emptied by hand, Back must not fail.
        call(get(browser(), "navStack"), "removeAllElements");
        after(() -> press('*'), "");
    }

    @Test
    public void swipesFollowThePagesPrevAndNextLinks() throws Exception {
        open("nav.html");
        int width = (Integer) call(browser(), "getScreenWidth");
        // A press near one edge and a release near the other count as a swipe. Left to right leads
        // to table.html, and right to left leads to images.html.
        after(() -> {
            call(browser(), "onPointerPressed", 5, 100);
            call(browser(), "onPointerReleased", width - 5, 100);
        }, "table.html");
        open("nav.html");
        after(() -> {
            call(browser(), "onPointerPressed", width - 5, 100);
            call(browser(), "onPointerReleased", 5, 100);
        }, "images.html");
    }

    @Test
    public void opensTheLeftMenuAndClosesItWithATapOutside() throws Exception {
        open("nav.html");
        // leftKey opens the left menu, which takes the focus.
        press(staticKey("leftKey"));
        Object menu = get(browser(), "leftMenuPage");
        assertSame(menu, get(browser(), "focusedPage"));
        // A press two pixels right of the menu's width, just below its top offset, falls outside
        // the menu and gives focus back to the page.
        call(browser(), "onPointerPressed", intOf(menu, "viewWidth") + 2, intOf(menu, "topOffset") + 5);
        assertSame(page(), get(browser(), "focusedPage"));
        press(staticKey("leftKey"));
        // After reopening the menu, DOWN then FIRE follows its first entry.
        pressGame(DOWN);
        after(() -> pressGame(FIRE), "");
    }

    @Test
    public void rightSoftKeyFollowsThePagesActionOrSendsThePage() throws Exception {
        open("action.html");
        // action.html names its own action, so the right soft key reads Post and follows it.
        assertEquals("Post", get(browser(), "rightLabel"));
        after(() -> press(staticKey("rightKey")), "echo?shared=1");
        open("text.html");
        assertEquals("Share", get(browser(), "rightLabel"));
        Object send = after(() -> press(staticKey("rightKey")), "g/nav/send-jaldeno/?url=" + url("text.html").replace(":", "%3A").replace("/", "%2F") + "&title=Text");
        assertEquals("Send to a friend", get(send, "title"));
        open("text.html");
        // sys:bookmark opens the bookmark page with the same encoded query, and that page lists
        // the title.
        Object bookmarks = after(() -> call(browser(), "navigateFrom", "sys:bookmark", null),
                "g/nav/bookmark/?url=" + url("text.html").replace(":", "%3A").replace("/", "%2F") + "&title=Text");
        assertTrue(Emulator.layoutText(get(bookmarks, "root")).contains("Text"));
    }

    @Test
    public void handsOtherLinksToThePlatform() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Records the text of each message raised through Message, where requests for
        // platform-handled links show up.
        Message.addListener((level, title, text, error) -> requests.add(String.valueOf(text)));
        Object page = open("ext.html");
        press('1');
        press('2');
        press('3');
        // Waits up to 5 s for three messages, one per key pressed.
        Emulator.waitFor(() -> requests.size() >= 3, 5000);
        // The texts are joined with newlines and closed by one, so each target matches as "
        // target\n" only where it ends its message.
        String asked = String.join("\n", requests) + "\n";
        assertTrue(asked.contains(" tel:123\n"));
        assertTrue(asked.contains(" http://example.test/x\n"));
        assertTrue(asked.contains(" " + url("song.mp3") + "\n"));
        // The browser stays on ext.html after handing off all three links.
        assertSame(page, page());
    }

    @Test
    public void showsErrorPagesWithTheCodeUrlAndReason() throws Exception {
        Object missing = after(() -> call(browser(), "navigateFrom", url("missing.html"), null), "resource://error-404.html");
        assertTrue(Emulator.layoutText(get(missing, "root")).contains("404"));
        // An HTTP 500 shows the generic HTTP error page naming the failing URL; sys:retry loads it
        // again, and the code 500 shows.
        Object failed = after(() -> call(browser(), "navigateFrom", url("status?code=500"), null), "resource://error-http.html");
        assertTrue(Emulator.layoutText(get(failed, "root")).contains(url("status?code=500")));
        Object retried = after(() -> call(browser(), "navigateFrom", "sys:retry", null), "resource://error-http.html");
        assertTrue(Emulator.layoutText(get(retried, "root")).contains("500"));
        // blank.html cannot be parsed, so it gets the parse error page naming its URL.
        Object parse = after(() -> call(browser(), "navigateFrom", url("blank.html"), null), "resource://error-parse.html");
        assertTrue(Emulator.layoutText(get(parse, "root")).contains(url("blank.html")));
        // A redirect loop ends on the HTTP error page with code 601 and "Too many redirects".
        Object loop = after(() -> call(browser(), "navigateFrom", url("loop"), null), "resource://error-http.html");
        assertTrue(Emulator.layoutText(get(loop, "root")).contains("601"));
        assertTrue(Emulator.layoutText(get(loop, "root")).contains("Too many redirects"));
        // httpLoaded is saved here and restored in finally, so later tests see the flag as it was
        // even when an assertion fails.
        Object flag = Emulator.get(browser(), "httpLoaded");
        try {
            Emulator.set(browser(), "httpLoaded", false);
            // With httpLoaded false, the unreachable localhost:1 shows the connection error page
            // with code 600.
            Object cnx = after(() -> call(browser(), "navigateFrom", "http://localhost:1/", null), "resource://error_cnx_en.html");
            assertTrue(Emulator.layoutText(get(cnx, "root")).contains("600"));
        } finally {
            Emulator.set(browser(), "httpLoaded", flag);
        }
    }
}
