import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * ProgressStore keeps the level to open on the next start in the first record of an RMS record
 * store.
 */
public class ProgressStore {

  private static final String STORE_NAME = "progress";
  /**
   * The saved level, 0 when none is stored.
   */
  int savedLevel;

  public ProgressStore() {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      if (store.getNumRecords() > 0) {
        savedLevel = Integer.parseInt(new String(store.getRecord(1)));
      }
      store.closeRecordStore();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }
  }

  public void save() {
    byte[] data = String.valueOf(savedLevel).getBytes();
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      if (store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }
  }
}
