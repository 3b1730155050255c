package unnamed;

/**
 * Lays lines inside one block. Line boxes are placed relative to the block's own span: the first
 * one at (left, top), each next one below the last, linked from it through LayoutBox.nextLine.
 * left, right, top and bottom are the insets (margin, border, padding); baseOffset is the y
 * reached so far.
 */
public class LineLayout {
    private final HtmlElement element;
    private final int width;
    public int left;
    public int right;
    public int top;
    public int bottom;
    public int baseOffset;

    public LineLayout(HtmlElement element, int width, CssStyle style) {
        this(element, width, style, true);
    }

    /**
     * A layout in the normal flow (inFlow) leaves room for a list item's bullet; a float's layout
     * does not.
     */
    public LineLayout(HtmlElement element, int width, CssStyle style, boolean inFlow) {
        this.element = element;
        this.width = width;
        left = style.getInt(CssStyle.PROP_MARGIN_LEFT) + style.getInt(CssStyle.PROP_PADDING_LEFT)
                + border(style, CssStyle.PROP_BORDER_LEFT_STYLE, CssStyle.PROP_BORDER_LEFT_WIDTH);
        right = style.getInt(CssStyle.PROP_MARGIN_RIGHT) + style.getInt(CssStyle.PROP_PADDING_RIGHT)
                + border(style, CssStyle.PROP_BORDER_RIGHT_STYLE, CssStyle.PROP_BORDER_RIGHT_WIDTH);
        top = style.getInt(CssStyle.PROP_MARGIN_TOP) + style.getInt(CssStyle.PROP_PADDING_TOP)
                + border(style, CssStyle.PROP_BORDER_TOP_STYLE, CssStyle.PROP_BORDER_TOP_WIDTH);
        bottom = style.getInt(CssStyle.PROP_MARGIN_BOTTOM) + style.getInt(CssStyle.PROP_PADDING_BOTTOM)
                + border(style, CssStyle.PROP_BORDER_BOTTOM_STYLE, CssStyle.PROP_BORDER_BOTTOM_WIDTH);
        if (inFlow && style.getValue(CssStyle.PROP_DISPLAY) == CssStyle.LIST_ITEM) {
            left += element.getBulletWidth();
        }
        baseOffset = top;
    }

    private static int border(CssStyle style, int styleId, int widthId) {
        return style.getValue(styleId) != CssStyle.NONE ? style.getInt(widthId) : 0;
    }

    private LayoutBox newLine() {
        return LayoutBox.create(left, baseOffset, Math.max(0, width - left - right));
    }

    /**
     * With null, a new line box at the current position that is not yet linked: the first line of
     * this layout, or a float's span. With a box, the span of a block child: that line when it is
     * still empty, else a fresh line.
     */
    public LayoutBox allocateSpan(LayoutBox box) {
        if (box == null) {
            return newLine();
        }
        return box.isEmpty() ? box : acquireSpan();
    }

    /**
     * Closes the document's current line, starts the next one below it, links it from the old
     * one, makes it the current line and returns it.
     */
    public LayoutBox acquireSpan() {
        Document doc = element.owner;
        LayoutBox line = doc.currentBox;
        consume(line.totalExtent);
        LayoutBox next = newLine();
        line.nextLine = next;
        doc.currentBox = next;
        return next;
    }

    /** Moves the layout down by h. */
    public void consume(int h) {
        baseOffset += h;
    }

    /**
     * Puts a float's span at the left or right end of line, below the box given as below when
     * there is one, and keeps the rest of the line for the content beside it.
     */
    public void fit(LayoutBox span, Object floatMode, LayoutBox below, LayoutBox line) {
        int w = span.size - span.remaining;
        span.originY = below == null ? line.originY : below.originY + below.totalExtent;
        if (floatMode == CssStyle.ALIGN_RIGHT) {
            span.originX = line.originX + line.size - w;
            line.size -= w;
            line.remaining -= w;
        } else {
            span.originX = line.originX + line.size - line.remaining;
            line.consume(w);
        }
        line.extendTotal(span.originY - line.originY + span.totalExtent);
    }
}
