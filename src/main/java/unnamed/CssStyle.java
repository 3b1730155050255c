/*
 * Computes the style property values of one HTML element and resolves inheritance and defaults, on
 * top of static tables shared by all elements. init() must run first: it registers the property
 * names under fixed IDs 1 to 37, fills in the default values and builds the built-in rules per tag
 * and per class. compute() then sets values into the element's FieldSet in a fixed order, each
 * layer after the earlier ones: built-in tag rules, then stylesheet rules by tag, class and
 * built-in class, then a few attributes, then stylesheet rules by id, then overrides made through
 * set(), then the width and height attributes. getValue() runs compute() on first use and fills
 * each missing value from the parent element's style or from the defaults, caching the result
 * until reset().
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public class CssStyle {
  /**
   * Built-in style rules looked up by class name.
   */
  public static final PropertyTable tagStyles = new PropertyTable();

  /**
   * Separate from the shared AttributeNames table: each CSS property name here sits at the fixed
   * ID given by its PROP_ constant, placed by initNames through register rather than assigned in
   * sequence.
   */
  public static final AttributeNames propertyNames = new AttributeNames(37);

  /**
   * Set of property IDs that are taken from the parent style if not present in current style.
   */
  private static final IntKeyMap inheritable = new IntKeyMap();

  /**
   * An object that marks a property that has no value.
   */
  private static final Object unsetMarker = new Object();

  /**
   * Special Integer value that marks a white color.
   */
  public static final Integer WHITE = new Integer(0XFFFFFF);
  /**
   * Colors are stored as Integer 0xRRGGBB values, so the zero value also serves as black for color
   * properties, as in the textarea rules.
   */
  public static final Integer ZERO_VALUE = IntList.ZERO;

  // [...Layout -------------------------------------------------------------------------------->>
  public static final String INHERIT = HttpUtil.intern("inherit");
  /**
   * Keywords are interned through HttpUtil because this class compares values by identity, as in
   * value == INHERIT and weightOf. Those checks match only values that went through the same
   * interning.
   */
  public static final String NONE = HttpUtil.intern("none");
  public static final String BLOCK = HttpUtil.intern("block");
  public static final String INLINE = HttpUtil.intern("inline");
  public static final String LIST_ITEM = HttpUtil.intern("list-item");
  public static final String DISPLAY_NONE = HttpUtil.intern("none");
  public static final String DISC = HttpUtil.intern("disc");
  public static final String DECIMAL = HttpUtil.intern("decimal");

  /**
   * Alignment value denoting a left-hand side alignment.
   */
  public static final String ALIGN_LEFT = HttpUtil.intern("left");
  /**
   * Alignment value denoting a center alignment.
   */
  public static final String CENTER = HttpUtil.intern("center");
  /**
   * Alignment value denoting a right-hand side alignment.
   */
  public static final String ALIGN_RIGHT = HttpUtil.intern("right");

  /**
   * Aliases of the alignment keywords; they are the same objects, so any of them can be compared
   * by identity with a text-align value.
   */
  public static final String TEXT_ALIGN_LEFT = ALIGN_LEFT;
  public static final String TEXT_ALIGN_RIGHT = ALIGN_RIGHT;

  public static final String TEXT_LEFT = TEXT_ALIGN_LEFT;
  public static final String TEXT_RIGHT = TEXT_ALIGN_RIGHT;
  // ----------------------------------------------------------------------------------<<...Layout]

  // [...Background-related -------------------------------------------------------------------->>
  public static final String BG_POS_LEFT = HttpUtil.intern("left");
  public static final String REPEAT = HttpUtil.intern("repeat");
  public static final String REPEAT_X = HttpUtil.intern("repeat-x");
  public static final String REPEAT_Y = HttpUtil.intern("repeat-y");
  public static final String NO_REPEAT = HttpUtil.intern("no-repeat");

  public static final String POS_TOP = HttpUtil.intern("top");
  public static final String POS_CENTER = HttpUtil.intern("center");
  public static final String POS_BOTTOM = HttpUtil.intern("bottom");
  public static final String POS_LEFT = HttpUtil.intern("left");
  public static final String POS_RIGHT = HttpUtil.intern("right");
  // ----------------------------------------------------------------------------------<<...Background-related]

  // [...Border and font ---------------------------------------------------------------------->>
  public static final String DOTTED = HttpUtil.intern("dotted");
  public static final String SOLID = HttpUtil.intern("solid");
  public static final String BOLD = HttpUtil.intern("bold");
  public static final String BOLDER = HttpUtil.intern("bolder");
  public static final String NORMAL = HttpUtil.intern("normal");
  public static final String LIGHTER = HttpUtil.intern("lighter");
  // ----------------------------------------------------------------------------------<<...Border and font]

  // [...Vertical align ---------------------------------------------------------------------->>
  public static final String BASELINE = HttpUtil.intern("baseline");
  public static final String SUB = HttpUtil.intern("sub");
  public static final String SUPER = HttpUtil.intern("super");

  public static final String VALIGN_TOP = HttpUtil.intern("top");
  public static final String TEXT_TOP = HttpUtil.intern("text-top");
  public static final String MIDDLE = HttpUtil.intern("middle");
  public static final String VALIGN_BOTTOM = HttpUtil.intern("bottom");
  public static final String TEXT_BOTTOM = HttpUtil.intern("text-bottom");
  // ----------------------------------------------------------------------------------<<...Vertical align]

  private static final FieldSet defaultStyles = new FieldSet();

  /**
   * Must run before any style is read, because loadLength and loadAttribute look up property names
   * by these IDs and getValue consults inheritable. Only the seven text and list properties marked
   * inheritable fall back to the parent's value when unset; all others go straight to the
   * defaults.
   */
  static void initNames() {
    propertyNames.register(PROP_BACKGROUND_COLOR, "background-color");
    propertyNames.register(PROP_BACKGROUND_IMAGE, "background-image");
    propertyNames.register(PROP_BACKGROUND_REPEAT, "background-repeat");
    propertyNames.register(PROP_BORDER_TOP_WIDTH, "border-top-width");
    propertyNames.register(PROP_BORDER_RIGHT_WIDTH, "border-right-width");
    propertyNames.register(PROP_BORDER_BOTTOM_WIDTH, "border-bottom-width");
    propertyNames.register(PROP_BORDER_LEFT_WIDTH, "border-left-width");
    propertyNames.register(PROP_BORDER_TOP_STYLE, "border-top-style");
    propertyNames.register(PROP_BORDER_RIGHT_STYLE, "border-right-style");
    propertyNames.register(PROP_BORDER_BOTTOM_STYLE, "border-bottom-style");
    propertyNames.register(PROP_BORDER_LEFT_STYLE, "border-left-style");
    propertyNames.register(PROP_BORDER_TOP_COLOR, "border-top-color");
    propertyNames.register(PROP_BORDER_RIGHT_COLOR, "border-right-color");
    propertyNames.register(PROP_BORDER_BOTTOM_COLOR, "border-bottom-color");
    propertyNames.register(PROP_BORDER_LEFT_COLOR, "border-left-color");
    propertyNames.register(PROP_COLOR, "color");
    propertyNames.register(PROP_DISPLAY, "display");
    propertyNames.register(PROP_FONT_FACE, "font-family");
    propertyNames.register(PROP_FONT_SIZE, "font-size");
    propertyNames.register(PROP_FONT_STYLE, "font-style");
    propertyNames.register(PROP_FONT_WEIGHT, "font-weight");
    propertyNames.register(PROP_LIST_STYLE_TYPE, "list-style-type");
    propertyNames.register(PROP_MARGIN_TOP, "margin-top");
    propertyNames.register(PROP_MARGIN_RIGHT, "margin-right");
    propertyNames.register(PROP_MARGIN_BOTTOM, "margin-bottom");
    propertyNames.register(PROP_MARGIN_LEFT, "margin-left");
    propertyNames.register(PROP_PADDING_TOP, "padding-top");
    propertyNames.register(PROP_PADDING_RIGHT, "padding-right");
    propertyNames.register(PROP_PADDING_BOTTOM, "padding-bottom");
    propertyNames.register(PROP_PADDING_LEFT, "padding-left");
    propertyNames.register(PROP_TEXT_ALIGN, "text-align");
    propertyNames.register(PROP_WIDTH, "width");
    propertyNames.register(PROP_HEIGHT, "height");
    propertyNames.register(PROP_BACKGROUND_X, "background-position-x");
    propertyNames.register(PROP_BACKGROUND_Y, "background-position-y");
    propertyNames.register(PROP_FLOAT, "float");
    propertyNames.register(PROP_VERTICAL_ALIGN, "vertical-align");

    // Only presence matters: getValue checks containsKey and never reads the stored Boolean.
    Boolean yes = HttpUtil.TRUE;
    inheritable.put(PROP_TEXT_ALIGN, yes);
    inheritable.put(PROP_COLOR, yes);
    inheritable.put(PROP_FONT_FACE, yes);
    inheritable.put(PROP_FONT_SIZE, yes);
    inheritable.put(PROP_FONT_STYLE, yes);
    inheritable.put(PROP_FONT_WEIGHT, yes);
    inheritable.put(PROP_LIST_STYLE_TYPE, yes);
  }

  /**
   * Builds every static table this class reads. Call it before querying any style, because until
   * then the property names, the defaults and the tag rules are all empty.
   */
  public static void init() {
    initNames();
    initDefaults();
    initTagRules();
  }

  /**
   * Last-resort values that getValue uses when neither the element nor, for inheritable
   * properties, its ancestors give one. A color of -1 stands for transparent. Face and style 0 and
   * size 8 are Font.FACE_SYSTEM, Font.STYLE_PLAIN and Font.SIZE_SMALL in the MIDP Font class that
   * getFont passes them to. Border widths default to 2, but border styles default to none.
   */
  static void initDefaults() {
    Integer transparent = IntList.boxed(-1);
    defaultStyles.set(PROP_DISPLAY, INLINE);
    defaultStyles.set(PROP_TEXT_ALIGN, ALIGN_LEFT);
    defaultStyles.set(PROP_BACKGROUND_COLOR, transparent);
    defaultStyles.set(PROP_BACKGROUND_REPEAT, REPEAT);
    defaultStyles.set(PROP_COLOR, IntList.ZERO);
    defaultStyles.set(PROP_FONT_FACE, IntList.boxed(0));
    defaultStyles.set(PROP_FONT_SIZE, IntList.boxed(8));
    defaultStyles.set(PROP_FONT_STYLE, IntList.boxed(0));
    defaultStyles.set(PROP_FONT_WEIGHT, NORMAL);
    defaultStyles.set(PROP_LIST_STYLE_TYPE, DISC);
    defaultStyles.set(PROP_MARGIN_LEFT, IntList.ZERO);
    defaultStyles.set(PROP_MARGIN_RIGHT, IntList.ZERO);
    defaultStyles.set(PROP_MARGIN_TOP, IntList.ZERO);
    defaultStyles.set(PROP_MARGIN_BOTTOM, IntList.ZERO);
    defaultStyles.set(PROP_PADDING_LEFT, IntList.ZERO);
    defaultStyles.set(PROP_PADDING_RIGHT, IntList.ZERO);
    defaultStyles.set(PROP_PADDING_TOP, IntList.ZERO);
    defaultStyles.set(PROP_PADDING_BOTTOM, IntList.ZERO);
    defaultStyles.set(PROP_BORDER_LEFT_STYLE, NONE);
    defaultStyles.set(PROP_BORDER_RIGHT_STYLE, NONE);
    defaultStyles.set(PROP_BORDER_TOP_STYLE, NONE);
    defaultStyles.set(PROP_BORDER_BOTTOM_STYLE, NONE);
    defaultStyles.set(PROP_BORDER_LEFT_COLOR, transparent);
    defaultStyles.set(PROP_BORDER_RIGHT_COLOR, transparent);
    defaultStyles.set(PROP_BORDER_TOP_COLOR, transparent);
    defaultStyles.set(PROP_BORDER_BOTTOM_COLOR, transparent);
    Integer borderWidth = IntList.boxed(2);
    defaultStyles.set(PROP_BORDER_LEFT_WIDTH, borderWidth);
    defaultStyles.set(PROP_BORDER_RIGHT_WIDTH, borderWidth);
    defaultStyles.set(PROP_BORDER_TOP_WIDTH, borderWidth);
    defaultStyles.set(PROP_BORDER_BOTTOM_WIDTH, borderWidth);
    defaultStyles.set(PROP_FLOAT, NONE);
    defaultStyles.set(PROP_VERTICAL_ALIGN, BASELINE);
  }

  /**
   * The element whose attributes, type, owner document and host's style feed compute and getValue.
   */
  private final HtmlElement element;
  // Order in values[] = name no.
  private final FieldSet values = new FieldSet();
  /**
   * True once compute has filled values; reset clears it so the next read recomputes.
   */
  private boolean computed = false;

  public CssStyle(HtmlElement host) {
    element = host;
  }

  /**
   * Drops all computed and cached inherited values, so the next read runs compute again and picks
   * up changed attributes, rules or parent styles.
   */
  public void reset() {
    values.reset();
    computed = false;
  }

  public String toString() {
    return values.toString();
  }

  /**
   * Integer values are returned as they are and strings are parsed, so "12" gives 12. A
   * non-numeric string such as "auto" prints a stack trace and gives 0, and so does an unset
   * property.
   */
  public int getInt(int styleId) {
    Object value = get(styleId);
    if (value == null) {
      return 0;
    }
    if (value instanceof Integer) {
      return ((Integer) value).intValue();
    }
    try {
      return Integer.parseInt((String) value);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Reads the element attribute named like the property (the "width" attribute for PROP_WIDTH) and
   * stores it as an int in which a negative number marks a percentage. "50%" gives -50, while
   * "120px" and "120" both give 120. Text that still fails to parse, such as "1.5em", leaves the
   * earlier value in place.
   */
  private void loadLength(int styleId) {
    int attr = AttributeNames.getId(propertyNames.nameAt(styleId));
    String widthStr = (String) element.attributes.get(attr);

    if (widthStr != null) {
      int wt = 0;
      if (widthStr.endsWith("%")) {
        widthStr = widthStr.substring(0, widthStr.length() - 1);
        wt = 1;
      } else if (widthStr.endsWith("px")) {
        widthStr = widthStr.substring(0, widthStr.length() - 2);
      }
      try {
        int widthInt = Integer.parseInt(widthStr);
        values.set(styleId, IntList.boxed(wt != 0 ? -widthInt : widthInt));
      } catch (Exception e) {}
    }
  }

  /**
   * Maps the font weight to a Font style bit: bold and bolder give 1, which is Font.STYLE_BOLD,
   * and anything else gives 0. Matching is by identity with the interned keywords.
   */
  private int weightOf(Object str) {
    if (str == BOLD || str == CssStyle.BOLDER) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Recurses to the root of the table chain first, so the rules of a table are set after those of
   * all its ancestors and overwrite them. A null table, an empty section or a missing key adds
   * nothing.
   */
  private void applyFrom(PropertyTable table, int section, String key) {
    if (table == null) {
      return;
    }
    applyFrom(table.parent, section, key);
    Hashtable fields = table.sections[section];
    if (fields != null) {
      IntKeyMap props = (IntKeyMap) fields.get(key);
      if (props != null) {
        int count = props.size();
        for (int i = 0; i < count; i++) {
          values.set(props.keyAt(i), props.valueAt(i));
        }
      }
    }
  }

  /**
   * Copies every entry of a property map into values; a null map means there are no such rules.
   */
  private void applyRules(IntKeyMap props) {
    if (props == null) {
      return;
    }
    int count = props.size();

    for (int i = 0; i < count; i++) {
      values.set(props.keyAt(i), props.valueAt(i));
    }
  }

  /**
   * Copies an HTML attribute named like the property into values. A value that is itself a
   * registered name is stored as that name's boxed ID instead of the string, so display="table"
   * becomes ATTR_TABLE. Other strings are interned so that identity checks against keywords such
   * as BLOCK work, except background-image, whose URL is kept as given.
   */
  private void loadAttribute(int propId) {
    // Uses getId rather than findId, so a property name not yet in the shared attribute table is
    // added there with a new ID.
    int id = AttributeNames.getId(propertyNames.nameAt(propId));
    Object value = element.attributes.get(id);

    if (value == null) {
      return;
    }

    int subConst = AttributeNames.findId((String) value);
    if (subConst != -1) {
      value = IntList.boxed(subConst);
    } else
    if (propId != PROP_BACKGROUND_IMAGE) {
      value = HttpUtil.intern((String) value);
    }
    values.set(propId, value);
  }

  /**
   * Worked case: a td with class "gj-matrix-td" first gets padding-left 1 from the tag rules,
   * which the built-in class rules then overwrite with 2. The same class rules add text-align
   * center.
   */
  public void compute() {
    if (computed) {
      return;
    }
    // Set before the work, so every later read uses values without computing again until reset
    // clears the flag.
    computed = true;

    PropertyTable styles = element.owner.styles;

    // Lowest layer: the built-in rules keyed by the element's tag ID, such as display block for
    // div.
    applyRules((IntKeyMap) tagRules.get(element.type));

    // Stylesheet rules for the tag go on top of the built-in ones; this section is keyed by tag
    // name rather than by ID.
    applyFrom(styles, PropertyTable.SECTION_GENERAL, AttributeNames.getName(element.type));
    String klass = (String) element.attributes.get(AttributeNames.ATTR_CLASS);
    if (klass != null) {
      // The document's class rules are set before the built-in ones for the same class, so for a
      // class such as "gj-matrix-td" the built-in values overwrite the document's.
      applyFrom(styles, PropertyTable.SECTION_STYLE, klass);
      applyRules(tagStyles.getProperty(PropertyTable.SECTION_STYLE, klass));
    }

    // These attributes are set after the class rules but before the id rules and set() overrides
    // that follow.
    loadAttribute(PROP_BACKGROUND_IMAGE);
    loadAttribute(PROP_BACKGROUND_REPEAT);
    loadAttribute(PROP_DISPLAY);

    String id = (String) element.attributes.get(AttributeNames.ATTR_ID);
    if (id != null) {
      applyFrom(styles, PropertyTable.SECTION_LOCALIZED, id);
    }
    // Overrides made through set() are applied after every stylesheet layer.
    applyRules((IntKeyMap) element.attributes.get(AttributeNames.PROP_SET_STYLE_PROPS));
    // The width and height attributes come last, so they overwrite even values given through
    // set().
    loadLength(PROP_WIDTH);
    loadLength(PROP_HEIGHT);
  }

  public Object get(int propId) {
    return getValue(propId);
  }

  /**
   * A value that is unset and inheritable, or explicitly INHERIT, is asked of the host's style,
   * which may recurse further up; failing that comes the default, then unsetMarker. For example, a
   * td whose tag rules give vertical-align INHERIT, inside a tr that is also INHERIT inside a
   * tfoot, resolves to MIDDLE. An unset non-inheritable property such as margin-top goes straight
   * to its default of 0.
   */
  public Object getValue(int propId) {
    if (!computed) {
      compute();
    }

    Object value = values.get(propId);

    if (value == null || value == INHERIT) {
      if ((value == null && inheritable.containsKey(propId)) || value == INHERIT) {
        // With no host, or a host without a style, inheritance stops here and the value falls
        // through to the defaults, even for an explicit INHERIT.
        CssStyle parentStyle = element.host == null ? null : element.host.style;
        if (parentStyle != null) {
          value = parentStyle.get(propId);
        } else {
          value = null;
        }
      }
      if (value == null) {
        value = defaultStyles.get(propId);
      }
      if (value == null) {
        value = unsetMarker;
      }
      // The resolved value, or unsetMarker when nothing supplies one, is written back so later
      // reads skip the walk up the parents. A parent's later change is therefore not seen until
      // reset.
      values.set(propId, value);
    }
    // unsetMarker stays internal; callers get null, which getInt turns into 0.
    return value == unsetMarker ? null : value;
  }

  /**
   * Stores the value in the element's PROP_SET_STYLE_PROPS attribute map, creating the map on
   * first use. The override therefore survives reset, and compute applies it again each time.
   */
  public void set(int propId, Object value) {
    IntKeyMap overrides = (IntKeyMap) element.attributes.get(AttributeNames.PROP_SET_STYLE_PROPS);
    if (overrides == null) {
      overrides = new IntKeyMap();
      element.setAttribute(AttributeNames.PROP_SET_STYLE_PROPS, overrides);
    }
    overrides.put(propId, value);
    element.refreshStyle();
  }

  /**
   * Style bits are OR-ed, so an italic element (2) inside b, whose bold weight it inherits, gets 2
   * | 1 = 3, bold italic. The style values themselves do not combine: u inside i gives 4, not 6,
   * because u's own font-style replaces the inherited 2. Sizes follow the Font constants, so h1's
   * 16 is SIZE_LARGE and h2's 0 is SIZE_MEDIUM.
   */
  public Font getFont() {
    return Font.getFont(getInt(PROP_FONT_FACE), getInt(PROP_FONT_STYLE) | weightOf(get(PROP_FONT_WEIGHT)), getInt(PROP_FONT_SIZE));
  }

  /**
   * Element style properties.
   */
  public static final int PROP_DISPLAY =          17;
  /**
   * These IDs are the indexes in propertyNames and the keys in values. They run from 1 to 37 with
   * no gaps, and ID 0 is unused.
   */
  public static final int PROP_COLOR =            16;
  public static final int PROP_TEXT_ALIGN =       31;
  public static final int PROP_FONT_FACE =        18;
  public static final int PROP_FONT_SIZE =        19;
  public static final int PROP_FONT_STYLE =       20;
  public static final int PROP_FONT_WEIGHT =      21;
  public static final int PROP_LIST_STYLE_TYPE =  22;

  /**
   * Background-related properties.
   */
  public static final int PROP_BACKGROUND_COLOR =  1;
  public static final int PROP_BACKGROUND_IMAGE =  2;
  public static final int PROP_BACKGROUND_REPEAT =  3;
  public static final int PROP_BACKGROUND_X =      33;
  public static final int PROP_BACKGROUND_Y =      34;

  public static final int PROP_MARGIN_TOP =       23;
  public static final int PROP_MARGIN_RIGHT =     24;
  public static final int PROP_MARGIN_BOTTOM =    25;
  public static final int PROP_MARGIN_LEFT =      26;

  public static final int PROP_PADDING_TOP =      27;
  public static final int PROP_PADDING_RIGHT =    28;
  public static final int PROP_PADDING_BOTTOM =   29;
  public static final int PROP_PADDING_LEFT =     30;

  /**
   * Values written by loadLength are pixels when non-negative and percentages when negative.
   */
  public static final int PROP_WIDTH =            32;
  public static final int PROP_HEIGHT =           35;

  public static final int PROP_VERTICAL_ALIGN =   37;

  /**
   * Border properties.
   */
  public static final int PROP_BORDER_TOP_WIDTH =  4;
  public static final int PROP_BORDER_RIGHT_WIDTH = 5;
  public static final int PROP_BORDER_BOTTOM_WIDTH = 6;
  public static final int PROP_BORDER_LEFT_WIDTH =  7;

  public static final int PROP_BORDER_TOP_STYLE =  8;
  public static final int PROP_BORDER_RIGHT_STYLE = 9;
  public static final int PROP_BORDER_BOTTOM_STYLE = 10;
  public static final int PROP_BORDER_LEFT_STYLE =  11;

  public static final int PROP_BORDER_TOP_COLOR =  12;
  public static final int PROP_BORDER_RIGHT_COLOR = 13;
  public static final int PROP_BORDER_BOTTOM_COLOR = 14;
  public static final int PROP_BORDER_LEFT_COLOR =  15;

  public static final int PROP_FLOAT =            36;

  /** Default style rules, keyed by tag id. */
  private static IntKeyMap tagRules = new IntKeyMap();

  /**
   * Builds the built-in rules that compute applies first. Tag names become IDs through the shared
   * AttributeNames table, which registers any name not yet present. b and strong share one map,
   * and so do i and em. Font styles 2 and 4 are Font.STYLE_ITALIC and Font.STYLE_UNDERLINED.
   */
  private static void initTagRules() {
    IntKeyMap props;
    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("a"), props);
    props.put(CssStyle.PROP_COLOR, new Integer(0X0000FF));

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("b"), props);
    tagRules.put(AttributeNames.getId("strong"), props);
    props.put(CssStyle.PROP_FONT_WEIGHT, CssStyle.BOLD);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("body"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("center"), props);
    props.put(CssStyle.PROP_TEXT_ALIGN, CssStyle.CENTER);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("dd"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_MARGIN_LEFT, IntList.boxed(6));

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("dl"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_MARGIN_TOP, IntList.boxed(6));

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("dt"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("center"), props);
    props.put(CssStyle.PROP_TEXT_ALIGN, CssStyle.CENTER);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("div"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("form"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("h1"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_FONT_SIZE, IntList.boxed(16));
    props.put(CssStyle.PROP_FONT_WEIGHT, CssStyle.BOLD);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("h2"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_FONT_SIZE, IntList.boxed(0));
    props.put(CssStyle.PROP_FONT_WEIGHT, CssStyle.BOLD);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("h3"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_FONT_WEIGHT, CssStyle.BOLD);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("head"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.DISPLAY_NONE);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("html"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("hr"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_BORDER_TOP_STYLE, CssStyle.SOLID);
    props.put(CssStyle.PROP_BORDER_TOP_WIDTH, IntList.ONE);
    props.put(CssStyle.PROP_BORDER_TOP_COLOR, IntList.ZERO);
    props.put(CssStyle.PROP_MARGIN_TOP, IntList.boxed(3));
    props.put(CssStyle.PROP_MARGIN_BOTTOM, IntList.boxed(3));

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("i"), props);
    tagRules.put(AttributeNames.getId("em"), props);
    props.put(CssStyle.PROP_FONT_STYLE, new Integer(2));

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("li"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.LIST_ITEM);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("ol"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_LIST_STYLE_TYPE, CssStyle.DECIMAL);
    props.put(CssStyle.PROP_MARGIN_TOP, IntList.boxed(2));
    props.put(CssStyle.PROP_MARGIN_BOTTOM, IntList.boxed(2));

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("p"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_MARGIN_TOP, IntList.boxed(6));

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("u"), props);
    props.put(CssStyle.PROP_FONT_STYLE, new Integer(4));

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("ul"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_LIST_STYLE_TYPE, CssStyle.DISC);
    props.put(CssStyle.PROP_MARGIN_TOP, IntList.boxed(2));
    props.put(CssStyle.PROP_MARGIN_BOTTOM, IntList.boxed(2));

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("right"), props);
    props.put(CssStyle.PROP_TEXT_ALIGN, CssStyle.ALIGN_RIGHT);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("style"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.DISPLAY_NONE);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("table"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("tbody"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("tfoot"), props);
    props.put(CssStyle.PROP_VERTICAL_ALIGN, CssStyle.MIDDLE);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("td"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_PADDING_TOP, IntList.boxed(1));
    props.put(CssStyle.PROP_PADDING_LEFT, IntList.boxed(1));
    props.put(CssStyle.PROP_PADDING_RIGHT, IntList.boxed(1));
    props.put(CssStyle.PROP_PADDING_BOTTOM, IntList.boxed(1));
    // INHERIT makes cells and rows take vertical-align from their host element through getValue
    // instead of the default baseline.
    props.put(CssStyle.PROP_VERTICAL_ALIGN, CssStyle.INHERIT);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("th"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_TEXT_ALIGN, CssStyle.CENTER);
    props.put(CssStyle.PROP_PADDING_TOP, IntList.boxed(1));
    props.put(CssStyle.PROP_PADDING_LEFT, IntList.boxed(1));
    props.put(CssStyle.PROP_PADDING_RIGHT, IntList.boxed(1));
    props.put(CssStyle.PROP_PADDING_BOTTOM, IntList.boxed(1));
    props.put(CssStyle.PROP_VERTICAL_ALIGN, CssStyle.INHERIT);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("tr"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_VERTICAL_ALIGN, CssStyle.INHERIT);

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("title"), props);
    props.put(CssStyle.PROP_BACKGROUND_COLOR, IntList.boxed(0x3E5D9C));
    // Colors are 0xRRGGBB ints, and 0xFFFFFF is white.
    props.put(CssStyle.PROP_COLOR, IntList.boxed(0xFFFFFF));

    props = new IntKeyMap();
    tagRules.put(AttributeNames.getId("textarea"), props);
    props.put(CssStyle.PROP_DISPLAY, CssStyle.BLOCK);
    props.put(CssStyle.PROP_COLOR, ZERO_VALUE);
    props.put(CssStyle.PROP_BACKGROUND_COLOR, IntList.boxed(0xE0E0E0));
    props.put(CssStyle.PROP_TEXT_ALIGN, CssStyle.ALIGN_LEFT);
    props.put(CssStyle.PROP_BORDER_TOP_STYLE, CssStyle.SOLID);
    props.put(CssStyle.PROP_BORDER_TOP_WIDTH, IntList.ONE);
    props.put(CssStyle.PROP_BORDER_LEFT_STYLE, CssStyle.SOLID);
    props.put(CssStyle.PROP_BORDER_LEFT_WIDTH, IntList.ONE);
    props.put(CssStyle.PROP_BORDER_RIGHT_STYLE, CssStyle.SOLID);
    props.put(CssStyle.PROP_BORDER_RIGHT_WIDTH, IntList.ONE);
    props.put(CssStyle.PROP_BORDER_BOTTOM_STYLE, CssStyle.SOLID);
    props.put(CssStyle.PROP_BORDER_BOTTOM_WIDTH, IntList.ONE);
    props.put(CssStyle.PROP_BORDER_LEFT_COLOR, ZERO_VALUE);
    props.put(CssStyle.PROP_BORDER_TOP_COLOR, ZERO_VALUE);
    props.put(CssStyle.PROP_BORDER_RIGHT_COLOR, ZERO_VALUE);
    props.put(CssStyle.PROP_BORDER_BOTTOM_COLOR, ZERO_VALUE);

    // Class-based rules go into the style section of the built-in PropertyTable, which compute
    // consults by class name right after the document's own class rules.
    PropertyTable t = CssStyle.tagStyles;
    Integer value = IntList.boxed(2);
    int styleKey = PropertyTable.SECTION_STYLE;

    // GJ forms->>
    t.setProperty(styleKey, "gj-matrix-table", PROP_WIDTH, IntList.boxed(-100));
    // A width of -100 follows the loadLength encoding of percentages, so it reads as 100%.
    t.setProperty(styleKey, "gj-matrix-table", PROP_MARGIN_TOP, value);

    t.setProperty(styleKey, "gj-matrix-td", PROP_PADDING_TOP, IntList.ONE);
    t.setProperty(styleKey, "gj-matrix-td", PROP_PADDING_TOP, IntList.ONE);
    t.setProperty(styleKey, "gj-matrix-td", PROP_PADDING_BOTTOM, IntList.ONE);
    t.setProperty(styleKey, "gj-matrix-td", PROP_PADDING_LEFT, value);
    t.setProperty(styleKey, "gj-matrix-td", PROP_PADDING_RIGHT, value);

    t.setProperty(styleKey, "gj-matrix-td", PROP_TEXT_ALIGN, CssStyle.CENTER);
    // <<-GJ forms
  }
}
