/*
 * Keeps a cache of keys and record ids, two index-aligned Vectors, over an RMS record store.
 * open() fills the cache lazily by reading each record's leading key in ascending record-id order.
 * The reading and writing methods reach open() through idOf() or keys(), so a call made after
 * commit() reopens the store. Each record holds the key, a value count and the values as encode()
 * writes them. read() decodes that layout, and write(), rename() and remove() change the record
 * and both Vectors together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * String arrays stored by key in one RMS record store, a record each, in the order they were
 * first written. The store opens on first use and commit() closes it.
 */
public final class LinkStore {

    private final String name;
    private final boolean create;
    private RecordStore records;
    /** Keys and their record ids, in record order. */
    private Vector keys;
    private Vector ids;

    /**
     * The size limits (-1 for none) and the read-only flag are the platform's to enforce; create
     * makes the record store when it does not exist.
     */
    public LinkStore(String name, int maxRecords, int maxBytes, boolean readOnly, boolean create) {
        this.name = name;
        this.create = create;
    }

    /**
     * The body runs only when records is null, and it rebuilds keys and ids from scratch so they
     * match the store just opened.
     */
    private RecordStore open() throws Exception {
        if (records == null) {
            records = RecordStore.openRecordStore(name, create);
            keys = new Vector();
            ids = new Vector();
            RecordEnumeration e = records.enumerateRecords(null, null, false);
            int[] found = new int[e.numRecords()];
            for (int i = 0; i < found.length; i++) {
                found[i] = e.nextRecordId();
            }
            e.destroy();
            // The enumeration order is up to the platform, so the collected ids are
            // insertion-sorted ascending; 5, 2, 9 becomes 2, 5, 9.
            for (int i = 1; i < found.length; i++) {
                for (int j = i; j > 0 && found[j - 1] > found[j]; j--) {
                    int id = found[j];
                    found[j] = found[j - 1];
                    found[j - 1] = id;
                }
            }
            for (int i = 0; i < found.length; i++) {
                // Reads only each record's leading key; the values stay in the record until read()
                // asks for them.
                keys.addElement(new DataInputStream(new ByteArrayInputStream(records.getRecord(found[i]))).readUTF());
                ids.addElement(new Integer(found[i]));
            }
        }
        return records;
    }

    private int idOf(String key) throws Exception {
        // Opening first guarantees that records, keys and ids are set for the caller; -1 means the
        // key is absent.
        open();
        int at = keys.indexOf(key);
        return at == -1 ? -1 : ((Integer) ids.elementAt(at)).intValue();
    }

    private static byte[] encode(String key, String[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            // Null values are stored as empty strings, so reading them back gives "" and not null.
            out.writeUTF(values[i] == null ? "" : values[i]);
        }
        return bytes.toByteArray();
    }

    /** The values stored under key, or an empty array. */
    public String[] read(String key) {
        try {
            int id = idOf(key);
            if (id != -1) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
                // Skips the key that encode() wrote first.
                in.readUTF();
                String[] values = new String[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readUTF();
                }
                return values;
            }
        } catch (Exception e) {
            Log.error("LinkStore.read " + key, e);
        }
        return new String[0];
    }

    public boolean write(String key, String[] values) {
        try {
            byte[] data = encode(key, values);
            // idOf() runs before records is used because it is what opens the store.
            int id = idOf(key);
            if (id == -1) {
                // A new key goes at the end of both Vectors, keeping them index-aligned.
                ids.addElement(new Integer(records.addRecord(data, 0, data.length)));
                keys.addElement(key);
            } else {
                records.setRecord(id, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            Log.error("LinkStore.write " + key, e);
            return false;
        }
    }

    public boolean append(String key, String value) {
        // For example, ["a"] with value "b" is stored as ["a", "b"]; a missing key gives a
        // one-element array because read() returns an empty one.
        String[] old = read(key);
        String[] values = new String[old.length + 1];
        System.arraycopy(old, 0, values, 0, old.length);
        values[old.length] = value;
        return write(key, values);
    }

    /** Bytes taken by the values of key. */
    public int size(String key) {
        try {
            int id = idOf(key);
            // The whole record size, so it includes the key and the count as well as the values.
            return id == -1 ? 0 : records.getRecordSize(id);
        } catch (Exception e) {
            Log.error("LinkStore.size " + key, e);
            return 0;
        }
    }

    public String[] keys() {
        try {
            open();
            String[] result = new String[keys.size()];
            keys.copyInto(result);
            return result;
        } catch (Exception e) {
            Log.error("LinkStore.keys", e);
            return new String[0];
        }
    }

    public boolean contains(String key) {
        try {
            return idOf(key) != -1;
        } catch (Exception e) {
            // Failures answer false without logging.
            return false;
        }
    }

    /** Keeps the record and its place; only the key changes. */
    public boolean rename(String oldKey, String newKey) {
        // For an unknown key, read() returns an empty array and the idOf() check below returns
        // false before anything is written.
        String[] values = read(oldKey);
        try {
            int id = idOf(oldKey);
            if (id == -1) {
                return false;
            }
            byte[] data = encode(newKey, values);
            records.setRecord(id, data, 0, data.length);
            keys.setElementAt(newKey, keys.indexOf(oldKey));
            return true;
        } catch (Exception e) {
            Log.error("LinkStore.rename " + oldKey, e);
            return false;
        }
    }

    public void remove(String key) {
        try {
            int id = idOf(key);
            if (id != -1) {
                records.deleteRecord(id);
                // The id is removed at the key's index before the key itself, because removing the
                // key first would lose that index.
                ids.removeElementAt(keys.indexOf(key));
                keys.removeElement(key);
            }
        } catch (Exception e) {
            Log.error("LinkStore.remove " + key, e);
        }
    }

    public void clear() {
        // Loops over the copy that keys() returns, so remove() can shrink the Vectors during the
        // loop.
        String[] all = keys();
        for (int i = 0; i < all.length; i++) {
            remove(all[i]);
        }
    }

    /** Closes the record store; the next call opens it again. */
    public void commit() {
        try {
            if (records != null) {
                records.closeRecordStore();
            }
        } catch (Exception e) {
            Log.error("LinkStore.commit", e);
        }
        // Cleared even when closing throws, so the next call reopens the store and rebuilds keys
        // and ids.
        records = null;
    }
}
