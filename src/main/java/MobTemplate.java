/**
 * The name of one monster kind, from one row of /data/mobs.txt.
 */
public final class MobTemplate {
	public String name;
}
