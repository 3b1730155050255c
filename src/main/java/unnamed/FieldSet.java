/*
 * set and get index the slots directly with no range check of their own, so an index outside the
 * array throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

/**
 * Keeps one value per property index from 0 to 37, named in toString via CssStyle.propertyNames.
 */
public class FieldSet {
    private static final Object[] defaults = new Object[38];
    private final Object[] values = new Object[38];

    public void set(int bit, Object value) {
        this.values[bit] = value;
    }

    public Object get(int bit) {
        return this.values[bit];
    }

    public void reset() {
        // defaults is private and never written in this class, so reset sets every slot back to
        // null.
        System.arraycopy(defaults, 0, this.values, 0, 38);
    }

    @Override
    public String toString() {
        StringBuffer out = new StringBuffer();
        String sep = "";
        for (int i = 0; i < this.values.length; i++) {
            Object value = get(i);
            if (value != null) {
                // Null slots are skipped, so the output reads name:value, name:value.
                out.append(sep).append(CssStyle.propertyNames.getName(i)).append(":").append(value);
                sep = ", ";
            }
        }
        return out.toString();
    }
}
