import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Numbered slots in one record store. Each record starts with its slot id. A missing slot throws
 * InvalidRecordIDException, so the caller can use its default.
 */
public final class RecordStorage {

    private final RecordStore store;

    /** Slot id (Integer) to record id (Integer). */
    private final Hashtable recordIds = new Hashtable();

    public RecordStorage(String name) throws RecordStoreException {
        // The store is created when it is missing.
        store = RecordStore.openRecordStore(name, true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            // Every record written here starts with its slot byte, so [0] exists. When two records
            // share a slot, whichever the enumeration gives last wins.
            recordIds.put(new Integer(store.getRecord(id)[0]), new Integer(id));
        }
        // Frees the enumeration's resources.
        records.destroy();
    }

    public final void close() throws RecordStoreException {
        store.closeRecordStore();
    }

    /**
     * Synchronized so two writers of a new slot cannot both add a record for it.
     */
    private synchronized void put(byte slot, byte[] value) throws RecordStoreException {
        byte[] record = new byte[value.length + 1];
        record[0] = slot;
        System.arraycopy(value, 0, record, 1, value.length);
        Integer id = (Integer)recordIds.get(new Integer(slot));
        if (id == null) {
            // The new record id is cached so later writes replace that record.
            recordIds.put(new Integer(slot), new Integer(store.addRecord(record, 0, record.length)));
        } else {
            store.setRecord(id.intValue(), record, 0, record.length);
        }
    }

    private synchronized byte[] get(byte slot) throws RecordStoreException {
        Integer id = (Integer)recordIds.get(new Integer(slot));
        if (id == null) {
            // A RecordStoreException subclass, so callers catching RecordStoreException also get
            // the missing-slot case.
            throw new InvalidRecordIDException("no slot " + slot);
        }
        byte[] record = store.getRecord(id.intValue());
        // Strips the slot byte; a slot stored with an empty value gives an empty array.
        byte[] value = new byte[record.length - 1];
        System.arraycopy(record, 1, value, 0, value.length);
        return value;
    }

    public final void putString(byte slot, String value) throws RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // writeUTF adds a 2-byte length and fails above 65535 encoded bytes. That failure
            // comes back as RecordStoreException.
            new DataOutputStream(bytes).writeUTF(value);
        } catch (IOException e) {
            throw new RecordStoreException(e.getMessage());
        }
        put(slot, bytes.toByteArray());
    }

    public final String getString(byte slot) throws RecordStoreException {
        try {
            return new DataInputStream(new ByteArrayInputStream(get(slot))).readUTF();
        } catch (IOException e) {
            throw new RecordStoreException(e.getMessage());
        }
    }

    public final void putByte(byte slot, byte value) throws RecordStoreException {
        put(slot, new byte[] {value});
    }

    public final byte getByte(byte slot) throws RecordStoreException {
        // Needs a value of at least one byte; an empty one stored by putBytes throws
        // ArrayIndexOutOfBoundsException.
        return get(slot)[0];
    }

    public final void putBytes(byte slot, byte[] value) throws RecordStoreException {
        put(slot, value);
    }

    public final byte[] getBytes(byte slot) throws RecordStoreException {
        return get(slot);
    }
}
