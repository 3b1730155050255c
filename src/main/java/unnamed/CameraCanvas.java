/*
 * Shows a full-screen live camera preview through the Mobile Media API and hands a captured still
 * image to an InputControl. setListener stores the control and immediately starts the player on
 * this canvas. The FIRE key, a pointer press or the OK command take a snapshot, which is passed to
 * the listener before the player is released. Cancel releases the player without a snapshot.
 * Failures show an alert through the listener's owner and also release. Because release nulls the
 * player, videoControl and listener, later presses do nothing until the next setListener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraCanvas extends Canvas implements Callback, Runnable, CommandListener {

    /**
     * Receives the image; showError and release dereference it, so it must be set before the
     * camera starts.
     */
    InputControl listener;

    Player player;
    VideoControl videoControl;

    /**
     * Starts at 0 and is set to 2 by the OK command and to 3 by any other command.
     */
    int state = 0;

    /**
     * Lazily computed cache; null means the system property has not been checked yet.
     */
    Boolean snapshotSupported = null;

    /**
     * Filled by updateDisplaySize from the video source; takeSnapshot uses them to pick portrait
     * or landscape.
     */
    int sourceWidth;
    int sourceHeight;

    public CameraCanvas() {
        addCommand(new Command("Ok", Command.OK, 0));
        addCommand(new Command("Cancel", Command.CANCEL, 1));
        setCommandListener(this);
    }

    /**
     * True when the video.snapshot.encodings property is present and non-empty. It is computed on
     * the first call and reused afterwards.
     */
    public boolean isSnapshotSupported() {
        if (snapshotSupported == null) {
            String snapshotEncodings = System.getProperty("video.snapshot.encodings");
            if (snapshotEncodings == null || snapshotEncodings.length() == 0) {
                snapshotSupported = Boolean.FALSE;
            } else {
                snapshotSupported = Boolean.TRUE;
            }
        }

        return snapshotSupported.booleanValue();
    }

    public void setListener(InputControl value) {
        listener = value;

        // The camera starts right here, after the listener is stored, because the error path in
        // startCamera needs listener.owner.
        startCamera();
    }

    public void run() {
        
    }

    public void startCamera() {

        // This canvas is made current first because USE_DIRECT_VIDEO below draws the preview onto
        // it.
        Browser.display.setCurrent(this);

        try {

            // Nokia devices offer a dedicated image capture locator.
            if (System.getProperty("microedition.platform").indexOf("Nokia") != -1) {
                // A failure creating the image locator is swallowed, leaving player null so the
                // video locator is tried.
                try {
                    player = Manager.createPlayer("capture://image");
                } catch (Exception e) { }
            }

            // Otherwise use the generic video capture locator.
            if (player == null) {
                player = Manager.createPlayer("capture://video");
            }

            // The player is realized before getControl, since MMAPI players expose controls only
            // once realized.
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");

            // Without a VideoControl there is nothing to preview or snapshot, so the error alert
            // is shown and the player released.
            if (videoControl == null) {
                showError("photo.nomma.text");
                return;
            }

            // initDisplayMode must run before the display sizing and setVisible calls, which MMAPI
            // rejects on an uninitialised control.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

            // Adjust the video to occupy the full screen without stretching or
            // clipping:
            updateDisplaySize();

            // Make the video visible:
            videoControl.setVisible(true);

            player.start();
        } catch (Exception e) {
            // Any setup failure, from player creation through start, ends in the same alert and
            // release.
            showError("photo.nomma.text");
        }
    }

    /**
     * Configures the video settings and initiates the snapshot process.
     */
    void takeSnapshot() {

        // The player is null before the camera starts and after release, so stray key or pointer
        // presses are ignored.
        if (player == null) {
            return;
        }

        String locator = null;
        String[] encodings = null;

        // Request a JPEG in the source orientation first, then the default encoding.
        if (sourceWidth < sourceHeight) {
            // With the default 480 by 640 source, width is less than height, so the portrait JPEG
            // request comes first. The null entry asks getSnapshot for the platform default
            // encoding.
            encodings = new String[] {"encoding=jpeg&width=480&height=640", null};
        } else {
            encodings = new String[] { "encoding=jpeg&width=640&height=480", null};
        }

        for (int i = 0; i < encodings.length; i++) {
            try {

                // On success the image goes to the listener, the owner relayouts, and
                // release(true) brings the browser back. Any other throwable moves on to the next
                // encoding.
                byte[] image = videoControl.getSnapshot(encodings[ i ]);
                listener.setValue(image);
                listener.owner.scheduleRelayout(true);

                release(true);

                return;
            } catch (Throwable t) {
                // Only this exact message stops the loop early, with its own alert key.
                if ("Failed to take snapshot".equals(t.getMessage())) {
                    // No memory left for a snapshot.
                    showError("photo.nomem");
                    return;
                }
            }

        }

        // No encoding produced a snapshot.
        showError("photo.nomma.text");

    }

    private void showError(String key) {
        // The title and text are message keys resolved by HttpUtil.getMessage. The release
        // afterwards passes false, so no browser redraw is requested.
        listener.owner.showAlert(HttpUtil.getMessage("err.title"), HttpUtil.getMessage(key));

        release(false);
    }

    private void release(boolean redraw) {
        // The finally block still clears the listener and requests the redraw even if hiding or
        // closing the player throws.
        try {

            if (videoControl != null) {
                videoControl.setVisible(false);
            }

            if (player != null) {
                player.close();
            }

            player = null;
            videoControl = null;

        } finally {
            if (redraw) {
                listener.owner.browser.invalidate();
            }
            listener = null;
        }
    }

    protected void paint(Graphics g) {
        // A plain white background; the video itself is rendered over it by the direct video
        // control.
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        // Only the FIRE game action captures; other keys are ignored.
        if (getGameAction(keyCode) == Canvas.FIRE) {
            takeSnapshot();
        }
    }

    protected void pointerPressed(int x, int y) {
        takeSnapshot();
    }

    protected void sizeChanged(int width, int height) {
        // Re-fits the preview when the canvas size changes, for example on rotation.
        updateDisplaySize();
    }

    private void updateDisplaySize() {

        if (videoControl == null) {
            return;
        }

        // When in  full screen, it's possible to get the size the game canvas
        // would have.
        setFullScreenMode(true);

        sourceHeight = videoControl.getSourceHeight();
        sourceWidth = videoControl.getSourceWidth();
        // A zero height is treated as an unknown source size and replaced by a 480 wide, 640 high
        // portrait source.
        if (sourceHeight == 0) {
            sourceHeight = 640;
            sourceWidth = 480;
        }

        // Keep the aspect ratio of the video source.
        int width = getWidth();
        // The preview fills the width, unless that would be too tall. For a 320x240 canvas and the
        // default source: height = 320*640/480 = 426 > 240, so height = 240, width = 240*480/640 =
        // 180, centred at (70, 0).
        int height = width * sourceHeight / sourceWidth;
        if (height > getHeight()) {
            height = getHeight();
            width = height * sourceWidth / sourceHeight;
        }

        try {
            videoControl.setDisplaySize(width, height);
            videoControl.setDisplayLocation((getWidth() - width) / 2, (getHeight() - height) / 2);

        } catch (MediaException me) {
            // If the sized placement is rejected, the preview falls back to full screen, and a
            // second failure is ignored.
            try {
                videoControl.setDisplayFullScreen(true);
            } catch (MediaException mes) {
                // Give up.
            }
        }

    }

    public void commandAction(Command c, Displayable displayable) {

        // Only OK captures; every other command, which here means Cancel, releases the player and
        // returns to the browser.
        if (c.getCommandType() == Command.OK) {
            state = 2;
            takeSnapshot();
        } else {
            state = 3;
            release(true);
        }

    }

    /**
     * Paired with showNotify, so the preview runs only while this canvas is visible.
     */
    protected void hideNotify() {

        try {
            if (videoControl != null) {
                videoControl.setVisible(false);
            }

            if (player != null) {
                player.stop();
            }

        } catch (MediaException me) {
            // Let's not do anything when we cannot stop.
        }

    }

    protected void showNotify() {

        try {
            if (videoControl != null) {
                videoControl.setVisible(true);
            }

            if (player != null) {
                player.start();
            }

        } catch (javax.microedition.media.MediaException me) {
            // Let's not do anything when we cannot show again.
        }

    }

    /**
     * Builds a debug HTML page named sys:dbg-mma with the camera and canvas sizes, Mobile Media
     * API system properties, and the supported protocols and capture content types. Values are
     * wrapped in CDATA so their characters are not parsed as markup.
     */
    public void writeDiagnostics(Browser browser) {
        browser.showHtml("sys:dbg-mma", 
                "<body>"
                +
                "Camera: w=" + sourceWidth + " h=" + sourceHeight
                + " - Canvas w=" + getWidth() + " h=" + getHeight()
                +
                "<b>MMA properties:</b><br/>"
                +
                "version: "
                +
                "<![CDATA[version: "
                + System.getProperty("microedition.media.version")
                + "]]><br/>"
                +
                "<![CDATA[video.snapshot.encodings: "
                + System.getProperty("video.snapshot.encodings")
                + "]]><br/>"
                +
                "<b>Manager:</b><br/>"

                +
                "<p>"
                + "<![CDATA[protocols(null): " + formatArray(Manager.getSupportedProtocols(null)) + "]]>"
                + "</p>"
                +
                "<p>"
                + "<![CDATA[contentTypes(capture): " + formatArray(Manager.getSupportedContentTypes("capture")) + "]]>"
                + "</p>"
                +
                "<hr/>"
                +
                "<b>Advanced Multimedia</b>"
                +
                "<p>"
                + "<![CDATA[microedition.amms.version: " + System.getProperty("microedition.amms.version") + "]]>"
                + "</p>"
                +
                "<p>"
                + "<![CDATA[camera.orientations: " + System.getProperty("camera.orientations") + "]]>"
                + "</p>"
                +
                "<p>"
                + "<![CDATA[camera.resolutions: " + System.getProperty("camera.resolutions") + "]]>"
                + "</p>"
                +
                "</body>");
    }

    /**
     * Returns a human readable String representation of a String array.
     */
    public String formatArray(String[] array) {
        if (array == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer("[");
        String sep = "";
        // sep is empty before the first element, so {"a","b"} gives "[a, b]" and an empty array
        // gives "[]".
        for (int i = 0; i < array.length; i++) {
            sb.append(sep).append(array[ i ]);
            sep = ", ";
        }
        sb.append(']');
        return sb.toString();
    }

}
