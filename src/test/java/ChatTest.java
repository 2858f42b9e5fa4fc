import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class ChatTest {
	@After
	public void tearDown() throws Exception {
		TestHost.disconnect();
	}

	private static void waitForLine(final ChatTab tab, final String row) throws Exception {
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tab.contents.contains(row);
			}
		});
	}

	/** The next free player ("Lan") on a plain socket: the hello, the key, then one coded request. */
	private static Socket sendAsLan(Message m) throws Exception {
		Socket s = new Socket("127.0.0.1", TestHost.server.getPort());
		OutputStream out = s.getOutputStream();
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The hello is the KEY command with a zero two-byte length.
		out.write(new byte[] {Cmd.KEY, 0, 0});
		// The reply's command byte and length are skipped, then the key length and the key itself
		// are read.
		in.readByte();
		in.readShort();
		byte[] key = new byte[in.readByte()];
		for (int i = 0; i < key.length; i++) {
			// Each key byte arrives XORed with the previous decoded byte. For example, received
			// bytes 7 and 3 give a key of 7 then 3^7 = 4.
			key[i] = (byte) (in.readByte() ^ (i == 0 ? 0 : key[i - 1]));
		}
		byte[] data = m.getData();
		// A frame is the command byte, a big-endian two-byte length and the payload. A 300-byte
		// payload, for instance, gives length bytes 1 and 44.
		byte[] frame = new byte[data.length + 3];
		frame[0] = m.command;
		frame[1] = (byte) (data.length >> 8);
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		for (int i = 0; i < frame.length; i++) {
			// The whole frame, header included, is XORed with the key cycling from its first byte.
			frame[i] ^= key[i % key.length];
		}
		out.write(frame);
		// The socket is returned open so that Lan stays in the world. The caller closes it only
		// after the client has disconnected.
		return s;
	}

	@Test
	public void channelLineComesBackIntoItsTab() throws Exception {
		TestHost.connect();
		GameScr.gI().onChatFromMe("xin chào", mResources.PUBLICCHAT[0]);
		waitForLine(Controller.chatTab(0, null), "xin chào");
		// a world line linking bag slot 2 comes back with that item's data
		Service.gI().chatWorld("<Kiếm sắt +4>", TinNhan.CHAT_ITEM_SOURCE_BAG, 2);
		ChatTab world = Controller.chatTab(3, null);
		waitForLine(world, "<Kiếm sắt +4>");
		// An item line takes two rows: the sender's name row "@Hero:" and then the text row, which
		// carries the item from bag slot 2.
		assertEquals("@Hero:", world.contents.elementAt(world.contents.size() - 2));
		assertEquals(4, world.getItemAt(world.contents.size() - 1).upgrade);
	}

	@Test
	public void privateLineOpensItsTab() throws Exception {
		TestHost.connect();
		Message m = new Message(Cmd.CHAT_PRIVATE);
		m.writer().writeUTF("Hero");
		m.writer().writeUTF("chào Hero");
		m.writer().writeByte(-1);
		m.writer().writeShort(-1);
		// With the private tabs cleared, the new conversation becomes the sixth tab, at index 5.
		ChatManager.gI().removeAllPrivateTabs();
		Socket lan = sendAsLan(m);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ChatManager.gI().chatTabs.size() == 6;
			}
		});
		ChatTab tab = (ChatTab) ChatManager.gI().chatTabs.elementAt(5);
		assertEquals("Lan", tab.ownerName);
		waitForLine(tab, "chào Hero");
		// the player menu's "Nhắn tin" opens that conversation; a reply comes back into it
		GameScr.gI().actionPerform(12002, "Lan");
		assertEquals(6, TinNhan.selectedTabIndex);
		assertSame(tab, ChatManager.gI().getCurrentChatTab());
		GameScr.gI().onChatFromMe("chào Lan", "Lan");
		waitForLine(tab, "chào Lan");
		// the invite forms a party, so the party channel carries lines
		GameScr.gI().actionPerform(110803, "Lan");
		GameScr.gI().onChatFromMe("đi săn", mResources.PARTYCHAT[0]);
		waitForLine(Controller.chatTab(1, null), "đi săn");
		assertEquals(2, GameScr.vParty.size());
		TestHost.disconnect();
		lan.close();
	}

	@Test
	public void fullTabDropsWholeRowsFromTheFront() {
		TestHost.device();
		ChatTab tab = new ChatTab("x", 0);
		tab.addChat("A", "first");
		for (int i = 0; i < 30; i++) {
			tab.addChat("B", "line " + i);
		}
		// The 31 chats add 62 rows and the tab keeps 50. The 12 rows dropped from the front are
		// whole name-and-text pairs, so A's name row goes with its text.
		assertEquals(50, tab.contents.size());
		assertFalse(tab.contents.contains("@A:"));
	}

	@Test
	public void lineThatFillsTheTabGetsItsBubble() throws Exception {
		TestHost.device();
		ChatTab world = Controller.chatTab(3, null);
		world.contents.removeAllElements();
		world.itemContents.removeAllElements();
		// The 24 chats leave 48 rows. C's two-line message then fills the tab, and the last bubble
		// must still belong to C.
		for (int i = 0; i < 24; i++) {
			world.addChat("B", "line " + i);
		}
		GameScr.gI().actionPerform(20001, null);
		TinNhan.openTab(3, null);
		TestHost.tick(1);
		world.addChat("C", "one\ntwo");
		TestHost.tick(1);
		// vBubbles is private and static in TinNhan, so it is read through reflection with a null
		// target.
		Field f = TinNhan.class.getDeclaredField("vBubbles");
		f.setAccessible(true);
		Object last = ((MyVector) f.get(null)).lastElement();
		Field name = last.getClass().getDeclaredField("rawName");
		name.setAccessible(true);
		assertEquals("C", name.get(last));
	}

	@Test
	public void reopenedWindowSendsNoLineToPublicForAClosedConversation() {
		TestHost.device();
		GameScr.gI().actionPerform(20001, null);
		// Opening Lan's conversation and then resetting the buttons closes the window. It is then
		// reopened.
		TinNhan.openTab(2, Controller.chatTab(2, "Lan"));
		GameScr.gI().resetButton();
		GameScr.gI().actionPerform(20001, null);
		TestHost.tick(1);
		TinNhan._tf.setText("bí mật");
		// The tap at the popup's lower right must send nothing: the text stays in the field.
		TestHost.tap(GameScr.popupX + GameScr.popupW - 30, GameScr.popupY + GameScr.popupH - 20);
		assertEquals("bí mật", TinNhan._tf.getText());
	}
}
