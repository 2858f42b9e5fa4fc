/*
 * Stand-in game server (not the real server): the part that serves Activity requests: the news
 * pages, the day's activities with their points and milestones, and the check-in days, all from
 * the world file; claims and check-ins are kept per player while it runs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInActivity {
	private final StandInServer server;
	/** Per player: the milestone indexes claimed and the check-in days (1-based) done. */
	private final Map<StandInPlayer, Set<Integer>> claimed = new HashMap<StandInPlayer, Set<Integer>>();
	private final Map<StandInPlayer, Set<Integer>> checked = new HashMap<StandInPlayer, Set<Integer>>();

	StandInActivity(StandInServer server) {
		this.server = server;
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		StandInPlayer p = c.player;
		int action = in.readByte();
		if (action == 0) {
			int tab = in.readByte(), sub = in.readByte();
			server.log(p, "activity data tab " + tab + " sub " + sub);
			if (tab == 0) {
				sendNews(c, sub);
			} else if (tab == 1 && sub == 0) {
				sendActivities(c);
			} else if (tab == 1 && sub == 1) {
				sendCheckin(c);
			} else {
				c.info("Không có mục này.");
			}
		} else if (action == 2) {
			int idx = in.readByte();
			server.log(p, "activity claim milestone " + idx);
			result(c, claim(c, idx));
		} else if (action == 3) {
			int idx = in.readByte();
			server.log(p, "activity check-in day " + (idx + 1));
			result(c, checkin(c, idx + 1));
		} else {
			server.log(p, "activity unknown action " + action);
		}
	}

	private Message data(int type) throws IOException {
		Message m = new Message(Cmd.HOATDONG);
		m.writer().writeByte(1);
		m.writer().writeByte(type);
		return m;
	}

	private void result(StandInClient c, String text) throws IOException {
		Message m = new Message(Cmd.HOATDONG);
		m.writer().writeByte(2);
		m.writer().writeUTF(text);
		c.send(m);
	}

	/** news|title|line;line: every title, then the asked page's lines. */
	private void sendNews(StandInClient c, int page) throws IOException {
		List<String[]> news = server.world.rows("news");
		Message m = data(0);
		m.writer().writeByte(news.size());
		for (String[] n : news) {
			m.writer().writeUTF(n[1]);
		}
		m.writer().writeUTF(page >= 0 && page < news.size() ? news.get(page)[2].replace(';', '\n') : "");
		c.send(m);
	}

	/** activity|player|name|done|times|points: the points count once done reaches times. */
	private List<String[]> activities(StandInPlayer p) {
		List<String[]> r = new ArrayList<String[]>();
		for (String[] a : server.world.rows("activity")) {
			if (a[1].equals(p.name)) {
				r.add(a);
			}
		}
		return r;
	}

	private int points(StandInPlayer p) {
		int total = 0;
		for (String[] a : activities(p)) {
			if (Integer.parseInt(a[3]) >= Integer.parseInt(a[4])) {
				total += Integer.parseInt(a[5]);
			}
		}
		return total;
	}

	private static Set<Integer> of(Map<StandInPlayer, Set<Integer>> m, StandInPlayer p) {
		Set<Integer> s = m.get(p);
		if (s == null) {
			s = new HashSet<Integer>();
			m.put(p, s);
		}
		return s;
	}

	private void sendActivities(StandInClient c) throws IOException {
		StandInPlayer p = c.player;
		List<String[]> ms = server.world.rows("milestone");
		Set<Integer> done = of(claimed, p);
		Message m = data(2);
		DataOutputStream w = m.writer();
		w.writeInt(points(p));
		w.writeByte(ms.size());
		for (String[] s : ms) {
			w.writeInt(Integer.parseInt(s[1]));
		}
		w.writeByte(ms.size());
		for (String[] s : ms) {
			w.writeInt(Integer.parseInt(s[2]));
		}
		w.writeByte(ms.size());
		for (int i = 0; i < ms.size(); i++) {
			w.writeBoolean(done.contains(i));
		}
		List<String[]> acts = activities(p);
		w.writeByte(acts.size());
		for (String[] a : acts) {
			w.writeUTF(a[2]);
			w.writeUTF(a[3] + "/" + a[4]);
			w.writeUTF(a[5]);
			w.writeByte(Integer.parseInt(a[3]) >= Integer.parseInt(a[4]) ? 2 : 0);
		}
		c.send(m);
	}

	private String claim(StandInClient c, int idx) {
		List<String[]> ms = server.world.rows("milestone");
		if (idx <= 0 || idx >= ms.size()) {
			return "Mốc nhận không hợp lệ.";
		}
		String[] s = ms.get(idx);
		int need = Integer.parseInt(s[1]);
		if (points(c.player) < need) {
			return "Bạn cần đạt " + need + " điểm để nhận mốc này.";
		}
		if (!of(claimed, c.player).add(idx)) {
			return "Bạn đã nhận mốc " + need + " điểm rồi.";
		}
		return "Nhận mốc " + need + " điểm: " + give(c, s, 3) + ".";
	}

	/** checkin|player|today|day,day: today's day of the cycle and the days already done. */
	private int today(StandInPlayer p) {
		for (String[] r : server.world.rows("checkin")) {
			if (r[1].equals(p.name)) {
				if (!checked.containsKey(p)) {
					Set<Integer> s = of(checked, p);
					for (String d : r[3].split(",")) {
						if (d.length() > 0) {
							s.add(Integer.parseInt(d));
						}
					}
				}
				return Integer.parseInt(r[2]);
			}
		}
		return 1;
	}

	private void sendCheckin(StandInClient c) throws IOException {
		StandInPlayer p = c.player;
		int today = today(p);
		Set<Integer> done = of(checked, p);
		List<String[]> days = server.world.rows("checkinday");
		Message m = data(3);
		DataOutputStream w = m.writer();
		w.writeInt(today);
		w.writeByte(days.size());
		for (int i = 0; i < days.size(); i++) {
			// checkinday|day|reward
			String[] d = days.get(i);
			String kind = d[2];
			if (kind.equals("item")) {
				StandInItem it = StandInItem.parse(d, 3);
				w.writeByte(0);
				w.writeShort(it.templateId);
				w.writeInt(it.quantity);
				w.writeBoolean(it.lock);
				w.writeByte(it.upgrade);
				w.writeByte(it.sys);
				w.writeByte(it.options.length);
				for (int[] o : it.options) {
					w.writeByte(o[0]);
					w.writeInt(o[1]);
				}
			} else {
				w.writeByte(kind.equals("xu") ? 1 : kind.equals("yen") ? 2 : 3);
				w.writeInt(Integer.parseInt(d[3]));
			}
			int day = i + 1;
			w.writeByte(done.contains(day) ? 2 : day == today ? 1 : day < today ? 3 : 0);
		}
		c.send(m);
	}

	private String checkin(StandInClient c, int day) {
		int today = today(c.player);
		List<String[]> days = server.world.rows("checkinday");
		if (day < 1 || day > days.size()) {
			return "Không có ngày điểm danh này.";
		}
		if (day > today) {
			return "Chưa đến ngày " + day + ", chưa thể điểm danh.";
		}
		if (of(checked, c.player).contains(day)) {
			return "Ngày " + day + " bạn đã điểm danh rồi.";
		}
		if (day < today) {
			return "Đã bỏ lỡ ngày " + day + ", không thể điểm danh bù.";
		}
		of(checked, c.player).add(day);
		return "Điểm danh ngày " + day + ": " + give(c, days.get(day - 1), 2) + ".";
	}

	/** The item's name from the client's item table (id|type|name|...). */
	private static String itemName(int templateId) {
		try {
			java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
					StandInActivity.class.getResourceAsStream("/data/items.txt"), "UTF-8"));
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.split("\\|");
				if (f.length > 2 && f[0].equals(String.valueOf(templateId))) {
					return f[2];
				}
			}
		} catch (Exception e) {
		}
		return "vật phẩm " + templateId;
	}

	/** Gives the reward in f[from..] (xu|n, yen|n, luong|n or item|...) and sends the bag. */
	private String give(StandInClient c, String[] f, int from) {
		StandInPlayer p = c.player;
		String kind = f[from];
		String text;
		if (kind.equals("item")) {
			StandInItem it = StandInItem.parse(f, from + 1);
			if (!StandInPlayer.add(p.bag, it)) {
				c.info("Hành trang đã đầy.");
			}
			text = itemName(it.templateId) + " x" + it.quantity;
		} else {
			int n = Integer.parseInt(f[from + 1]);
			if (kind.equals("xu")) {
				p.xu += n;
			} else if (kind.equals("yen")) {
				p.yen += n;
			} else {
				p.luong += n;
			}
			text = n + " " + (kind.equals("xu") ? "xu" : kind.equals("yen") ? "yên" : "lượng");
		}
		server.sendBag(c);
		return text;
	}
}
