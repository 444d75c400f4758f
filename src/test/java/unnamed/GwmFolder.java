/*
 * Builds a small game-data folder under ROOT once per JVM: a static initializer writes spreadsheet
 * sheets, a level list, a mod index and one mod's JSON. use() then points Gdx.files and Gdx.app at
 * proxies, so every file lookup and every preferences store resolves below ROOT. The first call to
 * use() also runs that initializer, so the data is on disk before any catalogue reads it.
 */
package unnamed;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Preferences;
import com.badlogic.gdx.files.FileHandle;
import java.io.File;
import java.lang.reflect.Proxy;

/**
 * Test data: a small gwm/ folder in a temporary directory, served as Gdx's internal files, and
 * preferences kept in files there. The game loads its catalogues once per process, so every test
 * class reads this same data.
 */
public final class GwmFolder {
    /**
     * Named by the process id, so test JVMs running at the same time never share a folder.
     */
    public static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "gwm-test-" + ProcessHandle.current().pid());

    static {
        write("gwm/Config/WeaponConfig.xml", sheet("Type|OnlineID|ParentID|Name|Category|Resource",
                "Gun|1||M4A1||Data/3D/Weapon/M4A1.dae", "Mag|||||Data/3D/Weapon/Old_Mag.dae", "Mag||1|||Data/3D/Weapon/M4A1_Mag.dae",
                "Pistol|2||MP 412", "Melee|||KNIFE AR7||Data/3D/Weapon/Knife.dae", "Melee|||BOSS||Data/3D/Character/Boss.dae",
                "Grenade|30||FRAG GRENADE||Data/3D/Weapon/Frag.dae"));
        // The level 1 row placed ahead of level 0 is the stat row CatalogTest expects to be
        // dropped. The later blank cells inherit from the level below: level 2 gives no damage, so
        // it keeps the 33 of level 1, and it sets 60 bullets.
        write("gwm/Config/WeaponStats.xml", sheet("Name|Level|Damage|TotalBullets|FocusMin(%)|MaxVibrateAngle (DEG)",
                "M4A1|1|99", "M4A1|0|30|90|20|5", "M4A1|1|33", "M4A1|2||60"));
        write("gwm/Config/WeaponAnim.xml", sheet("Name|ReloadTime1(MagEject)", "M4A1|1500"));
        write("gwm/Config/CharacterConfig.xml", sheet("Folder|OnlineID|Name|ThirdPersion|HP|MoveSpeed",
                "Swat|1|SWAT|Swat.dae|100|0.5", "Bot01|5|BOT|Bot.dae", "FemaleAgent|2|AGENT|Agent.dae|120|0.6"));
        write("gwm/Config/ExpConfig.xml", sheet("KILLSTREAK|XP|Coin|XPAI|CoinAI", "Kill|10|2|5|1"));
        write("gwm/Config/LevelConfig.xml", "<LevelConfig><Level path=\"Data/Level/Map01.lv\"><Mode name=\"Bomb\"/></Level>"
                + "<Level path=\"Data/Level/Map09.lv\"/><Level path=\"Data/Level/Map02.lv\"/></LevelConfig>");
        write("gwm/mods/index.txt", "# mods\nnomod\ngold\n");
        // Written with single quotes for readability, then turned into double quotes to form JSON.
        // The second weapon reuses the name M4A1, so it is expected to be left out; the second
        // character replaces character 1.
        write("gwm/mods/gold/mod.json", ("{'name': 'Gold', 'weapons': [{'name': 'M4 GOLD', 'base': 'm4a1', 'id': 500, 'magModel': 'gold_mag.glb',"
                + " 'levels': [{'damage': 40}, {}]}, {'name': 'M4A1', 'base': 'M4A1', 'id': 501}], 'characters': [{'name': 'NINJA',"
                + " 'base': 2, 'id': 7, 'health': 150}, {'name': 'SWAT GOLD', 'base': 1, 'replace': true}]}").replace('\'', '"'));
    }

    /** Points Gdx at the folder; called before each test, as other tests may point it elsewhere. */
    public static void use() {
        // Whatever Files method is called, the proxy returns a handle under ROOT for its first
        // argument, so internal, local and absolute lookups all land in the test folder.
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[] {Files.class},
                (proxy, method, args) -> new FileHandle(new File(ROOT, (String) args[0])));
        // Only getPreferences gets an answer, a Lwjgl3Preferences file under ROOT/prefs; every
        // other Application method returns null.
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getPreferences")
                        ? new Lwjgl3Preferences(new FileHandle(new File(ROOT, "prefs/" + args[0]))) : null);
    }

    public static void write(String path, String text) {
        // Overwrites any existing file; FileHandle.writeString creates missing parent directories.
        new FileHandle(new File(ROOT, path)).writeString(text, false, "UTF-8");
    }

    /** A one-sheet SpreadsheetML workbook; a row's cells are separated by '|', row 1 holds the titles. */
    public static String sheet(String... rows) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<Workbook><Worksheet><Table>");
        for (String row : rows) {
            xml.append("<Row>");
            // The limit -1 keeps empty and trailing cells, so "M4A1|2||60" yields four cells, the
            // third one empty, which keeps columns aligned with the titles.
            for (String cell : row.split("\\|", -1)) xml.append("<Cell><Data>").append(cell).append("</Data></Cell>");
            xml.append("</Row>");
        }
        return xml.append("</Table></Worksheet></Workbook>").toString();
    }
}
