/*
 * Checks Config against the emulator's CFG record store. It covers which settings are kept per
 * network and which in the shared record B, password encryption, the user-name and URL helpers,
 * presence lists, HTTP codes, the quick-text size limit, linked users and log file names. setUp
 * switches back to aim before each test, since tests change the network and the emulator outlives
 * them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ConfigTest {

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        Emulator.network("aim");
    }

    /**
     * What RMS holds under key, read by a store of its own. Not closed: the emulator's close does
     * not count opens, so it would close Config's store too.
     */
    static String[] stored(String key) {
        return new LinkStore("CFG", -1, -1, false, false).read(key);
    }

    @Test
    public void settingsOfTheThreeNetworksLiveInRms() throws Exception {
        // Each of the first three networks has a 96-field record named im plus its name, with the
        // name in field 0 and its index, as text, in field 6.
        for (int i = 0; i < 3; i++) {
            String[] setting = stored("im" + Config.networkNames[i]);
            assertEquals(96, setting.length);
            assertEquals(Config.networkNames[i], setting[0]);
            assertEquals(String.valueOf(i), setting[6]);
        }
        Emulator.network("msn");
        assertTrue(Config.isMsnNetwork());
        assertFalse(Config.isAimNetwork() || Config.isYahooNetwork());
        assertEquals("http://im-gw2.example:1175/", Config.getString((short) 103));
        Config.setString((short) 101, "dave@hotmail.com");
        Config.setString((short) 27, "2");
        // Setting 101 lands only in field 1 of the current network's record, while setting 27 goes
        // to field 27 of the shared record B.
        Config.saveConfig();
        assertEquals("dave@hotmail.com", stored("immsn")[1]);
        assertFalse("dave@hotmail.com".equals(stored("imaim")[1]));
        assertEquals("2", stored("B")[27]);

        Emulator.network("yahoo");
        assertTrue(Config.isYahooNetwork());
        assertFalse(Config.isAimNetwork() || Config.isMsnNetwork());
        assertFalse("dave@hotmail.com".equals(Config.getString((short) 101)));
        Emulator.network("aim");
        assertTrue(Config.isAimNetwork());
        assertFalse(Config.isMsnNetwork() || Config.isYahooNetwork());

        // an unsaved change is replaced by what RMS holds when the config loads again
        Config.setString((short) 27, "1");
        // The action runs on the UI thread through Emulator.ui, which also waits for the events it
        // posts.
        Emulator.ui(new Runnable() {
            public void run() {
                Config.handleAction(1);
            }
        });
        assertEquals("2", Config.getString((short) 27));
    }

    @Test
    public void passwordIsStoredEncrypted() throws Exception {
        Config.setString((short) 102, "secret1");
        Config.saveConfig();
        String inRms = stored("imaim")[2];
        assertTrue(inRms.length() > 0);
        assertEquals(-1, inRms.indexOf("secret1"));
        // The XOR key is setting 15 followed by the network name; each char takes four hex digits,
        // so the seven letters become 28 digits.
        assertEquals("secret1", StringUtil.decrypt(Config.getString((short) 15) + "aim", inRms));
        assertEquals("secret1", Config.getString((short) 102));
    }

    @Test
    public void userNamesAndUrls() throws Exception {
        assertEquals("alice", Config.stripPrefix("wv:alice"));
        assertEquals("alice", Config.stripPrefix("alice"));
        assertEquals("", Config.stripPrefix(null));
        assertEquals("dave", Config.getUserName("dave@hotmail.com"));
        assertEquals("hotmail.com", Config.getServerPart("dave@hotmail.com"));
        assertEquals("", Config.getServerPart("alice"));
        // getRawUser returns the part between '/' and '@' when there is one, else the name without
        // its wv: prefix.
        assertEquals("phone", Config.getRawUser("wv:dave/phone@hotmail.com"));
        assertEquals("alice", Config.getRawUser("wv:alice"));

        // AIM: no server part, and a space is allowed
        Config.setString((short) 101, "Alice@aol.com");
        // The resource is lower-cased unless the second argument is true, as the msn case below
        // shows where it stays PHONE.
        assertEquals("Alice/phone", Config.buildLoginName("PHONE", false));
        assertTrue(Config.isValidUser("al ice"));
        assertFalse(Config.isValidUser(""));
        assertFalse(Config.isValidUser(null));
        assertTrue(Config.isSameUser("alice", "alice"));
        assertFalse(Config.isSameUser("frank@yahoo.com", "frank"));

        Emulator.network("msn");
        Config.setString((short) 101, "Dave@hotmail.com");
        assertEquals("Dave/phone@hotmail.com", Config.buildLoginName("PHONE", false));
        assertEquals("Dave/PHONE@hotmail.com", Config.buildLoginName("PHONE", true));
        assertFalse(Config.isValidUser("dave x"));
        assertTrue(Config.isValidUser("dave"));
        // A wv: name with a '/' sets flag 159 to 3, and formatUrl then builds the full login
        // address; a name with '@' sets 4, and formatUrl only strips the prefix.
        Config.setUrlFlags("wv:x/y");
        assertEquals(3, Config.getInt((short) 159));
        assertEquals("wv:Dave/erin@hotmail.com", Config.formatUrl("wv:erin"));
        Config.setUrlFlags("y@z");
        assertEquals(4, Config.getInt((short) 159));
        assertEquals("erin", Config.formatUrl("wv:erin"));

        // Yahoo matches user names by prefix
        Emulator.network("yahoo");
        assertTrue(Config.isSameUser("frank@yahoo.com", "frank"));
        // A longer name that starts with frank still differs, so the match is not a plain
        // startsWith.
        assertFalse(Config.isSameUser("frankie", "frank"));
    }

    @Test
    public void presenceStatusAndHttpCodes() throws Exception {
        assertEquals("Online", Config.getStatusName(0));
        assertEquals("Busy", Config.getStatusName(1));
        assertEquals("Offline", Config.getStatusName(2));
        assertEquals("Away", Config.getStatusName(3));
        assertEquals("Online", Config.getStatusName(9));
        assertArrayEquals(new int[] { 0, 1, 2 }, Config.getAllowedStatuses());
        Config.setInt((short) 115, 2);
        // Setting 115 decides which statuses are offered, as the asserted arrays show; msn with
        // 115 at 3 lists all four, with Away before Offline.
        assertArrayEquals(new int[] { 0, 1 }, Config.getAllowedStatuses());
        Config.setInt((short) 115, 1);
        assertArrayEquals(new int[] { 0, 2 }, Config.getAllowedStatuses());
        Config.setInt((short) 115, 3);
        Emulator.network("msn");
        assertArrayEquals(new int[] { 0, 1, 3, 2 }, Config.getAllowedStatuses());

        // Two-letter presence codes expand to their full names; an unknown code comes back
        // unchanged.
        assertEquals("AVAILABLE", Config.expandPresenceCode("AV"));
        assertEquals("DISCREET", Config.expandPresenceCode("DI"));
        assertEquals("NOT_AVAILABLE", Config.expandPresenceCode("NA"));
        assertEquals("XX", Config.expandPresenceCode("XX"));

        assertTrue(Config.isHttpSuccess("200"));
        assertTrue(Config.isHttpSuccess("299"));
        assertFalse(Config.isHttpSuccess("199"));
        assertFalse(Config.isHttpSuccess("300"));
        // what is not a number counts as 200
        assertTrue(Config.isHttpSuccess("none"));
    }

    @Test
    public void quickTextsKeepToMaxQuickText() throws Exception {
        String[] texts = Config.getQuickTexts();
        assertEquals("37", texts[0]);
        assertEquals("46", texts[9]);
        // free is the room left under the 750 limit. One char more than that is refused, and
        // exactly that many fits as entry 10, after which even a single char is refused.
        int free = 750 - new LinkStore("CFG", -1, -1, false, false).size("QUICKTEXT");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i <= free; i++) {
            text.append('q');
        }
        assertFalse(Config.addQuickText(text.toString()));
        assertEquals(10, Config.getQuickTexts().length);
        text.setLength(free);
        assertTrue(Config.addQuickText(text.toString()));
        assertEquals(text.toString(), Config.getQuickTexts()[10]);
        assertFalse(Config.addQuickText("x"));

        // Edit and remove accept only indices 0 to 10 of the eleven entries.
        assertFalse(Config.editQuickText(-1, "e"));
        assertFalse(Config.editQuickText(11, "e"));
        assertTrue(Config.editQuickText(1, "e"));
        assertFalse(Config.removeQuickText(-1));
        assertFalse(Config.removeQuickText(11));
        // Removing entry 0 shifts the rest down: the edited entry 1 becomes entry 0, and text 39,
        // once entry 2, becomes entry 1. The freed room then takes a new text again.
        assertTrue(Config.removeQuickText(0));
        texts = Config.getQuickTexts();
        assertEquals(10, texts.length);
        assertEquals("e", texts[0]);
        assertEquals("39", texts[1]);
        assertTrue(Config.addQuickText("x"));
    }

    @Test
    public void linkedUsers() throws Exception {
        Config.addLinkedUser("lu1");
        assertTrue(Config.isLinkedUser("lu1"));
        assertFalse(Config.isLinkedUser("lu2"));
        Config.updateLinkedUser("lu1", "lu2");
        assertTrue(Config.isLinkedUser("lu2"));
        assertFalse(Config.isLinkedUser("lu1"));
        Config.updateLinkedUser("nobody", "lu3");
        assertFalse(Config.isLinkedUser("lu3"));
    }

    @Test
    public void logFileNamesAreNumbered() throws Exception {
        String prefix = Config.getString((short) 106) + "_";
        // The name holds the time to the minute, so a minute change between the two calls gives
        // different bases; the loop tries up to three times and asserts on the last try
        // regardless.
        for (int attempt = 0; attempt < 3; attempt++) {
            String first = Config.makeLogFileName("bob@aol.com");
            // Writing the first name under setting 106 plus '_' makes the next call pick suffix
            // _2; removing and committing restores the store.
            LinkListScreen.linkStore.write(prefix + first, new String[] { "line" });
            String second = Config.makeLogFileName("bob@aol.com");
            LinkListScreen.linkStore.remove(prefix + first);
            LinkListScreen.linkStore.commit();
            String base = first.substring(0, first.length() - 2);
            if (second.startsWith(base) || attempt == 2) {
                // "[Mon dd hh_mm] bob_1", no ':' in a store key
                assertTrue(first, first.startsWith("[") && first.endsWith("] bob_1"));
                assertEquals(-1, first.indexOf(':'));
                assertEquals(base + "_2", second);
                break;
            }
        }
        Emulator.network("msn");
        // On msn the name starts with the user part before the '@', then the time in brackets.
        assertTrue(Config.makeLogFileName("dave@hotmail.com").startsWith("dave ["));
    }
}
