/**
 * Keeps a list of skill effects on an object, paints each on a top and a bottom pass, and advances
 * them on each update, dropping those that are finished.
 */
public class MainObject {
	public MyVector vecEFfect = new MyVector();

	public final void paintTopDataEff(mGraphics g, int x, int y, int h) {
		for (int i = 0; i < vecEFfect.size(); i++) {
			DataSkillEff es = (DataSkillEff) vecEFfect.elementAt(i);
			if (es != null) {
				int y_paint = y;
				// Effects flagged as head are drawn h + 4 px further down; others use y as given.
				if (es.isHead) {
					y_paint = y + h + 4;
				}
				es.paintTopEff(g, x, y_paint);
			}
		}
	}

	public final void paintBottomDataEff(mGraphics g, int x, int y, int h) {
		for (int i = 0; i < vecEFfect.size(); i++) {
			DataSkillEff es = (DataSkillEff) vecEFfect.elementAt(i);
			if (es != null) {
				int y_paint = y;
				if (es.isHead) {
					y_paint = y + h + 4;
				}
				es.paintBottomEff(g, x, y_paint);
			}
		}
	}

	public final void updateDataEff(byte typeldj, int idDameEff) {
		for (int i = 0; i < vecEFfect.size(); i++) {
			DataSkillEff es = (DataSkillEff) vecEFfect.elementAt(i);
			if (es != null) {
				es.update();
				if (es.wantDetroy) {
					vecEFfect.removeElement(es);
					// Stepping i back stops the element that moved into slot i after the removal
					// from being skipped.
					i--;
				}
			}
		}

		// After the update pass, two type/id pairs, (0, 14) and (1, 0), clear every effect at
		// once.
		if (typeldj == 0) {
			if (idDameEff == 14) {
				vecEFfect.removeAllElements();
			}
		}
		if (typeldj == 1) {
			if (idDameEff == 0) {
				vecEFfect.removeAllElements();
			}
		}
	}

}
