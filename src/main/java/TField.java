/**
 * A one-line text field: typed characters append, backspace deletes, a tap inside focuses it.
 */
public final class TField {
	public static final int INPUT_TYPE_ANY = 0;
	public static final int INPUT_TYPE_NUMERIC = 1;
	public int x, y, width = 100, height = 20;
	public boolean isFocus;
	public String title_Null = "";
	private String text = "";
	private int inputType = INPUT_TYPE_ANY;

	/**
	 * Sets the input type; with INPUT_TYPE_NUMERIC, keyPressed accepts only digits.
	 */
	public final void getIputType(final int type) {
		inputType = type;
	}

	public final void setText(final String s) {
		// A null becomes the empty string, so getText and paint never see null.
		text = s == null ? "" : s;
	}

	public final String getText() {
		return text;
	}

	public final void keyPressed(final int keyCode) {
		// Both 8 and -8 delete the last character; on empty text nothing happens.
		if (keyCode == 8 || keyCode == -8) {
			if (text.length() > 0) {
				text = text.substring(0, text.length() - 1);
			}
		} else if (keyCode >= 32 && keyCode != 127) {
			if (inputType == INPUT_TYPE_NUMERIC && (keyCode < '0' || keyCode > '9')) {
				return;
			}
			text = text + (char) keyCode;
		}
	}

	public final void update() {
		// Focus needs a click released inside the field; this method only sets it and never clears
		// it.
		if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease && GameCanvas.isPointerHoldIn(x, y, width, height)) {
			isFocus = true;
		}
	}

	/** The text's tail that fits, or the grey placeholder when empty, and a blinking caret when focused. */
	public final void paint(final mGraphics g) {
		g.setColor(0xFFF6E0);
		g.fillRect(x, y, width, height);
		g.setColor(isFocus ? 0xE8B24A : 0x8A5219);
		g.drawRect(x, y, width - 1, height - 1);
		int ty = y + (height - mFont.tahoma_7.getHeight()) / 2;
		if (text.length() == 0) {
			mFont.tahoma_7_grey.drawString(g, title_Null, x + 3, ty, mFont.LEFT);
		}
		String shown = text;
		// Drops leading characters until the rest fits in width minus 7 pixels, so the end of long
		// text stays visible.
		while (shown.length() > 0 && mFont.tahoma_7.getWidth(shown) > width - 7) {
			shown = shown.substring(1);
		}
		mFont.tahoma_7.drawString(g, shown, x + 3, ty, mFont.LEFT);
		// The caret shows for 8 ticks and hides for 8: ticks 0 to 7 on, 8 to 15 off.
		if (isFocus && (GameCanvas.gameTick / 8) % 2 == 0) {
			int cx = x + 3 + mFont.tahoma_7.getWidth(shown);
			g.setColor(0x000000);
			g.fillRect(cx, ty, 1, mFont.tahoma_7.getHeight());
		}
	}
}
