/*
 * Drives form controls on pages loaded into the emulated browser and checks both their native
 * editing screens and what they submit. Each test opens a page and activates elements by id. It
 * then answers the TextBox or List that the control puts on the display by calling the element's
 * own commandAction, as the command listener would. Values are read back from the element, or the
 * form is submitted to an echo page whose laid-out text lists the request. The OK and CANCEL
 * commands are built once after the emulator starts, and the shown and echo helpers poll instead
 * of assuming the display or page changed at once.
 */
package com.jaldeno;

import static com.jaldeno.Emulator.browser;
import static com.jaldeno.Emulator.activate;
import static com.jaldeno.Emulator.call;
import static com.jaldeno.Emulator.element;
import static com.jaldeno.Emulator.get;
import static com.jaldeno.Emulator.open;
import static com.jaldeno.Emulator.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Forms and the scripts of their pages. */
public class FormsIT {
    /**
     * Passed as the chosen command to each control's commandAction: OK confirms an edit, and
     * CANCEL drops it, as the checks on fields t and pw show.
     */
    private static Command OK;
    private static Command CANCEL;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
        OK = new Command("OK", Command.OK, 0);
        CANCEL = new Command("Cancel", Command.CANCEL, 1);
    }

    /** The screen of that type, once the display shows it. */
    private static <T> T shown(Class<T> type) throws Exception {
        // Polls for up to 5000 ms because the display switch can land after activate returns. If
        // the wait runs out while another screen is showing, type.cast throws ClassCastException;
        // if nothing is shown, it yields null.
        Emulator.waitFor(() -> type.isInstance(Emulator.shown()), 5000);
        return type.cast(Emulator.shown());
    }

    /** Opens the select's list, chooses each of its options and confirms. */
    private static void chooseAll(Object page, String id) throws Exception {
        activate(page, id);
        List list = shown(List.class);
        // Marks every index. On a single-choice List, setSelectedIndex(i, true) replaces the
        // earlier choice, so only the last option would stay chosen there.
        for (int i = 0; i < list.size(); i++) {
            list.setSelectedIndex(i, true);
        }
        // The chosen options reach the element's value only through its own commandAction with OK,
        // not through the List alone.
        call(element(page, id), "commandAction", OK, list);
    }

    private static Object value(Object page, String id) throws Exception {
        return call(element(page, id), "getValue");
    }

    /**
     * Runs a submitting action and returns the laid-out text of the page it leads to. It waits up
     * to 10 s for a page object that differs from the one before, is titled Echo and has stopped
     * loading, so neither the old page nor a half-loaded echo counts.
     */
    private static String echo(Emulator.Action submit) throws Exception {
        Object before = Emulator.page();
        submit.run();
        Emulator.waitFor(() -> {
            Object page = Emulator.page();
            return page != before && "Echo".equals(get(page, "title")) && !(Boolean) call(page, "isLoading");
        }, 10000);
        return Emulator.layoutText(get(Emulator.page(), "root"));
    }

    @Test
    public void textFieldsEditInANativeTextBox() throws Exception {
        Object page = open("form.html");
        activate(page, "t");
        TextBox box = shown(TextBox.class);
        // Field t starts from the page's value hi, and a plain text input maps to TextField.ANY.
        assertEquals("hi", box.getString());
        assertEquals(TextField.ANY, box.getConstraints());
        box.setString("hello");
        call(element(page, "t"), "commandAction", OK, box);
        assertEquals("hello", value(page, "t"));
        // After OK the display goes back to the browser's canvas; passing the canvas's own class
        // makes shown wait for that switch.
        assertSame(get(browser(), "canvas"), shown(get(browser(), "canvas").getClass()));

        activate(page, "pw");
        assertEquals(TextField.PASSWORD, (shown(TextBox.class)).getConstraints());
        (shown(TextBox.class)).setString("x");
        // Cancelling after typing x leaves pw without a value, so getValue stays null.
        call(element(page, "pw"), "commandAction", CANCEL, shown(TextBox.class));
        assertNull(value(page, "pw"));
        activate(page, "num");
        assertEquals(TextField.NUMERIC, (shown(TextBox.class)).getConstraints());
        call(element(page, "num"), "commandAction", CANCEL, shown(TextBox.class));

        // With focus on index 0, pressing the letter k on the canvas opens the focused field's
        // TextBox, which the CANCEL below dismisses.
        call(page, "setFocus", 0);
        call(get(browser(), "canvas"), "keyPressed", (int) 'k');
        call(element(page, "t"), "commandAction", CANCEL, shown(TextBox.class));
    }

    @Test
    public void togglesChecksRadiosAndSelects() throws Exception {
        Object page = open("form.html");
        activate(page, "cb");
        assertTrue((Boolean) call(element(page, "cb"), "isChecked"));
        activate(page, "r2");
        assertTrue((Boolean) call(element(page, "r2"), "isChecked"));
        assertFalse((Boolean) call(element(page, "r1"), "isChecked"));
        // A disabled control is left out of the focus list, so indexOf gives -1.
        assertEquals(-1, ((java.util.List<?>) get(page, "focusables")).indexOf(element(page, "dis")));

        activate(page, "s");
        List list = shown(List.class);
        // Select s opens with its second option already chosen.
        assertEquals(1, list.getSelectedIndex());
        list.setSelectedIndex(0, true);
        call(element(page, "s"), "commandAction", OK, list);
        assertEquals("a", call(element(page, "s"), "getValueWithCrlf"));
        chooseAll(page, "m");
        // Each further choice of a multiple select is joined with &m=, so choosing x and y reads
        // "x&m=y".
        assertEquals("x&m=y", call(element(page, "m"), "getValueWithCrlf"));
    }

    @Test
    public void submitsByGetReplacingTheActionsQuery() throws Exception {
        Object page = open("form.html");
        activate(page, "cb");
        chooseAll(page, "m");
        // Submits by GET; the echo lists each received field as "name = value".
        String answer = echo(() -> activate(page, "go"));
        assertTrue(answer.startsWith("GET "));
        // The query already on the form's action holds old, and it must be dropped in favour of
        // the form's fields.
        assertFalse(answer.contains("old"));
        assertTrue(answer.contains("t = hi"));
        assertTrue(answer.contains("cb = yes"));
        assertTrue(answer.contains("r = 1"));
        assertTrue(answer.contains("s = b c"));
        assertTrue(answer.contains("m = x,y"));
        assertTrue(answer.contains("h = secret"));
        assertTrue(answer.contains("ta = line"));
        // The submit button itself is sent with an empty value, while the disabled field is not
        // sent at all.
        assertTrue(answer.contains("go = "));
        assertFalse(answer.contains("dis"));
    }

    @Test
    public void submitsByPostUrlencodedAndMultipart() throws Exception {
        Object page = open("post.html");
        // The urlencoded body must carry "1 & 2" whole in field a, so the ampersand is encoded
        // instead of splitting the field.
        assertTrue(echo(() -> activate(page, "send")).contains("a = 1 & 2"));

        Object upload = open("post.html");
        byte[] png = Files.readAllBytes(new File("src/test/resources/portal/red.png").toPath());
        // Sets the file field's bytes directly, with no picker screen.
        call(element(upload, "photo"), "setValue", png);
        chooseAll(upload, "who");
        String answer = echo(() -> activate(upload, "upload"));
        assertTrue(answer.startsWith("POST "));
        // The multipart part is described by file name, content type and byte count, which must
        // equal the file's length on disk.
        assertTrue(answer.contains("photo = photo.png (image/png, " + png.length + " bytes)"));
        assertTrue(answer.contains("b = é"));
        assertTrue(answer.contains("who = ann lee,ben"));
    }

    @Test
    public void runsThePageScripts() throws Exception {
        Object page = open("post.html");
        // Activating stop must not leave the page: currentPage stays the very same object.
        activate(page, "stop");
        assertSame(page, get(browser(), "currentPage"));

        byte[] png = Files.readAllBytes(new File("src/test/resources/portal/red.png").toPath());
        call(element(page, "photo"), "setValue", png);
        Object preview = element(page, "preview");
        // Setting the photo gives the preview image a src that starts with "preview:". The test
        // then waits up to 10 s for loading to end with a width of 40.
        assertTrue(((String) call(preview, "getStringAttribute", Emulator.getStatic("unnamed.AttributeNames", "ATTR_SRC"), null)).startsWith("preview:"));
        Emulator.waitFor(() -> !(Boolean) call(page, "isLoading") && (Integer) get(preview, "imageWidth") == 40, 10000);

        activate(page, "pick");
        List list = shown(List.class);
        list.setSelectedIndex(1, true);
        // Choosing index 1 in pick's list and confirming posts the form, after which the browser
        // sits on the echo URL.
        assertTrue(echo(() -> call(element(page, "pick"), "commandAction", OK, list)).startsWith("POST "));
        assertEquals(url("echo"), get(get(browser(), "currentPage"), "url"));
    }
}
