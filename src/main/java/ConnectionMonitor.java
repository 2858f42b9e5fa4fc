/** Ends a connect that still hangs after ten seconds and reports it once. */
final class ConnectionMonitor implements Runnable {
	/** The connect's own thread: a monitor is built on it, and a later connect runs on another. */
	private final Thread connector = Thread.currentThread();

	public final void run() {
		try {
			Thread.sleep(10000L);
		} catch (InterruptedException e) {
		}
		Session_ME s = Session_ME.gI();
		// Acts only if still connecting and the connect thread still lives; a finished connect is
		// left alone.
		if (s.connecting && connector.isAlive()) {
			Session_ME.connectTimedOut = true;
			s.close();
			s.messageHandler.onConnectionFail();
		}
	}
}
