/**
 * One item: its template, where it sits (typeUI, indexUI) and its own state.
 */
public final class Item {
	public ItemTemplate template;
	public int itemId;
	public int indexUI;
	public int typeUI;
	public int quantity = 1;
	public int upgrade;
	public int sys;
	public boolean isLock;
	public long expires = -1L;
	public MyVector options;
	public int indexFrame;

	/**
	 * Copies the fields but shares the options vector. indexFrame is not copied and starts at 0.
	 */
	public final Item iclone() {
		Item it = new Item();
		it.template = template;
		it.itemId = itemId;
		it.indexUI = indexUI;
		it.typeUI = typeUI;
		it.quantity = quantity;
		it.upgrade = upgrade;
		it.sys = sys;
		it.isLock = isLock;
		it.expires = expires;
		it.options = options;
		return it;
	}

	/** Types 0 to 15 are worn on the body. */
	public final boolean isTypeBody() {
		return template != null && template.type >= 0 && template.type < 16;
	}

	/**
	 * Types 29 to 33 inclusive.
	 */
	public final boolean isTypeMounts() {
		return template != null && template.type >= 29 && template.type <= 33;
	}

	public final boolean isTypeNgocKham() {
		return template != null && template.type == 34;
	}

	/** An item with options and no upgrade yet is shown as new. */
	public final boolean isNewitem() {
		return upgrade == 0 && options != null && options.size() > 0;
	}
}
