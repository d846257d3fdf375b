/*
 * Walks the quick-text list reached from the menu: it checks the ten stored texts, edits the
 * second one in place, deletes the first after confirming, and returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quick texts from the menu: list, edit, delete.
 */
public class QuickTextTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void editAndDeleteFromTheMenuList() throws Exception {
        // Command 78 opens the menu; its second item, one step down, opens the list and makes
        // App.display the active callback.
        Emulator.command("78");
        Emulator.down(1);
        Emulator.fire();
        assertTrue(Cache.activeCallback == App.display);
        assertEquals("1048\n37\n38\n39\n40\n41\n42\n43\n44\n45\n46\n", Emulator.text());

        Emulator.focus(2);
        // Command 107 opens an edit form holding the focused text, and 28 saves it back at the
        // same position.
        Emulator.command("107");
        final FormField field = (FormField) Emulator.view().selectedItem;
        assertEquals("38", field.getText());
        Emulator.ui(new Runnable() {
            public void run() {
                field.setText("see you");
            }
        });
        Emulator.command("28");
        assertEquals("1048\n37\nsee you\n39\n40\n41\n42\n43\n44\n45\n46\n", Emulator.text());

        Emulator.focus(1);
        // 108 asks to confirm deleting the focused text; OK removes it, leaving nine, and the
        // alert that follows clears by itself.
        Emulator.command("108");
        assertTrue(Emulator.text().indexOf("1100 37") != -1);
        Emulator.command(ChatScreen.okCmd);
        assertEquals("see you", Config.getQuickTexts()[0]);
        assertEquals(9, Config.getQuickTexts().length);
        ChatScreen alert = Emulator.view();
        assertTrue(Emulator.text().indexOf("1077") != -1);
        Emulator.waitForChange(alert, 3000);
        assertEquals("1048\nsee you\n39\n40\n41\n42\n43\n44\n45\n46\n", Emulator.text());

        Emulator.command(ChatScreen.backCmd);
        assertTrue(Emulator.text().startsWith("78\n"));
    }
}
