/**
 * Message dialog that wraps text to fit the screen, places up to three commands along the bottom,
 * paints the text centred in a frame with an optional spinner, and can close itself after a
 * countdown. setInfo must run before paint, since paint reads the wrapped lines and height it
 * sets.
 */
public final class MsgDlg extends Dialog {
	private String[] info;
	public boolean isWait;
	public int timeShow;
	private int h;
	private int padLeft = 30;

	public MsgDlg() {
		if (GameCanvas.w <= 176) {
			// Screens 176 px wide or narrower get a 10 px side margin instead of 30.
			padLeft = 10;
		}
	}

	public final void pleasewait() {
		setInfo(mResources.PLEASEWAIT, null, null, null);
		GameCanvas.currentDialog = this;
	}

	public final void setInfo(final String s, final Command left, final Command center, final Command right) {
		// Wrap width leaves out both margins and 40 px more, so a 240 px screen wraps at 240 - 60
		// - 40 = 140.
		info = mFont.tahoma_8b.splitFontArray(s,
				GameCanvas.w - (padLeft << 1) - 40);
		this.left = left;
		this.center = center;
		this.right = right;
		// With a center command the three sit at w/2 - 115, w/2 - 35 and w/2 + 45; without it left
		// and right move to w/2 - 80 and w/2 + 10.
		if (center != null) {
			this.center.x = GameCanvas.w / 2 - 35;
			this.center.y = GameCanvas.h - 26;
			if (left != null) {
				this.left.x = GameCanvas.w / 2 - 115;
				this.left.y = GameCanvas.h - 26;
			}
			if (right != null) {
				this.right.x = GameCanvas.w / 2 + 45;
				this.right.y = GameCanvas.h - 26;
			}
		} else {
			if (left != null) {
				this.left.x = GameCanvas.w / 2 - 80;
				this.left.y = GameCanvas.h - 26;
			}
			if (right != null) {
				this.right.x = GameCanvas.w / 2 + 10;
				this.right.y = GameCanvas.h - 26;
			}
		}
		isWait = false;
		// Height stays 80 for up to four lines; five or more lines size it to the text plus 20.
		h = 80;
		if (info.length >= 5) {
			h = info.length * mFont.tahoma_8b.getHeight() + 20;
		}
	}

	@Override
	public final void paint(final mGraphics g) {
		// The frame's bottom sits 38 px above the screen bottom, and the text block is then
		// centred inside it.
		int y = GameCanvas.h - h - 38;
		Paint.paintFrame(padLeft, y, GameCanvas.w - (padLeft << 1), h, g);
		y += (h - info.length * mFont.tahoma_8b.getHeight()) / 2 - 2;
		if (isWait) {
			// Wait mode pushes the text 8 px down and draws the spinner above it.
			y += 8;
			GameCanvas.paintShukiren(GameCanvas.hw, y - 12, g, false);
		}
		for (int i = 0; i < info.length; i++) {
			mFont.tahoma_8b.drawString(g, info[i], GameCanvas.hw, y, mFont.CENTER);
			y += mFont.tahoma_8b.getHeight();
		}
		
		super.paint(g);
	}

	@Override
	public final void update() {
		if (this.timeShow > 0) {
			--this.timeShow;
			// The dialog closes when the count reaches 1, so a start value of 2 closes after one
			// update while 1 never closes it.
			if (this.timeShow == 1) {
				GameCanvas.endDlg();
				this.timeShow = 0;
			}
		}
		super.update();
	}
}
