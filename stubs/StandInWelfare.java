/*
 * Stand-in game server (not the real server): the part that serves Welfare requests.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StandInWelfare {
	private final StandInServer server;

	StandInWelfare(StandInServer server) {
		this.server = server;
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		server.log(c.player, "request " + cmd + " not served yet");
	}

	void tick() {
	}
}
