/**
 * An auto-play that goes to the task NPC's map and hands the task in until advAA(Char) says it is
 * done.
 */
public abstract class As10 extends Auto {
	/** Done? */
	public abstract boolean advAA(Char c);

	/** Told after each hand-in at the NPC of the given template on the given map. */
	public abstract void advAA(Char c, byte npcId, byte mapId);

	public void auto() {
		byte mapId = GameScr.getTaskMapId();
		byte npcId = GameScr.getTaskNpcId();
		if (mapId < 0 || npcId < 0) {
			return;
		}
		try {
			if (!TileMap.advAK(mapId)) {
				return;
			}
		} catch (InterruptedException e) {
			return;
		}
		for (int i = 0; i < GameScr.vNpc.size(); i++) {
			Npc npc = (Npc) GameScr.vNpc.elementAt(i);
			if (npc.template.npcTemplateId == npcId) {
				Char.moveToChar(npc.cx, npc.cy);
				Service.gI().taskHandIn(npcId);
				advAA(Char.getMyChar(), npcId, mapId);
				return;
			}
		}
	}
}
