package com.bravobex.game.net;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/** Contadores de indicios de trapaca de um jogador numa partida. Deles sai o report de fim de partida,
 * com um peso por indicio e o placar somado (ate 100). */
final class CheatWatch {

    /** Cada motivo pelo qual um acerto foi recusado, com a descricao dele. */
    static enum Reject {
        DISTANCE("acerto de onde nao estava (distancia nao bate)"),
        MELEE_RANGE("faca de longe"),
        RELOAD("acerto recarregando"),
        RATE("acertos mais rapidos que a arma"),
        AMMO("acertos sem recarregar (municao a mais)"),
        AIM("acerto sem estar mirando no alvo"),
        WALL("acerto atraves de parede"),
        WEAPON("arma que a conta nao tem"),
        HEAD("tiro na cabeca impossivel (virou corpo)"),
        GRENADE("granada impossivel (jogada para onde nao olhava / explodiu fora do caminho)"),
        NO_SHOT("acerto sem tiro antes (ou mais acertos que os projeteis do tiro)");

        final String text;

        private Reject (String text) {
            this.text = text;
        }
    }

    /** Um abate, guardado com os dados que o report usa. */
    static final class Kill {
        String victim;
        /** A vitima era um bot: nao conta para o farm combinado. */
        boolean victimBot;
        String weapon;
        float distance;
        boolean headshot;
        /** Quantos graus a mira girou em pouco tempo antes deste abate. */
        float flick;
        /** Ha quanto tempo, em segundos, a vitima tinha nascido quando foi abatida. */
        float victimAlive;
        float time;
    }

    /** Amostras de mira guardadas (anel). */
    private static final int AIM_SAMPLES = 32;
    /** Maximo de abates guardados para o report. */
    private static final int MAX_KILLS_KEPT = 300;
    /** Janela, em segundos, em que os abates contam como uma rajada. */
    static final float BURST_WINDOW = 3f;
    /** Graus de giro da mira a partir dos quais o giro conta como brusco. */
    static final float FLICK_DEGREES = 90f;
    /** Janela, em segundos, antes do abate em que o giro e contado. */
    static final float FLICK_WINDOW = 0.2f;

    /**
     * Counts are indexed by Reject.ordinal(), so the array always matches the enum's size and
     * order, and new reasons get a slot automatically.
     */
    final int[] rejects = new int[Reject.values().length];
    final Array<Kill> kills = new Array<>();
    /**
     * Kills per victim name, bots excluded. This is not capped like kills, so the farm check sees
     * every kill.
     */
    final Map<String, Integer> victims = new HashMap<>();

    /** Amostras recentes da mira (tempo, yaw, pitch), num anel de {@link #AIM_SAMPLES}. */
    private final float[] aimT = new float[AIM_SAMPLES];
    private final float[] aimYaw = new float[AIM_SAMPLES];
    private final float[] aimPitch = new float[AIM_SAMPLES];
    /**
     * aimNext is the next slot to overwrite. aimCount stops at AIM_SAMPLES, so flick() reads only
     * filled slots.
     */
    private int aimNext;
    private int aimCount;

    /** Segundos voando/flutuando no ar. */
    float flyTime;
    int clockAhead;
    int lockStreaks;

    int shots;
    int hitsOk;
    /** Vezes em que um movimento foi recusado. */
    int movesRejected;
    /** Posicoes recusadas nesses movimentos. */
    int moveRejectPackets;
    int shotsTooFast;
    int shotsFarOrigin;
    int shotsNoAmmo;
    int reloadsNoAmmo;
    /** Movimentos atravessando parede. */
    int wallMoves;
    /** Projeteis de escopeta no alvo, com a media e a variancia esperadas num jogo honesto. */
    int pelletHits;
    double pelletMean;
    double pelletVar;

    String counters () {
        StringBuilder sb = new StringBuilder();
        sb.append("tiros ").append(shots).append(", acertos ").append(hitsOk);
        int total = 0;
        for (int n : rejects)
            total += n;
        if (total > 0) {
            sb.append(", acertos recusados ").append(total).append(" (");
            boolean first = true;
            for (Reject reject : Reject.values())
                if (rejects[reject.ordinal()] != 0) {
                    sb.append(first ? "" : ", ").append(reject.name().toLowerCase(Locale.ROOT)).append(' ')
                        .append(rejects[reject.ordinal()]);
                    first = false;
                }
            sb.append(')');
        }
        if (movesRejected > 0)
            sb.append(", movimentos recusados ").append(movesRejected).append("x (").append(moveRejectPackets)
                .append(" posicoes)");
        if (clockAhead > 0)
            sb.append(", relogio adiantado ").append(clockAhead);
        if (lockStreaks > 0)
            sb.append(", mira grudada ").append(lockStreaks);
        if (wallMoves > 0)
            sb.append(", atravessou parede ").append(wallMoves);
        if (flyTime > 0)
            sb.append(String.format(Locale.ROOT, ", voando %.1f s", flyTime));
        if (pelletHits > 0)
            sb.append(String.format(Locale.ROOT, ", escopeta %d/%.0f projeteis", pelletHits, pelletMean));
        if (shotsTooFast + shotsFarOrigin > 0)
            sb.append(", tiros recusados ").append(shotsTooFast + shotsFarOrigin);
        if (shotsNoAmmo + reloadsNoAmmo > 0)
            sb.append(", sem municao ").append(shotsNoAmmo).append(" tiros / ").append(reloadsNoAmmo)
                .append(" recargas");
        return sb.toString();
    }

    /** Registra uma amostra da mira. */
    void aim (float time, float yaw, float pitch) {
        int n = aimNext;
        aimT[n] = time;
        aimYaw[n] = yaw;
        aimPitch[n] = pitch;
        aimNext = (n + 1) % AIM_SAMPLES;
        if (aimCount < AIM_SAMPLES)
            aimCount++;
    }

    /** Quanto a mira girou em pouco tempo: o maior angulo, nas amostras dentro da janela, entre a
     * direcao de entao e a direcao dada. */
    float flick (float now, float yaw, float pitch, float window) {
        float best = 0;
        for (int i = 0; i < aimCount; i++) {
            float t = aimT[i];
            // Every filled slot is checked, so the ring's order does not matter. Samples older
            // than the window, or later than now, are skipped. An empty ring gives 0.
            if (now - t > window || t > now)
                continue;
            best = Math.max(best, angle(aimYaw[i], aimPitch[i], yaw, pitch));
        }
        return best;
    }

    /** O angulo, em graus, entre as duas direcoes da mira. */
    static float angle (float yaw1, float pitch1, float yaw2, float pitch2) {
        // Both directions become unit vectors. The dot product is clamped because float rounding
        // can push it just past ±1, and acos would then return NaN. For example, yaw 0 against yaw
        // 90 at pitch 0 gives 90 degrees.
        float y1 = yaw1 * MathUtils.degRad, p1 = pitch1 * MathUtils.degRad;
        float y2 = yaw2 * MathUtils.degRad, p2 = pitch2 * MathUtils.degRad;
        float ax = -MathUtils.sin(y1) * MathUtils.cos(p1), ay = MathUtils.sin(p1),
            az = -MathUtils.cos(y1) * MathUtils.cos(p1);
        float bx = -MathUtils.sin(y2) * MathUtils.cos(p2), by = MathUtils.sin(p2),
            bz = -MathUtils.cos(y2) * MathUtils.cos(p2);
        float dot = MathUtils.clamp(ax * bx + ay * by + az * bz, -1f, 1f);
        return (float)Math.toDegrees(Math.acos(dot));
    }

    void kill (Kill kill) {
        // Only the first 300 kills are kept. Bursts, flicks and spawn kills in the report see only
        // those, but victims still counts every kill.
        if (kills.size < MAX_KILLS_KEPT)
            kills.add(kill);
        /* Abates de bot nao contam para o farm combinado. */
        if (!kill.victimBot)
            victims.merge(kill.victim, 1, Integer::sum);
    }

    /** Os primeiros abates da partida, um por linha, para o report. */
    String killList (int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(max, kills.size); i++) {
            Kill k = kills.get(i);
            if (sb.length() > 0)
                sb.append('\n');
            // The time is shown as mm:ss, so 125.7 s prints as 02:05. A victim that had been alive
            // under 4 s gets a note.
            sb.append(String.format(Locale.ROOT, "%02d:%02d  %-16s %-18s %5.1f m%s  giro %3.0f graus%s", (int)k.time / 60,
                (int)k.time % 60, (k.victimBot ? "[bot] " : "") + k.victim, k.weapon, k.distance,
                k.headshot ? "  CABECA" : "        ", k.flick,
                k.victimAlive < 4f ? "  (vitima tinha nascido " + Math.round(k.victimAlive) + " s antes)" : ""));
        }
        // This counts kept kills beyond max, not kills dropped past MAX_KILLS_KEPT.
        if (kills.size > max)
            sb.append('\n').append("... mais ").append(kills.size - max).append(" abates");
        return sb.toString();
    }

    private static boolean isGrenade (Kill kill) {
        // A kill with a null weapon is never a grenade.
        return kill.weapon != null && kill.weapon.toUpperCase(Locale.ROOT).contains("GRENADE");
    }

    /** A maior quantidade de abates feitos em {@link #BURST_WINDOW} segundos (granadas nao contam). */
    int maxBurst () {
        int best = 0;
        for (int i = 0; i < kills.size; i++) {
            if (isGrenade(kills.get(i)))
                continue;
            int count = 0;
            // This relies on kills being in ascending time order, because the inner loop stops at
            // the first kill outside the window. The window is inclusive, so kills at 0, 1.5 and
            // 3.0 s count as 3.
            for (int j = i; j < kills.size && kills.get(j).time - kills.get(i).time <= BURST_WINDOW; j++)
                if (!isGrenade(kills.get(j)))
                    count++;
            best = Math.max(best, count);
        }
        return best;
    }

    /** Projeteis de escopeta no alvo acima do esperado num jogo honesto. */
    double pelletExcess () {
        // This can be negative when there are fewer hits than expected.
        return pelletHits - pelletMean;
    }

    double pelletZ () {
        // The variance floor of 1 avoids dividing by zero and damps z when few shots were summed.
        return pelletExcess() / Math.sqrt(Math.max(1, pelletVar));
    }

    /** Soma um tiro de escopeta que acertou: os projeteis no alvo e a media e a variancia esperadas,
     * dada a chance de cada projetil e sabendo que ao menos um acertou. */
    void pellets (int pellets, int hits, double chance) {
        // Shots are skipped when they have one pellet, no hit, or a chance outside (0, 0.97).
        // Near-certain pellets give a variance near zero, which would inflate z.
        if (pellets < 2 || hits < 1 || chance >= 0.97 || chance <= 0)
            return;
        double p0 = 1 - chance;
        // This is the hit count conditioned on at least one hit: E[X | X>=1] = n*p / (1 -
        // (1-p)^n). For n=8 and p=0.5, successAny ≈ 0.996, e ≈ 4.02, e2 ≈ (2+16)/0.996 ≈ 18.07,
        // and the variance ≈ 1.94. The 1e-9 floor stops a division by zero when (1-p)^n rounds to
        // 1.
        double successAny = Math.max(1e-9, 1 - Math.pow(p0, pellets));
        double e = pellets * chance / successAny;
        double e2 = (p0 * (pellets * chance) + pellets * chance * pellets * chance) / successAny;
        pelletHits += hits;
        pelletMean += e;
        // Rounding can make e2 - e*e slightly negative, so it is floored at 0.
        pelletVar += Math.max(0, e2 - e * e);
    }

    void reject (Reject reject) {
        rejects[reject.ordinal()]++;
    }

    /** O report de fim de partida: uma linha por indicio, com o peso dela no placar (ate 100). */
    static final class Report {
        int score;
        final StringBuilder notes = new StringBuilder();

        void add (int score, String note) {
            // The total is capped at 100, but the note still shows the item's own weight.
            this.score = Math.min(100, this.score + score);
            if (notes.length() > 0)
                notes.append('\n');
            notes.append('+').append(score).append("  ").append(note);
        }
    }

    /** Varre os contadores e os abates e monta o report. */
    Report report (int durationSec, int matchKills, int matchDeaths, int matchHeadshots, Map<String, Integer> deathsInPair) {
        Report report = new Report();
        int wall = rejects[Reject.WALL.ordinal()], aim = rejects[Reject.AIM.ordinal()];
        // A wall hit weighs 4 and a no-aim hit weighs 2, capped at 40. This needs at least 4 of
        // the two together.
        if (wall + aim >= 4)
            report.add(Math.min(40, wall * 4 + aim * 2), "acertos recusados: " + wall + " atraves de parede, "
                + aim + " sem mirar no alvo (wallhack / aimbot / mira travada)");
        if (rejects[Reject.DISTANCE.ordinal()] >= 4)
            report.add(Math.min(25, rejects[Reject.DISTANCE.ordinal()] * 3),
                rejects[Reject.DISTANCE.ordinal()] + " acertos de onde ele nao estava (posicao/distancia falsa)");
        int rate = rejects[Reject.RATE.ordinal()] + rejects[Reject.AMMO.ordinal()] + rejects[Reject.RELOAD.ordinal()];
        if (rate >= 5)
            report.add(Math.min(30, rate * 2), rate + " acertos rapidos demais / sem recarregar (rate "
                + rejects[Reject.RATE.ordinal()] + ", municao " + rejects[Reject.AMMO.ordinal()] + ", recarregando "
                + rejects[Reject.RELOAD.ordinal()] + ")");
        if (rejects[Reject.WEAPON.ordinal()] >= 3)
            report.add(20, rejects[Reject.WEAPON.ordinal()] + " acertos com arma que a conta nao tem (arma liberada por hack)");
        if (rejects[Reject.MELEE_RANGE.ordinal()] >= 3)
            report.add(Math.min(20, rejects[Reject.MELEE_RANGE.ordinal()] * 4),
                rejects[Reject.MELEE_RANGE.ordinal()] + " facadas de longe demais");
        if (rejects[Reject.GRENADE.ordinal()] >= 2)
            report.add(Math.min(30, rejects[Reject.GRENADE.ordinal()] * 10), rejects[Reject.GRENADE.ordinal()]
                + " granadas impossiveis (explodiram fora do caminho / jogadas de costas)");
        if (rejects[Reject.HEAD.ordinal()] >= 5)
            report.add(Math.min(15, rejects[Reject.HEAD.ordinal()] * 2), rejects[Reject.HEAD.ordinal()]
                + " tiros na cabeca impossiveis (mirando no corpo)");
        // 2 streaks give 30, and each further streak adds 10, reaching the cap of 70 at 6.
        if (lockStreaks >= 2)
            report.add(Math.min(70, 30 + (lockStreaks - 2) * 10), lockStreaks + " vezes com a mira grudada num "
                + "inimigo andando (mira automatica numa sala com ela desligada: app modificado)");
        double z = pelletZ();
        // The tiers need both the excess and z. Excess 30 with z 9 gives 60, excess 20 with z 7
        // gives 40, and otherwise 20.
        if (pelletExcess() >= 10 && z >= 5)
            report.add(z >= 9 && pelletExcess() >= 30 ? 60 : (z >= 7 && pelletExcess() >= 20 ? 40 : 20),
                String.format(Locale.ROOT, "escopeta: %d projeteis no alvo onde o maximo honesto seria %.0f (%.1f desvios acima: escopeta sem dispersao)",
                    pelletHits, pelletMean, z));
        if (wallMoves >= 3)
            report.add(Math.min(60, wallMoves * 10), wallMoves + " movimentos atravessando parede (noclip)");
        if (flyTime >= 2f)
            report.add(Math.min(60, 20 + Math.round(flyTime * 5f)), String.format(Locale.ROOT,
                "%.1f s voando/flutuando no ar (voo)", flyTime));
        // 5 points per full 30 positions: 60 gives 10, and 150 or more gives the cap of 25.
        if (clockAhead >= 60)
            report.add(Math.min(25, 5 * (clockAhead / 30)), clockAhead + " posicoes com o relogio do jogo adiantado "
                + "(speedhack de tempo)");
        if (movesRejected >= 10)
            report.add(Math.min(25, movesRejected), movesRejected + " vezes com movimento recusado (rapido demais /"
                + " teleporte / voo; " + moveRejectPackets + " posicoes)");
        if (shotsTooFast + shotsFarOrigin >= 10)
            report.add(10, (shotsTooFast + shotsFarOrigin) + " tiros recusados (" + shotsTooFast
                + " rapidos demais, " + shotsFarOrigin + " longe do corpo)");
        if (rejects[Reject.NO_SHOT.ordinal()] >= 5)
            report.add(Math.min(30, rejects[Reject.NO_SHOT.ordinal()] * 2), rejects[Reject.NO_SHOT.ordinal()]
                + " acertos sem tiro antes (acerto inventado / mais acertos que projeteis)");
        if (shotsNoAmmo + reloadsNoAmmo >= 5)
            report.add(Math.min(30, 2 * (shotsNoAmmo + reloadsNoAmmo)), (shotsNoAmmo + reloadsNoAmmo)
                + " tiros/recargas sem municao (" + shotsNoAmmo + " com o pente vazio, " + reloadsNoAmmo
                + " recargas sem reserva: municao infinita)");
        // This allows up to 9 hits per shot plus 10 of slack. With no shots at all, it never
        // fires.
        if (shots > 0 && hitsOk > shots * 9 + 10)
            report.add(30, hitsOk + " acertos para " + shots + " tiros (acerto sem atirar)");
        if (matchKills >= 10) {
            // The percentage is rounded to a whole number, so 9 of 10 gives 90.
            int pct = Math.round(100f * matchHeadshots / matchKills);
            if (pct >= 85)
                report.add(25, pct + "% dos abates na cabeca (" + matchHeadshots + " de " + matchKills + ")");
            else if (pct >= 70)
                report.add(12, pct + "% dos abates na cabeca (" + matchHeadshots + " de " + matchKills + ")");
        }
        int burst = maxBurst();
        // 4 kills give 8, 5 give 16, 6 give 24, and 7 or more give the cap of 25.
        if (burst >= 4)
            report.add(Math.min(25, 8 * (burst - 3)), burst + " abates em " + (int)BURST_WINDOW + " s (sem granada)");
        int flickKills = 0, checked = 0;
        for (Kill k : kills) {
            if (isGrenade(k))
                continue;
            checked++;
            // Kills at 4 m or closer are ignored for flicks.
            if (k.flick >= FLICK_DEGREES && k.distance > 4)
                flickKills++;
        }
        // This needs at least 3 flick kills making up at least a quarter of the non-grenade kills
        // checked.
        if (flickKills >= 3 && flickKills * 4 >= checked)
            report.add(Math.min(30, 4 * flickKills), flickKills + " de " + checked + " abates com giro brusco da mira ("
                + (int)FLICK_DEGREES + " graus ou mais em " + (int)(FLICK_WINDOW * 1000) + " ms antes do abate: aimbot?)");
        for (Map.Entry<String, Integer> e : victims.entrySet()) {
            // A null deathsInPair counts as no deaths back.
            int toMe = e.getValue(), back = deathsInPair == null ? 0 : deathsInPair.getOrDefault(e.getKey(), 0);
            // This needs 8+ kills on one victim, at least half of matchKills, and deaths back no
            // more than a quarter of them. matchKills comes from the caller and can differ from
            // kills.size.
            if (toMe >= 8 && toMe * 2 >= matchKills && back * 4 <= toMe) {
                int spawnKills = 0;
                for (Kill k : kills)
                    if (e.getKey().equals(k.victim) && k.victimAlive < 4f)
                        spawnKills++;
                // Spawn kills are counted only among the kept kills.
                report.add(20, "matou " + e.getKey() + " " + toMe + "x (" + Math.round(100f * toMe / Math.max(1, matchKills))
                    + "% dos abates), foi morto por ele " + back + "x" + (spawnKills > 0 ? ", " + spawnKills
                    + "x logo ao nascer" : "") + " (farm combinado?)");
            }
        }
        if (durationSec >= 60 && matchKills >= 15) {
            float kpm = 60f * matchKills / durationSec;
            // For example, 15 kills in 120 s gives 7.5 per minute. Deaths must be at most one
            // eighth of the kills.
            if (kpm >= 6 && matchDeaths * 8 <= matchKills)
                report.add(5, String.format(Locale.ROOT, "%.1f abates por minuto com %d mortes", kpm,
                    matchDeaths));
        }
        return report;
    }
}
