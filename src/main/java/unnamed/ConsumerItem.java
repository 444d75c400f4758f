/*
 * Loads wearable gear (boots, helmets, armor and gloves) and backpacks from two XML config sheets
 * into one shared list of items, each holding a map of numeric stats. getItems builds that list on
 * its first call under the class lock and then applies any stat overrides. setOverrides can swap
 * the overrides later and reapplies them to items already loaded. findByName and getBackBags read
 * through getItems, so either call can trigger loading. ItemStats.aggregate turns a list of item
 * names into one combined stat block, mostly by keeping the highest value of each stat across the
 * items of each type.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectFloatMap;

import java.util.HashMap;
import java.util.Map;

public final class ConsumerItem {

    /**
     * Result of aggregate: every field starts at zero or null and keeps that value when no item of
     * the matching type is named.
     */
    public static final class ItemStats {
        /** Sum of the highest Armor, Gloves and Boots armor values. */
        public int totalArmor;
        /** Highest HeadArmor of the helmets. */
        public int headArmor;
        /** Highest ArmorRatio of the armors. */
        public float armorRatio;
        /** Highest ArmorRatio of the helmets. */
        public float helmetArmorRatio;
        /** Highest falling damage value of the boots. */
        public float bootsFallingDamage;
        /** Highest speed of the boots plus the last backpack's speed. */
        public float speedBonus;
        /** Highest accuracy of the gloves plus the highest of the backpacks. */
        public float glovesAccuracy;
        /** First backpack in the loadout; null without one. */
        public ConsumerItem backBag;
        /**
         * Each of these backpack fields is the highest value among the named backpacks, rounded
         * for the int fields; a backpack's Armor goes into backBagArmor, never into totalArmor.
         */
        public int backBagArmor;
        public int hpBonus;
        public int healPerKill;
        public int coinPerKill;
        public float hpRegen;
        public float damageBonus;
        public float respawnFaster;

        /** Combines the stats of the named items. */
        public static ItemStats aggregate(Iterable<String> loadout) {
            final ItemStats st = new ItemStats();
            // The per-type maxima are kept apart so armor is summed only once at the end, and the
            // backpack speed and accuracy are added after the loop.
            float maxArmor = 0, maxBoots = 0, maxGloves = 0;
            float bagSpeed = 0, bagAccuracy = 0;
            for (String name : loadout) {
                final ConsumerItem d = ConsumerItem.findByName(name);
                // Names that match no item are skipped, and so are types outside the five cases
                // below.
                if (d == null) continue;
                switch (d.type) {
                    case "Helmet":
                        st.headArmor = Math.max(st.headArmor, Math.round(d.getStat("HeadArmor")));
                        st.helmetArmorRatio = Math.max(st.helmetArmorRatio, d.getStat("ArmorRatio"));
                        break;
                    case "Armor":
                        maxArmor = Math.max(maxArmor, d.getStat("Armor"));
                        st.armorRatio = Math.max(st.armorRatio, d.getStat("ArmorRatio"));
                        break;
                    case "Boots":
                        maxBoots = Math.max(maxBoots, d.getStat("Armor"));
                        st.bootsFallingDamage = Math.max(st.bootsFallingDamage, d.getStat("Falling Damage"));
                        st.speedBonus = Math.max(st.speedBonus, d.getStat("Speed"));
                        break;
                    case "BackBag":
                        if (st.backBag == null) st.backBag = d;
                        st.backBagArmor = Math.max(st.backBagArmor, Math.round(d.getStat("Armor")));
                        st.hpBonus = Math.max(st.hpBonus, Math.round(d.getStat("HPBonus")));
                        st.healPerKill = Math.max(st.healPerKill, Math.round(d.getStat("HealPerKill")));
                        st.coinPerKill = Math.max(st.coinPerKill, Math.round(d.getStat("CoinPerKill")));
                        st.hpRegen = Math.max(st.hpRegen, d.getStat("HPRegen"));
                        st.damageBonus = Math.max(st.damageBonus, d.getStat("DamageBonus"));
                        st.respawnFaster = Math.max(st.respawnFaster, d.getStat("RespawnFaster"));
                        bagSpeed = d.getStat("Speed");
                        bagAccuracy = Math.max(bagAccuracy, d.getStat("Accuracy"));
                        break;
                    case "Gloves":
                        maxGloves = Math.max(maxGloves, d.getStat("Armor"));
                        st.glovesAccuracy = Math.max(st.glovesAccuracy, d.getStat("Accuracy"));
                        break;
                }
            }
            // Example: best armor 30.4, gloves 5 and boots 10.3 give round(45.7) = 46.
            st.totalArmor = Math.round(maxArmor + maxGloves + maxBoots);
            // Example: boots Speed 0.1 plus a last backpack Speed of 0.05 gives 0.15.
            st.speedBonus += bagSpeed;
            st.glovesAccuracy += bagAccuracy;
            return st;
        }
    }

    /** Item types taken from ConsumerConfig.xml. */
    private static final String[] SLOT_TYPES = {"Boots", "Helmet", "Armor", "Gloves"};

    /** BackBagConfig.xml column -> stat key. */
    private static final String[][] STAT_NAMES = {
        {"HPRegen/Sec", "HPRegen"},       {"HPRegen/Kill", "HealPerKill"},
        {"Coin/Kill", "CoinPerKill"},     {"HP Bonus", "HPBonus"},
        {"Armor Bonus", "Armor"},         {"Damage Bonus", "DamageBonus"},
        {"Accuracy", "Accuracy"},         {"Reborn Time Dec", "RespawnFaster"},
        {"MoveSpeed", "Speed"},
    };

    /**
     * Null until the first getItems call; after that it is the one shared list and is never
     * rebuilt.
     */
    private static Array<ConsumerItem> items;
    /** Stat overrides: upper-case item name -> stat key -> value; zero values are dropped. */
    private static Map<String, Map<String, Float>> overrides;

    /**
     * Set only for backpacks whose sheet row has a Model value.
     */
    public String modelPath;
    /** Stats as loaded, before overrides. */
    private ObjectFloatMap<String> baseStats;
    /**
     * Effective stats read by getStat: either the base stats, or the override's nonzero values
     * when an override exists.
     */
    private final ObjectFloatMap<String> stats = new ObjectFloatMap<>();
    public final String name;
    public final String type;
    /**
     * The full sheet name with its TXT_ prefix, while name has the prefix stripped.
     */
    public final String nameKey;
    public final String description;
    public final String statsDescription;
    public final String sprite;
    public final String frame;

    private ConsumerItem(String name, String type, String nameKey, String description, String statsDescription,
                        String sprite, String frame) {
        this.name = name;
        this.type = type;
        this.nameKey = nameKey;
        this.description = description;
        this.statsDescription = statsDescription;
        this.sprite = sprite;
        this.frame = frame;
    }

    /**
     * Synchronized so that concurrent first calls load only once; overrides set before loading are
     * applied here.
     */
    public static synchronized Array<ConsumerItem> getItems() {
        if (items == null) {
            loadConsumers();
            applyOverrides();
        }
        return items;
    }

    private static void applyOverrides() {
        for (ConsumerItem it : items) {
            // The snapshot is taken only on the first pass, so later passes always rebuild from
            // the loaded values, not from earlier overrides.
            if (it.baseStats == null) { it.baseStats = new ObjectFloatMap<>(); it.baseStats.putAll(it.stats); }
            Map<String, Float> over = overrides == null ? null : overrides.get(it.name.toUpperCase());
            it.stats.clear();
            // No override for this name, so the base values are restored.
            if (over == null) { it.stats.putAll(it.baseStats); continue; }
            // With an override, the stats become only that override's nonzero entries, so a base
            // stat missing from it then reads 0. Example: base {Armor 20, Speed 0.1} with override
            // {Armor 25} gives {Armor 25}.
            for (Map.Entry<String, Float> e : over.entrySet()) {
                if (e.getValue() != 0f) it.stats.put(e.getKey(), e.getValue());
            }
        }
    }

    public static Array<ConsumerItem> getBackBags() {
        Array<ConsumerItem> result = new Array<>();
        for (ConsumerItem it : getItems()) {
            if ("BackBag".equals(it.type)) result.add(it);
        }
        return result;
    }

    /**
     * Linear search that ignores case; if two items share a name, the first one wins. The call may
     * trigger loading.
     */
    public static ConsumerItem findByName(String name) {
        if (name == null) return null;
        for (ConsumerItem it : getItems()) {
            if (it.name.equalsIgnoreCase(name)) return it;
        }
        return null;
    }

    private static void loadConsumers() {
        items = new Array<>();
        FileHandle file = Gdx.files.internal("gwm/Config/ConsumerConfig.xml");
        // Without ConsumerConfig.xml the list stays empty and backpacks are not loaded either,
        // because loadBackBags runs only after this loop.
        if (!file.exists()) return;
        XmlSheet sheet = XmlSheet.loadFlat(file);
        for (String[] r : sheet.rows) {
            String type = sheet.cell(r, "Type");
            boolean slot = false;
            for (String t : SLOT_TYPES) slot |= t.equals(type);
            String name = sheet.cell(r, "Name");
            // Only rows of the four gear types whose name starts with TXT_ become items. Example:
            // TXT_KEVLAR_X becomes the name X.
            if (!slot || !name.startsWith("TXT_")) continue;
            ConsumerItem it = new ConsumerItem(name.substring(4).replace("KEVLAR_", ""), type,
                name, sheet.cell(r, "Des"), sheet.cell(r, "DesStats"),
                sheet.cell(r, "Sprite"), sheet.cell(r, "Frame"));
            // "key:value" pairs separated by ';'
            for (String entry : sheet.cell(r, "Params").split(";")) {
                int colon = entry.indexOf(':');
                // Entries without a colon, or with nothing before it, are skipped. Example:
                // "Armor:20;Speed:0.1" gives Armor 20 and Speed 0.1.
                if (colon <= 0) continue;
                try { it.stats.put(entry.substring(0, colon).trim(), Float.parseFloat(entry.substring(colon + 1).trim())); }
                catch (NumberFormatException ignored) { /* non-numeric param */ }
            }
            items.add(it);
        }
        loadBackBags();
    }

    private static void loadBackBags() {
        FileHandle file = Gdx.files.internal("gwm/Config/BackBagConfig.xml");
        if (!file.exists()) return;
        XmlSheet sheet = XmlSheet.loadFlat(file);
        for (String[] r : sheet.rows) {
            String name = sheet.cell(r, "Name");
            if (!name.startsWith("TXT_")) continue;
            ConsumerItem it = new ConsumerItem(name.substring(4), "BackBag", name, "", "",
                sheet.cell(r, "Sprite"), sheet.cell(r, "Frame"));
            String model = sheet.cell(r, "Model");
            if (!model.isEmpty()) {
                // Example: Data/A/b.dae becomes gwm/A/b.glb; a path not starting with Data/ keeps
                // its whole text after gwm/.
                it.modelPath = "gwm/" + model.replaceFirst("^Data/", "").replaceAll("\\.dae$", ".glb");
            }
            for (String[] def : STAT_NAMES) {
                try {
                    float v = Float.parseFloat(sheet.cell(r, def[0]).trim());
                    if (def[1].equals("DamageBonus")) v /= 100f;   // percent -> fraction
                    // Stored negated, so a value of 2 becomes -2.
                    if (def[1].equals("RespawnFaster")) v = -v;
                    // Zero, blank or non-numeric cells leave the key absent, so getStat returns 0
                    // for it.
                    if (v != 0) it.stats.put(def[1], v);
                } catch (NumberFormatException ignored) { }
            }
            items.add(it);
        }
    }

    /**
     * Keys are upper-cased to match the lookup in applyOverrides, and each inner map is copied.
     * Null clears every override and, on loaded items, restores the base stats.
     */
    public static synchronized void setOverrides(Map<String, Map<String, Float>> ov) {
        overrides = null;
        if (ov != null) {
            overrides = new HashMap<>();
            for (Map.Entry<String, Map<String, Float>> e : ov.entrySet()) {
                overrides.put(e.getKey().toUpperCase(), new HashMap<>(e.getValue()));
            }
        }
        if (items != null) applyOverrides();   // reapply to already loaded items
    }

    /**
     * A missing key reads as 0.
     */
    public float getStat(String key) {
        return stats.get(key, 0f);
    }
}
