/*
 * Covers conversations saved in LinkListScreen.linkStore: the menu's list, opening, renaming and
 * deleting a conversation, and the Recent command on the login form. Each conversation is stored
 * under a key prefixed with config string 106, and an entry under a different prefix stays out of
 * the list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saved conversations from the menu (open, rename, delete) and Recent on the login form.
 */
public class SavedConversationsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * Stores a one-line conversation as saved text: a colour glyph with value 2 before the line,
     * keyed by config string 106, an underscore and name.
     */
    static void store(String name, String line) {
        StringBuffer text = new StringBuffer();
        StringUtil.appendGlyph(text, StringUtil.COLOR_GLYPH, (short) 2);
        LinkListScreen.linkStore.append(Config.getString((short) 106) + "_" + name, text.append(line).toString());
    }

    static void rename(final String name) throws Exception {
        // Command 31 opens the name form; the new name goes into its focused field, and 26 submits
        // it.
        Emulator.command("31");
        Emulator.ui(new Runnable() {
            public void run() {
                ((FormField) Emulator.view().selectedItem).setText(name);
            }
        });
        Emulator.command("26");
    }

    @Test
    public void listOpenRenameDelete() throws Exception {
        store("zed", "bob: late");
        store("amy", "bob: early");
        // Uses a different prefix, and the list below leaves it out.
        LinkListScreen.linkStore.append("1_other", "not this network");
        Emulator.command("78");
        Emulator.fire();
        // amy is listed before zed even though zed was stored first.
        assertEquals("1073\namy\nzed\n", Emulator.text());

        // Opens the focused first entry; the glyph is not part of the shown text, and the line is
        // split after "bob: ".
        Emulator.command("27");
        assertEquals("bob: \nearly\n", Emulator.text());
        Emulator.command(ChatScreen.backCmd);
        assertEquals("1073\namy\nzed\n", Emulator.text());

        // Renaming to a name already taken shows an alert and keeps the list; a free name replaces
        // amy, and that alert then goes by itself.
        rename("zed");
        assertTrue(Emulator.text().indexOf("1072") != -1);
        Emulator.command(ChatScreen.okCmd);
        assertEquals("1073\namy\nzed\n", Emulator.text());
        rename("bea");
        ChatScreen alert = Emulator.view();
        Emulator.waitForChange(alert, 3000);
        assertEquals("1073\nbea\nzed\n", Emulator.text());

        Emulator.focus(2);
        // 1071 on zed asks for confirmation, and OK removes its key from the store before the list
        // is redrawn.
        Emulator.command("1071");
        assertTrue(Emulator.text().indexOf("1068 zed") != -1);
        Emulator.command(ChatScreen.okCmd);
        assertFalse(LinkListScreen.linkStore.contains("0_zed"));
        alert = Emulator.view();
        Emulator.waitForChange(alert, 3000);
        assertEquals("1073\nbea\n", Emulator.text());
        Emulator.command(ChatScreen.backCmd);
        assertTrue(Emulator.text().startsWith("78\n"));
    }

    @Test
    public void recentOpensNewestConversationOrNotice() throws Exception {
        // Sets config int 171 to 2, then clears the store and shows a fresh login screen, all on
        // the UI thread.
        Config.setInt((short) 171, 2);
        Emulator.ui(new Runnable() {
            public void run() {
                LinkListScreen.linkStore.clear();
                AppHost.instance.screen = new LoginScreen(AppHost.instance, null);
                AppHost.instance.screen.show();
            }
        });
        // With nothing saved, Recent (76) shows a notice; its exit command returns to the login
        // view without ending the app, so the exit code stays 0.
        Emulator.command("76");
        assertEquals("\n[ ] 35\n", Emulator.text());
        Emulator.command(ChatScreen.exitCommand);
        assertTrue(Emulator.view() == AppHost.instance.screen.getView());
        assertEquals(0, AppHost.exitCode);

        store("old", "bob: first");
        store("new", "bob: second");
        // With two conversations saved, Recent opens the one stored last.
        Emulator.command("76");
        assertEquals("bob: \nsecond\n", Emulator.text());
        Emulator.command(ChatScreen.backCmd);
        assertTrue(Emulator.text().startsWith("78\n"));
    }
}
