import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundChoiceTest {

    @Test
    public void yesTurnsSoundOnAndTheTitleQueuesTheMenuTrack() throws Exception {
        GameDriver.start();
        // A key that maps to nothing changes no choice.
        GameDriver.press(49);
        assertEquals(9, GameCanvas.stage);
        GameDriver.press(GameDriver.FIRE);
        // soundOn false means playing.
        assertFalse(GameUtil.soundOn);
        // Reaching stage 2 with sound on has loaded track 0.
        GameDriver.waitForStage(2);
        assertEquals(0, GameLogic.loadedId);
    }
}
