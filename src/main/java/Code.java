/**
 * Runs the chosen auto-play on its own thread, a tick at a time, until it is stopped or done, and
 * sees every received message.
 */
public final class Code implements Runnable {
	public static boolean isADanhCVT;
	/** Chosen positions to fight at, as int[]{x, y}. */
	public static MyVector cxViTri = new MyVector();
	/** The running auto-play, null when none runs. */
	public static Auto current;

	/** Starts an auto-play, stopping the one that runs. */
	public static void start(Auto auto) {
		// Replacing current ends the old thread's loop at its next check, because each loop runs
		// only while current is its own auto.
		current = auto;
		Auto.isRunning = true;
		auto.update();
		new Thread(new Code()).start();
		InfoMe.addInfo("Bắt đầu " + auto, 30, mFont.tahoma_7_yellow);
	}

	public static void stop() {
		current = null;
		Auto.isRunning = false;
	}

	public final void run() {
		Auto auto = current;
		// The loop also ends when the session drops or stop() is called elsewhere.
		while (current == auto && Session_ME.gI().connected) {
			try {
				// a task auto-play is done when its task moved on, or when no task step is left to hand in
				if (auto instanceof AutoTask && (((AutoTask) auto).isDone(Char.getMyChar()) || GameScr.getTaskNpcId() < 0)) {
					stop();
					InfoMe.addInfo("Xong " + auto, 30, mFont.tahoma_7_yellow);
					break;
				}
				auto.auto();
				// About three ticks a second. An exception in a tick is printed and the loop goes
				// on.
				Thread.sleep(300L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Called for every received message; never throws. */
	public static void onMessage(byte cmd, byte[] data) {
	}
}
