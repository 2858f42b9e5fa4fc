import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class SessionTest {
	@After
	public void tearDown() throws Exception {
		TestHost.disconnect();
	}

	@Test
	public void playerAndMapFilledAndRequestAnswered() throws Exception {
		TestHost.connect();
		Char me = Char.getMyChar();
		assertEquals("Hero", me.cName);
		assertEquals("Long Vân", me.cClanName);
		assertEquals(4, me.ctypeClan);
		assertEquals("Kiếm sắt", me.arrItemBag[2].template.name);
		assertEquals(2, me.arrItemBag[2].options.size());
		assertEquals(3, me.arrItemBody[1].upgrade);
		assertEquals(3, me.taskMaint.subNames.length);
		assertEquals(2, me.taskOrders.size());
		assertEquals("Làng Tone", TileMap.mapName);
		assertEquals(4, GameScr.vNpc.size());
		assertEquals(2, GameScr.vCharInMap.size());
		// the task NPC of task 1, step 1 is in the bamboo forest (template 1)
		assertEquals(1, GameScr.getTaskNpcId());
		// a queued request, key-coded both ways, answered from the stand-in's state
		Service.gI().requestChangeMap(1);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TileMap.mapID == 1;
			}
		});
		assertEquals(3, GameScr.vMob.size());
		assertEquals("Rừng Trúc", TileMap.mapName);
	}

	@Test
	public void lostConnectionToldInDialog() throws Exception {
		TestHost.connect();
		// The server is stopped while the session is still open.
		TestHost.server.stop();
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Session_ME.gI().connected && GameCanvas.currentDialog == GameCanvas.msgdlg;
			}
		});
	}

	@Test
	public void failedConnectToldInDialog() throws Exception {
		TestHost.device();
		// Any leftover dialog is cleared first, so that the wait only passes on the one the
		// failure raises.
		GameCanvas.endDlg();
		// Binding port 0 and closing the socket again yields a port with no listener, so the
		// connect is refused.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		Session_ME.gI().connect("socket://127.0.0.1:" + port);
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.currentDialog == GameCanvas.msgdlg;
			}
		});
		assertFalse(Session_ME.gI().connected);
	}

	@Test
	public void updateDataEffDropsEveryFinishedEffect() {
		Mob m = new Mob();
		for (int i = 0; i < 2; i++) {
			DataSkillEff e = new DataSkillEff(0);
			e.wantDetroy = true;
			m.vecEFfect.addElement(e);
		}
		// Both effects are finished and lie next to each other, so the list ending empty shows
		// that removing one does not skip the next.
		m.updateDataEff((byte) -1, -1);
		assertEquals(0, m.vecEFfect.size());
	}
}
