/**
 * One kind of item, read from /data/items.txt by ItemTemplates.
 */
public final class ItemTemplate {
	public short id;
	public int type;
	public String name;
	public short iconID;
}
