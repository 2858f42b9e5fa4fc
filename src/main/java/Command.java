/**
 * A button: a caption and an action id, performed by its listener or else by GameScr.
 */
public final class Command {
	public static final int BUTTON_W = 70;
	public static final int BUTTON_H = 22;
	public String caption;
	public IActionListener actionListener;
	public int idAction;
	public Object p;
	public int x, y;
	public int w = BUTTON_W, h = BUTTON_H;

	public Command(final String caption, final int idAction) {
		this(caption, null, idAction, null);
	}

	public Command(final String caption, final int idAction, final Object p) {
		this(caption, null, idAction, p);
	}

	public Command(final String caption, final IActionListener actionListener, final int idAction, final Object p) {
		this.caption = caption;
		this.actionListener = actionListener;
		this.idAction = idAction;
		this.p = p;
	}

	public final void performAction() {
		if (actionListener != null) {
			// A listener takes over entirely; GameScr is then not told.
			actionListener.perform(idAction, p);
		} else {
			GameScr.gI().actionPerform(idAction, p);
		}
	}

	/** A tap released on the button performs it; the tap is then used up. */
	public final void updatePointer() {
		// A command with no caption cannot be tapped, just as it is not drawn.
		if (caption == null || caption.length() == 0) {
			return;
		}
		// Needs a tap rather than a drag (see pointerReleased), released inside the button.
		if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease && GameCanvas.isPointerHoldIn(x, y, w, h)) {
			// Both flags are used up before acting, so a second button under the same point cannot
			// also fire this tick.
			GameCanvas.isPointerClick = false;
			GameCanvas.isPointerJustRelease = false;
			performAction();
		}
	}

	public final void paint(final mGraphics g) {
		paint(g, x, y);
	}

	/** A button with the caption centred; a command without caption is not drawn. */
	public final void paint(final mGraphics g, final int x, final int y) {
		if (caption == null || caption.length() == 0) {
			return;
		}
		// Shown highlighted while the pointer is held down inside it.
		boolean pressed = GameCanvas.isPointerDown && GameCanvas.isPointerHoldIn(x, y, w, h);
		g.setColor(pressed ? Paint.COLORLIGHT : Paint.COLORBACKGROUND);
		g.fillRect(x, y, w, h);
		Paint.paintFrameBorder2(x, y, w, h, g);
		// Centres the text vertically: with h 22 and a font 10 high, the text sits at y + 6.
		mFont.tahoma_7b_white.drawString(g, caption, x + w / 2, y + (h - mFont.tahoma_7b_white.getHeight()) / 2, mFont.CENTER);
	}
}
