/*
 * Keeps a growable list of primitive ints and a static cache of boxed Integers for -1 to 100. The
 * backing array grows in whole multiples of ten, clear only resets the size, and toArray returns
 * an exact-length copy.
 */
package unnamed;

public class IntList {
    /**
     * Slot i + 1 holds the value i, so the 102 slots cover -1 to 100.
     */
    private static final Integer[] BOXED_CACHE = new Integer[102];

    static {
        for (int i = -1; i <= 100; ++i) {
            BOXED_CACHE[i + 1] = new Integer(i);
        }
    }

    //caches numbers -1 to 100
    public static final Integer ZERO;
    public static final Integer ONE;

    static {
        // This block runs after the cache-filling block because static initialisers run in textual
        // order, so boxed returns the cached objects here.
        ZERO = boxed(0);
        ONE = boxed(1);
    }

    public static final Integer boxed(int i) {
        if (i >= -1 && i <= 100) {
            return BOXED_CACHE[i + 1];
        }
        return new Integer(i);
    }

    private int[] values;
    private int size;

    public IntList() {
        this(10);
    }

    public IntList(int size) {
        //TODO don't create arrays directly, use pool
        values = new int[size];
    }

    public void add(int value) {
        ensureCapacity(size);
        values[size++] = value;
    }

    public void clear() {
        size = 0;
    }

    public int[] toArray() {
        int[] array = new int[size];
        System.arraycopy(values, 0, array, 0, size);
        return array;
    }

    private void ensureCapacity(int capacity) {
        if (capacity >= values.length) {
            // Example: with length 10 and size 10, the new length is ((10 + 1) / 10 + 1) * 10 =
            // 20.
            int[] newValues = new int[((capacity + 1) / 10 + 1) * 10];
            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
    }
}
