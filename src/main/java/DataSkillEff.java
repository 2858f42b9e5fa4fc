/** A short hit flash on a map object: a few growing rings, then it asks to be dropped. */
public final class DataSkillEff {
	public boolean isHead;
	public boolean wantDetroy;
	private int frame;
	private final int color;

	public DataSkillEff(int color) {
		this.color = color;
	}

	public final void update() {
		// Asks to be dropped after its ninth update.
		if (++frame > 8) {
			wantDetroy = true;
		}
	}

	public final void paintBottomEff(mGraphics g, int x, int y) {
		g.setColor(0x202020);
		g.drawRoundRect(x - 10, y - 3, 20, 6, 6, 6);
	}

	public final void paintTopEff(mGraphics g, int x, int y) {
		// The ring radius grows 2 a frame, from 4 at frame 0 to 20 at frame 8, centred 14 above y.
		int r = 4 + frame * 2;
		g.setColor(color);
		g.drawRoundRect(x - r, y - 14 - r, r * 2, r * 2, r * 2, r * 2);
	}
}
