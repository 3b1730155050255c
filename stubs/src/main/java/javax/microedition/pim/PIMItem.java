/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator does not have.
 * Only the members the browser calls.
 */
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void commit() throws PIMException;
}
