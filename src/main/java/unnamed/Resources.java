package unnamed;

/**
 * UI texts. The text table is not part of the source, so each text is its own number.
 */
public final class Resources {

    public static String getString(int id) {
        return String.valueOf(id);
    }

    /**
     * Replaces %1..%n by the parameters; a parameter the text has no place for is appended.
     */
    public static String format(int id, String[] params) {
        StringBuffer text = new StringBuffer(getString(id));
        for (int i = 0; i < params.length; i++) {
            String mark = "%" + (i + 1);
            int at = text.toString().indexOf(mark);
            if (at == -1) {
                text.append(' ').append(params[i]);
            } else {
                text.delete(at, at + mark.length()).insert(at, params[i]);
            }
        }
        return text.toString();
    }

    /** The texts of a network; there is no table to load, so the numbers stay. */
    public static void loadNetworkTexts(String network, String dir, int table, int netId) {
        Log.debug("texts of " + network + ": " + dir + table);
    }
}
