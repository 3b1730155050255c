/*
 * Maps int keys to objects with two parallel arrays kept in insertion order, searched linearly
 * from the newest entry; capacity grows by 10 when full. keyAt and valueAt expose entries by
 * position, valid from 0 to size()-1.
 */
package unnamed;

public class IntKeyMap {
    private int[] keys;
    private Object[] mapValues;
    private int count;

    public IntKeyMap() {
        this(10);
    }

    public IntKeyMap(int initialSize) {
        this.keys = new int[initialSize];
        this.mapValues = new Object[initialSize];
    }

    /**
     * Replacing an existing key returns the previous value, but a new key returns the value just
     * stored, so the result cannot tell the two cases apart.
     */
    public Object put(int key, Object value) {
        for (int i = this.count - 1; i >= 0; i--) {
            if (this.keys[i] == key) {
                Object old = this.mapValues[i];
                this.mapValues[i] = value;
                return old;
            }
        }
        // Example: with the default capacity, the 11th distinct key grows both arrays to 20.
        if (this.count == this.keys.length) {
            int[] n = new int[this.keys.length + 10];
            System.arraycopy(this.keys, 0, n, 0, this.count);
            this.keys = n;
            Object[] v = new Object[this.mapValues.length + 10];
            System.arraycopy(this.mapValues, 0, v, 0, this.count);
            this.mapValues = v;
        }
        this.keys[this.count] = key;
        this.mapValues[this.count] = value;
        this.count++;
        return value;
    }

    public Object get(int key) {
        for (int i = this.count - 1; i >= 0; i--) {
            if (this.keys[i] == key) {
                return this.mapValues[i];
            }
        }
        return null;
    }

    public Object remove(int key) {
        for (int i = this.count - 1; i >= 0; i--) {
            if (this.keys[i] == key) {
                Object old = this.mapValues[i];
                // Later entries shift down one place, so the remaining entries keep their
                // insertion order.
                System.arraycopy(this.keys, i + 1, this.keys, i, (this.keys.length - i) - 1);
                System.arraycopy(this.mapValues, i + 1, this.mapValues, i, (this.mapValues.length - i) - 1);
                this.count--;
                return old;
            }
        }
        return null;
    }

    public boolean containsKey(int key) {
        for (int i = this.count - 1; i >= 0; i--) {
            if (this.keys[i] == key) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.count;
    }

    public int keyAt(int i) {
        return this.keys[i];
    }

    public Object valueAt(int i) {
        return this.mapValues[i];
    }
}
