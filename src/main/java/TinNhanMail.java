/**
 * Keeps the client's mail list in one static vector that every method reads or changes. Server
 * messages enter through onMessage: action 1 rebuilds the whole list through readMailList, which
 * parses each mail's fixed fields, then its optional sender, content and attachment block, and
 * passes the mail to TinNhan.formatMailContentWithAttachments before storing it. Actions 2 and 3
 * set the read or claimed flags of one mail by id. getMails and getUnreadMailCount first prune
 * expired mails, so expiry is applied whenever the list is queried.
 */
public final class TinNhanMail {
   /**
    * Changed in place by every load and delete; getMails returns this same instance, so a caller's
    * reference sees later changes.
    */
   private static final MyVector mails = new MyVector();

   public static final class MailData {
      public int id;
      public String title;
      public String content;
      public String sender;
      public boolean isRead;
      public boolean hasAttachment;
      public boolean attachmentReceived;
      public long receivedAt;
      public long expireAt;
      /**
       * Filled only by readAttachments, with currency entries first and item entries after them,
       * in stream order.
       */
      public MyVector attachments = new MyVector();
      /**
       * Set from attachmentReceived on load and by markMailClaimed; when true, deleteClaimedMails
       * removes the mail.
       */
      public boolean claimed;
   }

   public static final class MailAttachment {
      public int iconId;
      public String label;
      public boolean isCurrency;
      public int amount;
      /**
       * Null for currency attachments and for items whose template lookup failed.
       */
      public Item item;
   }

   private TinNhanMail() {
   }

   public static MyVector getMails() {
      removeExpired();
      return mails;
   }

   public static int getUnreadMailCount() {
      removeExpired();
      int count = 0;

      for (int i = 0; i < mails.size(); i++) {
         MailData data = (MailData)mails.elementAt(i);
         if (data != null && !data.isRead) {
            count++;
         }
      }

      return count;
   }

   public static void markMailRead(int mailId) {
      MailData data = findMail(mailId);
      if (data != null) {
         data.isRead = true;
      }
   }

   public static void markMailClaimed(int mailId) {
      MailData data = findMail(mailId);
      if (data != null) {
         // Also marks the attachment received and the mail read, so it leaves the unread count and
         // qualifies for deleteClaimedMails.
         data.claimed = true;
         data.attachmentReceived = true;
         data.isRead = true;
      }
   }

   public static void deleteMail(int mailId) {
      // Removes only the first mail with this id; an unknown id leaves the list unchanged.
      for (int i = 0; i < mails.size(); i++) {
         MailData data = (MailData)mails.elementAt(i);
         if (data != null && data.id == mailId) {
            mails.removeElementAt(i);
            return;
         }
      }
   }

   public static void deleteAllMails() {
      mails.removeAllElements();
   }

   public static int deleteClaimedMails() {
      int deleted = 0;

      // Walks backwards so that removing index i does not shift entries that are still to be
      // visited.
      for (int i = mails.size() - 1; i >= 0; i--) {
         MailData data = (MailData)mails.elementAt(i);
         // && binds tighter than ||, so a mail is removed when claimed, when its attachment was
         // received, or when it is read and has no attachment; a read mail with an unreceived
         // attachment stays.
         if (data != null && (data.claimed || data.attachmentReceived || !data.hasAttachment && data.isRead)) {
            mails.removeElementAt(i);
            deleted++;
         }
      }

      return deleted;
   }

   public static int getRemainDays(MailData mail) {
      if (mail == null) {
         return 0;
      } else {
         long remain = mail.expireAt - System.currentTimeMillis();
         // Partial days count as a full day
         return remain <= 0L ? 0 : (int)((remain + 86399999L) / 86400000L);
      }
   }

   public static String getAttachmentStatus(MailData mail) {
      // A null mail or a mail without an attachment gives an empty string; otherwise
      // attachmentReceived picks one of two fixed texts.
      if (mail != null && mail.hasAttachment) {
         return mail.attachmentReceived ? "Đã nhận đính kèm" : "Có đính kèm chưa nhận";
      } else {
         return "";
      }
   }

   public static void onMessage(Message msg) {
      try {
         // Any action other than 1, 2 or 3 reads nothing more and is ignored.
         byte action = msg.reader().readByte();
         switch (action) {
            case 1:
               readMailList(msg);
               break;
            case 2:
               markMailRead(msg.reader().readInt());
               break;
            case 3:
               markMailClaimed(msg.reader().readInt());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void readMailList(Message msg) {
      try {
         // Cleared before parsing, so if reading fails partway the list holds only the mails
         // parsed up to that point.
         mails.removeAllElements();
         // Read as an unsigned byte, so one message carries 0 to 255 mails.
         int count = msg.reader().readUnsignedByte();

         for (int i = 0; i < count; i++) {
            MailData mail = new MailData();
            mail.id = msg.reader().readInt();
            mail.title = msg.reader().readUTF();
            mail.isRead = msg.reader().readBoolean();
            mail.hasAttachment = msg.reader().readBoolean();
            mail.attachmentReceived = msg.reader().readBoolean();
            // The claimed flag starts as a copy of the received flag from the server.
            mail.claimed = mail.attachmentReceived;
            mail.receivedAt = msg.reader().readLong();
            mail.expireAt = msg.reader().readLong();
            // Sender, content and attachments are optional trailing fields
            mail.sender = msg.reader().available() > 0 ? msg.reader().readUTF() : "Hệ thống";
            mail.content = msg.reader().available() > 0 ? msg.reader().readUTF() : "";
            if (msg.reader().available() > 0) {
               readAttachments(msg, mail);
               // When an attachment block is present, the server's hasAttachment flag is replaced
               // by whether any attachment was actually kept.
               mail.hasAttachment = mail.attachments.size() > 0;
            }

            // Called after attachments are set, so the formatter sees the final attachment list.
            TinNhan.formatMailContentWithAttachments(mail);
            mails.addElement(mail);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void readAttachments(Message msg, MailData mail) {
      try {
         int currencies = msg.reader().readUnsignedByte();

         for (int i = 0; i < currencies; i++) {
            int iconId = msg.reader().readInt();
            int amount = msg.reader().readInt();
            // Amounts of zero or less are dropped, but both ints were already read, so the stream
            // stays aligned.
            if (amount > 0) {
               mail.attachments.addElement(createCurrencyAttachment(iconId, amount));
            }
         }

         // The item block is optional and follows the currency block.
         if (msg.reader().available() > 0) {
            int itemCount = msg.reader().readUnsignedByte();

            for (int i = 0; i < itemCount; i++) {
               MailAttachment itemAttachment = readItemAttachment(msg);
               if (itemAttachment != null) {
                  mail.attachments.addElement(itemAttachment);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static MailAttachment readItemAttachment(Message msg) throws Exception {
      // Field order on the wire: template id, upgrade, lock, expiry, sys, options, then quantity.
      short templateId = msg.reader().readShort();
      int upgrade = msg.reader().readByte();
      boolean lock = msg.reader().readBoolean();
      long expires = msg.reader().readLong();
      int sys = msg.reader().readByte();
      int optionCount = msg.reader().readUnsignedByte();
      MyVector options = new MyVector();

      for (int i = 0; i < optionCount; i++) {
         int optionId = msg.reader().readUnsignedByte();
         int param = msg.reader().readInt();
         // Options with an id outside the template array, or read while no templates are loaded,
         // are skipped after their bytes are consumed.
         if (GameScr.iOptionTemplates != null && optionId >= 0 && optionId < GameScr.iOptionTemplates.length) {
            options.addElement(new ItemOption(optionId, param));
         }
      }

      // Passed on unclamped; createItemAttachment raises an item quantity of 0 to 1.
      int quantity = msg.reader().readUnsignedShort();
      return createItemAttachment(templateId, quantity, upgrade, sys, lock, expires, options);
   }

   private static MailAttachment createCurrencyAttachment(int iconId, int amount) {
      MailAttachment attachment = new MailAttachment();
      attachment.isCurrency = true;
      attachment.iconId = iconId;
      attachment.amount = amount;
      attachment.label = NinjaUtil.numberToString(String.valueOf(amount));
      return attachment;
   }

   private static MailAttachment createItemAttachment(short templateId, int quantity, int upgrade, int sys, boolean lock, long expires, MyVector options) {
      MailAttachment attachment = new MailAttachment();
      ItemTemplate template = ItemTemplates.get(templateId);
      // Without a template the attachment shows the template id as its icon and has no Item.
      if (template == null) {
         attachment.iconId = templateId;
         attachment.label = quantity > 1 ? String.valueOf(quantity) : "";
         return attachment;
      } else {
         Item item = new Item();
         item.template = template;
         item.itemId = templateId;
         item.typeUI = 3;
         // A quantity of 0 becomes 1, and the label stays empty unless the quantity is above 1.
         item.quantity = Math.max(1, quantity);
         item.upgrade = upgrade;
         item.sys = sys;
         item.isLock = lock;
         // An expiry of 0 is stored as -1.
         item.expires = expires == 0L ? -1L : expires;
         // An empty option list is stored as null.
         item.options = options != null && options.size() > 0 ? options : null;
         attachment.iconId = template.iconID;
         attachment.label = item.quantity > 1 ? String.valueOf(item.quantity) : "";
         attachment.item = item;
         return attachment;
      }
   }

   private static MailData findMail(int mailId) {
      for (int i = 0; i < mails.size(); i++) {
         MailData data = (MailData)mails.elementAt(i);
         if (data != null && data.id == mailId) {
            return data;
         }
      }

      return null;
   }

   private static void removeExpired() {
      long now = System.currentTimeMillis();

      for (int i = mails.size() - 1; i >= 0; i--) {
         MailData data = (MailData)mails.elementAt(i);
         // An expireAt of zero or less never expires.
         if (data != null && data.expireAt > 0L && data.expireAt <= now) {
            mails.removeElementAt(i);
         }
      }
   }
}
