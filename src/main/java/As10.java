/** An auto-play that runs toward a goal: advAA(Char) says when it is done. */
public abstract class As10 extends Auto {
	public abstract boolean advAA(Char c);

	public abstract void advAA(Char c, byte a, byte b);

	public void auto() {
	}
}
