/**
 * Frames and colours shared by the popups.
 */
public final class Paint {
	public static final int COLORBACKGROUND = 0x6B3512;
	public static final int COLORLIGHT = 0xC0782A;
	private static final int COLORFRAME = 0x3D1A05;
	private static final int COLORBORDER = 0xE8B24A;
	private static final int COLORBORDERDARK = 0x8A5219;

	/** A filled frame with a two-line border. */
	public static void paintFrame(final int x, final int y, final int w, final int h, final mGraphics g) {
		g.setColor(COLORFRAME);
		g.fillRect(x, y, w, h);
		paintFrameBorder(x, y, w, h, g);
	}

	/** The border of paintFrame, without filling. */
	public static void paintFrameBorder(final int x, final int y, final int w, final int h, final mGraphics g) {
		g.setColor(COLORBORDERDARK);
		// Sizes w-1 and w-3 keep the outer line on the frame's edge and put the inner line one
		// pixel inside it.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(COLORBORDER);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** A single light border, without filling. */
	public static void paintFrameBorder2(final int x, final int y, final int w, final int h, final mGraphics g) {
		g.setColor(COLORBORDER);
		g.drawRect(x, y, w - 1, h - 1);
	}
}
