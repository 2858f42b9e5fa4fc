/*
 * Holds the one game screen and the static data and world lists the rest of the client reads.
 * loadGameData fills the option, NPC, mob, map, part and task tables once from '|'-separated text
 * resources through readData. Each tick, update() moves the world objects, and updateKey() handles
 * input: the three commands get the tap first, then the first popup whose flag is set, then the
 * item-info box, and otherwise a tap on the ground. paint() draws the world at the camera offset,
 * then the same popup, the info lines, the item box and the commands. Popups open through
 * actionPerform; openPopup first clears every flag and command through resetButton.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game screen: the world, the popups over it, the item-info box and the left, center and
 * right commands.
 */
public final class GameScr extends mScreen implements IActionListener {
	/**
	 * The screen gI hands out; it is made on the first call.
	 */
	public static GameScr instance;
	/**
	 * The centred popup rectangle, set by setPopupSize.
	 */
	public static int popupX, popupY, popupW, popupH;
	/**
	 * updateKey and paint test these flags in the same fixed order, so only the first one that is
	 * set gets input and is painted.
	 */
	public static boolean isPaintTinNhan, isPaintMessage, isPaintClanList, isDauGia, isPaintRanking,
			isPaintPhucLoi, isPaintHoatDong, isPaintDCTK;
	public static boolean isPaintItemInfo, isChatItemInfo, isMailItemInfo, isViewNext;
	/**
	 * The item-info box; showItemInfo sets it back to 220 by 185 and centres it each time it
	 * opens.
	 */
	public static int inforX, inforY, inforW = 220, inforH = 185;
	public static int mailItemRectX, mailItemRectY, mailItemRectW, mailItemRectH;
	public static int dauGiaItemRectX, dauGiaItemRectY, dauGiaItemRectW, dauGiaItemRectH;
	/**
	 * scrollDownAlert sets indexRow to the last row of the current chat tab.
	 */
	public static int indexRow, indexRowMax;
	/**
	 * openPopup clears scrMain; scrInfo scrolls the item-info box.
	 */
	public static Scroll scrMain = new Scroll();
	public static Scroll scrInfo = new Scroll();
	/**
	 * ItemOption looks a template up by its position in this array, which is its row's place among
	 * the data rows of options.txt.
	 */
	public static SkillOptionTemplate[] iOptionTemplates;
	public static Part[] parts;
	public static EffectCharPaint[] efs;
	/** The main task table: for each task id, the NPC template and map of each step. */
	public static byte[][] taskNpcIds, taskMapIds;
	/**
	 * update and paint walk these lists every tick; vItemTree is only painted, and a Domsang is
	 * dropped once its frame reaches 6.
	 */
	public static MyVector vNpc = new MyVector();
	public static MyVector vCharInMap = new MyVector();
	public static MyVector vMob = new MyVector();
	public static MyVector vItemTree = new MyVector();
	public static MyVector vParty = new MyVector();
	public static MyVector vDomsang = new MyVector();
	public static Image imgArrow, imgArrow2, imgLbtn, imgLbtnFocus, imgbtnlmini, imgbtnlfmini, imgEffMob1,
			imgEffMob2, imgEffMob3, imgFiremoto, imgMatcho, imgsmokeFollow;
	/**
	 * left is cmdMenu until a popup replaces it; resetButton puts it back.
	 */
	public Command left, center, right;
	public boolean isLockKey;
	public int typeba;
	/**
	 * The item the info box shows; paint draws the box only while this is not null.
	 */
	private Item itemInfo;
	/**
	 * Id 20000 opens the main menu and id 20010 closes every popup; both come back through
	 * actionPerform.
	 */
	private final Command cmdMenu = new Command("Menu", this, 20000, null);
	private final Command cmdClose = new Command("Đóng", this, 20010, null);

	public GameScr() {
		left = cmdMenu;
	}

	public static GameScr gI() {
		if (instance == null) {
			instance = new GameScr();
		}
		return instance;
	}

	/** Reads a data file: one record a line, fields split by '|'; '#' starts a comment line. */
	public static String[][] readData(String path) {
		Vector rows = new Vector();
		try {
			// getResourceAsStream gives null for a missing resource, so in.read throws, the catch
			// below handles it and an empty table comes back.
			InputStream in = GameScr.class.getResourceAsStream(path);
			byte[] buf = new byte[4096];
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			in.close();
			// The whole file is decoded in one piece, so a multi-byte UTF-8 character is never
			// split across two buffer reads.
			String text = new String(bos.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				// trim also drops the '\r' of CRLF files: "1|Kiem|3\r" becomes "1|Kiem|3" and then
				// {"1", "Kiem", "3"}.
				String line = text.substring(start, end).trim();
				start = end + 1;
				// Blank and '#' lines are skipped, so a row's index counts data rows only; the
				// loaders below rely on that position.
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}
				rows.addElement(split(line, "|"));
			}
		} catch (Exception e) {
			// Any failure while reading keeps the rows already collected, so the table can come
			// back short.
			e.printStackTrace();
		}
		String[][] result = new String[rows.size()][];
		rows.copyInto(result);
		return result;
	}

	/**
	 * Empty fields are kept and nothing is trimmed: "a||b" gives {"a", "", "b"}, "a|" gives {"a",
	 * ""} and "" gives {""}.
	 */
	private static String[] split(String s, String sep) {
		Vector fields = new Vector();
		int p = 0;
		while (true) {
			int q = s.indexOf(sep, p);
			fields.addElement(q < 0 ? s.substring(p) : s.substring(p, q));
			if (q < 0) {
				break;
			}
			p = q + sep.length();
		}
		String[] row = new String[fields.size()];
		fields.copyInto(row);
		return row;
	}

	/** Loads the game data that ships as text resources, once at start. */
	public static void loadGameData() {
		// options.txt: id|name; the array is filled in row order.
		String[][] rows = readData("/data/options.txt");
		iOptionTemplates = new SkillOptionTemplate[rows.length];
		for (int i = 0; i < rows.length; i++) {
			iOptionTemplates[i] = new SkillOptionTemplate();
			iOptionTemplates[i].id = Integer.parseInt(rows[i][0]);
			iOptionTemplates[i].name = rows[i][1];
		}
		// npcs.txt: id|name|head|body|leg; a field that is not a number throws
		// NumberFormatException, which nothing here catches.
		rows = readData("/data/npcs.txt");
		Npc.arrNpcTemplate = new NpcTemplate[rows.length];
		for (int i = 0; i < rows.length; i++) {
			NpcTemplate t = new NpcTemplate();
			t.npcTemplateId = Integer.parseInt(rows[i][0]);
			t.name = rows[i][1];
			t.headId = Integer.parseInt(rows[i][2]);
			t.bodyId = Integer.parseInt(rows[i][3]);
			t.legId = Integer.parseInt(rows[i][4]);
			Npc.arrNpcTemplate[i] = t;
		}
		// mobs.txt: only column 1 is read, and Mob.paint indexes this array by templateId, so a
		// row's position must be its template id.
		rows = readData("/data/mobs.txt");
		Mob.arrMobTemplate = new MobTemplate[rows.length];
		for (int i = 0; i < rows.length; i++) {
			MobTemplate t = new MobTemplate();
			t.name = rows[i][1];
			Mob.arrMobTemplate[i] = t;
		}
		// maps.txt: each row's name is stored at its row position.
		rows = readData("/data/maps.txt");
		TileMap.mapNames = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			TileMap.mapNames[i] = rows[i][1];
		}
		// a part: its frames as id,dx,dy;id,dx,dy...
		rows = readData("/data/parts.txt");
		parts = new Part[rows.length];
		for (int i = 0; i < rows.length; i++) {
			parts[i] = new Part();
			// One PartImage per field after the first, and field 0 is never read: the row
			// "7|120,-2,5|121,0,3" gives frames {120,-2,5} and {121,0,3}.
			parts[i].pi = new PartImage[rows[i].length - 1];
			for (int j = 1; j < rows[i].length; j++) {
				String[] f = split(rows[i][j], ",");
				PartImage pi = new PartImage();
				pi.id = Short.parseShort(f[0]);
				// Byte.parseByte takes only -128 to 127, so a larger offset throws.
				pi.dx = Byte.parseByte(f[1]);
				pi.dy = Byte.parseByte(f[2]);
				parts[i].pi[j - 1] = pi;
			}
		}
		// the task table: task id, then npc,map for each step
		rows = readData("/data/tasks.txt");
		// tasks.txt: task i is row i and its field 0 is never read; each later field is "npc,map",
		// and both must fit in a byte.
		taskNpcIds = new byte[rows.length][];
		taskMapIds = new byte[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			taskNpcIds[i] = new byte[rows[i].length - 1];
			taskMapIds[i] = new byte[rows[i].length - 1];
			for (int j = 1; j < rows[i].length; j++) {
				String[] f = split(rows[i][j], ",");
				taskNpcIds[i][j - 1] = Byte.parseByte(f[0]);
				taskMapIds[i][j - 1] = Byte.parseByte(f[1]);
			}
		}
		// task markers: 57 "!" (a task to take) and 62 "?" (a task to hand in); blank frames
		efs = new EffectCharPaint[63];
		// Each entry gets 4 frames that show the image of its own index, raised by 60 to 63
		// pixels.
		for (int i = 0; i < efs.length; i++) {
			efs[i] = new EffectCharPaint();
			efs[i].arrEfInfo = new EffectInfoPaint[4];
			for (int j = 0; j < 4; j++) {
				efs[i].arrEfInfo[j] = new EffectInfoPaint();
				efs[i].arrEfInfo[j].idImg = i;
				efs[i].arrEfInfo[j].dy = -60 - j;
			}
		}
	}

	/** The task step's entry in the table, or -1 for no main task and -3 past the table. */
	private static byte taskEntry(byte[][] table) {
		Char me = Char.getMyChar();
		if (me.ctaskId < 0) {
			return -1;
		}
		if (table == null || me.ctaskId >= table.length) {
			return -3;
		}
		// A missing taskMaint counts as the first step.
		int step = me.taskMaint == null ? 0 : me.taskMaint.index;
		byte[] steps = table[me.ctaskId];
		// A step past the end reads the last entry: with 3 steps and index 5 this returns
		// steps[2].
		return steps[Math.min(step, steps.length - 1)];
	}

	public static byte getTaskNpcId() {
		return taskEntry(taskNpcIds);
	}

	public static byte getTaskMapId() {
		return taskEntry(taskMapIds);
	}

	/**
	 * Side in pixels of an item slot; paintItemInSlot and paintUpgradeEffect size against it.
	 */
	public static int getIndexSize() {
		return 24;
	}

	public static int getAuctionRowHeight() {
		return 32;
	}

	public static boolean useNewTinNhanUI() {
		return true;
	}

	/**
	 * The bottom 30 pixels stay free for the command bar: on 320 by 240, a 420 by 280 request
	 * becomes 320 by 210 at (0, 0), and 200 by 100 sits at (60, 55).
	 */
	public static void setPopupSize(int w, int h) {
		popupW = Math.min(w, GameCanvas.w);
		popupH = Math.min(h, GameCanvas.h - 30);
		popupX = (GameCanvas.w - popupW) / 2;
		popupY = Math.max(0, (GameCanvas.h - 30 - popupH) / 2);
	}

	/**
	 * Undoes whatever translation g holds and restores the full-screen clip; paint calls it after
	 * the world and again after the popup.
	 */
	public static void resetTranslate(mGraphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
	}

	/**
	 * A pill 16 pixels high and 20 wider than the text, centred on (x, y).
	 */
	public static void paintTitle2(mGraphics g, String title, int x, int y) {
		int w = mFont.tahoma_7b_white.getWidth(title) + 20;
		g.setColor(0x5a3a1a);
		g.fillRoundRect(x - w / 2, y - 8, w, 16, 6, 6);
		g.setColor(0xd8b060);
		g.drawRoundRect(x - w / 2, y - 8, w, 16, 6, 6);
		mFont.tahoma_7b_white.drawString(g, title, x, y - 6, mFont.CENTER);
	}

	/**
	 * True only on the tick a tap ends outside the item-info box.
	 */
	public static boolean isTouchReleaseOutsideItemInfo() {
		return GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick
				&& !GameCanvas.isPointerHoldIn(inforX, inforY, inforW, inforH);
	}

	public static void updateItemInfoScroll() {
		// Keys scroll only while the pointer is over the box or a drag that began there goes on;
		// the easing in updatecm runs every call.
		if (GameCanvas.isPointerHoldIn(inforX, inforY, inforW, inforH) || scrInfo.isPointerDowning()) {
			scrInfo.updateKey();
		}
		scrInfo.updatecm();
	}

	/** Closes every popup and clears what they left in the commands. */
	public final void resetButton() {
		// These calls come before the flags are cleared below, since the flags pick which ones
		// run.
		if (isPaintDCTK) {
			DCTK.close();
		}
		if (isPaintRanking) {
			Ranking.clear();
		}
		if (isPaintHoatDong) {
			HoatDong.clear();
		}
		isPaintTinNhan = isPaintMessage = isPaintClanList = isDauGia = isPaintRanking = false;
		isPaintPhucLoi = isPaintHoatDong = isPaintDCTK = false;
		isPaintItemInfo = isChatItemInfo = isMailItemInfo = isViewNext = false;
		isLockKey = false;
		itemInfo = null;
		left = cmdMenu;
		center = null;
		right = null;
	}

	/** Opens a popup of the given size with only the close command. */
	private void openPopup(int w, int h) {
		// Clearing first drops the previous popup's flags and commands, so only the new popup
		// stays set.
		resetButton();
		scrMain.clear();
		setPopupSize(w, h);
		// Only the close command stays; the menu command is hidden while a popup is open.
		left = null;
		right = cmdClose;
	}

	public final void showChatItemInfo(Item item) {
		// showItemInfo never clears this flag, so it stays set until resetButton runs.
		isChatItemInfo = true;
		showItemInfo(item);
	}

	private void showItemInfo(Item item) {
		itemInfo = item;
		inforW = 220;
		inforH = 185;
		inforX = GameCanvas.hw - inforW / 2;
		inforY = GameCanvas.hh - inforH / 2;
		scrInfo.clear();
		isPaintItemInfo = true;
	}

	public final void scrollDownAlert() {
		// This gives 0 when there is no tab and -1 for an empty one.
		indexRow = ChatManager.gI().getCurrentChatTab() == null ? 0
				: ChatManager.gI().getCurrentChatTab().contents.size() - 1;
	}

	/**
	 * Commands call perform, and it forwards to actionPerform, so both paths share one switch.
	 */
	public final void perform(int idAction, Object p) {
		actionPerform(idAction, p);
	}

	public final void actionPerform(int idAction, Object p) {
		switch (idAction) {
		case 1:
			GameCanvas.endDlg();
			break;
		case 11104:
			showItemInfo((Item) p);
			break;
		// Each entry's id is handled by its own case below.
		case 20000: {
			MyVector menu = new MyVector();
			menu.addElement(new Command("Tin nhắn", this, 20001, null));
			menu.addElement(new Command("Gia tộc", this, 20002, null));
			menu.addElement(new Command("Đơn xin vào gia tộc", this, 20003, null));
			menu.addElement(new Command("Đấu giá", this, 20004, null));
			menu.addElement(new Command("Xếp hạng", this, 20005, null));
			menu.addElement(new Command("Phúc lợi", this, 20006, null));
			menu.addElement(new Command("Hoạt động", this, 20007, null));
			menu.addElement(new Command("DCTK", this, 20008, null));
			menu.addElement(new Command("Auto", this, 20009, null));
			GameCanvas.menu.startAt(menu);
			break;
		}
		case 20001:
			openPopup(GameCanvas.w - 80, GameCanvas.h - 40);
			// The chat popup has no command on either side, since openPopup already cleared left.
			right = null;
			TinNhan.resetState();
			isPaintTinNhan = true;
			isPaintMessage = true;
			break;
		case 20002:
			// Both clan popups share isPaintClanList; the reset call picks which view ClanList
			// shows.
			openPopup(ClanList.POPUP_W, ClanList.POPUP_H);
			isPaintClanList = true;
			ClanList.resetState();
			break;
		case 20003:
			openPopup(ClanList.REQUEST_POPUP_W, ClanList.REQUEST_POPUP_H);
			isPaintClanList = true;
			ClanList.resetJoinRequestState();
			break;
		case 20004:
			openPopup(380, 260);
			isDauGia = true;
			DauGiaScr.resetState();
			break;
		case 20005:
			openPopup(420, 280);
			isPaintRanking = true;
			Ranking.resetState();
			break;
		case 20006:
			openPopup(420, 280);
			isPaintPhucLoi = true;
			PhucLoi.resetState();
			break;
		case 20007:
			openPopup(420, 280);
			isPaintHoatDong = true;
			HoatDong.resetState();
			break;
		case 20008:
			// DCTK opens without openPopup, so the other flags and commands are left as they are.
			DCTK.open();
			break;
		case 20009: {
			MyVector menu = new MyVector();
			// Each mode travels as its command's parameter, and case 20011 starts it.
			Auto[] modes = {new AutoTuDanh(), new AutoTraNV()};
			for (int i = 0; i < modes.length; i++) {
				menu.addElement(new Command(modes[i].toString(), this, 20011, modes[i]));
			}
			menu.addElement(new Command("Mở all", this, 20012, null));
			menu.addElement(new Command("Dừng auto", this, 20014, null));
			GameCanvas.menu.startAt(menu);
			break;
		}
		case 20010:
			resetButton();
			break;
		case 20011:
			Code.start((Auto) p);
			break;
		case 20012: {
			// choose a bag item, then use the whole stack
			MyVector menu = new MyVector();
			Item[] bag = Char.getMyChar().arrItemBag;
			// A null bag or empty slots add nothing; each entry reads "name xquantity" and carries
			// its item.
			for (int i = 0; bag != null && i < bag.length; i++) {
				if (bag[i] != null && bag[i].template != null) {
					menu.addElement(new Command(bag[i].template.name + " x" + bag[i].quantity, this, 20013, bag[i]));
				}
			}
			GameCanvas.menu.startAt(menu);
			break;
		}
		case 20013:
			// The stack is used on a new thread, so this call returns at once and the tick loop
			// keeps running.
			new Thread(new AutoMoAll((Item) p)).start();
			break;
		case 20014:
			Code.stop();
			InfoMe.addInfo("Đã dừng auto", 30, mFont.tahoma_7_yellow);
			break;
		case 99902:
			ClanList.requestJoinSelected();
			break;
		case 99903:
			ClanList.clearJoinRequests();
			break;
		case 99904:
			ClanList.showJoinRequestMenu();
			break;
		case 99905:
			ClanList.answerSelectedJoinRequest(true);
			break;
		case 99906:
			ClanList.answerSelectedJoinRequest(false);
			break;
		case 12009: {
			// the player menu for a name, as Ranking opens it
			MyVector menu = new MyVector();
			menu.addElement(new Command(mResources.CHAR_ORDER[7], 12002, p));
			menu.addElement(new Command(mResources.CHAR_ORDER[6], 1108041, p));
			menu.addElement(new Command(mResources.CHAR_ORDER[3], 110803, p));
			GameCanvas.menu.startAt(menu);
			break;
		}
		case 12002: {
			ChatTab tab = Controller.chatTab(2, (String) p);
			// Opening the chat popup goes through openPopup, so it also closes the popup the name
			// was chosen from.
			if (!isPaintTinNhan) {
				actionPerform(20001, null);
			}
			TinNhan.openTab(2, tab);
			break;
		}
		case 1108041:
			Service.gI().requestPlayerInfo((String) p);
			break;
		case 110803:
			Service.gI().inviteParty((String) p);
			break;
		}
	}

	/** Sends a chat line to the channel TinNhan names, or else to the partner of that name. */
	public final void onChatFromMe(String text, String to) {
		// One-element arrays serve as out-parameters; if TryTakePendingChatItemRef sets nothing,
		// both stay 0.
		byte[] source = new byte[1];
		int[] index = new int[1];
		TinNhan.TryTakePendingChatItemRef(text, source, index);
		if (to.equals(mResources.PUBLICCHAT[0])) {
			Service.gI().chatPublic(text, source[0], index[0]);
		} else if (to.equals(mResources.GLOBALCHAT[0])) {
			Service.gI().chatWorld(text, source[0], index[0]);
		} else if (to.equals(mResources.CLANCHAT[0])) {
			Service.gI().chatClan(text, source[0], index[0]);
		} else if (to.equals(mResources.PARTYCHAT[0])) {
			Service.gI().chatParty(text, source[0], index[0]);
		} else {
			Service.gI().chatPrivate(to, text, source[0], index[0]);
		}
	}

	public final void update() {
		for (int i = 0; i < vNpc.size(); i++) {
			((Npc) vNpc.elementAt(i)).update();
		}
		for (int i = 0; i < vMob.size(); i++) {
			((Mob) vMob.elementAt(i)).update();
		}
		for (int i = 0; i < vCharInMap.size(); i++) {
			((Char) vCharInMap.elementAt(i)).update();
		}
		// Your own character updates after the others.
		Char.getMyChar().update();
		// Going backward lets removal happen without skipping the next entry.
		for (int i = vDomsang.size() - 1; i >= 0; i--) {
			Domsang d = (Domsang) vDomsang.elementAt(i);
			d.update();
			if (d.frame >= 6) {
				vDomsang.removeElementAt(i);
			}
		}
		InfoMe.update();
	}

	public final void updateKey() {
		// a tap on a command is used up before the popup sees it
		Command[] cmds = {left, center, right};
		for (int i = 0; i < 3; i++) {
			// Commands ignore taps while a dialog or the menu is open.
			if (cmds[i] != null && GameCanvas.currentDialog == null && !GameCanvas.menu.showMenu) {
				// a popup may make its commands anew each tick, before paint has placed them
				placeCommand(cmds[i], i);
				cmds[i].updatePointer();
			}
		}
		// The same order as paint, so the popup that is drawn is the one that gets input.
		if (isPaintTinNhan) {
			TinNhan.updateKey();
		} else if (isPaintClanList) {
			ClanList.updateKey();
		} else if (isDauGia) {
			DauGiaScr.updateKey();
		} else if (isPaintRanking) {
			Ranking.updateKey();
		} else if (isPaintPhucLoi) {
			PhucLoi.updateKey();
		} else if (isPaintHoatDong) {
			HoatDong.updateKey();
		} else if (isPaintDCTK) {
			DCTK.updateKey();
		} else if (isPaintItemInfo) {
			updateItemInfoScroll();
			if (isTouchReleaseOutsideItemInfo()) {
				isPaintItemInfo = false;
			}
		} else if (GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick && GameCanvas.py < GameCanvas.h - 30) {
			// a tap on the ground walks there
			Char.moveToChar(GameCanvas.px + TileMap.cmx, GameCanvas.py + TileMap.cmy);
		}
		// Keys 12, 13 and 5 run left, right or center, and only one of them per tick, with left
		// first; this runs even while a dialog or the menu is open.
		if (GameCanvas.keyPressedz[12] && left != null) {
			left.performAction();
		} else if (GameCanvas.keyPressedz[13] && right != null) {
			right.performAction();
		} else if (GameCanvas.keyPressedz[5] && center != null) {
			center.performAction();
		}
	}

	public final void paint(mGraphics g) {
		TileMap.paint(g);
		// The world is drawn in map coordinates, in list order, so later lists cover earlier ones
		// and your own character is over the others.
		g.translate(-TileMap.cmx, -TileMap.cmy);
		for (int i = 0; i < vItemTree.size(); i++) {
			((ItemTree) vItemTree.elementAt(i)).paint(g);
		}
		for (int i = 0; i < vNpc.size(); i++) {
			((Npc) vNpc.elementAt(i)).paint(g);
		}
		for (int i = 0; i < vMob.size(); i++) {
			((Mob) vMob.elementAt(i)).paint(g);
		}
		for (int i = 0; i < vCharInMap.size(); i++) {
			((Char) vCharInMap.elementAt(i)).paint(g);
		}
		Char.getMyChar().paint(g);
		for (int i = 0; i < vDomsang.size(); i++) {
			((Domsang) vDomsang.elementAt(i)).paint(g);
		}
		// The map name and the popups are drawn in screen coordinates.
		resetTranslate(g);
		mFont.tahoma_7b_white.drawString(g, TileMap.mapName + " - Khu " + TileMap.zoneID, 5, 5, mFont.LEFT);
		if (isPaintTinNhan) {
			TinNhan.paint(g);
		} else if (isPaintClanList) {
			ClanList.paint(g);
		} else if (isDauGia) {
			DauGiaScr.paint(g);
		} else if (isPaintRanking) {
			Ranking.paint(g);
		} else if (isPaintPhucLoi) {
			PhucLoi.paint(g);
		} else if (isPaintHoatDong) {
			HoatDong.paint(g);
		} else if (isPaintDCTK) {
			DCTK.paint(g);
		}
		// Popups may leave a translation or clip behind, which is cleared before the info lines.
		resetTranslate(g);
		InfoMe.paint(g);
		if (isPaintItemInfo && itemInfo != null) {
			paintItemInfo(g);
		}
		Command[] cmds = {left, center, right};
		for (int i = 0; i < 3; i++) {
			// A command with no caption is not drawn, but updateKey still places it and passes
			// taps to it.
			if (cmds[i] != null && cmds[i].caption != null && cmds[i].caption.length() > 0) {
				placeCommand(cmds[i], i);
				cmds[i].paint(g, cmds[i].x, cmds[i].y);
			}
		}
	}

	/** Puts the left (0), center (1) or right (2) command in its place on the command bar. */
	private static void placeCommand(Command c, int i) {
		// On a 320-pixel-wide screen the left command is at x 5, the center at 125 and the right
		// at 245, all 26 pixels above the bottom.
		c.x = i == 0 ? 5 : i == 1 ? GameCanvas.hw - 35 : GameCanvas.w - 75;
		c.y = GameCanvas.h - 26;
	}

	/** The item-info box: name, upgrade, quantity, lock and options. */
	private void paintItemInfo(mGraphics g) {
		Item it = itemInfo;
		Paint.paintFrame(inforX, inforY, inforW, inforH, g);
		MyVector lines = new MyVector();
		lines.addElement((it.template == null ? "?" : it.template.name) + (it.upgrade > 0 ? " +" + it.upgrade : ""));
		lines.addElement("Số lượng: " + it.quantity);
		if (it.isLock) {
			lines.addElement("Đã khóa");
		}
		if (it.expires > 0) {
			// Integer division cuts to whole days: 36 hours left shows 1, and a past expiry shows
			// 0 or less.
			lines.addElement("Hạn dùng: " + (it.expires - System.currentTimeMillis()) / 86400000L + " ngày");
		}
		if (it.options != null) {
			for (int i = 0; i < it.options.size(); i++) {
				lines.addElement(((ItemOption) it.options.elementAt(i)).getOptionString());
			}
		}
		int lineH = mFont.tahoma_7_white.getHeight() + 2;
		// The scroll range is set again each paint from the line count, so the box follows options
		// that change.
		scrInfo.setStyle(lines.size(), lineH, inforX + 5, inforY + 5, inforW - 10, inforH - 10, true, 1);
		// setClip shifts by -cmy, so lines are drawn at their unscrolled y.
		scrInfo.setClip(g, inforX + 5, inforY + 5, inforW - 10, inforH - 10);
		for (int i = 0; i < lines.size(); i++) {
			(i == 0 ? mFont.tahoma_7b_yellow : mFont.tahoma_7_white).drawString(g, (String) lines.elementAt(i), inforX + 10,
					inforY + 8 + i * lineH, mFont.LEFT);
		}
		// Drops the clip and shift that scrInfo left on g.
		resetTranslate(g);
	}

	public final void paintItemInSlot(mGraphics g, Item item, int x, int y) {
		if (item == null || item.template == null) {
			return;
		}
		// The icon is centred in the 24-pixel slot.
		SmallImage.drawSmallImage(g, item.template.iconID, x + getIndexSize() / 2, y + getIndexSize() / 2, 0, StaticObj.VCENTER_HCENTER);
		if (item.quantity > 1) {
			// The count is shown only above 1, right-aligned at the slot's right edge, 8 pixels
			// above its bottom.
			mFont.number_yellow.drawString(g, String.valueOf(item.quantity), x + getIndexSize(), y + getIndexSize() - 8, mFont.RIGHT);
		}
		if (item.upgrade > 0) {
			paintUpgradeEffect(x + getIndexSize() / 2, y + getIndexSize() / 2, item.upgrade, g);
		}
	}

	/** A frame around the slot whose colour grows with the upgrade. */
	public final void paintUpgradeEffect(int x, int y, int upgrade, mGraphics g) {
		int[] colors = {0xffffff, 0x00ff00, 0x00c0ff, 0xff00ff, 0xffc000};
		// Each 4 levels pick the next colour, up to the fifth: 1 to 3 white, 4 to 7 green, 8 to 11
		// light blue, 12 to 15 magenta and 16 or more orange.
		g.setColor(colors[Math.min(upgrade / 4, colors.length - 1)]);
		g.drawRect(x - getIndexSize() / 2, y - getIndexSize() / 2, getIndexSize() - 1, getIndexSize() - 1);
	}
}
