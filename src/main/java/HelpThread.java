/**
 *  Help
 */
class HelpThread extends Thread {
   private final IsoRPG game;

   HelpThread(IsoRPG game) {
      this.game = game;
   }

   public void run() {
      IsoRPG.setHelpText(this.game, this.game.getText(0, new StringBuffer().append("add_").append("EN".toLowerCase()).toString()));
      IsoRPG
            .setHelpText(this.game,
                  new StringBuffer()
                        .append("\n\n")
                        .append(IsoRPG.getString(36))
                        .append(", ")
                        .append(IsoRPG.getString(24))
                        .append(": ")
                        .append(IsoRPG.getString(56))
                        .append("\n")
                        .append(IsoRPG.getString(37))
                        .append(", ")
                        .append(IsoRPG.getString(26))
                        .append(": ")
                        .append(IsoRPG.getString(57))
                        .append("\n")
                        .append(IsoRPG.getString(38))
                        .append(", ")
                        .append(IsoRPG.getString(22))
                        .append(": ")
                        .append(IsoRPG.getString(14))
                        .append("\n")
                        .append(IsoRPG.getString(35))
                        .append(", ")
                        .append(IsoRPG.getString(28))
                        .append(": ")
                        .append(IsoRPG.getString(6))
                        .append("\n")
                        .append(IsoRPG.getString(34))
                        .append(", ")
                        .append(IsoRPG.getString(31))
                        .append(", ")
                        .append(IsoRPG.getString(25))
                        .append(": ")
                        .append(IsoRPG.getString(13))
                        .append("\n")
                        .append(IsoRPG.getString(27))
                        .append(": ")
                        .append(IsoRPG.getString(52))
                        .append("\n")
                        .append(IsoRPG.getString(29))
                        .append(": ")
                        .append(IsoRPG.getString(53))
                        .append("\n")
                        .append(IsoRPG.getString(20))
                        .append(": ")
                        .append(IsoRPG.getString(48))
                        .append("\n")
                        .append(IsoRPG.getString(32))
                        .append(": ")
                        .append(IsoRPG.getString(50))
                        .append("\n\n")
                        .append(IsoRPG.getString(42))
                        .toString());
      this.game.setScreen(8);
   }
}
