/*
 * Drives the contacts screen of a signed-in session against a gateway stub and a phone book seeded
 * from a temporary file. It checks that linking an IM contact to a phone-book entry writes the
 * user name into that entry's nickname and marks the user as linked. The tests run in name order
 * and share state: test2 expects bob linked to Ann Lee and carol unlinked, as test1 leaves them,
 * and test3 starts from the carol link that test2 makes. The contacts screen has bob at index 1
 * and carol at index 3, and the phone-book list shows Maria Berg, Ann Lee and Tom Ito at indexes 1
 * to 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

import gateway.ImGateway;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Phone-book links from the contacts screen: link, replace, call, details.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneBookTest {

    static ImGateway gateway;

    @BeforeClass
    public static void seedAndSignIn() throws Exception {
        File book = File.createTempFile("phonebook", ".txt");
        book.deleteOnExit();
        FileWriter out = new FileWriter(book);
        // Four entries, one per line, with fields split by |; only the first three appear in the
        // list that test1 asserts, and Ann Lee's two numbers are the ones test2's call offers.
        out.write("Maria Berg|||mobile:+4915550101\n\"\"|Ann|Lee|home:+15550102,work:+15550103\nTom Ito|Tom|Ito\n|Bo|Ek\n");
        out.close();
        // Points phonebook.file at the seeded copy before the gateway and the emulator are
        // started.
        System.setProperty("phonebook.file", book.getPath());
        // Opening a server socket on port 0 and closing it yields a port number that was free a
        // moment ago, which the gateway stub then takes.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        gateway = ImGateway.start("stubs/accounts.txt", port);
        Emulator.start();
        // Config string 103 is the base URL the client talks to, here the local gateway.
        Config.setString((short) 103, "http://127.0.0.1:" + port + "/");
        // Signs in as alice through the login form, so the tests start on alice's contacts screen.
        SessionTest.signIn("alice", "secret1");
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    /**
     * Returns the nickname of the first contact in the device's Contacts list whose formatted name
     * equals name, an empty string when that contact has none, and null when no contact matches;
     * since a link stores the IM user name there, this shows which user an entry is linked to.
     */
    static String nickname(String name) throws Exception {
        Enumeration items = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, "Contacts").items();
        while (items.hasMoreElements()) {
            PIMItem item = (PIMItem) items.nextElement();
            if (item.getString(Contact.FORMATTED_NAME, 0).equals(name)) {
                return item.countValues(Contact.NICKNAME) == 0 ? "" : item.getString(Contact.NICKNAME, 0);
            }
        }
        return null;
    }

    /** Links the contact at index of the contacts screen to phone-book entry entry. */
    static void link(int contact, int entry) throws Exception {
        // The first command 91, on the contacts screen, opens the phone-book list; the second, on
        // that list, links the focused entry.
        Emulator.focus(contact);
        Emulator.command("91");
        Emulator.focus(entry);
        Emulator.command("91");
    }

    /**
     * Gives the alert shown after a link up to 3000 ms to go, then shows the host screen again and
     * lets the UI settle, so the next step starts on the contacts screen.
     */
    static void back(ChatScreen alert) throws Exception {
        Emulator.waitForChange(alert, 3000);
        AppHost.instance.screen.show();
        Emulator.idle();
    }

    @Test
    public void test1LinkNewSameAndReplace() throws Exception {
        // Bob is at index 1 of the contacts; command 91 opens the phone-book list for him.
        Emulator.focus(1);
        Emulator.command("91");
        assertEquals("56\nMaria Berg\nAnn Lee\nTom Ito\n92\n", Emulator.text());
        Emulator.focus(1);
        Emulator.command("91");
        assertTrue(Emulator.text().indexOf("98 bob") != -1);
        // Linking bob to Maria Berg sets her nickname to bob.
        assertEquals("bob", nickname("Maria Berg"));
        assertTrue(Config.isLinkedUser("bob"));
        back(Emulator.view());

        // Links carol (contact index 3) to Ann Lee (entry index 2).
        link(3, 2);
        assertEquals("carol", nickname("Ann Lee"));
        back(Emulator.view());
        // Ann Lee already belongs to carol, so linking bob there first asks to replace; OK moves
        // bob to Ann Lee, clears Maria Berg's nickname and unlinks carol.
        link(1, 2);
        assertTrue(Emulator.text().indexOf("96 Ann Lee carol bob") != -1);
        Emulator.command(ChatScreen.okCmd);
        assertEquals("bob", nickname("Ann Lee"));
        assertEquals("", nickname("Maria Berg"));
        assertFalse(Config.isLinkedUser("carol"));
        back(Emulator.view());

        // Linking bob to the entry he already has skips the replace prompt.
        link(1, 2);
        assertTrue(Emulator.text().indexOf("98 bob") != -1);
        back(Emulator.view());
    }

    @Test
    public void test2CallPickOfferLinkAndDetails() throws Exception {
        final ClientSession session = AppHost.instance.session;
        // Calling bob, now linked to Ann Lee, lists her two numbers; moving down one and firing
        // picks +15550103.
        Emulator.focus(1);
        Emulator.command(session.callCommand);
        assertEquals("bob\n+15550102\n+15550103\n", Emulator.text());
        Emulator.down(1);
        Emulator.fire();
        assertTrue(Emulator.text(), Emulator.text().indexOf("94 bob +15550103") != -1);
        back(Emulator.view());

        // Calling carol, who has no link, shows an alert whose OK opens the phone-book list; there
        // she is linked to Tom Ito at index 3, and a second call then shows a different alert.
        Emulator.focus(3);
        Emulator.command(session.callCommand);
        assertTrue(Emulator.text().indexOf("95 carol") != -1);
        Emulator.command(ChatScreen.okCmd);
        assertTrue(Emulator.text().startsWith("56\n"));
        Emulator.focus(3);
        Emulator.command("91");
        back(Emulator.view());
        Emulator.focus(3);
        Emulator.command(session.callCommand);
        assertTrue(Emulator.text().indexOf("93 carol") != -1);
        back(Emulator.view());

        // Details for bob show the linked entry's name and numbers, and back returns to the
        // session's view.
        Emulator.focus(1);
        Emulator.command(session.detailsCommand);
        assertEquals("56\nbob\nPhonebook entry: Ann Lee\nHome +15550102\nWork +15550103\n", Emulator.text());
        Emulator.command(ChatScreen.backCmd);
        assertTrue(Emulator.view() == session.getView());
    }

    @Test
    public void test3CancelledReplaceKeepsTheOldLink() throws Exception {
        // Linking bob to Tom Ito, whom test2 linked to carol, brings up the replace prompt, which
        // is then cancelled.
        Emulator.focus(1);
        Emulator.command("91");
        Emulator.focus(3);
        Emulator.command("91");
        assertTrue(Emulator.text().indexOf("96 Tom Ito carol bob") != -1);
        Emulator.command(ChatScreen.cancelCmd);
        // After the cancel the list is still shown; picking its last item (index 4) for bob leaves
        // Ann Lee with no nickname while carol keeps Tom Ito.
        Emulator.focus(4);
        Emulator.command("91");
        assertTrue(Emulator.text().indexOf("98 bob") != -1);
        // The alert goes by itself and returns to the session view without a back step.
        Emulator.waitForChange(Emulator.view(), 3000);
        assertTrue(Emulator.view() == AppHost.instance.session.getView());
        assertTrue(Config.isLinkedUser("carol"));
        assertEquals("carol", nickname("Tom Ito"));
        assertEquals("", nickname("Ann Lee"));
    }
}
