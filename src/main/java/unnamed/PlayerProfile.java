/*
 * Keeps the local player's whole profile in static state: account data from the server, the two
 * weapon loadouts, owned items, characters and gear with their timers, and client settings stored
 * in libGDX Preferences. Ownership timers live in two maps keyed by prefixed strings: expiryTimes
 * holds the absolute end times of running timers, and durationLeft holds durations not yet
 * started. applyProfile replaces the account state and rebuilds both maps, while expireTimers
 * later drops ended entries and undoes the matching ownership. Both end in refreshLoadout, which
 * repairs the loadout slots against ownedItems and then copies the active bag into the four
 * weapon-name fields. load and savePreferences move settings and the loadout between memory and
 * Preferences, and load resets ownership and currency to local defaults.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;
import com.bravobex.game.net.AccountNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PlayerProfile {

    public static String playerName = "Jogador";

    /**
     * The selected character's onlineId; refreshLoadout resets it to the first owned character
     * when it is not owned.
     */
    public static int character = 1;

    public static int mode = 0;
    public static String lastHost = "127.0.0.1";
    public static int lastKills, lastDeaths, lastStreak, lastResult;

    public static boolean autoShoot;

    public static String selectedMap = "Map01";

    /**
     * The default for each slot by index: 0 primary, 1 secondary (pistol), 2 melee, 3 grenade,
     * matching slotOf.
     */
    private static final String[] defaultWeapons = {"M4A1", "MP 412", "KNIFE AR7", "FRAG GRENADE"};

    /**
     * Two bags of four slots each. "-" marks a slot left empty on purpose, which every slot except
     * melee allows.
     */
    public static final String[][] loadouts = {defaultWeapons.clone(), defaultWeapons.clone()};

    /**
     * Index into loadouts; setActiveBag and refreshLoadout force it to 0 unless bag2Owned is true.
     */
    public static int activeBag;

    public static boolean bag2Owned;

    /**
     * Copies the active bag into the four weapon-name fields, so it must run after any change to
     * loadouts or activeBag.
     */
    private static void applyLoadout() {
        String[] slots = loadouts[activeBag];
        primaryWeapon = slots[0];
        secondaryWeapon = slots[1];
        meleeWeapon = slots[2];
        grenadeWeapon = slots[3];
    }

    private static void refreshLoadout() {
        // Needs at least one owned character, which is why callers add id 1 when the set is empty.
        if (!ownedCharacters.contains(character)) character = ownedCharacters.iterator().next();
        if (!bag2Owned) activeBag = 0;
        for (String[] bag : loadouts) {
            for (int slot = 0; slot < bag.length; slot++) {
                // Slots left empty on purpose stay empty, except melee, which is always refilled.
                if ("-".equals(bag[slot]) && slot != 2) continue;
                // Blank or unowned names are replaced, and ownership is checked ignoring case.
                if (bag[slot] == null || bag[slot].isEmpty() || !ownsItem(bag[slot])) bag[slot] = defaultWeapon(slot);
            }
        }
        applyLoadout();
    }

    /**
     * Incremented by setGifts whenever the ordered list of gift codes changes.
     */
    public static int giftRevision;

    public static int highestVipLevel() {
        // Checks VIP3 down to VIP0 so the highest running level wins, and returns -1 when none has
        // time left. The plain VIP key is never consulted.
        for (int l = 3; l >= 0; l--) if (getTimeLeft(vipKey(l)) > 0L) return l;
        return -1;
    }

    public static Weapon resolveVariant(Weapon base) {
        if (base == null) return null;
        // The level is looked up by the given weapon's own name, while the variant comes from its
        // root weapon.
        Weapon root = base.getBase();
        return root.getVariant(getWeaponLevel(base.name));
    }

    public static boolean hasTimedItem(String name) {
        // True only for a key that holds an unstarted duration, not for a running timer.
        return durationLeft.containsKey(name);
    }

    public static void setGifts(AccountNetwork.Gift[] fresh) {
        if (fresh == null) fresh = new AccountNetwork.Gift[0];
        StringBuilder oldCodes = new StringBuilder();
        StringBuilder newCodes = new StringBuilder();
        for (AccountNetwork.Gift g : gifts) oldCodes.append(g.code).append(',');
        for (AccountNetwork.Gift g : fresh) newCodes.append(g.code).append(',');
        // Codes are compared in order, so A,B against B,A counts as a change.
        if (!oldCodes.toString().equals(newCodes.toString())) giftRevision++;
        gifts = fresh;
        // Gift times are counted from this moment; see getGiftTimeLeft.
        sessionStart = now();
    }

    public static int cash, coins;

    public static int kills, deaths, headshots, matches, wins, losses, quits, mvp, ranking, stars, clanId, clanInvites;
    public static int healthKits, renameCards;
    public static int xp;
    public static String clanName = "", clanTag = "";
    public static boolean clanLeader, clanVice;
    public static String eventName;
    public static int eventCoins;
    public static int eventGained;
    public static AccountNetwork.Gift[] gifts = new AccountNetwork.Gift[0];
    public static Suspension connection = Suspension.create(40000, 61);
    public static String primaryWeapon = defaultWeapons[0];
    public static String secondaryWeapon = defaultWeapons[1];
    public static String meleeWeapon = defaultWeapons[2];
    public static String grenadeWeapon = defaultWeapons[3];

    /**
     * Names are stored as the server sends them, and lookups such as ownsItem ignore case.
     */
    public static final Set<String> ownedItems = new LinkedHashSet<>();

    public static final Set<Integer> ownedCharacters = new LinkedHashSet<>();

    public static final Set<String> ownedGear = new LinkedHashSet<>();

    /**
     * toggleEquippedGear keeps at most one item per ConsumerItem type here; applyProfile and gear
     * expiry trim it back to ownedGear.
     */
    public static final Set<String> equippedGear = new LinkedHashSet<>();

    /**
     * Gear already seen by applyProfile, so only gear that is new since the last call gets
     * auto-equipped; it is saved in preferences.
     */
    private static final Set<String> seenGear = new LinkedHashSet<>();

    public static final Map<String, Suspension> itemStats = new HashMap<>();

    /**
     * Filled from the server profile and by expireTimers.
     */
    public static final Set<String> expiredItems = new LinkedHashSet<>();
    public static final Set<Integer> expiredCharacters = new LinkedHashSet<>();

    // absolute end times of running timers
    private static final Map<String, Long> expiryTimes = new HashMap<>();
    // remaining durations of timers that have not been started yet
    private static final Map<String, Long> durationLeft = new HashMap<>();

    /**
     * Set again by each setGifts call, and gift expiresIn values are counted from it.
     */
    private static long sessionStart = now();

    public static long now() {
        // Monotonic milliseconds: only the difference between two calls has meaning, not the
        // wall-clock time.
        return System.nanoTime() / 1000000L;
    }

    public static final Suspension[] bagSlots = new Suspension[4];

    /**
     * Indexed by the VIP level 0 to 3 returned by highestVipLevel.
     */
    public static final float[] vipSpreadBonus = {0.1F, 0.2F, 0.3F, 0.4F};

    public static final float[] vipRecoilBonus = {0.05F, 0.1F, 0.15F, 0.2F};

    public static final int[] rankTiers = {1, 1, 2, 3};

    public static final List[] bagItems = new List[4];

    static {
        // Fills all four bagSlots and bagItems entries so none of them is null.
        for (int i = 0; i < 4; i++) {
            bagSlots[i] = new Suspension();
            bagItems[i] = new ArrayList<>();
        }
    }

    /**
     * Weapons granted by VIP; expireTimers removes them without reporting them as expired.
     */
    public static final Set<String> vipWeapons = new LinkedHashSet<>();

    public static Suspension primaryBag = new Suspension();

    public static Suspension secondaryBag = new Suspension();

    public static int getWeaponLevel(String name) {
        // Levels are stored under upper-cased names, so the lookup ignores case; a null or unknown
        // name gives level 0.
        Integer level = name == null ? null : weaponLevels.get(name.toUpperCase());
        return level == null ? 0 : level;
    }

    public static boolean hasGrantedWeapon(String name) {
        for (String item : vipWeapons) if (item.equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * Timer keys use W: for weapons, C: for characters and G: for gear, plus BAG2 and the VIP
     * keys; expireTimers dispatches on these prefixes.
     */
    public static String timedItemKey(String name) {
        return "W:" + name.toUpperCase();
    }

    public static String characterKey(int id) {
        return "C:" + id;
    }

    public static String gearKey(String name) {
        return "G:" + name.toUpperCase();
    }

    public static void startExpiry(String key, long millis) {
        expiryTimes.put(key, now() + millis);
    }

    public static void setDuration(String key, long millis) {
        durationLeft.put(key, millis);
    }

    // -1 when the key has no timer
    public static long getTimeLeft(String key) {
        // An unstarted duration takes precedence over a running timer for the same key. An ended
        // timer reads 0 until expireTimers removes it.
        Long stored = durationLeft.get(key);
        if (stored != null) return stored;
        Long end = expiryTimes.get(key);
        return end == null ? -1L : Math.max(0L, end - now());
    }

    public static long getGiftTimeLeft(AccountNetwork.Gift gift) {
        if (gift != null && gift.expiresIn > 0) {
            // expiresIn is in seconds, counted from the last setGifts. Example: 120 s with 30,000
            // ms elapsed gives 90,000 ms.
            return Math.max(0L, gift.expiresIn * 1000L - (now() - sessionStart));
        }
        return -1L;
    }

    public static String formatDuration(long millis) {
        // Rounds down but never below one minute. Example: 90,061,000 ms is 1501 min, 25 h and 1
        // day, shown with TXT_TIME_DAY_HOUR as 1 day and 1 hour.
        long minutes = Math.max(1L, millis / 60000L);
        long hours = minutes / 60L;
        long days = hours / 24L;
        if (days > 0) {
            long extraHours = hours % 24L;
            return extraHours > 0 ? Texts.format("TXT_TIME_DAY_HOUR", days, extraHours)
                    : Texts.format("TXT_TIME_DAY", days);
        }
        if (hours > 0) {
            long extraMinutes = minutes % 60L;
            return extraMinutes > 0 ? Texts.format("TXT_TIME_HOUR_MIN", hours, extraMinutes)
                    : Texts.format("TXT_TIME_HOUR", hours);
        }
        return Texts.format("TXT_TIME_MIN", minutes);
    }

    public static String formatDurationLabel(long millis, String key) {
        String base = formatDuration(millis);
        // The suffix is added when key has an unstarted duration.
        return hasTimedItem(key) ? base + Localizer.localize(" (não usado)", " (unused)") : base;
    }

    public static boolean expireTimers() {
        // Returns whether any timer ended; when none did, nothing else is touched.
        if (expiryTimes.isEmpty()) return false;
        long current = now();
        boolean changed = false;
        Iterator<Map.Entry<String, Long>> it = expiryTimes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            // A timer that ends exactly now is removed too.
            if (entry.getValue() > current) continue;
            it.remove();
            changed = true;
            String key = entry.getKey();
            // VIP keys are only dropped, after which highestVipLevel finds no time left for that
            // level.
            if (key.startsWith("VIP")) continue;
            if (key.equals("BAG2")) {
                bag2Owned = false;
                continue;
            }
            if (key.startsWith("G:")) {
                ownedGear.removeIf(stored -> gearKey(stored).equals(key));
                equippedGear.retainAll(ownedGear);
                continue;
            }
            if (key.startsWith("C:")) {
                int id = Integer.parseInt(key.substring(2));
                ownedCharacters.remove(id);
                expiredCharacters.add(id);
                continue;
            }
            // Items granted as VIP weapons are removed but not reported as expired.
            for (String item : ownedItems)
                if (timedItemKey(item).equals(key) && !vipWeapons.contains(item)) expiredItems.add(item);
            // Any key not matched by the branches above is treated as a weapon key.
            ownedItems.removeIf(stored -> timedItemKey(stored).equals(key));
            vipWeapons.removeIf(stored -> timedItemKey(stored).equals(key));
        }
        if (!changed) return false;
        // Restores the rule of at least one owned character, which refreshLoadout depends on.
        if (ownedCharacters.isEmpty()) ownedCharacters.add(1);
        refreshLoadout();
        // Counts the calls in which something expired.
        roundsPlayed++;
        return true;
    }

    public static boolean hasVip() {
        return highestVipLevel() >= 0;
    }

    public static int primaryAmmo;

    public static int roundsPlayed;

    public static String vipKeyName(int level) {
        return level <= 0 ? "F_VIP" : "F_VIP_0" + level;
    }

    public static float getVipSpreadBonus() {
        int level = highestVipLevel();
        // A level from 0 to 3 indexes the bonus array directly.
        return level < 0 ? 0F : vipSpreadBonus[level];
    }

    public static float getVipRecoilBonus() {
        int level = highestVipLevel();
        return level < 0 ? 0F : vipRecoilBonus[level];
    }

    /**
     * Keys are upper-cased weapon names, filled by applyProfile.
     */
    public static final Map<String, Integer> weaponLevels = new HashMap<>();

    public static String vipKey(int level) {
        return "VIP" + level;
    }

    public static String getVipTitle(int level) {
        if (level == 1) return "VIP RAMPAGE";
        if (level == 3) return "VIP GOD LIKE";
        return Texts.resolve(level <= 0 ? "TXT_VIP" : "TXT_VIP_" + level);
    }

    /**
     * Replaces nearly all account state. With loadout true it also takes the server's bags, active
     * bag and character. It returns whether the server sent bag contents: bag 1 always, and bag 2
     * too when it is owned.
     */
    public static boolean applyProfile(AccountNetwork.Profile accountProfile, boolean loadout) {
        if (accountProfile == null) return false;
        playerName = accountProfile.nick;
        email = accountProfile.email == null ? "" : accountProfile.email;
        registered = true;
        xp = accountProfile.xp;
        kills = accountProfile.kills;
        deaths = accountProfile.deaths;
        headshots = accountProfile.headshots;
        matches = accountProfile.matches;
        wins = accountProfile.wins;
        losses = accountProfile.losses;
        quits = accountProfile.quits;
        mvp = accountProfile.mvp;
        ranking = accountProfile.ranking;
        coins = accountProfile.coins;
        cash = accountProfile.cash;
        bag2Owned = accountProfile.bag2;
        healthKits = accountProfile.healthKits;
        renameCards = accountProfile.renameCards;
        stars = accountProfile.stars;
        clanId = accountProfile.clanId;
        clanName = accountProfile.clanName == null ? "" : accountProfile.clanName;
        clanTag = accountProfile.clanTag == null ? "" : accountProfile.clanTag;
        clanInvites = accountProfile.clanInvites;
        clanLeader = accountProfile.clanLeader;
        clanVice = accountProfile.clanVice;
        eventName = accountProfile.eventName;
        eventCoins = accountProfile.eventCoins;
        setGifts(accountProfile.gifts);
        // Levels pair with levelWeapons by index, and names with no matching level are skipped.
        weaponLevels.clear();
        if (accountProfile.levelWeapons != null)
            for (int i = 0; i < accountProfile.levelWeapons.length; i++)
                if (accountProfile.weaponLevels != null && i < accountProfile.weaponLevels.length)
                    weaponLevels.put(accountProfile.levelWeapons[i].toUpperCase(), accountProfile.weaponLevels[i]);
        // The previous value is kept when the profile carries no positive one.
        if (accountProfile.eventGained > 0) eventGained = accountProfile.eventGained;
        long now = now();
        expiryTimes.clear();
        // Both timer maps are rebuilt from scratch, so any earlier timers are dropped.
        durationLeft.clear();
        ownedItems.clear();
        if (accountProfile.items != null) for (int i = 0; i < accountProfile.items.length; i++) {
            ownedItems.add(accountProfile.items[i]);
            // Seconds per item by index: a positive value starts a running timer, a negative one
            // stores an unstarted duration, and 0 or a missing value means permanent. Example:
            // -3600 stores 3,600,000 ms left.
            int sec = accountProfile.itemSeconds != null && i < accountProfile.itemSeconds.length ? accountProfile.itemSeconds[i] : 0;
            if (sec > 0) expiryTimes.put(timedItemKey(accountProfile.items[i]), now + sec * 1000L);
            else if (sec < 0) durationLeft.put(timedItemKey(accountProfile.items[i]), -sec * 1000L);
        }
        // An empty item list falls back to the default weapons.
        if (ownedItems.isEmpty()) for (String s : defaultWeapons) ownedItems.add(s);
        vipWeapons.clear();
        if (accountProfile.vipWeapons != null) Collections.addAll(vipWeapons, accountProfile.vipWeapons);
        expiredItems.clear();
        if (accountProfile.expiredItems != null) for (String s : accountProfile.expiredItems) expiredItems.add(s);
        expiredCharacters.clear();
        if (accountProfile.expiredCharacters != null)
            for (int c : accountProfile.expiredCharacters) expiredCharacters.add(c);
        ownedCharacters.clear();
        if (accountProfile.characters != null) for (int i = 0; i < accountProfile.characters.length; i++) {
            ownedCharacters.add(accountProfile.characters[i]);
            int sec = accountProfile.characterSeconds != null && i < accountProfile.characterSeconds.length ? accountProfile.characterSeconds[i] : 0;
            if (sec > 0) expiryTimes.put(characterKey(accountProfile.characters[i]), now + sec * 1000L);
            else if (sec < 0) durationLeft.put(characterKey(accountProfile.characters[i]), -sec * 1000L);
        }
        // Keeps at least one character owned.
        if (ownedCharacters.isEmpty()) ownedCharacters.add(1);
        ownedGear.clear();
        if (accountProfile.gear != null) for (int i = 0; i < accountProfile.gear.length; i++) {
            ownedGear.add(accountProfile.gear[i]);
            int sec = accountProfile.gearSeconds != null && i < accountProfile.gearSeconds.length ? accountProfile.gearSeconds[i] : 0;
            if (sec > 0) expiryTimes.put(gearKey(accountProfile.gear[i]), now + sec * 1000L);
            else if (sec < 0) durationLeft.put(gearKey(accountProfile.gear[i]), -sec * 1000L);
        }
        // auto-equip newly seen permanent gear into free slots
        for (String item : ownedGear) {
            // Gear is added only if it was not seen before, is not waiting as an unstarted
            // duration and has no equipped item of its type; at this point seenGear still holds
            // the previous set.
            ConsumerItem def = ConsumerItem.findByName(item);
            if (def != null && !seenGear.contains(item) && !durationLeft.containsKey(gearKey(item)) && findEquippedGear(def.type) == null)
                equippedGear.add(item);
        }
        // Updated after the loop so the same gear is not auto-equipped again on the next call.
        seenGear.clear();
        seenGear.addAll(ownedGear);
        // Drops equipped gear that is no longer owned.
        equippedGear.retainAll(ownedGear);
        if (accountProfile.bag2) {
            if (accountProfile.bag2Seconds > 0) expiryTimes.put("BAG2", now + accountProfile.bag2Seconds * 1000L);
            else if (accountProfile.bag2Seconds < 0)
                durationLeft.put("BAG2", -accountProfile.bag2Seconds * 1000L);
        }
        // Capped at 315,360,000 s (3650 days) before conversion to milliseconds; the plain VIP key
        // is stored, but highestVipLevel reads only VIP0 to VIP3.
        if (accountProfile.vipSeconds > 0)
            expiryTimes.put("VIP", now + Math.min(accountProfile.vipSeconds, 315360000L) * 1000L);
        if (accountProfile.vipLevelSeconds != null) {
            // Only the first four levels are read. Without per-level seconds, the general VIP time
            // counts as level 1.
            for (int l = 0; l < Math.min(4, accountProfile.vipLevelSeconds.length); l++)
                if (accountProfile.vipLevelSeconds[l] > 0)
                    expiryTimes.put(vipKey(l), now + Math.min(accountProfile.vipLevelSeconds[l], 315360000L) * 1000L);
        } else if (accountProfile.vipSeconds > 0)
            expiryTimes.put(vipKey(1), now + Math.min(accountProfile.vipSeconds, 315360000L) * 1000L);
        // Computed before the loadout is applied, and returned whether or not loadout is true.
        boolean synced = accountProfile.bag1Items != null && (!accountProfile.bag2 || accountProfile.bag2Items != null);
        if (loadout) {
            if (accountProfile.bag1Items != null) copyItems(accountProfile.bag1Items, loadouts[0]);
            if (accountProfile.bag2Items != null) copyItems(accountProfile.bag2Items, loadouts[1]);
            // activeBag is taken only along with bag 1 data, and refreshLoadout still forces it to
            // 0 without bag 2.
            if (accountProfile.bag1Items != null) activeBag = accountProfile.activeBag;
            if (accountProfile.character > 0) character = accountProfile.character;
        }
        refreshLoadout();
        return synced;
    }

    private static void copyItems(String[] source, String[] target) {
        for (int i = 0; i < target.length; i++) {
            // Missing or null entries become empty strings, which refreshLoadout then replaces
            // with a default.
            target[i] = i < source.length && source[i] != null ? source[i] : "";
        }
    }

    public static String serializeLoadout() {
        // Fields are joined with #: bag 1 slots joined with |, bag 2 slots or nothing when bag 2
        // is not owned, the active bag, the character, then equipped gear joined with |. Example:
        // M4A1|MP 412|KNIFE AR7|FRAG GRENADE##0#1#
        return String.join("|", loadouts[0]) + "#" + (bag2Owned ? String.join("|", loadouts[1]) : "") + "#" + activeBag + "#" + character + "#" + String.join("|", equippedGear);
    }

    private static String defaultWeapon(int slot) {
        // Prefers the slot's default if it is owned, then the first owned weapon whose slot
        // matches, and otherwise returns the default even when it is not owned.
        if (ownsItem(defaultWeapons[slot])) return defaultWeapons[slot];
        for (String owned : ownedItems) {
            Weapon def = Weapon.findByName(owned);
            if (def != null && slotOf(def) == slot) return def.name;
        }
        return defaultWeapons[slot];
    }

    private static boolean ownsItem(String name) {
        for (String owned : ownedItems) if (owned.equalsIgnoreCase(name)) return true;
        return false;
    }

    public static int slotOf(Weapon def) {
        // Grenade is checked before melee, so a weapon with both flags goes to slot 3.
        if (def.isGrenade) return 3;
        if (def.isMelee) return 2;
        return "Pistol".equals(def.category) ? 1 : 0;
    }

    public static boolean isSlotEmpty(int slot) {
        // Reads the active bag only.
        return "-".equals(loadouts[activeBag][slot]);
    }

    /**
     * Neither ownership nor slot type is checked here.
     */
    public static void setSlot(int slot, String name) {
        loadouts[activeBag][slot] = name;
        applyLoadout();
    }

    public static void setActiveBag(int bag) {
        // Any value other than 1, or 1 without bag 2 owned, selects bag 0.
        activeBag = bag == 1 && bag2Owned ? 1 : 0;
        applyLoadout();
    }

    public static void clearSlot(int slot) {
        // The melee slot can never be emptied.
        if (slot == 2) return;
        loadouts[activeBag][slot] = "-";
        applyLoadout();
    }

    public static Weapon getPrimaryWeapon() {
        if (isSlotEmpty(0)) return null;
        return resolveVariant(Weapon.getByName(primaryWeapon));
    }

    public static Weapon getActiveWeapon() {
        // Falls back from primary to secondary to melee; only the melee slot can never be empty.
        if (!isSlotEmpty(0)) return getPrimaryWeapon();
        if (!isSlotEmpty(1)) return resolveVariant(Weapon.getByName(secondaryWeapon));
        return Weapon.findMelee(meleeWeapon);
    }

    /**
     * Returns the first equipped item of that type in insertion order, skipping names that match
     * no item.
     */
    public static String findEquippedGear(String type) {
        for (String name : equippedGear) {
            ConsumerItem def = ConsumerItem.findByName(name);
            if (def != null && def.type.equals(type)) return name;
        }
        return null;
    }

    public static void toggleEquippedGear(String name) {
        // Toggling an equipped name removes it. Otherwise the name must be owned and known, and it
        // replaces any equipped item of the same type.
        if (equippedGear.remove(name)) return;
        if (!ownedGear.contains(name)) return;
        ConsumerItem def = ConsumerItem.findByName(name);
        if (def == null) return;
        String equippedSameType = findEquippedGear(def.type);
        if (equippedSameType != null) equippedGear.remove(equippedSameType);
        equippedGear.add(name);
    }

    public static ConsumerItem.ItemStats getEquippedSelection() {
        return ConsumerItem.ItemStats.aggregate(equippedGear);
    }

    public static final int[] fpsOptions = {30, 60, 120};

    public static int healthKitHeal = 50;
    // coin bonus (percent) of online matches, from the server's shop table
    public static int matchCoinBonus;
    public static float mouseSensitivity = 1.0f;
    public static boolean invertMouse;
    public static String touchLayout = "";
    public static boolean touchDpadLarge = true;
    public static boolean touchShootLarge = true;
    public static boolean touchDynamicShoot2 = false;
    public static int xhairStyle, xhairColor;
    public static float fov54 = 54f;
    public static float xhairSize = 1f, xhairThickness = 1.5f, xhairGap = 1f, xhairOpacity = 1f;
    public static boolean xhairDot = true, xhairOutline, xhairDynamic = true;
    public static int graphics = 2;
    public static int fpsCap = 60;

    public static float volume = 0.8f, musicVolume = 0.5f;
    public static String language = "pt";
    public static boolean registered;
    public static String accountToken = "";
    public static String email = "";

    public static String roomName = "", roomPassword = "";
    public static int roomClients = -1, scoreLimit = 50, botLevel = 1;
    public static boolean autoAim = true;
    public static int botCount;

    /**
     * All settings share this one preferences store.
     */
    private static Preferences getPreferences() {
        return Gdx.app.getPreferences("GangWarMafia");
    }

    public static void savePreferences() {
        // Nothing is written in a screenshot run (screenshotMode) or while screenshotPath is set.
        if (MainGame.screenshotMode) return;
        if (MainGame.screenshotPath != null) return;
        Preferences prefs = getPreferences();
        prefs.putString("playerName", playerName);
        prefs.putString("lastHost", lastHost);
        prefs.putString("map", selectedMap);
        prefs.putInteger("mode", mode);
        prefs.putInteger("character", character);
        prefs.putString("bag0", String.join("|", loadouts[0]));
        prefs.putString("bag1", String.join("|", loadouts[1]));
        prefs.putInteger("bag", activeBag);
        // These keys are deleted because load resets ownership, currency and stats instead of
        // reading them.
        prefs.remove("bag2Owned");
        prefs.remove("owned");
        prefs.remove("ownedChars");
        prefs.remove("coins");
        prefs.remove("cash");
        prefs.putFloat("mouseSensitivity", mouseSensitivity);
        prefs.putBoolean("invertMouse", invertMouse);
        prefs.putString("touchLayout", touchLayout);
        prefs.putBoolean("touchDpadLarge", touchDpadLarge);
        prefs.putBoolean("touchShootLarge", touchShootLarge);
        prefs.putBoolean("touchDynamicShoot2", touchDynamicShoot2);
        prefs.putBoolean("autoShoot", autoShoot);
        Controls.saveKeys(prefs);
        prefs.putFloat("fov54", fov54);
        prefs.putInteger("xhairStyle", xhairStyle);
        prefs.putInteger("xhairColor", xhairColor);
        prefs.putFloat("xhairSize", xhairSize);
        prefs.putFloat("xhairThickness", xhairThickness);
        prefs.putFloat("xhairGap", xhairGap);
        prefs.putFloat("xhairOpacity", xhairOpacity);
        prefs.putBoolean("xhairDot", xhairDot);
        prefs.putBoolean("xhairOutline", xhairOutline);
        prefs.putBoolean("xhairDynamic", xhairDynamic);
        // On mobile the graphics level is kept under a separate key, while the frame cap uses
        // fpsMobile on every platform.
        prefs.putInteger(MainGame.isMobile() ? "graphicsMobile" : "graphics", graphics);
        prefs.putInteger("fpsMobile", fpsCap);
        prefs.putFloat("volume", volume);
        prefs.putFloat("musicVolume", musicVolume);
        prefs.putString("language", language);
        prefs.putBoolean("registered", registered);
        prefs.putString("roomName", roomName);
        prefs.putString("roomPassword", roomPassword);
        prefs.putInteger("roomClients", roomClients);
        prefs.putInteger("scoreLimit", scoreLimit);
        prefs.putInteger("bots", botCount);
        prefs.putInteger("botLevel", botLevel);
        prefs.putBoolean("autoAim", autoAim);
        prefs.putString("equippedGear", String.join(",", equippedGear));
        prefs.putString("seenGear", String.join(",", seenGear));
        prefs.putString("accountToken", accountToken);
        prefs.remove("totalKills");
        prefs.remove("totalDeaths");
        prefs.remove("matchesPlayed");
        prefs.remove("xp");
        prefs.putString("lastMap", lastMap);
        prefs.putInteger("lastKills", lastKills);
        prefs.putInteger("lastDeaths", lastDeaths);
        prefs.putInteger("lastResult", lastResult);
        prefs.putInteger("lastStreak", lastStreak);
        // Nothing is written to storage until flush.
        prefs.flush();
    }

    public static String lastMap = "";

    /**
     * Reads settings and the loadout from preferences, and resets account-owned state to local
     * defaults (default weapons, character 1, zero currency and stats).
     */
    public static void load() {
        Preferences prefs = getPreferences();
        playerName = prefs.getString("playerName", playerName);
        lastHost = prefs.getString("lastHost", lastHost);
        selectedMap = prefs.getString("map", selectedMap);
        // An unknown or unplayable saved map falls back to the first map name.
        if (!MapData.isPlayableMap(selectedMap)) selectedMap = MapData.mapNames[0];
        mode = prefs.getInteger("mode", mode);
        character = prefs.getInteger("character", character);
        // Without bag0, only the primaryWeapon and meleeWeapon keys are read, and bag 2 starts as
        // a copy of bag 1.
        if (prefs.contains("bag0")) {
            for (int bag = 0; bag < 2; bag++) {
                // The -1 limit keeps trailing empty fields, so each slot keeps its position, and
                // empty fields take the default. Example: A||C|D gives slot 1 its default.
                String[] saved = prefs.getString("bag" + bag, "").split("\\|", -1);
                for (int slot = 0; slot < 4; slot++)
                    loadouts[bag][slot] = slot < saved.length && !saved[slot].isEmpty() ? saved[slot] : defaultWeapons[slot];
            }
        } else {
            loadouts[0][0] = prefs.getString("primaryWeapon", defaultWeapons[0]);
            loadouts[0][2] = prefs.getString("meleeWeapon", defaultWeapons[2]);
            loadouts[1] = loadouts[0].clone();
        }
        bag2Owned = false;
        setGifts(null);
        // Taken as saved; refreshLoadout brings it back to 0 while bag2Owned is false.
        activeBag = prefs.getInteger("bag", 0);
        applyLoadout();
        ownedItems.clear();
        for (String s : defaultWeapons) ownedItems.add(s);
        ownedCharacters.clear();
        ownedCharacters.add(1);
        cash = 0;
        coins = 0;
        mouseSensitivity = prefs.getFloat("mouseSensitivity", mouseSensitivity);
        invertMouse = prefs.getBoolean("invertMouse", invertMouse);
        touchLayout = prefs.getString("touchLayout", touchLayout);
        touchDpadLarge = prefs.getBoolean("touchDpadLarge", touchDpadLarge);
        touchShootLarge = prefs.getBoolean("touchShootLarge", touchShootLarge);
        touchDynamicShoot2 = prefs.getBoolean("touchDynamicShoot2", touchDynamicShoot2);
        autoShoot = prefs.getBoolean("autoShoot", autoShoot);
        Controls.loadKeys(prefs);
        fov54 = prefs.getFloat("fov54", fov54);
        xhairStyle = prefs.getInteger("xhairStyle", xhairStyle);
        xhairColor = prefs.getInteger("xhairColor", xhairColor);
        xhairSize = prefs.getFloat("xhairSize", xhairSize);
        xhairThickness = prefs.getFloat("xhairThickness", xhairThickness);
        xhairGap = prefs.getFloat("xhairGap", xhairGap);
        xhairOpacity = prefs.getFloat("xhairOpacity", xhairOpacity);
        xhairDot = prefs.getBoolean("xhairDot", xhairDot);
        xhairOutline = prefs.getBoolean("xhairOutline", xhairOutline);
        xhairDynamic = prefs.getBoolean("xhairDynamic", xhairDynamic);
        // On mobile the level defaults to the lowest; on both platforms it is clamped to 0 to 2.
        graphics = MainGame.isMobile()
                ? MathUtils.clamp(prefs.getInteger("graphicsMobile", 0), 0, 2)
                : MathUtils.clamp(prefs.getInteger("graphics", graphics), 0, 2);
        fpsCap = prefs.getInteger("fpsMobile", fpsCap);
        // Only the values in fpsOptions are kept, and anything else becomes 60.
        if (fpsCap != 30 && fpsCap != 60 && fpsCap != 120) fpsCap = 60;
        volume = prefs.getFloat("volume", volume);
        musicVolume = prefs.getFloat("musicVolume", musicVolume);
        language = prefs.getString("language", language);
        registered = prefs.getBoolean("registered", registered);
        roomName = prefs.getString("roomName", roomName);
        roomPassword = prefs.getString("roomPassword", roomPassword);
        roomClients = prefs.getInteger("roomClients", roomClients);
        scoreLimit = prefs.getInteger("scoreLimit", scoreLimit);
        botCount = prefs.getInteger("bots", botCount);
        // Clamped to the range -1 to 2.
        botLevel = Math.max(-1, Math.min(2, prefs.getInteger("botLevel", botLevel)));
        autoAim = prefs.getBoolean("autoAim", autoAim);
        equippedGear.clear();
        seenGear.clear();
        for (String name : prefs.getString("equippedGear", "").split(","))
            if (!name.isEmpty()) equippedGear.add(name);
        for (String name : prefs.getString("seenGear", "").split(","))
            if (!name.isEmpty()) seenGear.add(name);
        accountToken = prefs.getString("accountToken", "");
        // Match statistics are zeroed rather than read.
        xp = 0;
        wins = 0;
        matches = 0;
        headshots = 0;
        deaths = 0;
        kills = 0;
        lastMap = prefs.getString("lastMap", "");
        lastKills = prefs.getInteger("lastKills", 0);
        lastDeaths = prefs.getInteger("lastDeaths", 0);
        lastResult = prefs.getInteger("lastResult", 0);
        lastStreak = prefs.getInteger("lastStreak", 0);
    }

    public static AccountNetwork.SaveLoadout buildSaveLoadout() {
        AccountNetwork.SaveLoadout data = new AccountNetwork.SaveLoadout();
        data.bag1Items = loadouts[0].clone();
        // Bag 2 is sent as null when it is not owned.
        data.bag2Items = bag2Owned ? loadouts[1].clone() : null;
        data.activeBag = activeBag;
        data.character = character;
        data.gear = equippedGear.toArray(new String[0]);
        return data;
    }

    public static float getGraphicsScale() {
        // Mobile scales by 0.55, 0.75 or 1 for levels 0, 1 and 2; desktop uses 0.7 at level 0 and
        // 1 otherwise.
        if (MainGame.isMobile()) return graphics == 0 ? .55F : graphics == 1 ? .75F : 1F;
        return graphics == 0 ? 0.7F : 1F;
    }
}
