import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.SocketConnection;

/**
 * The network session: the socket, the key that codes every byte after the key exchange, the
 * send queue drained by its one Sender and the Controller that gets each received message.
 */
public final class Session_ME {
	private static Session_ME instance;
	/** Set when a connect was ended on purpose, so its failure is not reported again. */
	public static boolean connectTimedOut;
	public boolean connected, connecting, getKeyComplete;
	public SocketConnection sc;
	public DataInputStream dis;
	private DataOutputStream dos;
	public byte[] key;
	private int curR, curW;
	public Controller messageHandler = new Controller();
	public long timeConnected;
	public int recvByteCount, sendByteCount;
	public String strRecvByteCount = "";
	public Thread collectorThread;
	private MyVector sendQueue;
	private final Sender sender = new Sender(this);

	public static Session_ME gI() {
		if (instance == null) {
			instance = new Session_ME();
		}
		return instance;
	}

	public final boolean isConnected() {
		return connected;
	}

	/** Starts connecting to a "socket://host:port" address on its own thread. */
	public final void connect(String address) {
		// These are reset before the connector thread starts, so no byte of the new session is
		// coded with the old key or cursors.
		key = null;
		getKeyComplete = false;
		curR = curW = 0;
		new Thread(new NetworkConnector(this, address)).start();
	}

	/** Queues a message for the Sender. */
	public final void sendMessage(Message m) {
		sendQueue.addElement(m);
	}

	/**
	 * XORs one received byte with the key at the read cursor, which wraps to 0 at the key's end.
	 * Reading and writing keep separate cursors, so every received byte must pass here exactly
	 * once and in arrival order.
	 */
	public static byte readKey(Session_ME s, byte b) {
		byte r = (byte) (s.key[s.curR++] ^ b);
		if (s.curR >= s.key.length) {
			s.curR = 0;
		}
		return r;
	}

	public static byte writeKey(Session_ME s, byte b) {
		byte r = (byte) (s.key[s.curW++] ^ b);
		if (s.curW >= s.key.length) {
			s.curW = 0;
		}
		return r;
	}

	static void setOutput(Session_ME s, DataOutputStream out) {
		s.dos = out;
	}

	static Sender getSender(Session_ME s) {
		return s.sender;
	}

	/** Writes the hello (-27, empty) straight to the socket, in plain. */
	static void sendHello(Session_ME s, Message m) throws java.io.IOException {
		// The hello goes out uncoded because no key exists yet: the command plus a zero size, 3
		// bytes in all.
		s.dos.writeByte(m.command);
		s.dos.writeShort(0);
		s.dos.flush();
		s.sendByteCount += 3;
	}

	/** Writes one framed message: cmd, 2-byte size, payload, each byte key-coded. */
	static synchronized void sendMessage(Session_ME s, Message m) {
		try {
			byte[] data = m.getData();
			s.dos.writeByte(writeKey(s, m.command));
			// The size goes high byte first. For example, 300 bytes are sent as 0x01 then 0x2C,
			// and only the low 16 bits of a larger length survive.
			s.dos.writeByte(writeKey(s, (byte) (data.length >> 8)));
			s.dos.writeByte(writeKey(s, (byte) data.length));
			for (int i = 0; i < data.length; i++) {
				// This codes the payload in place, so the array returned by getData holds coded
				// bytes afterwards.
				data[i] = writeKey(s, data[i]);
			}
			s.dos.write(data);
			s.dos.flush();
			s.sendByteCount += 3 + data.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static MyVector getSendQueue(Session_ME s) {
		return s.sendQueue;
	}

	static void setSendQueue(Session_ME s, MyVector q) {
		s.sendQueue = q;
	}

	/** Closes the socket and its streams and ends the session's threads. */
	static void disconnect(Session_ME s) {
		s.connected = false;
		s.connecting = false;
		try {
			if (s.dos != null) {
				s.dos.close();
			}
			if (s.dis != null) {
				s.dis.close();
			}
			if (s.sc != null) {
				s.sc.close();
			}
		} catch (Exception e) {
		}
		s.dos = null;
		s.dis = null;
		s.sc = null;
		// Drops unsent messages so none of them go out on a later connection.
		s.sendQueue.removeAllElements();
	}

	public final void close() {
		disconnect(this);
	}
}
