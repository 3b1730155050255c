/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator does not have.
 * Only the members the browser calls.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
