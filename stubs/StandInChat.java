/*
 * Stand-in game server (not the real server): the part that serves Chat requests. It delivers
 * each channel's line to the players on it (public: same map and zone, world: everyone, clan:
 * same clan, party: same party) and a private line to the partner with an echo to the sender,
 * with the linked item's data; it sends the chest, a player's info, and forms parties.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StandInChat {
	private final StandInServer server;
	/** The parties formed so far, each a list of its members. */
	private final List<List<StandInPlayer>> parties = new ArrayList<List<StandInPlayer>>();

	StandInChat(StandInServer server) {
		this.server = server;
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		StandInPlayer p = c.player;
		switch (cmd) {
		case Cmd.CHAT_PUBLIC:
		case Cmd.CHAT_WORLD:
		case Cmd.CHAT_CLAN:
		case Cmd.CHAT_PARTY: {
			String text = in.readUTF();
			StandInItem item = linked(p, in.readByte(), in.readShort());
			server.log(p, "chat " + cmd + ": " + text + (item != null ? " [item " + item.templateId + "]" : ""));
			if (cmd == Cmd.CHAT_WORLD && p.level < 10) {
				c.info("Yêu cầu đạt cấp độ 10 để phát ngôn");
				break;
			}
			if (cmd == Cmd.CHAT_CLAN && p.clan.length() == 0) {
				c.info("Hiện không có gia tộc");
				break;
			}
			List<StandInPlayer> party = party(p);
			if (cmd == Cmd.CHAT_PARTY && party == null) {
				c.info("Hiện không có nhóm");
				break;
			}
			for (StandInClient o : server.clients) {
				StandInPlayer q = o.player;
				if (cmd == Cmd.CHAT_WORLD || cmd == Cmd.CHAT_PUBLIC && q.map == p.map && q.zone == p.zone
						|| cmd == Cmd.CHAT_CLAN && q.clan.equals(p.clan) || cmd == Cmd.CHAT_PARTY && party.contains(q)) {
					o.send(line(cmd, null, p, text, item));
				}
			}
			break;
		}
		case Cmd.CHAT_PRIVATE: {
			String to = in.readUTF();
			String text = in.readUTF();
			StandInItem item = linked(p, in.readByte(), in.readShort());
			server.log(p, "private to " + to + ": " + text + (item != null ? " [item " + item.templateId + "]" : ""));
			StandInClient o = server.online(to);
			if (o == null) {
				c.info(to + " không trực tuyến.");
				break;
			}
			o.send(line(cmd, p.name, p, text, item));
			if (o != c) {
				c.send(line(cmd, to, p, text, item));
			}
			break;
		}
		case Cmd.ITEM_BOX: {
			int store = in.readByte();
			server.log(p, "items of store " + store);
			if (store != 4) {
				c.info("Không có kho này.");
				break;
			}
			Message m = new Message(Cmd.ITEM_BOX);
			StandInItem.writeAll(m.writer(), p.box);
			c.send(m);
			break;
		}
		case Cmd.PLAYER_INFO: {
			String name = in.readUTF();
			server.log(p, "info of " + name);
			StandInPlayer q = server.world.player(name);
			if (q == null) {
				c.info("Không tìm thấy " + name + ".");
				break;
			}
			Message m = new Message(Cmd.PLAYER_INFO);
			m.writer().writeUTF(q.name);
			m.writer().writeByte(q.level);
			m.writer().writeShort(q.head);
			m.writer().writeUTF(q.clan);
			m.writer().writeBoolean(q.client != null);
			if (q.client != null) {
				m.writer().writeShort(q.map);
				m.writer().writeByte(q.zone);
			}
			c.send(m);
			break;
		}
		case Cmd.PARTY: {
			String name = in.readUTF();
			server.log(p, "party invite to " + name);
			StandInClient o = server.online(name);
			List<StandInPlayer> party = party(p);
			if (o == null || o == c) {
				c.info(name + " không trực tuyến.");
				break;
			}
			if (party != null && party.contains(o.player)) {
				c.info(name + " đã ở trong nhóm.");
				break;
			}
			if (party(o.player) != null) {
				c.info(name + " đã có nhóm khác.");
				break;
			}
			if (party == null) {
				party = new ArrayList<StandInPlayer>();
				party.add(p);
				parties.add(party);
			}
			party.add(o.player);
			Message m = new Message(Cmd.PARTY);
			m.writer().writeByte(party.size());
			for (StandInPlayer q : party) {
				m.writer().writeUTF(q.name);
				m.writer().writeByte(q.level);
				m.writer().writeShort(q.head);
			}
			Message alert = new Message(Cmd.CHAT_SERVER);
			alert.writer().writeByte(1);
			alert.writer().writeUTF(name + " đã vào nhóm của " + party.get(0).name + ".");
			for (StandInPlayer q : party) {
				if (q.client != null) {
					q.client.send(m);
					q.client.send(alert);
				}
			}
			break;
		}
		}
	}

	/** The item a line links to: 0 = bag, 1 = chest, 2 = body, at that slot; null for none. */
	private static StandInItem linked(StandInPlayer p, int source, int index) {
		StandInItem[] store = source == 0 ? p.bag : source == 1 ? p.box : source == 2 ? p.body_ : null;
		return store != null && index >= 0 && index < store.length ? store[index] : null;
	}

	/** A chat line as Controller reads it: [partner], speaker, level, head, text, item. */
	private static Message line(byte cmd, String partner, StandInPlayer from, String text, StandInItem item) throws IOException {
		Message m = new Message(cmd);
		if (partner != null) {
			m.writer().writeUTF(partner);
		}
		m.writer().writeUTF(from.name);
		m.writer().writeByte(from.level);
		m.writer().writeShort(from.head);
		m.writer().writeUTF(text);
		StandInItem.write(m.writer(), item);
		return m;
	}

	private List<StandInPlayer> party(StandInPlayer p) {
		for (List<StandInPlayer> party : parties) {
			if (party.contains(p)) {
				return party;
			}
		}
		return null;
	}
}
