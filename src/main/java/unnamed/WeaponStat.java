/*
 * Enumerates the weapon attributes that can be edited. Each constant carries a lookup key, a
 * Portuguese and an English label, a simple flag, and the lower and upper limits for writes. byKey
 * finds a constant by its key, appliesTo filters by whether the weapon is melee, and get and set
 * map each constant to one Weapon field. set clamps the value to the constant's limits, and it
 * rounds the four attributes reported by integer() before storing them in integer fields.
 */
package unnamed;

/**
 * Atributos editáveis de uma arma. Cada um lê e escreve o seu campo no
 * {@link Weapon} e limita o valor escrito entre {@link #min} e {@link #max}.
 */
public enum WeaponStat {
    /**
     * Constructor arguments, in order: key, Portuguese label, English label, simple flag, min,
     * max. Integer limits are widened to float.
     */
    DAMAGE("damage", "Dano", "Damage", true, 1, 500),
    DAMAGE2("damage2", "Dano do golpe forte", "Heavy hit damage", true, 1, 500),
    RATE("roundsPerMinute", "Cadência (tiros/min)", "Fire rate (rounds/min)", true, 20, 1500),
    MAGAZINE("magazine", "Pente", "Magazine", true, 1, 200),
    TOTAL_AMMO("totalAmmo", "Munição de reserva", "Reserve ammo", true, 0, 999),
    PELLETS("pellets", "Projéteis por tiro", "Pellets per shot", false, 1, 20),

    // curva de dano por distância
    RANGE_NEAR("rangeNear", "Alcance sem perda (m)", "Full damage range (m)", false, 0, 300),
    RANGE_FAR("rangeFar", "Alcance máximo (m)", "Max range (m)", true, 1, 500),
    RANGE_SCALE("rangeScale", "Dano no alcance máximo (x)", "Damage at max range (x)", false, 0, 1),

    SPREAD("maxVibrateAngle", "Dispersão (graus)", "Spread (degrees)", true, 0, 20),
    FOCUS_MIN("focusMin", "Dispersão parado mín. (%)", "Standing spread min (%)", false, 0, 100),
    FOCUS_MAX("focusMax", "Dispersão parado máx. (%)", "Standing spread max (%)", false, 0, 100),
    MOVE_FOCUS_MIN("moveFocusMin", "Dispersão andando mín. (%)", "Moving spread min (%)", false, 0, 100),
    MOVE_FOCUS_MAX("moveFocusMax", "Dispersão andando máx. (%)", "Moving spread max (%)", false, 0, 100),
    FOCUS_PLUS("focusPlus", "Abre a mira por tiro", "Spread gain per shot", false, 0, 1),
    FOCUS_MINUS("focusMinus", "Fecha a mira (rápido)", "Spread recovery (fast)", false, 0, 1),
    FOCUS_RESTORE("focusRestore", "Fecha a mira (parado)", "Spread recovery (idle)", false, 0, 1),
    PIERCE("armorPierce", "Perfuração no corpo (0-1)", "Body armor pierce (0-1)", true, 0, 1),
    PIERCE_HEAD("armorPierceHead", "Perfuração na cabeça (0-1)", "Head armor pierce (0-1)", false, 0, 1),
    /**
     * The only attribute whose range allows negative values, from -0.5 up to 0.3.
     */
    MOVE_SPEED("moveSpeed", "Peso (-0,12 = 12% mais lento)", "Weight (-0.12 = 12% slower)", true, -0.5f, 0.3f),
    RELOAD("reloadTime", "Recarga (s)", "Reload (s)", false, 0.2f, 10),
    BULLET_SPEED("bulletSpeed", "Velocidade do rastro", "Tracer speed", false, 1, 200),
    AIM_SHAKE("aimShakeRatio", "Dispersão mirando (x)", "Aiming spread (x)", false, 0, 2);

    /** Chave do atributo */
    public final String key;
    /** Rótulos em português e inglês */
    public final String pt;
    public final String en;
    public final boolean simple;
    /** Limites aplicados ao escrever */
    public final float min;
    public final float max;

    WeaponStat(String key, String pt, String en, boolean simple, float min, float max) {
        this.key = key;
        this.pt = pt;
        this.en = en;
        this.simple = simple;
        this.min = min;
        this.max = max;
    }

    /** Localiza pela chave; null se nenhum atributo tiver essa chave. */
    public static WeaponStat byKey(String key) {
        // Linear scan over every constant. Keys are all distinct, so at most one can match. A null
        // key matches nothing and yields null.
        for (WeaponStat stat : values())
            if (stat.key.equals(key)) return stat;
        return null;
    }

    /** Vale pra essa arma? Corpo-a-corpo só usa dano, dano forte e peso; as demais não usam o dano forte */
    public boolean appliesTo(Weapon weapon) {
        // Melee weapons accept exactly three attributes. Every other weapon accepts all attributes
        // except DAMAGE2.
        if (weapon.isMelee) return this == DAMAGE || this == DAMAGE2 || this == MOVE_SPEED;
        return this != DAMAGE2;
    }

    public float get(Weapon w) {
        // Every constant has its own case. AIM_SHAKE shares its branch with default.
        switch (this) {
            case DAMAGE: return w.damage;
            case DAMAGE2: return w.secondaryDamage;
            case RATE: return w.bulletsPerMinute;
            case MAGAZINE: return w.numBullets;
            case TOTAL_AMMO: return w.totalBullets;
            case PELLETS: return w.bulletsPerShoot;
            case RANGE_NEAR: return w.rangeNear;
            case RANGE_FAR: return w.rangeFar;
            case RANGE_SCALE: return w.damageRangeScale;
            case SPREAD: return w.maxVibrateAngle;
            case FOCUS_MIN: return w.focusMin;
            case FOCUS_MAX: return w.focusMax;
            case MOVE_FOCUS_MIN: return w.moveFocusMin;
            case MOVE_FOCUS_MAX: return w.moveFocusMax;
            case FOCUS_PLUS: return w.focusIncrease;
            case FOCUS_MINUS: return w.focusDecrease;
            case FOCUS_RESTORE: return w.focusRestore;
            case PIERCE: return w.armor;
            case PIERCE_HEAD: return w.armorHead;
            case MOVE_SPEED: return w.moveSpeed;
            // RELOAD reads the reloadTime field, the same field set writes.
            case RELOAD: return w.reloadTime;
            case BULLET_SPEED: return w.bulletSpeed;
            case AIM_SHAKE:
            default: return w.aimShakeRatio;
        }
    }

    /** Atributos de valor inteiro (cadência, pente, reserva e projéteis) */
    public boolean integer() {
        // Exactly the four attributes that set rounds before storing.
        return this == RATE || this == MAGAZINE || this == TOTAL_AMMO || this == PELLETS;
    }

    public void set(Weapon w, float v) {
        // The clamp runs before any rounding. MAGAZINE with 250.6 stores 200, PELLETS with 0.4
        // stores 1, and MOVE_SPEED with -0.8 stores -0.5.
        v = Math.max(min, Math.min(max, v));
        switch (this) {
            case DAMAGE: w.damage = v; break;
            case DAMAGE2: w.secondaryDamage = v; break;
            // Math.round on a float returns an int, with halves rounded up, so 37.5 is stored as
            // 38 rounds per minute.
            case RATE: w.bulletsPerMinute = Math.round(v); break;
            case MAGAZINE: w.numBullets = Math.round(v); break;
            case TOTAL_AMMO: w.totalBullets = Math.round(v); break;
            case PELLETS: w.bulletsPerShoot = Math.round(v); break;
            case RANGE_NEAR: w.rangeNear = v; break;
            case RANGE_FAR: w.rangeFar = v; break;
            case RANGE_SCALE: w.damageRangeScale = v; break;
            case SPREAD: w.maxVibrateAngle = v; break;
            case FOCUS_MIN: w.focusMin = v; break;
            case FOCUS_MAX: w.focusMax = v; break;
            case MOVE_FOCUS_MIN: w.moveFocusMin = v; break;
            case MOVE_FOCUS_MAX: w.moveFocusMax = v; break;
            case FOCUS_PLUS: w.focusIncrease = v; break;
            case FOCUS_MINUS: w.focusDecrease = v; break;
            case FOCUS_RESTORE: w.focusRestore = v; break;
            case PIERCE: w.armor = v; break;
            case PIERCE_HEAD: w.armorHead = v; break;
            case MOVE_SPEED: w.moveSpeed = v; break;
            case RELOAD: w.reloadTime = v; break;
            case BULLET_SPEED: w.bulletSpeed = v; break;
            // There is no default branch, but every constant has a case, so each call writes
            // exactly one field.
            case AIM_SHAKE: w.aimShakeRatio = v; break;
        }
    }
}
