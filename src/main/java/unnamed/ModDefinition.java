/*
 * Parses a mod's JSON description into plain data objects. load reads a file and hands the tree to
 * parse, which fills one Weapon per entry under "weapons" and one Character per entry under
 * "characters", using a fixed default for every missing key. Nested "import" blocks become
 * ImportData, fixed-length float arrays go through readFloats, and weapon level overrides keep
 * only keys that WeaponStat.byKey recognises. After parsing, modPath turns a declared file name
 * into a path under the mod's own folder, returning null when the id or the name is absolute,
 * contains a colon or has a ".." segment.
 */
package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

/** The in-memory model of one parsed mod.json. */
public class ModDefinition {
    /**
     * Null model, icon and colour strings mean the mod declared nothing for them; fpOffset and
     * muzzle are null when absent or all zero, so callers test for null rather than for zeros.
     */
    public static class Weapon {
        public String name = "", base = "";
        public int id;
        public String model, magModel, scopeModel, partModel, icon;
        public ImportData importData;
        /**
         * Entries follow the order of the JSON "levels" entries, and each map holds only
         * recognised stat keys.
         */
        public final Array<ObjectMap<String, Float>> levels = new Array<>(); // per-level stat overrides
        public int coin, cash;
        public boolean shop = true;
        public float[] fpOffset;
        public float[] muzzle;
        public String muzzleColor;
        public float muzzleScale = 1f;
        public String status = "", group = "", notes = "";
    }

    /**
     * In the numeric stats and bonuses, -1 marks a value the mod left unset, because parse uses -1
     * as the default for each of them.
     */
    public static class Character {
        public String name = "";
        public int base, id;
        public boolean replace, priceSet;
        public String icon, thirdPersonModel, firstPersonModel;
        public ImportData importData;
        public float moveSpeed = -1, crouchSpeed = -1;
        public int health = -1, bonusExp = -1, bonusCoin = -1;
        public int coin, cash, rentDays;
        public boolean shop = true;
        public String shopNote = "";
        public String status = "", group = "", notes = "";
    }

    /**
     * fit always holds 16 floats; parse copies at most 16 values from the JSON and leaves the rest
     * at zero, while each bones entry keeps whatever array length the JSON gave.
     */
    public static class ImportData {
        public String source;
        public float[] fit = new float[16];
        public boolean ownSkeleton;
        public ObjectMap<String, float[]> bones = new ObjectMap<>();
    }

    public String modId = "", name = "", author = "";
    public int version = 1;
    public final Array<Weapon> weapons = new Array<>();
    public final Array<Character> characters = new Array<>();

    public static ModDefinition load(FileHandle file) {
        return parse(new JsonReader().parse(file));
    }

    public static ModDefinition parse(JsonValue root) {
        ModDefinition def = new ModDefinition();
        def.modId = root.getString("id", "");
        // A missing "name" falls back to the mod id, so a mod with only "id": "pack" is named
        // "pack".
        def.name = root.getString("name", def.modId);
        def.author = root.getString("author", "");
        def.version = root.getInt("version", 1);
        JsonValue weaponsJson = root.get("weapons");
        if (weaponsJson != null) {
            // Children are walked through child and next, so the weapons keep the order in which
            // the JSON lists them.
            for (JsonValue w = weaponsJson.child; w != null; w = w.next) {
                Weapon weapon = new Weapon();
                weapon.name = w.getString("name", "");
                weapon.base = w.getString("base", "");
                weapon.id = w.getInt("id", 0);
                weapon.model = w.getString("model", null);
                weapon.magModel = w.getString("magModel", null);
                weapon.scopeModel = w.getString("scopeModel", null);
                weapon.partModel = w.getString("partModel", null);
                weapon.icon = w.getString("icon", null);
                weapon.importData = parseImport(w.get("import"));
                weapon.coin = w.getInt("coin", 0);
                weapon.cash = w.getInt("cash", 0);
                weapon.shop = w.getBoolean("shop", true);
                // fpOffset takes six floats and muzzle three; shorter arrays are zero-padded and
                // longer ones are cut, so a muzzle of [0.1, 0.2] becomes {0.1, 0.2, 0}.
                weapon.fpOffset = readFloats(w.get("fpOffset"), 6);
                weapon.muzzle = readFloats(w.get("muzzle"), 3);
                weapon.muzzleColor = w.getString("muzzleColor", null);
                weapon.muzzleScale = w.getFloat("muzzleScale", 1f);
                readExtras(w, weapon);
                JsonValue levels = w.get("levels");
                if (levels != null) {
                    for (JsonValue lv = levels.child; lv != null; lv = lv.next) {
                        ObjectMap<String, Float> overrides = new ObjectMap<>();
                        for (JsonValue stat = lv.child; stat != null; stat = stat.next) {
                            if (WeaponStat.byKey(stat.name) != null) overrides.put(stat.name, stat.asFloat()); // known stat keys only
                        }
                        // The map is added even when empty, so the n-th entry in levels always
                        // matches the n-th JSON level.
                        weapon.levels.add(overrides);
                    }
                }
                def.weapons.add(weapon);
            }
        }
        JsonValue charactersJson = root.get("characters");
        if (charactersJson != null) {
            for (JsonValue c = charactersJson.child; c != null; c = c.next) {
                Character ch = new Character();
                ch.name = c.getString("name", "");
                // base defaults to 1 while id defaults to 0; with replace set, the id ends up
                // equal to base.
                ch.base = c.getInt("base", 1);
                ch.id = c.getInt("id", 0);
                ch.replace = c.getBoolean("replace", false);
                ch.priceSet = c.getBoolean("priceSet", false);
                ch.icon = c.getString("icon", null);
                if (ch.replace) ch.id = ch.base; // a replacement takes the id of the character it replaces
                ch.thirdPersonModel = c.getString("thirdPersonModel", null);
                ch.firstPersonModel = c.getString("firstPersonModel", null);
                ch.importData = parseImport(c.get("import"));
                ch.moveSpeed = c.getFloat("moveSpeed", -1f);
                ch.crouchSpeed = c.getFloat("crouchSpeed", -1f);
                ch.health = c.getInt("health", -1);
                ch.bonusExp = c.getInt("bonusExp", -1);
                ch.bonusCoin = c.getInt("bonusCoin", -1);
                ch.coin = c.getInt("coin", 0);
                ch.cash = c.getInt("cash", 0);
                ch.shop = c.getBoolean("shop", true);
                ch.shopNote = c.getString("shopNote", "");
                // Negative rent days are clamped, so -3 becomes 0.
                ch.rentDays = Math.max(0, c.getInt("rentDays", 0));
                ch.status = c.getString("status", "");
                ch.group = c.getString("group", "");
                ch.notes = c.getString("notes", "");
                def.characters.add(ch);
            }
        }
        return def;
    }

    /** Reads up to {@code size} floats into a zero-padded array; null if absent or all zero. */
    private static float[] readFloats(JsonValue json, int size) {
        // A value that is not an array, such as a single number, is treated as if the key were
        // missing.
        if (json == null || !json.isArray()) return null;
        float[] out = new float[size];
        float[] parsed = json.asFloatArray();
        System.arraycopy(parsed, 0, out, 0, Math.min(size, parsed.length));
        // An all-zero result also returns null, so [0, 0, 0] reads the same as no entry at all.
        return isAllZero(out) ? null : out;
    }

    private static ImportData parseImport(JsonValue json) {
        if (json == null) return null;
        ImportData data = new ImportData();
        data.source = json.getString("source", null);
        data.ownSkeleton = json.getBoolean("ownSkeleton", false);
        JsonValue bones = json.get("bones");
        if (bones != null) {
            // Bones are keyed by their JSON names; a repeated name keeps the later array.
            for (JsonValue b = bones.child; b != null; b = b.next) data.bones.put(b.name, b.asFloatArray());
        }
        JsonValue fit = json.get("fit");
        if (fit != null) {
            float[] values = fit.asFloatArray();
            System.arraycopy(values, 0, data.fit, 0, Math.min(values.length, data.fit.length));
        }
        return data;
    }

    private static void readExtras(JsonValue e, Weapon weapon) {
        weapon.status = e.getString("status", ""); weapon.group = e.getString("group", ""); weapon.notes = e.getString("notes", "");
    }

    /** In-mod-folder path for one of this mod's declared files, or null for a blank field or "-". */
    public String modPath(String declared) {
        // Both the mod id and the declared name must pass the check: id "pack" with
        // "models/gun.g3db" gives "gwm/mods/pack/models/gun.g3db", while "../gun.g3db" gives null.
        if (declared != null && !declared.isEmpty() && !declared.equals("-")) {
            if (!isContainedRelative(modId) || !isContainedRelative(declared)) return null;
            return "gwm/mods/" + modId + "/" + declared;
        }
        return null;
    }

    /** True when {@code relative} is a relative path without parent-directory segments. */
    private static boolean isContainedRelative(String relative) {
        if (relative == null) return false;
        // A leading slash or backslash, or any colon as in a drive letter, rejects the path.
        if (relative.startsWith("/") || relative.startsWith("\\") || relative.indexOf(':') >= 0) return false;
        // Splitting on both slash kinds catches "a\..\b" as well as "a/../b"; empty segments from
        // "a//b" are allowed.
        for (String segment : relative.split("[/\\\\]")) {
            if (segment.equals("..")) return false;
        }
        return true;
    }

    private static boolean isAllZero(float[] values) {
        for (float value : values) {
            if (value != 0) return false;
        }
        return true;
    }
}
