/*
 * After the level 3 race, mode 10 shows six icon sprites and marks the stage once in deckMap. It
 * stays in mode 10 until FIRE, which leads to mode 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void levelSelectFollowsAStageRaceAndMarksIt() throws Exception {
        GameDriver.continueAt(3, 10, 2 | 4);
        GameDriver.raceUntil(10);
        assertEquals(6, GameLogic.iconSprites.length);
        assertEquals(26, GameLogic.iconSprites[4].index);
        // Stage 1 (level 3) is marked once: in row 0 when won, else in its loss row.
        int marks = 0;
        for (int row = 0; row < 5; row++) {
            // deckMap rows are 5 wide, so row * 5 reads column 0 of each of the five rows.
            marks += GameLogic.deckMap[row * 5];
        }
        assertEquals(1, marks);
        GameDriver.frames(20);
        assertEquals(10, GameLogic.mode);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMode(8);
    }
}
