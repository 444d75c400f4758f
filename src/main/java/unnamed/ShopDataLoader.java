/*
 * Copies a shop table of parallel arrays into static game state: weapon and character prices,
 * profile price lists, per-level VIP values and item stat overrides, then hands the table to
 * LootBoxes and WeaponUpgrades. Entries at the same index across arrays form one row, and a
 * shorter or null array yields 0 for ints or -1 for floats. Each priced item gathers its rows into
 * a Suspension, from which pickPrice reads one coin and one cash figure. shopVersion rises once
 * per non-null table, before anything is applied.
 */
package unnamed;

import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.bravobex.game.net.AccountNetwork;

import java.util.HashMap;
import java.util.Map;

/** Applies shop and stat tables to runtime game data. */
public abstract class ShopDataLoader {
	public static volatile int shopVersion;

	public static void applyShopTable(AccountNetwork.ShopTable table) {
		if (table == null) {
			return;
		}
		shopVersion++;

		applyStats(table);

		// Weapon names are upper-cased so matching ignores case; a repeated name adds another row
		// to the same Suspension.
		ObjectMap<String, Suspension> weaponPrices = new ObjectMap<String, Suspension>();
		int weaponCount = table.weapons == null ? 0 : table.weapons.length;

		for (int i = 0; i < weaponCount; i++) {
			String weaponName = table.weapons[i].toUpperCase();

			if (!weaponPrices.containsKey(weaponName)) {
				weaponPrices.put(weaponName, new Suspension());
			}

			weaponPrices.get(weaponName).add(intOr(table.weaponDays, i), intOr(table.weaponCoins, i),
				intOr(table.weaponCash, i));
		}

		// Every loaded weapon, melee weapon and the grenade is repriced; one missing from the
		// table is hidden, gets an empty price and 0 coin and cash.
		for (Weapon weapon : Weapon.loadWeapons()) {
			applyPrices(weapon, weaponPrices);
		}

		for (Weapon weapon : Weapon.getMelee()) {
			applyPrices(weapon, weaponPrices);
		}

		if (Weapon.getGrenade() != null) {
			applyPrices(Weapon.getGrenade(), weaponPrices);
		}

		IntMap<Suspension> characterPrices = new IntMap<Suspension>();
		int characterCount = table.characters == null ? 0 : table.characters.length;

		for (int i = 0; i < characterCount; i++) {
			if (!characterPrices.containsKey(table.characters[i])) {
				characterPrices.put(table.characters[i], new Suspension());
			}

			characterPrices.get(table.characters[i]).add(intOr(table.characterDays, i),
				intOr(table.characterCoins, i), intOr(table.characterCash, i));
		}

		// Characters are matched by onlineId; those absent from the table are hidden and priced 0,
		// as weapons are.
		for (PlayerCharacter character : PlayerCharacter.loadCharacters()) {
			Suspension price = characterPrices.get(character.onlineId);
			character.shopVisible = price != null;
			if (price == null) {
				price = new Suspension();
			}

			character.price = price;
			character.coin = pickPrice(price, true);
			character.cash = pickPrice(character.price, false);
		}

		Suspension bag2Prices = new Suspension();
		// The row count comes from bag2Days; extra coin or cash entries are ignored and missing
		// ones read 0.
		int bag2Count = table.bag2Days == null ? 0 : table.bag2Days.length;

		for (int i = 0; i < bag2Count; i++) {
			bag2Prices.add(table.bag2Days[i], intOr(table.bag2Coins, i), intOr(table.bag2Cash, i));
		}

		PlayerProfile.connection = bag2Prices;
		// Gear prices are rebuilt from scratch, so gear left out of this table loses its entry.
		PlayerProfile.itemStats.clear();
		int gearCount = table.gear == null ? 0 : table.gear.length;

		for (int i = 0; i < gearCount; i++) {
			String gearName = table.gear[i].toUpperCase();

			if (!PlayerProfile.itemStats.containsKey(gearName)) {
				PlayerProfile.itemStats.put(gearName, new Suspension());
			}

			PlayerProfile.itemStats.get(gearName).add(intOr(table.gearDays, i), intOr(table.gearCoins, i),
				intOr(table.gearCash, i));
		}

		// All four VIP slots are replaced before filling, so a level absent from the table ends up
		// with no rows.
		for (int i = 0; i < 4; i++) {
			PlayerProfile.bagSlots[i] = new Suspension();
		}

		int vipCount = table.vipDays == null ? 0 : table.vipDays.length;

		for (int i = 0; i < vipCount; i++) {
			// A missing level defaults to 1, and levels outside 0..3 are dropped.
			int vipLevel = table.vipLevels != null && i < table.vipLevels.length ? table.vipLevels[i] : 1;
			if (vipLevel >= 0 && vipLevel < 4) {
				PlayerProfile.bagSlots[vipLevel].add(table.vipDays[i], intOr(table.vipCoins, i), intOr(table.vipCash, i));
			}
		}

		Suspension kitPrices = new Suspension();
		int kitCount = table.kitCounts == null ? 0 : table.kitCounts.length;

		for (int i = 0; i < kitCount; i++) {
			kitPrices.add(table.kitCounts[i], intOr(table.kitCoins, i), intOr(table.kitCash, i));
		}

		PlayerProfile.primaryBag = kitPrices;

		Suspension renamePrices = new Suspension();
		int renameCount = table.renameCounts == null ? 0 : table.renameCounts.length;

		for (int i = 0; i < renameCount; i++) {
			renamePrices.add(table.renameCounts[i], intOr(table.renameCoins, i), intOr(table.renameCash, i));
		}

		PlayerProfile.secondaryBag = renamePrices;
		// Negative bonuses are clamped to 0; kitHeal instead keeps its previous value unless the
		// table gives a positive one.
		PlayerProfile.matchCoinBonus = Math.max(0, table.matchCoinBonus);
		LootBoxes.load(table);

		if (table.kitHeal > 0) {
			PlayerProfile.healthKitHeal = table.kitHeal;
		}

		// Each per-level value is overwritten only where its array reaches that index; other slots
		// keep what they held.
		for (int i = 0; i < 4; i++) {
			if (table.vipLevelExp != null && i < table.vipLevelExp.length) {
				PlayerProfile.vipSpreadBonus[i] = table.vipLevelExp[i];
			}

			if (table.vipLevelCoin != null && i < table.vipLevelCoin.length) {
				PlayerProfile.vipRecoilBonus[i] = table.vipLevelCoin[i];
			}

			if (table.vipLevelSpins != null && i < table.vipLevelSpins.length) {
				PlayerProfile.rankTiers[i] = table.vipLevelSpins[i];
			}
		}

		for (int i = 0; i < 4; i++) {
			PlayerProfile.bagItems[i].clear();
		}

		int vipWeaponCount = table.vipWeaponNames == null ? 0 : table.vipWeaponNames.length;

		// A weapon unlocked at level L is listed for L and every higher level up to 3, e.g. level
		// 2 goes into lists 2 and 3; a missing or negative level puts it in all four.
		for (int i = 0; i < vipWeaponCount; i++) {
			int level = table.vipWeaponLevels != null && i < table.vipWeaponLevels.length ? table.vipWeaponLevels[i] : 0;
			level = Math.max(0, level);

			for (int j = level; j < 4; j++) {
				PlayerProfile.bagItems[j].add(table.vipWeaponNames[i]);
			}
		}

		// Without per-level exp values, level 1 takes the single exp and coin bonuses instead.
		if (table.vipLevelExp == null) {
			PlayerProfile.vipSpreadBonus[1] = table.vipExpBonus;
			PlayerProfile.vipRecoilBonus[1] = table.vipCoinBonus;
		}

		WeaponUpgrades.load(table);
	}

	/**
	 * Each override set is replaced only when its key array is present. Character stats map each
	 * id to five floats in the order health, move speed, crouch speed, bonus exp, bonus coin, with
	 * -1 where the table lacks a value; a repeated id keeps its last row.
	 */
	public static void applyStats(AccountNetwork.ShopTable table) {
		if (table.statCharacters != null) {
			Map<Integer, float[]> stats = new HashMap<Integer, float[]>();

			for (int i = 0; i < table.statCharacters.length; i++) {
				stats.put(table.statCharacters[i], new float[] { floatOr(table.statHealth, i),
					floatOr(table.statMoveSpeed, i), floatOr(table.statCrouchSpeed, i),
					floatOr(table.statBonusExp, i), floatOr(table.statBonusCoin, i) });
			}

			PlayerCharacter.setOverrides(stats);
		}

		if (table.statGear != null) {
			Map<String, Map<String, Float>> stats = new HashMap<String, Map<String, Float>>();
			// flat is one cursor over statGearParams and statGearValues shared by all gear, and
			// statGearCounts[i] says how many consecutive entries belong to gear i. E.g. counts
			// {2, 1} with params {a, b, c} give gear 0 a and b and gear 1 c; once params run out,
			// later gear get fewer or no entries.
			int flat = 0;

			for (int i = 0; i < table.statGear.length; i++) {
				Map<String, Float> values = new HashMap<String, Float>();
				int count = table.statGearCounts == null || i >= table.statGearCounts.length ? 0 : table.statGearCounts[i];

				for (int j = 0; j < count; j++) {
					if (table.statGearParams == null || flat >= table.statGearParams.length) {
						break;
					}

					values.put(table.statGearParams[flat], floatOr(table.statGearValues, flat));
					flat++;
				}

				stats.put(table.statGear[i], values);
			}

			ConsumerItem.setOverrides(stats);
		}
	}

	private static void applyPrices(Weapon weapon, ObjectMap<String, Suspension> prices) {
		Suspension price = prices.get(weapon.name.toUpperCase());
		weapon.shopVisible = price != null;
		if (price == null) {
			price = new Suspension();
		}

		weapon.price = price;
		weapon.coin = pickPrice(price, true);
		weapon.cash = pickPrice(weapon.price, false);
	}

	/**
	 * Coin figures come from rates and cash figures from limits, both at the index selectIndex
	 * returns; an empty Suspension gives 0.
	 */
	private static int pickPrice(Suspension suspension, boolean coin) {
		if (suspension.isEmpty()) {
			return 0;
		}

		int selected = suspension.selectIndex();
		return (coin ? suspension.rates : suspension.limits).get(selected);
	}

	private static float floatOr(float[] values, int index) {
		return values != null && index < values.length ? values[index] : -1.0F;
	}

	private static int intOr(int[] values, int index) {
		return values != null && index < values.length ? values[index] : 0;
	}
}
