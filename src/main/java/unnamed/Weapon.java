/*
 * Builds a cached catalog of weapons from bundled XML sheets and answers lookups by packed item id
 * or by name. loadWeapons is the main entry point. It reads gun and pistol rows from WeaponConfig,
 * merges in animation rows by name and per-level stat rows from WeaponStats, and chains the levels
 * as variants. It then appends melee weapons and weapons cloned from a base for each mod. The
 * grenade, the bomb, the AI tier lists and the id maps are each built lazily on first request and
 * kept in static fields. Item ids pack the base id in the low 16 bits and the level above, so
 * getById splits an id and then picks the variant.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.XmlReader;

import java.util.HashSet;
import java.util.Set;

public class Weapon implements Cloneable {

    /**
     * Gun and pistol base weapons plus non-melee mod clones; null until the first loadWeapons
     * call, which then returns this same list.
     */
    private static Array<Weapon> weapons;
    /**
     * Built from the first Grenade row on the first getGrenade call; it stays null, and the sheet
     * is re-read on each call, while no such row exists.
     */
    private static Weapon grenade;
    private static Weapon bomb;
    /**
     * Three lists for the Easy, Medium and Hard tiers, filled once by getAiWeapons.
     */
    private static Array[] aiWeapons;
    /**
     * Volatile so getById can read it without the lock; buildIdMaps assigns it only after
     * meleeById is set.
     */
    private static volatile IntMap weaponsById;
    private static IntMap meleeById;

    public int id;
    /**
     * One array shared by every level of a weapon, with the base at index 0; null when the weapon
     * has a single level.
     */
    private Weapon[] variants;
    /**
     * Upgrade level, 0 for the base; it also forms the high bits of a variant id.
     */
    public int level;
    public String name;
    public String category;
    public String model;
    public float damage = 25f;
    public int bulletsPerMinute = 600;
    public int numBullets = 30;
    public int totalBullets = 120;
    public int bulletsPerShoot = 1;
    public float rangeNear = 12f;
    public float rangeFar = 40f;
    public float damageRangeScale = 0.75f;
    public float maxVibrateAngle = 2.6f, focusMin = 3f, focusMax = 60f, moveFocusMin = 7f, moveFocusMax = 70f;
    public float focusIncrease = 0.013f, focusDecrease = 0.0018f, focusRestore = 0.002f, bulletSpeed = 22f, recoil = 2.2f;
    public String sound, sprite, frame, magModel, scopeModel, partModel;

    /**
     * Overwritten in place when a valid hex colour is read, so copies that share this object see
     * the change.
     */
    public Color muzzleColor = new Color(Color.WHITE);
    /**
     * Null unless the config row enables LASER LIGHT.
     */
    public Color laserColor;
    public float muzzleScale = 1f;

    /**
     * Asset paths of config rows flagged REFLECTION; isReflection reads this set.
     */
    private static final ObjectSet reflectionResources = new ObjectSet();

    /**
     * Set only from mod definitions; weapons read from the sheets leave them null.
     */
    public float[] muzzleOffset, fpOffset;

    public boolean isGrenade, isBomb;
    public float moveSpeed, ragdollForceRatio = 1f;
    public boolean sniper, trueSniper, shootResume;

    /**
     * One field-of-view value per zoom step, parsed from the semicolon list in AIM(FOV).
     */
    public float[] aimFov = new float[] { 30f };

    public float aimShakeRatio = 0.5f;



    public String animationHint = "M4A1";
    public String animationIdleHint = "";
    public boolean customTpAnimation;
    
    public boolean rightHandReload;

    public String reloadSound1, reloadSound2, scopeAimAnimation;
    
    /**
     * Seconds into the reload animation; -1 means the animation sheet gave no value.
     */
    public float reloadTimeMagEject = -1f, reloadTimeMagAttach = -1f;

    /** Reload time in seconds where no reload clip gives one (stat RELOAD). */
    public float reloadTime = 2f;

    /**
     * Spread the server allows a shot, in degrees per stance, times spreadScale percent; the
     * pellets of one salvo spread at least pelletSpread of it. Set by setSpreads.
     */
    public float standSpread, moveSpread, crouchSpread, jumpSpread, spreadScale = 100f, pelletSpread = 1f;

    /** Stance spreads from the focus stats: settled standing or moving, and the widest one. */
    void setSpreads() {
        // With the defaults, 2.6 degrees times focusMin 3 over 100 gives 0.078, moveFocusMin 7
        // gives 0.182, and the larger of focusMax 60 and moveFocusMax 70 gives 1.82.
        standSpread = crouchSpread = maxVibrateAngle * focusMin / 100f;
        moveSpread = maxVibrateAngle * moveFocusMin / 100f;
        jumpSpread = maxVibrateAngle * Math.max(focusMax, moveFocusMax) / 100f;
    }
    
    public float armor = 0.75f, armorHead = 0.75f;

    /**
     * Second melee damage value, read from DAMAGE 2.
     */
    public float secondaryDamage;
    
    public int coin;
    public int cash;
    
    /**
     * Replaced by readPrice or fromMod with a value made from coin and cash.
     */
    public Suspension price = new Suspension();

    public boolean isMelee, shopVisible = true;
    
    /**
     * Final, so getMelee always hands out the same list; loadMelee clears and refills it, and
     * registerMods appends to it.
     */
    private static final Array<Weapon> melees = new Array<>();
    /**
     * Returns the cached list, or builds it once under the class lock. Mods are registered last
     * because they need the full gun and melee lists to find a base and to reject taken ids and
     * names.
     */
    public static synchronized Array<Weapon> loadWeapons() {
        if (weapons != null) {
            return weapons;
        }

        weapons = new Array<>();

        XmlSheet cfg = XmlSheet.load(Gdx.files.internal("gwm/Config/WeaponConfig.xml"));

        // Cleared before refilling so the set reflects only this parse of the config.
        reflectionResources.clear();
        for (String[] r : cfg.rows) {
            String resource = cfg.cell(r, "Resource");
            if ("true".equalsIgnoreCase(cfg.cell(r, "REFLECTION")) && !resource.isEmpty()) {
                reflectionResources.add(AssetPaths.toAssetPath(resource));
            }
        }

        XmlSheet stats = XmlSheet.load(Gdx.files.internal("gwm/Config/WeaponStats.xml"));

        XmlSheet anim = XmlSheet.load(Gdx.files.internal("gwm/Config/WeaponAnim.xml"));
        ObjectMap animByName = new ObjectMap();
        for (String[] r : anim.rows) {
            // A later row with the same Name replaces an earlier one.
            animByName.put(anim.cell(r, "Name"), r);
        }

        // Keyed by attachment type plus the parent's OnlineID text, such as "Mag:" followed by
        // that id; a later row for the same key wins.
        ObjectMap attachments = new ObjectMap();
        for (String[] r : cfg.rows) {
            String type = cfg.cell(r, "Type");
            if ("Mag".equals(type) || "Scope".equals(type) || "Part".equals(type)) {
                if (!cfg.cell(r, "Resource").isEmpty()) {
                    attachments.put(type + ":" + cfg.cell(r, "ParentID"), AssetPaths.toAssetPath(cfg.cell(r, "Resource")));
                }
            }
        }
        // A weapon's stat rows start at its "Level 0" row; at most five levels are kept.
        ObjectMap cols = new ObjectMap();
        // Rows for a name that appear before its Level 0 row are dropped. Every row after that
        // joins the list whatever its Level cell says, until five rows are kept.
        for (String[] r : stats.rows) {
            String name = stats.cell(r, "Name");
            if (name.isEmpty()) {
                continue;
            }
            Array col = (Array) cols.get(name);
            if (col == null) {
                if (!"0".equals(stats.cell(r, "Level"))) {
                    continue;
                }
                col = new Array();
                cols.put(name, col);
            }
            if (col.size <= 4) {
                col.add(r);
            }
        }

        for (String[] r : cfg.rows) {
            String type = cfg.cell(r, "Type");
            // Only Gun and Pistol rows become weapons here; melee, grenade and bomb rows are
            // handled elsewhere.
            if (!"Gun".equals(type) && !"Pistol".equals(type)) {
                continue;
            }

            Weapon weapon = new Weapon();
            // Parsed as a float and truncated; a missing OnlineID gives id 0.
            weapon.id = (int) cfg.cellFloat(r, "OnlineID", 0f);
            weapon.name = cfg.cell(r, "Name");
            weapon.category = cfg.cell(r, "Category");
            if (weapon.category.isEmpty()) {
                weapon.category = type;
            }
            readPrice(weapon, cfg, r);
            String resource = cfg.cell(r, "Resource");
            weapon.model = resource.isEmpty() ? null : AssetPaths.toAssetPath(resource);
            weapon.sprite = cfg.cell(r, "Sprite");
            weapon.frame = cfg.cell(r, "Frame");
            // The raw cell text, not the parsed int, forms the attachment keys, so the ParentID
            // text must match it exactly.
            String id = cfg.cell(r, "OnlineID");
            weapon.magModel = (String) attachments.get("Mag:" + id);
            weapon.scopeModel = (String) attachments.get("Scope:" + id);
            weapon.partModel = (String) attachments.get("Part:" + id);
            
            weapon.moveSpeed = cfg.cellFloat(r, "MOVE SPEED", 0f);
            weapon.ragdollForceRatio = cfg.cellFloat(r, "RAGDOLL FORCE RATIO", 1f);
            String flash = cfg.cell(r, "MUZZLE COLOR").trim();
            // Only exactly six hex digits are accepted; anything else leaves the default white.
            if (flash.matches("[0-9A-Fa-f]{6}")) {
                Color.rgb888ToColor(weapon.muzzleColor, Integer.parseInt(flash, 16));
            }
            if ("true".equalsIgnoreCase(cfg.cell(r, "LASER LIGHT").trim())) {
                String las = cfg.cell(r, "LASER COLOR").trim();
                // Red is kept when the laser is enabled but LASER COLOR is not valid hex.
                weapon.laserColor = new Color(Color.RED);
                if (las.matches("[0-9A-Fa-f]{6}")) {
                    Color.rgb888ToColor(weapon.laserColor, Integer.parseInt(las, 16));
                }
            }

            String[] ar = (String[]) animByName.get(weapon.name);
            if (ar != null) {
                if (!anim.cell(ar, "AnimationHint").isEmpty()) {
                    weapon.animationHint = anim.cell(ar, "AnimationHint");
                }
                weapon.animationIdleHint = anim.cell(ar, "AnimationIdleHint");
                weapon.customTpAnimation = "true".equals(anim.cell(ar, "CustomTPAnimation"));
                weapon.rightHandReload = "true".equals(anim.cell(ar, "RightHandReload"));
                // The sheet gives milliseconds, so 850 becomes 0.85 s; a missing cell gives -1000
                // / 1000, which is the -1 "unset" value.
                weapon.reloadTimeMagEject = anim.cellFloat(ar, "ReloadTime1(MagEject)", -1000f) / 1000f;
                weapon.reloadTimeMagAttach = anim.cellFloat(ar, "ReloadTime2(MagAttachToGun)", -1000f) / 1000f;
                weapon.reloadSound1 = anim.cell(ar, "ReloadSound1");
                weapon.reloadSound2 = anim.cell(ar, "ReloadSound2");
                weapon.scopeAimAnimation = anim.cell(ar, "ScopeAimAnimation");
            }

            Array col = (Array) cols.get(weapon.name);
            // The first collected row is the Level 0 row, so it supplies the base stats.
            String[] st = col != null ? (String[]) col.first() : null;
            if (st != null) {
                readStats(weapon, stats, st);
                weapon.sound = stats.cell(st, "Sound");
                weapon.sniper = "true".equalsIgnoreCase(stats.cell(st, "Sniper").trim());
                weapon.trueSniper = "true".equalsIgnoreCase(stats.cell(st, "TrueSniper").trim());
                weapon.shootResume = "true".equalsIgnoreCase(stats.cell(st, "ShootResume").trim());
                String fov = stats.cell(st, "AIM(FOV)").trim();
                if (!fov.isEmpty()) {
                    // For example "30;15" yields two zoom steps; if any entry fails to parse, the
                    // default {30} is kept.
                    String[] fs = fov.split(";");
                    float[] arr = new float[fs.length];
                    try {
                        for (int i = 0; i < fs.length; i++) {
                            arr[i] = Float.parseFloat(fs[i].trim());
                        }
                        weapon.aimFov = arr;
                    } catch (NumberFormatException ignored) {}
                }
                int n = col.size;
                if (n > 1) {
                    // The array is assigned before copying, so every copy inherits a reference to
                    // this same array.
                    weapon.variants = new Weapon[n];
                    weapon.variants[0] = weapon;
                    for (int i = 1; i < n; i++) {
                        // Each level starts as a copy of the previous level, so readStats keeps
                        // that level's value for every blank cell.
                        Weapon v = weapon.variants[i - 1].copy();
                        v.level = i;
                        v.id = makeVariantId(weapon.id, i);
                        readStats(v, stats, (String[]) col.get(i));
                        weapon.variants[i] = v;
                    }
                }
            }

            // Covers weapons with no stat row, for which readStats never ran.
            weapon.setSpreads();
            weapons.add(weapon);
        }

        // Reuses the parsed sheets and the animation index instead of loading them again.
        loadMelee(cfg, anim, animByName);
        registerMods();
        return weapons;
    }

    /**
     * A mod weapon is skipped, with an error logged, if its base name matches no loaded weapon,
     * its name is empty, its id is already used, or its name is already loaded. Accepted ids join
     * the set, so later definitions cannot reuse them.
     */
    private static void registerMods() {
        Set<Integer> ids = new HashSet<>();
        for (Weapon w : weapons) ids.add(w.id);
        for (Weapon w : melees) ids.add(w.id);

        for (ModDefinition mod : ModLoader.loadMods()) {
            for (ModDefinition.Weapon def : mod.weapons) {
                // When several weapons match, the last one wins, so a melee weapon with the same
                // name takes precedence over a gun.
                Weapon base = null;
                for (Weapon w : weapons) {
                    if (w.name.equalsIgnoreCase(def.base)) base = w;
                }
                for (Weapon w : melees) {
                    if (w.name.equalsIgnoreCase(def.base)) base = w;
                }
                if (base == null || def.name.isEmpty() || ids.contains(def.id)
                        || findLoaded(def.name) != null) {
                    Gdx.app.error("Mods", "arma " + def.name + " (mod " + mod.modId
                            + ") ignorada: base, nome ou id invalido");
                    continue;
                }
                ids.add(def.id);
                Weapon clone = fromMod(base, def, mod);
                // isMelee is inherited from the base, so the clone goes into the same list as its
                // base.
                if (clone.isMelee) {
                    melees.add(clone);
                } else {
                    weapons.add(clone);
                }

            }
        }
    }

    /**
     * For example, makeVariantId(101, 2) gives 101 | 2 << 16 = 131173, and this returns 101.
     */
    public static int getBaseId(int itemId) {
        return itemId & 0xFFFF;
    }

    /**
     * Re-reads WeaponConfig and builds the bomb from the first Bomb row with the fixed id 20001;
     * it is hidden from the shop and uses the C4 animation.
     */
    public static synchronized Weapon getBomb() {
        if (bomb != null) {
            return bomb;
        }
        XmlSheet cfg = XmlSheet.load(Gdx.files.internal("gwm/Config/WeaponConfig.xml"));
        for (String[] r : cfg.rows) {
            if (!"Bomb".equals(cfg.cell(r, "Type"))) {
                continue;
            }
            Weapon weapon = new Weapon();
            weapon.isBomb = true;
            weapon.id = 20001;
            weapon.name = cfg.cell(r, "Name");
            weapon.category = "Bomb";
            String resource = cfg.cell(r, "Resource");
            weapon.model = resource.isEmpty() ? null : AssetPaths.toAssetPath(resource);
            weapon.sprite = cfg.cell(r, "Sprite");
            weapon.frame = cfg.cell(r, "Frame");
            weapon.ragdollForceRatio = cfg.cellFloat(r, "RAGDOLL FORCE RATIO", 1f);
            weapon.shopVisible = false;
            weapon.animationHint = "C4";
            bomb = weapon;
            break;
        }
        return bomb;
    }

    /**
     * Tier lists are built once from AIWeaponConfig; a missing file or tier block leaves that tier
     * empty. Names resolve through findByName, and melee weapons and the grenade are excluded. The
     * tier is clamped, so -1 gives Easy and 5 gives Hard.
     */
    public static synchronized Array getAiWeapons(int tier) {
        if (aiWeapons == null) {
            aiWeapons = new Array[] { new Array(), new Array(), new Array() };
            FileHandle xmlFile = Gdx.files.internal("gwm/Config/AIWeaponConfig.xml");
            if (xmlFile.exists()) {
                XmlReader xml = new XmlReader();
                XmlReader.Element root = xml.parse(xmlFile);
                String[] names = { "Easy", "Medium", "Hard" };
                for (int level = 0; level < 3; level++) {
                    XmlReader.Element block = root.getChildByName(names[level]);
                    if (block == null) {
                        continue;
                    }
                    for (XmlReader.Element weapon : block.getChildrenByName("Weapon")) {
                        Weapon found = findByName(weapon.getAttribute("name", ""));
                        if (found != null && !found.isMelee && !found.isGrenade) {
                            aiWeapons[level].add(found);
                        }
                    }
                }
            }
        }
        return aiWeapons[Math.max(0, Math.min(2, tier))];
    }
    
    /**
     * Built once, after loadWeapons has added the mod weapons. Only base weapons are keyed, and
     * the first weapon with a given id keeps the slot. meleeById is assigned before the volatile
     * weaponsById so that a reader who sees the gun map also sees the melee map.
     */
    private static synchronized IntMap buildIdMaps() {
        if (weaponsById != null) return weaponsById;
        IntMap map = new IntMap();
        IntMap melee = new IntMap();
        Array<Weapon> list = loadWeapons();
        for (int i = 0; i < list.size; i++) {
            if (!map.containsKey(list.get(i).id)) {
                map.put(list.get(i).id, list.get(i));
            }
        }
        Array<Weapon> m = getMelee();
        for (int i = 0; i < m.size; i++) {
            if (!melee.containsKey(m.get(i).id)) {
                melee.put(m.get(i).id, m.get(i));
            }
        }
        meleeById = melee;
        weaponsById = map;
        return map;
    }

    /**
     * The gun map is checked first, then the melee map, which ignores the level bits, then the
     * fixed grenade and bomb ids. Any other id falls back to the first gun. For example, 131173
     * resolves to level 2 of weapon 101.
     */
    public static Weapon getById(int id) {
        int weaponId = getBaseId(id);
        IntMap map = weaponsById != null ? weaponsById : buildIdMaps();
        Weapon w = (Weapon) map.get(weaponId);
        if (w != null) {
            return w.getVariant(getVariantIndex(id));
        }
        Weapon m = (Weapon) meleeById.get(weaponId);
        if (m != null) {
            return m;
        }
        if (weaponId == 20000 && getGrenade() != null) {
            return getGrenade();
        }
        if (weaponId == 20001 && getBomb() != null) {
            return getBomb();
        }
        return loadWeapons().first();
    }

    /**
     * Case-insensitive search of guns, then melee weapons, then the grenade; the bomb is not
     * searched. An unknown name returns the first gun instead of null.
     */
    public static Weapon getByName(String name) {
        Array array = loadWeapons();
        for (int i = 0; i < array.size; i++) {
            if (((Weapon) array.get(i)).name.equalsIgnoreCase(name)) {
                return (Weapon) array.get(i);
            }
        }
        Array m = getMelee();
        for (int i = 0; i < m.size; i++) {
            if (((Weapon) m.get(i)).name.equalsIgnoreCase(name)) {
                return (Weapon) m.get(i);
            }
        }
        if (getGrenade() != null && getGrenade().name.equalsIgnoreCase(name)) {
            return getGrenade();
        }
        return loadWeapons().first();
    }
    
    /**
     * The index is clamped, so index 7 on a three-level weapon returns level 2; a weapon without
     * variants returns itself for any index.
     */
    public Weapon getVariant(int index) {
        if (variants == null) {
            return this;
        }
        return variants[Math.max(0, Math.min(variants.length - 1, index))];
    }

    public Weapon getBase() {
        if (variants == null) {
            return this;
        }
        return variants[0];
    }

    public int getMaxVariantIndex() {
        if (variants == null) return 0;
        return variants.length - 1;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares arrays and Color objects with its
     * source.
     */
    private Weapon copy() {
        try {
            return (Weapon) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same search order as getByName, but returns null for a null or unknown name.
     */
    public static Weapon findByName(String name) {
        if (name == null) return null;
        for (Weapon w : loadWeapons()) {
            if (w.name.equalsIgnoreCase(name)) return w;
        }
        for (Weapon w : getMelee()) {
            if (w.name.equalsIgnoreCase(name)) return w;
        }
        if (getGrenade() != null && getGrenade().name.equalsIgnoreCase(name)) {
            return getGrenade();
        }
        return null;
    }

    /**
     * Reads the static lists as they stand, without triggering a load, so registerMods can use it
     * during loading.
     */
    private static Weapon findLoaded(String name) {
        for (Weapon w : weapons) {
            if (w.name.equalsIgnoreCase(name)) return w;
        }
        for (Weapon w : melees) {
            if (w.name.equalsIgnoreCase(name)) return w;
        }
        return null;
    }

    /**
     * Copies the base level of the base weapon and applies the mod's identity, assets and price.
     * Each further level copies the base weapon's matching level, takes the clone's identity
     * fields, and applies that level's stat overrides from the mod. The result has the same number
     * of levels as the base weapon.
     */
    public static Weapon fromMod(Weapon base, ModDefinition.Weapon def, ModDefinition mod) {
        Weapon clone = base.getBase().copy();
        clone.name = def.name;
        clone.id = def.id;
        clone.level = 0;
        if (def.model != null) {
            clone.model = mod.modPath(def.model);
        }
        if (def.magModel != null) clone.magModel = mod.modPath(def.magModel);
        if (def.scopeModel != null) clone.scopeModel = mod.modPath(def.scopeModel);
        if (def.partModel != null) clone.partModel = mod.modPath(def.partModel);
        // The icon is used only when the asset exists; the "png:" prefix and the "icon" frame mark
        // a mod image instead of a sprite sheet.
        if (def.icon != null && PlayerCharacter.assetExists(mod.modPath(def.icon))) {
            clone.sprite = "png:" + mod.modPath(def.icon);
            clone.frame = "icon";
        }
        clone.coin = def.coin;
        clone.cash = def.cash;
        clone.price = Suspension.create(clone.coin, clone.cash);
        clone.shopVisible = def.shop;
        clone.fpOffset = def.fpOffset;
        clone.muzzleOffset = def.muzzle;
        // A scale of zero or less falls back to 1.
        clone.muzzleScale = def.muzzleScale > 0f ? def.muzzleScale : 1f;
        // A new Color, because the copy shares the base's Color object and parsing into it would
        // recolour the base weapon.
        clone.muzzleColor = new Color(base.muzzleColor);
        if (def.muzzleColor != null && def.muzzleColor.matches("[0-9A-Fa-f]{6}")) {
            Color.rgb888ToColor(clone.muzzleColor, Integer.parseInt(def.muzzleColor, 16));
        }
        Weapon baseLine = base.getBase();
        int n = baseLine.variants == null ? 1 : baseLine.variants.length;
        // This replaces the base's variants reference that the copy inherited; null for a single
        // level, so getVariant returns the clone itself.
        clone.variants = n > 1 ? new Weapon[n] : null;
        for (int i = 0; i < n; i++) {
            // Level 0 is the clone itself; higher levels start from the base weapon's stats for
            // the same level.
            Weapon v = i == 0 ? clone : baseLine.getVariant(i).copy();
            if (i > 0) {
                v.name = clone.name;
                v.level = i;
                v.id = makeVariantId(clone.id, i);
                v.model = clone.model;
                v.magModel = clone.magModel;
                v.scopeModel = clone.scopeModel;
                v.partModel = clone.partModel;
                v.sprite = clone.sprite;
                v.frame = clone.frame;
                v.price = clone.price;
                v.coin = clone.coin;
                v.cash = clone.cash;
                v.shopVisible = clone.shopVisible;
                v.fpOffset = clone.fpOffset;
                v.muzzleOffset = clone.muzzleOffset;
                v.muzzleScale = clone.muzzleScale;
                v.muzzleColor = clone.muzzleColor;
            }
            // Levels beyond the mod's list keep the base weapon's stats for that level. Keys that
            // WeaponStat does not recognise are ignored.
            if (i < def.levels.size) {
                for (ObjectMap.Entry e : (ObjectMap<?, ?>) def.levels.get(i)) {
                    WeaponStat stat = WeaponStat.byKey((String) e.key);
                    if (stat != null) {
                        stat.set(v, (Float) e.value);
                    }
                }
                // Recomputed because the overrides may have changed the focus stats.
                v.setSpreads();
            }
            if (clone.variants != null) {
                clone.variants[i] = v;
                // Every level points at the new array, so getVariant and getBase stay within the
                // mod's own line.
                v.variants = clone.variants;
            }
        }
        return clone;
    }

    /**
     * Built from the first Grenade row with the fixed id 20000. EX DAMAGE RANGE is divided by 100,
     * so the default 1000 gives rangeFar 10. A fire rate of 60 gives a one-second interval.
     */
    public static synchronized Weapon getGrenade() {
        if (grenade != null) {
            return grenade;
        }
        XmlSheet cfg = XmlSheet.load(Gdx.files.internal("gwm/Config/WeaponConfig.xml"));
        for (String[] r : cfg.rows) {
            if (!"Grenade".equals(cfg.cell(r, "Type"))) {
                continue;
            }

            Weapon weapon = new Weapon();
            weapon.isGrenade = true;
            weapon.id = 20000;
            weapon.name = cfg.cell(r, "Name");
            weapon.category = "Grenade";
            String resource = cfg.cell(r, "Resource");
            weapon.model = resource.isEmpty() ? null : AssetPaths.toAssetPath(resource);
            weapon.sprite = cfg.cell(r, "Sprite");
            weapon.frame = cfg.cell(r, "Frame");
            weapon.damage = cfg.cellFloat(r, "DAMAGE 1", 100f);
            weapon.rangeFar = cfg.cellFloat(r, "EX DAMAGE RANGE", 1000f) / 100f;
            weapon.moveSpeed = cfg.cellFloat(r, "MOVE SPEED", 0f);
            weapon.ragdollForceRatio = cfg.cellFloat(r, "RAGDOLL FORCE RATIO", 1f);
            weapon.animationHint = "Grenade";
            weapon.numBullets = 1;
            weapon.totalBullets = 0;
            weapon.bulletsPerMinute = 60;

            String id = cfg.cell(r, "OnlineID");
            // Scans every row for Part attachments of this grenade; the last match wins.
            for (String[] p : cfg.rows) {
                if ("Part".equals(cfg.cell(p, "Type")) && id.equals(cfg.cell(p, "ParentID")) && !cfg.cell(p, "Resource").isEmpty()) {
                    weapon.partModel = AssetPaths.toAssetPath(cfg.cell(p, "Resource"));
                }
            }
            readPrice(weapon, cfg, r);
            grenade = weapon;
            break;
        }
        return grenade;
    }

    // Low 16 bits hold the base id, the bits above hold the variant level.
    public static int makeVariantId(int baseId, int level) {
        int id = baseId & 0xFFFF;
        // A negative level is treated as 0, and masking drops any level bits already present in
        // baseId.
        id = id | (Math.max(0, level) << 16);
        return id;
    }

    public static int getVariantIndex(int itemId) {
        // Unsigned shift, so an id with the top bit set still gives a non-negative index.
        return itemId >>> 16;
    }

    
    /**
     * Skips rows with no resource or with a character or boss resource path. Ids are 10000 plus
     * the count kept so far, so they depend on row order: the third kept weapon gets 10002.
     */
    private static void loadMelee(XmlSheet cfg, XmlSheet anim, ObjectMap animByName) {
        melees.clear();
        for (String[] r : cfg.rows) {
            if (!"Melee".equals(cfg.cell(r, "Type"))) {
                continue;
            }

            String resource = cfg.cell(r, "Resource");
            if (resource.isEmpty() || resource.contains("/Character/") || resource.contains("BOSS_WEAPON")) {
                continue;
            }
            Weapon weapon = new Weapon();
            weapon.isMelee = true;
            weapon.id = 10000 + melees.size;
            weapon.name = cfg.cell(r, "Name");
            weapon.category = "Melee";
            weapon.model = AssetPaths.toAssetPath(resource);
            weapon.sprite = cfg.cell(r, "Sprite");
            weapon.frame = cfg.cell(r, "Frame");
            weapon.damage = cfg.cellFloat(r, "DAMAGE 1", 35f);
            weapon.secondaryDamage = cfg.cellFloat(r, "DAMAGE 2", 80f);
            weapon.moveSpeed = cfg.cellFloat(r, "MOVE SPEED", 0f);
            weapon.ragdollForceRatio = cfg.cellFloat(r, "RAGDOLL FORCE RATIO", 1f);
            readPrice(weapon, cfg, r);
            weapon.numBullets = 0;
            weapon.totalBullets = 0;
            weapon.bulletsPerMinute = 120;
            String[] ar = (String[]) animByName.get(weapon.name);
            // Falls back to Knife when the animation sheet has no row or an empty hint.
            weapon.animationHint = ar != null ? anim.cell(ar, "AnimationHint") : "";
            if (weapon.animationHint.isEmpty()) {
                weapon.animationHint = "Knife";
            }
            melees.add(weapon);
        }
    }

    /**
     * Triggers loading first, so the list is filled before it is returned.
     */
    public static Array<Weapon> getMelee() {
        loadWeapons();
        return melees;
    }

    /**
     * Falls back to the first weapon whose name starts with "KNIFE" (case-sensitive), then to the
     * first melee weapon.
     */
    public static Weapon findMelee(String name) {
        for (Weapon w : getMelee()) {
            if (w.name.equalsIgnoreCase(name)) {
                return w;
            }
        }
        for (Weapon w : getMelee()) {
            if (w.name.startsWith("KNIFE")) {
                return w;
            }
        }
        return getMelee().first();
    }

    
    /**
     * Each cell defaults to the weapon's current value, so blank cells keep it. Integer stats are
     * truncated from floats. Spreads are recomputed at the end because the focus stats may change.
     */
    private static void readStats(Weapon weapon, XmlSheet stats, String[] row) {
        weapon.damage = stats.cellFloat(row, "Damage", weapon.damage);
        weapon.armor = stats.cellFloat(row, "Armor", weapon.armor);
        weapon.armorHead = stats.cellFloat(row, "ArmorHead", weapon.armorHead);
        weapon.bulletsPerMinute = (int) stats.cellFloat(row, "BulletPerMin", weapon.bulletsPerMinute);
        weapon.numBullets = (int) stats.cellFloat(row, "NumBullets", weapon.numBullets);
        weapon.totalBullets = (int) stats.cellFloat(row, "TotalBullets", weapon.totalBullets);
        weapon.bulletsPerShoot = (int) stats.cellFloat(row, "BulletPerShoot", weapon.bulletsPerShoot);
        // Forces at least one bullet per shot, even when the cell is 0 or negative.
        if (weapon.bulletsPerShoot < 1) {
            weapon.bulletsPerShoot = 1;
        }
        weapon.rangeNear = stats.cellFloat(row, "RangeNear (Meter)", weapon.rangeNear);
        weapon.rangeFar = stats.cellFloat(row, "RangeFar (Meter)", weapon.rangeFar);
        weapon.damageRangeScale = stats.cellFloat(row, "Damage Range Scale", weapon.damageRangeScale);
        weapon.maxVibrateAngle = stats.cellFloat(row, "MaxVibrateAngle (DEG)", weapon.maxVibrateAngle);
        weapon.focusMin = stats.cellFloat(row, "FocusMin(%)", weapon.focusMin);
        weapon.focusMax = stats.cellFloat(row, "FocusMax(%)", weapon.focusMax);
        weapon.moveFocusMin = stats.cellFloat(row, "MoveFocusMin(%)", weapon.moveFocusMin);
        weapon.moveFocusMax = stats.cellFloat(row, "MoveFocusMax(%)", weapon.moveFocusMax);
        weapon.focusIncrease = stats.cellFloat(row, "Focus+", weapon.focusIncrease);
        weapon.focusDecrease = stats.cellFloat(row, "Focus-", weapon.focusDecrease);
        weapon.focusRestore = stats.cellFloat(row, "Focus-Restore", weapon.focusRestore);
        weapon.bulletSpeed = stats.cellFloat(row, "BulletSpeed", weapon.bulletSpeed);
        weapon.aimShakeRatio = stats.cellFloat(row, "AimShakeRatio", weapon.aimShakeRatio);
        weapon.setSpreads();
    }

 
    /**
     * Missing COIN or CASH cells give 0; the weapon appears in the shop only when ShopVisible is
     * "true", ignoring case.
     */
    private static void readPrice(Weapon weapon, XmlSheet cfg, String[] r) {
        weapon.coin = (int) cfg.cellFloat(r, "COIN", 0f);
        weapon.cash = (int) cfg.cellFloat(r, "CASH", 0f);
        weapon.price = Suspension.create(weapon.coin, weapon.cash);
        weapon.shopVisible = "true".equalsIgnoreCase(cfg.cell(r, "ShopVisible"));
    }

    /**
     * Loads outside the lock first, then reads the set under the same class lock that loadWeapons
     * fills it under.
     */
    public static boolean isReflection(String texturePath) {
        loadWeapons();
        synchronized (Weapon.class) {
            return texturePath != null && reflectionResources.contains(texturePath);
        }
    }

    /**
     * Needs both the sniper flag and a scope attachment model.
     */
    public boolean hasScope() {
        return sniper && scopeModel != null;
    }

    /**
     * Grenade, bomb and pistol category each force a fixed key, in that order; other weapons use
     * their animationHint.
     */
    public String getAnimationKey() {
        if (isGrenade) {
            return "Grenade";
        }
        if (isBomb) {
            return "C4";
        }
        if ("Pistol".equals(category)) {
            return "Pistol";
        }
        return animationHint;
    }

    /**
     * Full damage up to rangeNear, scaled damage from rangeFar on, and linear falloff in between.
     * With the defaults, at 26 m t = (26 - 12) / 28 = 0.5, so 25 * (1 - 0.25 * 0.5) = 21.875.
     */
    public float getDamageAt(float meters) {
        if (meters <= rangeNear) {
            return damage;
        }
        if (meters >= rangeFar) {
            return damage * damageRangeScale;
        }
        float t = (meters - rangeNear) / (rangeFar - rangeNear);
        return damage * (1f + (damageRangeScale - 1f) * t);
    }

    /**
     * Seconds between shots: 600 per minute gives 0.1 s, and a rate of zero or less is treated as
     * 1, giving 60 s.
     */
    public float getFireInterval() {
        return 60f / Math.max(bulletsPerMinute, 1);
    }
}
