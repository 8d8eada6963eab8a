/*
 * Calls destroyApp(true) from the main menu. It checks that the loop stops and that the canvas
 * instance, GameLogic.saveData and Engine.resourceObjects are null.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

    @Test(timeout = 60000)
    public void destroyAppEndsTheLoopAndReleases() throws Exception {
        GameDriver.toMainMenu(false);
        // Hidden while a frame is in progress: the frame's paint comes while paused.
        GameCanvas.instance.hideNotify();
        GameCanvas.flags |= 1;
        GameCanvas.instance.repaint();
        // serviceRepaints returns only after the pending paint has run, so that paint comes before
        // destroyApp.
        GameCanvas.instance.serviceRepaints();
        GameCanvas.midlet.destroyApp(true);
        assertTrue(GameCanvas.stopped);
        assertFalse(GameCanvas.loopRunning);
        assertNull(GameCanvas.instance);
        assertNull(GameLogic.saveData);
        assertNull(Engine.resourceObjects);
    }
}
