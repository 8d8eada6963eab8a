/*
 * Creates the single GameCanvas and starts the game in the constructor, attaches the canvas to the
 * display on the first startApp, and forwards pause and destroy to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

	public MainApp() {
		if (GameCanvas.instance == null) {
			GameCanvas.instance = new GameCanvas(this);
			GameCanvas.startGame();
			GameCanvas.display = null;
		}
	}

	public void startApp() {
		if (GameCanvas.display == null) {
			GameCanvas.display = Display.getDisplay(this);
			GameCanvas.display.setCurrent(GameCanvas.instance);
		}
		GameCanvas.instance.showNotify();
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.stopGame();
	}

	public void pauseApp() {
		GameCanvas.instance.hideNotify();
	}
}
