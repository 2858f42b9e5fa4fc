/**
 * Travels to a map on a worker thread, then can switch zone and walk to a point before it restores
 * the game screen and clears the loading state. run calls TileMap.goToMap, and only if that
 * returns true does it request the zone change, poll it every 100 ms for up to 5 seconds, and then
 * move to the point while the character is alive. The cleanup after the try block runs whether
 * travel succeeded, failed or threw.
 */
public final class AutoGoMap implements Runnable {
   private final int mapID;
   private final int zoneID;
   private final int cx;
   private final int cy;

   /**
    * Zone and coordinates of -1 turn off the zone change and the move, because run checks zoneID
    * >= 0 and cx, cy > 0.
    */
   AutoGoMap(int mapID) {
      this.mapID = mapID;
      this.zoneID = -1;
      this.cx = -1;
      this.cy = -1;
   }

   AutoGoMap(int mapID, int zoneID, int cx, int cy) {
      this.mapID = mapID;
      this.zoneID = zoneID;
      this.cx = cx;
      this.cy = cy;
   }

   @Override
   public final void run() {
      try {
         if (TileMap.goToMap(this.mapID)) {
            if (this.zoneID >= 0 && TileMap.zoneID != this.zoneID) {
               Service.gI().requestChangeZone(this.zoneID, -1);
               // wait up to 5 seconds for the zone change to complete
               long waitUntil = System.currentTimeMillis() + 5000L;

               while (TileMap.zoneID != this.zoneID && System.currentTimeMillis() < waitUntil) {
                  Thread.sleep(100L);
               }
            }

            // Coordinates must be strictly positive, so 0 is also treated as no target point.
            if (this.cx > 0 && this.cy > 0 && !Auto.isDead(Char.getMyChar())) {
               Char.moveToChar(this.cx, this.cy);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The cleanup is reached even when goToMap returns false or an exception was caught.
      System.gc();
      if (Session_ME.gI().connected) {
         GameScr.gI().switchToMe();
      }

      GameCanvas.endDlg();
      GameCanvas.isLoading = false;
   }
}
