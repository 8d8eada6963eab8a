/*
 * Opens main menu item 1 and checks the row offset kept in spriteState[16], then goes back to the
 * menu with the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.open(1);
        GameDriver.waitForStage(4);
        // More rows than fit: the arrows show and down scrolls one row.
        assertTrue((GameLogic.spriteState[3] & 0x8000) != 0);
        // UP at the top row does not wrap, so the offset stays 0. Each of the two DOWN presses
        // then adds one row, reaching 2.
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameLogic.spriteState[16]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, GameLogic.spriteState[16]);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForStage(3);
    }
}
