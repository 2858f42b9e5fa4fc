import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class AuctionTest {
	@After
	public void tearDown() throws Exception {
		TestHost.disconnect();
	}

	/** Opens the auction popup on a tab from GameScr's menu entry and waits for its list. */
	private static MyVector open(int tab) throws Exception {
		// The tab is set before the action is performed, because the popup opens on the persisted
		// tab.
		DauGiaScr.persistedTab = tab;
		GameScr.gI().actionPerform(20004, null);
		// The list arrives from the server asynchronously, so this polls isLoading for up to five
		// seconds.
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !DauGiaScr.isLoading;
			}
		});
		TestHost.tick(1);
		return DauGiaScr.getListByTab(tab);
	}

	/** A tap on "Chọn", the menu entry at index, then "Có" in the confirmation. */
	private static void choose(int index) {
		// The tap lands on the bottom-left softkey, whose caption the first test asserts is
		// "Chọn". Each later press of key 25 with a tick steps one entry down the menu, and key 5
		// picks the entry.
		TestHost.tap(40, GameCanvas.h - 15);
		for (int i = 0; i < index; i++) {
			GameCanvas.keyPressedz[25] = true;
			TestHost.tick(1);
		}
		GameCanvas.keyPressedz[5] = true;
		TestHost.tick(1);
		// The confirmation dialog's left command is "Có".
		GameCanvas.currentDialog.left.performAction();
	}

	private static DauGiaScr.DauGiaEntry entry(MyVector list, int i) {
		return (DauGiaScr.DauGiaEntry) list.elementAt(i);
	}

	@Test
	public void listShowsTheTabsLots() throws Exception {
		TestHost.connect();
		MyVector clan = open(DauGiaScr.TAB_CLAN);
		assertEquals(2, clan.size());
		DauGiaScr.DauGiaEntry e = entry(clan, 0);
		assertEquals(1001, e.stand.item.itemId);
		assertEquals("Kiếm sắt", e.stand.item.template.name);
		assertEquals(4, e.stand.item.upgrade);
		// For the first clan lot the next bid is 550, the amount bidRaisesPriceAndChargesBidder
		// expects to be charged.
		assertEquals(550, DauGiaScr.getNextBidPrice(e));
		assertTrue(e.hasBid && !e.isMyBid && DauGiaScr.canBid(e));
		assertEquals("Chọn", GameScr.gI().left.caption);
		// "Xem" opens the item's info, and closes it again
		TestHost.tap(GameCanvas.hw, GameCanvas.h - 15);
		assertTrue(GameScr.isPaintItemInfo);
		TestHost.tap(GameCanvas.hw, GameCanvas.h - 15);
		assertTrue(!GameScr.isPaintItemInfo && GameScr.isDauGia);
	}

	@Test
	public void bidRaisesPriceAndChargesBidder() throws Exception {
		TestHost.connect();
		// The luong before bidding is kept in a final local so the anonymous Callable can compare
		// against it.
		final int luong = Char.getMyChar().luong;
		final DauGiaScr.DauGiaEntry e = entry(open(DauGiaScr.TAB_CLAN), 0);
		choose(0);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait covers both the server's charge and the isMyBid flag, since either may
				// arrive after the other.
				return Char.getMyChar().luong == luong - 550 && e.isMyBid;
			}
		});
		assertEquals(550, e.stand.price);
	}

	@Test
	public void buyoutSellsAtBuyoutPriceAndIsWon() throws Exception {
		TestHost.connect();
		final int luong = Char.getMyChar().luong;
		final DauGiaScr.DauGiaEntry e = entry(open(DauGiaScr.TAB_WORLD), 0);
		choose(1);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A finishedAt above zero marks the lot as settled, which a buyout does at once.
				return e.state.finishedAt > 0;
			}
		});
		assertTrue(e.state.iWon);
		// The first world lot's buyout price is 3000, and that is all that is charged.
		assertEquals(luong - 3000, Char.getMyChar().luong);
	}

	@Test
	public void bidWithTooLittleLuongShowsTheServersMessage() throws Exception {
		TestHost.connect();
		final int luong = Char.getMyChar().luong;
		open(DauGiaScr.TAB_WORLD);
		// the fourth lot asks 6500 luong
		TestHost.tap(GameScr.popupX + 60, GameScr.popupY + 34 + 3 * 32 + 16);
		choose(0);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.currentDialog != null;
			}
		});
		// MsgDlg keeps its wrapped lines in a private array, so reflection reads them and joins
		// them with spaces for comparison.
		Field f = MsgDlg.class.getDeclaredField("info");
		f.setAccessible(true);
		assertEquals("Không đủ lượng, cần 6500 lượng.", String.join(" ", (String[]) f.get(GameCanvas.msgdlg)));
		// A refused bid leaves the player's luong untouched.
		assertEquals(luong, Char.getMyChar().luong);
	}

	@Test
	public void unknownTemplateDropsOnlyItsOwnEntry() throws Exception {
		// TestHost.world copies the default world file and appends two lots. One has a template
		// the client does not know, and the assertions expect the tab to keep its other lots,
		// including 3003 appended after it.
		TestHost.connect(TestHost.world(world -> {
			world.add("auction|2|3000|0|900|10|1|0|0|0||99|1|2|0|1|0:5");
			world.add("auction|2|3003|0|900|10|1|0|0|0||4|2|0|0|0|");
		}));
		MyVector event = open(DauGiaScr.TAB_EVENT);
		assertEquals(3, event.size());
		assertEquals(3002, entry(event, 1).stand.item.itemId);
		assertEquals(3003, entry(event, 2).stand.item.itemId);
	}
}
