/*
 * Stand-in for the phone's address book (JSR-75 PIM): the one contact list, read from and
 * written to a vCard file.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

class VCardContactList implements ContactList {
    private final VCardPIM pim;
    final Vector contacts = new Vector();

    VCardContactList(VCardPIM pim) {
        this.pim = pim;
    }

    public Enumeration items() {
        return ((Vector) contacts.clone()).elements();
    }

    public Enumeration items(PIMItem matching) {
        Vector found = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            VCardContact contact = (VCardContact) contacts.elementAt(i);
            if (contact.includes((VCardContact) matching)) {
                found.addElement(contact);
            }
        }
        return found.elements();
    }

    public boolean isSupportedField(int field) {
        return stringArraySize(field) > 0 || field == Contact.FORMATTED_NAME || field == Contact.TEL || field == Contact.EMAIL;
    }

    public Contact createContact() {
        return new VCardContact(this);
    }

    /** A copy of the contact that belongs to this list; it is kept once it is committed. */
    public Contact importContact(Contact contact) {
        VCardContact copy = new VCardContact(this);
        copy.values.putAll(((VCardContact) contact).values);
        return copy;
    }

    public int stringArraySize(int field) {
        return field == Contact.NAME ? 5 : field == Contact.ADDR ? 7 : 0;
    }

    public boolean isSupportedArrayElement(int field, int element) {
        return element >= 0 && element < stringArraySize(field);
    }

    void commit(VCardContact contact) {
        if (!contacts.contains(contact)) {
            contacts.addElement(contact);
        }
        pim.save(this);
    }
}
