/*
 * Caches HTTP response metadata and bodies in MIDP record stores. storeWithBody puts an entry in
 * cacheEntries, links it at the head of the recency list and keeps its body in memory. trim later
 * swaps the bodies out, evicts when there are more than 500 entries, writes each body to its store
 * and rewrites the index. readBody looks in memory, then in the swapped-out bodies, then in the
 * store. The constructor loads the index and discards everything if the index does not match the
 * stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Entries are keyed by URL and kept in a list from head (most recently used) to tail. Bodies wait
 * in cacheData until flush writes each one to its own record store "cache-<id>". The recordId field
 * holds that id, and a value of 0 or less means nothing is stored yet. Store "cache-1" holds the
 * index.
 */
public class RecordCache extends CacheStore {
   /**
    * URL to entry; must hold the same entries as the head-to-tail list, which saveIndex verifies
    * by counting.
    */
   protected Hashtable cacheEntries = new Hashtable();
   private Hashtable cacheData = new Hashtable();
   /**
    * The bodies trim is writing, still read from here until they are stored.
    */
   private Hashtable pendingData = new Hashtable();
   /**
    * Set while trim is writing, so a second trim returns at once.
    */
   private volatile boolean flushing = false;
   /**
    * Set by any change to entries or bodies; trim does nothing while it is false.
    */
   public volatile boolean dirty = false;
   private ResponseMetadata head;
   private ResponseMetadata tail;
   /**
    * Written as the index's first byte; an index with any other version is discarded.
    */
   private byte formatVersion = 3;
   /**
    * Last store id handed out; ids are pre-incremented, so the first body goes to cache-3.
    */
   private int nextId = 2;


   public RecordCache() {
      this.loadIndex();
   }

   /**
    * The lookup itself takes no lock; only the reordering is synchronized.
    */
   public ResponseMetadata lookupEntry(String url, boolean touch) {
      ResponseMetadata entry = (ResponseMetadata)this.cacheEntries.get(url);
      // move the entry to the front of the recently used list
      if(touch && entry != null && entry != this.head) {
         synchronized(this) {
            // another thread may have removed or replaced the entry since the lookup
            if(this.cacheEntries.get(url) == entry) {
               this.unlink(entry);
               this.linkFirst(entry);
            }
         }
      }

      return entry;
   }

   /**
    * Handles head, tail, middle and lone entries, and clears the entry's links so linkFirst
    * accepts it again.
    */
   private void unlink(ResponseMetadata entry) {
      if(entry.prev != null) {
         entry.prev.next = entry.next;
      }

      if(entry.next != null) {
         entry.next.prev = entry.prev;
      }

      if(this.head == entry) {
         this.head = entry.next;
      }

      if(this.tail == entry) {
         this.tail = entry.prev;
      }

      entry.prev = null;
      entry.next = null;
   }

   private void linkFirst(ResponseMetadata entry) {
      // Only an entry with both links null is accepted; any other throws IllegalStateException.
      if(entry.next == null && entry.prev == null) {
         if(this.head != null) {
            this.head.prev = entry;
         }

         entry.prev = null;
         entry.next = this.head;
         this.head = entry;
         if(this.tail == null) {
            this.tail = entry;
         }

      } else {
         throw new IllegalStateException(new StringBuffer().append("Entry is already linked: ").append(entry.url).toString());
      }
   }

   /**
    * Returns null when neither memory, the bodies being written, nor the entry's store has the
    * body.
    */
   public byte[] readBody(String url) {
      byte[] data = (byte[])this.cacheData.get(url);
      if(data == null) {
         data = (byte[])this.pendingData.get(url);
      }
      return data != null?data:this.loadData(url);
   }

   public synchronized void storeWithBody(String url, ResponseMetadata entry, byte[] body) {
      // The replaced entry gives up its list place but passes on its store id, so the next write
      // reuses that store.
      ResponseMetadata previous = (ResponseMetadata)this.cacheEntries.put(url, entry);
      if(previous != null) {
         this.unlink(previous);
         entry.recordId = previous.recordId;
      }

      this.linkFirst(entry);
      // With a null body only the metadata changes; any stored body stays reachable through the
      // copied id.
      if(body != null) {
         this.cacheData.put(url, body);
      }

      this.dirty = true;
   }

   /**
    * Its arguments are not used; it only marks the cache dirty, so the next trim rewrites the
    * index.
    */
   public void storeEntry(String url, ResponseMetadata entry) {
      this.dirty = true;
   }

   public synchronized void remove(String url) {
      ResponseMetadata entry = (ResponseMetadata)this.cacheEntries.get(url);
      if(entry != null) {
         this.removeEntry(entry);
         this.dirty = true;
      }

   }

   private void removeEntry(ResponseMetadata entry) {
      this.unlink(entry);
      this.cacheEntries.remove(entry.url);
      this.removeRecordIfPresent(entry.recordId);
      this.cacheData.remove(entry.url);
   }

   /**
    * Drops every entry and in-memory body, then reset deletes all cache stores.
    */
   public void sync() {
      this.cacheData.clear();
      this.cacheEntries.clear();
      this.head = null;
      this.tail = null;
      this.reset();
   }

   /**
    * Under the lock, swaps cacheData into pendingData and clears dirty. Without the lock, it then
    * evicts down to 500 entries, writes each swapped body with a 10 ms pause and saves the index.
    * Changes made meanwhile go into the fresh cacheData and set dirty again.
    */
   public void trim() {
      if(this.dirty) {
         Object unused = null;
         Hashtable pending;
         synchronized(this) {
            if(this.flushing) {
               return;
            }

            this.flushing = true;
            pending = this.pendingData = this.cacheData;
            this.cacheData = new Hashtable();
            this.dirty = false;
         }

         // Each evictOldest call removes at least one entry while the list is non-empty and
         // returns false once it is empty, ending the loop.
         while(this.cacheEntries.size() > 500 && this.evictOldest()) {
            ;
         }

         try {
            Enumeration keys = pending.keys();

            while(keys.hasMoreElements()) {
               String url = (String)keys.nextElement();
               // The byte[] argument selects the private overload, which skips entries removed
               // since the swap.
               this.storeEntry(url, (byte[])pending.get(url));
               HttpUtil.sleep(10);
            }

            this.saveIndex();
         } finally {
            // Reset even on failure, so a later trim can run.
            this.pendingData = new Hashtable();
            this.flushing = false;
         }

      }
   }

   // drops about a tenth of the entries, starting with the least recently used, under the lock that
   // storeWithBody and lookupEntry take
   private synchronized boolean evictOldest() {
      boolean evicted = false;
      // The loop runs while count >= 0, so count + 1 entries go: 25 entries give count 2 and
      // remove 3.
      int count = this.cacheEntries.size() / 10;

      while(count >= 0 && this.tail != null) {
         this.removeEntry(this.tail);
         --count;
         evicted = true;
      }

      return evicted;
   }

   /**
    * An existing store is deleted and recreated so it holds a single record, which readRecord
    * reads as record 1; an entry without a store gets the next id.
    */
   private void storeEntry(String url, byte[] body) {
      try {
         ResponseMetadata entry = (ResponseMetadata)this.cacheEntries.get(url);
         if(entry != null) {
            int recordId = entry.recordId;
            if(recordId > 0) {
               this.deleteRecord(recordId);
            } else {
               recordId = ++this.nextId;
               entry.recordId = recordId;
            }

            this.saveRecord(recordId, body);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private byte[] loadData(String url) {
      ResponseMetadata entry = (ResponseMetadata)this.cacheEntries.get(url);
      return entry != null?this.readRecord(entry.recordId):null;
   }

   private void removeRecordIfPresent(int recordId) {
      if(recordId > 0) {
         this.deleteRecord(recordId);
      }

   }

   /**
    * Reads the layout saveIndex writes: version byte, nextId int, count int, then for each entry a
    * UTF URL and the fields writeEntry writes.
    */
   private void loadIndex() {
      byte[] data = this.readRecord(1);
      if(data == null) {
         this.reset();
      } else {
         try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            byte version = input.readByte();
            int stored = 0;
            if(version != this.formatVersion) {
               this.reset();
            } else {
               this.nextId = input.readInt();
               int count = input.readInt();

               for(int i = 0; i < count; ++i) {
                  String url = input.readUTF();
                  ResponseMetadata entry = this.readEntry(url, input);
                  if(entry.recordId > 0) {
                     ++stored;
                  }

                  this.cacheEntries.put(url, entry);
                  // Entries are read oldest first and each is linked at the head, so the newest
                  // ends up at the head again.
                  this.linkFirst(entry);
               }
            }

            this.dirty = false;
            byteStream.reset();
            byteStream.close();
            input.reset();
            input.close();
            // Compares the number of body stores with the number of entries that claim one; any
            // mismatch discards the whole cache through sync.
            String[] names = RecordStore.listRecordStores();
            // the index store is not counted
            int cacheStores = -1;

            int index = names.length;

            while(--index >= 0) {
               if(names[index].startsWith("cache-")) {
                  ++cacheStores;
               }
            }

            if(cacheStores != stored) {
               this.sync();
            }
         } catch (Exception e) {
            // A truncated or unreadable index also restarts the cache from empty.
            this.reset();
         }

      }
   }

   // written from the oldest entry so that loading restores the same order
   private void saveIndex() {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(byteStream);
      int written = 0;

      try {
         output.writeByte(this.formatVersion);
         output.writeInt(this.nextId);
         output.writeInt(this.cacheEntries.size());

         for(ResponseMetadata entry = this.tail; entry != null; ++written) {
            output.writeUTF(entry.url);
            this.writeEntry(entry, output);
            entry = entry.prev;
         }

         // A count that differs from the map size means the list and map disagree; the cache is
         // then discarded and no index is written.
         if(written != this.cacheEntries.size()) {
            this.sync();
            return;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Deleting before saving leaves the new index as record 1 of cache-1.
      this.deleteRecord(1);
      this.saveRecord(1, byteStream.toByteArray());
   }

   /**
    * Null strings are written as empty and read back as null, so an empty value and null cannot be
    * told apart.
    */
   private void writeEntry(ResponseMetadata entry, DataOutputStream output) throws IOException {
      output.writeUTF(entry.lastModified == null?"":entry.lastModified);
      output.writeUTF(entry.etag == null?"":entry.etag);
      output.writeUTF(entry.location == null?"":entry.location);
      output.writeLong(entry.expiresAt);
      output.writeInt(entry.statusCode);
      output.writeInt(entry.recordId);
   }

   private ResponseMetadata readEntry(String url, DataInputStream input) throws IOException {
      ResponseMetadata entry = new ResponseMetadata(url);
      String value = input.readUTF();
      entry.lastModified = value.length() == 0?null:value;
      value = input.readUTF();
      entry.etag = value.length() == 0?null:value;
      value = input.readUTF();
      entry.location = value.length() == 0?null:value;
      entry.expiresAt = input.readLong();
      entry.statusCode = input.readInt();
      entry.recordId = input.readInt();
      return entry;
   }

   /**
    * Puts nextId back to 2, so the next body store is cache-3.
    */
   private void reset() {
      this.cacheEntries.clear();
      this.head = null;
      this.tail = null;
      this.dirty = false;
      this.nextId = 2;
      deleteAll();
   }

   /**
    * Deletes every store with the cache- prefix, including the index, and one other store with a
    * fixed name; failures are printed and the remaining stores are still deleted.
    */
   public static void deleteAll() {
      String[] names = RecordStore.listRecordStores();
      if(names == null) {
         ;
      } else {
         int index = names.length;

         while(true) {
            while(true) {
               --index;
               if(index < 0) {
                  return;
               }

               if(names[index].startsWith("cache-") || names[index].equals("jaldeno")) {
                  try {
                     RecordStore.deleteRecordStore(names[index]);
                  } catch (RecordStoreException e) {
                     e.printStackTrace();
                  }
               }
            }
         }
      }
   }

   /**
    * Opens or creates cache-<id> and appends the data. Like the other store methods, it calls
    * ResourceLoader.flush before the access and release in finally. When the device store is full
    * it evicts and retries recursively, returning false once nothing is left to evict.
    */
   private boolean saveRecord(int recordId, byte[] data) {
      RecordStore store = null;
      ResourceLoader.flush();

      boolean retried;
      try {
         store = RecordStore.openRecordStore(new StringBuffer().append("cache-").append(recordId).toString(), true);
         synchronized(store) {
            store.addRecord(data, 0, data.length);
            HttpUtil.closeRecordStore(store);
            return true;
         }
      } catch (RecordStoreFullException e) {
         if(!this.evictOldest()) {
            return false;
         }

         retried = this.saveRecord(recordId, data);
      } catch (RecordStoreException e) {
         e.printStackTrace();
         return false;
      } finally {
         HttpUtil.closeRecordStore(store);
         ResourceLoader.release();
      }

      return retried;
   }

   /**
    * Returns record 1 of cache-<id>, or null when the store does not exist or reading fails.
    */
   private byte[] readRecord(int recordId) {
      RecordStore store = null;
      ResourceLoader.flush();

      byte[] record;
      try {
         store = RecordStore.openRecordStore(new StringBuffer().append("cache-").append(recordId).toString(), false);
         synchronized(store) {
            record = store.getRecord(1);
            HttpUtil.closeRecordStore(store);
            return record;
         }
      } catch (RecordStoreNotFoundException e) {
         ;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         HttpUtil.closeRecordStore(store);
         ResourceLoader.release();
      }

      return null;
   }

   /**
    * A missing store is not an error, so callers may delete before every save.
    */
   private void deleteRecord(int recordId) {
      ResourceLoader.flush();

      try {
         RecordStore.deleteRecordStore(new StringBuffer().append("cache-").append(recordId).toString());
      } catch (RecordStoreNotFoundException e) {
         ;
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } finally {
         ResourceLoader.release();
      }

   }
}
