/*
 * Drives the game from the sound question through both splash stages to the title, checking that
 * the splashes advance with no key press and that pound shows a version line that clears itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTitleTest {

    @Test
    public void splashesPassByThemselvesAndPoundShowsTheVersion() throws Exception {
        GameDriver.start();
        // Down moves the choice to No before fire confirms it.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // No: the title's track is not played.
        assertTrue(GameUtil.soundOn);
        GameDriver.waitForStage(1);
        GameDriver.waitForStage(2);
        GameDriver.press(GameDriver.POUND);
        assertTrue((GameLogic.spriteState[3] & 0x200000) != 0);
        assertEquals("VERSION 1.0.5", GameDriver.line(10));
        // Fifty frames let the version flag lapse.
        GameDriver.frames(50);
        assertEquals(0, GameLogic.spriteState[3] & 0x200000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForStage(3);
    }
}
