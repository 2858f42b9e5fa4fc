/*
 * Runs a two-tab betting popup drawn over GameScr, with all state held in static fields. open()
 * locks keys, sizes the popup and requests info and history for the current tab. onMessage then
 * fills the per-tab SessionData and history arrays from server replies. Each frame paint() draws
 * the tabs, board and buttons, plus the history popup when it is open, and stores the button
 * rectangles that updateKey() and updateTouch() hit-test, so touches depend on an earlier paint.
 * Tapping a bet opens an input dialog with command id 1800; onBetInput sends the typed amount for
 * the current tab and selectedChoice.
 */
import javax.microedition.lcdui.Image;

public final class DCTK {

    /**
     * Indexed by the DAO..KIEM constants; getChoiceName returns "" for any other index.
     */
    private static final String[] CHOICE_NAMES = {"Đao", "Cung", "Tiêu", "Kiếm"};

    public static final int DAO = 0;
    public static final int CUNG = 1;
    public static final int TIEU = 2;
    public static final int KIEM = 3;

    private static final String[] TABS = {"VIP", "Thường"};
    /**
     * Left-to-right order of the bet buttons: betX/betY/betW slot i belongs to BET_CHOICES[i], so
     * slot 0 is TIEU (2), not DAO.
     */
    private static final int[] BET_CHOICES = {TIEU, KIEM, DAO, CUNG};
    private static final int TAB_W = 50;
    private static final int TAB_H = 18;
    private static final int TAB_GAP = 3;
    private static final int BET_BTN_W = 41;
    private static final int BET_BTN_H = 16;
    private static final int HISTORY_POPUP_W = 180;
    private static final int HISTORY_POPUP_H = 160;
    /**
     * A streak of equal history values stacks at most this many marks before wrapping to a new
     * column.
     */
    private static final int HISTORY_MAX_ROW = 5;
    private static final int SIDE_MARGIN = 10;


    public static boolean isShow;
    private static int tabIndex;
    /**
     * -1 means no choice; set when a bet button is tapped and reset by close().
     */
    private static int selectedChoice = -1;
    private static String notice = "";
    private static boolean showHistory;
    /**
     * Keeps the expired-countdown check in updateKey from sending a request every frame; cleared
     * when a type-1 info message arrives.
     */
    private static boolean isRefreshing;

    /**
     * One snapshot per tab, indexed by tabIndex in TABS order (0 is VIP).
     */
    private static final SessionData[] sessionDatas = {
        new SessionData(0),
        new SessionData(1)
    };
    /**
     * Per-tab history of up to 60 results; histCount[t] says how many leading entries are valid,
     * and message action 2 fills all three.
     */
    private static final int[][] histTK = {new int[60], new int[60]};
    private static final int[][] histDC = {new int[60], new int[60]};
    private static final int[] histCount = new int[2];

    /**
     * Hit rectangles for the bottom buttons, written by paintBottomButtons; they stay zero until
     * the first paint.
     */
    private static int closeX;
    private static int closeY;
    private static int closeW;
    private static int closeH;
    private static int historyX;
    private static int historyY;
    private static int historyW;
    private static int historyH;
    /**
     * Written by paintHistoryPopup, so they only hold a real position after the history popup has
     * been drawn.
     */
    private static int historyCloseX;
    private static int historyCloseY;
    private static int historyCloseW;
    private static int historyCloseH;

    /**
     * Written by paintBetButtons each frame and read by updateTouch.
     */
    private static final int[] betX = new int[4];
    private static final int[] betY = new int[4];
    private static final int[] betW = new int[4];


    private DCTK() {
    }

    public static String getChoiceName(int choice) {
        if (choice < 0 || choice >= CHOICE_NAMES.length) {
            return "";
        }
        return CHOICE_NAMES[choice];
    }

    /**
     * Clears the softkeys, uses a 200x230 popup and requests both info and history for tabIndex,
     * which keeps its value from the last session.
     */
    public static void open() {
        GameScr.gI().resetButton();
        isShow = true;
        GameScr.isPaintDCTK = true;
        GameScr.gI().isLockKey = true;
        GameScr.setPopupSize(200, 230);
        GameScr.gI().left = null;
        GameScr.gI().center = null;
        GameScr.gI().right = null;
        notice = "";
        showHistory = false;
        isRefreshing = false;

        Service.gI().requestDCTKInfo((byte) tabIndex);
        Service.gI().requestDCTKHistory((byte) tabIndex);
    }

    /**
     * tabIndex is left untouched, so the next open() returns to the same tab.
     */
    public static void close() {
        isShow = false;
        GameScr.isPaintDCTK = false;
        selectedChoice = -1;
        notice = "";
        showHistory = false;
        
    }

    public static void paint(mGraphics g) {
        if (!isShow) {
            return;
        }

        // Resets the translation so the popup coordinates below are absolute screen positions.
        GameScr.resetTranslate(g);
        Paint.paintFrame(GameScr.popupX, GameScr.popupY, GameScr.popupW, GameScr.popupH, g);
        paintTabs(g);
        paintBoard(g);
        
        // Drawn last so it overlays the board.
        if (showHistory) {
            paintHistoryPopup(g);
        }
    }

    /**
     * Any parse failure, including a value beyond int range or a null text, is caught and shown
     * both as a red info line and as the board notice. Any integer, including zero or a negative,
     * is sent as typed.
     */
    public static void onBetInput(String text) {
        try {
            int money = Integer.parseInt(text.trim());
            
            Service.gI().requestDCTKBet((byte) tabIndex, (byte) selectedChoice, money);
        } catch (Exception e) {
            String msg = "Số xu không hợp lệ.";
            InfoMe.addInfo(msg, 30, mFont.tahoma_7_red);
            notice = msg;
        }
    }

    public static void updateKey() {
        if (!isShow) {
            return;
        }

        // When the current tab's started countdown reaches zero, one refresh is requested;
        // isRefreshing blocks repeats until the reply arrives.
        SessionData session = sessionDatas[tabIndex];
        if (!isRefreshing && session.isStarted && session.getRemainSec() <= 0) {
            isRefreshing = true;
            Service.gI().requestDCTKInfo((byte) tabIndex);
        }

        // Only a completed touch click is handled; key input does nothing here.
        if (!GameCanvas.isTouch || !GameCanvas.isPointerClick || !GameCanvas.isPointerJustRelease) {
            return;
        }

        // Clearing the click flags stops other screens from reacting to the same touch in this
        // frame.
        if (updateTouch()) {
            consumeTouch();
        }
    }

    /**
     * Hit-tests in priority order and returns true when the touch was used: history close, history
     * body, tabs, bet buttons, history toggle, then close.
     */
    private static boolean updateTouch() {
        if (showHistory && GameCanvas.isPointerHoldIn(historyCloseX, historyCloseY, historyCloseW, historyCloseH)) {
            showHistory = false;
            return true;
        }
        // Touches inside the open history popup are swallowed so the board beneath it does not
        // react.
        if (showHistory && GameCanvas.isPointerHoldIn(getHistoryPopupX(), getHistoryPopupY(), HISTORY_POPUP_W, HISTORY_POPUP_H)) {
            return true;
        }

        // Switching tabs closes history, clears the notice and requests fresh data; tapping the
        // active tab is still consumed.
        int tab = getTabIndexAt(GameCanvas.px, GameCanvas.py);
        if (tab >= 0) {
            if (tabIndex != tab) {
                tabIndex = tab;
                showHistory = false;
                notice = "";
                Service.gI().requestDCTKInfo((byte) tabIndex);
                Service.gI().requestDCTKHistory((byte) tabIndex);
            }
            return true;
        }

        for (int i = 0; i < BET_CHOICES.length; i++) {
            if (GameCanvas.isPointerHoldIn(betX[i], betY[i], betW[i], BET_BTN_H)) {
                selectedChoice = BET_CHOICES[i];
                // The chosen side appears in the dialog title; the accept command carries id 1800.
                GameCanvas.inputDlg.show("Đặt xu " + getChoiceName(selectedChoice), new Command(mResources.ACCEPT, GameCanvas.instance, 1800, null), 1);
                return true;
            }
        }

        if (GameCanvas.isPointerHoldIn(historyX, historyY, historyW, historyH)) {
            showHistory = !showHistory;
            return true;
        }
        if (GameCanvas.isPointerHoldIn(closeX, closeY, closeW, closeH)) {
            close();
            GameScr.gI().resetButton();
            return true;
        }

        return false;
    }

    /**
     * Rows sit at fixed offsets from popupY: 34 session and timer, 50 numbers, 66 result labels,
     * 82 and 128 axis headers, 96 and 142 side info, 174 bet buttons.
     */
    private static void paintBoard(mGraphics g) {
        SessionData session = sessionDatas[tabIndex];
        int x = GameScr.popupX;
        int w = GameScr.popupW;
        int cx = x + w / 2;
        int y = GameScr.popupY + TAB_H + 16;

        mFont.tahoma_7_yellow.drawString(g, "Phiên: " + session.sessionId, x + 9, y, mFont.LEFT);
        getTimerFont(session).drawString(g, formatTime(session), cx, y, mFont.CENTER);
        y += 16;
        paintNumbers(g, session, cx, y);

        y += 16;
        paintResultLabels(g, session, cx, y);

        y += 16;
        mFont.tahoma_7b_white.drawString(g, "Tiêu/Kiếm", cx, y, mFont.CENTER);
        y += 14;
        paintSideInfo(g, session, TIEU, x + SIDE_MARGIN, y, mFont.LEFT);
        // The right column is right-aligned at popupW - 5 from the popup's left edge.
        paintSideInfo(g, session, KIEM, x + w - SIDE_MARGIN + 5, y, mFont.RIGHT);

	y += 32;
        mFont.tahoma_7b_white.drawString(g, "Đao/Cung", cx, y, mFont.CENTER);
        y += 14;
        paintSideInfo(g, session, DAO, x + SIDE_MARGIN, y, mFont.LEFT);
        paintSideInfo(g, session, CUNG, x + w - SIDE_MARGIN + 5, y, mFont.RIGHT);
       
        y += 32;
	paintBetButtons(g, x, y, w);
        
        paintBottomButtons(g);
        
        if (notice.length() > 0) {
            mFont.tahoma_7_red.drawString(g, notice, cx, GameScr.popupY + GameScr.popupH - 28, mFont.CENTER);
        }
    }

    /**
     * The placeholder and the " = sum" suffix are mutually exclusive, since getRollText returns
     * "-" only when rollSum <= 0.
     */
    private static void paintNumbers(mGraphics g, SessionData session, int cx, int y) {
         String text = session.getRollText();
        if (text.equals("-")) {
            text = "?+?+?+?+?+?+?+?";
        }
        if (session.rollSum > 0) {
            text += " = " + session.rollSum;
        }
        mFont.tahoma_7_white.drawString(g, text, cx, y, mFont.CENTER);
    }

    /**
     * Both labels come from the last digit of the sum; for example rollSum 37 gives lastDigit 7,
     * shown as "Tiêu | Đao".
     */
    private static void paintResultLabels(mGraphics g, SessionData session, int cx, int y) {
        if (session.rollSum <= 0) {
            mFont.tahoma_7_white.drawString(g, "- | -", cx, y, mFont.CENTER);
            return;
        }
        String text = getAxisResult(session.lastDigit, true) + " | " + getAxisResult(session.lastDigit, false);
        mFont.tahoma_7_white.drawString(g, text, cx, y, mFont.CENTER);
    }

    /**
     * The first line shows the total bet and the bet count for the choice; the second, 16 px
     * lower, shows the player's own bet.
     */
    private static void paintSideInfo(mGraphics g, SessionData session, int choice, int x, int y, int align) {
         String name = getChoiceName(choice);
        mFont.tahoma_7_yellow.drawString(g, name + ": " + formatMoney(session.totalBet[choice]) + " (" + session.betCount[choice] + ")", x, y, align);
        mFont.tahoma_7_green.drawString(g, "Bạn: " + formatMoney(session.myBet[choice]), x, y + 16, align);
    }

    private static void paintBetButtons(mGraphics g, int x, int y, int w) {
        int gap = 6;
        int btnW = 41;
        // 4*41 + 3*6 = 182, so in a 200-wide popup the buttons start 9 px in, at offsets 9, 56,
        // 103 and 150.
        int totalW = btnW * BET_CHOICES.length + gap * (BET_CHOICES.length - 1);
        int startX = x + (w - totalW) / 2;
        for (int i = 0; i < BET_CHOICES.length; i++) {
            int bx = startX + i * (btnW + gap);
            betX[i] = bx;
            betY[i] = y;
            betW[i] = btnW;
            // The darker fill is shown only while the pointer is down inside this button.
            boolean pressed = GameCanvas.isPointerHoldIn(bx, y, btnW, BET_BTN_H) && GameCanvas.isPointerDown;
            g.setColor(pressed ? 0x913200 : 0x3C1400);
            g.fillRect(bx, y, btnW, BET_BTN_H);
            g.setColor(0xE74F00);
            g.drawRect(bx, y, btnW, BET_BTN_H);
            drawCenteredButtonText(g, getChoiceName(BET_CHOICES[i]), bx, y, btnW, BET_BTN_H);
        }
    }

    private static void paintBottomButtons(mGraphics g) {
        // Size comes from the button image, with 54x18 when it is not loaded; the buttons sit 14
        // px in from each side and 6 px above the bottom.
        int btnW = GameScr.imgbtnlmini != null ? mGraphics.getWidth(GameScr.imgbtnlmini) : 54;
        int btnH = GameScr.imgbtnlmini != null ? mGraphics.getHeight(GameScr.imgbtnlmini) : 18;
        closeW = historyW = btnW;
        closeH = historyH = btnH;
        historyX = GameScr.popupX + 14;
        closeX = GameScr.popupX + GameScr.popupW - closeW - 14;
        closeY = historyY = GameScr.popupY + GameScr.popupH - closeH - 6;

        paintImageButton(g, historyX, historyY, historyW, historyH, "Lịch sử");
        paintImageButton(g, closeX, closeY, closeW, closeH, "Đóng");
    }

    /**
     * With an image, the label is centred on the image's own size instead of the w and h passed
     * in; the stored hit rectangle keeps the passed size.
     */
    private static void paintImageButton(mGraphics g, int x, int y, int w, int h, String text) {
        boolean pressed = GameCanvas.isPointerDown && GameCanvas.isPointerHoldIn(x, y, w, h);
        Image img = pressed && GameScr.imgbtnlfmini != null ? GameScr.imgbtnlfmini : GameScr.imgbtnlmini;
        if (img != null) {
            g.drawImage(img, x, y, 0);
            w = mGraphics.getWidth(img);
            h = mGraphics.getHeight(img);
        } else {
            g.setColor(0x3C1400);
            g.fillRect(x, y, w, h);
            g.setColor(0xFFD321);
            g.drawRect(x, y, w, h);
        }
        drawCenteredButtonText(g, text, x + 1, y + 1, w, h);
    }

    /**
     * A 180x160 frame centred on the canvas rather than on the board popup, with one strip per
     * axis.
     */
    private static void paintHistoryPopup(mGraphics g) {
        int x = getHistoryPopupX();
        int y = getHistoryPopupY();
        int w = HISTORY_POPUP_W;
        int h = HISTORY_POPUP_H;

        Paint.paintFrame(x, y, w, h, g);
        mFont.tahoma_7b_yellow.drawString(g, tabIndex == 0 ? "Lịch sử VIP" : "Lịch sử Thường", x + w / 2, y + 1, mFont.CENTER);

        mFont.tahoma_7_white.drawString(g, "Tiêu/Kiếm", x + w / 2, y + 15, mFont.CENTER);
        paintHistoryAxis(g, tabIndex, true, x + 16, y + 28, w - 32);

        mFont.tahoma_7_white.drawString(g, "Đao/Cung", x + w / 2, y + 77, mFont.CENTER);
        paintHistoryAxis(g, tabIndex, false, x + 16, y + 90, w - 32);

        int btnW = GameScr.imgbtnlmini != null ? mGraphics.getWidth(GameScr.imgbtnlmini) : 54;
        int btnH = GameScr.imgbtnlmini != null ? mGraphics.getHeight(GameScr.imgbtnlmini) : 18;
        historyCloseW = btnW;
        historyCloseH = btnH;
        historyCloseX = x + (w - historyCloseW) / 2;
        historyCloseY = y + h - historyCloseH - 2;
        paintImageButton(g, historyCloseX, historyCloseY, historyCloseW, historyCloseH, "Đóng");
    }

    /**
     * Lays out a bead road: equal consecutive values stack downward in one column, and a change of
     * value or a full five-row column starts a new column. For example K,K,T,T,T gives columns
     * 0,0,1,1,1 and rows 0,1,0,1,2.
     */
    private static void paintHistoryAxis(mGraphics g, int type, boolean tieuKiem, int x, int y, int width) {
        int count = histCount[type];
        if (count <= 0) {
            mFont.tahoma_7_grey.drawString(g, "Chưa có lịch sử", x + width / 2, y + 8, mFont.CENTER);
            return;
        }

        int[] cols = new int[count];
        int[] rows = new int[count];
        int[] values = new int[count];
        int col = 0;
        int row = 0;
        int prev = -1;

        for (int i = 0; i < count; i++) {
            int value = tieuKiem ? histTK[type][i] : histDC[type][i];
            if (i == 0) {
                col = 0;
                row = 0;
            } else if (value == prev && row < HISTORY_MAX_ROW - 1) {
                row++;
            } else {
                col++;
                row = 0;
            }
            cols[i] = col;
            rows[i] = row;
            values[i] = value;
            prev = value;
        }

        int colStep = 8;
        int rowStep = 10;
        int maxCols = width / colStep;
        // Only the newest columns that fit are drawn: width 148 / 8 gives 18 columns, so if the
        // last column is 25, columns 8..25 are drawn shifted left.
        int firstCol = Math.max(0, col - maxCols + 1);
        for (int i = 0; i < count; i++) {
            if (cols[i] < firstCol) {
                continue;
            }
            paintHistoryMark(g, values[i], tieuKiem, x + (cols[i] - firstCol) * colStep, y + rows[i] * rowStep, i == count - 1);
        }
    }

    private static void paintHistoryMark(mGraphics g, int value, boolean tieuKiem, int x, int y, boolean latest) {
        // The newest mark turns yellow on alternate 600 ms periods.
        boolean blink = latest && ((System.currentTimeMillis() / 600L) % 2L == 1L);
        
         mFont font = blink ? mFont.tahoma_7_yellow : (tieuKiem ? value == 2 : value == 0) ? mFont.tahoma_7_red
                : mFont.tahoma_7_green;
        // Value 2 (TIEU) shows a red "T" and any other value a green "K"; on the other axis 0
        // (DAO) shows a red "D", otherwise a green "C".
        String s = tieuKiem ? (value == 2 ? "T" : "K") : (value == 0 ? "D" : "C");
        font.drawString(g, s, x, y - 3, mFont.CENTER);
    }

    private static void paintTabs(mGraphics g) {
        // 2*50 + 3 = 103 px in all, so in a 200-wide popup the tabs start 48 px in; getTabIndexAt
        // must use this same geometry.
        int total = TABS.length * TAB_W + (TABS.length - 1) * TAB_GAP;
        int startX = GameScr.popupX + (GameScr.popupW - total) / 2;
        int y = GameScr.popupY + 7;
        int textY = y + (TAB_H - mFont.tahoma_7_white.getHeight()) / 2 - 1;
        for (int i = 0; i < TABS.length; i++) {
            int tx = startX + i * (TAB_W + TAB_GAP);
            boolean active = i == tabIndex;
            g.setColor(active ? 0x913200 : 0x3C1400);
            g.fillRect(tx, y, TAB_W, TAB_H);
            g.setColor(active ? 0xFFFFFF : 0xE74F00);
            g.drawRect(tx, y, TAB_W, TAB_H);
            mFont.tahoma_7b_white.drawString(g, TABS[i], tx + TAB_W / 2 + 1, textY + 2, mFont.CENTER);
        }
    }

    private static void drawCenteredButtonText(mGraphics g, String text, int x, int y, int w, int h) {
        mFont.tahoma_7_white.drawString(g, text, x + w / 2 + 2, y + (h - mFont.tahoma_7_white.getHeight()) / 2, mFont.CENTER);
    }

    private static int getHistoryPopupX() {
        return GameCanvas.w / 2 - HISTORY_POPUP_W / 2;
    }

    private static int getHistoryPopupY() {
        return GameCanvas.h / 2 - HISTORY_POPUP_H / 2;
    }

    /**
     * The bounds are inclusive, so a point on the right edge (tx + 50) still hits; returns -1 when
     * no tab is hit.
     */
    private static int getTabIndexAt(int px, int py) {
        int total = TABS.length * TAB_W + (TABS.length - 1) * TAB_GAP;
        int startX = GameScr.popupX + (GameScr.popupW - total) / 2;
        int y = GameScr.popupY + 7;
        for (int i = 0; i < TABS.length; i++) {
            int tx = startX + i * (TAB_W + TAB_GAP);
            if (px >= tx && px <= tx + TAB_W && py >= y && py <= y + TAB_H) {
                return i;
            }
        }
        return -1;
    }

    private static String getAxisResult(int lastDigit, boolean tieuKiem) {
        return tieuKiem ? (lastDigit >= 5 ? "Tiêu" : "Kiếm") : (lastDigit % 2 == 0 ? "Cung" : "Đao");
    }

    private static mFont getTimerFont(SessionData session) {
        // The timer turns red in the last 20 seconds of a started session.
        return session.isStarted && session.getRemainSec() <= 20 ? mFont.tahoma_7b_red : mFont.tahoma_7b_yellow;
    }

    /**
     * Shows "--" before a start and zero-padded mm:ss otherwise, for example 125 seconds gives
     * "02:05".
     */
    private static String formatTime(SessionData session) {
        if (!session.isStarted) {
            return "--";
        }
        int remain = session.getRemainSec();
        if (remain <= 0) {
            return "00:00";
        }
        int minute = remain / 60;
        int second = remain % 60;
        return (minute < 10 ? "0" + minute : String.valueOf(minute)) + ":"
                + (second < 10 ? "0" + second : String.valueOf(second));
                 }

    public static String formatMoney(long money) {
        return NinjaUtil.numberToString(String.valueOf(money));
    }

    /**
     * Joins every roll with '+', for example "3+5+0+1+2+9+4+6"; returns "-" when there is no
     * positive sum.
     */
    public static String getRollText(int rollSum, int[] rolls) {
        if (rollSum <= 0) {
            return "-";
        }
        String text = "";
        for (int i = 0; i < rolls.length; i++) {
            if (i > 0) {
                text += "+";
            }
            text += rolls[i];
        }
        return text;
    }

    /**
     * The first byte selects the action: 1 is a session snapshot and 2 is history. Other actions
     * are ignored, and any read error is printed and dropped, leaving the fields read so far
     * updated.
     */
    public static void onMessage(Message msg) {
        try {
            byte action = msg.reader().readByte();
            switch (action) {
                case 1:
                    byte type = msg.reader().readByte();
                    // An unknown tab stops reading and ignores the rest of the message.
                    if (type < 0 || type >= sessionDatas.length) {
                        return;
                    }
                    SessionData sd = sessionDatas[type];

                    // Field order is fixed: id int, remaining seconds short, total money long,
                    // player count int, own total long, then four totals, four counts and four own
                    // bets, then a sum byte.
                    sd.sessionId = msg.reader().readInt();
                    sd.serverRemainSec = msg.reader().readShort();
                    sd.lastUpdateAt = System.currentTimeMillis();
                    sd.totalMoney = msg.reader().readLong();
                    sd.playerCount = msg.reader().readInt();
                    sd.myTotal = msg.reader().readLong();
                    for (int i = 0; i < 4; i++) {
                        sd.totalBet[i] = msg.reader().readLong();
                    }
                    for (int i = 0; i < 4; i++) {
                        sd.betCount[i] = msg.reader().readInt();
                    }
                    for (int i = 0; i < 4; i++) {
                        sd.myBet[i] = msg.reader().readLong();
                    }
                    sd.rollSum = msg.reader().readByte();
                    // The eight roll bytes follow only when the sum is positive; otherwise rolls
                    // and lastDigit keep their old values, which the painters never read while
                    // rollSum <= 0.
                    if (sd.rollSum > 0) {
                        for (int i = 0; i < 8; i++) {
                            sd.rolls[i] = msg.reader().readByte();
                        }
                        sd.lastDigit = sd.rollSum % 10;
                    }
                        sd.lastUpdateAt = System.currentTimeMillis();
                    // Both pool money and remaining time must be positive for the timer to run.
                    sd.isStarted = sd.totalMoney > 0 && sd.serverRemainSec > 0;
                    isRefreshing = false;
                    break;
                case 2:
                    byte t = msg.reader().readByte();
                    if (t < 0 || t >= histCount.length) {
                        return;
                    }
                        

                    // The count byte is clamped to 0..60; each entry is a pair of bytes, Tiêu/Kiếm
                    // then Đao/Cung.
                    int count = msg.reader().readByte();
                    if (count < 0) {
                        count = 0;
                    }
                    if (count > histTK[t].length) {
                        count = histTK[t].length;
                    }
                    histCount[t] = count;
                    for (int i = 0; i < count; i++) {
                        histTK[t][i] = msg.reader().readByte();
                        histDC[t][i] = msg.reader().readByte();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Snapshot of one tab's last info message; the four-slot arrays are indexed by the choice
     * constants.
     */
    public static final class SessionData {

        public int sessionId;
        public short serverRemainSec;
        public long lastUpdateAt;
        public long totalMoney;
        public int playerCount;
        public long myTotal;
        public long[] totalBet = new long[4];
        public int[] betCount = new int[4];
        public long[] myBet = new long[4];
        public int rollSum;
        public int[] rolls = new int[8];
        public int lastDigit;
        public boolean isStarted;
        public int type;

        public SessionData(int type) {
            this.type = type;
        }

        public String getRollText() {
            return DCTK.getRollText(rollSum, rolls);
        }

        /**
         * Counts down locally from the server value: with 30 seconds sent and 12.5 s elapsed, diff
         * is 12, giving 18, clamped at 0. A session that has not started, or has no timestamp,
         * returns the raw server value.
         */
        public int getRemainSec() {
            if (!isStarted || lastUpdateAt <= 0) {
                return serverRemainSec;
            }
            long diff = (System.currentTimeMillis() - lastUpdateAt) / 1000L;
            int res = serverRemainSec - (int) diff;
            return res > 0 ? res : 0;
        }
    }

    private static void consumeTouch() {
        GameCanvas.isPointerJustRelease = false;
        GameCanvas.isPointerClick = false;
    }
}
