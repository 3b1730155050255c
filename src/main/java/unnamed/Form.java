/*
 * Holds a form's input controls and turns them into a submission. Controls are kept in insertion
 * order for submitting, and are also indexed by name, where a later control displaces and unchecks
 * an earlier one. submit records the submitting control and runs any onsubmit check. It then
 * either encodes the fields into a GET query or hands the form itself to an HttpRequest as POST
 * data. For POST, that request later calls submitPost, which writes a url-encoded or multipart
 * body using the same recorded control. measureWidth and onUpdate make this form the owner's
 * current form while they run.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class Form extends HtmlElement {
    /**
     * Submit order: appendParams and writeMultipart walk this vector front to back.
     */
    public Vector fields = new Vector();
    /**
     * Maps a name to the last control indexed under it. It serves getField lookups and is not read
     * when building submissions in this class.
     */
    private Hashtable fieldsByName = new Hashtable();
    /**
     * The control that triggered the current submit, passed to every field's getSubmitValue so
     * each field can decide whether and under which name it is sent. It is null until the first
     * submit and after a rejected onsubmit.
     */
    private InputControl currentField;

    void addField(InputControl field) {
        // Duplicates by equals are ignored, so a field added twice is still submitted once.
        if (!this.fields.contains(field)) {
            this.fields.addElement(field);
        }
    }

    void indexField(InputControl field) {
        Object name = field.attributes.get(AttributeNames.ATTR_NAME);
        InputControl current = (InputControl) this.fieldsByName.put(name, field);

        // Hashtable.put returned the control previously under this name. A different control is
        // unchecked and loses the name slot, while re-indexing the same control leaves it checked.
        if (current != null && current != field) {
            current.setChecked(false);
        }
    }

    InputControl getField(String name) {
        // Null when no control was indexed under name.
        return (InputControl) this.fieldsByName.get(name);
    }

    /**
     * owner.currentForm points at this form only while super runs, and the outer value is
     * restored afterwards.
     */
    protected int measureWidth(boolean preferred) {
        Form old = owner.currentForm;
        owner.currentForm = this;
        int result = super.measureWidth(preferred);
        owner.currentForm = old;
        return result;
    }

    /**
     * Same save-and-restore of owner.currentForm as measureWidth, wrapped around the update pass.
     */
    public void onUpdate(boolean incremental) {
        Form old = owner.currentForm;
        owner.currentForm = this;
        super.onUpdate(incremental);
        owner.currentForm = old;
    }

    /**
     * inp becomes the submitting control passed to getSubmitValue. Submitting with it again does
     * nothing more. A rejecting onsubmit clears it and stops the submit.
     */
    public void submit(InputControl inp) {
        // The submitter gets focus state 2 even when it is already current, before the early
        // return.
        inp.focusState = 2;
        if (this.currentField == inp) return;

        if (this.currentField != null) {
            // The previous submitter is reset to state 0 before it is replaced.
            this.currentField.focusState = 0;
        }
        this.currentField = inp;

        // execute onsubmit if any
        String onsubmit = (String) attributes.get(AttributeNames.ATTR_ONSUBMIT);
        if (onsubmit != null) {
            if (!owner.validateAction(this, onsubmit)) {
                this.currentField.focusState = 1;
                this.currentField = null;
                return;
            }
        }

        // proceed with normal form submit
        String actionAttr = getStringAttribute(AttributeNames.ATTR_ACTION, "");
        actionAttr = owner.resolveUrl(actionAttr);
        String methodAttr = getStringAttribute(AttributeNames.ATTR_METHOD, "GET");

        // Method matching ignores case, so anything but POST, including unknown values, submits as
        // GET.
        if (methodAttr.toUpperCase().equals("POST")) {
            // The form itself is the post data and the page URL is the referer. The body is
            // written later, when the request calls submitPost.
            owner.browser.loadRequest(new HttpRequest(actionAttr,
                    owner.url, this, null), true);
        } else {
            // The action passes through HttpUtil.stripQuery, and the fields follow the '?'. With
            // no sendable fields the URL ends in a bare '?'.
            StringBuffer url = new StringBuffer(HttpUtil.stripQuery(actionAttr));
            url.append('?');
            appendParams(url);
            actionAttr = url.toString();
            // A GET request carries no referer and no listener.
            owner.browser.loadRequest(new HttpRequest(actionAttr, null, null), true);
        }
    }

    /**
     * Appends URL-encoded name=value pairs joined by '&' and drops the trailing '&'. Fields with a
     * null submit name and file fields are omitted.
     */
    private void appendParams(StringBuffer url) {
        for (int i = 0, len = this.fields.size(); i < len; i++) {
            InputControl field = (InputControl) this.fields.elementAt(i);
            String name = field.getSubmitValue(this.currentField);

            if (name != null && field.controlType != InputControl.TYPE_FILE) {
                url.append(HttpUtil.urlEncode(name));
                url.append('=');
                // a select's values come encoded already, joined as the query needs them
                url.append(field instanceof SelectField ? field.getValueWithCrlf() : HttpUtil.urlEncode(field.getValueWithCrlf()));
                url.append('&');
            }
        }

        // Only one trailing '&' is removed, and a '?' or an empty buffer is left as is. Example:
        // fields q=1 and n=2 build q=1&n=2& and end as q=1&n=2.
        int l = url.length() - 1;
        if (l >= 0 && url.charAt(l) == '&') {
            url.setLength(l);
        }
    }

    public void submitPost(HttpConnection http) throws IOException {
        http.setRequestMethod("POST");
        // Any enctype that does not start with multipart/form-data, including a missing one, is
        // sent url-encoded.
        String encType = getStringAttribute(AttributeNames.getId("enctype"), "");

        if (encType.startsWith("multipart/form-data")) {
            http.setRequestProperty("Content-Type", "multipart/form-data; boundary=AzOtGhyd8H");
            // first pass only counts the body length
            ByteCounter counter = new ByteCounter();
            writeMultipart(counter);
            // Content-Length has to be set before openOutputStream, which is why the counting pass
            // runs first. Both passes must produce the same bytes.
            http.setRequestProperty("Content-Length", String.valueOf(counter.getCount()));
            OutputStream out = http.openOutputStream();
            writeMultipart(out);
            out.close();
        } else {
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            StringBuffer url = new StringBuffer();
            appendParams(url);
            // With no sendable fields, no body is written and no Content-Length is set.
            if (url.length() > 0) {
                // The body is encoded as UTF-8 bytes, so Content-Length counts bytes rather than
                // chars.
                byte[] bytes = url.toString().getBytes("UTF-8");
                http.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                OutputStream out = http.openOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
        }
    }

    /**
     * Writes each submitted field as a part, with file fields as file parts taken from
     * getValue, then the closing "--AzOtGhyd8H--". Closing p also closes out, and a write
     * error that p kept is thrown then.
     */
    private void writeMultipart(OutputStream out) throws IOException {
        // print writes names and headers in the platform default encoding, while text values go
        // out as UTF-8 bytes through write.
        PrintStream p = new PrintStream(out);
        for (int i = 0, len = this.fields.size(); i < len; i++) {
            InputControl field = (InputControl) this.fields.elementAt(i);
            String name = field.getSubmitValue(this.currentField);
            // A field that getSubmitValue rejects produces no part at all.
            if (name == null) continue;

            if (field.controlType != InputControl.TYPE_FILE) {
                // A select's values come encoded and joined as a query ("a&name=b"): a part for
                // each value, decoded.
                String[] values = field instanceof SelectField ? HttpUtil.split(field.getValueWithCrlf(), '&')
                        : new String[] {field.getValueWithCrlf()};
                for (int j = 0; j < values.length; j++) {
                    p.print("--");
                    p.print("AzOtGhyd8H");
                    p.print("\r\nContent-Disposition: form-data; name=\"");
                    p.print(name);
                    p.print("\"\r\n\r\n");

                    String data = values[j];
                    // Only the text after the first '='. A value with no '=' gives indexOf -1, so
                    // substring(0) keeps it whole, as happens with "a".
                    if (field instanceof SelectField) {
                        data = HttpUtil.urlDecode(data.substring(data.indexOf('=') + 1));
                    }
                    // An empty value still yields a part, with an empty body.
                    if (data.length() > 0) {
                        p.write(data.getBytes("UTF-8"));
                    }
                    p.print("\r\n");
                }
            } else {
                byte[] body = (byte[]) field.getValue();

                // A file field without data is skipped entirely, unlike an empty text field.
                if (body == null) continue;

                String contentType = "application/octet-stream";
                String contentExt = "";

                // Signatures are checked only for bodies longer than four bytes. Shorter ones stay
                // octet-stream with no extension.
                if (body.length > 4) {
                    if (body[0] == (byte) 0xFF && body[1] == (byte) 0xD8) {
                        // JPEG FF D8
                        contentType = "image/jpeg";
                        contentExt = ".jpg";
                    } else if (body[0] == (byte) 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G') {
                        // PNG 89 50 4E 47
                        contentType = "image/png";
                        contentExt = ".png";
                    } else if (body[0] == 'G' && body[1] == 'I' && body[2] == 'F') {
                        // GIF 47 49 46
                        contentType = "image/gif";
                        contentExt = ".gif";
                    }
                }

                p.print("--");
                p.print("AzOtGhyd8H");
                p.print("\r\nContent-Disposition: form-data; name=\"");
                p.print(name);
                // The filename is the field name plus the detected extension. For example, a field
                // named photo with a JPEG body gives photo.jpg.
                p.print("\"; filename=\"");
                p.print(name);
                p.print(contentExt);
                p.print("\"\r\nContent-Type: ");
                p.print(contentType);
                p.print("\r\n\r\n");

                p.write(body);
                p.print("\r\n");
            }
        }

        p.print("--");
        p.print("AzOtGhyd8H");
        p.print("--\r\n");

        p.close();
        // PrintStream keeps its write errors to itself
        if (p.checkError()) {
            throw new IOException("Failed to send the form");
        }
    }
}
