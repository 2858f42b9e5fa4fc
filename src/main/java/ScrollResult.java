/**
 * What one Scroll.updateKey saw: a press held inside, a tap finished inside, and the row under it.
 */
public final class ScrollResult {
	public boolean isDowning;
	public boolean isFinish;
	public int selected = -1;
}
