/*
 * Runs the game loop on its own thread and connects the MIDP canvas lifecycle to the game.
 * startGame sizes the screen, loads tables, save data and resources, selects stage 9 and starts
 * the thread. run then updates the game about every 62 ms, repaints, and applies stage changes
 * requested through bit 2 of flags. The static flags word is shared by the loop thread, paint and
 * the key and notify callbacks: bit 1 marks a frame in progress, FLAGS_render shows the pause
 * text, and FLAGS_destroy blocks key input. Stages below 11 use one set of GameLogic calls and
 * higher stages another, and stopGame waits for the loop to end before anything is released.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static Graphics screenGraphics = null;

	public static long startTime = 0;

	public static long lastTime = 0;

	public static MainApp midlet;

	public static GameCanvas instance = null;

	public static Display display = null;

	public static boolean stopped = false;

	public static boolean paused = false;

	public static boolean loopRunning = false;

	/**
	 * Stages below 11 go through updateTick, drawScene and releaseAssets; the others go through
	 * update, render and endGame.
	 */
	public static int stage;

	/**
	 * Stage that the loop applies once bit 2 of flags is set.
	 */
	public static int pendingStage;

	/**
	 * Shared bit set: 1 marks a frame in progress, 2 a stage change, 8 destroy, 0x100 shutdown,
	 * 0x20000 a garbage collection request, 0x40000 the pause overlay, and 0x80000 a redraw after
	 * the overlay.
	 */
	public static int flags;

	/**
	 * Kept apart from Engine's text tables so that renderScreen can swap them in for one draw.
	 */
	public static char[] pauseTextChars;
	public static int[] pauseLineInfo;

	public GameCanvas(MainApp mid) {
		this.setFullScreenMode(true);
		GameCanvas.midlet = mid;
	}

	public static void startGame() {
		new Vehicle();
		System.gc();

		// Screen sizes are clamped to at least 128x149, so a device that reports 120x160 is
		// treated as 128x160.
		Engine.screenWidth = Math.max(128, instance.getWidth());
		Engine.screenHeight = Math.max(149, instance.getHeight());

		Engine.setViewport(Engine.screenWidth, Engine.screenHeight, true);

		GameUtil.initGame(midlet, Engine.screenWidth, Engine.screenHeight, 8, 8, 1);
		GameUtil.setTables(Engine.loadIntArray(136), Engine.loadIntArray(137), Engine.loadIntArray(145));
		GameUtil.playerListener = instance;

		// Assigning the value wipes every other flag bit left over from an earlier run.
		flags = 16;
		GameLogic.initSave();
		Engine.allocCache(1);
		Engine.loadCachedSprite(0, 18, 153);
		loadPauseText();

		Engine.clearScene();
		Engine.initResources(30);
		GameLogic.initLevelBuffers();
		// The first stage is set before the thread starts, so the first tick finds its data
		// loaded.
		setStage(9);
		startThread();
	}

	public static void shutdown() {
		flags |= FLAGS_destroy;
		// Clears the overlay and dirty bits so that paint stops drawing the pause text.
		flags &= ~FLAGS_state;
		GameLogic.pause();
		GameLogic.freeLevelBuffers();
		GameLogic.freeSave();
		Engine.releaseAll();
		Engine.releaseResources();
		Engine.resetMenu();
		unloadPauseText();
		GameUtil.release();
		paused = true;
		instance = null;
		display = null;
	}

	public static void stopGame() {
		stopLoop();
		// wait until the loop has ended and no frame is in progress
		while (!stopped || ((flags & 1) != 0)) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		if (stage < 11) {
			GameLogic.releaseAssets();
		} else {
			GameLogic.endGame();
		}
		shutdown();
	}

	public void run() {
		boolean finished;
		long delayTotal;
		// Target frame time in ms: a frame that took 20 ms sleeps the remaining 42 ms.
		final int threadSleepTime = 62;
		stopped = false;
		while (loopRunning) {
			if (paused) {
				try {
					Thread.sleep(500);
					continue;
				} catch (Exception e) {
					continue;
				}
			}
			// stopGame waits on this bit; paint clears it, or the branch below clears it when no
			// paint follows.
			flags |= 1;
			delayTotal = System.currentTimeMillis();
			if ((flags & 2) == 0) {
				finished = false;
				// While the pause overlay is up, RENDER_skip skips the update, and RENDER_now runs
				// one update and removes the overlay after a key press.
				int gameState = pendingState();
				if (gameState != RENDER_skip) {
					if (stage < 11)
						finished = GameLogic.updateTick();
					else
						finished = GameLogic.update();
					if (gameState == RENDER_now)
						flags &= ~FLAGS_render;
				}

				Engine.frameCounter++;
				// When the update reports it is finished, nothing is painted, so the in-progress
				// bit has to be cleared here.
				if (!finished) {
					collectGarbage();
					instance.repaint();
					instance.serviceRepaints();
				} else {
					collectGarbage();
					flags &= ~1;
				}
				delayTotal = System.currentTimeMillis() - delayTotal;
				try {
					if (delayTotal < threadSleepTime)
						Thread.sleep(threadSleepTime - delayTotal);
					continue;
				} catch (InterruptedException e) {
					continue;
				}
			}

			// a stage change was requested
			flags &= ~2;
			// Bit 0x100 turns the stage change into a full shutdown; notifyDestroyed still runs
			// after the loop ends.
			if ((flags & 0x100) != 0) {
				stopLoop();
				shutdown();
				break;
			}
			setStage(pendingStage);
			flags &= ~1;
		}
		stopped = true;
		midlet.notifyDestroyed();
	}

	private void collectGarbage() {
		// loadIfReady runs on every frame; a requested gc is skipped when it returns true, but the
		// request bit is cleared either way.
		boolean endOfGame = GameLogic.loadIfReady();
		if (((flags & 0x20000) != 0) && !endOfGame)
			System.gc();
		flags &= ~0x20000;
	}

	public void paint(Graphics g) {
		if (!paused) {
			g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
			// renderScreen returns 1 when it has drawn the pause overlay, and the scene is then
			// left undrawn.
			if (renderScreen(g) == 0) {

				if (stage < 11)
					GameLogic.drawScene(g);
				else
					GameLogic.render(g);
				flags = flags & ~FLAGS_dirt;
			}
		}
		// The frame ends even when paused, so stopGame never waits on a frame that was not drawn.
		flags &= ~1;
	}

	public void keyPressed(int keyCode) {
		// Keys are ignored from shutdown until setStage clears the destroy bit.
		if ((flags & FLAGS_destroy) != 0)
			return;
		Engine.setKeyState(GameUtil.mapKey(instance, keyCode), true);
	}

	public void keyReleased(int keyCode) {
		if ((flags & FLAGS_destroy) != 0)
			return;
		Engine.setKeyState(GameUtil.mapKey(instance, keyCode), false);
	}

	public static void startThread() {
		stopLoop();
		loopRunning = true;
		Thread game = new Thread(instance);
		game.start();
	}

	public static void stopLoop() {
		loopRunning = false;
	}

	public void showNotify() {
		paused = false;
	}

	public void hideNotify() {
		paused = true;
		// Raises the overlay so that the pause text shows on return and the loop waits for a key
		// before updating again.
		flags |= FLAGS_render;
		if (!stopped)
			GameLogic.pause();
	}

	public void playerUpdate(Player mPlayer, String what, Object opt) {
		// Only end-of-media events reach queueEvent.
		if (what != PlayerListener.END_OF_MEDIA)
			return;
		queueEvent(false);
	}

	public static void queueEvent(boolean delay) {
		// Nothing is recorded while sound is on; otherwise bit 0x10000 is set, but only when delay
		// is true.
		if (GameUtil.isSoundOn())
			return;
		if (delay) {
			flags |= 0x10000;
		}
	}

	public static void setStage(int stage) {
		GameCanvas.stage = stage;
		// Resets the frame counter and clears the destroy bit, so keys are accepted again.
		Engine.frameCounter = 0;
		flags &= ~FLAGS_destroy;
		if (GameCanvas.stage < 11) {
			GameLogic.loadSpriteState();
			GameUtil.clearCache(2);
			System.gc();
		} else
			GameLogic.startGame();
	}

	public static void loadPauseText() {
		// loadTextTable fills Engine.textChars and Engine.lineInfo, and their references are kept
		// here.
		Engine.loadTextTable(132);
		pauseTextChars = Engine.textChars;
		pauseLineInfo = Engine.lineInfo;
	}

	public static void unloadPauseText() {
		pauseTextChars = null;
		pauseLineInfo = null;
	}

	/**
	 * FLAGS_state is 0x40000 | 0x80000 = 0xC0000, which covers both the render and dirt bits.
	 */
	private static final int FLAGS_render = 0x40000, RENDER_none = 0,
			RENDER_skip = 1, RENDER_now = 2, FLAGS_dirt = 0x80000,
			FLAGS_destroy = 8, FLAGS_state = 0xC0000;

	/**
	 * Returns RENDER_none without an overlay; with one, a held key with any key state marks the
	 * screen dirty, resets Engine input and returns RENDER_now, and anything else returns
	 * RENDER_skip.
	 */
	public static int pendingState() {
		if ((flags & FLAGS_render) == 0)
			return RENDER_none;
		if (Engine.keyHeld) {
			Engine.keyHeld = false;
			if (Engine.keyState != 0 || Engine.lastKey != 0) {
				flags |= FLAGS_dirt;
				Engine.reset();
				return RENDER_now;
			}
		}
		return RENDER_skip;
	}

	public static int renderScreen(Graphics screenGraphics) {
		if ((flags & FLAGS_render) == 0)
			return 0;

		// Clears to black, draws the pause text centered, then restores the previous tables so
		// that other text is not affected.
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);

		char[] oldc = Engine.textChars;
		int[] oldi = Engine.lineInfo;
		Engine.setTextTables(pauseTextChars, pauseLineInfo);
		Engine.drawWrappedText(screenGraphics, 0,
				Engine.viewWidth >> 1,
				Engine.viewHeight >> 1, 15, 0, 0, 0);
		Engine.setTextTables(oldc, oldi);
		return 1;
	}

}
