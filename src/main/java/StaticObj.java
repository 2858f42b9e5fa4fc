/**
 * Holds one anchor that centres a drawing on a point.
 */
public final class StaticObj {
	public static final int VCENTER_HCENTER = mGraphics.VCENTER | mGraphics.HCENTER;
}
