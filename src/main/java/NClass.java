/**
 * A holder for one int, classId, with no methods.
 */
public final class NClass {
	public int classId;
}
