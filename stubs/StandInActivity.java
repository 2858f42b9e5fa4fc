/*
 * Stand-in game server (not the real server): the part that serves Activity requests.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StandInActivity {
	private final StandInServer server;

	StandInActivity(StandInServer server) {
		this.server = server;
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		server.log(c.player, "request " + cmd + " not served yet");
	}

	void tick() {
	}
}
