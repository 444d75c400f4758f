package com.bravobex.game.net;

import unnamed.Weapon;

/** Balde de acertos por arma: limita quantos acertos o cliente pode mandar por segundo. */
final class HitRate {

    private float budget;
    private long lastNanos;

    /** Capacidade do balde, em acertos. */
    static float capacity (Weapon weapon) {
        if (weapon.isMelee)
            return 4;
        return weapon.bulletsPerShoot * 2f + 1;
    }

    /** Acertos por segundo que reenchem o balde. */
    static float rate (Weapon weapon) {
        if (weapon.isMelee)
            return 4;
        // For example, 1 bullet per shot with a 0.1 s interval refills 12.5 hits per second, with
        // a capacity of 3.
        return weapon.bulletsPerShoot / weapon.getFireInterval() * 1.25f;
    }

    /** Consome um acerto; {@code false} se o balde esta seco. O primeiro acerto conta como muito tempo
     * passado, o que enche o balde. */
    boolean take (Weapon weapon, long now) {
        // lastNanos 0 marks the first call, and 1000 s of refill fills the bucket. A negative
        // elapsed, if the clock goes back, adds nothing.
        float elapsed = lastNanos == 0 ? 1000 : (now - lastNanos) / 1000000000f;
        lastNanos = now;
        float tokens = Math.min(capacity(weapon), budget + rate(weapon) * Math.max(0, elapsed));
        budget = tokens;
        // A refused hit still keeps the refilled budget and the new timestamp.
        if (tokens < 1)
            return false;
        budget = tokens - 1;
        return true;
    }
}
