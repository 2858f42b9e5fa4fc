/**
 * One frame of a Part: a small image id with its x and y offsets.
 */
public final class PartImage {
	public short id;
	public byte dx;
	public byte dy;
}
