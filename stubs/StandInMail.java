/*
 * Stand-in game server (not the real server): the part that serves Mail requests. It keeps each
 * player's mails (the mail records of the world file, and those other parts send with add()),
 * sends the list as TinNhanMail reads it, marks mails read and claimed, pays the claimed
 * currencies and items into the player's bag, and deletes by the client's rule.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StandInMail {
	/** The icon ids TinNhan names the currencies by. */
	static final int ICON_XU = 492, ICON_YEN = 493, ICON_LUONG = 300009;
	/** How long a mail sent by add() lasts. */
	static final long ADDED_LIFE = 7L * 24 * 3600 * 1000;

	public static final class Mail {
		public int id;
		public StandInPlayer to;
		public String sender, title, content;
		/** Times in ms; expireAt 0 never expires. */
		public long receivedAt, expireAt;
		public int xu, yen, luong;
		public final List<StandInItem> items = new ArrayList<StandInItem>();
		public boolean read, claimed;

		boolean hasAttachment() {
			return xu > 0 || yen > 0 || luong > 0 || items.size() > 0;
		}
	}

	private final StandInServer server;
	/** Every player's mails, newest last. */
	public final List<Mail> mails = new ArrayList<Mail>();
	private int nextId = 1;

	StandInMail(StandInServer server) {
		this.server = server;
		// mail|player|sender|title|content|time|expiry|xu|yen|luong|then six fields per item
		for (String[] f : server.world.rows("mail")) {
			Mail m = new Mail();
			m.id = nextId++;
			m.to = server.world.player(f[1]);
			m.sender = f[2];
			m.title = f[3];
			m.content = f[4].replace("\\n", "\n");
			m.receivedAt = server.world.startTime + Long.parseLong(f[5]) * 1000L;
			m.expireAt = f[6].equals("never") ? 0L : server.world.startTime + Long.parseLong(f[6]) * 1000L;
			m.xu = Integer.parseInt(f[7]);
			m.yen = Integer.parseInt(f[8]);
			m.luong = Integer.parseInt(f[9]);
			for (int i = 10; i + 4 < f.length; i += 6) {
				m.items.add(StandInItem.parse(f, i));
			}
			mails.add(m);
		}
	}

	/** Sends a mail with an item (or none) to a player; for the other parts of the stand-in. */
	public Mail add(StandInPlayer to, String sender, String title, String content, StandInItem item) {
		return add(to, sender, title, content, 0, 0, 0, item);
	}

	/** Sends a mail with currencies and an item (or none); an online player gets the new list. */
	public Mail add(StandInPlayer to, String sender, String title, String content, int xu, int yen, int luong, StandInItem item) {
		Mail m = new Mail();
		m.id = nextId++;
		m.to = to;
		m.sender = sender;
		m.title = title;
		m.content = content;
		m.receivedAt = System.currentTimeMillis();
		m.expireAt = m.receivedAt + ADDED_LIFE;
		m.xu = xu;
		m.yen = yen;
		m.luong = luong;
		if (item != null) {
			m.items.add(item);
		}
		mails.add(m);
		server.log(to, "mail " + m.id + " from " + sender + ": " + title);
		if (to.client != null) {
			to.client.info("Bạn có thư mới: " + title);
			sendList(to.client);
		}
		return m;
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		StandInPlayer p = c.player;
		removeExpired();
		int action = in.readByte();
		switch (action) {
		case 0:
			server.log(p, "mail list");
			sendList(c);
			break;
		case 1: {
			Mail m = find(p, in.readInt());
			server.log(p, "mail open " + (m == null ? "(none)" : m.id));
			if (m != null) {
				m.read = true;
				reply(c, 2, m.id);
			}
			break;
		}
		case 2:
			claim(c, find(p, in.readInt()));
			break;
		case 3: {
			Mail m = find(p, in.readInt());
			server.log(p, "mail delete " + (m == null ? "(none)" : m.id));
			mails.remove(m);
			break;
		}
		case 4:
		case 5: {
			int deleted = 0;
			for (int i = mails.size() - 1; i >= 0; i--) {
				Mail m = mails.get(i);
				// the client's rule: all, or those claimed or read without attachment
				if (m.to == p && (action == 5 || m.claimed || !m.hasAttachment() && m.read)) {
					mails.remove(i);
					deleted++;
				}
			}
			server.log(p, (action == 5 ? "mail delete all: " : "mail delete claimed: ") + deleted);
			c.info("Đã xóa " + deleted + " thư.");
			break;
		}
		default:
			server.log(p, "unknown mail action " + action);
		}
	}

	private void claim(StandInClient c, Mail m) throws IOException {
		StandInPlayer p = c.player;
		if (m == null || m.claimed || !m.hasAttachment()) {
			server.log(p, "mail claim refused: " + (m == null ? "no such mail" : "nothing to claim"));
			c.info("Thư này không có gì để nhận.");
			sendList(c);
			return;
		}
		// the items go into a copy of the bag first, so a full bag takes nothing
		StandInItem[] bag = new StandInItem[p.bag.length];
		for (int i = 0; i < bag.length; i++) {
			bag[i] = p.bag[i] == null ? null : p.bag[i].copy(p.bag[i].quantity);
		}
		for (StandInItem it : m.items) {
			if (!StandInPlayer.add(bag, it.copy(it.quantity))) {
				server.log(p, "mail claim " + m.id + " refused: bag full");
				c.info("Hành trang không đủ chỗ trống.");
				sendList(c);
				return;
			}
		}
		p.bag = bag;
		p.xu += m.xu;
		p.yen += m.yen;
		p.luong += m.luong;
		m.claimed = true;
		m.read = true;
		server.log(p, "mail claim " + m.id + ": " + m.xu + " xu, " + m.yen + " yen, " + m.luong + " luong, " + m.items.size() + " item(s)");
		reply(c, 3, m.id);
		server.sendBag(c);
		c.info("Đã nhận quà trong thư: " + m.title);
	}

	/** The player's mails, newest first, as TinNhanMail.readMailList reads them. */
	void sendList(StandInClient c) {
		try {
			writeList(c);
		} catch (IOException e) {
		}
	}

	private void writeList(StandInClient c) throws IOException {
		List<Mail> own = new ArrayList<Mail>();
		for (int i = mails.size() - 1; i >= 0 && own.size() < 255; i--) {
			if (mails.get(i).to == c.player) {
				own.add(mails.get(i));
			}
		}
		Message msg = new Message(Cmd.MAIL);
		DataOutputStream w = msg.writer();
		w.writeByte(1);
		w.writeByte(own.size());
		for (Mail m : own) {
			w.writeInt(m.id);
			w.writeUTF(m.title);
			w.writeBoolean(m.read);
			w.writeBoolean(m.hasAttachment());
			w.writeBoolean(m.claimed);
			w.writeLong(m.receivedAt);
			w.writeLong(m.expireAt);
			w.writeUTF(m.sender);
			w.writeUTF(m.content);
			int[][] money = {{ICON_XU, m.xu}, {ICON_YEN, m.yen}, {ICON_LUONG, m.luong}};
			int n = 0;
			for (int[] x : money) {
				n += x[1] > 0 ? 1 : 0;
			}
			w.writeByte(n);
			for (int[] x : money) {
				if (x[1] > 0) {
					w.writeInt(x[0]);
					w.writeInt(x[1]);
				}
			}
			w.writeByte(m.items.size());
			for (StandInItem it : m.items) {
				StandInItem.write(w, it);
			}
		}
		c.send(msg);
	}

	private void reply(StandInClient c, int action, int id) throws IOException {
		Message msg = new Message(Cmd.MAIL);
		msg.writer().writeByte(action);
		msg.writer().writeInt(id);
		c.send(msg);
	}

	private Mail find(StandInPlayer p, int id) {
		for (Mail m : mails) {
			if (m.id == id && m.to == p) {
				return m;
			}
		}
		return null;
	}

	private void removeExpired() {
		long now = System.currentTimeMillis();
		for (int i = mails.size() - 1; i >= 0; i--) {
			Mail m = mails.get(i);
			if (m.expireAt > 0L && m.expireAt <= now) {
				mails.remove(i);
			}
		}
	}
}
