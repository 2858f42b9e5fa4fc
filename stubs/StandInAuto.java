/*
 * Stand-in game server (not the real server): the part that serves attacks on mobs (a mob loses
 * hp, strikes back, dies and comes back after a while), task hand-in, item use and return to town.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StandInAuto {
	/** Seconds a dead mob stays down. */
	static final int RESPAWN = 5;
	private final StandInServer server;

	StandInAuto(StandInServer server) {
		this.server = server;
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		StandInPlayer p = c.player;
		switch (cmd) {
		case Cmd.ATTACK_MOB:
			attack(c, in.readShort());
			break;
		case Cmd.TASK_HANDIN:
			handIn(c, in.readByte());
			break;
		case Cmd.USE_ITEM:
			use(c, in.readByte());
			break;
		case Cmd.RETURN_TOWN:
			server.log(p, "return to town");
			p.hp = 100;
			server.moveTo(c, 0, 0);
			server.sendMe(c);
			break;
		}
	}

	private void attack(StandInClient c, int mobId) throws IOException {
		StandInPlayer p = c.player;
		for (int[] mob : server.world.mobs) {
			if (mob[StandInWorld.MOB_ID] != mobId || mob[StandInWorld.MOB_MAP] != p.map) {
				continue;
			}
			if (p.hp <= 0 || mob[StandInWorld.MOB_HP] <= 0) {
				server.log(p, "attack on mob " + mobId + " refused");
				return;
			}
			int damage = 20 + p.level * 2;
			mob[StandInWorld.MOB_HP] = Math.max(0, mob[StandInWorld.MOB_HP] - damage);
			if (mob[StandInWorld.MOB_HP] == 0) {
				mob[StandInWorld.MOB_RESPAWN] = server.world.now() + RESPAWN;
			} else {
				// a live mob strikes back
				p.hp = Math.max(0, p.hp - (5 + mob[StandInWorld.MOB_TEMPLATE] * 5));
			}
			server.log(p, "attack mob " + mobId + " for " + damage + ", hp left " + mob[StandInWorld.MOB_HP]);
			for (StandInClient o : server.clients) {
				if (o.player.map == p.map) {
					Message m = new Message(Cmd.ATTACK_MOB);
					m.writer().writeShort(mobId);
					m.writer().writeInt(damage);
					m.writer().writeInt(mob[StandInWorld.MOB_HP]);
					m.writer().writeInt(p.id);
					m.writer().writeInt(p.hp);
					o.send(m);
				}
			}
			return;
		}
		server.log(p, "attack on mob " + mobId + " not on this map");
	}

	/** Hands in the task's current step at its NPC: the next step, or the next task after the last. */
	private void handIn(StandInClient c, int npcId) throws IOException {
		StandInPlayer p = c.player;
		String[] task = server.world.task(p.taskId);
		boolean npcHere = false;
		for (String[] n : server.world.rows("npc")) {
			npcHere |= Integer.parseInt(n[1]) == p.map && Integer.parseInt(n[2]) == npcId;
		}
		String[] npcs = task == null ? new String[0] : task[6].split(";");
		if (!npcHere || p.taskIndex >= npcs.length || Integer.parseInt(npcs[p.taskIndex]) != npcId) {
			server.log(p, "hand-in at npc " + npcId + " refused");
			c.info("Không phải người nhận nhiệm vụ này.");
			return;
		}
		p.taskCount = 0;
		if (++p.taskIndex >= npcs.length) {
			p.taskIndex = 0;
			p.taskId++;
			c.info("Hoàn thành nhiệm vụ " + task[2] + ".");
		}
		server.log(p, "hand-in at npc " + npcId + ": task " + p.taskId + " step " + p.taskIndex);
		server.sendMe(c);
	}

	/** Uses one of the bag slot's stack: a potion heals, a chest gives xu. */
	private void use(StandInClient c, int index) {
		StandInPlayer p = c.player;
		StandInItem it = index >= 0 && index < p.bag.length ? p.bag[index] : null;
		if (it == null) {
			server.log(p, "use of empty slot " + index + " refused");
			return;
		}
		if (it.templateId == 3) {
			p.hp = 100;
		} else if (it.templateId == 5) {
			p.xu += 1000;
		}
		if (--it.quantity <= 0) {
			p.bag[index] = null;
		}
		server.log(p, "use item " + it.templateId + ", " + it.quantity + " left");
		server.sendBag(c);
	}

	/** Dead mobs come back when their time is up. */
	void tick() {
		for (int[] mob : server.world.mobs) {
			if (mob[StandInWorld.MOB_HP] == 0 && server.world.now() >= mob[StandInWorld.MOB_RESPAWN]) {
				mob[StandInWorld.MOB_HP] = mob[StandInWorld.MOB_MAXHP];
				for (StandInClient o : server.clients) {
					if (o.player.map == mob[StandInWorld.MOB_MAP]) {
						try {
							Message m = new Message(Cmd.MOB_LIVE);
							m.writer().writeShort(mob[StandInWorld.MOB_ID]);
							m.writer().writeInt(mob[StandInWorld.MOB_HP]);
							o.send(m);
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}
}
