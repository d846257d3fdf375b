package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class PromptScreenTest {

    /** A parent screen that records what its prompts report. */
    static final class Parent implements Callback {
        final Vector events = new Vector();
        int shows;

        public void onEntryEvent(String text, int index, int type, boolean prompted) {
            events.addElement(text + "|" + index + "|" + type + "|" + prompted);
        }

        public void show() {
            shows++;
        }

        public Displayable getView() {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        network("aim");
    }

    static void network(final String name) throws Exception {
        Emulator.ui(new Runnable() {
            public void run() {
                Config.setString((short) 0, name);
                Config.setSelectedNetwork(name);
            }
        });
    }

    static void show(final BaseScreen screen) throws Exception {
        Emulator.ui(new Runnable() {
            public void run() {
                screen.show();
            }
        });
    }

    /** The command on the soft keys of the shown screen with this label. */
    static Command softKey(String label) {
        Vector all = MIDletBridge.getMIDletAccess(AppHost.instance).getDisplayAccess().getCurrentUI().getCommandsUI();
        for (int i = 0; i < all.size(); i++) {
            Command command = ((CommandUI) all.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        fail("no soft key " + label + " on " + Emulator.text());
        return null;
    }

    /** Types value into the focused text field through its editor. */
    static void type(final String value) throws Exception {
        Emulator.fire();
        Emulator.ui(new Runnable() {
            public void run() {
                TextBox editor = (TextBox) Display.getDisplay(AppHost.instance).getCurrent();
                editor.setString(value);
                ((FormField) Emulator.view().selectedItem).commandAction(ChatScreen.okCmd, editor);
            }
        });
    }

    static String[] quickTexts() {
        return Config.getQuickTexts();
    }

    @Test
    public void quickTextsAreDeletedAndEditedAtTheFocusedIndex() throws Exception {
        // menu -> quick texts, as the program opens them
        Emulator.ui(new Runnable() {
            public void run() {
                App.eventQueue.post(App.createMenu(true));
            }
        });
        Emulator.down(1);
        Emulator.fire();
        assertTrue(Emulator.text().startsWith("1048\n37\n38\n39\n"));
        String[] before = quickTexts();

        // delete (113) the third text; its confirmation (114) removes it
        Emulator.down(2);
        Emulator.command(softKey("108"));
        assertTrue(Emulator.text(), Emulator.text().indexOf("1100 39") != -1);
        Emulator.command(ChatScreen.okCmd);
        String[] after = quickTexts();
        assertEquals(before.length - 1, after.length);
        assertEquals("38", after[1]);
        assertEquals("40", after[2]);
        assertTrue(Emulator.text().indexOf("1077") != -1);
        ChatScreen alert = Emulator.view();
        Emulator.waitForChange(alert, 3000);
        assertTrue(Emulator.text().startsWith("1048\n37\n38\n40\n"));

        // edit (115) the second text; OK (116) writes it at that index and the list shows it
        Emulator.down(1);
        Emulator.command(softKey("107"));
        assertEquals("38", ((FormField) Emulator.view().selectedItem).getText());
        type("hello");
        Emulator.command(softKey("28"));
        after = quickTexts();
        assertEquals(before.length - 1, after.length);
        assertEquals("37", after[0]);
        assertEquals("hello", after[1]);
        assertEquals("40", after[2]);
        assertTrue(Emulator.text().startsWith("1048\n37\nhello\n40\n"));
    }

    @Test
    public void quickTextCommandAppendsTheChosenTextToTheMessage() throws Exception {
        final Parent parent = new Parent();
        final PromptScreen compose = new PromptScreen(AppHost.instance, parent);
        compose.initTextPromptFull("bob", null, "hi", null, 0, 500, false, null, 1, true, true, null, "bob: hello");
        show(compose);
        Emulator.command(softKey("1048"));
        Emulator.down(2);
        Emulator.fire();
        assertTrue(Emulator.view() == compose.getView());
        assertEquals("hi39", ((FormField) Emulator.view().selectedItem).getText());
        assertEquals(0, parent.events.size());
    }

    @Test
    public void choiceWithStoredPreferenceSavesTheIndexInsteadOfReporting() throws Exception {
        final Parent parent = new Parent();
        final PromptScreen choice = new PromptScreen(AppHost.instance, parent);
        Config.setInt((short) 20, 2);
        choice.initChoices("t", new String[] { "a", "b", "c" }, null, 0, false, 1, true, (short) 20, false);
        show(choice);
        // the stored index, not the argument 0, has the focus
        assertEquals("c", ((FormField) Emulator.view().selectedItem).getText());
        Emulator.key(Emulator.view().canvas.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        Emulator.fire();
        assertEquals(1, Config.getInt((short) 20));
        assertEquals(0, parent.events.size());
        assertEquals(1, parent.shows);

        // without one, the callback gets the choice
        final PromptScreen plain = new PromptScreen(AppHost.instance, parent);
        plain.initChoices("t", new String[] { "a", "b", "c" }, null, 0, false, 1, true, (short) -1, false);
        show(plain);
        Emulator.down(1);
        Emulator.fire();
        assertEquals("b|1|1|true", parent.events.elementAt(0));
        assertEquals(1, Config.getInt((short) 20));
    }

    @Test
    public void textPromptKeepsEmptyAndTooLongValues() throws Exception {
        final Parent parent = new Parent();
        final PromptScreen prompt = new PromptScreen(AppHost.instance, parent);
        prompt.initTextPrompt("t", "l", "", "28", 0, 5, false, null, 1, true, true, "24");
        show(prompt);
        final ChatScreen form = Emulator.view();

        // blanks only: trimmed to empty, an alert, the prompt stays
        type("   ");
        Emulator.command(softKey("28"));
        assertTrue(Emulator.view() != form);
        assertTrue(Emulator.text(), Emulator.text().indexOf("empty") != -1);
        Emulator.command(ChatScreen.okCmd);
        assertTrue(Emulator.view() == form);

        // longer than maxLen: kept silently
        Emulator.ui(new Runnable() {
            public void run() {
                ((FormField) form.selectedItem).setText("123456");
            }
        });
        Emulator.command(softKey("28"));
        assertTrue(Emulator.view() == form);
        assertEquals(0, parent.events.size());
        assertEquals(0, parent.shows);

        type("12345");
        Emulator.command(softKey("28"));
        assertEquals("12345|0|1|true", parent.events.elementAt(0));
        assertEquals(1, parent.shows);
    }

    @Test
    public void statusPromptChecksTheUserNameOfTheNetwork() throws Exception {
        network("msn");
        final Parent parent = new Parent();
        final PromptScreen prompt = new PromptScreen(AppHost.instance, parent);
        prompt.showStatus(7, "t", "dave x");
        show(prompt);
        final ChatScreen form = Emulator.view();
        Emulator.command(ChatScreen.okCmd);
        // a space is not allowed on MSN: error 1011, the prompt stays
        assertTrue(Emulator.text(), Emulator.text().indexOf("1011") != -1);
        Emulator.command(ChatScreen.okCmd);
        assertTrue(Emulator.view() == form);
        assertEquals(0, parent.events.size());

        type("dave");
        Emulator.command(ChatScreen.okCmd);
        assertEquals("dave|0|7|true", parent.events.elementAt(0));
        assertEquals(0, parent.shows);
    }

    @Test
    public void dataAlertPostsItsArgsOnce() throws Exception {
        final Parent parent = new Parent();
        final Parent target = new Parent();
        final Callback alert = PromptScreen.createAlertData(null, "m", AlertType.INFO, 300, parent,
                App.createReturnArgs(target));
        show((BaseScreen) alert);
        Emulator.command(ChatScreen.okCmd);
        Emulator.command(ChatScreen.okCmd);
        Thread.sleep(500);
        Emulator.idle();
        assertEquals(1, target.shows);
        assertEquals(0, parent.shows);
    }
}
