/*
 * Stand-in for the game's online account server: the catalogue it hands out (level table, shop
 * table, wheel, quests, pass, clan, clan war and market numbers), kept small and matching the
 * placeholder data set (the four stock weapons of PlayerProfile and character 1).
 */
package accountserver;

import com.bravobex.game.net.AccountNetwork.Gift;
import com.bravobex.game.net.AccountNetwork.LevelTable;
import com.bravobex.game.net.AccountNetwork.ShopTable;

import static com.bravobex.game.net.AccountNetwork.QUEST_WEAPON_TYPES;
import static com.bravobex.game.net.AccountNetwork.WHEEL_SLOTS;

final class Catalog {

	static final String[] DEFAULT_WEAPONS = { "M4A1", "MP 412", "KNIFE AR7", "FRAG GRENADE" };
	static final int START_COINS = 1000, KIT_HEAL = 50, SPIN_PRICE = 100, COIN_SPINS = 5;
	static final int PASS_LEVELS = 10, PASS_POINTS = 100, PASS_MATCH = 10, PASS_WIN = 10, PASS_KILL = 1, PASS_MVP = 5, PASS_QUEST = 20;
	static final int CLAN_LEVEL = 5, CLAN_COINS = 10000, CLAN_CASH = 100, CLAN_MEMBERS = 30;
	static final int CHEST_PER_MATCH = 2, CHEST_PER_WIN = 3, CHEST_PER_KILL = 1;
	static final int[] CHEST_POINTS = { 100, 300, 600 };
	static final int MARKET_FEE = 10, MARKET_LISTINGS = 5;
	/** Tamanho dos grupos de guerra de clãs. */
	static final int WAR_MIN = 1, WAR_MAX = 5;
	/** Uma missão por família de arma (QUEST_WEAPON_TYPES, na ordem das mortes por categoria). */
	static final String[] QUEST_TYPES = QUEST_WEAPON_TYPES;
	static final int[] QUEST_TARGETS = { 10, 10, 5, 5, 10, 5, 3, 3 };
	static final int[] QUEST_XP = { 300, 300, 300, 300, 300, 300, 300, 300 };
	static final int[] QUEST_COINS = { 100, 100, 100, 100, 100, 100, 100, 100 };

	/** 40 níveis, XP acumulado (n-1)² × 1000, como o ExpLevelConfig.xml dos dados. */
	static final int[] LEVEL_XP = new int[40], LEVEL_COINS = new int[40];
	static {
		for (int i = 0; i < LEVEL_XP.length; i++) { LEVEL_XP[i] = i * i * 1000; LEVEL_COINS[i] = i * 100; }
	}

	private Catalog() {}

	static int level(int xp) {
		int level = 1;
		for (int i = 1; i < LEVEL_XP.length; i++) if (xp >= LEVEL_XP[i]) level = i + 1;
		return level;
	}

	static LevelTable levels() {
		LevelTable t = new LevelTable();
		t.xp = LEVEL_XP; t.coins = LEVEL_COINS; t.cash = new int[LEVEL_XP.length];
		return t;
	}

	/** Cada linha: nome, dias (0 = permanente), moedas, dinheiro. */
	static ShopTable shop() {
		ShopTable s = new ShopTable();
		s.weapons = DEFAULT_WEAPONS; s.weaponDays = new int[] { 0, 0, 0, 0 };
		s.weaponCoins = new int[] { 5000, 2000, 1000, 500 }; s.weaponCash = new int[] { 50, 20, 10, 5 };
		s.characters = new int[] { 1 }; s.characterDays = new int[] { 0 };
		s.characterCoins = new int[] { 3000 }; s.characterCash = new int[] { 30 };
		s.bag2Days = new int[] { 0 }; s.bag2Coins = new int[] { 5000 }; s.bag2Cash = new int[] { 50 };
		s.vipDays = new int[] { 30 }; s.vipLevels = new int[] { 1 }; s.vipCoins = new int[] { 0 }; s.vipCash = new int[] { 100 };
		s.kitHeal = KIT_HEAL; s.kitCounts = new int[] { 1, 5 }; s.kitCoins = new int[] { 200, 900 }; s.kitCash = new int[] { 2, 9 };
		s.renameCounts = new int[] { 1 }; s.renameCoins = new int[] { 10000 }; s.renameCash = new int[] { 100 };
		// Os níveis de upgrade do M4A1 (WeaponStats.xml): o primeiro ao alcance de uma conta nova.
		s.upgradeWeapons = new String[] { "M4A1", "M4A1" }; s.upgradeTo = new int[] { 1, 2 };
		s.upgradeCoins = new int[] { 500, 2000 }; s.upgradePlayerLevel = new int[] { 1, 3 };
		return s;
	}

	/** Roda de 12 casas do tipo dado, valores base, 2×base, ... */
	static Gift[] wheel(int kind, int base) {
		Gift[] slots = new Gift[WHEEL_SLOTS];
		for (int i = 0; i < slots.length; i++) { slots[i] = new Gift(); slots[i].kind = kind; slots[i].amount = base * (i + 1); }
		return slots;
	}
}
