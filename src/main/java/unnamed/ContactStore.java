/*
 * Reads the device's contacts into sorted ItemDescriptor records, and writes records or vCard text
 * back through the PIM API. Lists are opened lazily on first use: readContacts opens every contact
 * list read-only, while addContact and importVcard share one default list opened read-write.
 * readContacts uses the index field as its cursor and turns each contact into a record through
 * toRecord, which, like getArray, checks field support against the current list. Errors are
 * printed, not thrown: reading keeps what it collected, addContact returns false and importVcard
 * stops.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

public class ContactStore {
    /**
     * One read-only list for each contact list on the device, filled in listing order by
     * openReadLists.
     */
    private ContactList[] lists;
    /**
     * Index of the list that readContacts is scanning. toRecord and getArray read lists[index], so
     * they only work while that loop sets it.
     */
    private int index = 0;
    private ContactList writeList= null;
    /**
     * Set only after every list has opened, so a failed open is retried on the next readContacts
     * call.
     */
    private boolean readOpened= false;
    /**
     * Set only after the write list opens; until then each addContact or importVcard call tries
     * again.
     */
    private boolean writeOpened= false;
                
    private void openReadLists(){
    	try {
            // Names every contact list the device offers; each one is then opened READ_ONLY.
            String[] listNames = (String[]) PIM.getInstance().listPIMLists(
                    PIM.CONTACT_LIST);
            lists = new ContactList[listNames.length];
            for (int i = 0; i < listNames.length; i++) {
                lists[i] = (ContactList) PIM.getInstance().openPIMList(
                        PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[i]);
            }
            readOpened= true;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (PIMException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    	
    }
    private void openWriteList(){
    	try {
    		// Opening without a name gives the default contact list. On failure writeList stays
    		// null and writeOpened stays false.
    		writeList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            writeOpened= true;    		    		
    	} catch (SecurityException e) {
            e.printStackTrace();
        } catch (PIMException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }	    	
    }
    
    public Vector  readContacts() {                      
        if(!readOpened)
        	openReadLists();
        NameComparator v = new NameComparator(this);                        
        // lists is null only when listing failed before the array was made. The method then
        // returns null rather than an empty result.
        if (lists != null) {                    
            for (index = 0; index < lists.length; index++) {                    
                // The try is per list: an error stops only the rest of the current list. Records
                // already added are kept, and the next list is still read.
                try {                 
                    Enumeration en = lists[index].items();                
                    while (en.hasMoreElements()) {
                        Contact contact = (Contact) en.nextElement();
                        // toRecord gives null for a contact with no name value, and those contacts
                        // are dropped.
                        ItemDescriptor contactRecord = toRecord(contact);                                                    
                        if( contactRecord!= null)
                        	v.addElement(contactRecord);                        
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();           
                } catch (PIMException e) {
                    e.printStackTrace();            
                } catch (Exception e) {
                    e.printStackTrace();
                }            
            }                 
            // Sorting happens once, after all lists are read, through NameComparator's own sort.
            v.trimToSize();
            v.sort();
            return v;
        }       
        return null;          
    }    
    /**
     * Copies the first value of each supported field. Semicolons become commas in every string
     * except postalCode, phone and email. Returns null for a null contact or one with no
     * formattedName, familyName or givenName. After an exception the partly filled record is still returned,
     * possibly without primary.
     */
    private ItemDescriptor toRecord(Contact contact) {         
            ItemDescriptor pb= new ItemDescriptor();
            try {
            	if (contact != null) {        									                                                    	
                    // Every support check uses lists[index], the list this contact came from,
                    // because supported fields can differ between lists.
                    if (lists[index].isSupportedField(Contact.FORMATTED_NAME)) {						
                        if (contact.countValues(Contact.FORMATTED_NAME) > 0) {								                    			                    		
                            pb.formattedName = contact.getString(Contact.FORMATTED_NAME, 0).replace(';',',');	                            
                        }
                    }                    
                    // Each array is fetched once and may be null; every use below checks for that
                    // before indexing by the NAME_* or ADDR_* constant.
                    String[] name = getArray(contact, Contact.NAME);
                    String[] address = getArray(contact, Contact.ADDR);
                    if (lists[index].isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
						if (name != null && name[Contact.NAME_FAMILY] != null) {
						    // For example, a family name "Doe;Jr" is stored as "Doe,Jr".
						    pb.familyName = name[Contact.NAME_FAMILY].replace(';',',');
                        }
					}			          				  
                    if (lists[index].isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
						if (name != null && name[Contact.NAME_GIVEN] != null) {
						    pb.givenName = name[Contact.NAME_GIVEN].replace(';',',');
                        }
					}			          
                    if (lists[index].isSupportedArrayElement(Contact.ADDR, Contact.ADDR_STREET)) {
						if (address != null && address[Contact.ADDR_STREET] != null) {
						    pb.street = address[Contact.ADDR_STREET].replace(';',',');
                        }
					}		
					
					if (lists[index].isSupportedArrayElement(Contact.ADDR, Contact.ADDR_POSTALCODE)) {
						if (address != null && address[Contact.ADDR_POSTALCODE] != null) {
						    pb.postalCode = address[Contact.ADDR_POSTALCODE];
                        }
					}		
					
	                if (lists[index].isSupportedArrayElement(Contact.ADDR, Contact.ADDR_LOCALITY)) {
				    	if (address != null && address[Contact.ADDR_LOCALITY] != null) {
					    	pb.locality = address[Contact.ADDR_LOCALITY].replace(';',',');
		                }
					} 					
					if (lists[index].isSupportedArrayElement(Contact.ADDR, Contact.ADDR_COUNTRY)) {
						if (address != null && address[Contact.ADDR_COUNTRY] != null) {
							pb.country = address[Contact.ADDR_COUNTRY].replace(';',',');
						}				
					}					
					if(lists[index].isSupportedField(Contact.TEL)) {
						if (contact.countValues(Contact.TEL)>0){
	 							pb.phone= contact.getString(Contact.TEL,0);
	 						}
					}					
					if(lists[index].isSupportedField(Contact.EMAIL)) {
						if (contact.countValues(Contact.EMAIL)>0){
	 						 pb.email =contact.getString(Contact.EMAIL,0); 
	 					}
					}										
                    // primary
                    if( pb.formattedName!= null) {
                           // primary takes the first non-null of formattedName, familyName and
                           // givenName. A contact with only the given name "Ann" gets primary
                           // "Ann".
                           pb.primary= pb.formattedName;
                    } else if (pb.familyName!= null){
                          pb.primary= pb.familyName;
                    } else if ( pb.givenName!= null){
                          pb.primary= pb.givenName;
                    } else {                                    
                           return null;
                    }                                                             
                                                                                                                                        
                } else {   
                	return null;                	
                }                                        
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }          			
        return pb;
    }

    /**
     * The first value of a string array field such as the name or the address, or null when the
     * list does not support the field or the contact has no value for it.
     */
    private String[] getArray(Contact contact, int field) {
        // A field the list supports but this contact leaves empty also gives null, and callers
        // then skip every element of that array.
        return lists[index].isSupportedField(field) && contact.countValues(field) > 0 ? contact.getStringArray(field, 0) : null;
    }
    
	public boolean addContact(ItemDescriptor item) {
		if(!writeOpened)
			openWriteList();		
		try {
			PIMItem pitem= null;
			// If the write list failed to open, writeList is null, and the exception reaches the
			// final catch, which returns false.
			Contact contact= writeList.createContact();
			boolean nameUsed= false;
			boolean addrUsed= false;
			
			// Sized by the list's own array sizes and indexed by the NAME_* and ADDR_* constants;
			// parts that are not set stay null.
			String[] addressParts= new String[writeList.stringArraySize(Contact.ADDR)];
			String[] nameParts= new String[writeList.stringArraySize(Contact.NAME)];
			// Each field is written only when the list supports it and the value is non-null and
			// non-empty, so an empty string counts as absent.
			if (writeList.isSupportedField(Contact.FORMATTED_NAME)&&
					(item.formattedName!= null)&&!item.formattedName.equals( "")){				
				contact.addString (Contact.FORMATTED_NAME,PIMItem.ATTR_NONE,
						item.formattedName);					
			}
			if(writeList.isSupportedArrayElement (Contact.NAME, Contact.NAME_FAMILY)&&
					(item.familyName!= null) && !item.familyName.equals("")){
				nameParts[Contact.NAME_FAMILY]= item.familyName;			
				nameUsed= true;
			}
			if(writeList.isSupportedArrayElement (Contact.NAME, Contact.NAME_GIVEN)&& 
					(item.givenName!= null) && !item.givenName.equals("")){
				nameParts[Contact.NAME_GIVEN]= item.givenName;			
				nameUsed= true;
			}
			// One NAME array carries both the family and given parts, and it is added only when at
			// least one of them was set.
			if( nameUsed)
				contact.addStringArray(Contact.NAME,PIMItem.ATTR_NONE, nameParts);	

			// The address parts are stored as a home address.
			if (writeList.isSupportedArrayElement (Contact.ADDR,Contact.ADDR_STREET)&&
					(item.street!= null)&&!item.street.equals("")){
				addressParts[Contact.ADDR_STREET]= item.street;			    
				addrUsed= true;		    			    		    	
			}
			if(writeList.isSupportedArrayElement (Contact.ADDR, Contact.ADDR_POSTALCODE)&&
					(item.postalCode!= null) && !item.postalCode.equals("")){
				addressParts[Contact.ADDR_POSTALCODE]= item.postalCode;			               
				addrUsed= true;		                                
			}
			if(writeList.isSupportedArrayElement (Contact.ADDR, Contact.ADDR_LOCALITY)&&
					(item.locality!= null)&& !item.locality.equals("")){
				addressParts[Contact.ADDR_LOCALITY]= item.locality;			
				addrUsed= true;		 
			}						
			if (writeList.isSupportedArrayElement (Contact.ADDR,Contact.ADDR_COUNTRY)&&
				(item.country!= null)&& !item.country.equals("")){	                   			                    
				addressParts[Contact.ADDR_COUNTRY]= item.country;			               
				addrUsed= true;						                
			}						                                                 
			// The address is added only when the list supports ADDR itself and at least one part
			// was filled.
			if( writeList.isSupportedField(Contact.ADDR)&& addrUsed)                        	
				contact.addStringArray(Contact.ADDR,Contact.ATTR_HOME, addressParts);
					
			// Phone is tagged ATTR_HOME, and email is tagged ATTR_PREFERRED together with
			// ATTR_HOME.
			if (writeList.isSupportedField (Contact.TEL)&& 
					(item.phone!= null)&&!item.phone.equals(""))
				contact.addString(Contact.TEL,Contact.ATTR_HOME,item.phone );
			if (writeList.isSupportedField (Contact.EMAIL)&& 
					(item.email!= null)&&!item.email.equals(""))
				contact.addString(Contact.EMAIL,Contact.ATTR_PREFERRED | Contact.ATTR_HOME,item.email);						                
            // skip contacts that already exist
            if( writeList.items(contact).hasMoreElements())           
            	return false;			          
			// Reached only when items(contact) found no matching entry, so an identical record is
			// not committed twice; true means the contact was stored.
			contact.commit();	         					           
			return true;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (PIMException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return false;
	}
	

	public void importVcard( String data)  {
		if( !writeOpened)
			openWriteList();
		try { 		    		    
		    // The string is encoded as UTF-8 bytes and parsed with the same encoding, giving one
		    // PIMItem per serialized entry; two vCards give two items.
		    PIMItem[] con= PIM.getInstance().fromSerialFormat
		    (new ByteArrayInputStream(data.getBytes("UTF-8")),"UTF-8"); 	    
	        for (int i= 0; i < con.length; i++) {
	        	// Each item is imported and committed at once, so if a later item fails, the
	        	// earlier ones stay saved. An entry that is not a contact fails the cast and ends
	        	// the loop through the catch.
	        	writeList.importContact(((Contact)con[i])).commit();    
		    } 
	    } catch (SecurityException e) {
			e.printStackTrace();
		} catch (PIMException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
