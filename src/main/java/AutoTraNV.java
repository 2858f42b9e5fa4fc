/**
 * A task that counts as done once the character's ctaskId is above the value captured at
 * construction; handing in does nothing.
 */
public final class AutoTraNV extends AutoTask {
   private int startTaskId = Char.getMyChar().ctaskId;

   @Override
   public final boolean isDone(Char character) {
      return character.ctaskId > this.startTaskId;
   }

   @Override
   public final void onHandIn(Char character, byte param1, byte param2) {
   }

   @Override
   public final String toString() {
      return "Tr\u1ea3 NV";
   }
}
