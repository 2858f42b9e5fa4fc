/**
 * Holds a static, two-mode popup model: a clan list and a list of players asking to join, both
 * filled from server replies. resetState and resetJoinRequestState set the mode, drop old data,
 * set isLoading and send a request; onMessage parses the reply and, when the popup is showing,
 * resizes the shared GameScr.scrMain scroller and rebuilds the soft-key commands. paint and
 * updateKey draw and hit-test rows with the same geometry helpers, and GameScr.indexRow is the
 * selected row in both modes. The join, clear and answer actions act on that row, change local
 * state at once and then notify the server.
 */
public final class ClanList {
	/**
	 * Pixel height of one clan row; the scroll offset, the visibility test and the pointer hit
	 * test all multiply the row index by it.
	 */
	public static final int ROW_H = 24;
	public static final int REQUEST_ROW_H = 24;
	public static final int POPUP_W = 350;
	public static final int POPUP_H = 240;
	public static final int REQUEST_POPUP_W = 300;
	public static final int REQUEST_POPUP_H = 220;
	/**
	 * The mode decides which array getCount, paint, updateButtons, listY and listH read.
	 */
	private static final int MODE_CLAN_LIST = 0;
	private static final int MODE_JOIN_REQUEST = 1;

	public static final class Entry {
		public String clanName;
		public int level;
		public String leaderName;
		public int currentMembers;
		public int maxMembers;
		public boolean isApplied;
	}

	public static final class JoinRequest {
		public int playerId;
		public byte classId;
		public String name;
		public int level;
	}

	/**
	 * Clan rows from the last action-1 reply; null after resetState until a reply arrives, which
	 * getCount and paint treat as an empty list.
	 */
	public static Entry[] items;
	public static JoinRequest[] requests;
	/**
	 * In clan mode this is the server-sent total, which can differ from items.length; in request
	 * mode it is kept equal to requests.length.
	 */
	public static int totalCount;
	/**
	 * True from a reset until a reply is parsed or parsing throws; paint shows a spinner instead
	 * of rows while it is set.
	 */
	public static boolean isLoading;
	private static int mode;

	private ClanList() {
	}

	/**
	 * Switches to clan mode and discards old rows before sending the request, so a stale list is
	 * never drawn while the reply is pending.
	 */
	public static void resetState() {
		mode = MODE_CLAN_LIST;
		isLoading = true;
		items = null;
		totalCount = 0;
		Service.gI().requestClanList();
	}

	public static void resetJoinRequestState() {
		mode = MODE_JOIN_REQUEST;
		isLoading = true;
		requests = null;
		totalCount = 0;
		Service.gI().requestClanJoinList();
	}

	public static void refresh() {
		resetState();
	}

	/**
	 * Must run again whenever the active array changes length, so the scroller's row count and
	 * limits match what paint draws.
	 */
	public static void setupScroll() {
		int count = getCount();
		int rowH = isJoinRequestMode() ? REQUEST_ROW_H : ROW_H;
		GameScr.indexRowMax = count;
		GameScr.scrMain.setStyle(count, rowH, listX(), listY(), listW(), listH(), true, 1);
	}

	public static int getCount() {
		if (isJoinRequestMode()) {
			return requests != null ? requests.length : 0;
		}
		return items != null ? items.length : 0;
	}

	public static void paint(mGraphics g) {
		if (!GameScr.isPaintClanList) return;
		if (isJoinRequestMode()) {
			paintJoinRequests(g);
			return;
		}
		Paint.paintFrame(GameScr.popupX, GameScr.popupY, GameScr.popupW, GameScr.popupH, g);
		GameScr.paintTitle2(g, "Danh sách gia tộc", GameScr.popupX + GameScr.popupW / 2, GameScr.popupY);
		if (isLoading) {
			GameCanvas.paintShukiren(GameScr.popupX + GameScr.popupW / 2, GameScr.popupY + GameScr.popupH / 2, g, false);
			GameScr.resetTranslate(g);
			return;
		}
		// An empty array stands in for null, so the row loop needs no null checks.
		Entry[] clanItems = items != null ? items : new Entry[0];
		int xstart = listX();
		int ystart = listY();
		int width = listW();
		int height = listH();
		// The header band is the 20 px just above the list area; headerTextY centres the font's
		// height inside that band.
		int headerY = listY() - 20;
		int colNameX = xstart + 8;
		int colLevelX = xstart + 102;
		int colLeaderX = xstart + 132;
		int colMemberX = xstart + 213;
		int colActionCenter = actionCenterX();
		int headerTextY = headerY + (20 - mFont.tahoma_7_yellow.getHeight()) / 2;
		mFont.tahoma_7_yellow.drawString(g, "Tên", colNameX, headerTextY, mFont.LEFT);
		mFont.tahoma_7_yellow.drawString(g, "Cấp", colLevelX, headerTextY, mFont.LEFT);
		mFont.tahoma_7_yellow.drawString(g, "Tộc trưởng", colLeaderX, headerTextY, mFont.LEFT);
		mFont.tahoma_7_yellow.drawString(g, "Thành viên", colMemberX, headerTextY, mFont.LEFT);
		// Rows below are drawn at unscrolled positions (ystart + i * ROW_H) while updateKey
		// subtracts scrMain.cmy for the same rows, so the scroll offset comes from the scroller
		// set up here after the translation is reset.
		g.setColor(6425);
		g.fillRect(xstart - 2, ystart - 2, width + 4, height + 4);
		GameScr.resetTranslate(g);
		GameScr.scrMain.setStyle(clanItems.length, ROW_H, xstart, ystart, width, height, true, 1);
		GameScr.scrMain.setClip(g, xstart, ystart, width, height);
		// The player counts as being in a clan if Char.clan is set or their own clan name is
		// non-empty; requestJoinSelected and updateButtons use the same test.
		boolean playerHasClan = Char.clan != null
				|| (Char.getMyChar().cClanName != null && !Char.getMyChar().cClanName.equals(""));
		for (int i = 0; i < clanItems.length; i++) {
			Entry clan = clanItems[i];
			int rowOffset = i * ROW_H;
			// Rows wholly outside the viewport are skipped. Example: cmy 48, height 180: row 0
			// (offset 0 < 24) is skipped, rows 1 to 9 (offsets 24 to 216) are drawn, row 10
			// (offset 240 >= 228) is skipped.
			if (rowOffset < GameScr.scrMain.cmy - ROW_H || rowOffset >= GameScr.scrMain.cmy + height) continue;
			int rowY = ystart + rowOffset;
			int textY = rowY + (ROW_H - mFont.tahoma_7_white.getHeight()) / 2 + 1;
			if (GameScr.indexRow == i) {
				g.setColor(Paint.COLORLIGHT);
				g.fillRect(xstart + 2, rowY + 2, width - 4, ROW_H - 2);
				g.setColor(0xFFFFFF);
				g.drawRect(xstart + 2, rowY + 2, width - 4, ROW_H - 2);
			} else {
				g.setColor(0x561C00);
				g.fillRect(xstart + 2, rowY + 2, width - 4, ROW_H - 2);
				g.setColor(0xB66511);
				g.drawRect(xstart + 2, rowY + 2, width - 4, ROW_H - 2);
			}
			// The 86 px cap keeps the name, which starts at +8, clear of the level column at +102.
			mFont.tahoma_7_white.drawString(g, trimText(mFont.tahoma_7_white, clan.clanName, 86), colNameX, textY, mFont.LEFT);
			mFont.tahoma_7_green.drawString(g, String.valueOf(clan.level), colLevelX, textY, mFont.LEFT);
			SmallImage.drawSmallImage(g, 1216, colLeaderX + 5, rowY + ROW_H / 2 + 1, 0, StaticObj.VCENTER_HCENTER);
			mFont.tahoma_7_yellow.drawString(g, trimText(mFont.tahoma_7_yellow, clan.leaderName, 82), colLeaderX + 13, textY, mFont.LEFT);
			mFont.tahoma_7_white.drawString(g, clan.currentMembers + "/" + clan.maxMembers, xstart + 237, textY, mFont.CENTER);
			// Label priority is: already in a clan, already applied, clan full, otherwise the join
			// prompt; updateButtons offers the join command only in that last case.
			if (playerHasClan) {
				mFont.tahoma_7_grey.drawString(g, "Đã có", colActionCenter + 10, textY, mFont.CENTER);
			} else if (clan.isApplied) {
				mFont.tahoma_7_grey.drawString(g, "Đã nộp đơn", colActionCenter + 10, textY, mFont.CENTER);
			} else if (clan.currentMembers >= clan.maxMembers) {
				mFont.tahoma_7_grey.drawString(g, "Đã đầy", colActionCenter + 10, textY, mFont.CENTER);
			} else {
				mFont.tahoma_7_green.drawString(g, "Xin vào", colActionCenter + 10, textY, mFont.CENTER);
			}
		}
		GameScr.resetTranslate(g);
		// The footer shows the server's total, not how many rows were received.
		mFont.tahoma_7_yellow.drawString(g, "Tổng: " + totalCount,
				GameScr.popupX + GameScr.popupW / 2,
				GameScr.popupY + GameScr.popupH - 20, mFont.CENTER);
	}

	private static void paintJoinRequests(mGraphics g) {
		Paint.paintFrame(GameScr.popupX, GameScr.popupY, GameScr.popupW, GameScr.popupH, g);
		GameScr.paintTitle2(g, "Thành viên xin vào", GameScr.popupX + GameScr.popupW / 2, GameScr.popupY);
		if (isLoading) {
			GameCanvas.paintShukiren(GameScr.popupX + GameScr.popupW / 2, GameScr.popupY + GameScr.popupH / 2, g, false);
			GameScr.resetTranslate(g);
			return;
		}
		JoinRequest[] joinRequests = requests != null ? requests : new JoinRequest[0];
		int xstart = listX();
		int ystart = listY();
		int width = listW();
		int height = listH();
		// The header sits one request row (24 px) above the list, but its text is centred in an 18
		// px band.
		int headerY = listY() - REQUEST_ROW_H;
		int colClassCenter = xstart + 23;
		int colNameX = xstart + 50;
		// The level column is anchored to the list's right edge, so it follows the popup width.
		int colLevelCenter = xstart + width - 32;
		int headerTextY = headerY + (18 - mFont.tahoma_7_yellow.getHeight()) / 2;
		mFont.tahoma_7_yellow.drawString(g, "Phái", colClassCenter, headerTextY, mFont.CENTER);
		mFont.tahoma_7_yellow.drawString(g, "Tên", colNameX, headerTextY, mFont.LEFT);
		mFont.tahoma_7_yellow.drawString(g, "Cấp độ", colLevelCenter, headerTextY, mFont.CENTER);
		// With no requests the message is drawn and the method returns before filling the list
		// background or resizing the scroller.
		if (joinRequests.length == 0) {
			mFont.tahoma_7_white.drawString(g, "Không có ai xin vào",
					GameScr.popupX + GameScr.popupW / 2,
					GameScr.popupY + 92, mFont.CENTER);
			GameScr.resetTranslate(g);
			return;
		}
		g.setColor(6425);
		g.fillRect(xstart - 2, ystart - 2, width + 4, height + 4);
		GameScr.resetTranslate(g);
		GameScr.scrMain.setStyle(joinRequests.length, REQUEST_ROW_H, xstart, ystart, width, height, true, 1);
		GameScr.scrMain.setClip(g, xstart, ystart, width, height);
		for (int i = 0; i < joinRequests.length; i++) {
			int rowOffset = i * REQUEST_ROW_H;
			if (rowOffset < GameScr.scrMain.cmy - REQUEST_ROW_H || rowOffset >= GameScr.scrMain.cmy + height) continue;
			JoinRequest request = joinRequests[i];
			int rowY = ystart + rowOffset;
			int textY = rowY + (REQUEST_ROW_H - mFont.tahoma_7_white.getHeight()) / 2 + 1;
			if (GameScr.indexRow == i) {
				g.setColor(Paint.COLORLIGHT);
				g.fillRect(xstart + 2, rowY + 2, width - 4, REQUEST_ROW_H - 3);
				g.setColor(0xFFFFFF);
				g.drawRect(xstart + 2, rowY + 2, width - 4, REQUEST_ROW_H - 3);
			} else {
				g.setColor(Paint.COLORBACKGROUND);
				g.fillRect(xstart + 2, rowY + 2, width - 4, REQUEST_ROW_H - 3);
				g.setColor(0xD49960);
				g.drawRect(xstart + 2, rowY + 2, width - 4, REQUEST_ROW_H - 3);
			}
			// getClassIcon gives -1 for an unknown class id, and a dash is drawn in place of an
			// icon.
			short iconId = getClassIcon(request.classId);
			if (iconId > 0) {
				SmallImage.drawSmallImage(g, iconId, colClassCenter, rowY + REQUEST_ROW_H / 2, 0, StaticObj.VCENTER_HCENTER);
			} else {
				mFont.tahoma_7_white.drawString(g, "-", colClassCenter, textY, mFont.CENTER);
			}
			mFont.tahoma_7_white.drawString(g, trimText(mFont.tahoma_7_white, request.name, 168), colNameX, textY,
					mFont.LEFT);
			mFont.tahoma_7_green.drawString(g, String.valueOf(request.level), colLevelCenter, textY, mFont.CENTER);
		}
		GameScr.resetTranslate(g);
		// The position is 1-based and falls back to 1 when the selection is out of range; for
		// example indexRow 2 of 5 rows shows "3/5". An empty list returned earlier, so "1/0" is
		// never drawn.
		int displayIdx = (GameScr.indexRow >= 0 && GameScr.indexRow < joinRequests.length) ? GameScr.indexRow + 1 : 1;
		mFont.tahoma_7_yellow.drawString(g,
				displayIdx + "/" + joinRequests.length,
				GameScr.popupX + GameScr.popupW / 2,
				GameScr.popupY + GameScr.popupH - 17, mFont.CENTER);
	}

	public static void updateKey() {
		if (!GameScr.isPaintClanList) return;
		// A tap-release on a visible row selects it directly. The pointer flags are cleared before
		// returning, so no other handler acts on the same release.
		if (GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick) {
			int count = getCount();
			if (count > 0) {
				int ystart = listY();
				int height = listH();
				int width = listW();
				int xstart = listX();
				int rowH = isJoinRequestMode() ? REQUEST_ROW_H : ROW_H;
				for (int i = 0; i < count; i++) {
					int rowOffset = i * rowH;
					if (rowOffset < GameScr.scrMain.cmy - rowH || rowOffset >= GameScr.scrMain.cmy + height) continue;
					// The row is converted to screen y by subtracting the scroll offset; for
					// example row 3 with rowH 24 and cmy 30 lies at ystart + 42.
					int screenY = ystart + rowOffset - GameScr.scrMain.cmy;
					if (GameCanvas.isPointer(xstart, screenY, width, rowH)) {
						GameScr.indexRow = i;
						updateButtons();
						GameScr.scrMain.stopScroll();
						GameCanvas.isPointerJustRelease = false;
						GameCanvas.isPointerClick = false;
						return;
					}
				}
			}
		}
		// Otherwise input goes to the scroller while the pointer is over the list or a drag
		// continues; its selected index is only taken when it is within the current count.
		if (GameCanvas.isPointer(listX(), listY(), listW(), listH()) || GameScr.scrMain.isPointerDowning()) {
			ScrollResult sr = GameScr.scrMain.updateKey();
			if ((sr.isDowning || sr.isFinish) && sr.selected >= 0 && sr.selected < getCount()) {
				GameScr.indexRow = sr.selected;
				updateButtons();
				if (sr.isFinish) GameScr.scrMain.stopScroll();
			}
		}
	}

	/**
	 * The row is marked applied before the request is sent, so its label and the centre command
	 * change at once without waiting for a reply.
	 */
	public static void requestJoinSelected() {
		Entry[] clanItems = items;
		if (clanItems == null || GameScr.indexRow < 0 || GameScr.indexRow >= clanItems.length) {
			return;
		}
		if (Char.clan != null || (Char.getMyChar().cClanName != null && !Char.getMyChar().cClanName.equals(""))) {
			GameCanvas.startOKDlg("Bạn đã có gia tộc rồi.");
			return;
		}
		clanItems[GameScr.indexRow].isApplied = true;
		GameScr.scrMain.stopScroll();
		updateButtons();
		Service.gI().requestJoinClan(clanItems[GameScr.indexRow].clanName);
	}

	/**
	 * The first byte picks the payload: 1 is a clan list and 3 is a join-request list. Any other
	 * value returns without touching state, including isLoading. An exception still clears
	 * isLoading, so the spinner stops.
	 */
	public static void onMessage(Message msg) {
		try {
			byte action = msg.reader().readByte();
			if (action == 1) {
				mode = MODE_CLAN_LIST;
				totalCount = msg.reader().readInt();
				// A negative count is clamped to zero, which gives an empty array instead of an
				// allocation failure.
				int count = msg.reader().readShort();
				if (count < 0) count = 0;
				items = new Entry[count];
				for (int i = 0; i < count; i++) {
					// Clan rows are read as UTF name, short level, UTF leader, then short current
					// and short max members. isApplied is not read, so every new list starts with
					// it false.
					Entry entry = new Entry();
					entry.clanName = msg.reader().readUTF();
					entry.level = msg.reader().readShort();
					entry.leaderName = msg.reader().readUTF();
					entry.currentMembers = msg.reader().readShort();
					entry.maxMembers = msg.reader().readShort();
					items[i] = entry;
				}
				isLoading = false;
			} else if (action == 3) {
				mode = MODE_JOIN_REQUEST;
				int count = msg.reader().readShort();
				if (count < 0) count = 0;
				requests = new JoinRequest[count];
				for (int i = 0; i < count; i++) {
					// Request rows are read as int player id, byte class, UTF name, then short
					// level.
					JoinRequest request = new JoinRequest();
					request.playerId = msg.reader().readInt();
					request.classId = msg.reader().readByte();
					request.name = msg.reader().readUTF();
					request.level = msg.reader().readShort();
					requests[i] = request;
				}
				totalCount = count;
				isLoading = false;
			} else {
				return;
			}
			// The scroller and commands are only touched while the popup is visible; otherwise
			// setupScroll is left for later.
			if (GameScr.isPaintClanList) {
				setupScroll();
				updateButtons();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isLoading = false;
		}
	}

	/**
	 * Returns at once when there is no screen instance. In request mode the left command needs a
	 * non-empty list and management rights, and the centre command also needs a valid selection.
	 * In clan mode only the centre command is set, and it mirrors paint's join-prompt condition.
	 */
	public static void updateButtons() {
		if (GameScr.instance == null) return;
		if (isJoinRequestMode()) {
			JoinRequest[] joinRequests = requests;
			boolean hasRequests = joinRequests != null && joinRequests.length > 0;
			boolean canApprove = canManageJoinRequests();
			GameScr.instance.left = hasRequests && canApprove ? new Command("Xóa DS", 99903) : null;
			GameScr.instance.center = hasRequests && canApprove && GameScr.indexRow >= 0
							&& GameScr.indexRow < joinRequests.length
					? new Command(mResources.SELECT, 99904)
					: null;
			return;
		}
		Entry[] clanItems = items;
		if (clanItems == null || GameScr.indexRow < 0 || GameScr.indexRow >= clanItems.length) {
			GameScr.instance.center = null;
			return;
		}
		Entry clan = clanItems[GameScr.indexRow];
		boolean playerHasClan = Char.clan != null
				|| (Char.getMyChar().cClanName != null && !Char.getMyChar().cClanName.equals(""));
		GameScr.instance.center = !playerHasClan && !clan.isApplied && clan.currentMembers < clan.maxMembers
				? new Command("Xin vào", 99902)
				: null;
	}

	/**
	 * Empties the local list and resets the selection to 0 before telling the server, so the popup
	 * updates without waiting for a reply.
	 */
	public static void clearJoinRequests() {
		if (!isJoinRequestMode()) return;
		if (!canManageJoinRequests()) {
			GameCanvas.startOKDlg("Chỉ Trưởng lão , Tộc Phó , Tộc Trưởng dùng tính năng này .");
			return;
		}
		requests = new JoinRequest[0];
		totalCount = 0;
		GameScr.indexRow = 0;
		setupScroll();
		updateButtons();
		Service.gI().clearClanJoinList();
	}

	/**
	 * Opens a two-entry menu, with commands 99905 and 99906, for the selected request; it does
	 * nothing without rights or a valid selection.
	 */
	public static void showJoinRequestMenu() {
		if (!isJoinRequestMode()) return;
		if (!canManageJoinRequests()) {
			GameCanvas.startOKDlg("Chỉ Trưởng lão , Tộc Phó , Tộc Trưởng dùng tính năng này .");
			return;
		}
		JoinRequest[] joinRequests = requests;
		if (joinRequests == null || GameScr.indexRow < 0 || GameScr.indexRow >= joinRequests.length) {
			return;
		}
		MyVector menu = new MyVector();
		menu.addElement(new Command(mResources.ACCEPT, 99905));
		menu.addElement(new Command(mResources.CANCEL, 99906));
		GameCanvas.menu.startAt(menu);
	}

	/**
	 * The server is told the applicant's name rather than playerId, and the row is then removed
	 * locally.
	 */
	public static void answerSelectedJoinRequest(boolean accept) {
		if (!isJoinRequestMode()) return;
		if (!canManageJoinRequests()) {
			GameCanvas.startOKDlg("Chỉ Trưởng lão , Tộc Phó , Tộc Trưởng dùng tính năng này .");
			return;
		}
		JoinRequest[] joinRequests = requests;
		if (joinRequests == null || GameScr.indexRow < 0 || GameScr.indexRow >= joinRequests.length) {
			return;
		}
		Service.gI().answerClanJoinRequest(joinRequests[GameScr.indexRow].name, accept);
		removeJoinRequestAt(GameScr.indexRow);
	}

	/**
	 * Copies every row except index into an array one shorter, then clamps the selection. Example:
	 * removing row 2 of 3 leaves 2 rows and moves indexRow from 2 to 1; removing the only row
	 * gives indexRow -1, which is then raised to 0.
	 */
	private static void removeJoinRequestAt(int index) {
		JoinRequest[] joinRequests = requests;
		if (joinRequests == null || index < 0 || index >= joinRequests.length) {
			return;
		}
		JoinRequest[] next = new JoinRequest[joinRequests.length - 1];
		int nextIndex = 0;
		for (int i = 0; i < joinRequests.length; i++) {
			if (i == index) continue;
			next[nextIndex++] = joinRequests[i];
		}
		requests = next;
		totalCount = next.length;
		if (GameScr.indexRow >= next.length) {
			GameScr.indexRow = next.length - 1;
		}
		if (GameScr.indexRow < 0) {
			GameScr.indexRow = 0;
		}
		setupScroll();
		updateButtons();
	}

	public static boolean isJoinRequestMode() {
		return mode == MODE_JOIN_REQUEST;
	}

	private static int listX() {
		return GameScr.popupX + 8;
	}

	/**
	 * In request mode the list starts 5 px higher and, through listH, is 10 px taller than in clan
	 * mode.
	 */
	private static int listY() {
		return isJoinRequestMode() ? GameScr.popupY + 30 : GameScr.popupY + 35;
	}

	private static int listW() {
		return GameScr.popupW - 16;
	}

	private static int listH() {
		return isJoinRequestMode() ? GameScr.popupH - 50 : GameScr.popupH - 60;
	}

	/**
	 * The status column centre is 38 px in from the list's right edge, and paint draws its labels
	 * 10 px to the right of that.
	 */
	private static int actionCenterX() {
		return listX() + listW() - 38;
	}

	/**
	 * Only ctypeClan values 2, 3 and 4 pass. The same check guards clearing, the request menu,
	 * answering and the request-mode commands.
	 */
	public static boolean canManageJoinRequests() {
		int type = Char.getMyChar().ctypeClan;
		return type == 2 || type == 3 || type == 4;
	}

	private static short getClassIcon(byte classId) {
		switch (classId) {
			case 0:
				return 647;
			case 1:
				return 1182;
			case 2:
				return 1181;
			case 3:
				return 643;
			case 4:
				return 645;
			case 5:
				return 676;
			case 6:
				return 1119;
			default:
				return -1;
		}
	}

	/**
	 * Null or empty text becomes "-". Longer text loses one character at a time from the end until
	 * it plus "..." fits maxWidth, and "..." alone is returned if nothing fits.
	 */
	private static String trimText(mFont font, String text, int maxWidth) {
		if (text == null) return "-";
		if (text.equals("")) return "-";
		if (font.getWidth(text) <= maxWidth) return text;
		String suffix = "...";
		int end = text.length();
		while (end > 0 && font.getWidth(text.substring(0, end) + suffix) > maxWidth) {
			end--;
		}
		return end <= 0 ? suffix : text.substring(0, end) + suffix;
	}
}
