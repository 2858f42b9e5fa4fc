import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's device headless, as org.microemu.app.Headless does, so lcdui works in
 * tests; starts the stand-in server on a free loopback port and connects the session to it.
 */
public final class TestHost {
	/**
	 * The device is set up once per JVM; later calls return early. The method is synchronized so
	 * two callers cannot set it up twice.
	 */
	private static boolean ready;
	public static StandInServer server;

	public static synchronized void device() {
		if (ready) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return TestHost.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		ArrayList<String> args = new ArrayList<String>();
		// Record stores are kept in memory, so no saved state is carried between runs.
		args.add("--rms");
		args.add("memory");
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		GameScr.loadGameData();
		new GameCanvas();
		GameScr.gI().switchToMe();
		ready = true;
	}

	/** A private field of an object, or of a class for a static one. */
	public static Object get(Object o, String field) throws Exception {
		// A Class means a static field, read with a null target.
		java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	/** Starts the stand-in on a free port with a world file and connects the session to it. */
	public static StandInServer connect(String worldPath) throws Exception {
		device();
		// Any earlier server is stopped first, so the session never has two to talk to.
		disconnect();
		// Port 0 lets the system pick a free port; getPort() returns it.
		server = new StandInServer(0, worldPath).start();
		// The name is cleared so the wait below is met only by this server's login, not one left
		// over from an earlier session.
		Char.getMyChar().cName = "";
		Session_ME.gI().connect("socket://127.0.0.1:" + server.getPort());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A name and at least one NPC show that both the player and the map have arrived.
				return Char.getMyChar().cName.length() > 0 && GameScr.vNpc.size() > 0;
			}
		});
		return server;
	}

	/** A copy of the default world file, changed by edit; its path. */
	public static String world(Consumer<List<String>> edit) throws Exception {
		// The path is relative to the working directory.
		List<String> world = Files.readAllLines(Paths.get("stubs/world.txt"), StandardCharsets.UTF_8);
		edit.accept(world);
		File f = File.createTempFile("world", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), world, StandardCharsets.UTF_8);
		return f.getPath();
	}

	public static StandInServer connect() throws Exception {
		return connect("stubs/world.txt");
	}

	public static void disconnect() throws Exception {
		if (server != null) {
			// The session closes before the server stops, then a 100 ms pause follows.
			Session_ME.gI().close();
			server.stop();
			server = null;
			Thread.sleep(100L);
		}
		// Dialogs and buttons are reset even when no server ran, so every test starts on the plain
		// screen.
		GameCanvas.endDlg();
		GameScr.gI().resetButton();
	}

	/** Waits up to five seconds for the condition; fails the test when it never holds. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		// The condition is checked every 20 ms until it holds. One already true returns without
		// sleeping.
		long until = System.currentTimeMillis() + 5000L;
		while (!cond.call()) {
			if (System.currentTimeMillis() > until) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20L);
		}
	}

	/** Runs the game loop's update n times. */
	public static void tick(int n) {
		for (int i = 0; i < n; i++) {
			GameCanvas.instance.update();
		}
	}

	/** A tap at x, y as the canvas gets it, then one tick. */
	public static void tap(int x, int y) {
		// The last and current positions are the same so the tap reads as a release with no drag.
		GameCanvas.px = GameCanvas.pxLast = x;
		GameCanvas.py = GameCanvas.pyLast = y;
		GameCanvas.isPointerDown = false;
		GameCanvas.isPointerClick = true;
		GameCanvas.isPointerJustRelease = true;
		tick(1);
	}
}
