/*
 * Runs the static PlayerProfile through one full cycle: preferences are saved, altered and
 * reloaded, then a server profile replaces them, and the result becomes a SaveLoadout message and
 * a serialized string. The steps share static fields, so their order is part of the test. The
 * server data is chosen so each rule shows up once: an unowned weapon, an empty slot, a bag that
 * is not owned and one timed item.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravobex.game.net.AccountNetwork;
import org.junit.Before;
import org.junit.Test;

/** The player profile: kept in the preferences, replaced by the account server's, sent back as a loadout. */
public class PlayerProfileTest {

    @Before
    public void useTestData() {
        GwmFolder.use();
    }

    @Test
    public void savedLoadedAndReplacedByTheServerProfile() {
        PlayerProfile.load();
        PlayerProfile.playerName = "Ana";
        PlayerProfile.mouseSensitivity = 2.5f;
        PlayerProfile.clearSlot(1);
        PlayerProfile.coins = 70;
        PlayerProfile.savePreferences();
        // These values change after saving, so the reload below must bring back the saved ones and
        // drop these.
        PlayerProfile.playerName = "Bia";
        PlayerProfile.mouseSensitivity = 1f;
        PlayerProfile.setSlot(1, "MP 412");
        PlayerProfile.load();
        assertEquals("Ana", PlayerProfile.playerName);
        assertEquals(2.5f, PlayerProfile.mouseSensitivity, 0f);
        assertEquals("-", PlayerProfile.loadouts[0][1]);
        // Coins and owned items are not kept locally: they wait for the server's profile.
        assertEquals(0, PlayerProfile.coins);

        AccountNetwork.Profile server = new AccountNetwork.Profile();
        server.nick = "Ana";
        server.coins = 500;
        // Item seconds run parallel to items: only M4 GOLD, at index 4, is timed, for 3600
        // seconds.
        server.items = new String[] {"M4A1", "MP 412", "KNIFE AR7", "FRAG GRENADE", "M4 GOLD"};
        server.itemSeconds = new int[] {0, 0, 0, 0, 3600};
        server.levelWeapons = new String[] {"m4 gold"};
        server.weaponLevels = new int[] {2};
        // AK47 is not among the owned items and slot 2 is empty, so they come back as MP 412 and
        // KNIFE AR7.
        server.bag1Items = new String[] {"M4 GOLD", "AK47", "", "FRAG GRENADE"};
        // Asks for the second bag; since the profile does not own it, activeBag ends at 0.
        server.activeBag = 1;
        server.characters = new int[] {1, 7};
        server.character = 7;
        server.vipLevelSeconds = new int[] {0, 60, 0, 0};
        assertTrue(PlayerProfile.applyProfile(server, true));
        assertEquals(500, PlayerProfile.coins);
        // Weapons the account does not own fall back to the stock ones; bag 2 is not owned.
        assertArrayEquals(new String[] {"M4 GOLD", "MP 412", "KNIFE AR7", "FRAG GRENADE"}, PlayerProfile.loadouts[0]);
        assertEquals(0, PlayerProfile.activeBag);
        assertEquals(7, PlayerProfile.character);
        assertEquals(Weapon.makeVariantId(500, 2), PlayerProfile.getPrimaryWeapon().id);
        long left = PlayerProfile.getTimeLeft(PlayerProfile.timedItemKey("M4 GOLD"));
        // 3600 seconds is 3,600,000 ms, and the window allows up to 100 seconds between the apply
        // and this read.
        assertTrue(left > 3500000L && left <= 3600000L);
        assertEquals(1, PlayerProfile.highestVipLevel());

        AccountNetwork.SaveLoadout sent = PlayerProfile.buildSaveLoadout();
        assertArrayEquals(PlayerProfile.loadouts[0], sent.bag1Items);
        assertNull(sent.bag2Items);
        assertEquals(7, sent.character);
        assertEquals("M4 GOLD|MP 412|KNIFE AR7|FRAG GRENADE##0#7#", PlayerProfile.serializeLoadout());
    }
}
