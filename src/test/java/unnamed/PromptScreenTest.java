/*
 * Exercises the prompt screens on an emulator set to the aim network: choice lists, text prompts,
 * status prompts and timed data alerts. Each test builds a PromptScreen for a recording parent and
 * shows it on the UI thread. It then drives keys and commands and checks what reached the parent
 * through onEntryEvent and show, and what was stored in Config. A prompt that rejects input shows
 * an alert whose OK returns to the same form, so the tests compare the current view with the form
 * they saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class PromptScreenTest {

    /** A parent screen that records what its prompts report. */
    static final class Parent implements Callback {
        /**
         * Each event is recorded as text|index|type|prompted, in arrival order; for example,
         * b|1|117|true is the second item of a type-117 list.
         */
        final Vector events = new Vector();
        /**
         * Counts show calls, that is, how often a prompt handed control back to this parent.
         */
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

    /**
     * Runs before each test, so the test that switches to msn does not affect the others.
     */
    @Before
    public void setUp() throws Exception {
        Emulator.start();
        Emulator.network("aim");
    }

    /**
     * Runs show on the UI thread, as the tests do for all screen code through Emulator.ui.
     */
    static void show(final BaseScreen screen) throws Exception {
        Emulator.ui(new Runnable() {
            public void run() {
                screen.show();
            }
        });
    }

    /** Types value into the focused text field through its editor. */
    static void type(final String value) throws Exception {
        // Firing on the focused field makes its editor the current displayable; the runnable fills
        // that TextBox and passes OK to the field, so the field takes the new text.
        Emulator.fire();
        Emulator.ui(new Runnable() {
            public void run() {
                TextBox editor = (TextBox) Display.getDisplay(AppHost.instance).getCurrent();
                editor.setString(value);
                ((FormField) Emulator.view().selectedItem).commandAction(ChatScreen.okCmd, editor);
            }
        });
    }

    @Test
    public void cancelledDeleteKeepsTheQuickTexts() throws Exception {
        // The menu is posted through the app's event queue on the UI thread; moving down one and
        // firing opens the quick-text list.
        Emulator.ui(new Runnable() {
            public void run() {
                App.eventQueue.post(App.createMenu(true));
            }
        });
        Emulator.down(1);
        Emulator.fire();
        ChatScreen list = Emulator.view();
        String[] before = Config.getQuickTexts();
        // Asks to delete the third text, two steps below the first, with command 108; the
        // confirmation names that text.
        Emulator.down(2);
        Emulator.command("108");
        assertTrue(Emulator.text(), Emulator.text().indexOf("1100 39") != -1);
        // Cancel returns to the same list object and leaves the stored texts equal to those read
        // before.
        Emulator.command(ChatScreen.cancelCmd);
        assertTrue(Emulator.view() == list);
        assertArrayEquals(before, Config.getQuickTexts());
    }

    @Test
    public void choiceWithStoredPreferenceSavesTheIndexInsteadOfReporting() throws Exception {
        final Parent parent = new Parent();
        final PromptScreen choice = new PromptScreen(AppHost.instance, parent);
        // Key 20 is given 2 before initChoices, which receives 20 as its preference key.
        Config.setInt((short) 20, 2);
        choice.initChoices("t", new String[] { "a", "b", "c" }, null, 0, false, 1, true, (short) 20, false);
        show(choice);
        // the stored index, not the argument 0, has the focus
        assertEquals("c", ((FormField) Emulator.view().selectedItem).getText());
        // UP moves from c at index 2 to b at index 1; firing stores 1 under key 20 and shows the
        // parent once, with no event.
        Emulator.key(Emulator.view().canvas.getKeyCode(Canvas.UP));
        Emulator.fire();
        assertEquals(1, Config.getInt((short) 20));
        assertEquals(0, parent.events.size());
        assertEquals(1, parent.shows);

        // without one, the callback gets the choice; type 117 keeps the list open
        final PromptScreen plain = new PromptScreen(AppHost.instance, parent);
        plain.initChoices("t", new String[] { "a", "b", "c" }, null, 0, false, 117, true, (short) -1, false);
        show(plain);
        Emulator.down(1);
        Emulator.fire();
        assertEquals("b|1|117|true", parent.events.elementAt(0));
        // The plain list, with key -1, leaves key 20 at 1, and shows stays at 1 from the first
        // list.
        assertEquals(1, Config.getInt((short) 20));
        assertEquals(1, parent.shows);
    }

    @Test
    public void textPromptKeepsEmptyAndTooLongValues() throws Exception {
        final Parent parent = new Parent();
        final PromptScreen prompt = new PromptScreen(AppHost.instance, parent);
        // The commands are named by the strings passed here: 28 is the one sent below to submit,
        // and 5 is the length limit.
        prompt.initTextPrompt("t", "l", "", "28", 0, 5, false, null, 1, true, true, "24");
        show(prompt);
        final ChatScreen form = Emulator.view();

        // blanks only: trimmed to empty, an alert, the prompt stays
        type("   ");
        Emulator.command("28");
        // The alert replaces the form, and its OK brings the same form back.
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
        Emulator.command("28");
        assertTrue(Emulator.view() == form);
        assertEquals(0, parent.events.size());
        assertEquals(0, parent.shows);

        // Exactly five characters pass: the event carries index 0 and type 1, and the parent is
        // shown.
        type("12345");
        Emulator.command("28");
        assertEquals("12345|0|1|true", parent.events.elementAt(0));
        assertEquals(1, parent.shows);
    }

    @Test
    public void statusPromptChecksTheUserNameOfTheNetwork() throws Exception {
        // Switching to msn changes which user names the status prompt accepts.
        Emulator.network("msn");
        final Parent parent = new Parent();
        final PromptScreen prompt = new PromptScreen(AppHost.instance, parent);
        // Status type 7 with the value dave x, which contains a space.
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
        // Unlike the text prompt, an accepted status reports its event without showing the parent.
        assertEquals(0, parent.shows);
    }

    @Test
    public void dataAlertPostsItsArgsOnce() throws Exception {
        final Parent parent = new Parent();
        final Parent target = new Parent();
        // 200 is passed as the alert's timeout, and the return args send the alert's result to
        // target rather than to parent.
        final Callback alert = PromptScreen.createAlertData(null, "m", AlertType.INFO, 200, parent,
                App.createReturnArgs(target));
        show((BaseScreen) alert);
        // the timeout acts as the first command; a later one posts nothing more
        for (int i = 0; i < 40 && target.shows == 0; i++) {
            Thread.sleep(50);
        }
        // A late OK must neither show target a second time nor fall back to parent.
        Emulator.command(ChatScreen.okCmd);
        assertEquals(1, target.shows);
        assertEquals(0, parent.shows);
    }
}
