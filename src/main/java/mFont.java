/*
 * Draws, measures and wraps text with lcdui system fonts, each instance pairing a style and size
 * with a fixed colour. getFont makes the lcdui Font on the first draw or measure and reuses it
 * after that. drawString sets the font and colour on the wrapped Graphics on every call, so that
 * Graphics keeps them afterwards. splitFontVector cuts text at each '\n' and passes every
 * paragraph to splitParagraph, which fills lines greedily against the pixel width; splitFontArray
 * copies the result into an array.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An lcdui font with a colour. The lcdui Font is made on first use, once the device exists.
 */
public final class mFont {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int CENTER = 2;

	public static final mFont tahoma_7 = new mFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x000000);
	public static final mFont tahoma_7_white = new mFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
	public static final mFont tahoma_7_yellow = new mFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFE94A);
	public static final mFont tahoma_7_green = new mFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x4CFF4C);
	public static final mFont tahoma_7_grey = new mFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xA0A0A0);
	public static final mFont tahoma_7_red = new mFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFF4040);
	public static final mFont tahoma_7_blue = new mFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x3A8EFF);
	public static final mFont tahoma_7_brown = new mFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x8A4A12);
	public static final mFont tahoma_7b_white = new mFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFFFFF);
	public static final mFont tahoma_7b_red = new mFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFF4040);
	public static final mFont tahoma_7b_yellow = new mFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFE94A);
	public static final mFont tahoma_8b = new mFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);
	public static final mFont number_green = new mFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0x4CFF4C);
	public static final mFont number_yellow = new mFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFE94A);
	public static final mFont number_yellow1 = new mFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFD200);

	private final int style;
	private final int size;
	private final int color;
	/**
	 * Null until getFont first runs.
	 */
	private Font font;

	private mFont(final int style, final int size, final int color) {
		this.style = style;
		this.size = size;
		this.color = color;
	}

	private Font getFont() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, style, size);
		}
		return font;
	}

	public final void drawString(final mGraphics g, final String s, final int x, final int y, final int align) {
		if (s == null) {
			return;
		}
		// Text is always anchored at its top; any align other than RIGHT or CENTER is treated as
		// LEFT.
		int anchor = Graphics.TOP | (align == RIGHT ? Graphics.RIGHT : align == CENTER ? Graphics.HCENTER : Graphics.LEFT);
		g.g.setFont(getFont());
		g.g.setColor(color);
		g.g.drawString(s, x, y, anchor);
	}

	public final void drawString(final mGraphics g, final String s, final int x, final int y, final int align, final mFont shadow) {
		// The shadow is drawn first, one pixel right and down, so the main text covers it.
		shadow.drawString(g, s, x + 1, y + 1, align);
		drawString(g, s, x, y, align);
	}

	public final int getWidth(final String s) {
		// A null string measures 0 instead of throwing.
		return s == null ? 0 : getFont().stringWidth(s);
	}

	public final int getHeight() {
		return getFont().getHeight();
	}

	/** Word wrap to a pixel width: '\n' starts a line, a word too long for a line is cut. */
	public final MyVector splitFontVector(final String src, final int width) {
		MyVector lines = new MyVector();
		String text = src == null ? "" : src;
		int start = 0;
		while (true) {
			int nl = text.indexOf('\n', start);
			// Without a newline the rest of the text is taken, so "a\n" gives "a" and then an
			// empty paragraph, which becomes an empty last line.
			String para = nl < 0 ? text.substring(start) : text.substring(start, nl);
			splitParagraph(para, width, lines);
			if (nl < 0) {
				break;
			}
			start = nl + 1;
		}
		return lines;
	}

	private void splitParagraph(final String para, final int width, final MyVector lines) {
		String line = "";
		int i = 0;
		// The <= lets the word after the last space, which ends at para.length(), be handled; the
		// loop stops once i passes the end.
		while (i <= para.length()) {
			int sp = para.indexOf(' ', i);
			if (sp < 0) {
				sp = para.length();
			}
			String word = para.substring(i, sp);
			i = sp + 1;
			// Consecutive spaces give empty words, and each one adds a space to the line.
			String joined = line.length() == 0 ? word : line + " " + word;
			if (getWidth(joined) <= width) {
				line = joined;
				continue;
			}
			// The word does not fit, so the line so far is stored and the word starts a new line.
			if (line.length() > 0) {
				lines.addElement(line);
			}
			line = word;
			// A word wider than the line is cut at the longest prefix that fits, but never shorter
			// than one character. For a width that fits 3 characters, a 7-character word gives a
			// 3-character line and then the remaining 4 are cut the same way; the last piece stays
			// open for the next words.
			while (line.length() > 1 && getWidth(line) > width) {
				int n = line.length() - 1;
				while (n > 1 && getWidth(line.substring(0, n)) > width) {
					n--;
				}
				lines.addElement(line.substring(0, n));
				line = line.substring(n);
			}
		}
		// The last line is always added, even when empty, so every paragraph gives at least one
		// line.
		lines.addElement(line);
	}

	public final String[] splitFontArray(final String src, final int width) {
		MyVector v = splitFontVector(src, width);
		String[] arr = new String[v.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (String) v.elementAt(i);
		}
		return arr;
	}
}
