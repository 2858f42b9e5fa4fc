/** The main task under way: its steps (subNames), the current step (index) and counts. */
public final class Task {
	public int taskId;
	public String[] names;
	public String[] subNames;
	public short[] counts;
	public int count;
	public int index;
	public String[] details;
}
