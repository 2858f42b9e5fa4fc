/*
 * Stand-in game server (not the real server): listens on 127.0.0.1 at the given port, gives each
 * connection the next free player of its world file, answers each request from its state, and
 * logs each request it answers. Start: java StandInServer PORT [WORLD_FILE]
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class StandInServer implements Runnable {
	public final StandInWorld world;
	private final ServerSocket serverSocket;
	public final List<StandInClient> clients = new ArrayList<StandInClient>();
	private volatile boolean running = true;
	public final StandInChat chat;
	public final StandInMail mail;
	public final StandInClan clan;
	public final StandInAuction auction;
	public final StandInRanking ranking;
	public final StandInWelfare welfare;
	public final StandInActivity activity;
	public final StandInDCTK dctk;
	public final StandInAuto auto;

	public StandInServer(int port, String worldPath) throws IOException {
		world = new StandInWorld(worldPath);
		serverSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		chat = new StandInChat(this);
		mail = new StandInMail(this);
		clan = new StandInClan(this);
		auction = new StandInAuction(this);
		ranking = new StandInRanking(this);
		welfare = new StandInWelfare(this);
		activity = new StandInActivity(this);
		dctk = new StandInDCTK(this);
		auto = new StandInAuto(this);
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/world.txt");
		s.log(null, "listening on 127.0.0.1:" + s.getPort());
		s.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Starts accepting and the one-second ticker, each on its own thread. */
	public StandInServer start() {
		new Thread(this, "stand-in").start();
		Thread ticker = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
					synchronized (world) {
						auction.tick();
						dctk.tick();
						auto.tick();
					}
				}
			}
		}, "stand-in ticker");
		ticker.setDaemon(true);
		ticker.start();
		return this;
	}

	public void run() {
		while (running) {
			try {
				Socket s = serverSocket.accept();
				StandInPlayer p = null;
				synchronized (world) {
					for (StandInPlayer q : world.players) {
						if (q.client == null) {
							p = q;
							break;
						}
					}
					if (p == null) {
						log(null, "no free player for a new connection");
						s.close();
						continue;
					}
					p.client = new StandInClient(this, s, p);
				}
				new Thread(p.client, "stand-in " + p.name).start();
			} catch (IOException e) {
				if (running) {
					log(null, "accept failed: " + e);
				}
			}
		}
	}

	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		synchronized (world) {
			for (StandInClient c : new ArrayList<StandInClient>(clients)) {
				c.close();
			}
		}
	}

	public void log(StandInPlayer p, String what) {
		System.out.println("[stand-in] " + (p == null ? "" : p.name + ": ") + what);
	}

	void onJoin(StandInClient c) throws IOException {
		synchronized (world) {
			clients.add(c);
			log(c.player, "joined");
			welfare.joined(c);
			sendMe(c);
			sendMap(c);
			sendCharsToMap(c.player.map, c.player.zone);
		}
	}

	void onLeave(StandInClient c) {
		synchronized (world) {
			if (clients.remove(c)) {
				c.player.client = null;
				log(c.player, "left");
				sendCharsToMap(c.player.map, c.player.zone);
			}
		}
	}

	/** Hands a request to the part that serves it. */
	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		synchronized (world) {
			StandInPlayer p = c.player;
			switch (cmd) {
			case Cmd.MOVE:
				p.x = in.readShort();
				p.y = in.readShort();
				log(p, "move to " + p.x + "," + p.y);
				for (StandInClient o : clients) {
					if (o != c && o.player.map == p.map && o.player.zone == p.zone) {
						Message m = new Message(Cmd.MOVE);
						m.writer().writeInt(p.id);
						m.writer().writeShort(p.x);
						m.writer().writeShort(p.y);
						o.send(m);
					}
				}
				break;
			case Cmd.CHANGE_MAP: {
				int map = in.readShort();
				log(p, "change map to " + map);
				if (world.rows("map").size() <= map || map < 0) {
					c.info("Không có bản đồ này.");
					break;
				}
				moveTo(c, map, 0);
				break;
			}
			case Cmd.CHANGE_ZONE: {
				int zone = in.readByte();
				log(p, "change zone to " + zone);
				int zones = Integer.parseInt(world.rows("map").get(p.map)[3]);
				if (zone < 0 || zone >= zones) {
					c.info("Khu này không có.");
					break;
				}
				moveTo(c, p.map, zone);
				break;
			}
			case Cmd.CHAT_PUBLIC:
			case Cmd.CHAT_WORLD:
			case Cmd.CHAT_CLAN:
			case Cmd.CHAT_PARTY:
			case Cmd.CHAT_PRIVATE:
			case Cmd.ITEM_BOX:
			case Cmd.PLAYER_INFO:
			case Cmd.PARTY:
				chat.handle(c, cmd, in);
				break;
			case Cmd.MAIL:
				mail.handle(c, cmd, in);
				break;
			case Cmd.CLAN:
				clan.handle(c, cmd, in);
				break;
			case Cmd.AUCTION_LIST:
			case Cmd.AUCTION_BID:
			case Cmd.AUCTION_BUYOUT:
				auction.handle(c, cmd, in);
				break;
			case Cmd.RANKING:
				ranking.handle(c, cmd, in);
				break;
			case Cmd.PHUCLOI:
				welfare.handle(c, cmd, in);
				break;
			case Cmd.HOATDONG:
				activity.handle(c, cmd, in);
				break;
			case Cmd.DCTK:
				dctk.handle(c, cmd, in);
				break;
			case Cmd.ATTACK_MOB:
			case Cmd.TASK_HANDIN:
			case Cmd.USE_ITEM:
			case Cmd.RETURN_TOWN:
				auto.handle(c, cmd, in);
				break;
			default:
				log(p, "unknown request " + cmd);
			}
		}
	}

	/** Puts the player on a map and zone and tells the players of both. */
	public void moveTo(StandInClient c, int map, int zone) throws IOException {
		StandInPlayer p = c.player;
		int oldMap = p.map, oldZone = p.zone;
		p.map = map;
		p.zone = zone;
		if (oldMap != map) {
			String[] m = world.rows("map").get(map);
			p.x = Integer.parseInt(m[4]);
			p.y = Integer.parseInt(m[5]);
		}
		sendMap(c);
		sendCharsToMap(oldMap, oldZone);
		sendCharsToMap(map, zone);
	}

	/** The player's own data, as Controller reads it. */
	public void sendMe(StandInClient c) {
		try {
			StandInPlayer p = c.player;
			Message m = new Message(Cmd.ME_INFO);
			java.io.DataOutputStream w = m.writer();
			writeChar(w, p);
			w.writeByte(p.clanRank);
			w.writeInt(p.luong);
			w.writeInt(p.xu);
			w.writeInt(p.yen);
			w.writeShort(p.x);
			w.writeShort(p.y);
			w.writeBoolean(true);
			w.writeInt(p.hp);
			StandInItem.writeAll(w, p.bag);
			StandInItem.writeAll(w, p.body_);
			w.writeShort(p.taskId);
			String[] task = world.task(p.taskId);
			w.writeBoolean(task != null);
			if (task != null) {
				// task|id|name|step;step|count;count|detail;detail
				String[] subs = task[3].split(";"), counts = task[4].split(";"), details = task[5].split(";");
				w.writeByte(1);
				w.writeUTF(task[2]);
				w.writeByte(subs.length);
				for (int i = 0; i < subs.length; i++) {
					w.writeUTF(subs[i]);
					w.writeShort(Integer.parseInt(counts[i]));
					w.writeUTF(details[i]);
				}
				w.writeByte(p.taskIndex);
				w.writeShort(p.taskCount);
			}
			w.writeByte(p.taskOrders.size());
			for (String[] o : p.taskOrders) {
				// taskorder|player|taskId|killId|count|maxCount|name|description
				w.writeByte(Integer.parseInt(o[2]));
				w.writeShort(Integer.parseInt(o[3]));
				w.writeShort(Integer.parseInt(o[4]));
				w.writeShort(Integer.parseInt(o[5]));
				w.writeUTF(o[6]);
				w.writeUTF(o[7]);
			}
			w.writeByte(p.typeba);
			c.send(m);
		} catch (IOException e) {
		}
	}

	/** The currencies and the bag. */
	public void sendBag(StandInClient c) {
		try {
			Message m = new Message(Cmd.BAG);
			m.writer().writeInt(c.player.luong);
			m.writer().writeInt(c.player.xu);
			m.writer().writeInt(c.player.yen);
			StandInItem.writeAll(m.writer(), c.player.bag);
			c.send(m);
		} catch (IOException e) {
		}
	}

	/** The map: id, zone, the player's spot, NPCs, live mobs, trees, then the other players. */
	public void sendMap(StandInClient c) throws IOException {
		StandInPlayer p = c.player;
		Message m = new Message(Cmd.MAP_INFO);
		java.io.DataOutputStream w = m.writer();
		w.writeShort(p.map);
		w.writeByte(p.zone);
		w.writeShort(p.x);
		w.writeShort(p.y);
		List<String[]> npcs = new ArrayList<String[]>();
		for (String[] n : world.rows("npc")) {
			if (Integer.parseInt(n[1]) == p.map) {
				npcs.add(n);
			}
		}
		w.writeByte(npcs.size());
		for (String[] n : npcs) {
			// npc|map|templateId|x|y|status
			w.writeByte(Integer.parseInt(n[5]));
			w.writeShort(Integer.parseInt(n[3]));
			w.writeShort(Integer.parseInt(n[4]));
			w.writeByte(Integer.parseInt(n[2]));
		}
		List<int[]> mobs = new ArrayList<int[]>();
		for (int[] mob : world.mobs) {
			if (mob[StandInWorld.MOB_MAP] == p.map) {
				mobs.add(mob);
			}
		}
		w.writeByte(mobs.size());
		for (int[] mob : mobs) {
			w.writeShort(mob[StandInWorld.MOB_ID]);
			w.writeShort(mob[StandInWorld.MOB_TEMPLATE]);
			w.writeShort(mob[StandInWorld.MOB_X]);
			w.writeShort(mob[StandInWorld.MOB_Y]);
			w.writeInt(mob[StandInWorld.MOB_HP]);
			w.writeInt(mob[StandInWorld.MOB_MAXHP]);
		}
		List<String[]> trees = new ArrayList<String[]>();
		for (String[] t : world.rows("tree")) {
			if (Integer.parseInt(t[1]) == p.map) {
				trees.add(t);
			}
		}
		w.writeByte(trees.size());
		for (String[] t : trees) {
			// tree|map|idTree|tx|ty
			w.writeByte(Integer.parseInt(t[3]));
			w.writeByte(Integer.parseInt(t[4]));
			w.writeShort(Integer.parseInt(t[2]));
		}
		writeChars(w, p);
		c.send(m);
	}

	/** The other players on the viewer's map and zone: the online ones and the offline ones placed there. */
	private void writeChars(java.io.DataOutputStream w, StandInPlayer viewer) throws IOException {
		List<StandInPlayer> others = new ArrayList<StandInPlayer>();
		for (StandInPlayer o : world.players) {
			if (o != viewer && o.map == viewer.map && o.zone == viewer.zone) {
				others.add(o);
			}
		}
		w.writeByte(others.size());
		for (StandInPlayer o : others) {
			writeChar(w, o);
			w.writeShort(o.x);
			w.writeShort(o.y);
		}
	}

	/** What a player's own info and the map's players share: id, name, level, look, class and clan. */
	private static void writeChar(java.io.DataOutputStream w, StandInPlayer p) throws IOException {
		w.writeInt(p.id);
		w.writeUTF(p.name);
		w.writeByte(p.level);
		w.writeShort(p.head);
		w.writeShort(p.body);
		w.writeShort(p.leg);
		w.writeByte(p.classId);
		w.writeUTF(p.clan);
	}

	/** Tells everyone on a map and zone who stands there now. */
	public void sendCharsToMap(int map, int zone) {
		for (StandInClient o : new ArrayList<StandInClient>(clients)) {
			if (o.player.map == map && o.player.zone == zone) {
				try {
					Message m = new Message(Cmd.MAP_CHARS);
					writeChars(m.writer(), o.player);
					o.send(m);
				} catch (IOException e) {
				}
			}
		}
	}

	public StandInClient online(String name) {
		for (StandInClient c : clients) {
			if (c.player.name.equals(name)) {
				return c;
			}
		}
		return null;
	}
}
