package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The weapon, character and level sheets and the mods, as the menus, the match and the server read them. */
public class CatalogTest {

    @Before
    public void useTestData() {
        GwmFolder.use();
    }

    @Test
    public void readsTheWeaponCharacterAndLevelSheets() {
        Weapon m4 = Weapon.getByName("m4a1");
        assertEquals(1, m4.id);
        assertEquals("gwm/3D/Weapon/M4A1.glb", m4.model);
        assertEquals("gwm/3D/Weapon/M4A1_Mag.glb", m4.magModel);
        assertEquals("Gun", m4.category);
        assertEquals(1.5f, m4.reloadTimeMagEject, 0f);
        // The stat row before "Level 0" is dropped; each level starts from the one below it.
        assertEquals(30f, m4.damage, 0f);
        assertEquals(1f, m4.standSpread, 1e-6f);
        Weapon level2 = m4.getVariant(2);
        assertEquals(33f, level2.damage, 0f);
        assertEquals(60, level2.totalBullets);
        assertEquals(Weapon.makeVariantId(1, 2), level2.id);
        assertSame(level2, Weapon.getById(level2.id));
        assertSame(m4, level2.getBase());
        assertEquals(1, PlayerProfile.slotOf(Weapon.getByName("MP 412")));
        Weapon knife = Weapon.findMelee("unknown");
        assertEquals("KNIFE AR7", knife.name);
        assertEquals(10000, knife.id);
        assertEquals(1, Weapon.getMelee().size);
        assertEquals(20000, Weapon.getGrenade().id);
        assertEquals(3, PlayerProfile.slotOf(Weapon.findByName("frag grenade")));

        PlayerCharacter agent = PlayerCharacter.findById(2);
        assertTrue(agent.female);
        assertEquals(120, agent.hp);
        assertEquals("gwm/3D/Character/TP/FemaleAgent/Agent.glb", agent.thirdPersonModel);
        // Bot rows stay out of the catalogue; an unknown id falls back to the first character.
        assertSame(PlayerCharacter.loadCharacters().first(), PlayerCharacter.findById(5));

        assertEquals(2, LevelInfo.loadLevels().size);
        assertTrue(LevelInfo.findLevel("Map01").isModeAvailable(2));
        assertFalse(LevelInfo.findLevel("Map02").isModeAvailable(2));
        assertEquals("Map01", LevelInfo.findLevel("Map09").levelKey);
    }

    @Test
    public void aModAddsAWeaponAndACharacter() {
        Weapon gold = Weapon.getById(500);
        assertEquals("M4 GOLD", gold.name);
        assertEquals("gwm/mods/gold/gold_mag.glb", gold.magModel);
        assertEquals("gwm/3D/Weapon/M4A1.glb", gold.model);
        assertEquals(40f, gold.damage, 0f);
        assertEquals(33f, gold.getVariant(1).damage, 0f);
        assertEquals(Weapon.makeVariantId(500, 2), gold.getVariant(2).id);
        // A mod weapon under a name the sheets already hold is left out.
        assertEquals(3, Weapon.loadWeapons().size);

        PlayerCharacter ninja = PlayerCharacter.findById(7);
        assertEquals("NINJA", ninja.name);
        assertEquals(150, ninja.hp);
        assertEquals(0.6f, ninja.moveSpeed, 0f);
        assertTrue(ninja.female);
        // A replacement takes the original's id and place; the original stays as its base.
        assertEquals("SWAT GOLD", PlayerCharacter.findById(1).name);
        assertEquals("SWAT", PlayerCharacter.findBase(1).name);
    }
}
