/**
 * A player on the map, and through getMyChar() the player of this client, filled from the server.
 */
public class Char extends MainObject {
	/** Per frame: head, leg and body as {part frame, dx, dy}. */
	public static int[][][] CharInfo = {{{0, -8, 33}, {1, -6, 10}, {1, -8, 22}}};
	private static Char myChar;
	/** The player's clan name, null when clanless. */
	public static String clan;
	/** Auto-play may travel back to its spot. */
	public static boolean isAReMap = true;
	public int charID;
	public String cName = "";
	public int clevel;
	public int head, body, leg;
	public NClass nClass = new NClass();
	public String cClanName = "";
	public int ctypeClan;
	public int luong, xu, yen;
	public int cx, cy, cdir = 1, cf, ch = 40, statusMe, cTypePk;
	public int cHP = 1;
	public boolean isHuman = true;
	public Item[] arrItemBag, arrItemBody, arrItemBox;
	public int ctaskId = -1;
	public Task taskMaint;
	public MyVector taskOrders = new MyVector();
	public Npc npcFocus;
	public EffectCharPaint effTask;
	public int indexEffTask = -1;

	/**
	 * Made on first use, so this never returns null. Its fields hold defaults until ME_INFO fills
	 * them.
	 */
	public static Char getMyChar() {
		if (myChar == null) {
			myChar = new Char();
		}
		return myChar;
	}

	/** Free bag slots. */
	public static int getBagNum() {
		Item[] bag = getMyChar().arrItemBag;
		int n = 0;
		// A null bag, before any bag data came, counts as no free slots.
		for (int i = 0; bag != null && i < bag.length; i++) {
			if (bag[i] == null) {
				n++;
			}
		}
		return n;
	}

	/** Moves the player and tells the server. */
	public static void moveToChar(int x, int y) {
		Char me = getMyChar();
		// Faces left only for a smaller x; the same x faces right.
		me.cdir = x < me.cx ? -1 : 1;
		me.cx = x;
		me.cy = y;
		Service.gI().charMove(x, y);
	}

	public boolean isPaint() {
		// Only x is checked, with a 50-pixel margin on either side of the screen.
		return cx >= TileMap.cmx - 50 && cx <= TileMap.cmx + GameCanvas.w + 50;
	}

	public void update() {
		updateDataEff((byte) -1, -1);
	}

	public void paint(mGraphics g) {
		paintBottomDataEff(g, cx, cy, ch);
		// All parts anchor at cx, cy: the head sits ch - 12 above the feet and the body 12 above.
		// The name goes above the head, yellow only for this client's player.
		SmallImage.drawSmallImage(g, head, cx, cy - ch + 12, 0, 33);
		SmallImage.drawSmallImage(g, body, cx, cy - 12, 0, 33);
		SmallImage.drawSmallImage(g, leg, cx, cy, 0, 33);
		(this == myChar ? mFont.tahoma_7_yellow : mFont.tahoma_7_white).drawString(g, cName, cx, cy - ch - mFont.tahoma_7.getHeight(), mFont.CENTER, mFont.tahoma_7_grey);
		paintTopDataEff(g, cx, cy, ch);
	}
}
