/** An item on sale with its price and time window. */
public final class ItemStands {
	public Item item;
	public int price;
	public int timeStart;
	public int timeEnd;
}
