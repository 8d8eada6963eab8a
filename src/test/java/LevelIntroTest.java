/*
 * Continues at level 1 and checks the intro in mode 3. It loads the rival's portrait and unit
 * entry, holds for 40 frames, and gives way to mode 4 before GameLogic.frameCounter reaches 64.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelIntroTest {

    @Test
    public void introShowsTheRivalAndMovesOnAfter64Frames() throws Exception {
        GameDriver.continueAt(1, 10, 2);
        GameDriver.waitForMode(3);
        assertEquals(1, GameLogic.currentLevel);
        // The rival of level 1 is type 2, whose portrait is image 31.
        assertEquals(31, GameLogic.iconSprites[0].index);
        // unitTable rows are 12 entries wide, so 1 * 12 + 4 is field 4 of row 1.
        assertEquals(3, GameLogic.unitTable[1 * 12 + 4]);
        GameDriver.frames(40);
        assertEquals(3, GameLogic.mode);
        GameDriver.waitForMode(4);
        assertTrue(GameLogic.frameCounter < 64);
    }
}
