import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheSoundQuestion() throws Exception {
        // With no key pressed, start leaves the game on the sound question.
        GameDriver.start();
        assertEquals(127, GameLogic.spriteState[9]);
        // The question is the text's last line, drawn below the title.
        assertEquals("ENABLE SOUND?", GameDriver.line(3));
    }
}
