package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A node of the page tree: an element or a text run. After layout, firstBox is the line box
 * the node starts in and lastBox the one it ends in; startX is the x offset where it starts
 * in firstBox and endX the x offset where it ends in lastBox.
 */
public abstract class LayoutNode {
    public Document owner;
    public HtmlElement host;
    public LayoutNode next, previous;
    public LayoutBox firstBox, lastBox;
    public int startX, endX;

    /** The width of the node: the preferred one when true, the minimum one when false. */
    protected abstract int measureWidth(boolean preferred);

    /** Lays the node out into the document's current line box. */
    public abstract void onUpdate(boolean incremental);

    /** Places the laid-out boxes once their parent box has its position. */
    public abstract void reset();

    public abstract void paint(Graphics g, boolean fixedLayer);

    public int getPreferredWidth() {
        return measureWidth(true);
    }

    public int getMinWidth() {
        return measureWidth(false);
    }

    public LineLayout getRenderer() {
        return owner.renderer;
    }

    /** Makes layout the document's current one and returns the one it replaces. */
    public LineLayout setRenderer(LineLayout layout) {
        LineLayout previousLayout = owner.renderer;
        owner.renderer = layout;
        return previousLayout;
    }

    /** The current span when width still fits on it, else the next line. */
    public LayoutBox ensureSpan(int width) {
        if (!firstBox.isEmpty() && !firstBox.fits(width)) {
            firstBox = getRenderer().acquireSpan();
            startX = 0;
        }
        return firstBox;
    }
}
