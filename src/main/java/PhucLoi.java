/*
 * Keeps a tree of tabs, sub-tabs and packages received from the server in static fields, paints it
 * as a popup and turns taps into selection, item-info and buy or claim requests. resetState clears
 * the tree and asks the server for data. onMessage then either replaces the whole tree (action 2)
 * or patches one package after a purchase (action 4). paint and updateKey run each frame only
 * while GameScr.isPaintPhucLoi is set. They share tabIdx, subIdx, expanded, isLoading, the two
 * scroll offsets and the slot focus, and they compute the same layout geometry independently, so
 * drawing and hit-testing must be changed together. A confirmed buy goes through BuyListener,
 * which shows a wait dialog and sends the request that onBuyResult later answers.
 */
import javax.microedition.lcdui.Image;

public final class PhucLoi {

    /**
     * One currency reward of a package: an icon id and an amount, drawn as a slot before any item
     * slots with the amount shortened by formatCompactMoney.
     */
    public static final class CurrencyReward {
        public int iconId;
        public int amount;
    }
    /**
     * One row of a sub-tab. readPackage fills every field in wire order; applyBuyResultState later
     * rewrites only the scalar fields from name to remainingMs and leaves currencies and items as
     * they were.
     */
    public static final class Package {
        public String name;
        public String desc;
        public String descPurchased;
        public int price;
        public int value;
        /**
         * Sold-out flag for every sub-tab type except 2, which uses buyCount against currentLimit
         * instead.
         */
        public boolean purchased;
        /**
         * Together with currentLimit this gives the cap check: maxed when currentLimit > 0 and
         * buyCount >= currentLimit, so a limit of zero or less never caps.
         */
        public int buyCount;
        public int currentLimit;
        /**
         * Defaults to true, so the empty Package that readPackage returns on a parse failure
         * counts as buyable.
         */
        public boolean canBuy = true;
        /**
         * Read only when canBuy is false and the value is positive. Types 1 to 3 show it as whole
         * hours rounded up; types 4 and 5 print the raw number.
         */
        public long remainingMs;
        public CurrencyReward[] currencies;
        public Item[] items;
    }
    public static final class SubTab {
        public String title;
        /**
         * Picks the layout and behaviour: 0 draws exchange rows; 1 to 5 draw package rows with a
         * slot highlight and trigger a reload after a buy; 3 to 5 use claim wording; any other
         * value shows only the tab and sub-tab titles.
         */
        public int type;
        /**
         * Icon shown in the value slot of each exchange row (type 0).
         */
        public int packageIcon;
        public Package[] packages;
    }
    public static final class Tab {
        public String title;
        public SubTab[] subTabs;
    }

    private PhucLoi() {}
    /**
     * Replaced as a whole by onServerData. Kept as an empty array, not null, while loading, so the
     * length checks everywhere stay valid.
     */
    private static Tab[] tabs = new Tab[0];
    /**
     * Selection indices; currentSub clamps them back into range and writes the result back.
     */
    private static int tabIdx;
    private static int subIdx;
    /**
     * When true, the selected tab's sub-tab buttons are listed under it, which changes the left
     * column height and what a left tap hits.
     */
    private static boolean expanded;
    /**
     * Set by resetState and by a refreshing buy result. While true, paint shows a spinner and
     * updateKey discards all input until onServerData clears it.
     */
    private static boolean isLoading;

    /**
     * Counters shown in the top-right label, which one depending on the sub-tab type. Each data or
     * buy-result message overwrites all four.
     */
    private static long balance;
    private static long onlineMs;
    private static long depositMonth;
    private static long depositTotal;
    /**
     * Row and slot index of the highlighted reward slot; -1 in either means no highlight.
     * handleSlotTap sets them and clearFocus resets both.
     */
    private static int focusRow = -1;
    private static int focusSlot = -1;

    /**
     * A single shared listener that receives the YES command of every buy or claim confirmation.
     */
    private static final IActionListener listener = new BuyListener();
    private static final int CMD_BUY = 311300;

    /**
     * SLOT_W is the reward slot size in package rows; SLOT_WE is the larger value slot in exchange
     * rows.
     */
    private static final int SLOT_W = 23;
    private static final int SLOT_WE = 29;

    /**
     * Fixed row height of the right list; tap rows are found by dividing the content y by it.
     */
    private static final int ITEM_H = 51;
    private static final int PAD = 4;
    /**
     * Each Scroll's cmy offset is used both to cull and place rows when painting and to map screen
     * taps back to content coordinates.
     */
    private static Scroll scrLeft = new Scroll();
    private static Scroll scrRight = new Scroll();
    /**
     * Falls back to 26 and 70 pixels when the button image is not loaded.
     */
    private static int tabH() { return GameScr.imgLbtn != null ? mGraphics.getHeight(GameScr.imgLbtn) : 26; }
    private static int tabW() { return GameScr.imgLbtn != null ? mGraphics.getWidth(GameScr.imgLbtn) : 70; }
    /**
     * Prefers the unfocused mini image, then the focused one, else scales the tab height by 39/42;
     * with the fallback 26 this gives 1014/42 = 24. Math.max keeps the size at least 1.
     */
    private static int subH() {
        if (GameScr.imgbtnlmini != null) return Math.max(1, mGraphics.getHeight(GameScr.imgbtnlmini));
        if (GameScr.imgbtnlfmini != null) return Math.max(1, mGraphics.getHeight(GameScr.imgbtnlfmini));
        return Math.max(1, (tabH() * 39) / 42);
    }
    /**
     * Same order of choices as subH; with the fallback tab width 70 this gives 8820/138 = 63.
     */
    private static int subW() {
        if (GameScr.imgbtnlmini != null) return Math.max(1, mGraphics.getWidth(GameScr.imgbtnlmini));
        if (GameScr.imgbtnlfmini != null) return Math.max(1, mGraphics.getWidth(GameScr.imgbtnlfmini));
        return Math.max(1, (tabW() * 126) / 138);
    }

    /**
     * Drops all data and sends a new request; the popup stays in loading state until an action-2
     * message arrives.
     */
    public static void resetState() {
        tabs = new Tab[0];
        tabIdx = 0;
        subIdx = 0;
        expanded = false;
        isLoading = true;
        scrLeft.clear();
        scrRight.clear();
        clearFocus();
        Service.gI().requestPhucLoi();
    }

    /**
     * The first byte picks the handler: 2 is the full data set, 4 a buy result, and other values
     * are ignored. Any exception is printed and swallowed.
     */
    public static void onMessage(Message msg) {
        try {
            byte action = msg.reader().readByte();
            if (action == 2) onServerData(msg);
            else if (action == 4) onBuyResult(msg);
        } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Sub-tab types 1 to 5 get a full reload after a successful buy; type 0 and others only get
     * the in-place package patch.
     */
    private static boolean shouldRefreshAfterBuy(int type) {
        return type == 1 || type == 2 || type == 3 || type == 4 || type == 5;
    }

    /**
     * Wire order: four longs, then an unsigned-byte tab count. Each tab has a UTF title and an
     * unsigned-byte sub-tab count. Each sub-tab has a UTF title, a signed-byte type, an int icon
     * and an unsigned-byte package count, followed by its packages. Each count is therefore at
     * most 255.
     */
    private static void onServerData(Message msg) {
        try {
            balance = msg.reader().readLong();
            onlineMs = msg.reader().readLong();
            depositMonth = msg.reader().readLong();
            depositTotal = msg.reader().readLong();
            int tc = msg.reader().readUnsignedByte();
            Tab[] arr = new Tab[tc];
            for (int t = 0; t < tc; t++) {
                Tab tab = new Tab();
                tab.title = msg.reader().readUTF();
                int sc = msg.reader().readUnsignedByte();
                tab.subTabs = new SubTab[sc];
                for (int s = 0; s < sc; s++) {
                    SubTab sub = new SubTab();
                    sub.title = msg.reader().readUTF();
                    sub.type = msg.reader().readByte();
                    sub.packageIcon = msg.reader().readInt();
                    int pc = msg.reader().readUnsignedByte();
                    sub.packages = new Package[pc];
                    for (int p = 0; p < pc; p++)
                        sub.packages[p] = readPackage(msg);
                    tab.subTabs[s] = sub;
                }
                arr[t] = tab;
            }
            // The new tree is published only after the whole message parsed, so an exception
            // part-way keeps the previous tree on screen.
            tabs = arr;
            // tabIdx and subIdx are kept from before the reload; currentSub clamps them if the new
            // tree is smaller.
            expanded = tabs.length > 0;
            isLoading = false;
            // Row positions may have changed, so scroll offsets and slot focus are reset.
            scrLeft.clear();
            scrRight.clear();
            clearFocus();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Closes the wait dialog that BuyListener or handleBuyTap opened. A status byte of 0 means
     * failure followed by a UTF message. Otherwise come four longs, the tab, sub-tab and package
     * indices as signed bytes, then the package's scalar fields.
     */
    private static void onBuyResult(Message msg) {
        try {
            GameCanvas.endDlg();
            if (msg.reader().readUnsignedByte() == 0) {
                GameCanvas.startOKDlg(msg.reader().readUTF());
                return;
            }

            balance = msg.reader().readLong();
            onlineMs = msg.reader().readLong();
            depositMonth = msg.reader().readLong();
            depositTotal = msg.reader().readLong();
            int t = msg.reader().readByte();
            int s = msg.reader().readByte();
            int p = msg.reader().readByte();
            // tryGetPackage bounds-checks the indices, so indices for a tree that has since
            // changed yield null instead of throwing.
            Package pkg = tryGetPackage(t, s, p);
            if (pkg != null) applyBuyResultState(msg, pkg);
            // The same bounds are checked again here because pkg may be null while the sub-tab
            // still exists.
            if (t >= 0 && t < tabs.length && tabs[t] != null
                    && tabs[t].subTabs != null && s >= 0 && s < tabs[t].subTabs.length) {
                SubTab sub = tabs[t].subTabs[s];
                if (sub != null && shouldRefreshAfterBuy(sub.type)) {
                    isLoading = true;
                    Service.gI().requestPhucLoi();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fields are read in the same order as applyBuyResultState, then the currency and item lists
     * follow. On any exception a fresh default Package is returned instead.
     */
    private static Package readPackage(Message msg) {
        try {
            Package pkg = new Package();
            pkg.name = msg.reader().readUTF();
            pkg.desc = msg.reader().readUTF();
            pkg.descPurchased = msg.reader().readUTF();
            pkg.price = msg.reader().readInt();
            pkg.value = msg.reader().readInt();
            pkg.purchased = msg.reader().readBoolean();
            pkg.buyCount = msg.reader().readInt();
            pkg.currentLimit = msg.reader().readInt();
            pkg.canBuy = msg.reader().readBoolean();
            pkg.remainingMs = msg.reader().readLong();
            int cc = msg.reader().readUnsignedByte();
            pkg.currencies = new CurrencyReward[cc];
            for (int i = 0; i < cc; i++) {
                CurrencyReward c = new CurrencyReward();
                c.iconId = msg.reader().readInt();
                c.amount = msg.reader().readInt();
                pkg.currencies[i] = c;
            }

            // readItem returns null on failure; the painter and the slot hit-test skip such
            // entries but still count their slot position.
            int ic = msg.reader().readUnsignedByte();
            pkg.items = new Item[ic];
            for (int i = 0; i < ic; i++)
                pkg.items[i] = readItem(msg);

            return pkg;
        } catch (Exception e) {
            e.printStackTrace();
            return new Package();
        }
    }

    /**
     * Builds a display item: the template is looked up by the short id and typeUI is always set to
     * 3. Options are read as (unsigned byte, int) pairs, and the vector is created only when the
     * count is above zero. The quantity is an unsigned short, 0 to 65535.
     */
    private static Item readItem(Message msg) {
        try {
            Item item = new Item();
            short tplId = msg.reader().readShort();
            item.template  = ItemTemplates.get(tplId);
            item.upgrade   = msg.reader().readByte();
            item.isLock    = msg.reader().readBoolean();
            item.expires   = msg.reader().readLong();
            item.sys       = msg.reader().readByte();
            item.typeUI    = 3;
            int optCount   = msg.reader().readUnsignedByte();
            if (optCount > 0) {
                item.options = new MyVector();
                for (int i = 0; i < optCount; i++)
                    item.options.addElement(new ItemOption(msg.reader().readUnsignedByte(), msg.reader().readInt()));
            }
            item.quantity  = msg.reader().readUnsignedShort();
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Reads the same ten scalar fields as the start of readPackage, in the same order; currencies
     * and items are not part of a buy result.
     */
    private static void applyBuyResultState(Message msg, Package pkg) {
        try {
            pkg.name = msg.reader().readUTF();
            pkg.desc = msg.reader().readUTF();
            pkg.descPurchased = msg.reader().readUTF();
            pkg.price = msg.reader().readInt();
            pkg.value = msg.reader().readInt();
            pkg.purchased = msg.reader().readBoolean();
            pkg.buyCount = msg.reader().readInt();
            pkg.currentLimit = msg.reader().readInt();
            pkg.canBuy = msg.reader().readBoolean();
            pkg.remainingMs = msg.reader().readLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws nothing unless the popup flag is set. The order is frame, separator, left tab column,
     * then right list, so later parts draw over earlier ones.
     */
    public static void paint(mGraphics g) {
        if (!GameScr.isPaintPhucLoi) return;
        int leftX = GameScr.popupX + 6;
        int leftY = GameScr.popupY + 10;
        int clipH = GameScr.popupH - 16;
        // For example, with popupX 0 and tabW 70: leftX is 6, the separator sits at 82 and the
        // right view starts at 85. updateKey recomputes these same values for hit-testing.
        int sepX  = leftX + tabW() + 6;

        paintBg(g);
        paintSep(g, sepX);
        paintLeft(g, leftX, leftY, clipH);
        paintRight(g, sepX);
    }
    private static void paintBg(mGraphics g) {
        GameScr.resetTranslate(g);
        Paint.paintFrame(GameScr.popupX, GameScr.popupY, GameScr.popupW, GameScr.popupH, g);
        GameScr.paintTitle2(g, "Phúc lợi", GameScr.popupX + GameScr.popupW / 2, GameScr.popupY);
    }
    private static void paintSep(mGraphics g, int x) {
        // Four one-pixel vertical lines at x to x+3 form the divider between the columns.
        int[] colors = {0x444A4F, 0x939596, 0xAEAFB1, 0x4B6172};
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.fillRect(x + i, GameScr.popupY, 1, GameScr.popupH - 1);
        }
    }

    private static void paintLeft(mGraphics g, int leftX, int leftY, int clipH) {
        // The scroll content height comes from calcLeftHeight, which must follow the same spacing
        // as the loop below.
        scrLeft.setStyle(1, calcLeftHeight(), leftX, leftY, tabW() + 8, clipH, true, 1);
        scrLeft.setClip(g, leftX, leftY, tabW() + 8, clipH);
        if (isLoading) {
            // Shows the spinner while loading and ends the same way as the normal path, so the
            // caller gets back the same translation and full-canvas clip.
            GameCanvas.paintShukiren(leftX + (tabW() + 8) / 2, leftY + 30, g, false);
            g.translate(0, scrLeft.cmy);
            g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
            return;
        }

        int y = leftY;
        // Each tab takes tabH+2 pixels; the expanded tab's sub-tab buttons follow, indented by 8
        // and taking subH+1 each. handleLeftTap and calcLeftHeight walk the same spacing.
        for (int i = 0; i < tabs.length; i++) {
            boolean sel = (tabIdx == i && expanded);
            drawBtn(g, leftX, y, tabW(), tabH(), tabs[i] == null ? "" : tabs[i].title, sel, mFont.tahoma_7b_white);
            y += tabH() + 2;
            if (expanded && tabIdx == i && tabs[i] != null && tabs[i].subTabs != null) {
                for (int j = 0; j < tabs[i].subTabs.length; j++) {
                    SubTab sub = tabs[i].subTabs[j];
                    drawBtnMini(g, leftX + 8, y, sub == null ? "" : sub.title,
                            subIdx == j, mFont.tahoma_7_white);
                    y += subH() + 1;
                }
            }
        }
        g.translate(0, scrLeft.cmy);
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
    }

    /**
     * Draws nothing while loading, with no tabs, or when the current tab has no sub-tabs.
     */
    private static void paintRight(mGraphics g, int sepX) {
        GameScr.resetTranslate(g);
        if (isLoading || tabs.length == 0) return;

        SubTab sub = currentSub();
        if (sub == null) return;
        int vx = sepX + 3;
        int vy = GameScr.popupY + 13;
        // The view width is whatever the popup has left to the right of the separator, minus 5.
        int vw = GameScr.popupW - (sepX - GameScr.popupX) - 5;
        int vh = GameScr.popupH - 16;
        String topRight;
        vh = Math.max(0, vh);
        // Type 3 shows online hours, 4 the monthly counter, 5 the total counter, and every other
        // type the balance.
        if (sub.type == 3)      topRight = "Giờ chơi : " + formatOnlineTime(onlineMs);
        else if (sub.type == 4) topRight = "Nạp tháng : " + NinjaUtil.numberToString(String.valueOf(depositMonth));
        else if (sub.type == 5) topRight = "Tổng nạp : " + NinjaUtil.numberToString(String.valueOf(depositTotal));
        else                    topRight = "Số dư : "   + NinjaUtil.numberToString(String.valueOf(balance));

        mFont.tahoma_7_white.drawString(g, topRight,
                GameScr.popupX + GameScr.popupW - 8, GameScr.popupY, mFont.RIGHT);
        // Type 0 gets exchange rows, types 1 to 5 get package rows plus the focus outline, and any
        // other type shows only the two titles.
        if (sub.type == 0) {
            paintPackageRows(g, sub, vx, vy, vw, vh, true);
        } else if (sub.type >= 1 && sub.type <= 5) {
            paintPackageRows(g, sub, vx, vy, vw, vh, false);
            paintSlotHighlight(g, sub, vx, vy);
        } else {
            int rx = sepX + 12;
            Tab tab = tabs[tabIdx];
            mFont.tahoma_7b_white.drawString(g, tab == null ? "" : tab.title, rx, GameScr.popupY + 16, mFont.LEFT);
            mFont.tahoma_7_white.drawString(g, sub.title == null ? "" : sub.title, rx, GameScr.popupY + 30, mFont.LEFT);
        }
    }
    /**
     * Rows are laid out at ly + i*ITEM_H in content coordinates; the clip set by scrRight.setClip
     * confines them to the view.
     */
    private static void paintPackageRows(mGraphics g, SubTab sub,
                                          int lx, int ly, int lw, int lh, boolean isExchange) {
        if (sub.packages == null) return;

        int totalH = sub.packages.length * ITEM_H;
        scrRight.setStyle(sub.packages.length, ITEM_H, lx, ly, lw, lh, true, 1);
        scrRight.setClip(g, lx, ly, lw, lh);

        int cw = lw - PAD;
        for (int i = 0; i < sub.packages.length; i++) {
            int rowY = ly + i * ITEM_H;
            // only rows inside the visible scroll window are drawn
            if (rowY + ITEM_H < ly + scrRight.cmy) continue;
            // Rows only move downward, so the first row below the window ends the loop. With ly
            // 13, cmy 60 and lh 100: row 0 (13+51 < 73) is skipped, rows 1 to 3 are drawn, and row
            // 4 at 217 > 173 breaks.
            if (rowY > ly + scrRight.cmy + lh) break;

            Package pkg = sub.packages[i];
            int cx = lx + 2;
            // The button is right-aligned in the row and centred vertically; handleRightTap uses
            // the same formula to hit-test it.
            int bx = cx + cw - 4 - subW();
            int by = rowY + (ITEM_H - subH()) / 2;

            g.setColor(0x561C00);
            g.fillRect(cx, rowY + 2, cw, ITEM_H - 5);
            g.setColor(0xC77A06);
            g.drawRect(cx, rowY + 2, cw, ITEM_H - 5);

            if (isExchange) {
                paintExchangeRow(g, sub, pkg, cx, rowY, bx, by);
            } else {
                paintPackageRow(g, sub, pkg, cx, rowY, bx, by);
            }
        }

        // Undoes the scroll setup so paintSlotHighlight and later drawing start from the
        // untranslated, full-canvas state.
        g.translate(0, scrRight.cmy);
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
        GameScr.resetTranslate(g);
    }
    private static void paintExchangeRow(mGraphics g, SubTab sub, Package pkg,
                                          int cx, int rowY, int bx, int by) {
        // by is in content coordinates while the pointer is in screen coordinates, so the scroll
        // offset is subtracted before the press test.
        boolean hold = GameCanvas.isPointerDown && GameCanvas.isPointerHoldIn(bx, by - scrRight.cmy, subW(), subH());
        drawBtnMini(g, bx, by, "Mua", hold, mFont.tahoma_7_white);
        // The value slot sits 6 pixels left of the button, and the name and description may use
        // only the width left of it.
        int rx = bx - SLOT_WE - 6;
        int ry = rowY + (ITEM_H - SLOT_WE) / 2;
        drawSlot(g, rx, ry, SLOT_WE, sub.packageIcon, formatCompactMoney(pkg.value));

        int tx   = cx + PAD + 2;
        int maxW = rx - tx - 5;
        int fh   = mFont.tahoma_7_white.getHeight();
        mFont.tahoma_7_yellow.drawString(g, trunc(mFont.tahoma_7_yellow, pkg.name, maxW),
                tx, rowY + ITEM_H / 2 - fh - 1, mFont.LEFT);

        // Switches to the purchased description in grey once the cap is reached; with no cap
        // (limit 0 or less) the normal description in green stays.
        boolean maxed = pkg.currentLimit > 0 && pkg.buyCount >= pkg.currentLimit;
        String  desc  = maxed ? pkg.descPurchased : pkg.desc;
        mFont   font2 = maxed ? mFont.tahoma_7_grey : mFont.tahoma_7_green;
        if (desc != null && desc.length() > 0)
            font2.drawString(g, trunc(font2, desc, maxW),
                    tx, rowY + ITEM_H / 2 + 1, mFont.LEFT);
    }
    private static void paintPackageRow(mGraphics g, SubTab sub, Package pkg,
                                         int cx, int rowY, int bx, int by) {
        // The button has three states: a text label when sold out, a grey button when locked, or a
        // normal button that shows pressed while held.
        boolean soldOut  = isSoldOut(sub, pkg);
        boolean locked   = !pkg.canBuy;
        boolean isClaimType = (sub.type == 3 || sub.type == 4 || sub.type == 5);

        if (isClaimType) {
            if (soldOut) {
                mFont.tahoma_7_yellow.drawString(g, "Đã nhận",
                        bx + subW() / 2 + 3,
                        by + (subH() - mFont.tahoma_7_yellow.getHeight()) / 2, mFont.CENTER);
            } else if (locked) {
                drawBtnMini(g, bx, by, "Nhận", false, mFont.tahoma_7_grey);
            } else {
                boolean hold = GameCanvas.isPointerDown && GameCanvas.isPointerHoldIn(bx, by - scrRight.cmy, subW(), subH());
                drawBtnMini(g, bx, by, "Nhận", hold, mFont.tahoma_7_white);
            }
        } else {
            // Type 2 never shows the sold label; its sold-out row keeps a grey button, which
            // handleBuyTap still acts on.
            if (soldOut && sub.type != 2) {
                mFont.tahoma_7_yellow.drawString(g, "Đã mua",
                        bx + subW() / 2 + 3,
                        by + (subH() - mFont.tahoma_7_yellow.getHeight()) / 2, mFont.CENTER);
            } else if (soldOut || locked) {
                drawBtnMini(g, bx, by, "Mua", false, mFont.tahoma_7_grey);
            } else {
                boolean hold = GameCanvas.isPointerDown && GameCanvas.isPointerHoldIn(bx, by - scrRight.cmy, subW(), subH());
                drawBtnMini(g, bx, by, "Mua", hold, mFont.tahoma_7_white);
            }
        }

        String title   = buildPackageTitle(sub, pkg);
        int tx = cx + PAD + 2;
        int titleMaxW  = bx - tx - 5;
        int ty         = rowY + PAD + 2;
        mFont.tahoma_7_yellow.drawString(g, trunc(mFont.tahoma_7_yellow, title, titleMaxW),
                tx, ty, mFont.LEFT);

        // The slot line sits below the title line; handleSlotTap and paintSlotHighlight recompute
        // this same y.
        int slotY = ty + mFont.tahoma_7_white.getHeight() + 3;
        int slotIdx = 0;

        // currencies occupy the first slots, items follow
        if (pkg.currencies != null) {
            for (CurrencyReward c : pkg.currencies) {
                // A null entry still advances slotIdx, so every slot keeps the x position that
                // index-based hit-testing expects.
                if (c == null) { slotIdx++; continue; }
                drawSlot(g, tx + slotIdx * (SLOT_W + 3), slotY, SLOT_W,
                        c.iconId, formatCompactMoney(c.amount));
                slotIdx++;
            }
        }
        if (pkg.items != null) {
            for (Item it : pkg.items) {
                if (it == null || it.template == null) { slotIdx++; continue; }
                drawSlot(g, tx + slotIdx * (SLOT_W + 3), slotY, SLOT_W,
                        it.template.iconID,
                        it.quantity > 1 ? String.valueOf(it.quantity) : null);
                slotIdx++;
            }
        }
    }
    /**
     * Runs after paintPackageRows has reset the translation, so it subtracts the scroll offset
     * itself. For example, focusRow 2, ly 13 and cmy 40 give rowY 13+102-40 = 75. The outline is
     * one pixel larger than the slot on each side.
     */
    private static void paintSlotHighlight(mGraphics g, SubTab sub, int lx, int ly) {
        if (focusRow < 0 || focusSlot < 0) return;
        if (sub.packages == null || focusRow >= sub.packages.length) return;
        int rowY = ly + focusRow * ITEM_H - scrRight.cmy;
        int tx = lx + 2 + PAD + 2;
        int slotY = rowY + PAD + 2 + mFont.tahoma_7_white.getHeight() + 3;
        int sx = tx + focusSlot * (SLOT_W + 3);
        g.setColor(0xffffff);
        g.drawRect(sx - 1, slotY - 1, SLOT_W + 2, SLOT_W + 2);
    }

    /**
     * Uses the button image when it is loaded, else a flat fill in the given size; the text is
     * centred with a 2-pixel right and 1-pixel down offset.
     */
    private static void drawBtn(mGraphics g, int x, int y, int w, int h,
                                 String text, boolean focus, mFont font) {
        if (text == null) text = "";
        if (focus) {
            if (GameScr.imgLbtnFocus != null) g.drawImage(GameScr.imgLbtnFocus, x, y, 0);
            else { g.setColor(0xB7A86A); g.fillRect(x, y, w, h); }
        } else {
            if (GameScr.imgLbtn != null) g.drawImage(GameScr.imgLbtn, x, y, 0);
            else { g.setColor(0x6B6335); g.fillRect(x, y, w, h); }
        }
        font.drawString(g, text, x + w / 2 + 2, y + (h - font.getHeight()) / 2 + 1, mFont.CENTER);
    }
    private static void drawBtnMini(mGraphics g, int x, int y, String text,
                                     boolean focus, mFont font) {
        if (text == null) text = "";
        // The image is chosen by focus state, but the width and height come from subW and subH,
        // which prefer the unfocused image's size.
        Image img = focus ? GameScr.imgbtnlfmini : GameScr.imgbtnlmini;
        int w = subW();
        int h = subH();
        if (img != null) g.drawImage(img, x, y, 0);
        else { g.setColor(focus ? 0xB7A86A : 0x6B6335); g.fillRect(x, y, w, h); }
        font.drawString(g, text, x + w / 2 + 2, y + (h - font.getHeight()) / 2 + 1, mFont.CENTER);
    }
    /**
     * Draws a w×w square with the small icon centred. The optional label is right-aligned at the
     * bottom-right corner in the yellow number font.
     */
    private static void drawSlot(mGraphics g, int x, int y, int w, int iconId, String label) {
        g.setColor(0x1919);
        g.fillRect(x, y, w, w);
        g.setColor(0xB96611);
        g.drawRect(x, y, w, w);
        SmallImage.drawSmallImage(g, iconId, x + w / 2, y + w / 2, 0, 3);

        if (label != null && label.length() > 0)
            mFont.number_yellow1.drawString(g, label,
                    x + w, y + w - mFont.number_yellow1.getHeight(), mFont.RIGHT);
    }
    /**
     * Checks in priority order: loading, an open item-info overlay, then an open dialog or menu,
     * each of which consumes input and returns. Only touch input is handled after that, and key
     * state is always cleared at the end, so keys have no effect here.
     */
    public static void updateKey() {
        if (!GameScr.isPaintPhucLoi) return;
        if (isLoading) {
            GameCanvas.clearKeyHold();
            GameCanvas.clearKeyPressed();
            return;
        }
        if (GameScr.isPaintItemInfo) {
            handleItemInfoInput();
            return;
        }
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) {
            GameCanvas.clearKeyHold();
            GameCanvas.clearKeyPressed();
            return;
        }
        // The same geometry as paint and paintRight; any layout change must be made in all three
        // places.
        int leftX = GameScr.popupX + 6;
        int leftY = GameScr.popupY + 10;
        int clipH = GameScr.popupH - 16;
        int sepX  = leftX + tabW() + 6;
        int rightX = sepX + 3;
        int rightY = GameScr.popupY + 13;
        int rightW = GameScr.popupW - (sepX - GameScr.popupX) - 5;
        int rightH = GameScr.popupH - 16;
        rightH = Math.max(0, rightH);
        if (GameCanvas.isTouch) {
            scrLeft.updatecm();
            scrRight.updatecm();

            // Release and click flags are captured before the scroll handlers run.
            boolean isRelease = GameCanvas.isPointerJustRelease;
            boolean isClick   = GameCanvas.isPointerClick;
            scrLeft.updateKey();
            scrRight.updateKey();

            int px = GameCanvas.px;
            int py = GameCanvas.py;
            boolean inLeft  = px >= leftX && px <= leftX + tabW() + 8
                           && py >= leftY && py <= leftY + clipH;
            boolean inRight = px >= rightX && px <= rightX + rightW
                           && py >= rightY  && py <= rightY + rightH;

            // Only a release that also counts as a click selects anything. A point inside both
            // areas goes to the left column only.
            if (isRelease && isClick) {
                if (inLeft)
                    handleLeftTap(leftX, leftY, clipH);
                if (inRight && !inLeft)
                    handleRightTap(rightX, rightY, rightW, rightH);
            }
        }

        GameCanvas.clearKeyHold();
        GameCanvas.clearKeyPressed();
    }

    /**
     * While the item-info overlay is open, touch scrolls it and a release outside it closes it.
     */
    private static void handleItemInfoInput() {
        if (GameCanvas.isTouch) GameScr.updateItemInfoScroll();
        if (GameScr.isTouchReleaseOutsideItemInfo()) closeItemInfo();
        GameCanvas.clearKeyHold();
        GameCanvas.clearKeyPressed();
    }
    /**
     * Adds the scroll offset to turn the screen y into a content y, then walks the layout from 0
     * the way paintLeft draws it. With leftY 10, cmy 0, tabH 26 and subH 24: py 40 gives contentY
     * 30, which is past tab 0 (0 to 25); if tab 0 is expanded, sub 0 spans 28 to 51, so
     * onSubTap(0). The gaps between buttons hit nothing.
     */
    private static void handleLeftTap(int leftX, int leftY, int clipH) {
        int px = GameCanvas.px, py = GameCanvas.py;
        if (px < leftX || px > leftX + tabW() + 8 || py < leftY || py > leftY + clipH) return;

        int contentY = py - leftY + scrLeft.cmy;
        int y = 0;
        for (int i = 0; i < tabs.length; i++) {
            if (contentY >= y && contentY < y + tabH()) { onTabTap(i); return; }
            y += tabH() + 2;
            if (expanded && tabIdx == i && tabs[i] != null && tabs[i].subTabs != null) {
                for (int j = 0; j < tabs[i].subTabs.length; j++) {
                    if (contentY >= y && contentY < y + subH()) { onSubTap(j); return; }
                    y += subH() + 1;
                }
            }
        }
    }

    /**
     * Tapping the selected tab toggles its sub-tab list. Tapping another tab selects it, expands
     * it, moves to its first sub-tab and resets the right scroll.
     */
    private static void onTabTap(int i) {
        if (tabIdx == i) {
            expanded = !expanded;
        } else {
            tabIdx = i;
            expanded = true;
            subIdx = 0;
            scrRight.clear();
        }
        scrLeft.clear();
        clearFocus();
        closeItemInfo();
    }

    /**
     * Changing the sub-tab shows a different package list, so the right scroll, focus and item
     * info are reset.
     */
    private static void onSubTap(int j) {
        subIdx = j;
        scrRight.clear();
        clearFocus();
        closeItemInfo();
    }
    /**
     * The row is contentY / ITEM_H. With y 13, cmy 40 and py 100, contentY is 127 and the row is
     * 2. The button area is checked first; outside it, only types 1 to 3 test reward slots, and a
     * miss or an empty row closes item info.
     */
    private static void handleRightTap(int x, int y, int w, int h) {
        int px = GameCanvas.px, py = GameCanvas.py;
        if (px < x || px > x + w || py < y || py > y + h) return;

        SubTab sub = currentSub();
        if (sub == null || sub.packages == null) return;
        int contentY = py - y + scrRight.cmy;
        int row = contentY / ITEM_H;
        if (row < 0 || row >= sub.packages.length) { closeItemInfo(); return; }
        Package pkg = sub.packages[row];
        int rowScreenY = y + row * ITEM_H - scrRight.cmy;
        int cw = w - PAD;
        int cx = x + 2;
        int bx = cx + cw - 4 - subW();
        int by = rowScreenY + (ITEM_H - subH()) / 2;

        if (px >= bx && px <= bx + subW() && py >= by && py <= by + subH()) {
            handleBuyTap(sub, pkg, row);
            return;
        }
        if (sub.type == 1 || sub.type == 2 || sub.type == 3) {
            handleSlotTap(pkg, row, cx, rowScreenY);
        } else {
            closeItemInfo();
        }
    }

    /**
     * Checked in order: sold out, locked purchase (types 1 and 2), claim types 3 to 5, then a
     * plain purchase confirmation.
     */
    private static void handleBuyTap(SubTab sub, Package pkg, int row) {
        boolean soldOut = isSoldOut(sub, pkg);

        // A sold-out type 2 row sends the request directly with a wait dialog and no confirmation;
        // other sold-out rows ignore the tap.
        if (soldOut) {
            if (sub.type == 2) {
                GameCanvas.msgdlg.pleasewait();
                Service.gI().requestPhucLoiBuy(tabIdx, subIdx, row);
            }
            return;
        }
        if ((sub.type == 1 || sub.type == 2) && !pkg.canBuy) {
            if (pkg.remainingMs > 0) {
                // Rounds up to whole hours: 3,600,001 ms gives (3,600,001 + 3,599,999) / 3,600,000
                // = 2.
                long h = (pkg.remainingMs + 3600_000 - 1) / 3600_000;
                GameCanvas.startOKDlg("Chưa đủ điều kiện. Còn thiếu " + h + " giờ.");
            } else {
                GameCanvas.startOKDlg("Chưa đủ điều kiện để mua gói này.");
            }
            return;
        }
        // types 3..5 are claimable rewards rather than purchases
        if (sub.type == 3 || sub.type == 4 || sub.type == 5) {
            if (!pkg.canBuy) {
                if (pkg.remainingMs > 0) {
                    if (sub.type == 3) {
                        long h = (pkg.remainingMs + 3600_000 - 1) / 3600_000;
                        GameCanvas.startOKDlg("Chưa đủ giờ chơi. Còn thiếu " + h + " giờ.");
                    } else {
                        // For types 4 and 5 remainingMs is printed as it is, not converted to
                        // hours.
                        GameCanvas.startOKDlg("Chưa đủ điều kiện. Còn thiếu " + pkg.remainingMs + " Coin.");
                    }
                } else {
                    GameCanvas.startOKDlg("Chưa thể nhận gói này.");
                }
                // Resets the pointer flags and key state so the tap that opened this dialog is
                // consumed here.
                clearPointers();
                return;
            }
            // YES carries {tabIdx, subIdx, row} to BuyListener; NO goes to GameCanvas.instance
            // with id 8882.
            GameCanvas.startYesNoDlg(
                    "Bạn có muốn nhận gói " + pkg.name + " này không ?",
                    new Command(mResources.YES, listener, CMD_BUY, new int[]{tabIdx, subIdx, row}),
                    new Command(mResources.NO, GameCanvas.instance, 8882, null));
            clearPointers();
            return;
        }

        GameCanvas.startYesNoDlg(
                "Bạn có đồng ý mua gói " + pkg.name + " này không ?",
                new Command(mResources.YES, listener, CMD_BUY, new int[]{tabIdx, subIdx, row}),
                new Command(mResources.NO, GameCanvas.instance, 8882, null));
        clearPointers();
    }

    private static void clearPointers() {
        GameCanvas.isPointerJustRelease = false;
        GameCanvas.isPointerClick = false;
        GameCanvas.clearKeyHold();
        GameCanvas.clearKeyPressed();
    }

    /**
     * Currency slots use index j and item slots use cc + j, matching the order paintPackageRow
     * draws them in. A currency tap opens an OK dialog with the amount; an item tap hands the item
     * to GameScr with action 11104. A miss closes item info.
     */
    private static void handleSlotTap(Package pkg, int row, int cx, int rowScreenY) {
        int tx = cx + PAD + 2;
        int slotY = rowScreenY + PAD + 2 + mFont.tahoma_7_white.getHeight() + 3;
        int cc = pkg.currencies == null ? 0 : pkg.currencies.length;
        if (pkg.currencies != null) {
            for (int j = 0; j < pkg.currencies.length; j++) {
                if (hitSlot(tx + j * (SLOT_W + 3), slotY)) {
                    focusRow  = row;
                    focusSlot = j;
                    CurrencyReward c = pkg.currencies[j];
                    // The label is chosen by the icon id, with a third label for any other id.
                    String name = c.iconId == 300010 ? "Xu" : c.iconId == 493 ? "Yên" : "Lượng";
                    GameCanvas.startOKDlg(name + ": " + NinjaUtil.numberToString(String.valueOf(c.amount)));
                    return;
                }
            }
        }
        if (pkg.items != null) {
            for (int j = 0; j < pkg.items.length; j++) {
                Item it = pkg.items[j];
                if (it == null || it.template == null) continue;
                int si = cc + j;
                if (hitSlot(tx + si * (SLOT_W + 3), slotY)) {
                    focusRow  = row;
                    focusSlot = si;
                    GameScr.gI().actionPerform(11104, (Object) it);
                    return;
                }
            }
        }
        closeItemInfo();
    }

    /**
     * Both edges are inclusive, so the hit square is SLOT_W+1 pixels wide.
     */
    private static boolean hitSlot(int sx, int sy) {
        return GameCanvas.px >= sx && GameCanvas.px <= sx + SLOT_W
            && GameCanvas.py >= sy && GameCanvas.py <= sy + SLOT_W;
    }

    private static void closeItemInfo() {
        GameScr.isPaintItemInfo = false;
        clearFocus();
    }

    private static void clearFocus() { focusSlot = -1; focusRow = -1; }
    /**
     * Writes the clamped indices back, so indices left over from a larger tree are pulled into
     * range. Returns null when there are no tabs or the tab has no sub-tabs.
     */
    private static SubTab currentSub() {
        if (tabs.length == 0) return null;
        tabIdx = clamp(tabIdx, 0, tabs.length - 1);
        if (tabs[tabIdx] == null || tabs[tabIdx].subTabs == null
         || tabs[tabIdx].subTabs.length == 0) return null;
        subIdx = clamp(subIdx, 0, tabs[tabIdx].subTabs.length - 1);
        return tabs[tabIdx].subTabs[subIdx];
    }

    private static Package tryGetPackage(int t, int s, int p) {
        if (t < 0 || t >= tabs.length || tabs[t] == null) return null;
        if (tabs[t].subTabs == null || s < 0 || s >= tabs[t].subTabs.length) return null;
        SubTab sub = tabs[t].subTabs[s];
        if (sub == null || sub.packages == null || p < 0 || p >= sub.packages.length) return null;
        return sub.packages[p];
    }

    /**
     * Uses the same spacing as paintLeft. For example, 3 tabs with tabH 26 plus an expanded tab of
     * 2 sub-tabs with subH 24 gives 3*28 + 2*25 = 134.
     */
    private static int calcLeftHeight() {
        int total = tabs.length * (tabH() + 2);
        if (expanded && tabIdx >= 0 && tabIdx < tabs.length
         && tabs[tabIdx] != null && tabs[tabIdx].subTabs != null)
            total += tabs[tabIdx].subTabs.length * (subH() + 1);
        return total;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Type 2 is sold out only when capped (limit > 0 and count >= limit); every other type uses
     * the purchased flag. A null package is never sold out.
     */
    private static boolean isSoldOut(SubTab sub, Package pkg) {
        if (pkg == null) return false;
        if (sub != null && sub.type == 2)
            return pkg.currentLimit > 0 && pkg.buyCount >= pkg.currentLimit;
        return pkg.purchased;
    }

    /**
     * Type 2 appends the count, for example "name - (1/3)"; a limit of zero or less is shown as 1.
     */
    private static String buildPackageTitle(SubTab sub, Package pkg) {
        if (pkg == null) return "";
        String name = pkg.name == null ? "" : pkg.name;
        if (sub != null && sub.type == 2)
            return name + " - (" + pkg.buyCount + "/" + Math.max(1, pkg.currentLimit) + ")";
        return name;
    }
    /**
     * Removes one character at a time until the text plus "..." fits or one character remains, so
     * a very small maxW can still return text wider than maxW.
     */
    private static String trunc(mFont font, String s, int maxW) {
        if (s == null) return "";
        if (font.getWidth(s) <= maxW) return s;
        String suffix = "...";
        String base   = s;
        while (base.length() > 1 && font.getWidth(base + suffix) > maxW)
            base = base.substring(0, base.length() - 1);
        return base + suffix;
    }

    /**
     * Whole hours rounded down; 5,400,000 ms gives 1, and negative input gives 0.
     */
    private static String formatOnlineTime(long ms) {
        if (ms < 0) ms = 0;
        return (ms / 3_600_000L) + " giờ";
    }

    // shortens large amounts to e.g. "12k5", "3m", "1b2" with one decimal digit
    private static String formatCompactMoney(long money) {
        // Truncates rather than rounds: 12,500 gives 12k5, 1,250,000 gives 1m2 (250,000 / 100,000
        // = 2) and 2,000,000 gives 2m. Values from 1 to 9,999 print in full, and zero or negative
        // gives "0".
        if (money <= 0) return "0";
        final long B = 1_000_000_000L;
        final long M = 1_000_000L;

        if (money >= B) {
            long major = money / B;
            long minor = (money % B) / (B / 10);
            return minor > 0 ? (major + "b" + minor) : (major + "b");
        } else if (money >= M) {
            long major = money / M;
            long minor = (money % M) / (M / 10);
            return minor > 0 ? (major + "m" + minor) : (major + "m");
        } else if (money >= 10_000) {
            long major = money / 1_000;
            long minor = (money % 1_000) / 100;
            return minor > 0 ? (major + "k" + minor) : (major + "k");
        }
        return String.valueOf(money);
    }
    /**
     * Acts only on CMD_BUY with an int array of at least three indices. It shows a wait dialog
     * that onBuyResult closes when the answer arrives.
     */
    private static final class BuyListener implements IActionListener {
        @Override public void perform(int id, Object data) {
            if (id == CMD_BUY && data instanceof int[]) {
                int[] arr = (int[]) data;
                if (arr.length < 3) return;
                GameCanvas.msgdlg.pleasewait();
                Service.gI().requestPhucLoiBuy(arr[0], arr[1], arr[2]);
            }
        }
    }
}
