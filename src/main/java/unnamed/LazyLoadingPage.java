/*
 * An element whose children are replaced, once, by a single text node holding the value for its
 * name attribute. The value comes from the shared cachedValues table, or else from
 * HttpUtil.getMessage. onUpdate and measureWidth both trigger the load before delegating.
 */
package unnamed;

import java.util.Hashtable;

public class LazyLoadingPage extends HtmlElement {
    public static Hashtable cachedValues = new Hashtable();
    boolean loaded = false;

    // On first use, replaces the children with the cached or looked-up text for the name attribute
    private void loadValue() {
        if (this.loaded) {
            return;
        }
        // The flag is set before the lookup, so a missing value is not retried and later changes
        // to cachedValues are not picked up.
        this.loaded = true;
        String name = (String) this.attributes.get(AttributeNames.ATTR_NAME);
        // Hashtable rejects a null key, so a missing name attribute throws NullPointerException
        // here.
        Object value = cachedValues.get(name);
        if (value == null) {
            value = HttpUtil.getMessage(name);
        }
        if (value != null) {
            while (true) {
                LayoutNode n = this.firstChild;
                if (n != null) {
                    removeChild(n);
                } else {
                    appendChild(new WrappedText(this.owner, value.toString()));
                    return;
                }
            }
        }
    }

    @Override
    public void onUpdate(boolean first) {
        loadValue();
        super.onUpdate(first);
    }

    @Override
    protected int measureWidth(boolean preferred) {
        loadValue();
        return super.measureWidth(preferred);
    }
}
