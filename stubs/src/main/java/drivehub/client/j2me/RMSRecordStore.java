/*
 * Stand-in for the drivehub client library, which cannot be had: the phone's record store (RMS)
 * that holds the recorded sensor values until they are pushed.
 */
package drivehub.client.j2me;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RMSRecordStore {
    private RecordStore store_;

    public RMSRecordStore(String name) throws RecordStoreException {
        store_ = RecordStore.openRecordStore(name, true);
    }

    public synchronized int addRecord(byte[] data) throws RecordStoreException {
        return store_.addRecord(data, 0, data.length);
    }

    public synchronized int[] getRecordIds() throws RecordStoreException {
        RecordEnumeration e = store_.enumerateRecords(null, null, false);
        int[] ids = new int[e.numRecords()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = e.nextRecordId();
        }
        e.destroy();
        return ids;
    }

    public synchronized byte[] getRecord(int id) throws RecordStoreException {
        return store_.getRecord(id);
    }

    public synchronized void deleteRecord(int id) throws RecordStoreException {
        store_.deleteRecord(id);
    }

    public synchronized int getNumRecords() throws RecordStoreException {
        return store_.getNumRecords();
    }

    public synchronized void closeRecordStore() throws RecordStoreException {
        store_.closeRecordStore();
    }
}
