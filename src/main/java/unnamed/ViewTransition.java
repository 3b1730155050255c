/*
 * Animates a 500 ms switch between two Documents: a slide, two zooms done with a shrinking or
 * growing clip rectangle, or an immediate "zoom into". start records the documents, works out the
 * start and end positions and builds LinearScale mappers. paint, called repeatedly, maps elapsed
 * milliseconds to positions. stop makes from adopt to and clears both references. state is 0
 * before start and after stop, 1 while animating, and 2 once paint has seen the end or the kind is
 * zoom into. start must run before paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ViewTransition {
    private Document from = null;
    private Document to = null;
    /**
     * For slides: 1–3 enter from above, 6–8 from below, 1, 4 and 6 from the left, and 3, 8 and any
     * other value from the right.
     */
    public int side = 0;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private static final int DURATION = 500;
    private LinearScale animX = null;
    private LinearScale animY = null;
    private long startTime;
    public int width;
    public int height;
    public int top;
    public int left;
    public int kind = TRANSITION_SLIDE;
    public int state = 0;
    private int clipOffset;
    public static final int TRANSITION_SLIDE = 0;
    public static final int TRANSITION_ZOOM_IN = 1;
    public static final int TRANSITION_ZOOM_OUT = 2;
    public static final int TRANSITION_ZOOM_INTO = 3;

    public void start(Document from, Document to) {
        this.from = from;
        this.to = to;

        if (kind == TRANSITION_SLIDE) {
            toX = left;
            toY = top;
            switch (side) {
               case 1:
                    fromX = left - width;
                    // Equals -top - height, for example -320 with top 20 and height 300, which
                    // places the start fully above the area.
                    fromY = top - 2 * top - height;
                    break;
               case 2:
                    fromX = left;
                    fromY = top - 2 * top - height;
                    break;
               case 3:
                    fromX = width - left;
                    fromY = top - 2 * top - height;
                    break;
               case 4:
                    fromX = left - width;
                    fromY = top;
                    break;
               default:
                    fromX = width - left;
                    fromY = top;
                    break;
               case 6:
                    fromX = left - width;
                    // height + 2*top, which places the start fully below the area.
                    fromY = height + 2 * top;
                    break;
               case 7:
                    fromX = left;
                    fromY = height + 2 * top;
                    break;
               case 8:
                    fromX = width - left;
                    fromY = height + 2 * top;
                    break;
            }
        } else if (kind == TRANSITION_ZOOM_IN) {
            // The clip inset grows from the edges to 5 px short of the centre. With width 240, x
            // goes to 115, so the clip narrows to 240 - 230 = 10 px wide.
            toX = width / 2 - 5;
            toY = height / 2 - 5;
            fromX = left;
            fromY = 0;
        } else if (kind == TRANSITION_ZOOM_OUT) {
            // The reverse of zoom in: the inset starts with a 10 px box at the centre and widens
            // out to the edges.
            fromX = width / 2 - 5;
            fromY = height / 2 - 5;
            toX = left;
            toY = 0;
        } else if (kind == TRANSITION_ZOOM_INTO) {
            toX = left;
            toY = 0;
            fromX = left;
            fromY = 0;
        }
        animX = new LinearScale(fromX, toX, DURATION);
        animY = new LinearScale(fromY, toY, DURATION);
        startTime = System.currentTimeMillis();
        // Zoom into starts in state 2, so paint shows only from right away.
        state = (kind == TRANSITION_ZOOM_INTO)? 2: 1;
    }

    public void stop() {
        state = 0;
        if (to != null) {
            // Requires from to be non-null whenever to is set.
            from.adopt(to);
            to = null;
        }
        from = null;
    }

    public void paint(Graphics g) {
        int age = (int) (System.currentTimeMillis() - startTime);
        // Once 500 ms have passed, only from is painted. to is still held until stop.
        if (kind == TRANSITION_ZOOM_INTO || age >= DURATION) {
            from.paint(g);
            state = 2;
        } else if (kind == TRANSITION_SLIDE) {
            g.setClip(left, top + clipOffset, width - 2 * left, height);
            g.setColor(0xffffff);
            g.fillRect(left, top, width - 2 * left, height);
            int x = animX.map(age); int y = animY.map(age);
            // to is shifted by the distance from has travelled. With width 240, left 0 and the
            // default side, x runs 240→0 while tx runs 0→-240, so to slides out as from slides in.
            int tx = toX - (fromX - x);
            int ty = toY - (fromY - y);
            if (to != null) {
                // For the diagonal sides to stays still and from slides over it.
                if (side == 8 ||
                    side == 6 ||
                    side == 3 ||
                    side == 1)
                {
                   to.paint(g);
                } else {
                    g.clipRect(clipOffset + tx, ty, width, height);
                    g.translate(tx, ty);
                    to.paint(g);
                    g.translate(-tx, -ty);
                    // The translate has been undone, so the full area clip is restored for the
                    // next paint.
                    g.setClip(left, top, width - 2 * left, height);
                }
            }
            if (from != null) {
                g.clipRect(clipOffset + x, y, width, height);
                g.translate(x, y);
                from.paint(g);
                g.translate(-x, -y);
                g.setClip(left, top, width - 2 * left, height);
            }
        } else if (kind == TRANSITION_ZOOM_IN) {
            g.setClip(left, top + clipOffset, width - 2 * left, height);
            int x = animX.map(age); int y = animY.map(age);

            if (from != null) {
                from.paint(g);
            }
            // to is painted only inside the inset rectangle, over from, which was painted full
            // size.
            g.setClip(x + clipOffset, y + top, width - 2 * x, height - 2 * y);
            if (to != null) {
                to.paint(g);
            }
        } else if (kind == TRANSITION_ZOOM_OUT) {
            g.setClip(left, top + clipOffset, width - 2 * left, height);
            int x = animX.map(age); int y = animY.map(age);

            if (to != null) {
                to.paint(g);
            }
            // Here the roles are swapped: to fills the area and from shows through the growing
            // centre clip.
            g.setClip(x + clipOffset, y + top, width - 2 * x, height - 2 * y);
            if (from != null) {
                from.paint(g);
            }
        }
    }
}
