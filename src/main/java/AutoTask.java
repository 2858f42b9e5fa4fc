/**
 * An auto-play that goes to the task NPC's map and hands the task in until isDone(Char) says it is
 * done.
 */
public abstract class AutoTask extends Auto {
	/** Done? */
	public abstract boolean isDone(Char c);

	/** Told after each hand-in at the NPC of the given template on the given map. */
	public abstract void onHandIn(Char c, byte npcId, byte mapId);

	public void auto() {
		byte mapId = GameScr.getTaskMapId();
		byte npcId = GameScr.getTaskNpcId();
		// A negative id means there is no task step to hand in, so this tick does nothing.
		if (mapId < 0 || npcId < 0) {
			return;
		}
		try {
			// If the map is not reached yet or the wait is interrupted, the next tick tries again.
			if (!TileMap.goToMap(mapId)) {
				return;
			}
		} catch (InterruptedException e) {
			return;
		}
		for (int i = 0; i < GameScr.vNpc.size(); i++) {
			Npc npc = (Npc) GameScr.vNpc.elementAt(i);
			// Hands in only at the first NPC of the task's template. If no such NPC is on the map,
			// the tick does nothing.
			if (npc.template.npcTemplateId == npcId) {
				Char.moveToChar(npc.cx, npc.cy);
				Service.gI().taskHandIn(npcId);
				onHandIn(Char.getMyChar(), npcId, mapId);
				return;
			}
		}
	}
}
