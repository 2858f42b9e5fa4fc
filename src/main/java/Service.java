/*
 * Builds each client request as a Message whose first byte is a command from Cmd, writes the
 * payload field by field, and hands it to Session_ME's send queue through send. Callers reach the
 * single instance through gI. The CLAN, RANKING, PHUCLOI, HOATDONG, DCTK and MAIL commands each
 * share one command byte and tell requests apart by a leading action byte written by action, with
 * the fields after it. An exception while writing is caught and dropped, so that request is not
 * queued and the caller gets no sign of it.
 */
import java.io.DataOutputStream;

/**
 * Builds each request and queues it on the session.
 */
public final class Service {
	/**
	 * Made on the first gI call and kept from then on.
	 */
	private static Service instance;

	public static Service gI() {
		if (instance == null) {
			instance = new Service();
		}
		return instance;
	}

	/**
	 * Only adds the message to the session's queue; the Sender writes and key-codes it later, so
	 * nothing reaches the socket during this call.
	 */
	private void send(Message m) {
		Session_ME.gI().sendMessage(m);
	}

	/** A request of a command whose handler reads a leading action byte. */
	private Message action(byte cmd, int action) throws Exception {
		Message m = new Message(cmd);
		// writeByte keeps only the low eight bits, so an action of 256 would go out as 0.
		m.writer().writeByte(action);
		return m;
	}

	public final void charMove(int x, int y) {
		try {
			Message m = new Message(Cmd.MOVE);
			// Both coordinates go as two-byte shorts, so values outside -32768..32767 wrap.
			m.writer().writeShort(x);
			m.writer().writeShort(y);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestChangeMap(int mapId) {
		try {
			Message m = new Message(Cmd.CHANGE_MAP);
			m.writer().writeShort(mapId);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestChangeZone(int zoneId, int indexUI) {
		try {
			Message m = new Message(Cmd.CHANGE_ZONE);
			// Zone and UI index go as one byte each.
			m.writer().writeByte(zoneId);
			m.writer().writeByte(indexUI);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestClanList() {
		try {
			send(action(Cmd.CLAN, 1));
		} catch (Exception e) {
		}
	}

	public final void requestJoinClan(String clanName) {
		try {
			Message m = action(Cmd.CLAN, 2);
			// writeUTF puts a two-byte length before the modified UTF-8 bytes of the name.
			m.writer().writeUTF(clanName);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestClanJoinList() {
		try {
			send(action(Cmd.CLAN, 3));
		} catch (Exception e) {
		}
	}

	public final void answerClanJoinRequest(String name, boolean accept) {
		try {
			Message m = action(Cmd.CLAN, 4);
			m.writer().writeUTF(name);
			// The name is followed by one byte for the answer: 1 to accept, 0 to refuse.
			m.writer().writeBoolean(accept);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void clearClanJoinList() {
		try {
			send(action(Cmd.CLAN, 5));
		} catch (Exception e) {
		}
	}

	public final void requestAuctionList(int tab) {
		try {
			Message m = new Message(Cmd.AUCTION_LIST);
			m.writer().writeByte(tab);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void placeBid(int itemId) {
		try {
			Message m = new Message(Cmd.AUCTION_BID);
			// The item id goes as a four-byte int; buyout writes the same layout under its own
			// command.
			m.writer().writeInt(itemId);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void buyout(int itemId) {
		try {
			Message m = new Message(Cmd.AUCTION_BUYOUT);
			m.writer().writeInt(itemId);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestRankingConfig() {
		try {
			send(action(Cmd.RANKING, 0));
		} catch (Exception e) {
		}
	}

	public final void requestRankingData(int tab, int sub) {
		try {
			Message m = action(Cmd.RANKING, 1);
			m.writer().writeByte(tab);
			m.writer().writeByte(sub);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestPhucLoi() {
		try {
			send(action(Cmd.PHUCLOI, 0));
		} catch (Exception e) {
		}
	}

	public final void requestPhucLoiBuy(int tab, int sub, int row) {
		try {
			// Action 1 is followed by three single bytes: tab, sub, then row.
			Message m = action(Cmd.PHUCLOI, 1);
			m.writer().writeByte(tab);
			m.writer().writeByte(sub);
			m.writer().writeByte(row);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestHoatDongData(int tab, int sub) {
		try {
			Message m = action(Cmd.HOATDONG, 0);
			m.writer().writeByte(tab);
			m.writer().writeByte(sub);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestHoatDongAction(int action, int param) {
		try {
			// The caller picks the action byte, so this and requestHoatDongData can share
			// HOATDONG; here a single param byte follows, while action 0 in requestHoatDongData
			// carries two bytes.
			Message m = action(Cmd.HOATDONG, action);
			m.writer().writeByte(param);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestDCTKInfo(byte type) {
		try {
			Message m = action(Cmd.DCTK, 1);
			m.writer().writeByte(type);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestDCTKHistory(byte type) {
		try {
			Message m = action(Cmd.DCTK, 2);
			m.writer().writeByte(type);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestDCTKBet(byte type, byte choice, long money) {
		try {
			Message m = action(Cmd.DCTK, 3);
			m.writer().writeByte(type);
			m.writer().writeByte(choice);
			// The amount goes last as an eight-byte long, after the type and choice bytes.
			m.writer().writeLong(money);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestMailList() {
		try {
			send(action(Cmd.MAIL, 0));
		} catch (Exception e) {
		}
	}

	/**
	 * Shared by open (1), claim (2) and delete (3): the action byte, then the mail id as a
	 * four-byte int.
	 */
	private void mailAction(int action, int mailId) {
		try {
			Message m = action(Cmd.MAIL, action);
			m.writer().writeInt(mailId);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void requestMailOpen(int mailId) {
		mailAction(1, mailId);
	}

	public final void requestMailClaim(int mailId) {
		mailAction(2, mailId);
	}

	public final void requestMailDelete(int mailId) {
		mailAction(3, mailId);
	}

	public final void requestMailDeleteClaimed() {
		try {
			send(action(Cmd.MAIL, 4));
		} catch (Exception e) {
		}
	}

	public final void requestMailDeleteAll() {
		try {
			send(action(Cmd.MAIL, 5));
		} catch (Exception e) {
		}
	}

	public final void requestItem(int typeUI) {
		try {
			Message m = new Message(Cmd.ITEM_BOX);
			m.writer().writeByte(typeUI);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void attackMob(int mobId) {
		try {
			Message m = new Message(Cmd.ATTACK_MOB);
			m.writer().writeShort(mobId);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void taskHandIn(int npcTemplateId) {
		try {
			Message m = new Message(Cmd.TASK_HANDIN);
			m.writer().writeByte(npcTemplateId);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void returnTown() {
		// Sends the command with nothing written to its payload.
		send(new Message(Cmd.RETURN_TOWN));
	}

	/** A chat line: the partner's name for private chat, the text, then the item link's source and slot (-1 for none). */
	private void chat(byte cmd, String to, String text, byte source, int index) {
		try {
			Message m = new Message(cmd);
			// A null partner writes no name field, so public, world, clan and party lines start
			// with the text; only chatPrivate passes a name.
			if (to != null) {
				m.writer().writeUTF(to);
			}
			m.writer().writeUTF(text);
			m.writer().writeByte(source);
			// The slot goes as a short, so the -1 that means no item link is sent as two 0xFF
			// bytes.
			m.writer().writeShort(index);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void chatPublic(String text, byte source, int index) {
		chat(Cmd.CHAT_PUBLIC, null, text, source, index);
	}

	public final void chatWorld(String text, byte source, int index) {
		chat(Cmd.CHAT_WORLD, null, text, source, index);
	}

	public final void chatClan(String text, byte source, int index) {
		chat(Cmd.CHAT_CLAN, null, text, source, index);
	}

	public final void chatParty(String text, byte source, int index) {
		chat(Cmd.CHAT_PARTY, null, text, source, index);
	}

	public final void chatPrivate(String to, String text, byte source, int index) {
		chat(Cmd.CHAT_PRIVATE, to, text, source, index);
	}

	public final void requestPlayerInfo(String name) {
		try {
			Message m = new Message(Cmd.PLAYER_INFO);
			m.writer().writeUTF(name);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void inviteParty(String name) {
		try {
			Message m = new Message(Cmd.PARTY);
			m.writer().writeUTF(name);
			send(m);
		} catch (Exception e) {
		}
	}

	public final void useItem(int indexUI) {
		try {
			Message m = new Message(Cmd.USE_ITEM);
			m.writer().writeByte(indexUI);
			send(m);
		} catch (Exception e) {
		}
	}
}
