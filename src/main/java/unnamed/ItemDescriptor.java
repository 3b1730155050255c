package unnamed;

/**
 * Holder for string fields parsed from a '!'-separated descriptor.
 */
public class ItemDescriptor {
   public String primary = null;
   public String label = null;
   public String alternate = null;
   public String fallback = null;
   public String code = null;
   public String prefix = null;
   public String suffix = null;
   public String category = null;
   public String hint = null;
   public String extra = null;


   public ItemDescriptor() {
   }

   // the first '!'-separated field selects the layout of the rest
   public ItemDescriptor(String descriptor) {
      String[] parts = HttpUtil.split(descriptor, '!');
      // parts[0] must be an integer, and each layout needs enough parts, otherwise an exception is
      // thrown. An unknown layout leaves all fields null. Layout 0 skips parts[1].
      switch(Integer.parseInt(parts[0])) {
      case 0:
         this.label = parts[2];
         this.alternate = parts[3];
         this.fallback = parts[4];
         this.hint = parts[5];
         this.extra = parts[6];
         break;
      case 1:
         this.label = parts[1];
         this.hint = parts[2];
         break;
      case 2:
         this.label = parts[1];
         this.extra = parts[2];
         break;
      case 3:
         this.label = parts[1];
         this.extra = parts[2];
         this.hint = parts[3];
      }

      // Only layout 0 sets alternate and fallback, so other layouts take primary from label.
      this.primary = this.label;
      if(this.primary == null) {
         this.primary = this.alternate;
         if(this.primary == null) {
            this.primary = this.fallback;
         }
      }

   }

   /**
    * Six ';'-separated fields. For example, "1!Home!tip" gives "Home;Home;;;tip;". A null primary
    * prints as "null", while other nulls print as empty.
    */
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.primary);
      buffer.append(';');
      if(this.label != null) {
         buffer.append(this.label);
      }

      buffer.append(';');
      if(this.alternate != null) {
         buffer.append(this.alternate);
      }

      buffer.append(';');
      if(this.fallback != null) {
         buffer.append(this.fallback);
      }

      buffer.append(';');
      if(this.hint != null) {
         buffer.append(this.hint);
      }

      buffer.append(';');
      if(this.extra != null) {
         buffer.append(this.extra);
      }

      return buffer.toString();
   }
}
