/*
 * Pauses a level 0 race with the pound key. DOWN then FIRE sets itemList[1] to 1, and there FIRE
 * flips GameUtil.soundOn. UP then sets itemList[0] to 2, where FIRE quits to stage 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void pauseMenuOptionsAndQuitToTheTitle() throws Exception {
        GameDriver.continueAt(0, 10, 2 | 4);
        GameDriver.raceUntil(0);
        GameDriver.press(GameDriver.POUND);
        assertTrue((GameLogic.stateFlags & 2) != 0);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameLogic.itemList[1]);
        boolean sound = GameUtil.soundOn;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(!sound, GameUtil.soundOn);
        // Back saves and returns to the top menu.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(0, GameLogic.itemList[1]);
        GameDriver.press(GameDriver.UP);
        assertEquals(2, GameLogic.itemList[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForStage(2);
    }
}
