/*
 * Stand-in game server (not the real server): the part that serves Welfare requests. It keeps the
 * welfare tabs, sub-tabs and packages of the world file's welfaretab/welfaresub/welfarepkg records
 * and each player's counts; a buy or claim checks the limit, the condition and the price (in
 * luong, the balance shown), charges it and gives the rewards. Online time counts from the
 * connection's start, deposits come from the deposit records.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class StandInWelfare {
	private final StandInServer server;
	/** Buys and claims per player and package ("name|tab|sub|row"). */
	private final Map<String, Integer> counts = new HashMap<String, Integer>();
	/** When each connection started. */
	private final Map<StandInClient, Long> since = new WeakHashMap<StandInClient, Long>();

	StandInWelfare(StandInServer server) {
		this.server = server;
	}

	/** Online time counts from here. */
	void joined(StandInClient c) {
		since.put(c, System.currentTimeMillis());
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		StandInPlayer p = c.player;
		int action = in.readByte();
		if (action == 0) {
			server.log(p, "welfare data");
			sendData(c);
			return;
		}
		if (action != 1) {
			server.log(p, "unknown welfare action " + action);
			return;
		}
		int t = in.readByte(), s = in.readByte(), r = in.readByte();
		server.log(p, "welfare buy " + t + "/" + s + "/" + r);
		String[] sub = sub(t, s);
		List<String[]> pkgs = sub == null ? null : pkgs(t, s);
		String[] k = pkgs == null || r < 0 || r >= pkgs.size() ? null : pkgs.get(r);
		String refuse = null;
		int type = sub == null ? 0 : Integer.parseInt(sub[4]);
		int count = count(p, t, s, r);
		if (k == null) {
			refuse = "Gói này không còn.";
		} else if (limit(k) > 0 && count >= limit(k)) {
			refuse = type >= 3 ? "Bạn đã nhận gói này rồi." : "Gói này đã hết lượt mua.";
		} else if (remaining(c, type, k) > 0) {
			refuse = "Chưa đủ điều kiện để " + (type >= 3 ? "nhận" : "mua") + " gói này.";
		} else if (p.luong < Integer.parseInt(k[6])) {
			refuse = "Không đủ lượng, cần " + k[6] + " lượng.";
		} else if (free(p.bag) < items(k).size()) {
			refuse = "Hành trang không đủ chỗ trống.";
		}
		Message m = new Message(Cmd.PHUCLOI);
		DataOutputStream w = m.writer();
		w.writeByte(4);
		if (refuse != null) {
			server.log(p, "refused: " + refuse);
			w.writeByte(0);
			w.writeUTF(refuse);
			c.send(m);
			return;
		}
		p.luong -= Integer.parseInt(k[6]);
		if (type == 0) {
			give(p, Integer.parseInt(sub[5]), Integer.parseInt(k[7]));
		}
		if (k[10].length() > 0) {
			for (String cur : k[10].split(",")) {
				String[] a = cur.split(":");
				give(p, Integer.parseInt(a[0]), Integer.parseInt(a[1]));
			}
		}
		for (StandInItem it : items(k)) {
			StandInPlayer.add(p.bag, it);
		}
		counts.put(key(p, t, s, r), count + 1);
		server.log(p, "welfare " + k[3] + " done (" + (count + 1) + "), " + p.luong + " luong left");
		server.sendBag(c);
		w.writeByte(1);
		writeTotals(c, w);
		w.writeByte(t);
		w.writeByte(s);
		w.writeByte(r);
		writeState(c, w, type, k, t, s, r);
		c.send(m);
	}

	/** Action 2: the totals, then every tab, sub-tab and package, as PhucLoi.onServerData reads them. */
	private void sendData(StandInClient c) throws IOException {
		Message m = new Message(Cmd.PHUCLOI);
		DataOutputStream w = m.writer();
		w.writeByte(2);
		writeTotals(c, w);
		List<String[]> tabs = server.world.rows("welfaretab");
		w.writeByte(tabs.size());
		for (int t = 0; t < tabs.size(); t++) {
			w.writeUTF(tabs.get(t)[2]);
			int sc = 0;
			while (sub(t, sc) != null) {
				sc++;
			}
			w.writeByte(sc);
			for (int s = 0; s < sc; s++) {
				String[] sub = sub(t, s);
				int type = Integer.parseInt(sub[4]);
				w.writeUTF(sub[3]);
				w.writeByte(type);
				w.writeInt(Integer.parseInt(sub[5]));
				List<String[]> pkgs = pkgs(t, s);
				w.writeByte(pkgs.size());
				for (int r = 0; r < pkgs.size(); r++) {
					String[] k = pkgs.get(r);
					writeState(c, w, type, k, t, s, r);
					String[] curs = k[10].length() == 0 ? new String[0] : k[10].split(",");
					w.writeByte(curs.length);
					for (String cur : curs) {
						String[] a = cur.split(":");
						w.writeInt(Integer.parseInt(a[0]));
						w.writeInt(Integer.parseInt(a[1]));
					}
					List<StandInItem> items = items(k);
					w.writeByte(items.size());
					for (StandInItem it : items) {
						StandInItem.write(w, it);
					}
				}
			}
		}
		c.send(m);
	}

	private void writeTotals(StandInClient c, DataOutputStream w) throws IOException {
		w.writeLong(c.player.luong);
		w.writeLong(online(c));
		w.writeLong(deposit(c.player, true));
		w.writeLong(deposit(c.player, false));
	}

	/** A package's fields up to its rewards: name, texts, price, value, bought, count, limit, condition. */
	private void writeState(StandInClient c, DataOutputStream w, int type, String[] k, int t, int s, int r) throws IOException {
		int count = count(c.player, t, s, r);
		long left = remaining(c, type, k);
		w.writeUTF(k[3]);
		w.writeUTF(k[4]);
		w.writeUTF(k[5]);
		w.writeInt(Integer.parseInt(k[6]));
		w.writeInt(Integer.parseInt(k[7]));
		w.writeBoolean(limit(k) > 0 && count >= limit(k));
		w.writeInt(count);
		w.writeInt(limit(k));
		w.writeBoolean(left == 0);
		w.writeLong(left);
	}

	/** What the condition still lacks: online ms for types 0 to 3, Coin of this month's or all deposits for 4 and 5. */
	private long remaining(StandInClient c, int type, String[] k) {
		long need = Long.parseLong(k[9]);
		long have = type == 4 ? deposit(c.player, true) : type == 5 ? deposit(c.player, false) : online(c);
		if (type <= 3) {
			need *= 1000L;
		}
		return Math.max(0L, need - have);
	}

	private long online(StandInClient c) {
		Long start = since.get(c);
		return start == null ? 0L : System.currentTimeMillis() - start;
	}

	/** The player's deposits (deposit|player|time|amount), all or only this calendar month's. */
	private long deposit(StandInPlayer p, boolean month) {
		Calendar now = Calendar.getInstance(), at = Calendar.getInstance();
		long sum = 0;
		for (String[] f : server.world.rows("deposit")) {
			if (!f[1].equals(p.name)) {
				continue;
			}
			at.setTimeInMillis(server.world.startTime + Long.parseLong(f[2]) * 1000L);
			if (!month || at.get(Calendar.YEAR) == now.get(Calendar.YEAR) && at.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
				sum += Long.parseLong(f[3]);
			}
		}
		return sum;
	}

	/** Currency by icon: 300010 xu, 493 yen, any other luong. */
	private static void give(StandInPlayer p, int icon, int amount) {
		if (icon == 300010) {
			p.xu += amount;
		} else if (icon == 493) {
			p.yen += amount;
		} else {
			p.luong += amount;
		}
	}

	private String[] sub(int t, int s) {
		for (String[] f : server.world.rows("welfaresub")) {
			if (Integer.parseInt(f[1]) == t && Integer.parseInt(f[2]) == s) {
				return f;
			}
		}
		return null;
	}

	private List<String[]> pkgs(int t, int s) {
		List<String[]> r = new ArrayList<String[]>();
		for (String[] f : server.world.rows("welfarepkg")) {
			if (Integer.parseInt(f[1]) == t && Integer.parseInt(f[2]) == s) {
				r.add(f);
			}
		}
		return r;
	}

	/** The item rewards: templateId/quantity/upgrade/sys/lock/opt:param,... separated by ';'. */
	private static List<StandInItem> items(String[] k) {
		List<StandInItem> r = new ArrayList<StandInItem>();
		if (k.length > 11 && k[11].length() > 0) {
			for (String it : k[11].split(";")) {
				r.add(StandInItem.parse(it.split("/", -1), 0));
			}
		}
		return r;
	}

	private static int limit(String[] k) {
		return Integer.parseInt(k[8]);
	}

	private static int free(StandInItem[] store) {
		int n = 0;
		for (StandInItem it : store) {
			if (it == null) {
				n++;
			}
		}
		return n;
	}

	private static String key(StandInPlayer p, int t, int s, int r) {
		return p.name + "|" + t + "|" + s + "|" + r;
	}

	private int count(StandInPlayer p, int t, int s, int r) {
		Integer n = counts.get(key(p, t, s, r));
		return n == null ? 0 : n;
	}
}
