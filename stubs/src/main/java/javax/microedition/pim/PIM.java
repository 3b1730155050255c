/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator does not have.
 * One contact list, kept in a vCard file: the system property jaldeno.contacts names it
 * (contacts.vcf in the working folder by default).
 */
package javax.microedition.pim;

import java.io.InputStream;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new VCardPIM(System.getProperty("jaldeno.contacts", "contacts.vcf"));
        }
        return instance;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;

    public abstract PIMItem[] fromSerialFormat(InputStream is, String enc) throws PIMException;
}
