/** Ends a connect that still hangs after ten seconds and reports it once. */
final class ConnectionMonitor implements Runnable {
	public final void run() {
		try {
			Thread.sleep(10000L);
		} catch (InterruptedException e) {
		}
		Session_ME s = Session_ME.gI();
		if (s.connecting) {
			Session_ME.connectTimedOut = true;
			s.close();
			s.messageHandler.onConnectionFail();
		}
	}
}
