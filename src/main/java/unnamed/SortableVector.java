package unnamed;

import java.util.Vector;

/**
 * A Vector that sorts its elements in the order compare gives.
 */
public abstract class SortableVector extends Vector {
    public abstract int compare(Object o1, Object o2);

    /** Insertion sort, stable: equal elements keep their order. */
    public void sort() {
        for (int i = 1; i < size(); i++) {
            Object item = elementAt(i);
            int j = i - 1;
            while (j >= 0 && compare(elementAt(j), item) > 0) {
                setElementAt(elementAt(j), j + 1);
                j--;
            }
            setElementAt(item, j + 1);
        }
    }
}
