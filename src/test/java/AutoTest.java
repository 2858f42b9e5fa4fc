import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class AutoTest {
	@After
	public void tearDown() throws Exception {
		Code.stop();
		TestHost.disconnect();
	}

	private static void goTo(int map, int zone, int x, int y) throws Exception {
		// run() is called on this thread and the asserts follow at once, so by the time it returns
		// the player must already be at the spot.
		new AutoGoMap(map, zone, x, y).run();
		assertEquals(map, TileMap.mapID);
		assertEquals(zone, TileMap.zoneID);
		assertEquals(x, Char.getMyChar().cx);
	}

	@Test
	public void tuDanhKillsNearestMobWithHitEffects() throws Exception {
		final StandInServer server = TestHost.connect();
		goTo(1, 2, 230, 250);
		Code.start(new AutoTuDanh());
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The kill is checked on both sides: the server's HP column for mob 0 and the
				// client's own Mob object.
				return mob(server, 0)[StandInWorld.MOB_HP] == 0 && ((Mob) GameScr.vMob.elementAt(0)).isDie();
			}
		});
		// each hit leaves its effect on the mob
		assertTrue(((Mob) GameScr.vMob.elementAt(0)).vecEFfect.size() > 0);
		// the other mobs still stand: the nearest one was the target
		assertEquals(90, mob(server, 2)[StandInWorld.MOB_HP]);
	}

	/**
	 * Looks up the server's row for a mob id by linear search, returning null when no mob has that
	 * id.
	 */
	private static int[] mob(StandInServer server, int id) {
		for (int[] m : server.world.mobs) {
			if (m[StandInWorld.MOB_ID] == id) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void deadPlayerReturnsToTown() throws Exception {
		TestHost.connect();
		goTo(1, 0, 230, 250);
		// HP is zeroed only on the client, and a single auto() pass must bring the player back to
		// map 0 with HP restored by the server.
		Char.getMyChar().cHP = 0;
		new AutoTuDanh().auto();
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TileMap.mapID == 0 && Char.getMyChar().cHP > 0;
			}
		});
	}

	@Test
	public void traNVEndsWhenTaskMovesOn() throws Exception {
		TestHost.connect();
		Code.start(new AutoTraNV());
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Code.current == null;
			}
		});
		// Finishing the task moves the character on to task 2.
		assertEquals(2, Char.getMyChar().ctaskId);
	}

	@Test
	public void traNVWithNoTaskStepStops() throws Exception {
		// This world gives the player no task step, so the routine has to stop by itself rather
		// than loop.
		TestHost.connect("src/test/resources/clan-free.txt");
		Code.start(new AutoTraNV());
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Code.current == null;
			}
		});
	}

	@Test
	public void moAllUsesWholeStack() throws Exception {
		TestHost.connect();
		Item potions = Char.getMyChar().arrItemBag[0];
		// Slot 0 holds a stack of 5 potions, and the slot must end up empty once every one has
		// been used.
		assertEquals(5, potions.quantity);
		new AutoMoAll(potions).run();
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Char.getMyChar().arrItemBag[0] == null;
			}
		});
	}
}
