/*
 * Stand-in game server (not the real server): the world it serves, read from a plain text file.
 * One record a line, fields split by '|', '#' starts a comment. Each part of the stand-in reads
 * the kinds of record it serves with rows(kind).
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class StandInWorld {
	public final List<String[]> lines = new ArrayList<String[]>();
	public final List<StandInPlayer> players = new ArrayList<StandInPlayer>();
	public final List<int[]> mobs = new ArrayList<int[]>();
	/** The time the world was loaded; times in the file are seconds relative to it. */
	public final long startTime = System.currentTimeMillis();

	public static final int MOB_MAP = 0, MOB_ID = 1, MOB_TEMPLATE = 2, MOB_X = 3, MOB_Y = 4, MOB_HP = 5, MOB_MAXHP = 6, MOB_RESPAWN = 7;

	public StandInWorld(String path) throws IOException {
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() > 0 && line.charAt(0) != '#') {
				lines.add(line.split("\\|", -1));
			}
		}
		for (String[] f : rows("player")) {
			StandInPlayer p = new StandInPlayer();
			p.id = players.size() + 1;
			p.name = f[1];
			p.level = Integer.parseInt(f[2]);
			p.head = Integer.parseInt(f[3]);
			p.body = Integer.parseInt(f[4]);
			p.leg = Integer.parseInt(f[5]);
			p.classId = Integer.parseInt(f[6]);
			p.clan = f[7];
			p.clanRank = Integer.parseInt(f[8]);
			p.luong = Integer.parseInt(f[9]);
			p.xu = Integer.parseInt(f[10]);
			p.yen = Integer.parseInt(f[11]);
			p.map = Integer.parseInt(f[12]);
			p.zone = Integer.parseInt(f[13]);
			p.x = Integer.parseInt(f[14]);
			p.y = Integer.parseInt(f[15]);
			p.taskId = Integer.parseInt(f[16]);
			p.taskIndex = Integer.parseInt(f[17]);
			p.taskCount = Integer.parseInt(f[18]);
			p.typeba = Integer.parseInt(f[19]);
			players.add(p);
		}
		for (String[] f : lines) {
			StandInPlayer p = f.length > 1 ? player(f[1]) : null;
			if (f[0].equals("bag")) {
				StandInPlayer.add(p.bag, StandInItem.parse(f, 2));
			} else if (f[0].equals("body")) {
				p.body_[Integer.parseInt(f[2])] = StandInItem.parse(f, 3);
			} else if (f[0].equals("box")) {
				StandInPlayer.add(p.box, StandInItem.parse(f, 2));
			} else if (f[0].equals("taskorder")) {
				p.taskOrders.add(f);
			}
		}
		for (String[] f : rows("mob")) {
			int hp = Integer.parseInt(f[6]);
			mobs.add(new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), hp, hp, 0});
		}
	}

	/** Every record of a kind, in file order. */
	public List<String[]> rows(String kind) {
		List<String[]> r = new ArrayList<String[]>();
		for (String[] f : lines) {
			if (f[0].equals(kind)) {
				r.add(f);
			}
		}
		return r;
	}

	/** The task record of an id, or null. */
	public String[] task(int id) {
		String[] task = null;
		for (String[] t : rows("task")) {
			if (Integer.parseInt(t[1]) == id) {
				task = t;
			}
		}
		return task;
	}

	public StandInPlayer player(String name) {
		for (StandInPlayer p : players) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** Seconds since the world was loaded. */
	public int now() {
		return (int) ((System.currentTimeMillis() - startTime) / 1000L);
	}
}
