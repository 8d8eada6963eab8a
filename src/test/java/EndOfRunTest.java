import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndOfRunTest {

    @Test(timeout = 300000)
    public void statsRunningOutEndTheRun() throws Exception {
        // Level 2 uses the variant rules, where a loss takes 5 from both stats.
        GameDriver.continueAt(2, 3, 2 | 4);
        // Stats of 3 mean a single loss is enough to reach 0.
        GameDriver.raceUntil(1);
        // Steering hard left takes the player off the road, and the race is lost.
        while (GameLogic.mode != 19) {
            GameDriver.press(GameDriver.LEFT);
        }
        assertEquals(0, GameLogic.saveData[5]);
        assertEquals(0, GameLogic.saveData[1]);
        GameDriver.raceUntil(16);
        GameDriver.raceUntil(9);
        // Fire pages the screens that are left until the run leaves the game stages, which are 11
        // and up.
        while (GameCanvas.stage >= 11) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitForStage(2);
        // Bit 0 of the save header marks a run in progress, and it must be cleared here.
        assertEquals(0, GameLogic.saveData[0] & 1);
    }
}
