/** A body part: the small images of its frames with their offsets. */
public final class Part {
	public PartImage[] pi;
}
