/**
 * Small icons by id. No art ships, so each icon is a blank 16x16 placeholder box.
 */
public final class SmallImage {
	private static final int SIZE = 16;

	public static void drawSmallImage(final mGraphics g, final int id, int x, int y, final int transform, final int anchor) {
		// The anchor bits shift the box so that (x, y) is its centre, right edge or bottom edge.
		// With no such bits, (x, y) is the top-left corner.
		if ((anchor & mGraphics.HCENTER) != 0) {
			x -= SIZE / 2;
		} else if ((anchor & mGraphics.RIGHT) != 0) {
			x -= SIZE;
		}
		if ((anchor & mGraphics.VCENTER) != 0) {
			y -= SIZE / 2;
		} else if ((anchor & mGraphics.BOTTOM) != 0) {
			y -= SIZE;
		}
		g.setColor(0x808080);
		// SIZE - 1 is used because drawRect covers w + 1 pixels, which keeps the box at 16x16.
		g.drawRect(x, y, SIZE - 1, SIZE - 1);
	}

	/** The same, for an animated icon's frame; the placeholder has one frame. */
	public static void drawSmallImage(final mGraphics g, final int id, final int x, final int y, final int transform, final int anchor,
			final int frame) {
		drawSmallImage(g, id, x, y, transform, anchor);
	}
}
