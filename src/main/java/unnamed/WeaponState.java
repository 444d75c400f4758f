package unnamed;

/**
 * Estado de uma arma em combate: munição, recarga, cooldown e a
 * dispersão dinâmica (abre a cada tiro e volta a fechar com o tempo).
 */
public class WeaponState {
    public final Weapon weapon;

    public int magazineAmmo;
    public int reserveAmmo;

    /**
     * The cooldown keeps dropping below zero. Shooting is allowed whenever it is <= 0.
     */
    private float cooldown; // segundos até poder disparar de novo

    // dispersão: 0 = fino, 1 = aberto máximo
    private float recoil;
    private float reloadTimer = -1f; // >= 0 enquanto recarrega
    private float reloadDuration = 1f;
    /**
     * This starts huge so the first update recovers with focusRestore, not focusLoss.
     */
    private float sinceLastShot = 1e9f; // ms

    public WeaponState(Weapon weapon) {
        this.weapon = weapon;
        reset();
    }

    /**
     * Only ammo, reload and cooldown are reset. Recoil, focus and the time since the last shot are
     * left as they are.
     */
    public void reset() {
        magazineAmmo = weapon.numBullets;
        reserveAmmo = weapon.totalBullets;
        reloadTimer = -1f;
        cooldown = 0;
    }

    public boolean isReloading() {
        return reloadTimer >= 0;
    }

    public float getReloadProgress() {
        // This runs from 0 to 1 during a reload. reloadDuration is at least 0.1, so the division
        // is never by zero.
        return isReloading() ? 1f - (reloadTimer / reloadDuration) : 0f;
    }

    public float getReloadRemaining() {
        return Math.max(0, reloadTimer);
    }

    public boolean canShoot() {
        return cooldown <= 0 && magazineAmmo > 0 && !isReloading();
    }

    /** Garante que o próximo tiro espere pelo menos {@code seconds}. */
    public void delayShot(float seconds) {
        cooldown = Math.max(cooldown, seconds);
    }

    /** Aborta recarga em andamento sem repor munição. */
    public void cancelReload() {
        reloadTimer = -1f;
    }

    /**
     * Returns false and changes nothing when a reload is already running, the magazine is full, or
     * there is no reserve ammo.
     */
    public boolean startReload(float duration) {
        if (isReloading() || magazineAmmo >= weapon.numBullets || reserveAmmo <= 0)
            return false;
        reloadDuration = Math.max(0.1f, duration);
        reloadTimer = reloadDuration;
        return true;
    }

    /**
     * Dispersão atual em graus: os limites vão dos valores parado aos
     * valores andando conforme {@link #focus}, o recuo escolhe entre o
     * mínimo e o máximo e {@link #spreadReduction} reduz o resultado.
     */
    public float getCurrentSpread() {
        float absMin = weapon.focusMin + (weapon.moveFocusMin - weapon.focusMin) * focus;
        float absMax = weapon.focusMax + (weapon.moveFocusMax - weapon.focusMax) * focus;
        // Example: maxVibrateAngle 5, absMin 20, absMax 60 and recoil 0.5 give 5 * 40 / 100 = 2
        // degrees. A spreadReduction of 0.5 makes that 1 degree.
        return weapon.maxVibrateAngle * (absMin + (absMax - absMin) * recoil) / 100f * (1f - spreadReduction);
    }

    public boolean isScoped() {
        return weapon.trueSniper && weapon.shootResume;
    }

    public boolean isSniperOrShotgun() {
        return "Sniper".equals(weapon.category) || "Shotgun".equals(weapon.category);
    }

    /** Shotgun, ou Sniper com shootResume. */
    public boolean isSlowFire() {
        return "Shotgun".equals(weapon.category) || "Sniper".equals(weapon.category) && weapon.shootResume;
    }

    public void shoot() {
        // Recoil is capped at 1. For example, a focusGain of 0.01 adds about 0.333 per shot.
        recoil = Math.min(1, recoil + weapon.focusIncrease * 33.333332f);
        sinceLastShot = 0;
        // Callers check canShoot first; this method decrements regardless.
        magazineAmmo--;
        // This replaces the cooldown instead of taking the larger value, so any earlier delayShot
        // is overwritten.
        cooldown = weapon.getFireInterval();
    }

    public float getFocusSpread() {
        // Example: focusMin 20 with recoil 0.5 gives 20 + 15 = 35.
        return weapon.focusMin + recoil * 3 * 10f;
    }

    /** Desconta o cooldown e a recarga; no fim da recarga repõe o pente com a reserva. */
    public void tick(float delta) {
        cooldown -= delta;

        // recarga
        if (reloadTimer >= 0) {
            reloadTimer -= delta;
            // The reload ends on the tick that takes the timer below zero. The magazine fills only
            // as far as the reserve allows: needing 20 with 5 in reserve adds 5.
            if (reloadTimer < 0) {
                int need = weapon.numBullets - magazineAmmo;
                int taken = Math.min(need, reserveAmmo);
                magazineAmmo += taken;
                reserveAmmo -= taken;
            }
        }
    }

    /**
     * Avança a dispersão. {@code moving} leva {@link #focus} para os
     * valores de movimento. Logo depois de um tiro o recuo cede com
     * focusLoss; passado o intervalo derivado da cadência, com focusRestore.
     */
    public void update(float delta, boolean moving) {
        float ms = delta * 1000f;
        sinceLastShot += ms;

        // Focus moves 0.002 per ms, so a full swing between 0 and 1 takes 500 ms.
        focus = Math.max(0, Math.min(1, focus + (moving ? 0.002f : -0.002f) * ms));

        int bpm = weapon.bulletsPerMinute;
        // For example, 600 rounds per minute gives 200 ms of focusLoss after each shot. A rate of
        // 0 or below gives 120 s.
        float recoilRestoreMs = bpm > 0 ? 120000f / bpm : 120000f;
        float recoilRate = sinceLastShot < recoilRestoreMs ? weapon.focusDecrease : weapon.focusRestore;
        recoil = Math.max(0, Math.min(1, recoil - recoilRate * ms));
    }

    // 0 = mira parado, 1 = mira andando
    private float focus;

    // redução da dispersão definida de fora: 0 = nenhuma, 1 = total
    public float spreadReduction;
}
