/**
 * One frame of an EffectCharPaint: the small image's id and its offset.
 */
public final class EffectInfoPaint {
	public int idImg;
	public int dx;
	public int dy;
}
