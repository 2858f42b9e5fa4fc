/**
 * A callback that commands call with their action id and parameter.
 */
public interface IActionListener {
	void perform(int idAction, Object p);
}
