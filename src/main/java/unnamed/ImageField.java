/*
 * Lays out and paints an inline image inside the document's line boxes. relayoutChildren clears
 * the scaled copy and calls computeSize, which resolves width and height from the style. When a
 * dimension is missing, computeSize fills it from a size-1 image, keeping the aspect ratio, and
 * then clamps the width to the box. relayoutChildren then reserves that space, starting a new span
 * if it does not fit. paintChildren asks getImage for the picture, and getImage builds cachedImage
 * at the computed size; until that copy exists, a placeholder is drawn. Elements with the
 * "gj-icon" class are square, reserve extra height for a title ticker, and may draw a count badge.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inline image whose size comes from the style's width and height.
 */
public class ImageField extends HtmlElement {
   /**
    * Copy of the loaded image scaled to imageWidth by imageHeight; null until getImage can build
    * it, and cleared on each relayout so that a new size is rescaled.
    */
   Image cachedImage;
   int imageWidth;
   int imageHeight;
   /**
    * True while the style gives no width and no image has supplied one; layout and paint then use
    * 10 px instead.
    */
   boolean autoWidth;
   boolean autoHeight;


   /**
    * Converts a width or height style value to pixels; the percentage base depends only on the
    * property asked for, so any property other than width scales by the view height.
    */
   private int resolveDimension(int property) {
      int value = this.style.getInt(property);
      // negative values are percentages
      if(value < 0) {
         // A width of -50 with a box size of 200 gives 100. A height scales
         // by the document's view height instead.
         value = -value * (property == CssStyle.PROP_WIDTH?this.firstBox.size:this.owner.viewHeight) / 100;
      }

      return value;
   }

   private void computeSize() {
      this.imageWidth = this.resolveDimension(CssStyle.PROP_WIDTH);
      this.imageHeight = this.resolveDimension(CssStyle.PROP_HEIGHT);
      // The non-short-circuit | makes sure both auto flags are assigned, even when the width is
      // already known to be missing.
      if((this.autoWidth = this.style.getValue(CssStyle.PROP_WIDTH) == null) | (this.autoHeight = this.style.getValue(CssStyle.PROP_HEIGHT) == null)) {
         // Size 1 is the size paintChildren requests while the page is loading and the element is
         // unfocused.
         Image image = this.getImage(1);
         if(image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            // keep the aspect ratio when only one dimension is given
            if(this.autoWidth && this.autoHeight) {
               this.imageWidth = width;
               this.imageHeight = height;
            } else if(this.autoHeight) {
               // A 200×100 image with a style width of 50 gives a height of 100 * 50 / 200 = 25.
               this.imageHeight = height * this.imageWidth / width;
            } else if(this.autoWidth) {
               this.imageWidth = width * this.imageHeight / height;
            }

            // Once the image has supplied its size, both flags are cleared so layout stops using
            // the 10 px placeholder.
            this.autoHeight = false;
            this.autoWidth = false;
         }
      }

      // Clamps to the line box width and scales the height by the same factor: 400×300 in a 200
      // box becomes 200×150.
      int maxWidth = this.firstBox.size;
      if(this.imageWidth > maxWidth) {
         this.imageHeight = this.imageHeight * maxWidth / this.imageWidth;
         this.imageWidth = maxWidth;
      }

      // Icons are forced square, using the already clamped width.
      if(this.hasClass("gj-icon")) {
         this.imageHeight = this.imageWidth;
      }

   }

   protected void relayoutChildren() {
      this.cachedImage = null;
      this.computeSize();
      int width = this.autoWidth?10:this.imageWidth;
      int height = this.autoHeight?10:this.imageHeight;
      // Starts a new span at x 0 when the current line cannot hold the image's width.
      if(this.firstBox.remaining < width) {
         this.firstBox = this.getRenderer().acquireSpan();
         this.startX = 0;
      }

      if(this.hasClass("gj-icon")) {
         // The title's width is stored as the ticker width that paintChildren checks before
         // drawing the marquee, and the small font's height is added below the icon for it.
         String title = this.getStringAttribute(AttributeNames.ATTR_TITLE, " ");
         Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         this.setAttribute(AttributeNames.ATTR_TICKER_WIDTH, IntList.boxed(font.stringWidth(title)));
         height += font.getHeight();
      }

      this.firstBox.consume(width);
      this.firstBox.extendTotal(height);
   }

   protected void paintChildren(Graphics graphics, boolean focused) {
      int offsetY = 0;
      int offsetX = 0;
      // A floated image paints inside its own margin, padding and border, so the top and left
      // insets are added; a border counts only when its style is not none.
      if(this.style.getValue(CssStyle.PROP_FLOAT) != CssStyle.NONE) {
         offsetY = this.style.getInt(CssStyle.PROP_MARGIN_TOP) + this.style.getInt(CssStyle.PROP_PADDING_TOP);
         if(this.style.getValue(CssStyle.PROP_BORDER_TOP_STYLE) != CssStyle.NONE) {
            offsetY += this.style.getInt(CssStyle.PROP_BORDER_TOP_WIDTH);
         }

         offsetX = this.style.getInt(CssStyle.PROP_MARGIN_LEFT) + this.style.getInt(CssStyle.PROP_PADDING_LEFT);
         if(this.style.getValue(CssStyle.PROP_BORDER_LEFT_STYLE) != CssStyle.NONE) {
            offsetX += this.style.getInt(CssStyle.PROP_BORDER_LEFT_WIDTH);
         }
      }

      // Each paint without a scaled copy retries getImage, which may build cachedImage; an image
      // arriving while a dimension is still auto triggers a relayout.
      if(this.cachedImage == null) {
         boolean preview = !focused && this.owner.isLoading();
         if(this.getImage(preview?1:2) != null && (this.autoHeight || this.autoWidth)) {
            this.owner.scheduleRelayout(true);
         }
      }

      int x = this.firstBox.x + this.startX + offsetX;
      int y = this.firstBox.y + offsetY;
      boolean icon = this.hasClass("gj-icon");
      int drawWidth = this.autoWidth?10:this.imageWidth;
      int drawHeight = this.autoHeight?10:this.imageHeight;
      // With no scaled copy yet, a rectangle of the reserved size holds the place, except for
      // icons, which draw nothing.
      if(this.cachedImage == null) {
         if(!icon) {
            graphics.setColor(8421504);
            graphics.fillRect(x, y, drawWidth, drawHeight);
         }
      } else {
         int offset = graphics.getTranslateY();
         if(y + offset >= 0) {
            graphics.drawImage(this.cachedImage, x, y, 0);
         } else {
            // only the part below the top edge is drawn
            offset = -(offset + y);
            // For example, y 10 with translation -30 gives offset 20, so rows from 20 down are
            // drawn starting at y 30.
            if(offset <= this.cachedImage.getHeight()) {
               graphics.drawRegion(this.cachedImage, 0, offset, drawWidth, drawHeight - offset, 0, x, y + offset, 0);
            }
         }
      }

      if(icon) {
         // The marquee shows when the element is focused or its focusState is not 3, and only
         // after relayout has stored a ticker width.
         if((focused || this.focusState != 3) && this.attributes.containsKey(AttributeNames.ATTR_TICKER_WIDTH)) {
            this.drawMarquee(graphics, 0);
         }

         // Count badge: a 2 px frame around a filled box. The text is right-aligned so it ends at
         // box.x + height.
         String count = (String)this.attributes.get(AttributeNames.getId("count"));
         if(count != null) {
            x = this.firstBox.x + this.endX;
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int fontHeight = font.getHeight();
            int textWidth = font.stringWidth(count);
            graphics.setFont(font);
            graphics.setColor(16711680);
            graphics.fillRect(x - textWidth - 2, y - 2, textWidth + 4, fontHeight + 4);
            graphics.setColor(16776960);
            graphics.fillRect(x - textWidth, y, textWidth, font.getHeight());
            graphics.setColor(0);
            graphics.drawString(count, x, y, Graphics.TOP | Graphics.RIGHT);
         }
      }

   }

   /**
    * Resolves src against the document once and keeps it in imageUrl, returning null when there is
    * no src. The returned image is unscaled, but the call also fills cachedImage when it is empty
    * and both dimensions are positive, reusing the image itself if it already has that size.
    */
   protected Image getImage(int size) {
      if(this.imageUrl == null) {
         this.imageUrl = (String)this.attributes.get(AttributeNames.ATTR_SRC);
         if(this.imageUrl == null) {
            return null;
         }

         this.imageUrl = this.owner.resolveUrl(this.imageUrl);
      }

      Image image = this.owner.getImage(this.imageUrl, size);
      if(image != null && this.cachedImage == null && this.imageWidth > 0 && this.imageHeight > 0) {
         if(this.imageWidth == image.getWidth() && this.imageHeight == image.getHeight()) {
            this.cachedImage = image;
         } else {
            this.cachedImage = GraphicsUtil.scaleImage(image, this.imageWidth, this.imageHeight);
         }
      }

      return image;
   }
}
