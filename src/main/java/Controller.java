/*
 * Each server message is decoded here by command number, reading its fields from the message's
 * DataInputStream in the exact order the server writes them. The values are written into shared
 * static state: the own Char, the lists in GameScr, TileMap's map fields and ChatManager's tabs.
 * The game loop and the auto-play thread then read that state. The map, mob, NPC, tree, party and
 * player lists are built as new vectors and assigned whole, not changed in place. Mail, clan,
 * auction, ranking and the other screen commands get the whole Message and parse it themselves.
 */
import java.io.DataInputStream;

/**
 * Gets every message the server sends, on the network thread, and hands it to its handler.
 */
public final class Controller {

	/**
	 * A command with no case is ignored. A read past the end of the data throws out of this method
	 * to its caller.
	 */
	public final void onMessage(Message msg) throws Exception {
		DataInputStream r = msg.reader();
		switch (msg.command) {
		case Cmd.ME_INFO:
			readMe(r);
			break;
		case Cmd.MAP_INFO:
			readMap(r);
			break;
		case Cmd.MAP_CHARS:
			readChars(r);
			break;
		// A move carries an id and then x, y. The position is read only when a player with that id
		// is in vCharInMap, so a move of an unlisted player changes nothing.
		case Cmd.MOVE: {
			int id = r.readInt();
			for (int i = 0; i < GameScr.vCharInMap.size(); i++) {
				Char c = (Char) GameScr.vCharInMap.elementAt(i);
				if (c.charID == id) {
					c.cx = r.readShort();
					c.cy = r.readShort();
				}
			}
			break;
		}
		case Cmd.SERVER_INFO:
			InfoMe.addInfo(r.readUTF(), 50, mFont.tahoma_7_yellow);
			break;
		// The currencies come in the same order as in readMe, and then the bag is read with typeUI
		// 3.
		case Cmd.BAG: {
			Char me = Char.getMyChar();
			me.luong = r.readInt();
			me.xu = r.readInt();
			me.yen = r.readInt();
			me.arrItemBag = readItems(r, 3);
			break;
		}
		// The fields are mob id, damage, the mob's hp left, attacker id and attacker hp. All five
		// are read before anything is applied.
		case Cmd.ATTACK_MOB: {
			Mob mob = findMob(r.readShort());
			int damage = r.readInt();
			int hp = r.readInt();
			int attackerId = r.readInt();
			int attackerHp = r.readInt();
			// The attacker's hp is applied even when the mob is not on this map. This keeps cHP,
			// which Auto.isDead checks, up to date.
			if (attackerId == Char.getMyChar().charID) {
				Char.getMyChar().cHP = attackerHp;
			}
			// Damage of 0 or less leaves the mob's hp and effects unchanged, though hp was already
			// read.
			if (mob != null && damage > 0) {
				mob.hp = hp;
				mob.vecEFfect.addElement(new DataSkillEff(0xffe040));
				// The number passed to Domsang is 3 plus damage % 3. For example, damage 125 gives
				// 125 % 3 = 2, so 5.
				GameScr.vDomsang.addElement(new Domsang(mob.x - 24, mob.y - 24, 3 + damage % 3));
			}
			break;
		}
		case Cmd.MOB_LIVE: {
			Mob mob = findMob(r.readShort());
			if (mob != null) {
				// hp and maxHp get the same value, so a returned mob starts at full health.
				mob.hp = mob.maxHp = r.readInt();
			}
			break;
		}
		case Cmd.CHAT_PUBLIC:
		case Cmd.CHAT_WORLD:
		case Cmd.CHAT_CLAN:
		case Cmd.CHAT_PARTY:
		case Cmd.CHAT_PRIVATE:
			readChat(msg.command, r);
			break;
		case Cmd.CHAT_SERVER: {
			// the tab type, then the text: a line on the system tab, else a server alert on that tab
			ChatTab tab = chatTab(r.readByte(), null);
			// Type 5 is the system tab that ChatManager builds first. Only there is the text added
			// as plain info and not as a line from a speaker.
			if (tab.type == 5) {
				tab.addInfo(r.readUTF());
			} else {
				tab.addChat(mResources.SERVER_ALERT, r.readUTF());
			}
			break;
		}
		case Cmd.ITEM_BOX:
			Char.getMyChar().arrItemBox = readItems(r, 4);
			break;
		case Cmd.PLAYER_INFO: {
			String name = r.readUTF();
			// Level is read before the head short because the arguments to SetCharMeta are
			// evaluated left to right, matching the server's order.
			int level = r.readUnsignedByte();
			TinNhan.SetCharMeta(name, level, r.readShort());
			String clan = r.readUTF();
			// The map index short and the zone byte follow only when the online flag is true.
			String where = r.readBoolean() ? "Đang ở: " + TileMap.mapNames[r.readShort()] + " - Khu " + r.readByte() : "Không trực tuyến";
			// An empty clan string shows a placeholder in place of the clan.
			GameCanvas.startOKDlg(name + "\nCấp độ: " + level + "\nGia tộc: " + (clan.length() > 0 ? clan : "Chưa có") + "\n" + where);
			break;
		}
		case Cmd.PARTY: {
			// the party's members: name, level, head
			MyVector party = new MyVector();
			// The count is an unsigned byte, 0 to 255. GameScr.vParty is replaced only after every
			// member has been read.
			int n = r.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				Char c = new Char();
				c.cName = r.readUTF();
				c.clevel = r.readUnsignedByte();
				c.head = r.readShort();
				TinNhan.SetCharMeta(c.cName, c.clevel, c.head);
				party.addElement(c);
			}
			GameScr.vParty = party;
			break;
		}
		case Cmd.MAIL:
			TinNhanMail.onMessage(msg);
			break;
		case Cmd.CLAN:
			ClanList.onMessage(msg);
			break;
		case Cmd.AUCTION_LIST:
			DauGiaScr.onAuctionList(msg);
			break;
		case Cmd.AUCTION_BID:
			DauGiaScr.onBidResult(msg);
			break;
		case Cmd.AUCTION_BUYOUT:
			DauGiaScr.onBuyoutResult(msg);
			break;
		case Cmd.AUCTION_UPDATE:
			DauGiaScr.onAuctionUpdate(msg);
			break;
		case Cmd.AUCTION_FINISH:
			DauGiaScr.onAuctionFinished(msg);
			break;
		case Cmd.RANKING:
			Ranking.onMessage(msg);
			break;
		case Cmd.PHUCLOI:
			PhucLoi.onMessage(msg);
			break;
		case Cmd.HOATDONG:
			HoatDong.onMessage(msg);
			break;
		case Cmd.DCTK:
			DCTK.onMessage(msg);
			break;
		}
	}

	/**
	 * This is a linear search by mobId. It returns null for a mob not in the current map's list,
	 * for example a message about a map just left.
	 */
	private static Mob findMob(int mobId) {
		for (int i = 0; i < GameScr.vMob.size(); i++) {
			Mob m = (Mob) GameScr.vMob.elementAt(i);
			if (m.mobId == mobId) {
				return m;
			}
		}
		return null;
	}

	/** A chat line: the partner for private chat, the speaker, level, head, text and the linked item. */
	private static void readChat(byte cmd, DataInputStream r) throws Exception {
		// Only private chat carries the partner's name, and it comes before the speaker.
		String partner = cmd == Cmd.CHAT_PRIVATE ? r.readUTF() : null;
		String name = r.readUTF();
		int level = r.readUnsignedByte();
		TinNhan.SetCharMeta(name, level, r.readShort());
		String text = r.readUTF();
		Item item = readItem(r);
		// Public maps to 0, world to 3, clan to 4 and party to 1; anything else, which here means
		// private, maps to 2. These are the tab types ChatManager builds.
		int type = cmd == Cmd.CHAT_PUBLIC ? 0 : cmd == Cmd.CHAT_WORLD ? 3 : cmd == Cmd.CHAT_CLAN ? 4 : cmd == Cmd.CHAT_PARTY ? 1 : 2;
		ChatTab tab = chatTab(type, partner);
		tab.addChat(name, text, item);
		// The flags use |=, so once set they stay set until TinNhan clears them. A line shown on
		// the open tab sets nothing.
		if (!GameScr.isPaintTinNhan || tab != ChatManager.gI().getCurrentChatTab()) {
			ChatManager.isMessagePt |= type == 1;
			ChatManager.isMessageClan |= type == 4;
			// The contains check keeps each partner in waitList at most once.
			if (type == 2 && !ChatManager.gI().waitList.contains(partner)) {
				ChatManager.gI().waitList.addElement(partner);
			}
		}
	}

	/** The chat tab of a type; for private chat (type 2) the partner's, made when there is none. */
	static ChatTab chatTab(int type, String partner) {
		// The first match wins. The fixed tabs come first in chatTabs, so channel types resolve to
		// them.
		MyVector tabs = ChatManager.gI().chatTabs;
		for (int i = 0; i < tabs.size(); i++) {
			ChatTab tab = (ChatTab) tabs.elementAt(i);
			if (tab.type == type && (type != 2 || tab.ownerName.equals(partner))) {
				return tab;
			}
		}
		// A new tab is appended after the fixed ones, so their indices 0 to 4 stay put. It is
		// titled with the partner name.
		ChatTab tab = new ChatTab(partner, type);
		tabs.addElement(tab);
		return tab;
	}

	/** An item: template id (-1 for an empty slot), upgrade, lock, expiry, sys, options, quantity. */
	public static Item readItem(DataInputStream r) throws Exception {
		short templateId = r.readShort();
		// An empty slot is only the short, so the next item's data starts right after it.
		if (templateId < 0) {
			return null;
		}
		Item it = new Item();
		it.template = ItemTemplates.get(templateId);
		// The template id also serves as itemId.
		it.itemId = templateId;
		it.upgrade = r.readUnsignedByte();
		it.isLock = r.readBoolean();
		it.expires = r.readLong();
		it.sys = r.readUnsignedByte();
		int n = r.readUnsignedByte();
		// With zero options, options stays as the new Item leaves it.
		if (n > 0) {
			it.options = new MyVector();
			for (int i = 0; i < n; i++) {
				it.options.addElement(new ItemOption(r.readUnsignedByte(), r.readInt()));
			}
		}
		// The quantity is an unsigned short, 0 to 65535.
		it.quantity = r.readUnsignedShort();
		return it;
	}

	static Item[] readItems(DataInputStream r, int typeUI) throws Exception {
		// Null entries are kept, so an array index equals the slot number. The callers pass typeUI
		// 3 for the bag, 4 for the chest and 5 for the body.
		Item[] items = new Item[r.readUnsignedByte()];
		for (int i = 0; i < items.length; i++) {
			items[i] = readItem(r);
			if (items[i] != null) {
				items[i].indexUI = i;
				items[i].typeUI = typeUI;
			}
		}
		return items;
	}

	private static void readMe(DataInputStream r) throws Exception {
		Char me = Char.getMyChar();
		readChar(r, me);
		// An empty clan name is stored as null in Char.clan.
		Char.clan = me.cClanName.length() > 0 ? me.cClanName : null;
		me.ctypeClan = r.readByte();
		me.luong = r.readInt();
		me.xu = r.readInt();
		me.yen = r.readInt();
		me.cx = r.readShort();
		me.cy = r.readShort();
		me.isHuman = r.readBoolean();
		me.cHP = r.readInt();
		me.arrItemBag = readItems(r, 3);
		me.arrItemBody = readItems(r, 5);
		me.ctaskId = r.readShort();
		// The old task is dropped first, so an absent-task flag leaves taskMaint null.
		me.taskMaint = null;
		if (r.readBoolean()) {
			Task t = new Task();
			t.taskId = me.ctaskId;
			t.names = new String[r.readUnsignedByte()];
			for (int i = 0; i < t.names.length; i++) {
				t.names[i] = r.readUTF();
			}
			int n = r.readUnsignedByte();
			// subNames, counts and details are parallel arrays, one entry per step, filled in one
			// loop.
			t.subNames = new String[n];
			t.counts = new short[n];
			t.details = new String[n];
			for (int i = 0; i < n; i++) {
				t.subNames[i] = r.readUTF();
				t.counts[i] = r.readShort();
				t.details[i] = r.readUTF();
			}
			t.index = r.readUnsignedByte();
			t.count = r.readShort();
			me.taskMaint = t;
		}
		// The same vector is emptied and refilled, so holders of taskOrders see the new orders.
		me.taskOrders.removeAllElements();
		int n = r.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			TaskOrder o = new TaskOrder();
			o.taskId = r.readByte();
			o.killId = r.readShort();
			o.count = r.readShort();
			o.maxCount = r.readShort();
			o.name = r.readUTF();
			o.description = r.readUTF();
			me.taskOrders.addElement(o);
		}
		GameScr.gI().typeba = r.readByte();
		// Task effects are cleared after the new task data is in place.
		Npc.clearEffTask();
	}

	private static void readMap(DataInputStream r) throws Exception {
		// The order is map id, zone and own position, then NPCs, mobs and trees, then the players
		// in the MAP_CHARS layout.
		TileMap.mapID = r.readShort();
		TileMap.zoneID = r.readByte();
		TileMap.mapName = TileMap.mapNames[TileMap.mapID];
		Char me = Char.getMyChar();
		me.cx = r.readShort();
		me.cy = r.readShort();
		MyVector npcs = new MyVector();
		int n = r.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			// Java evaluates constructor arguments left to right, so the reads happen in the order
			// they are written.
			npcs.addElement(new Npc(i, r.readByte(), r.readShort(), r.readShort(), r.readUnsignedByte()));
		}
		MyVector mobs = new MyVector();
		n = r.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			Mob m = new Mob();
			m.mobId = r.readShort();
			m.templateId = r.readShort();
			m.x = r.readShort();
			m.y = r.readShort();
			m.hp = r.readInt();
			m.maxHp = r.readInt();
			mobs.addElement(m);
		}
		MyVector trees = new MyVector();
		n = r.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			// The ItemTree arguments are read left to right, and the tree id follows them.
			ItemTree t = new ItemTree(r.readUnsignedByte(), r.readUnsignedByte());
			t.idTree = r.readShort();
			trees.addElement(t);
		}
		// If a read fails before this point, the NPC, mob and tree lists keep the previous map's
		// contents, while the map id and own position are already new.
		GameScr.vNpc = npcs;
		GameScr.vMob = mobs;
		GameScr.vItemTree = trees;
		// The camera centres on the player and is clamped at 0. For example, cx 100 with w 240
		// gives 100 - 120 = -20, so 0.
		TileMap.cmx = Math.max(0, me.cx - GameCanvas.w / 2);
		TileMap.cmy = Math.max(0, me.cy - GameCanvas.h / 2);
		readChars(r);
	}

	/**
	 * Each player is the shared readChar fields followed by its position. The whole list replaces
	 * vCharInMap.
	 */
	private static void readChars(DataInputStream r) throws Exception {
		MyVector chars = new MyVector();
		int n = r.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			Char c = new Char();
			readChar(r, c);
			c.cx = r.readShort();
			c.cy = r.readShort();
			chars.addElement(c);
		}
		GameScr.vCharInMap = chars;
	}

	/** What a player's own info and the map's players share: id, name, level, look, class and clan. */
	private static void readChar(DataInputStream r, Char c) throws Exception {
		c.charID = r.readInt();
		c.cName = r.readUTF();
		c.clevel = r.readUnsignedByte();
		c.head = r.readShort();
		c.body = r.readShort();
		c.leg = r.readShort();
		c.nClass.classId = r.readByte();
		c.cClanName = r.readUTF();
	}

	/** The connection could not be made or was lost. */
	public final void onConnectionFail() {
		// An open dialog is left in place, so a failure does not cover a message already shown.
		if (GameCanvas.currentDialog == null) {
			GameCanvas.startOKDlg("Không thể kết nối tới máy chủ.");
		}
	}

	/** The connection dropped after it was up. */
	public final void onDisconnected() {
		// Unlike onConnectionFail, this replaces any open dialog.
		GameCanvas.startOKDlg("Mất kết nối với máy chủ.");
	}
}
