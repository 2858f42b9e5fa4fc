/*
 * Stand-in game server (not the real server): one client's connection. It does the key exchange,
 * reads each framed request, un-codes it with the key and hands it to the part of the stand-in
 * that serves it; send() codes and frames each reply.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Random;

public final class StandInClient implements Runnable {
	public final StandInServer server;
	public final StandInPlayer player;
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private byte[] key;
	private int curR, curW;

	StandInClient(StandInServer server, Socket socket, StandInPlayer player) throws IOException {
		this.server = server;
		this.socket = socket;
		this.player = player;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = new DataOutputStream(socket.getOutputStream());
	}

	public void run() {
		try {
			// the hello: -27 with an empty payload, in plain
			byte hello = in.readByte();
			in.readUnsignedShort();
			if (hello != Cmd.KEY) {
				throw new IOException("no hello");
			}
			byte[] k = new byte[8];
			new Random().nextBytes(k);
			for (int i = 0; i < k.length; i++) {
				if (k[i] == 0) {
					k[i] = 1;
				}
			}
			synchronized (out) {
				out.writeByte(Cmd.KEY);
				out.writeShort(1 + k.length);
				out.writeByte(k.length);
				// each key byte sent XORed with the one before it
				for (int i = 0; i < k.length; i++) {
					out.writeByte(i == 0 ? k[0] : k[i] ^ k[i - 1]);
				}
				out.flush();
				key = k;
			}
			server.log(player, "key exchange done");
			server.onJoin(this);
			while (true) {
				byte cmd = (byte) (in.readByte() ^ key[r()]);
				int size = ((in.readByte() ^ key[r()]) & 0xff) << 8 | ((in.readByte() ^ key[r()]) & 0xff);
				byte[] data = new byte[size];
				in.readFully(data);
				for (int i = 0; i < size; i++) {
					data[i] ^= key[r()];
				}
				try {
					server.handle(this, cmd, new DataInputStream(new ByteArrayInputStream(data)));
				} catch (Exception e) {
					server.log(player, "bad request " + cmd + ": " + e);
				}
			}
		} catch (IOException e) {
			// the client went away
		}
		close();
	}

	private int r() {
		int i = curR;
		curR = (curR + 1) % key.length;
		return i;
	}

	/** Codes and frames one message: cmd, 2-byte size (or -32, cmd, 4-byte size), payload. */
	public void send(Message m) {
		byte[] data = m.getData();
		synchronized (out) {
			try {
				if (data.length > 0xffff) {
					out.writeByte(code((byte) -32));
					out.writeByte(code(m.command));
					for (int s = 24; s >= 0; s -= 8) {
						out.writeByte(code((byte) (data.length >> s)));
					}
				} else {
					out.writeByte(code(m.command));
					out.writeByte(code((byte) (data.length >> 8)));
					out.writeByte(code((byte) data.length));
				}
				byte[] coded = new byte[data.length];
				for (int i = 0; i < data.length; i++) {
					coded[i] = code(data[i]);
				}
				out.write(coded);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}
	}

	private byte code(byte b) {
		byte c = (byte) (b ^ key[curW]);
		curW = (curW + 1) % key.length;
		return c;
	}

	/** A line of text for the player. */
	public void info(String text) {
		try {
			Message m = new Message(Cmd.SERVER_INFO);
			m.writer().writeUTF(text);
			send(m);
		} catch (IOException e) {
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
		server.onLeave(this);
	}
}
