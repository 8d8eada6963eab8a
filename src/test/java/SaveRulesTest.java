import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules that run without the game's data: the save record, the bit stream and the card ranks. */
public class SaveRulesTest {

    @Test
    public void saveRecordKeepsMarkersAndChecksumAndRefusesACorruptByte() {
        // initSave gives a fresh record, so nothing left by another test can make the checksum
        // pass.
        GameLogic.initSave();
        GameLogic.soundOn = 0;
        GameLogic.saveData[1] = 5;
        GameLogic.saveData[5] = -3;
        // Direction 1 copies saveData into the record before writing; direction 0 below copies it
        // back, as the asserts on indices 1 and 5 show.
        GameLogic.accessSave(0, 1);
        GameLogic.writeSave();
        // Set to 1 so that only a successful read can restore the stored 0.
        GameLogic.soundOn = 1;
        assertTrue(GameLogic.readSaveSlot());
        assertEquals(0, GameLogic.soundOn);
        GameLogic.saveData[1] = 0;
        GameLogic.accessSave(0, 0);
        assertEquals(5, GameLogic.saveData[1]);
        assertEquals(-3, GameLogic.saveData[5]);

        // One changed byte must fail the check, and the 1 below shows a refused read leaves
        // soundOn alone.
        GameLogic.saveBuffer[9]++;
        GameLogic.soundOn = 1;
        assertFalse(GameLogic.readSaveSlot());
        assertEquals(1, GameLogic.soundOn);
        // Undo the change so the next refusal comes only from byte 1.
        GameLogic.saveBuffer[9]--;
        GameLogic.saveBuffer[1] = 12;
        assertFalse(GameLogic.readSaveSlot());
    }

    @Test
    public void bitStreamReadsBackWhatWasWritten() {
        GameUtil.setBitBuffer(new byte[6]);
        GameUtil.bitPosition = 0;
        GameUtil.writeBits(5, 3);
        GameUtil.writeBits(0x1234, 16);
        GameUtil.writeBits(1, 1);
        GameUtil.writeBits(0xabc, 12);
        // 3 + 16 + 1 + 12 = 32 bits, filling exactly four of the six bytes.
        assertEquals(32, GameUtil.bitPosition);
        GameUtil.bitPosition = 0;
        assertEquals(5, GameUtil.readBits(3));
        assertEquals(0x1234, GameUtil.readBits(16));
        assertEquals(1, GameUtil.readBits(1));
        assertEquals(0xabc, GameUtil.readBits(12));
    }

    @Test
    public void rankCardsGroupsByCountAndPicksASharedRank() {
        GameLogic.saveData = new byte[9];
        // Index (3 + k) * 12 + 6 is byte 6 of the 12-byte entry for level 3 + k.
        GameLogic.unitTable = new byte[12 * 9];
        GameLogic.deckMap = new byte[25];
        // Levels 3 and 4 won (row 0); levels 5, 6 and 7 lost into rows 1, 2 and 2.
        GameLogic.saveData[7] = 3;
        int[] lossRows = {1, 1, 1, 2, 2};
        for (int k = 0; k < 5; k++) {
            GameLogic.unitTable[(3 + k) * 12 + 6] = (byte) lossRows[k];
        }
        int[] ranks = new int[5];
        // Rows 0 and 2 hold two marks each and share group 1; row 1 has one.
        assertEquals(1, GameLogic.rankCards(ranks, 5));
        assertEquals(0, GameLogic.stateFlags & 0x4000000);
        // Packed as count << 16 | group << 8 | row: 2 << 16 | 1 << 8 | 0 is 131328, and row 2
        // gives 131330.
        assertEquals(2 << 16 | 1 << 8 | 0, ranks[0]);
        assertEquals(2 << 16 | 1 << 8 | 2, ranks[1]);
        // Only level 3 won; losses go to rows 3, 1, 1 and 4. Row 0 ties with rows 3 and 4 in
        // group 2, so the first of those is picked.
        GameLogic.saveData[7] = 1;
        int[] otherRows = {1, 3, 1, 1, 4};
        for (int k = 0; k < 5; k++) {
            GameLogic.unitTable[(3 + k) * 12 + 6] = (byte) otherRows[k];
        }
        assertEquals(2, GameLogic.rankCards(ranks, 5));
        assertTrue((GameLogic.stateFlags & 0x4000000) != 0);
        assertEquals(2, GameLogic.saveData[8]);
    }
}
