/** An animation: one small image per frame with its offset. */
public final class EffectCharPaint {
	/**
	 * One entry per frame, in order.
	 */
	public EffectInfoPaint[] arrEfInfo;
}
