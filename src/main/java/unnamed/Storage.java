package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet's named record stores.
 */
public class Storage {
    /** Makes sure the record store of that name exists. */
    public static void register(String name) {
        try {
            HttpUtil.closeRecordStore(RecordStore.openRecordStore(name, true));
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
