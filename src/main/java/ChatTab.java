/**
 * Holds one chat tab as two parallel vectors: the rows of display text and an optional item for
 * each row. addChat adds a sender header row, then the wrapped message lines, each paired with its
 * own clone of the item. addInfo adds wrapped lines with no item. Both methods cap the tab at 50
 * rows and scroll to the bottom only when this tab is showing and was already at its last row.
 */
public final class ChatTab {
   public int type;
   public String ownerName;
   /**
    * Each entry lines up by index with itemContents, so every add or remove must touch both
    * vectors.
    */
   public MyVector contents;
   public MyVector itemContents;
   public long advAD;
   public long lastMessageTime;

   public ChatTab(String ownerName, int type) {
      this.contents = new MyVector();
      this.itemContents = new MyVector();
      this.advAD = 0L;
      this.ownerName = ownerName;
      this.type = type;
      this.lastMessageTime = System.currentTimeMillis();
   }

   public ChatTab() {
      this.contents = new MyVector();
      this.itemContents = new MyVector();
      this.advAD = 0L;
   }

   public final void addChat(String name, String text) {
      this.addChat(name, text, null);
   }

   public final void addChat(String name, String text, Item item) {
      this.lastMessageTime = System.currentTimeMillis();
      boolean scrollDown = false;
      // The test runs before the new rows are added, so the view follows new messages only if it
      // was at the bottom.
      if (GameScr.isPaintMessage && ChatManager.gI().getCurrentChatTab() == this) {
         if (GameScr.indexRow == this.contents.size() - 1) {
            scrollDown = true;
         }
      }

      if (GameScr.useNewTinNhanUI()) {
         this.contents.addElement("@" + name + ":");
      } else {
         // The c3 and c0 prefixes are added only in the old UI.
         this.contents.addElement("c3@" + name + ":");
      }

      this.itemContents.addElement(null);
      // Text is wrapped at a width of 500 in the new UI and 160 in the old one.
      MyVector lines = mFont.tahoma_7_white.splitFontVector(text, GameScr.useNewTinNhanUI() ? 500 : 160);

      for (int i = 0; i < lines.size(); ++i) {
         if (GameScr.useNewTinNhanUI()) {
            this.contents.addElement(lines.elementAt(i));
         } else {
            this.contents.addElement("c0" + lines.elementAt(i));
         }

         // Every wrapped line gets its own clone of the item, so each row can be looked up on its
         // own.
         this.itemContents.addElement(item != null ? item.iclone() : null);
      }

      if (scrollDown) {
         GameScr.gI().scrollDownAlert();
      }

      // For example, 48 rows plus one header and three lines make 52, so the two oldest rows are
      // dropped.
      this.clear();
   }

   public void clear() {
      // at most 50 rows in total, the oldest go first
      while (this.contents.size() > 50) {
         this.contents.removeElementAt(0);
         this.itemContents.removeElementAt(0);
      }

   }

   public final void addInfo(String text) {
      this.lastMessageTime = System.currentTimeMillis();
      boolean scrollDown = false;
      if (GameScr.isPaintMessage && ChatManager.gI().getCurrentChatTab() == this) {
         if (GameScr.indexRow == this.contents.size() - 1) {
            scrollDown = true;
         }
      }

      MyVector lines = mFont.tahoma_7_white.splitFontVector(text, GameScr.useNewTinNhanUI() ? 500 : 160);

      for (int i = 0; i < lines.size(); ++i) {
         this.contents.addElement(lines.elementAt(i));
         this.itemContents.addElement(null);
      }

      if (scrollDown) {
         GameScr.gI().scrollDownAlert();
      }

      this.clear();
   }

   public final Item getItemAt(int index) {
      // An index out of range gives null, the same result as a row with no item.
      return index >= 0 && index < this.itemContents.size() ? (Item)this.itemContents.elementAt(index) : null;
   }
}
