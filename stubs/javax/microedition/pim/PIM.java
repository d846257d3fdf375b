// Stand-in for javax.microedition.pim.PIM (JSR 75 PIM API), which MicroEmulator lacks.
// One in-memory contact list, seeded once per run from the text file named by the system
// property "phonebook.file" (format: see stubs/phonebook.txt); unset or missing gives an empty list.
// A committed contact writes the list back to that file.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

/** Entry point to the device phone book. */
public final class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    /** Name of the system property that names the seed file. */
    static final String FILE_PROPERTY = "phonebook.file";
    /** The single contact list this device has. */
    static final String LIST_NAME = "Contacts";

    private static PIM instance;

    private final PIMList contacts;

    private PIM(PIMList contacts) {
        this.contacts = contacts;
    }

    /** Returns the one PIM of the run; the first call reads the seed file. */
    public static synchronized PIM getInstance() {
        if (instance == null) {
            PIMList list = new PIMList(LIST_NAME);
            seed(list, System.getProperty(FILE_PROPERTY));
            instance = new PIM(list);
        }
        return instance;
    }

    /** Names of the lists of the given type; this device has one contact list. */
    public String[] listPIMLists(int pimListType) {
        checkType(pimListType);
        return new String[] { LIST_NAME };
    }

    /** Opens the named list; every open returns the same in-memory list. */
    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        checkType(pimListType);
        // Only READ_WRITE is accepted in this stub, unlike JSR 75, where READ_ONLY and WRITE_ONLY
        // are also valid modes.
        if (mode != READ_WRITE) {
            throw new IllegalArgumentException("unsupported mode " + mode);
        }
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (!name.equals(contacts.getName())) {
            throw new PIMException("no contact list named " + name);
        }
        return contacts;
    }

    private static void checkType(int pimListType) {
        if (pimListType != CONTACT_LIST) {
            throw new IllegalArgumentException("unsupported list type " + pimListType);
        }
    }

    // ---- seed file ----

    private static void seed(PIMList list, String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        File file = new File(path);
        if (!file.isFile()) {
            System.err.println("phone book: " + path + " not found, starting empty");
            return;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                String trimmed = line.trim();
                if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                    continue;
                }
                try {
                    list.add(parseContact(list, trimmed));
                } catch (IllegalArgumentException e) {
                    System.err.println("phone book: " + path + " line " + lineNo + " skipped: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            System.err.println("phone book: cannot read " + path + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing left to do
                }
            }
        }
    }

    /** Writes the list back to the seed file, a contact a line, first value of each field. */
    static synchronized void save(PIMList list) throws PIMException {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.length() == 0) {
            return;
        }
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            out.write("# phone book, written by the stand-in: formatted name|given|family|numbers|nickname|note|email\n");
            for (Enumeration e = list.items(); e.hasMoreElements();) {
                PIMItem c = (PIMItem) e.nextElement();
                String[] name = c.countValues(Contact.NAME) == 0 ? new String[2] : c.getStringArray(Contact.NAME, 0);
                StringBuffer numbers = new StringBuffer();
                for (int i = 0; i < c.countValues(Contact.TEL); i++) {
                    numbers.append(i == 0 ? "" : ",").append(kindOf(c.getAttributes(Contact.TEL, i))).append(c.getString(Contact.TEL, i));
                }
                out.write(text(c, Contact.FORMATTED_NAME) + "|" + (name[Contact.NAME_GIVEN] == null ? "" : name[Contact.NAME_GIVEN]) + "|"
                        + (name[Contact.NAME_FAMILY] == null ? "" : name[Contact.NAME_FAMILY]) + "|" + numbers + "|"
                        + text(c, Contact.NICKNAME) + "|" + text(c, Contact.NOTE) + "|" + text(c, Contact.EMAIL) + "\n");
            }
            out.close();
        } catch (IOException e) {
            throw new PIMException("cannot write " + path + ": " + e);
        }
    }

    private static String text(PIMItem c, int field) {
        if (c.countValues(field) == 0) {
            return "";
        }
        String v = c.getString(field, 0);
        return v.length() == 0 ? "\"\"" : v;
    }

    private static String kindOf(int attr) {
        return attr == Contact.ATTR_HOME ? "home:" : attr == Contact.ATTR_MOBILE ? "mobile:" : attr == Contact.ATTR_WORK ? "work:"
                : attr == Contact.ATTR_OTHER ? "other:" : "";
    }

    /** formatted name|given|family|numbers|nickname|note|email */
    private static Contact parseContact(PIMList list, String line) {
        String[] cols = split(line, '|');
        if (cols.length > 7) {
            throw new IllegalArgumentException("more than 7 columns");
        }
        Contact c = new Contact(list);
        addText(c, Contact.FORMATTED_NAME, col(cols, 0));
        String given = value(col(cols, 1));
        String family = value(col(cols, 2));
        if (given != null || family != null) {
            String[] name = new String[2];
            name[Contact.NAME_GIVEN] = given;
            name[Contact.NAME_FAMILY] = family;
            c.addValue(Contact.NAME, Contact.ATTR_NONE, name);
        }
        String numbers = col(cols, 3);
        if (numbers.length() > 0) {
            String[] entries = split(numbers, ',');
            for (int i = 0; i < entries.length; i++) {
                addNumber(c, entries[i]);
            }
        }
        addText(c, Contact.NICKNAME, col(cols, 4));
        addText(c, Contact.NOTE, col(cols, 5));
        addText(c, Contact.EMAIL, col(cols, 6));
        return c;
    }

    private static void addNumber(Contact c, String entry) {
        int attr = Contact.ATTR_NONE;
        String number = entry;
        int colon = entry.indexOf(':');
        if (colon >= 0) {
            attr = attributeFor(entry.substring(0, colon).trim());
            number = entry.substring(colon + 1).trim();
        }
        if (number.length() == 0) {
            throw new IllegalArgumentException("empty number in '" + entry + "'");
        }
        c.addString(Contact.TEL, attr, number);
    }

    private static int attributeFor(String kind) {
        String k = kind.toLowerCase();
        if (k.length() == 0) {
            return Contact.ATTR_NONE;
        }
        if (k.equals("home")) {
            return Contact.ATTR_HOME;
        }
        if (k.equals("mobile")) {
            return Contact.ATTR_MOBILE;
        }
        if (k.equals("work")) {
            return Contact.ATTR_WORK;
        }
        if (k.equals("other")) {
            return Contact.ATTR_OTHER;
        }
        throw new IllegalArgumentException("unknown number kind '" + kind + "'");
    }

    /** An empty column adds nothing; "" adds an empty value. */
    private static void addText(Contact c, int field, String column) {
        String v = value(column);
        if (v != null) {
            c.addString(field, Contact.ATTR_NONE, v);
        }
    }

    /** null for an empty column, "" for a column holding just "", else the column. */
    private static String value(String column) {
        if (column.length() == 0) {
            return null;
        }
        if (column.equals("\"\"")) {
            return "";
        }
        return column;
    }

    private static String col(String[] cols, int i) {
        return i < cols.length ? cols[i].trim() : "";
    }

    private static String[] split(String s, char sep) {
        Vector<String> parts = new Vector<String>();
        int start = 0;
        int at;
        while ((at = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, at));
            start = at + 1;
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }
}
