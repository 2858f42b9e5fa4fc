/**
 * A dialog asking for one line of text: its left command is the caller's, its right one cancels.
 */
public final class InputDlg extends Dialog {
	public TField tfInput = new TField();
	private String title = "";
	private int bx, by, bw, bh;

	/**
	 * The text is cleared, and every type except numeric becomes ANY; right is a cancel command,
	 * id 8882, that GameCanvas handles.
	 */
	public final void show(final String title, final Command ok, final int type) {
		this.title = title;
		tfInput.setText("");
		tfInput.getIputType(type == TField.INPUT_TYPE_NUMERIC ? TField.INPUT_TYPE_NUMERIC : TField.INPUT_TYPE_ANY);
		tfInput.isFocus = true;
		left = ok;
		center = null;
		right = new Command(mResources.CANCEL, GameCanvas.instance, 8882, null);
		layout();
		GameCanvas.currentDialog = this;
	}

	/**
	 * The box sits just above the command bar: at height 240 it spans y 138 to 204; paint and
	 * update call this each tick, so a new screen size is picked up.
	 */
	private void layout() {
		bw = Math.min(220, GameCanvas.w - 20);
		bh = 66;
		bx = (GameCanvas.w - bw) / 2;
		by = GameCanvas.h - 26 - 10 - bh;
		tfInput.x = bx + 10;
		tfInput.y = by + 32;
		tfInput.width = bw - 20;
		tfInput.height = 22;
		if (left != null) {
			left.x = GameCanvas.w / 2 - 80;
			left.y = GameCanvas.h - 26;
		}
		if (right != null) {
			right.x = GameCanvas.w / 2 + 10;
			right.y = GameCanvas.h - 26;
		}
	}

	public final void paint(final mGraphics g) {
		layout();
		Paint.paintFrame(bx, by, bw, bh, g);
		mFont.tahoma_7b_white.drawString(g, title, GameCanvas.hw, by + 10, mFont.CENTER);
		tfInput.paint(g);
		super.paint(g);
	}

	public final void update() {
		layout();
		tfInput.update();
		// The typed character goes to the field and is reset to 0, so it is not typed a second
		// time.
		if (GameCanvas.keyAsciiPress != 0) {
			tfInput.keyPressed(GameCanvas.keyAsciiPress);
			GameCanvas.keyAsciiPress = 0;
		}
		super.update();
	}
}
