/**
 * The chat tabs: one per channel the chat window shows and one per private partner.
 */
public final class ChatManager {
	private static ChatManager instance;
	/** A party or clan line came while another tab was shown; TinNhan clears it on that tab. */
	public static boolean isMessagePt, isMessageClan;
	/** The fixed channels first, in the order of TinNhan's tab rows, then the private ones (type 2). */
	public MyVector chatTabs = new MyVector();
	/** The partners whose private lines came while their conversation was not shown. */
	public MyVector waitList = new MyVector();

	private ChatManager() {
		// system, public, world, clan, party
		int[] types = {5, 0, 3, 4, 1};
		String[] names = {mResources.SERVER_ALERT, mResources.PUBLICCHAT[0], mResources.GLOBALCHAT[0],
				mResources.CLANCHAT[0], mResources.PARTYCHAT[0]};
		for (int i = 0; i < types.length; i++) {
			chatTabs.addElement(new ChatTab(names[i], types[i]));
		}
	}

	public static ChatManager gI() {
		if (instance == null) {
			instance = new ChatManager();
		}
		return instance;
	}

	/** The tab TinNhan shows: a fixed row (0 to 4) or the conversation row (6); else null. */
	public final ChatTab getCurrentChatTab() {
		if (TinNhan.selectedTabIndex == 6) {
			return TinNhan.activePrivateTab;
		}
		// Row 5 and rows above 6 have no tab and give null.
		return TinNhan.selectedTabIndex < 5 ? (ChatTab) chatTabs.elementAt(TinNhan.selectedTabIndex) : null;
	}

	public final void removeAllPrivateTabs() {
		// Goes backwards so that removing a tab does not skip the one after it.
		for (int i = chatTabs.size() - 1; i >= 0; i--) {
			ChatTab tab = (ChatTab) chatTabs.elementAt(i);
			if (tab.type == 2) {
				removePrivateTab(tab);
			}
		}
	}

	public final void removePrivateTab(ChatTab tab) {
		chatTabs.removeElement(tab);
		// Also drops the partner from waitList, so no unread mark outlives the tab.
		removeFromWaitList(tab.ownerName);
	}

	public final void removeFromWaitList(String name) {
		waitList.removeElement(name);
	}
}
