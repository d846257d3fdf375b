// Stand-in for javax.microedition.pim.Contact (JSR 75 PIM API), which MicroEmulator lacks.
// Field and attribute ids carry the JSR 75 values.
package javax.microedition.pim;

/** A phone book contact. */
public class Contact extends PIMItem {

    public static final int EMAIL = 103;
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NICKNAME = 107;
    public static final int NOTE = 108;
    public static final int TEL = 115;

    /** Indexes into the NAME string array. */
    public static final int NAME_FAMILY = 0;
    public static final int NAME_GIVEN = 1;

    /** Attribute bits of TEL values. */
    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_OTHER = 256;
    public static final int ATTR_WORK = 512;

    Contact(PIMList list) {
        super(list);
    }
}
