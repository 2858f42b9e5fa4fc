public final class AutoTuDanh extends Auto {
   /**
    * Saves the current map, zone and position on every update, so auto() can remap back to this
    * spot.
    */
   @Override
   public final void update() {
      super.update();
      this.mapID = TileMap.mapID;
      this.zoneID = TileMap.zoneID;
      this.cx = Char.getMyChar().cx;
      this.cy = Char.getMyChar().cy;
   }

   @Override
   public final void auto() {
      LangCo();
      if (Auto.isMyCharInactive() && Char.isAReMap) {
         Auto.returnTown(true);
      } else {
         this.ressetcPk();
         if (!Auto.isRunning && Char.getMyChar().isHuman) {
            this.idle();
         } else {
            // Attacks here only on the saved map, and only if anyZone is set or the zone matches.
            // Otherwise it remaps to the saved spot when remapping is allowed.
            if (this.mapID == TileMap.mapID && (this.anyZone || this.zoneID == TileMap.zoneID)) {
               this.pickTarget(-1);
               this.attackTarget(-1, -1);
            } else if (Char.isAReMap) {
               this.remap(this.mapID, this.zoneID, this.cx, this.cy);
            }

         }
      }
   }

   @Override
   protected final Mob findTarget(Char character, int param1, int param2, Char other, boolean flag) {
      // Both branches pick the target the same way. The first also calls
      // moveToPosition(param2, flag) when isADanhCVT is set and cxViTri is not empty.
      if (Code.isADanhCVT && Code.cxViTri.size() > 0) {
         this.moveToPosition(param2, flag);
         return Auto.nearestMob(character.cx, character.cy);
      } else {
         return Auto.nearestMob(character.cx, character.cy);
      }
   }

   @Override
   public final String toString() {
      return "T\u1ef1 \u0111\u00e1nh";
   }
}
