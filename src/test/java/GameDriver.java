import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, with the project's device file, and
 * presses keys through GameCanvas the way the device sends them.
 */
public class GameDriver {
    /**
     * These are key codes as the device sends them: game keys are negative, and POUND is the '#'
     * character, 35.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22,
            POUND = 35;
    /**
     * This is written into the JAD, and AboutTest expects it on the credits' first line.
     */
    static final String VERSION = "9.8.7";

    static void start() throws Exception {
        // The JAD needs only the three MIDlet attributes, and deleteOnExit removes it when the JVM
        // ends.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Game\nMIDlet-Version: " + VERSION + "\nMIDlet-Vendor: Game team\n");
        w.close();
        // --usesystemclassloader makes the emulator load the game from the test's own classpath,
        // so the tests can read the same static fields.
        Headless.main(new String[] {"--device", "game/device.xml", "--usesystemclassloader", "--propertiesjad",
                jad.getPath(), "MainApp"});
        waitFor("stage 9", new Condition() {
            public boolean met() {
                // spriteState is null until the logic starts, so it is checked before it is
                // indexed.
                return GameCanvas.stage == 9 && GameLogic.spriteState != null && (GameLogic.spriteState[3] & 1) != 0
                        && (GameCanvas.flags & 0x40) != 0;
            }
        });
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(String what, Condition c) throws InterruptedException {
        // Every wait fails after 20 seconds instead of hanging the whole run.
        long end = System.currentTimeMillis() + 20000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits for n frames of the game loop, or until the loop ends. */
    static void frames(int n) throws InterruptedException {
        int last = Engine.frameCounter;
        long end = System.currentTimeMillis() + 20000;
        // The loop stops early once the game loop ends, so a MIDlet that quits doesn't cost 20
        // seconds, and a timeout returns without failing.
        while (n > 0 && GameCanvas.loopRunning && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // Several frames can pass in one sleep and count as one, so n counts changes that were
            // seen, not exact frames.
            if (Engine.frameCounter != last) {
                last = Engine.frameCounter;
                n--;
            }
        }
    }

    /** Holds a key for three frames, then lets go for three. */
    static void press(int code) throws InterruptedException {
        GameCanvas canvas = GameCanvas.instance;
        // The handlers are called directly, and the three frames let the loop see the key held
        // before it is released.
        canvas.keyPressed(code);
        frames(3);
        canvas.keyReleased(code);
        frames(3);
    }

    /** Answers the sound question, skips the splashes and opens the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        if (!sound) {
            // Down picks the second answer to the sound question, which leaves sound off.
            press(DOWN);
        }
        // Fire skips each splash until the main menu, stage 3, shows.
        while (GameCanvas.stage != 3) {
            press(FIRE);
        }
        // Stage 3 can show before the menu takes input, so the ready bits are waited for too.
        waitForStage(3);
    }

    /** Moves the main menu selection to item k and opens it. */
    static void open(int k) throws InterruptedException {
        // spriteState[19] is the menu selection, and pressing only down relies on the list
        // wrapping; k must name an item that exists, or this never ends.
        while (GameLogic.spriteState[19] != k) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Starts a new run from the main menu. */
    static void newRun() throws Exception {
        toMainMenu(false);
        open(0);
        // The run counts as started once mode 11 reaches phase 1.
        waitForMode(11);
    }

    /**
     * Continues a run saved in progress at a level with both stats at the given value; flags 2
     * and 4 skip the opening story and the pre-race dialog.
     */
    static void continueAt(int level, int stats, int flags) throws Exception {
        toMainMenu(false);
        // Bit 0 marks the run as in progress.
        GameLogic.saveData[0] = (byte) (1 | flags);
        GameLogic.saveData[1] = (byte) level;
        GameLogic.saveData[5] = (byte) stats;
        GameLogic.saveData[6] = (byte) stats;
        // The save is written before item 0 is opened, so the continue screen at stage 5 finds it.
        GameLogic.saveProgress();
        open(0);
        waitForStage(5);
        // Fire takes the continue screen's first option.
        press(FIRE);
        waitFor("the run", new Condition() {
            public boolean met() {
                return GameCanvas.stage >= 11;
            }
        });
    }

    static void waitForMode(final int mode) throws InterruptedException {
        waitFor("mode " + mode, new Condition() {
            public boolean met() {
                // The mode alone is not enough: a game stage and phase 1 are needed too.
                return GameCanvas.stage >= 11 && GameLogic.mode == mode && GameLogic.phase == 1;
            }
        });
    }

    /**
     * Plays until the run reaches the mode: fire pages dialogs and cards, in a race the player
     * drives at full speed and presses fire only while the start light shows GO.
     */
    static void raceUntil(int mode) throws InterruptedException {
        // A race takes longer than the other waits, so two minutes are allowed.
        long end = System.currentTimeMillis() + 120000;
        while (!(GameCanvas.stage >= 11 && GameLogic.mode == mode && GameLogic.phase == 1)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for mode " + mode + ", in mode " + GameLogic.mode);
            }
            // Only modes 0 to 2 in phase 1 and without the GO bit wait a frame, so fire is never
            // pressed during a leg before GO.
            if (GameLogic.mode > 2 || GameLogic.phase == 0 || (GameLogic.stateFlags & 0x20000) != 0) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }

    static String line(int k) {
        int info = Engine.lineInfo[k];
        // The low 16 bits hold the start and the high bits the length; for example, 4 | 1 << 16 is
        // one char at offset 4.
        return new String(Engine.textChars, info & 0xffff, info >> 16);
    }

    static void waitForStage(final int stage) throws InterruptedException {
        waitFor("stage " + stage, new Condition() {
            public boolean met() {
                // The null check comes before the index, just as in start.
                return GameCanvas.stage == stage && GameLogic.spriteState != null && (GameLogic.spriteState[3] & 1) != 0
                        && (GameCanvas.flags & 0x40) != 0;
            }
        });
    }
}
