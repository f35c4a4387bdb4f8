package BrabeNia;

import javax.microedition.rms.RecordStore;

/** Test helper: the records of a record store as text, in record order. */
class Records {

    static String[] read(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        String[] records = new String[store.getNumRecords()];
        for (int i = 0; i < records.length; i++) {
            // Record IDs start at 1, so record i + 1 goes to slot i.
            records[i] = new String(store.getRecord(i + 1));
        }
        store.closeRecordStore();
        return records;
    }
}
