import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point for the Ace Combat game.
 */
public final class acecombat extends MIDlet {

	public static GameCanvas gameScreen;

	public static acecombat instance;

	public static Display display;

	/** Called by the JAM application manager to start the application. */
	public void startApp() {
		// Only the first start builds the canvas and starts its thread; later starts, such as a
		// resume after pauseApp, reuse both so no second game thread is created.
		if (gameScreen == null) {
			display = Display.getDisplay(this);
			instance = this;
			gameScreen = new GameCanvas(this);
			display.setCurrent(gameScreen);
			new Thread(gameScreen).start();
		} else {
			// The Display is fetched again on every start and the canvas is made current again.
			display = Display.getDisplay(this);
			instance = this;
			display.setCurrent(gameScreen);
		}
	}

	/** Called when the JAM pauses the application. */
	public void pauseApp() {
		if (GameCanvas.idleTimeout <= 0 && gameScreen != null) {
			GameCanvas.pauseIfHidden();
		}
	}

	/** Called when the JAM destroys the application. */
	public void destroyApp(boolean forceful) {
		if (gameScreen != null) {
			GameCanvas.stopGame();
		}
	}
}
