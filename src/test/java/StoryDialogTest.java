/*
 * Starts a new run, waits for the dialog flag, races through several stages, then pages the
 * pre-race dialog until its options show, picks the second option and checks the stats it writes
 * into the save data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryDialogTest {

    @Test
    public void dialogsPageAndAChoiceChangesTheStats() throws Exception {
        GameDriver.newRun();
        GameDriver.waitFor("the dialog", new GameDriver.Condition() {
            public boolean met() {
                return (GameLogic.stateFlags & 4) != 0;
            }
        });
        assertEquals(62, Engine.startIndex);
        GameDriver.raceUntil(12);
        GameDriver.raceUntil(3);
        GameDriver.raceUntil(4);
        // The pre-race choice: up/down pick an option once the body is shown.
        GameDriver.waitFor("the options", new GameDriver.Condition() {
            public boolean met() {
                // A second cursor byte of 1 marks the body as shown; until then each poll presses
                // fire to page on.
                if ((Engine.cursorPacked >> 8 & 0xff) == 1) {
                    return true;
                }
                try {
                    GameDriver.press(GameDriver.FIRE);
                } catch (InterruptedException e) {
                }
                return false;
            }
        });
        // The options are drawn only when the header's option count is not 0.
        assertTrue((Engine.cachedChars[5] | 32) - 'a' > 0);
        GameDriver.press(GameDriver.DOWN);
        // The cursor's third byte holds the highlighted option.
        assertEquals(1, Engine.cursorPacked >> 16 & 0xff);
        GameDriver.press(GameDriver.FIRE);
        // A few frames let the chosen branch load before cursorArg is read.
        GameDriver.frames(3);
        // Option 1 shows branch B.
        assertEquals(4, Engine.cursorArg);
        GameDriver.raceUntil(7);
        assertEquals(9, GameLogic.saveData[5]);
        assertEquals(12, GameLogic.saveData[6]);
    }
}
