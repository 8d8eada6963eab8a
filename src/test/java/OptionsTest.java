/*
 * Opens item 2 at stage 10. It sets GameUtil.soundOn with RIGHT, then moves down and clears
 * GameLogic.soundOn with LEFT, leaves with the right soft key, and reads record 1 of the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void togglesAreSavedToTheRecordStore() throws Exception {
        GameDriver.toMainMenu(true);
        GameDriver.open(2);
        GameDriver.waitForStage(10);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(true, GameUtil.soundOn);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameLogic.soundOn);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForStage(3);
        RecordStore store = RecordStore.openRecordStore("savOSR", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Header markers, then the second setting.
        assertEquals(6, record[0]);
        assertEquals(0, record[3]);
        // A new start reads the setting back from the stored header.
        GameLogic.soundOn = 1;
        GameLogic.flushSave();
        GameLogic.readSaveSlot();
        assertEquals(0, GameLogic.soundOn);
        // A second read must either fail or again leave soundOn at 0.
        assertFalse(GameLogic.readSaveSlot() && GameLogic.soundOn != 0);
    }
}
