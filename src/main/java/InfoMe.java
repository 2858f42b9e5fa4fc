/** Short info lines over the screen, each shown for a number of ticks. */
public final class InfoMe {
	private static final MyVector lines = new MyVector();

	public static void addInfo(String text, int time, mFont font) {
		// Each method locks lines, so a call from another thread cannot change the list in the
		// middle of a loop.
		synchronized (lines) {
			// A line lasts time times 3 ticks; past 4 lines, the oldest is dropped.
			lines.addElement(new Object[] {text, new int[] {time * 3}, font});
			if (lines.size() > 4) {
				lines.removeElementAt(0);
			}
		}
	}

	public static void update() {
		synchronized (lines) {
			// Going backward lets expired lines be removed while counting down the rest.
			for (int i = lines.size() - 1; i >= 0; i--) {
				int[] t = (int[]) ((Object[]) lines.elementAt(i))[1];
				if (--t[0] <= 0) {
					lines.removeElementAt(i);
				}
			}
		}
	}

	public static void paint(mGraphics g) {
		synchronized (lines) {
			for (int i = 0; i < lines.size(); i++) {
				Object[] l = (Object[]) lines.elementAt(i);
				((mFont) l[2]).drawString(g, (String) l[0], GameCanvas.hw, 22 + i * 14, mFont.CENTER, mFont.tahoma_7_grey);
			}
		}
	}
}
