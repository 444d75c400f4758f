/*
 * Walks the launch arguments once, left to right, turning recognised flags into static settings on
 * MainGame, with a few going to GameServer and TouchControls. Flags that take a value consume the
 * following element. Unknown arguments are ignored. A flag given twice keeps its last value.
 */
package unnamed;

import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.Network;

public abstract class CommandLineParser {
   public static void parseArgs(String[] args) {
      for(int i = 0; i < args.length; ++i) {
         String arg = args[i];
         // A value flag in the last position fails this check and matches no branch, so it is
         // silently ignored rather than reading past the array.
         boolean hasValue = i + 1 < args.length;
         if (arg.equals("--autohost")) {
            MainGame.autoHost = true;
         } else if (arg.equals("--warmsounds")) {
            MainGame.warmSounds = true;
         } else if (arg.equals("--join") && hasValue) {
            // Advancing i here consumes the value, so the loop's own increment moves past it;
            // "--join h --autohost" handles index 0 with 1, then index 2.
            ++i;
            MainGame.joinAddress = args[i];
         } else if (arg.equals("--screen") && hasValue) {
            ++i;
            MainGame.startScreenName = args[i];
         } else if (arg.equals("--screenshot") && hasValue) {
            ++i;
            MainGame.screenshotPath = args[i];
            MainGame.screenshotMode = true;
         } else if (arg.equals("--weapon") && hasValue) {
            ++i;
            MainGame.startWeapon = args[i];
         } else if (arg.equals("--mode") && hasValue) {
            ++i;
            int mode;
            if (args[i].equalsIgnoreCase("ffa")) {
               mode = Network.MODE_FREE_FOR_ALL;
            } else if (args[i].equalsIgnoreCase("bomb")) {
               mode = Network.MODE_BOMB;
            } else if (args[i].equalsIgnoreCase("knife")) {
               mode = Network.MODE_KNIFE;
            } else if (args[i].equalsIgnoreCase("rounds")) {
               mode = Network.MODE_ROUNDS;
            } else {
               // Any other name, such as "tdm" or a typo, falls back to team deathmatch.
               mode = Network.MODE_TEAM_DEATHMATCH;
            }

            MainGame.modeOverride = mode;
         } else if (arg.equals("--bots") && hasValue) {
            ++i;
            // A non-integer value throws NumberFormatException out of parseArgs, leaving the flags
            // before it already applied and the rest unparsed.
            MainGame.botCount = Integer.parseInt(args[i]);
         } else if (arg.equals("--botback") && hasValue) {
            ++i;
            MainGame.botBack = args[i].toUpperCase();
         } else if (arg.equals("--botlevel") && hasValue) {
            ++i;
            MainGame.botLevel = parseBotLevel(args[i]);
         } else if (arg.equals("--action") && hasValue) {
            ++i;
            MainGame.launchAction = args[i];
         } else if (arg.equals("--shotdelay") && hasValue) {
            ++i;
            MainGame.screenshotDelay = Float.parseFloat(args[i]);
            MainGame.screenshotDelaySet = true;
         } else if (arg.equals("--trace-assets") && hasValue) {
            ++i;
            MainGame.assetTracePath = args[i];
         } else if (arg.equals("--teamnames") && hasValue) {
            ++i;
            // The limit of 2 splits only at the first pipe: "A|B|C" gives ["A", "B|C"], and a
            // value with no pipe gives a one-element array.
            GameServer.debugTeamNames = args[i].split("\\|", 2);
         } else if (arg.equals("--map") && hasValue) {
            ++i;
            MainGame.mapOverride = args[i];
         } else if (arg.equals("--pos") && hasValue) {
            ++i;
            MainGame.startPosition = parsePosition(args[i]);
         } else if (arg.equals("--graphics") && hasValue) {
            ++i;
            MainGame.qualityLevel = parseGraphicsLevel(args[i]);
         } else if (arg.equals("--bench")) {
            MainGame.benchmark = true;
         } else if (arg.equals("--fov") && hasValue) {
            ++i;
            MainGame.fovOverride = Float.parseFloat(args[i]);
         } else if (arg.equals("--sens") && hasValue) {
            ++i;
            MainGame.sensitivityOverride = Float.parseFloat(args[i]);
         } else if (arg.equals("--crosshair") && hasValue) {
            ++i;
            MainGame.crosshairOverride = args[i];
         } else if (arg.equals("--lang") && hasValue) {
            ++i;
            MainGame.languageOverride = args[i];
         } else if (arg.equals("--touch")) {
            TouchControls.active = true;
         }
      }

   }

   /**
    * Maps "easy" to 0 and "hard" to GameServer.BOT_LEVEL_HARD, ignoring case; every other string,
    * including a typo, gives 1.
    */
   private static int parseBotLevel(String level) {
      byte levelIndex;
      if (level.equalsIgnoreCase("easy")) {
         levelIndex = 0;
      } else if (level.equalsIgnoreCase("hard")) {
         levelIndex = GameServer.BOT_LEVEL_HARD;
      } else {
         levelIndex = 1;
      }

      return levelIndex;
   }

   private static float[] parsePosition(String value) {
      String[] parts = value.split(",");
      // Up to five comma-separated numbers fill the slots in order; missing slots stay 0 and extra
      // parts are dropped, so "1, 2,3" gives [1, 2, 3, 0, 0]. A non-numeric part throws.
      float[] sample = new float[5];

      for(int i = 0; i < Math.min(5, parts.length); ++i) {
         sample[i] = Float.parseFloat(parts[i].trim());
      }

      return sample;
   }

   /**
    * "low" gives 0 and "medium" gives 1, ignoring case; any other string, such as "high" or a
    * typo, gives 2.
    */
   private static int parseGraphicsLevel(String level) {
      byte levelIndex;
      if (level.equalsIgnoreCase("low")) {
         levelIndex = 0;
      } else if (level.equalsIgnoreCase("medium")) {
         levelIndex = 1;
      } else {
         levelIndex = 2;
      }

      return levelIndex;
   }
}
