import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class RankingTest {
	private static Ranking.Data data() throws Exception {
		// _data is private and static, and is replaced whenever a board arrives.
		return (Ranking.Data) TestHost.get(Ranking.class, "_data");
	}

	/** Waits for the board of this title. */
	private static Ranking.Data board(final String title) throws Exception {
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Boards arrive asynchronously, so the wait is for this title, not for any board.
				return data().title.equals(title);
			}
		});
		return data();
	}

	private static void tapLeft(int dy) {
		TestHost.tap(GameScr.popupX + 30, GameScr.popupY + 10 + dy);
	}

	/** Taps a row slot; the name the player menu opened on, or null for no menu. */
	private static String tapRow(int slot) throws Exception {
		// showMenu is cleared first so a menu left open cannot count as opened by this tap.
		GameCanvas.menu.showMenu = false;
		// Rows are 24 px high and start 27 px below the popup's top, plus 12 to the middle. Slot 1
		// is at popupY + 63.
		TestHost.tap(GameScr.popupX + 110, GameScr.popupY + 27 + slot * 24 + 12);
		if (!GameCanvas.menu.showMenu) {
			return null;
		}
		MyVector cmds = (MyVector) TestHost.get(GameCanvas.menu, "commands");
		// The player menu always has these three commands in this order, each carrying the same
		// name.
		int[] ids = {12002, 1108041, 110803};
		for (int i = 0; i < ids.length; i++) {
			Command c = (Command) cmds.elementAt(i);
			assertEquals(ids[i], c.idAction);
			assertEquals(((Command) cmds.elementAt(0)).p, c.p);
		}
		GameCanvas.menu.showMenu = false;
		return (String) ((Command) cmds.elementAt(0)).p;
	}

	private static void key(int k) {
		GameCanvas.keyPressedz[k] = true;
		TestHost.tick(1);
	}

	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha is masked off so colours compare as plain RGB.
		return rgb[0] & 0xFFFFFF;
	}

	private static Image paint() {
		Image img = Image.createImage(GameCanvas.w, GameCanvas.h);
		Ranking.paint(new mGraphics(img.getGraphics()));
		return img;
	}

	@After
	public void tearDown() throws Exception {
		TestHost.disconnect();
	}

	@Test
	public void configAndBoardsThroughSession() throws Exception {
		TestHost.connect();
		GameScr.gI().actionPerform(20005, null);
		// tab 0, the clan board, ranked by its value; its rows open no menu
		board("Gia tộc mạnh nhất");
		assertEquals(null, tapRow(0));
		tapLeft(28 + 25 + 12); // sub-tab 1 of tab 0
		board("Gia tộc đông nhất");
		tapLeft(28 + 50 + 12); // tab 1, the players by level
		Ranking.Data d = board("Cao thủ cấp độ");
		assertEquals(16, d.rows.length);
		assertEquals("Phong Vân", d.rows[0].name);
		assertEquals("Bạch Long", tapRow(1));
	}

	@Test
	public void boardWithFiveColumnsPaints() throws Exception {
		// Adding "Điểm" next to "Cấp" gives the clan board a fifth column.
		TestHost.connect(TestHost.world(world -> world.replaceAll(l -> l.replace("Cấp|clans.level", "Cấp;Điểm|clans.level"))));
		GameScr.gI().actionPerform(20005, null);
		assertEquals(5, board("Gia tộc mạnh nhất").columns.length);
		Image img = paint();
		// the first row's box under the header
		assertEquals(0xD49960, pixel(img, GameScr.popupX + 93 + 10, GameScr.popupY + 27 + 2));
	}

	@Test
	public void pagingAndOwnRowMarked() throws Exception {
		TestHost.connect();
		GameScr.gI().actionPerform(20005, null);
		board("Gia tộc mạnh nhất");
		tapLeft(28 + 50 + 12);
		board("Cao thủ cấp độ");
		// Key 6 goes to the next page, and key 4 goes back.
		key(6);
		assertEquals("Tuấn", tapRow(1));
		// Hero's own row (rank 11) is marked and opens no menu on themself
		assertEquals(null, tapRow(3));
		Image img = paint();
		int boxX = GameScr.popupX + 93 + 10, boxY = GameScr.popupY + 27 + 2;
		// The own row's box is yellow; the row above keeps the usual box colour.
		assertEquals(0xFFFF00, pixel(img, boxX, boxY + 3 * 24));
		assertEquals(0xD49960, pixel(img, boxX, boxY + 2 * 24));
		key(6);
		key(6); // past the last page: stays on page 3
		assertEquals("Minh", tapRow(1));
		assertEquals(null, tapRow(2));
		key(4);
		assertEquals("Tuấn", tapRow(1));
	}
}
