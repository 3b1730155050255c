/*
 * A box with a fixed length budget that is used up as content is consumed, plus left, right and
 * total extents that only ever grow. Its offset from a parent becomes absolute coordinates through
 * place. Instances come only from create.
 */
package unnamed;

public class LayoutBox {
    public LayoutBox nextLine;
    /** Length given at creation. */
    public int size;
    /** Length not yet consumed. */
    public int remaining;
    public int x;
    public int y;
    public int originX;
    public int originY;
    public int leftExtent;
    public int rightExtent;
    public int totalExtent;

    private LayoutBox() {
        
    }

    private static Object lock = new Object();
    public static LayoutBox create(int x, int y, int length) {
        LayoutBox r = new LayoutBox();
        r.nextLine = null;
        r.size = length;
        r.remaining = length;
        
        r.originX = x;
        r.originY = y;

        return r;
    }
    public void layout() {
    }

    public void place(int parentX, int parentY) {
        this.x = parentX + originX;
        this.y = parentY + originY;
    }

    /**
     * The test is strictly less-than: with remaining 10, a width of 9 fits but 10 does not.
     */
    public boolean fits(int w) {
        return w < remaining;
    }

    public boolean isEmpty() {
        // True while nothing has been used up, that is, while remaining still equals the length
        // given at creation.
        return remaining == size;
    }

    public void consume(int w) {
        remaining -= w;
    }

    public void extendTotal(int w) {
        totalExtent = Math.max(totalExtent, w);        
    }

    /**
     * lw is the part of w left of a split point. For example, w=30 and lw=10 grow leftExtent to at
     * least 10 and rightExtent to at least 20, and total to at least their sum.
     */
    public void extend(int w, int lw) {
        leftExtent = Math.max(lw, leftExtent);
        rightExtent = Math.max(w - lw, rightExtent);
        totalExtent = Math.max(leftExtent + rightExtent, totalExtent);
    }
}
