/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator does not have.
 * Only the members the browser calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    /** The items whose values include every value of matching. */
    Enumeration items(PIMItem matching) throws PIMException;

    boolean isSupportedField(int field);
}
