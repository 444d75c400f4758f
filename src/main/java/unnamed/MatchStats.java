/*
 * Tallies one player's scoring events over nine slots: slots 0 to 7 line up with killTextKeys and
 * killIconKeys, and slot 8 holds the match result. addScore looks up each event's reward in
 * ExpTable and adds XP, coins and cash to that slot. createReward copies the totals into a
 * Network.PlayerReward and load restores them from one.
 */
package unnamed;

import com.bravobex.game.net.Network;

public class MatchStats {
   /**
    * Entries 6 and 7 are the bomb activate and deactivate events; the null in slot 8 means the
    * match result has no kill text or icon.
    */
   public static final String[] killTextKeys = new String[]{"TXT_KILL", "TXT_KILL_HEADSHOT", "TXT_KILL_ASSIST", "TXT_KILL_REVENGE", "TXT_KILL_GRENADE", "TXT_KILL_KNIFE", "TXT_KILLSTREAK_ACTIVE_BOMB", "TXT_KILLSTREAK_DEACTIVE_BOMB", null};
   public static final String[] killIconKeys = new String[]{"F_INGAME_KILL", "F_INGAME_KILL_HEADSHOOT", "F_INGAME_KILL_ASSIST", "F_INGAME_KILL_REVENGE", "F_INGAME_KILL_GRENADE", "F_INGAME_KILL_KNIFE", "F_BOMB_ACTIVE", "F_BOMB_DEACTIVE", null};
   public final int[] counts = new int[9];
   public final int[] xpGains = new int[9];
   public final int[] coinGains = new int[9];
   public final int[] cashGains = new int[9];
   public int result;
   public boolean rewarded;
   /**
    * reset does not clear training, so it carries over between matches.
    */
   public boolean training;

   public static String getIconGroup(int index) {
      // Bomb slots 6 and 7 use "InGameIcon"; every other index uses "GameUI".
      return index != 6 && index != 7 ? "GameUI" : "InGameIcon";
   }

   public void addScore(int index, String scoreType) {
      ExpTable.Reward reward = ExpTable.getReward(scoreType);
      // index must be 0 to 8, or the array access throws.
      ++this.counts[index];
      // training selects the Ai reward fields.
      this.xpGains[index] += this.training ? reward.xpAi : reward.xp;
      this.coinGains[index] += this.training ? reward.coinAi : reward.coin;
      this.cashGains[index] += this.training ? reward.cashAi : reward.cash;
   }

   public int getBombCount() {
      // Bomb activations plus deactivations, slots 6 and 7.
      return this.counts[6] + this.counts[7];
   }

   /**
    * Slot 8 is cleared first, so calling again replaces the result rather than adding to it. 0
    * leaves it empty, 1 counts as a win and any other value as a loss. Example: 2 with mode
    * 2 scores "Lose Bomb".
    */
   public void setMatchResult(int result, int mode) {
      this.result = result;
      this.counts[8] = 0;
      this.cashGains[8] = 0;
      this.coinGains[8] = 0;
      this.xpGains[8] = 0;
      if (result != 0) {
         String statName = result == 1 ? "Win " : "Lose ";
         if (mode == Network.MODE_BOMB) {
            statName = statName + "Bomb";
         } else if (Network.teams(mode)) {
            statName = statName + "Match";
         } else {
            statName = statName + "DM";
         }

         this.addScore(8, statName);
      }

   }

   public void reset() {
      for(int i = 0; i < 9; ++i) {
         this.cashGains[i] = this.coinGains[i] = this.xpGains[i] = this.counts[i] = 0;
      }

      this.result = 0;
      this.rewarded = false;
   }

   public void load(Network.PlayerReward reward) {
      this.reset();
      if (reward != null) {
         int[] count = reward.count;
         // A reward whose count is null or not exactly nine long leaves the stats reset, with
         // result 0; the other arrays are read up to index 8.
         if (count != null && count.length == 9) {
            this.result = reward.result;

            for(int i = 0; i < 9; ++i) {
               this.counts[i] = reward.count[i];
               this.xpGains[i] = reward.xp[i];
               this.coinGains[i] = reward.coin[i];
               this.cashGains[i] = reward.cash[i];
            }
         }
      }

   }

   public Network.PlayerReward createReward(int playerId) {
      Network.PlayerReward reward = new Network.PlayerReward();
      reward.playerId = playerId;
      reward.result = this.result;
      // Clones, so later changes to these stats do not alter the reward already built.
      reward.count = this.counts.clone();
      reward.xp = this.xpGains.clone();
      reward.coin = this.coinGains.clone();
      reward.cash = this.cashGains.clone();
      return reward;
   }

   public int getTotalCoins() {
      int total = 0;

      // The total includes slot 8, the match-result reward.
      for(int gain : this.coinGains) {
         total += gain;
      }

      return total;
   }

   public int getTotalXp() {
      int total = 0;

      for(int gain : this.xpGains) {
         total += gain;
      }

      return total;
   }
}
