import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class ActivityTest {
	private static final int TAB = 28, SUB = 22;

	@After
	public void tearDown() throws Exception {
		TestHost.disconnect();
	}

	private static Object get(Object o, String name) throws Exception {
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	private static HoatDong.Data data() throws Exception {
		return (HoatDong.Data) get(HoatDong.class, "_data");
	}

	private static String[] lines() throws Exception {
		return (String[]) get(HoatDong.class, "_parsedLineTexts");
	}

	/** A tap in the tab column, dy below its top; then waits for content of that type. */
	private static HoatDong.Data tapLeft(int dy, int type) throws Exception {
		TestHost.tap((Integer) get(HoatDong.class, "_lx") + 10, (Integer) get(HoatDong.class, "_ly") + dy + 5);
		TestHost.waitFor(() -> data() != null && data().type == type && !(Boolean) get(HoatDong.class, "_isLoading"));
		return data();
	}

	/** The text of the next message shown after r. */
	private static String dialogAfter(Runnable r) throws Exception {
		Object before = get(GameCanvas.msgdlg, "info");
		r.run();
		TestHost.waitFor(() -> get(GameCanvas.msgdlg, "info") != before);
		return String.join(" ", (String[]) get(GameCanvas.msgdlg, "info"));
	}

	private static StandInServer open() throws Exception {
		StandInServer s = TestHost.connect();
		// the stand-in answers only once the tab column has been laid out while loading, as on a first open
		Field f = HoatDong.class.getDeclaredField("_leftHeight");
		f.setAccessible(true);
		f.set(null, -1);
		synchronized (s.world) {
			GameCanvas.endDlg();
			GameScr.gI().actionPerform(20007, null);
			TestHost.tick(1);
		}
		TestHost.waitFor(() -> data() != null && data().type == 0);
		TestHost.tick(1);
		return s;
	}

	@Test
	public void newsPagesFromStandIn() throws Exception {
		open();
		assertArrayEquals(new String[] {"Cập nhật", "Sự kiện"}, (String[]) get(HoatDong.class, "_subsNews"));
		assertEquals("Bản cập nhật mới", lines()[0]);
		// the column grew by the two titles that came in
		assertEquals(3 * TAB + 2 * SUB, get(HoatDong.class, "_leftHeight"));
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
		// the table leaves the graphics as it found them
		mGraphics g = new mGraphics(Image.createImage(GameCanvas.w, GameCanvas.h).getGraphics());
		HoatDong.paint(g);
		assertEquals(0, g.getTranslateY());
		assertEquals(GameCanvas.h, g.g.getClipHeight());

		int xu = Char.getMyChar().xu;
		assertEquals("Nhận", GameScr.gI().left.caption);
		GameScr.gI().left.performAction();
		assertTrue(dialogAfter(() -> GameCanvas.currentDialog.left.performAction()).contains("5000 xu"));
		TestHost.waitFor(() -> data().type == 2 && data().milestoneClaimed[1]);
		assertEquals(xu + 5000, Char.getMyChar().xu);
		assertNull(GameScr.gI().left);
		assertTrue(dialogAfter(() -> Service.gI().requestHoatDongAction(2, 2)).contains("cần đạt 40"));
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
		assertTrue(dialogAfter(() -> Service.gI().requestHoatDongAction(3, 4)).contains("Chưa đến ngày 5"));
	}

	@Test
	public void questsFromTaskData() throws Exception {
		open();
		Char.getMyChar().taskMaint.names[0] = "bảo vệ làng";
		tapLeft(2 * TAB + 2 * SUB, 4);
		String[] l = lines();
		assertEquals("NHIỆM VỤ CHÍNH TUYẾN", l[0]);
		assertEquals("bảo vệ làng", l[1]);
		assertEquals("- Gặp Thợ Rèn", l[2]);
		assertEquals(mFont.tahoma_7_yellow, ((mFont[]) get(HoatDong.class, "_parsedLineFonts"))[2]);
		assertEquals("- Săn Thỏ trắng 0/5", l[3]);
		int vw = (Integer) get(HoatDong.class, "_vw");
		for (int i = 5; i < l.length; i++) {
			assertTrue(l[i], mFont.tahoma_7_white.getWidth(l[i]) <= vw - 8);
		}
		tapLeft(3 * TAB + SUB, 4);
		l = lines();
		assertEquals("Săn sói", l[1]);
		assertEquals("- Tiêu diệt Sói xám 3/10", l[2]);
		assertTrue(java.util.Arrays.asList(l).contains("- Tiêu diệt thủ lĩnh Gấu nâu 1/1"));
	}
}
