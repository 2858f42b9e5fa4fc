/*
 * Checks that GameScr's Menu softkey opens the menu, that selecting "Xếp hạng" opens the rankings
 * popup with a "Đóng" right command, and that performing that command closes the popup and
 * restores "Menu".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameScrTest {
	@Test
	public void menuCommandOpensAndClosesPopup() throws Exception {
		TestHost.device();
		GameScr.gI().resetButton();
		GameScr.gI().left.performAction();
		assertTrue(GameCanvas.menu.showMenu);
		// the menu's entries as Commands; performing "Xếp hạng" opens the rankings popup
		for (int i = 0; i < 4; i++) {
			// Four presses of key 25 step down to the fifth entry.
			GameCanvas.keyPressedz[25] = true;
			TestHost.tick(1);
		}
		GameCanvas.keyPressedz[5] = true;
		TestHost.tick(1);
		assertTrue(GameScr.isPaintRanking);
		assertEquals("Đóng", GameScr.gI().right.caption);
		GameScr.gI().right.performAction();
		assertFalse(GameScr.isPaintRanking);
		assertEquals("Menu", GameScr.gI().left.caption);
	}
}
