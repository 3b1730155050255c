/*
 * Stand-in for the phone's address book (JSR-75 PIM): one contact, its values by field.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class VCardContact implements Contact {
    final Hashtable values = new Hashtable();
    final VCardContactList list;

    VCardContact(VCardContactList list) {
        this.list = list;
    }

    private Vector valuesOf(int field) {
        Vector v = (Vector) values.get(new Integer(field));
        if (v == null) {
            v = new Vector();
            values.put(new Integer(field), v);
        }
        return v;
    }

    public int countValues(int field) {
        Vector v = (Vector) values.get(new Integer(field));
        return v == null ? 0 : v.size();
    }

    public String getString(int field, int index) {
        Object value = valuesOf(field).elementAt(index);
        return value instanceof String ? (String) value : null;
    }

    public String[] getStringArray(int field, int index) {
        Object value = valuesOf(field).elementAt(index);
        return value instanceof String[] ? (String[]) value : null;
    }

    /**
     * The attributes argument is ignored and not stored with the value, whereas JSR-75 keeps
     * attributes such as ATTR_PREFERRED and returns them from getAttributes.
     */
    public void addString(int field, int attributes, String value) {
        valuesOf(field).addElement(value);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        valuesOf(field).addElement(value);
    }

    public void commit() throws PIMException {
        if (list == null) {
            throw new PIMException("The contact belongs to no list");
        }
        list.commit(this);
    }

    /** Every value of other is one of this contact's values. */
    boolean includes(VCardContact other) {
        for (Enumeration fields = other.values.keys(); fields.hasMoreElements();) {
            Integer field = (Integer) fields.nextElement();
            Vector wanted = (Vector) other.values.get(field);
            for (int i = 0; i < wanted.size(); i++) {
                if (!contains(valuesOf(field.intValue()), wanted.elementAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean contains(Vector have, Object value) {
        for (int i = 0; i < have.size(); i++) {
            Object v = have.elementAt(i);
            if (v instanceof String[] && value instanceof String[]) {
                String[] a = (String[]) v;
                String[] b = (String[]) value;
                boolean same = a.length == b.length;
                for (int j = 0; same && j < a.length; j++) {
                    same = a[j] == null ? b[j] == null : a[j].equals(b[j]);
                }
                if (same) {
                    return true;
                }
            } else if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
