import java.util.TimerTask;

/**
 * The game clock. GameCanvas schedules one on a java.util.Timer every 100 ms; each run stamps
 * ticks with the current time in milliseconds, and all frame timing is measured against it.
 */
class TickTimer extends TimerTask {
	static volatile long ticks;

	public void run() {
		ticks = System.currentTimeMillis();
	}
}
