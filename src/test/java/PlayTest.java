/*
 * Starts a new run and checks its saved record. It then raises the saved level to 4 and quits to
 * the title. At stage 5 the menu then has three items, and continuing resumes at level 4.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {

    @Test
    public void newRunIsSavedAndContinueResumesAtTheSavedLevel() throws Exception {
        GameDriver.newRun();
        byte[] record = record();
        // The asserts read saveData at an offset of 8 in the record: the flag byte is at 8, the
        // level at 9, and stat saveData[5] at 13, which is 8 + 5.
        assertEquals(6, record[0]);
        assertEquals(13, record[1]);
        assertEquals(3, record[2]);
        // Record: in progress, level 0, both stats 10.
        assertEquals(1, record[8] & 1);
        assertEquals(0, record[9]);
        assertEquals(10, record[13]);
        // The run reaches level 4, then the player quits to the title.
        GameLogic.saveData[1] = 4;
        GameLogic.saveProgress();
        // Quits straight to the title without playing, so the record still holds level 4 when
        // Continue reads it.
        GameLogic.startTransition(0);
        GameDriver.waitForStage(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForStage(3);
        GameDriver.open(0);
        GameDriver.waitForStage(5);
        assertEquals(3, GameLogic.itemList.length);
        // Going back to the main menu keeps the run.
        GameDriver.open(2);
        GameDriver.waitForStage(3);
        GameDriver.open(0);
        GameDriver.waitForStage(5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMode(11);
        assertEquals(4, GameLogic.currentLevel);
    }

    /**
     * Passing false means a missing store throws RecordStoreNotFoundException instead of being
     * created empty.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("savOSR", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
