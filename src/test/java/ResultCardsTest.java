/*
 * Plays a won level 0 race to mode 8. It waits for spriteState[9] to reach 6 and cursorState to
 * reach -2, then expects FIRE to lead to mode 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultCardsTest {

    @Test
    public void cardsCountTheStatsToTheirNewValues() throws Exception {
        GameDriver.continueAt(0, 10, 2 | 4);
        GameDriver.raceUntil(8);
        // The race bonus (pair 0) and the win bonus (pair 1) slide in and are added to the
        // counting values.
        final int start = GameLogic.menuOffsets[8];
        // 14 is 10 plus the win's 1 and 3 for stat A.
        assertEquals(14, GameLogic.saveData[5]);
        GameDriver.waitFor("the win bonus label", new GameDriver.Condition() {
            public boolean met() {
                return GameLogic.spriteState[9] == 6;
            }
        });
        GameDriver.waitFor("the walk to end", new GameDriver.Condition() {
            public boolean met() {
                return GameLogic.cursorState == -2;
            }
        });
        // The counting value ends 4 above where it started, the same rise as saveData[5] from 10
        // to 14.
        assertEquals(start + 4, GameLogic.menuOffsets[8]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMode(3);
    }
}
