/**
 * A dialog with up to three commands drawn as a bar at the bottom, performed by tap or soft key.
 */
public class Dialog {
	public Command left, center, right;

	public void paint(final mGraphics g) {
		if (left != null) {
			left.paint(g);
		}
		if (center != null) {
			center.paint(g);
		}
		if (right != null) {
			right.paint(g);
		}
	}

	/** Taps on the buttons, then left soft key (12), right soft key (13, or center without a right) and fire (5). */
	public void update() {
		if (left != null) {
			left.updatePointer();
		}
		if (center != null) {
			center.updatePointer();
		}
		if (right != null) {
			right.updatePointer();
		}
		Command c = null;
		if (GameCanvas.keyPressedz[12]) {
			c = left;
		} else if (GameCanvas.keyPressedz[13]) {
			// Without a right command, the right soft key falls to center.
			c = right != null ? right : center;
		} else if (GameCanvas.keyPressedz[5]) {
			c = center;
		}
		// Keys are cleared before acting, so a dialog opened by the action does not see the same
		// key.
		GameCanvas.clearKeyPressed();
		if (c != null) {
			c.performAction();
		}
	}
}
