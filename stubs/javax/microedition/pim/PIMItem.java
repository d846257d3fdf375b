// Stand-in for javax.microedition.pim.PIMItem (JSR 75 PIM API), which MicroEmulator lacks.
// Values live in memory; changes show at once and stay for the run.
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

/** One entry of a PIMList: per field an ordered list of values, each with attribute bits. */
public abstract class PIMItem {

    public static final int ATTR_NONE = 0;

    /** One value of a field: a String or, for NAME, a String[]. */
    private static final class Value {
        final int attributes;
        final Object data;

        Value(int attributes, Object data) {
            this.attributes = attributes;
            this.data = data;
        }
    }

    private final PIMList list;
    /** Field id -> its values in order. */
    private final Hashtable<Integer, Vector<Value>> fields = new Hashtable<Integer, Vector<Value>>();

    PIMItem(PIMList list) {
        this.list = list;
    }

    public PIMList getPIMList() {
        return list;
    }

    public int countValues(int field) {
        list.checkField(field);
        Vector<Value> values = values(field);
        return values == null ? 0 : values.size();
    }

    /** Throws IndexOutOfBoundsException when the field has no value at index. */
    public String getString(int field, int index) {
        checkType(field, false);
        return (String) value(field, index).data;
    }

    public String[] getStringArray(int field, int index) {
        checkType(field, true);
        return ((String[]) value(field, index).data).clone();
    }

    public void addString(int field, int attributes, String value) {
        checkType(field, false);
        if (value == null) {
            throw new NullPointerException("value");
        }
        addValue(field, attributes, value);
    }

    public void setString(int field, int index, int attributes, String value) {
        checkType(field, false);
        if (value == null) {
            throw new NullPointerException("value");
        }
        value(field, index);
        values(field).setElementAt(new Value(attributes, value), index);
    }

    public void removeValue(int field, int index) {
        list.checkField(field);
        value(field, index);
        Vector<Value> values = values(field);
        values.removeElementAt(index);
        if (values.isEmpty()) {
            fields.remove(Integer.valueOf(field));
        }
    }

    public int getAttributes(int field, int index) {
        list.checkField(field);
        return value(field, index).attributes;
    }

    /**
     * Changes are already held by the list in memory; committing writes the phone book back to
     * its file, so they are still there after a restart.
     */
    public void commit() throws PIMException {
        PIM.save(list);
    }

    /** Used by the seeding code for NAME values. */
    void addValue(int field, int attributes, Object data) {
        Vector<Value> values = values(field);
        if (values == null) {
            values = new Vector<Value>();
            fields.put(Integer.valueOf(field), values);
        }
        values.addElement(new Value(attributes, data));
    }

    private Vector<Value> values(int field) {
        return fields.get(Integer.valueOf(field));
    }

    private Value value(int field, int index) {
        Vector<Value> values = values(field);
        int size = values == null ? 0 : values.size();
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }
        return values.elementAt(index);
    }

    private void checkType(int field, boolean array) {
        list.checkField(field);
        if (list.isArrayField(field) != array) {
            throw new IllegalArgumentException("field " + field
                    + (array ? " does not hold string arrays" : " does not hold strings"));
        }
    }
}
