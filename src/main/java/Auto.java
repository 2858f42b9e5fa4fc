/**
 * Base of the auto-play modes: finding and attacking mobs, going back to a spot, and returning to
 * town when the player died.
 */
public abstract class Auto {
	/** Set while an auto-play runs. */
	public static boolean isRunning;
	/** The spot the auto-play keeps. */
	public int mapID, zoneID, cx, cy;
	/** Fight in any zone of the spot's map. */
	public boolean anyZone;
	private Mob target;

	/** The player is dead. */
	public static boolean isDead(Char c) {
		// Zero or less counts as dead; cHP starts at 1, so a Char the server has not yet filled
		// counts as alive.
		return c.cHP <= 0;
	}

	public static boolean isMyCharInactive() {
		return isDead(Char.getMyChar());
	}

	/** Returns to town, where a dead player comes back to life. */
	public static void returnTown(boolean toTown) {
		if (toTown) {
			Service.gI().returnTown();
		}
	}

	/** The nearest live mob to x, y. */
	public static Mob nearestMob(int x, int y) {
		Mob best = null;
		for (int i = 0; i < GameScr.vMob.size(); i++) {
			Mob m = (Mob) GameScr.vMob.elementAt(i);
			// Distance is |dx| + |dy|, so a mob 30 across and 40 down scores 70. On a tie the
			// first one in vMob stays. Dead mobs are never picked, and the result is null when
			// none lives.
			if (!m.isDie() && (best == null || Res.abs(m.x - x) + Res.abs(m.y - y) < Res.abs(best.x - x) + Res.abs(best.y - y))) {
				best = m;
			}
		}
		return best;
	}

	/** Called once when the auto-play starts. */
	public void update() {
	}

	/** One tick of the auto-play. */
	public abstract void auto();

	public void LangCo() {
	}

	/** Leaves fighting mode against players. */
	public void ressetcPk() {
		Char.getMyChar().cTypePk = 0;
	}

	/** What a player does while no auto-play runs: nothing. */
	public void idle() {
	}

	/** Picks the target. */
	public void pickTarget(int skill) {
		// Replaces the target on each call; it becomes null when no mob lives.
		target = findTarget(Char.getMyChar(), skill, -1, null, false);
	}

	/** Walks to the target and attacks it. */
	public void attackTarget(int a, int b) {
		Mob m = target;
		if (m != null && !m.isDie()) {
			Char me = Char.getMyChar();
			// Walks only when more than 40 away on either axis, and stops 30 to the left of the
			// mob.
			if (Res.abs(me.cx - m.x) > 40 || Res.abs(me.cy - m.y) > 40) {
				Char.moveToChar(m.x - 30, m.y);
			}
			Service.gI().attackMob(m.mobId);
		}
	}

	/** Travels back to the spot. */
	public void remap(int mapId, int zoneId, int x, int y) {
		new AutoGoMap(mapId, zoneId, x, y).run();
	}

	/** Walks to the chosen position at index. */
	public void moveToPosition(int index, boolean flag) {
		// An index outside cxViTri is ignored.
		if (index >= 0 && index < Code.cxViTri.size()) {
			int[] p = (int[]) Code.cxViTri.elementAt(index);
			Char.moveToChar(p[0], p[1]);
		}
	}

	/** Picks the mob to attack; the nearest live one unless a mode says otherwise. */
	protected Mob findTarget(Char c, int a, int b, Char other, boolean flag) {
		return nearestMob(c.cx, c.cy);
	}
}
