/*
 * Stand-in game server (not the real server): the part that serves Ranking requests. It keeps the
 * ranking boards of its world file (rankboard and rankrow records; tab 0 is the clan board, from
 * the clans StandInClan keeps) and sends the tabs (action 0) and a board ranked by its value,
 * highest first (action 1).
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInRanking {
	private final StandInServer server;

	StandInRanking(StandInServer server) {
		this.server = server;
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		int action = in.readByte();
		if (action == 0) {
			sendConfig(c);
		} else if (action == 1) {
			int tab = in.readByte(), sub = in.readByte();
			sendBoard(c, tab, sub);
		} else {
			server.log(c.player, "ranking: unknown action " + action);
		}
	}

	/** The tabs in the order of their boards, each with its sub-tabs. */
	private void sendConfig(StandInClient c) throws IOException {
		// rankboard|tab|tabName|sub|subName|type|title|col;col|fromPlayers
		Map<String, List<String>> tabs = new LinkedHashMap<String, List<String>>();
		for (String[] b : server.world.rows("rankboard")) {
			String key = b[1] + "|" + b[2];
			if (!tabs.containsKey(key)) {
				tabs.put(key, new ArrayList<String>());
			}
			tabs.get(key).add(b[4]);
		}
		Message m = new Message(Cmd.RANKING);
		DataOutputStream w = m.writer();
		w.writeByte(0);
		w.writeByte(tabs.size());
		for (Map.Entry<String, List<String>> t : tabs.entrySet()) {
			w.writeUTF(t.getKey().substring(t.getKey().indexOf('|') + 1));
			w.writeByte(t.getValue().size());
			for (String s : t.getValue()) {
				w.writeUTF(s);
			}
		}
		c.send(m);
		server.log(c.player, "ranking config: " + tabs.size() + " tabs");
	}

	/** One board: its own rows plus, for a board "from" clans or players, each clan or player with its value; highest first. */
	private void sendBoard(StandInClient c, int tab, int sub) throws IOException {
		String[] board = null;
		for (String[] b : server.world.rows("rankboard")) {
			if (Integer.parseInt(b[1]) == tab && Integer.parseInt(b[3]) == sub) {
				board = b;
			}
		}
		List<String[]> rows = new ArrayList<String[]>();
		if (board != null) {
			// rankrow|tab|sub|name|classId|clan|value
			for (String[] r : server.world.rows("rankrow")) {
				if (Integer.parseInt(r[1]) == tab && Integer.parseInt(r[2]) == sub) {
					rows.add(new String[] {r[3], r[4], r[5], r[6]});
				}
			}
			if (board[8].startsWith("clans.")) {
				// the clans as StandInClan keeps them: the clan, its leader and its level or members
				for (StandInClan.Clan k : server.clan.clans) {
					rows.add(new String[] {k.name, "0", k.leader, String.valueOf(board[8].equals("clans.level") ? k.level : k.members)});
				}
			} else if (board[8].startsWith("players.")) {
				for (StandInPlayer p : server.world.players) {
					int v = board[8].equals("players.level") ? p.level : board[8].equals("players.yen") ? p.yen : p.xu;
					rows.add(new String[] {p.name, String.valueOf(p.classId), p.clan, String.valueOf(v)});
				}
			}
		}
		Collections.sort(rows, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return Long.compare(Long.parseLong(b[3]), Long.parseLong(a[3]));
			}
		});
		Message m = new Message(Cmd.RANKING);
		DataOutputStream w = m.writer();
		w.writeByte(1);
		w.writeByte(board == null ? 0 : Integer.parseInt(board[5]));
		w.writeUTF(board == null ? "" : board[6]);
		String[] cols = board == null ? new String[0] : board[7].split(";");
		w.writeByte(cols.length);
		for (String col : cols) {
			w.writeUTF(col);
		}
		int n = Math.min(rows.size(), 255);
		w.writeByte(n);
		for (int i = 0; i < n; i++) {
			String[] r = rows.get(i);
			w.writeInt(i + 1);
			w.writeByte(Integer.parseInt(r[1]));
			w.writeUTF(r[0]);
			w.writeUTF(r[2]);
			w.writeUTF(r[3]);
		}
		c.send(m);
		server.log(c.player, "ranking board " + tab + "/" + sub + (board == null ? " (none)" : " " + board[6]) + ": " + n + " rows");
	}
}
