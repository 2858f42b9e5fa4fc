/*
 * Draws and drives a chat popup. A column of channel tabs sits on the left. Beside it, a scrolling
 * content pane shows message bubbles, the list of private conversations, or the mail list. A
 * footer holds a text field, a send button and a plus menu that inserts emojis, item tokens or the
 * player's location. All state is static: paint(g) renders from it, and updateKey() reads the
 * GameCanvas pointer and key flags and gives them to the topmost layer first (item-info overlay,
 * close button, footer, plus menu, mail popup, content pane, mail button, tabs), clearing the
 * pointer once a layer consumes it. Chat rows from ChatManager tabs are turned into cached Bubble
 * objects a few at a time, and mail data and actions go through TinNhanMail and Service.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

public final class TinNhan {

    /**
     * Values 0–5 index tabNames. Value 6 is the extra tab that appears while activePrivateTab is
     * set. Value 7 (MAIL_TAB_INDEX) is the mail list, which has no tab of its own and is reached
     * through the mail button. The starting value 2 opens the third channel.
     */
    public static int selectedTabIndex = 2;

    /**
     * The order of these names fixes the meaning of the indexes used in isInputBlocked,
     * getInputBlockMessage, getSendTarget, resolveSelectedTabIndex and
     * getChatTabTypeFromSelectedIndex. Reordering them means updating all of those switches
     * together.
     */
    public static String[] tabNames = {
        "Hệ Thống", "Công cộng", "Kênh thế giới",
        "Gia tộc", "Chung nhóm", "Tin nhắn riêng"
    };

    /**
     * While non-null, getNumTabs adds a seventh tab at index 6 titled with this tab's ownerName,
     * and getCurrentTab returns it for index 6. openTab, resetState, the delete actions and the
     * mail button set it back to null.
     */
    public static ChatTab activePrivateTab = null;

    private static final int TAB_PANE_W = 82;
    private static final int FOOTER_H = 40;
    private static final int LINE_H = 12;
    private static final int SEND_COOLDOWN_MS = 3000;

    /**
     * One scroll state is shared by the chat, private-list and mail views. Tab switches clear it
     * so a new view does not open at the previous view's offset.
     */
    private static Scroll contentScroll = new Scroll();
    /**
     * The emoji and item scrolls are replaced with fresh instances by recreatePlusScrolls and
     * selectItemTab instead of being cleared, which drops their offsets.
     */
    private static Scroll emojiScroll = new Scroll();
    private static Scroll itemScroll = new Scroll();
    /**
     * Scrolls only the body text of the open mail popup. It is cleared whenever a different mail
     * is opened.
     */
    private static Scroll mailPopupScroll = new Scroll();

    public static Image imgClose;
    public static Image imgCloseFocus;
    public static Image imgKhungAvatar;
    public static Image imgChatBubble;
    public static Image imgMail;
    public static Image imgMailFocus;
    public static Image imgThuOn;
    public static Image imgThuEnd;
    public static Image imgRedNode;
    /**
     * Set by updateKey while the pointer is held on the close button, and read by paint to choose
     * the focused close image.
     */
    public static boolean isPointerDownClose = false;
    public static Image imgVoice;
    public static Image imgVoicef;
    public static Image imgKeyBoard;
    public static Image imgKeyBoardf;

    /**
     * Created lazily by ensureTf and shared by the footer and the plus menu. The emoji, item and
     * location actions write into it, and trySendMessage reads and clears it.
     */
    public static TField _tf;
    public static boolean _micDown = false;
    public static boolean _plusDown = false;
    public static boolean _sendDown = false;
    /**
     * Both paintFooter and updateKey reset this to false before reading it.
     */
    private static boolean isVoiceMode = false; // true = voice mode, false = keyboard mode
    /**
     * Absolute time in System.currentTimeMillis units. Zero, or any past time, means sending is
     * allowed.
     */
    private static long sendCooldownUntil = 0L;

    public static boolean isShowPlusMenu = false;
    public static int selectedPlusIdx = 0;
    public static int selectedItemTabIdx = 0;
    /**
     * Index into vEmojis of the last emoji tapped, used only to draw a highlight. The value -1
     * means none.
     */
    private static int selectedEmojiIdx = -1;
    /**
     * Slot index highlighted in the item grid: the item's indexUI for the bag and box tabs, or its
     * position in the list for the equipment tab. The value -1 means none.
     */
    private static int selectedItemSlot = -1;
    /**
     * Prevents repeated box-data requests: set when requestItem(4) is sent, cleared when box data
     * is present or another item tab is chosen.
     */
    private static boolean requestedItemBox = false;
    public final static byte CHAT_ITEM_SOURCE_BAG = 0;
    public final static byte CHAT_ITEM_SOURCE_BOX = 1;
    public final static byte CHAT_ITEM_SOURCE_BODY = 2;
    /**
     * A source of -1 means no item reference is pending. setPendingChatItemRef fills this and the
     * next two fields together, and TryTakePendingChatItemRef reads them once and clears them.
     */
    private static byte pendingChatItemSource = -1;
    private static int pendingChatItemIndex = -1;
    /**
     * The exact item token put into the text field. The reference is honoured only if the outgoing
     * text still contains this string.
     */
    private static String pendingChatText = null;

    private static final int BUTTON_BG_NORMAL = 0x642200;
    private static final int BUTTON_BG_PRESSED = 0x404040;
    private static final int BUTTON_BG_DISABLED = 0x808080;
    private static final int BUTTON_BORDER = 0xC9C1B4;
    private static final int BUTTON_BORDER_DISABLED = 0xA0A0A0;

    /**
     * Filled by loadEmojis from the emoji data resource; each entry is an EmojiInfo whose frames
     * cut regions out of imgEmojis.
     */
    public static MyVector vEmojis = new MyVector();
    /**
     * Only one sheet is loaded, so every EmojiInfo created by loadEmojis has imgIdx 0.
     */
    public static Image[] imgEmojis = new Image[1];
    public static boolean isLoadedEmojis = false;
    /**
     * Side length in pixels of one cell in the emoji picker grid, used for columns, hit testing
     * and centring.
     */
    private static final int EM_CELL = 26;
    private static final int EMOJI_DRAW_SIZE = 0;
    /**
     * An emoji embedded in text takes E_SCALE / 2 + 1 pixels of width, so with 28 each "#id" that
     * resolves to an emoji advances the pen by 15 pixels.
     */
    private static final int E_SCALE = 28;

    private static final String VOICE_UNSUPPORTED_MSG = "Vui lòng dùng Phiên bản PC hoặc APK IOS để dùng chức năng này";

    /**
     * Bubbles built for the current chat tab, in message order. Each stores its own yLine offset,
     * so painting and hit testing need no re-layout.
     */
    private static MyVector vBubbles = new MyVector();
    /**
     * Index in tab.contents of the last row turned into bubble content. buildBubbles resumes at
     * the next index, which is why a shrinking or trimmed contents list forces a full rebuild.
     */
    private static int lastProcessedMsgIdx = -1;
    private static int lastSelectedBubbleTab = -1;
    private static ChatTab lastBubbleTab = null;
    /**
     * Running height of all flushed bubbles including gaps. getContentHeight adds 32 to it to size
     * the content scroll.
     */
    private static int currentBubbleY = 0;
    /**
     * The wrap widths depend on the pane width, so a width change resets the bubble cache in
     * buildBubbles.
     */
    private static int lastBubblePaneW = 0;
    /**
     * Scroll offset captured while painting the content pane. handleContentTap and
     * getPointerBubble use it so taps hit the bubbles exactly where they were drawn, even if the
     * scroll moved since.
     */
    private static int paintCmy = 0;

    /**
     * lastMsgCount and lastTabMsgTime let updateBubblesIfNeeded skip rebuilding when nothing
     * changed. Setting either to -1 forces the next update to rebuild.
     */
    private static int lastMsgCount = -1;
    private static long lastTabMsgTime = -1;

    /**
     * A drag inside the content pane starts scrolling only after moving at least this many pixels
     * vertically, and a release counts as a tap only if it moved less than this in both
     * directions.
     */
    private static final int CONTENT_SCROLL_START_THRESHOLD = 8;
    /**
     * _contentScrollDragTracking is set once a press inside the pane has been seen and its start
     * point stored. _contentScrollDragActive is set once that press became a scroll.
     */
    private static boolean _contentScrollDragTracking = false;
    private static boolean _contentScrollDragActive = false;
    private static int _contentScrollDragStartX = 0;
    private static int _contentScrollDragStartY = 0;

    private static final int PAD_X_TAIL = 9; // đuôi chat nên padding trái lớn hơn
    private static final int PAD_X_FLAT = 6; // không đuôi
    private static final int PAD_Y = 3; // padding trên/dưới
    private static final int BUBBLE_LINE_H = 15;
    private static final int NAME_H = 14;
    private static final int GAP_CHAT = 4; // khoảng cách giữa 2 bubble
    private static final int GAP_SYS = 2; // khoảng cách bubble hệ thống
    private static final int AVATAR_SZ = 32; // 32x32
    private static final int AVATAR_PAD_X = 4; // lùi từ mép bubble
    private static final int AVATAR_GAP = 1; // khoảng cách bubble -> avatar
    private static final int PRIVATE_ROW_H = 52;

    /**
     * Three parallel arrays form a fixed cache of 24 character entries, keyed by String.hashCode
     * of the name. Two names with the same hash share one entry.
     */
    private static int[] charMetaHash = new int[24];
    private static int[] charMetaLevel = new int[24];
    private static int[] charMetaHead = new int[24];
    private static int charMetaCount = 0;
    /**
     * Used when a head part is unknown or its avatar image cannot be loaded.
     */
    private static final int DEFAULT_AVATAR_ICON_ID = 2;
    /**
     * avatarKeys and avatarValues cache up to 12 loaded avatar images by icon id, newest at index
     * 0.
     */
    private static int[] avatarKeys = new int[12];
    private static Image[] avatarValues = new Image[12];
    private static int avatarCount = 0;

    private TinNhan() {}

    /**
     * Result of getFontFromColorTag: the font chosen by a leading colour tag and the text with the
     * tag removed.
     */
    private static final class FontLine {
        mFont font;
        String text;
    }

    /**
     * Rectangle of the scrolling content area, rebuilt from the popup position each time it is
     * needed.
     */
    private static final class ContentPane {
        int x, y, w, h;
    }

    /**
     * Footer geometry shared by paintFooter, updateTextFieldLayout and updateKey, so the drawn
     * buttons and their hit boxes agree.
     */
    private static final class FooterLayout {
        int footerTop;
        int inputY;
        int inputH;
        int sendX;
        int sendW;
        int plusX;
        int micX;
        int micW;
    }

    /**
     * Plus-menu geometry: the 3x3 option grid on the left and a detail pane on the right that
     * hosts the emoji picker or the item panel with its tab row.
     */
    private static final class PlusMenuLayout {
        int menuX, menuY, menuW, menuH;
        int gridX, gridY, gridSide;
        int detailX, detailW, emojiH, itemTabX, itemTabY, itemTabH, itemContentX, itemContentY, itemContentW, itemContentH;
    }

    /**
     * One animated emoji. After loadEmojis, fps holds game ticks per frame rather than frames per
     * second.
     */
    public static final class EmojiInfo {
        public int id;
        public MyVector frames = new MyVector();
        public int imgIdx;
        public int fps = 5;
    }

    /**
     * Source rectangle of one animation frame inside the emoji sheet.
     */
    public static final class EmojiFrame {
        public int x, y, w, h;
    }

    /**
     * Level and head part looked up from the meta cache. A headPart of -1 means unknown.
     */
    private static final class CharMeta {
        int level;
        int headPart;
    }

    /**
     * One message group: an optional sender header plus up to MAX_BUBBLE_LINES wrapped lines.
     * yLine is the offset from the top of the content. bubW and bubH size the drawn frame, and h
     * adds the name strip when a sender is shown.
     */
    private static final class Bubble {
        String rawName;
        int level;
        int headPart = -1;
        Item chatItem;
        CoordLink coordLink = new CoordLink();
        boolean isMe, isSystemStyle;
        MyVector lines = new MyVector();
        int yLine;
        int w, h;
        int bubW, bubH;
    }

    /**
     * Per-bubble positions computed from a Bubble, the pane and a screen y. The same computation
     * serves painting and hit testing so both agree.
     */
    private static final class BubbleLayout {
        boolean showIdentity;
        boolean noNameStyle;
        int bubY;
        int bubbleX;
        int textX, textY;
        int hitX, hitY, hitW, hitH;
        int avatarX;
        int avatarCenterX;
        int avatarCenterY;
        int nameX;
    }

    /**
     * A map, zone and tile position parsed from a "<... - Khu zone: x,y>" block. isValid stays
     * false when nothing parsed.
     */
    private static final class CoordLink {
        boolean isValid;
        String mapName;
        int mapId;
        int zoneId;
        int targetX;
        int targetY;
    }

    /**
     * Brings the popup back to its default state. A selected index of 6 is moved to the private
     * list because activePrivateTab is cleared on the line before, and the sixth tab would
     * otherwise disappear while still selected.
     */
    public static void resetState() {
        activePrivateTab = null;
        if (selectedTabIndex == 6) selectedTabIndex = PRIVATE_TAB_INDEX;
        contentScroll.clear();
        recreatePlusScrolls();
        isPointerDownClose = false;
        _micDown = false;
        _plusDown = false;
        _sendDown = false;
        isShowPlusMenu = false;
        selectedPlusIdx = 0;
        selectedItemTabIdx = CHAT_ITEM_SOURCE_BAG;
        selectedEmojiIdx = -1;
        selectedItemSlot = -1;
        requestedItemBox = false;
        pendingChatItemSource = -1;
        pendingChatItemIndex = -1;
        pendingChatText = null;
        isVoiceMode = false;
        sendCooldownUntil = 0L;
        openMail = null;
        mailPopupScroll.clear();
        resetMailPopupPressState();
        mailPopupSelectedItem = -1;
        lastMsgCount = -1;
        lastTabMsgTime = -1;
        // Bubbles and the change counters above are reset together, so the next update rebuilds
        // from the first message.
        resetBubbles();
    }

    /**
     * Switches to the tab for a chat type. Only type 2 keeps the target as activePrivateTab.
     * Scroll, selections, plus menu, bubble cache and pointer flags are reset so nothing carries
     * over from the previous tab.
     */
    public static void openTab(int tabType, ChatTab targetTab) {
        activePrivateTab = tabType == 2 ? targetTab : null;
        selectedTabIndex = resolveSelectedTabIndex(tabType, targetTab);
        contentScroll.clear();
        selectedEmojiIdx = -1;
        selectedItemSlot = -1;
        closePlusMenu();
        resetBubbles();
        lastMsgCount = -1;
        lastTabMsgTime = -1;
        clearPointer();
    }

    /**
     * Maps ChatManager tab types to popup indexes, the inverse of getChatTabTypeFromSelectedIndex.
     * For example, type 3 selects index 2 and type 2 selects 6 when a target tab is given, or 5
     * (the private list) without one. Unknown types fall back to index 2.
     */
    private static int resolveSelectedTabIndex(int tabType, ChatTab targetTab) {
        switch (tabType) {
            case 0:
                return 1;
            case 1:
                return 4;
            case 2:
                return targetTab != null ? 6 : 5;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 0;
            default:
                return 2;
        }
    }

    /**
     * Draws in layers: frame, tabs, mail button, content, footer, then the plus menu and the mail
     * popup last so they cover the rest. The close button is hidden while a mail popup is open,
     * matching updateKey, which ignores it then.
     */
    public static void paint(mGraphics g) {
        if (!GameScr.isPaintTinNhan) return;

        GameScr.resetTranslate(g);
        paintBackground(g);
        paintTabs(g);
        paintMailButton(g);
        paintContentPane(g);
        paintFooter(g);

        if (isShowPlusMenu) {
            paintPlusMenu(g);
        }
        if (openMail != null) {
            paintMailPopup(g);
        }
        if (openMail == null) {
            Image closeImg = isPointerDownClose ? imgCloseFocus : imgClose;
            // The close button sits 2 pixels right of the popup at a fixed y of 32, the same
            // rectangle updateKey tests for presses.
            if (closeImg != null) g.drawImage(closeImg, GameScr.popupX + GameScr.popupW + 2, 32, 0);
        }
        GameScr.resetTranslate(g);
    }

    private static void paintBackground(mGraphics g) {
        g.setColor(0x4E342E);
        g.fillRect(GameScr.popupX, GameScr.popupY, GameScr.popupW, GameScr.popupH);
        g.setColor(0x815243);
        // A lighter strip of FOOTER_H pixels at the bottom of the popup holds the input row or the
        // footer buttons.
        g.fillRect(GameScr.popupX, GameScr.popupY + GameScr.popupH - FOOTER_H, GameScr.popupW, FOOTER_H);
        Paint.paintFrameBorder2(GameScr.popupX, GameScr.popupY, GameScr.popupW, GameScr.popupH, g);
    }

    /**
     * Stacks getNumTabs tabs of equal height from the popup top, so the seventh tab appears only
     * while a private conversation is open. The tab at selectedTabIndex gets the dark fill.
     */
    private static void paintTabs(mGraphics g) {
        int n = getNumTabs();
        int tabH = getTabHeight(n);
        for (int i = 0; i < n; i++) {
            int y = GameScr.popupY + i * tabH;
            g.setColor(i == selectedTabIndex ? 0x4B250E : 0xBC8159);
            g.fillRect(GameScr.popupX, y, TAB_PANE_W, tabH);
            g.setColor(0x4B250E);
            g.drawRect(GameScr.popupX, y, TAB_PANE_W, tabH);
            String title = getTabTitle(i);
            // Titles are shortened with an ellipsis to fit the 82-pixel column minus 6 pixels,
            // centred in the tab and drawn 7 pixels above its middle.
            mFont.tahoma_7_white.drawString(g, fitText(title, mFont.tahoma_7_white, TAB_PANE_W - 6), GameScr.popupX + TAB_PANE_W / 2, y + tabH / 2 - 7, mFont.CENTER);
        }
    }

    /**
     * Sizes the scroll to the current content height on each paint, so new messages extend the
     * scroll range at once. The scroll offset is stored in paintCmy for later hit tests.
     */
    private static void paintContentPane(mGraphics g) {
        ContentPane cp = getContentPane();
        g.setColor(0xFABE99);
        g.fillRect(cp.x, cp.y, cp.w, cp.h);
        Paint.paintFrameBorder2(cp.x, cp.y, cp.w, cp.h, g);

        int contentH = getContentHeight(cp.w);
        contentScroll.setStyle(contentH, 1, cp.x, cp.y, cp.w, cp.h, true, 1);
        paintCmy = contentScroll.cmy;

        // The clip is inset by one pixel so scrolled content never paints over the border drawn
        // just above.
        g.setClip(cp.x + 1, cp.y + 1, cp.w - 2, cp.h - 2);
        // Content is drawn in unscrolled coordinates. The translation shifts it up by the scroll
        // offset, and resetTranslate undoes it afterwards.
        g.translate(0, -contentScroll.cmy);
        paintContent(g, cp.x, cp.y, cp.w, cp.h);
        GameScr.resetTranslate(g);
    }

    // Nội dung của tab hiện tại
    private static void paintContent(mGraphics g, int x, int y, int w, int h) {
        if (selectedTabIndex == MAIL_TAB_INDEX) {
            paintMailContent(g, x, y, w, h);
            return;
        }
        if (selectedTabIndex == PRIVATE_TAB_INDEX) {
            paintPrivateTabList(g, x, y, w, h);
            return;
        }

        if (paintBubbleContent(g, x, y, w, h)) return;

        ChatTab tab = getCurrentTab();
        if (tab == null || tab.contents.size() == 0) {
            mFont.tahoma_7_white.drawString(g, "Chưa có tin nhắn", x + w / 2, y + h / 2 - 6, mFont.CENTER);
            return;
        }

        int yy = y + 8;
        for (int i = 0; i < tab.contents.size(); i++) {
            String raw = (String) tab.contents.elementAt(i);
            String line = stripColorPrefix(raw);
            mFont font = getFont(raw);
            font.drawString(g, fitText(line, font, w - 12), x + 6, yy, mFont.LEFT);
            yy += LINE_H;
        }
    }

    // Nội dung xuất hiện khi bấm tab riêng
    private static void paintPrivateTabList(mGraphics g, int x, int y, int w, int h) {
        // Lists private conversations in ChatManager order, one 52-pixel row each. The row height
        // must match getContentHeight and the row maths in handleContentTap.
        MyVector privateTabs = getPrivateTabs();
        if (privateTabs.size() == 0) {
            mFont.tahoma_7_white.drawString(g, "Không có tin nhắn riêng", x + w / 2, y + h / 2 - 6, mFont.CENTER);
            return;
        }

        int rowH = 52;
        for (int i = 0; i < privateTabs.size(); i++) {
            ChatTab tab = (ChatTab) privateTabs.elementAt(i);
            int rowY = y + 8 + i * rowH;
            boolean active = (tab == activePrivateTab);

            g.setColor(active ? 0x642200 : 0xBC8159);
            g.fillRect(x + 4, rowY, w - 8, rowH - 5);
            g.setColor(0x666666);
            g.drawRect(x + 4, rowY, w - 8, rowH - 5);

            // The avatar and level come from the meta cache, or from a matching character
            // currently on the map, via getPrivateChatMeta.
            CharMeta meta = getPrivateChatMeta(tab.ownerName);
            int avatarCenterX = x + 25;
            int avatarCenterY = rowY + (rowH - 5) / 2;

            Image avt = getAvtImage(meta.headPart);
            if (avt != null) g.drawImage(avt, avatarCenterX, avatarCenterY, 3);
            if (imgKhungAvatar != null) g.drawImage(imgKhungAvatar, avatarCenterX, avatarCenterY, 3);
            if (meta.level > 0) {
                // The level is right-aligned at the avatar's lower right corner: 16 pixels from
                // the centre plus 3.
                mFont.number_yellow.drawString(g, String.valueOf(meta.level), avatarCenterX + 16 + 3, avatarCenterY + 16 - mFont.number_yellow.getHeight() + 2, mFont.RIGHT);
            }

            int textX = x + 48;
            int textMaxW = w - 58;

            // The relative time is right-aligned, and its width plus 4 is taken from the space for
            // the owner name so the two never overlap.
            String timeS = getTimeAgo(tab.lastMessageTime);
            int timeW = mFont.tahoma_7_white.getWidth(timeS) + 4;
            mFont.tahoma_7_brown.drawString(g, fitText(tab.ownerName, mFont.tahoma_7_brown, textMaxW - timeW), textX, rowY + 6, mFont.LEFT);
            mFont.tahoma_7_white.drawString(g, timeS, x + w - 8, rowY + 6, mFont.RIGHT);
            // The preview is the last stored row of the conversation with its colour tag and any
            // leading '@' removed.
            mFont.tahoma_7_blue.drawString(g, fitText(getLastPreview(tab), mFont.tahoma_7_blue, textMaxW), textX, rowY + 24, mFont.LEFT);
        }
    }

    // Phần nhập chat
    private static void paintFooter(mGraphics g) {
        // Blocked tabs show either footer buttons (private list, mail) or a centred message. The
        // text field is not drawn, so a blocked tab cannot take input.
        if (isInputBlocked()) {
            if (selectedTabIndex == PRIVATE_TAB_INDEX) {
                paintPrivateFooter(g);
                return;
            }
            if (selectedTabIndex == MAIL_TAB_INDEX) {
                paintMailFooter(g);
                return;
            }
            String blockedText = getInputBlockMessage();
            int footerY = GameScr.popupY + GameScr.popupH - 27;
            mFont.tahoma_7_white.drawString(g, blockedText,
                    GameScr.popupX + GameScr.popupW / 2,
                    footerY, mFont.CENTER);
            return;
        }
        // The text field is created on first use and re-positioned from the footer layout on every
        // paint, so it follows the popup wherever it is placed.
        ensureTf();
        FooterLayout layout = getFooterLayout();
        isVoiceMode = false;
        updateTextFieldLayout(layout);
        _tf.paint(g);
        // Resets the clip to the full canvas width, reaching 200 pixels above the top, before the
        // plus and send buttons are drawn.
        g.setClip(0, -200, GameCanvas.w, 200 + GameCanvas.h);
        paintRectFrame(g, layout.plusX, layout.inputY, layout.inputH, layout.inputH, _plusDown ? BUTTON_BG_PRESSED : BUTTON_BG_NORMAL, BUTTON_BORDER);
        g.setColor(0xFFFFFF);
        // The plus sign is two 12x2 white bars crossing at the centre of the square plus button.
        int cx = layout.plusX + layout.inputH / 2;
        int cy = layout.inputY + layout.inputH / 2;
        g.fillRect(cx - 6, cy - 1, 12, 2);
        g.fillRect(cx - 1, cy - 6, 2, 12);

        // During the cooldown the send button turns grey and shows whole seconds left. For
        // example, 2001 ms remaining reads "3s".
        boolean cooldown = !isVoiceMode && isSendOnCooldown();
        String label = cooldown ? getSendCooldownRemainingSeconds() + "s" : (isVoiceMode ? "Nhấn nói" : "Gửi");
        paintRectFrame(g, layout.sendX, layout.inputY, layout.sendW, layout.inputH,
                cooldown ? BUTTON_BG_DISABLED : (_sendDown ? BUTTON_BG_PRESSED : BUTTON_BG_NORMAL),
                cooldown ? BUTTON_BORDER_DISABLED : BUTTON_BORDER);
        mFont.tahoma_7b_white.drawString(g, label, layout.sendX + layout.sendW / 2,
                layout.inputY + (layout.inputH - mFont.tahoma_7b_white.getHeight()) / 2 - 1, mFont.CENTER);
    }

    /**
     * Decides whether the footer accepts typing. getInputBlockMessage must follow the same
     * conditions so the message shown matches the reason for blocking.
     */
    private static boolean isInputBlocked() {
        if (selectedTabIndex == 0) return true;      // Hệ thống
        if (selectedTabIndex == PRIVATE_TAB_INDEX) return true;      // Tin nhắn riêng
        if (selectedTabIndex == MAIL_TAB_INDEX) return true; // Mail chỉ xử lý nút mail
        if (selectedTabIndex == 3) { // Gia tộc
            Char me = Char.getMyChar();
            // The clan tab is blocked only when the own character exists and has an empty clan
            // name. With no character loaded it stays open.
            if (me != null && me.cClanName.equals("")) return true;
        }
        if (selectedTabIndex == 4) { // Chung nhóm
            // The party tab returns here directly: blocked with no party list or an empty one,
            // open otherwise.
            return GameScr.vParty == null || GameScr.vParty.size() == 0;
        }
        if (selectedTabIndex == 2) { // Kênh thế giới
            Char me = Char.getMyChar();
            // The world channel needs level 10. For example, a level 9 character is blocked and a
            // level 10 one is not.
            if (me != null && me.clevel < 10) return true;
        }
        return false;
    }

    /**
     * Returns the footer text for blocked tabs. The mail index is not listed because paintFooter
     * handles mail before calling this. The last return is the fallback text.
     */
    private static String getInputBlockMessage() {
        if (selectedTabIndex == 0) {
            return "! Kênh hiện không thể nhập hãy đổi kênh khác";
        }
        if (selectedTabIndex == PRIVATE_TAB_INDEX) {
            return "Chọn một cuộc trò chuyện riêng";
        }
        if (selectedTabIndex == 3) {
            Char me = Char.getMyChar();
            if (me != null && me.cClanName.equals("")) return "! Hiện không có gia tộc";
        }
        if (selectedTabIndex == 4) {
            if (GameScr.vParty == null || GameScr.vParty.size() == 0) {
                return "! Hiện không có nhóm";
            }
        }
        if (selectedTabIndex == 2) {
            Char me = Char.getMyChar();
            if (me != null && me.clevel < 10) return "! Yêu cầu đạt cấp độ 10 để phát ngôn";
        }
        return "Nhập tin nhắn";
    }

    /**
     * Six fixed tabs, plus one while a private conversation is open.
     */
    private static int getNumTabs() {
        return tabNames.length + (activePrivateTab != null ? 1 : 0);
    }

    /**
     * Clears the pointer flags once an event is handled, so later handlers in the same updateKey
     * call and the next call do not react to the same tap.
     */
    private static void clearPointer() {
        GameCanvas.isPointerDown = GameCanvas.isPointerClick = GameCanvas.isPointerJustRelease = false;
    }

    private static String getTabTitle(int index) {
        if (index < tabNames.length) return tabNames[index];
        return activePrivateTab != null ? activePrivateTab.ownerName : "";
    }

    /**
     * Tabs are 25 pixels high unless that would overrun the space above the footer. For example,
     * popupH 200 leaves 160; seven tabs need 175, so each gets 160 / 7 = 22. Heights never go
     * below 16.
     */
    private static int getTabHeight(int numTabs) {
        int freeH = GameScr.popupH - FOOTER_H;
        int tabH = (numTabs > 0 && numTabs * 25 > freeH) ? (freeH / numTabs) : 25;
        return tabH < 16 ? 16 : tabH;
    }

    /**
     * The pane starts 3 pixels right of the tab column, fills the remaining popup width and ends 2
     * pixels above the footer. Both sizes are clamped to at least 1 so scroll and clip maths never
     * receive zero or negative sizes.
     */
    private static ContentPane getContentPane() {
        ContentPane cp = new ContentPane();
        cp.x = GameScr.popupX + TAB_PANE_W + 3;
        cp.y = GameScr.popupY;
        cp.w = GameScr.popupX + GameScr.popupW - cp.x;
        cp.h = (GameScr.popupY + GameScr.popupH - FOOTER_H) - cp.y - 2;
        if (cp.w < 1) cp.w = 1;
        if (cp.h < 1) cp.h = 1;
        return cp;
    }

    /**
     * Scrollable height for the current view: 52 pixels per private row plus 16, MAIL_ROW_H per
     * mail plus 32, or the bubble stack height plus 32. An empty chat tab returns 1 so nothing
     * scrolls.
     */
    private static int getContentHeight(int paneW) {
        // Tab riêng: danh sách các cuộc trò chuyện riêng
        if (selectedTabIndex == PRIVATE_TAB_INDEX) {
            return getPrivateTabs().size() * 52 + 16;
        }
        if (selectedTabIndex == MAIL_TAB_INDEX) {
            return TinNhanMail.getMails().size() * MAIL_ROW_H + 32;
        }

        // Các tab chat khác
        ChatTab tab = getCurrentTab();
        if (tab == null || tab.contents.size() == 0) return 1;
        return currentBubbleY + 32;
    }

    /**
     * Index 6 returns the open private conversation. Other indexes are mapped to a ChatManager tab
     * type; indexes 5 and 7 map to -1 and so return null.
     */
    private static ChatTab getCurrentTab() {
        if (selectedTabIndex == 6) return activePrivateTab;
        return getTabByType(getChatTabTypeFromSelectedIndex(selectedTabIndex));
    }

    /**
     * Maps popup tab indexes 0–4 to ChatManager tab types. Index 5 (the private list), 6 and 7 are
     * not chat channels and give -1.
     */
    private static int getChatTabTypeFromSelectedIndex(int index) {
        switch (index) {
            case 0:
                return 5;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Returns the first ChatManager tab with the given type, or null for a negative type or when
     * none exists.
     */
    private static ChatTab getTabByType(int type) {
        if (type < 0) {
            return null;
        }
        for (int i = 0; i < ChatManager.gI().chatTabs.size(); i++) {
            ChatTab tab = (ChatTab) ChatManager.gI().chatTabs.elementAt(i);
            if (tab.type == type) return tab;
        }
        return null;
    }

    /**
     * Builds a new list on each call, keeping ChatManager order. The painter, content height and
     * tap handler all call it, so row indexes agree as long as the tabs do not change between
     * paint and tap.
     */
    private static MyVector getPrivateTabs() {
        MyVector privateTabs = new MyVector();
        for (int i = 0; i < ChatManager.gI().chatTabs.size(); i++) {
            ChatTab tab = (ChatTab) ChatManager.gI().chatTabs.elementAt(i);
            if (tab.type == 2) privateTabs.addElement(tab);
        }
        return privateTabs;
    }

    private static String getLastPreview(ChatTab tab) {
        // A missing or empty conversation shows the placeholder text instead of a preview.
        if (tab == null || tab.contents.size() == 0) return "Chưa có tin nhắn";
        String preview = stripColorPrefix((String) tab.contents.lastElement());
        if (preview.startsWith("@")) preview = preview.substring(1);
        return preview;
    }

    /**
     * Turns a timestamp into a coarse age. A time of zero or less, or an age under a minute, shows
     * the "just now" text. For example, a 150000 ms age gives 2 minutes, and 7200000 ms gives 2
     * hours.
     */
    private static String getTimeAgo(long time) {
        long diff = System.currentTimeMillis() - time;
        if (time <= 0 || diff < 60000) return "Vừa xong";
        if (diff < 3600000) return (diff / 60000) + " phút trước";
        if (diff < 86400000) return (diff / 3600000) + " giờ trước";
        return (diff / 86400000) + " ngày trước";
    }

    /**
     * A row starting with 'c' followed by a code character picks a coloured font from that
     * character. Codes not listed, and rows without the prefix, use white.
     */
    private static mFont getFont(String raw) {
        if (raw == null || raw.length() < 2 || raw.charAt(0) != 'c') return mFont.tahoma_7_white;
        switch (raw.charAt(1)) {
            case '1':
            case '3':
                return mFont.tahoma_7_yellow;
            case '5':
                return mFont.tahoma_7_red;
            case '6':
                return mFont.tahoma_7_grey;
            case '7':
            case '8':
                return mFont.tahoma_7_blue;
            default:
                return mFont.tahoma_7_white;
        }
    }

    /**
     * Removes a two-character colour tag only when the first character is 'c' and the second is a
     * digit, so text like "cat" is left unchanged.
     */
    private static String stripColorPrefix(String raw) {
        if (raw == null) return "";
        if (raw.length() >= 2 && raw.charAt(0) == 'c' && raw.charAt(1) >= '0' && raw.charAt(1) <= '9') {
            return raw.substring(2);
        }
        return raw;
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it drops characters from the end until
     * the rest plus "..." fits. If no prefix fits, it returns "..." alone. A non-positive maxW
     * disables shortening.
     */
    private static String fitText(String text, mFont font, int maxW) {
        if (text == null) return "";
        if (maxW <= 0 || font.getWidth(text) <= maxW) return text;
        String ellipsis = "...";
        int end = text.length();
        while (end > 0 && font.getWidth(text.substring(0, end) + ellipsis) > maxW) end--;
        return end <= 0 ? ellipsis : text.substring(0, end) + ellipsis;
    }

    /**
     * Records level and head part for a name. An existing entry is updated only with a positive
     * level or a non-negative head part, so a later call with unknown values does not erase known
     * ones.
     */
    public static void SetCharMeta(String charName, int level, int headPart) {
        if (charName == null || charName.length() == 0) return;
        int key = charName.hashCode();

        for (int i = 0; i < charMetaCount; i++) {
            if (charMetaHash[i] == key) {
                if (level > 0) charMetaLevel[i] = level;
                if (headPart >= 0) charMetaHead[i] = headPart;
                return;
            }
        }

        // When all 24 slots are used, entries shift down one place, dropping the oldest (index 0),
        // and the new name is written at the end.
        if (charMetaCount == charMetaHash.length) {
            for (int i = 1; i < charMetaCount; i++) {
                charMetaHash[i - 1] = charMetaHash[i];
                charMetaLevel[i - 1] = charMetaLevel[i];
                charMetaHead[i - 1] = charMetaHead[i];
            }
            charMetaCount--;
        }

        charMetaHash[charMetaCount] = key;
        charMetaLevel[charMetaCount] = level;
        charMetaHead[charMetaCount] = headPart;
        charMetaCount++;
    }

    /**
     * Returns cached meta if it carries a level or a head part. Otherwise it looks for the
     * character on the current map and stores what it finds, so later calls are served from the
     * cache.
     */
    private static CharMeta getPrivateChatMeta(String name) {
        CharMeta meta = getCharMeta(name);
        if (meta.headPart >= 0 || meta.level > 0) return meta;

        Char ch = findCharByName(name);
        if (ch != null) {
            SetCharMeta(name, ch.clevel, ch.head);
            meta.level = ch.clevel;
            meta.headPart = ch.head;
        }
        return meta;
    }

    /**
     * Returns a new CharMeta on each call, so callers may change it freely. An unknown or null
     * name yields level 0 and headPart -1.
     */
    private static CharMeta getCharMeta(String name) {
        CharMeta meta = new CharMeta();
        meta.headPart = -1;
        if (name == null) return meta;

        int key = name.hashCode();
        for (int i = 0; i < charMetaCount; i++) {
            if (charMetaHash[i] == key) {
                meta.level = charMetaLevel[i];
                meta.headPart = charMetaHead[i];
                return meta;
            }
        }
        return meta;
    }

    /**
     * Checks the own character first, then characters on the current map, comparing names exactly.
     */
    private static Char findCharByName(String name) {
        if (name == null) return null;
        Char me = Char.getMyChar();
        if (me != null && name.equals(me.cName)) return me;
        for (int i = 0; i < GameScr.vCharInMap.size(); i++) {
            Char ch = (Char) GameScr.vCharInMap.elementAt(i);
            if (ch != null && ch.cName != null && name.equals(ch.cName)) return ch;
        }
        return null;
    }

    /**
     * Resolves a head part to the id of its first part image through GameScr.parts, and falls back
     * to the default icon id when the head part is negative or the lookup chain has a gap.
     */
    private static Image getAvtImage(int headPart) {
        int iconId = headPart;
        if (headPart < 0) {
            iconId = DEFAULT_AVATAR_ICON_ID;
        } else {
            if (GameScr.parts != null && headPart < GameScr.parts.length) {
                if (GameScr.parts[headPart] != null && GameScr.parts[headPart].pi != null) {
                    if (GameScr.parts[headPart].pi.length > 0 && GameScr.parts[headPart].pi[0] != null) {
                        iconId = GameScr.parts[headPart].pi[0].id;
                    }
                }
            }
        }

        // A cache hit returns without reordering, so the cache keeps insertion order rather than
        // recent use.
        for (int i = 0; i < avatarCount; i++) {
            if (avatarKeys[i] == iconId) return avatarValues[i];
        }

        Image img = GameCanvas.loadImage("/hd/avt_chat/" + iconId + ".png");
        // If the specific avatar file is missing, the default avatar is tried once. If that fails
        // too, null is returned and callers skip the avatar.
        if (img == null && iconId != DEFAULT_AVATAR_ICON_ID) {
            iconId = DEFAULT_AVATAR_ICON_ID;
            img = GameCanvas.loadImage("/hd/avt_chat/" + iconId + ".png");
        }
        if (img == null) return null;

        // New images go to the front. When the 12 slots are full, the count is lowered first so
        // the last (oldest inserted) entry is overwritten by the shift.
        if (avatarCount == avatarKeys.length) avatarCount--;
        for (int i = avatarCount; i > 0; i--) {
            avatarKeys[i] = avatarKeys[i - 1];
            avatarValues[i] = avatarValues[i - 1];
        }
        avatarKeys[0] = iconId;
        avatarValues[0] = img;
        avatarCount++;
        return img;
    }

    /**
     * Draws cached bubbles inside the translated content space, or a placeholder when the tab or
     * the cache is empty. It returns true on every path, so paintContent stops here for chat tabs.
     */
    private static boolean paintBubbleContent(mGraphics g, int x, int y, int w, int h) {
        ChatTab tab = getCurrentTab();
        if (tab == null || tab.contents.size() == 0 || vBubbles.size() == 0) {
            mFont.tahoma_7_white.drawString(g, "Chưa có tin nhắn", x + w / 2, y + h / 2 - 6, mFont.CENTER);
            return true;
        }

        for (int i = 0; i < vBubbles.size(); i++) {
            Bubble b = (Bubble) vBubbles.elementAt(i);
            int screenY = y + 8 + b.yLine;
            // screenY is unscrolled while the graphics is translated, so the visible window is
            // from y + cmy to y + h + cmy. Bubbles wholly outside it are skipped.
            if (screenY + b.h < y + contentScroll.cmy || screenY > y + h + contentScroll.cmy) continue;

            BubbleLayout layout = getBubbleLayout(b, x, w, screenY);
            // Bubbles without a sender (system style) get no frame and no padding: their text is
            // drawn directly on the pane.
            if (!layout.noNameStyle) draw9Slice(g, layout.bubbleX, layout.bubY, b.bubW, b.bubH, b.isMe);

            for (int j = 0; j < b.lines.size(); j++) {
                drawTextWithEmoji(g, (String) b.lines.elementAt(j), layout.textX,
                        layout.textY + j * BUBBLE_LINE_H, mFont.LEFT, mFont.tahoma_7_blue, E_SCALE, true, b.chatItem, b.isMe);
            }

            // The avatar, level and name are drawn only for named bubbles outside tab 0. The name
            // sits on the strip above the bubble, right-aligned for the own messages and
            // left-aligned for others.
            if (layout.showIdentity) {
                Image avt = getAvtImage(b.headPart);
                if (avt != null) g.drawImage(avt, layout.avatarCenterX, layout.avatarCenterY, 3);
                if (imgKhungAvatar != null) g.drawImage(imgKhungAvatar, layout.avatarCenterX, layout.avatarCenterY, 3);
                if (b.level > 0) {
                    mFont.number_yellow.drawString(g, String.valueOf(b.level), layout.avatarCenterX + 16 + 4, layout.avatarCenterY + 16 - mFont.number_yellow.getHeight() + 2, mFont.RIGHT);
                }
                mFont.tahoma_7_brown.drawString(g, fitText(b.rawName, mFont.tahoma_7_brown, w - 50),
                        layout.nameX, screenY, b.isMe ? mFont.RIGHT : mFont.LEFT);
            }
        }
        return true;
    }

    /**
     * Empties the bubble cache and the state that buildBubbles compares, so the next build starts
     * from message 0 at y 0.
     */
    private static void resetBubbles() {
        vBubbles.removeAllElements();
        lastProcessedMsgIdx = -1;
        lastSelectedBubbleTab = -1;
        lastBubbleTab = null;
        currentBubbleY = 0;
        lastBubblePaneW = 0;
    }

    /**
     * Rebuilds or extends bubbles when the tab, message count or last message time changed since
     * the last update. If the view was at the bottom, it scrolls to the new bottom.
     */
    private static void updateBubblesIfNeeded(int paneW, int paneH, int paneX, int paneY) {
        ChatTab tab = getCurrentTab();
        if (tab == null) return;

        boolean hadNewMsgs = (lastMsgCount == -1 || lastSelectedBubbleTab != selectedTabIndex
                || tab.contents.size() != lastMsgCount || tab.lastMessageTime != lastTabMsgTime);
        if (!hadNewMsgs) return;

        // Only a strictly larger count on the same tab is appended to the existing bubbles. A same
        // or lower count, or a full tab (50 rows, so old rows may have gone from the front), means
        // message indexes no longer line up with lastProcessedMsgIdx and everything is rebuilt.
        if (lastSelectedBubbleTab != selectedTabIndex || tab.contents.size() <= lastMsgCount || tab.contents.size() >= 50) {
            resetBubbles();
        }

        // The view counts as at the bottom when within 5 pixels of the limit, or when it had
        // nothing to scroll. This is checked before the rebuild changes the limit.
        boolean wasAtBottom = (contentScroll.cmy >= contentScroll.cmyLim - 5) || (contentScroll.cmyLim <= 0);
        buildBubbles(tab, paneW);
        lastMsgCount = tab.contents.size();
        lastTabMsgTime = tab.lastMessageTime;
        // The scroll height is updated before reading cmyLim, so the auto-scroll target is the new
        // bottom and not the old one.
        contentScroll.setStyle(currentBubbleY + 32, 1, paneX, paneY, paneW, paneH, true, 1);
        if (wasAtBottom) {
            contentScroll.cmtoY = contentScroll.cmyLim;
        }
    }

    /**
     * Turns tab rows from lastProcessedMsgIdx + 1 onward into bubbles. Header rows start a new
     * bubble; other rows are wrapped into the current one. When the tab object, the selected index
     * or the pane width differ from the last build, it starts over.
     */
    private static void buildBubbles(ChatTab tab, int paneW) {
        if (tab == null) {
            resetBubbles();
            return;
        }
        if (tab != lastBubbleTab || lastSelectedBubbleTab != selectedTabIndex || lastBubblePaneW != paneW) {
            vBubbles.removeAllElements();
            lastProcessedMsgIdx = -1;
            currentBubbleY = 0;
            lastBubbleTab = tab;
            lastSelectedBubbleTab = selectedTabIndex;
            lastBubblePaneW = paneW;
        }
        // Returns early when every row up to the end has already been processed.
        if (tab.contents.size() <= lastProcessedMsgIdx + 1) return;

        // Ở đây sử dụng 32px chiều cao avatar để có chiều rộng phù hợp. Để khác thì cần chỉnh theo size thật.
        final int normalWrapW = paneW - AVATAR_SZ - (PAD_X_TAIL + PAD_X_FLAT);
        // Wrap widths are clamped to 40 pixels so a very narrow pane still produces lines instead
        // of breaking every character.
        int normalWrapW2 = normalWrapW < 40 ? 40 : normalWrapW;
        int sysWrapW = paneW - AVATAR_PAD_X;
        if (sysWrapW < 40) sysWrapW = 40;

        Bubble cur = null;

        for (int i = lastProcessedMsgIdx + 1; i < tab.contents.size(); i++) {
            String raw = (String) tab.contents.elementAt(i);
            String clean = stripLegacyChatPrefix(raw);
            Item lineItem = tab.getItemAt(i);

            // In tab 0 a row that is just "@" carries no text and is skipped, but still counted as
            // processed.
            if (selectedTabIndex == 0 && clean.equals("@")) {
                lastProcessedMsgIdx = i;
                continue;
            }
            // A header row starts with '@' and ends with ':'. Outside tab 0, for example "@Alice:"
            // opens a new bubble for Alice.
            boolean isNameLine = (selectedTabIndex != 0 && clean.length() > 0 && clean.charAt(0) == '@' && clean.endsWith(":"));

            if (isNameLine) {
                // A header in the last row is left unprocessed, and the loop stops so
                // lastProcessedMsgIdx does not pass it. The next build re-reads it once its
                // content row has arrived.
                if (i == tab.contents.size() - 1) break;
                if (cur != null) flushBubble(cur);
                cur = createBubbleFromHeader(clean);
            } else {
                // Content with no header before it in this build goes into an unnamed,
                // system-style bubble.
                if (cur == null) {
                    cur = new Bubble();
                    cur.rawName = "";
                    cur.headPart = -1;
                    cur.isSystemStyle = true;
                }
                // A bubble keeps a clone of the first item attached to one of its rows. Later
                // items in the same bubble are not kept.
                if (lineItem != null && cur.chatItem == null) {
                    cur.chatItem = lineItem.iclone();
                }
                // Only the first valid coordinate block in a bubble becomes its tap target.
                if (!cur.coordLink.isValid) {
                    CoordLink coordLink = tryParseCoordLink(clean);
                    if (coordLink != null) {
                        cur.coordLink = coordLink;
                    }
                }
                // Unnamed bubbles use the wider system width because no avatar column is reserved
                // for them.
                int wrapW = (cur.isSystemStyle || cur.rawName.length() == 0) ? sysWrapW : normalWrapW2;
                wrapAndAppend(cur, clean, wrapW, lineItem);
            }
            lastProcessedMsgIdx = i;
        }
        // The bubble still open when the rows run out is flushed, so its lines appear now. Rows
        // arriving later start a new bubble.
        if (cur != null) flushBubble(cur);
    }

    /**
     * Builds a bubble header from a row like "@ Alice :": the '@' and the trailing ':' are removed
     * and spaces trimmed, leaving "Alice". Level and avatar come from the meta cache.
     */
    private static Bubble createBubbleFromHeader(String cleanHeader) {
        Bubble b = new Bubble();
        b.headPart = -1;
        String name = cleanHeader.substring(1).trim();
        if (name.endsWith(":")) name = name.substring(0, name.length() - 1).trim();
        b.rawName = name;
        CharMeta meta = getPrivateChatMeta(name);
        b.level = meta.level;
        b.headPart = meta.headPart;

        String serverAlert = mResources.SERVER_ALERT;
        // A header naming the server alert sender, compared without case, becomes an unnamed
        // system-style bubble. An empty or missing alert name never matches.
        boolean isServerName = (serverAlert != null && !serverAlert.equals("") && b.rawName.equalsIgnoreCase(serverAlert));
        if (isServerName) {
            b.rawName = "";
            b.isSystemStyle = true;
        } else {
            b.isSystemStyle = (selectedTabIndex == 0);
        }

        Char me = Char.getMyChar();
        // A bubble counts as the own message when its name equals the own character's name,
        // ignoring case. This decides side, tail direction and padding.
        b.isMe = (me != null && b.rawName.equalsIgnoreCase(me.cName));
        return b;
    }

    /**
     * Emoji data is loaded first because the wrap widths depend on it: a "#id" counts as a
     * 15-pixel emoji only if that id is known, and otherwise as plain text.
     */
    private static void wrapAndAppend(Bubble b, String raw, int wrapW, Item lineItem) {
        if (!isLoadedEmojis) loadEmojis();
        String[] sourceLines = splitByNewLine(raw);
        for (int i = 0; i < sourceLines.length; i++) {
            MyVector lines = wrapString(sourceLines[i], mFont.tahoma_7_blue, wrapW, E_SCALE, lineItem);
            for (int j = 0; j < lines.size(); j++) {
                b.lines.addElement(lines.elementAt(j));
            }
        }
    }

    /**
     * Splits on '\n' and keeps empty pieces. For example, "a\n\nb" gives "a", "" and "b", and
     * "a\n" gives "a" and "".
     */
    private static String[] splitByNewLine(String text) {
        MyVector lines = new MyVector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) result[i] = (String) lines.elementAt(i);
        return result;
    }

    /**
     * Wraps one line greedily by tokens (words with their trailing space, or angle-bracket
     * blocks). For example, with wrapW 50, tokens "hello " (30 px) and "world " (32 px) give the
     * lines "hello" and "world". An empty line yields one empty entry so blank lines keep their
     * height.
     */
    private static MyVector wrapString(String srcLine, mFont font, int wrapW, int emojiScale, Item lineItem) {
        MyVector out = new MyVector();
        if (srcLine.length() == 0) {
            out.addElement("");
            return out;
        }

        StringBuffer line = new StringBuffer();
        int width = 0;
        int idx = 0;
        while (idx < srcLine.length()) {
            String token = readWrapToken(srcLine, idx);
            idx += token.length();

            int tokenW = getTextWidthWithEmoji(token, font, emojiScale, true, lineItem);
            if (width + tokenW <= wrapW) {
                line.append(token);
                width += tokenW;
                continue;
            }
            // A token that does not fit ends the current line, with trailing spaces trimmed,
            // before the token is placed on a new one.
            if (line.length() > 0) {
                out.addElement(trimEndSpace(line.toString()));
                line.setLength(0);
                width = 0;
            }
            // After the flush the line is empty, so this places the token whole whenever it fits
            // the wrap width by itself.
            if (tokenW <= wrapW || line.length() > 0) {
                line.append(token);
                width += tokenW;
                continue;
            }

            // A token wider than the whole wrap width is broken character by character. The first
            // character of a line is placed even if it alone is too wide, so the loop always makes
            // progress.
            for (int i = 0; i < token.length(); i++) {
                String atom = token.substring(i, i + 1);
                int atomW = getTextWidthWithEmoji(atom, font, emojiScale, true, lineItem);
                if (width + atomW <= wrapW || line.length() == 0) {
                    line.append(atom);
                    width += atomW;
                } else {
                    out.addElement(trimEndSpace(line.toString()));
                    line.setLength(0);
                    line.append(atom);
                    width = atomW;
                }
            }
        }
        if (line.length() > 0) out.addElement(trimEndSpace(line.toString()));
        return out;
    }

    /**
     * An angle-bracket block up to its '>' forms one token, with a following space attached, so
     * coordinate blocks and item tokens stay on one line when they fit. Otherwise a token runs to
     * and includes the next space, or to the end.
     */
    private static String readWrapToken(String text, int idx) {
        if (text.charAt(idx) == '<') {
            int end = text.indexOf('>', idx + 1);
            if (end > idx) {
                int tokenEnd = end + 1;
                if (tokenEnd < text.length() && text.charAt(tokenEnd) == ' ') tokenEnd++;
                return text.substring(idx, tokenEnd);
            }
        }
        int space = text.indexOf(' ', idx);
        if (space < 0) return text.substring(idx);
        return text.substring(idx, space + 1);
    }

    private static String trimEndSpace(String text) {
        while (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * At most five lines are kept per bubble. flushBubble cuts the rest and marks the cut with
     * "...".
     */
    private static final int MAX_BUBBLE_LINES = 5;
    private static void flushBubble(Bubble b) {
        if (b.lines.size() == 0) return;
        if (b.lines.size() > MAX_BUBBLE_LINES) {
            while (b.lines.size() > MAX_BUBBLE_LINES) {
                b.lines.removeElementAt(b.lines.size() - 1);
            }
            String last = (String) b.lines.elementAt(b.lines.size() - 1);
            b.lines.removeElementAt(b.lines.size() - 1);
            b.lines.addElement(last + "...");
        }
        b.yLine = currentBubbleY;
        updateBubblePos(b);
        currentBubbleY += b.h + (b.isSystemStyle ? GAP_SYS : GAP_CHAT);
        vBubbles.addElement(b);
    }

    /**
     * Sizes a bubble from its widest line, at least 2 pixels. For example, a named bubble with two
     * lines gets bubH 2*15 + 6 = 36 and h 14 + 36 = 50, and a named one-line bubble is fixed at 20
     * (h 34).
     */
    private static void updateBubblePos(Bubble b) {
        int maxW = 2;
        for (int i = 0; i < b.lines.size(); i++) {
            int lw = getTextWidthWithEmoji((String) b.lines.elementAt(i), mFont.tahoma_7_blue, E_SCALE, true, b.chatItem);
            if (lw > maxW) maxW = lw;
        }
        boolean noNameStyle = (b.isSystemStyle || b.rawName == null || b.rawName.length() == 0);
        b.bubW = maxW + (noNameStyle ? 0 : (PAD_X_TAIL + PAD_X_FLAT));
        b.bubH = (b.lines.size() * BUBBLE_LINE_H) + (noNameStyle ? 0 : (PAD_Y * 2));
        if (!noNameStyle && b.lines.size() == 1) b.bubH = 20;
        b.w = b.bubW;
        b.h = (noNameStyle ? 0 : NAME_H) + b.bubH;
    }

    /**
     * Derives drawing and hit positions from the bubble and the given screen y. Named bubbles
     * shift down by the name strip and pad the text by 9 pixels on the tail side or 6 otherwise.
     * The hit box covers just the text lines.
     */
    private static BubbleLayout getBubbleLayout(Bubble b, int contentX, int contentW, int screenY) {
        BubbleLayout layout = new BubbleLayout();
        layout.showIdentity = ((selectedTabIndex != 0) && b.rawName != null && b.rawName.length() > 0);
        layout.noNameStyle = (b.isSystemStyle || b.rawName == null || b.rawName.length() == 0);
        layout.bubY = screenY + (layout.showIdentity ? NAME_H : 0);
        layout.bubbleX = getBubbleX(b, contentX, contentW);

        int textPad = b.isMe ? PAD_X_FLAT : PAD_X_TAIL;
        layout.textX = layout.bubbleX + (layout.noNameStyle ? 0 : textPad);
        layout.textY = layout.bubY + (layout.noNameStyle ? 0 : PAD_Y);
        layout.hitX = layout.noNameStyle ? layout.bubbleX : (layout.bubbleX + textPad);
        layout.hitY = layout.textY;
        layout.hitW = layout.noNameStyle ? b.bubW : (b.bubW - PAD_X_TAIL - PAD_X_FLAT);
        layout.hitH = b.lines.size() * BUBBLE_LINE_H;
        // The avatar is 4 pixels in from the right edge for the own messages and from the left
        // edge for others, 2 pixels below the top of the bubble's row.
        layout.avatarX = b.isMe ? (contentX + contentW - AVATAR_PAD_X - AVATAR_SZ) : (contentX + AVATAR_PAD_X);
        layout.avatarCenterX = layout.avatarX + (AVATAR_SZ / 2);
        layout.avatarCenterY = (screenY + 2) + (AVATAR_SZ / 2);
        layout.nameX = (b.isMe ? (contentX + contentW - AVATAR_PAD_X - AVATAR_SZ - AVATAR_GAP - 2) : (contentX + AVATAR_PAD_X + AVATAR_SZ + AVATAR_GAP + 4));
        return layout;
    }

    /**
     * System bubbles start 4 pixels from the left. The own bubbles end 3 pixels before the
     * right-hand avatar and are clamped to at least x + 2 when very wide. Other bubbles start just
     * right of the left-hand avatar.
     */
    private static int getBubbleX(Bubble b, int x, int w) {
        if (b.isSystemStyle) return x + AVATAR_PAD_X;
        if (b.isMe) {
            int bx = x + w - AVATAR_PAD_X - AVATAR_SZ - 3 - b.bubW;
            return bx < x + 2 ? x + 2 : bx;
        } else {
            return x + AVATAR_PAD_X + AVATAR_SZ + AVATAR_GAP;
        }
    }

    /**
     * Stretches the bubble image to any size. Corners are drawn at source size, and the edges and
     * centre are tiled in source-sized pieces with the last piece cropped. Without the image it
     * falls back to a plain white box with a grey border.
     */
    private static void draw9Slice(mGraphics g, int bX, int bY, int bW, int bH, boolean isMe) {
        if (imgChatBubble == null) {
            g.setColor(0xFFFFFF);
            g.fillRect(bX, bY, bW, bH);
            g.setColor(0x666666);
            g.drawRect(bX, bY, bW, bH);
            return;
        }
        int imgW = mGraphics.getWidth(imgChatBubble);
        int imgH = mGraphics.getHeight(imgChatBubble);
        // Source borders are 13% of the width on each side and a quarter of the height at top and
        // bottom, at least 1 pixel. For example, a 60x40 image gives 7-pixel sides, 10-pixel top
        // and bottom, and a 46x20 centre.
        int sL = Math.max(1, imgW * 13 / 100);
        int sR = Math.max(1, imgW * 13 / 100);
        int sT = Math.max(1, imgH / 4);
        int sB = Math.max(1, imgH / 4);
        int sMW = imgW - sL - sR;
        int sMH = imgH - sT - sB;

        // If the borders leave no centre, the image cannot tile, so it is drawn once unscaled.
        if (sMW <= 0 || sMH <= 0) {
            g.drawImage(imgChatBubble, bX, bY, 0);
            return;
        }

        int dL = sL;
        int dR = sR;
        int dMW = bW - dL - dR;

        int dT = sT;
        int dB = sB;
        int dMH = bH - dT - dB;

        // 2 = lật ngang ảnh cho bubble của người khác
        int trans = isMe ? 0 : 2;
        // For other players' bubbles the image is mirrored, so the left source column is drawn at
        // the right edge and the right column at the left.
        int xL = isMe ? bX : (bX + bW - dL);
        int xR = isMe ? (bX + bW - dR) : bX;
        int xM = isMe ? (bX + dL) : (bX + dR);
        int y1 = bY + dT;
        int y2 = bY + bH - dB;

        g.drawRegion(imgChatBubble, 0, 0, sL, sT, trans, xL, bY, 0);
        g.drawRegion(imgChatBubble, sL + sMW, 0, sR, sT, trans, xR, bY, 0);
        g.drawRegion(imgChatBubble, 0, sT + sMH, sL, sB, trans, xL, y2, 0);
        g.drawRegion(imgChatBubble, sL + sMW, sT + sMH, sR, sB, trans, xR, y2, 0);

        // Tiles the top edge, bottom edge and centre column by column. For example, a 106-pixel
        // centre width with a 46-pixel source piece draws pieces of 46, 46 and 14. When mirrored,
        // the pieces are laid right to left so the cropped piece stays on the inner side.
        for (int dx = 0; dx < dMW; dx += sMW) {
            int rw = Math.min(sMW, dMW - dx);
            int tx = xM + (isMe ? dx : (dMW - dx - rw));
            g.drawRegion(imgChatBubble, sL, 0, rw, sT, trans, tx, bY, 0);
            g.drawRegion(imgChatBubble, sL, sT + sMH, rw, sB, trans, tx, y2, 0);
            for (int dy = 0; dy < dMH; dy += sMH) {
                int rh = Math.min(sMH, dMH - dy);
                g.drawRegion(imgChatBubble, sL, sT, rw, rh, trans, tx, y1 + dy, 0);
            }
        }
        // The left and right edges are tiled vertically over the middle height in the same way.
        for (int dy = 0; dy < dMH; dy += sMH) {
            int rh = Math.min(sMH, dMH - dy);
            g.drawRegion(imgChatBubble, 0, sT, sL, rh, trans, xL, y1 + dy, 0);
            g.drawRegion(imgChatBubble, sL + sMW, sT, sR, rh, trans, xR, y1 + dy, 0);
        }
    }

    /**
     * Normalises stored chat rows: a "c3@" prefix keeps the '@' so header detection still sees it,
     * a "c0" prefix is removed, and other digit colour tags are removed by stripColorPrefix.
     */
    private static String stripLegacyChatPrefix(String raw) {
        if (raw == null) return "";
        if (raw.startsWith("c3@")) return "@" + raw.substring(3);
        if (raw.startsWith("c0")) return raw.substring(2);
        return stripColorPrefix(raw);
    }

    private static int getTextWidthWithEmoji(String text, mFont font, int emojiScale) {
        return getTextWidthWithEmoji(text, font, emojiScale, true, null);
    }

    /**
     * Measures text the same way drawTextWithEmoji draws it, so wrapping, bubble width and
     * alignment match the pixels drawn. Any new token rule must be added to both methods in the
     * same order.
     */
    private static int getTextWidthWithEmoji(String text, mFont font, int emojiScale, boolean useCoordColor, Item chatItem) {
        int w = 0;
        int i = 0;
        String itemToken = formatChatItemText(chatItem);
        while (i < text.length()) {
            // A leading '@' tag, up to the first space, is measured in the brown name font.
            if (i == 0 && text.startsWith("@")) {
                int spaceIdx = text.indexOf(' ');
                int tagLen = spaceIdx > 0 ? spaceIdx : text.length();
                String tag = text.substring(0, tagLen);
                w += mFont.tahoma_7_brown.getWidth(tag);
                i += tagLen;
                continue;
            }
            // The item token is tested before the generic '<' rule because it also begins with
            // '<'. When the bubble holds the item, 24 pixels are added for its icon.
            if (itemToken.length() > 0 && startsWithAt(text, itemToken, i)) {
                if (chatItem != null) w += 24;
                w += mFont.tahoma_7_red.getWidth(itemToken);
                i += itemToken.length();
                continue;
            }
            // A '<' that does not open a valid coordinate block is measured as a single ordinary
            // character.
            if (text.charAt(i) == '<') {
                int coordEnd = findCoordBlockEnd(text, i);
                if (coordEnd > i) {
                    String coord = text.substring(i, coordEnd);
                    w += (useCoordColor ? mFont.tahoma_7_green : font).getWidth(coord);
                    i = coordEnd;
                    continue;
                }
                w += font.getWidth(text.substring(i, i + 1));
                i++;
                continue;
            }
            // "#" followed by digits is an emoji reference. A known id counts as emojiScale / 2 +
            // 1 pixels, and an unknown one is measured as its literal text.
            if (text.charAt(i) == '#' && i + 1 < text.length() && isDigit(text.charAt(i + 1))) {
                int j = i + 1;
                while (j < text.length() && isDigit(text.charAt(j))) j++;
                EmojiInfo emoji = findEmoji(parseIntSafe(text.substring(i + 1, j), -1));
                w += (emoji != null) ? ((emojiScale / 2) + 1) : font.getWidth(text.substring(i, j));
                i = j;
                continue;
            }
            w += font.getWidth(text.substring(i, i + 1));
            i++;
        }
        return w;
    }

    private static void drawTextWithEmoji(mGraphics g, String text, int x, int y, int align, mFont font, int emojiScale) {
        drawTextWithEmoji(g, text, x, y, align, font, emojiScale, true, null);
    }

    private static void drawTextWithEmoji(mGraphics g, String text, int x, int y,
                                          int align, mFont font, int emojiScale, boolean useCoordColor, Item chatItem) {
        drawTextWithEmoji(g, text, x, y, align, font, emojiScale, useCoordColor, chatItem, true);
    }

    /**
     * Draws text token by token with the same rules as getTextWidthWithEmoji. The total width is
     * measured first so that CENTER and RIGHT alignment can start the pen at x - width / 2 or x -
     * width.
     */
    private static void drawTextWithEmoji(mGraphics g, String text, int x, int y,
                                          int align, mFont font, int emojiScale, boolean useCoordColor, Item chatItem, boolean iconFirst) {
        int totalW = getTextWidthWithEmoji(text, font, emojiScale, useCoordColor, chatItem);
        int curX = (align == mFont.CENTER) ? (x - totalW / 2) : ((align == mFont.RIGHT) ? (x - totalW) : x);
        int i = 0;
        String itemToken = formatChatItemText(chatItem);
        while (i < text.length()) {
            if (i == 0 && text.startsWith("@")) {
                int spaceIdx = text.indexOf(' ');
                int tagLen = spaceIdx > 0 ? spaceIdx : text.length();
                String tag = text.substring(0, tagLen);
                mFont.tahoma_7_brown.drawString(g, tag, curX, y, mFont.LEFT);
                curX += mFont.tahoma_7_brown.getWidth(tag);
                i += tagLen;
                continue;
            }
            if (itemToken.length() > 0 && startsWithAt(text, itemToken, i)) {
                // iconFirst puts the 24-pixel item icon before the red token text, otherwise after
                // it. The bubble painter passes true through the shorter overload.
                if (chatItem != null && iconFirst) {
                    SmallImage.drawSmallImage(g, chatItem.template.iconID, curX + 4, y + font.getHeight() / 2, 0, 3, 0);
                    curX += 24;
                }
                mFont.tahoma_7_red.drawString(g, itemToken, curX, y, mFont.LEFT);
                curX += mFont.tahoma_7_red.getWidth(itemToken);
                if (chatItem != null && !iconFirst) {
                    SmallImage.drawSmallImage(g, chatItem.template.iconID, curX + 8, y + font.getHeight() / 2, 0, 3, 0);
                    curX += 24;
                }
                i += itemToken.length();
                continue;
            }
            if (text.charAt(i) == '<') {
                int coordEnd = findCoordBlockEnd(text, i);
                if (coordEnd > i) {
                    String coord = text.substring(i, coordEnd);
                    mFont coordFont = useCoordColor ? mFont.tahoma_7_green : font;
                    coordFont.drawString(g, coord, curX, y, mFont.LEFT);
                    curX += coordFont.getWidth(coord);
                    i = coordEnd;
                    continue;
                }
                String ch = text.substring(i, i + 1);
                font.drawString(g, ch, curX, y, mFont.LEFT);
                curX += font.getWidth(ch);
                i++;
                continue;
            }
            if (text.charAt(i) == '#' && i + 1 < text.length() && isDigit(text.charAt(i + 1))) {
                int j = i + 1;
                while (j < text.length() && isDigit(text.charAt(j))) j++;
                EmojiInfo emoji = findEmoji(parseIntSafe(text.substring(i + 1, j), -1));
                // The emoji is drawn only when its sheet index, sheet image and frames are
                // present. Otherwise the "#digits" text is drawn as typed, keeping the width equal
                // to what was measured.
                if (emoji != null && imgEmojis != null && emoji.imgIdx >= 0
                        && emoji.imgIdx < imgEmojis.length && imgEmojis[emoji.imgIdx] != null
                        && emoji.frames.size() > 0) {

                    // Frames advance once per emoji.fps game ticks. For example, tick 23 with fps
                    // 5 and 4 frames gives (23 / 5) % 4 = 0.
                    int fIdx = (GameCanvas.gameTick / emoji.fps) % emoji.frames.size();
                    EmojiFrame f = (EmojiFrame) emoji.frames.elementAt(fIdx);

                    g.drawRegion(imgEmojis[emoji.imgIdx], f.x, f.y, f.w, f.h, 0,
                            curX + (emojiScale / 4) + 1, y + font.getHeight() / 2 + 1, 3);
                    // The pen advances by the same emojiScale / 2 + 1 pixels that the width pass
                    // counted.
                    curX += (emojiScale / 2) + 1;
                } else {
                    String raw = text.substring(i, j);
                    font.drawString(g, raw, curX, y, mFont.LEFT);
                    curX += font.getWidth(raw);
                }
                i = j;
                continue;
            }
            String ch = text.substring(i, i + 1);
            font.drawString(g, ch, curX, y, mFont.LEFT);
            curX += font.getWidth(ch);
            i++;
        }
    }

    /**
     * Linear search of the loaded emojis. It returns null for unknown ids, including the -1 that
     * parseIntSafe yields for bad digits.
     */
    private static EmojiInfo findEmoji(int id) {
        for (int i = 0; i < vEmojis.size(); i++) {
            EmojiInfo emoji = (EmojiInfo) vEmojis.elementAt(i);
            if (emoji.id == id) return emoji;
        }
        return null;
    }

    private static boolean isDigit(char c) { return c >= '0' && c <= '9'; }

    /**
     * True when token occurs in text starting exactly at index, without reading past the end of
     * text.
     */
    private static boolean startsWithAt(String text, String token, int index) {
        return index >= 0 && token != null && index + token.length() <= text.length()
                && text.substring(index, index + token.length()).equals(token);
    }

    /**
     * Returns the index just after a closing '>' when the bracketed text contains " - Khu ", a ':'
     * and a ','. Otherwise it returns -1, so the '<' is treated as a plain character.
     */
    private static int findCoordBlockEnd(String text, int start) {
        int end = text.indexOf('>', start + 1);
        if (end <= start) return -1;
        String coord = text.substring(start + 1, end);
        return (coord.indexOf(" - Khu ") >= 0 && coord.indexOf(':') >= 0 && coord.indexOf(',') >= 0) ? end + 1 : -1;
    }

    /**
     * Parses a location block. For example, "<Town [3] - Khu 2: 100,200>" gives map name "Town",
     * map id 3, zone 2 and target 100,200. Without a bracketed id the name is looked up in
     * TileMap.mapNames. Any missing part or negative number gives null.
     */
    private static CoordLink tryParseCoordLink(String line) {
        try {
            String clean = TinNhan.stripLegacyChatPrefix(line);
            int lt = clean.indexOf('<');
            int gt = clean.indexOf('>', lt + 1);
            if (lt < 0 || gt <= lt) return null;

            String coord = clean.substring(lt + 1, gt).trim();
            // The last " - Khu " is used, so a map name that itself contains that text keeps it in
            // the map part.
            int khuIdx = coord.lastIndexOf(" - Khu ");
            if (khuIdx < 0) return null;

            String mapPart = coord.substring(0, khuIdx).trim();
            // 7 is the length of " - Khu ", so rest starts at the zone number.
            String rest = coord.substring(khuIdx + 7).trim();
            int zoneSep = rest.indexOf(':');
            if (zoneSep < 0) return null;

            int zoneId = parseIntSafe(rest.substring(0, zoneSep).trim(), -1);
            int mapId = -1;
            int idStart = mapPart.lastIndexOf('[');
            int idEnd = mapPart.lastIndexOf(']');
            if (idStart >= 0 && idEnd > idStart) {
                mapId = parseIntSafe(mapPart.substring(idStart + 1, idEnd), -1);
                mapPart = mapPart.substring(0, idStart).trim();
            }
            if (mapId < 0) mapId = resolveMapIdByName(mapPart);
            if (mapId < 0 || zoneId < 0) return null;

            String xy = rest.substring(zoneSep + 1).trim();
            int comma = xy.indexOf(',');
            if (comma < 0) return null;

            int targetX = parseIntSafe(xy.substring(0, comma).trim(), -1);
            int targetY = parseIntSafe(xy.substring(comma + 1).trim(), -1);
            if (targetX < 0 || targetY < 0) return null;

            CoordLink link = new CoordLink();
            link.isValid = true;
            link.mapName = mapPart;
            link.mapId = mapId;
            link.zoneId = zoneId;
            link.targetX = targetX;
            link.targetY = targetY;
            return link;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the index of the first map name equal to the given one ignoring case, or -1.
     */
    private static int resolveMapIdByName(String mapName) {
        if (mapName == null || TileMap.mapNames == null) return -1;
        for (int i = 0; i < TileMap.mapNames.length; i++) {
            String name = TileMap.mapNames[i];
            if (name != null && name.equalsIgnoreCase(mapName)) return i;
        }
        return -1;
    }

    /**
     * Switching to a different option clears the emoji and item selections and resets both picker
     * scrolls. Option 2 writes the player's current location into the text field at once.
     */
    private static void selectPlusTab(int idx) {
        if (selectedPlusIdx != idx) {
            selectedEmojiIdx = -1;
            selectedItemSlot = -1;
            recreatePlusScrolls();
        }
        selectedPlusIdx = idx;
        if (idx == 2) {
            Char me = Char.getMyChar();
            if (me != null) {
                ensureTf();
                // This text uses the same "<map - Khu zone: x,y>" shape that findCoordBlockEnd and
                // tryParseCoordLink accept. It has no bracketed map id, so readers resolve the map
                // by name.
                _tf.setText("<" + TileMap.mapName + " - Khu " + TileMap.zoneID + ": "
                        + me.cx + "," + me.cy + "> ta đang ở đây!");
            }
        }
    }

    /**
     * Sends the trimmed text to the current target and then clears the field and starts a 3 second
     * cooldown. Empty input and presses during the cooldown do nothing.
     */
    private static void trySendMessage() {
        if (isSendOnCooldown()) return;
        ensureTf();
        String text = _tf.getText().trim();
        if (text.length() == 0) return;

        GameScr.instance.onChatFromMe(text, getSendTarget());
        _tf.setText("");
        sendCooldownUntil = System.currentTimeMillis() + 3000L;
    }

    private static boolean isSendOnCooldown() {
        return sendCooldownUntil - System.currentTimeMillis() > 0L;
    }

    /**
     * Rounds the remaining time up to whole seconds. For example, 2001 ms gives (2001 + 999) /
     * 1000 = 3, and 1000 ms gives 1.
     */
    private static int getSendCooldownRemainingSeconds() {
        long remaining = sendCooldownUntil - System.currentTimeMillis();
        if (remaining <= 0L) return 0;
        return (int) ((remaining + 999L) / 1000L);
    }

    /**
     * Chooses the channel name for onChatFromMe: world, clan and party channels by index, the open
     * conversation's owner for index 6, and the public channel otherwise.
     */
    private static String getSendTarget() {
        switch (selectedTabIndex) {
            case 2: return mResources.GLOBALCHAT[0];
            case 3: return mResources.CLANCHAT[0];
            case 4: return mResources.PARTYCHAT[0];
            case 6: return activePrivateTab != null ? activePrivateTab.ownerName : mResources.PUBLICCHAT[0];
            default: return mResources.PUBLICCHAT[0];
        }
    }

    /**
     * Creates the shared text field once, accepting any input, with placeholder text and focus
     * set.
     */
    private static void ensureTf() {
        if (_tf != null) return;
        _tf = new TField();
        _tf.getIputType(TField.INPUT_TYPE_ANY);
        _tf.setText("");
        _tf.title_Null = "Nhập tin nhắn";
        _tf.isFocus = true;
    }

    /**
     * The field starts 8 pixels right of the mic slot, which has zero width, and ends 4 pixels
     * before the plus button, with a minimum width of 20.
     */
    private static void updateTextFieldLayout(FooterLayout layout) {
        _tf.x = layout.micX + layout.micW + 8;
        _tf.y = layout.inputY;
        _tf.width = layout.plusX - 4 - _tf.x;
        _tf.height = layout.inputH;
        if (_tf.width < 20) _tf.width = 20;
    }

    /**
     * Lays the input row out from the right. For example, with popupX 10 and popupW 300: send at
     * 252 (width 50), plus at 222 (24 square), and the text field from 20 to 218.
     */
    private static FooterLayout getFooterLayout() {
        FooterLayout layout = new FooterLayout();
        layout.footerTop = GameScr.popupY + GameScr.popupH - FOOTER_H;
        layout.inputY = layout.footerTop + 7;
        layout.inputH = 24;
        layout.micX = GameScr.popupX + 2;
        layout.micW = 0;
        layout.sendW = 50;
        layout.sendX = GameScr.popupX + GameScr.popupW - 8 - layout.sendW;
        layout.plusX = layout.sendX - 6 - layout.inputH;
        return layout;
    }

    private static void paintRectFrame(mGraphics g, int x, int y, int w, int h, int fillColor, int borderColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        g.drawRect(x, y, w, h);
    }

    /**
     * Hiding the menu also replaces both picker scrolls, so reopening it starts at the top.
     */
    private static void closePlusMenu() {
        isShowPlusMenu = false;
        recreatePlusScrolls();
    }

    private static void recreatePlusScrolls() {
        emojiScroll = new Scroll();
        itemScroll = new Scroll();
    }

    /**
     * A release counts as a strict tap only within 3 pixels of where the press started in both
     * axes.
     */
    private static boolean isStrictTap(int releaseX, int releaseY) {
        return Res.abs(releaseX - GameCanvas.pxLast) <= 3 && Res.abs(releaseY - GameCanvas.pyLast) <= 3;
    }

    /**
     * The left and top edges are inside the rectangle; the right and bottom edges are not.
     */
    private static boolean isInside(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /**
     * Loads each mail image once. Images that fail to load stay null and are tried again on the
     * next call.
     */
    private static void ensureMailImages() {
        if (imgMail == null) imgMail = GameCanvas.loadImage("/hd/mail.png");
        if (imgMailFocus == null) imgMailFocus = GameCanvas.loadImage("/hd/mailf.png");
        if (imgThuOn == null) imgThuOn = GameCanvas.loadImage("/hd/thu_on.png");
        if (imgThuEnd == null) imgThuEnd = GameCanvas.loadImage("/hd/thu_end.png");
    }

    /**
     * The button is highlighted while the mail list is shown or while held, using a hit box 4
     * pixels larger on each side. Without images it draws a framed text button instead.
     */
    private static void paintMailButton(mGraphics g) {
        int[] r = getMailButtonLayout();
        boolean focus = selectedTabIndex == MAIL_TAB_INDEX || (GameCanvas.isPointerDown
                && GameCanvas.isPointerHoldIn(r[0] - 4, r[1] - 4, r[2] + 8, r[3] + 8));
        Image btn = focus && imgMailFocus != null ? imgMailFocus : imgMail;
        if (btn != null) {
            g.drawImage(btn, r[0], r[1], 0);
        } else {
            paintRectFrame(g, r[0], r[1], r[2], r[3], focus ? BUTTON_BG_PRESSED : BUTTON_BG_NORMAL, BUTTON_BORDER);
            mFont.tahoma_7_white.drawString(g, "Mail", r[0] + r[2] / 2, r[1] + 7, mFont.CENTER);
        }

        int unread = TinNhanMail.getUnreadMailCount();
        if (unread > 0) {
            // The unread badge shows at most "99"; 150 unread also reads "99". Its width grows
            // with the text but is at least 13 pixels.
            String s = unread > 99 ? "99" : String.valueOf(unread);
            int nw = Math.max(13, mFont.tahoma_7_white.getWidth(s) + 6);
            int nx = r[0] + r[2] - nw / 2 - 12;
            int ny = r[1] - 10;
            g.setColor(0xCC0000);
            g.fillRoundRect(nx, ny, nw, 13, 10, 10);
            g.setColor(0xFFFFFF);
            g.drawRoundRect(nx, ny, nw, 13, 10, 10);
            mFont.tahoma_7_white.drawString(g, s, nx + nw / 2, ny + 1, mFont.CENTER);
        }
    }

    /**
     * One MAIL_ROW_H row per mail: a read or unread icon, the title, the days left on the right,
     * and the attachment status under the title. Null entries keep their row position but draw
     * nothing.
     */
    private static void paintMailContent(mGraphics g, int x, int y, int w, int h) {
        MyVector mails = TinNhanMail.getMails();
        if (mails.size() == 0) {
            mFont.tahoma_7_white.drawString(g, "Không có thư", x + w / 2, y + h / 2 - 6, mFont.CENTER);
            return;
        }
        ensureMailImages();
        for (int i = 0; i < mails.size(); i++) {
            TinNhanMail.MailData mail = (TinNhanMail.MailData) mails.elementAt(i);
            if (mail == null) continue;
            int rowY = y + 8 + i * MAIL_ROW_H;
            // Mails are compared by id, so the row stays highlighted even if the list holds a
            // different object for the open mail.
            boolean active = openMail != null && openMail.id == mail.id;
            g.setColor(active ? BUTTON_BG_NORMAL : 0xBC8159);
            g.fillRect(x + 4, rowY, w - 8, MAIL_ROW_H - 3);
            g.setColor(0x666666);
            g.drawRect(x + 4, rowY, w - 8, MAIL_ROW_H - 3);

            Image icon = mail.isRead ? imgThuEnd : imgThuOn;
            if (icon == null) icon = imgMail;
            if (icon != null) g.drawImage(icon, x + 24, rowY + 17, 3);

            String remain = mail.expireAt > 0L ? "Còn " + TinNhanMail.getRemainDays(mail) + " ngày" : "";
            int remainW = mFont.tahoma_7_white.getWidth(remain) + 4;
            int textX = x + 48;
            mFont.tahoma_7_white.drawString(g, fitText(mail.title, mFont.tahoma_7_white, w - 58), textX, rowY + 4, mFont.LEFT);
            mFont.tahoma_7_white.drawString(g, remain, x + w - 8, rowY + 20, mFont.RIGHT);
            String status = TinNhanMail.getAttachmentStatus(mail);
            if (status.length() > 0) {
                mFont.tahoma_7_yellow.drawString(g, fitText(status, mFont.tahoma_7_yellow, w - 62 - remainW), textX, rowY + 20, mFont.LEFT);
            }
        }
    }

    private static final int MAIL_POPUP_W = 225;
    private static final int MAIL_POPUP_H = 270;

    /**
     * Draws a fixed 225x270 popup centred on the canvas, outside the content translation and clip,
     * with title, body, sender and expiry, reward slots and buttons. The claim button appears only
     * for unclaimed attachments, and the delete button is always shown.
     */
    private static void paintMailPopup(mGraphics g) {
        if (openMail == null) return;
        GameScr.resetTranslate(g);
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
        MailPopupLayout layout = getMailPopupLayout();

        g.setColor(0x6E2300);
        g.fillRect(layout.x, layout.y, layout.w, layout.h);
        Paint.paintFrameBorder2(layout.x, layout.y, layout.w, layout.h, g);

        paintRectFrame(g, layout.titleX, layout.titleY, layout.titleW, layout.titleH, 0x3C1400, 0xE74F00);
        mFont.tahoma_8b.drawString(g, fitText(openMail.title, mFont.tahoma_8b, layout.titleW - 8),
                layout.titleX + layout.titleW / 2, layout.titleY + 5, mFont.CENTER);

        paintMailPopupBody(g, layout);
        paintMailPopupMeta(g, layout);
        paintMailPopupItems(g, layout);

        boolean canClaim = openMail.hasAttachment && !openMail.claimed && !openMail.attachmentReceived;
        if (canClaim) {
            paintMailPopupButton(g, layout.claimX, layout.btnY, layout.btnW, layout.btnH, "Nhận", true);
        }
        paintMailPopupButton(g, layout.closeX, layout.btnY, layout.btnW, layout.btnH, "Xóa", true);
    }

    /**
     * Wrapped lines are 12 pixels apart and blank lines take 10. A colour tag changes the font for
     * that line and every later line until another tag appears.
     */
    private static void paintMailPopupBody(mGraphics g, MailPopupLayout layout) {
        String[] lines = splitLines(openMail.content == null ? "" : openMail.content);
        g.setClip(layout.bodyX, layout.bodyY, layout.bodyW, layout.bodyH);
        g.translate(0, -mailPopupScroll.cmy);
        int yy = layout.bodyY;
        mFont font = mFont.tahoma_7_white;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() == 0) {
                yy += 10;
                continue;
            }
            FontLine fl = getFontFromColorTag(font, line);
            font = fl.font;
            String[] wrapped = font.splitFontArray(fl.text, layout.bodyW - 4);
            for (int j = 0; j < wrapped.length; j++) {
                font.drawString(g, wrapped[j], layout.bodyX + 2, yy, mFont.LEFT);
                yy += 12;
            }
        }
        GameScr.resetTranslate(g);
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
    }

    /**
     * Repeats the measuring of paintMailPopupBody without drawing, so the body scroll range
     * matches what is drawn. Any change to line spacing must be made in both.
     */
    private static int getMailPopupBodyContentHeight(MailPopupLayout layout) {
        if (openMail == null) return 0;
        String[] lines = splitLines(openMail.content == null ? "" : openMail.content);
        int total = 0;
        mFont font = mFont.tahoma_7_white;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0) {
                total += 10;
                continue;
            }
            FontLine fl = getFontFromColorTag(font, lines[i]);
            font = fl.font;
            String[] wrapped = font.splitFontArray(fl.text, layout.bodyW - 4);
            total += Math.max(1, wrapped.length) * 12;
        }
        return total;
    }

    /**
     * The sender's name is left-aligned with the claim button and the expiry time right-aligned.
     * When no reward slots are shown, this line moves down to sit just above the buttons.
     */
    private static void paintMailPopupMeta(mGraphics g, MailPopupLayout layout) {
        String sender = openMail.sender == null || openMail.sender.length() == 0 ? "He thong" : openMail.sender;
        int metaY = shouldPaintMailPopupItems() ? layout.metaY : layout.btnY - mFont.tahoma_7_yellow.getHeight() - 8;
        mFont.tahoma_7_yellow.drawString(g, fitText(sender, mFont.tahoma_7_yellow, layout.w / 2 - 20),
                layout.claimX, metaY, mFont.LEFT);
        mFont.tahoma_7_white.drawString(g, formatMailExpireTime(openMail.expireAt),
                layout.x + layout.w - 5, metaY, mFont.RIGHT);
    }

    /**
     * Draws up to six slots in a row, 30 pixels apart (a 28-pixel slot plus a 2-pixel gap),
     * starting at the claim button's x.
     */
    private static void paintMailPopupItems(mGraphics g, MailPopupLayout layout) {
        if (!shouldPaintMailPopupItems()) return;
        int max = Math.min(MAIL_REWARD_MAX_SLOTS, openMail.attachments.size());
        for (int i = 0; i < max; i++) {
            TinNhanMail.MailAttachment att = (TinNhanMail.MailAttachment) openMail.attachments.elementAt(i);
            paintMailRewardSlot(g, att, layout.claimX + i * (MAIL_REWARD_SLOT_W + MAIL_REWARD_SLOT_GAP),
                    layout.itemsY, MAIL_REWARD_SLOT_W, i == mailPopupSelectedItem);
        }
    }

    private static void paintMailRewardSlot(mGraphics g, TinNhanMail.MailAttachment att, int x, int y, int slotW, boolean selected) {
        if (att == null) return;
        Item item = att.item;
        boolean isItem = item != null && item.template != null;
        // Items upgraded to level 4 or more take the upgrade colour; other unlocked items and
        // locked items or currency use two fixed background shades.
        int bg = isItem && item.upgrade >= 4 ? getItemUpgradeColor(item.upgrade) : ((isItem && !item.isLock) ? 0x2F33 : 0x1919);
        int iconId = isItem ? item.template.iconID : att.iconId;
        // Stackable items show their quantity. Otherwise the attachment's own label is shown, for
        // example a currency amount.
        String label = isItem && item.quantity > 1 ? String.valueOf(item.quantity) : att.label;

        g.setColor(bg);
        g.fillRect(x + 1, y + 1, slotW - 1, slotW - 1);
        SmallImage.drawSmallImage(g, 154, x + slotW / 2, y + slotW / 2, 0, 3);
        g.setColor(0xBB6611);
        g.drawRect(x, y, slotW, slotW);
        if (iconId > 0) SmallImage.drawSmallImage(g, iconId, x + slotW / 2, y + slotW / 2, 0, 3);
        if (isItem && item.upgrade > 0) GameScr.gI().paintUpgradeEffect(x + slotW / 2, y + slotW / 2, item.upgrade, g);
        if (label != null && label.length() > 0) {
            mFont.number_yellow.drawString(g, label, x + slotW - 1, y + slotW - mFont.number_yellow.getHeight() + 2, mFont.RIGHT);
        }
        if (selected) {
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, slotW, slotW);
        }
    }

    /**
     * The press image is used only while the pointer is held inside the button. Without images it
     * falls back to a framed rectangle.
     */
    private static void paintMailPopupButton(mGraphics g, int x, int y, int w, int h, String text, boolean enabled) {
        boolean down = enabled && GameCanvas.isPointerDown && GameCanvas.isPointerHoldIn(x, y, w, h);
        Image btn = down ? GameScr.imgbtnlfmini : GameScr.imgbtnlmini;
        if (btn != null) {
            g.drawImage(btn, x + w / 2, y + h / 2, 3);
        } else {
            paintRectFrame(g, x, y, w, h, down ? BUTTON_BG_PRESSED : BUTTON_BG_NORMAL, BUTTON_BORDER);
        }
        mFont.tahoma_7b_white.drawString(g, text, x + w / 2, y + (h - mFont.tahoma_7b_white.getHeight()) / 2 + 1, mFont.CENTER);
    }

    private static final int PRIVATE_TAB_INDEX = 5;
    /**
     * Not a visible tab: the mail list is selected through the mail button and uses index 7 so it
     * never clashes with the six named tabs or the private tab at 6.
     */
    private static final int MAIL_TAB_INDEX = 7;
    private static final int MAIL_ROW_H = 37;
    /**
     * The mail shown in the popup. While it is non-null the popup is drawn and
     * handleMailPopupInput takes all pointer input.
     */
    private static TinNhanMail.MailData openMail;
    private static boolean mailPopupClaimDown = false;
    private static boolean mailPopupCloseDown = false;
    private static int mailPopupItemDown = -1;
    private static int mailPopupSelectedItem = -1;
    private static final int MAIL_REWARD_SLOT_W = 28;
    private static final int MAIL_REWARD_SLOT_GAP = 2;
    private static final int MAIL_REWARD_MAX_SLOTS = 6;

    private static final class PrivateFooterLayout {
        int y;
        int h;
        int w;
        int clearAllX;
        int clearSelectedX;
    }

    /**
     * Two 75x18 buttons with a 10-pixel gap, centred in the popup 31 pixels above its bottom. For
     * example, popupW 300 gives a total of 160, so the first button starts at popupX + 70. The
     * mail footer uses the same layout.
     */
    private static PrivateFooterLayout getPrivateFooterLayout() {
        PrivateFooterLayout layout = new PrivateFooterLayout();
        layout.y = GameScr.popupY + GameScr.popupH - 31;
        layout.h = 18;
        layout.w = 75;
        int totalW = layout.w * 2 + 10;
        layout.clearAllX = GameScr.popupX + (GameScr.popupW - totalW) / 2;
        layout.clearSelectedX = layout.clearAllX + layout.w + 10;
        return layout;
    }

    private static void paintPrivateFooter(mGraphics g) {
        PrivateFooterLayout layout = getPrivateFooterLayout();
        boolean hasPrivate = getPrivateTabs().size() > 0;
        // "Delete selected" is enabled only while a private conversation is open.
        boolean hasSelected = activePrivateTab != null && activePrivateTab.type == 2;
        paintPrivateFooterButton(g, layout.clearAllX, layout.y, layout.w, layout.h, "Xóa tất cả", hasPrivate);
        paintPrivateFooterButton(g, layout.clearSelectedX, layout.y, layout.w, layout.h, "Xóa đã chọn", hasSelected);
    }

    private static void paintPrivateFooterButton(mGraphics g, int x, int y, int w, int h, String text, boolean enabled) {
        boolean down = enabled && GameCanvas.isPointerDown && GameCanvas.isPointerHoldIn(x, y, w, h);
        int fill = !enabled ? BUTTON_BG_DISABLED : (down ? BUTTON_BG_PRESSED : BUTTON_BG_NORMAL);
        int border = enabled ? BUTTON_BORDER : BUTTON_BORDER_DISABLED;
        paintRectFrame(g, x, y, w, h, fill, border);
        mFont font = enabled ? mFont.tahoma_7_white : mFont.tahoma_7_grey;
        int textY = y + (h - font.getHeight()) / 2 + 1;
        font.drawString(g, text, x + w / 2 + 3, textY, mFont.CENTER);
    }

    /**
     * Handles the two private-list buttons on a tap release. It returns false on other tabs, or
     * when neither button was hit, so other handlers can use the event.
     */
    private static boolean handlePrivateFooterInput() {
        if (selectedTabIndex != PRIVATE_TAB_INDEX) return false;
        if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease) {
            PrivateFooterLayout layout = getPrivateFooterLayout();
            if (GameCanvas.isPointerHoldIn(layout.clearAllX, layout.y, layout.w, layout.h)) {
                deleteAllPrivateChats();
                clearPointer();
                return true;
            }
            if (GameCanvas.isPointerHoldIn(layout.clearSelectedX, layout.y, layout.w, layout.h)) {
                deleteSelectedPrivateChat();
                clearPointer();
                return true;
            }
        }
        return false;
    }

    private static void paintMailFooter(mGraphics g) {
        PrivateFooterLayout layout = getPrivateFooterLayout();
        paintPrivateFooterButton(g, layout.clearAllX, layout.y, layout.w, layout.h, "Xóa tất cả", true);
        paintPrivateFooterButton(g, layout.clearSelectedX, layout.y, layout.w, layout.h, "Xóa đã nhận", true);
    }

    /**
     * On the mail tab, a band from 9 pixels above the footer buttons down to the bottom of the
     * canvas takes pointer events even when no button is hit, so they do not reach the content
     * pane. Both delete buttons ask for confirmation first.
     */
    private static boolean handleMailFooterInput() {
        if (selectedTabIndex != MAIL_TAB_INDEX) return false;
        PrivateFooterLayout layout = getPrivateFooterLayout();
        int x = GameScr.popupX;
        int y = layout.y - 9;
        int w = GameScr.popupW;
        int h = GameCanvas.h - y;
        boolean inFooter = GameCanvas.isPointerHoldIn(x, y, w, h);
        if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease) {
            if (GameCanvas.isPointerHoldIn(layout.clearAllX, layout.y, layout.w, layout.h)) {
                GameCanvas.startYesNoDlg("Xác nhận xóa tất cả thư?",
                        new Command(mResources.YES, _mailListener, CMD_DELETE_ALL, null),
                        new Command(mResources.NO, _mailListener, CMD_CLOSE_MAIL_DLG, null));
                clearPointer();
                return true;
            }
            if (GameCanvas.isPointerHoldIn(layout.clearSelectedX, layout.y, layout.w, layout.h)) {
                GameCanvas.startYesNoDlg("Xác nhận xóa các thư đã nhận?",
                        new Command(mResources.YES, _mailListener, CMD_DELETE_CLAIMED, null),
                        new Command(mResources.NO, _mailListener, CMD_CLOSE_MAIL_DLG, null));
                clearPointer();
                return true;
            }
            return inFooter;
        }
        return inFooter;
    }

    /**
     * Command ids sent through _mailListener by the confirmation dialogs.
     */
    private static final int CMD_CLOSE_MAIL_DLG = 11000;
    private static final int CMD_DELETE_MAIL = 11001;
    private static final int CMD_DELETE_CLAIMED = 11002;
    private static final int CMD_DELETE_ALL = 11003;

    /**
     * Carries out confirmed mail actions: the server is asked through Service and the local list
     * is updated through TinNhanMail. Each branch closes the dialog.
     */
    private static final IActionListener _mailListener = new IActionListener() {
        @Override
        public void perform(int id, Object obj) {
            switch (id) {
                case CMD_CLOSE_MAIL_DLG:
                    GameCanvas.endDlg();
                    break;
                case CMD_DELETE_MAIL:
                    // The delete-one command carries the mail id as an Integer, so a missing or
                    // other kind of payload just closes the dialog.
                    if (obj instanceof Integer) {
                        int mailId = ((Integer) obj).intValue();
                        Service.gI().requestMailDelete(mailId);
                        TinNhanMail.deleteMail(mailId);
                        openMail = null;
                        mailPopupSelectedItem = -1;
                    }
                    GameCanvas.endDlg();
                    break;
                case CMD_DELETE_CLAIMED:
                    Service.gI().requestMailDeleteClaimed();
                    TinNhanMail.deleteClaimedMails();
                    contentScroll.clear();
                    GameCanvas.endDlg();
                    break;
                case CMD_DELETE_ALL:
                    Service.gI().requestMailDeleteAll();
                    TinNhanMail.deleteAllMails();
                    contentScroll.clear();
                    GameCanvas.endDlg();
                    break;
            }
        }
    };

    /**
     * Both delete actions clear the open conversation and stay on the private list, with
     * lastMsgCount reset so the bubble cache rebuilds next time a chat tab is shown.
     */
    private static void deleteAllPrivateChats() {
        ChatManager.gI().removeAllPrivateTabs();
        activePrivateTab = null;
        selectedTabIndex = PRIVATE_TAB_INDEX;
        lastMsgCount = -1;
        contentScroll.clear();
    }

    private static void deleteSelectedPrivateChat() {
        if (activePrivateTab == null || activePrivateTab.type != 2) return;
        ChatManager.gI().removePrivateTab(activePrivateTab);
        activePrivateTab = null;
        selectedTabIndex = PRIVATE_TAB_INDEX;
        lastMsgCount = -1;
        contentScroll.clear();
    }

    private static final int MAIL_POPUP_W_VALUE = MAIL_POPUP_W;
    private static final int MAIL_POPUP_H_VALUE = MAIL_POPUP_H;

    /**
     * Returns {x, y, w, h}. The button is centred in the tab column just above the footer, 5
     * pixels up. For example, a 30-pixel image lands at popupX + 26. A size of 24 is used when no
     * image loaded.
     */
    private static final int[] getMailButtonLayout() {
        ensureMailImages();
        Image btn = imgMail != null ? imgMail : imgMailFocus;
        int w = btn != null ? mGraphics.getWidth(btn) : 24;
        int h = btn != null ? mGraphics.getHeight(btn) : 24;
        int x = GameScr.popupX + (TAB_PANE_W - w) / 2;
        int y = GameScr.popupY + GameScr.popupH - FOOTER_H - 5 - h;
        return new int[] { x, y, w, h };
    }

    private static final class MailPopupLayout {
        int x, y, w, h;
        int titleX, titleY, titleW, titleH;
        int bodyX, bodyY, bodyW, bodyH;
        int metaY, itemsY;
        int claimX, closeX, btnY, btnW, btnH;
    }

    private static void resetMailPopupPressState() {
        mailPopupClaimDown = false;
        mailPopupCloseDown = false;
        mailPopupItemDown = -1;
    }

    /**
     * For example, on a 480x320 canvas the popup is at (127, 25): the title at y 30, the body from
     * y 63 with height 137, the sender line at y 208, reward slots at y 226, and buttons at y 263,
     * with claim at x 138 and delete at x 269.
     */
    private static MailPopupLayout getMailPopupLayout() {
        MailPopupLayout layout = new MailPopupLayout();
        layout.w = MAIL_POPUP_W_VALUE;
        layout.h = MAIL_POPUP_H_VALUE;
        layout.x = (GameCanvas.w - layout.w) / 2;
        layout.y = (GameCanvas.h - layout.h) / 2;

        layout.titleW = 104;
        layout.titleH = 23;
        layout.titleX = layout.x + (layout.w - layout.titleW) / 2;
        layout.titleY = layout.y + 5;

        layout.bodyX = layout.x + 12;
        layout.bodyY = layout.titleY + layout.titleH + 10;
        layout.bodyW = layout.w - 24;
        layout.itemsY = layout.y + layout.h - 69;
        layout.metaY = layout.itemsY - 18;
        layout.bodyH = layout.metaY - layout.bodyY - 8;
        layout.btnW = 72;
        layout.btnH = 24;
        layout.btnY = layout.y + layout.h - 32;
        layout.claimX = layout.x + 11;
        layout.closeX = layout.x + layout.w - 11 - layout.btnW;
        return layout;
    }

    /**
     * Formats as HH:mm dd/MM/yyyy in the device time zone. The month is raised by one because
     * Calendar months start at 0. Zero or negative times give an empty string.
     */
    private static String formatMailExpireTime(long millis) {
        if (millis <= 0) return "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        return two(cal.get(Calendar.HOUR_OF_DAY)) + ":" + two(cal.get(Calendar.MINUTE)) + " "
                + two(cal.get(Calendar.DAY_OF_MONTH)) + "/" + two(cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
    }

    /**
     * Pads to two digits. For example, 9 becomes "09" and 12 stays "12".
     */
    private static String two(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Splits on '\n' and removes a '\r' before each break, so CRLF text gives the same lines as
     * LF. Empty input gives a single empty line.
     */
    private static String[] splitLines(String text) {
        if (text == null || text.length() == 0) return new String[] { "" };
        MyVector v = new MyVector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                int end = i;
                if (end > start && text.charAt(end - 1) == '\r') end--;
                v.addElement(text.substring(start, end));
                start = i + 1;
            }
        }
        String[] arr = new String[v.size()];
        for (int i = 0; i < v.size(); i++) arr[i] = (String) v.elementAt(i);
        return arr;
    }

    /**
     * A line starting with 'c' loses its first two characters as a colour tag and switches font by
     * the second one, with '9' meaning green. Other lines keep the font passed in, so a colour
     * carries on to following lines.
     */
    private static FontLine getFontFromColorTag(mFont current, String raw) {
        FontLine fl = new FontLine();
        fl.font = current;
        fl.text = raw;
        if (raw == null || raw.length() < 2 || raw.charAt(0) != 'c') return fl;
        fl.text = raw.substring(2);
        switch (raw.charAt(1)) {
            case '1':
            case '3':
                fl.font = mFont.tahoma_7_yellow;
                break;
            case '5':
                fl.font = mFont.tahoma_7_red;
                break;
            case '6':
                fl.font = mFont.tahoma_7_grey;
                break;
            case '7':
            case '8':
                fl.font = mFont.tahoma_7_blue;
                break;
            case '9':
                fl.font = mFont.tahoma_7_green;
                break;
            default:
                fl.font = mFont.tahoma_7_white;
                break;
        }
        return fl;
    }

    /**
     * Background colour by upgrade level. Levels below 0 use the first entry and levels past 17
     * use the last.
     */
    private static int getItemUpgradeColor(int upgrade) {
        int[] colors = {
            0x000000, 0x000000, 0x000000, 0x000000,
            0x092B09, 0x092B09, 0x0A300A, 0x0A300A,
            0x331200, 0x331100, 0x401500, 0x4D1A00,
            0x320033, 0x3C0033, 0x460033, 0x4D0008,
            0x66000A, 0x334400
        };
        if (upgrade < 0) upgrade = 0;
        if (upgrade >= colors.length) upgrade = colors.length - 1;
        return colors[upgrade];
    }

    private static void resetContentScrollDragGate() {
        _contentScrollDragTracking = false;
        _contentScrollDragActive = false;
        _contentScrollDragStartX = 0;
        _contentScrollDragStartY = 0;
    }

    /**
     * Lets a press inside the content pane become a scroll only once it moves at least 8 pixels
     * vertically and more vertically than horizontally. The first frame of a press only records
     * its start and returns false. A press already held by the scroll keeps scrolling.
     */
    private static boolean shouldUpdateContentScrollInput(ContentPane cp) {
        if (contentScroll.isPointerDowning()) {
            _contentScrollDragActive = true;
            return true;
        }
        if (!GameCanvas.isPointerDown) {
            resetContentScrollDragGate();
            return false;
        }
        if (!isInside(GameCanvas.px, GameCanvas.py, cp.x, cp.y, cp.w, cp.h)) {
            resetContentScrollDragGate();
            return false;
        }
        if (!_contentScrollDragTracking) {
            _contentScrollDragTracking = true;
            _contentScrollDragActive = false;
            _contentScrollDragStartX = GameCanvas.px;
            _contentScrollDragStartY = GameCanvas.py;
            return false;
        }

        int dx = Res.abs(GameCanvas.px - _contentScrollDragStartX);
        int dy = Res.abs(GameCanvas.py - _contentScrollDragStartY);
        if (!_contentScrollDragActive) {
            if (dy < CONTENT_SCROLL_START_THRESHOLD || dy <= dx) return false;
            _contentScrollDragActive = true;
        }
        return true;
    }

    /**
     * A release is a tap if no scroll started and the press moved under 8 pixels in both
     * directions. A press the gate never saw also counts as a tap.
     */
    private static boolean isContentTapRelease() {
        if (_contentScrollDragActive || contentScroll.isPointerDowning()) return false;
        if (!_contentScrollDragTracking) return true;

        int dx = Res.abs(GameCanvas.pxLast - _contentScrollDragStartX);
        int dy = Res.abs(GameCanvas.pyLast - _contentScrollDragStartY);
        return dx < CONTENT_SCROLL_START_THRESHOLD && dy < CONTENT_SCROLL_START_THRESHOLD;
    }

    /**
     * Handles taps in the content pane. After a handled tap, the pointer and the drag gate are
     * cleared so the same release cannot also start a scroll.
     */
    private static boolean handleMessageClicks(ContentPane cp) {
        if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease) {
            if (!isContentTapRelease()) return false;
            if (!isInside(GameCanvas.px, GameCanvas.py, cp.x, cp.y, cp.w, cp.h)) return false;
            if (handleContentTap(cp, GameCanvas.px, GameCanvas.py)) {
                clearPointer();
                resetContentScrollDragGate();
                return true;
            }
        }
        return false;
    }

    /**
     * Takes all pointer input while the popup is open and returns true, which blocks everything
     * under it. A press records which button or slot is held, and a release acts only if it ends
     * on that same control.
     */
    private static boolean handleMailPopupInput() {
        if (openMail == null) return false;
        MailPopupLayout layout = getMailPopupLayout();
        int totalH = getMailPopupBodyContentHeight(layout);
        mailPopupScroll.setStyle(totalH, 1, layout.bodyX, layout.bodyY, layout.bodyW, layout.bodyH, true, 1);
        // The body scrolls when a press starts inside it or a scroll drag is already in progress,
        // and eases every update.
        if (GameCanvas.isPointerHoldIn(layout.bodyX, layout.bodyY, layout.bodyW, layout.bodyH) || mailPopupScroll.isPointerDowning()) {
            mailPopupScroll.updateKey();
        }
        mailPopupScroll.updatecm();

        boolean canClaim = openMail.hasAttachment && !openMail.claimed && !openMail.attachmentReceived;
        int px = GameCanvas.px;
        int py = GameCanvas.py;

        if (GameCanvas.isPointerDown) {
            mailPopupClaimDown = canClaim && isInside(px, py, layout.claimX, layout.btnY, layout.btnW, layout.btnH);
            mailPopupCloseDown = isInside(px, py, layout.closeX, layout.btnY, layout.btnW, layout.btnH);
            mailPopupItemDown = getMailPopupItemIndexAt(layout, px, py);
            return true;
        }

        if (GameCanvas.isPointerJustRelease) {
            // Releasing outside the popup closes it without any action.
            if (!isInside(px, py, layout.x, layout.y, layout.w, layout.h)) {
                openMail = null;
                mailPopupSelectedItem = -1;
                resetMailPopupPressState();
                clearPointer();
                return true;
            }

            // Claiming sends the request, marks the mail claimed locally and moves straight to the
            // next mail with unclaimed attachments, or closes the popup if there is none.
            if (mailPopupClaimDown && canClaim && isInside(px, py, layout.claimX, layout.btnY, layout.btnW, layout.btnH)) {
                Service.gI().requestMailClaim(openMail.id);
                TinNhanMail.markMailClaimed(openMail.id);
                jumpToNextUnclaimedMail();
                mailPopupSelectedItem = -1;
                resetMailPopupPressState();
                clearPointer();
                return true;
            }

            if (mailPopupCloseDown && isInside(px, py, layout.closeX, layout.btnY, layout.btnW, layout.btnH)) {
                GameCanvas.startYesNoDlg("Bạn có muốn xóa thư này?",
                        new Command(mResources.YES, _mailListener, CMD_DELETE_MAIL, new Integer(openMail.id)),
                        new Command(mResources.NO, _mailListener, CMD_CLOSE_MAIL_DLG, null));
                resetMailPopupPressState();
                clearPointer();
                return true;
            }

            // A release on the same reward slot that was pressed opens its item info. The info box
            // is anchored to the slot at claimX + index * 30, the same spacing as the painter.
            Item item = getMailPopupItemAt(layout, mailPopupItemDown, px, py);
            if (item != null) {
                mailPopupSelectedItem = mailPopupItemDown;
                GameScr.isMailItemInfo = true;
                GameScr.mailItemRectX = layout.claimX + mailPopupItemDown * 30;
                GameScr.mailItemRectY = layout.itemsY;
                GameScr.mailItemRectW = MAIL_REWARD_SLOT_W;
                GameScr.mailItemRectH = MAIL_REWARD_SLOT_W;
                GameScr.gI().showChatItemInfo(item);
            }
            resetMailPopupPressState();
            clearPointer();
            return true;
        }
        return true;
    }

    private static boolean shouldPaintMailPopupItems() {
        return openMail != null && !openMail.claimed && !openMail.attachmentReceived
                && openMail.attachments != null && openMail.attachments.size() > 0;
    }

    /**
     * Returns the index of the visible reward slot under the point, or -1 when slots are hidden or
     * none is hit.
     */
    private static int getMailPopupItemIndexAt(MailPopupLayout layout, int px, int py) {
        if (!shouldPaintMailPopupItems()) return -1;
        int max = Math.min(MAIL_REWARD_MAX_SLOTS, openMail.attachments.size());
        for (int i = 0; i < max; i++) {
            int x = layout.claimX + i * (MAIL_REWARD_SLOT_W + MAIL_REWARD_SLOT_GAP);
            if (isInside(px, py, x, layout.itemsY, MAIL_REWARD_SLOT_W, MAIL_REWARD_SLOT_W)) return i;
        }
        return -1;
    }

    /**
     * Checks again at release that the pressed slot is still valid and still under the pointer, so
     * dragging off a slot cancels it. Currency attachments have no item and give null.
     */
    private static Item getMailPopupItemAt(MailPopupLayout layout, int itemIndex, int px, int py) {
        if (itemIndex < 0 || !shouldPaintMailPopupItems()) return null;
        int max = Math.min(MAIL_REWARD_MAX_SLOTS, openMail.attachments.size());
        if (itemIndex >= max) return null;
        int x = layout.claimX + itemIndex * (MAIL_REWARD_SLOT_W + MAIL_REWARD_SLOT_GAP);
        if (!isInside(px, py, x, layout.itemsY, MAIL_REWARD_SLOT_W, MAIL_REWARD_SLOT_W)) return null;
        TinNhanMail.MailAttachment att = (TinNhanMail.MailAttachment) openMail.attachments.elementAt(itemIndex);
        return att == null ? null : att.item;
    }

    /**
     * Searches the mail list in a circle starting after the current mail, so the current one is
     * checked last. If the current mail is not found, the search starts at index 0. The first mail
     * with unclaimed attachments is opened and marked read.
     */
    private static void jumpToNextUnclaimedMail() {
        MyVector mails = TinNhanMail.getMails();
        if (mails.size() == 0 || openMail == null) {
            openMail = null;
            return;
        }
        int current = -1;
        for (int i = 0; i < mails.size(); i++) {
            TinNhanMail.MailData mail = (TinNhanMail.MailData) mails.elementAt(i);
            if (mail != null && mail.id == openMail.id) {
                current = i;
                break;
            }
        }
        for (int i = 1; i <= mails.size(); i++) {
            int idx = (current + i) % mails.size();
            TinNhanMail.MailData mail = (TinNhanMail.MailData) mails.elementAt(idx);
            if (mail != null && mail.hasAttachment && !mail.claimed && !mail.attachmentReceived) {
                Service.gI().requestMailOpen(mail.id);
                TinNhanMail.markMailRead(mail.id);
                openMail = mail;
                mailPopupScroll.clear();
                return;
            }
        }
        openMail = null;
    }

    /**
     * Runs the content-area update: keeps bubbles or the list height current, then offers input to
     * the mail popup, the mail footer, the private footer and content taps in that order, and
     * finally scrolls. It returns true when any of them consumed the event or the scroll reports
     * isFinish, which makes updateKey stop.
     */
    private static boolean updateContentScrollAndClicks() {
        ContentPane cp = getContentPane();
        if (selectedTabIndex != PRIVATE_TAB_INDEX && selectedTabIndex != MAIL_TAB_INDEX) updateBubblesIfNeeded(cp.w, cp.h, cp.x, cp.y);
        else {
            int contentH = getContentHeight(cp.w);
            contentScroll.setStyle(contentH, 1, cp.x, cp.y, cp.w, cp.h, true, 1);
        }
        if (handleMailPopupInput()) return true;
        if (handleMailFooterInput()) return true;
        if (handlePrivateFooterInput()) return true;
        if (handleMessageClicks(cp)) return true;

        ScrollResult result = null;
        if (shouldUpdateContentScrollInput(cp)) {
            result = contentScroll.updateKey();
        }
        contentScroll.updatecm();
        return result != null && result.isFinish;
    }

    /**
     * Taps on the private list open that conversation as tab 6, taps on the mail list open the
     * popup, and taps on chat bubbles act on avatar, name tag, item or location.
     */
    private static boolean handleContentTap(ContentPane cp, int px, int py) {
        if (selectedTabIndex == PRIVATE_TAB_INDEX) {
            MyVector privateTabs = getPrivateTabs();
            // Rows are found by integer division. For example, with cp.y 40, scroll 0 and a tap at
            // y 110, (110 - 40 - 8) / 52 = 1 is the second row. A tap just above the first row
            // also divides to 0, so the isInside check on the row box rejects it.
            int row = (py - cp.y + contentScroll.cmy - 8) / 52;
            int rowY = cp.y + 8 + row * 52 - contentScroll.cmy;
            if (row < 0 || row >= privateTabs.size() || !isInside(px, py, cp.x + 4, rowY, cp.w - 8, 49)) return false;
            activePrivateTab = (ChatTab) privateTabs.elementAt(row);
            selectedTabIndex = 6;
            ChatManager.gI().removeFromWaitList(activePrivateTab.ownerName);
            contentScroll.clear();
            return true;
        }
        if (selectedTabIndex == MAIL_TAB_INDEX) {
            MyVector mails = TinNhanMail.getMails();
            int row = (py - cp.y + contentScroll.cmy - 8) / MAIL_ROW_H;
            int rowY = cp.y + 8 + row * MAIL_ROW_H - contentScroll.cmy;
            if (row < 0 || row >= mails.size() || !isInside(px, py, cp.x + 4, rowY, cp.w - 8, MAIL_ROW_H - 3)) return false;
            TinNhanMail.MailData mail = (TinNhanMail.MailData) mails.elementAt(row);
            if (mail == null) return false;
            Service.gI().requestMailOpen(mail.id);
            TinNhanMail.markMailRead(mail.id);
            openMail = mail;
            mailPopupSelectedItem = -1;
            mailPopupScroll.clear();
            closePlusMenu();
            return true;
        }

        Bubble bubble = getPointerBubble(cp, px, py);
        if (bubble != null) {
            // The layout is rebuilt with the scroll offset captured while painting, so the hit
            // boxes match the bubbles the user saw.
            BubbleLayout layout = getBubbleLayout(bubble, cp.x, cp.w, cp.y + 8 + bubble.yLine - paintCmy);
            if (!bubble.isMe && bubble.rawName != null && bubble.rawName.length() > 0
                    && isInside(px, py, layout.avatarCenterX - AVATAR_SZ / 2, layout.avatarCenterY - AVATAR_SZ / 2, AVATAR_SZ, AVATAR_SZ)) {
                // Tapping another player's avatar runs the command with id 12009 and that player's
                // name. The own avatar is excluded.
                new Command(mResources.SELECT, 12009, bubble.rawName).performAction();
                return true;
            }
            if (isInside(px, py, layout.hitX, layout.hitY, layout.hitW, layout.hitH)
                    && bubble.lines.size() > 0) {
                // A first line starting with an "@name" tag runs the same command for that name
                // when the tap falls on the tag, unless the name is the own character's.
                String firstLine = (String) bubble.lines.elementAt(0);
                if (firstLine.startsWith("@")) {
                    int spaceIdx = firstLine.indexOf(' ');
                    int tagLen = spaceIdx > 0 ? spaceIdx : firstLine.length();
                    String tag = firstLine.substring(1, tagLen);
                    if (tag.endsWith(":")) tag = tag.substring(0, tag.length() - 1);
                    int tagW = mFont.tahoma_7_brown.getWidth("@" + tag);
                    if (px >= layout.textX && px <= layout.textX + tagW
                            && py >= layout.textY && py <= layout.textY + BUBBLE_LINE_H
                            && !tag.equals(Char.getMyChar().cName)) {
                        new Command(mResources.SELECT, 12009, tag).performAction();
                        return true;
                    }
                }
            }
            // With no avatar or tag hit, an attached item shows its info, and otherwise a valid
            // location link starts travel.
            if (bubble.chatItem != null) {
                GameScr.gI().showChatItemInfo(bubble.chatItem);
                return true;
            }
            if (bubble.coordLink != null && bubble.coordLink.isValid) {
                goToCoordLink(bubble.coordLink);
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the bubble under the point by its text box, or by its avatar for named bubbles. Unlike
     * the painter, screenY here already has the scroll subtracted, so the pane bounds are compared
     * directly.
     */
    private static Bubble getPointerBubble(ContentPane cp, int px, int py) {
        int cmy = paintCmy;
        for (int i = 0; i < vBubbles.size(); i++) {
            Bubble b = (Bubble) vBubbles.elementAt(i);
            int screenY = cp.y + 8 + b.yLine - cmy;
            if (screenY + b.h < cp.y || screenY > cp.y + cp.h) continue;

            BubbleLayout layout = getBubbleLayout(b, cp.x, cp.w, screenY);
            if (isInside(px, py, layout.hitX, layout.hitY, layout.hitW, layout.hitH)) return b;
            if (b.rawName != null && b.rawName.length() > 0 && isInside(px, py, layout.avatarCenterX - AVATAR_SZ / 2,
                    layout.avatarCenterY - AVATAR_SZ / 2, AVATAR_SZ, AVATAR_SZ)) return b;
        }
        return null;
    }

    /**
     * Shows a wait dialog without cancel and runs AutoGoMap on a new thread with the parsed map,
     * zone and target position.
     */
    private static void goToCoordLink(CoordLink link) {
        if (link == null || !link.isValid) return;
        GameCanvas.startWaitDlgWithoutCancel();
        new Thread(new AutoGoMap(link.mapId, link.zoneId, link.targetX, link.targetY)).start();
    }

    /**
     * Records which inventory and slot the chosen item came from, together with the token put in
     * the text field. A null item just clears any earlier reference.
     */
    private static void setPendingChatItemRef(Item item, String text) {
        pendingChatItemSource = -1;
        pendingChatItemIndex = -1;
        pendingChatText = null;
        if (item == null) return;
        pendingChatItemSource = getChatItemSource();
        pendingChatItemIndex = item.indexUI;
        pendingChatText = text;
    }

    /**
     * Returns the pending reference through one-element arrays when the outgoing text still
     * contains the token, and -1 values otherwise. The reference is cleared in both cases, so it
     * can be used only once.
     */
    public static boolean TryTakePendingChatItemRef(String text, byte[] sourceOut, int[] indexOut) {
        boolean valid = pendingChatItemSource >= 0 && pendingChatItemIndex >= 0
                && pendingChatText != null && text != null && text.indexOf(pendingChatText) >= 0;
        if (sourceOut != null && sourceOut.length > 0) sourceOut[0] = valid ? pendingChatItemSource : -1;
        if (indexOut != null && indexOut.length > 0) indexOut[0] = valid ? pendingChatItemIndex : -1;
        pendingChatItemSource = -1;
        pendingChatItemIndex = -1;
        pendingChatText = null;
        return valid;
    }

    /**
     * Returns a clone of the own item at the given source and index, or null when the index is out
     * of range or the slot is empty.
     */
    public static Item GetChatItemPreview(byte source, int index) {
        if (index < 0) return null;
        Char me = Char.getMyChar();
        if (me == null) return null;
        Item item = null;
        if (source == CHAT_ITEM_SOURCE_BAG && me.arrItemBag != null && index < me.arrItemBag.length) {
            item = me.arrItemBag[index];
        } else if (source == CHAT_ITEM_SOURCE_BOX && me.arrItemBox != null && index < me.arrItemBox.length) {
            item = me.arrItemBox[index];
        } else if (source == CHAT_ITEM_SOURCE_BODY && me.arrItemBody != null && index < me.arrItemBody.length) {
            item = me.arrItemBody[index];
        }
        return item != null ? item.iclone() : null;
    }

    /**
     * The item tab indexes equal the source codes (bag 0, box 1, body 2). Any other value maps to
     * the bag.
     */
    private static byte getChatItemSource() {
        if (selectedItemTabIdx == CHAT_ITEM_SOURCE_BOX) return CHAT_ITEM_SOURCE_BOX;
        if (selectedItemTabIdx == CHAT_ITEM_SOURCE_BODY) return CHAT_ITEM_SOURCE_BODY;
        return CHAT_ITEM_SOURCE_BAG;
    }

    /**
     * Draws the menu just above the footer: a 3x3 grid of 41-pixel options with 4-pixel margins
     * and 5-pixel gaps, and beside it a detail pane for the selected option. Options after the
     * third show placeholder text.
     */
    private static void paintPlusMenu(mGraphics g) {
        loadEmojis();
        PlusMenuLayout layout = getPlusMenuLayout();
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
        g.setColor(0x642200);
        g.fillRect(layout.menuX, layout.menuY, layout.menuW, layout.menuH);
        Paint.paintFrameBorder(layout.menuX, layout.menuY, layout.menuW, layout.menuH, g);

        g.setColor(0xCB9833);
        g.drawRect(layout.gridX, layout.gridY, layout.gridSide, layout.gridSide);

        // These grid measures are repeated in updateKey's tap maths and must change together.
        int cell = 41;
        int margin = 4;
        int midGap = 5;
        String[] labels = {"Biểu cảm", "Vật phẩm", "Tọa độ", "4", "5", "6", "7", "8", "9"};

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int idx = row * 3 + col;
                int x = layout.gridX + margin + col * (cell + midGap);
                int y = layout.gridY + margin + row * (cell + midGap);
                boolean selected = idx == selectedPlusIdx;
                paintRectFrame(g, x, y, cell, cell, selected ? 0x8F3200 : 0x3C1400, selected ? 0xFFFFFF : 0xBA6611);
                String label = labels[idx];
                int textX = x + cell / 2 + 1;
                int textY = y + cell / 2 - 1;
                int space = label.indexOf(' ');
                if (space > 0) {
                    mFont.tahoma_7_white.drawString(g, label.substring(0, space), textX, textY - 8, mFont.CENTER);
                    mFont.tahoma_7_white.drawString(g, label.substring(space + 1), textX, textY + 2, mFont.CENTER);
                } else {
                    mFont.tahoma_7_white.drawString(g, label, textX, textY - 5, mFont.CENTER);
                }
            }
        }

        // The detail pane is skipped when narrower than 21 pixels, and updateEmojiPanel refuses
        // input in the same case.
        if (layout.detailW > 20) {
            paintRectFrame(g, layout.detailX, layout.gridY, layout.detailW, layout.gridSide, selectedPlusIdx == 0 ? 0x511B00 : BUTTON_BG_NORMAL, 0xCB9833);
            if (selectedPlusIdx == 0) {
                paintEmojiPanel(g, layout);
            } else if (selectedPlusIdx == 1) {
                paintItemPanel(g, layout);
            } else {
                String detail = selectedPlusIdx == 2 ? "Gửi vị trí hiện tại" : "Tính năng sẽ bổ sung sau";
                mFont.tahoma_7_white.drawString(g, fitText(detail, mFont.tahoma_7_white, layout.detailW - 8), layout.detailX + layout.detailW / 2, layout.gridY + layout.gridSide / 2 - 6, mFont.CENTER);
            }
        }
    }

    /**
     * Lays emojis out row by row in cells centred in the detail pane. Cells scrolled fully out of
     * view are skipped. The selected emoji gets a white outline and each emoji plays its
     * animation.
     */
    private static void paintEmojiPanel(mGraphics g, PlusMenuLayout layout) {
        if (!isLoadedEmojis || imgEmojis == null || imgEmojis[0] == null || vEmojis.size() == 0) {
            mFont.tahoma_7_white.drawString(g, "Không có biểu cảm", layout.detailX + layout.detailW / 2, layout.gridY + layout.gridSide / 2 - 6, mFont.CENTER);
            return;
        }

        int cols = getEmojiCols(layout);
        int startX = layout.detailX + (layout.detailW - cols * EM_CELL) / 2;
        g.setClip(layout.detailX, layout.gridY + 2, layout.detailW, layout.gridSide - 2);
        for (int i = 0; i < vEmojis.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int relY = row * EM_CELL - emojiScroll.cmy;
            if (relY + EM_CELL < 0 || relY > layout.gridSide) continue;
            int cellX = startX + col * EM_CELL;
            int cellY = layout.gridY + relY;
            if (i == selectedEmojiIdx) {
                g.setColor(0xFFFFFF);
                g.drawRect(cellX + 1, cellY + 1, EM_CELL - 2, EM_CELL - 2);
            }

            EmojiInfo emoji = (EmojiInfo) vEmojis.elementAt(i);
            if (emoji.frames.size() != 0 && emoji.imgIdx >= 0 && emoji.imgIdx < imgEmojis.length && imgEmojis[emoji.imgIdx] != null) {
                int frameIdx = (GameCanvas.gameTick / emoji.fps) % emoji.frames.size();
                EmojiFrame frame = (EmojiFrame) emoji.frames.elementAt(frameIdx);
                g.drawRegion(imgEmojis[emoji.imgIdx], frame.x, frame.y, frame.w, frame.h, 0,
                        cellX + EM_CELL / 2, cellY + EM_CELL / 2, 3);
            }
        }
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
    }

    /**
     * Scrolls the emoji grid and, on a clean tap, adds "#id" for the tapped emoji to the text
     * field. Returns true only when an emoji was inserted.
     */
    private static boolean updateEmojiPanel(PlusMenuLayout layout) {
        loadEmojis();
        if (!isLoadedEmojis || vEmojis.size() == 0 || layout.detailW <= 20) return false;
        int cols = getEmojiCols(layout);
        int rows = getGridRowCount(vEmojis.size(), cols);
        emojiScroll.setStyle(rows, EM_CELL, layout.detailX, layout.gridY, layout.detailW, layout.gridSide, true, cols);

        // The pointer flags and position are copied before the scroll update, which may change
        // them, so the tap test uses this frame's values.
        boolean isPointerClick = GameCanvas.isPointerClick;
        boolean wasPointerDown = GameCanvas.isPointerDown;
        boolean wasPointerJustRelease = GameCanvas.isPointerJustRelease;
        int releaseX = GameCanvas.px;
        int releaseY = GameCanvas.py;
        ScrollResult result = null;
        if (GameCanvas.isPointerHoldIn(layout.detailX, layout.gridY, layout.detailW, layout.gridSide) || emojiScroll.isPointerDowning()) {
            result = emojiScroll.updateKey();
        }
        emojiScroll.updatecm();
        // The tap is accepted only after the scroll finished, on a release that is not still held,
        // within 3 pixels of the press.
        boolean isCleanTapRelease = wasPointerJustRelease && !wasPointerDown;
        if (result != null && result.isFinish && isPointerClick && isCleanTapRelease && isStrictTap(releaseX, releaseY)) {
            int startX = layout.detailX + (layout.detailW - cols * EM_CELL) / 2;
            int col = (releaseX - startX) / EM_CELL;
            int row = (releaseY - layout.gridY + emojiScroll.cmy) / EM_CELL;
            // For example, with 5 columns, a release 60 pixels right of the grid start gives
            // column 2, and 30 pixels down (after adding the scroll) gives row 1, so index 1 * 5 +
            // 2 = 7. Releases left or right of the grid give -1.
            int idx = (releaseX >= startX && releaseX < startX + cols * EM_CELL) ? (row * cols + col) : -1;
            if (idx >= 0 && idx < vEmojis.size()) {
                EmojiInfo emoji = (EmojiInfo) vEmojis.elementAt(idx);
                ensureTf();
                _tf.setText(_tf.getText() + "#" + emoji.id);
                selectedEmojiIdx = idx;
                clearPointer();
                return true;
            }
        }
        return false;
    }

    /**
     * Columns that fit the detail pane, from 1 to 13. For example, a 150-pixel pane gives 150 / 26
     * = 5.
     */
    private static int getEmojiCols(PlusMenuLayout layout) {
        int cols = layout.detailW / EM_CELL;
        if (cols < 1) cols = 1;
        return cols > 13 ? 13 : cols;
    }

    /**
     * Rows rounded up, at least 1. For example, 11 items in 5 columns need 3 rows, and 0 items
     * still give 1.
     */
    private static int getGridRowCount(int count, int cols) {
        if (cols <= 0) cols = 1;
        return Math.max(1, (count + cols - 1) / cols);
    }

    private static final int ITEM_PANEL_TAB_BOX = 1;
    private static final int ITEM_PANEL_TAB_EQUIP = 2;
    private static final int ITEM_PANEL_TAB_COUNT = 3;
    private static final int ITEM_PANEL_PADDING = 4;

    /**
     * Handles the item panel: a tap on the tab row switches the source, and a clean tap on a slot
     * puts that item's token in the text field and remembers where it came from.
     */
    private static void updateItemPanel(PlusMenuLayout layout) {
        if (layout.itemContentW <= 0 || layout.itemContentH <= 0) return;

        int tabW = layout.itemContentW / ITEM_PANEL_TAB_COUNT;
        if (GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick
                && GameCanvas.isPointerHoldIn(layout.itemTabX, layout.itemTabY, layout.itemContentW, layout.itemTabH)) {
            // The tab is picked from the tap's x. For example, a 150-pixel row gives 50-pixel
            // tabs, so a tap 120 pixels in selects tab 2.
            int idx = (GameCanvas.px - layout.itemTabX) / Math.max(1, tabW);
            if (idx >= 0 && idx < ITEM_PANEL_TAB_COUNT) {
                selectItemTab(idx);
                clearPointer();
                return;
            }
        }

        // The box data request is retried here on every update while the box tab is shown without
        // data.
        ensureBoxDataLoadedIfNeeded();
        int rowH = getItemPanelRowHeight();
        int rows = getItemPanelRowCount(layout);
        int cols = getItemGridCols(layout.itemContentW);
        itemScroll.setStyle(rows, rowH, layout.itemContentX, layout.itemContentY, layout.itemContentW, layout.itemContentH, true, cols);

        boolean isPointerClick = GameCanvas.isPointerClick;
        boolean wasPointerDown = GameCanvas.isPointerDown;
        boolean wasPointerJustRelease = GameCanvas.isPointerJustRelease;
        int releaseX = GameCanvas.px;
        int releaseY = GameCanvas.py;
        ScrollResult result = null;
        if (GameCanvas.isPointerHoldIn(layout.itemContentX, layout.itemContentY, layout.itemContentW, layout.itemContentH)
                || itemScroll.isPointerDowning()) {
            result = itemScroll.updateKey();
        }
        itemScroll.updatecm();

        boolean isCleanTapRelease = wasPointerJustRelease && !wasPointerDown;
        // result.selected is read as a slot index, which getPanelItemBySelectedIndex matches
        // against indexUI, or against list position on the equipment tab.
        if (result != null && result.isFinish && isPointerClick && isCleanTapRelease && isStrictTap(releaseX, releaseY)) {
            int selected = result.selected;
            Item item = getPanelItemBySelectedIndex(selected);
            if (item != null) {
                selectedItemSlot = selected;
                ensureTf();
                String text = formatChatItemText(item);
                _tf.setText(text);
                setPendingChatItemRef(item, text);
                clearPointer();
            }
        }
    }

    /**
     * Draws three equal tabs, with the last taking any leftover width, then the slot grid clipped
     * to the content box and shifted by the item scroll.
     */
    private static void paintItemPanel(mGraphics g, PlusMenuLayout layout) {
        String[] itemTabs = {"Hành trang", "Rương đồ", "Trang bị"};
        int tabW = layout.itemContentW / itemTabs.length;
        for (int i = 0; i < itemTabs.length; i++) {
            int tx = layout.itemTabX + i * tabW;
            int tw = i == itemTabs.length - 1 ? (layout.itemContentW - i * tabW) : (tabW - 2);
            g.setColor(i == selectedItemTabIdx ? 0x903200 : 0x3C1400);
            g.fillRect(tx, layout.itemTabY, tw, layout.itemTabH);
            g.setColor(0xCB9833);
            g.drawRect(tx, layout.itemTabY, tw, layout.itemTabH);
            mFont.tahoma_7_white.drawString(g, fitText(itemTabs[i], mFont.tahoma_7_white, tw - 2), tx + tw / 2, layout.itemTabY + 3, mFont.CENTER);
        }

        paintRectFrame(g, layout.itemContentX, layout.itemContentY, layout.itemContentW, layout.itemContentH, 0x511B00, 0xCB9833);
        g.setClip(layout.itemContentX + 1, layout.itemContentY + 1, layout.itemContentW - 2, layout.itemContentH - 2);
        g.translate(0, -itemScroll.cmy);
        paintItemGrid(g, layout);
        GameScr.resetTranslate(g);
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
    }

    /**
     * Draws empty slot backgrounds for every visible row first, then places the items on top, so
     * gaps in the inventory still show as slots.
     */
    private static void paintItemGrid(mGraphics g, PlusMenuLayout layout) {
        int cell = getItemPanelRowHeight();
        int cols = getItemGridCols(layout.itemContentW);
        int startX = layout.itemContentX + ITEM_PANEL_PADDING;
        int startY = layout.itemContentY + ITEM_PANEL_PADDING;
        int rows = getItemPanelRowCount(layout);
        Item[] items = getCurrentItemPanelItems();
        boolean useIndexUI = selectedItemTabIdx != ITEM_PANEL_TAB_EQUIP;

        for (int row = 0; row < rows; row++) {
            int rowY = startY + row * cell;
            int screenRowY = rowY - itemScroll.cmy;
            if (screenRowY + cell < layout.itemContentY || screenRowY > layout.itemContentY + layout.itemContentH) continue;

            for (int col = 0; col < cols; col++) {
                int cellX = startX + col * cell;
                SmallImage.drawSmallImage(g, 154, cellX + cell / 2, rowY + cell / 2, 0, 3);
                g.setColor(0xBB6611);
                g.drawRect(cellX, rowY, cell, cell);
            }
        }

        paintGridItems(g, layout, items, startX, startY, cell, cols, useIndexUI);
    }

    /**
     * Bag and box items are placed at their indexUI slot, and equipment in list order. Items
     * without a template are skipped, and slots outside the visible window are culled.
     */
    private static void paintGridItems(mGraphics g, PlusMenuLayout layout, Item[] items,
                                       int startX, int startY, int cell, int cols, boolean useIndexUI) {
        if (items == null || items.length == 0) {
            mFont.tahoma_7_white.drawString(g, getItemPanelEmptyMessage(),
                    layout.itemContentX + layout.itemContentW / 2, layout.itemContentY + layout.itemContentH / 2 - 6 + itemScroll.cmy, mFont.CENTER);
            return;
        }
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            if (item == null || item.template == null) continue;
            int idx = useIndexUI ? item.indexUI : i;
            int row = idx / cols;
            int col = idx - row * cols;
            int x = startX + col * cell;
            int y = startY + row * cell;
            int screenY = y - itemScroll.cmy;
            if (screenY + cell < layout.itemContentY || screenY > layout.itemContentY + layout.itemContentH) continue;
            GameScr.instance.paintItemInSlot(g, item, x, y);
            if (item.quantity > 1) {
                mFont.number_yellow.drawString(g, String.valueOf(item.quantity),
                        x + cell, y + cell - mFont.number_yellow.getHeight() + 1, mFont.RIGHT);
            }
            if (idx == selectedItemSlot) {
                g.setColor(0xFFFFFF);
                g.drawRect(x, y, cell, cell);
            }
        }
    }

    /**
     * Changing the source tab clears the highlighted slot and starts a new scroll. Leaving the box
     * tab allows a new box request later. Choosing the box tab may send one at once.
     */
    private static void selectItemTab(int idx) {
        if (selectedItemTabIdx == idx) return;
        selectedItemTabIdx = idx;
        selectedItemSlot = -1;
        if (selectedItemTabIdx != ITEM_PANEL_TAB_BOX) requestedItemBox = false;
        itemScroll = new Scroll();
        ensureBoxDataLoadedIfNeeded();
    }

    /**
     * The grid uses the game's slot size both for cell width and for row height.
     */
    private static int getItemPanelRowHeight() {
        return GameScr.getIndexSize();
    }

    /**
     * At least two rows are shown, so an empty inventory still draws a grid.
     */
    private static int getItemPanelRowCount(PlusMenuLayout layout) {
        int cols = getItemGridCols(layout.itemContentW);
        return Math.max(2, getGridRowCount(getCurrentItemPanelSlotCount(getCurrentItemPanelItems()), cols));
    }

    /**
     * Columns that fit inside 4-pixel padding on each side. For example, 150 pixels with 24-pixel
     * cells gives (150 - 8) / 24 = 5.
     */
    private static int getItemGridCols(int width) {
        return Math.max(1, (width - ITEM_PANEL_PADDING * 2) / getItemPanelRowHeight());
    }

    /**
     * Returns the array for the selected source. A missing array becomes an empty one, so callers
     * never see null.
     */
    private static Item[] getCurrentItemPanelItems() {
        Char me = Char.getMyChar();
        if (me == null) return new Item[0];
        if (selectedItemTabIdx == ITEM_PANEL_TAB_BOX) return me.arrItemBox == null ? new Item[0] : me.arrItemBox;
        if (selectedItemTabIdx == ITEM_PANEL_TAB_EQUIP) return getEquipItemsAsArray();
        return me.arrItemBag == null ? new Item[0] : me.arrItemBag;
    }

    /**
     * Copies the non-empty equipment slots in order into a new array.
     */
    private static Item[] getEquipItemsAsArray() {
        MyVector list = new MyVector();
        Char me = Char.getMyChar();
        if (me != null && me.arrItemBody != null) {
            for (int i = 0; i < me.arrItemBody.length; i++) {
                if (me.arrItemBody[i] != null) list.addElement(me.arrItemBody[i]);
            }
        }
        Item[] result = new Item[list.size()];
        for (int i = 0; i < list.size(); i++) result[i] = (Item) list.elementAt(i);
        return result;
    }

    /**
     * Bag and box slots cover the highest indexUI. For example, 10 items whose highest indexUI is
     * 29 need 30 slots. The equipment count is the list length.
     */
    private static int getCurrentItemPanelSlotCount(Item[] items) {
        if (items == null || items.length == 0) return 0;
        if (selectedItemTabIdx == ITEM_PANEL_TAB_EQUIP) return items.length;

        int maxSlotIndex = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].indexUI > maxSlotIndex) maxSlotIndex = items[i].indexUI;
        }
        return Math.max(items.length, maxSlotIndex + 1);
    }

    /**
     * The equipment tab indexes into the packed list, and the other tabs search for the item whose
     * indexUI equals the selected slot.
     */
    private static Item getPanelItemBySelectedIndex(int selectedIdx) {
        if (selectedIdx < 0) return null;
        if (selectedItemTabIdx == ITEM_PANEL_TAB_EQUIP) {
            Item[] equips = getEquipItemsAsArray();
            return selectedIdx < equips.length ? equips[selectedIdx] : null;
        }
        Item[] items = getCurrentItemPanelItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].indexUI == selectedIdx) return items[i];
        }
        return null;
    }

    /**
     * On the box tab with no box data, one requestItem(4) is sent and further requests are held
     * back until data arrives or another tab is chosen.
     */
    private static void ensureBoxDataLoadedIfNeeded() {
        Char me = Char.getMyChar();
        if (selectedItemTabIdx != ITEM_PANEL_TAB_BOX || me == null) return;
        if (me.arrItemBox != null) {
            requestedItemBox = false;
            return;
        }
        if (requestedItemBox) return;
        requestedItemBox = true;
        Service.gI().requestItem(4);
    }

    private static String getItemPanelEmptyMessage() {
        switch (selectedItemTabIdx) {
            case ITEM_PANEL_TAB_BOX:
                return "Đang tải rương đồ";
            case ITEM_PANEL_TAB_EQUIP:
                return "Chưa có trang bị";
            default:
                return "Chưa có dữ liệu";
        }
    }

    /**
     * Builds the token inserted into chat for an item. Body, mount and gem-type items show their
     * upgrade, for example "<Name +5>", and other items show their quantity and lock state, for
     * example "<Name (x3)>". A null item or template gives "", which disables item token matching.
     */
    private static String formatChatItemText(Item item) {
        if (item == null || item.template == null) return "";
        if (item.isTypeBody() || item.isTypeMounts() || item.isTypeNgocKham()) {
            return "<" + item.template.name + (item.upgrade > 0 ? " +" + item.upgrade : "") + ">";
        }
        return item.isLock
                ? "<" + item.template.name + " (Khóa x" + item.quantity + ")>"
                : "<" + item.template.name + " (x" + item.quantity + ")>";
    }

    /**
     * The menu spans the canvas width just above the footer and is clamped to y 0. For example, a
     * 320-pixel canvas gives a detail pane at x 154 that is 157 pixels wide, with item content 151
     * wide and 112 high under a 20-pixel tab row.
     */
    private static PlusMenuLayout getPlusMenuLayout() {
        PlusMenuLayout layout = new PlusMenuLayout();
        layout.menuH = 155;
        layout.menuW = GameCanvas.w - 6;
        layout.menuX = 2;
        layout.menuY = GameScr.popupY + GameScr.popupH - FOOTER_H - layout.menuH;
        if (layout.menuY < 0) layout.menuY = 0;

        int pad = 5;
        layout.gridSide = 142;
        layout.gridX = layout.menuX + pad;
        layout.gridY = layout.menuY + pad;
        layout.detailX = layout.gridX + layout.gridSide + pad;
        layout.detailW = layout.menuX + layout.menuW - pad - layout.detailX;
        layout.emojiH = layout.gridSide;

        layout.itemTabX = layout.detailX + 3;
        layout.itemTabY = layout.gridY + 3;
        layout.itemTabH = 20;
        layout.itemContentX = layout.detailX + 3;
        layout.itemContentY = layout.itemTabY + layout.itemTabH + 4;
        layout.itemContentW = layout.detailW - 6;
        layout.itemContentH = layout.gridSide - (layout.itemContentY - layout.gridY) - 3;
        return layout;
    }

    /**
     * Appends a readable list of attachments to mail.content. The content is replaced, so each
     * call adds another copy of the list. Mails without attachments are left unchanged.
     */
    public static void formatMailContentWithAttachments(TinNhanMail.MailData mail) {
        if (mail == null || mail.attachments == null || mail.attachments.size() == 0) return;

        StringBuffer sb = new StringBuffer();
        if (mail.content != null) sb.append(mail.content);

        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
        sb.append("\nVật phẩm đính kèm bao gồm:\n");

        for (int i = 0; i < mail.attachments.size(); i++) {
            TinNhanMail.MailAttachment att = (TinNhanMail.MailAttachment) mail.attachments.elementAt(i);
            if (att == null) continue;

            // Three fixed currency icon ids get unit words. Other currency ids are written with
            // their numeric id.
            if (att.isCurrency) {
                String name;
                if (att.iconId == 300009) {
                    name = " lượng";
                } else if (att.iconId == 493) {
                    name = " yên";
                } else if (att.iconId == 492) {
                    name = " xu";
                } else {
                    name = " loại " + att.iconId;
                }
                sb.append("- ").append(NinjaUtil.numberToString(String.valueOf(att.amount))).append(name).append('\n');
            } else if (att.item != null && att.item.template != null) {
                sb.append("- ");
                if (att.item.quantity > 1) sb.append("x").append(NinjaUtil.numberToString(String.valueOf(att.item.quantity))).append(' ');
                sb.append(att.item.template.name);
                if (att.item.upgrade > 0) sb.append(" +").append(att.item.upgrade);
                sb.append(att.item.isLock ? " (Khóa)\n" : " (Không khóa)\n");
            } else {
                sb.append("- x").append(att.label == null ? "" : att.label)
                        .append(" Vật phẩm ID ").append(att.iconId).append('\n');
            }
        }
        sb.append("\nHãy nhận vật phẩm trong thư này!");
        mail.content = sb.toString();
    }

    /**
     * Loads the emoji sheet and its JSON description once. A missing image or data file leaves
     * isLoadedEmojis false, so later calls, including the one in each plus-menu paint, try again.
     */
    public static void loadEmojis() {
        if (isLoadedEmojis) return;
        int zoom = mGraphics.zoomLevel <= 0 ? 1 : mGraphics.zoomLevel;
        try {
            imgEmojis = new Image[1];
            imgEmojis[0] = GameCanvas.loadImage("/hd/icon/emoji-0.png");
            if (imgEmojis[0] == null) return;

            // Looks for data.json under the zoom-level folder and falls back to a file named data
            // without the extension.
            InputStream is = "".getClass().getResourceAsStream("/x" + zoom + "/hd/icon/data.json");
            if (is == null) is = "".getClass().getResourceAsStream("/x" + zoom + "/hd/icon/data");
            if (is == null) return;
            byte[] raw = new byte[is.available()];
            new java.io.DataInputStream(is).readFully(raw);
            is.close();

            String text = new String(raw, "UTF-8");
            // The tile size is read from the first "w" and "h" keys in the file, 32 if absent.
            int tileW = parseJsonInt(text, "\"w\"", 32);
            int tileH = parseJsonInt(text, "\"h\"", 32);
            // Sheet columns come from the image width divided by the tile width scaled for zoom.
            // For example, a 128-pixel sheet with 32-pixel tiles at zoom 2 has 128 / 16 = 8
            // columns.
            int cols = Math.max(1, mGraphics.getWidth(imgEmojis[0]) / Math.max(1, tileW / zoom));
            int pos = 0;
            vEmojis.removeAllElements();

            while (true) {
                int keyIdx = text.indexOf("\"effect_", pos);
                if (keyIdx < 0) break;
                // 8 skips the quote and "effect_", so the id starts right after the prefix.
                int idStart = keyIdx + 8;
                int idEnd = text.indexOf('"', idStart);
                if (idEnd <= idStart) break;
                int id = parseIntSafe(text.substring(idStart, idEnd), -1);

                int blockEnd = text.indexOf('}', idEnd);
                int framesStart = text.indexOf('[', idEnd);
                int framesEnd = framesStart >= 0 ? text.indexOf(']', framesStart) : -1;
                // An entry missing its id, frame list or closing brace is skipped by moving the
                // search past its key.
                if (id < 0 || framesStart < 0 || framesEnd < 0 || blockEnd < 0) {
                    pos = idEnd;
                    continue;
                }

                int fps = parseJsonInt(text.substring(idEnd, blockEnd), "\"fps\"", 6);
                EmojiInfo emoji = new EmojiInfo();
                emoji.id = id;
                emoji.imgIdx = 0;
                // Converts frames per second into game ticks per frame. For example, fps 6 gives
                // 30 / 6 = 5, fps 60 gives 1, and a zero fps gives 5.
                emoji.fps = fps > 0 ? Math.max(1, 30 / fps) : 5;

                String[] frames = splitTokens(text.substring(framesStart + 1, framesEnd));
                for (int i = 0; i < frames.length; i++) {
                    int frameIndex = parseIntSafe(frames[i], -1);
                    if (frameIndex < 0) continue;
                    EmojiFrame frame = new EmojiFrame();
                    // For example, frame 10 with 8 columns and 32-pixel tiles at zoom 2 cuts a
                    // 16x16 region at (32, 16).
                    frame.x = (frameIndex % cols) * tileW / zoom;
                    frame.y = (frameIndex / cols) * tileH / zoom;
                    frame.w = Math.max(1, tileW / zoom);
                    frame.h = Math.max(1, tileH / zoom);
                    emoji.frames.addElement(frame);
                }
                if (emoji.frames.size() > 0) vEmojis.addElement(emoji);
                pos = framesEnd;
            }
            // Loading counts as done only when at least one emoji with frames was found.
            isLoadedEmojis = vEmojis.size() > 0;
        } catch (Exception e) {}
    }

    /**
     * Finds the first occurrence of the key and reads the number after its colon. Digits and dots
     * are read and the fractional part is dropped, so "32.0" gives 32. A minus sign or non-number
     * gives the default.
     */
    private static int parseJsonInt(String text, String key, int defaultValue) {
        int idx = text.indexOf(key);
        if (idx < 0) return defaultValue;
        int colon = text.indexOf(':', idx);
        if (colon < 0) return defaultValue;
        int start = colon + 1;
        while (start < text.length() && text.charAt(start) <= ' ') start++;
        int end = start;
        while (end < text.length()) {
            char c = text.charAt(end);
            if ((c < '0' || c > '9') && c != '.') break;
            end++;
        }
        if (end <= start) return defaultValue;
        String raw = text.substring(start, end);
        int dot = raw.indexOf('.');
        if (dot >= 0) raw = raw.substring(0, dot);
        return parseIntSafe(raw, defaultValue);
    }

    /**
     * Returns the default instead of throwing on null, empty or non-numeric text.
     */
    private static int parseIntSafe(String text, int defaultValue) {
        try { return Integer.parseInt(text.trim()); } catch (Exception e) { return defaultValue; }
    }

    /**
     * Splits on commas and whitespace and drops empty pieces. For example, "1, 2,,3" gives "1",
     * "2" and "3".
     */
    private static String[] splitTokens(String text) {
        MyVector parts = new MyVector();
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            boolean sep = c == ',' || c == ' ' || c == '\n' || c == '\r' || c == '\t';
            if (sep) {
                if (start >= 0) {
                    parts.addElement(text.substring(start, i));
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++) result[i] = (String) parts.elementAt(i);
        return result;
    }

    /**
     * While a chat item info box is shown, it takes all input: its size is fixed to 220x185
     * centred, a tap outside closes it, and presses inside scroll it. Key state is cleared so
     * nothing leaks to the chat.
     */
    private static boolean handleItemInfoInput() {
        if (!GameScr.isPaintItemInfo || !GameScr.isChatItemInfo) return false;

        GameScr.inforW = 220;
        GameScr.inforH = 185;
        GameScr.inforX = GameCanvas.hw - GameScr.inforW / 2;
        GameScr.inforY = GameCanvas.hh - GameScr.inforH / 2;

        if (GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick
                && !GameCanvas.isPointerHoldIn(GameScr.inforX, GameScr.inforY, GameScr.inforW, GameScr.inforH)) {
            closeChatItemInfo();
            clearPointer();
            return true;
        }

        if (GameCanvas.isPointerHoldIn(GameScr.inforX, GameScr.inforY, GameScr.inforW, GameScr.inforH)
                || GameScr.scrInfo.isPointerDowning()) {
            GameScr.scrInfo.updateKey();
        }
        GameScr.scrInfo.updatecm();
        GameCanvas.clearKeyHold();
        GameCanvas.clearKeyPressed();
        return true;
    }

    /**
     * Clears the item info flags including the mail variant, resets its scroll and key state, and
     * removes the item slot highlight.
     */
    public static void closeChatItemInfo() {
        GameScr.isPaintItemInfo = false;
        GameScr.isChatItemInfo = false;
        GameScr.isMailItemInfo = false;
        GameScr.isViewNext = false;
        GameScr.scrInfo.clear();
        GameCanvas.clearKeyHold();
        GameCanvas.clearKeyPressed();
        selectedItemSlot = -1;
    }

    /**
     * Handles one round of input in layer order: the item info overlay, close button, footer
     * input, plus menu, content pane with the mail popup, mail button, then tabs. Each handled
     * event clears the pointer and returns.
     */
    public static void updateKey() {
        if (!GameScr.isPaintTinNhan) return;
        if (handleItemInfoInput()) return;

        ensureTf();
        int xBtn = GameScr.popupX + GameScr.popupW + 2;
        int yBtn = 32;
        int wBtn = imgClose != null ? mGraphics.getWidth(imgClose) : 20;
        int hBtn = imgClose != null ? mGraphics.getHeight(imgClose) : 20;
        // The close button reacts only while no mail popup is open, matching paint, which hides it
        // then.
        isPointerDownClose = (openMail == null && GameCanvas.isPointerDown && GameCanvas.isPointerHoldIn(xBtn, yBtn, wBtn, hBtn));
        if (isPointerDownClose && GameCanvas.isPointerClick) {
            GameScr.instance.resetButton();
            clearPointer();
            return;
        }

        FooterLayout footerLayout = getFooterLayout();
        // Pressed states are reset each call, so a button looks pressed only while the pointer is
        // held on it in this update.
        isVoiceMode = false;
        _micDown = false;
        _sendDown = false;
        _plusDown = false;

        if (!isInputBlocked()) {
            if (GameCanvas.isPointerDown) {
                // The send button shows as pressed only when sending is possible. A tap during the
                // cooldown still reaches trySendMessage, which ignores it.
                if (!isSendOnCooldown()
                        && GameCanvas.isPointerHoldIn(footerLayout.sendX, footerLayout.inputY, footerLayout.sendW, footerLayout.inputH)) {
                    _sendDown = true;
                }
                if (GameCanvas.isPointerHoldIn(footerLayout.plusX, footerLayout.inputY, footerLayout.inputH, footerLayout.inputH)) {
                    _plusDown = true;
                }
            }

            if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease) {
                if (GameCanvas.isPointerHoldIn(footerLayout.sendX, footerLayout.inputY, footerLayout.sendW, footerLayout.inputH)) {
                    trySendMessage();
                    clearPointer();
                    return;
                }
                if (GameCanvas.isPointerHoldIn(footerLayout.plusX, footerLayout.inputY, footerLayout.inputH, footerLayout.inputH)) {
                    if (isVoiceMode) isVoiceMode = false;
                    isShowPlusMenu = !isShowPlusMenu;
                    clearPointer();
                    return;
                }
            }

            if (!isVoiceMode) {
                updateTextFieldLayout(footerLayout);
                // Text field updates pause while the plus menu is open, so taps on the menu do not
                // move focus or the caret.
                if (!isShowPlusMenu) _tf.update();
                // A typed character goes to the text field and ends this update, so it cannot also
                // trigger plus-menu or tab handling.
                if (GameCanvas.keyAsciiPress != 0) {
                    _tf.keyPressed(GameCanvas.keyAsciiPress);
                    GameCanvas.keyAsciiPress = 0;
                    return;
                }
            }
        }

        // While the plus menu is open it is modal: picker input is handled, any tap release is
        // consumed, and a tap outside the menu closes it. The content scroll keeps easing but
        // takes no input.
        if (isShowPlusMenu) {
            PlusMenuLayout plusLayout = getPlusMenuLayout();
            if (selectedPlusIdx == 0 && updateEmojiPanel(plusLayout)) return;
            if (selectedPlusIdx == 1) {
                updateItemPanel(plusLayout);
            }

            if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease) {
                if (GameCanvas.isPointerHoldIn(plusLayout.gridX, plusLayout.gridY, plusLayout.gridSide, plusLayout.gridSide)) {
                    int cell = 41;
                    int margin = 4;
                    int midGap = 5;
                    // The grid cell comes from the tap offset minus the margin, divided by 46. For
                    // example, 50 pixels in gives column (50 - 4) / 46 = 1. Taps in the gaps count
                    // toward the cell on their left or above.
                    int col = (GameCanvas.px - plusLayout.gridX - margin) / (cell + midGap);
                    int row = (GameCanvas.py - plusLayout.gridY - margin) / (cell + midGap);
                    if (col >= 0 && col < 3 && row >= 0 && row < 3) selectPlusTab(row * 3 + col);
                    clearPointer();
                    return;
                }
                if (GameCanvas.isPointerHoldIn(plusLayout.menuX, plusLayout.menuY, plusLayout.menuW, plusLayout.menuH)) {
                    clearPointer();
                    return;
                }
                closePlusMenu();
                clearPointer();
                return;
            }
            contentScroll.updatecm();
            return;
        }

        int numTabs = getNumTabs();
        int tabH = getTabHeight(numTabs);

        if (updateContentScrollAndClicks()) {
            return;
        }

        if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease) {
            // The mail button is hit-tested 4 pixels larger on each side, matching its focus test
            // in paintMailButton.
            int[] mailBtn = getMailButtonLayout();
            if (GameCanvas.isPointerHoldIn(mailBtn[0] - 4, mailBtn[1] - 4, mailBtn[2] + 8, mailBtn[3] + 8)) {
                // The mail list is requested only when switching to it, and a repeat tap just
                // clears the pointer.
                if (selectedTabIndex != MAIL_TAB_INDEX) {
                    selectedTabIndex = MAIL_TAB_INDEX;
                    activePrivateTab = null;
                    lastMsgCount = -1;
                    contentScroll.clear();
                    Service.gI().requestMailList();
                }
                clearPointer();
                return;
            }

            // Tapping a different tab selects it, takes its owner off the ChatManager wait list,
            // and for party (type 1) or clan (type 4) chats clears their new-message flags.
            for (int i = 0; i < numTabs; i++) {
                int x = GameScr.popupX;
                int y = GameScr.popupY + i * tabH;
                if (GameCanvas.isPointerHoldIn(x, y, TAB_PANE_W, tabH)) {
                    if (selectedTabIndex != i) {
                        selectedTabIndex = i;
                        ChatTab tab = getCurrentTab();
                        if (tab != null) {
                            ChatManager.gI().removeFromWaitList(tab.ownerName);
                            if (tab.type == 1) ChatManager.isMessagePt = false;
                            if (tab.type == 4) ChatManager.isMessageClan = false;
                        }
                        contentScroll.clear();
                        clearPointer();
                        return;
                    }
                    clearPointer();
                    return;
                }
            }
        }
        // A tap release outside the whole popup calls resetButton. Any unhandled tap release is
        // cleared so it does not carry into the next update.
        if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease) {
            if (!GameCanvas.isPointerHoldIn(GameScr.popupX, GameScr.popupY, GameScr.popupW, GameScr.popupH)) {
                GameScr.instance.resetButton();
            }
            clearPointer();
        }
    }
}
