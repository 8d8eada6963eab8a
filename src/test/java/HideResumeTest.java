/*
 * Starts with sound on, so GameLogic.loadedId is 0 at the menu. hideNotify drops it to -1, and
 * showNotify raises the pause screen, flags bit 0x40000, with its own text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HideResumeTest {

    @Test
    public void hidingStopsTheMusicAndAKeyResumes() throws Exception {
        GameDriver.toMainMenu(true);
        assertEquals(0, GameLogic.loadedId);
        GameCanvas.instance.hideNotify();
        assertEquals(-1, GameLogic.loadedId);
        GameCanvas.instance.showNotify();
        GameDriver.frames(3);
        assertTrue((GameCanvas.flags & 0x40000) != 0);
        // As with Engine.lineInfo, the line length sits above bit 16, so >> 16 gives the character
        // count from offset 0.
        assertEquals("PAUSED - PRESS A KEY", new String(GameCanvas.pauseTextChars, 0, GameCanvas.pauseLineInfo[0] >> 16));
        // The first key only takes the screen away.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameCanvas.flags & 0x40000);
        assertEquals(0, GameLogic.spriteState[19]);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameLogic.spriteState[19]);
    }
}
