/**
 * A math helper; abs returns the absolute value of an int.
 */
public final class Res {
	public static int abs(final int i) {
		return i < 0 ? -i : i;
	}
}
