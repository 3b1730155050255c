/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator does not have.
 * Only the members the browser calls.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();

    Contact importContact(Contact contact);

    int stringArraySize(int field);

    boolean isSupportedArrayElement(int field, int element);
}
