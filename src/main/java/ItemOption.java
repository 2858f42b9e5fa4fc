/**
 * An option whose getOptionString puts param in place of each '#' in its template's name.
 */
public final class ItemOption {
	public int param;
	public SkillOptionTemplate optionTemplate;

	public ItemOption() {
	}

	public ItemOption(int optionTemplateId, int param) {
		this.optionTemplate = GameScr.iOptionTemplates[optionTemplateId];
		this.param = param;
	}

	public final String getOptionString() {
		return NinjaUtil.replace(optionTemplate.name, "#", String.valueOf(param));
	}
}
