/*
 * Builds ShopTable and LevelTable messages by hand, applies them through ShopDataLoader and
 * ExpTable, and reads the effects back from the static weapon, character, profile, upgrade and
 * level tables. It ends with the XP of a training kill. setOverrides(null) sits in a finally
 * block, so the character changes are undone even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravobex.game.net.AccountNetwork;
import org.junit.Test;

/** The shop and level tables the account server sends, applied to the catalogues, the profile and the rewards. */
public class ShopTablesTest {

    @Test
    public void shopAndLevelTablesAreApplied() {
        GwmFolder.use();
        AccountNetwork.ShopTable shop = new AccountNetwork.ShopTable();
        // Two offers for one weapon whose names differ only in case: row 0 sells for 50 cash and 0
        // coins, row 1 for 200 coins over 30 days.
        shop.weapons = new String[] {"m4a1", "M4A1"};
        shop.weaponDays = new int[] {0, 30};
        shop.weaponCoins = new int[] {0, 200};
        shop.weaponCash = new int[] {50, 0};
        shop.characters = new int[] {2};
        shop.characterCoins = new int[] {40};
        shop.statCharacters = new int[] {2};
        shop.statHealth = new float[] {149.6f};
        shop.matchCoinBonus = 25;
        shop.kitHeal = 30;
        shop.vipWeaponNames = new String[] {"M4 GOLD"};
        shop.vipWeaponLevels = new int[] {2};
        shop.upgradeWeapons = new String[] {"M4A1"};
        shop.upgradeTo = new int[] {1};
        shop.upgradeCoins = new int[] {500};
        ShopDataLoader.applyShopTable(shop);
        try {
            Weapon m4 = Weapon.getByName("M4A1");
            // Of the two offers, the coin price is the cheapest positive one; its cash price goes with it.
            assertEquals(200, m4.coin);
            assertEquals(0, m4.cash);
            // MP 412 has no row in the table, so it leaves the shop; character 1 is hidden the
            // same way.
            assertFalse(Weapon.getByName("MP 412").shopVisible);
            PlayerCharacter agent = PlayerCharacter.findById(2);
            assertEquals(40, agent.coin);
            // A health of 149.6 arrives as an hp of 150.
            assertEquals(150, agent.hp);
            assertEquals(0.6f, agent.moveSpeed, 0f);
            assertFalse(PlayerCharacter.findById(1).shopVisible);
            assertEquals(25, PlayerProfile.matchCoinBonus);
            assertEquals(30, PlayerProfile.healthKitHeal);
            assertTrue(PlayerProfile.bagItems[3].contains("M4 GOLD"));
            assertFalse(PlayerProfile.bagItems[1].contains("M4 GOLD"));
            // Level 0 is the starting level, so this finds the row that upgrades to level 1.
            assertEquals(500, WeaponUpgrades.get(m4, 0).coins);
        } finally {
            PlayerCharacter.setOverrides(null);
        }

        AccountNetwork.LevelTable levels = new AccountNetwork.LevelTable();
        levels.xp = new int[] {0, 100, 300};
        levels.coins = new int[] {0, 5, 10};
        ExpTable.load(levels);
        // 299 has passed the 100 threshold but not 300; 5000 XP and level 7 lie past the table, so
        // they get its last row's level and bonus.
        assertEquals(2, ExpTable.levelForXp(299));
        assertEquals(3, ExpTable.levelForXp(5000));
        assertEquals(10, ExpTable.coinBonusForLevel(7));
        // A training match pays the rewards against bots.
        MatchStats stats = new MatchStats();
        stats.training = true;
        stats.addScore(0, "Kill");
        assertEquals(5, stats.getTotalXp());
    }
}
