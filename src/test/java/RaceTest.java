import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

    @Test
    public void startLightThreeLegsAndAWin() throws Exception {
        GameDriver.continueAt(0, 10, 2 | 4);
        GameDriver.raceUntil(0);
        Vehicle player = (Vehicle) GameLogic.actors[0];
        // A press while the light shows GO gives the player the lead.
        while ((GameLogic.stateFlags & 0x4000) == 0) {
            // Fire is pressed only while 0x20000, GO, is set, and the loop ends once 0x4000 is
            // set.
            if ((GameLogic.stateFlags & 0x20000) != 0) {
                GameDriver.press(GameDriver.FIRE);
            }
            GameDriver.frames(1);
        }
        // Bit 0x8000 records the lead won at the start.
        assertTrue((GameLogic.stateFlags & 0x8000) != 0);
        GameDriver.raceUntil(1);
        // At full speed worldX must grow from frame to frame.
        int x = player.worldX;
        GameDriver.frames(5);
        assertTrue(player.worldX > x);
        // Up raises the vehicle to lane 1, down lowers it; right and left turn.
        GameDriver.press(GameDriver.UP);
        assertEquals(1, player.lane);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, player.lane);
        int angle = player.angle;
        // One right press adds 16 of the 256 steps in a turn, and one left press takes them back.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(angle + 16, player.angle);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(angle, player.angle);
        // The legs end at modes 1 and 2, and mode 5 follows a win.
        GameDriver.raceUntil(2);
        GameDriver.raceUntil(5);
        assertEquals(1, GameLogic.saveData[1]);
        // A variant-0 win adds 1 to both stats and 3 more to stat A.
        assertEquals(14, GameLogic.saveData[5]);
        assertEquals(11, GameLogic.saveData[6]);
    }
}
