/*
 * Stand-in for the phone's camera: a capture player whose VideoControl takes snapshots that are
 * real images of the asked encoding and size, drawn here as a test card with the time of the
 * shot.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl {
    private static final int SOURCE_WIDTH = 640;
    private static final int SOURCE_HEIGHT = 480;
    private int state = UNREALIZED;
    private boolean visible;

    /**
     * There is no CLOSED check here or in prefetch and start, whereas MMAPI throws
     * IllegalStateException when a closed player is realized, prefetched or started.
     */
    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/jpeg";
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is ignored, so no PlayerListener events reach the caller, whereas MMAPI
     * delivers them.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("Only direct video");
        }
        return null;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public int getSourceWidth() {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight() {
        return SOURCE_HEIGHT;
    }

    /** "encoding=jpeg&width=W&height=H", or null for a JPEG of the source's size. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED || !visible) {
            throw new MediaException("The camera is not running");
        }
        String encoding = "jpeg";
        int width = SOURCE_WIDTH;
        int height = SOURCE_HEIGHT;
        if (imageType != null) {
            for (String pair : imageType.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("encoding")) {
                    encoding = kv[1];
                } else if (kv[0].equals("width")) {
                    width = Integer.parseInt(kv[1]);
                } else if (kv[0].equals("height")) {
                    height = Integer.parseInt(kv[1]);
                }
            }
        }
        BufferedImage card = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        for (int i = 0; i < 8; i++) {
            g.setColor(Color.getHSBColor(i / 8f, 0.7f, 0.9f));
            g.fillRect(i * width / 8, 0, width / 8 + 1, height);
        }
        g.setColor(Color.BLACK);
        g.drawString("Jaldeno camera stand-in " + new Date(), 10, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(card, encoding, out)) {
                throw new MediaException("Unsupported encoding " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
