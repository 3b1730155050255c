/*
 * Drives a small page browser on an MIDP canvas: it turns URLs into requests, hands them to the
 * loader, builds and lays out a Document from each response, and paints the current page with a
 * title bar, a soft-key bar and page-change transitions. Requests start in navigateFrom or
 * loadRequest, where resolveUrl first handles internal schemes. Results come back through the
 * RequestListener callbacks onData, onLocation and onError, and onData leads to processResponse. A
 * stack of referer/URL pairs records history for goBack and reload. currentPage holds the visible
 * page and focusedPage the one receiving input, which differs while a soft-key menu is open.
 * Subclasses supply the screen, repaint, key mapping and external-open hooks, and loader, canvas
 * and pageFactory are used without null checks once showStartPage runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract: the subclass supplies the screen size, repaint, key mapping and quit hooks declared at
 * the end, while this class keeps the navigation and drawing logic. The constructor stores each
 * new instance in the static instance field, so the last one built is the one reached through it.
 */
public abstract class Browser implements RequestListener {

    public static String appTitle;

    /**
     * Home page URL: sys:home compares against it, resource menus resolve links against it, and
     * bookmark and send links are built from its origin.
     */
    public static String homeUrl;
    public static String resourceBase;
    public static String userName;
    public static String startUrl;
    public static String wurflId;
    public static String language = "en";

    public static String deviceId;

    /**
     * Image types offered to servers. acceptHeader is concatenated from it here and rebuilt in
     * showStartPage when mmaHandler is set, so the two must change together.
     */
    public static String acceptImages =
        "image/png;q=1,*/*;q=0.5";
    public static String acceptHeader =
        "application/vnd.wap.xhtml+xml,text/html,application/xml,"
        + acceptImages;

    public static Browser instance;
    public Canvas canvas;
    public static Display display;

    /**
     * Device key codes for the two soft keys and the clear key; handleKey compares raw keys
     * against them, and styleAndLayoutPage uses them to pick the side a menu popup opens on.
     */
    public static int leftKey;
    public static int rightKey;
    public static int clearKey;

    /**
     * When false, no bottom bar is reserved or drawn, and page layout leaves a 10 pixel margin at
     * the bottom instead.
     */
    public static boolean softKeysEnabled = true;
    public static boolean showSplash = true;
    public boolean enabled = true;

    /**
     * Transition between the old and new page. State 0 means none is running and paint draws the
     * page directly; state 2 is stopped at the next paint.
     */
    protected ViewTransition viewState = null;
    
    /**
     * currentPage is the page shown; focusedPage receives keys and pointer input and is a menu
     * page while a menu is open. Both are volatile, so each read sees the latest page set by any
     * thread.
     */
    protected volatile Document currentPage;
    /**
     * Loaded lazily from /menuleft.html on the first left soft-key press or debug menu request.
     */
    protected Document leftMenuPage;
    private final String leftMenuLabel = HttpUtil.getMessage("menuleft");
    /**
     * Compared with focusedPage to pick the pressed soft-key style and to close the right menu on
     * taps outside it.
     */
    protected Document rightMenuPage;
    private String rightLabel;
    protected volatile Document focusedPage;

    private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Height of the soft-key bar: label font height plus 4, or 0 when soft keys are off.
     */
    int bottomBarHeight;
    private Image barImage;

    private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Title bar height, at least 16 pixels even when the title font is smaller.
     */
    public int lineHeight = Math.max(16, titleFont.getHeight());

    /**
     * Last typed digits packed one hex nibble each after a '#' start marker, matched against the
     * #999# debug sequence.
     */
    private int keyBuffer = 0;
    /**
     * One bit per menu switch, set to 1 when the left menu was chosen; switchToPage matches the
     * low 10 bits, and followFocusedLink clears it.
     */
    private int navSequence = 0;
    /**
     * History as flat pairs: the referer is pushed first, then the URL, so the URL is on top. It
     * is capped at 50 elements, that is 25 pages.
     */
    private Stack navStack = new Stack();
    /**
     * URL of the last request that failed with a generic HTTP error, used once by sys:retry.
     */
    private String retryUrl; 

    /**
     * Href last followed. The same href is ignored until onData clears this, so repeated taps do
     * not start the same load twice.
     */
    private String lastFollowedUrl;
    /**
     * Focus move step in pixels, set on the first paint to the small system font height.
     */
    private int scrollStep;

    public ResourceLoader loader;

    public Callback mmaHandler;

    public CellInfo cellInfoProvider;
    
    public long startTime = 0;

    private int scrollPosition = 0;

    /**
     * Builds the contact forms for openPage and encodes them for submitFormPost; showStartPage
     * reads it without a null check.
     */
    public ContactFormBuilder pageFactory = null;

    public static boolean threadInfoEnabled = false;
    public static boolean showPointer = false;
    /**
     * Short stage tag set during layout and shown in layout error messages and in the thread info
     * title.
     */
    public static String currentStage = "--";
    public static String statusText = "";

    protected int animationTick = 0;

    /**
     * Vertical offsets in pixels subtracted from the indicator icon's y position, indexed by frame
     * modulo the table length of 30.
     */
    private static final int[] sineTable = new int[] {
        0, 12, 23, 32, 38, 40, 38, 32, 23, 12, 0, 6, 11, 16,
        19, 20, 19, 16, 11, 6, 0, 3, 5, 8, 9, 10, 9, 8, 5, 3
    };

    /**
     * Frame limit of the indicator animation: 30 entries times 4 gives 120 frames, that is four
     * passes through the table.
     */
    private static final int sineTableBytes = sineTable.length * 4;

    /**
     * -1 hides the indicator, 0 shows it still, and values above 0 animate it. It is static, so it
     * is shared by all instances.
     */
    private static int indicatorFrame = -1;

    /**
     * Position and time of the last press, used on release to tell taps, drags and swipes apart.
     */
    private int pressX;
    private int pressY;
    private long pressTime;
    /**
     * Index of the element hit by the press, or -1 when the press missed every element or turned
     * into a drag.
     */
    private int hoverIndex;
    private int lastDragY;
    /**
     * Last pointer position for the debug crosshair; -1 while no pointer is down.
     */
    private int pointerX = -1;
    private int pointerY = -1;

    /**
     * Set by the first http response. Before that, error 600 shows the connection error page
     * instead of the generic one.
     */
    private boolean httpLoaded = false;

    String[] cellIdKeys = new String[] {
        "cellid",
        "CellID",
        "Cell-ID",
        "com.nokia.mid.cellid",
        "phone.cid",
    };
    
    /**
     * For each cell parameter, the system property names tried in order; rows line up by index
     * with cellParamNames.
     */
    private static String[][] cellPropertyKeys = new String[][] {
        new String[] {// cellid
            "com.sonyericsson.net.cellid",
            "cellid",
            "CELLID",
            "CellID",
            "Cell-ID",
            "com.nokia.mid.cellid",
            "phone.cid",
        },
        new String[] {// mcc
            "com.sonyericsson.net.cmcc",
            "phone.mcc",
            "com.nokia.mid.countrycode",
        },
        new String[] { // mnc
            "com.sonyericsson.net.cmnc",
            "phone.mnc",
            "com.nokia.mid.networkid",
        },
        new String[] { // lac
            "com.sonyericsson.net.lac",
            "LocAreaCode",
            "phone.lac",
        },
        new String[] { // imsi
            "com.sonyericsson.sim.subscribernumber",
            "IMSI",
            "com.nokia.mid.imsi",
        },
    };

    private static String[] cellParamNames =
        new String[] { "cellid", "mcc", "mnc", "lac", "imsi" };

    
    /**
     * Starts with an empty document as both current and focused page, so paint and input always
     * have a page. The bar image is built only when soft keys are enabled, so softKeysEnabled must
     * be set before construction.
     */
    public Browser() {
        instance = this;
        currentPage = new Document((byte) 0, this);
        focusedPage = currentPage;
        
        if (softKeysEnabled) {
            bottomBarHeight = labelFont.getHeight() + 4;
            createBarImage();
        } else {
            bottomBarHeight = 0;
        }

        // Starts with an idle zoom-in transition at the origin; showStartPage sets its size later.
        viewState = new ViewTransition();

        // null transition..
        viewState.left = 0;
        viewState.top = 0;
        viewState.kind = ViewTransition.TRANSITION_ZOOM_IN;
    }

    // ---------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------

    public void onPageLoaded(Document doc) {
        // Only triggers a repaint; the current page is not changed here.
        refresh();
    }

    public void showDisplayable(Displayable d) {
        display.setCurrent(d);
    }

    /**
     * Focus moves to the new page, which closes any open menu. invalidate runs even when the page
     * is unchanged.
     */
    public void setCurrentPage(Document page) {
        if (page != currentPage) {
            currentPage = page;
            focusedPage = page;
        }
        invalidate();
    }

    /**
     * Each call advances the focused page, repaints, and bumps animationTick, which drives the
     * title ticker and the loading strip.
     */
    public void onTick() {
        Document doc = focusedPage;
        if (doc != null) {
            doc.advance();
        }
        refresh();

        scrollPosition += 50;
        
        ++animationTick;
    }

    public void showStartPage(String startUrl) {
        // The transition area is the full screen width and the height above the soft-key bar.
        viewState.height = getScreenHeight() - labelFont.getHeight() - 4;
        viewState.width = getScreenWidth();

        // Elements styled gj-pim display as blocks only when the contact page factory is enabled,
        // and are hidden otherwise.
        CssStyle.tagStyles.setProperty(PropertyTable.SECTION_STYLE,
                "gj-pim", CssStyle.PROP_DISPLAY,
                (pageFactory.isEnabled() ?
                 CssStyle.BLOCK : CssStyle.DISPLAY_NONE));

        if (showSplash) {

            // The splash page's gj-param element reads this version from cachedValues.
            LazyLoadingPage.cachedValues.put("version", "2.1.4");

            // showHtml goes through onData and processResponse, which push a history entry for the
            // splash; that entry is popped right after.
            showHtml("resource://splashscreen.html",
                "<body><center><br/><br/><br/>"
                + "<img src='jaldeno.png'/><br/>"
                + "<div>Version <gj-param name='version'/><br/><br/>Loading home page...</div>"
                + "</center></body>");

            // don't keep splashscreen in navigation stack
            popNavigation(0);
        }

        // With a multimedia handler present, JPEG is preferred over PNG. acceptHeader is rebuilt
        // because it was concatenated from the old acceptImages.
        if (mmaHandler != null) {
            acceptImages = "image/jpeg;q=1,image/png;q=0.8,*/*;q=0.5";
            acceptHeader = "application/vnd.wap.xhtml+xml,text/html,application/xml,"
                + acceptImages;
        }

        HttpRequest request = new HttpRequest(startUrl, null);
        // The start URL loads without clearing the current layout, so the splash stays visible
        // until the home page replaces it.
        loadRequest(request, false);
    }
    
    /**
     * A URL equal to the current page's URL with a fragment only scrolls to that fragment and
     * records a history entry; anything else is a full load that clears the current layout. The
     * fragment is held apart in request.fragment, so request.url is compared without it.
     */
    public void navigateFrom(String url, String referer) {
        HttpRequest request = new HttpRequest(url, referer);
        
        if (request.url.equals(currentPage.url)
                && request.fragment != null) {
            
            currentPage.setFocus(currentPage.getFocusIndex());
            currentPage.scrollToFragment(request.fragment);
            
            loadEntry(request);
        } else {
            loadRequest(request, true);
        }
    }

    // ---------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------

    public synchronized void loadRequest(HttpRequest request, boolean refresh) {
        // resolveUrl handles internal schemes and returns null when nothing is left to load;
        // bookmark and send URLs come back rewritten to http URLs.
        String url = resolveUrl(request.url);
        if (url == null) {
            // resolveUrl() will handle it
            return;
        }

        // Stores the resolved URL so the loader and later handlers see the rewritten value.
        request.url = url;
        
        // Only http, https, resource and sys URLs load inside the browser; every other scheme goes
        // to openExternal.
        if (!url.startsWith("http://")
         && !url.startsWith("https://")
         && !url.startsWith("resource:")
         && !url.startsWith("sys:")) {
            if (url.startsWith("exthttp://")) {
                url = url.substring(3);
            } else if (url.startsWith("ext:")) {
                url = url.substring("ext:".length());
            }
            openExternal(url);
            return;
        }
        
        // Audio, video and descriptor files, with or without a query string, go to the external
        // handler instead of being loaded as pages.
        if (url.endsWith(".mp3")
         || url.endsWith(".3gp")
         || url.endsWith(".jad")
         || url.indexOf(".mp3?") != -1
         || url.indexOf(".3gp?") != -1) {
            openExternal(HttpUtil.fixHttpPrefix(url));
            return;
        }

        // A refresh drops the current layout and cancels every pending load before the new request
        // starts.
        if (refresh) {
            currentPage.clearLayout();
            loader.cancelAll();
        }
        
        // This browser registers as listener, so the result arrives in onData, onLocation or
        // onError.
        request.addListener(this);
        loader.handle(request);
    }

    
    /**
     * Builds a new Document from a response and swaps it in with a transition. Unsupported content
     * types go to openExternal, and image responses become a page whose root is an img pointing at
     * the same URL. Any error while loading or laying out is shown through the error page.
     */
    protected void processResponse(HttpRequest request, InputStream httpStream) {
        
        String content = request.contentType;

        if (content == null
         || !(content.startsWith("image/")
           || content.startsWith("text/html")
           || content.startsWith("application/vnd.wap.xhtml")
           || content.startsWith("application/xhtml+xml")
           || content.startsWith("application/x-jaldeno-gbml"))) {
            
            openExternal(HttpUtil.fixHttpPrefix(request.url));
            // no page replaces the one loadRequest cleared: it is laid out again
            currentPage.scheduleRelayout(true);
            return;
        }

        Document doc = new Document((byte) 0, this, request.fragment);
        try {
            if (content.startsWith("image/")) {
                doc.load(request.url, httpStream);

                doc.root = new HtmlElement(doc, AttributeNames.ATTR_IMG);
                doc.root.setAttribute(AttributeNames.ATTR_SRC, request.url);
            } else {
                doc.load(request, httpStream);
            }
            // A request aborted while loading leaves the current page untouched; the same check is
            // repeated after layout and after the label is chosen.
            if (request.aborted) {
                return;
            }

            // Request method codes 3 and 4 are both stored on the page as load mode 2, and other
            // codes are kept as they are. Code 4 also switches the transition to zoom-into.
            byte loadMode = request.method;
            if (loadMode == 3 || loadMode == 4) {
                doc.loadMode = 2;
            } else {
                doc.loadMode = loadMode;
            }
            
            // Only requests without post data enter history. Posted pages are marked skipHistory,
            // so reload and popNavigation leave them alone.
            if (request.postData == null) {
                loadEntry(request);
            } else {
                doc.skipHistory = true;
            }

            // while we're at it, throw away the current layout..
            currentPage.clearLayout();

            if (loadMode == 4) {
                viewState.kind = ViewTransition.TRANSITION_ZOOM_INTO;
            }
            
            // Laid out against a 500000 pixel width bound, the same value paint uses when it lays
            // out a page that is still loading.
            layoutPage(doc, 500000);

            Document oldPage = currentPage;
            if (request.url.equals(oldPage.url)) {
                doc.inheritFrom(oldPage);
            }

            if (!request.aborted) {
                String rightSoftKeyAction = HttpUtil.getMessage("action.share");
                
                HtmlElement actionLink = (HtmlElement)doc.elementsById.get("gj-action-link");

                // internal pages should not trigger the sharing menu
                if (actionLink != null) {
                    String actionHref = (String)actionLink.attributes.get(AttributeNames.ATTR_HREF);
                    if (actionHref == null || "".equals(actionHref)) {
                        rightSoftKeyAction = null;
                    } else {
                        String actionRel = (String) actionLink.attributes.get(AttributeNames.ATTR_REL);
                        if ("post".equals(actionRel)) {
                            rightSoftKeyAction = HttpUtil.getMessage("action.post");
                        } else if ("send".equals(actionRel)) {
                            rightSoftKeyAction = HttpUtil.getMessage("action.send");
                        }
                    }
                } else if (request.url.startsWith("resource://")) {
                    rightSoftKeyAction = null;
                }

                if (!request.aborted) {
                    setRightLabel(rightSoftKeyAction);

                    // The transition starts from the old page before currentPage is replaced, so
                    // it is given both pages.
                    viewState.start(doc, currentPage);
                    setCurrentPage(doc);
                    refresh();
                }
            }
        } catch (Throwable t) {
            System.gc();
            t.printStackTrace();
            showError(request.url, "Display", t);
        }
    }

    /**
     * Clears the shared cachedValues table and fills it with the URL, stage and exception text for
     * the error-parse page, then navigates there with no referer.
     */
    public void showError(String url, String stage, Throwable t) {
        Hashtable props = LazyLoadingPage.cachedValues;
        props.clear();
        props.put("error-url", url);
        props.put("error-location", stage);
        props.put("error-code", t.toString());
        navigateFrom("resource://error-parse.html", null);
        t.printStackTrace();
    }

    /**
     * Reserves lineHeight + 2 for the title bar when hasTitle is true, and the bar height at the
     * bottom, or 10 pixels without soft keys. Example: canvas 320 high, lineHeight 16 and bar 20
     * give topOffset 18 and viewHeight 282. Failures are reported with the stage held in
     * currentStage.
     */
    private void layoutPage(Document doc, int layoutWidth) {
        try {
            currentStage = "lyPD";
            int topOffset = hasTitle(doc.title) ? lineHeight + 2 : 0;
            doc.topOffset = topOffset;
            doc.viewHeight = canvas.getHeight() - topOffset
                - (softKeysEnabled ? bottomBarHeight : 10);
            doc.viewWidth = canvas.getWidth();
            doc.layoutWithin(layoutWidth);

        } catch (Throwable t) {
            showError(currentPage.url, new StringBuffer().append("Layout-").append(currentStage).toString(), t);
        }
    }

    /**
     * Styles a resource menu page as a bordered popup, then sizes it and places it above the
     * soft-key bar on the side of the key that opened it.
     */
    private void styleAndLayoutPage(Document doc, int key) {
        HtmlElement root = doc.root;

        // style for local pages..
        root.style.set(CssStyle.PROP_BORDER_TOP_STYLE, CssStyle.SOLID);
        root.style.set(CssStyle.PROP_BORDER_LEFT_STYLE, CssStyle.SOLID);
        root.style.set(CssStyle.PROP_BORDER_RIGHT_STYLE, CssStyle.SOLID);
        root.style.set(CssStyle.PROP_BORDER_BOTTOM_STYLE, CssStyle.SOLID);
        root.style.set(CssStyle.PROP_BORDER_TOP_WIDTH, IntList.boxed(2));
        root.style.set(CssStyle.PROP_BORDER_LEFT_WIDTH, IntList.boxed(2));
        root.style.set(CssStyle.PROP_BORDER_RIGHT_WIDTH, IntList.boxed(2));
        root.style.set(CssStyle.PROP_BORDER_BOTTOM_WIDTH, IntList.boxed(2));
        Integer borderColor = IntList.boxed(0x606060);
        root.style.set(CssStyle.PROP_BORDER_TOP_COLOR, borderColor);
        root.style.set(CssStyle.PROP_BORDER_LEFT_COLOR, borderColor);
        root.style.set(CssStyle.PROP_BORDER_RIGHT_COLOR, borderColor);
        root.style.set(CssStyle.PROP_BORDER_BOTTOM_COLOR, borderColor);
        
        // Menu links are black and one per line; access-key hints are grey.
        doc.styles.setProperty(PropertyTable.SECTION_GENERAL, "a", CssStyle.PROP_COLOR, IntList.boxed(0));
        doc.styles.setProperty(PropertyTable.SECTION_GENERAL, "a", CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
        doc.styles.setProperty(PropertyTable.SECTION_STYLE, "accKey", CssStyle.PROP_COLOR, IntList.boxed(0x999999));

        // On touch screens, links get font size value 0, table cells get extra vertical padding of
        // a sixth of the default font height, and access-key hints are hidden.
        if (hasTouchScreen()) {
            doc.styles.setProperty(PropertyTable.SECTION_GENERAL, "a", CssStyle.PROP_FONT_SIZE, IntList.boxed(0));

            Integer cellMargin = IntList.boxed(Font.getDefaultFont().getHeight() / 6);
            doc.styles.setProperty(PropertyTable.SECTION_GENERAL, "td", CssStyle.PROP_PADDING_TOP, cellMargin);
            doc.styles.setProperty(PropertyTable.SECTION_GENERAL, "td", CssStyle.PROP_PADDING_BOTTOM, cellMargin);
            
            doc.styles.setProperty(PropertyTable.SECTION_STYLE, "accKey", CssStyle.PROP_DISPLAY, CssStyle.DISPLAY_NONE);
        }
        doc.styles.setProperty(PropertyTable.SECTION_GENERAL, "td", CssStyle.PROP_PADDING_LEFT, IntList.boxed(2));
        root.style.set(CssStyle.PROP_BACKGROUND_COLOR, IntList.boxed(0xe4e8f5));

        // The style table is flattened only after every override above is in place.
        doc.styles = doc.styles.flatten();

        // Widths include the 2 pixel border on each side. The preferred width is used when it
        // fits, otherwise the minimum width capped at the screen: screen 240, preferred 300 and
        // minimum 120 give 124.
        int width = root.getMinWidth() + 4;

        int desiredWidth = root.getPreferredWidth() + 4;
        if (desiredWidth <= getScreenWidth()) {
            width = desiredWidth;
        } else {
            width = Math.min(width, getScreenWidth());
        }

        doc.viewWidth = width;
        doc.viewHeight = getScreenHeight() - bottomBarHeight;
        doc.layoutWithin(Integer.MAX_VALUE);
        // The popup hugs the left edge for the left key and the right edge otherwise; a 124 wide
        // popup on a 240 wide screen starts at x 116.
        doc.popupX = key == leftKey ? 0 : getScreenWidth() - width;

        // A short menu is moved down to sit on the soft-key bar: screen 320, bar 20 and content
        // 100 give topOffset 200 and viewHeight 100.
        int contentHeight = doc.getContentHeight();
        if (contentHeight < doc.viewHeight) {
            doc.topOffset = getScreenHeight() - bottomBarHeight - contentHeight;
            doc.viewHeight = contentHeight;

        }
    }

    protected void setRightLabel(String label) {
        rightLabel = label;
    }

    /**
     * The target is the href of gj-action-link, or of gj-action-id when there is no link, resolved
     * against the current page. Without either, sys:send-jaldeno is used, which resolveUrl
     * rewrites into a send link on the home origin. The focused page's URL goes along as referer.
     */
    protected void sendAction() {
        String id = null;
        HtmlElement actionElement = (HtmlElement)currentPage.elementsById.get("gj-action-link");
        if (actionElement == null) {
            actionElement = (HtmlElement)currentPage.elementsById.get("gj-action-id");
        }
        if (actionElement != null) {
            id = (String)actionElement.attributes.get(AttributeNames.ATTR_HREF);
            if (id != null) {
                id = currentPage.resolveUrl(id);
            }
        }
        if (id == null) {
            id = "sys:send-jaldeno";
        }
        navigateFrom(id, focusedPage.url);
    }

    /**
     * Builds a 30 pixel wide strip with one gradient colour per row; paint tiles it across the
     * bottom bar, so the gradient is computed only once.
     */
    private void createBarImage() {
        int[] gradient = new int[bottomBarHeight];
        GraphicsUtil.fillGradient(0xFFFFFF, -1, gradient, false);
        
        int[] pixels = new int[30 * bottomBarHeight];

        for (int y = 0; y < bottomBarHeight; ++y) {
            for (int x = 0; x < 30; ++x) {
                pixels[x + y * 30] = gradient[y];
            }
        }
        barImage = Image.createRGBImage(pixels, 30, bottomBarHeight, true);
    }

    // ---------------------------------------------------------------------
    // UI
    // ---------------------------------------------------------------------

    private Document loadResourcePage(String path, int key) throws IOException, LoadException {
        // Loads an HTML file packaged with the application as a popup page: its URL gets a
        // resource:/ prefix, its links resolve against homeUrl, and it is styled for the soft key
        // that opened it.
        InputStream stream = getClass().getResourceAsStream(path);
        
        Document doc = new Document((byte) 1, this);
        
        doc.load(new HttpRequest("resource:/" + path, null), stream);
        doc.setBaseUrl(homeUrl);
        styleAndLayoutPage(doc, key);
        return doc;
    }

    private void loadMenuPage() throws IOException, LoadException {
        final String path = "/menuleft.html";
        leftMenuPage = loadResourcePage(path, leftKey);
    }

    /**
     * Synchronized with loadRequest, so a load cannot start in the middle of a paint. Draws in
     * layers: white background, page or running transition, title bar, open menu, soft-key bar,
     * loading strip, labels, indicator and the optional crosshair.
     */
    public synchronized void paint(Graphics g) {
        if (scrollStep == 0) {
            scrollStep = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        }
        final Document currentDocument = currentPage;

        if (viewState.state == 2) {
            viewState.stop();
        }
        
        // A page still loading is laid out again as content arrives, but only when no transition
        // is running or the page asks for a relayout.
        if (currentDocument.isLoading()
         && (viewState.state == 0
          || currentDocument.needsRelayout())) {
            layoutPage(currentDocument, 500000);
        }

        g.setColor(0xffffff);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

        if (viewState.state != 0) {
            viewState.paint(g);

        } else {
            try {
                if (currentDocument != null) {

                    currentDocument.paint(g);
                    currentDocument.paintOverlay(g);
                    
                } else {
                    g.setColor(0xff0000);
                    g.fillRect(getScreenWidth() / 2 - 5, getScreenHeight() / 2 - 5, 10, 10);
                }
            } catch (Throwable t) {
                showError(currentDocument.url, "Paint", t);
                return;
            }
        }

        paintTitleBar(g);
        
        // An open menu is drawn over the page and the title bar.
        if (focusedPage != currentDocument) {
            focusedPage.paint(g);
            focusedPage.paintOverlay(g);
        }

        if (barImage != null) {
            GraphicsUtil.tileImage(g, barImage, 0, getScreenHeight() - bottomBarHeight,
                getScreenWidth(), bottomBarHeight, true, false);
        }
        // The moving strip is drawn while the loader has pending work.
        if (loader.hasPending()) {
            paintScrollingImage(g);
        }
        if (softKeysEnabled) {
            paintSoftKey(g, leftKey);
            paintSoftKey(g, rightKey);
        }
        
        paintIndicator(g);
        
        if (showPointer) {
            if (pointerX >= 0 && pointerY >= 0) {
                g.setColor(0x000000);
                g.drawLine(pointerX, 0, pointerX, getScreenHeight());
                g.drawLine(0, pointerY, getScreenWidth(), pointerY);
            }
        }
    }

    /**
     * The left label is shifted by the indicator icon width while the icon shows; the right label
     * ends 8 pixels plus its width from the right edge. The focused menu's key gets the alternate
     * background and dark text. Nothing is drawn without a label, which happens for the right key
     * on internal pages.
     */
    private void paintSoftKey(Graphics g, int key) {
        int xshift = 0;
        Document menuPage;
        String label;
        int sprite;

        if (key == rightKey) {
            menuPage = rightMenuPage;
            label = rightLabel;
            sprite = Graphics.TOP | Graphics.LEFT;
        } else {

            menuPage = leftMenuPage;
            label = leftMenuLabel;
            sprite = Graphics.TOP | Graphics.RIGHT;

            // leave room for the indicator icon
            if (indicatorFrame != -1) {
                xshift += GraphicsUtil.mailHotImage.getWidth();
            }
        }

        if (label == null) {
            return;
        }

        int width = xshift + labelFont.stringWidth(label);
        int ex = key == rightKey ? getScreenWidth() - width - 8 : 0;

        Image background;
        int[] slices;
        int textColor;
        
        if (focusedPage == menuPage) {
            background = GraphicsUtil.defaultMenuImage;
            slices = GraphicsUtil.defaultMenuPatch;
            textColor = 0x303030;
        } else {
            background = GraphicsUtil.menuImage;
            slices = GraphicsUtil.menuPatch;
            textColor = 0xffffff;
        }
        
        GraphicsUtil.drawNinePatch(g, background, slices,
            sprite, ex, getScreenHeight() - bottomBarHeight, width + 8, bottomBarHeight);

        g.setColor(textColor);
        g.setFont(labelFont);
        g.drawString(label, ex + 4, getScreenHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * The title bar is shown for any non-empty title, and always while thread info is on.
     */
    public boolean hasTitle(String title) {
        return threadInfoEnabled || (title != null && title.length() > 0);
    }

    private void paintTitleBar(Graphics g) {
        String title = currentPage.title;

        if (!hasTitle(title)) {
            return;
        }
        
        // In thread info mode the title is replaced by the loader's thread states and the current
        // stage, separated by '|'.
        if (threadInfoEnabled) {
            StringBuffer states = new StringBuffer();
            for (int i=0; i<loader.threadStates.length; ++i) {
                if (i>0) {
                    states.append('|');
                }
                states.append(loader.threadStates[i]);
            }
            states.append('|').append(currentStage);
            title = states.toString();
        }

        // The page icon, if any, is drawn at the left, and the title starts one pixel after it.
        int titleX = currentPage.icon != null ? currentPage.icon.getWidth() + 1 : 0;
        final int titleY = 2;
        int width = getScreenWidth() - titleX;
        
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getScreenWidth(), lineHeight);
        
        int gradientTextColor=0;
        if (currentPage.titleBar != null) {
            currentPage.titleBar.paintBackground(g, 0, 0, getScreenWidth(), lineHeight);
            gradientTextColor = currentPage.titleBar.style.getInt(CssStyle.PROP_COLOR);
        }

        g.setColor(gradientTextColor);
        g.setFont(titleFont);

        if (currentPage.icon != null) {
            g.drawImage(currentPage.icon, 0, 0, 0);
        }

        final int viewWidth = width;
        width = titleFont.stringWidth(title);
        
        // Ticker: the text moves one pixel per animation tick, and a second copy follows one space
        // later so it wraps without a gap. Example: title 300 wide, space 4 and tick 310 give a
        // period of 304 and an offset of 6. The clip is saved and restored around it.
        if(width > viewWidth) {
            // too wide: scroll the title as a ticker
            int clipX=g.getClipX();
            int clipY=g.getClipY();
            int clipWidth=g.getClipWidth();
            int clipHeight=g.getClipHeight();
            
            g.clipRect(titleX, titleY, viewWidth, titleFont.getHeight());
            
            final int spaceWidth = titleFont.stringWidth(" ");
            
            width += spaceWidth;

            int offset = animationTick % width;
            int x = titleX - offset;
                
            g.drawString(title, x, titleY, Graphics.LEFT | Graphics.TOP);
            g.drawString(" ", x + width - spaceWidth, titleY, Graphics.LEFT | Graphics.TOP);
            g.drawString(title, x + width, titleY, Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX,clipY,clipWidth,clipHeight);
        } else {
            g.drawString(title, titleX + (viewWidth / 2), titleY, Graphics.TOP | Graphics.HCENTER);
        }

        // Here width holds the title text width, so the separator line is drawn only under a
        // non-empty title.
        if (width > 0) {
            g.setColor(0x2b4c90);
            g.drawLine(0, lineHeight, getScreenWidth(), lineHeight);
        }
    }

    /**
     * Moves the loading image two pixels per tick, starting one image width to the left so the
     * left edge stays covered. Example: image 20 wide and tick 13 give offset 6 and a first tile
     * at x -14.
     */
    private void paintScrollingImage(Graphics g) {
        final Image image = GraphicsUtil.loadingImage;
        int width = image.getWidth();
        int height = image.getHeight();
        int left = 0;
        int offset = animationTick * 2 % width;
        GraphicsUtil.tileImage(g, image, left + offset - width, getScreenHeight() - height, getScreenWidth() - offset + width, height, true, false);
    }
    
    /**
     * animate wins over show: animating starts at frame 1, show alone gives the still frame 0, and
     * neither hides the icon.
     */
    public void setIndicator(boolean show, boolean animate) {
        indicatorFrame = -1;
        if (show) {
            indicatorFrame = 0;
        }
        if (animate) {
            indicatorFrame = 1;
        }
    }
    
    /**
     * Places the icon just right of the left label and lifts it by the table value for the current
     * frame. Animated frames count up from 1; after frame 120 the counter drops to 0, so the icon
     * comes to rest after four passes.
     */
    protected void paintIndicator(Graphics g) {
        if (!softKeysEnabled) {
            return;
        }
        if (indicatorFrame == -1) {
            return;
        }
        g.drawImage(GraphicsUtil.mailHotImage,
            labelFont.stringWidth(leftMenuLabel) + 6, getScreenHeight() - bottomBarHeight / 2
            - sineTable[indicatorFrame % sineTable.length], Graphics.VCENTER | Graphics.LEFT);
        
        if (indicatorFrame > 0) {
            ++indicatorFrame;
        }
        if (indicatorFrame > sineTableBytes) {
            indicatorFrame = 0;
        }
    }

    
    // ---------------------------------------------------------------------
    // navigation
    // ---------------------------------------------------------------------

    protected void onSizeChanged(int width, int height) {
        // Only the current page is laid out again; an open menu keeps its old layout.
        currentPage.layout();
        refresh();
    }

    // typing "#999#" while the left menu has focus opens the debug menu
    protected void handleKey(int key) {
        if (key == '#') {
            if (keyBuffer == 0xa999
                    && focusedPage == leftMenuPage) {
                keyBuffer = 0;
                openDebugMenu();
                return;
            } else {
                keyBuffer = 10;
            }
        } else {
            // Each other key shifts in one nibble: '#','9','9','9' build 0xa, 0xa9, 0xa99 and
            // 0xa999, and the next '#' matches. Unless the debug menu opened, the key still gets
            // its normal handling below.
            keyBuffer = (keyBuffer << 4) | (key - '0');
        }

        // Keys are ignored while the current page is loading, apart from the debug sequence above.
        if (currentPage.isLoading()) {
            return;
        }
        
        try {
            HtmlElement e = focusedPage.getFocusedElement();
            if (e != null && e instanceof InputControl) {
                InputControl control = ((InputControl)e);

                byte controlType = control.controlType;
                // A printable key on a focused text, textarea or password control activates that
                // control and follows it instead of navigating.
                if ((controlType == InputControl.TYPE_TEXT
                  || controlType == InputControl.TYPE_TEXTAREA
                  || controlType == InputControl.TYPE_TEXT_PASSWORD)
                        && key >= ' ' && key <= 0x7e) {

                    focusedPage.setActive(true);
                    followFocusedLink();

                    return;
                }
            }
            
            // The page gets the first claim on a key. Then fixed keys apply: '*' or clear goes
            // back, the soft keys open the left menu or send the action, and '0' goes home. Only
            // after those are game actions mapped.
            if (focusedPage.acceptsKey(key)) {
                followFocusedLink();
                
            } else if (key == '*' || key == clearKey) {
                goBack();
                
            } else if (key == leftKey) {
                // The menu is loaded on first use; a load failure throws and is printed by the
                // catch below.
                if (leftMenuPage == null) {
                    loadMenuPage();
                }
                
                switchToPage(leftMenuPage);

            } else if (key == rightKey) {
                sendAction();
                
            } else if (key == '0') {
                navigateFrom("sys:home", null);

            } else {
                switch (mapKeyToAction(key)) {
                    case Canvas.UP:
                        focusedPage.moveFocusUp(scrollStep);
                        break;
                    case Canvas.LEFT:
                        focusedPage.scrollUp();
                        break;
                    case Canvas.RIGHT:
                        focusedPage.scrollDown();
                        break;
                    case Canvas.DOWN:
                        focusedPage.moveFocusDown(scrollStep);
                        break;
                    case Canvas.FIRE:
                        focusedPage.setActive(true);
                        followFocusedLink();
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void onKeyDown(int key) {
        handleKey(key);
    }

    protected void onKeyUp(int key) {
        focusedPage.setSelected(false);
    }
    
    /**
     * Choosing the page that already has focus, or null, returns focus to the current page, so the
     * same soft key toggles its menu. A newly focused page starts with focus on element 0.
     */
    protected void switchToPage(Document page) {
        // a certain pattern of menu toggles opens the debug menu
        navSequence = (navSequence << 1);
        if (page == leftMenuPage) {
            navSequence |= 1;
        }
        // The low 10 bits must read 1001110000 from oldest to newest: left menu, two other
        // switches, three left-menu switches, then four other switches.
        if ((navSequence & ((1 << 10) - 1)) == 0x270) {
            navSequence = 0;
            openDebugMenu();
        }

        if (focusedPage != page && page != null) {
            if (page != null) {
                page.setFocus(0);
                focusedPage = page;
            }
        } else {
            focusedPage = currentPage;
        }
        refresh();
    }

    /**
     * Mode 0 pops only the current page's entry, unless that page is marked skipHistory, and
     * returns it for reload. Mode 1 also pops the current entry, then keeps popping until it finds
     * an entry that is neither an error page nor a bkm: marker.
     */
    private HttpRequest popNavigation(int mode) {

        String curUrl = null;
        String curReferer = null;
        
        if (!navStack.isEmpty() && !currentPage.skipHistory) {
            curUrl = (String) navStack.pop();
            curReferer = (String) navStack.pop();
        }

        if (mode == 0) {
             return new HttpRequest(curUrl, curReferer);
        }

        // go to the first entry that is not an error page or bookmark marker

        String url = null;
        String referer = null;
        
        while (!navStack.isEmpty()) {
            url = (String)navStack.pop();
            referer = (String)navStack.pop();
            
            if (!url.startsWith("resource://error-")
             && !url.startsWith("bkm:")) {
                break;
            }
        }

        // if the current page's parent is in the stack, go back to it

        if (currentPage != null
         && currentPage.parentUrl != null) {

            // Scans only URL slots, which sit at odd indices, from the top down. On a match the
            // stack is cut back to that URL and its referer is popped, so everything above the
            // parent is dropped.
            int pIndex = -1;
            for (int j= navStack.size() - 1; j >= 0; j -= 2) {
                if (currentPage.parentUrl.equals(navStack.elementAt(j))) {
                    pIndex = j;
                    break;
                }
            }
            if (pIndex != -1) {
                url = currentPage.parentUrl;

                navStack.setSize(pIndex);

                referer = (String)navStack.pop();
                
                return new HttpRequest(url, referer);
            }
        }

        // With nothing to go back to, the current entry is pushed back so history is left as it
        // was.
        if (url == null && curUrl != null) {
            navStack.push(curReferer);
            navStack.push(curUrl);
        }

        return new HttpRequest(url, referer);
    }
    
    /**
     * With no earlier entry it goes home; otherwise it loads the earlier page with method 2 and a
     * slide from side 4. That page pushes its entry again when it loads, which keeps the stack in
     * step.
     */
    public void goBack() {
        HttpRequest req = popNavigation(1);
        if (req.url == null) {
            navigateFrom("sys:home", null);
        } else {
            req.method = 2;
            navigateWithMode(req, ViewTransition.TRANSITION_SLIDE, 4);
        }
    }

    public void loadEntry(HttpRequest req) {
        pushNavigation(req.url, req.referer, req.fragment);
    }
    public void recordVisit(String url, String referer) {
        pushNavigation(url, referer, (String)null);
    }
    /**
     * The referer goes in first so the URL is on top, and fragments are stored as url#fragment.
     * Above 50 elements the oldest pair at the bottom, referer then URL, is removed.
     */
    private void pushNavigation(final String url,final String referer,final String fragment) {
        navStack.push(referer);
        if (fragment != null) {
            navStack.push(new StringBuffer().append(url).append('#').append(fragment).toString());
        } else {
            navStack.push(url);
        }
        if (navStack.size() > 50) {
            navStack.removeElementAt(0);
            navStack.removeElementAt(0);
        }
    }

    /**
     * Posted pages are not reloaded. The current entry is popped because the reloaded page pushes
     * it again when it arrives; the request uses method 1 and a zoom-into transition from side 3.
     */
    protected void reload() {
        try {
            if (currentPage.skipHistory) {
                return;
            }

            HttpRequest request = popNavigation(0);
            request.method = 1;
            navigateWithMode(request, ViewTransition.TRANSITION_ZOOM_INTO, 3);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Builds a contact form from pageFactory: NU for numbers, EM for e-mails, EN for the full
     * form, and any other kind for details. The form is shown at once without a transition or a
     * load, and the current URL is recorded with no referer so going back returns to it.
     */
    public void openPage(final String kind,final String action,final String title,final boolean multiple,final boolean checked) {
        Document result = null;
        if (kind.equals("NU")) {
            result = pageFactory.buildNumbersForm(action, title, multiple, checked);

        } else if (kind.equals("EM")) {
            result = pageFactory.buildEmailsForm(action, title, multiple, checked);
            
        } else if (kind.equals("EN")) {
            result = pageFactory.buildFullForm(action, title, multiple, checked);
            
        } else {
            result = pageFactory.buildDetailsForm(action, title, multiple, checked);
            
        }
        result.browser = this;
        result.layout();
        recordVisit(currentPage.url, null);
        currentPage = result;
        focusedPage = result;
        refresh();
    }

    public void submitFormPost(String url) {
        byte[] data = pageFactory.encodeContacts();
        // Nothing is posted when the factory has no encoded data.
        if (data == null) {
            return;
        }
        loadRequest(new HttpRequest(url, null, data, null), true);
    }
    
    /**
     * Both this and applyRule hand the text to the factory and then go back to the previous page.
     */
    public void applyFilter(String contacts) {
        pageFactory.parseContacts(contacts);
        goBack();
    }
    
    public void applyRule(String vcard) {
        pageFactory.loadContacts(vcard);
        goBack();
    }
    
    /**
     * The transition kind and side are set before loading so processResponse starts the matching
     * animation. The current page is deactivated, and the refresh load clears its layout.
     */
    private void navigateWithMode(HttpRequest request, int kind, int side) {
        currentPage.setActive(false);

        viewState.kind = kind;
        viewState.side = side;

        loadRequest(request, true);
    }

    // handles javascript:history.go(), jaldeno:, sys:, contacts: and sms urls;
    // returns null when the url was handled here
    protected String resolveUrl(String url) {

        // done stays true for URLs handled here. Only bookmark and send rewrites and ordinary URLs
        // fall through and are returned; unknown jaldeno: and sys: URLs do nothing and return
        // null.
        boolean done = true;
        if ("javascript:history.go(-1)".equals(url)) {
            goBack();
        } else if ("javascript:history.go(0)".equals(url)) {
            reload();
        } else if (url.startsWith("jaldeno:")) {

          if ("jaldeno:config".equals(url)
          || "jaldeno:debug".equals(url)) {
            openDebugMenu();
          }
        } else if (url.startsWith("sys:")) {
            // Already on the home page, it scrolls to the top and closes any menu; otherwise
            // history is cleared and home loads with a slide from side 6.
            if ("sys:home".equals(url)) {
                if (currentPage != null && homeUrl.equals(currentPage.url)) {
                    currentPage.setScroll(0);
                    focusedPage = currentPage;
                } else {
                    navStack.removeAllElements();
                    HttpRequest req = new HttpRequest(homeUrl, null);
                    req.method = 2;
                    navigateWithMode(req, ViewTransition.TRANSITION_SLIDE, 6);
                }
            } else if ("sys:retry".equals(url)) {
                // History is cleared and the last failed URL is retried once, since retryUrl is
                // reset before navigating.
                navStack.removeAllElements();
                if (retryUrl != null) {
                    String lastUrl = retryUrl; retryUrl = null;
                    navigateFrom(lastUrl, null);
                } else {
                    navigateFrom("sys:home", null);
                }
            } else if (url.equals("sys:bookmark")) {
                // Both rewrites build a service URL on the home origin carrying the encoded
                // current URL and title, and return it for a normal load.
                String base = HttpUtil.getOrigin(homeUrl);
                url = base+"/g/nav/bookmark/?url=" + HttpUtil.urlEncode(currentPage.url);
                if (currentPage.title != null) {
                    url += "&title="+HttpUtil.urlEncode(currentPage.title);
                }
                done = false;
            } else if (url.equals("sys:send-jaldeno")) {
                String base = HttpUtil.getOrigin(homeUrl);
                url = base+"/g/nav/send-jaldeno/?url=" + HttpUtil.urlEncode(currentPage.url);
                if (currentPage.title != null) {
                    url += "&title=" + HttpUtil.urlEncode(currentPage.title);
                }
                done = false;
            } else if (url.equals("sys:quit")) {
                quit();
            } else if (url.startsWith("sys:dbg-")) {
                handleDebugCommand(url);
            }
        } else if (url.startsWith("contacts:")) {
            // Strips the 9 character contacts: prefix and resolves the rest against the focused
            // page before opening a details form.
            openPage("detail",focusedPage.resolveUrl(url.substring(9)),"details",true,false);
        } else if (url.startsWith("resource://sms:")) {
            final int start = "resource://".length() + 4;
            int k = url.indexOf("?", start);
            if (k != -1) {
                sendSms(url.substring(start,k),url.substring(k+1));
            } else {
                sendSms(url.substring(start),"");
            }
            goBack();
        } else {
            done = false;
        }
        return done ? null : url;
    }

    // follows the focused link, with a transition picked from its "gjt-" class

    protected void followFocusedLink() {
        try {
            navSequence = 0;

            String href = focusedPage.getLocation();
            if (href == null) {
                return;
            }
            // A second follow of the same href is ignored until onData resets lastFollowedUrl.
            if (lastFollowedUrl != null
                    && lastFollowedUrl.equals(href)) {
                return;
            }
            lastFollowedUrl = href;

            HtmlElement e;
            String classes;

            int moveDir;
            int transition;

            // Defaults: from the left menu a slide from side 6, otherwise zoom-into from side 5.
            if (focusedPage == leftMenuPage) {
                transition = ViewTransition.TRANSITION_SLIDE;
                moveDir = 6;
            } else {
                transition = ViewTransition.TRANSITION_ZOOM_INTO;
                moveDir = 5;
            }

            e = focusedPage.getFocusedElement();
            if (e == null) {
                return;
            }

            classes = e.getStringAttribute(AttributeNames.ATTR_CLASS, "");
            
            int xIndex = classes == null ? -1 : classes.indexOf("gjt-");
            if (xIndex != -1) {
                xIndex += "gjt-".length();

                // Longer names are tested before their prefixes, so up-left is not taken for up.
                // Class "item gjt-slide-down-left" gives a slide from side 3, and an unknown
                // direction gives side 5.
                if (classes.startsWith("slide-", xIndex)) {
                    xIndex += "slide-".length();
                    transition = ViewTransition.TRANSITION_SLIDE;

                    if (classes.startsWith("up-left", xIndex)) {
                        moveDir = 8;
                    } else if (classes.startsWith("up-right", xIndex)) {
                        moveDir = 6;
                    } else if (classes.startsWith("up", xIndex)) {
                        moveDir = 7;
                    } else if (classes.startsWith("down-left", xIndex)) {
                        moveDir = 3;
                    } else if (classes.startsWith("down-right", xIndex)) {
                        moveDir = 1;
                    } else if (classes.startsWith("down", xIndex)) {
                        moveDir = 2;
                    } else if (classes.startsWith("right", xIndex)) {
                        moveDir = 4;
                    } else {
                        moveDir = 5;
                    }

                } else if (classes.startsWith("zoom-", xIndex)) {
                    xIndex += "zoom-".length();

                    // Zoom transitions use side 0: zoom-out for out, zoom-in for anything else.
                    moveDir = 0;
                    if (classes.startsWith("out", xIndex)) {
                        transition = ViewTransition.TRANSITION_ZOOM_OUT;
                    } else {
                        transition = ViewTransition.TRANSITION_ZOOM_IN;
                    }

                } else if (classes.startsWith("appear", xIndex)) {
                    transition = ViewTransition.TRANSITION_ZOOM_INTO;
                    moveDir = 0;
                }

            } else if (href.equals(focusedPage.prevUrl)) {
                // A link back to the page's prevUrl slides from side 4, as goBack does.
                transition = ViewTransition.TRANSITION_SLIDE;
                moveDir = 4;
            }

            viewState.kind = transition;
            viewState.side = moveDir;
            
            // Focus returns to the current page before navigating, so an open menu closes and the
            // current page's URL becomes the referer.
            focusedPage = currentPage;
            navigateFrom(href, focusedPage.url);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Records the press for drag, swipe and tap handling on release. Taps in the bottom bar act as
     * soft-key presses: the left one within its label width plus 8 pixels, the right one within
     * that distance of the right edge.
     */
    protected void onPointerPressed(int px, int py) {
        pointerX = px;
        pointerY = py;

        if (currentPage.isLoading()) {
            return;
        }
        if (py > getScreenHeight() - bottomBarHeight) {
            if (leftMenuLabel != null
                    && px <= labelFont.stringWidth(leftMenuLabel) + 8) {
                handleKey(leftKey);
            } else if (rightLabel != null
                    && px >= getScreenWidth() - labelFont.stringWidth(rightLabel) - 8) {
                handleKey(rightKey);
            }
            
        } else {

            // a tap outside an open menu closes it
            if (focusedPage != currentPage) {

                // The right menu covers x from popupX and y from its topOffset; the left menu
                // covers x up to its width. A tap outside closes the menu, and the tap then goes
                // to the current page.
                if ((focusedPage == rightMenuPage
                        && (px < rightMenuPage.popupX
                            || py < rightMenuPage.topOffset))
                   || (focusedPage == leftMenuPage
                     &&  (px > leftMenuPage.getWidth()
                       || py < leftMenuPage.topOffset))) {
                    focusedPage = currentPage;
                    refresh();
                }
            }
                                      
            // The touched element gets focus and is shown active; -1 means nothing was hit.
            hoverIndex = focusedPage.hitTest(px, py);
            if (hoverIndex != -1) {
                focusedPage.setFocus(hoverIndex);
                focusedPage.setActive(true);
            }
        }
        pressX = px;
        pressY = py;
        pressTime = System.currentTimeMillis();
        lastDragY = py;
    }

    protected void onPointerDragged(int px, int py) {

        pointerX = px;
        pointerY = py;

        if (currentPage.isLoading()) {
            return;
        }
        // While the finger stays on the pressed element, a move of more than lineHeight from the
        // press cancels the tap; otherwise nothing scrolls.
        if (hoverIndex != -1
                && focusedPage.hitTest(px, py) == hoverIndex) {
            if (Math.abs(px - pressX) > lineHeight
             || Math.abs(py - pressY) > lineHeight) {

                focusedPage.setFocus(-1);
                hoverIndex = -1;
            }
            lastDragY = py;
            return;
        }

        int dragDelta = lastDragY - py;

        if (hoverIndex != -1) {
            focusedPage.setFocus(-1);
            hoverIndex = -1;
        }

        // Scrolls 1.5 times the finger movement, so dragging up 10 pixels scrolls 15. Integer
        // division keeps a 1 pixel move at 1.
        int distance = (dragDelta * 3/2);
        if (Math.abs(distance) >= 1) {
            lastDragY = py;

            focusedPage.scrollBy(distance);
        }

        focusedPage.setSelected(true);
    }

    protected void onPointerReleased(int px, int py) {
        pointerX = -1;
        pointerY = -1;

        // A horizontal swipe over half the screen width, with vertical travel under that and
        // within 1000 ms, navigates; on a 240 wide screen it needs more than 120 pixels. It is
        // tested before the loading check, so swipes work while a page loads.
        int sensibility = 50 * getScreenWidth() / 100;
        if (Math.abs(px - pressX) > sensibility
                && Math.abs(py - pressY) < sensibility
                && System.currentTimeMillis() - pressTime < 1000) {
            
            // A right swipe goes to prevUrl, or back when there is none; a left swipe goes to
            // nextUrl and does nothing without one.
            if (px > pressX) {
                // swipe from left to right -> return
                if (focusedPage.prevUrl == null) {
                    goBack();
                } else {
                    HttpRequest req = new HttpRequest(focusedPage.prevUrl, focusedPage.url);
                    req.method = 2;
                    navigateWithMode(req, ViewTransition.TRANSITION_SLIDE, 4);
                }
            } else {
                // swipe from right to left -> go forward
                if (focusedPage.nextUrl != null) {
                    HttpRequest req = new HttpRequest(focusedPage.nextUrl, focusedPage.url);
                    req.method = 2;
                    navigateWithMode(req, ViewTransition.TRANSITION_SLIDE, 5);
                }
            }
            return;
        }
        
        if (currentPage.isLoading()) {
            return;
        }
        
        focusedPage.setSelected(false);
        
        // Releases in the bottom bar beyond 4/5 of the width or in its left half only clear
        // selection through onKeyUp, since soft keys acted on press. A drag ends with the
        // remaining movement scrolled, and a tap follows the link only if released on the same
        // element.
        if (px > getScreenWidth() * 4/5 && py > getScreenHeight() - bottomBarHeight) {
            
            onKeyUp(rightKey);
            
        } else if (px < getScreenWidth() / 2 && py > getScreenHeight() - bottomBarHeight) {
            
            onKeyUp(leftKey);
            
        } else if (hoverIndex == -1) {
            focusedPage.scrollBy(lastDragY - py);
            
        } else if (focusedPage.hitTest(px, py) == hoverIndex) {
            followFocusedLink();
        }
    }

    // ---------------------------------------------------------------------
    // RequestListener
    // ---------------------------------------------------------------------

    public void onData(HttpRequest request, InputStream data) {
        // The first real http response switches error 600 handling from the connection page to the
        // generic one.
        if (!httpLoaded
        && request.url.startsWith("http")) {
            httpLoaded = true;
        }
        processResponse(request, data);
        // Cleared after the page is processed so the same link can be followed again.
        lastFollowedUrl = null;
    }

    /**
     * Redirects stop with error 601 after 20. A redirect from the home site to a path starting
     * with /p/http records a bkm: marker, which popNavigation skips when going back.
     */
    public void onLocation(HttpRequest request, String redirectUrl) {
        if (request.getRedirectCount() >= 20) {
            onError(request, 601, HttpUtil.getMessage("err.601.reason"));
            return;
        }
        if (request.url.startsWith(homeUrl)
                && HttpUtil.stripAuthority(redirectUrl).startsWith("/p/http")) {
            recordVisit(new StringBuffer().append("bkm:").append(request.url).toString(), null);
        }
        loadRequest(request.redirect(redirectUrl), false);
    }

    /**
     * Publishes code, URL and reason in cachedValues for the error page, then picks it: 600 before
     * any http response shows the connection page for the current language, 404 its own page, and
     * anything else the generic page with sys:retry armed for this URL.
     */
    public void onError(HttpRequest request, int code, String reason) {

        final Hashtable table = LazyLoadingPage.cachedValues;
        
        table.clear();
        table.put("error-code", String.valueOf(code));
        table.put("error-url", request.url);
        table.put("error-reason", reason == null ? "unknown" : reason);
        
        if (code == 600 && !httpLoaded) {

            navigateFrom(new StringBuffer()
                .append("resource://")
                .append("error_cnx_")
                .append(language)
                .append(".html").toString(), null);
            
        } else if (code == 404) {
            
            navigateFrom("resource://error-404.html", null);
            
        } else {

            retryUrl = request.url;
            navigateFrom("resource://error-http.html", null);
            
        }
    }

    /**
     * Adds a Debug link at the top of the left menu and restyles it; a menu load failure is
     * ignored here. Each call adds another link.
     */
    protected void openDebugMenu() {
        if (leftMenuPage == null) {
            try {
                loadMenuPage();
            } catch (Exception x) {
            }
        }
        HtmlElement link = leftMenuPage.createElement(AttributeNames.ATTR_A);
        link.setAttribute(AttributeNames.ATTR_HREF, "sys:dbg-main");
        link.appendChild(new WrappedText(leftMenuPage, "Debug"));

        HtmlElement root = leftMenuPage.root;
        root.insertBefore(link, root.firstChild);
        leftMenuPage.layout();

        styleAndLayoutPage(leftMenuPage, leftKey);
    }
    

    /**
     * Shows an HTML string as if it had been fetched, by feeding it to onData as text/html with
     * the focused page as referer. getBytes uses the platform default encoding.
     */
    public void showHtml(String url, String html) {
        HttpRequest request = new HttpRequest(url, focusedPage.url);
        request.contentType = "text/html";
        onData(request, new ByteArrayInputStream(html.getBytes()));
    }

    private void showMessage(String message, String link) {
        if (link == null) {
            // The OK link defaults to going back.
            link = "javascript:history.go(-1)";
        }
        showHtml("resource://base", "<body><p><b>" + message + "</b></p><center><a href='" + link + "'>OK</a></center></body>");
    }
    
    /**
     * Dispatches sys:dbg- commands. The thread info toggle and logout show the debug page again
     * through sys:dbg-main.
     */
    private void handleDebugCommand(String url) {
        if (url.equals("sys:dbg-main")) {
            showDebugPage();
        } else if (url.equals("sys:dbg-logs")) {
            showLogs();

        } else if (url.equals("sys:dbg-cacheInfo")) {
            showCacheInfo();

        } else if (url.equals("sys:dbg-clearCache")) {
            clearCache();
            
        } else if (url.equals("sys:dbg-cellInfo")) {
            showCellInfo();

        } else if (url.equals("sys:dbg-logout")) {
            loader.clearAuth();
            navigateFrom("sys:dbg-main", null);

        } else if (url.equals("sys:dbg-threadInfo")) {
            threadInfoEnabled = !threadInfoEnabled;
            navigateFrom("sys:dbg-main", null);
            
        } else if (url.equals("sys:dbg-snoop")) {
            navigateFrom(new StringBuffer().append(homeUrl).append("../_snoop_").toString(), null);
            
        } else if (url.equals("sys:dbg-props")) {
            showProperties();

        } else if (url.equals("sys:dbg-ptfreq")) {
            showPlatformRequest();

        } else if (url.equals("sys:dbg-update")) {
            openExternal("http://dev.example/app/");
            quit();

        } else if (url.equals("sys:dbg-mma")) {
            runMmaTest();

        } else if (url.equals("sys:dbg-showPtr")) {
            showPointer = true;

        } else if (url.equals("sys:dbg-gc")) {
            // Runs the collector twice with short pauses before showing the memory figures again.
            System.gc();
            HttpUtil.sleep(100);
            System.gc();
            HttpUtil.sleep(100);
            showDebugPage();

        }
    }

    private void runMmaTest() {
        if (mmaHandler != null) {
            mmaHandler.writeDiagnostics(this);
        }
    }
    
    /**
     * Free and total memory and the thread info flag are captured when the page is built.
     */
    private void showDebugPage() {
        showHtml("sys:dbg-main",
                new StringBuffer()
                .append("<body>"
                + "<h1>Tests</h1>"
                + "<a href='exthttp://dev.example/app'>Update application</a><br/>"
                + "<a href='sys:dbg-update'>Update application + quit</a><br/>"
                + "<a href='exthttp://m.staging.portal.example/h/signup'>Go to m.staging.portal.example</a><br/>"
                + "<a href='exthttp://dev.example/music/Latin_hope.mp3'>mp3 player externe</a><br/>"
                + "<form action='http://mac.dev.example/' method='post' enctype='multipart/form-data'>"
                + "<a href='sys:dbg-mma'>Test MMA</a> "
                + "<input name='camera' type='file' onchange='jaldeno.updateImagePreview(preview)'/> "
                + "<input type='submit' value='Ok'/></form>"
                + "<a href='sys:dbg-showPtr'>Show pointer</a><br/>"
                + "<hr/><h1>System info</h1>"
                + "<a href='sys:dbg-logs'>Show logs</a><br/>"
                + "<a href='sys:dbg-threadInfo'>Show thread activity</a>: "+threadInfoEnabled+"<br/>"
                + "<a href='sys:dbg-cacheInfo'>Cache management</a><br/>"
                + "<a href='sys:dbg-logout'>Log out</a> ("
                    + userName + ")<br/>"
                + "<a href='sys:dbg-snoop'>Snoop</a><br/>"
                + "<a href='sys:dbg-props'>System properties</a><hr/>"
                + "<a href='sys:dbg-cellInfo'>Cell information</a><hr/>"
                + "<a href='sys:dbg-ptfreq'>Test platform request</a><br/>"
                + "<a href='exthttp://m.portal.example'>Test external browser</a><br/>"
                + "<hr/>Memory:<br/> free:  " + Runtime.getRuntime().freeMemory()
                    + "<br/>"
                + " total: " + Runtime.getRuntime().totalMemory()
                    + "<br/>"
                + "<a href='sys:dbg-gc'>Garbage collect</a><br/>"
                + "<hr/>Can send SMS: " + canSendSms()
                    + "<br/>"
                + "<img id='preview' src='resource://jaldeno.png'/><br/>"
                + "<a href='sys:home'>Home</a>"
                + "</body>").toString());
    }
    
    public void showLogs() {
        showHtml("sys:dbg-logs", "<body>Sorry, only available in this version</body>");
    }
    
    private void showCacheInfo() {
        CacheStore cacheStore = loader.cache;
        showHtml("sys:dbg-cacheInfo", 
             new StringBuffer().append("<body><a href='sys:dbg-clearCache'>Clear cache</a><br/>").append("(").append(cacheStore.getClass()).append(")").append("</body>").toString());
    }
    
    /**
     * Reports success or the exception message through showMessage, whose OK link goes back.
     */
    private void clearCache() {
        try {
            loader.cache.sync();
            showMessage("Cache cleared", null);
            
        } catch (Exception x) {
            showMessage(new StringBuffer().append("Failed to clear cache: ").append(x.getMessage()).toString(), null);
        }
    }
    
    private void showCellInfo() {
        
        // Lists each name=value pair from buildCellQuery, with the value URL-decoded and wrapped
        // in CDATA.
        StringBuffer page = new StringBuffer("<body><b>Cell information</b>");
        page.append("<p>CBS: ").append(cellInfoProvider.getStatus()).append("</p>");
        String[] entries = HttpUtil.split(buildCellQuery(), '&');
        if (entries != null) {
            // the query starts with '&', so the first entry is empty
            for (int i=1; i<entries.length; ++i) {
                // Every entry produced by buildCellQuery contains '='.
                int eq = entries[i].indexOf('=');
                page.append("<p>").append(entries[i].substring(0, eq)).append(": <![CDATA[").append(HttpUtil.urlDecode(entries[i].substring(eq + 1))).append("]]></p>");
            }
        }
        page.append("</body>");
        
        showHtml("sys:dbg-cellInfo", page.toString());
    }

    /**
     * Each block is built in its own try, so a failing lookup still yields a page showing the
     * exception message.
     */
    private void showProperties() {
        String keyInfo;
        try {
            keyInfo = new StringBuffer().append("<br/><![CDATA[Left key: ")
                .append(leftKey).append("]]>")
                .append("<br/><![CDATA[Right key: ")
                .append(rightKey).append("]]>")
                .append("<br/><![CDATA[Clear key: ")
                .append(clearKey).append("]]>").toString();
            
        } catch (Throwable t) {
            keyInfo = "<br/><![CDATA[" + t.getMessage() + "]]>";
        }

        String page;
        try {
            page = new StringBuffer().append("<body><b>Platform</b><br/><![CDATA[Name: ")
                .append(System.getProperty("microedition.platform"))
                .append("]]>").append("<br/>Detected platform: ").append(StartupCanvas.platformId)
                .append("<br/>locale: ")
                .append(System.getProperty("microedition.locale"))
                .append(keyInfo)
                .append("<br/>Detected classes: ")
                .append(HttpUtil.getLoadedClasses())
                .append("<br/><b>Multimedia API</b>")
                .append("<br/><![CDATA[version: ")
                .append(System.getProperty("microedition.media.version"))
                .append("]]>").append("<br/><![CDATA[video.encodings: ")
                .append(System.getProperty("video.encodings"))
                .append("]]>").append("<br/><![CDATA[video.snapshot.encodings: ")
                .append(System.getProperty("video.snapshot.encodings"))
                .append("]]>").append("<br/><![CDATA[streamable.contents: ")
                .append(System.getProperty("streamable.contents"))
                .append("]]>").append("</body>").toString();

        } catch (Throwable t) {
            page = "<br/><![CDATA[" + t.getMessage() + "]]>";
            
        }
        
        showHtml("sys:dbg-props", page);
    }

    private void showPlatformRequest() {
        // Shows two test links, one for external streamed playback and one for the external
        // browser.
        showHtml("sys:dbg-ptfreq",
                    "<body>"
                    + "<a href='rtsp://ehug.rtsp-youtube.l.google.com/CiwLENy73wIaIwmFHyfTLsrbYhMYDSANFEIJbXYtZ29vZ2xlSARSBWluZGV4DA==/0/0/0/video.3gp'>rtsp/3gp</a><br/>"
                    + "<a href='exthttp://m.youtube.com/'>http/html</a><br/>"
                    + "</body>");
    }
    
    // ---------------------------------------------------------------------
    // interface
    // ---------------------------------------------------------------------
    public abstract void refresh();
    public abstract void invalidate();
    protected abstract int getScreenHeight();
    protected abstract int getScreenWidth();
    protected abstract int mapKeyToAction(int key);
    protected abstract void quit();
    protected abstract boolean hasTouchScreen();
    /**
     * Receives every URL this browser does not load itself: other schemes, media files and
     * unsupported content types.
     */
    public abstract void openExternal(String url);

    /**
     * sendSms and canSendSms both delegate to cellInfoProvider, which is used without a null
     * check.
     */
    public final void sendSms(final String phone,final String text) {
        cellInfoProvider.sendSmsAsync(phone, text);
    }

    public final boolean canSendSms() {
        return cellInfoProvider.isEnabled();
    }
    
    // builds "&name=value&name-prop=property" pairs from the first known system property of each kind
    public static String buildCellQuery() {

        // For each of the five kinds the first property that is set wins, and its name is reported
        // too: an mcc found under phone.mcc adds &mcc=value&mcc-prop=phone.mcc. The imsi value is
        // cut to its first 6 characters. A lookup that throws, such as a security check, is
        // skipped and the next name is tried. Kinds with no value add nothing, so the result may
        // be empty.
        StringBuffer entries = new StringBuffer();
        for (int i = 0; i < cellParamNames.length; ++i) {

            String name = cellParamNames[i];
            String[] fields = cellPropertyKeys[i];

            for (int j = 0; j < fields.length; ++j) {

                try {
                    String value = System.getProperty(fields[j]);
                    if (value != null) {
                        if ("imsi".equals(name)
                         && value.length() > 6) {
                            value = value.substring(0, 6);
                        }

                        entries.append('&').append(name)
                            .append('=').append(HttpUtil.urlEncode(value));

                        entries.append('&').append(name).append("-prop=")
                            .append(fields[j]);

                        break;
                    }
                } catch (Throwable ignored) {
                    
                }
            }
        }
        
        return entries.toString();
    }
}
