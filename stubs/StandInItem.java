/*
 * Stand-in game server (not the real server): an item as the stand-in keeps it and sends it.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public final class StandInItem {
	public int templateId;
	public int quantity = 1;
	public int upgrade;
	public int sys;
	public boolean lock;
	public long expires;
	/** Pairs of option id and value. */
	public int[][] options = new int[0][];

	/** Reads "templateId|quantity|upgrade|sys|lock|opt:param,opt:param" from fields[from..]. */
	public static StandInItem parse(String[] f, int from) {
		StandInItem it = new StandInItem();
		it.templateId = Integer.parseInt(f[from]);
		it.quantity = Integer.parseInt(f[from + 1]);
		it.upgrade = Integer.parseInt(f[from + 2]);
		it.sys = Integer.parseInt(f[from + 3]);
		it.lock = "1".equals(f[from + 4]);
		if (f.length > from + 5 && f[from + 5].length() > 0) {
			String[] opts = f[from + 5].split(",");
			it.options = new int[opts.length][];
			for (int i = 0; i < opts.length; i++) {
				String[] p = opts[i].split(":");
				it.options[i] = new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
			}
		}
		return it;
	}

	public StandInItem copy(int quantity) {
		StandInItem it = new StandInItem();
		it.templateId = templateId;
		it.quantity = quantity;
		it.upgrade = upgrade;
		it.sys = sys;
		it.lock = lock;
		it.expires = expires;
		it.options = options;
		return it;
	}

	/** As Controller.readItem reads it: template id, upgrade, lock, expiry, sys, options, quantity. */
	public static void write(DataOutputStream out, StandInItem it) throws IOException {
		if (it == null) {
			out.writeShort(-1);
			return;
		}
		out.writeShort(it.templateId);
		out.writeByte(it.upgrade);
		out.writeBoolean(it.lock);
		out.writeLong(it.expires);
		out.writeByte(it.sys);
		out.writeByte(it.options.length);
		for (int i = 0; i < it.options.length; i++) {
			out.writeByte(it.options[i][0]);
			out.writeInt(it.options[i][1]);
		}
		out.writeShort(it.quantity);
	}

	public static void writeAll(DataOutputStream out, StandInItem[] items) throws IOException {
		out.writeByte(items.length);
		for (int i = 0; i < items.length; i++) {
			write(out, items[i]);
		}
	}
}
