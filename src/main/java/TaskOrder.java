/** A side task: kill or bring count of maxCount. */
public final class TaskOrder {
	public int taskId;
	public int killId;
	public int count;
	public int maxCount;
	public String name;
	public String description;
}
