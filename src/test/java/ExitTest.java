/*
 * Opens main menu item 4 twice. DOWN then FIRE answers no and returns to stage 3, while FIRE on
 * the default answer ends the MIDlet. After it ends, GameCanvas.instance is null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void noReturnsAndYesEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.open(4);
        GameDriver.waitForStage(7);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForStage(3);
        GameDriver.open(4);
        GameDriver.waitForStage(7);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to end", new GameDriver.Condition() {
            public boolean met() {
                return GameCanvas.stopped;
            }
        });
        assertNull(GameCanvas.instance);
    }
}
