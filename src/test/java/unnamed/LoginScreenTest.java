/*
 * Drives the login form through the shared emulator. form() shows the current LoginScreen afresh,
 * puts user and password into items 0 and 1, and focuses item 2, where fire starts sign-in. Since
 * getString returns the text number itself, screen texts are checked as numbers. Tests that change
 * flags or the network rebuild the LoginScreen and put aim back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login form: checks before sign-in, stored options, the secret code, menu, About and Quit.
 */
public class LoginScreenTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static FormField field(int index) {
        return (FormField) Emulator.view().items.elementAt(index);
    }

    static void form(final String user, final String password) throws Exception {
        Emulator.ui(new Runnable() {
            public void run() {
                AppHost.instance.screen.show();
                field(0).setText(user);
                field(1).setText(password);
            }
        });
        Emulator.focus(2);
    }

    @Test
    public void emptyFieldsMoveFocusAndSpaceShowsMessage() throws Exception {
        form("", "pw");
        Emulator.fire();
        // An empty user name moves focus to its field, an empty password to its own, and no
        // session starts.
        assertTrue(Emulator.view().selectedItem == field(0));
        form("ann", "");
        Emulator.fire();
        assertTrue(Emulator.view().selectedItem == field(1));
        assertNull(AppHost.instance.session);
        form("ann lee", "pw");
        Emulator.fire();
        // A space in the user name replaces the form with a message screen: an empty line, then
        // text 1065.
        assertEquals("\n1065\n", Emulator.text());
    }

    @Test
    public void rememberOptionIsSavedWithTheCredentials() throws Exception {
        form("ann", "pw");
        Emulator.focus(4);
        Emulator.fire();
        assertTrue(field(4).isChecked(0));
        // Command 78 saves the form: field 17 of the aim record holds T for the checked box, field
        // 1 the user, and field 2 the password only in encrypted form.
        Emulator.command("78");
        String[] aim = new LinkStore("CFG", -1, -1, false, false).read("imaim");
        assertEquals("T", aim[17]);
        assertEquals("ann", aim[1]);
        assertEquals("pw", Config.getString((short) 102));
        assertFalse("pw".equals(aim[2]));

        // with the save-password box (flags 116 and 144) left unchecked no password is kept
        login(true);
        form("ann", "pw");
        // With both flags set, the new form starts with the box unchecked, so saving clears the
        // stored password.
        assertFalse(field(4).isChecked(0));
        Emulator.command("78");
        assertEquals("", Config.getString((short) 102));
        login(false);
    }

    static void login(final boolean savePasswordBox) throws Exception {
        Emulator.ui(new Runnable() {
            public void run() {
                Config.setBool((short) 116, savePasswordBox);
                Config.setBool((short) 144, savePasswordBox);
                AppHost.instance.screen = new LoginScreen(AppHost.instance, null);
            }
        });
    }

    @Test
    public void secretCodeOnLoginItemSetsVerbose() throws Exception {
        form("", "");
        // Four presses of key 0 on the sign-in item switch on verbose mode and change the shown
        // screen.
        for (int i = 0; i < 4; i++) {
            Emulator.key('0');
        }
        assertTrue(Config.verbose);
        assertEquals("\n102\nIM\n", Emulator.text());
    }

    @Test
    public void menuReachesAboutAndBack() throws Exception {
        form("", "");
        Emulator.command("78");
        // The menu lists texts 1073, 1048 and 1088 under 78; two steps down and fire open the
        // screen of 1088, and Back leaves one level at a time.
        assertEquals("78\n1073\n1048\n1088\n", Emulator.text());
        Emulator.down(2);
        Emulator.fire();
        assertTrue(Emulator.text().startsWith("1088\n"));
        Emulator.command(ChatScreen.backCmd);
        assertTrue(Emulator.text().startsWith("78\n"));
        Emulator.command(ChatScreen.backCmd);
        assertTrue(Emulator.view() == AppHost.instance.screen.getView());
    }

    @Test
    public void msnDomainScreenRebuildsFormAndConfirmsSignIn() throws Exception {
        Emulator.ui(new Runnable() {
            public void run() {
                Config.setString((short) 0, "msn");
                Config.setSelectedNetwork("msn");
                Config.setBool((short) 116, true);
                AppHost.instance.screen = new LoginScreen(AppHost.instance, null);
                AppHost.instance.screen.show();
            }
        });
        ChatScreen before = Emulator.view();
        Emulator.command("58");
        // Command 58 opens a screen with one checked choice; OK stores 0 in setting 123 and shows
        // a newly built login view.
        assertEquals("\n[x] 59\n", Emulator.text());
        Emulator.command(ChatScreen.okCmd);
        assertEquals(0, Config.getInt((short) 123));
        assertTrue(Emulator.view() != before && Emulator.view() == AppHost.instance.screen.getView());

        form("dave", "pw");
        Emulator.fire();
        // On msn, sign-in first asks for confirmation with the choices of text 1078; choosing 1080
        // stores 1 in setting 125 and returns to the form.
        assertTrue(Emulator.text().startsWith("63\n1078\n"));
        Emulator.command("1080");
        assertEquals(1, Config.getInt((short) 125));
        assertTrue(Emulator.view() == AppHost.instance.screen.getView());
        Emulator.ui(new Runnable() {
            public void run() {
                Config.setString((short) 0, "aim");
                Config.setSelectedNetwork("aim");
                AppHost.instance.screen = new LoginScreen(AppHost.instance, null);
            }
        });
    }
}
