/**
 * Runnable that calls GameCanvas.refreshScreen every 250 ms
 * while running is set.
 */
class GameLoop implements Runnable {
	private GameCanvas game;

	public volatile boolean running;

	private boolean stopped;

	private GameLoop() {
	}

	public GameLoop(GameCanvas g) {
		game = g;
	}

	public void run() {
		// running is set when the thread starts, so clearing it before then has no effect.
		running = true;
		while (running) {
			GameCanvas.refreshScreen();
			try {
				// An interruption is ignored; only clearing running ends the loop.
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
		}

		stopped = false;
	}
}
