/*
 * Holds one network message: a command byte plus either a buffer for building outgoing data or a
 * read stream over received bytes. The one-argument constructor sets up writing; the two-argument
 * one sets up reading and also passes the command and data to Code.onMessage. The no-argument
 * constructor leaves every stream null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Message {
	public byte command;
	private ByteArrayOutputStream bos;
	private DataOutputStream dos;
	private ByteArrayInputStream bis;
	private DataInputStream dis;
	
	public Message() {
		this.bos = null;
		this.dos = null;
		this.bis = null;
		this.dis = null;
	}

	public Message(byte command) {
		this.bos = null;
		this.dos = null;
		this.bis = null;
		this.dis = null;
		this.command = command;
		this.bos = new ByteArrayOutputStream();
		this.dos = new DataOutputStream(this.bos);
	}
	
	public Message(byte command, byte[] data) {
		this.bos = null;
		this.dos = null;
		this.bis = null;
		this.dis = null;
		this.command = command;
		this.bis = new ByteArrayInputStream(data);
		this.dis = new DataInputStream(this.bis);
		Code.onMessage(command, data);
	}
	
	/**
	 * Only works on messages built for writing; on the other constructors bos is null and this
	 * throws NullPointerException.
	 */
	public final byte[] getData() {
		return this.bos.toByteArray();
	}
	public final DataInputStream reader() {
		return this.dis;
	}

	public final DataOutputStream writer() {
		return this.dos;
	}
	
	public final void cleanup() {
		try {
			if (this.dis != null) {
				this.dis.close();
			}
			// The reader is closed first, the writer only if present, and any IOException is
			// ignored.
			if (this.dos == null) {
				return;
			}
			this.dos.close();
		} catch (IOException ex) {
		}
	}
}
