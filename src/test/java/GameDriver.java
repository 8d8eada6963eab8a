import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, with the project's device file, and
 * presses keys through GameCanvas the way the device sends them.
 */
public class GameDriver {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22,
            STAR = 42, POUND = 35;
    static final String VERSION = "9.8.7";

    static void start() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Game\nMIDlet-Version: " + VERSION + "\nMIDlet-Vendor: Game team\n");
        w.close();
        Headless.main(new String[] {"--device", "game/device.xml", "--usesystemclassloader", "--propertiesjad",
                jad.getPath(), "MainApp"});
        waitFor("stage 9", new Condition() {
            public boolean met() {
                return GameCanvas.stage == 9 && GameLogic.spriteState != null && (GameLogic.spriteState[3] & 1) != 0
                        && (GameCanvas.flags & 0x40) != 0;
            }
        });
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void frames(int n) throws InterruptedException {
        int start = Engine.frameCounter;
        long end = System.currentTimeMillis() + 20000;
        while (Engine.frameCounter - start < n && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Holds a key for three frames, then lets go for three. */
    static void press(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        frames(3);
        GameCanvas.instance.keyReleased(code);
        frames(3);
    }

    static void waitForStage(final int stage) throws InterruptedException {
        waitFor("stage " + stage, new Condition() {
            public boolean met() {
                return GameCanvas.stage == stage && GameLogic.spriteState != null && (GameLogic.spriteState[3] & 1) != 0
                        && (GameCanvas.flags & 0x40) != 0;
            }
        });
    }
}
