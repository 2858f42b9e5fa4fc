/*
 * Reads framed messages from the session's input stream in a loop, decodes them through the
 * session key once one is set, and passes each to the session's handler, except key messages,
 * which install the key. A frame is a command byte then a length, normally two bytes; a command of
 * -32 means the real command and a four-byte length follow. When the loop ends on any exception, a
 * session still marked connected reports the failure and is disconnected.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class MessageCollector implements Runnable {
	private Session_ME session;
	
	MessageCollector(Session_ME session) {
		this.session = session;
	}
	@Override
	public final void run() {
		try {
			while (session.isConnected()) {
				byte cmd = session.dis.readByte();
				if (session.getKeyComplete) {
					cmd = Session_ME.readKey(session,cmd);
				}
				int size;
				if (cmd == -32) {
					cmd = session.dis.readByte();
					if (session.getKeyComplete) {
						cmd = Session_ME.readKey(session,cmd);
					}
					final byte b1 = Session_ME.readKey(session,session.dis.readByte());
					final byte b2 = Session_ME.readKey(session,session.dis.readByte());
					final byte b3 = Session_ME.readKey(session,session.dis.readByte());
					final byte b4 = Session_ME.readKey(session,session.dis.readByte());
					// Big-endian assembly, so bytes 00 00 01 2C give a size of 300.
					size = ((b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | (b4 & 0xFF));
				}
				else if (session.getKeyComplete) {
					final byte b1 = session.dis.readByte();
					final byte b2 = session.dis.readByte();
					size = (((Session_ME.readKey(session,b1) & 0xFF) << 8) | (Session_ME.readKey(session,b2) & 0xFF));
				} else {
					size = session.dis.readUnsignedShort();
				}
				
				if (size < 0) {
					throw new IOException();
				}
				// Buffers are capped at 1024 bytes, and data is read in chunks until size bytes
				// arrive or the stream ends.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 1024));
				byte[] chunk = new byte[Math.min(size, 1024)];
				int num_byte_read = 0;
				int sum_byte_read = 0;
				while (num_byte_read != -1 && sum_byte_read < size) {		
					num_byte_read = this.session.dis.read(chunk, 0, Math.min(chunk.length, size - sum_byte_read));
					if (num_byte_read > 0) {
						buffer.write(chunk, 0, num_byte_read);
						sum_byte_read += num_byte_read;
						this.session.recvByteCount += num_byte_read + (sum_byte_read == num_byte_read ? 5 : 0);
						int byteRead = Session_ME.gI().recvByteCount + Session_ME.gI().sendByteCount;
						// Shown in KB with one rough decimal: 2560 bytes gives 2560 / 1024 = 2 and
						// 512 / 102 = 5, so "2.5Kb".
						this.session.strRecvByteCount = byteRead / 1024 + "." + byteRead % 1024 / 102 + "Kb";
					}
				}
				// A stream that ends early leaves the total short; the exception leaves the loop
				// and goes to disconnect handling.
				if (sum_byte_read < size) {
					throw new IOException();
				}
				byte[] data = buffer.toByteArray();
				if (this.session.getKeyComplete) {
					for (int i = 0; i < data.length; ++i) {
						data[i] = Session_ME.readKey(this.session,data[i]);
					}
				}
				final Message msg = new Message(cmd, data);
				try {
					// Exceptions from handling are only printed, so one bad message does not stop
					// the read loop.
					if (msg.command == Cmd.KEY) {
						getKey(msg);
					}
					else {
						session.messageHandler.onMessage(msg);
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		
		}
		catch (Exception e) {
			
		}
		if (session.connected) {
			if (session.messageHandler != null) {
				long timeDead = System.currentTimeMillis() - session.timeConnected;
				// onDisconnected is reported only when the connection lived over 500 ms;
				// onConnectionFail is reported either way.
				if (timeDead > 500L) {
					session.messageHandler.onDisconnected();
				}
				session.messageHandler.onConnectionFail();
			}
			if (session.sc != null) {
				Session_ME.disconnect(session);
			}
		}
	}
	
	private void getKey(final Message message) {
		try {
			final byte len_key = message.reader().readByte();
			this.session.key = new byte[len_key];
			for (int i = 0; i < len_key; ++i) {
				this.session.key[i] = message.reader().readByte();
			}
			// each key byte is chained with the previous one by XOR
			for (int j = 0; j < this.session.key.length - 1; ++j) {
				// For example the key 1, 2, 4 becomes 1, 3, 7, since each byte uses the already
				// updated byte before it.
				this.session.key[j + 1] ^= this.session.key[j];
			}
			// From here on, every later frame's command, length and body pass through readKey.
			this.session.getKeyComplete = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
