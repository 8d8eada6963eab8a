import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheSoundQuestion() throws Exception {
        GameDriver.start();
        assertEquals(9, GameCanvas.stage);
        assertEquals(127, GameLogic.spriteState[9]);
        // The question is the text's last line, drawn below the title.
        assertEquals("ENABLE SOUND?", line(3));
    }

    static String line(int k) {
        int info = Engine.lineInfo[k];
        return new String(Engine.textChars, info & 0xffff, info >> 16);
    }
}
