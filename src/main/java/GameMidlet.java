import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates GameCanvas, shows GameScr, connects the session and runs the game loop
 * (update, then repaint) about 30 ticks a second.
 */
public final class GameMidlet extends MIDlet implements Runnable {
	/** The server address; the setting game.server overrides it. */
	public static final String DEFAULT_SERVER = "127.0.0.1:19128";
	private GameCanvas canvas;
	private boolean running;

	protected final void startApp() {
		// startApp can run again after a pause; setup happens only once.
		if (canvas != null) {
			return;
		}
		GameScr.loadGameData();
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		GameScr.gI().switchToMe();
		running = true;
		new Thread(this).start();
		String server = System.getProperty("game.server");
		// When game.server is set, it replaces the default host:port.
		Session_ME.gI().connect("socket://" + (server == null ? DEFAULT_SERVER : server));
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				canvas.update();
				canvas.repaint();
				canvas.serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sleeps whatever is left of 33 ms, but at least 1 even when a tick ran over.
			long sleep = 33 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(sleep > 1 ? sleep : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		running = false;
		Session_ME.gI().close();
	}
}
