/**
 * The name and head, body and leg ids of one NPC kind, from /data/npcs.txt.
 */
public final class NpcTemplate {
	public int npcTemplateId;
	public String name;
	public int headId;
	public int bodyId;
	public int legId;
}
