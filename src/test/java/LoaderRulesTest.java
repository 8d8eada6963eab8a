/*
 * Reads real pack entries and text tables, the angle, sine and root tables, and a stepwise scene
 * load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The loaders on the shipped packs, read by the running MIDlet. */
public class LoaderRulesTest {

    /**
     * Runs once for the class. It pauses the loop and waits for flags bit 1 to clear, so the
     * loaders below never run alongside a frame.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
        GameCanvas.paused = true;
        GameDriver.waitFor("the frame to end", new GameDriver.Condition() {
            public boolean met() {
                return (GameCanvas.flags & 1) == 0;
            }
        });
    }

    @Test
    public void entriesAreFoundInEachGroupAcrossSwitches() {
        // First and last image, first and last data entry, with the groups switching between.
        assertEquals(1, GameUtil.loadImageSet(0, 0).images[0].getWidth());
        assertEquals(0, GameUtil.loadFrame(38).buffer[0]);
        assertEquals(64, GameUtil.loadImageSet(37, 0).images[0].getWidth());
        byte[] last = GameUtil.loadFrame(165).buffer;
        assertEquals(1, last.length);
        assertEquals(96, GameUtil.loadImageSet(18, 0).images[0].getWidth());
        DataReader font = GameUtil.loadFrame(153);
        // Both reads use the same reader in turn, so the int is taken after the length.
        assertEquals(520, GameUtil.readLength(font));
        assertEquals(516, GameUtil.readInt(font));
    }

    @Test
    public void plainTextsSplitIntoLinesAndTakeNumbers() {
        // The leading 0 byte is not part of the text, so the chars are A, B, newline, newline, C.
        // Each entry packs the offset in the low 16 bits and the length above: AB is at 0 with
        // length 2, the empty line at 3 with length 0, and C at 4 with length 1.
        Engine.textChars = Engine.decodeText(new byte[] {0, 'A', 'B', '\n', '\n', 'C'}, 6);
        assertEquals(3, Engine.buildLineTable());
        assertEquals(0 | 2 << 16, Engine.lineInfo[0]);
        assertEquals(3 | 0 << 16, Engine.lineInfo[1]);
        assertEquals(4 | 1 << 16, Engine.lineInfo[2]);

        assertEquals(4, Engine.loadTextTable(131));
        assertEquals("NEW GAME", GameDriver.line(2));
        Engine.loadTextTable(128);
        Engine.fillTextNumbers(10, 0, 0, "1.2");
        // Unused placeholders become '\u00a7', which is never drawn.
        assertEquals("VERSION 1.2\u00a7\u00a7", GameDriver.line(10));
        assertEquals(7 * 6 + 3 + 3 * 6, Engine.measureLine(0, 10));
    }

    @Test
    public void tablesGiveAnglesSinesAndRoots() {
        // A full turn is 256 steps, so a quarter turn is 64: (1,0) gives 0, (0,1) gives 64 and
        // (-1,0) gives 128.
        assertEquals(0, GameUtil.angle(1, 0));
        assertEquals(64, GameUtil.angle(0, 1));
        assertEquals(128, GameUtil.angle(-1, 0));
        // sin(0) is 65536, which is 1.0 in 16.16 fixed point, and the result is the same for an
        // angle and its negative.
        assertEquals(65536, GameUtil.sin(0));
        assertEquals(0, GameUtil.sin(64));
        assertEquals(GameUtil.sin(32), GameUtil.sin(-32));
        // Steps by 997 below 2^20, about 1052 samples, and allows an error of one against the
        // truncated double root.
        for (int a = 0; a < 1 << 20; a += 997) {
            assertTrue(Math.abs(GameUtil.sqrt(a) - (int) Math.sqrt(a)) <= 1);
        }
    }

    @Test
    public void raceSceneLoadsToTheEnd() {
        int steps = 0;
        // loadSceneStep returns true while steps remain; scene 160 returns true twice before it is
        // loaded.
        while (Engine.loadSceneStep(160, -1, -1, 4)) {
            steps++;
        }
        assertEquals(2, steps);
        assertEquals(640, Engine.nodeData[4]);
        assertEquals(192, Engine.nodeData[5]);
        assertEquals(0x39, Engine.nodeData[0]);
        assertEquals(18, Engine.tileCount);
        assertEquals(2, Engine.frameTables.length);
        assertEquals(1, Engine.partCount());
        assertEquals(5, Engine.pathGraphs[0].polygonCount);
        assertEquals(8, Engine.cellCols);
        assertEquals(3, Engine.cellRows);
        int[] out = new int[5];
        assertTrue(Engine.findZone(0x4000, 0, 0, 0, out));
        assertEquals(584, out[0]);
        // A view that reaches the map's bottom-right corner draws the corner tile; the layer has
        // no front tiles, so it is lent its own image to draw with.
        Engine.layerImages[1] = Engine.layerImages[0];
        final int[] drawn = new int[1];
        Engine.drawTiles(0, new Graphics() {
            public void drawRegion(Image src, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
                drawn[0]++;
            }
        }, 632 - Engine.nodeData[10], 184 - Engine.nodeData[11], 8, 8, false, 0, 0);
        assertEquals(1, drawn[0]);
        // Takes the lent image back out of slot 1 before the layers are unloaded.
        Engine.layerImages[1] = null;
        Engine.unloadLayers();
    }
}
