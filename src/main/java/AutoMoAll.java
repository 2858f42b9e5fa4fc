/**
 * Uses one bag item over and over on its own thread, pausing 20 ms between uses. It stops when it
 * has used the item quantity times, when getBagNum is no longer positive, or when the current
 * screen is no longer GameScr.
 */
public final class AutoMoAll implements Runnable {
   private final Item item;

   AutoMoAll(Item item) {
      this.item = item;
   }

   @Override
   public final void run() {
      try {
         int used = 0;

         while (true) {
            // The quantity is read again on every pass, so with a quantity of 3 the item is used
            // at most three times.
            if (used < this.item.quantity && Char.getBagNum() > 0) {
               if (GameCanvas.currentScreen instanceof GameScr) {
                  Service.gI().useItem(this.item.indexUI);
                  Thread.sleep(20L);
                  ++used;
                  continue;
               }

               return;
            }

            return;
         }
      } catch (InterruptedException e) {
      }
   }
}
