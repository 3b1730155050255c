/*
 * Turns a page's markup, or a lone image, into an element tree, lays it out, paints it scrolled
 * inside the view, and tracks its focus, its images and the small handler scripts its controls
 * carry. load reads the text and parses it with a stack of open elements (parse, parseTag,
 * openElement, closeElement), then marks the page pending until layoutWithin rebuilds the boxes
 * and the focus targets that layout registers through addFocusable. Images are fetched through the
 * browser's loader with this page as listener, and the images table records each URL as loaded,
 * pending or failed. Keys, taps and scripts work through focusIndex and scrollY, and focus and
 * scroll changes end in a refresh.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One page: its element tree parsed from markup, its layout, the focus among its links and
 * controls, its scroll position, its images and the hooks its scripts call.
 */
public class Document implements RequestListener {
    /**
     * May be null: refresh, layout, browserLine and getImage check it before use.
     */
    public Browser browser;

    // page data
    public String url;
    public String title;
    public HtmlElement root;
    public HtmlElement titleBar;
    public Image icon;
    public String baseUrl;
    public String prevUrl;
    public String nextUrl;
    public String parentUrl;
    /**
     * Filled while parsing; a later element with an id already seen replaces the earlier one.
     */
    public Hashtable elementsById = new Hashtable();
    public PropertyTable styles = new PropertyTable();
    /**
     * Passed on to every image request this page makes.
     */
    public byte loadMode;
    public boolean skipHistory;
    public byte labelMode;
    private String fragment;

    // layout
    LineLayout renderer;
    /**
     * Layout starts from a box at (0, 0) spanning viewWidth.
     */
    public LayoutBox currentBox;
    public IntList breakList = new IntList();
    public Form currentForm;
    public int viewWidth;
    public int viewHeight;
    public int topOffset;
    /**
     * Horizontal offset of the page on screen; paintLayer shifts by it and hitTest subtracts it.
     */
    public int popupX;
    /**
     * Kept between 0 and getContentHeight() - viewHeight by setScroll.
     */
    public int scrollY;
    /**
     * Set when the page is loaded or changed and cleared by layoutWithin; with inLayout it makes
     * isLoading true.
     */
    private boolean pending;
    /**
     * Volatile so isLoading, read outside the synchronized layout, sees the flag while layout
     * runs.
     */
    private volatile boolean inLayout;
    private boolean relayout;
    /**
     * Cap on the height getContentHeight reports, so scrolling stops there; layout() lifts it to
     * Integer.MAX_VALUE.
     */
    private int heightLimit = Integer.MAX_VALUE;

    // focus: focus targets in document order, and the elements drawn in a focus state
    private final Vector focusables = new Vector();
    private final Vector active = new Vector();
    /**
     * -1 means no focus; otherwise an index into focusables.
     */
    private int focusIndex = -1;
    /**
     * The link produced by the last activation; cleared whenever focus moves or activation
     * changes.
     */
    private String location;

    // images by URL: an Image, PENDING while it loads, or FAILED once it could not be had
    private static final Object PENDING = new Object();
    private static final Object FAILED = new Object();
    private final Hashtable images = new Hashtable();
    /**
     * Maps the URL a redirected request now uses back to the URL the image was first asked for, so
     * the data lands under the original key.
     */
    private final Hashtable redirects = new Hashtable();

    /** Elements that hold no content: they are closed where they open. */
    private static final String VOID_TAGS = " br img input hr link meta base col param area ";

    public Document(byte labelMode, Browser browser) {
        this(labelMode, browser, null);
    }

    /**
     * fragment is an element id scrolled to after the first layout and then dropped.
     */
    public Document(byte labelMode, Browser browser, String fragment) {
        this.labelMode = labelMode;
        this.browser = browser;
        this.fragment = fragment;
    }

    // ---------------------------------------------------------------------
    // parse
    // ---------------------------------------------------------------------

    /** Parses the markup of a page. */
    public void load(HttpRequest request, InputStream in) throws IOException, LoadException {
        // A page with no stream fails at once rather than producing an empty tree.
        if (in == null) {
            throw new LoadException("No content: " + request.url);
        }
        url = request.url;
        // A base element met during parsing can still replace this value.
        if (baseUrl == null) {
            baseUrl = url;
        }
        byte[] data = HttpUtil.readAll(new BufferedStream(in));
        String type = request.contentType == null ? "" : request.contentType.toLowerCase();
        String text;
        try {
            // The bytes are read as ISO-8859-1 only when the content type names that charset,
            // otherwise as UTF-8; an unsupported encoding falls back to the platform default.
            text = new String(data, type.indexOf("charset=iso-8859-1") != -1 ? "ISO-8859-1" : "UTF-8");
        } catch (IOException e) {
            text = new String(data);
        }
        parse(text);
        // Marks the layout as missing, so isLoading stays true until layoutWithin runs.
        pending = true;
    }

    /** Takes an image as the page. */
    public void load(String url, InputStream in) throws IOException, LoadException {
        this.url = url;
        baseUrl = url;
        // getImage decodes and stores the image under url; null means it could not be decoded.
        if (getImage(url, in) == null) {
            throw new LoadException("Not an image: " + url);
        }
        pending = true;
    }

    private void parse(String text) throws LoadException {
        // Stack of open elements; index 0 is the body container built here, which no closing tag
        // can pop.
        Vector stack = new Vector();
        HtmlElement top = createElement("body");
        stack.addElement(top);
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            int lt = text.indexOf('<', pos);
            if (lt == -1) {
                lt = length;
            }
            // Text before the next '<' goes to the innermost open element, with entities decoded.
            if (lt > pos) {
                appendText((HtmlElement) stack.lastElement(), decodeEntities(text.substring(pos, lt)));
            }
            if (lt >= length) {
                break;
            }
            if (text.startsWith("<!--", lt)) {
                // Comments are skipped whole; an unclosed one swallows the rest of the text.
                pos = skipPast(text, "-->", lt + 4);
            } else if (text.startsWith("<![CDATA[", lt)) {
                int end = text.indexOf("]]>", lt + 9);
                if (end == -1) {
                    end = length;
                }
                // CDATA content is added as it stands, without entity decoding.
                appendText((HtmlElement) stack.lastElement(), text.substring(lt + 9, end));
                // Past the "]]>", capped at the end when the section was never closed.
                pos = Math.min(length, end + 3);
            } else if (text.startsWith("<!", lt) || text.startsWith("<?", lt)) {
                // Doctype and processing instructions are skipped up to the next '>'.
                pos = skipPast(text, ">", lt + 2);
            } else if (text.startsWith("</", lt)) {
                int end = text.indexOf('>', lt);
                if (end == -1) {
                    end = length;
                }
                // The name between "</" and '>' is trimmed and lowercased before closeElement
                // looks it up.
                closeElement(stack, text.substring(lt + 2, end).trim().toLowerCase());
                pos = Math.min(length, end + 1);
            } else if (lt + 1 < length && isNameChar(text.charAt(lt + 1))) {
                pos = parseTag(text, lt + 1, stack);
            } else {
                appendText((HtmlElement) stack.lastElement(), "<");
                pos = lt + 1;
            }
        }
        // Whitespace-only text directly in the container is dropped, so a page of only blanks
        // counts as empty.
        for (LayoutNode node = top.firstChild; node != null; node = node.next) {
            if (node instanceof WrappedText && ((WrappedText) node).text.trim().length() == 0) {
                top.removeChild(node);
            }
        }
        if (top.firstChild == null) {
            throw new LoadException("Empty page: " + url);
        }
        // a lone html or body element is the root itself
        root = top;
        // When the container holds just one html or body element, that element becomes the root
        // and is detached from the container.
        if (top.firstChild == top.lastChild && top.firstChild instanceof HtmlElement) {
            HtmlElement only = (HtmlElement) top.firstChild;
            if (only.type == AttributeNames.getId("html") || only.type == AttributeNames.ATTR_BODY) {
                top.removeChild(only);
                only.host = null;
                root = only;
            }
        }
    }

    /**
     * Returns the position just past the next end marker, or the text length when there is none.
     */
    private static int skipPast(String text, String end, int from) {
        int at = text.indexOf(end, from);
        return at == -1 ? text.length() : at + end.length();
    }

    private static boolean isNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == ':';
    }

    /** Reads a start tag from its name on; returns the position after it. */
    private int parseTag(String text, int pos, Vector stack) {
        int length = text.length();
        int nameEnd = pos;
        // The tag name runs over name characters, so "<p>" and "<p class=x>" both end the name
        // before '>' or the space.
        while (nameEnd < length && isNameChar(text.charAt(nameEnd))) {
            nameEnd++;
        }
        String name = text.substring(pos, nameEnd).toLowerCase();
        HtmlElement element = createElement(name);
        pos = nameEnd;
        boolean selfClosing = false;
        while (pos < length) {
            char c = text.charAt(pos);
            if (c == '>') {
                pos++;
                break;
            } else if (c == '/') {
                // A '/' anywhere in the tag outside a value marks it self-closing.
                selfClosing = true;
                pos++;
            } else if (isNameChar(c)) {
                int attrEnd = pos;
                while (attrEnd < length && isNameChar(text.charAt(attrEnd))) {
                    attrEnd++;
                }
                String attr = text.substring(pos, attrEnd).toLowerCase();
                // An attribute without a value, such as checked, takes its own name as its value.
                String value = attr;
                pos = attrEnd;
                while (pos < length && WrappedText.isWhitespace(text.charAt(pos))) {
                    pos++;
                }
                if (pos < length && text.charAt(pos) == '=') {
                    pos++;
                    while (pos < length && WrappedText.isWhitespace(text.charAt(pos))) {
                        pos++;
                    }
                    int valueEnd;
                    if (pos < length && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
                        // A quoted value runs to the matching quote, so "a>b" inside quotes does
                        // not end the tag.
                        valueEnd = text.indexOf(text.charAt(pos), pos + 1);
                        if (valueEnd == -1) {
                            valueEnd = length;
                        }
                        value = text.substring(pos + 1, valueEnd);
                        pos = Math.min(length, valueEnd + 1);
                    } else {
                        valueEnd = pos;
                        // An unquoted value ends at whitespace or '>', as in width=10>.
                        while (valueEnd < length && !WrappedText.isWhitespace(text.charAt(valueEnd)) && text.charAt(valueEnd) != '>') {
                            valueEnd++;
                        }
                        value = text.substring(pos, valueEnd);
                        pos = valueEnd;
                    }
                    value = decodeEntities(value);
                }
                element.setAttribute(AttributeNames.getId(attr), value);
            } else {
                // Any other character, such as stray punctuation, is skipped.
                pos++;
            }
        }
        openElement(stack, element, name);
        // Void and self-closing elements are popped right after being opened, so they never
        // receive children.
        if (selfClosing || VOID_TAGS.indexOf(" " + name + " ") != -1) {
            stack.removeElementAt(stack.size() - 1);
        } else if (name.equals("script") || name.equals("style")) {
            // their content is not markup and is not shown
            int end = text.toLowerCase().indexOf("</" + name, pos);
            pos = end == -1 ? length : end;
        }
        return pos;
    }

    private void openElement(Vector stack, HtmlElement element, String name) {
        // a new item, row, cell or paragraph ends the one still open
        String closes = null;
        // Each opening tag lists the open tags it implicitly ends; only the innermost open element
        // is checked.
        if (name.equals("li")) {
            closes = " li ";
        } else if (name.equals("option")) {
            closes = " option ";
        } else if (name.equals("tr")) {
            closes = " tr td th ";
        } else if (name.equals("td") || name.equals("th")) {
            closes = " td th ";
        } else if (name.equals("dt") || name.equals("dd")) {
            closes = " dt dd ";
        } else if (name.equals("p") || name.equals("div") || name.equals("ul") || name.equals("ol") || name.equals("table")) {
            closes = " p ";
        }
        // size() > 1 keeps the body container at index 0 from ever being popped.
        if (closes != null && stack.size() > 1) {
            HtmlElement open = (HtmlElement) stack.lastElement();
            if (closes.indexOf(" " + AttributeNames.getName(open.type) + " ") != -1) {
                stack.removeElementAt(stack.size() - 1);
                // A new row after a cell closes that cell and then the row holding it: for
                // "<tr><td>a<tr>" the stack drops td and tr, so the second row becomes a sibling.
                if (name.equals("tr") && stack.size() > 1
                        && ((HtmlElement) stack.lastElement()).type == AttributeNames.ATTR_TR) {
                    stack.removeElementAt(stack.size() - 1);
                }
            }
        }
        ((HtmlElement) stack.lastElement()).appendChild(element);
        stack.addElement(element);

        int type = element.type;
        String id = element.getStringAttribute(AttributeNames.ATTR_ID, null);
        if (id != null) {
            elementsById.put(id, element);
        }
        // Only the first title element is kept as titleBar; its text becomes the title when it
        // closes.
        if (type == AttributeNames.ATTR_TITLE && titleBar == null) {
            titleBar = element;
        } else if (type == AttributeNames.ATTR_BASE) {
            String href = element.getStringAttribute(AttributeNames.ATTR_HREF, null);
            if (href != null) {
                // Later relative URLs resolve against the base element's href, itself resolved
                // against the page URL.
                baseUrl = HttpUtil.resolveUrlDefault(url, href);
            }
        }
    }

    private void closeElement(Vector stack, String name) {
        int type = AttributeNames.getId(name);
        // Searches from the innermost element down to index 1; a closing tag with no open match is
        // ignored.
        for (int i = stack.size() - 1; i > 0; i--) {
            if (((HtmlElement) stack.elementAt(i)).type == type) {
                HtmlElement element = (HtmlElement) stack.elementAt(i);
                // setSize(i) pops the matched element and every element still open inside it.
                stack.setSize(i);
                if (element == titleBar) {
                    String text = element.getText();
                    title = text == null ? "" : collapse(text);
                }
                return;
            }
        }
    }

    private void appendText(HtmlElement parent, String text) {
        if (text.length() > 0) {
            parent.appendChild(new WrappedText(this, text));
        }
    }

    private static String collapse(String text) {
        StringBuffer out = new StringBuffer();
        // space is set only once output exists, so leading whitespace vanishes, and a pending
        // space is written only before a later character, so trailing whitespace vanishes too: "
        // a \n b " becomes "a b".
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (WrappedText.isWhitespace(c)) {
                space = out.length() > 0;
            } else {
                if (space) {
                    out.append(' ');
                }
                space = false;
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Pairs of entity name and the character it stands for.
     */
    private static final String[] ENTITIES = {
        "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
        "copy", "\u00a9", "reg", "\u00ae", "eacute", "\u00e9", "egrave", "\u00e8", "ecirc", "\u00ea",
        "agrave", "\u00e0", "acirc", "\u00e2", "ccedil", "\u00e7", "ocirc", "\u00f4", "ugrave", "\u00f9",
        "icirc", "\u00ee", "euro", "\u20ac", "laquo", "\u00ab", "raquo", "\u00bb", "hellip", "\u2026",
    };

    static String decodeEntities(String text) {
        int amp = text.indexOf('&');
        if (amp == -1) {
            return text;
        }
        StringBuffer out = new StringBuffer(text.length());
        int pos = 0;
        while (amp != -1) {
            out.append(text.substring(pos, amp));
            int semi = text.indexOf(';', amp);
            String replacement = null;
            // Only a ';' within ten characters counts, so the name has at most nine characters.
            if (semi != -1 && semi - amp <= 10) {
                String name = text.substring(amp + 1, semi);
                try {
                    if (name.startsWith("#x") || name.startsWith("#X")) {
                        // "&#x41;" parses 41 in base 16 and "&#65;" parses 65 in base 10; both
                        // give 'A'.
                        replacement = String.valueOf((char) Integer.parseInt(name.substring(2), 16));
                    } else if (name.startsWith("#")) {
                        replacement = String.valueOf((char) Integer.parseInt(name.substring(1)));
                    }
                } catch (NumberFormatException ignored) {
                }
                // Named entities are looked up only when no numeric form matched.
                for (int i = 0; replacement == null && i < ENTITIES.length; i += 2) {
                    if (ENTITIES[i].equals(name)) {
                        replacement = ENTITIES[i + 1];
                    }
                }
            }
            // An unknown or malformed entity keeps its '&' and scanning resumes after it, so
            // "&foo;" stays as written.
            if (replacement == null) {
                out.append('&');
                pos = amp + 1;
            } else {
                out.append(replacement);
                // Scanning resumes after the ';', so decoded text is not decoded again: "&amp;lt;"
                // gives "&lt;".
                pos = semi + 1;
            }
            amp = text.indexOf('&', pos);
        }
        return out.append(text.substring(pos)).toString();
    }

    /** The element that handles a tag of that name. */
    public HtmlElement createElement(String name) {
        return createElement(AttributeNames.getId(name.toLowerCase()));
    }

    /**
     * Picks the element class from the tag id, and sets owner and type after construction.
     */
    public HtmlElement createElement(int type) {
        HtmlElement element;
        if (type == AttributeNames.ATTR_FORM) {
            element = new Form();
        } else if (type == AttributeNames.ATTR_INPUT || type == AttributeNames.ATTR_TEXTAREA) {
            element = new InputControl();
        } else if (type == AttributeNames.ATTR_SELECT) {
            element = new SelectField();
        } else if (type == AttributeNames.ATTR_IMG) {
            element = new ImageField();
        } else if (type == AttributeNames.ATTR_TABLE) {
            element = new TableLayout();
        } else if (type == AttributeNames.ATTR_TD || type == AttributeNames.ATTR_TH) {
            element = new TableCell();
        } else if (type == AttributeNames.getId("gj-param")) {
            element = new LazyLoadingPage();
        } else {
            element = new HtmlElement();
        }
        element.owner = this;
        element.type = type;
        return element;
    }

    // ---------------------------------------------------------------------
    // layout
    // ---------------------------------------------------------------------

    /**
     * Lays the page out at viewWidth. limit bounds the height that is shown and scrolled.
     */
    public synchronized void layoutWithin(int limit) {
        // The flags are cleared before layout, so a scheduleRelayout made during layout stays set.
        heightLimit = limit;
        pending = false;
        relayout = false;
        if (root == null) {
            return;
        }
        inLayout = true;
        try {
            layoutRoot();
        } finally {
            inLayout = false;
        }
    }

    private void layoutRoot() {
        // An image root that is not an ImageField is replaced by a body holding a new image
        // element with the same attributes.
        if (root.type == AttributeNames.ATTR_IMG && !(root instanceof ImageField)) {
            // an image page: the image in a body of its own
            HtmlElement image = createElement(AttributeNames.ATTR_IMG);
            image.attributes = root.attributes;
            root = createElement(AttributeNames.ATTR_BODY);
            root.appendChild(image);
        }
        // The focused element is taken before focusables is emptied, so its new index can be found
        // after layout.
        HtmlElement focused = getFocusedElement();
        root.refreshStyle();
        root.clearLayout();
        focusables.removeAllElements();
        active.removeAllElements();
        renderer = null;
        currentForm = null;
        currentBox = LayoutBox.create(0, 0, viewWidth);
        root.onUpdate(true);
        if (root.firstBox != null) {
            root.firstBox.place(0, 0);
            root.reset();
        }
        // With a focused element its new index is looked up (-1 if it is gone); with none the old
        // index is kept, then clamped to the new list.
        focusIndex = focused == null ? focusIndex : focusables.indexOf(focused);
        setFocus(Math.min(focusIndex, focusables.size() - 1));
        // The fragment is applied once, after the first layout, and then forgotten so later
        // layouts keep the user's scroll.
        if (fragment != null) {
            scrollToFragment(fragment);
            fragment = null;
        }
        // Clamps the kept scroll to the new content height.
        setScroll(scrollY);
    }

    /** Lays the page out again at the screen's size. */
    public void layout() {
        if (browser != null) {
            // A shown title takes one line plus two pixels at the top; the view height excludes it
            // and the bottom bar.
            topOffset = browser.hasTitle(title) ? browser.lineHeight + 2 : 0;
            viewWidth = browser.getScreenWidth();
            viewHeight = browser.getScreenHeight() - topOffset - browser.bottomBarHeight;
        }
        layoutWithin(Integer.MAX_VALUE);
    }

    public void clearLayout() {
        if (root != null) {
            root.clearLayout();
        }
    }

    /** The layout is not complete: keys and taps wait for it. */
    public boolean isLoading() {
        return pending || inLayout;
    }

    public boolean needsRelayout() {
        return relayout;
    }

    /** The page changed under its layout: it is laid out again before the next paint. */
    public void scheduleRelayout(boolean repaint) {
        // pending makes isLoading true and relayout tells the caller that layout must run before
        // the next paint.
        pending = true;
        relayout = true;
        if (repaint) {
            refresh();
        }
    }

    public int getContentHeight() {
        if (root == null || root.firstBox == null) {
            return 0;
        }
        // A page taller than heightLimit reports only heightLimit, which bounds scrolling.
        return Math.min(root.firstBox.totalExtent, heightLimit);
    }

    public int getWidth() {
        return viewWidth;
    }

    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    // ---------------------------------------------------------------------
    // paint
    // ---------------------------------------------------------------------

    public void paint(Graphics g) {
        paintLayer(g, false);
    }

    /** Draws the focused element's highlight and the running tickers over the page. */
    public void paintOverlay(Graphics g) {
        paintLayer(g, true);
    }

    /** Paints in the page's view, scrolled: the page itself, or its overlay. */
    private void paintLayer(Graphics g, boolean overlay) {
        if (root == null) {
            return;
        }
        // The caller's clip is saved so it can be restored after drawing into the view.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(popupX, topOffset, viewWidth, viewHeight);
        // Page y coordinates are shifted up by scrollY, so a box at y = scrollY is drawn at the
        // top of the view.
        g.translate(popupX, topOffset - scrollY);
        if (!overlay) {
            root.paint(g, false);
        } else {
            // The overlay draws only the active elements that still have a laid-out box.
            for (int i = 0; i < active.size(); i++) {
                HtmlElement element = (HtmlElement) active.elementAt(i);
                if (element.firstBox != null) {
                    element.paint(g);
                }
            }
        }
        // Undoes the translate exactly before the clip is restored.
        g.translate(-popupX, scrollY - topOffset);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void refresh() {
        if (browser != null) {
            browser.refresh();
        }
    }

    /** One animation tick (every 50 ms). */
    public void advance() {
        // Ticks each element in a focus state, as registered by addActive.
        for (int i = 0; i < active.size(); i++) {
            ((HtmlElement) active.elementAt(i)).tick();
        }
    }

    /** Takes over the images of the page it replaces that this one still waits for. */
    public void adopt(Document old) {
        if (old == null || old == this) {
            return;
        }
        // Only images this page still waits for are taken over, and only when the old page holds a
        // decoded image for the same URL.
        for (Enumeration e = images.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object image = old.images.get(key);
            if (images.get(key) == PENDING && image instanceof Image) {
                images.put(key, image);
                scheduleRelayout(true);
            }
        }
        // The old page's boxes are released once its images have been taken.
        old.clearLayout();
    }

    /** The same page loaded again keeps its scroll position and focus. */
    public void inheritFrom(Document old) {
        // Uses this page's focusables, so it needs a completed layout; the old index is clamped to
        // the new list.
        setFocus(Math.min(old.focusIndex, focusables.size() - 1));
        setScroll(old.scrollY);
    }

    // ---------------------------------------------------------------------
    // images
    // ---------------------------------------------------------------------

    /**
     * The image at url; a missing one is asked for, except with role 0, which only looks.
     */
    public Image getImage(String url, int role) {
        Object image = images.get(url);
        // Role 0 only looks; otherwise a URL with no entry is marked PENDING before the request,
        // so later calls do not ask again.
        if (image == null && role != 0 && browser != null && browser.loader != null) {
            images.put(url, PENDING);
            HttpRequest request = new HttpRequest(url, baseUrl, this, loadMode);
            request.acceptMode = 1;
            browser.loader.fetchStream(request);
            // Read again after the fetch, so an image delivered during the call is returned at
            // once.
            image = images.get(url);
        }
        // PENDING and FAILED both come back as null.
        return image instanceof Image ? (Image) image : null;
    }

    /** Decodes the image at url from in and keeps it. */
    public Image getImage(String url, InputStream in) {
        try {
            Image image = Image.createImage(in);
            images.put(url, image);
            return image;
        } catch (Exception e) {
            markFailed(url);
            return null;
        }
    }

    /** Marks the image at url as not to be had, unless the page already keeps it. */
    private void markFailed(Object url) {
        // A failure never replaces an image that is already kept.
        if (!(images.get(url) instanceof Image)) {
            images.put(url, FAILED);
        }
    }

    public String resolveUrl(String href) {
        // Falls back to the page URL when no base is known.
        return HttpUtil.resolveUrlDefault(baseUrl != null ? baseUrl : url, href);
    }

    public void onData(HttpRequest request, InputStream in) {
        // A redirected request is stored under the URL first asked for; a direct one under its own
        // URL.
        String key = (String) redirects.remove(request.url);
        if (getImage(key == null ? request.url : key, in) != null) {
            scheduleRelayout(true);
        }
    }

    public void onLocation(HttpRequest request, String location) {
        Object key = redirects.remove(request.url);
        HttpRequest next = request.redirect(location);
        // The original key is carried along each hop: a to b to c leaves {c: a}.
        redirects.put(next.url, key == null ? request.url : key);
        browser.loader.fetchStream(next);
    }

    public void onError(HttpRequest request, int status, String message) {
        Object key = redirects.remove(request.url);
        // The failure is recorded under the original key, so a redirected image is not asked for
        // again either.
        markFailed(key == null ? request.url : key);
    }

    // ---------------------------------------------------------------------
    // focus and scrolling
    // ---------------------------------------------------------------------

    /** Registers a focus target; layout calls it in document order. */
    public void addFocusable(HtmlElement element) {
        // Duplicates are ignored, so an element met twice during layout keeps its first position.
        if (!focusables.contains(element)) {
            focusables.addElement(element);
        }
    }

    /** The element is back in its plain state. */
    public void removeActive(HtmlElement element) {
        active.removeElement(element);
    }

    /** The element is drawn in a focus state (highlight or ticker) over the page. */
    public void addActive(HtmlElement element) {
        if (!active.contains(element)) {
            active.addElement(element);
        }
    }

    public HtmlElement getFocusedElement() {
        return focusIndex >= 0 && focusIndex < focusables.size() ? (HtmlElement) focusables.elementAt(focusIndex) : null;
    }

    /** Focuses the focus target at index; -1 focuses none. */
    public void setFocus(int index) {
        // Any index outside focusables, such as -1, clears the focus.
        focusIndex = index < 0 || index >= focusables.size() ? -1 : index;
        location = null;
        if (root != null) {
            // The old focus state is cleared through the whole tree before the new focused element
            // is applied.
            root.resetFocus(null);
            root.applyFocus(getFocusedElement());
        }
        refresh();
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    private int top(HtmlElement e) {
        // -1 stands for an element with no laid-out box.
        return e.firstBox == null ? -1 : e.firstBox.y;
    }

    private int bottom(HtmlElement e) {
        return e.lastBox == null ? -1 : e.lastBox.y + e.lastBox.totalExtent;
    }

    /** UP: the previous focus target when it is in view or a step away, else a step up. */
    public void moveFocusUp(int step) {
        // Starts from the target before the focused one, or from the last target when nothing is
        // focused.
        for (int i = (focusIndex == -1 ? focusables.size() : focusIndex) - 1; i >= 0; i--) {
            HtmlElement e = (HtmlElement) focusables.elementAt(i);
            // Targets without boxes are skipped; with no focus, those below the view are skipped
            // too.
            if (e.firstBox == null || (focusIndex == -1 && top(e) >= scrollY + viewHeight)) {
                continue;
            }
            // A target whose bottom reaches into the view or the step above it takes focus: with
            // scrollY 100 and step 20 a bottom at 85 qualifies, one at 70 does not, and the view
            // scrolls to 80.
            if (bottom(e) >= scrollY - step) {
                setFocus(i);
                // The view scrolls up just enough to show the target's top.
                if (top(e) < scrollY) {
                    setScroll(top(e));
                }
                return;
            }
            // The nearest candidate is too far away, so the loop stops and the view scrolls
            // instead.
            break;
        }
        scrollBy(-step);
    }

    /** DOWN: the next focus target when it is in view or a step away, else a step down. */
    public void moveFocusDown(int step) {
        for (int i = focusIndex + 1; i < focusables.size(); i++) {
            HtmlElement e = (HtmlElement) focusables.elementAt(i);
            if (e.firstBox == null || (focusIndex == -1 && bottom(e) <= scrollY)) {
                continue;
            }
            // A target starting within a step below the view takes focus.
            if (top(e) <= scrollY + viewHeight + step) {
                setFocus(i);
                if (bottom(e) > scrollY + viewHeight) {
                    // Scrolls so the bottom reaches the view's bottom without passing the top:
                    // view 200, scrollY 0, target 190 to 260 gives min(190, 60) = 60.
                    setScroll(Math.min(top(e), bottom(e) - viewHeight));
                }
                return;
            }
            break;
        }
        scrollBy(step);
    }

    /** A screen up. */
    public void scrollUp() {
        // One screen less a line, so a line of the old view stays visible; at least 1 so a tiny
        // view still moves.
        scrollBy(-Math.max(1, viewHeight - browserLine()));
    }

    /** A screen down. */
    public void scrollDown() {
        scrollBy(Math.max(1, viewHeight - browserLine()));
    }

    private int browserLine() {
        return browser == null ? 0 : browser.lineHeight;
    }

    public void scrollBy(int delta) {
        setScroll(scrollY + delta);
        HtmlElement focused = getFocusedElement();
        // Focus is dropped once the focused element lies fully outside the view.
        if (focused != null && (bottom(focused) <= scrollY || top(focused) >= scrollY + viewHeight)) {
            setFocus(-1);
        }
    }

    public void setScroll(int y) {
        // Clamped to 0 .. content height - view height: content 500 and view 200 cap y at 300;
        // content shorter than the view gives 0.
        scrollY = Math.max(0, Math.min(y, getContentHeight() - viewHeight));
        refresh();
    }

    /** Scrolls to the element of that id, and focuses it when it is a focus target. */
    public void scrollToFragment(String id) {
        HtmlElement e = (HtmlElement) elementsById.get(id);
        // Unknown ids and elements without a box leave scroll and focus as they are.
        if (e == null || e.firstBox == null) {
            return;
        }
        int index = focusables.indexOf(e);
        if (index != -1) {
            setFocus(index);
        }
        setScroll(e.firstBox.y);
    }

    /** The index of the focus target under the screen point (x, y), or -1. */
    public int hitTest(int x, int y) {
        // Points in the title or bottom bar hit nothing.
        if (y < topOffset || y >= topOffset + viewHeight) {
            return -1;
        }
        int px = x - popupX;
        // Screen coordinates become page coordinates: y shifts by the title offset and the scroll.
        int py = y - topOffset + scrollY;
        for (int i = 0; i < focusables.size(); i++) {
            HtmlElement e = (HtmlElement) focusables.elementAt(i);
            LayoutBox box = e.firstBox;
            // Walks the element's line boxes from first to last, at most 1000 of them.
            for (int n = 0; box != null && n < 1000; n++) {
                // The first line starts at the element's startX; the last line ends at its endX;
                // lines between use the box's filled width.
                int left = box == e.firstBox ? box.x + e.startX : box.x;
                int width = box == e.lastBox ? e.endX : box.size - box.remaining;
                if (box == e.firstBox) {
                    width -= e.startX;
                }
                if (px >= left && px < left + width && py >= box.y && py < box.y + box.totalExtent) {
                    // The first target in document order whose line holds the point wins.
                    return i;
                }
                if (box == e.lastBox) {
                    break;
                }
                box = box.nextLine;
            }
        }
        return -1;
    }

    /** A key that is a focus target's accesskey focuses and activates it. */
    public boolean acceptsKey(int key) {
        // The key code is read as a single character and compared with each target's accesskey
        // attribute.
        String accessKey = String.valueOf((char) key);
        for (int i = 0; i < focusables.size(); i++) {
            HtmlElement e = (HtmlElement) focusables.elementAt(i);
            if (accessKey.equals(e.attributes.get(AttributeNames.ATTR_ACCESSKEY))) {
                setFocus(i);
                setActive(true);
                return true;
            }
        }
        return false;
    }

    /** true activates the focused element; getLocation then gives the link it produced. */
    public void setActive(boolean on) {
        // Cleared first, so getLocation reports only the latest activation.
        location = null;
        HtmlElement e = getFocusedElement();
        if (e == null) {
            return;
        }
        if (on) {
            e.pulse = 0;
            // The link is resolved at activation and the element joins the active list drawn in
            // the overlay.
            location = e.resolveLink();
            addActive(e);
        } else if (e.focusState == 2) {
            e.focusState = 1;
        }
        refresh();
    }

    public String getLocation() {
        return location;
    }

    /** Shows the focused element pressed while selected, plainly focused after. */
    public void setSelected(boolean selected) {
        HtmlElement e = getFocusedElement();
        // Focus states 0 and 3 are left untouched; only 1 and 2 switch here.
        if (e != null && e.focusState != 0 && e.focusState != 3) {
            e.focusState = (byte) (selected ? 2 : 1);
            refresh();
        }
    }

    // ---------------------------------------------------------------------
    // page scripts
    // ---------------------------------------------------------------------

    /** Runs the control's handler for that event; false when it returns false. */
    public boolean fireEvent(InputControl control, int attr) {
        return runScript((String) control.attributes.get(attr), control);
    }

    /** Runs a form's onsubmit; false stops the submit. */
    public boolean validateAction(Form form, String script) {
        return runScript(script, form);
    }

    /** Runs the onclick of a chosen option. */
    public void handlePayload(SelectField field, String script) {
        runScript(script, field);
    }

    /**
     * Runs the statements of a handler: "return false", "return true" and calls
     * jaldeno.NAME(argument).
     */
    private boolean runScript(String script, HtmlElement source) {
        // No handler lets the action go ahead.
        if (script == null) {
            return true;
        }
        // statements end at a ';' outside quotes: a quoted argument may hold one
        Vector statements = new Vector();
        char quote = 0;
        int from = 0;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            // A quote closes only on the same quote character, so "'a\"b;'" stays one argument.
            if (c == quote) {
                quote = 0;
            } else if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
            } else if (quote == 0 && c == ';') {
                statements.addElement(script.substring(from, i));
                from = i + 1;
            }
        }
        // The text after the last ';' is the final statement, possibly empty.
        statements.addElement(script.substring(from));
        for (int i = 0; i < statements.size(); i++) {
            String statement = ((String) statements.elementAt(i)).trim();
            // The first return statement ends the script; statements before it have already run,
            // later ones never do.
            if (statement.equals("return false")) {
                return false;
            } else if (statement.equals("return true")) {
                return true;
            } else if (statement.startsWith("jaldeno.") && statement.endsWith(")") && statement.indexOf('(') != -1) {
                int open = statement.indexOf('(');
                String name = statement.substring("jaldeno.".length(), open).trim();
                String argument = statement.substring(open + 1, statement.length() - 1).trim();
                // A first character that is a quote strips the first and last characters:
                // "jaldeno.applyRule('a;b')" passes a;b.
                if (argument.length() >= 2 && (argument.charAt(0) == '\'' || argument.charAt(0) == '"')) {
                    argument = argument.substring(1, argument.length() - 1);
                }
                call(name, argument, source);
            }
        }
        return true;
    }

    /**
     * Names other than these four are ignored.
     */
    private void call(String name, String argument, HtmlElement source) {
        if (name.equals("updateImagePreview")) {
            updateImagePreview(argument, source);
        } else if (name.equals("submitFormPost")) {
            // The argument is resolved as a URL against the page base before posting.
            browser.submitFormPost(resolveUrl(argument));
        } else if (name.equals("applyFilter")) {
            browser.applyFilter(argument);
        } else if (name.equals("applyRule")) {
            browser.applyRule(argument);
        }
    }

    /** Shows the photo a file input holds in the image with that id. */
    private void updateImagePreview(String id, HtmlElement source) {
        HtmlElement target = (HtmlElement) elementsById.get(id);
        if (target == null || !(source instanceof InputControl)) {
            return;
        }
        // Only a byte array value, the file's content, is shown.
        Object value = ((InputControl) source).getValue();
        if (!(value instanceof byte[])) {
            return;
        }
        byte[] data = (byte[]) value;
        // The key holds the id and the data length, so a photo of another size gets a new key and
        // the layout sees a changed src.
        String key = "preview:" + id + ":" + data.length;
        // Stored directly in images, so getImage finds it without a request.
        images.put(key, Image.createImage(data, 0, data.length));
        // The alternative text is removed so the image is shown instead.
        target.attributes.remove(AttributeNames.ATTR_CONTENT_ALT);
        target.setAttribute(AttributeNames.ATTR_SRC, key);
        scheduleRelayout(true);
    }

    /** A message page. */
    public void showAlert(String title, String text) {
        // Builds a page with the title and text and an OK link that goes one step back in the
        // history.
        browser.showHtml("resource://alert", "<head><title>" + title + "</title></head><body><p>" + text
                + "</p><center><a href='javascript:history.go(-1)'>OK</a></center></body>");
    }
}
