/*
 * Drives a popup screen with three tabs (news, daily activity and check-in, quests). It draws the
 * tab column and the content pane, turns taps and soft keys into requests, and decodes server
 * replies into a Data snapshot. resetState asks the server for the news tab. onMessage parses a
 * reply, drops it if it no longer matches the selected tab, swaps in _data, re-parses the colored
 * text lines and calls rebuildRewardState to put the claim or check-in command on GameScr's left
 * or center soft key. The quest tab is built locally by buildTask from the player's character.
 * paint and updateKey share the cached layout from calcLayout and the two Scroll objects, and
 * claims go through a yes/no dialog whose YES command calls back into the private listener.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Màn hình Hoạt Động: Tin tức, Hằng ngày (Hoạt động/Điểm danh), Nhiệm vụ (Chính tuyến/Phụ tuyến). */
public final class HoatDong {

    /**
     * True while a server reply for the selected tab is awaited. During that time paint shows a
     * spinner instead of content, and updateKey ignores content taps and the soft-key commands.
     * onMessage or requestTab clears it.
     */
    private static boolean _isLoading;
    /**
     * _tabIdx indexes _tabs (0 news, 1 daily, 2 quests) and _subIdx indexes the list from
     * getCurrentSubs. onMessage derives the expected reply type from this pair; for example tab 1
     * with sub 1 expects type 3.
     */
    private static int _tabIdx = 0;
    private static int _subIdx = 0;
    /**
     * Whether the selected tab shows its sub-buttons beneath it. It feeds calcLeftHeight, so
     * _leftHeight must go back to -1 whenever this changes.
     */
    private static boolean _expanded;
    /** true khi đã đạt mốc điểm nhưng chưa nhận → hiện nút "Nhận" */
    private static boolean _hasReward = false;
    /** true khi có mục điểm danh đang ở state=1 (có thể nhận) */
    private static boolean _hasCheckinReward = false;
    /** Vùng cuộn đang được focus. */
    private static int _scrollFocus = 0;
    /**
     * Values for _scrollFocus. updateKey sets NONE while a dialog or menu is open and whenever a
     * touch pointer is up.
     */
    private static final int SCROLL_FOCUS_NONE = 0;
    private static final int SCROLL_FOCUS_LEFT = 1;
    private static final int SCROLL_FOCUS_RIGHT = 2;

    /**
     * One row of the activity table as the server sends it. count and points are shown as the
     * received text, and only state picks the font and the status column.
     */
    public static final class Activity {
        public String name;
        public String count;
        public String points;
        /** 2 = hoàn thành, còn lại hiện "-" */
        public byte state;
    }

    /**
     * One check-in day. onMessage fills only the field group that matches rewardType: item fields
     * plus a ready-built Item for items, otherwise one of xu, yen or luong. The other fields stay
     * zero or null.
     */
    public static final class CheckinReward {
        /** 0=vật phẩm, 1=xu, 2=yên, 3=lượng */
        public byte rewardType;
        public short itemTemplateId;
        public int quantity;
        public boolean isLock;
        public byte upgrade;
        public byte sys;
        public Item item;
        public int xu;
        public int yen;
        public int luong;
        /** 1=có thể nhận (hiện khung vàng), 2=đã nhận, 3=đã bỏ lỡ */
        public byte state;
    }
    
    /**
     * Snapshot of one tab's content, whose filled fields depend on type. News fills subsTinTuc and
     * contentLines. Activity fills the point and milestone arrays and activities. Check-in fills
     * checkinDay and checkinRewards. The locally built quest data fills only contentLines.
     */
    public static final class Data {
        public int type;           // 0=tintuc, 2=hằng ngày/hoạt động, 3=hằng ngày/điểm danh, 4=task
        public int totalPoint;
        public int[] milestones;   // các mốc điểm
        public int[] milestoneIcons; // icon id cho từng mốc
        /** Cờ đã nhận của từng mốc; index 0 là mốc gốc, không dùng để nhận. */
        public boolean[] milestoneClaimed;
        public Activity[] activities;
        public String[] subsTinTuc;
        /** Điểm danh: ô hiện tại từ server (1-based: dayIdx = checkinDay - 1) */
        public int checkinDay;
        public CheckinReward[] checkinRewards;
        public String[] contentLines;  // đã parse xuống dòng (splitString '\n')
    }

    /**
     * The content pane's current snapshot. It is null before the first reply and after clear; then
     * paint draws only the frame and tabs, and rebuildRewardState removes both commands.
     */
    private static Data _data;
    
    /**
     * Two independent scroll states: one for the tab column and one for whatever the current Data
     * type lays out. The right one is cleared when the tab or sub-tab changes, so a new list
     * starts at the top.
     */
    private static final Scroll _leftScroll = new Scroll();
    private static final Scroll _rightScroll = new Scroll();

    // dynamic layout
    private static int _lx, _ly, _clipH, _sepX, _vx, _vy, _vw, _vh;
    /**
     * Cached result of calcLeftHeight. The value -1 marks it stale; it is set after a layout
     * change, an expansion or tab change, or a new news sub-list.
     */
    private static int _leftHeight = -1;
    /**
     * Popup corner last seen by calcLayout. The initial -1 forces the first computation.
     */
    private static int _lastPopupX = -1, _lastPopupY = -1;
    /**
     * Reward sparkle sprite and its frame rectangles ({x, y, w, h} in sprite pixels).
     * ensureEffRewardLoaded loads them lazily, keyed by the zoom level in _effRewardZoomLoaded,
     * where -1 means not loaded.
     */
    private static Image _effRewardImg;
    private static int[][] _effRewardFrames;
    private static int _effRewardZoomLoaded = -1;
    /**
     * Overlay drawn over claimed check-in cells. It is loaded on the first check-in paint and
     * stays null if loading fails.
     */
    private static Image _checkinClaimedOverlay;
    /**
     * Sparkle frame chosen once per paint, so every sparkle in one frame shows the same animation
     * step. A value of -1 disables drawing.
     */
    private static int _cachedFrameIdx = -1;
    /**
     * Parallel arrays made by parseContentLines: each content line's text with its color prefix
     * removed, and the font that prefix selected.
     */
    private static String[] _parsedLineTexts;
    private static mFont[] _parsedLineFonts;

    // data
    private static final String[] _tabs = { "Tin tức", "Hằng ngày", "Nhiệm vụ" };
    /**
     * Fixed sub-tab labels for the daily and quest tabs. The news tab's labels come from the
     * server into _subsNews.
     */
    private static final String[] _subsDaily = { "Hoạt động", "Điểm danh" };
    private static final String[] _subsTask = { "Chính tuyến", "Phụ tuyến" };
    private static String[] _subsNews = new String[0];

    /**
     * Fallback milestone points and icon ids. They are used until an activity reply carries its
     * own arrays, and whenever a reply leaves one of them null. Index 0 is the base point, which
     * is drawn but never offered for claiming.
     */
    private static final int[] _milestonesDefault = {0, 20, 40, 60, 80, 100};
    private static final int[] _iconIdsDefault = {1214, 17012, 17013, 17014, 17015, 3228};
    /**
     * These keep the values of the last activity reply even after switching to other tabs. The
     * activity paint, the hit tests and the claim lookups read them.
     */
    private static int[] _milestones = _milestonesDefault;
    private static int[] _iconIds = _iconIdsDefault;

    // layout
    private static final int Pad = 4;
    private static final int RowH = 51;
    /**
     * Vertical offset of the check-in grid from the popup top. paintCheckinTab and updateKey both
     * use it, so the drawn cells and the scroll area line up.
     */
    private static final int CheckinContentYOffset = 9;

    private HoatDong() {}
    
    /**
     * Tab and sub-button sizes come from the button images when these are loaded. Without them the
     * fixed fallbacks are 70x26 for tabs and 64x21 for sub-buttons, so layout and hit tests still
     * work.
     */
    private static int tabH() { return GameScr.imgLbtn != null ? mGraphics.getHeight(GameScr.imgLbtn) : 26; }
    private static int tabW() { return GameScr.imgLbtn != null ? mGraphics.getWidth(GameScr.imgLbtn) : 70; }
    private static int subH() { return GameScr.imgbtnlmini != null ? mGraphics.getHeight(GameScr.imgbtnlmini) : 21; }
    private static int subW() { return GameScr.imgbtnlmini != null ? mGraphics.getWidth(GameScr.imgbtnlmini) : 64; }

    /**
     * Returns the screen to the news tab in loading state and expands it. It builds both soft-key
     * commands, which rebuildRewardState later compares by identity, and requests the news data.
     * These commands are created only here and are null before the first call.
     */
    public static void resetState() {
        _isLoading = true;
        _tabIdx = 0;
        _subIdx = 0;
        _expanded = true;
        _hasReward = false;
        _hasCheckinReward = false;
        _leftScroll.clear();
        _rightScroll.clear();
        _data = null;
        _subsNews = new String[0];

        _cmdClaim = new Command("Nhận", _listener, ACTION_CLAIM, null);
        _cmdCheckin = new Command("Điểm danh", _listener, ACTION_CHECKIN, null);

        Service.gI().requestHoatDongData(0, 0);
    }
    
    /**
     * Drops the data snapshot, every cached image and frame list, and the parsed lines by
     * releasing their references. It leaves the selected tab, the loading flag and the soft-key
     * commands as they are. Setting _effRewardZoomLoaded to -1 makes the next sparkle use reload
     * the sprite.
     */
    public static void clear() {
        _data = null;
        _effRewardImg = null;
        _effRewardFrames = null;
        _checkinClaimedOverlay = null;
        _effRewardZoomLoaded = -1;
        _leftScroll.clear();
        _rightScroll.clear();
        _parsedLineTexts = null;
        _parsedLineFonts = null;
        _subsNews = new String[0];
        _cachedFrameIdx = -1;
    }

    /**
     * Handles the two server sub-actions for this screen, reading fields in a fixed order per
     * type. Each count is a signed byte, so a count above 127 reads as negative and that list
     * stays empty or null. Any read failure is printed and swallowed before _data is touched.
     */
    public static void onMessage(Message msg) {
        try {
            byte subAction = msg.reader().readByte();
            if (subAction == 1) {  // SERVER_DATA
                byte type = msg.reader().readByte();
                Data d = new Data();
                d.type = type;
                
                if(type == 0) { // tin tức
                    byte numSubs = msg.reader().readByte();
                    if (numSubs > 0) {
                        d.subsTinTuc = new String[numSubs];
                        for (int i = 0; i < numSubs; i++) {
                            d.subsTinTuc[i] = msg.reader().readUTF();
                        }
                    } else {
                        d.subsTinTuc = new String[0];
                    }

                    String content = msg.reader().readUTF();
                    if (content != null && content.length() > 0) {
                        d.contentLines = splitString(content, '\n');
                    } else {
                        d.contentLines = new String[0];
                    }
                } else if (type == 2) { // hoạt động
                    // Activity reply order: total points, milestone points, milestone icon ids,
                    // claimed flags, then rows of name, count text, points text and state.
                    d.totalPoint = msg.reader().readInt();

                    byte numMilestones = msg.reader().readByte();
                    if (numMilestones > 0) {
                        d.milestones = new int[numMilestones];
                        for (int i = 0; i < numMilestones; i++) {
                            d.milestones[i] = msg.reader().readInt();
                        }
                    }

                    byte numIcons = msg.reader().readByte();
                    if (numIcons > 0) {
                        d.milestoneIcons = new int[numIcons];
                        for (int i = 0; i < numIcons; i++) {
                            d.milestoneIcons[i] = msg.reader().readInt();
                        }
                    }

                    // Cờ đã nhận của từng mốc.
                    byte numClaimed = msg.reader().readByte();
                    if (numClaimed > 0) {
                        d.milestoneClaimed = new boolean[numClaimed];
                        for (int i = 0; i < numClaimed; i++) {
                            d.milestoneClaimed[i] = msg.reader().readBoolean();
                        }
                    }

                    byte numActs = msg.reader().readByte();
                    if (numActs > 0) {
                        d.activities = new Activity[numActs];
                        for (int i = 0; i < numActs; i++) {
                            Activity a = new Activity();
                            a.name = msg.reader().readUTF();
                            a.count = msg.reader().readUTF();
                            a.points = msg.reader().readUTF();
                            a.state = msg.reader().readByte();
                            d.activities[i] = a;
                        }
                    }
                } else if (type == 3) { // điểm danh
                    // Check-in reply order: the server's current day (1-based), then one record
                    // per day made of reward type, that type's payload and, last, the state.
                    d.checkinDay = msg.reader().readInt();
                    byte numDays = msg.reader().readByte();
                    if (numDays > 0) {
                        d.checkinRewards = new CheckinReward[numDays];
                        for (int i = 0; i < numDays; i++) {
                            CheckinReward cr = new CheckinReward();
                            cr.rewardType = msg.reader().readByte();

                            // Item rewards carry template id, quantity, lock, upgrade and sys
                            // bytes plus a list of options. They are copied into a fresh Item so
                            // the cell can draw its icon and the new-item background.
                            if (cr.rewardType == REWARD_TYPE_ITEM) {
                                cr.itemTemplateId = msg.reader().readShort();
                                cr.quantity = msg.reader().readInt();
                                cr.isLock = msg.reader().readBoolean();
                                cr.upgrade = msg.reader().readByte();
                                cr.sys = msg.reader().readByte();

                                cr.item = new Item();
                                cr.item.template = ItemTemplates.get(cr.itemTemplateId);
                                cr.item.quantity = cr.quantity;
                                cr.item.isLock = cr.isLock;
                                cr.item.upgrade = cr.upgrade;
                                cr.item.sys = cr.sys;

                                byte numOpts = msg.reader().readByte();
                                if (numOpts > 0) {
                                    cr.item.options = new MyVector();
                                    for (int j = 0; j < numOpts; j++) {
                                        ItemOption o = new ItemOption();
                                        // id option → template qua GameScr.iOptionTemplates
                                        o.optionTemplate = GameScr.iOptionTemplates[msg.reader().readByte()];
                                        o.param = msg.reader().readInt();
                                        cr.item.options.addElement(o);
                                    }
                                }
                            } else if (cr.rewardType == REWARD_TYPE_XU) {
                                cr.xu = msg.reader().readInt();
                            } else if (cr.rewardType == REWARD_TYPE_YEN) {
                                cr.yen = msg.reader().readInt();
                            } else if (cr.rewardType == REWARD_TYPE_LUONG) {
                                cr.luong = msg.reader().readInt();
                            }

                            // The state byte is read for every reward type. An unknown reward type
                            // reads no payload, so the next byte is taken as its state.
                            cr.state = msg.reader().readByte();
                            d.checkinRewards[i] = cr;
                        }
                    }
                }
                
                // _data is replaced only after the whole message has been read. An exception part
                // way through is caught below and leaves the previous data and the _isLoading flag
                // untouched. A late reply for a tab that is no longer selected is dropped (the
                // task tab is built here, so no reply is its own).
                if (type != (_tabIdx == 0 ? 0 : _tabIdx == 1 ? 2 + _subIdx : -1)) return;
                _data = d;

                // A news reply replaces the sub-button labels, which changes the tab column
                // height; that is why the cached height is reset.
                if (_data.type == 0) {
                    _subsNews = _data.subsTinTuc != null ? _data.subsTinTuc : new String[0];
                    _leftHeight = -1;
                }
                
                // Each milestone array falls back to its own default when the reply left it null.
                // The other array is still taken from the reply.
                if (_data.type == 2) {
                    _milestones = _data.milestones != null ? _data.milestones : _milestonesDefault;
                    _iconIds = _data.milestoneIcons != null ? _data.milestoneIcons : _iconIdsDefault;
                }
                
                // Parsing, clearing the loading flag and rebuilding the reward state all read the
                // _data just set. The rebuild also uses the milestones assigned above.
                parseContentLines();
                _isLoading = false;
                rebuildRewardState();
            } else if (subAction == 2) { // SERVER_CLAIM
                // After a claim this closes the waiting dialog and shows the server's message if
                // it is non-empty. It then requests the current tab again so claimed flags and
                // states refresh. On the quest tab the expected type is -1, so that reply is
                // dropped by the filter.
                GameCanvas.endDlg();
                String res = msg.reader().readUTF();
                if (res != null && res.length() > 0) {
                    GameCanvas.startOKDlg(res);
                }
                // Refresh data
                Service.gI().requestHoatDongData(_tabIdx, _subIdx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns _data.contentLines into text and font pairs. A leading c0, c1, c2 or c3 selects the
     * white, yellow, green or grey tahoma_7 font and is removed. A leading b selects bold white
     * and drops that one character, so any line that begins with the letter b loses it. For
     * example "c1NHIỆM VỤ" becomes yellow "NHIỆM VỤ". Activity and check-in data have no
     * contentLines, so both arrays become null.
     */
    private static void parseContentLines() {
        if (_data == null || _data.contentLines == null) {
            _parsedLineTexts = null;
            _parsedLineFonts = null;
            return;
        }

        int len = _data.contentLines.length;
        _parsedLineTexts = new String[len];
        _parsedLineFonts = new mFont[len];

        for (int i = 0; i < len; i++) {
            String line = _data.contentLines[i];
            mFont font = mFont.tahoma_7_white;
            
            if (line != null && line.length() > 0) {
                if (line.startsWith("c0")) { font = mFont.tahoma_7_white; line = line.substring(2); }
                else if (line.startsWith("c1")) { font = mFont.tahoma_7_yellow; line = line.substring(2); }
                else if (line.startsWith("c2")) { font = mFont.tahoma_7_green; line = line.substring(2); }
                else if (line.startsWith("c3")) { font = mFont.tahoma_7_grey; line = line.substring(2); }
                else if (line.startsWith("b")) { font = mFont.tahoma_7b_white; line = line.substring(1); }
            } else if (line == null) {
                line = "";
            }
            _parsedLineTexts[i] = line;
            _parsedLineFonts[i] = font;
        }
    }

    /**
     * Recomputes whether anything can be claimed and syncs the soft keys. The claim command goes
     * on GameScr's left key and the check-in command on the center key. Each key is cleared only
     * if it currently holds this screen's command, so other commands placed there are left alone.
     */
    private static void rebuildRewardState() {
        // 1) Hoạt động
        _hasReward = false;
        // 2) Điểm danh
        _hasCheckinReward = false;

        if (_data != null && _data.type == 2 && _data.milestoneClaimed != null) {
            // Có nút "Nhận" khi tồn tại mốc đã đạt mà chưa nhận.
            int emax = Math.min(_milestones.length, _data.milestoneClaimed.length);
            // Index 0 is skipped and only indices present in both arrays are checked. Example:
            // milestones {0,20,40,60,80,100}, claimed {false,true,false,false,false,false} and 45
            // points. Index 1 is claimed, but index 2 (40 points) is reached and not claimed, so
            // the flag is set.
            for (int pi = 1; pi < emax; pi++) {
                if (_data.totalPoint >= _milestones[pi] && !_data.milestoneClaimed[pi]) {
                    _hasReward = true;
                    break;
                }
            }
        } else if (_data != null && _data.type == 3 && _data.checkinRewards != null) {
            // On check-in data any day with state 1 counts, not only today.
            for (int i = 0; i < _data.checkinRewards.length; i++) {
                if (_data.checkinRewards[i].state == 1) {
                    _hasCheckinReward = true;
                    break;
                }
            }
        }

        // --- Cập nhật Button "Nhận" ở left ---
        if (_data != null && _data.type == 2 && _hasReward) {
            if (GameScr.gI().left != _cmdClaim) {
                GameScr.gI().left = _cmdClaim;
            }
        } else if (GameScr.gI().left == _cmdClaim) {
            GameScr.gI().left = null;
        }

        // --- Cập nhật Button "Điểm danh" ở center ---
        if (_data != null && _data.type == 3 && _hasCheckinReward) {
            if (GameScr.gI().center != _cmdCheckin) {
                GameScr.gI().center = _cmdCheckin;
            }
        } else if (GameScr.gI().center == _cmdCheckin) {
            GameScr.gI().center = null;
        }
    }

    /**
     * Action of the claim command. On check-in data it looks only at today's cell, index
     * checkinDay - 1. If that cell has state 1 the check-in confirmation opens; any other state,
     * or a day outside the list, shows the already-checked-in message. On activity data it asks to
     * confirm the first reachable unclaimed milestone, and an index of 0 or -1 means there is
     * none.
     */
    private static void DoClaim() {
        // Điểm danh: chỉ xử lý phần thưởng của ngày hôm nay (checkinDay).
        if (_data != null && _data.type == 3) {
            int todayIdx = _data.checkinDay - 1;
            if (todayIdx >= 0 && _data.checkinRewards != null && todayIdx < _data.checkinRewards.length) {
                CheckinReward r = _data.checkinRewards[todayIdx];
                if (r.state == 1) {
                    handleCheckinTap(todayIdx);
                    return;
                }
            }
            GameCanvas.startOKDlg("Hôm nay bạn đã điểm danh rồi.");
            return;
        }

        // Hoạt động: nhận mốc kế tiếp trên thanh tiến trình.
        int idx = findNextClaimableMilestoneIndex();
        if (idx <= 0) {
            GameCanvas.startOKDlg("Bạn chưa có mốc nào để nhận.");
            return;
        }

        // The YES command carries the milestone index in an int array, which DoClaimConfirmed
        // unpacks. The NO command goes to GameCanvas with its own action id.
        GameCanvas.startYesNoDlg(
                "Bạn có muốn nhận mốc " + _milestones[idx] + " điểm này không ?",
                new Command(mResources.YES, _listener, ACTION_CLAIM_CONFIRM, new int[]{idx}),
                new Command(mResources.NO, GameCanvas.instance, 8882, null)
        );
    }

    /**
     * Unpacks the milestone index from the YES command's parameter, accepting an int array or an
     * Integer. A missing value, or index 0 for the base point, gets an error message. Otherwise
     * action 2 is sent, and the server's answer comes back as sub-action 2 in onMessage.
     */
    private static void DoClaimConfirmed(Object pointIdxObj) {
        int pointIdx = -1;
        if (pointIdxObj instanceof int[]) {
            int[] arr = (int[]) pointIdxObj;
            if (arr.length > 0) pointIdx = arr[0];
        } else if (pointIdxObj instanceof Integer) {
            pointIdx = (Integer) pointIdxObj;
        }

        // pointIdx phải > 0 (index 0 là mốc gốc)
        if (pointIdx <= 0) {
            GameCanvas.startOKDlg("Mốc nhận không hợp lệ.");
            return;
        }
        Service.gI().requestHoatDongAction(2, pointIdx);
    }

    /**
     * Unpacks a 0-based day index the same way, and drops a negative or missing index without a
     * message. Otherwise it sends action 3. Both action codes equal the Data type of the tab they
     * come from.
     */
    private static void DoCheckinConfirmed(Object dayObj) {
        // Điểm danh: param là dayIdx (0-based).
        int dayIdx = -1;
        if (dayObj instanceof Integer) dayIdx = (Integer) dayObj;
        else if (dayObj instanceof int[]) {
            int[] arr = (int[]) dayObj;
            if (arr.length > 0) dayIdx = arr[0];
        }
        if (dayIdx < 0) return;

        Service.gI().requestHoatDongAction(3, dayIdx);
    }

    /**
     * Action of the check-in command. It opens today's confirmation when checkinDay - 1 falls
     * inside the list, and handleCheckinTap then decides by that cell's state.
     */
    private static void DoCheckin() {
        if (_data != null && _data.type == 3) {
            int todayIdx = _data.checkinDay - 1;
            if (todayIdx >= 0 && _data.checkinRewards != null && todayIdx < _data.checkinRewards.length) {
                handleCheckinTap(todayIdx);
            }
        }
    }

    /**
     * Returns the lowest milestone index from 1 upward whose points are reached and whose claimed
     * flag is false. It returns -1 when none qualifies or the data is not activity data. Only
     * indices present in both arrays are checked, so a milestone with no flag is never offered
     * here.
     */
    private static int findNextClaimableMilestoneIndex() {
        if (_data == null || _data.type != 2 || _data.milestoneClaimed == null) return -1;
        // Index 0 là base (0%) — không dùng làm mốc claim.
        int n = Math.min(_milestones.length, _data.milestoneClaimed.length);
        for (int i = 1; i < n; i++) {
            if (_data.totalPoint >= _milestones[i] && !_data.milestoneClaimed[i]) return i;
        }
        return -1;
    }

    /** Build hiển thị nhiệm vụ chính tuyến / phụ tuyến. Client-side only. */
    private static void buildTask() {
        // calcLayout runs first because the wrap width depends on _vw. With Pad at 4, detail text
        // wraps at _vw - 16 pixels.
        calcLayout();
        final int taskWrapWidth = _vw - Pad * 4;
        // Every entry carries a color prefix (c0 white, c1 highlight, c3 dimmed), which
        // parseContentLines later strips. The first entry is the title, which paint draws fixed
        // above the scrolling lines.
        MyVector lines = new MyVector();

        if (_subIdx == 0) {
            // NHIỆM VỤ CHÍNH TUYẾN — đọc từ myChar.taskMaint.
            Char myChar = Char.getMyChar();
            lines.addElement("c1NHIỆM VỤ CHÍNH TUYẾN");
            if (myChar != null && myChar.taskMaint != null) {
                // 1) tên nhiệm vụ,
                // 2) danh sách sub-task kèm tiến độ count/counts,
                // 3) details của các step.
                for (int ti = 0; ti < myChar.taskMaint.names.length; ti++) {
                    lines.addElement("c0" + myChar.taskMaint.names[ti]);
                }

                // A counts entry of -1 means no progress figure. Passed steps show full progress
                // in c0 and the current step shows count/total. The first unfinished step gets c1
                // and later pending ones get c3. Example: index 1, count 3, counts {5, 10, -1}
                // gives "- A 5/5" in white, "- B 3/10" in yellow and "- C" in grey.
                boolean previousActiveAdded = false;
                for (int si = 0; si < myChar.taskMaint.subNames.length; si++) {
                    String sub = myChar.taskMaint.subNames[si];
                    if (sub == null || sub.length() == 0) continue;
                    String col = "c0", suffix = "";
                    if (myChar.taskMaint.counts[si] != -1) {
                        if (myChar.taskMaint.index == si) {
                            suffix = " " + myChar.taskMaint.count + "/" + myChar.taskMaint.counts[si];
                            if (myChar.taskMaint.count != myChar.taskMaint.counts[si]) {
                                col = previousActiveAdded ? "c3" : "c1";
                                previousActiveAdded = true;
                            }
                        } else if (myChar.taskMaint.index > si) {
                            suffix = " " + myChar.taskMaint.counts[si] + "/" + myChar.taskMaint.counts[si];
                        } else {
                            suffix = " 0/" + myChar.taskMaint.counts[si];
                            col = previousActiveAdded ? "c3" : "c1";
                            previousActiveAdded = true;
                        }
                    } else if (myChar.taskMaint.index <= si) {
                        col = previousActiveAdded ? "c3" : "c1";
                        previousActiveAdded = true;
                    }
                    lines.addElement(col + "- " + sub + suffix);
                }

                // All step details are joined with single spaces and wrapped as one paragraph to
                // the content width.
                StringBuffer sbAllDetails = new StringBuffer();
                for (int di = 0; di < myChar.taskMaint.details.length; di++) {
                    if (myChar.taskMaint.details[di] != null && myChar.taskMaint.details[di].length() > 0) {
                        sbAllDetails.append(myChar.taskMaint.details[di]).append(' ');
                    }
                }
                String detailText = sbAllDetails.toString().trim();
                if (detailText.length() > 0) {
                    String[] wrappedTask = mFont.tahoma_7_white.splitFontArray(detailText, taskWrapWidth);
                    for (int wi = 0; wi < wrappedTask.length; wi++) {
                        lines.addElement("c0" + wrappedTask[wi]);
                    }
                }
            } else {
                // Without main-quest data the text depends on the quest map and NPC ids. A value
                // of -3 on either gives DES_TASK[3]. After the class check, any other negative
                // gives the no-quest line, and valid ids build a sentence from the NPC and map
                // names.
                byte mapId = GameScr.getTaskMapId(), npcId = GameScr.getTaskNpcId();
                if (mapId == -3 || npcId == -3) {
                    lines.addElement("c0" + mResources.DES_TASK[3]);
                } else if (myChar != null && myChar.ctaskId == 9 && myChar.nClass.classId == 0) {
                    lines.addElement("c0" + mResources.TASK_INPUT_CLASS);
                } else if (npcId < 0 || mapId < 0) {
                    lines.addElement("c0Không có nhiệm vụ chính tuyến.");
                } else {
                    String detailText = mResources.DES_TASK[0] + Npc.arrNpcTemplate[npcId].name
                            + mResources.DES_TASK[1] + TileMap.mapNames[mapId]
                            + mResources.DES_TASK[2];
                    String[] wrappedTask = mFont.tahoma_7_white.splitFontArray(detailText, taskWrapWidth);
                    for (int wi = 0; wi < wrappedTask.length; wi++) {
                        lines.addElement("c0" + wrappedTask[wi]);
                    }
                }
            }
        } else {
            // NHIỆM VỤ PHỤ TUYẾN — đọc từ myChar.taskOrders
            Char myChar = Char.getMyChar();
            lines.addElement("c1NHIỆM VỤ PHỤ TUYẾN");
            if (myChar != null && myChar.taskOrders != null && myChar.taskOrders.size() > 0) {
                for (int ti = 0; ti < myChar.taskOrders.size(); ti++) {
                    TaskOrder task = (TaskOrder) myChar.taskOrders.elementAt(ti);
                    lines.addElement("c0" + task.name);
                    // taskId indexes this label table, and ids beyond it get an empty label. Every
                    // id except 2 and 6 also appends the monster name looked up by killId.
                    String[] taskNameFormat = {
                            mResources.KILL, mResources.KILLBOSS, mResources.GIOITHIEU,
                            mResources.KILL, mResources.KILLBOSS1, mResources.KILLBOSS2, mResources.KILLBOSS3 };
                    String taskType = task.taskId < taskNameFormat.length ? taskNameFormat[task.taskId] : "";
                    if (task.taskId != 2 && task.taskId != 6) taskType += " " + Mob.arrMobTemplate[task.killId].name;

                    // An order whose count equals maxCount is white; an unfinished one is
                    // highlighted. Each order ends with a blank line that acts as a separator.
                    String col = (task.count == task.maxCount) ? "c0" : "c1";
                    lines.addElement(col + "- " + taskType + " " + task.count + "/" + task.maxCount);
                    if (task.description != null && task.description.length() > 0) {
                        String desc = task.description.replace('\n', ' ').replace('\r', ' ');
                        String[] wrappedTask = mFont.tahoma_7_white.splitFontArray(desc, taskWrapWidth);
                        for (int wi = 0; wi < wrappedTask.length; wi++) {
                            lines.addElement("c0" + wrappedTask[wi]);
                        }
                    }
                    lines.addElement("c0 ");
                }
            }
            
            // typeba values 1 to 8 add a hidden-quest header plus one matching notice. Any other
            // positive value adds only the header.
            if (GameScr.gI().typeba > 0) {
                lines.addElement("c0" + mResources.noti_hiddenquest);
                switch (GameScr.gI().typeba) {
                case 1:
                    lines.addElement("c0" + mResources.noti_aggressivepoint);
                    break;
                case 2:
                    lines.addElement("c0" + mResources.noti_cave);
                    break;
                case 3:
                    lines.addElement("c0" + mResources.noti_huntingwildbeast);
                    break;
                case 4:
                    lines.addElement("c0" + mResources.noti_upgrade);
                    break;
                case 5:
                    lines.addElement("c0" + mResources.noti_dailyquest);
                    break;
                case 6:
                    lines.addElement("c0" + mResources.noti_battlefield);
                    break;
                case 7:
                    lines.addElement("c0" + mResources.noti_sevenbeasts);
                    break;
                case 8:
                    lines.addElement("c0" + mResources.noti_luckycard);
                    break;
                }
            }
        }

        // The lines replace _data as type 4. The content pane then draws them as plain text, and
        // rebuildRewardState removes both claim commands.
        String[] arr = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) arr[i] = (String) lines.elementAt(i);
        _data = new Data();
        _data.type = 4; // task type
        _data.contentLines = arr;
        parseContentLines();
    }
    
    /**
     * The quest tab is built locally and shown at once. The other tabs enter loading state and
     * wait until onMessage accepts a matching reply.
     */
    private static void requestTab() {
        if (_tabIdx == 2) {
            buildTask();
            _isLoading = false;
            rebuildRewardState();
        } else {
            _isLoading = true;
            Service.gI().requestHoatDongData(_tabIdx, _subIdx);
        }
    }

    // ===== Layout & paint =====
    private static String[] getCurrentSubs() {
        // Sub-button labels for the selected tab. The news list stays empty until a news reply
        // supplies it.
        if (_tabIdx == 0) return _subsNews;
        if (_tabIdx == 1) return _subsDaily;
        if (_tabIdx == 2) return _subsTask;
        return new String[0];
    }

    /**
     * Computes the tab column and content pane rectangles from the popup geometry. The result is
     * reused while popupX and popupY are unchanged; width and height are read again only when that
     * corner moves. The column starts HalfPad (6 px) inside the left edge, the divider starts
     * HalfPad after a tab's width, and the pane begins 3 px after the divider starts.
     */
    private static void calcLayout() {
        if (_lastPopupX == GameScr.popupX && _lastPopupY == GameScr.popupY) return;
        _lastPopupX = GameScr.popupX; _lastPopupY = GameScr.popupY;
        // cột trái
        _lx = GameScr.popupX + HalfPad;
        _ly = GameScr.popupY + 10;
        _clipH = GameScr.popupH - 16;
        // vùng phải
        _sepX = _lx + tabW() + HalfPad;
        _vx = _sepX + 3;
        _vy = GameScr.popupY + 13;
        _vw = GameScr.popupW - (_sepX - GameScr.popupX) - 5;
        _vh = Math.max(0, GameScr.popupH - 16);
        _leftHeight = -1;
    }

    /**
     * Equals 6 when Pad is 4. As a compile-time constant it can be used in calcLayout above its
     * declaration.
     */
    private static final int HalfPad = Pad + Pad / 2;

    /**
     * Total height of the tab column, used as its scroll range. Each tab takes its height plus 2
     * px, and when expanded each sub-button of the selected tab takes its height plus 1 px. With
     * the fallback sizes and two sub-tabs this is 3 × 28 + 2 × 22 = 128.
     */
    private static int calcLeftHeight() {
        if (_leftHeight >= 0) return _leftHeight;
        _leftHeight = _tabs.length * (tabH() + 2);
        if (_expanded) {
            String[] subs = getCurrentSubs();
            _leftHeight += subs.length * (subH() + 1);
        }
        return _leftHeight;
    }

    /**
     * Draws the popup on every frame it is shown: frame and title, divider, then the tab column
     * inside the left scroll clip. After that it draws either the loading spinner or the content
     * for the current Data type. News and quest data draw their first parsed line as a fixed title
     * and the rest as 12 px rows inside the right scroll clip.
     */
    public static void paint(mGraphics g) {
        if (!GameScr.isPaintHoatDong) return;
        // The sparkle frame advances every 30 ms of the system clock, so 20 frames make a 600 ms
        // cycle. It is computed before the tab painters load the frames, so the first paint after
        // a load shows no sparkle.
        if (_effRewardFrames != null && _effRewardFrames.length > 0) {
            _cachedFrameIdx = (int) ((System.currentTimeMillis() / 30L) % _effRewardFrames.length);
        } else {
            _cachedFrameIdx = -1;
        }
        calcLayout();
        GameScr.resetTranslate(g);
        Paint.paintFrame(GameScr.popupX, GameScr.popupY, GameScr.popupW, GameScr.popupH, g);
        GameScr.paintTitle2(g, "Hoạt động", GameScr.popupX + GameScr.popupW / 2, GameScr.popupY);

        // separators
        int[] sepColors = { 0x444A4F, 0x939596, 0xAEAFB1, 0x4B6172 };
        // Four one-pixel columns in different shades form the vertical divider starting at _sepX.
        for (int si = 0; si < sepColors.length; si++) {
            g.setColor(sepColors[si]);
            g.fillRect(_sepX + si, GameScr.popupY, 1, GameScr.popupH - 1);
        }

        // ===== Cột tab =====
        _leftScroll.setStyle(calcLeftHeight(), 1, _lx, _ly, tabW() + Pad * 2, _clipH, true, 1);
        _leftScroll.setClip(g, _lx, _ly, tabW() + Pad * 2, _clipH);
        int y = _ly;
        String[] subs = getCurrentSubs();
        // This loop mirrors the walk in handleLeftTap. Each tab advances y by its height plus 2,
        // and the selected tab's sub-buttons (indented 8 px) advance it by their height plus 1.
        // Changing one loop without the other breaks hit testing.
        for (int i = 0; i < _tabs.length; i++) {
            boolean act = _tabIdx == i;
            drawBtn(g, _lx, y, tabW(), tabH(), _tabs[i], act, mFont.tahoma_7b_white);
            y += tabH() + 2;
            if (_expanded && _tabIdx == i) {
                for (int j = 0; j < subs.length; j++) {
                    drawBtnMini(g, _lx + Pad * 2, y, subs[j],
                            _subIdx == j, mFont.tahoma_7_white);
                    y += subH() + 1;
                }
            }
        }
        GameScr.resetTranslate(g);

        // ===== Vùng nội dung phải =====
        if (_isLoading) {
            GameCanvas.paintShukiren(_vx + _vw / 2, _vy + 30, g, false);
            GameScr.resetTranslate(g);
            return;
        }
        if (_data == null) return;

        // Activity and check-in data have their own painters. Other types fall through to the text
        // rendering below.
        if (_data.type == 2) {
            paintActivityTab(g);
            return;
        } else if (_data.type == 3) {
            paintCheckinTab(g);
            return;
        }

        if (_parsedLineTexts == null) return;

        // Dòng đầu = tiêu đề
        if (_parsedLineTexts.length > 0) {
            _parsedLineFonts[0].drawString(g, _parsedLineTexts[0], _vx + Pad * 2, GameScr.popupY + 20, mFont.LEFT);
        }

        // Nội dung scroll (từ dòng thứ 2), mỗi dòng cao 12px.
        final int sy = GameScr.popupY + 36;
        final int sh = _vh - (sy - _vy);
        _rightScroll.setClip(g, _vx, sy, _vw, sh);
        final int cmy = _rightScroll.cmy;
        for (int i = 1; i < _parsedLineTexts.length; i++) {
            final int ly = sy + (i - 1) * 12;
            if (ly + 12 < sy + cmy) continue;
            if (ly > sy + sh + cmy) break;
            _parsedLineFonts[i].drawString(g, _parsedLineTexts[i], _vx + Pad * 2, ly, mFont.LEFT);
        }
        GameScr.resetTranslate(g);
    }
    /**
     * Draws the activity view: a progress bar scaled to 0–100 points, milestone icons spaced
     * evenly along it, and a four-column table scrolled by the right Scroll. A milestone's
     * position depends only on its index. The bar lines up with the icons when the milestones are
     * spread evenly over 0–100, as the defaults are.
     */
    private static void paintActivityTab(mGraphics g) {
        int hy = _vy + 18;
        int hx = _vx + 10;
        int hw = _vw - 20;
        
        g.setColor(0x666666);
        g.fillRect(hx, hy - 1, hw, 4);
        g.setColor(0x333333);
        g.fillRect(hx, hy, hw, 2);
        
        // Points are clamped to 0–100, and that percentage of the bar is filled. With hw 200 and
        // 45 points, 90 px are filled.
        int pts = Math.min(100, Math.max(0, _data.totalPoint));
        int filledW = hw * pts / 100;
        if (filledW > 0) {
            g.setColor(0x666666);
            g.fillRect(hx, hy - 1, filledW, 4);
            g.setColor(0x60E400);
            g.fillRect(hx, hy, filledW, 2);
        }

        // Hiệu ứng quà chỉ cần khi có mốc chưa nhận.
        if (_hasReward) ensureEffRewardLoaded();
        int mCount = _milestones.length;
        for (int i = 0; i < mCount; i++) {
            // Milestone i sits at i/(count-1) of the bar width. Six milestones on a 200 px bar
            // land at offsets 0, 40, 80, 120, 160 and 200; a single milestone sits at the left
            // end.
            int x = hx + (mCount > 1 ? i * hw / (mCount - 1) : 0);
            int iconId = (i < _iconIds.length) ? _iconIds[i] : 0;
            SmallImage.drawSmallImage(g, iconId, x, hy + 1, 0, 3);
            mFont.tahoma_7_white.drawString(g, String.valueOf(_milestones[i]), x + 2, hy + 11, mFont.CENTER);

            // Chỉ ô đạt mốc và server báo chưa nhận mới hiện eff quà.
            if (_hasReward && i > 0 && pts >= _milestones[i]
                    && (_data.milestoneClaimed == null || i >= _data.milestoneClaimed.length || !_data.milestoneClaimed[i])) {
                // Here a missing claimed flag counts as unclaimed, and the clamped point value is
                // compared.
                paintEffectAt(g, x, hy + 1);
            }
        }

        int rowH = 15;
        int tableX = 5;
        int tableW = _vw - tableX * 2;
        int headerHeight = 15;
        
        // The header row sits 44 px below the pane top and the first row 15 px lower. updateKey
        // gives the right scroll the same origin (_vy + 59), row height and visible height, so
        // changing these numbers means changing both places.
        int contentY = _vy + 44 + headerHeight;
        int contentY2 = _vy + 44;
        int contentH = _vh - 44 - 4 - headerHeight;
        int x1 = _vx + tableX;
        // Count, points and status are centered at 55 %, 75 % and 90 % of the table width. Names
        // are left-aligned 5 px in.
        int col1 = (int)(tableW * 0.55f);
        int col2 = (int)(tableW * 0.75f);
        int col3 = (int)(tableW * 0.9f);

        mFont.tahoma_7_yellow.drawString(g, "Tên hoạt động", x1 + 5, contentY2 + 1, mFont.LEFT);
        mFont.tahoma_7_yellow.drawString(g, "Số lần", x1 + col1, contentY2 + 1, mFont.CENTER);
        mFont.tahoma_7_yellow.drawString(g, "Điểm", x1 + col2, contentY2 + 1, mFont.CENTER);
        mFont.tahoma_7_yellow.drawString(g, "Trạng thái", x1 + col3, contentY2 + 1, mFont.CENTER);

        if (_data.activities == null) return;
        
        _rightScroll.setClip(g, x1, contentY, tableW, contentH);
        int cmy = _rightScroll.cmy;
        int actLen = _data.activities.length;

        // Căn chữ vào giữa hàng.
        final int rowFontH = 10;
        // (15 - 10) / 2 - 1 = 1 px down from each row top.
        final int rowDy    = (rowH - rowFontH) / 2 - 1;

        for (int i = 0; i < actLen; i++) {
            int ry = contentY + i * rowH;
            // Rows are culled as in the text view. Each row draws its side borders and top line,
            // and only the last row draws its bottom line, so adjacent rows share one separator.
            if (ry + rowH < contentY + cmy) continue;
            if (ry > contentY + contentH + cmy) break;

            Activity act = _data.activities[i];

            g.setColor(0x868686);
            g.fillRect(x1, ry, 1, rowH);
            g.fillRect(x1 + tableW - 1, ry, 1, rowH);
            g.fillRect(x1, ry, tableW, 1);
            if (i == actLen - 1) g.fillRect(x1, ry + rowH - 1, tableW, 1);

            mFont font = mFont.tahoma_7_white;
            String status = "-";
            if (act.state == 2) {
                font = mFont.tahoma_7_green;
                status = "Hoàn thành";
            }

            font.drawString(g, act.name, x1 + 5, ry + rowDy, mFont.LEFT);
            font.drawString(g, act.count, x1 + col1, ry + rowDy, mFont.CENTER);
            font.drawString(g, act.points, x1 + col2, ry + rowDy, mFont.CENTER);
            font.drawString(g, status, x1 + col3, ry + rowDy, mFont.CENTER);
        }
    }

    /**
     * Draws the check-in grid with seven cells per row: 29 px squares that advance 36 px across
     * and 35 px down. The right Scroll's rows are set to 35 px by updateKey. Each cell shows
     * background, frame, reward icon, a right-aligned quantity and then a state marker: a green
     * frame and overlay when claimed, a yellow frame and sparkle when claimable.
     */
    private static void paintCheckinTab(mGraphics g) {
        if (_data.checkinRewards == null || _data.checkinRewards.length == 0) return;
        // diemdanh.png là overlay cho từng ô đã nhận.
        if (_checkinClaimedOverlay == null) {
            try { _checkinClaimedOverlay = GameCanvas.loadImage("/hd/diemdanh.png"); } catch (Exception ignored) {}
        }
        if (_hasCheckinReward) ensureEffRewardLoaded();
        final int cols = 7;
        final int cellSize = 29; // slot vuông
        final int padLeft = 7;
        final int padTop = 6;
        // Khoảng cách ngang giữa 2 ô cạnh nhau.
        final int checkinGap = 7;
        final int checkinCellW = cellSize + checkinGap;
        final int checkinCellH = cellSize + 6;
        final int cx = _vx + padLeft;
        final int contentY = GameScr.popupY + CheckinContentYOffset;
        final int contentH = _vh - (contentY - _vy);
        final int cy = contentY + padTop;
        _rightScroll.setClip(g, _vx, contentY, _vw, contentH);
        final int cmy = _rightScroll.cmy;
        
        for (int i = 0; i < _data.checkinRewards.length; i++) {
            // Example: cell 9 is column 2, row 1, so it is drawn 72 px right of cx and 35 px below
            // cy.
            int col = i % cols;
            int row = i / cols;
            int ix = cx + col * checkinCellW;
            int iy = cy + row * checkinCellH;
            if (iy + cellSize < contentY + cmy) continue;
            if (iy > contentY + contentH + cmy) break;

            CheckinReward r = _data.checkinRewards[i];
            int iconId = 0;
            String qtyText = null;

            // Xác định icon + label theo loại phần thưởng
            switch (r.rewardType) {
                // Item cells use the template's icon, looked up again in ItemTemplates if the Item
                // lacks it, and show a quantity only when it is above 1. Xu amounts are shortened
                // by formatCompactMoney, while yen and luong are shown in full. A zero amount
                // shows no number.
                case REWARD_TYPE_ITEM: {
                    // Ưu tiên icon qua item template đã load; nếu chưa có thì query từ ItemTemplates
                    if (r.item != null && r.item.template != null) iconId = r.item.template.iconID;
                    else {
                        try {
                            ItemTemplate tpl = ItemTemplates.get(r.itemTemplateId);
                            if (tpl != null) iconId = tpl.iconID;
                        } catch (Exception ignored) {}
                    }
                    qtyText = r.quantity > 1 ? String.valueOf(r.quantity) : null;
                    break;
                }
                case REWARD_TYPE_XU: {
                    iconId = 300010;
                    qtyText = r.xu > 0 ? formatCompactMoney(r.xu) : null;
                    break;
                }
                case REWARD_TYPE_YEN: {
                    iconId = 493;
                    qtyText = r.yen > 0 ? String.valueOf(r.yen) : null;
                    break;
                }
                case REWARD_TYPE_LUONG: {
                    iconId = 300009;
                    qtyText = r.luong > 0 ? String.valueOf(r.luong) : null;
                    break;
                }
            }

            // Nền ô; vật phẩm không khóa dùng màu nền riêng.
            int slotBgColor = 0x1919;
            if (r.rewardType == REWARD_TYPE_ITEM && !r.isLock) slotBgColor = 0x2F33;
            g.setColor(slotBgColor);
            g.fillRect(ix + 1, iy + 1, cellSize - 1, cellSize - 1);

            // Vẽ khung nền ô trước khi vẽ item.
            SmallImage.drawSmallImage(g, 154, ix + cellSize / 2, iy + cellSize / 2, 0, 3);
            g.setColor(0xBB6611);
            g.drawRect(ix, iy, cellSize, cellSize);

            // When no icon id was found the cell shows only its background and frame.
            if (iconId > 0) {
                if (r.rewardType == REWARD_TYPE_ITEM && r.item != null && r.item.isNewitem()) {
                    g.drawImage(GameCanvas.backitem, ix + (cellSize / 2), iy + (cellSize / 2), 3);
                }
                SmallImage.drawSmallImage(g, iconId, ix + cellSize / 2, iy + cellSize / 2, 0, 3);
            }

            if (qtyText != null && qtyText.length() > 0) {
                mFont.number_yellow1.drawString(g, qtyText, ix + cellSize,
                        iy + cellSize - mFont.number_yellow1.getHeight(), mFont.RIGHT);
            }

            // State: 1 = có thể điểm danh; 2 = đã nhận; còn lại không overlay riêng.
            if (r.state == 2) {
                // Khung xanh cho ô đã nhận.
                g.setColor(0x52CB52);
                g.drawRect(ix, iy, cellSize, cellSize);
                if (_checkinClaimedOverlay != null) g.drawImage(_checkinClaimedOverlay, ix, iy, 0);
            } else if (r.state == 1) {
                // Claimable cells get a yellow frame and the sparkle. The sparkle was loaded above
                // because _hasCheckinReward is set whenever some cell has state 1.
                g.setColor(0xFFFF00);
                g.drawRect(ix, iy, cellSize, cellSize);
                paintEffectAt(g, ix + cellSize / 2, iy + cellSize / 2);
            }
        }
        GameScr.resetTranslate(g);
    }

    /** Vẽ hiệu ứng quà tại (cx,cy); nếu chưa load được thì bỏ qua. */
    private static void paintEffectAt(mGraphics g, int cx, int cy) {
        // Nothing is drawn until the sprite, the frames and this paint's frame index all exist. A
        // frame with fewer than four numbers is skipped. The frame's source rectangle is drawn at
        // (cx, cy) with the same anchor value 3 used for the icons.
        if (_effRewardImg == null || _effRewardFrames == null || _cachedFrameIdx < 0) return;
        int[] f = _effRewardFrames[_cachedFrameIdx];
        if (f == null || f.length < 4) return;
        g.drawRegion(_effRewardImg, f[0], f[1], f[2], f[3], 0, cx, cy, 3);
    }

    /** Load sprite + parse data.txt cho hiệu ứng quà. fail → giữ null. */
    private static void ensureEffRewardLoaded() {
        // Loads once per zoom level. The level is recorded before loading, so a failed load is not
        // retried until the zoom changes or clear resets the key. The frame file comes from the
        // folder named after the zoom level. Each line is split on ';' and needs at least five
        // fields, where fields 1 to 4 are x, y, width and height divided by the zoom (size at
        // least 1). At zoom 2, "f;40;20;30;30" becomes {20, 10, 15, 15}.
        int z = mGraphics.zoomLevel;
        if (_effRewardZoomLoaded == z) return;
        _effRewardZoomLoaded = z;
        _effRewardImg = null;
        _effRewardFrames = null;
        _cachedFrameIdx = -1;
        try {
            _effRewardImg = GameCanvas.loadImage("/hd/eff_reward/img.png");
        } catch (Exception ignored) {}
        try {
            InputStream is = "".getClass().getResourceAsStream("/x" + z + "/hd/eff_reward/data.txt");
            if (is == null) return;
            byte[] raw = new byte[is.available()];
            is.read(raw); is.close();
            String txt = new String(raw, "UTF-8");
            String[] lines = splitString(txt, '\n');
            int[][] frames = new int[lines.length][];
            int count = 0;
            int scale = z <= 0 ? 1 : z;
            for (int li = 0; li < lines.length; li++) {
                String ln = lines[li].trim();
                if (ln.length() == 0) continue;
                String[] parts = splitString(ln, ';');
                if (parts.length < 5) continue;
                try {
                    int fx = Integer.parseInt(parts[1].trim());
                    int fy = Integer.parseInt(parts[2].trim());
                    int fw = Integer.parseInt(parts[3].trim());
                    int fh = Integer.parseInt(parts[4].trim());
                    frames[count++] = new int[]{ fx / scale, fy / scale, Math.max(1, fw / scale), Math.max(1, fh / scale) };
                } catch (NumberFormatException ignored) {}
            }
            // Blank or unparsable lines leave gaps at the end of the array, which are trimmed off.
            // When no line is valid the frames stay null and no sparkle is drawn.
            if (count > 0) {
                if (count < frames.length) {
                    int[][] trimmed = new int[count][];
                    System.arraycopy(frames, 0, trimmed, 0, count);
                    frames = trimmed;
                }
                _effRewardFrames = frames;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Draws a tab button from the focused or normal image, or from a filled rectangle when the
     * images are missing. The label is centered 2 px right of the button middle and vertically
     * centered by font height.
     */
    private static void drawBtn(mGraphics g, int x, int y, int w, int h, String text, boolean act, mFont font) {
        Image img = act ? GameScr.imgLbtnFocus : GameScr.imgLbtn;
        if (img != null) g.drawImage(img, x, y, 0);
        else { g.setColor(act ? 0xB8A86A : 0x6B5B35); g.fillRect(x, y, w, h); }
        font.drawString(g, text, x + w / 2 + 2, y + (h - font.getHeight()) / 2, mFont.CENTER);
    }

    /**
     * Works like drawBtn for sub-buttons. The size comes from subW and subH, and a null label is
     * drawn as empty.
     */
    private static void drawBtnMini(mGraphics g, int x, int y, String text, boolean act, mFont font) {
        if (text == null) text = "";
        Image img = act ? GameScr.imgbtnlfmini : GameScr.imgbtnlmini;
        int w = subW(), h = subH();
        if (img != null) g.drawImage(img, x, y, 0);
        else { g.setColor(act ? 0xB8A86A : 0x6B5B35); g.fillRect(x, y, w, h); }
        font.drawString(g, text, x + w / 2 + 2, y + (h - font.getHeight()) / 2, mFont.CENTER);
    }

    // ===== Update =====
    public static void updateKey() {
        // Per-frame input for the popup; while a dialog or menu is open, all keys are swallowed.
        // Otherwise it refreshes the layout and both scroll ranges, lets the scrolls consume
        // input, and treats a finished touch gesture as a tap on the matching side. It then
        // forwards soft keys to the left and center commands and clears all key state, so no input
        // reaches the screen beneath.
        if (!GameScr.isPaintHoatDong) return;
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) {
            _scrollFocus = SCROLL_FOCUS_NONE;
            GameCanvas.clearKeyHold();
            GameCanvas.clearKeyPressed();
            return;
        }
        calcLayout();
        _leftScroll.setStyle(calcLeftHeight(), 1, _lx, _ly, tabW() + Pad * 2, _clipH, true, 1);
        if (!_isLoading && _data != null) {
            if (_data.type == 2 && _data.activities != null) {
                // Right scroll ranges per content type: one 15 px row per activity, one 35 px row
                // per seven check-in cells (30 days give 5 rows), and one 12 px row per text line
                // after the title. These match the geometry used by the paint methods.
                int sh = _vh - 44 - 4 - 15;
                _rightScroll.setStyle(_data.activities.length, 15, _vx + 5, _vy + 59, _vw - 10, sh, true, 1);
            } else if (_data.type == 3 && _data.checkinRewards != null) {
                final int contentY = GameScr.popupY + CheckinContentYOffset;
                final int contentH = _vh - (contentY - _vy);
                int totalRows = (_data.checkinRewards.length + 6) / 7;
                _rightScroll.setStyle(totalRows, 35, _vx, contentY, _vw, contentH, true, 1);
            } else if (_data.contentLines != null && _data.contentLines.length > 1) {
                _rightScroll.setStyle(_data.contentLines.length - 1, 12, _vx, GameScr.popupY + 36, _vw, _vh - 23, true, 1);
            }
        }
        if (GameCanvas.isTouch && !GameCanvas.isPointerDown) _scrollFocus = SCROLL_FOCUS_NONE;

        ScrollResult ls = _leftScroll.updateKey();
        ScrollResult rs = _rightScroll.updateKey();
        _leftScroll.updatecm();
        _rightScroll.updatecm();

        // On touch devices a tap is the end of a scroll gesture. Otherwise only a pointer release
        // reaches the content pane, and the tab column is not tap-selectable.
        if (GameCanvas.isTouch) {
            if (ls.isFinish) handleLeftTap();
            if (!_isLoading && rs.isFinish) handleRightTap();
        } else {
            if (!_isLoading && GameCanvas.isPointerJustRelease) handleRightTap();
        }

        // ===== Xử lý GameScr.left / center (nút Nhận/Điểm danh) =====
        // Tự cập nhật con trỏ và bắt phím để cmdClaim/cmdCheckin hoạt động.
        if (!_isLoading && GameScr.gI().left != null) {
            // Whatever command occupies GameScr's left or center key is driven here while loading
            // is off. Pointer hits go through updatePointer, and key indices 12 and 13 trigger
            // performAction; each press clears the pressed keys.
            GameScr.gI().left.updatePointer();
            if (GameCanvas.keyPressedz[12]) {
                GameScr.gI().left.performAction();
                GameCanvas.clearKeyPressed();
            }
        }
        if (!_isLoading && GameScr.gI().center != null) {
            GameScr.gI().center.updatePointer();
            if (GameCanvas.keyPressedz[13]) {
                GameScr.gI().center.performAction();
                GameCanvas.clearKeyPressed();
            }
        }

        GameCanvas.clearKeyHold();
        GameCanvas.clearKeyPressed();
    }

    /**
     * Hit-tests the tab column. The pointer is first checked against the column's visible
     * rectangle, then shifted by the scroll offset and walked through the same layout as paint.
     * Tapping the selected tab toggles its sub-buttons. Tapping another tab selects it, expands
     * it, sets sub-tab 0 and scrolls the content to the top. Every hit re-requests the tab's
     * content, even when nothing changed.
     */
    private static void handleLeftTap() {
        int px = GameCanvas.pxLast;
        int py = GameCanvas.pyLast;
        if (px < _lx || px > _lx + tabW() + Pad * 2 || py < _ly || py > _ly + _clipH) return;
        int realY = py + _leftScroll.cmy;

        int y = _ly;
        String[] subs = getCurrentSubs();
        for (int i = 0; i < _tabs.length; i++) {
            if (realY >= y && realY < y + tabH()) {
                if (_tabIdx == i) _expanded = !_expanded;
                else {
                    _tabIdx = i;
                    _expanded = true;
                    _subIdx = 0;
                    _rightScroll.clear();
                }
                _leftHeight = -1;
                requestTab();
                return;
            }
            y += tabH() + 2;
            
            if (_expanded && _tabIdx == i) {
                for (int j = 0; j < subs.length; j++) {
                    if (realY >= y && realY < y + subH()) {
                        if (_subIdx != j) {
                            _subIdx = j;
                            _rightScroll.clear();
                        }
                        requestTab();
                        return;
                    }
                    y += subH() + 1;
                }
            }
        }
    }

    /**
     * Hit-tests the content pane, and only activity data reacts. A 20 × 28 px box around each
     * milestone after the base opens the claim confirmation if its points are reached and it is
     * not flagged as claimed. If the points are not reached, a message gives the required points.
     * Tapping a claimed milestone gives no response, and the point total here is not clamped to
     * 100 as it is in the bar.
     */
    private static void handleRightTap() {
        int px = GameCanvas.pxLast;
        int py = GameCanvas.pyLast;
        
        if (px < _vx || px > _vx + _vw || py < _vy || py > _vy + _vh) return;
        
        if (_data.type == 2) { // hoạt động
            int hy = _vy + 18;
            int hx = _vx + 10;
            int hw = _vw - 20;
            int mCount = _milestones.length;
            for (int i = 1; i < mCount; i++) { // Start at 1, skip index 0
                int x = hx + (mCount > 1 ? i * hw / (mCount - 1) : 0);
                if (px >= x - 10 && px <= x + 10 && py >= hy - 14 && py <= hy + 14) {
                    if (_data.totalPoint >= _milestones[i]) {
                        if ((_data.milestoneClaimed == null) || (i >= _data.milestoneClaimed.length)
                                || !_data.milestoneClaimed[i]) {
                            GameCanvas.startYesNoDlg(
                                    "Bạn có muốn nhận mốc " + _milestones[i] + " điểm này không ?",
                                    new Command(mResources.YES, _listener, ACTION_CLAIM_CONFIRM, new int[]{i}),
                                    new Command(mResources.NO, GameCanvas.instance, 8882, null)
                            );
                        }
                    } else {
                        GameCanvas.startOKDlg("Bạn cần đạt " + _milestones[i] + " điểm để nhận mốc này.");
                    }
                    return;
                }
            }
        }
    }

    /**
     * Opens the check-in confirmation for a day with state 1. The reward is described by type
     * (item name with quantity above 1, compact xu, plain yen or luong) and the day is numbered
     * from 1. The YES command carries the 0-based index as an Integer. A missed day (state 3)
     * shows a message, and other states do nothing.
     */
    private static void handleCheckinTap(int index) {
        CheckinReward r = _data.checkinRewards[index];

        if (r.state == 1) {
            // Hiển thị xác nhận nhận thưởng
            String rewardDesc;
            switch (r.rewardType) {
                case REWARD_TYPE_ITEM:
                    rewardDesc = (r.item != null && r.item.template != null ? r.item.template.name : "vật phẩm")
                            + (r.quantity > 1 ? " x" + r.quantity : "");
                    break;
                case REWARD_TYPE_XU:    rewardDesc = formatCompactMoney(r.xu) + " xu";    break;
                case REWARD_TYPE_YEN:   rewardDesc = r.yen + " yên"; break;
                case REWARD_TYPE_LUONG: rewardDesc = r.luong + " lượng";  break;
                default:                rewardDesc = "phần thưởng";
            }
                GameCanvas.startYesNoDlg(
                    "Điểm danh ngày " + (index + 1) + "\nNhận: " + rewardDesc + "\nBạn có muốn điểm danh không ?",
                        new Command(mResources.YES, _listener, ACTION_CHECKIN_CONFIRM, Integer.valueOf(index)),
                        new Command(mResources.NO, GameCanvas.instance, 8882, null));
        } else if (r.state == HD_CHECKIN_STATE_MISSED) {
            GameCanvas.startOKDlg("Đã bỏ lỡ ngày " + (index + 1) + ", không thể điểm danh bù.");
        }
    }

    /** "12345" → "12k3", "1500000" → "1m5"... hiển thị tiền rút gọn */
    private static String formatCompactMoney(int m) {
        // Values below 10000 are shown whole. Larger ones are cut to thousands, millions or
        // billions with one truncated digit after the suffix, left out when it is zero: 12345
        // gives "12k3", 20000 gives "20k", 1500000 gives "1m5" and 2000000000 gives "2b".
        if (m <= 0) return "0";
        if (m >= 1000000000) { long ty = m / 1000000000L; long du = (m % 1000000000L) / 100000000L; return du > 0 ? ty + "b" + du : ty + "b"; }
        if (m >= 1000000) { long tr = m / 1000000L; long du = (m % 1000000L) / 100000L; return du > 0 ? tr + "m" + du : tr + "m"; }
        if (m >= 10000) { long k = m / 1000L; long du = (m % 1000L) / 100L; return du > 0 ? k + "k" + du : k + "k"; }
        return String.valueOf(m);
    }

    /**
     * Splits on each delimiter and keeps empty pieces: "a\n\nb" gives {"a", "", "b"}, and a
     * trailing delimiter gives a trailing empty string. Null or empty input gives an empty array.
     * Other characters stay in the pieces, such as a carriage return before a newline.
     */
    private static String[] splitString(String str, char delimiter) {
        if (str == null || str.length() == 0) return new String[0];
        MyVector v = new MyVector();
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == delimiter) {
                v.addElement(str.substring(start, i));
                start = i + 1;
            }
        }
        v.addElement(str.substring(start));
        String[] result = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            result[i] = (String) v.elementAt(i);
        }
        return result;
    }

    /**
     * Single listener shared by this screen's commands. The action id picks the handler, and the
     * command's parameter is passed on to the confirm handlers.
     */
    private static final class HoatDongListener implements IActionListener {
        public void perform(int idAction, Object p) {
            if (idAction == ACTION_CLAIM) {
                HoatDong.DoClaim();
            } else if (idAction == ACTION_CLAIM_CONFIRM) {
                HoatDong.DoClaimConfirmed(p);
            } else if (idAction == ACTION_CHECKIN_CONFIRM) {
                HoatDong.DoCheckinConfirmed(p);
            } else if (idAction == ACTION_CHECKIN) {
                HoatDong.DoCheckin();
            }
        }
    }

    /**
     * Action ids that HoatDongListener routes to DoClaim, DoClaimConfirmed, DoCheckinConfirmed and
     * DoCheckin.
     */
    private static final int ACTION_CLAIM           = 100;
    private static final int ACTION_CLAIM_CONFIRM   = 101;
    private static final int ACTION_CHECKIN_CONFIRM = 102;
    private static final int ACTION_CHECKIN         = 103;

    // Reward-type từ server: 0=vật phẩm, 1=xu, 2=yên, 3=lượng
    private static final byte REWARD_TYPE_ITEM  = 0;
    private static final byte REWARD_TYPE_XU    = 1;
    private static final byte REWARD_TYPE_YEN   = 2;
    private static final byte REWARD_TYPE_LUONG = 3;

    /**
     * Check-in state for a missed day, checked by handleCheckinTap. States 1 and 2 are compared as
     * literals elsewhere.
     */
    private static final byte HD_CHECKIN_STATE_MISSED = 3;

    /**
     * Created when the class is initialized, so it already exists when resetState builds the
     * commands that point to it.
     */
    private static final IActionListener _listener = new HoatDongListener();

    /**
     * Soft-key commands created in resetState. rebuildRewardState compares GameScr's keys against
     * these exact instances.
     */
    private static Command _cmdClaim;
    private static Command _cmdCheckin;
}
