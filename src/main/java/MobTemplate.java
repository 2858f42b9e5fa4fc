public final class MobTemplate {
	public int mobTemplateId;
	public String name;
	public int hp;
}
