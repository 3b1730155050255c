/*
 * Builds an HTML-like form document that lists contacts as checkboxes or radio buttons, and
 * encodes or parses contact lists as text. buildForm and encodeContacts both read the list from
 * getContacts, which returns null in this class. Unless a subclass overrides it, the form shows
 * the contact.noentry message and encodeContacts returns null. parseContacts feeds each descriptor
 * to addContact, and loadContacts hands its text to onParsed; neither receiver does anything here.
 * The four public build methods only fix the type code passed to buildForm.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class ContactFormBuilder {
    /**
     * Lays out a body holding a centered bold heading, a line break, then a POST form. The contact
     * list inside the form sits between two centered submit buttons, both named sub, which differ
     * only in access key: 2 at the top, 8 at the bottom.
     */
    public Document buildForm(String action, int type, String title, boolean multiple, boolean checked) {
        Vector contacts = getContacts();
        Document doc = new Document((byte) 0, null, (String) null);
        doc.title = title;
        doc.root = doc.createElement("body");
        HtmlElement par = doc.root;
        HtmlElement center = doc.createElement("center");
        par.appendChild(center);
        HtmlElement b = doc.createElement("b");
        center.appendChild(b);
        // The heading only distinguishes 1 and 2; type 3 and every other code get Details,
        // although type 3 values still carry the full format below.
        switch (type) {
            case 1:
                b.appendChild(new WrappedText(doc, "Numbers"));
                break;
            case 2:
                b.appendChild(new WrappedText(doc, "Emails"));
                break;
            default:
                b.appendChild(new WrappedText(doc, "Details"));
                break;
        }
        par.appendChild(doc.createElement("br"));
        // The casts assume createElement returns a Form for form and an InputControl for input;
        // any other type throws ClassCastException here.
        Form form = (Form) doc.createElement("form");
        par.appendChild(form);
        form.setAttribute(AttributeNames.ATTR_ACTION, action);
        form.setAttribute(AttributeNames.ATTR_METHOD, "POST");
        HtmlElement center2 = doc.createElement("center");
        InputControl okBtn = (InputControl) doc.createElement("input");
        okBtn.setAttribute(AttributeNames.ATTR_TYPE, "submit");
        okBtn.setAttribute(AttributeNames.ATTR_NAME, "sub");
        okBtn.setAttribute(AttributeNames.ATTR_VALUE, " Ok ");
        okBtn.setAttribute(AttributeNames.ATTR_ACCESSKEY, "2");
        center2.appendChild(okBtn);
        form.appendChild(center2);
        form.appendChild(doc.createElement("br"));
        if (contacts != null && !contacts.isEmpty()) {
            Enumeration e = contacts.elements();
            while (e.hasMoreElements()) {
                ItemDescriptor contact = (ItemDescriptor) e.nextElement();
                InputControl input = (InputControl) doc.createElement("input");
                if (multiple) {
                    input.setAttribute(AttributeNames.ATTR_TYPE, "checkbox");
                } else {
                    input.setAttribute(AttributeNames.ATTR_TYPE, "radio");
                }
                input.setAttribute(AttributeNames.ATTR_NAME, "contacts");
                // Each value starts with its type and ';': type 1 is "1;primary;phone", type 2 is
                // "2;primary;email", type 3 is "3;primary;email;phone", and any other type is "0;"
                // plus toString. A missing email or phone becomes an empty string, so the number of
                // fields stays fixed.
                switch (type) {
                    case 1:
                        input.setAttribute(AttributeNames.ATTR_VALUE, "1;" + formatNumber(contact));
                        break;
                    case 2:
                        input.setAttribute(AttributeNames.ATTR_VALUE, "2;" + formatEmail(contact));
                        break;
                    case 3:
                        input.setAttribute(AttributeNames.ATTR_VALUE, "3;" + formatFull(contact));
                        break;
                    default:
                        input.setAttribute(AttributeNames.ATTR_VALUE, "0;" + contact.toString());
                        break;
                }
                // Only checkboxes are pre-checked; for radio buttons the checked flag is ignored.
                if (multiple && checked) {
                    input.setAttribute(AttributeNames.ATTR_CHECKED, "yes");
                }
                form.appendChild(input);
                // The visible label is two spaces followed by primary, whatever the type.
                form.appendChild(new WrappedText(doc, "  " + contact.primary));
                form.appendChild(doc.createElement("br"));
            }
        } else {
            // Reached for both a null and an empty contact list.
            WrappedText nf = new WrappedText(doc, HttpUtil.getMessage("contact.noentry"));
            form.appendChild(nf);
        }
        form.appendChild(doc.createElement("br"));
        InputControl okBtn2 = (InputControl) doc.createElement("input");
        okBtn2.setAttribute(AttributeNames.ATTR_TYPE, "submit");
        okBtn2.setAttribute(AttributeNames.ATTR_NAME, "sub");
        okBtn2.setAttribute(AttributeNames.ATTR_VALUE, " Ok ");
        okBtn2.setAttribute(AttributeNames.ATTR_ACCESSKEY, "8");
        HtmlElement center3 = doc.createElement("center");
        center3.appendChild(okBtn2);
        form.appendChild(center3);
        return doc;
    }

    protected boolean addContact(ItemDescriptor id) {
        return false;
    }

    protected void onParsed(String response) {
    }

    /**
     * Each non-null contact adds contacts=, then the URL-encoded 0; plus toString value, then &,
     * so the text ends with &. For one contact whose toString is A, the text is contacts=,
     * urlEncode of 0;A, then &. A null list gives null and an empty list gives an empty array.
     * getBytes uses the platform default charset.
     */
    public byte[] encodeContacts() {
        byte[] bytes = null;
        Vector contacts = getContacts();
        StringBuffer out = new StringBuffer();
        if (contacts != null) {
            Enumeration e = contacts.elements();
            while (e.hasMoreElements()) {
                ItemDescriptor contact = (ItemDescriptor) e.nextElement();
                if (contact != null) {
                    out.append(HttpUtil.urlEncode("contacts"));
                    out.append('=');
                    out.append(HttpUtil.urlEncode("0;" + contact.toString()));
                    out.append("&");
                }
            }
            bytes = out.toString().getBytes();
        }
        return bytes;
    }

    public void parseContacts(String descriptors) {
        String[] parts = HttpUtil.split(descriptors, '|');
        // The loop stops before the final element of the split, so that element is never passed
        // on, and input that splits into one element adds nothing. The boolean returned by
        // addContact is ignored.
        for (int i = 0; i < parts.length - 1; i++) {
            addContact(new ItemDescriptor(parts[i]));
        }
    }

    protected Vector getContacts() {
        return null;
    }

    public void loadContacts(String vcard) {
        onParsed(vcard);
    }

    /**
     * The wrappers map onto buildForm types as follows: details 0, full 3, emails 2, numbers 1.
     */
    public Document buildDetailsForm(String action, String title, boolean multiple, boolean checked) {
        return buildForm(action, 0, title, multiple, checked);
    }

    public Document buildFullForm(String action, String title, boolean multiple, boolean checked) {
        return buildForm(action, 3, title, multiple, checked);
    }

    public Document buildEmailsForm(String action, String title, boolean multiple, boolean checked) {
        return buildForm(action, 2, title, multiple, checked);
    }

    public Document buildNumbersForm(String action, String title, boolean multiple, boolean checked) {
        return buildForm(action, 1, title, multiple, checked);
    }

    private String formatEmail(ItemDescriptor descriptor) {
        String email = "";
        if (descriptor.email != null) {
            email = descriptor.email;
        }
        // In all three formatters primary is concatenated as it is, so a null primary becomes the
        // text null.
        return descriptor.primary + ";" + email;
    }

    private String formatFull(ItemDescriptor descriptor) {
        String email = "";
        if (descriptor.email != null) {
            email = descriptor.email;
        }
        String phone = "";
        if (descriptor.phone != null) {
            phone = descriptor.phone;
        }
        return descriptor.primary + ";" + email + ";" + phone;
    }

    private String formatNumber(ItemDescriptor descriptor) {
        String phone = "";
        if (descriptor.phone != null) {
            phone = descriptor.phone;
        }
        return descriptor.primary + ";" + phone;
    }

    public boolean isEnabled() {
        return false;
    }
}
