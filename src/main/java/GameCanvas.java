/*
 * The system calls the key and pointer callbacks, which record their input in static fields under
 * pointerLock. update, run once a tick by GameMidlet's loop, takes that lock, hands input to the
 * menu, else the dialog, else the screen, then updates the screen and clears the one-tick flags.
 * paint draws the screen, then the dialog, then the menu. All dialog helpers reuse the single
 * msgdlg built in the constructor, so a new dialog replaces the shown one.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The lcdui Canvas: screen size, key and pointer state, the current screen and dialogs, and the
 * game loop's update and paint.
 */
public final class GameCanvas extends Canvas implements IActionListener {
	public static GameCanvas instance;
	public static int w, h, hw, hh;
	/**
	 * This rises by one per update and drives the spinner in paintShukiren.
	 */
	public static int gameTick;
	/**
	 * Indexed by mapKey's result. keyPressedz is true for one tick; keyHold stays true until the
	 * key is released.
	 */
	public static boolean[] keyPressedz = new boolean[30];
	public static boolean[] keyHold = new boolean[30];
	public static int keyAsciiPress;
	/** Typed keys not yet handed on: keyAsciiPress holds one a tick. */
	private static final StringBuffer typed = new StringBuffer();
	/**
	 * px, py follow the pointer, while pxLast, pyLast keep the press point for telling a tap from
	 * a drag.
	 */
	public static int px, py, pxLast, pyLast;
	public static boolean isPointerDown, isPointerClick, isPointerJustRelease;
	public static boolean isTouch = true;
	public static boolean lowGraphic;
	public static boolean isLoading;
	public static Image backitem;
	public static mScreen currentScreen;
	public static Dialog currentDialog;
	public static Menu menu = new Menu();
	public static InputDlg inputDlg;
	public static MsgDlg msgdlg;
	private static final Object pointerLock = new Object();
	private mGraphics mg;

	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		w = getWidth();
		h = getHeight();
		hw = w / 2;
		hh = h / 2;
		// The start dialog helpers need these objects and instance, so they work only after this
		// constructor has run.
		msgdlg = new MsgDlg();
		inputDlg = new InputDlg();
	}

	protected final void sizeChanged(int width, int height) {
		w = width;
		h = height;
		hw = w / 2;
		hh = h / 2;
	}

	/** One tick of the game loop: the open dialog or menu takes the input, else the screen. */
	public final void update() {
		gameTick++;
		if (w != getWidth() || h != getHeight()) {
			sizeChanged(getWidth(), getHeight());
		}
		synchronized (pointerLock) {
			// One typed character is handed on per tick. For example, "ab" typed between ticks
			// gives a now and b later, once keyAsciiPress is set back to 0.
			if (keyAsciiPress == 0 && typed.length() > 0) {
				keyAsciiPress = typed.charAt(0);
				typed.deleteCharAt(0);
			}
			// Only one of menu, dialog and screen gets the input.
			if (menu.showMenu) {
				menu.updateMenu();
			} else if (currentDialog != null) {
				currentDialog.update();
			} else if (currentScreen != null) {
				currentScreen.updateKey();
			}
			// The screen keeps updating under an open menu or dialog.
			if (currentScreen != null) {
				currentScreen.update();
			}
			// The flags are cleared last, after every consumer has seen them. The lock keeps a
			// release from landing halfway through.
			isPointerClick = false;
			isPointerJustRelease = false;
			clearKeyPressed();
		}
	}

	protected final void paint(Graphics g) {
		if (mg == null) {
			mg = new mGraphics(g);
		} else {
			mg.g = g;
		}
		// The translation and clip are reset because the screen's painting may have changed them.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (currentScreen != null) {
			currentScreen.paint(mg);
		}
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, w, h);
		if (currentDialog != null) {
			currentDialog.paint(mg);
		}
		if (menu.showMenu) {
			menu.paintMenu(mg);
		}
	}

	public static int mapKey(int keyCode) {
		switch (keyCode) {
		case -1: return 24;
		case -2: return 25;
		case -3: return 23;
		case -4: return 22;
		case -5: return 5;
		case -6: return 12;
		case -7: return 13;
		}
		// Digit keys map to 0 to 9, so the key '5' sets the same index 5 as fire (-5). Unknown
		// codes give -1 and are ignored.
		if (keyCode >= '0' && keyCode <= '9') {
			return keyCode - '0';
		}
		return -1;
	}

	protected final void keyPressed(int keyCode) {
		synchronized (pointerLock) {
			// Printable codes and backspace (8, or -8 turned into 8) are queued as typed text.
			if (keyCode >= 32 || keyCode == 8 || keyCode == -8) {
				typed.append((char) (keyCode == -8 ? 8 : keyCode));
			}
			int i = mapKey(keyCode);
			if (i >= 0) {
				keyPressedz[i] = true;
				keyHold[i] = true;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		int i = mapKey(keyCode);
		if (i >= 0) {
			keyHold[i] = false;
		}
	}

	protected final void pointerPressed(int x, int y) {
		synchronized (pointerLock) {
			isPointerDown = true;
			px = pxLast = x;
			py = pyLast = y;
		}
	}

	protected final void pointerDragged(int x, int y) {
		synchronized (pointerLock) {
			px = x;
			py = y;
		}
	}

	protected final void pointerReleased(int x, int y) {
		synchronized (pointerLock) {
			isPointerDown = false;
			isPointerJustRelease = true;
			// a release after a drag is no tap
			isPointerClick = Res.abs(x - pxLast) + Res.abs(y - pyLast) < 10;
			px = x;
			py = y;
		}
	}

	public static boolean isPointerHoldIn(int x, int y, int w, int h) {
		// The rectangle is half open: x itself counts, x + w does not.
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	public static boolean isPointer(int x, int y, int w, int h) {
		return (isPointerDown || isPointerJustRelease) && isPointerHoldIn(x, y, w, h);
	}

	public static void clearKeyPressed() {
		for (int i = 0; i < keyPressedz.length; i++) {
			keyPressedz[i] = false;
		}
	}

	public static void clearKeyHold() {
		for (int i = 0; i < keyHold.length; i++) {
			keyHold[i] = false;
		}
	}

	/** Reads "/x" + zoomLevel + path; null when the file is missing. */
	public static Image loadImage(String path) {
		try {
			// The stream only tests that the file exists and is closed before createImage opens
			// the same path.
			InputStream in = GameCanvas.class.getResourceAsStream("/x" + mGraphics.zoomLevel + path);
			if (in == null) {
				return null;
			}
			in.close();
			return Image.createImage("/x" + mGraphics.zoomLevel + path);
		} catch (Exception e) {
			return null;
		}
	}

	/** The loading spinner: eight dots turning with gameTick. */
	public static void paintShukiren(int x, int y, mGraphics g, boolean small) {
		int r = small ? 6 : 10;
		int[][] dir = {{0, -10}, {7, -7}, {10, 0}, {7, 7}, {0, 10}, {-7, 7}, {-10, 0}, {-7, -7}};
		int head = (gameTick / 2) % 8;
		for (int i = 0; i < 8; i++) {
			g.setColor(i == head ? 0xFFFFFF : 0x808080);
			// The offsets at radius 10 scale by r / 10. With r 6, (7, -7) becomes (4, -4) because
			// integer division truncates toward zero.
			g.fillRect(x + dir[i][0] * r / 10 - 1, y + dir[i][1] * r / 10 - 1, 3, 3);
		}
	}

	public static void startOKDlg(String info) {
		// Action 8882 sends the OK button to perform here, which ends the dialog.
		msgdlg.setInfo(info, null, new Command(mResources.ACCEPT, instance, 8882, null), null);
		msgdlg.timeShow = 0;
		currentDialog = msgdlg;
	}

	public static void startYesNoDlg(String info, Command yes, Command no) {
		msgdlg.setInfo(info, yes, null, no);
		msgdlg.timeShow = 0;
		currentDialog = msgdlg;
	}

	public static void startWaitDlgWithoutCancel() {
		// Unlike the other helpers, this does not set currentDialog.
		msgdlg.pleasewait();
		msgdlg.isWait = true;
	}

	public static void endDlg() {
		currentDialog = null;
		if (msgdlg != null) {
			msgdlg.isWait = false;
		}
	}

	public final void perform(int idAction, Object p) {
		switch (idAction) {
		case 8882:
			endDlg();
			break;
		case 1800:
			// The text is taken before endDlg and then passed to DCTK.
			String text = inputDlg.tfInput.getText();
			endDlg();
			DCTK.onBetInput(text);
			break;
		}
	}
}
