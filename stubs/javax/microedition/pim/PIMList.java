// Stand-in for javax.microedition.pim.PIMList (JSR 75 PIM API), which MicroEmulator lacks.
// The in-memory contact list of the PIM stand-in; it lives for the run.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/** The device contact list. Items are kept in seed-file order. */
public class PIMList {

    /** Number attributes this phone book knows, in the order labels are tried. */
    private static final int[] TEL_ATTRIBUTES = {
        Contact.ATTR_HOME, Contact.ATTR_MOBILE, Contact.ATTR_WORK, Contact.ATTR_OTHER
    };

    private final String name;
    private final Vector<PIMItem> items = new Vector<PIMItem>();

    PIMList(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    void add(PIMItem item) {
        items.addElement(item);
    }

    /** The list's items in order; a snapshot, each call yields the same item objects. */
    public Enumeration items() throws PIMException {
        return new Vector<PIMItem>(items).elements();
    }

    public boolean isSupportedField(int field) {
        switch (field) {
            case Contact.EMAIL:
            case Contact.FORMATTED_NAME:
            case Contact.NAME:
            case Contact.NICKNAME:
            case Contact.NOTE:
            case Contact.TEL:
                return true;
            default:
                return false;
        }
    }

    /** Attributes that values of the field may carry; only numbers have any. */
    public int[] getSupportedAttributes(int field) {
        checkField(field);
        if (field == Contact.TEL) {
            return TEL_ATTRIBUTES.clone();
        }
        return new int[0];
    }

    public String getAttributeLabel(int attribute) {
        switch (attribute) {
            case Contact.ATTR_HOME:
                return "Home";
            case Contact.ATTR_MOBILE:
                return "Mobile";
            case Contact.ATTR_WORK:
                return "Work";
            case Contact.ATTR_OTHER:
                return "Other";
            default:
                throw new IllegalArgumentException("unknown attribute " + attribute);
        }
    }

    void checkField(int field) {
        if (!isSupportedField(field)) {
            throw new IllegalArgumentException("unsupported field " + field);
        }
    }

    /** NAME holds string arrays; every other supported field holds strings. */
    boolean isArrayField(int field) {
        return field == Contact.NAME;
    }
}
