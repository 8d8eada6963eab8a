import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultCardsTest {

    @Test
    public void cardsCountTheStatsToTheirNewValues() throws Exception {
        GameDriver.continueAt(0, 10, 2 | 4);
        GameDriver.raceUntil(8);
        // The win bonus (pair 1) slides in and is added to the counting values.
        final int start = GameLogic.menuOffsets[8];
        assertEquals(13, GameLogic.saveData[5]);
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
        assertEquals(start + 3, GameLogic.menuOffsets[8]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMode(3);
    }
}
