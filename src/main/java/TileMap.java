/** The current map: its id, zone and name, the camera and the trees' images. */
public final class TileMap {
	public static int mapID = -1;
	public static int zoneID;
	public static String mapName = "";
	public static String[] mapNames;
	public static mHashtable itemMap = new mHashtable();
	public static int cmx, cmy;

	/** Paints the ground. */
	public static void paint(mGraphics g) {
		g.setColor(0x3a6a2a);
		g.fillRect(0, 0, GameCanvas.w, GameCanvas.h);
		g.setColor(0x335f25);
		for (int x = -(cmx % 24); x < GameCanvas.w; x += 24) {
			g.fillRect(x, 0, 1, GameCanvas.h);
		}
		for (int y = -(cmy % 24); y < GameCanvas.h; y += 24) {
			g.fillRect(0, y, GameCanvas.w, 1);
		}
	}

	/** Goes to the map through the server; true once the player stands on it. */
	public static boolean goToMap(int id) throws InterruptedException {
		// Blocks the calling thread, polling every 100 ms. If mapID has not become id within 5 s,
		// it returns false.
		if (mapID != id) {
			Service.gI().requestChangeMap(id);
			long until = System.currentTimeMillis() + 5000L;
			while (mapID != id && System.currentTimeMillis() < until) {
				Thread.sleep(100L);
			}
		}
		return mapID == id;
	}
}
