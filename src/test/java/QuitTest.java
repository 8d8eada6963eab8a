import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

    @Test
    public void destroyAppEndsTheLoopAndReleases() throws Exception {
        GameDriver.toMainMenu(false);
        GameCanvas.midlet.destroyApp(true);
        assertTrue(GameCanvas.stopped);
        assertFalse(GameCanvas.loopRunning);
        assertNull(GameCanvas.instance);
        assertNull(GameLogic.saveData);
        assertNull(Engine.resourceObjects);
    }
}
