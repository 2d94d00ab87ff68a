/**
 *  Continues the saved game: loads the map and the save, places the hero and starts play
 */
class NewGameThread extends Thread {
   private final IsoRPG game;

   NewGameThread(IsoRPG game) {
      this.game = game;
   }

   public void run() {
      // Marks loading as in progress. The value returns to 1 only after a full load, so both
      // failure paths leave it at 2.
      this.game.loadingState = 2;
      this.game.world.loadMap(false);
      if (this.game.world.loadGame(2)) {
         try {
            this.game.world.initialPlacement = false;
            this.game.world.loadLevel(this.game.world.currentMap);
         } catch (Exception e) {
            this.game.setScreen(4);
            return;
         }

         // Places actor 0 at the coordinates already held in its own position arrays, now inside
         // the freshly loaded level.
         this.game.world
               .actors[0]
               .setPosition(this.game.world.actors[0].posX[0],
                     this.game.world.actors[0].posY[0],
                     this.game.world.actors[0].posZ[0], 0);
         this.game.world.moveMonsters();
         // The grid is a flat array with x outermost: index = x*mapHeight*mapDepth + y*mapDepth +
         // z. With height 10, depth 4 and the hero at (2,3,1) that is 80+12+1 = 93. The old cell
         // byte is kept in stash[0] before it is overwritten below.
         this.game.world.actors[0].stash[0] = this.game.world.grid[(this.game
               .world.actors[0].posX[0] * this.game.world.mapHeight * this.game.world.mapDepth)
               + this.game.world.actors[0].posY[0] * this.game.world.mapDepth
               + this.game.world.actors[0].posZ[0]];
         // Writes cellData.length / 10 - 1 into the hero's cell, for example 19 when cellData
         // holds 200 bytes.
         this.game.world.grid[(this.game.world.actors[0].posX[0] * this.game.world.mapHeight
               * this.game.world.mapDepth)
               + this.game.world.actors[0].posY[0] * this.game.world.mapDepth
               + this.game.world.actors[0].posZ[0]] = (byte) (this.game.world.cellData.length
                     / 10 - 1);
         this.game.world.updateCamera(0);
         this.game.setMode(3);
         this.game.selectedSlot = 65535;
         this.game.menuOpen = false;
         this.game.world.paused = false;
         this.game.phase = 2;
         this.game.setScreen(13);
         this.game.loadingState = 1;
      } else {
         this.game.setScreen(4);
      }

   }
}
