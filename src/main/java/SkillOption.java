/**
 * Builds display text for a skill option by putting param into the "#" of the template name. For
 * template ids 62, 64 and 70, param is divided by 1000 first, so 1500 shows as 1.5. The text is
 * built on the first call and cached.
 */
public final class SkillOption {
   public int param;
   public SkillOptionTemplate optionTemplate;
   private String optionString;

   public final String getOptionString() {
      if (this.optionString == null) {
         if (this.optionTemplate.id != 62 && this.optionTemplate.id != 64 && this.optionTemplate.id != 70) {
            this.optionString = NinjaUtil.replace(this.optionTemplate.name, "#", String.valueOf(this.param));
         } else {
            float value = this.param / 1000.0F;
            this.optionString = NinjaUtil.replace(this.optionTemplate.name, "#", String.valueOf(value));
         }
      }

      return this.optionString;
   }
}
