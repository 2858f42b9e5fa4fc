/*
 * Draws one map item image at a pixel spot taken from tile coordinates, looking the image up by
 * its id in the tile map's item table; nothing is drawn in low-graphics mode.
 */
import javax.microedition.lcdui.Image;

public final class ItemTree {

	public int idTree;
	private int xTree;
	private int yTree;

	public ItemTree(int tileX, int tileY) {
		// Tiles are 24 px: x lands mid-tile and y 27 px down, so tile (2, 3) gives (60, 99).
		xTree = tileX * 24 + 12;
		yTree = tileY * 24 + 27;
	}

	private Object getImageFromHash() {
		return TileMap.itemMap.get(String.valueOf(idTree));
	}

	public final void paint(mGraphics g) {
		if (!GameCanvas.lowGraphic && getImageFromHash() != null) {
			g.drawImage((Image) getImageFromHash(), xTree, yTree, 33);
		}
	}
}
