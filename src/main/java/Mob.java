/** A monster on the map. */
public final class Mob extends MainObject {
	public static MobTemplate[] arrMobTemplate;
	public int mobId;
	public int templateId;
	public int x, y;
	public int hp, maxHp;

	public final boolean isDie() {
		return hp <= 0;
	}

	public final void update() {
		updateDataEff((byte) -1, -1);
	}

	public final void paint(mGraphics g) {
		if (isDie()) {
			return;
		}
		paintBottomDataEff(g, x, y, 24);
		// The sprite is small image 2000 plus the template id.
		SmallImage.drawSmallImage(g, 2000 + templateId, x, y, 0, 33);
		g.setColor(0x400000);
		g.fillRect(x - 15, y - 30, 30, 3);
		g.setColor(0xff0000);
		// Bar width is 30 times the share of hp: 50 of 200 gives 7 pixels, and a maxHp of 0 is
		// treated as 1.
		g.fillRect(x - 15, y - 30, 30 * hp / Math.max(1, maxHp), 3);
		mFont.tahoma_7_white.drawString(g, arrMobTemplate[templateId].name, x, y - 42, mFont.CENTER);
		paintTopDataEff(g, x, y, 24);
	}
}
