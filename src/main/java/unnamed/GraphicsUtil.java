/*
 * Drawing helpers for MIDP Graphics: nine-patch borders, image tiling, ARGB gradient arrays and
 * nearest-neighbour scaling. Shared images are loaded once when the class initialises.
 * drawNinePatch and tileImage both narrow the clip with clipRect while drawing, then restore the
 * caller's clip. menuPatch and defaultMenuPatch are eight-entry arrays in the loc layout that
 * drawNinePatch takes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GraphicsUtil {
    public static Image menuImage;
    public static Image mailHotImage;
    public static Image defaultMenuImage;
    public static Image loadingImage;
    public static int[] menuPatch = {0, 3, 26, 30, 0, 29, 30, 30};
    public static int[] defaultMenuPatch = {32, 35, 58, 62, 0, 29, 30, 30};
    public static String sizeText = "48";
    public static int size = 48;

    static {
        try {
            mailHotImage = Image.createImage("/picto_mail_hot.png");
            menuImage = Image.createImage("/menu.png");
            loadingImage = Image.createImage("/loading.png");
            defaultMenuImage = menuImage;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // loc holds the four x coordinates of the patch grid followed by the four y coordinates;
    // flags holds the Graphics LEFT, RIGHT, TOP and BOTTOM bits of the borders to draw
    public static void drawNinePatch(Graphics g, Image img, int[] loc, int flags, int dstX, int dstY, int dstW, int dstH) {
        // The clip is saved because clipRect can only narrow it; each band below restores it.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipH = g.getClipHeight();
        int savedClipW = g.getClipWidth();
        // Piece sizes are differences of grid lines. With menuPatch {0,3,26,30,0,29,30,30} that
        // gives leftW 3, midW 23, rightW 4, topH 29, midH 1 and bottomH 0.
        int leftW = loc[1] - loc[0];
        int rightW = loc[3] - loc[2];
        int topH = loc[5] - loc[4];
        int bottomH = loc[7] - loc[6];
        int midW = loc[2] - loc[1];
        int midH = loc[6] - loc[5];
        // A corner is drawn only when both of its edge flags are set.
        if ((flags & (Graphics.TOP | Graphics.LEFT)) == (Graphics.TOP | Graphics.LEFT)) {
            g.drawRegion(img, loc[0], loc[4], leftW, topH, Sprite.TRANS_NONE, dstX, dstY, Graphics.TOP | Graphics.LEFT);
        }
        if ((flags & (Graphics.TOP | Graphics.RIGHT)) == (Graphics.TOP | Graphics.RIGHT)) {
            g.drawRegion(img, loc[2], loc[4], rightW, topH, Sprite.TRANS_NONE, (dstX + dstW) - rightW, dstY, Graphics.TOP | Graphics.LEFT);
        }
        if ((flags & (Graphics.BOTTOM | Graphics.LEFT)) == (Graphics.BOTTOM | Graphics.LEFT)) {
            g.drawRegion(img, loc[0], loc[6], leftW, bottomH, Sprite.TRANS_NONE, dstX, (dstY + dstH) - bottomH, Graphics.TOP | Graphics.LEFT);
        }
        if ((flags & (Graphics.BOTTOM | Graphics.RIGHT)) == (Graphics.BOTTOM | Graphics.RIGHT)) {
            g.drawRegion(img, loc[2], loc[6], rightW, bottomH, Sprite.TRANS_NONE, (dstX + dstW) - rightW, (dstY + dstH) - bottomH, Graphics.TOP | Graphics.LEFT);
        }
        // The middle area excludes only the borders that are drawn. With menuPatch, LEFT|RIGHT and
        // dstW 100, midX is dstX+3 and midDstW is 93.
        int midX = (flags & Graphics.LEFT) != 0 ? dstX + leftW : dstX;
        int midDstW = (flags & Graphics.LEFT) != 0 ? dstW - leftW : dstW;
        if ((flags & Graphics.RIGHT) != 0) {
            midDstW -= rightW;
        }
        int midY = (flags & Graphics.TOP) != 0 ? dstY + topH : dstY;
        int midDstH = (flags & Graphics.TOP) != 0 ? dstH - topH : dstH;
        if ((flags & Graphics.BOTTOM) != 0) {
            midDstH -= bottomH;
        }
        // The horizontal band covers the middle columns at full height and draws top edge, centre
        // and bottom edge tiles stepping by midW and midH. The clip cuts the last tile that runs
        // past midDstW. midW and midH are the loop steps, so both must be positive.
        if (midDstW > 0) {
            g.clipRect(midX, dstY, midDstW, dstH);
            if ((flags & Graphics.TOP) != 0) {
                for (int x = midX; x < midX + midDstW; x += midW) {
                    g.drawRegion(img, loc[1], loc[4], midW, topH, Sprite.TRANS_NONE, x, dstY, Graphics.TOP | Graphics.LEFT);
                }
            }
            for (int x = midX; x < midX + midDstW; x += midW) {
                for (int y = midY; y < midY + midDstH; y += midH) {
                    g.drawRegion(img, loc[1], loc[5], midW, midH, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            if ((flags & Graphics.BOTTOM) != 0) {
                for (int x = midX; x < midX + midDstW; x += midW) {
                    g.drawRegion(img, loc[1], loc[6], midW, bottomH, Sprite.TRANS_NONE, x, (dstY + dstH) - bottomH, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
        // The vertical band clips to the middle rows at full width and tiles the left and right
        // edges down them, so the corners drawn earlier are not overdrawn.
        if (midDstH > 0) {
            g.clipRect(dstX, midY, dstW, midDstH);
            if ((flags & Graphics.LEFT) != 0) {
                for (int y = midY; y < midY + midDstH; y += midH) {
                    g.drawRegion(img, loc[0], loc[5], leftW, midH, Sprite.TRANS_NONE, dstX, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            if ((flags & Graphics.RIGHT) != 0) {
                for (int y = midY; y < midY + midDstH; y += midH) {
                    g.drawRegion(img, loc[2], loc[5], rightW, midH, Sprite.TRANS_NONE, (dstX + dstW) - rightW, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    /**
     * A false flag limits that axis to a single copy, because the bound becomes x+1 or y+1.
     * Example: width 50, image width 16, horizontal true draws copies at x, x+16, x+32 and x+48,
     * and the last is clipped to 2 pixels.
     */
    public static final void tileImage(Graphics g, Image img, int x, int y, int width, int height, boolean horizontal, boolean vertical) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        int maxX = x + (horizontal ? width : 1);
        int maxY = y + (vertical ? height : 1);
        for (int xx = x; xx < maxX; xx += img.getWidth()) {
            for (int yy = y; yy < maxY; yy += img.getHeight()) {
                g.drawImage(img, xx, yy, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    public static final void fillGradient(int start, int end, int[] rgb, boolean mirrored) {
        // When mirrored, only the first half is computed and copied in reverse into the second
        // half; for an odd length the centre entry is not written.
        int stop = mirrored ? rgb.length / 2 : rgb.length;
        if (stop == 0) {
            return;
        }
        if (stop == 1) {
            // mirrored, the last entry takes the start colour as well
            rgb[0] = rgb[rgb.length - 1] = start;
            return;
        }
        int aStart = start >>> 24;
        int rStart = (start >>> 16) & 255;
        int gStart = (start >>> 8) & 255;
        int bStart = start & 255;
        int aEnd = end >>> 24;
        int rEnd = (end >>> 16) & 255;
        int gEnd = (end >>> 8) & 255;
        int bEnd = end & 255;
        // Channels are interpolated in 8.8 fixed point over stop-1 steps. Red from 0 to 255 with
        // stop 3 steps by 32640, giving 0, 127 and 255.
        int aStepFx8 = ((aEnd - aStart) << 8) / (stop - 1);
        int rStepFx8 = ((rEnd - rStart) << 8) / (stop - 1);
        int gStepFx8 = ((gEnd - gStart) << 8) / (stop - 1);
        int bStepFx8 = ((bEnd - bStart) << 8) / (stop - 1);
        int aFx8 = aStart << 8;
        int rFx8 = rStart << 8;
        int gFx8 = gStart << 8;
        int bFx8 = bStart << 8;
        rgb[0] = start;
        if (mirrored) {
            rgb[rgb.length - 1] = start;
        }
        for (int i = 1; i < stop; i++) {
            aFx8 += aStepFx8;
            rFx8 += rStepFx8;
            gFx8 += gStepFx8;
            bFx8 += bStepFx8;
            // Repacks the integer part of each fixed-point channel: alpha moves from bits 8-15 to
            // 24-31, red to 16-23, green stays at 8-15 and blue drops to 0-7.
            int color = ((aFx8 << 16) & -16777216) | ((rFx8 << 8) & 16711680) | (gFx8 & 65280) | (bFx8 >>> 8);
            rgb[i] = color;
            if (mirrored) {
                rgb[(rgb.length - 1) - i] = color;
            }
        }
    }

    /**
     * Each target pixel copies the source pixel at the proportional position; asking for the
     * current size returns src itself.
     */
    public static Image scaleImage(Image src, int toWidth, int toHeight) {
        int w1 = src.getWidth();
        int h1 = src.getHeight();
        if (w1 == toWidth && h1 == toHeight) {
            return src;
        }
        int[] rgb = new int[w1 * h1];
        // Above 4096 pixels the source is first drawn onto a new mutable image. MIDP creates such
        // an image white and opaque, so transparent areas of these images come out opaque.
        if (w1 * h1 > 4096) {
            Image newSrc = Image.createImage(w1, h1);
            newSrc.getGraphics().drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
            src = newSrc;
        }
        src.getRGB(rgb, 0, w1, 0, 0, w1, h1);
        int[] scaled = new int[toWidth * toHeight];
        for (int y = 0; y < toHeight; y++) {
            // Row mapping truncates; scaling h1 10 to toHeight 5 samples rows 0, 2, 4, 6 and 8.
            int yy = (y * h1) / toHeight;
            for (int x = 0; x < toWidth; x++) {
                int xx2 = (x * w1) / toWidth;
                scaled[(y * toWidth) + x] = rgb[(yy * w1) + xx2];
            }
        }
        return Image.createRGBImage(scaled, toWidth, toHeight, true);
    }
}
