/**
 * Base of the auto-play modes.
 */
public abstract class Auto {
	public static boolean advAN;
	public int mapID, zoneID, cx, cy;
	public boolean advAG;

	public static boolean advAC(Char c) {
		return false;
	}

	public static boolean isMyCharInactive() {
		return false;
	}

	public static void advAA(boolean toTown) {
	}

	public static Mob advAA(int x, int y) {
		return null;
	}

	public void update() {
	}

	public abstract void auto();

	public void LangCo() {
	}

	public void ressetcPk() {
	}

	public void advAS() {
	}

	public void advAC(int skill) {
	}

	public void advAB(int a, int b) {
	}

	public void remap(int mapId, int zoneId, int x, int y) {
	}

	public void advAA(int a, boolean flag) {
	}

	protected Mob advAA(Char c, int a, int b, Char other, boolean flag) {
		return null;
	}
}
