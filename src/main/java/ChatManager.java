/**
 * The chat tabs: one per channel the chat window shows and one per private partner.
 */
public final class ChatManager {
	private static ChatManager instance;
	public static boolean isMessagePt, isMessageClan;
	public MyVector chatTabs = new MyVector();
	private int currentTab;

	public static ChatManager gI() {
		if (instance == null) {
			instance = new ChatManager();
		}
		return instance;
	}

	public final ChatTab getCurrentChatTab() {
		return currentTab < chatTabs.size() ? (ChatTab) chatTabs.elementAt(currentTab) : null;
	}

	public final void removeAllPrivateTabs() {
	}

	public final void removePrivateTab(ChatTab tab) {
	}

	public final void removeFromWaitList(String name) {
	}
}
