/*
 * Integration tests that drive one running emulator through the static helpers of Emulator: they
 * open pages, activate elements, press keys and read the laid-out text of the screens that result.
 * The address book, text messages and cell broadcasts are checked through files whose paths are in
 * the system properties jaldeno.contacts, jaldeno.sms and jaldeno.cbs. The tests read those files,
 * or write the broadcast file, to see or cause what the browser does. Emulator.start runs once per
 * class, so later tests see state that earlier ones leave behind, such as added contacts or the
 * camera handler.
 */
package com.jaldeno;

import static com.jaldeno.Emulator.browser;
import static com.jaldeno.Emulator.call;
import static com.jaldeno.Emulator.element;
import static com.jaldeno.Emulator.get;
import static com.jaldeno.Emulator.activate;
import static com.jaldeno.Emulator.after;
import static com.jaldeno.Emulator.go;
import static com.jaldeno.Emulator.open;
import static com.jaldeno.Emulator.press;
import static com.jaldeno.Emulator.shown;
import static com.jaldeno.Emulator.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The phone's address book, SMS and camera, through the stand-ins of stubs/. */
public class PhoneIT {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    /**
     * Returns "" while the store's file does not exist yet, so the contains checks fail or keep
     * waiting instead of throwing. The text is decoded as UTF-8, which the vCard check on "Zoë"
     * relies on.
     */
    private static String fileText(String store) throws Exception {
        File file = new File(System.getProperty("jaldeno." + store));
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void choosesContactsFromTheAddressBookAndPostsThem() throws Exception {
        Object page = open("phone.html");
        assertNotNull(get(element(page, "pim"), "firstBox"));
        // Before any contact is added, the contact chooser aimed at the echo page lists no one.
        Object form = go("contacts:" + url("echo"), null);
        assertTrue(Emulator.layoutText(get(form, "root")).contains("No contact found."));

        open("text.html");
        Object phone = open("phone.html");
        // The add and vcard links each leave phone.html for text.html, so a fresh phone.html is
        // opened before the second activation.
        after(() -> activate(phone, "add"), "text.html");
        Object again = open("phone.html");
        after(() -> activate(again, "vcard"), "text.html");
        assertTrue(fileText("contacts").contains("FN:Bob"));
        assertTrue(fileText("contacts").contains("N:Roe;Zoë"));

        form = go("contacts:" + url("echo"), null);
        String text = Emulator.layoutText(get(form, "root"));
        // (?s) lets . cross line breaks, so this checks that the header comes first and the names
        // appear in this order anywhere in the layout.
        assertTrue(text, text.matches("(?s)Details .*Amy .*Bob .*Roe .*Zed .*"));
        call(form, "setFocus", 1);
        // Game action 8 is FIRE in MIDP's Canvas. Firing on the focused rows 1 and 2 picks the
        // first two contacts.
        Emulator.pressGame(8);
        call(form, "setFocus", 2);
        Emulator.pressGame(8);
        // The echo shows the chosen contacts as records joined by ',' whose fields are separated
        // by ';', with empty fields kept as ";;".
        String echo = Emulator.layoutText(get(after(() -> press('2'), "echo"), "root"));
        assertTrue(echo, echo.contains("contacts = 0;Amy;Amy;;;;amy@x.test,0;Bob;Bob;Doe;Bob;777;"));
    }

    @Test
    public void sendsTextMessagesAndShowsTheCellBroadcastStatus() throws Exception {
        Object page = open("phone.html");
        // Waits for loading to finish so that key '1' reaches the loaded page and is not lost
        // while it is still loading.
        Emulator.waitFor(() -> !(Boolean) call(page, "isLoading"), 5000);
        press('1');
        // Each message is one line of the sms file: number, tab, text, newline.
        Emulator.waitFor(() -> fileText("sms").contains("5551234\tHello there\n"), 5000);
        call(browser(), "navigateFrom", "resource://sms:5550000?Hi", null);
        Emulator.waitFor(() -> fileText("sms").contains("5550000\tHi\n"), 5000);

        // The property must be set before the debug page is built, since the page shows both the
        // value and the name of the property it came from.
        System.setProperty("phone.mcc", "208 01");
        String cell = Emulator.layoutText(get(go("sys:dbg-cellInfo", "sys:dbg-cellInfo"), "root"));
        assertTrue(cell, cell.contains("CBS: Waiting..."));
        assertTrue(cell, cell.contains("mcc: 208 01 mcc-prop: phone.mcc "));
        // Writing the cbs file is what changes the provider's status; waitFor polls for up to 5000
        // ms until the status matches.
        Files.write(new File(System.getProperty("jaldeno.cbs")).toPath(), "Storm warning".getBytes(StandardCharsets.UTF_8));
        Emulator.waitFor(() -> "Storm warning".equals(get(get(browser(), "cellInfoProvider"), "status")), 5000);
        assertTrue(Emulator.layoutText(get(go("sys:dbg-cellInfo", "sys:dbg-cellInfo"), "root")).contains("CBS: Storm warning"));
    }

    @Test
    public void takesAPhotoForAFileInputAndUploadsIt() throws Exception {
        Object page = open("phone.html");
        activate(page, "photo");
        Object camera = get(browser(), "mmaHandler");
        Emulator.waitFor(() -> shown() == camera, 5000);
        // getKeyCode turns game action FIRE into the camera screen's key code. Pressing it takes
        // the shot and returns to the browser canvas.
        press(camera, (Integer) call(camera, "getKeyCode", 8));
        Emulator.waitFor(() -> shown() == get(browser(), "canvas"), 5000);
        byte[] photo = (byte[]) call(element(page, "photo"), "getValue");
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file input holds real JPEG bytes.
        assertEquals((byte) 0xFF, photo[0]);
        assertEquals((byte) 0xD8, photo[1]);
        String echo = Emulator.layoutText(get(after(() -> activate(page, "up"), "echo"), "root"));
        assertTrue(echo, echo.contains("photo = photo.jpg (image/jpeg, " + photo.length + " bytes)"));

        // For a null content type the protocol list is just capture.
        assertTrue(Emulator.layoutText(get(go("sys:dbg-mma", "sys:dbg-mma"), "root")).contains("protocols(null): [capture]"));
    }

    @Test
    public void showsAnAlertWithoutACamera() throws Exception {
        // The handler is restored in finally so that later tests in the shared emulator still find
        // a camera.
        Object camera = get(browser(), "mmaHandler");
        try {
            Emulator.set(browser(), "mmaHandler", null);
            Object page = open("phone.html");
            Object alert = after(() -> activate(page, "photo"), "resource://alert");
            assertEquals("Camera", get(alert, "title"));
            assertTrue(Emulator.layoutText(get(alert, "root")).contains("cannot be used to take a photo"));
        } finally {
            Emulator.set(browser(), "mmaHandler", camera);
        }
    }
}
