/*
 * Holds kill-streak rewards and a per-level XP and coin-bonus table, filled once on first use.
 * ensureLoaded runs before every public read. It fills the rewards from ExpConfig.xml and, if no
 * server table has been set, fills the levels from ExpLevelConfig.xml or from a formula. load
 * swaps in the server's level arrays. The read methods clamp their level argument into the table.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.ObjectMap;
import com.bravobex.game.net.AccountNetwork;

public abstract class ExpTable {

    /* a tabela de niveis que vem do servidor substitui a dos xml do assets */
    public static void load(AccountNetwork.LevelTable table) {
        // A null or empty server table keeps whatever levels are already loaded.
        if (table == null || table.xp == null || table.xp.length == 0) return;
        // Runs first so the rewards map and the default arrays already exist before the server
        // arrays replace the level ones.
        ensureLoaded();

        int levels = table.xp.length;
        xpLevels = table.xp.clone();
        // Coin bonuses are kept only when their count matches the XP count; otherwise every level
        // gets a bonus of zero.
        coinBonuses = table.coins != null && table.coins.length == levels
            ? table.coins.clone() : new int[levels];
    }

    private static ObjectMap rewards;

    public static class Reward {
        public int xp, coin;
        public int cash;
        public int xpAi, coinAi;
        public int cashAi;
    }

    /* XP acumulado por nivel */
    private static int[] xpLevels;
    /* bonus de moedas por nivel */
    private static int[] coinBonuses;

    /**
     * Returns the highest level whose cumulative XP threshold is reached, never less than 1. With
     * the formula table [0, 1000, 4000, 9000, ...], 5000 XP passes indices 1 and 2 but not 3, so
     * the result is level 3.
     */
    public static int levelForXp(int xp) {
        ensureLoaded();
        int level = 1;
        for (int i = 1; i < xpLevels.length; i++) if (xp >= xpLevels[i]) level = i + 1;
        return level;
    }

    public static int coinBonusForLevel(int level) {
        ensureLoaded();
        // Clamps the level into 1..levelCount, so 0 or a negative level reads the first entry and
        // an oversized one reads the last.
        return coinBonuses[Math.max(1, Math.min(level, xpLevels.length)) - 1];
    }

    public static int xpForLevel(int level) {
        ensureLoaded();
        return xpLevels[Math.max(1, Math.min(level, xpLevels.length)) - 1];
    }

    private static void ensureLoaded() {
        // rewards doubles as the loaded-once flag, so the files are read at most once.
        if (rewards != null) return;
        rewards = new ObjectMap();

        FileHandle file = Gdx.files.internal("gwm/Config/ExpConfig.xml");
        if (file.exists()) {
            XmlSheet sheet = XmlSheet.load(file);
            for (String[] row : sheet.rows) {
                // Rows are keyed by the trimmed KILLSTREAK cell, and rows with a blank key are
                // skipped. Numeric cells are read as floats and then truncated to int.
                String key = sheet.cell(row, "KILLSTREAK").trim();
                if (key.isEmpty()) continue;

                Reward reward = new Reward();
                reward.xp = (int) sheet.cellFloat(row, "XP", 0);
                reward.coin = (int) sheet.cellFloat(row, "Coin", 0);
                reward.xpAi = (int) sheet.cellFloat(row, "XPAI", 0);
                reward.coinAi = (int) sheet.cellFloat(row, "CoinAI", 0);
                rewards.put(key, reward);
            }
        }

        // A server table set by load skips this block.
        if (xpLevels == null) {
            /* sem tabela do servidor: le o ExpLevelConfig.xml, ou sem ele os 40 niveis viram formula quadratica */
            xpLevels = new int[40];
            coinBonuses = new int[40];
            FileHandle levelFile = Gdx.files.internal("gwm/Config/ExpLevelConfig.xml");
            if (levelFile.exists()) {
                XmlSheet levelSheet = XmlSheet.load(levelFile);
                for (String[] row : levelSheet.rows) {
                    int level = (int) levelSheet.cellFloat(row, "Level", 0);
                    // Level numbers outside 1..40 are ignored. Levels that no row names keep zero
                    // XP and zero bonus.
                    if (level < 1 || level > xpLevels.length) continue;
                    xpLevels[level - 1] = (int) levelSheet.cellFloat(row, "XP", 0);
                    coinBonuses[level - 1] = (int) levelSheet.cellFloat(row, "CoinBonus", 0);
                }
            } else {
                // XP for level i+1 is i*i*1000, so level 1 needs 0, level 2 needs 1000 and level
                // 40 needs 1,521,000.
                for (int i = 0; i < xpLevels.length; i++) xpLevels[i] = i * i * 1000;
            }
        }
    }

    public static int levelCount() {
        ensureLoaded();
        return xpLevels.length;
    }

    public static Reward getReward(String key) {
        ensureLoaded();
        Reward reward = (Reward) rewards.get(key);
        // An unknown key gets a fresh all-zero Reward that is not stored. A known key returns the
        // shared instance.
        return reward != null ? reward : new Reward();
    }
}
