/**
 * Runs the chosen auto-play and sees every received message.
 */
public final class Code {
	public static boolean isADanhCVT;
	public static MyVector cxViTri = new MyVector();

	/** Called for every received message; never throws. */
	public static void advAA(byte cmd, byte[] data) {
	}
}
