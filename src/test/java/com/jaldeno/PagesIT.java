/*
 * Loads pages into the browser and checks the layout objects it builds: text broken into line
 * boxes, inline and block placement, lists, tables, images, linked style sheets, background tiles,
 * and scroll and focus kept across reloads. Elements are fetched by id. The first box of a
 * laid-out piece is read as its span, and the x, y, size and remaining fields of that box give
 * position and width. Some checks wait for images or sheets that arrive after the page shows,
 * because layout runs again once they load.
 */
package com.jaldeno;

import static com.jaldeno.Emulator.call;
import static com.jaldeno.Emulator.element;
import static com.jaldeno.Emulator.get;
import static com.jaldeno.Emulator.intOf;
import static com.jaldeno.Emulator.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pages served by the portal stand-in show as their markup says. */
public class PagesIT {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    /**
     * The first line box that an element or text node occupies; later boxes chain through
     * nextLine.
     */
    private static Object span(Object element) throws Exception {
        return get(element, "firstBox");
    }

    private static Object attribute(Object element, String name) throws Exception {
        // Turns the AttributeNames constant's name into its numeric key, then looks that key up in
        // the element's attributes table.
        int id = (Integer) Emulator.getStatic("unnamed.AttributeNames", name);
        return call(get(element, "attributes"), "get", id);
    }

    @Test
    public void wrapsTextAndStacksBlocksAndLists() throws Exception {
        Object page = open("text.html");
        int width = intOf(page, "viewWidth");
        Object text = get(element(page, "long"), "firstChild");
        assertTrue(((int[]) get(text, "breakOffsets")).length > 2);
        for (Object line = span(text); line != null; line = get(line, "nextLine")) {
            // A line's used width is size minus remaining, and starting from x it must end within
            // the view. For example, x 4, size 100 and remaining 10 end at 94.
            assertTrue(intOf(line, "x") + intOf(line, "size") - intOf(line, "remaining") <= width);
        }
        Object link = element(page, "link");
        assertEquals(0x0000ff, call(get(link, "style"), "getInt", 16));
        // The last child of inline falls on a lower line than the link, and h1 falls lower still.
        Object after = get(get(element(page, "inline"), "lastChild"), "firstBox");
        assertTrue(intOf(after, "y") > intOf(span(link), "y"));
        // the space between two inline elements stays
        assertTrue(intOf(element(page, "i"), "startX") > intOf(element(page, "b"), "endX"));
        assertTrue(intOf(span(element(page, "h1")), "y") > intOf(after, "y"));
        // The line box of center starts right of 0, so its content is shifted in from the left
        // edge.
        assertTrue(intOf(get(element(page, "center"), "lineBox"), "originX") > 0);
        Object ol = element(page, "ol");
        // Ordered list items carry the ordinal strings "1. " and "2. ", each with a trailing
        // space.
        assertEquals("1. ", attribute(get(ol, "firstChild"), "ATTR_ORDINAL_STR"));
        assertEquals("2. ", attribute(get(ol, "lastChild"), "ATTR_ORDINAL_STR"));
        assertEquals("Home ", Emulator.layoutText(element(page, "param")));
        // a newline between two words is a space
        assertEquals("one two ", Emulator.layoutText(element(page, "nl")));
    }

    @Test
    public void placesTableCellsByTheirSpansAndWidths() throws Exception {
        Object page = open("table.html");
        int head = intOf(span(element(page, "th")), "size");
        int thirty = intOf(span(element(page, "w")), "size");
        // Cell w is 30 percent of table t's width, using integer division, so a 200-wide table
        // gives 60.
        assertEquals(intOf(span(element(page, "t")), "size") * 30 / 100, thirty);
        // The spanning cell is as wide as the header cell plus the 30 percent cell together.
        assertEquals(head + thirty, intOf(span(element(page, "span")), "size"));
        assertEquals(intOf(span(element(page, "b")), "x"), intOf(span(element(page, "c")), "x"));
        // a colspan that meets a rowspan from the row above ends before it
        Object under = element(page, "under");
        assertNotNull(span(under));
        // The colspan of under is cut back to 1 where it meets the rowspan, and it still gets a
        // box.
        assertEquals(1, intOf(under, "colSpan"));
        Object th = element(page, "th");
        assertTrue(intOf(get(th, "lineBox"), "originX") > 1);
        Object matrix = get(element(page, "m"), "firstChild");
        // The nested table m is laid out by TableLayout with two rows.
        assertEquals("unnamed.TableLayout", matrix.getClass().getName());
        assertEquals(2, intOf(matrix, "rowCount"));
    }

    @Test
    public void sizesImagesAndLaysThePageOutAgainWhenTheyArrive() throws Exception {
        Object page = open("images.html");
        Emulator.waitFor(() -> get(element(page, "wide"), "cachedImage") != null, 10000);
        Object own = element(page, "own");
        // Image own keeps 40 by 20 once its image has loaded.
        assertEquals(40, intOf(own, "imageWidth"));
        assertEquals(20, intOf(own, "imageHeight"));
        Object half = element(page, "half");
        // Image half takes half its box width. Image wide fills its box from x 0 at a 4 to 1
        // ratio, so a width of 200 gives a height of 50.
        assertEquals(intOf(span(half), "size") / 2, intOf(half, "imageWidth"));
        Object wide = element(page, "wide");
        assertEquals(intOf(span(wide), "size"), intOf(wide, "imageWidth"));
        assertEquals(0, intOf(wide, "startX"));
        assertEquals(intOf(wide, "imageWidth") / 4, intOf(wide, "imageHeight"));
        Object icon = element(page, "icon");
        assertEquals(32, intOf(icon, "imageHeight"));
        // The 32-high icon also gets a ticker width attribute.
        assertNotNull(attribute(icon, "ATTR_TICKER_WIDTH"));
        assertEquals((byte) 3, get(icon, "focusState"));
        Object favicon = get(page, "icon");
        // The page's favicon is 16 pixels wide.
        assertEquals(16, call(favicon, "getWidth"));
    }

    @Test
    public void appliesTheLinkedStyleSheet() throws Exception {
        Object page = open("style.html");
        // Waits up to 10 s until loading ends, both floats are 40 wide and p's line box is
        // indented by 6, which together show that the sheet has applied.
        Emulator.waitFor(() -> !(Boolean) call(page, "isLoading") && intOf(element(page, "fl"), "imageWidth") == 40
                && intOf(element(page, "fr"), "imageWidth") == 40
                && intOf(get(element(page, "p"), "lineBox"), "originX") == 6, 10000);
        Object box = element(page, "box");
        assertEquals(0xffff00, call(get(box, "style"), "getInt", 1));
        assertEquals(4 + 2, intOf(get(box, "lineBox"), "originY"));
        Object rt = get(element(page, "rt"), "lineBox");
        // The line box of rt has no space left and starts right of 0, so its content is pushed to
        // the right.
        assertEquals(0, intOf(rt, "remaining"));
        assertTrue(intOf(rt, "originX") > 0);
        Object left = span(element(page, "fl"));
        assertEquals(0, intOf(left, "originX"));
        Object beside = element(page, "beside");
        // Element beside must start at or past the left float's right edge, its x plus 40.
        assertTrue(intOf(span(beside), "x") + intOf(beside, "startX") >= intOf(left, "x") + 40);
        Object right = span(element(page, "fr"));
        // The right float ends exactly at the view width.
        assertEquals(intOf(page, "viewWidth"), intOf(right, "x") + 40);
        // the page keeps the background tile that its sheet names
        Object tile = attribute(element(page, "bg"), "ATTR_BGIMAGE_URL");
        Class<?> image = Class.forName("javax.microedition.lcdui.Image", false, page.getClass().getClassLoader());
        // Image is loaded through the page's class loader so that isInstance checks against the
        // same class that the page's images table holds.
        Emulator.waitFor(() -> image.isInstance(call(get(page, "images"), "get", tile)), 10000);
        // repeat-x tiles along the top and not down the side
        Object canvas = image.getMethod("createImage", int.class, int.class).invoke(null, 40, 30);
        // Paints bg's background into a blank 40 by 30 image.
        call(element(page, "bg"), "paintBackground", call(canvas, "getGraphics"), 0, 0, 40, 30);
        int[] rgb = new int[3];
        // Samples the pixels at (2,2), (30,2) and (2,20) into rgb[0], rgb[1] and rgb[2]. The two
        // top pixels match, but the lower one differs.
        call(canvas, "getRGB", rgb, 0, 1, 2, 2, 1, 1);
        call(canvas, "getRGB", rgb, 1, 1, 30, 2, 1, 1);
        call(canvas, "getRGB", rgb, 2, 1, 2, 20, 1, 1);
        assertEquals(rgb[0], rgb[1]);
        assertTrue(rgb[0] != rgb[2]);
    }

    @Test
    public void showsAnImageUrlAsAPageOfThatImage() throws Exception {
        Object page = open("big.png");
        Object image = get(get(page, "root"), "firstChild");
        // An image URL yields a page whose root holds a single ImageField as wide as its box.
        assertEquals("unnamed.ImageField", image.getClass().getName());
        assertEquals(intOf(span(image), "size"), intOf(image, "imageWidth"));
        Emulator.waitFor(() -> get(image, "cachedImage") != null, 10000);
    }

    @Test
    public void keepsScrollAndFocusWhenThePageIsLoadedAgain() throws Exception {
        Object page = open("text.html");
        call(page, "setFocus", 0);
        call(page, "setScroll", 20);
        int scroll = intOf(page, "scrollY");
        Object browser = Emulator.browser();
        // Resizing to 120 by 200 lays the page out again at the new screen width, and its text and
        // focus are kept.
        call(browser, "onSizeChanged", 120, 200);
        assertEquals(call(browser, "getScreenWidth"), get(page, "viewWidth"));
        assertTrue(Emulator.layoutText(get(page, "root")).contains("Plain text"));
        assertEquals(0, call(page, "getFocusIndex"));
        Object again = open("text.html");
        assertTrue(again != page);
        // Opening text.html again yields a new page object that restores the earlier scroll offset
        // and focus index.
        assertEquals(scroll, intOf(again, "scrollY"));
        assertEquals(0, call(again, "getFocusIndex"));
    }
}
