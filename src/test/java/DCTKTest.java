import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DCTKTest {
	private static DCTK.SessionData room(int type) throws Exception {
		return ((DCTK.SessionData[]) TestHost.get(DCTK.class, "sessionDatas"))[type];
	}

	private static int histCount(int type) throws Exception {
		return ((int[]) TestHost.get(DCTK.class, "histCount"))[type];
	}

	private static void until(Callable<Boolean> c) throws Exception {
		TestHost.waitFor(c);
	}

	/** Opens the board from the menu's entry and paints it once, which lays out its buttons. */
	private static void open() throws Exception {
		room(0).sessionId = room(1).sessionId = 0;
		GameScr.gI().actionPerform(20008, null);
		// Painting into an offscreen image is what fills betX and betY.
		GameScr.gI().paint(new mGraphics(Image.createImage(GameCanvas.w, GameCanvas.h).getGraphics()));
	}

	@Test
	public void boardShowsEachRoomAndItsHistory() throws Exception {
		TestHost.connect();
		open();
		until(() -> room(0).sessionId == 8 && histCount(0) == 7);
		// the Thường tab sits right of the VIP one, 7 pixels below the popup's top
		TestHost.tap(GameScr.popupX + GameScr.popupW / 2 + 20, GameScr.popupY + 12);
		until(() -> room(1).sessionId == 4 && histCount(1) == 3);
		TestHost.tap(GameScr.popupX + GameScr.popupW / 2 - 20, GameScr.popupY + 12);
		assertEquals(0, TestHost.get(DCTK.class, "tabIndex"));
	}

	@Test
	public void betThroughTheInputChangesPotAndStake() throws Exception {
		TestHost.connect();
		open();
		until(() -> room(0).sessionId == 8);
		int[] btn = (int[]) TestHost.get(DCTK.class, "betX");
		// The tap lands 5 pixels inside the first bet button.
		TestHost.tap(btn[0] + 5, ((int[]) TestHost.get(DCTK.class, "betY"))[0] + 5);
		assertSame(GameCanvas.inputDlg, GameCanvas.currentDialog);
		GameCanvas.inputDlg.tfInput.setText("1500");
		GameCanvas.keyPressedz[12] = true;
		TestHost.tick(1);
		// The wait covers the player's stake, the pot and the bet count, since all three come back
		// from the server.
		until(() -> room(0).myBet[DCTK.TIEU] == 1500 && room(0).totalMoney == 1500 && room(0).betCount[DCTK.TIEU] == 1);
		// 200000 − 1500 = 198500.
		assertEquals(198500, Char.getMyChar().xu);
	}

	@Test
	public void settledRoundPaysTheWinnerAndGrowsHistory() throws Exception {
		TestHost.connect("src/test/resources/dctk-world.txt");
		open();
		until(() -> histCount(0) == 2);
		Service.gI().requestDCTKBet((byte) 0, (byte) DCTK.TIEU, 100);
		Service.gI().requestDCTKBet((byte) 0, (byte) DCTK.KIEM, 300);
		// Two bets, 100 on TIEU and 300 on KIEM, are placed, then the test waits for a roll and a
		// third history row.
		until(() -> room(0).rollSum > 0 && histCount(0) == 3);
		boolean tieu = room(0).lastDigit >= 5;
		// The stakes cost 400, and the winning side returns twice its stake. A TIEU win therefore
		// gives 199600 + 200 = 199800, and a KIEM win gives 199600 + 600 = 200200.
		until(() -> Char.getMyChar().xu == 200000 - 400 + (tieu ? 200 : 600));
		// Column 2 of the first history row holds the side that won.
		assertEquals(tieu ? DCTK.TIEU : DCTK.KIEM, ((int[][]) TestHost.get(DCTK.class, "histTK"))[0][2]);
	}
}
