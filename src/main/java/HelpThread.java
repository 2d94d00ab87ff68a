/**
 *  Builds the help text and the key list, then shows the help screen
 */
class HelpThread extends Thread {
   private final IsoRPG game;

   HelpThread(IsoRPG game) {
      this.game = game;
   }

   public void run() {
      // The localized text is passed first and the key list second. setScreen comes after both, so
      // the screen changes only once both texts have been handed over.
      IsoRPG.setHelpText(this.game, this.game.getText(0, "add_en"));
      // Each line joins one or more string-table entries with commas, then a colon and one more
      // entry. A blank line sets off the final entry.
      IsoRPG.setHelpText(this.game, "\n\n"
            + IsoRPG.getString(36) + ", " + IsoRPG.getString(24) + ": " + IsoRPG.getString(56) + "\n"
            + IsoRPG.getString(37) + ", " + IsoRPG.getString(26) + ": " + IsoRPG.getString(57) + "\n"
            + IsoRPG.getString(38) + ", " + IsoRPG.getString(22) + ": " + IsoRPG.getString(14) + "\n"
            + IsoRPG.getString(35) + ", " + IsoRPG.getString(28) + ": " + IsoRPG.getString(6) + "\n"
            + IsoRPG.getString(34) + ", " + IsoRPG.getString(31) + ", " + IsoRPG.getString(25) + ": " + IsoRPG.getString(13) + "\n"
            + IsoRPG.getString(27) + ": " + IsoRPG.getString(52) + "\n"
            + IsoRPG.getString(29) + ": " + IsoRPG.getString(53) + "\n"
            + IsoRPG.getString(20) + ": " + IsoRPG.getString(48) + "\n"
            + IsoRPG.getString(32) + ": " + IsoRPG.getString(50) + "\n\n"
            + IsoRPG.getString(42));
      this.game.setScreen(8);
   }
}
