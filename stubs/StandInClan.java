/*
 * Stand-in game server (not the real server): the part that serves Clan requests. It keeps the
 * clans and each clan's join requests from the world file's clan and clanrequest records.
 * Actions: 1 the list, 2 apply to a clan, 3 the requests of the player's clan, 4 accept or reject
 * one, 5 clear them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StandInClan {
	private static final String NO_RANK = "Chỉ Trưởng lão , Tộc Phó , Tộc Trưởng dùng tính năng này .";
	private final StandInServer server;
	final List<Clan> clans = new ArrayList<Clan>();
	private int nextId = 1000;

	static final class Clan {
		String name, leader;
		int level, members, maxMembers;
		final List<Request> requests = new ArrayList<Request>();
	}

	static final class Request {
		int playerId, classId, level;
		String name;
	}

	StandInClan(StandInServer server) {
		this.server = server;
		// clan|name|level|leader|members|maxMembers
		for (String[] f : server.world.rows("clan")) {
			Clan k = new Clan();
			k.name = f[1];
			k.level = Integer.parseInt(f[2]);
			k.leader = f[3];
			k.members = Integer.parseInt(f[4]);
			k.maxMembers = Integer.parseInt(f[5]);
			clans.add(k);
		}
		// clanrequest|clan|name|classId|level
		for (String[] f : server.world.rows("clanrequest")) {
			StandInPlayer p = server.world.player(f[2]);
			clan(f[1]).requests.add(request(p != null ? p.id : nextId++, f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4])));
		}
	}

	private static Request request(int id, String name, int classId, int level) {
		Request r = new Request();
		r.playerId = id;
		r.name = name;
		r.classId = classId;
		r.level = level;
		return r;
	}

	Clan clan(String name) {
		for (Clan k : clans) {
			if (k.name.equals(name)) {
				return k;
			}
		}
		return null;
	}

	private static Request find(Clan k, String name) {
		for (Request r : k.requests) {
			if (r.name.equals(name)) {
				return r;
			}
		}
		return null;
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		StandInPlayer p = c.player;
		Clan mine = clan(p.clan);
		int action = in.readByte();
		if (action == 1) {
			server.log(p, "clan list");
			Message m = new Message(Cmd.CLAN);
			DataOutputStream w = m.writer();
			w.writeByte(1);
			w.writeInt(clans.size());
			w.writeShort(clans.size());
			for (Clan k : clans) {
				w.writeUTF(k.name);
				w.writeShort(k.level);
				w.writeUTF(k.leader);
				w.writeShort(k.members);
				w.writeShort(k.maxMembers);
			}
			c.send(m);
		} else if (action == 2) {
			String name = in.readUTF();
			server.log(p, "apply to clan " + name);
			Clan k = clan(name);
			if (p.clan.length() > 0) {
				c.info("Bạn đã có gia tộc rồi.");
			} else if (k == null) {
				c.info("Không có gia tộc " + name + ".");
			} else if (find(k, p.name) != null) {
				c.info("Bạn đã nộp đơn vào gia tộc " + name + " rồi.");
			} else if (k.members >= k.maxMembers) {
				c.info("Gia tộc " + name + " đã đầy.");
			} else {
				k.requests.add(request(p.id, p.name, p.classId, p.level));
				c.info("Đã gửi đơn xin vào gia tộc " + name + ".");
			}
		} else if (action == 3) {
			server.log(p, "clan join requests");
			List<Request> list = mine != null ? mine.requests : new ArrayList<Request>();
			Message m = new Message(Cmd.CLAN);
			DataOutputStream w = m.writer();
			w.writeByte(3);
			w.writeShort(list.size());
			for (Request r : list) {
				w.writeInt(r.playerId);
				w.writeByte(r.classId);
				w.writeUTF(r.name);
				w.writeShort(r.level);
			}
			c.send(m);
		} else if (action == 4) {
			String name = in.readUTF();
			boolean accept = in.readBoolean();
			server.log(p, (accept ? "accept " : "reject ") + name);
			Request r = mine != null ? find(mine, name) : null;
			StandInPlayer q = server.world.player(name);
			if (mine == null || p.clanRank < 2 || p.clanRank > 4) {
				c.info(NO_RANK);
			} else if (r == null) {
				c.info("Không còn đơn của " + name + ".");
			} else if (!accept) {
				mine.requests.remove(r);
				c.info("Đã từ chối đơn của " + name + ".");
				if (q != null && q.client != null) {
					q.client.info("Gia tộc " + mine.name + " đã từ chối đơn của bạn.");
				}
			} else if (mine.members >= mine.maxMembers) {
				c.info("Gia tộc đã đầy.");
			} else if (q != null && q.clan.length() > 0) {
				mine.requests.remove(r);
				c.info(name + " đã có gia tộc khác.");
			} else {
				mine.requests.remove(r);
				mine.members++;
				if (q != null) {
					for (Clan k : clans) {
						k.requests.remove(find(k, name));
					}
					q.clan = mine.name;
					q.clanRank = 1;
					if (q.client != null) {
						server.sendMe(q.client);
						q.client.info("Bạn đã được nhận vào gia tộc " + mine.name + ".");
					}
				}
				c.info("Đã nhận " + name + " vào gia tộc.");
			}
		} else if (action == 5) {
			server.log(p, "clear clan join requests");
			if (mine == null || p.clanRank < 2 || p.clanRank > 4) {
				c.info(NO_RANK);
			} else {
				c.info("Đã xóa " + mine.requests.size() + " đơn xin vào gia tộc.");
				mine.requests.clear();
			}
		} else {
			server.log(p, "unknown clan action " + action);
		}
	}
}
