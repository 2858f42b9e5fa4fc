/**
 * A vertical scroll view: a drag moves it and leaves it gliding, a tap reports the row under it
 * (-1 outside the area).
 * cmy is the current offset, cmtoY where it eases to, cmyLim the largest offset.
 */
public final class Scroll {
	/**
	 * Movement of up to 4 pixels on either axis still counts as a tap.
	 */
	private static final int TAP_SLOP = 4;
	public int cmy, cmtoY, cmyLim;
	private int itemH = 1, xPos, yPos, width, height, nItemRow = 1;
	private boolean pointerDowning, isDragging;
	private int startX, startY, startCmy, lastY, vy;

	public final void setStyle(final int nItem, final int itemH, final int xPos, final int yPos, final int width, final int height,
			final boolean styleUPDOWN, final int nItemRow) {
		this.itemH = itemH <= 0 ? 1 : itemH;
		this.xPos = xPos;
		this.yPos = yPos;
		this.width = width;
		this.height = height;
		this.nItemRow = nItemRow <= 0 ? 1 : nItemRow;
		// 20 rows of 13 in a 175-pixel view give 85. Content shorter than the view gives 0.
		cmyLim = Math.max(0, nItem * this.itemH - height);
		// Re-clamped so a list that shrank does not leave the view past its end.
		cmy = clamp(cmy);
		cmtoY = clamp(cmtoY);
	}

	/** Clips to the area and translates by -cmy, so content is drawn at its unscrolled position. */
	public final void setClip(final mGraphics g, final int x, final int y, final int w, final int h) {
		g.setClip(x, y, w, h);
		g.translate(0, -cmy);
	}

	private boolean isIn(final int px, final int py) {
		return px >= xPos && px < xPos + width && py >= yPos && py < yPos + height;
	}

	/** The row under a point (times nItemRow plus the column for a grid), -1 outside. */
	private int selectAt(final int px, final int py) {
		if (!isIn(px, py)) {
			return -1;
		}
		int row = (py - yPos + cmy) / itemH;
		if (nItemRow == 1) {
			return row;
		}
		// Columns assume square cells itemH wide; a point right of the last column gives -1.
		int col = (px - xPos) / itemH;
		return col < nItemRow ? row * nItemRow + col : -1;
	}

	public final ScrollResult updateKey() {
		ScrollResult r = new ScrollResult();
		int px = GameCanvas.px, py = GameCanvas.py;
		if (GameCanvas.isPointerDown) {
			if (!pointerDowning) {
				// A press is taken only once the pointer is inside the area.
				if (!isIn(px, py)) {
					return r;
				}
				pointerDowning = true;
				isDragging = false;
				startX = px;
				startY = py;
				// The drag starts from cmtoY, so an ease already under way continues from its
				// target.
				startCmy = cmtoY;
				lastY = py;
				vy = 0;
			}
			if (!isDragging && (Res.abs(py - startY) > TAP_SLOP || Res.abs(px - startX) > TAP_SLOP)) {
				isDragging = true;
			}
			if (isDragging) {
				// The last tick's movement becomes the glide speed on release.
				vy = lastY - py;
				lastY = py;
				// While dragging, the offset follows the finger with no easing.
				cmtoY = clamp(startCmy + startY - py);
				cmy = cmtoY;
			}
			r.isDowning = true;
			r.selected = isDragging ? -1 : selectAt(px, py);
		} else if (pointerDowning || GameCanvas.isPointerJustRelease) {
			// For an untracked release, the canvas click flag decides whether it was a tap.
			boolean tap = pointerDowning ? !isDragging : GameCanvas.isPointerClick;
			pointerDowning = false;
			isDragging = false;
			if (tap) {
				// a tap outside the area is reported too, with selected -1: callers place a tap themselves
				r.isFinish = true;
				r.selected = selectAt(px, py);
				if (isIn(px, py)) {
					// A tap inside the area stops any glide.
					vy = 0;
				}
			}
		}
		return r;
	}

	/** Glides after a drag, then eases cmy toward cmtoY, both kept in 0..cmyLim. */
	public final void updatecm() {
		if (!pointerDowning && vy != 0) {
			cmtoY += vy;
			// Speed drops by a tenth each tick (20, 18, 16, ...), and integer division brings it
			// to 0. Hitting either end stops it.
			vy = vy * 9 / 10;
			if (cmtoY < 0 || cmtoY > cmyLim) {
				vy = 0;
			}
		}
		cmtoY = clamp(cmtoY);
		int d = cmtoY - cmy;
		if (d > 0) {
			// Moves a third of the gap, rounded away from zero so the gap always closes: a gap of
			// 1 moves 1, a gap of 9 moves 3.
			cmy += (d + 2) / 3;
		} else if (d < 0) {
			cmy += (d - 2) / 3;
		}
		cmy = clamp(cmy);
	}

	private int clamp(final int v) {
		return v < 0 ? 0 : v > cmyLim ? cmyLim : v;
	}

	/** Scrolls just enough for y (a row's top, one item high) to show. */
	public final void moveTo(final int y) {
		// A row above the view is aligned to the top, a row below to the bottom. With height 100,
		// itemH 20, cmtoY 0 and y 120, cmtoY becomes 40.
		if (y < cmtoY) {
			cmtoY = y;
		} else if (y + itemH > cmtoY + height) {
			cmtoY = y + itemH - height;
		}
		cmtoY = clamp(cmtoY);
	}

	public final void clear() {
		cmy = cmtoY = 0;
		vy = 0;
		pointerDowning = false;
		isDragging = false;
	}

	/**
	 * Stops the glide and any easing where the view is now.
	 */
	public final void stopScroll() {
		vy = 0;
		cmtoY = cmy;
	}

	public final boolean isPointerDowning() {
		return pointerDowning;
	}
}
