/*
 * Stand-in game server (not the real server): a player as the stand-in keeps it.
 */
import java.util.ArrayList;
import java.util.List;

public final class StandInPlayer {
	public int id;
	public String name;
	public int level, head, body, leg, classId;
	public String clan = "";
	public int clanRank;
	public int luong, xu, yen;
	public int map, zone, x, y;
	public int hp = 100;
	public int taskId = -1, taskIndex, taskCount;
	/** The hidden quest shown on the side-task tab, 0 for none. */
	public int typeba;
	public StandInItem[] bag = new StandInItem[20];
	public StandInItem[] body_ = new StandInItem[16];
	public StandInItem[] box = new StandInItem[20];
	/** Rows of the taskorder lines: taskId, killId, count, maxCount, name, description. */
	public List<String[]> taskOrders = new ArrayList<String[]>();
	/** The connection playing this player, null when offline. */
	public StandInClient client;

	/** Puts an item in the first free slot; false when the store is full. */
	public static boolean add(StandInItem[] store, StandInItem it) {
		for (int i = 0; i < store.length; i++) {
			if (store[i] != null && store[i].templateId == it.templateId && store[i].lock == it.lock && it.upgrade == 0 && store[i].upgrade == 0) {
				store[i].quantity += it.quantity;
				return true;
			}
		}
		for (int i = 0; i < store.length; i++) {
			if (store[i] == null) {
				store[i] = it;
				return true;
			}
		}
		return false;
	}
}
