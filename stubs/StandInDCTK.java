/*
 * Stand-in game server (not the real server): the part that serves DCTK requests. It runs the
 * betting rooms of the world file's dctk records (type 0 VIP, 1 Thường). A session's countdown of
 * its set length starts with its first bet; at its end eight random numbers are rolled and the
 * last digit of their sum decides Tiêu (5-9) or Kiếm (0-4) and Đao (odd) or Cung (even), as the
 * client reads them. Winning stakes pay back twice in xu; the result shows for the room's pause,
 * then the next session opens.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class StandInDCTK {
	/** The client's choice numbers. */
	static final int DAO = 0, CUNG = 1, TIEU = 2, KIEM = 3;
	private static final String[] NAMES = {"Đao", "Cung", "Tiêu", "Kiếm"};

	private final StandInServer server;
	private final List<Room> rooms = new ArrayList<Room>();
	/** The room each connection last asked about; it gets that room's pushes. */
	private final Map<StandInClient, Integer> viewers = new HashMap<StandInClient, Integer>();
	private final Random random = new Random();

	static final class Room {
		int type, seconds, pause, sessionId;
		String name;
		/** 0 while no bet has started the countdown; the end of the betting or of the result shown. */
		long endAt, resultUntil;
		int rollSum;
		int[] rolls = new int[8];
		/** Each bettor's stakes, by choice. */
		Map<StandInPlayer, long[]> stakes = new LinkedHashMap<StandInPlayer, long[]>();
		/** Past sums, oldest first. */
		List<Integer> history = new ArrayList<Integer>();
	}

	StandInDCTK(StandInServer server) {
		this.server = server;
		// dctk|type|name|seconds|pause|past sums (s;s;...)
		for (String[] f : server.world.rows("dctk")) {
			Room r = new Room();
			r.type = Integer.parseInt(f[1]);
			r.name = f[2];
			r.seconds = Integer.parseInt(f[3]);
			r.pause = Integer.parseInt(f[4]);
			if (f.length > 5 && f[5].length() > 0) {
				for (String s : f[5].split(";")) {
					r.history.add(Integer.parseInt(s));
				}
			}
			r.sessionId = r.history.size() + 1;
			rooms.add(r);
		}
	}

	private Room room(int type) {
		for (Room r : rooms) {
			if (r.type == type) {
				return r;
			}
		}
		return null;
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		StandInPlayer p = c.player;
		int action = in.readByte();
		Room r = room(in.readByte());
		if (r == null) {
			server.log(p, "dctk action " + action + " for no room");
			c.info("Không có phòng này.");
			return;
		}
		if (action == 1) {
			server.log(p, "dctk info of " + r.name);
			viewers.put(c, r.type);
			sendState(c, r);
		} else if (action == 2) {
			server.log(p, "dctk history of " + r.name);
			sendHistory(c, r);
		} else if (action == 3) {
			int choice = in.readByte();
			long money = in.readLong();
			server.log(p, "dctk bet " + money + " on " + choice + " in " + r.name);
			String refuse = null;
			if (money <= 0) {
				refuse = "Số xu đặt phải lớn hơn 0.";
			} else if (choice < 0 || choice >= NAMES.length) {
				refuse = "Hãy chọn cửa để đặt.";
			} else if (money > p.xu) {
				refuse = "Không đủ xu để đặt.";
			} else if (r.rollSum > 0) {
				refuse = "Phiên đã kết thúc, chờ phiên sau.";
			}
			if (refuse != null) {
				c.info(refuse);
				return;
			}
			p.xu -= money;
			long[] s = r.stakes.get(p);
			if (s == null) {
				s = new long[4];
				r.stakes.put(p, s);
			}
			s[choice] += money;
			if (r.endAt == 0) {
				r.endAt = System.currentTimeMillis() + r.seconds * 1000L;
			}
			server.sendBag(c);
			c.info("Đã đặt " + money + " xu vào " + NAMES[choice] + ", còn " + p.xu + " xu.");
			pushState(r);
		} else {
			server.log(p, "dctk unknown action " + action);
		}
	}

	/** Ends the sessions whose countdown ran out and opens a new one after each result's pause. */
	void tick() {
		long now = System.currentTimeMillis();
		for (Room r : rooms) {
			if (r.rollSum == 0 && r.endAt > 0 && now >= r.endAt) {
				settle(r);
				r.resultUntil = now + r.pause * 1000L;
				pushState(r);
				for (Map.Entry<StandInClient, Integer> v : viewers.entrySet()) {
					if (v.getValue() == r.type && server.clients.contains(v.getKey())) {
						sendHistory(v.getKey(), r);
					}
				}
			} else if (r.rollSum > 0 && now >= r.resultUntil) {
				r.sessionId++;
				r.rollSum = 0;
				r.endAt = 0;
				r.stakes.clear();
				server.log(null, "dctk " + r.name + " session " + r.sessionId + " opens");
				pushState(r);
			}
		}
	}

	/** Rolls, pays the winning stakes twice back and adds the result to the history. */
	private void settle(Room r) {
		r.rollSum = 0;
		for (int i = 0; i < 8; i++) {
			r.rolls[i] = 1 + random.nextInt(9);
			r.rollSum += r.rolls[i];
		}
		int digit = r.rollSum % 10;
		int tk = digit >= 5 ? TIEU : KIEM;
		int dc = digit % 2 == 1 ? DAO : CUNG;
		r.history.add(r.rollSum);
		server.log(null, "dctk " + r.name + " session " + r.sessionId + " rolls " + r.rollSum + ": " + NAMES[tk] + " | " + NAMES[dc]);
		for (Map.Entry<StandInPlayer, long[]> e : r.stakes.entrySet()) {
			StandInPlayer p = e.getKey();
			long[] s = e.getValue();
			long won = 2 * (s[tk] + s[dc]);
			p.xu += won;
			if (p.client != null) {
				server.sendBag(p.client);
				long staked = s[0] + s[1] + s[2] + s[3];
				p.client.info("Phiên " + r.sessionId + ": " + NAMES[tk] + " | " + NAMES[dc] + ", bạn " + (won > 0 ? "nhận " + won : "mất " + staked) + " xu, còn " + p.xu + " xu.");
			}
		}
	}

	private void pushState(Room r) {
		for (Map.Entry<StandInClient, Integer> v : viewers.entrySet()) {
			if (v.getValue() == r.type && server.clients.contains(v.getKey())) {
				sendState(v.getKey(), r);
			}
		}
	}

	/** Action 1, as DCTK.onMessage reads it, with the viewer's own stakes. */
	private void sendState(StandInClient c, Room r) {
		try {
			Message m = new Message(Cmd.DCTK);
			DataOutputStream w = m.writer();
			w.writeByte(1);
			w.writeByte(r.type);
			w.writeInt(r.sessionId);
			long left = r.endAt == 0 ? r.seconds * 1000L : Math.max(0, r.endAt - System.currentTimeMillis());
			w.writeShort(r.rollSum > 0 ? 0 : (int) ((left + 999) / 1000));
			long[] total = new long[4];
			int[] count = new int[4];
			for (long[] s : r.stakes.values()) {
				for (int i = 0; i < 4; i++) {
					total[i] += s[i];
					count[i] += s[i] > 0 ? 1 : 0;
				}
			}
			long[] mine = r.stakes.containsKey(c.player) ? r.stakes.get(c.player) : new long[4];
			w.writeLong(total[0] + total[1] + total[2] + total[3]);
			w.writeInt(r.stakes.size());
			w.writeLong(mine[0] + mine[1] + mine[2] + mine[3]);
			for (int i = 0; i < 4; i++) {
				w.writeLong(total[i]);
			}
			for (int i = 0; i < 4; i++) {
				w.writeInt(count[i]);
			}
			for (int i = 0; i < 4; i++) {
				w.writeLong(mine[i]);
			}
			w.writeByte(r.rollSum);
			if (r.rollSum > 0) {
				for (int i = 0; i < 8; i++) {
					w.writeByte(r.rolls[i]);
				}
			}
			c.send(m);
		} catch (IOException e) {
		}
	}

	/** Action 2: the last 60 results, oldest first, each as its Tiêu/Kiếm then Đao/Cung choice. */
	private void sendHistory(StandInClient c, Room r) {
		try {
			Message m = new Message(Cmd.DCTK);
			DataOutputStream w = m.writer();
			w.writeByte(2);
			w.writeByte(r.type);
			int from = Math.max(0, r.history.size() - 60);
			w.writeByte(r.history.size() - from);
			for (int i = from; i < r.history.size(); i++) {
				int digit = r.history.get(i) % 10;
				w.writeByte(digit >= 5 ? TIEU : KIEM);
				w.writeByte(digit % 2 == 1 ? DAO : CUNG);
			}
			c.send(m);
		} catch (IOException e) {
		}
	}
}
