package unnamed;

import com.badlogic.gdx.utils.ObjectMap;
import com.bravobex.game.net.AccountNetwork;

/** Os requisitos dos upgrades de cada arma, vindos da tabela da loja: {@link #load} monta, {@link #get} consulta. */
public abstract class WeaponUpgrades {
    /** O nivel alvo do upgrade (1 a 4), o custo em moedas e o nivel minimo do player. */
    public static final class Upgrade {
        public final int level, coins, playerLevel;
        Upgrade(int level, int coins, int playerLevel) {
            this.level = level;
            this.coins = coins;
            this.playerLevel = playerLevel;
        }
    }

    private static final ObjectMap<String, Upgrade[]> upgrades = new ObjectMap<String, Upgrade[]>();

    /** Reconstroi a partir da tabela da loja (so' limpa, em null). Os arrays sao alinhados por indice. */
    public static void load(AccountNetwork.ShopTable table) {
        upgrades.clear();
        // A null table or weapon list leaves the map empty.
        int count = (table == null || table.upgradeWeapons == null) ? 0 : table.upgradeWeapons.length;
        for (int i = 0; i < count; i++) {
            int targetLevel = valueAt(table.upgradeTo, i); // 1 a 4
            if (targetLevel < 1 || targetLevel > 4) continue;
            // Names are uppercased here and in get, so lookups ignore case.
            String name = table.upgradeWeapons[i].toUpperCase();
            Upgrade[] slots = upgrades.get(name);
            if (slots == null) { slots = new Upgrade[4]; upgrades.put(name, slots); }
            // A later row for the same weapon and level overwrites the earlier one. Missing cost
            // or level arrays read as 0.
            slots[targetLevel - 1] = new Upgrade(targetLevel, valueAt(table.upgradeCoins, i), valueAt(table.upgradePlayerLevel, i));
        }
    }

    /** Quantos upgrades seguidos a arma tem, a partir do primeiro. */
    public static int count(Weapon weapon) {
        int count = 0;
        while (get(weapon, count) != null) count++;
        return count;
    }

    /** O upgrade para o nivel index + 1 da arma, ou null se nao houver. */
    public static Upgrade get(Weapon weapon, int index) {
        // The index is also bounded by the weapon's max variant index, whatever the table holds.
        if (weapon == null || index < 0 || index >= weapon.getBase().getMaxVariantIndex()) return null;
        Upgrade[] slots = upgrades.get(weapon.name.toUpperCase());
        return slots == null || index >= slots.length ? null : slots[index];
    }

    private static int valueAt(int[] values, int index) {
        return values == null || index >= values.length ? 0 : values[index];
    }
}
