/*
 * Starts the MIDlet in the headless emulator and checks that it opens on the login form backed by
 * the CFG record store, then that the exit command ends it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes the login test run first, because the quit test ends the MIDlet that the other
 * test needs running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppHostTest {

    @Test
    public void loginFormShownWithConfigInRms() throws Exception {
        Emulator.start();
        assertTrue(AppHost.instance.screen instanceof LoginScreen);
        assertTrue(Emulator.view() == AppHost.instance.screen.getView());
        assertTrue(Emulator.text().indexOf("1024") != -1);
        RecordStore cfg = RecordStore.openRecordStore("CFG", false);
        assertTrue(cfg.getNumRecords() >= 5);
        cfg.closeRecordStore();
        // A store of its own reads the shared record B and the record kept for yahoo.
        LinkStore store = new LinkStore("CFG", -1, -1, false, false);
        assertEquals(31, store.read("B").length);
        assertEquals(96, store.read("imyahoo").length);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Emulator.start();
        final ChatScreen form = Emulator.view();
        Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
            public void run() {
                form.canvas.commandAction(ChatScreen.exitCommand, form.canvas);
            }
        });
        // Polls for up to 100 × 50 ms, five seconds, until the emulator drops the MIDlet's
        // context.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(AppHost.instance) != null; i++) {
            Thread.sleep(50);
        }
        assertEquals(7, AppHost.exitCode);
        assertNull(MIDletBridge.getMIDletContext(AppHost.instance));
    }
}
