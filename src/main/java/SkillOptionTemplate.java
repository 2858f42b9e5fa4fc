/** An option's id and its text, where "#" stands for the value. */
public final class SkillOptionTemplate {
	public int id;
	public String name;
}
