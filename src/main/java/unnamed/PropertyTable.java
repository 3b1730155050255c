/*
 * Keeps values in three sections, each mapping a string key to an IntKeyMap from property index to
 * value. load fills the sections from a binary stream, setProperty adds single values, and
 * getProperty returns one key's map. A table may have a parent. flatten builds a new parentless
 * table by copying from the farthest ancestor down, so nearer tables win on conflicts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyTable {
	   /**
	    * Indexes into sections; load accepts section bytes 0 to 2.
	    */
	   public static int SECTION_GENERAL = 0;
	   public static int SECTION_STYLE = 1;
	   public static int SECTION_LOCALIZED = 2;
	   PropertyTable parent;
	   Hashtable[] sections = new Hashtable[3];


	   public PropertyTable() {
	      for(int i = 0; i < this.sections.length; ++i) {
	         this.sections[i] = new Hashtable();
	      }

	   }

	   /**
	    * With no parent, returns this table itself, so callers then share its maps.
	    */
	   public PropertyTable flatten() {
	      if(this.parent == null) {
	         return this;
	      } else {
	         PropertyTable flat = new PropertyTable();
	         flat.mergeFrom(this);
	         return flat;
	      }
	   }

	   // copies the parent chain first so that nearer tables override it
	   private void mergeFrom(PropertyTable source) {
	      if(source == null) {
	         ;
	      } else {
	         this.mergeFrom(source.parent);

	         sections:
	         for(int section = 0; section < source.sections.length; ++section) {
	            Hashtable from = source.sections[section];
	            Hashtable to = this.sections[section];
	            Enumeration keys = from.keys();

	            do {
	               if(!keys.hasMoreElements()) {
	                  continue sections;
	               }

	               String key = (String)keys.nextElement();
	               IntKeyMap sourceMap = (IntKeyMap)from.get(key);
	               // Maps for the same key are merged property by property rather than replaced,
	               // so a nearer table overrides only the properties it sets.
	               IntKeyMap targetMap = (IntKeyMap)to.get(key);
	               if(targetMap == null) {
	                  targetMap = new IntKeyMap();
	                  to.put(key, targetMap);
	               }

	               int count = sourceMap.size();

	               for(int i = 0; i < count; ++i) {
	                  targetMap.put(sourceMap.keyAt(i), sourceMap.valueAt(i));
	               }
	            } while(true);
	         }

	      }
	   }

	   /**
	    * The stream starts with a version byte that must be 1, or nothing is read, then a short
	    * count of UTF shared strings. Until end of stream, blocks follow, each with a section byte
	    * and a short entry count. Each entry has a UTF key and a short property count, and each
	    * property has a UTF name, a type byte and the value.
	    */
	   public void load(InputStream input, String baseUrl) throws IOException {
	      DataInputStream data = new DataInputStream(input);
	      if(data.read() != 1) {
	         ;
	      } else {
	         short stringCount = data.readShort();
	         String[] strings = new String[stringCount];

	         int section;
	         for(int i = 0; i < stringCount; ++i) {
	            String text = data.readUTF();
	            // Shared strings are interned so equal values share one instance.
	            strings[i] = HttpUtil.intern(text);
	         }

	         readSections:
	         while((section = data.read()) != -1) {
	            // A section number out of range stops loading; whatever was already read stays.
	            if(section >= this.sections.length) {
	               return;
	            }

	            Hashtable table = this.sections[section];
	            short entryCount = data.readShort();

	            for(int entry = 0; entry < entryCount; ++entry) {
	               String key = data.readUTF();
	               short propertyCount = data.readShort();
	               // Entries for a key that is already present are added to its existing map.
	               IntKeyMap map = (IntKeyMap)table.get(key);
	               if(map == null) {
	                  map = new IntKeyMap(propertyCount);
	                  table.put(key, map);
	               }

	               for(int j = 0; j < propertyCount; ++j) {
	                  String name = data.readUTF();
	                  // A name not in CssStyle.propertyNames gives -1; its value is still read to
	                  // keep the stream aligned, but it is not stored.
	                  int propertyIndex = CssStyle.propertyNames.indexOf(name);
	                  int valueType = data.read();
	                  Object value;
	                  // 0: int, 1: inline string, 2: index into the string table
	                  switch(valueType) {
	                  case 0:
	                     value = IntList.boxed(data.readInt());
	                     break;
	                  case 1:
	                     String text = data.readUTF();
	                     // The property at index 2 is resolved as a URL against baseUrl; every
	                     // other inline string is interned.
	                     if(propertyIndex != 2) {
	                        text = HttpUtil.intern(text);
	                     } else {
	                        text = HttpUtil.resolveUrlDefault(baseUrl, text);
	                     }

	                     value = text;
	                     break;
	                  case 2:
	                     // The short indexes the shared strings; an index outside them throws
	                     // ArrayIndexOutOfBoundsException.
	                     value = strings[data.readShort()];
	                     break;
	                  default:
	                     System.err.println(new StringBuffer().append("Unknown property type ").append(valueType).toString());
	                     // After an unknown type the stream position is undefined, so all further
	                     // reading stops.
	                     break readSections;
	                  }

	                  if(propertyIndex >= 0) {
	                     map.put(propertyIndex, value);
	                  }
	               }
	            }
	         }

	      }
	   }

	   public IntKeyMap getProperty(int section, String key) {
	      Hashtable table = this.sections[section];
	      // Returns null for a key the section does not have.
	      return table != null?(IntKeyMap)table.get(key):null;
	   }

	   /**
	    * Creates a one-slot map the first time a key is used; section must be 0 to 2.
	    */
	   public void setProperty(int section, String key, int property, Object value) {
	      IntKeyMap map = (IntKeyMap)this.sections[section].get(key);
	      if(map == null) {
	         map = new IntKeyMap(1);
	         this.sections[section].put(key, map);
	      }

	      map.put(property, value);
	   }
	}
