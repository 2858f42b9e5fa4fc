import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class ClanTest {
	@After
	public void tearDown() throws Exception {
		TestHost.disconnect();
	}

	private static void open(int id) throws Exception {
		ClanList.items = null;
		ClanList.requests = null;
		GameScr.indexRow = 0;
		GameScr.gI().actionPerform(id, null);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ClanList.isLoading;
			}
		});
	}

	/** Taps row i of the open list, then presses the center key. */
	private static void choose(int i, int rowTop) {
		// The row's y is popupY + rowTop + i × ROW_H + 10, ten pixels into row i.
		TestHost.tap(GameScr.popupX + 30, GameScr.popupY + rowTop + i * ClanList.ROW_H + 10);
		GameCanvas.keyPressedz[5] = true;
		TestHost.tick(1);
	}

	@Test
	public void clanlessPlayerSeesListAndApplies() throws Exception {
		final StandInServer s = TestHost.connect("src/test/resources/clan-free.txt");
		open(20002);
		assertEquals(3, ClanList.totalCount);
		assertEquals("Bạch Hạc", ClanList.items[2].clanName);
		assertEquals(4, ClanList.items[2].currentMembers);
		// Clan rows start 35 pixels below the popup's top, and request rows start 30 below it.
		choose(1, 35); // Thiên Kiếm is full: no join command
		assertNull(GameScr.gI().center);
		choose(2, 35);
		assertTrue(ClanList.items[2].isApplied);
		// Once the request is sent, the clan is marked as applied and no further join command is
		// offered.
		assertNull(GameScr.gI().center);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (s.world) {
					return s.clan.clan("Bạch Hạc").requests.size() == 1;
				}
			}
		});
	}

	@Test
	public void acceptingRemovesRequestAndRaisesMemberCount() throws Exception {
		final StandInServer s = TestHost.connect();
		open(20003);
		assertEquals("Minh", ClanList.requests[0].name);
		assertEquals(3, ClanList.requests.length);
		choose(0, 30);
		// Choosing a request opens a menu, whose first entry accepts it.
		assertTrue(GameCanvas.menu.showMenu);
		GameCanvas.keyPressedz[5] = true; // Đồng ý
		TestHost.tick(1);
		assertEquals(2, ClanList.requests.length);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (s.world) {
					return "Long Vân".equals(s.world.player("Minh").clan);
				}
			}
		});
		// Accepting Minh leaves the other two requests on the server.
		assertEquals(2, s.clan.clan("Long Vân").requests.size());
		open(20002);
		// The clan list must be reloaded to show Long Vân's count, raised to 13 by Minh.
		assertEquals(13, ClanList.items[0].currentMembers);
	}

	@Test
	public void scrolledListKeepsItsRowsAndReopensAtTheTop() throws Exception {
		TestHost.connect(TestHost.world(world -> {
			for (int i = 0; i < 6; i++) {
				// Six more requests on top of the world's three make 9, enough to scroll.
				world.add("clanrequest|Long Vân|Khách " + i + "|1|10");
			}
		}));
		open(20003);
		assertEquals(9, ClanList.requests.length);
		// drag the list up to its end, then answer its last row
		GameCanvas.px = GameScr.popupX + 30;
		GameCanvas.py = GameScr.popupY + 150;
		GameCanvas.isPointerDown = true;
		TestHost.tick(1);
		GameCanvas.py -= 200;
		TestHost.tick(1);
		GameCanvas.isPointerDown = false;
		TestHost.tick(1);
		Scroll scr = GameScr.scrMain;
		assertTrue(scr.cmy > 0 && scr.cmy == scr.cmyLim);
		// With the list scrolled to its end, popupH − 20 − 10 − ROW_H is the top of the last
		// visible row, so choosing row 0 from there answers the list's last request.
		choose(0, GameScr.popupH - 20 - 10 - ClanList.ROW_H);
		// The second centre press confirms the answer in the menu.
		GameCanvas.keyPressedz[5] = true;
		TestHost.tick(1);
		assertEquals(8, ClanList.requests.length);
		// With one row fewer, the scroll stays pinned to the new limit rather than jumping.
		assertEquals(scr.cmyLim, scr.cmy);
		GameScr.gI().resetButton();
		open(20003);
		assertEquals(0, scr.cmy);
	}

	@Test
	public void memberWithoutRankIsRefused() throws Exception {
		TestHost.connect("src/test/resources/clan-member.txt");
		open(20003);
		assertEquals(1, ClanList.requests.length);
		// A member without the needed rank gets no left command.
		assertNull(GameScr.gI().left);
		// Performing the accept action directly is refused with a message dialog, and the request
		// list is unchanged.
		GameScr.gI().actionPerform(99903, null);
		assertSame(GameCanvas.msgdlg, GameCanvas.currentDialog);
		assertEquals(1, ClanList.requests.length);
	}
}
