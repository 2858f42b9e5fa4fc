/**
 * A vertical list of commands centred on screen. Choosing one closes the menu, then performs it.
 */
public final class Menu {
	private static final int ITEM_H = 24;
	public boolean showMenu;
	private MyVector commands;
	private int select;
	private int x, y, w, h;

	public final void startAt(final MyVector commands) {
		// An empty or null list is ignored, and the current menu stays as it is.
		if (commands == null || commands.size() == 0) {
			return;
		}
		this.commands = commands;
		select = 0;
		w = 100;
		for (int i = 0; i < commands.size(); i++) {
			String caption = ((Command) commands.elementAt(i)).caption;
			// Width is the widest caption plus 24, and at least 100.
			w = Math.max(w, mFont.tahoma_7b_white.getWidth(caption) + 24);
		}
		h = commands.size() * ITEM_H + 8;
		x = (GameCanvas.w - w) / 2;
		y = Math.max(0, (GameCanvas.h - h) / 2);
		showMenu = true;
	}

	public final void paintMenu(final mGraphics g) {
		Paint.paintFrame(x, y, w, h, g);
		for (int i = 0; i < commands.size(); i++) {
			int iy = y + 4 + i * ITEM_H;
			if (i == select) {
				g.setColor(Paint.COLORLIGHT);
				g.fillRect(x + 4, iy, w - 8, ITEM_H - 2);
			}
			mFont.tahoma_7b_white.drawString(g, ((Command) commands.elementAt(i)).caption, x + w / 2,
					iy + (ITEM_H - 2 - mFont.tahoma_7b_white.getHeight()) / 2, mFont.CENTER);
		}
	}

	/** Keys 2/24 and 8/25 move, 5 or 12 choose, 13 closes; a tap on an entry chooses it, a tap outside closes. */
	public final void updateMenu() {
		int n = commands.size();
		Command chosen = null;
		boolean close = false;
		if (GameCanvas.keyPressedz[2] || GameCanvas.keyPressedz[24]) {
			// Moves wrap around: with 5 entries, moving up from the first selects the last.
			select = (select + n - 1) % n;
		} else if (GameCanvas.keyPressedz[8] || GameCanvas.keyPressedz[25]) {
			select = (select + 1) % n;
		} else if (GameCanvas.keyPressedz[5] || GameCanvas.keyPressedz[12]) {
			chosen = (Command) commands.elementAt(select);
		} else if (GameCanvas.keyPressedz[13]) {
			close = true;
		}
		int row = -1;
		if (GameCanvas.isPointerHoldIn(x + 4, y + 4, w - 8, n * ITEM_H)) {
			// The row under the pointer; while the pointer is down, that row is highlighted.
			row = (GameCanvas.py - y - 4) / ITEM_H;
		}
		if (GameCanvas.isPointerDown && row >= 0) {
			select = row;
		}
		if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease) {
			if (row >= 0) {
				chosen = (Command) commands.elementAt(row);
			} else if (!GameCanvas.isPointerHoldIn(x, y, w, h)) {
				close = true;
			}
			// The tap is used up here, so the screen below does not act on it too.
			GameCanvas.isPointerClick = false;
			GameCanvas.isPointerJustRelease = false;
		}
		// Keys are cleared every tick, so no key press reaches the screen below while the menu is
		// open.
		GameCanvas.clearKeyPressed();
		if (close || chosen != null) {
			// showMenu goes false before the command runs, so a command that opens another menu
			// through startAt stays open.
			showMenu = false;
		}
		if (chosen != null) {
			chosen.performAction();
		}
	}
}
