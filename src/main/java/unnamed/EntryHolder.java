/*
 * Hands contact reads, additions and vCard imports straight to one ContactStore owned by each
 * instance, and always reports itself as enabled.
 */
package unnamed;

import java.util.Vector;

public class EntryHolder extends ContactFormBuilder {
    protected ContactStore store = new ContactStore();
    protected Vector getContacts() {
        return store.readContacts();
    }

    protected boolean addContact(ItemDescriptor entry) {
        return store.addContact(entry);
    }

    protected void onParsed(String vcard) {
        store.importVcard(vcard);
    }

    public boolean isEnabled() {
        return true;
    }
}
