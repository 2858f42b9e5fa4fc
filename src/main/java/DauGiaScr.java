/**
 * Runs the auction screen, which has three listing tabs: it keeps one list per tab, fills each
 * from server messages, and paints the shown tab's rows, tab strip and "only my bids" filter
 * inside the game popup. Touch or key input becomes row selection, tab switches, and bid or buyout
 * commands sent through Service. All state is static: switching tabs clears the selection, marks
 * the screen loading and requests that tab, and onAuctionList later replaces the list and clears
 * loading. Update and finish handlers find an entry by item id across all three lists and change
 * it in place. updateKey and paint do nothing unless GameScr.isDauGia is set, and each recomputes
 * the layout from the popup bounds first.
 */
public final class DauGiaScr {

    /**
     * Index order matches TAB_CLAN, TAB_WORLD and TAB_EVENT. The array length sets tab width, tab
     * hit testing and the wrap-around when tabs are cycled by key.
     */
    private static final String[] TABS = {
            "Gia Tộc",
            "Thế Giới",
            "Sự Kiện"
    };

    private static final int TAB_H = 20;
    /**
     * Horizontal icon offset inside a row. Both paintRow and onCmdViewInfo add it, so the info
     * popup rectangle lines up with the painted icon only while both use it.
     */
    private static final int ROW_ITEM_PAD = 2;
    private static final int ICON_TEXT_GAP = 6;
    /**
     * Read from GameScr on every call, so painting, tap-to-row mapping, scrolling and the info
     * rectangle all follow the current value together.
     */
    private static int rowHeight() {
        return GameScr.getAuctionRowHeight();
    }

    /**
     * Shared scroll state for the list; its cmy offset converts screen taps to rows and places the
     * item info rectangle.
     */
    private final static Scroll scrList = new Scroll();

    private static int tab;
    /**
     * Index into the current view (filtered or raw), not into the raw tab list; -1 means nothing
     * is selected.
     */
    private static int rowSelect = -1;

    /**
     * Screen geometry recomputed by buildLayout on every key update and paint, so it follows
     * changes to the popup bounds.
     */
    private static int listX, listY, listW, listH;
    private static int tabX, tabY, tabW;

    /**
     * On-screen rectangle of the selected item's icon, computed in onCmdViewInfo and copied to
     * GameScr before the item info view opens.
     */
    private static int itemRectX, itemRectY, itemRectW, itemRectH;

    private static int filterX, filterY;
    private static int filterW = 12;
    private static int filterH = 12;
    /**
     * When set, getListView returns only the entries of the current tab with isMyBid set.
     */
    private static boolean filterOnlyMyBids;
    /**
     * Reused buffer for the filtered view; it holds references to entries in the raw tab lists,
     * not copies.
     */
    private static final MyVector filteredView = new MyVector();
    /**
     * Cleared on every list, entry, tab or filter change so that the next getListView call
     * rebuilds filteredView.
     */
    private static boolean viewCacheValid;

    /**
     * A finishedAt above zero marks the entry as finished, in nowSec seconds; that blocks bidding
     * and switches the row to win or lose colours chosen by iWon.
     */
    public final static class DauGiaEntryState {
        public int finishedAt;
        public boolean iWon;
    }

    /**
     * One auction listing: stand holds the item, the current price and the start and end times in
     * seconds that the countdowns compare against nowSec.
     */
    public final static class DauGiaEntry {
        public ItemStands stand;
        public int buyoutPrice;
        public int stepPrice;
        public int tabKind;
        public int type;
        /**
         * Type 1 never reports a buyout; any other type needs a positive buyoutPrice, so type 0
         * with buyoutPrice 0 gives false.
         */
        public boolean hasBuyout() {
            return this.type != 1 && this.buyoutPrice > 0;
        }
        public boolean moveToWorldIfNoBid;
        public boolean hasBid;
        public boolean isMyBid;
        public boolean isWaiting;
        public DauGiaEntryState state;
    }

    /**
     * One list per tab; each is cleared and refilled whole by onAuctionList for its tab kind.
     */
    public static final MyVector vClan = new MyVector();
    public static final MyVector vWorld = new MyVector();
    public static final MyVector vEvent = new MyVector();

    /**
     * Last tab requested or received; resetState reopens this tab.
     */
    public static int persistedTab;
    public static int profitLuong = 0;
    /**
     * While true, paintList shows the waiting spinner instead of rows. resetState and switchTab
     * set it, and only onAuctionList clears it.
     */
    public static boolean isLoading = false;

    public static final int TAB_CLAN = 0;
    public static final int TAB_WORLD = 1;
    public static final int TAB_EVENT = 2;

    /**
     * Ids routed through LISTENER.perform; each value must stay distinct for the dispatch to tell
     * them apart.
     */
    private static final int CMD_SELECT       = 311200;
    private static final int CMD_BID          = 311201;
    private static final int CMD_BUYOUT       = 311202;
    private static final int CMD_BID_CONFIRM  = 311203;
    private static final int CMD_BUYOUT_CONFIRM = 311204;
    private static final int CMD_VIEW         = 311205;
    private DauGiaScr() {}

    /**
     * Called when the screen opens: restores the last tab, drops the selection and scroll, shows
     * loading until the list arrives, and refreshes commands, which clears both soft keys because
     * nothing is selected.
     */
    public static void resetState() {
        tab = persistedTab;
        rowSelect = -1;
        scrList.clear();
        viewCacheValid = false;
        isLoading = true;
        requestTab(tab);
        refreshCommands();
    }

    /**
     * Empties all three tab lists and forces the filtered view to be rebuilt.
     */
    public static void clearLists() {
        vClan.removeAllElements();
        vWorld.removeAllElements();
        vEvent.removeAllElements();
        viewCacheValid = false;
    }

    /**
     * Records the tab before any reply arrives, so resetState reuses it even if no list comes
     * back.
     */
    public static void requestTab(int tabKind) {
        persistedTab = tabKind;
        Service.gI().requestAuctionList(tabKind);
    }

    /**
     * Sends only the item id; the price shown in the confirm dialog is not part of the request.
     */
    public static void requestBid(DauGiaEntry entry) {
        if (entry == null || entry.stand == null || entry.stand.item == null) return;
        Service.gI().placeBid(entry.stand.item.itemId);
    }

    /**
     * hasBuyout is checked again at send time as well as when the menu is built.
     */
    public static void requestBuyout(DauGiaEntry entry) {
        if (entry == null || entry.stand == null || entry.stand.item == null || !entry.hasBuyout()) return;
        Service.gI().buyout(entry.stand.item.itemId);
    }

    /**
     * SELECT opens the action menu, BID and BUYOUT open yes/no dialogs that carry the entry as
     * data, and the confirm ids close the dialog and send for that carried entry. The request
     * therefore targets the row that was selected when the dialog opened.
     */
    private static final IActionListener LISTENER = new IActionListener() {
        @Override
        public void perform(int id, Object data) {
            if (id == CMD_SELECT) {
                onCmdSelect();
            } else if (id == CMD_BID) {
                onCmdBid();
            } else if (id == CMD_BUYOUT) {
                onCmdBuyout();
            } else if (id == CMD_BID_CONFIRM) {
                GameCanvas.endDlg();
                requestBid((DauGiaEntry) data);
            } else if (id == CMD_BUYOUT_CONFIRM) {
                GameCanvas.endDlg();
                requestBuyout((DauGiaEntry) data);
            } else if (id == CMD_VIEW) {
                onCmdViewInfo();
            }
        }
    };

    /**
     * Any value other than 0 or 1 maps to vEvent, including unexpected kinds read from a message.
     */
    public static MyVector getListByTab(int tabKindValue) {
        if (tabKindValue == TAB_CLAN) return vClan;
        if (tabKindValue == TAB_WORLD) return vWorld;
        return vEvent;
    }

    /**
     * Message layout: an unsigned byte tab kind, an unsigned byte count (0 to 255), then count
     * entries in readEntry's format. Entries that fail or have no template are skipped, so the
     * list can be shorter than count.
     */
    public static void onAuctionList(Message msg) {
        try {
            int tabKindValue = msg.reader().readUnsignedByte();
            MyVector target = getListByTab(tabKindValue);
            // The list is emptied before reading, so a read failure midway leaves only the entries
            // read so far; the catch only prints.
            target.removeAllElements();
            int count = msg.reader().readUnsignedByte();
            for (int i = 0; i < count; i++) {
                DauGiaEntry entry = readEntry(msg, tabKindValue);
                if (entry != null) target.addElement(entry);
            }
            // Takes the reply's tab even when it differs from the shown tab. The selection is
            // clamped only when the reply is for the shown tab, against the raw list size; an
            // empty list gives -1.
            persistedTab = tabKindValue;
            isLoading = false;
            viewCacheValid = false;
            if (tab == tabKindValue && rowSelect >= target.size()) {
                rowSelect = target.size() - 1;
            }
            refreshCommands();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes any open dialog first. An unsigned byte of 0 is followed by a UTF text shown in an OK
     * dialog; any other value is followed by the player's new luong. Prices are not changed here.
     */
    public static void onBidResult(Message msg) {
        try {
            GameCanvas.endDlg();
            int ok = msg.reader().readUnsignedByte();
            if (ok == 0) {
                GameCanvas.startOKDlg(msg.reader().readUTF());
                return;
            }
            int newLuong = msg.reader().readInt();
            Char me = Char.getMyChar();
            if (me != null) me.luong = newLuong;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout as onBidResult. On success it also posts a notice that the item goes to the
     * mailbox.
     */
    public static void onBuyoutResult(Message msg) {
        try {
            GameCanvas.endDlg();
            int ok = msg.reader().readUnsignedByte();
            if (ok == 0) {
                GameCanvas.startOKDlg(msg.reader().readUTF());
                return;
            }
            int newLuong = msg.reader().readInt();
            Char me = Char.getMyChar();
            if (me != null) me.luong = newLuong;
            InfoMe.addInfo("Bạn đã mua đứt thành công! Vật phẩm sẽ được gửi vào hộp thư.", 50, mFont.tahoma_7_yellow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads item id, new price, end time and my-bid flag before the lookup, so an unknown id still
     * consumes the whole message. The waiting flag is recomputed from the local clock against the
     * stored start time.
     */
    public static void onAuctionUpdate(Message msg) {
        try {
            int itemId = msg.reader().readInt();
            int newPrice = msg.reader().readInt();
            int timeEnd = msg.reader().readInt();
            boolean isMyBid = msg.reader().readBoolean();
            DauGiaEntry entry = findEntryById(itemId);
            if (entry == null || entry.stand == null) return;
            entry.stand.price = newPrice;
            entry.stand.timeEnd = timeEnd;
            entry.hasBid = true;
            entry.isMyBid = isMyBid;
            entry.isWaiting = nowSec() < entry.stand.timeStart;
            if (entry.state != null && entry.state.finishedAt > 0) {
                // Update mới sau khi đã kết thúc: giữ luồng về lại state chờ.
                entry.state.finishedAt = 0;
                entry.state.iWon = false;
            }
            viewCacheValid = false;
            refreshCommands();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the state if it is missing, then stamps finishedAt with the local time so canBid
     * turns false. isMyBid is replaced by iWon, so the my-bids filter keeps only won entries once
     * they finish, and timeEnd is pulled to now.
     */
    public static void onAuctionFinished(Message msg) {
        try {
            int itemId = msg.reader().readInt();
            boolean iWon = msg.reader().readBoolean();
            DauGiaEntry entry = findEntryById(itemId);
            if (entry == null) return;
            if (entry.state == null) entry.state = new DauGiaEntryState();
            int now = nowSec();
            entry.state.finishedAt = now;
            entry.state.iWon = iWon;
            entry.isMyBid = iWon;
            entry.isWaiting = false;
            if (entry.stand != null) {
                entry.stand.timeEnd = now;
            }
            if (iWon) {
                InfoMe.addInfo("Bạn đã thắng đấu giá! Vật phẩm đã được gửi vào hộp thư.", 50, mFont.tahoma_7_yellow);
            }
            viewCacheValid = false;
            refreshCommands();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: type 1 with stepPrice 0 gives 1, while type 0 with stepPrice 0 stays 0, which hides
     * the step line and makes the next bid equal the current price.
     */
    public static int getEffectiveStepPrice(DauGiaEntry entry) {
        if (entry == null) return 0;
        int step = entry.stepPrice;
        if (step <= 0 && entry.type == 1) {
            // Vat ban khong form buoc gia thi tu dong +1.
            step = 1;
        }
        return step;
    }

    /**
     * Current price plus the effective step, capped at the buyout when there is one. Example:
     * price 90, step 20, buyout 100 gives 110, capped to 100; type 1 is never capped.
     */
    public static int getNextBidPrice(DauGiaEntry entry) {
        if (entry == null || entry.stand == null) return 0;
        int nextBid = entry.stand.price + getEffectiveStepPrice(entry);
        if (entry.hasBuyout() && nextBid > entry.buyoutPrice) nextBid = entry.buyoutPrice;
        return nextBid;
    }

    /**
     * Open window is timeStart inclusive to timeEnd exclusive, on the local clock; a finish state
     * blocks bidding regardless. Example: start 100 and end 200 with now 200 gives false.
     */
    public static boolean canBid(DauGiaEntry entry) {
        if (entry == null || entry.stand == null) return false;
        if (entry.state != null && entry.state.finishedAt > 0) return false;
        int now = nowSec();
        return now >= entry.stand.timeStart && now < entry.stand.timeEnd;
    }

    public static boolean canBuyout(DauGiaEntry entry) {
        return canBid(entry) && entry.hasBuyout();
    }

    /**
     * Per-frame input handler. It invalidates the filter cache on every call, so the view always
     * reflects current flags, then clamps rowSelect into the view's range before any input is
     * handled.
     */
    public static void updateKey() {
        if (!GameScr.isDauGia) return;
        buildLayout();
        viewCacheValid = false;
        MyVector list = getListView();
        int size = list == null ? 0 : list.size();
        if (size <= 0) {
            rowSelect = -1;
        } else if (rowSelect < 0) {
            rowSelect = 0;
        } else if (rowSelect >= size) {
            rowSelect = size - 1;
        }
        // While item info is shown, this path only closes it (no selection left, or a release
        // outside it) or scrolls it. Every branch clears key state, so the press is consumed here
        // and the list does not see it.
        if (GameScr.isPaintItemInfo) {
            boolean hasSelection = getSelected() != null;

            if (!hasSelection) {
                GameScr.isPaintItemInfo = false;
                refreshCommands();
                GameCanvas.clearKeyHold();
                GameCanvas.clearKeyPressed();
                return;
            }

            if (GameScr.isTouchReleaseOutsideItemInfo()) {
                GameScr.isPaintItemInfo = false;
                refreshCommands();
                GameCanvas.clearKeyHold();
                GameCanvas.clearKeyPressed();
                return;
            }

            GameScr.updateItemInfoScroll();
            refreshCommands();
            GameCanvas.clearKeyHold();
            GameCanvas.clearKeyPressed();
            return;
        }
        // An open dialog or menu takes all input; only the soft keys are refreshed.
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) {
            refreshCommands();
            return;
        }
        if (GameCanvas.isTouch) {
            // Scroll limits are reset each frame from the current view size, so they follow list
            // changes.
            scrList.setStyle(size, rowHeight(), listX, listY, listW, listH, true, 1);
            ScrollResult sr = scrList.updateKey();
            scrList.updatecm();
            // A drag or fling result selects its row only when the index is inside the view.
            if ((sr.isDowning || sr.isFinish) && sr.selected >= 0 && sr.selected < size) {
                rowSelect = sr.selected;
            }
            // On a tap, tabs are tested first, then the filter, then the list; the first hit
            // returns at once.
            if (GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick) {
                int px = GameCanvas.px;
                int py = GameCanvas.py;
                if (trySelectTab(px, py)) {
                    refreshCommands();
                    return;
                }
                if (tryToggleFilter(px, py)) {
                    refreshCommands();
                    return;
                }
                if (px >= listX && px <= listX + listW && py >= listY && py <= listY + listH && size > 0) {
                    // Maps a tap to a row through the scroll offset. Example: listY 40, row height
                    // 30, cmy 45 and a tap at py 70 give (70-40+45)/30 = 2.
                    int row = (py - listY + scrList.cmy) / rowHeight();
                    if (row >= 0 && row < size) rowSelect = row;
                }
            }
        } else {
            // Non-touch path: the first key pair moves up and clamps at 0, the second moves down
            // and clamps at size-1, and each scrolls to row times row height. The last two pairs
            // cycle tabs.
            if (GameCanvas.keyPressedz[24] || GameCanvas.keyPressedz[2]) {
                if (size > 0) {
                    rowSelect--;
                    if (rowSelect < 0) rowSelect = 0;
                    scrList.moveTo(rowSelect * rowHeight());
                }
            } else if (GameCanvas.keyPressedz[25] || GameCanvas.keyPressedz[8]) {
                if (size > 0) {
                    rowSelect++;
                    if (rowSelect >= size) rowSelect = size - 1;
                    scrList.moveTo(rowSelect * rowHeight());
                }
            } else if (GameCanvas.keyPressedz[23] || GameCanvas.keyPressedz[4]) {
                // Adding TABS.length keeps the operand non-negative, so tab 0 wraps to 2 instead
                // of reaching -1.
                switchTab((tab + TABS.length - 1) % TABS.length);
            } else if (GameCanvas.keyPressedz[22] || GameCanvas.keyPressedz[6]) {
                switchTab((tab + 1) % TABS.length);
            }
        }
        refreshCommands();
    }

    /**
     * Paint order: frame, tabs, then the clipped list, after which the translate is reset so the
     * filter box and luong line are drawn in plain popup coordinates.
     */
    public static void paint(mGraphics g) {
        if (!GameScr.isDauGia) return;
        buildLayout();
        Paint.paintFrame(GameScr.popupX, GameScr.popupY, GameScr.popupW, GameScr.popupH, g);
        paintTabs(g);
        paintList(g);
        GameScr.resetTranslate(g);
        paintFilter(g);
        String myLuong = mResources.LUONG + ": " + NinjaUtil.numberToString(String.valueOf(Char.getMyChar().luong));
        mFont.tahoma_7_yellow.drawString(g, myLuong, GameScr.popupX + GameScr.popupW - 6, GameScr.popupY + GameScr.popupH - 16, mFont.RIGHT);
    }

    /**
     * Tabs go left to right with a 3-pixel gap, the same stride trySelectTab tests, so drawn tabs
     * and hit areas match.
     */
    private static void paintTabs(mGraphics g) {
        int x = tabX;
        for (int i = 0; i < TABS.length; i++) {
            g.setColor(i == tab ? 0x913200 : 0x3C1400);
            g.fillRect(x, tabY, tabW, TAB_H);
            g.setColor(i == tab ? 0xFFFFFF : 0xE74F00);
            g.drawRect(x, tabY, tabW, TAB_H);
            mFont.tahoma_7_white.drawString(g, TABS[i], x + tabW / 2, tabY + 5, mFont.CENTER);
            x += tabW + 3;
        }
    }

    /**
     * The loading spinner takes precedence over content, and an empty view shows the empty text.
     * Otherwise every row is painted at listY + i * row height inside the clip scrList.setClip
     * sets.
     */
    private static void paintList(mGraphics g) {
        MyVector list = getListView();
        if (isLoading) {
            GameCanvas.paintShukiren(GameScr.popupX + GameScr.popupW / 2, GameScr.popupY + 80, g, false);
            mFont.tahoma_7b_white.drawString(g, mResources.PLEASEWAIT, GameScr.popupX + GameScr.popupW / 2, GameScr.popupY + 96, mFont.CENTER);
            return;
        }
        if (list == null || list.size() == 0) {
            mFont.tahoma_7_white.drawString(g, mResources.EMPTY_INFO, GameScr.popupX + GameScr.popupW / 2, GameScr.popupY + 80, mFont.CENTER);
            return;
        }

        g.setColor(0x1919);
        g.fillRect(listX - 2, listY - 2, listW + 2, listH + 4);
        scrList.setStyle(list.size(), rowHeight(), listX, listY, listW, listH, true, 1);
        scrList.setClip(g, listX, listY, listW, listH + 2);
        for (int i = 0; i < list.size(); i++) {
            int y = listY + i * rowHeight();
            paintRow(g, (DauGiaEntry) list.elementAt(i), i, y);
        }
    }

    /**
     * Finished rows get a win or lose fill, other rows a selected or normal fill. Borders are
     * drawn in this order: base, my bid, selection, finish. Later ones overwrite earlier ones, so
     * a finish border shows over the selection border.
     */
    private static void paintRow(mGraphics g, DauGiaEntry entry, int row, int y) {
        if (entry == null || entry.stand == null || entry.stand.item == null || entry.stand.item.template == null) return;
        final int slot = GameScr.getIndexSize();
        final int rh = rowHeight();
        final int bgH = slot + 4;
        final int bgX = listX + 2;
        final int w = listW - 8;
        final boolean sel = row == rowSelect;
        final boolean finished = entry.state != null && entry.state.finishedAt > 0;
        final boolean iWon = entry.state != null && entry.state.iWon;
        if (finished) {
            g.setColor(iWon ? 0x006600 : 0x4D0000);
        } else {
            g.setColor(sel ? Paint.COLORLIGHT : Paint.COLORBACKGROUND);
        }
        g.fillRect(bgX, y + 2, w, bgH);
        g.setColor(0xD49960);
        g.drawRect(bgX, y + 2, w, bgH);
        if (!finished && entry.isMyBid) {
            g.setColor(0x4BE7DF);
            g.drawRect(bgX, y + 2, w, bgH);
        }
        if (sel) {
            g.setColor(0xFFFFFF);
            g.drawRect(bgX, y + 2, w, bgH);
        }
        if (finished) {
            g.setColor(iWon ? 0x00CC00 : 0xCC0000);
            g.drawRect(bgX, y + 2, w, bgH);
        }

        int iconX = listX + 2 + ROW_ITEM_PAD;
        int iconY = y + 4;
        Item item = entry.stand.item;
        GameScr.gI().paintItemInSlot(g, item, iconX, iconY);
        g.setColor(0xBB6611);
        g.drawRect(iconX, iconY, slot, slot);
        if (item.quantity > 1) {
            mFont.number_yellow.drawString(g, String.valueOf(item.quantity), iconX + slot, iconY + slot / 2 + 6, mFont.RIGHT);
        }
        int nowRow = nowSec();
        // The small "Đấu" badge appears only while the row is inside its bidding window and not
        // finished.
        if (!finished && entry.stand.timeStart - nowRow <= 0 && entry.stand.timeEnd - nowRow > 0) {
            mFont.number_green.drawString(g, "Đấu", iconX + 13, iconY + 4, mFont.CENTER);
        }
        int tx = iconX + slot + ICON_TEXT_GAP;
        int rowRight = bgX + w - 5;
        String name = item.template.name;
        int fh = mFont.tahoma_7_white.getHeight();
        int gap = 2;
        // Three font lines plus two gaps, centred vertically with at least 3 pixels on top.
        // Example: row 36 and font 10 give a block of 34 and (36-34)/2 = 1, raised to 3.
        int textBlockH = fh * 3 + gap * 2;
        int padTop = Math.max(3, (rh - textBlockH) / 2);
        int baseLine1 = y + padTop;
        int baseLine2 = baseLine1 + fh + 3;
        int line1 = baseLine1 + 2;

        mFont fTime;
        String timeText;
        int now = nowSec();
        int secWait = entry.stand.timeStart - now;
        int secAuction = entry.stand.timeEnd - now;
        // A finished entry shows the result; before the start it counts down to the start; while
        // running it counts down to the end, in bold red at 10 seconds or less. Past the end with
        // no finish message it shows a local end label.
        if (finished) {
            fTime = iWon ? mFont.tahoma_7_green : mFont.tahoma_7_red;
            timeText = iWon ? "Thành công" : "Kết thúc";
        } else if (secWait > 0) {
            fTime = mFont.tahoma_7_blue;
            timeText = fmtTime(secWait);
        } else if (secAuction > 0) {
            fTime = secAuction <= 10 ? mFont.tahoma_7b_red : mFont.tahoma_7_green;
            timeText = fmtTime(secAuction);
        } else {
            fTime = mFont.tahoma_7_red;
            timeText = "Kết Thúc";
        }
        int timeW = fTime.getWidth(timeText);
        // Finished rows skip the price line, so the price block sits at rowRight and only the time
        // text limits the name.
        final int priceBlockX = finished ? rowRight : getPriceBlockX(entry, tx, rowRight);
        // The name gets the smaller of the room left of the time text and the room left of the
        // price block, but never less than 20.
        int maxNameW = Math.max(20, Math.min(rowRight - timeW - 10 - tx, priceBlockX - tx - 10));
        String nameDraw = name;
        // Drops characters until the name plus "..." fits or one character is left, so a very
        // narrow limit can still be exceeded.
        if (mFont.tahoma_7_white.getWidth(name) > maxNameW) {
            String dotSuffix = "...";
            while (nameDraw.length() > 1 && mFont.tahoma_7_white.getWidth(nameDraw + dotSuffix) > maxNameW) {
                nameDraw = nameDraw.substring(0, nameDraw.length() - 1);
            }
            nameDraw = nameDraw + dotSuffix;
        }
        mFont.tahoma_7_white.drawString(g, nameDraw, tx, line1, mFont.LEFT);
        if (!finished) {
            paintPriceLine(g, entry, tx, rowRight, baseLine2, priceBlockX);
        }

        // The time text is centred vertically in the row and right-aligned at the row's inner
        // edge.
        int timeY = y + (rh - fTime.getHeight()) / 2;
        fTime.drawString(g, timeText, bgX + w - 5, timeY, mFont.RIGHT);
    }

    /**
     * Draws the current price at tx. Step and buyout go as a stacked pair at baseX from
     * getPriceBlockX: buyout two pixels below y, step one font height plus one above that. Type 1
     * shows "Vô Hạn" in place of a buyout number, and a zero effective step hides the step line.
     */
    private static void paintPriceLine(mGraphics g, DauGiaEntry entry, int tx, int rowRight, int y, int baseX) {
        if (entry == null || entry.stand == null) return;
        mFont fLabel = mFont.tahoma_7_white;
        mFont fVal = mFont.tahoma_7_yellow;
        mFont fPrice = mFont.tahoma_7_yellow;
        final String ung = " " + mResources.LUONG;

        String priceStr = NinjaUtil.numberToString(String.valueOf(entry.stand.price)) + ung;
        fPrice.drawString(g, priceStr, tx, y, mFont.LEFT);

        final String stepLabel = "Giá bước:";
        final String buyLabel = "Giá chót:";
        int stepPrice = getEffectiveStepPrice(entry);
        boolean hasStep = stepPrice > 0;
        boolean hasBuyout = entry.hasBuyout();
        boolean showBuyoutLine = hasBuyout || entry.type == 1;

        String stepValStr = null;
        if (hasStep) {
            stepValStr = NinjaUtil.numberToString(String.valueOf(stepPrice)) + ung;
        }
        String buyValStr = null;
        if (showBuyoutLine) {
            buyValStr = (entry.type == 1)
                    ? "Vô Hạn"
                    : NinjaUtil.numberToString(String.valueOf(entry.buyoutPrice)) + ung;
        }
        // 2 dong compact: buoc o hang tren, chot o hang duoi.
        int buyY = y + 2;
        int stepY = buyY - fVal.getHeight() - 1;

        if (hasStep) {
            int lw = fLabel.getWidth(stepLabel);
            fLabel.drawString(g, stepLabel, baseX, stepY, mFont.LEFT);
            fVal.drawString(g, stepValStr, baseX + lw + 2, stepY, mFont.LEFT);
        }
        if (showBuyoutLine) {
            int lw = fLabel.getWidth(buyLabel);
            fLabel.drawString(g, buyLabel, baseX, buyY, mFont.LEFT);
            fVal.drawString(g, buyValStr, baseX + lw + 2, buyY, mFont.LEFT);
        }
    }

    /**
     * Builds the same strings as paintPriceLine so the measured widths match what is drawn. The
     * block is centred on the row's middle but never starts left of the price text's end plus 10.
     * Example: tx 40 and rowRight 240 give a middle of 140; a block of 80 gives 100; if the price
     * ends at 110 the result is 120.
     */
    private static int getPriceBlockX(DauGiaEntry entry, int tx, int rowRight) {
        if (entry == null || entry.stand == null) return rowRight;
        mFont fLabel = mFont.tahoma_7_white;
        mFont fVal = mFont.tahoma_7_yellow;
        mFont fPrice = mFont.tahoma_7_yellow;
        final String ung = " " + mResources.LUONG;

        String priceStr = NinjaUtil.numberToString(String.valueOf(entry.stand.price)) + ung;
        int cx = tx + fPrice.getWidth(priceStr) + 10;
        final String stepLabel = "Giá bước:";
        final String buyLabel = "Giá chót:";
        int stepPrice = getEffectiveStepPrice(entry);
        boolean hasStep = stepPrice > 0;
        boolean hasBuyout = entry.hasBuyout();
        boolean showBuyoutLine = hasBuyout || entry.type == 1;
        int blockW = 0;

        int stepW = 0;
        if (hasStep) {
            String stepValStr = NinjaUtil.numberToString(String.valueOf(stepPrice)) + ung;
            stepW = fLabel.getWidth(stepLabel) + 2 + fVal.getWidth(stepValStr);
        }
        int buyW = 0;
        if (showBuyoutLine) {
            String buyValStr = (entry.type == 1)
                    ? "Vô Hạn"
                    : NinjaUtil.numberToString(String.valueOf(entry.buyoutPrice)) + ung;
            buyW = fLabel.getWidth(buyLabel) + 2 + fVal.getWidth(buyValStr);
        }
        blockW = Math.max(stepW, buyW);

        int midX = tx + (rowRight - tx) / 2;
        int x = Math.max(cx, midX - blockW / 2);
        return x;
    }

    /**
     * Fills a 28-pixel slot by upgrade level or lock state, overlays the orbit effect and a +level
     * for upgraded items, then draws the icon frame. Every sixth game tick it advances
     * item.indexFrame through 0 to 2, which changes the item itself.
     */
    private static void paintItemSlot(mGraphics g, Item item, int x, int y) {
        if (item == null || item.template == null) return;
        int slotSize = 28;
        if (item.upgrade >= 4) {
            g.setColor(getUpgradeBgColor(item.upgrade));
        } else {
            g.setColor(item.isLock ? 0x1919 : 0x2F33);
        }
        g.fillRect(x + 1, y + 1, slotSize - 2, slotSize - 2);
        SmallImage.drawSmallImage(g, 154, x + slotSize / 2, y + slotSize / 2, 0, 3);

        if (item.upgrade > 0) {
            paintUpgradeEffect(g, x + slotSize / 2, y + slotSize / 2, slotSize - 2, item.upgrade);
            mFont.number_green.drawString(g, "+" + item.upgrade, x + slotSize - 1, y - 1, mFont.RIGHT);
        }

        if (GameCanvas.gameTick % 6 == 0) {
            item.indexFrame = (item.indexFrame + 1) % 3;
        }
        SmallImage.drawSmallImage(g, item.template.iconID, x + slotSize / 2, y + slotSize / 2, 0, 3, item.indexFrame);

        if (item.quantity > 1) {
            mFont.number_yellow.drawString(g, String.valueOf(item.quantity), x + slotSize - 1, y + slotSize - 7, mFont.RIGHT);
        }
    }

    /**
     * Thresholds are checked from the highest down, so 13 falls to the second branch; below 4
     * returns the fallback fill.
     */
    private static int getUpgradeBgColor(int upgrade) {
        if (upgrade >= 16) return 0xFF6600;
        if (upgrade >= 12) return 0xFF3300;
        if (upgrade >= 8) return 0xA60000;
        if (upgrade >= 4) return 0x40A0FF;
        return 0x2F33;
    }

    /**
     * The phase runs once round the perimeter every size*4 ticks. Below 8 one dot orbits, from 8
     * to 11 two dots half a lap apart, and from 12 up four dots a quarter lap apart.
     */
    private static void paintUpgradeEffect(mGraphics g, int cx, int cy, int size, int upgrade) {
        int phase = GameCanvas.gameTick % (size * 4);
        int color = 0xFFFFFF;
        if (upgrade >= 12) {
            color = 0xFF9900;
        } else if (upgrade >= 8) {
            color = 0x91FFFF;
        } else if (upgrade >= 4) {
            color = 0xFF66;
        }
        g.setColor(color);
        paintOrbitDot(g, cx, cy, size, phase);
        if (upgrade >= 8) {
            paintOrbitDot(g, cx, cy, size, (phase + size * 2) % (size * 4));
        }
        if (upgrade >= 12) {
            paintOrbitDot(g, cx, cy, size, (phase + size) % (size * 4));
            paintOrbitDot(g, cx, cy, size, (phase + size * 3) % (size * 4));
        }
    }

    /**
     * Maps a phase to a point moving clockwise from the top-left corner: along the top, down the
     * right side, back along the bottom, up the left. Example: size 26 and phase 30 give x = cx+13
     * and y = cy-13+4, four pixels down the right edge.
     */
    private static void paintOrbitDot(mGraphics g, int cx, int cy, int size, int phase) {
        int half = size / 2;
        int x = cx - half;
        int y = cy - half;
        if (phase < size) {
            x += phase;
        } else if (phase < size * 2) {
            x += size;
            y += phase - size;
        } else if (phase < size * 3) {
            x += size - (phase - size * 2);
            y += size;
        } else {
            y += size - (phase - size * 3);
        }
        g.fillRect(x, y, 2, 2);
    }

    /**
     * Checkbox with an "x" when the filter is on, and its label 5 pixels to the right;
     * tryToggleFilter uses the same offsets for its hit area.
     */
    private static void paintFilter(mGraphics g) {
        g.setColor(0x000000);
        g.fillRect(filterX, filterY, filterW, filterH);
        g.setColor(0xBB6611);
        g.drawRect(filterX, filterY, filterW, filterH);
        if (filterOnlyMyBids) {
            mFont.tahoma_7_yellow.drawString(g, "x", filterX + filterW / 2, filterY - 1, mFont.CENTER);
        }
        int textY = filterY + (filterH - mFont.tahoma_7_white.getHeight()) / 2 - 1;
        mFont.tahoma_7_white.drawString(g, "Vật phẩm đang đấu giá", filterX + filterW + 5, textY, mFont.LEFT);
    }

    /**
     * Examples: 0 or less gives "0s", 7 gives "07s", 45 gives "45s", 125 gives "2'" with seconds
     * dropped, and 3725 gives "1:02'".
     */
    private static String fmtTime(int sec) {
        if (sec <= 0) return "0s";
        if (sec < 60) return (sec < 10 ? "0" : "") + sec + "s";
        int h = sec / 3600;
        int m = (sec % 3600) / 60;
        if (h > 0) return h + ":" + (m < 10 ? "0" : "") + m + "'";
        return m + "'";
    }

    /**
     * Tab width splits the popup width minus 16 pixels of margin and the 3-pixel gaps; for
     * example, a popup width of 200 gives (200-16-6)/3 = 59. The list runs from 8 pixels below the
     * tabs to 3 pixels above the filter row at the bottom.
     */
    private static void buildLayout() {
        tabW = (GameScr.popupW - 16 - (TABS.length - 1) * 3) / TABS.length;
        tabX = GameScr.popupX + 8;
        tabY = GameScr.popupY + 6;
        listX = GameScr.popupX + 6;
        listY = tabY + TAB_H + 8;
        listW = GameScr.popupW - 10;
        filterX = GameScr.popupX + 10;
        filterY = GameScr.popupY + GameScr.popupH - 16;
        listH = (filterY - listY - 3);
    }

    /**
     * Edges are inclusive. A tap on the shown tab also goes through switchTab, which requests that
     * tab again.
     */
    private static boolean trySelectTab(int px, int py) {
        int x = tabX;
        for (int i = 0; i < TABS.length; i++) {
            if (px >= x && px <= x + tabW && py >= tabY && py <= tabY + TAB_H) {
                switchTab(i);
                return true;
            }
            x += tabW + 3;
        }
        return false;
    }

    /**
     * Resets like resetState but does not refresh commands; both callers in updateKey refresh
     * afterwards. The filter setting is kept.
     */
    private static void switchTab(int newTab) {
        tab = newTab;
        persistedTab = newTab;
        rowSelect = -1;
        scrList.clear();
        viewCacheValid = false;
        isLoading = true;
        requestTab(newTab);
    }

    /**
     * rowSelect indexes the current view, so with the filter on this returns the filtered entry,
     * not the raw list's entry at that index.
     */
    private static DauGiaEntry getSelected() {
        MyVector list = getListView();
        if (list == null || rowSelect < 0 || rowSelect >= list.size()) return null;
        return (DauGiaEntry) list.elementAt(rowSelect);
    }

    /**
     * With the filter off, the raw tab list itself is returned; with it on, the cached buffer is
     * reused until something clears viewCacheValid.
     */
    private static MyVector getListView() {
        MyVector raw = getListByTab(tab);
        if (!filterOnlyMyBids) return raw;
        if (viewCacheValid) return filteredView;
        filteredView.removeAllElements();
        if (raw != null) {
            for (int i = 0; i < raw.size(); i++) {
                DauGiaEntry e = (DauGiaEntry) raw.elementAt(i);
                if (e != null && e.isMyBid) filteredView.addElement(e);
            }
        }
        viewCacheValid = true;
        return filteredView;
    }

    /**
     * The hit area spans the box, gap and label, with the larger of the box and font heights.
     * Toggling drops the selection and scroll because row indexes change meaning.
     */
    private static boolean tryToggleFilter(int px, int py) {
        int textW = mFont.tahoma_7_white.getWidth("Vật phẩm đang đấu giá");
        int hitW = filterW + 5 + textW;
        int hitH = Math.max(filterH, mFont.tahoma_7_white.getHeight());
        if (px >= filterX && px <= filterX + hitW && py >= filterY && py <= filterY + hitH) {
            filterOnlyMyBids = !filterOnlyMyBids;
            rowSelect = -1;
            scrList.clear();
            viewCacheValid = false;
            return true;
        }
        return false;
    }

    /**
     * The centre key is set only for a selected entry with a displayable item; the left key only
     * when item info is closed and bidding is open. Labels are empty on non-touch devices, and new
     * Command objects are built on each call.
     */
    private static void refreshCommands() {
        if (!GameScr.isDauGia) return;
        GameScr gs = GameScr.gI();
        DauGiaEntry entry = getSelected();
        if (entry != null && entry.stand != null && entry.stand.item != null && entry.stand.item.template != null) {
            gs.center = new Command(GameCanvas.isTouch ? mResources.VIEW : "", LISTENER, CMD_VIEW, null);
        } else {
            gs.center = null;
        }
        if (GameScr.isPaintItemInfo) {
            gs.left = null;
            return;
        }
        if (entry != null && canBid(entry)) {
            gs.left = new Command(GameCanvas.isTouch ? "Chọn" : "", LISTENER, CMD_SELECT, null);
        } else {
            gs.left = null;
        }
    }

    /**
     * The bid label depends on whether the player already holds the bid, and the buyout option
     * appears only when the entry has one.
     */
    private static void onCmdSelect() {
        DauGiaEntry entry = getSelected();
        if (entry == null || !canBid(entry)) return;
        MyVector menu = new MyVector();
        menu.addElement(new Command(entry.isMyBid ? "Tăng giá" : "Đấu giá", LISTENER, CMD_BID, null));
        if (entry.hasBuyout()) {
            menu.addElement(new Command("Mua đứt", LISTENER, CMD_BUYOUT, null));
        }
        GameCanvas.menu.startAt(menu);
    }

    /**
     * The dialog shows the price from getNextBidPrice, and the YES command carries the entry so
     * the confirm sends for it.
     */
    private static void onCmdBid() {
        DauGiaEntry entry = getSelected();
        if (entry == null || entry.stand == null || entry.stand.item == null || !canBid(entry)) return;
        int bidPrice = getNextBidPrice(entry);
        String msg = "Bạn có muốn đấu giá " + entry.stand.item.template.name
                + " với giá " + NinjaUtil.numberToString(String.valueOf(bidPrice))
                + " " + mResources.LUONG + " ?";
        GameCanvas.startYesNoDlg(msg,
                new Command(mResources.YES, LISTENER, CMD_BID_CONFIRM, entry),
                new Command(mResources.NO, 1));
    }

    /**
     * Uses canBuyout, so both the open window and an available buyout are required.
     */
    private static void onCmdBuyout() {
        DauGiaEntry entry = getSelected();
        if (entry == null || entry.stand == null || entry.stand.item == null || !canBuyout(entry)) return;
        String msg = "Bạn có muốn mua đứt " + entry.stand.item.template.name
                + " với giá " + NinjaUtil.numberToString(String.valueOf(entry.buyoutPrice))
                + " " + mResources.LUONG + " ?";
        GameCanvas.startYesNoDlg(msg,
                new Command(mResources.YES, LISTENER, CMD_BUYOUT_CONFIRM, entry),
                new Command(mResources.NO, 1));
    }

    /**
     * Toggles item info: a second call closes it. Otherwise it computes the selected icon's screen
     * rectangle through the scroll offset, matching paintRow's icon at y + 4. Example: listY 40,
     * row 2, row height 30 and cmy 45 give 40+60-45+4 = 59.
     */
    public static void onCmdViewInfo() {
        if (!GameScr.isDauGia) return;
        if (GameScr.isPaintItemInfo) {
            GameScr.isPaintItemInfo = false;
            return;
        }
        DauGiaEntry entry = getSelected();
        if (entry == null || entry.stand == null || entry.stand.item == null) {
            GameCanvas.startOKDlg("Hãy chọn vật phẩm.");
            return;
        }
        int slot = GameScr.getIndexSize();
        itemRectX = listX + 2 + ROW_ITEM_PAD;
        itemRectY = listY + rowSelect * rowHeight() - scrList.cmy + 4;
        itemRectW = slot;
        itemRectH = slot;
        GameScr.dauGiaItemRectX = itemRectX;
        GameScr.dauGiaItemRectY = itemRectY;
        GameScr.dauGiaItemRectW = itemRectW;
        GameScr.dauGiaItemRectH = itemRectH;
        GameScr.gI().actionPerform(11104, entry.stand.item);
    }

    /**
     * Fields are read strictly in sequence, so the order here must match the sender's; one change
     * shifts every later field. Options are allocated only when the count is above zero.
     */
    private static DauGiaEntry readEntry(Message msg, int tabKindValue) {
        try {
            Item item = new Item();
            item.itemId = msg.reader().readInt();
            item.template = ItemTemplates.get(msg.reader().readShort());
            item.typeUI = 37;
            item.upgrade = msg.reader().readUnsignedByte();
            item.isLock = msg.reader().readBoolean();
            item.expires = msg.reader().readLong();
            item.sys = msg.reader().readUnsignedByte();
            int optionCount = msg.reader().readUnsignedByte();
            if (optionCount > 0) {
                item.options = new MyVector();
                for (int j = 0; j < optionCount; j++) {
                    item.options.addElement(new ItemOption(msg.reader().readUnsignedByte(), msg.reader().readInt()));
                }
            }
            item.quantity = msg.reader().readUnsignedShort();
            ItemStands stand = new ItemStands();
            stand.item = item;
            stand.price = msg.reader().readInt();
            stand.timeStart = msg.reader().readInt();
            stand.timeEnd = msg.reader().readInt();
            DauGiaEntry entry = new DauGiaEntry();
            entry.stand = stand;
            entry.buyoutPrice = msg.reader().readInt();
            entry.stepPrice = msg.reader().readInt();
            entry.type = msg.reader().readUnsignedByte();
            entry.moveToWorldIfNoBid = msg.reader().readBoolean();
            entry.hasBid = msg.reader().readBoolean();
            entry.isMyBid = msg.reader().readBoolean();
            entry.tabKind = tabKindValue;
            entry.isWaiting = nowSec() < stand.timeStart;
            entry.state = new DauGiaEntryState();
            // An unknown template drops the entry, once the whole of it is read.
            if (item.template == null) return null;
            return entry;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Searches clan, then world, then event; if an id is in more than one list, the first match
     * wins.
     */
    private static DauGiaEntry findEntryById(int itemId) {
        DauGiaEntry entry = findInList(vClan, itemId);
        if (entry != null) return entry;
        entry = findInList(vWorld, itemId);
        if (entry != null) return entry;
        return findInList(vEvent, itemId);
    }

    private static DauGiaEntry findInList(MyVector list, int itemId) {
        if (list == null) return null;
        for (int i = 0; i < list.size(); i++) {
            DauGiaEntry e = (DauGiaEntry) list.elementAt(i);
            if (e != null && e.stand != null && e.stand.item != null && e.stand.item.itemId == itemId) {
                return e;
            }
        }
        return null;
    }

    /**
     * Local wall clock in whole seconds, the scale every time comparison here uses against
     * server-sent start and end times.
     */
    private static int nowSec() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

}
