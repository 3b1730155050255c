/*
 * Implements an element node that keeps its children in a doubly linked list, holds integer-keyed
 * attributes and a CssStyle, and lays itself out and paints itself onto LayoutBox spans. Layout
 * runs through onUpdate, which branches on display and float. Hidden subtrees are walked with
 * onUpdate(false). Floats and blocks get their own LineLayout and a line box that stands in as
 * owner.currentBox while their children lay out. Inline elements only consume spacing in the
 * current box. After layout, firstBox, lastBox, startX and endX mark where the element starts and
 * ends; reset, paint, paintHighlight and drawMarquee read them. As a RequestListener it receives
 * favicon, stylesheet and background image streams requested by loadResource and
 * loadBackgroundImage, and tells them apart by URL.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends LayoutNode, from which it uses owner, host, next, previous, firstBox, lastBox, startX,
 * endX and the renderer accessors.
 */
public class HtmlElement extends LayoutNode implements RequestListener {
    /**
     * Shared default for every element. setAttribute swaps in a private map on its first write, so
     * writes made through setAttribute never reach this instance.
     */
    public static final IntKeyMap EMPTY_ATTRIBUTES = new IntKeyMap(0);

    /** The CSS-rendered styles for this element. */
    public CssStyle style;

    /**
     * Ends of the child list. Children link through next and previous, and appendChild and
     * insertBefore point their host back at this element.
     */
    public LayoutNode firstChild, lastChild;

    /**
     * Keys are AttributeNames constants. Most values are Strings, but ATTR_BULLET_WIDTH and
     * ATTR_TICKER_WIDTH hold Integers, and ATTR_CONTENT_ALT holds a scaled Image or a
     * PropertyTable.
     */
    public IntKeyMap attributes = EMPTY_ATTRIBUTES;
    /**
     * AttributeNames tag constant such as ATTR_BR, ATTR_IMG or ATTR_LINK. Layout, painting and
     * onData branch on it.
     */
    public int type;
    /**
     * First line of the inner LineLayout for blocks and floats. reset places it and every box
     * reached through nextLine.
     */
    public LayoutBox lineBox;
    /**
     * 0 is unfocused, 1 is focused (highlight with PALETTE), 2 is set by resolveLink (highlight
     * with ALT_PALETTE), and 3 draws the title as a marquee.
     */
    protected byte focusState;
    /**
     * Animation counter that tick increments. Focus changes reset it to 0. It selects the palette
     * entry, the label window in paintHighlight and the marquee scroll offset.
     */
    protected int pulse;

    /** Element focus top->bottom gradient. */
    private static final int[] PALETTE = new int[20];

    /** Alternate focus gradient. */
    private static final int[] ALT_PALETTE = new int[8];

    static {
        // Filled once at class load. paintHighlight indexes these with pulse modulo their length,
        // so the highlight colour cycles every 20 or 8 ticks.
        GraphicsUtil.fillGradient(0xffdd00, 0xff5500, PALETTE, true);
        GraphicsUtil.fillGradient(0x00ff00, 0x00bb00, ALT_PALETTE, true);
    }

    /**
     * Resolved URL of src, or of a link's href. getImage caches it here, and setAttribute clears
     * it when href or src changes. loadResource also treats a non-null value as "already
     * requested", onData compares incoming URLs against it, and onLocation replaces it on
     * redirect.
     */
    String imageUrl;

    /**
     * Leaves owner and type unset; only the style is created, with a back reference to this
     * element.
     */
    public HtmlElement() {
        style = new CssStyle(this);
    }

    public HtmlElement(Document d, int type) {
        style = new CssStyle(this);
        this.owner = d;
        this.type = type;
    }

    /**
     * Returns the title, prefixed with the access key in label mode 0. With title "Home" and
     * accesskey "5" this gives "[5] Home"; with no title it gives "[5]". In other modes only the
     * title is returned, which may be null.
     */
    public String getLabel() {
        String title = (String) attributes.get(AttributeNames.ATTR_TITLE);
        if (owner.labelMode == 0) {
            String accessKey = (String) attributes.get(AttributeNames.ATTR_ACCESSKEY);
            if (accessKey != null) {
                title = '[' + accessKey + (title == null ? "]" : "] " + title);
            }
        }
        return title;
    }

    /**
     * Returns at once when firstBox is null, so a subtree whose root was never laid out is not
     * walked. Otherwise it clears the descendant elements first and then drops its own boxes.
     */
    public void clearLayout() {
        if (firstBox == null) return;

        for (LayoutNode child = firstChild; child != null; child = child.next) {
            if (child instanceof HtmlElement) {
                ((HtmlElement) child).clearLayout();
            }
        }

        if (lineBox != null)
            lineBox.layout();
        // With firstBox null, isInView returns false, so a cleared element paints nothing until
        // onUpdate lays it out again.
        lastBox = firstBox = lineBox = null;
        startX = endX = 0;
    }

    /**
     * Resets the style of this element and of every descendant element, depth first. Text children
     * have no style and are skipped.
     */
    public void refreshStyle() {
        style.reset();
        for (LayoutNode child = firstChild; child != null; child = child.next) {
            if (child instanceof HtmlElement) {
                ((HtmlElement) child).refreshStyle();
            }
        }
    }

    /**
     * Constant time through lastChild. It does not detach the child from an earlier host, so
     * callers moving a node remove it first, as insertBefore does.
     */
    public void appendChild(LayoutNode child) {
        child.host = this;
        if (firstChild == null) {
            firstChild = lastChild = child;
            child.previous = child.next = null;
        } else {
            lastChild.next = child;
            child.previous = lastChild;
            child.next = null;
            lastChild = child;
        }
    }

    /**
     * Unlinks the node from its neighbours and fixes firstChild and lastChild. The node's own
     * next, previous and host are left as they were, which lets a loop read node.next after
     * removal; layoutMatrix reads it before removal instead.
     */
    public void removeChild(LayoutNode node) {
        if (node == firstChild)
            firstChild = node.next;
        if (node == lastChild)
            lastChild = node.previous;
        if (node.previous != null)
            node.previous.next = node.next;
        if (node.next != null)
            node.next.previous = node.previous;
    }

    /**
     * Detaches the child from any current host first, then links it in front of before, or appends
     * it when before is null. For children A,B, insertBefore(C, B) gives A,C,B with C.previous =
     * A.
     */
    public LayoutNode insertBefore(LayoutNode child, LayoutNode before) {
        if (child.host != null)
            child.host.removeChild(child);
        child.host = this;
        if (before != null) {
            child.next = before;
            child.previous = before.previous;
            // When before is the first child its previous is null, so firstChild is updated
            // instead of a neighbour's next.
            if (before == firstChild)
                firstChild = child;
            else
                before.previous.next = child;
            before.previous = child;
        } else {
            appendChild(child);
        }
        return child;
    }

    /**
     * The map is allocated lazily with capacity 1. A new href or src clears the cached imageUrl,
     * so the next getImage resolves the new value.
     */
    public void setAttribute(int key, Object value) {
        if (attributes == EMPTY_ATTRIBUTES)
            attributes = new IntKeyMap(1);
        attributes.put(key, value);
        if (key == AttributeNames.ATTR_HREF || key == AttributeNames.ATTR_SRC)
            imageUrl = null;
    }

    /**
     * Expects a String under the key; the cast fails for keys holding other objects.
     */
    public String getStringAttribute(int key, String defaultValue) {
        String value = (String)attributes.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Any parse failure gives the default, so "50%" or "10px" yields defaultValue. The cast
     * happens before the try block.
     */
    public int getIntAttribute(int key, int defaultValue) {
        String value = (String)attributes.get(key);
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Parse the attribute value as an integer.
     *
     * If the attribute value ends with percent, interpret as a percentage of {@code basePercent};
     * otherwise interpret as absolute pixels.
     *
     * @param key
     *            The attribute key
     * @param basePercent
     *            The absolute value when the attribute is 100%.
     * @return The interpreted value, or -1 if the attribute is missing or invalid.
     */
    int getPercentAttribute(int key, int basePercent) {
        // "50%" with basePercent 300 gives 150. "33%" of 200 gives 66 because of integer division.
        // "50%" with basePercent -1 gives -1. "120" gives 120, and "abc" gives -1.
        String value = (String)attributes.get(key);
        if (value == null) return -1;

        boolean isPercent = false;
        if (value.endsWith("%")) {
            isPercent = true;
            value = value.substring(0, value.length() - 1);
        }

        try {
            int iv = Integer.parseInt(value);
            if (isPercent) {
                if (basePercent >= 0) {
                    iv = basePercent * iv / 100;
                } else {
                    iv = -1;
                }
            }
            return iv;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Fast path: a single WrappedText child returns its text unchanged, even when that text is
     * empty. Otherwise all WrappedText descendants are concatenated depth first, and an empty
     * result becomes null.
     */
    public String getText() {
        if (firstChild instanceof WrappedText && lastChild == firstChild) {
            return ((WrappedText) firstChild).text;
        }
        StringBuffer buffer = new StringBuffer();
        collectText(this, buffer);
        return buffer.length() > 0 ? buffer.toString() : null;
    }

    private void collectText(HtmlElement element, StringBuffer buffer) {
        for (LayoutNode child = element.firstChild; child != null; child = child.next) {
            if (child instanceof WrappedText) {
                buffer.append(((WrappedText)child).text);
            } else if (child instanceof HtmlElement) {
                collectText((HtmlElement) child, buffer);
            }
        }
    }

    /**
     * Only the first occurrence of className is checked, and only a space counts as a separator.
     * With classes "ab a" and className "a", the match at index 0 is followed by 'b', so the
     * result is false.
     */
    public boolean hasClass(String className) {
        String classes = (String)attributes.get(AttributeNames.ATTR_CLASS);
        if (classes == null) return false;
        int indexOf = classes.indexOf(className);
        if (indexOf == -1) return false;
        if (indexOf != 0 && classes.charAt(indexOf - 1) != ' ') return false;
        indexOf += className.length();
        if (indexOf < classes.length() && classes.charAt(indexOf) != ' ') return false;
        return true;
    }


    /**
     * The width is cached on the host list in ATTR_BULLET_WIDTH, so it is computed once per list.
     * For decimal lists the same pass numbers this LI and every later LI sibling from 1, storing
     * "1. ", "2. " and so on for paint.
     */
    int getBulletWidth() {
        // Reads and stores the cache on host, so host must be non-null. Widths are measured on
        // digit templates: a last ordinal of 7 measures "0. ", 42 measures "00. ", and 100 or more
        // measures "000. ".
        Integer width = (Integer)host.attributes.get(AttributeNames.ATTR_BULLET_WIDTH);
        if (width == null) {
            Font font = style.getFont();
            Object listStyle = style.getValue(CssStyle.PROP_LIST_STYLE_TYPE);
            if (listStyle == CssStyle.DECIMAL) {
                int index = 0;
                for (LayoutNode node = this; node != null; node = node.next) {
                    if (node instanceof HtmlElement && ((HtmlElement)node).type == AttributeNames.ATTR_LI) {
                        index++;
                        ((HtmlElement)node).setAttribute(
                                AttributeNames.ATTR_ORDINAL_STR, index + ". ");
                    }
                }
                width = IntList.boxed(font.stringWidth(index >= 100 ? "000. " : index >= 10 ? "00. " : "0. "));
            } else if (listStyle == CssStyle.NONE) {
                // list-style none reserves no width. Every style other than decimal or none is
                // measured, and later painted, as "- ".
                width = IntList.ZERO;
            } else {
                width = IntList.boxed(font.stringWidth("- "));
            }
            host.setAttribute(AttributeNames.ATTR_BULLET_WIDTH, width);
        }
        return width.intValue();
    }

    /**
     * Width taken by horizontal margins, paddings and active borders. measureWidth adds it on top
     * of the content width.
     */
    public int getHorizontalSpacing() {
        // The left and right margins and paddings are the same sums onUpdate uses
        // as leftSpacing and rightSpacing. Border widths count only when that side's border style
        // is set.
        int spacing = style.getInt(CssStyle.PROP_MARGIN_LEFT) +
                style.getInt(CssStyle.PROP_PADDING_LEFT) +
                style.getInt(CssStyle.PROP_MARGIN_RIGHT) +
                style.getInt(CssStyle.PROP_PADDING_RIGHT);
        if (style.getValue(CssStyle.PROP_BORDER_LEFT_STYLE) != CssStyle.NONE) {
            spacing += style.getInt(CssStyle.PROP_BORDER_LEFT_WIDTH);
        }
        if (style.getValue(CssStyle.PROP_BORDER_RIGHT_STYLE) != CssStyle.NONE) {
            spacing += style.getInt(CssStyle.PROP_BORDER_RIGHT_WIDTH);
        }
        return spacing;
    }

    /**
     * Returns spacing plus the widest run of children, where a BR, block or list-item child starts
     * a new run before it is added. For inline 30, inline 20, block 50, inline 10: the run reaches
     * 50, is saved as max, restarts with the block at 50, then reaches 60; the result is max(60,
     * 50) = 60 plus spacing. Hidden elements and BR measure 0.
     */
    protected int measureWidth(boolean preferred) {
        Object display = style.getValue(CssStyle.PROP_DISPLAY);
        if (display == CssStyle.DISPLAY_NONE) {
            return 0;
        }
        if (this.type == AttributeNames.ATTR_BR) {
            return 0;
        }

        int spacing = getHorizontalSpacing();
        if (this.type == AttributeNames.ATTR_IMG) {
            // Only an absolute number is used here. "50%" fails to parse, gives -1, and falls back
            // to the loaded image's width.
            int width = getIntAttribute(AttributeNames.ATTR_WIDTH, -1);
            if (width == -1) {
                Image image = getImage(0);
                // Before the image is available, a gj-icon reserves GraphicsUtil.size and any
                // other image reserves 10 pixels.
                if (image == null) {
                    if (hasClass("gj-icon")) {
                        return spacing + GraphicsUtil.size;
                    }
                    return spacing + 10;
                }
                return spacing + image.getWidth();
            }
            return spacing + width;
        }

        if (display == CssStyle.LIST_ITEM) {
            // getBulletWidth may also number the decimal list as a side effect of this call.
            spacing += getBulletWidth();
        }

        int bulk = 0, max = 0;
        for (LayoutNode child = firstChild; child != null; child = child.next) {
            if (child instanceof HtmlElement) {
                Object childDisplay = ((HtmlElement) child).style.getValue(CssStyle.PROP_DISPLAY);
                if (((HtmlElement) child).type == AttributeNames.ATTR_BR || childDisplay == CssStyle.BLOCK || childDisplay == CssStyle.LIST_ITEM) {
                    max = Math.max(max, bulk);
                    bulk = 0;
                }
            }
            int next = child.measureWidth(preferred);
            bulk += next;
        }
        bulk = Math.max(bulk, max);
        return spacing + bulk;
    }

    /**
     * Resolves src once against the owner and caches it in imageUrl. Returns null when there is no
     * src; role is passed on to owner.getImage.
     */
    protected Image getImage(int role) {
        if (imageUrl == null) {
            imageUrl = (String) attributes.get(AttributeNames.ATTR_SRC);
            if (imageUrl == null)
                return null;
            imageUrl = owner.resolveUrl(imageUrl);
        }
        return owner.getImage(imageUrl, role);
    }

    /**
     * For a 200x100 image with width "50%" and acceptWidth 300: width 150, and the missing height
     * becomes 100*150/200 = 75. With no attributes and a 400x200 image, the width 400 exceeds 300,
     * so the height scales to 200*300/400 = 150 and the width becomes 300. A gj-icon is then
     * forced square.
     */
    protected Image getScaledImage(int acceptWidth, int role) {
        Image image = getImage(role);
        if (image == null) return null;

        int desiredWidth = getPercentAttribute(AttributeNames.ATTR_WIDTH, acceptWidth);
        int desiredHeight = getPercentAttribute(AttributeNames.ATTR_HEIGHT, -1);
        if (desiredWidth == -1 && desiredHeight == -1) {
            desiredWidth = image.getWidth();
            desiredHeight = image.getHeight();
        } else if (desiredHeight == -1) {
            desiredHeight = image.getHeight() * desiredWidth / image.getWidth();
        } else if (desiredWidth == -1) {
            desiredWidth = image.getWidth() * desiredHeight / image.getHeight();
        }
        if (acceptWidth < desiredWidth) {
            desiredHeight = desiredHeight * acceptWidth / desiredWidth;
            desiredWidth = acceptWidth;
        }

        if (hasClass("gj-icon"))
            desiredHeight = desiredWidth;

        // Once stored under ATTR_CONTENT_ALT, the scaled image is returned on later calls whatever
        // acceptWidth is. The sizes computed above only matter on the first call.
        Image scaled = (Image)attributes.get(AttributeNames.ATTR_CONTENT_ALT);
        if (scaled == null) {
            if (desiredWidth == image.getWidth() && desiredHeight == image.getHeight()) {
                scaled = image;
            } else {
                scaled = GraphicsUtil.scaleImage(image, desiredWidth, desiredHeight);
            }
        }
        setAttribute(AttributeNames.ATTR_CONTENT_ALT, scaled);
        return scaled;
    }

    /**
     * Rebuilds the element children into a three-column TableLayout, wrapping each child in a
     * TableCell, and drops text children.
     */
    private void layoutMatrix() {
        // The new class no longer passes hasClass("gj-matrix"), because the match is followed by
        // '-'. The next onUpdate therefore does not rebuild the table again.
        attributes.remove(AttributeNames.ATTR_CLASS);
        setAttribute(AttributeNames.ATTR_CLASS, "gj-matrix-div");

        TableLayout table = new TableLayout(owner);
        table.setAttribute(AttributeNames.ATTR_CLASS, "gj-matrix-table");

        // The ATTR_SIZE value, or GraphicsUtil.sizeText by default, becomes the width of every IMG
        // directly inside a cell.
        String size = getStringAttribute(AttributeNames.ATTR_SIZE, GraphicsUtil.sizeText);
        HtmlElement row = null;
        int cells = 0;
        LayoutNode child;
        // Drains firstChild until the list is empty. The 1st, 4th, 7th and later elements start a
        // new TR, so seven elements give rows of 3, 3 and 1 cells.
        while ((child = firstChild) != null) {
            removeChild(child);
            if (!(child instanceof HtmlElement))
                continue;

            if (cells % 3 == 0) {
                row = new HtmlElement(owner, AttributeNames.ATTR_TR);
                table.appendChild(row);
            }

            HtmlElement cell = (HtmlElement)child;
            // An empty cell turns into a gj-icon image placeholder. Its blank title makes getLabel
            // return a non-null label.
            if (cell.hasClass("gj-empty")) {
                cell.type = AttributeNames.ATTR_IMG;
                cell.setAttribute(AttributeNames.ATTR_CLASS, "gj-icon");
                cell.setAttribute(AttributeNames.ATTR_TITLE, " ");
            } else {
                LayoutNode c = cell.firstChild;
                // Removes non-element children of the cell, reading next before each removal so
                // the walk can continue.
                while (c != null) {
                    if (!(c instanceof HtmlElement)) {
                        LayoutNode toRemove = c;
                        c = c.next;
                        cell.removeChild(toRemove);
                        continue;
                    }
                    HtmlElement e = (HtmlElement)c;
                    if (e.type == AttributeNames.ATTR_IMG) {
                        e.setAttribute(AttributeNames.ATTR_WIDTH, size);
                    }
                    c = c.next;
                }
            }
            TableCell td = new TableCell(owner, AttributeNames.ATTR_TD);
            td.setAttribute(AttributeNames.ATTR_CLASS, "gj-matrix-td");
            td.appendChild(cell);
            row.appendChild(td);
            cells++;
        }
        // The table becomes the only child, since every original child was removed above.
        appendChild(table);
    }

    /**
     * Calls onUpdate(true) on every child in order, text nodes included. Each child consumes space
     * from whatever owner.currentBox the caller set up.
     */
    protected void relayoutChildren() {
        for (LayoutNode child = firstChild; child != null; child = child.next) {
            child.onUpdate(true);
        }
    }

    /**
     * Handles link elements by rel. A non-null imageUrl marks an icon or stylesheet as already
     * requested, so later layout passes do not fetch it again. Icons are fetched asynchronously
     * and arrive in onData. Stylesheets are opened and loaded synchronously here. prev, next and
     * back only record the resolved URL on the owner.
     */
    private void loadResource() {
        String rel = (String)attributes.get(AttributeNames.ATTR_REL);
        if (rel == null) return;
        String href = (String) attributes.get(AttributeNames.ATTR_HREF);
        if (href == null) return;

        String resolved = owner.resolveUrl(href);
        if (rel.endsWith("icon")) {
            if (imageUrl == null) {
                imageUrl = resolved;
                HttpRequest request = new HttpRequest(imageUrl, owner.baseUrl, this, owner.loadMode);
                request.acceptMode = 1;
                owner.browser.loader.fetchStream(request);
            }
        } else if (rel.equals("stylesheet")) {
            if (imageUrl == null) {
                imageUrl = resolved;

                PropertyTable sheet = new PropertyTable();
                // Inserts the sheet into the chain just after owner.styles: a chain styles -> P
                // becomes styles -> sheet -> P.
                sheet.parent = owner.styles.parent;
                owner.styles.parent = sheet;
                // Stored so that onData can load into the same sheet when a stream for this URL
                // reaches the listener.
                setAttribute(AttributeNames.ATTR_CONTENT_ALT, sheet);
                ResourceLoader loader = Browser.instance.loader;

                HttpRequest request = new HttpRequest(imageUrl, owner.baseUrl, this, owner.loadMode);
                request.acceptMode = 2;
                InputStream stream = loader.openStream(request);
                if (stream != null) {
                    try {
                        sheet.load(stream, imageUrl);
                        owner.scheduleRelayout(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The stream is closed after loading, including when load threw IOException.
                    HttpUtil.closeStream(stream);
                }
            }
        } else if (rel.equals("prev")) {
            owner.prevUrl = resolved;
        } else if (rel.equals("next")) {
            owner.nextUrl = resolved;
        } else if (rel.equals("back")) {
            owner.parentUrl = resolved;
        }
    }

    /**
     * Requests the CSS background image at most once per element. onData stores the result through
     * owner.getImage, and paintBackground later fetches it by the same URL.
     */
    protected final void loadBackgroundImage() {
        String src = (String) style.getValue(CssStyle.PROP_BACKGROUND_IMAGE);
        if (src != null) {
            // A stored ATTR_BGIMAGE_URL marks the background as already requested;
            // paintBackground reads the same key.
            if ((String) attributes.get(AttributeNames.ATTR_BGIMAGE_URL)==null){
                String url = owner.resolveUrl(src);
                setAttribute(AttributeNames.ATTR_BGIMAGE_URL, url);
                HttpRequest request = new HttpRequest(url, owner.baseUrl, this, owner.loadMode);
                request.acceptMode = 1;
                owner.browser.loader.fetchStream(request);
            }
        }
    }

    /**
     * With incremental false, display is treated as none, which is how hidden subtrees are walked.
     * Any Throwable is logged and leaves firstBox and lastBox null, so isInView skips the element
     * when painting.
     */
    public void onUpdate(boolean incremental) {
        try {
            Object display = incremental ? style.getValue(CssStyle.PROP_DISPLAY) : CssStyle.DISPLAY_NONE;
            Object floatMode = style.getValue(CssStyle.PROP_FLOAT);

            if (this.type == AttributeNames.ATTR_LINK) {
                // Runs before the display check, so a link element loads its resource even when it
                // is laid out as hidden.
                loadResource();
            }

            if (display == CssStyle.DISPLAY_NONE) {
                // Walks hidden descendants with onUpdate(false), which lets link elements inside
                // them load as well.
                for (LayoutNode child = firstChild; child != null; child = child.next) {
                    if (child instanceof HtmlElement) {
                        child.onUpdate(false);
                    }
                }
                return;
            }

            if (hasClass("gj-matrix")) {
                // Rebuilt before layout, so the generated table is laid out in this same pass.
                layoutMatrix();
            }

            if (this.type == AttributeNames.ATTR_BR) {
                // An empty line is given 1 pixel of width and the font height, so a lone BR
                // produces a blank line. acquireSpan then starts a new line, and the BR's boxes
                // point at that new line.
                LayoutBox box = owner.currentBox;
                if (box.isEmpty()) {
                    Font font = style.getFont();
                    box.consume(1);
                    box.extendTotal(font.getHeight());
                }
                lastBox = firstBox = getRenderer().acquireSpan();
                return;
            }

            if (attributes.containsKey(AttributeNames.ATTR_ONCLICK) || (this.type == AttributeNames.ATTR_A && attributes.containsKey(AttributeNames.ATTR_HREF))) {
                // Elements with onclick, and anchors with href, are registered with the owner as
                // focus targets on each layout pass.
                owner.addFocusable(this);

                // Remember <a rel=prev> and <a rel=next> links.
                if (this.type == AttributeNames.ATTR_A) {
                    String rel = (String)attributes.get(AttributeNames.ATTR_REL);
                    if ("prev".equals(rel)) {
                        owner.prevUrl = owner.resolveUrl((String)attributes.get(AttributeNames.ATTR_HREF));
                    } else if ("next".equals(rel)) {
                        owner.nextUrl = owner.resolveUrl((String)attributes.get(AttributeNames.ATTR_HREF));
                    }
                }
            }

            boolean fl = floatMode != CssStyle.NONE;
            boolean blockElement = display == CssStyle.BLOCK || display == CssStyle.LIST_ITEM;

            // Floats lay out their children in their own LineLayout, which is as wide as the
            // current box. The previous renderer is kept in line and restored afterwards, and
            // line.fit positions the finished span inside outerBox according to floatMode.
            if (fl) {
                int size = owner.currentBox.size;

                LineLayout line = setRenderer(new LineLayout(this, size, style, false));
                LayoutBox outerBox = owner.currentBox;
                firstBox = line.allocateSpan(null);

                lineBox = getRenderer().allocateSpan(null);
                // Children consume from lineBox while it stands in as owner.currentBox; the outer
                // box is restored further down.
                owner.currentBox = lineBox;

                relayoutChildren();

                // Grows the float's height by the renderer's top and bottom insets.
                firstBox.extendTotal(firstBox.totalExtent + getRenderer().top + getRenderer().bottom);
                if (!owner.currentBox.isEmpty()) {
                    getRenderer().consume(owner.currentBox.totalExtent);
                }

                // Extend the span to lineBaseline + getRenderer().bottom.
                int baseline = getRenderer().baseOffset + getRenderer().bottom;
                firstBox.extendTotal(baseline);

                getRenderer().consume(firstBox.totalExtent);

                // Inline content that wrapped onto more lines keeps the full width.
                if (lineBox.nextLine != null && !blockElement) {
                    lineBox.remaining = 0;
                }
                // Consumed width is the used part of the inner line plus the left and right
                // insets. With size 200, remaining 50 and insets 10, it consumes 160; wrapped
                // inline content sets remaining to 0 first, giving 210.
                firstBox.consume(lineBox.size - lineBox.remaining + getRenderer().left + getRenderer().right);

                setRenderer(line);
                owner.currentBox = outerBox;

                lastBox = firstBox;
                line.fit(firstBox, floatMode, null, outerBox);
            } else if (blockElement) {
                if (this.host != null) {
                    // A block inside a non-block host switches the host to BLOCK and schedules a
                    // relayout, so the host takes the block branch on the next pass.
                    Object hostDisplay = this.host.style.getValue(CssStyle.PROP_DISPLAY);
                    if (hostDisplay != CssStyle.BLOCK && hostDisplay != CssStyle.LIST_ITEM) {
                        this.host.style.set(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
                        owner.scheduleRelayout(true);
                    }
                }
                loadBackgroundImage();
                // Without an active renderer the current box itself is used; otherwise a span is
                // allocated from it.
                firstBox =
                    (getRenderer() == null) ?
                        owner.currentBox
                      : getRenderer().allocateSpan(owner.currentBox);
                int size = firstBox.size;

                // setRenderer's return value is kept in line and restored after the children have
                // been laid out.
                LineLayout line = setRenderer(new LineLayout(this, size, style));

                lineBox = getRenderer().allocateSpan(null);
                startX = 0;

                owner.currentBox = lineBox;
                relayoutChildren();

                // Content left in the last line is committed, so its height counts toward the
                // extent computed below.
                if (!owner.currentBox.isEmpty()) {
                    getRenderer().consume(owner.currentBox.totalExtent);
                }
                int extent = 0;
                // Each pass overwrites extent, so only the last line's value survives (the box
                // with no nextLine). This is its originY plus totalExtent.
                for (LayoutBox box = owner.currentBox; box != null; box = box.nextLine) {
                    extent = box.originY + box.totalExtent;
                }
                // With the last line at originY 40 and extent 12, extent is 52, plus a bottom
                // inset of 4 gives 56. A style height of 80 with insets of 4 and 4 raises this to
                // 88.
                int withPadding = extent + getRenderer().bottom;
                // The minimum height from the style's height applies on top of the renderer's top
                // and bottom insets.
                withPadding = Math.max(withPadding, style.getInt(CssStyle.PROP_HEIGHT) + getRenderer().top + getRenderer().bottom);
                firstBox.extendTotal(withPadding);
                // Tables do not consume their width from firstBox at this point.
                if (this.type != AttributeNames.ATTR_TABLE) {
                    firstBox.consume(size);
                }

                lastBox = firstBox;
                // After layout, startX is the x offset where this element starts in
                // firstBox, and endX is where it ends in lastBox. paintHighlight,
                // drawMarquee and getHighlightPadding read them that way.
                endX = lastBox.size;
                setRenderer(line);
                // Going back to firstBox and then calling acquireSpan means the following siblings
                // start on a new line below the block.
                owner.currentBox = firstBox;
                if (getRenderer() != null)
                    getRenderer().acquireSpan();

                // With remaining 40, centring moves originX by 20 and takes 20 off both remaining
                // and size. Right alignment moves originX by 40, takes 40 off size and sets
                // remaining to 0.
                Object align = style.getValue(CssStyle.PROP_TEXT_ALIGN);
                if (align == CssStyle.CENTER) {
                    for (LayoutBox box = lineBox; box != null; box = box.nextLine) {
                        int half = box.remaining / 2;
                        box.originX += half;
                        box.remaining -= half;
                        box.size -= half;
                    }
                } else if (align == CssStyle.ALIGN_RIGHT) {
                    for (LayoutBox box = lineBox; box != null; box = box.nextLine) {
                        box.originX += box.remaining;
                        box.size -= box.remaining;
                        box.remaining = 0;
                    }
                }
            } else {
                // Inline elements take no box of their own. They consume their left spacing in the
                // current line and reserve their right spacing before laying out their children.
                int leftSpacing = style.getInt(CssStyle.PROP_MARGIN_LEFT) + style.getInt(CssStyle.PROP_PADDING_LEFT);
                if (style.getValue(CssStyle.PROP_BORDER_LEFT_STYLE) != CssStyle.NONE) {
                    leftSpacing += style.getInt(CssStyle.PROP_BORDER_LEFT_WIDTH);
                }
                int rightSpacing = style.getInt(CssStyle.PROP_MARGIN_RIGHT) + style.getInt(CssStyle.PROP_PADDING_RIGHT);
                if (style.getValue(CssStyle.PROP_BORDER_RIGHT_STYLE) != CssStyle.NONE) {
                    rightSpacing += style.getInt(CssStyle.PROP_BORDER_RIGHT_WIDTH);
                }

                LayoutBox box = owner.currentBox;
                // Wraps to a new line when the left spacing does not fit in the current one.
                if (!box.fits(leftSpacing))
                    box = getRenderer().acquireSpan();
                firstBox = box;
                // With size 200 and remaining 120, startX is 80. A left spacing of 6 leaves 114,
                // and a right spacing of 6 leaves 108 for the children.
                startX = box.size - box.remaining;

                box.consume(leftSpacing);
                box.remaining -= rightSpacing;
                relayoutChildren();

                lastBox = owner.currentBox;
                // The children may have wrapped, so lastBox and endX come from whichever box is
                // current after they finish.
                endX = lastBox.size - lastBox.remaining;
            }
        } catch (Throwable t) {
            System.out.println("layout(" + toString() + ") " + t.toString());
            t.printStackTrace();

            lastBox = firstBox = null;
        }
    }

    public void appendText(String text) {
        // Tabs become eight spaces. Each piece returned by split is followed by a BR element, the
        // last piece included.
        String[] lines = HttpUtil.split(HttpUtil.replaceAll(text, "\t", "        "), '\n');
        for (int c = lines.length, j = 0; j < c; ++j) {
            appendChild(new WrappedText(owner, lines[j], false));
            appendChild(owner.createElement(AttributeNames.ATTR_BR));
        }
    }

    /**
     * Moves laid-out line boxes to their final position. Inline, non-floating elements return
     * immediately without visiting their children.
     */
    public void reset() {
        Object display = style.getValue(CssStyle.PROP_DISPLAY);
        Object floatMode = style.getValue(CssStyle.PROP_FLOAT);
        if (display != CssStyle.BLOCK && display != CssStyle.LIST_ITEM &&
                floatMode == CssStyle.NONE) return;

        if (firstBox != null) {
            if (floatMode != CssStyle.NONE && host != null) {
                // A float is placed at its host's firstBox origin, so the host must already be
                // laid out.
                firstBox.place(host.firstBox.x, host.firstBox.y);
            }

            int x = firstBox.x, y = firstBox.y;

            for (LayoutBox box = lineBox; box != null; box = box.nextLine) {
                // Every line of the inner layout is placed at firstBox's origin.
                box.place(x, y);
            }
        }

        for (LayoutNode child = firstChild; child != null; child = child.next) {
            child.reset();
        }
    }

    /**
     * Advances the animation counter and always returns false.
     */
    public boolean tick() {
        ++pulse;
        return false;
    }

    /**
     * Recurses first, so the whole subtree is checked. The target gets state 1. Any element whose
     * ticker width is larger than its laid-out width endX - startX gets state 3, even if it is the
     * target: a ticker of 120 over a width of 80 gives state 3. Both cases add the element to the
     * owner's active set.
     */
    public void applyFocus(HtmlElement element) {
        for (LayoutNode child = firstChild; child != null; child = child.next) {
            if (child instanceof HtmlElement) {
                ((HtmlElement)child).applyFocus(element);
            }
        }
        if (element == this) {
            focusState = 1;
            pulse = 0;
            owner.addActive(this);
        }
        Integer tickerWidth;
        if ((tickerWidth = (Integer) attributes.get(AttributeNames.ATTR_TICKER_WIDTH)) != null &&
                tickerWidth.intValue() > endX - startX) {
            focusState = 3;
            pulse = 0;
            owner.addActive(this);
        }
    }

    /**
     * Clears focusState on this element and every descendant element, and removes each one from
     * the owner's active set.
     */
    public void resetFocus(HtmlElement element) {
        for (LayoutNode child = firstChild; child != null; child = child.next) {
            if (child instanceof HtmlElement) {
                ((HtmlElement)child).resetFocus(element);
            }
        }
        focusState = 0;
        owner.removeActive(this);
    }

    /**
     * Overlay pass used only for focus: states 1 and 2 both go through paintHighlight, which picks
     * the palette from focusState.
     */
    public void paint(Graphics g) {
        if (isInView(g, false)) {
            if (focusState == 2) {
                paintHighlight(g, false);
            } else if (focusState == 1) {
                paintHighlight(g, false);
            } else if (focusState == 3) {
                drawMarquee(g, pulse);
            }
        }
    }

    /**
     * Draws the title one pixel below lastBox, scrolled when wider than the element. With
     * tickerWidth 120 and a separator of 10, the period is 130. At step 135, x = start - 5; the
     * text is drawn at x, " - " at x + 120, and a second copy at x + 130, so the loop has no gap.
     */
    void drawMarquee(Graphics g, int step) {
        int start = firstBox.x + startX, y = lastBox.y + lastBox.totalExtent + 1;
        int width = endX - startX;

        Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
        String text = getStringAttribute(AttributeNames.ATTR_TITLE, " ");

        g.setColor(style.getInt(CssStyle.PROP_COLOR));
        g.setFont(font);

        // ATTR_TICKER_WIDTH must be set before focusState 3 is used; applyFocus only picks that
        // state when it is.
        int tickerWidth = ((Integer)attributes.get(AttributeNames.ATTR_TICKER_WIDTH)).intValue();
        if (tickerWidth > width) {
            int clipX = g.getClipX(), clipY = g.getClipY();
            int clipW = g.getClipWidth(), clipH = g.getClipHeight();

            // Clips to one text row across the element's width, then restores the saved clip.
            g.clipRect(start, y - font.getHeight(), width, font.getHeight());
            int sepWidth = font.stringWidth(" - ");
            int totalWidth = tickerWidth + sepWidth;
            int x = start - (step % totalWidth);
            g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(" - ", x + totalWidth - sepWidth, y, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(text, x + totalWidth, y, Graphics.BOTTOM | Graphics.LEFT);

            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            // Text that fits is centred under the element without scrolling.
            g.drawString(text, start + width / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Fills a rounded rectangle, coloured by pulse, behind each line the element spans. It then
     * paints the element over the rectangles and shows the label bubble below lastBox while pulse
     * is between 11 and 39.
     */
    private void paintHighlight(Graphics g, boolean contentRequested) {
        LayoutBox box = firstBox;
        int left = Integer.MAX_VALUE, right = 0;
        int highlight = getHighlightPadding();

        if (contentRequested)
            highlight += 2;

        // Walks parent links from firstBox until lastBox, so lastBox has to be on that
        // chain.
        for (;;) {
            // The first box starts at startX and the last ends at endX. When they are the same
            // box, startX 30 and endX 90 give a width of 60.
            int x = (box == firstBox) ? box.x + startX : box.x;
            int width = (box == lastBox) ? endX : (box.size - box.remaining);
            if (box == firstBox)
                width -= startX;

            if (width > 0) {
                left = Math.min(left, x);
                right = Math.max(right, width);

                int []palette = (focusState == 2) ? ALT_PALETTE : PALETTE;
                g.setColor(palette[pulse % palette.length]);
                g.fillRoundRect(x - highlight, box.y - highlight, width + highlight + highlight, box.totalExtent + highlight + highlight, 4, 4);
            }
            if (box == lastBox)
                break;
            box = box.nextLine;
        }

        paint(g, false);

        // x is left plus half of the largest box width, used as the centre of the label bubble.
        String label = getLabel();
        if (label != null) {
            if (pulse > 10 && pulse < 40) {
                int x = left + right / 2, y = lastBox.y + lastBox.totalExtent + 5;
                Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);

                int width = font.stringWidth(label);
                g.setColor(0x000000);
                g.drawRect(x - width / 2 - 3, y - 1, width + 4, font.getHeight() + 4);
                g.setColor(0xffff00);
                g.fillRect(x - width / 2 - 2, y, width + 3, font.getHeight() + 3);
                g.setFont(font);
                g.setColor(0x000000);
                g.drawString(label, x, y + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Only direct IMG children are checked, and each of them must have been laid out, since its
     * firstBox is read.
     */
    protected int getHighlightPadding() {
        for (LayoutNode child = firstChild; child != null; child = child.next) {
            if (child instanceof HtmlElement) {
                HtmlElement img = (HtmlElement)child;

                if (img.type == AttributeNames.ATTR_IMG) {
                    // Padding is 4 when an image child covers exactly this element's extent.
                    // Otherwise it is 2 when a background colour or a background image
                    // is set, and 0 with neither.
                    if (firstBox.x + startX == img.firstBox.x + img.startX &&
                        firstBox.x + endX == img.firstBox.x + img.endX) {
                        return 4;
                    }
                }
            }
        }
        return (style.getValue(CssStyle.PROP_BACKGROUND_COLOR) != null || style.getValue(CssStyle.PROP_BACKGROUND_IMAGE) != null) ? 2 : 0;
    }

    /**
     * Sets focusState to 2 even when there is no href. tel: links are handed to the browser.
     * "sms:123:hi" sends "hi" to "123", and "sms:123" sends an empty text. cam: and contacts: are
     * returned unresolved; anything else is resolved against the document.
     */
    public String resolveLink() {
        String href = getStringAttribute(AttributeNames.ATTR_HREF, null);
        focusState = 2;
        if (href == null) return null;
        if (href.startsWith("tel:")) {
            owner.browser.openExternal(href);
            return null;
        } else if (href.startsWith("sms:")) {
            int separator;
            if ((separator = href.indexOf(":", 4)) != -1) {
                String phone = href.substring(4, separator);
                String text = href.substring(separator + 1);

                owner.browser.sendSms(phone, text);
            } else {
                owner.browser.sendSms(href.substring(4), "");
            }
            return null;
        } else if (href.startsWith("cam:") || href.startsWith("contacts:")) {
            return href;
        }
        return owner.resolveUrl(href);
    }

    /**
     * Inline non-floating elements only paint their children, and a BR paints nothing. Blocks and
     * floats draw their bullet, then their borders at the outer edge, then the background in the
     * area left inside the borders, and then their children.
     */
    public void paint(Graphics g, boolean fixedLayer) {
        try {
            Object display = style.getValue(CssStyle.PROP_DISPLAY);

            if (display == CssStyle.DISPLAY_NONE) return;

            if (!isInView(g, fixedLayer)) return;

            Object floatMode = style.getValue(CssStyle.PROP_FLOAT);

            if (display != CssStyle.BLOCK && display != CssStyle.LIST_ITEM && floatMode == CssStyle.NONE) {
                if (this.type == AttributeNames.ATTR_BR) return;
                paintChildren(g, fixedLayer);
                return;
            }

            // The used width of firstBox. With size 200 and remaining 20 it is 180; margins of 5
            // and 5 then give x + 5 and a width of 170.
            int width = firstBox.size - firstBox.remaining;

            int left = style.getInt(CssStyle.PROP_MARGIN_LEFT);
            int right = style.getInt(CssStyle.PROP_MARGIN_RIGHT);
            int top = style.getInt(CssStyle.PROP_MARGIN_TOP);
            int bottom = style.getInt(CssStyle.PROP_MARGIN_BOTTOM);

            int x = firstBox.x + left;
            int y = firstBox.y + top;
            int height = firstBox.totalExtent - top - bottom;
            width -= left + right;

            if (display == CssStyle.LIST_ITEM) {
                int bulletWidth = getBulletWidth();

                x += bulletWidth;
                width -= bulletWidth;

                String text;
                if (style.getValue(CssStyle.PROP_LIST_STYLE_TYPE) == CssStyle.DECIMAL) {
                    text = (String) attributes.get(AttributeNames.ATTR_ORDINAL_STR);
                } else {
                    text = "- ";
                }
                g.setFont(style.getFont());
                g.setColor(style.getInt(CssStyle.PROP_COLOR));
                // Drawn right-anchored at the content start, so the bullet text ends where the
                // content begins.
                g.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
            }

            // Inclusive edges, taken before any border shrinks the area, so every border is drawn
            // at the outer edge.
            int x0 = x, x1 = x + width - 1;
            int y0 = y, y1 = y + height - 1;

            Object topStyle = style.getValue(CssStyle.PROP_BORDER_TOP_STYLE);
            if (topStyle != CssStyle.NONE) {
                int topWidth = style.getInt(CssStyle.PROP_BORDER_TOP_WIDTH);

                int topColor = style.getInt(CssStyle.PROP_BORDER_TOP_COLOR);
                // A colour of -1 skips drawing, but the border width is still subtracted from the
                // content area below.
                if (topColor != -1) {
                    g.setColor(topColor);
                    g.setStrokeStyle(topStyle == CssStyle.DOTTED ? Graphics.DOTTED : Graphics.SOLID);

                    for (int k = 0; k < topWidth; ++k) {
                        g.drawLine(x0, y0 + k, x1, y0 + k);
                    }
                }

                // Shrink the content area by the border.
                y += topWidth;
                height -= topWidth;
            }

            Object bottomStyle = style.getValue(CssStyle.PROP_BORDER_BOTTOM_STYLE);
            if (bottomStyle != CssStyle.NONE) {
                int bottomWidth = style.getInt(CssStyle.PROP_BORDER_BOTTOM_WIDTH);

                int bottomColor = style.getInt(CssStyle.PROP_BORDER_BOTTOM_COLOR);
                if (bottomColor != -1) {
                    g.setColor(bottomColor);
                    g.setStrokeStyle(bottomStyle == CssStyle.DOTTED ? Graphics.DOTTED : Graphics.SOLID);

                    for (int k = 0; k < bottomWidth; ++k) {
                        g.drawLine(x0, y1 - k, x1, y1 - k);
                    }
                }
                // The bottom border only reduces the height, since y is the top edge.
                height -= bottomWidth;
            }

            Object leftStyle = style.getValue(CssStyle.PROP_BORDER_LEFT_STYLE);
            if (leftStyle != CssStyle.NONE) {
                int leftWidth = style.getInt(CssStyle.PROP_BORDER_LEFT_WIDTH);

                int leftColor = style.getInt(CssStyle.PROP_BORDER_LEFT_COLOR);
                if (leftColor != -1) {
                    g.setColor(leftColor);
                    g.setStrokeStyle(leftStyle == CssStyle.DOTTED ? Graphics.DOTTED : Graphics.SOLID);

                    for (int k = 0; k < leftWidth; ++k) {
                        g.drawLine(x0 + k, y0, x0 + k, y1);
                    }
                }

                // Shrink the content area by the border.
                x += leftWidth;
                width -= leftWidth;
            }

            Object rightStyle = style.getValue(CssStyle.PROP_BORDER_RIGHT_STYLE);
            if (rightStyle != CssStyle.NONE) {
                int rightWidth = style.getInt(CssStyle.PROP_BORDER_RIGHT_WIDTH);

                int rightColor = style.getInt(CssStyle.PROP_BORDER_RIGHT_COLOR);
                if (rightColor != -1) {
                    g.setColor(rightColor);
                    g.setStrokeStyle(rightStyle == CssStyle.DOTTED ? Graphics.DOTTED : Graphics.SOLID);

                    for (int k = 0; k < rightWidth; ++k) {
                        g.drawLine(x1 - k, y0, x1 - k, y1);
                    }
                }
                // The right border only reduces the width, since x is the left edge.
                width -= rightWidth;
            }

            paintBackground(g, x, y, width, height);
            paintChildren(g, fixedLayer);
        } catch (RuntimeException e) {
            // could not paint this <div>, skip to the next sibling.
            e.printStackTrace();
        }
    }

    /**
     * Fills the colour first and then tiles or positions the background image inside the given
     * rectangle, clipped to it. Nothing is drawn for the image until owner.getImage can return it.
     */
    public void paintBackground(Graphics graphics, int x, int y, int width, int height) {
        int backgroundColor = style.getInt(CssStyle.PROP_BACKGROUND_COLOR);
        if (backgroundColor != -1) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(x, y, width, height);
        }

        String image = (String)attributes.get(AttributeNames.ATTR_BGIMAGE_URL);
        if (image != null) {
            Image bitmap = owner.getImage(image, 2);
            if (bitmap != null) {
                // Resolve background-repeat and background-position.
                Object repeat = style.getValue(CssStyle.PROP_BACKGROUND_REPEAT);
                boolean repeatX = repeat == CssStyle.REPEAT_X || repeat == CssStyle.REPEAT;
                boolean repeatY = repeat == CssStyle.REPEAT_Y || repeat == CssStyle.REPEAT;

                Object positionX = style.getValue(CssStyle.PROP_BACKGROUND_X);
                Object positionY = style.getValue(CssStyle.PROP_BACKGROUND_Y);
                // Position keywords apply only on an axis that does not repeat; a repeating axis
                // starts at the left or top.
                boolean useX = repeatX == false && positionX != null;
                boolean useY = repeatY == false && positionY != null;

                int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
                graphics.clipRect(x, y, width, height);

                int anchor = Graphics.LEFT;
                if (useX) {
                    if (positionX == CssStyle.POS_RIGHT) {
                        x += width;
                        anchor = Graphics.RIGHT;
                    } else if (positionX == CssStyle.POS_CENTER) {
                        x += width / 2;
                        anchor = Graphics.HCENTER;
                    }
                }

                if (useY) {
                    if (positionY == CssStyle.POS_BOTTOM) {
                        y += height;
                        anchor |= Graphics.BOTTOM;
                    } else if (positionY == CssStyle.POS_CENTER) {
                        y += height / 2;
                        anchor |= Graphics.VCENTER;
                    } else {
                        anchor |= Graphics.TOP;
                    }
                } else {
                    anchor |= Graphics.TOP;
                }

                // On a non-repeating axis the end is one past the start, so its loop draws a
                // single tile.
                int endX = x + (repeatX ? width : 1);
                int endY = y + (repeatY ? height : 1);

                if (repeatY) {
                    int top = graphics.getClipY();
                    if (y < top) {
                        // Starts at the first tile that reaches the clip top and lines up with the
                        // original tiling. For y = -25, clip top 0 and tile height 10, y becomes 0
                        // - 25 % 10 = -5.
                        y = top - (top - y) % bitmap.getHeight();
                    }

                    int bottom = top + graphics.getClipHeight();
                    // Tiles below the clip are not drawn; horizontal tiling runs across the full
                    // width.
                    if (endY > bottom)
                        endY = bottom;
                }
                for (int xx = x; xx < endX; xx += bitmap.getWidth()) {
                    for (int yy = y; yy < endY; yy += bitmap.getHeight()) {
                       graphics.drawImage(bitmap, xx, yy, anchor);
                    }
                }

                graphics.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    /**
     * Paints children in list order, so later siblings paint over earlier ones.
     */
    protected void paintChildren(Graphics g, boolean fixedLayer) {
        for (LayoutNode child = firstChild; child != null; child = child.next) {
            child.paint(g, fixedLayer);
        }
    }

    /**
     * {@link RequestListener} implementation. Applies a loaded favicon, stylesheet
     * or background image.
     *
     * @param request
     * @param stream
     */
    public void onData(HttpRequest request, InputStream stream) {
        // Icons are scaled to 16x16 and set as the owner's icon. Stylesheets are loaded into the
        // PropertyTable that loadResource stored under ATTR_CONTENT_ALT, and a relayout is
        // scheduled.
        String url = request.url;

        // Dispatches on the URL. imageUrl matches a link's icon or stylesheet, and
        // ATTR_BGIMAGE_URL matches a background image.
        if (url.equals(imageUrl)) {
            if (this.type == AttributeNames.ATTR_LINK) {
                String rel = (String)attributes.get(AttributeNames.ATTR_REL);
                if (rel != null && rel.endsWith("icon")) {
                    Image image = owner.getImage(url, stream);
                    if (image != null) {
                        owner.icon = GraphicsUtil.scaleImage(image, 16, 16);
                        owner.refresh();
                    }
                } else if ("stylesheet".equals(rel)) {
                    PropertyTable sheet = (PropertyTable)attributes.get(AttributeNames.ATTR_CONTENT_ALT);
                    try {
                        sheet.load(stream, url);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    owner.scheduleRelayout(true);
                    return;
                }
            }
        } else if (url.equals(attributes.get(AttributeNames.ATTR_BGIMAGE_URL))) {
            // Lets the owner store the image under its URL; refresh then repaints, so
            // paintBackground can find it.
            owner.getImage(url, stream);
            owner.refresh();
        }
    }

    public void onLocation(HttpRequest request, String location) {
        // imageUrl takes the new location, so the URL comparison in onData can match the response
        // to the redirected request.
        imageUrl = location;
        owner.browser.loader.fetchStream(request.redirect(location));
    }

    public void onError(HttpRequest request, int status, String message) {
        if (this.type == AttributeNames.ATTR_IMG) {
        }
    }

    /**
     * Tests only the vertical overlap with the clip. With clip y 100 and height 300, the element
     * is in view when firstBox.y is at most 400 and the bottom of lastBox is at least 100.
     */
    private boolean isInView(Graphics g, boolean fixedLayer) {
        if (firstBox == null) return false;

        // Only a vertical test against the clip, which the document sets to its view and
        // translates with the page's scroll.
        int top = g.getClipY();
        int bottom = top + g.getClipHeight();
        if (firstBox.y > bottom) {
            return false;
        }
        if (lastBox.y + lastBox.totalExtent < top) {
            return false;
        }
        return true;
    }

    /**
     * Attributes whose names start with '$' are left out. Other values are printed with their
     * toString, so non-String values appear as object text.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Element <");
        buffer.append(AttributeNames.getName(type));
        for (int i = 0; i < attributes.size(); ++i) {
            String name = AttributeNames.getName(attributes.keyAt(i));
            if (name.charAt(0) != '$') {
                buffer.append(" ").append(name).append("=\"").append(attributes.valueAt(i)).append("\"");
            }
        }
        buffer.append(">");
        return buffer.toString();
    }
}
