/*
 * Turns a gateway reply into key/value pairs. parse decodes the bytes as UTF-8, splits them on
 * '\n' and skips the first line. For each later line with an '=', it stores the text before the
 * first '=' as key and the unescaped rest as value, in two parallel vectors. Lines without '=' are
 * dropped, and duplicate keys are all kept in order, so get returns the first and getAll every
 * one.
 */
package unnamed;

import java.util.Vector;

/**
 * A gateway response: its name, then key=value lines with escaped values.
 */
public final class ResponseParser {

    private final Vector keys = new Vector();
    private final Vector values = new Vector();

    public static ResponseParser create() {
        return new ResponseParser();
    }

    public static ResponseParser parse(byte[] data) {
        ResponseParser parser = new ResponseParser();
        String[] lines = StringUtil.splitWords(StringUtil.bytesToString(data), '\n', false);
        for (int i = 1; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq != -1) {
                parser.keys.addElement(lines[i].substring(0, eq));
                parser.values.addElement(unescape(lines[i].substring(eq + 1)));
            }
        }
        return parser;
    }

    private static String unescape(String value) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash at the very end stays as it is; \n and \r become line breaks, and any
            // other escaped char is kept without its backslash.
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                out.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The first value of key, or null. */
    public String get(String key) {
        int at = keys.indexOf(key);
        return at == -1 ? null : (String) values.elementAt(at);
    }

    public String[] getAll(String key) {
        Vector found = new Vector();
        for (int i = 0; i < keys.size(); i++) {
            if (keys.elementAt(i).equals(key)) {
                found.addElement(values.elementAt(i));
            }
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }
}
