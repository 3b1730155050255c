/*
 * Shows a choice control as a one-line button and edits it through a full-screen MIDP List.
 * initialize gathers enabled option elements into parallel labels, values and payloads vectors and
 * records chosen indices in selections. relayoutChildren reserves room for the widest label,
 * paintChildren draws the first selected label, and resolveLink opens the List. commandAction
 * copies the checked rows back, passes each checked option's onclick payload to the owner and
 * refreshes the page. getValueWithCrlf joins the selected values for submission.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class SelectField extends InputControl {
   /**
    * labels, values and payloads are parallel: index i describes the i-th collected option.
    */
   private Vector labels = new Vector();
   private Vector values = new Vector();
   private Vector payloads = new Vector();
   /**
    * Boxed indices into labels, in document order after initialize and in list order after OK.
    */
   private Vector selections = new Vector();


   protected void initialize() {
      // TYPE_UNINITIALIZED means not yet built, so this runs once. Afterwards controlType is 12 for
      // single choice or 13 for multiple choice.
      if(this.controlType == TYPE_UNINITIALIZED) {
         this.controller = this.owner.currentForm;
         if(this.controller != null) {
            this.controller.addField(this);
         }

         // The multiple attribute selects 13; without it the type is 12.
         this.controlType = this.attributes.get(AttributeNames.getId("multiple")) != null?(byte)13:(byte)12;
         this.labels.removeAllElements();
         this.values.removeAllElements();
         this.selections.removeAllElements();
         this.collectOptions(this);
         // a single-choice list always has one entry selected
         if(this.controlType == 12 && this.selections.isEmpty()) {
            // With no options at all, one blank entry with a null value is added and the control
            // is disabled, so index 0 still exists.
            if(this.values.isEmpty()) {
               this.labels.addElement(" ");
               this.values.addElement(null);
               this.disabled = true;
            }

            this.selections.addElement(IntList.ZERO);
         }

      }
   }

   private void collectOptions(HtmlElement source) {
      // A disabled element is skipped together with everything under it.
      if(source.attributes.get(AttributeNames.ATTR_DISABLED) != null) {
         ;
      } else {
         // The value falls back to the option's text; the label falls back to the text and then to
         // the value.
         if(source.type == AttributeNames.ATTR_OPTION) {
            String value = (String)source.attributes.get(AttributeNames.ATTR_VALUE);
            if(value == null) {
               value = source.getText();
            }

            String label = (String)source.attributes.get(AttributeNames.ATTR_LABEL);
            if(label == null) {
               label = source.getText();
            }

            if(label == null) {
               label = value;
            }

            this.labels.addElement(label);
            this.values.addElement(value);
            this.payloads.addElement(source.attributes.get(AttributeNames.ATTR_ONCLICK));
            // Single choice keeps only the first selected option; multiple choice keeps all of
            // them.
            if(source.attributes.get(AttributeNames.ATTR_SELECTED) != null && (this.controlType == 13 || this.selections.isEmpty())) {
               this.selections.addElement(IntList.boxed(this.labels.size() - 1));
            }
         } else {
            // Other elements are searched depth first, so nested options are added in document
            // order.
            for(LayoutNode child = source.firstChild; child != null; child = child.next) {
               if(child instanceof HtmlElement) {
                  this.collectOptions((HtmlElement)child);
               }
            }
         }

      }
   }

   /**
    * Runs initialize first, since measuring may come before layout. Labels 40 and 62 px wide give
    * 62 + 15 = 77 plus the horizontal spacing.
    */
   protected int measureWidth(boolean preferred) {
      this.initialize();
      Font font = this.style.getFont();
      int width = 0;
      int index = this.labels.size() - 1;

      while(index >= 0) {
         String label = (String)this.labels.elementAt(index);
         width = Math.max(width, font.stringWidth(label));
         --index;
      }

      width += 15;
      return this.getHorizontalSpacing() + width;
   }

   public void relayoutChildren() {
      // Disabled controls are not registered as focusable.
      if(!this.disabled) {
         this.owner.addFocusable(this);
      }

      Font font = this.style.getFont();
      int width = 0;
      int index = this.labels.size() - 1;

      while(index >= 0) {
         String label = (String)this.labels.elementAt(index);
         width = Math.max(width, font.stringWidth(label));
         --index;
      }

      width += 15;
      LayoutBox box = this.firstBox;
      // Wraps to a new span only when the box is already partly used; an empty line takes the
      // control even if it overflows.
      if(box.remaining < width && box.remaining != box.size) {
         box = this.firstBox = this.getRenderer().acquireSpan();
         this.startX = 0;
      }

      box.consume(width);
      // The height, font height plus 8, matches the button that paintChildren draws.
      box.extendTotal(font.getHeight() + 8);
   }

   public String resolveLink() {
      if(this.disabled) {
         return null;
      } else {
         // Types 12 and 13 map to EXCLUSIVE and MULTIPLE lists.
         List list = new List("List", this.controlType == 12?List.EXCLUSIVE:List.MULTIPLE);
         int index = 0;
         for(int count = this.labels.size(); index < count; ++index) {
            String label = (String)this.labels.elementAt(index);
            list.append(label, null);
         }

         index = this.selections.size() - 1;

         while(index >= 0) {
            list.setSelectedIndex(((Integer)this.selections.elementAt(index)).intValue(), true);
            --index;
         }

         Command okCommand = new Command(HttpUtil.getMessage("ok"), Command.OK, 0);
         list.addCommand(okCommand);
         Command cancelCommand = new Command(HttpUtil.getMessage("cancel"), Command.CANCEL, 0);
         list.addCommand(cancelCommand);
         list.setCommandListener(this);
         this.owner.browser.showDisplayable(list);
         // The list replaces the page, and commandAction later brings the page back.
         return null;
      }
   }

   protected void paintChildren(Graphics graphics, boolean focused) {
      Font font = this.style.getFont();
      int x = this.firstBox.x + this.startX;
      int y = this.firstBox.y;
      int width = this.endX - this.startX;
      GraphicsUtil.drawNinePatch(graphics, this.buttonImage, this.buttonInsets,
            Graphics.TOP | Graphics.BOTTOM | Graphics.LEFT | Graphics.RIGHT, x, y, width, font.getHeight() + 8);
      graphics.setColor(0);
      graphics.setFont(font);
      // Only the first selection's label is shown, even with multiple choice.
      if(!this.selections.isEmpty()) {
         String label = (String)this.labels.elementAt(((Integer)this.selections.firstElement()).intValue());
         graphics.drawString(label, x + 11, y + 4, Graphics.TOP | Graphics.LEFT);
      }

      int markerX = x + 5;
      // The marker sits 5 px from the left, centred on the text line.
      int markerY = y + 4 + font.getHeight() / 2;
      // a triangle marks a single-choice list, a box a multiple-choice one
      if(this.controlType == 12) {
         graphics.fillTriangle(markerX - 2, markerY - 3, markerX, markerY + 3, markerX + 3, markerY - 3);
      } else {
         graphics.drawRect(markerX - 2, markerY - 2, 5, 5);
      }

   }

   /**
    * The first value has no name prefix and each later one is preceded by &name=, so values a and
    * b with name n give "a&n=b". Values are URL-encoded, and with no selection the result is an
    * empty string.
    */
   public String getValueWithCrlf() {
      StringBuffer buffer = new StringBuffer();
      boolean first = true;
      String name = HttpUtil.urlEncode(this.getSubmitValue(null));

      for(int i = 0; i < this.selections.size(); ++i) {
         if(!first) {
            buffer.append('&').append(name).append('=');
         }

         first = false;
         int selected = ((Integer)this.selections.elementAt(i)).intValue();
         buffer.append(HttpUtil.urlEncode((String)this.values.elementAt(selected)));
      }

      return buffer.toString();
   }

   public void commandAction(Command command, Displayable displayable) {
      // Only OK replaces the selections. Any other command just returns to the page, which comes
      // back first, so a page an option's script loads is not replaced by it.
      this.owner.browser.setCurrentPage(this.owner);
      if(command.getCommandType() == Command.OK) {
         // Rebuilds the selections from the list's checked rows, in row order.
         this.selections.removeAllElements();
         List list = (List)displayable;

         for(int i = 0; i < list.size(); ++i) {
            if(list.isSelected(i)) {
               this.selections.addElement(IntList.boxed(i));
               String payload = (String)this.payloads.elementAt(i);
               if(payload != null) {
                  // Each checked option's onclick payload goes to the owner in row order.
                  this.owner.handlePayload(this, payload);
               }
            }
         }

         this.submitting = true;
         this.owner.refresh();
      }
   }
}
