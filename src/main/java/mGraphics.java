/*
 * Wraps an lcdui Graphics, passes drawing calls through to it, and offers its anchor constants so
 * callers need not import lcdui. drawImage and drawRegion skip a null image, and getWidth and
 * getHeight return 0 for one. drawRegion also trims its source rectangle to the image before
 * drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing over an lcdui Graphics. A null image is skipped, and a region is clamped to its image.
 */
public final class mGraphics {
	public static final int TOP = Graphics.TOP;
	public static final int LEFT = Graphics.LEFT;
	public static final int BOTTOM = Graphics.BOTTOM;
	public static final int RIGHT = Graphics.RIGHT;
	public static final int HCENTER = Graphics.HCENTER;
	public static final int VCENTER = Graphics.VCENTER;
	public static int zoomLevel = 1;
	public Graphics g;

	public mGraphics(final Graphics g) {
		this.g = g;
	}

	public final void setColor(final int color) {
		g.setColor(color);
	}

	public final void fillRect(final int x, final int y, final int w, final int h) {
		g.fillRect(x, y, w, h);
	}

	public final void drawRect(final int x, final int y, final int w, final int h) {
		g.drawRect(x, y, w, h);
	}

	public final void fillRoundRect(final int x, final int y, final int w, final int h, final int arcW, final int arcH) {
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public final void drawRoundRect(final int x, final int y, final int w, final int h, final int arcW, final int arcH) {
		g.drawRoundRect(x, y, w, h, arcW, arcH);
	}

	public final void setClip(final int x, final int y, final int w, final int h) {
		g.setClip(x, y, w, h);
	}

	public final void translate(final int x, final int y) {
		g.translate(x, y);
	}

	public final int getTranslateX() {
		return g.getTranslateX();
	}

	public final int getTranslateY() {
		return g.getTranslateY();
	}

	public final void drawImage(final Image img, final int x, final int y, final int anchor) {
		if (img != null) {
			g.drawImage(img, x, y, anchor);
		}
	}

	public final void drawRegion(final Image img, int xSrc, int ySrc, int w, int h, final int transform, final int x, final int y, final int anchor) {
		if (img == null) {
			return;
		}
		if (xSrc < 0) {
			// A negative source start shrinks the size by the overhang: xSrc -3 with w 10 becomes
			// xSrc 0, w 7, drawn at the same x.
			w += xSrc;
			xSrc = 0;
		}
		if (ySrc < 0) {
			h += ySrc;
			ySrc = 0;
		}
		// Trims to the image's edge: for a 32-pixel-wide image, xSrc 28 with w 10 gives w 4.
		w = Math.min(w, img.getWidth() - xSrc);
		h = Math.min(h, img.getHeight() - ySrc);
		// Returns when nothing is left, for example when xSrc is past the image's width.
		if (w <= 0 || h <= 0) {
			return;
		}
		g.drawRegion(img, xSrc, ySrc, w, h, transform, x, y, anchor);
	}

	public static int getWidth(final Image img) {
		return img == null ? 0 : img.getWidth();
	}

	public static int getHeight(final Image img) {
		return img == null ? 0 : img.getHeight();
	}
}
