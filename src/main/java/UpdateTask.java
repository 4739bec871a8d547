/**
 * Each run makes one GameLoop.execute call; owner is only stored.
 */
class UpdateTask implements Runnable {
	private GameCanvas owner;

	private UpdateTask() {
	}

	public UpdateTask(GameCanvas owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		GameLoop.execute();
	}
}
