package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class AppHostTest {

    @Test
    public void startShowsLoginFormWithConfigInRms() throws Exception {
        Emulator.start();
        assertTrue(AppHost.instance.screen instanceof LoginScreen);
        assertTrue(Emulator.view() == AppHost.instance.screen.getView());
        assertTrue(Emulator.text().indexOf("1024") != -1);
        RecordStore cfg = RecordStore.openRecordStore("CFG", false);
        assertTrue(cfg.getNumRecords() >= 5);
        cfg.closeRecordStore();
        LinkStore store = new LinkStore("CFG", -1, -1, false, false);
        assertEquals(31, store.read("B").length);
        assertEquals(96, store.read("imyahoo").length);
    }
}
