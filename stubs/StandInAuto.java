/*
 * Stand-in game server (not the real server): the part that serves Auto requests.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StandInAuto {
	private final StandInServer server;

	StandInAuto(StandInServer server) {
		this.server = server;
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		server.log(c.player, "request " + cmd + " not served yet");
	}

	void tick() {
	}
}
