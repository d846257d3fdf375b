package unnamed;

import java.util.Vector;

/**
 * The saved conversations of the current network.
 */
public final class MidletFiles {

    /** Store keys of the current network's conversations, newest first. */
    public static String[] listFiles() {
        String prefix = Config.getString((short) 106) + "_";
        String[] keys = LinkListScreen.linkStore.keys();
        Vector files = new Vector();
        for (int i = keys.length - 1; i >= 0; i--) {
            if (keys[i].startsWith(prefix)) {
                files.addElement(keys[i]);
            }
        }
        String[] result = new String[files.size()];
        files.copyInto(result);
        return result;
    }

    /** The conversation name of a store key. */
    public static String getFileName(String key) {
        return key.substring(key.indexOf('_') + 1);
    }
}
