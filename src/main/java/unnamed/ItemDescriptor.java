/*
 * Holds a contact-like record parsed from a '!'-separated string and writes it back as
 * ';'-separated text.
 */
package unnamed;

public class ItemDescriptor {
   public String primary = null;
   public String formattedName = null;
   public String familyName = null;
   public String givenName = null;
   public String street = null;
   public String postalCode = null;
   public String locality = null;
   public String country = null;
   public String phone = null;
   public String email = null;


   public ItemDescriptor() {
   }

   // the first '!'-separated field selects the layout of the rest
   public ItemDescriptor(String descriptor) {
      String[] parts = HttpUtil.split(descriptor, '!');
      // A non-numeric first field throws NumberFormatException, too few fields for the layout
      // throw ArrayIndexOutOfBoundsException, and a layout above 3 leaves every field null. For
      // example, "1!Ann!555" gives formattedName "Ann" and phone "555".
      switch(Integer.parseInt(parts[0])) {
      case 0:
         this.formattedName = parts[2];
         this.familyName = parts[3];
         this.givenName = parts[4];
         this.phone = parts[5];
         this.email = parts[6];
         break;
      case 1:
         this.formattedName = parts[1];
         this.phone = parts[2];
         break;
      case 2:
         this.formattedName = parts[1];
         this.email = parts[2];
         break;
      case 3:
         this.formattedName = parts[1];
         this.email = parts[2];
         this.phone = parts[3];
      }

      // Only layout 0 sets familyName and givenName, so other layouts take primary from
      // formattedName.
      this.primary = this.formattedName;
      if(this.primary == null) {
         this.primary = this.familyName;
         if(this.primary == null) {
            this.primary = this.givenName;
         }
      }

   }

   /**
    * Writes primary, formattedName, familyName, givenName, phone and email in that order, leaving
    * null fields empty; a null primary appears as "null" because StringBuffer.append prints it
    * that way. Street, postal code, locality and country are not written.
    */
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.primary);
      buffer.append(';');
      if(this.formattedName != null) {
         buffer.append(this.formattedName);
      }

      buffer.append(';');
      if(this.familyName != null) {
         buffer.append(this.familyName);
      }

      buffer.append(';');
      if(this.givenName != null) {
         buffer.append(this.givenName);
      }

      buffer.append(';');
      if(this.phone != null) {
         buffer.append(this.phone);
      }

      buffer.append(';');
      if(this.email != null) {
         buffer.append(this.email);
      }

      return buffer.toString();
   }
}
