/*
 * Opens main menu item 3 and checks three things there: its first text line carries the version
 * GameDriver writes into the JAD, spriteState[18] falls over ten frames, and the left soft key
 * returns to stage 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

    @Test
    public void creditsScrollWithTheMidletVersion() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.open(3);
        GameDriver.waitForStage(6);
        assertTrue(GameDriver.line(0).startsWith("VERSION " + GameDriver.VERSION));
        int y = GameLogic.spriteState[18];
        GameDriver.frames(10);
        assertTrue(GameLogic.spriteState[18] < y);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForStage(3);
        assertEquals(3, GameCanvas.stage);
    }
}
