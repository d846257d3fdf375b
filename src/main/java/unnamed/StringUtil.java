package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * String, resource and layout helpers shared by the screens.
 */
public final class StringUtil {

    /** Glyph that starts a colour style; the next char is the style number. */
    public static final char COLOR_GLYPH = '\ue003';
    /** Glyph that stands for an emoticon; the next char is the emoticon index. */
    public static final char EMOTICON_GLYPH = '\ue004';

    public static final Font defaultFont = Font.getDefaultFont();

    public static String[] emoticonNames;
    public static String[] emoticonShortcodes;
    public static int[] emoticonOrder;
    public static int emoticonCount;

    private static String resourceDir = "im";
    private static String networkDir = "";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Splits on ';' keeping empty fields; one trailing ';' ends the last field.
     */
    public static String[] split(String s) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(';', start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        if (start < s.length() || s.length() == 0 || s.charAt(s.length() - 1) != ';') {
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Splits text after each separator; with keepSeparator the separator stays on the word.
     */
    public static String[] splitWords(String text, char separator, boolean keepSeparator) {
        Vector words = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            words.addElement(text.substring(start, keepSeparator ? end + 1 : end));
            start = end + 1;
        }
        if (start < text.length()) {
            words.addElement(text.substring(start));
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    public static int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** A MIDlet property (JAD or manifest), or the default when it is missing. */
    public static String getAppProperty(String key, String defaultValue) {
        String value = AppHost.instance == null ? null : AppHost.instance.getAppProperty(key);
        return value == null ? defaultValue : value;
    }

    /** A setting given to the MIDlet as a property or a system property, or the default. */
    public static String getSetting(String key, String defaultValue) {
        String value = System.getProperty(key);
        return value == null ? getAppProperty(key, defaultValue) : value;
    }

    /**
     * Stored passwords are XORed with the key and written as hex digits.
     */
    public static String encrypt(String key, String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) ^ key.charAt(i % key.length());
            out.append(Integer.toHexString(0x10000 | c).substring(1));
        }
        return out.toString();
    }

    public static String decrypt(String key, String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length() / 4; i++) {
            int c = Integer.parseInt(text.substring(i * 4, i * 4 + 4), 16);
            out.append((char) (c ^ key.charAt(i % key.length())));
        }
        return out.toString();
    }

    public static String normalize(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    /** Line breaks and tabs become spaces. */
    public static String normalizeText(String s) {
        return s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }

    /**
     * Fills parts with {scheme, host[:port], path}.
     */
    public static void parseUrl(String url, String[] parts) {
        int hostStart = url.indexOf("://");
        parts[0] = hostStart == -1 ? "" : url.substring(0, hostStart);
        hostStart = hostStart == -1 ? 0 : hostStart + 3;
        int pathStart = url.indexOf('/', hostStart);
        if (pathStart == -1) {
            pathStart = url.length();
        }
        parts[1] = url.substring(hostStart, pathStart);
        parts[2] = url.substring(pathStart);
    }

    public static String bytesToString(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    public static void freeMemory() {
        System.gc();
    }

    /** Drops the loaded emoticon names; they load again on first use. */
    public static void reset(boolean keepEmoticons) {
        if (!keepEmoticons) {
            emoticonNames = null;
        }
    }

    public static void initResources(String dir, int network) {
        resourceDir = dir;
        networkDir = "";
    }

    public static void selectNetworkResources(String network, int unused) {
        networkDir = network;
    }

    public static String resourcePath(String dir, String network) {
        return "/" + dir + "/" + network + "/";
    }

    /** The image of the current network, or a blank placeholder when it is missing. */
    public static Image getImage(int id) {
        try {
            InputStream in = StringUtil.class.getResourceAsStream(resourcePath(resourceDir, networkDir) + id + ".png");
            if (in != null) {
                return Image.createImage(in);
            }
        } catch (IOException e) {
            Log.error("getImage " + id, e);
        }
        return Image.createImage(16, 16);
    }

    public static Font getFont() {
        return ChatScreen.textStyle;
    }

    /** The choices of the MSN sign-in confirmation. */
    public static String[] getEntries() {
        return split(Resources.getString(1078));
    }

    /** Display order of names, ascending ignoring case, or descending. */
    public static int[] sortIndices(String[] names, boolean descending) {
        int[] order = new int[names.length];
        for (int i = 0; i < order.length; i++) {
            int j = i;
            while (j > 0 && (names[order[j - 1]].toLowerCase().compareTo(names[i].toLowerCase()) > 0) != descending) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        return order;
    }

    public static int chatLayoutMode() {
        return 0;
    }

    public static int chatFontSize() {
        return Font.SIZE_MEDIUM;
    }

    public static int chatLineSpacing() {
        return 2;
    }

    public static int chatMarginLeft() {
        return 3;
    }

    public static int chatMarginRight() {
        return 3;
    }

    public static int chatMarginTop() {
        return 2;
    }

    public static int chatMarginBottom() {
        return 2;
    }

    public static int chatScrollStep() {
        return 16;
    }

    public static int chatTabWidth() {
        return 8;
    }

    public static void loadEmoticons() {
        emoticonShortcodes = new String[] { ":)", ":(", ";)", ":D", ":P", ":O", ":'(", ":@", "8)", ":|" };
        emoticonNames = new String[] { "Smile", "Sad", "Wink", "Grin", "Tongue", "Surprised", "Crying", "Angry", "Cool", "Neutral" };
        emoticonCount = emoticonShortcodes.length;
        emoticonOrder = new int[emoticonCount - 1];
        for (int i = 0; i < emoticonOrder.length; i++) {
            emoticonOrder[i] = i + 1;
        }
    }

    public static String getEmoticonHint(int index) {
        return "(" + emoticonShortcodes[index] + ")";
    }

    public static void appendGlyph(StringBuffer sb, char glyph, short style) {
        sb.append(glyph).append((char) style);
    }

    /**
     * Replaces each emoticon shortcode by its glyph; with plain the text stays as it is.
     */
    public static String formatChars(char[] text, boolean plain) {
        String s = new String(text);
        if (plain) {
            return s;
        }
        if (emoticonNames == null) {
            loadEmoticons();
        }
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            int found = -1;
            for (int e = 0; e < emoticonCount && found == -1; e++) {
                if (s.startsWith(emoticonShortcodes[e], i)) {
                    found = e;
                }
            }
            if (found == -1) {
                out.append(s.charAt(i++));
            } else {
                appendGlyph(out, EMOTICON_GLYPH, (short) found);
                i += emoticonShortcodes[found].length();
            }
        }
        return out.toString();
    }

    /**
     * Reads the next token from index i: a glyph with its style, or the text up to the next glyph
     * into buf. Returns the index after the token.
     */
    public static int nextToken(char[] text, int i, int size, StringBuffer buf, char[] glyph, short[] style) {
        buf.setLength(0);
        if (text[i] == COLOR_GLYPH || text[i] == EMOTICON_GLYPH) {
            glyph[0] = text[i];
            style[0] = i + 1 < size ? (short) text[i + 1] : 0;
            return i + 2;
        }
        glyph[0] = 0;
        while (i < size && text[i] != COLOR_GLYPH && text[i] != EMOTICON_GLYPH) {
            buf.append(text[i++]);
        }
        return i;
    }
}
