/**
 * The client's fixed Vietnamese texts.
 */
public final class mResources {
	public static final String ACCEPT = "Đồng ý";
	public static final String CANCEL = "Hủy";
	public static final String YES = "Có";
	public static final String NO = "Không";
	public static final String SELECT = "Chọn";
	public static final String VIEW = "Xem";
	public static final String PLEASEWAIT = "Vui lòng chờ...";
	public static final String LUONG = "Lượng";
	public static final String EMPTY_INFO = "Không có thông tin.";
	/** The name a system message comes under in chat. */
	public static final String SERVER_ALERT = "Hệ thống";

	/** Actions on another player: [3] party invite, [6] player info, [7] private chat. */
	public static final String[] CHAR_ORDER = { "Giao dịch", "Kết bạn", "Thách đấu", "Mời vào nhóm",
			"Xin vào nhóm", "Theo sau", "Xem thông tin", "Nhắn tin" };

	/** Chat channels; [0] is the channel's name. */
	public static final String[] PUBLICCHAT = { "Công cộng" };
	/**
	 * Each channel is a one-element array, read at [0] like PUBLICCHAT.
	 */
	public static final String[] GLOBALCHAT = { "Kênh thế giới" };
	public static final String[] CLANCHAT = { "Gia tộc" };
	public static final String[] PARTYCHAT = { "Chung nhóm" };

	/** Main task: [0] + NPC name + [1] + map name + [2]; [3] when every main task is done. */
	public static final String[] DES_TASK = { "Hãy đến gặp ", " tại ", " để nhận nhiệm vụ.",
			"Bạn đã hoàn thành tất cả nhiệm vụ chính tuyến." };
	public static final String TASK_INPUT_CLASS = "Hãy gia nhập một lớp nhân vật để tiếp tục nhiệm vụ.";

	/** Side task actions by task id; a mob name follows all but GIOITHIEU and KILLBOSS3. */
	public static final String KILL = "Tiêu diệt";
	/**
	 * These are picked by task id, as the comment above says, so each name must keep its meaning.
	 */
	public static final String KILLBOSS = "Tiêu diệt thủ lĩnh";
	public static final String GIOITHIEU = "Giới thiệu bạn bè";
	public static final String KILLBOSS1 = "Tiêu diệt tinh anh";
	public static final String KILLBOSS2 = "Tiêu diệt thủ lĩnh mạnh";
	public static final String KILLBOSS3 = "Tiêu diệt thủ lĩnh bất kỳ";

	/** Hidden quest: the header, then one line for its kind. */
	public static final String noti_hiddenquest = "Nhiệm vụ ẩn:";
	/**
	 * Each line starts with "- " so it lists under noti_hiddenquest; the tests look up these exact
	 * constants.
	 */
	public static final String noti_aggressivepoint = "- Đạt điểm hiếu chiến.";
	public static final String noti_cave = "- Vượt qua hang động.";
	public static final String noti_huntingwildbeast = "- Săn thú hoang.";
	public static final String noti_upgrade = "- Nâng cấp trang bị.";
	public static final String noti_dailyquest = "- Hoàn thành nhiệm vụ hằng ngày.";
	public static final String noti_battlefield = "- Tham gia chiến trường.";
	public static final String noti_sevenbeasts = "- Tiêu diệt thất thú.";
	public static final String noti_luckycard = "- Lật thẻ may mắn.";
}
