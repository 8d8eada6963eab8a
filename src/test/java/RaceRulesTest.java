import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a race rests on, on the shipped scene and tables, with the game loop held. */
public class RaceRulesTest {
    static Vehicle player;
    static Vehicle rival;

    @BeforeClass
    public static void startARace() throws Exception {
        GameDriver.continueAt(0, 10, 2 | 4);
        GameDriver.raceUntil(0);
        // The loop is held so each test changes the race state by hand with no frame in between.
        GameCanvas.paused = true;
        GameDriver.waitFor("the frame to end", new GameDriver.Condition() {
            public boolean met() {
                return (GameCanvas.flags & 1) == 0;
            }
        });
        // In this race actor 0 is the player and actor 1 the rival.
        player = (Vehicle) GameLogic.actors[0];
        rival = (Vehicle) GameLogic.actors[1];
    }

    @Test
    public void laneChangeRisesToTheUpperLaneUnlessSpinning() {
        // Bit 0x40000 of state marks a lane change in progress.
        player.setLane(1);
        assertTrue((player.state & 0x40000) != 0);
        // Eight calls finish the rise: liftY reaches 24 and the bit clears.
        for (int k = 0; k < 8; k++) {
            player.getState();
        }
        assertEquals(24, player.liftY);
        assertEquals(0, player.state & 0x40000);
        // Bit 0x10000 is spinning, and while it is set a lane change is refused, so the lane stays
        // 1.
        player.state |= 0x10000;
        player.setLane(0);
        assertEquals(1, player.lane);
        // It is cleared so the later tests on this shared race see a normal vehicle.
        player.state &= ~0x10000;
    }

    @Test
    public void wallsStopAProbeAndTheRoadDoesNot() {
        int[] probe = new int[20];
        // A 10-pixel square at (100, 40) hits a wall and one at (100, 90) lies on the road; bit 0
        // of sweep's result is the hit.
        square(probe, 100, 40);
        assertEquals(1, Engine.sweep(0, 0, probe, 0, 0, 0, false) & 1);
        square(probe, 100, 90);
        assertEquals(0, Engine.sweep(0, 0, probe, 0, 0, 0, false) & 1);
    }

    static void square(int[] s, int x, int y) {
        int[] corners = {x, y, x + 10, y, x + 10, y + 10, x, y + 10};
        // The corners go in at index 2 as four x,y pairs, and the other entries stay 0.
        System.arraycopy(corners, 0, s, 2, 8);
    }

    @Test
    public void damageWearsSegmentsAndLosingTheVitalOneWrecks() {
        // selectSlots returns a bit mask, and segment 2 gives 1 << 2.
        int armour = rival.selectSlots(2, false, false, true);
        assertEquals(1 << 2, armour);
        rival.hitRival(player, 10, true, 0, 0, armour, true, false);
        // segmentState has 6 values per segment, and field 4 of segment 2 is left at 30.
        assertEquals(30, rival.segmentState[2 * 6 + 4]);
        assertEquals(1, rival.hold);
        // A hit of 100 empties field 4 of segment 0 and drops hold to 0, which wrecks the rival.
        rival.hitRival(player, 100, true, 0, 0, rival.selectSlots(4, false, false, true), true, false);
        assertEquals(0, rival.segmentState[4]);
        assertEquals(0, rival.hold);
        // hold and loopIndex are restored so the later tests keep a live rival.
        rival.hold = 1;
        rival.loopIndex = 3;
    }

    @Test
    public void roadItemsWorkOnTheirOwnLane() {
        player.lane = 0;
        // Boost is turned off first, so boostTimer starts at 0.
        player.setBoost(false);
        // Slot 9 is the lane-1 boost, slot 4 the lane-0 boost, slot 1 a lane-0 weapon.
        player.useItem(9);
        // An item on lane 1 does nothing while the player is on lane 0.
        assertEquals(0, player.boostTimer);
        player.useItem(4);
        // The boost runs for 64 frames and clears bit 0 of its entity flags.
        assertEquals(64, player.boostTimer);
        assertEquals(0, GameLogic.entityFlags[4] & 1);
        player.useItem(1);
        assertEquals(4, player.lastSlot);
        // Slot 10, the lane-0 collect item, turns slot 11 into kind 5, keeping its frame: a kind-2
        // sign there may be past frame 1. Bit 3 pins it in view, so its animation runs.
        GameLogic.entityFlags[11] = GameLogic.entityFlags[11] & 0xfe01ffff | 2 << 17 | 0xb;
        // The flags set above clear bits 17 to 24, put frame 2 there and set bits 0, 1 and 3; the
        // kind in bits 4 to 8 is left for useItem to change.
        player.useItem(10);
        assertEquals(5, GameLogic.entityFlags[11] >> 4 & 0x1f);
        // Eight updates must run the converted entity's animation without throwing.
        for (int k = 0; k < 8; k++) {
            GameLogic.update();
        }
    }

    @Test
    public void winsAndLossesMoveLevelAndStats() {
        GameLogic.currentLevel = 0;
        GameLogic.saveData[1] = 0;
        GameLogic.saveData[5] = 10;
        GameLogic.saveData[6] = 10;
        // A win at level 0 moves the level to 1, stat A from 10 to 14 and stat B from 10 to 11.
        GameLogic.markWinner();
        assertEquals(1, GameLogic.saveData[1]);
        assertEquals(14, GameLogic.saveData[5]);
        assertEquals(11, GameLogic.saveData[6]);
        assertEquals(5, GameLogic.nextMode);
        // A loss below level 3 keeps the level and gives the race bonus pair.
        GameLogic.markLoser();
        assertEquals(1, GameLogic.saveData[1]);
        // The bonus pair adds 1 to each, so 14 becomes 15 and 11 becomes 12.
        assertEquals(15, GameLogic.saveData[5]);
        assertEquals(12, GameLogic.saveData[6]);
        assertEquals(18, GameLogic.nextMode);
        // Level 2 uses the variant rules: a loss takes 5 from both, and at 0 the run ends.
        GameLogic.currentLevel = 2;
        GameLogic.saveData[5] = 4;
        // 4 - 5 stops at 0 instead of going negative, and the level goes back to 0.
        GameLogic.markLoser();
        assertEquals(0, GameLogic.saveData[5]);
        assertEquals(0, GameLogic.saveData[1]);
        assertEquals(19, GameLogic.nextMode);
    }

    @Test
    public void tryActionPicksTheEventRowOfTheStep() {
        GameLogic.currentLevel = 2;
        GameLogic.mode = 15;
        // saveData[2] is cleared first because a success sets it to 1, and after that a second try
        // in the same step fails.
        GameLogic.saveData[2] = 0;
        assertTrue(GameLogic.tryAction(1));
        assertEquals(65, GameLogic.pendingAction);
        assertEquals(1, GameLogic.saveData[2]);
        assertFalse(GameLogic.tryAction(2));
        GameLogic.mode = 4;
        GameLogic.saveData[2] = 0;
        assertTrue(GameLogic.tryAction(1));
        assertEquals(64, GameLogic.pendingAction);
        // After a win the dialog depends on whether the rival survived.
        GameLogic.mode = 5;
        GameLogic.saveData[2] = 0;
        assertTrue(GameLogic.tryAction(1));
        assertEquals(61, GameLogic.pendingAction);
        // With hold at 0, a wrecked rival gives dialog 68 instead of 61.
        rival.hold = 0;
        GameLogic.saveData[2] = 0;
        GameLogic.tryAction(1);
        assertEquals(68, GameLogic.pendingAction);
        rival.hold = 1;
        // The mode and hold are put back for the later tests.
        GameLogic.mode = 0;
    }

    @Test
    public void choiceDeltasApplyPerOptionAndClamp() {
        // menuOffsets 8 and 9 hold the two stats while the dialog is open.
        GameLogic.menuOffsets[8] = 10;
        GameLogic.menuOffsets[9] = 10;
        // Dialog 77: option 0 gives +1/+1, option 1 gives -1/+2.
        GameLogic.applyKeyStat(77, 0, 0, true);
        // Option 0 leaves pending action 3.
        assertEquals(11, GameLogic.menuOffsets[8]);
        assertEquals(11, GameLogic.menuOffsets[9]);
        assertEquals(3, Engine.pendingAction);
        // Option 1 from 11/11 applies -1 and +2, giving 10/13 and pending action 4.
        GameLogic.applyKeyStat(77, 0, 0, false);
        assertEquals(10, GameLogic.menuOffsets[8]);
        assertEquals(13, GameLogic.menuOffsets[9]);
        assertEquals(4, Engine.pendingAction);
        // At 20 the +2 is clamped, so 20 is the top of the range.
        GameLogic.menuOffsets[9] = 20;
        GameLogic.applyKeyStat(77, 0, 0, false);
        assertEquals(20, GameLogic.menuOffsets[9]);
        // Its options are drawn only when the header's option count is not 0.
        Engine.loadTextTable(77);
        assertTrue((Engine.textChars[5] | 32) - 'a' > 0);
    }
}
