/*
 * Stand-in for MMAPI's Manager, ahead of MicroEmulator's, whose createPlayer gives no camera:
 * "capture://video" and "capture://image" give the capture player of CapturePlayer; nothing
 * else is played here.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return protocol == null || protocol.equals("capture") ? new String[] {"image/jpeg", "image/png"} : new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return contentType == null || contentType.startsWith("image/") ? new String[] {"capture"} : new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals("capture://video") || locator.equals("capture://image")) {
            return new CapturePlayer();
        }
        throw new MediaException("Cannot play " + locator);
    }

    /**
     * Always throws here, whatever the type, whereas MMAPI creates a player for any type the
     * device supports.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        throw new MediaException("Cannot play " + type);
    }

    public static void playTone(int note, int duration, int volume) throws MediaException {
        throw new MediaException("No tone device");
    }
}
