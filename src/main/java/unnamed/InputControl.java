/*
 * Models one form control built from an input or textarea element: it decides the control kind
 * once from the tag and its type attribute, then measures, lays out, paints and activates itself
 * according to that kind. initialize registers the control with the owner's current form, and it
 * has to run before the kind switches in the other methods; measureWidth and onUpdate both call
 * it. Activation goes through resolveLink, which opens a text box, toggles a checkbox, selects a
 * radio, submits the form, fires onclick or hands the control to the camera handler. commandAction
 * takes the text box result, stores it in value and shows the owner page again. getSubmitValue and
 * getValueWithCrlf give the name and the value text that the form sends.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public class InputControl extends HtmlElement implements CommandListener
{
    /**
     * The form this control belongs to, taken from owner.currentForm on the first initialize; it
     * is null when the owner has no current form, and the control is then registered with no form.
     */
    protected Form controller;

    /** 無効化属性が付いているか */
    public boolean disabled = false;

    /**
     * Set to true when the user toggles a checkbox, selects a radio or confirms a text box;
     * resetFocus and paint read it to decide how focus is shown.
     */
    protected boolean submitting = false;

    /**
     * The control's current value, which paintTextField and the button label code cast to String.
     * It starts from the value attribute, or from the text content for a textarea. commandAction
     * replaces it with the text box string and setValue sets it from outside.
     */
    private Object value;

    /**
     * Holds one of the TYPE_ codes below, 0 before initialize and -1 for tags other than input and
     * textarea.
     */
    public byte controlType;

    // ****************************
    private static Image checkmarkImage = null;
    /**
     * buttonImage is drawn as a nine-patch using buttonInsets; checkmarkImage is a strip of 16x16
     * cells that paintCheckbox and paintRadio select by x offset.
     */
    protected static Image buttonImage = null;

    /**
     * Loads both images from the application's resources once, when the class loads; any failure
     * is printed and leaves that field null.
     */
    static
    {
        try
        {
            checkmarkImage = Image.createImage("/checkmark.png");
            buttonImage = Image.createImage("/button_w.png");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Works out controlType from the tag and the type attribute, registers the control with its
     * form, then does per-kind setup: radio grouping, image lookup, or filling the textarea.
     * SelectField instances hand over to their own initialize and skip all of this.
     */
    protected void initialize()
    {
        if (this instanceof SelectField)
        {
            ((SelectField) this).initialize();
            return;
        }

        // controlType stays TYPE_UNINITIALIZED (0) until the first run, so measureWidth, onUpdate and
        // the layout code can all call initialize and only the first call does the work. An unknown
        // tag stores -1, which also differs from 0, so it is not set up again either.
        if (controlType != TYPE_UNINITIALIZED)
        {
            return;
        }

        // The control joins the form with addField before any radio indexing below, so every
        // control is known to the form whatever its kind.
        controller = owner.currentForm;
        if (controller != null)
        {
            controller.addField(this);
        }

        int type;
        // Only input elements read the type attribute. A missing or unrecognised value, null
        // included, falls through to TYPE_TEXT, so type="foo" gives a plain text field.
        if (this.type == AttributeNames.ATTR_INPUT)
        {
            String typeValue = (String) attributes.get(AttributeNames.ATTR_TYPE);
            if ("button".equals(typeValue))
            {
                type = TYPE_BUTTON;
            }
            else if ("checkbox".equals(typeValue))
            {
                type = TYPE_TOGGLE;
            }
            else if ("hidden".equals(typeValue))
            {
                type = TYPE_HIDDEN;
            }
            else if ("image".equals(typeValue))
            {
                type = TYPE_IMAGE_SUB;
            }
            else if ("password".equals(typeValue))
            {
                type = TYPE_TEXT_PASSWORD;
            }
            else if ("numeric".equals(typeValue))
            {
                type = TYPE_TEXT_SECURED_INTEGER;
            }
            else if ("phonenumber".equals(typeValue))
            {
                type = TYPE_TEXT_SECURED_PHONE;
            }
            else if ("decimal".equals(typeValue))
            {
                type = TYPE_TEXT_SECURED_DECIMAL;
            }
            else if ("radio".equals(typeValue))
            {
                type = TYPE_RADIO;
            }
            else if ("reset".equals(typeValue))
            {
                type = TYPE_RESET;
            }
            else if ("submit".equals(typeValue))
            {
                type = TYPE_SUBMIT;
            }
            else if ("file".equals(typeValue))
            {
                type = TYPE_FILE;
                // A file control is given a src attribute naming a camera icon resource, so that
                // getImage(2) has a picture to load for it.
                attributes.put(AttributeNames.ATTR_SRC, "resource://camera.png");
            }
            else
            {
                type = TYPE_TEXT;
            }
        }
        else if (this.type == AttributeNames.ATTR_TEXTAREA)
        {
            type = TYPE_TEXTAREA;
        }
        else
        {
            // -1 marks any other tag; the default branches of the kind switches then defer to the
            // superclass.
            type = -1;
        }
        // The narrowing cast keeps every code, since the largest is 16.
        controlType = (byte) type;
        // value is null when the element has no value attribute.
        value = (String) attributes.get(AttributeNames.ATTR_VALUE);

        switch (controlType)
        {
        case TYPE_RADIO:
            // ラジオボタン
            if (isChecked())
            {
                // Only the first checked radio under a given name is indexed in the form. A later
                // checked radio whose name the form already holds loses its checked attribute. For
                // example, with two checked radios named "a", the first is indexed and the second
                // starts unchecked.
                if (controller.getField((String) attributes.get(AttributeNames.ATTR_NAME)) == null)
                {
                    controller.indexField(this);
                }
                else
                {
                    /* 2つ目以降のチェック => 初期値を無効にしておく */
                    setAttribute(AttributeNames.ATTR_CHECKED, null);
                }
            }
            break;

        case TYPE_IMAGE_SUB:
        case TYPE_FILE:
            // The returned image is discarded here; measureWidth and relayoutChildren call
            // getImage(2) again when they need its size.
            getImage(2);
            break;

        case TYPE_TEXTAREA:
            // A textarea takes its text content as its value; whitespace-only content becomes the
            // empty string, and openEditor then rebuilds the children from that value.
            value = getText();
            if (value != null && ((String) value).trim().length() == 0)
            {
                value = "";
            }
            openEditor();
            break;

        default:
            break;
        }
    }

    /**
     * 値を外部から設定する。<br/>
     * ownerにonchangeイベントが通知される。
     * 
     * @param s
     *            値
     */
    public final void setValue(Object s)
    {
        this.value = s;

        // The onchange event fires after the new value is stored, so a handler reads the updated
        // value.
        owner.fireEvent(this, AttributeNames.ATTR_ONCHANGE);
    }

    /**
     * 値を取得する。
     * 
     * @return 値を返す。
     */
    public final Object getValue()
    {
        return value;
    }

    // ****************************
    protected static final int TYPE_UNINITIALIZED = 0;
    /**
     * Kind codes stored in controlType; the kind switches throughout the class test against these.
     */
    protected static final int TYPE_TEXT = 1;
    protected static final int TYPE_TEXT_PASSWORD = 2;
    protected static final int TYPE_TOGGLE = 3;
    protected static final int TYPE_RADIO = 4;
    protected static final int TYPE_SUBMIT = 5;
    protected static final int TYPE_RESET = 6;
    protected static final int TYPE_FILE = 7;
    protected static final int TYPE_HIDDEN = 8;
    protected static final int TYPE_IMAGE_SUB = 9;
    protected static final int TYPE_BUTTON = 10;
    protected static final int TYPE_TEXTAREA = 11;
    protected static final int TYPE_TEXT_SECURED_INTEGER = 14;
    protected static final int TYPE_TEXT_SECURED_PHONE = 15;
    protected static final int TYPE_TEXT_SECURED_DECIMAL = 16;

    // ****************************

    /**
     * 送信する値を返す。<br>
     * typeによって，選択状態に応じたname属性値，ボタンとして押されていればname値を返す。
     */
    public String getSubmitValue(InputControl clicked)
    {
        // Disabled controls send nothing, whatever their kind.
        if (disabled)
        {
            return null;
        }

        String name = (String) attributes.get(AttributeNames.ATTR_NAME);
        if (name == null)
        {
            // name属性が無い場合，値は無視される．
            return null;
        }

        switch (controlType)
        {
        case TYPE_SUBMIT:
        case TYPE_BUTTON:
        case TYPE_IMAGE_SUB:
        {
            // Submit, button and image-submit controls send only when they are the control passed
            // as clicked; with two submit buttons, only the pressed one returns its name.
            if (clicked == this)
            {
                return name;
            }
            else
            {
                return null;
            }
        }
        case TYPE_TOGGLE:
        case TYPE_RADIO:
        {
            // A checkbox or radio sends only while its checked attribute is present.
            if (isChecked())
            {
                return name;
            }
            else
            {
                return null;
            }
        }
        default:
        {
            // Text, password, hidden, file, reset, textarea and the numeric kinds return their
            // name unconditionally. In every case the result is the name attribute, not the value.
            return name;
        }
        }
    }

    /**
     * この入力フィールドの値をCRLFペアの改行で取得する。
     */
    public String getValueWithCrlf()
    {
        // A null value is treated as an empty string.
        String text = (value == null) ? "" : (String) value;

        // Only TYPE_TEXT and TYPE_TEXTAREA are converted, and only when the text holds an LF;
        // anything else is returned unchanged.
        if (controlType != TYPE_TEXT && controlType != TYPE_TEXTAREA || text.indexOf('\n') == -1)
        {
            return text;
        }
        else
        {
            // 改行コードをCRLFに変換。
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                // Each LF gets a CR placed before it, so "a\nb" becomes "a\r\nb".
                if (c == '\n')
                {
                    result.append('\r');
                }
                result.append(c);
            }
            return result.toString();
        }
    }

    // ****************************

    /**
     * 横幅を計算する。<br>
     * ラジオボタンとチェックボタンは16px一定の横幅での計算になる。 <br>
     * size指定がないときは10文字で計算される。
     * 
     * @return 横幅
     */
    protected int measureWidth(boolean preferred)
    {
        int left;

        // Every width below depends on controlType, so initialize must run before the switch.
        initialize();

        // left is this element's horizontal spacing, and each kind below adds its own content
        // width to it.
        left = getHorizontalSpacing();

        switch (controlType)
        {
        case TYPE_TEXT:
        case TYPE_TEXT_PASSWORD:
        case TYPE_TEXT_SECURED_INTEGER:
        case TYPE_TEXT_SECURED_PHONE:
        case TYPE_TEXT_SECURED_DECIMAL:
            // Passing -1 means there is no fallback width, so an input with neither size nor
            // maxlength is sized for 10 characters.
            return left + computeTextWidth(style.getFont(), -1);

        case TYPE_RADIO:
        case TYPE_TOGGLE:
            // 16 matches the width of one cell in checkmarkImage.
            return left + 16;

        case TYPE_SUBMIT:
        case TYPE_RESET:
        case TYPE_BUTTON:
            return left + getButtonWidth(preferred);

        case TYPE_IMAGE_SUB:
        case TYPE_FILE:
        {
            // With no image, an image or file control is as wide as a text button showing its
            // label.
            Image resized = getImage(2);
            if (resized == null)
            {
                return left + getButtonWidth(preferred);
            }
            else
            {
                return left + resized.getWidth();
            }
        }

        case TYPE_HIDDEN:
            // Hidden fields take no width at all, not even the spacing.
            return 0;

        default:
            return super.measureWidth(preferred);
        }
    }

    public void onUpdate(boolean disabledFromParent)
    {
        initialize();

        // The disabled attribute counts when present, whatever its value; this method only ever
        // sets disabled to true and never clears it.
        if (attributes.containsKey(AttributeNames.ATTR_DISABLED))
        {
            disabled = true;
        }

        super.onUpdate(disabledFromParent);
    }

    // ****************************
    protected void relayoutChildren()
    {
        // A control becomes focusable on each relayout only while it is enabled and not hidden.
        if (!disabled && controlType != TYPE_HIDDEN)
        {
            owner.addFocusable(this);
        }

        switch (controlType)
        {
        case TYPE_TEXT:
        case TYPE_TEXT_PASSWORD:
        case TYPE_TEXT_SECURED_INTEGER:
        case TYPE_TEXT_SECURED_PHONE:
        case TYPE_TEXT_SECURED_DECIMAL:
            layoutTextField();
            break;

        case TYPE_TOGGLE:
            layoutCheckbox();
            break;

        case TYPE_RADIO:
            layoutRadio();
            break;

        case TYPE_SUBMIT:
        case TYPE_RESET:
        case TYPE_BUTTON:
            layoutButton();
            break;

        case TYPE_IMAGE_SUB:
        {
            if (getImage(2) == null)
            {
                layoutButton();
                break;
            }

            // The image is scaled to the width left on the current line, which it then consumes;
            // the line's height grows to the image height.
            LayoutBox layout = firstBox;
            Image button = getScaledImage(layout.remaining, 2);
            layout.consume(button.getWidth());
            layout.extendTotal(button.getHeight());
        }
            break;

        case TYPE_HIDDEN:
            // 何もしない。
            break;

        case TYPE_FILE:
        {
            if (getImage(2) == null)
            {
                layoutButton();
                break;
            }

            LayoutBox layout = firstBox;
            Image button = getScaledImage(layout.remaining, 2);
            layout.consume(button.getWidth());
            layout.extendTotal(button.getHeight());
        }
            break;

        default:
        {
            super.relayoutChildren();
        }
            break;
        }
    }

    // ****************************

    protected void paintChildren(Graphics g, boolean inverted)
    {
        switch (controlType)
        {
        case TYPE_TEXT:
        case TYPE_TEXT_PASSWORD:
        case TYPE_TEXT_SECURED_INTEGER:
        case TYPE_TEXT_SECURED_PHONE:
        case TYPE_TEXT_SECURED_DECIMAL:
            paintTextField(g, inverted);
            break;

        case TYPE_TOGGLE:
            paintCheckbox(g, inverted);
            break;

        case TYPE_RADIO:
            paintRadio(g, inverted);
            break;

        case TYPE_SUBMIT:
        case TYPE_RESET:
        case TYPE_BUTTON:
            paintButton(g, inverted);
            break;

        case TYPE_FILE:
        case TYPE_IMAGE_SUB:
        {
            // Painting uses the image stored under the content-alt attribute rather than calling
            // getImage; when that image is absent, the control is drawn as a text button.
            Image img = (Image) attributes.get(AttributeNames.ATTR_CONTENT_ALT);
            if (img == null)
            {
                paintButton(g, inverted);
                break;
            }

            int dx = firstBox.x + startX;
            int dy = firstBox.y;
            g.drawImage(img, dx, dy, 0);

            if (controlType == TYPE_FILE)
            {
                // Without a camera handler, a red cross is drawn corner to corner over the image.
                if (owner.browser.mmaHandler == null)
                {
                    // カメラ未導入
                    g.setColor(0xff0000);
                    g.drawLine(dx, dy, dx + img.getWidth() - 1, dy + img.getHeight() - 1);
                    g.drawLine(dx, dy + img.getHeight() - 1, dx + img.getWidth() - 1, dy);
                }
                else if (value != null)
                {
                    g.setColor(0x000000);
                    g.drawRect(dx + 4, dy + 4, 7, 9);
                    g.setColor(0x66ccff);
                    g.fillRect(dx + 5, dy + 5, 6, 6);
                    g.setColor(0x408000);
                    g.fillRect(dx + 5, dy + 9, 6, 4);
                }
            }
        }
            break;

        case TYPE_HIDDEN:
            // 何もしない。
            break;

        default:
        {
            super.paintChildren(g, inverted);
        }
            break;
        }
    }

    // ****************************

    private int computeTextWidth(Font baseFont, int fallback)
    {
        // size属性の評価。
        int length = getIntAttribute(AttributeNames.ATTR_SIZE, -1);
        if (length == -1)
        {
            length = getIntAttribute(AttributeNames.ATTR_MAXLENGTH, -1);
        }
        if (length == -1)
        {
            if (fallback != -1)
            {
                return fallback;
            }
            length = 10;
        }

        // 文字数(size)と字幅(ascii font <code>baseFont</code>)からウィンドウの求める横幅を計算。
        return getHorizontalSpacing() + baseFont.charWidth('m') * length + 4/* padding */;
    }

    private void layoutTextField()
    {
        LayoutBox layout = firstBox;

        Font baseFont = style.getFont();

        // The remaining line width is the fallback, so an unsized field fills the rest of the
        // line; the result is then capped at the span's size.
        int length = computeTextWidth(baseFont, layout.remaining);
        length = Math.min(layout.size, length);

        // When the field doesn't fit on the current line, a new span is taken and the field starts
        // at its left edge.
        if (layout.remaining < length)
        {
            layout = firstBox = getRenderer().acquireSpan();
            startX = 0;
        }

        layout.consume(length);
        // The height is the font height plus 2px of padding above and below, matching the border
        // and insets in paintTextField.
        layout.extendTotal(baseFont.getHeight() + 4/* paddings */);
    }

    private void paintTextField(Graphics g, boolean inverted)
    {
        LayoutBox layout = firstBox;
        int dx, dy, width, height;
        dx = layout.x + startX;
        dy = layout.y;
        // The box spans from startX to endX on the current line. The 1px black border
        // comes first, then the grey top and left lines. The fill is inset 2px at the top left and
        // 1px at the bottom right, so it never covers the black border.
        width = endX - startX;
        height = layout.totalExtent;

        g.setColor(0x000000);
        // Worked example: with width 50 and height 20, the border covers 50x20, the grey lines
        // start 1px in with length 48 and 18, and the fill is 47x17 starting 2px in.
        g.drawRect(dx, dy, width - 1, height - 1);
        dx++;
        dy++;
        width -= 2;
        height -= 2;

        g.setColor(0x808080); // 入力領域を示す線
        g.drawLine(dx, dy, dx + width - 1, dy); // x 方向の線
        g.drawLine(dx, dy, dx, dy + height - 1); // y 方向の線
        dx++;
        dy++;
        width--;
        height--;

        g.setColor(0xE0E0E0); /* 入力背景 */
        g.fillRect(dx, dy, width, height); // 横 縦 幅 高さ

        if (value != null)
        {
            String val = (String) value;
            if (val.length() > 0)
            {
                g.setColor(0x000000);

                Font baseFont = style.getFont();
                g.setFont(baseFont);

                // The clip is narrowed horizontally to the fill area so long text is cut at the
                // field's edge; afterwards only X and width are restored, and the clip's current Y
                // and height are kept.
                int oldClipX = g.getClipX();
                int oldClipWidth = g.getClipWidth();
                g.clipRect(dx, g.getClipY(), width, g.getClipHeight());

                if (controlType == TYPE_TEXT_PASSWORD)
                {
                    // A password shows one asterisk per character, advanced by the asterisk's
                    // width, and never draws the text itself.
                    int dw = baseFont.charWidth('*');
                    for (int i = val.length(); i > 0; i--)
                    {
                        g.drawChar('*', dx, dy, Graphics.TOP | Graphics.LEFT);
                        dx += dw;
                    }
                }
                else
                {
                    g.drawString(val, dx, dy, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(oldClipX, g.getClipY(), oldClipWidth, g.getClipHeight());
            }
        }
    }

    private void openTextBox()
    {
        // maxlength defaults to 600 when the attribute is absent or unreadable.
        int maxlength = getIntAttribute(AttributeNames.ATTR_MAXLENGTH, 600);
        TextBox tb = new TextBox("Text input", (String) value, maxlength, 0);
        // The box starts with constraint 0, which is ANY, and at most one of the checks below
        // matches controlType to replace it.
        if (controlType == TYPE_TEXT_PASSWORD)
        {
            tb.setConstraints(TextField.PASSWORD);
        }
        if (controlType == TYPE_TEXT_SECURED_DECIMAL)
        {
            tb.setConstraints(TextField.DECIMAL);
        }
        if (controlType == TYPE_TEXT_SECURED_PHONE)
        {
            tb.setConstraints(TextField.PHONENUMBER);
        }
        if (controlType == TYPE_TEXT_SECURED_INTEGER)
        {
            tb.setConstraints(TextField.NUMERIC);
        }
        tb.addCommand(new Command(HttpUtil.getMessage("ok"), Command.OK, 0));
        tb.addCommand(new Command(HttpUtil.getMessage("cancel"), Command.CANCEL, 1));
        // This control receives OK and Cancel in commandAction, which stores the text and then
        // restores the owner page.
        tb.setCommandListener(this);
        owner.browser.showDisplayable(tb);
    }

    /**
     * Rebuilds the element's children from value: a single br element when value is null,
     * otherwise the text. It then schedules a relayout so the new content is measured.
     */
    private void openEditor()
    {
        while (firstChild != null)
        {
            removeChild(firstChild);
        }
        if (value == null)
        {
            // <br/>
            appendChild(owner.createElement(AttributeNames.ATTR_BR));
        }
        else
        {
            appendText((String) value);
        }

        owner.scheduleRelayout(true);
    }

    // ****************************

    public void setChecked(boolean state)
    {
        // Nothing changes and no refresh happens when the state already matches.
        if (isChecked() != state)
        {
            if (state)
            {
                // Checked is decided by the attribute being present; isChecked only tests for
                // non-null.
                setAttribute(AttributeNames.ATTR_CHECKED, "checked");
            }
            else
            {
                attributes.remove(AttributeNames.ATTR_CHECKED);
            }

            owner.refresh();
        }
    }

    public boolean isChecked()
    {
        return (attributes.get(AttributeNames.ATTR_CHECKED) != null);
    }

    private void layoutCheckbox()
    {
        firstBox.consume(16);
        firstBox.extendTotal(16);
    }

    private void paintCheckbox(Graphics g, boolean inverted)
    {
        int sx, sy, sw, sh;

        // The cell x offset for a checkbox is 0 when checked and 16 when unchecked, plus 32 when
        // disabled; a checked, disabled checkbox uses x=32.
        if (isChecked())
        {
            sx = (disabled) ? 32 : 0;
        }
        else
        {
            sx = (disabled) ? 48 : 16;
        }
        sy = 0;
        sw = 16;
        sh = 16;

        g.drawRegion(checkmarkImage, sx, sy, sw, sh, Sprite.TRANS_NONE, firstBox.x + startX, firstBox.y,
                Graphics.TOP | Graphics.LEFT);
    }

    private void toggleCheckbox()
    {
        submitting = true;

        // setChecked refreshes only when the state actually changes, and the refresh below always
        // runs.
        boolean state = isChecked();
        setChecked(!state);

        owner.refresh();
    }

    private void layoutRadio()
    {
        firstBox.consume(16);
        firstBox.extendTotal(16);
    }

    private void paintRadio(Graphics g, boolean inverted)
    {
        int sx, sy, sw, sh;

        if (isChecked())
        {
            // Radio cells sit after the checkbox cells: 96 when checked and 112 when unchecked,
            // plus 32 when disabled; an unchecked, disabled radio uses x=144.
            sx = (disabled) ? 128 : 96;
        }
        else
        {
            sx = (disabled) ? 144 : 112;
        }
        sy = 0;
        sw = 16;
        sh = 16;
        g.drawRegion(checkmarkImage, sx, sy, sw, sh, Sprite.TRANS_NONE, firstBox.x + startX, firstBox.y,
                Graphics.TOP | Graphics.LEFT);
    }

    private void selectRadio()
    {
        submitting = true;
        setChecked(true);
        // After checking, this radio is indexed in the form under its name, the same call
        // initialize uses for the first checked radio.
        controller.indexField(this);
    }

    // ****************************

    private String getButtonLabel()
    {
        // Submit and button controls with no value show "Submit", and reset shows "Reset". An
        // image submit shows an empty label when getImage(0) returns an image; otherwise it shows
        // its value or "Submit".
        switch (controlType)
        {
        case TYPE_SUBMIT:
            return (value == null) ? "Submit" : (String) value;
        case TYPE_RESET:
            return (value == null) ? "Reset" : (String) value;
        case TYPE_BUTTON:
            return (value == null) ? "Submit" : (String) value;
        case TYPE_IMAGE_SUB:
            return (getImage(0) == null) ? ((value == null) ? "Submit" : (String) value) : "";
        }

        return "Submit";
    }

    private int getButtonWidth(boolean preferred)
    {
        String label = getButtonLabel();
        // The 8 adds 4px on each side, the same offset paintButton uses when drawing the label.
        return style.getFont().stringWidth(label) + 8;
    }

    private void layoutButton()
    {
        String label = getButtonLabel();
        Font baseFont = style.getFont();
        int width = baseFont.stringWidth(label) + 8;

        // ensureSpan returns a span with room for the width, so a button is never split across
        // lines.
        LayoutBox layout = ((LayoutNode) this).ensureSpan(width);
        layout.consume(width);
        // The height is the font height plus 8; the second argument is the font baseline moved
        // down by the 4px top padding.
        layout.extend(baseFont.getHeight() + 8, baseFont.getBaselinePosition() + 4);
    }

    /**
     * Passed unchanged to drawNinePatch together with buttonImage.
     */
    protected static final int[] buttonInsets = { 0, 7, 24, 30, 0, 7, 24, 30 };

    private void paintButton(Graphics g, boolean inverted)
    {
        Font baseFont = style.getFont();

        // The nine-patch is stretched over the laid-out width, endX - startX, and the same height
        // layoutButton reserved.
        GraphicsUtil.drawNinePatch(g, buttonImage, buttonInsets, Graphics.TOP | Graphics.BOTTOM | Graphics.LEFT | Graphics.RIGHT,
                firstBox.x + startX, firstBox.y, endX - startX, baseFont.getHeight() + 8);

        // Disabled buttons draw their label in grey.
        g.setColor(disabled ? 0x606060 : 0x000000);
        g.setFont(baseFont);
        g.drawString(getButtonLabel(), firstBox.x + startX + 4, firstBox.y + 4, Graphics.TOP | Graphics.LEFT);
    }

    // ****************************
    // Misc.

    public void resetFocus(HtmlElement child)
    {
        // While submitting is set, the parent's focus reset is skipped and focusState is forced to
        // 0.
        if (!submitting)
        {
            super.resetFocus(child);
        }
        else
        {
            focusState = 0;
        }
    }

    public void paint(Graphics g)
    {
        // A focusState of 0 paints the control uninverted through the two-argument paint.
        if (focusState == 0)
        {
            paint(g, false);
        }
        else
        {
            super.paint(g);
        }
    }

    /**
     * Checkbox, radio, button, file and image controls get 2px of highlight padding; text kinds
     * use the superclass value.
     */
    protected int getHighlightPadding()
    {
        switch (controlType)
        {
        case TYPE_TOGGLE:
        case TYPE_RADIO:
        case TYPE_SUBMIT:
        case TYPE_RESET:
        case TYPE_FILE:
        case TYPE_IMAGE_SUB:
        case TYPE_BUTTON:
            return 2;

        default:
            return super.getHighlightPadding();
        }
    }

    /**
     * Carries out the control's activation as a side effect and returns null on every path, so
     * activating an input never yields a link to follow.
     */
    public String resolveLink()
    {
        if (disabled)
        {
            return null;
        }

        switch (controlType)
        {
        case TYPE_TEXT:
        case TYPE_TEXT_PASSWORD:
        case TYPE_TEXT_SECURED_INTEGER:
        case TYPE_TEXT_SECURED_PHONE:
        case TYPE_TEXT_SECURED_DECIMAL:
        case TYPE_TEXTAREA:
            openTextBox();
            break;
        case TYPE_TOGGLE:
            toggleCheckbox();
            break;
        case TYPE_RADIO:
            selectRadio();
            break;
        case TYPE_SUBMIT:
        case TYPE_IMAGE_SUB:
        {
            // The form is submitted only when fireEvent returns true, so an onclick handler that
            // refuses stops the submission.
            if (owner.fireEvent(this, AttributeNames.ATTR_ONCLICK))
            {
                // submitボタンの場合，onclick拒否ならsubmit動作を行わない．
                controller.submit(this);
            }
            break;
        }
        case TYPE_BUTTON:
        {
            // A plain button only fires onclick and never submits.
            owner.fireEvent(this, AttributeNames.ATTR_ONCLICK);
        }
            break;
        case TYPE_FILE:
        {
            // The camera path needs both a handler and snapshot support; otherwise the user gets
            // an alert built from the photo messages.
            if (owner.browser.mmaHandler != null && owner.browser.mmaHandler.isSnapshotSupported())
            {
                owner.browser.mmaHandler.setListener(this);
            }
            else
            {
                owner.showAlert(HttpUtil.getMessage("photo.nomma.title"), HttpUtil.getMessage("photo.nomma.text"));
            }
        }
            break;
        }
        return null;
    }

    public void commandAction(Command cmd, Displayable d)
    {
        // Only OK stores the text. Cancel keeps the old value, and both commands still return to
        // the page below.
        if (cmd.getCommandType() == Command.OK)
        {
            // Once submitting is set, resetFocus stops calling the parent and forces focusState to
            // 0, so paint draws the control without the inverted highlight.
            submitting = true; // 一応
            switch (controlType)
            {
            case TYPE_TEXT:
            case TYPE_TEXT_PASSWORD:
            case TYPE_TEXT_SECURED_INTEGER:
            case TYPE_TEXT_SECURED_PHONE:
            case TYPE_TEXT_SECURED_DECIMAL:
                // Casting to TextBox holds because openTextBox is the only place shown that
                // registers this listener.
                value = ((TextBox) d).getString();
                owner.refresh();
                break;
            case TYPE_TEXTAREA:
                value = ((TextBox) d).getString();
                // A textarea also rebuilds its children, so the typed text is laid out inside the
                // element.
                openEditor();
                break;
            }
        }
        // The owner page is shown again after either command, which replaces the TextBox opened by
        // openTextBox.
        owner.browser.setCurrentPage(owner);
    }
}
