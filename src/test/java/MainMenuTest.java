/*
 * Checks that the five-item menu wraps, that the left soft key asks to exit at stage 7, where DOWN
 * then FIRE returns, and that item 3 still opens afterwards.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void selectionWrapsAndBackAsksToExit() throws Exception {
        GameDriver.toMainMenu(false);
        assertEquals(5, GameLogic.itemList.length);
        // From item 0, UP wraps to item 4, and DOWN wraps back to 0.
        GameDriver.press(GameDriver.UP);
        assertEquals(4, GameLogic.spriteState[19]);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameLogic.spriteState[19]);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForStage(7);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForStage(3);
        GameDriver.open(3);
        GameDriver.waitForStage(6);
    }
}
