/**
 * The command numbers of the protocol, shared by Controller, Service and the stand-in server. A
 * command whose handler reads a leading action byte has one number; its requests carry an action
 * byte too.
 */
public final class Cmd {
	/**
	 * Every command is a byte, so values must stay within -128 to 127 and be distinct, since
	 * Controller switches on them.
	 */
	public static final byte KEY = -27;
	/** Server: the player's own data. */
	public static final byte ME_INFO = 1;
	/** Server: the map with its NPCs, mobs, players and trees. */
	public static final byte MAP_INFO = 2;
	/** Client: move to x, y. Server: another player moved. */
	public static final byte MOVE = 3;
	public static final byte CHANGE_MAP = 4;
	public static final byte CHANGE_ZONE = 5;
	/** Server: a line of text for the player (InfoMe). */
	public static final byte SERVER_INFO = 6;
	/** Server: the players on the map changed. */
	public static final byte MAP_CHARS = 8;
	/**
	 * The five chat commands share one reader; only CHAT_PRIVATE puts the partner's name first.
	 */
	public static final byte CHAT_PUBLIC = 10;
	public static final byte CHAT_WORLD = 11;
	public static final byte CHAT_CLAN = 12;
	public static final byte CHAT_PARTY = 13;
	public static final byte CHAT_PRIVATE = 14;
	/**
	 * Server: a tab type, then the text.
	 */
	public static final byte CHAT_SERVER = 15;
	/** Client: the items of a store (4 = the chest). Server: the chest. */
	public static final byte ITEM_BOX = 16;
	/**
	 * Server: name, level, head and clan, then an online flag followed by map and zone when set.
	 */
	public static final byte PLAYER_INFO = 17;
	/**
	 * Server: the whole member list, which replaces the previous party.
	 */
	public static final byte PARTY = 18;
	/**
	 * MAIL through DCTK are handed whole to their screens' handlers, which read the rest.
	 */
	public static final byte MAIL = 20;
	public static final byte CLAN = 21;
	public static final byte AUCTION_LIST = 22;
	public static final byte AUCTION_BID = 23;
	public static final byte AUCTION_BUYOUT = 24;
	public static final byte AUCTION_UPDATE = 25;
	public static final byte AUCTION_FINISH = 26;
	public static final byte RANKING = 27;
	public static final byte PHUCLOI = 28;
	public static final byte HOATDONG = 29;
	public static final byte DCTK = 30;
	/** Client: attack a mob. Server: a mob was hit (mob id, damage, hp left). */
	public static final byte ATTACK_MOB = 31;
	/** Server: a mob came back. */
	public static final byte MOB_LIVE = 32;
	public static final byte TASK_HANDIN = 33;
	public static final byte USE_ITEM = 34;
	public static final byte RETURN_TOWN = 35;
	/** Server: the bag and the currencies changed. */
	public static final byte BAG = 36;
}
