import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

public class ActivityTest {
	/**
	 * Pixel heights of a tab title and a sub title in the left column. Every tap offset is a sum
	 * of them.
	 */
	private static final int TAB = 28, SUB = 22;

	@After
	public void tearDown() throws Exception {
		// Ends the session after each test so the next open starts from a fresh connection.
		TestHost.disconnect();
	}

	private static HoatDong.Data data() throws Exception {
		return (HoatDong.Data) TestHost.get(HoatDong.class, "_data");
	}

	private static String[] lines() throws Exception {
		return (String[]) TestHost.get(HoatDong.class, "_parsedLineTexts");
	}

	/** A tap in the tab column, dy below its top; then waits for content of that type. */
	private static HoatDong.Data tapLeft(int dy, int type) throws Exception {
		// The +10 and +5 put the tap inside the row instead of on its top-left edge.
		TestHost.tap((Integer) TestHost.get(HoatDong.class, "_lx") + 10, (Integer) TestHost.get(HoatDong.class, "_ly") + dy + 5);
		// Also waits for loading to end, so the data returned is the new content and not what was
		// there before.
		TestHost.waitFor(() -> data() != null && data().type == type && !(Boolean) TestHost.get(HoatDong.class, "_isLoading"));
		return data();
	}

	/** The text of the next message shown after r. */
	private static String dialogAfter(Runnable r) throws Exception {
		Object before = TestHost.get(GameCanvas.msgdlg, "info");
		r.run();
		// Compares by reference: a new info array means a new message, even if its text matches
		// the old one.
		TestHost.waitFor(() -> TestHost.get(GameCanvas.msgdlg, "info") != before);
		return String.join(" ", (String[]) TestHost.get(GameCanvas.msgdlg, "info"));
	}

	/** Opens the popup from the menu's entry and waits for the news. */
	private static void show() throws Exception {
		// Closes any open dialog first so the menu action reaches the popup.
		GameCanvas.endDlg();
		GameScr.gI().actionPerform(20007, null);
		TestHost.waitFor(() -> data() != null && data().type == 0);
		// One tick lets the popup lay out before tests read its fields.
		TestHost.tick(1);
	}

	private static void open() throws Exception {
		TestHost.connect();
		show();
	}

	@Test
	public void newsPagesFromStandIn() throws Exception {
		open();
		// the news tab collapsed, then the popup closed and opened again
		tapLeft(0, 0);
		TestHost.tick(1);
		GameScr.gI().resetButton();
		show();
		assertArrayEquals(new String[] {"Cập nhật", "Sự kiện"}, (String[]) TestHost.get(HoatDong.class, "_subsNews"));
		assertEquals("Bản cập nhật mới", lines()[0]);
		// the column grew by the two titles that came in
		assertEquals(3 * TAB + 2 * SUB, TestHost.get(HoatDong.class, "_leftHeight"));
		tapLeft(TAB + SUB, 0);
		TestHost.waitFor(() -> "Sự kiện cuối tuần".equals(lines()[0]));
	}

	@Test
	public void activitiesAndMilestoneClaim() throws Exception {
		open();
		HoatDong.Data d = tapLeft(TAB + 2 * SUB, 2);
		assertEquals(25, d.totalPoint);
		assertEquals("1/2", d.activities[3].count);
		assertEquals(2, d.activities[0].state);
		int xu = Char.getMyChar().xu;
		assertEquals("Nhận", GameScr.gI().left.caption);
		GameScr.gI().left.performAction();
		// The first action asks for confirmation; the message read here is the result shown after
		// confirming.
		assertTrue(dialogAfter(() -> GameCanvas.currentDialog.left.performAction()).contains("5000 xu"));
		TestHost.waitFor(() -> data().type == 2 && data().milestoneClaimed[1]);
		assertEquals(xu + 5000, Char.getMyChar().xu);
		// The claim button is gone once the milestone is claimed.
		assertNull(GameScr.gI().left);
		// a tap on the centre of the 40 milestone's icon on the points bar, six milestones from 0 to 100
		GameCanvas.endDlg();
		int vx = (Integer) TestHost.get(HoatDong.class, "_vx"), vy = (Integer) TestHost.get(HoatDong.class, "_vy"), vw = (Integer) TestHost.get(HoatDong.class, "_vw");
		// The bar spans vx + 10 to vx + vw - 10 in five equal gaps, with 40 at the second gap's
		// end. With vw at 220, that is vx + 90.
		assertTrue(dialogAfter(() -> TestHost.tap(vx + 10 + 2 * (vw - 20) / 5, vy + 19)).contains("cần đạt 40"));
	}

	@Test
	public void checkinToday() throws Exception {
		open();
		tapLeft(TAB + 2 * SUB, 2);
		HoatDong.Data d = tapLeft(2 * TAB + SUB, 3);
		assertEquals(3, d.checkinDay);
		assertEquals(9, d.checkinRewards.length);
		assertEquals("Kiếm sắt", d.checkinRewards[3].item.template.name);
		int[] states = {2, 3, 1, 0};
		for (int i = 0; i < states.length; i++) {
			assertEquals(states[i], d.checkinRewards[i].state);
		}
		int yen = Char.getMyChar().yen;
		GameScr.gI().center.performAction();
		assertTrue(dialogAfter(() -> GameCanvas.currentDialog.left.performAction()).contains("500 yên"));
		TestHost.waitFor(() -> data().type == 3 && data().checkinRewards[2].state == 2);
		assertEquals(yen + 500, Char.getMyChar().yen);
		assertNull(GameScr.gI().center);
	}

	@Test
	public void questsFromTaskData() throws Exception {
		open();
		tapLeft(2 * TAB + 2 * SUB, 4);
		String[] l = lines();
		mFont[] fonts = (mFont[]) TestHost.get(HoatDong.class, "_parsedLineFonts");
		assertEquals("NHIỆM VỤ CHÍNH TUYẾN", l[0]);
		assertEquals("bí kíp rèn vũ khí", l[1]);
		assertEquals("- Gặp Thợ Rèn", l[2]);
		// the current step with its count from the world file
		assertEquals("- Săn Thỏ trắng 2/5", l[3]);
		assertEquals(mFont.tahoma_7_yellow, fonts[3]);
		int vw = (Integer) TestHost.get(HoatDong.class, "_vw");
		for (int i = 5; i < l.length; i++) {
			// Every wrapped line from index 5 on must fit within vw - 8.
			assertTrue(l[i], mFont.tahoma_7_white.getWidth(l[i]) <= vw - 8);
		}
		tapLeft(3 * TAB + SUB, 4);
		java.util.List<String> side = java.util.Arrays.asList(lines());
		assertEquals("Săn sói", side.get(1));
		assertEquals("- Tiêu diệt Sói xám 3/10", side.get(2));
		assertTrue(side.contains("- Tiêu diệt thủ lĩnh Gấu nâu 1/1"));
		// the player's hidden quest, sent with its own info
		assertTrue(side.containsAll(java.util.Arrays.asList(mResources.noti_hiddenquest, mResources.noti_huntingwildbeast)));
	}
}
