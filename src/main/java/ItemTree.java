import javax.microedition.lcdui.Image;

public final class ItemTree {

	public int idTree;
	private int xTree;
	private int yTree;

	public ItemTree(int temp1, int temp2) {
		xTree = temp1 * 24 + 12;
		yTree = temp2 * 24 + 27;
	}

	private Object getImageFromHash() {
		Object obj = TileMap.itemMap.get(String.valueOf(idTree));
		if (obj != null) {
			return obj;
		} else {
			return null;
		}
	}

	public final void paint(mGraphics g) {
		if (!GameCanvas.lowGraphic && getImageFromHash() != null) {
			g.drawImage((Image) getImageFromHash(), xTree, yTree, 33);
		}
	}
}
