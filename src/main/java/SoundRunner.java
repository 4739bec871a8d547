/**
 * Each run makes one Renderer.soundLoop call; owner is only stored.
 */
class SoundRunner implements Runnable {
	private GameCanvas owner;

	private SoundRunner() {
	}

	public SoundRunner(GameCanvas owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Renderer.soundLoop();
	}
}
