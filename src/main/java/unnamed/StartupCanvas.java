/*
 * Runs the splash screen and settles the left, right and clear softkey codes before the browser
 * view is built. start takes the codes from the Jaldeno-Keys property, from automatic detection,
 * or from the user; in every case JaldenoBrowser.readAppProperties is called only once the codes
 * are set. Detection calls detectPlatform first, which fills the static platformId and may preset
 * Motorola key codes, and then the find methods, which read platformId. Manual entry walks state
 * 2, 5 and 6 through keyReleased, and paint draws either the prompt for the current step or the
 * logo with a progress bar that other code moves through setProgress.
 */
package unnamed;

import com.jaldeno.JaldenoBrowser;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Splash screen that also detects the platform (i.e. the used device)
 * and the key codes of its left, right and clear softkeys. When they
 * cannot be detected, the user is asked to press them one after another.</p>
 * <p>Platform codes: 0 generic, 1 Nokia, 2 SonyEricsson, 3 SunMicrosystems,
 * 4 intent, 5 Samsung, 6 LG, 7 Motorola, 8 Siemens.</p>
 **/
public class StartupCanvas extends Canvas {

    /**
     * Code from the most recent keyPressed; keyReleased acts only when the released key matches
     * it.
     */
    private int lastKey = 0;
    private int state = -1;
    /**
     * Percentage of the bar to fill; 100 fills the whole 80 percent wide bar.
     */
    private int progress;
    private Image logo;

    /**
     * Set by the constructor; setProgress dereferences it, so it must not run before a
     * StartupCanvas has been created.
     */
    public static StartupCanvas currentInstance;
    public static String statusText;
    /**
     * Limits repaints to one at a time: setProgress sets it when it asks for a repaint and paint
     * clears it.
     */
    public static boolean repaintPending;
    /**
     * Platform code from detectPlatform, using the codes in the class comment; the find methods
     * branch on it.
     */
    public static int platformId;

    public StartupCanvas() {
        currentInstance = this;
    }

    /**
     * readAppProperties runs before setCurrent, so the splash is shown after the view has been
     * created; on the manual path it is deferred until keyReleased has collected all three keys.
     */
    public void start(JaldenoBrowser parent) {
        if (Browser.softKeysEnabled) {
            // Jaldeno-Keys holds "left,right" or "left,right,clear" as decimal key codes.
            String propKeys = parent.getAppProperty("Jaldeno-Keys");
            if (propKeys != null) {
                // For example "-6,-7" sets left -6 and right -7 and leaves clearKey as it was; a
                // single entry or a non-numeric one throws out of start.
                String[] keys = HttpUtil.split(propKeys, ',');
                Browser.leftKey  = Integer.parseInt(keys[0]);
                Browser.rightKey = Integer.parseInt(keys[1]);
                if (keys.length > 2)
                	Browser.clearKey = Integer.parseInt(keys[2]);
                parent.readAppProperties();

            } else if (detectKeys()) {
                parent.readAppProperties();
            } else {
                // Nothing could be detected, so paint shows the prompt for the left key and
                // keyReleased takes over.
                state = 2;
            }
        } else {
            parent.readAppProperties();
        }
        Display.getDisplay(parent).setCurrent(this);
    }

    /**
     * Returns true when both left and right softkey codes available.
     **/
    public boolean detectKeys() {
        // Must run first: the find methods read platformId, and two Motorola probes write leftKey
        // and rightKey here.
        platformId = detectPlatform();

        // right key already set during platform detection
        if (Browser.rightKey != 0) {
            // Both softkeys are already known, so only the clear key is looked up.
            Browser.clearKey = findFallbackKey();
            return true;
        }

        int keyRight = findSoftKeyRight();
        // Zero means no right key was found; a touch screen is still accepted, and then rightKey
        // is stored as 0.
        if (keyRight == 0 && !hasPointerEvents()) {
            return false;
        }
        Browser.rightKey = keyRight;
        Browser.leftKey  = findSoftKeyLeft();
        Browser.clearKey = findFallbackKey();
        return true;
    }

    protected void showNotify() {
        setFullScreenMode(true);
    }

    /**
     * The value is always stored, but a repaint is asked for only when this canvas is on screen
     * and none is already pending.
     */
    public static void setProgress(int progress) {
        currentInstance.progress = progress;
        if (!repaintPending) {
            if (Browser.display.getCurrent() == currentInstance) {
                currentInstance.repaint();
                repaintPending = true;
            }
        }
    }

    public void paint(Graphics g) {
    	// Cleared first so that a setProgress call made during or after this paint can ask for the
    	// next one.
    	repaintPending = false;
        setFullScreenMode(true);	

        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);

        if (state == -1) {
            // logo, version, status text and progress bar
            try {
                // If the image fails to load, the IOException skips the rest of this block and
                // leaves a white screen; logo stays null, so the load is tried again on the next
                // paint.
                if (logo == null) {
                    logo = Image.createImage("/jaldeno.png");
                }
                // Top margin is two text lines plus 2 plus at least 16 pixels; with a 12 pixel
                // font that is 24 + 2 + 16 = 42.
                int cy = font.getHeight() * 2 + 2 + Math.max(16, font.getHeight());
                g.drawImage(logo, getWidth() / 2, cy, Graphics.TOP | Graphics.HCENTER);
                cy += logo.getHeight();
                g.drawString("Version 2.1.4", getWidth() / 2, cy, Graphics.TOP | Graphics.HCENTER);
                cy += font.getHeight() * 2;
                g.drawString((statusText == null ? "Starting... " : statusText), getWidth() / 2, cy, Graphics.TOP | Graphics.HCENTER);
                cy += font.getHeight();
                // The bar is 80 percent of the width and starts at a 10 percent margin; with width
                // 240 it is 192 wide at x 24, and progress 50 fills 96 pixels.
                int width =  (getWidth() * 8 / 10);
                int w1 = width * progress / 100;
                g.setColor(0x2b4c90);
                g.drawRect(getWidth() / 10, cy, width, font.getHeight() / 2);
                g.fillRect(getWidth() / 10, cy, w1, font.getHeight() / 2);
            } catch (IOException ex) {
            }

        } else {
            g.setFont(font);

            // State 6 keeps this default and asks for the clear key.
            String keyName = "back or clear";
            if (state == 2)
                keyName = "left";
            else if (state == 5)
                keyName = "right";

            String topMsg = "Press the "+ keyName + " menu key";
            g.drawString(topMsg, 0, 0, Graphics.TOP | Graphics.LEFT);
            topMsg = "or 'OK' if you don't have one.";
            g.drawString(topMsg, 0, font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        // skip unpaired keys
        if (keyCode != lastKey)
            return;
        // OK or FIRE is stored as Integer.MIN_VALUE plus the step, so the left, right and clear
        // steps get MIN_VALUE + 2, + 5 and + 6.
        if (getGameAction(lastKey) == Canvas.FIRE)
            keyCode = Integer.MIN_VALUE + state;
        if (state == 2) {
            Browser.leftKey = keyCode;
            state = 5;
            repaint();
        } else if (state == 5) {
            Browser.rightKey = keyCode;
            state = 6;
            repaint();
        } else if (state == 6) {
            Browser.clearKey = keyCode;
            // Returns paint to the splash layout before the view is built.
            state = -1;
            JaldenoBrowser.instance.readAppProperties();
        }
    }

    // -----------------------------------------------------------------------------------

    private int detectPlatform() {
        // Checks run in order and the first match wins; a null platform property throws
        // NullPointerException into the catch, which only probes for the Nokia class.
        try {
            String platform = System.getProperty("microedition.platform");

            if (platform.indexOf("Nokia") != -1)
                return 1;

            if (platform.indexOf("SonyEricsson") != -1)
                return 2;

            if (platform.indexOf("SunMicrosystems") != -1)
                return 3;

            // An emulator returns generic at once, skipping every class probe below.
            if (platform.indexOf("MicroEmulator") != -1)
                return 0;

            if (platform.indexOf("intent") != -1)
                return 4;

            if (platform.indexOf("SAMSUNG") != -1 || platform.indexOf("Samsung") != -1)
                return 5;

        } catch (Throwable ex) {
            if (HttpUtil.isClassAvailable("com.nokia.mid.ui.FullCanvas"))
                return 1;
        }


        // These two probes also preset both softkeys, which makes detectKeys skip the right-key
        // search.
        if (HttpUtil.isClassAvailable("com.motorola.phonebook.PhoneBookRecord")) {
            Browser.leftKey  = -21;
            Browser.rightKey = -22;
            return 7;
        }

        if (HttpUtil.isClassAvailable("com.mot.iden.util.Base64")) {
            Browser.leftKey  = -20;
            Browser.rightKey = -21;
            return 7;
        }

        if (HttpUtil.isClassAvailable("com.motorola.multimedia.Vibrator"))
            return 7;

        if (HttpUtil.isClassAvailable("com.motorola.graphics.j3d.Effect3D"))
            return 7;

        if (HttpUtil.isClassAvailable("com.motorola.multimedia.Lighting"))
            return 7;

        if (HttpUtil.isClassAvailable("com.motorola.multimedia.FunLight"))
            return 7;


        // test for certain softkey names
        try {
            if (getKeyName(-21).toUpperCase().indexOf("SOFT") > -1)
                return 7;
        } catch (Throwable ex) {
        }
        try {
            if (getKeyName(21).toUpperCase().indexOf("SOFT") > -1)
                return 7;
        } catch (Throwable ex) {
            // Key -20 is tested only when getKeyName(21) throws, not when it returns a name
            // without SOFT.
            try {
                if (getKeyName(-20).toUpperCase().indexOf("SOFT") > -1)
                    return 7;
            } catch (Throwable ex2) {
            }
        }

        // Samsung
        if (HttpUtil.isClassAvailable("com.samsung.util.Vibration"))
            return 5;

        // Siemens
        if (HttpUtil.isClassAvailable("com.siemens.mp.io.File"))
            return 8;

        // LG
        if (HttpUtil.isClassAvailable("mmpp.media.MediaPlayer")
            || HttpUtil.isClassAvailable("mmpp.phone.Phone")
            || HttpUtil.isClassAvailable("mmpp.lang.MathFP")
            || HttpUtil.isClassAvailable("mmpp.media.BackLight")
            )
            return 6;

        // Generic platform; the find methods then scan key names.
        return 0;
    }

    /**
     * Returns 0 when nothing is found, including when any unexpected Throwable escapes a branch.
     */
    private int findSoftKeyLeft() {
        try {
            String softKeyName = "";

            if (platformId == 7) {

                softKeyName = "";
                // Each Motorola candidate name falls back to an empty string when the code is
                // rejected, so the indexOf checks below never see null.
                try {
                    softKeyName = this.getKeyName(-21).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                String softKeyLeft = softKeyName;

                softKeyName = "";
                try {
                    softKeyName = this.getKeyName(21).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                String softKey5 = softKeyName;

                softKeyName = "";
                try {
                    softKeyName = this.getKeyName(-20).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                String softKey4 = softKeyName;

                // Names containing 1 win over names containing LEFT; if -21 reads SOFT LEFT and 21
                // reads SOFT1, 21 is returned.
                if ((softKeyLeft.indexOf("SOFT") >= 0 && softKeyLeft.indexOf("1") >= 0)) {
                    return -21;
                }
                if (softKey5.indexOf("SOFT") >= 0 && softKey5.indexOf("1") >= 0) {
                    return 21;
                }
                if (softKey4.indexOf("SOFT") >= 0 && softKey4.indexOf("1") >= 0) {
                    return -20;
                }
                if ((softKeyLeft.indexOf("SOFT") >= 0 && softKeyLeft.indexOf("LEFT") >= 0)) {
                    return -21;
                }
                if (softKey5.indexOf("SOFT") >= 0 && softKey5.indexOf("LEFT") >= 0) {
                    return 21;
                }
                if (softKey4.indexOf("SOFT") >= 0 && softKey4.indexOf("LEFT") >= 0) {
                    return -20;
                }

            } else if (platformId == 1) {
                return -6;

            } else if (platformId == 6) {
                return -6;

            } else if (platformId == 5) {
                return -6;

            } else if (platformId == 8) {
                // A rejected code throws here and the outer catch returns 0.
                softKeyName = this.getKeyName(-1).toUpperCase();

                if (softKeyName.indexOf("SOFT") >= 0 && (softKeyName.indexOf("1") >= 0 || softKeyName.indexOf("LEFT") >= 0)) {
                    return -1;
                }

            } else if (platformId == 2) {
                return -6;

            } else if (platformId == 3) {
                return -6;

            } else if (platformId == 4) {
                return 57345;
            } else {
                // scan the key codes for a left softkey name
                int keyCode = -125;
                int found = 0;
                while (keyCode <= 125) {
                    if (keyCode == 0) keyCode++;
                    try {
                        softKeyName = this.getKeyName(keyCode).toUpperCase();

                    } catch (Exception e) {
                        keyCode++;
                        continue;
                    }

                    if (softKeyName.indexOf("SOFT") >= 0 ) {
                        if (softKeyName.indexOf("LEFT") >= 0) {
                            found = keyCode;
                            break;
                        } else if (softKeyName.indexOf("1") >= 0) {
                            found = keyCode;
                            break;
                        }
                    }
                    keyCode++;
                }
                if (found != 0) {
                    return found;
                }

            }

        } catch (Throwable ex) {
        }
        return 0;
    }

    /**
     * Mirrors findSoftKeyLeft and also returns 0 when nothing is found.
     */
    private int findSoftKeyRight() {
        try {
            String strKeyNm = "";

            if (platformId == 7) {
                strKeyNm = "";
                try {
                    strKeyNm = this.getKeyName(21).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                String softKeyRight = strKeyNm;

                strKeyNm = "";
                try {
                    strKeyNm = this.getKeyName(-22).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                String softKey6 = strKeyNm;

                strKeyNm = "";
                try {
                    strKeyNm = this.getKeyName(22).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                String softKey7 = strKeyNm;

                // As on the left side, names containing 2 are checked before names containing
                // RIGHT.
                if (softKey6.indexOf("SOFT") >= 0 && softKey6.indexOf("2") >= 0) {
                    return -22;
                }
                if (softKeyRight.indexOf("SOFT") >= 0 && softKeyRight.indexOf("2") >= 0) {
                    return -22;
                }
                if (softKey7.indexOf("SOFT") >= 0 && softKey7.indexOf("2") >= 0) {
                    return 22;
                }
                if (softKey6.indexOf("SOFT") >= 0 && softKey6.indexOf("RIGHT") >= 0) {
                    return -21;
                }
                if (softKeyRight.indexOf("SOFT") >= 0 && softKeyRight.indexOf("RIGHT") >= 0) {
                    return 22;
                }
                if (softKey7.indexOf("SOFT") >= 0 && softKey7.indexOf("RIGHT") >= 0) {
                    return -22;
                }
            } else if (platformId == 1) {
                return -7;

            } else if (platformId == 6) {
                return -7;

            } else if (platformId == 5) {
                return -7;

            } else if (platformId == 8) {
                // A rejected code throws here and the outer catch returns 0.
                strKeyNm = this.getKeyName(-4).toUpperCase();

                if (strKeyNm.indexOf("SOFT") >= 0 && (strKeyNm.indexOf("4") >= 0 || strKeyNm.indexOf("RIGHT") >= 0)) {
                    return -4;
                }

            } else if (platformId == 2) {
                return -7;

            } else if (platformId == 3) {
                return -7;

            } else if (platformId == 4) {
                return 57346;

            } else {
                // scan the key codes for a right softkey name
                int keyCode = -125;
                int found = 0;
                while (keyCode <= 125) {
                    if (keyCode == 0) keyCode++;
                    try {
                        strKeyNm = this.getKeyName(keyCode).toUpperCase();

                    } catch (Exception e) {
                        keyCode++;
                        continue;
                    }

                    if (strKeyNm.indexOf("SOFT") >= 0 ) {
                        if (strKeyNm.indexOf("RIGHT") >= 0) {
                            found = keyCode;
                            break;
                        } else if (strKeyNm.indexOf("2") >= 0) {
                            found = keyCode;
                            break;
                        } else if (strKeyNm.indexOf("4") >= 0) {
                            found = keyCode;
                            break;
                        }
                    }
                    keyCode++;
                }
                if (found != 0) {
                    return found;
                }

            }

        } catch (Throwable ex) {
        }
        return 0;
    }


    /** The back or clear key of the device. */
    private int findBackKey() {
        // Every path returns -8, including when getKeyName throws on Samsung.
        try {
            if (platformId == 1) {
                return -8;

            } else if (platformId == 5) {
                String back = getKeyName(-8).toUpperCase();
                if (back.indexOf("CLEAR") >= 0)
                    return -8;
                else
                    return -8;

            } else if (platformId == 2) {
                return -8;

            } else if (platformId == 3) {
                return -8;
            }

        } catch (Throwable ex) {
        }

        return -8;
    }
    
    private int findFallbackKey() {
        // Platform 2 gets a fixed clear code; every other platform falls through to findBackKey.
        if (platformId == 2) {
            return -11;
        }
        return findBackKey();
    }

}
