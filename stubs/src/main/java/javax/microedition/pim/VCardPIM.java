/*
 * Stand-in for the phone's address book (JSR-75 PIM): vCard reading and writing for the one
 * contact list, kept in a file.
 */
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class VCardPIM extends PIM {
    private static final String LIST_NAME = "Contacts";
    private final File file;
    private VCardContactList list;

    VCardPIM(String path) {
        file = new File(path);
    }

    /**
     * A type other than CONTACT_LIST gives an empty array here, even an invalid one, for which
     * JSR-75 throws IllegalArgumentException.
     */
    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {LIST_NAME} : new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, LIST_NAME);
    }

    /**
     * The mode is never read, so every caller gets the same cached list whatever access it asks
     * for, and an invalid list type gives PIMException, where JSR-75 throws
     * IllegalArgumentException.
     */
    public synchronized PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("No such list: " + name);
        }
        if (list == null) {
            list = new VCardContactList(this);
            if (file.exists()) {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        PIMItem[] items = parse(in, "UTF-8", list);
                        for (int i = 0; i < items.length; i++) {
                            list.contacts.addElement(items[i]);
                        }
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    throw new PIMException(e.toString());
                }
            }
        }
        return list;
    }

    public PIMItem[] fromSerialFormat(InputStream is, String enc) throws PIMException {
        try {
            return parse(is, enc, null);
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    private static PIMItem[] parse(InputStream in, String enc, VCardContactList owner) throws IOException, PIMException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        String[] lines = new String(bytes.toByteArray(), enc == null ? "UTF-8" : enc).split("\r?\n");
        Vector items = new Vector();
        VCardContact contact = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int colon = line.indexOf(':');
            if (colon == -1) {
                continue;
            }
            // Parameters after ';' are cut off, so every value is stored with ATTR_NONE, and only
            // FN, N, ADR, TEL and EMAIL are read; other vCard properties are dropped rather than
            // kept as a JSR-75 list would keep the fields it supports.
            String name = line.substring(0, colon).toUpperCase();
            int semi = name.indexOf(';');
            if (semi != -1) {
                name = name.substring(0, semi);
            }
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN")) {
                contact = new VCardContact(owner);
            } else if (contact == null) {
                throw new PIMException("Not a vCard: " + line);
            } else if (name.equals("END")) {
                items.addElement(contact);
                contact = null;
            } else if (name.equals("FN")) {
                contact.addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, value);
            } else if (name.equals("TEL")) {
                contact.addString(Contact.TEL, PIMItem.ATTR_NONE, value);
            } else if (name.equals("EMAIL")) {
                contact.addString(Contact.EMAIL, PIMItem.ATTR_NONE, value);
            } else if (name.equals("N")) {
                contact.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, parts(value, 5));
            } else if (name.equals("ADR")) {
                contact.addStringArray(Contact.ADDR, PIMItem.ATTR_NONE, parts(value, 7));
            }
        }
        PIMItem[] result = new PIMItem[items.size()];
        items.copyInto(result);
        return result;
    }

    private static String[] parts(String value, int size) {
        String[] split = value.split(";", -1);
        String[] result = new String[size];
        for (int i = 0; i < size && i < split.length; i++) {
            result[i] = split[i].length() == 0 ? null : split[i];
        }
        return result;
    }

    synchronized void save(VCardContactList list) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < list.contacts.size(); i++) {
            VCardContact c = (VCardContact) list.contacts.elementAt(i);
            out.append("BEGIN:VCARD\r\nVERSION:2.1\r\n");
            for (int j = 0; j < c.countValues(Contact.FORMATTED_NAME); j++) {
                out.append("FN:").append(c.getString(Contact.FORMATTED_NAME, j)).append("\r\n");
            }
            for (int j = 0; j < c.countValues(Contact.NAME); j++) {
                out.append("N:").append(join(c.getStringArray(Contact.NAME, j))).append("\r\n");
            }
            for (int j = 0; j < c.countValues(Contact.ADDR); j++) {
                out.append("ADR:").append(join(c.getStringArray(Contact.ADDR, j))).append("\r\n");
            }
            for (int j = 0; j < c.countValues(Contact.TEL); j++) {
                out.append("TEL:").append(c.getString(Contact.TEL, j)).append("\r\n");
            }
            for (int j = 0; j < c.countValues(Contact.EMAIL); j++) {
                out.append("EMAIL:").append(c.getString(Contact.EMAIL, j)).append("\r\n");
            }
            out.append("END:VCARD\r\n");
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(out.toString().getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String join(String[] parts) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; parts != null && i < parts.length; i++) {
            if (i > 0) {
                out.append(';');
            }
            if (parts[i] != null) {
                out.append(parts[i]);
            }
        }
        return out.toString();
    }
}
