/*
 * Looks item templates up by id, and reads the whole table on the first call to get.
 */
import java.util.Hashtable;

/**
 * The item templates by id, read once from /data/items.txt: id|type|name|iconID.
 */
public final class ItemTemplates {
	private static Hashtable templates;

	public static ItemTemplate get(short id) {
		if (templates == null) {
			// The table is filled locally and then stored, so a parse error leaves templates null
			// and the next call reads it again; an unknown id returns null.
			Hashtable t = new Hashtable();
			String[][] rows = GameScr.readData("/data/items.txt");
			for (int i = 0; i < rows.length; i++) {
				ItemTemplate it = new ItemTemplate();
				it.id = Short.parseShort(rows[i][0]);
				it.type = Integer.parseInt(rows[i][1]);
				it.name = rows[i][2];
				it.iconID = Short.parseShort(rows[i][3]);
				t.put(new Short(it.id), it);
			}
			templates = t;
		}
		return (ItemTemplate) templates.get(new Short(id));
	}
}
