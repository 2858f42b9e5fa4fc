/*
 * Tests the PhucLoi welfare shop end to end through TestHost. open() connects, sends GameScr's
 * menu action and polls until the shop's static tabs array, read by reflection, is filled. The
 * first test checks the tab layout and runs one exchange: it taps a row's button, confirms the
 * dialog, then polls until the buy count and xu change. The second test simulates a drag that
 * scrolls the list, presses a button where it now shows and reads one painted pixel. Each test
 * connects in open() and tearDown disconnects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class WelfareTest {
	/**
	 * The field is read again on every call, so polling loops see the array once it is assigned;
	 * get(null) works because the field is static.
	 */
	private static PhucLoi.Tab[] tabs() throws Exception {
		Field f = PhucLoi.class.getDeclaredField("tabs");
		f.setAccessible(true);
		return (PhucLoi.Tab[]) f.get(null);
	}

	private static PhucLoi.Package pkg(int t, int s, int r) throws Exception {
		return tabs()[t].subTabs[s].packages[r];
	}

	/** Opens the shop from GameScr's menu entry and waits for its data. */
	private static void open() throws Exception {
		TestHost.connect();
		GameScr.gI().actionPerform(20006, null);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return tabs().length > 0;
			}
		});
	}

	/**
	 * The tabs().length > t check short-circuits, so pkg() does not index the array before the
	 * data has arrived.
	 */
	private static void waitCount(final int t, final int s, final int r, final int n) throws Exception {
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return tabs().length > t && pkg(t, s, r).buyCount == n;
			}
		});
	}

	private static Image paint() {
		Image img = Image.createImage(GameCanvas.w, GameCanvas.h);
		PhucLoi.paint(new mGraphics(img.getGraphics()));
		return img;
	}

	/** The "Mua" button's left edge and the middle of row r's button, on screen, with the list scrolled by cmy. */
	private static int btnX() {
		return GameScr.popupX + GameScr.popupW - 71;
	}

	/**
	 * Rows are 51 pixels apart below a 13-pixel margin, and 25 reaches the row's middle: for r = 4
	 * and cmy = 0 this gives popupY + 13 + 204 + 25 = popupY + 242.
	 */
	private static int btnY(int r, int cmy) {
		return GameScr.popupY + 13 + r * 51 + 25 - cmy;
	}

	@After
	public void tearDown() throws Exception {
		TestHost.disconnect();
	}

	@Test
	public void dataAndExchangeThroughSession() throws Exception {
		open();
		String types = "";
		for (PhucLoi.Tab t : tabs()) {
			for (PhucLoi.SubTab sub : t.subTabs) {
				types += sub.type;
			}
			types += "|" + t.title + "|";
		}
		// Each tab adds its sub-tabs' types and then |title|, so the first tab holds types 0, 0,
		// 1, 2 and the second 3, 4, 5.
		assertEquals("0012|Cửa hàng|345|Quà tặng|", types);
		assertEquals(9, pkg(0, 2, 1).items[0].template.id);
		assertTrue(pkg(1, 0, 0).remainingMs > 0 && !pkg(1, 0, 0).canBuy);
		final Char me = Char.getMyChar();
		final int luong = me.luong, xu = me.xu;
		// the first exchange row's button, then Yes
		TestHost.tap(btnX() + 5, btnY(0, 0));
		GameCanvas.msgdlg.left.performAction();
		waitCount(0, 0, 0, 1);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return me.xu == xu + 5000;
			}
		});
		// The one exchange gave 5000 xu for 10 luong and left no dialog open.
		assertEquals(luong - 10, me.luong);
		assertNull(GameCanvas.currentDialog);
	}

	@Test
	public void pressedButtonLitWhereTheListIsScrolled() throws Exception {
		open();
		paint();
		// drag the six exchange rows up to the end, let go, then press row 4's button where it now shows
		int end = 6 * 51 - (GameScr.popupH - 16);
		GameCanvas.isPointerDown = true;
		GameCanvas.px = btnX() - 10;
		GameCanvas.py = btnY(2, 0);
		// One tick with the pointer down records where the drag starts.
		TestHost.tick(1);
		// This moves 10 pixels past end; the press below assumes the list then rests scrolled by
		// exactly end.
		GameCanvas.py -= end + 10;
		TestHost.tick(1);
		GameCanvas.isPointerDown = false;
		// Releasing for one tick ends the drag, so the next press starts fresh.
		TestHost.tick(1);
		GameCanvas.isPointerDown = true;
		GameCanvas.px = btnX() + 5;
		GameCanvas.py = btnY(4, end);
		TestHost.tick(1);
		Image img = paint();
		int[] rgb = new int[1];
		// This reads one pixel just inside the button's left edge on the pressed row, painted
		// while the pointer is still down.
		img.getRGB(rgb, 0, 1, btnX() + 2, GameCanvas.py, 1, 1);
		GameCanvas.isPointerDown = false;
		// getRGB returns ARGB, so alpha is masked off before comparing.
		assertEquals(0xB7A86A, rgb[0] & 0xFFFFFF);
	}
}
