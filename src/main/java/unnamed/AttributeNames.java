/*
 * Assigns small integer IDs to attribute, tag and internal property names and maps them back, so
 * callers can key tables by int instead of by string. The static getId, findId and getName methods
 * all go through one private shared instance, whose constants are filled in during class
 * initialisation in declaration order. Other instances, such as CssStyle's property table, keep
 * their own numbering. addOrGet hands out IDs in sequence from nextId and stores each name both in
 * the ids hashtable (name to ID) and in the names array (ID to name), growing the array as needed;
 * ID 0 is kept as the result for a null name.
 */
package unnamed;

import java.util.Hashtable;

public class AttributeNames {
  /**
   * Shared table of attribute and tag names and their IDs.
   */
  private static final AttributeNames INSTANCE = new AttributeNames(60);

  /**
   * The index is the ID, so names[id] holds the name; addOrGet never fills slot 0 because nextId
   * starts at 1.
   */
  private String[] names;
  /**
   * Next ID that addOrGet will assign; counting from 1 keeps 0 free as the result for a null name.
   */
  private int nextId = 1;
  /**
   * Maps each name string to its boxed ID, the reverse of names.
   */
  private Hashtable ids;

  /**
   * These run in declaration order right after INSTANCE is created, so ATTR_A is 1, ATTR_CONTENT
   * is 10 and ATTR_WIDTH is 49. The 55 distinct names registered here fit in the initial capacity
   * of 60 without growing the array.
   */
  public static final int ATTR_A = getId("a", false);
  public static final int ATTR_ACCESSKEY = getId("accesskey", false);
  public static final int ATTR_ACTION = getId("action", false);
  public static final int ATTR_BASE = getId("base", false);
  public static final int ATTR_BODY = getId("body", false);
  public static final int ATTR_BR = getId("br", false);
  public static final int ATTR_CLASS = getId("class", false);
  public static final int ATTR_CHECKED = getId("checked", false);
  public static final int ATTR_COLSPAN = getId("colspan", false);
  public static final int ATTR_CONTENT = getId("content", false);
  public static final int ATTR_DISABLED = getId("disabled", false);
  public static final int ATTR_FORM = getId("form", false);
  public static final int ATTR_HEIGHT = getId("height", false);
  public static final int ATTR_HREF = getId("href", false);
  public static final int ATTR_ID = getId("id", false);
  public static final int ATTR_IMG = getId("img", false);
  public static final int ATTR_INPUT = getId("input", false);
  public static final int ATTR_LABEL = getId("label", false);
  public static final int ATTR_LI = getId("li", false);
  public static final int ATTR_LINK = getId("link", false);
  public static final int ATTR_MAXLENGTH = getId("maxlength", false);
  public static final int ATTR_META = getId("meta", false);
  public static final int ATTR_METHOD = getId("method", false);
  public static final int ATTR_NAME = getId("name", false);
  public static final int ATTR_ONCHANGE = getId("onchange", false);
  public static final int ATTR_ONCLICK = getId("onclick", false);
  public static final int ATTR_ONLOAD = getId("onload", false);
  public static final int ATTR_ONSUBMIT = getId("onsubmit", false);
  public static final int ATTR_PRE = getId("pre", false);
  public static final int ATTR_OPTGROUP = getId("optgroup", false);
  public static final int ATTR_OPTION = getId("option", false);
  public static final int ATTR_REL = getId("rel", false);
  public static final int ATTR_ROWSPAN = getId("rowspan", false);
  public static final int ATTR_SELECT = getId("select", false);
  public static final int ATTR_SELECTED = getId("selected", false);
  public static final int ATTR_SIZE = getId("size", false);
  public static final int ATTR_SRC = getId("src", false);
  public static final int ATTR_TEXTAREA = getId("textarea", false);
  public static final int ATTR_TABLE = getId("table", false);
  public static final int ATTR_TBODY = getId("tbody", false);
  public static final int ATTR_TD = getId("td", false);
  public static final int ATTR_TFOOT = getId("tfoot", false);
  public static final int ATTR_TH = getId("th", false);
  public static final int ATTR_THEAD = getId("thead", false);
  public static final int ATTR_TITLE = getId("title", false);
  public static final int ATTR_TR = getId("tr", false);
  public static final int ATTR_TYPE = getId("type", false);
  public static final int ATTR_VALUE = getId("value", false);
  public static final int ATTR_WIDTH = getId("width", false);

  // Special IDs for non-attribute data used by elements.
  public static final int ATTR_GJ_MENU = getId("gj-menu", false);
  /**
   * Same name as ATTR_CONTENT, so addOrGet returns the existing entry and both constants equal 10.
   */
  public static final int ATTR_CONTENT_ALT = getId("content", false);
  /**
   * These names take the IDs after the attribute names (50 to 55), and elements key their own data
   * by them in their attribute tables, as CssStyle does with PROP_SET_STYLE_PROPS.
   */
  public static final int ATTR_BGIMAGE_URL = getId("$bgimageURL", false);
  public static final int ATTR_TICKER_WIDTH = getId("$tickerWidth", false);
  public static final int ATTR_BULLET_WIDTH = getId("$bulletWidth", false);
  public static final int ATTR_ORDINAL_STR = getId("$ordinalStr", false);
  public static final int PROP_SET_STYLE_PROPS = getId("$setStyleProps", false);

  /**
   * Creates an empty set of names with the given initial capacity.
   */
  public AttributeNames(int initialCapacity) {
    // Both start at the same size; addOrGet and register grow names themselves, while the
    // Hashtable grows on its own.
    ids = new Hashtable(initialCapacity);
    names = new String[initialCapacity];
  }

  /**
   * Retrieves identifier of passed attribute name. If given attribute name hasn't been
   * passed to getID() yet, then it is assigned with a new, unique ID.
   *
   * @param name Name of the attribute.
   * @return Unique identifier for this attribute.
   */
  public static int getId(String name) {
    // Passes legalizeName false, so the name is stored exactly as given and "Href" and "href" get
    // different IDs.
    return INSTANCE.addOrGet(name, false);
  }

  /**
   * Searches for an ID of passed attribute name.
   *
   * @param name Name of the attribute.
   * @return identifier for this attribute, 0 for null, or -1 (if could not find an attribute).
   */
  public static int findId(String name) {
    return INSTANCE.indexOf(name);
  }

  /**
   * Lookup only: unlike addOrGet it never assigns an ID. It returns -1 for an unknown name and 0
   * for null.
   */
  public int indexOf(String name) {
    if (name == null) {
      return 0;
    } else {
      Integer id = (Integer) ids.get(name);
      return id == null ? -1 : id.intValue();
    }
  }

  /**
   * With legalizeName true the name is lower-cased first, so "HREF" returns the same ID as "href".
   */
  public static int getId(String name, boolean legalizeName) {
    return INSTANCE.addOrGet(name, legalizeName);
  }

  /**
   * Returns 0 for null, otherwise the existing ID or a newly assigned one.
   */
  public int addOrGet(String name, boolean legalizeName) {
    if (name == null) {
      return 0;
    }
    if (legalizeName) {
      name = name.toLowerCase();
    }

    // Fast path outside the lock for names that already have an ID; each Hashtable method is
    // synchronized on its own.
    Integer id = (Integer) ids.get(name);
    if (id != null) {
      return id.intValue();
    }

    synchronized (ids) {
      // another thread may have added the name since the lookup above
      id = (Integer) ids.get(name);
      if (id != null) {
        return id.intValue();
      }
      // The array is full when nextId equals its length. It then grows by 10, for example from 60
      // to 70 when ID 60 is about to be assigned.
      if (nextId == names.length) {
        String[] replacement = new String[nextId + 10];
        System.arraycopy(names, 0, replacement, 0, nextId);
        names = replacement;
      }

      id = nextId;
      names[nextId++] = name;
      ids.put(name, IntList.boxed(id));
    }

    return id.intValue();
  }

  /**
   * Puts a name at an ID the caller chooses instead of the next free one, growing names to id + 10
   * when id is past the end. CssStyle's table of capacity 37 grows to 47 when ID 37 is registered.
   * nextId is left unchanged, and a name registered twice keeps only its latest ID in ids.
   */
  public void register(int id, String name) {
    if (id >= names.length) {
      String[] replacement = new String[id + 10];
      System.arraycopy(names, 0, replacement, 0, names.length);
      names = replacement;
    }
    names[id] = name;
    ids.put(name, IntList.boxed(id));
  }

  /**
   * Retrieves an attribute name for given ID.
   */
  public static String getName(int id) {
    return INSTANCE.nameAt(id);
  }

  /**
   * No bounds check: an ID past the array throws ArrayIndexOutOfBoundsException, and a slot that
   * was never filled returns null.
   */
  public String nameAt(int id) {
    return names[id];
  }
}
