/*
 * Runs the ranking popup. Server messages fill it: one kind carries the tab and sub-tab config,
 * and the other carries a board of rows. Each frame it paints a scrollable column of tabs on the
 * left and a table on the right, seven rows to a page, with a page footer. It turns taps and
 * left/right keys into tab, row and page changes. All state is static and shared by paint and
 * updateKey, and both call calcLayout first so the cached layout fields match the current popup
 * rectangle. The usual flow is resetState asking for config, onMessage applying it, requestTab
 * asking for the selected board, and onMessage building and applying the Data.
 */
import javax.microedition.lcdui.Image;

public final class Ranking {
  /**
   * One ranked entry as read from a board message; isMe is set when its name equals the player's
   * own character name.
   */
  public static final class Row {
    public int rank;
    public byte classId;
    public String name;
    public String clanName;
    public String value;
    public boolean isMe;
  }

  /**
   * One board: columns decides the table layout (three columns or four), and type 1 makes every
   * value show the same fixed text.
   */
  public static final class Data {
    public int type;
    public String title;
    public String[] columns;
    public Row[] rows;
  }

  /**
   * A top-level tab and its sub-tab labels; after applyConfig, name is non-empty and subs is
   * non-null.
   */
  public static final class TabDef {
    public String name;
    public String[] subs;
  }

  private static Data _data;
  private static TabDef[] _tabs = new TabDef[0];
  /**
   * Scroll state for the left tab column; its cmy offset is what maps a tap position to a position
   * in the tab list.
   */
  private static final Scroll _leftScroll = new Scroll();

  private static int _tabIdx;
  private static int _subIdx;
  private static int _page;

  /**
   * RowPerPage is both the number of row boxes painted and the page size used by getPageCount and
   * the tap math.
   */
  private static final int RowPerPage = 7;
  private static final int HeaderH = 18;
  private static final int RowH = 24;
  private static final int FooterH = 20;
  private static final int RankBoxH = RowH - 4;
  private static final int Pad = 4;
  private static final int TableTopOffset = 8;
  private static final int TableBodyOffset = HeaderH + 9;
  private static final int RowSelectBorderColor = 0x00FFFFFF;
  private static final int RowBorderColor = 0x00D49960;
  private static final int RowMeBorderColor = 0x00FFFF00;

  /**
   * Absolute index into rows, not a slot on the page; -1 means no selection, and it is cleared on
   * page change and on new data.
   */
  private static int _selectedRow = -1;
  /**
   * When true, the selected tab's sub-tabs are listed under it.
   */
  private static boolean _expanded;

  /**
   * Layout fields derived from the popup rectangle by calcLayout and read by paint and the tap
   * handlers.
   */
  private static int _lx;
  private static int _ly;
  private static int _clipH;
  /**
   * Cached content height of the left column; -1 makes calcLeftHeight recompute it.
   */
  private static int _leftHeight = -1;

  private static int _sepX;
  private static int _vx;
  private static int _vy;
  private static int _vw;

  /**
   * Popup rectangle seen by the last calcLayout; -1 forces the next call to recompute.
   */
  private static int _lastPopupX = -1;
  private static int _lastPopupY = -1;
  private static int _lastPopupW = -1;
  private static int _lastPopupH = -1;

  private Ranking() {
  }

  private static int tabH() {
    return GameScr.imgLbtn != null ? mGraphics.getHeight(GameScr.imgLbtn) : 26;
  }

  private static int tabW() {
    return GameScr.imgLbtn != null ? mGraphics.getWidth(GameScr.imgLbtn) : 70;
  }

  /**
   * Sub-tab buttons are scaled from the tab size, for example the default 26 by 70 gives 26*39/42
   * = 24 high and 70*126/138 = 63 wide, and Math.max keeps each at least 1.
   */
  private static int subH() {
    return Math.max(1, tabH() * 39 / 42);
  }

  private static int subW() {
    return Math.max(1, tabW() * 126 / 138);
  }

  /**
   * Full reset: selection goes back to the first tab and sub, expanded, with an empty board. The
   * tab list stays empty until the config requested here arrives through onMessage.
   */
  public static void resetState() {
    _tabIdx = 0;
    _subIdx = 0;
    _page = 0;
    _selectedRow = -1;
    _expanded = true;
    _tabs = new TabDef[0];
    _leftScroll.clear();
    _leftHeight = -1;
    applyData(null);
    requestConfig();
  }

  /**
   * Drops the board to null, so paintTable shows the empty-info text, and clears the popup cache
   * so calcLayout recomputes. Tab and sub indices are kept and nothing is requested from the
   * server.
   */
  public static void clear() {
    _data = null;
    _page = 0;
    _selectedRow = -1;
    _tabs = new TabDef[0];
    _leftScroll.clear();
    _leftHeight = -1;
    _lastPopupW = -1;
    _lastPopupH = -1;
    _lastPopupX = -1;
    _lastPopupY = -1;
  }

  /**
   * The first byte picks the action: 0 applies a tab config, 1 builds a board, and any other value
   * is ignored. A read error while building a board replaces it with the empty board.
   */
  public static void onMessage(Message msg) {
    try {
      byte action = msg.reader().readByte();
      if (action == 0) {
        applyConfig(readConfig(msg));
        return;
      }
      if (action != 1) {
        return;
      }
      Data data = new Data();
      data.type = msg.reader().readByte();
      data.title = msg.reader().readUTF();
      // Column and row counts are unsigned bytes, so each is 0 to 255.
      int colCount = msg.reader().readUnsignedByte();
      data.columns = new String[colCount];
      for (int i = 0; i < colCount; i++) {
        data.columns[i] = msg.reader().readUTF();
      }
      int rowCount = msg.reader().readUnsignedByte();
      data.rows = new Row[rowCount];
      for (int i = 0; i < rowCount; i++) {
        Row row = new Row();
        row.rank = msg.reader().readInt();
        row.classId = msg.reader().readByte();
        row.name = msg.reader().readUTF();
        row.clanName = msg.reader().readUTF();
        row.value = msg.reader().readUTF();
        row.isMe = row.name.equals(Char.getMyChar().cName);
        data.rows[i] = row;
      }
      applyData(data);
    } catch (Exception ignored) {
      applyData(null);
    }
  }

  /**
   * Draw order is frame, title, separator, left column, table, footer. The translate is reset
   * before and after because the left column's scroll clip moves the origin.
   */
  public static void paint(mGraphics g) {
    if (!GameScr.isPaintRanking) {
      return;
    }
    calcLayout();
    GameScr.resetTranslate(g);
    Paint.paintFrame(GameScr.popupX, GameScr.popupY, GameScr.popupW, GameScr.popupH, g);
    GameScr.paintTitle2(g, "Bảng Xếp Hạng", GameScr.popupX + GameScr.popupW / 2, GameScr.popupY);
    paintSeparator(g);
    paintLeft(g);
    paintTable(g);
    paintFooter(g);
    GameScr.resetTranslate(g);
  }

  /**
   * While a dialog or menu is open, all input is swallowed. Otherwise the left scroll updates
   * first, and a tap on it counts only once the scroll reports finish. A row tap consumes the
   * pointer and keys and returns. A page-arrow tap is next, then keys 4 and 6 page back and
   * forward, and all key state is cleared at the end.
   */
  public static void updateKey() {
    if (!GameScr.isPaintRanking) {
      return;
    }
    if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) {
      GameCanvas.clearKeyHold();
      GameCanvas.clearKeyPressed();
      return;
    }
    calcLayout();
    // The style is set again each frame because the content height and layout can change between
    // frames.
    _leftScroll.setStyle(calcLeftHeight(), 1, _lx, _ly, tabW() + 8, _clipH, true, 1);
    ScrollResult ls = _leftScroll.updateKey();
    _leftScroll.updatecm();
    if (GameCanvas.isTouch && ls.isFinish) {
      handleLeftTap();
    }
    if (GameCanvas.isTouch && GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease) {
      if (handleRowTap()) {
        GameCanvas.isPointerClick = false;
        GameCanvas.isPointerJustRelease = false;
        GameCanvas.clearKeyHold();
        GameCanvas.clearKeyPressed();
        return;
      }
    }
    if (GameCanvas.isPointerClick && GameCanvas.isPointerJustRelease && handlePageTap()) {
      GameCanvas.isPointerClick = false;
      GameCanvas.isPointerJustRelease = false;
    }
    if (GameCanvas.keyPressedz[4]) {
      changePage(-1);
    } else if (GameCanvas.keyPressedz[6]) {
      changePage(1);
    }
    GameCanvas.clearKeyHold();
    GameCanvas.clearKeyPressed();
  }

  private static void paintSeparator(mGraphics g) {
    // Four one-pixel vertical lines side by side, starting at _sepX.
    int[] sepColors = new int[] { 0x444A4F, 0x939596, 0xAEAFB1, 0x4B6172 };
    for (int i = 0; i < sepColors.length; i++) {
      g.setColor(sepColors[i]);
      g.fillRect(_sepX + i, GameScr.popupY, 1, GameScr.popupH - 1);
    }
  }

  /**
   * Tabs step down by tabH()+2 and sub-tabs by subH()+1, indented 8 px and only under the selected
   * tab when expanded. handleLeftTap and calcLeftHeight walk the same steps, so spacing changes
   * must be made in all three.
   */
  private static void paintLeft(mGraphics g) {
    _leftScroll.setStyle(calcLeftHeight(), 1, _lx, _ly, tabW() + 8, _clipH, true, 1);
    _leftScroll.setClip(g, _lx, _ly, tabW() + 8, _clipH);

    int y = _ly;
    TabDef[] tabs = getTabs();
    String[] subs = getCurrentSubs();
    for (int i = 0; i < tabs.length; i++) {
      drawBtn(g, _lx, y, tabW(), tabH(), tabs[i].name, _tabIdx == i, mFont.tahoma_7b_white);
      y += tabH() + 2;
      if (_expanded && _tabIdx == i) {
        for (int j = 0; j < subs.length; j++) {
          drawBtnScale(g, _lx + 8, y, subW(), subH(), subs[j], _subIdx == j, mFont.tahoma_7_white);
          y += subH() + 1;
        }
      }
    }
    GameScr.resetTranslate(g);
  }

  /**
   * Column headings sit at tableY and the body starts at bodyY. All seven row boxes are always
   * drawn, and only slots that have a row get text.
   */
  private static void paintTable(mGraphics g) {
    Data data = _data;
    if (data == null) {
      mFont.tahoma_7_white.drawString(g, mResources.EMPTY_INFO, _vx + _vw / 2, _vy + 55, mFont.CENTER);
      return;
    }

    int tableX = _vx + Pad + 2;
    int tableW = _vw - Pad * 2 - 4;
    int footerY = GameScr.popupY + GameScr.popupH - FooterH;
    int tableY = GameScr.popupY + TableTopOffset;
    int bodyY = GameScr.popupY + TableBodyOffset;
    int rowPitch = RowH;
    int rowBoxH = RankBoxH;
    // The backing panel is the height of seven rows, or less if the footer leaves less room.
    int listH = Math.min(RowPerPage * rowPitch, footerY - bodyY - 4);
    int[] colX = getColumnX(tableX, tableW, data.columns);
    int rowTextY = tableY + (HeaderH - mFont.tahoma_7_yellow.getHeight()) / 2;
    for (int i = 0; i < data.columns.length && i < colX.length; i++) {
      mFont.tahoma_7_yellow.drawString(g, data.columns[i], colX[i], rowTextY, getColumnAnchor(i, data.columns.length));
    }

    g.setColor(0x1919);
    g.fillRect(tableX - 2, bodyY - 2, tableW + 4, listH + 4);

    Row[] rows = data.rows != null ? data.rows : new Row[0];
    // For example, page 2 shows rows 14 to 20.
    int start = _page * RowPerPage;
    for (int slot = 0; slot < RowPerPage; slot++) {
      int rowIdx = start + slot;
      int rowY = bodyY + slot * rowPitch;
      int rowBoxX = tableX + 2;
      int rowBoxY = rowY + 2;
      int rowBoxW = tableW - 4;

      g.setColor(rowIdx == _selectedRow ? Paint.COLORLIGHT : Paint.COLORBACKGROUND);
      g.fillRect(rowBoxX, rowBoxY, rowBoxW, rowBoxH);
      g.setColor(rowIdx == _selectedRow ? RowSelectBorderColor
          : rowIdx < rows.length && rows[rowIdx].isMe ? RowMeBorderColor : RowBorderColor);
      g.drawRect(rowBoxX, rowBoxY, rowBoxW, rowBoxH);

      if (rowIdx < rows.length) {
        paintRow(g, rows[rowIdx], rowBoxY, rowBoxH, colX, data);
      }
    }
  }

  /**
   * Rank goes in column 0, yellow for ranks 1 to 3, and a class icon sits just left of column 1
   * except on the tab-0 board. With three columns the name and value follow; with four or more,
   * the name, clan (or "-") and value follow.
   */
  private static void paintRow(mGraphics g, Row row, int rowY, int rowH, int[] colX, Data data) {
    int colCount = data.columns.length;
    int textY = rowY + (rowH - mFont.tahoma_7_white.getHeight()) / 2;
    mFont rankFont = row.rank <= 3 ? mFont.tahoma_7_yellow : mFont.tahoma_7_white;
    rankFont.drawString(g, String.valueOf(row.rank), colX[0], textY, mFont.CENTER);

    short iconId = row.classId > 0 ? getClassIcon(row.classId) : -1;
    if (iconId > 0 && !isClanBoard()) {
      SmallImage.drawSmallImage(g, iconId, colX[1] - 13, rowY + rowH / 2, 0, 3);
    }

    mFont nameFont = row.isMe ? mFont.tahoma_7_yellow : mFont.tahoma_7_white;
    if (colCount == 3) {
      // The name is trimmed to the gap before the next column minus 18 px.
      nameFont.drawString(g, fitText(nameFont, row.name != null ? row.name : "", colX[2] - colX[1] - 18), colX[1], textY,
          getColumnAnchor(1, colCount));
      mFont.tahoma_7_yellow.drawString(g, displayValue(row.value, data.type), colX[2], textY, getColumnAnchor(2, colCount));
    } else if (colCount >= 4) {
      nameFont.drawString(g, fitText(nameFont, row.name != null ? row.name : "", colX[2] - colX[1] - 18), colX[1], textY,
          getColumnAnchor(1, colCount));
      mFont.tahoma_7_white.drawString(g,
          fitText(mFont.tahoma_7_white, (row.clanName != null && row.clanName.length() != 0) ? row.clanName : "-", colX[3] - colX[2] - 22),
          colX[2], textY, getColumnAnchor(2, colCount));
      mFont.tahoma_7_yellow.drawString(g, displayValue(row.value, data.type), colX[3], textY, getColumnAnchor(3, colCount));
    }
  }

  /**
   * The "page/count" text is centred over the area right of the separator, with arrows 70 px left
   * and 60 px right of centre. handlePageTap's 36 by 24 boxes at -78 and +52 cover those arrows.
   */
  private static void paintFooter(mGraphics g) {
    int x = _sepX + 2;
    int w = GameScr.popupX + GameScr.popupW - x;
    int y = GameScr.popupY + GameScr.popupH - FooterH;
    mFont.tahoma_7b_white.drawString(g, (_page + 1) + "/" + getPageCount(), x + w / 2, y + 1, mFont.CENTER);
    paintPageArrow(g, x + w / 2 - 70, y + 1, false, canPrevPage());
    paintPageArrow(g, x + w / 2 + 60, y + 1, true, canNextPage());
  }

  private static void paintPageArrow(mGraphics g, int x, int y, boolean right, boolean enabled) {
    Image img = GameScr.imgArrow;
    Image imgPressed = GameScr.imgArrow2;
    // The pressed image shows only while the pointer is held near an enabled arrow.
    boolean pressed = enabled && GameCanvas.isPointerDown && GameCanvas.isPointerHoldIn(x - 6, y - 5, 28, 30);
    Image draw = pressed && imgPressed != null ? imgPressed : img;
    if (draw != null) {
      // Both arrows use the same image; the left one is drawn with transform 3.
      int transform = right ? 0 : 3;
      g.drawRegion(draw, 0, 0, mGraphics.getWidth(draw), mGraphics.getHeight(draw), transform, x, y, 0);
    } else {
      g.setColor(enabled ? 0xFFFFFF : 0x808080);
      g.fillRect(x, y + 7, 18, 4);
    }
  }

  /**
   * Uses the last pointer position and adds the scroll offset to get a content y. Tapping the
   * selected tab toggles its sub-list, while tapping another tab selects it with sub 0 and expands
   * it; both reset the cached height and request the board. Tapping a sub-tab selects it and
   * requests its board.
   */
  private static void handleLeftTap() {
    int px = GameCanvas.pxLast;
    int py = GameCanvas.pyLast;
    if (px < _lx || px > _lx + tabW() + 8 || py < _ly || py > _ly + _clipH) {
      return;
    }
    int realY = py + _leftScroll.cmy;
    int y = _ly;
    TabDef[] tabs = getTabs();
    String[] subs = getCurrentSubs();
    for (int i = 0; i < tabs.length; i++) {
      if (realY >= y && realY < y + tabH()) {
        if (_tabIdx == i) {
          _expanded = !_expanded;
        } else {
          _tabIdx = i;
          _subIdx = 0;
          _expanded = true;
        }
        _leftHeight = -1;
        requestTab();
        return;
      }
      y += tabH() + 2;
      if (_expanded && _tabIdx == i) {
        for (int j = 0; j < subs.length; j++) {
          if (realY >= y && realY < y + subH()) {
            _subIdx = j;
            requestTab();
            return;
          }
          y += subH() + 1;
        }
      }
    }
  }

  /**
   * Returns true only when the page actually changed.
   */
  private static boolean handlePageTap() {
    int x = _sepX + 2;
    int w = GameScr.popupX + GameScr.popupW - x;
    int y = GameScr.popupY + GameScr.popupH - FooterH;
    if (GameCanvas.isPointerHoldIn(x + w / 2 - 78, y - 2, 36, 24)) {
      return changePage(-1);
    }
    if (GameCanvas.isPointerHoldIn(x + w / 2 + 52, y - 2, 36, 24)) {
      return changePage(1);
    }
    return false;
  }

  /**
   * Row taps are off on the tab-0 board. The slot is (py - bodyY) / RowH, so py = bodyY + 50 gives
   * slot 2, which is row 9 on page 1. Empty slots, nameless rows and the player's own row are not
   * selectable.
   */
  private static boolean handleRowTap() {
    if (isClanBoard() || _data == null || _data.rows == null) {
      return false;
    }
    int tableX = _vx + Pad + 2;
    int tableW = _vw - Pad * 2 - 4;
    int bodyY = GameScr.popupY + TableBodyOffset;
    int px = GameCanvas.px;
    int py = GameCanvas.py;
    if (px < tableX || px > tableX + tableW || py < bodyY || py > bodyY + RowPerPage * RowH) {
      return false;
    }
    // A tap exactly at the bottom edge gives slot 7, which the next check rejects.
    int slot = (py - bodyY) / RowH;
    int rowIdx = _page * RowPerPage + slot;
    if (slot < 0 || slot >= RowPerPage || rowIdx < 0 || rowIdx >= _data.rows.length) {
      return false;
    }
    Row row = _data.rows[rowIdx];
    if (row == null || row.name == null || row.name.length() == 0 || row.isMe) {
      return false;
    }
    _selectedRow = rowIdx;
    openPlayerMenu(row.name);
    return true;
  }

  /**
   * Builds a three-entry menu whose commands all carry the tapped player's name, and opens it.
   */
  private static void openPlayerMenu(String name) {
    MyVector menu = new MyVector();
    menu.addElement(new Command(mResources.CHAR_ORDER[7], 12002, name));
    menu.addElement(new Command(mResources.CHAR_ORDER[6], 1108041, name));
    menu.addElement(new Command(mResources.CHAR_ORDER[3], 110803, name));
    GameCanvas.menu.startAt(menu);
  }

  /**
   * Moves only within 0 to pageCount-1, clears the selection and returns whether the page moved.
   */
  private static boolean changePage(int delta) {
    int pageCount = getPageCount();
    int next = _page + delta;
    if (next < 0 || next >= pageCount) {
      return false;
    }
    _page = next;
    _selectedRow = -1;
    return true;
  }

  /**
   * Goes back to the first page and clamps the indices. With no tabs it shows the empty board
   * instead of asking the server.
   */
  private static void requestTab() {
    _page = 0;
    clampSelection();
    if (getTabs().length == 0) {
      applyData(null);
      return;
    }
    Service.gI().requestRankingData(_tabIdx, _subIdx);
  }

  private static void requestConfig() {
    Service.gI().requestRankingConfig();
  }

  /**
   * After this, _data, its columns and its rows are never null, and the view is back on the first
   * page with nothing selected.
   */
  private static void applyData(Data data) {
    _data = data != null ? data : emptyData();
    if (_data.columns == null) {
      _data.columns = new String[0];
    }
    if (_data.rows == null) {
      _data.rows = new Row[0];
    }
    _page = 0;
    _selectedRow = -1;
  }

  private static Data emptyData() {
    Data data = new Data();
    data.type = 0;
    data.title = "";
    data.columns = new String[0];
    data.rows = new Row[0];
    return data;
  }

  /**
   * Reads a tab count, then for each tab its name, a sub count and that many sub labels.
   */
  private static TabDef[] readConfig(Message msg) throws Exception {
    int tabCount = msg.reader().readUnsignedByte();
    TabDef[] tabs = new TabDef[tabCount];
    for (int i = 0; i < tabCount; i++) {
      tabs[i] = new TabDef();
      tabs[i].name = msg.reader().readUTF();
      int subCount = msg.reader().readUnsignedByte();
      tabs[i].subs = new String[subCount];
      for (int j = 0; j < subCount; j++) {
        tabs[i].subs[j] = msg.reader().readUTF();
      }
    }
    return tabs;
  }

  /**
   * Fills null entries, empty names ("BXH") and null sub lists, clamps the current selection
   * against the new tabs, then requests that board.
   */
  private static void applyConfig(TabDef[] tabs) {
    if (tabs == null) {
      tabs = new TabDef[0];
    }
    for (int i = 0; i < tabs.length; i++) {
      if (tabs[i] == null) {
        tabs[i] = new TabDef();
      }
      if (tabs[i].name == null || tabs[i].name.length() == 0) {
        tabs[i].name = "BXH";
      }
      if (tabs[i].subs == null) {
        tabs[i].subs = new String[0];
      }
    }
    _tabs = tabs;
    clampSelection();
    _leftHeight = -1;
    requestTab();
  }

  private static TabDef[] getTabs() {
    if (_tabs == null) {
      _tabs = new TabDef[0];
    }
    return _tabs;
  }

  /**
   * Returns an empty array when the tab index is out of range, so callers can loop without checks.
   */
  private static String[] getCurrentSubs() {
    TabDef[] tabs = getTabs();
    if (_tabIdx < 0 || _tabIdx >= tabs.length || tabs[_tabIdx] == null || tabs[_tabIdx].subs == null) {
      return new String[0];
    }
    return tabs[_tabIdx].subs;
  }

  /**
   * For example, three 26 px tabs expanded with two 24 px subs give 3*28 + 2*25 = 134.
   */
  private static int calcLeftHeight() {
    if (_leftHeight >= 0) {
      return _leftHeight;
    }
    _leftHeight = getTabs().length * (tabH() + 2);
    if (_expanded) {
      _leftHeight += getCurrentSubs().length * (subH() + 1);
    }
    return _leftHeight;
  }

  /**
   * Clamps the tab index into the tab list, then the sub index into that tab's subs; an empty list
   * gives 0.
   */
  private static void clampSelection() {
    TabDef[] tabs = getTabs();
    if (tabs.length == 0) {
      _tabIdx = 0;
      _subIdx = 0;
      return;
    }
    if (_tabIdx < 0) {
      _tabIdx = 0;
    }
    if (_tabIdx >= tabs.length) {
      _tabIdx = tabs.length - 1;
    }
    String[] subs = getCurrentSubs();
    if (_subIdx < 0) {
      _subIdx = 0;
    }
    if (subs.length == 0) {
      _subIdx = 0;
    } else if (_subIdx >= subs.length) {
      _subIdx = subs.length - 1;
    }
  }

  /**
   * Three columns get rank, name and value positions; anything else gets four, with the last two
   * measured from the right edge, for example x 0 and w 300 give 18, 62, 178, 264.
   */
  private static int[] getColumnX(int x, int w, String[] columns) {
    if (columns.length == 3) {
      return new int[] { x + 18, x + 82, x + w - 70 };
    }
    return new int[] { x + 18, x + 62, x + w - 122, x + w - 36 };
  }

  /**
   * Empty text becomes "-". Text that is too wide loses one character at a time until it fits with
   * "..." appended, but at least one character is kept, so the result can still exceed maxW.
   */
  private static String fitText(mFont font, String text, int maxW) {
    if (text == null || text.length() == 0) {
      return "-";
    }
    if (font.getWidth(text) <= maxW) {
      return text;
    }
    while (text.length() > 1 && font.getWidth(text + "...") > maxW) {
      text = text.substring(0, text.length() - 1);
    }
    return text + "...";
  }

  /**
   * The rank column and the last column are centred and the rest are left-aligned.
   */
  private static int getColumnAnchor(int index, int count) {
    if (index == 0) {
      return mFont.CENTER;
    }
    if (count == 3 && index == 2) {
      return mFont.CENTER;
    }
    if (count == 4 && index == 3) {
      return mFont.CENTER;
    }
    return mFont.LEFT;
  }

  private static String displayValue(String value, int type) {
    if (type == 1) {
      return "Đang ẩn";
    }
    return value == null || value.length() == 0 ? "-" : value;
  }

  /**
   * Tab 0 is treated as the clan board: no class icons and no row taps.
   */
  private static boolean isClanBoard() {
    return _tabIdx == 0;
  }

  /**
   * Ceiling division with a minimum of 1, for example 15 rows give (15+6)/7 = 3 pages and 0 rows
   * give 1, so the footer never shows "1/0".
   */
  private static int getPageCount() {
    int count = _data != null && _data.rows != null ? _data.rows.length : 0;
    return Math.max(1, (count + RowPerPage - 1) / RowPerPage);
  }

  private static boolean canPrevPage() {
    return _page > 0;
  }

  private static boolean canNextPage() {
    return _page + 1 < getPageCount();
  }

  /**
   * Recomputes only when the popup rectangle changes. The left column starts 6 px in, the
   * separator follows the tab width plus 6, and the table area starts 3 px past it. The cached
   * left height is invalidated too.
   */
  private static void calcLayout() {
    if (_lastPopupX == GameScr.popupX && _lastPopupY == GameScr.popupY
        && _lastPopupW == GameScr.popupW && _lastPopupH == GameScr.popupH) {
      return;
    }
    _lastPopupX = GameScr.popupX;
    _lastPopupY = GameScr.popupY;
    _lastPopupW = GameScr.popupW;
    _lastPopupH = GameScr.popupH;
    _lx = GameScr.popupX + 6;
    _ly = GameScr.popupY + 10;
    _clipH = GameScr.popupH - 20 - 19;
    _sepX = _lx + tabW() + 6;
    _vx = _sepX + 3;
    _vy = GameScr.popupY + 13;
    _vw = GameScr.popupW - (_sepX - GameScr.popupX) - 5;
    _leftHeight = -1;
  }

  /**
   * Uses the tab image when loaded and a filled rectangle otherwise; the label is centred, shifted
   * 2 px right.
   */
  private static void drawBtn(mGraphics g, int x, int y, int w, int h, String text, boolean focus, mFont font) {
    Image img = focus ? GameScr.imgLbtnFocus : GameScr.imgLbtn;
    if (img != null) {
      g.drawImage(img, x, y, 0);
    } else {
      g.setColor(focus ? 0xAD4B4B : 0x635300);
      g.fillRect(x, y, w, h);
    }
    font.drawString(g, text == null ? "" : text, x + w / 2 + 2, y + (h - font.getHeight()) / 2, mFont.CENTER);
  }

  private static void drawBtnScale(mGraphics g, int x, int y, int w, int h, String text, boolean focus, mFont font) {
    Image img = focus ? GameScr.imgbtnlfmini : GameScr.imgbtnlmini;
    if (img != null) {
      g.drawImage(img, x, y, 0);
    } else {
      g.setColor(focus ? 0xAD4B4B : 0x635300);
      g.fillRect(x, y, w, h);
    }
    font.drawString(g, text == null ? "" : text, x + w / 2 + 2, y + (h - font.getHeight()) / 2, mFont.CENTER);
  }

  /**
   * Maps class ids 1 to 6 to small-image ids, with a default for any other id.
   */
  private static short getClassIcon(byte classId) {
    switch (classId) {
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
        return 647;
    }
  }
}
