/*
 * Rebuilds two symmetric boolean matrices over the roster on a throttled tick, one for line of
 * sight and one for closeness. canSee and canHear find both players by identity in the list from
 * the last refresh, then read the pair's cell; canSee also applies a view-cone test on current
 * states.
 */
package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.bravobex.game.net.Network;

/**
 * Holds who-can-see-whom and who-is-near-whom, refreshed at most every 0.1 s.
 * Nearness ignores walls; sight needs a clear line within range plus a
 * facing-angle gate.
 */
public final class VisibilityCache {
    /** Anything with a player state and a team. */
    public interface Player {
        Network.PlayerState state();

        int team();
    }

    private final TriangleBvh world;
    private final com.badlogic.gdx.utils.Array<Player> players = new com.badlogic.gdx.utils.Array<>();

    /**
     * Row-major, indexed row * players.size + column; the arrays only grow, so cells past
     * count*count go unused.
     */
    private boolean[] lineOfSight = new boolean[0];
    private boolean[] nearby = new boolean[0];

    /**
     * Seconds until the next refresh; it starts at 0, so the first update call refreshes.
     */
    private float refreshTimer;

    public VisibilityCache(TriangleBvh world) {
        this.world = world;
    }

    public com.badlogic.gdx.utils.Array<Player> getPlayers() {
        return players;
    }

    /** True if {@code a} could see {@code b} if it looked: LOS + FOV. */
    public boolean canSee(Player a, Player b) {
        int ia = players.indexOf(a, true), ib = players.indexOf(b, true);

        if (ia < 0 || ib < 0 || ia == ib) return false;
        if (!lineOfSight[ia * players.size + ib]) return false;

        Network.PlayerState sa = a.state(), sb = b.state();
        // Coincident positions normalize to a zero vector, giving a dot of 0, an angle of 90° and
        // false.
        Vector3 toTarget = new Vector3(sb.x - sa.x, sb.y - sa.y, sb.z - sa.z).nor();

        // directionOf returns a unit vector, so the dot is the cosine; targets under 80° off the
        // look direction pass, a 160° cone.
        return angleBetween(directionOf(sa, new Vector3()), toTarget) < 80f;
    }

    public boolean canHear(Player a, Player b) {
        int ia = players.indexOf(a, true), ib = players.indexOf(b, true);

        if (ia < 0 || ib < 0 || ia == ib) return false;

        return nearby[ia * players.size + ib];
    }

    // Call frequently; does work at most once per tick.
    public void update(float delta, Iterable<? extends Player> roster) {
        if ((refreshTimer -= delta) > 0) return;
        // Overshoot is dropped: with delta 0.016 the timer runs 0.1, 0.084, … and the seventh call
        // refreshes.
        refreshTimer = 0.1f;

        players.clear();

        for (Player player : roster) players.add(player);

        int count = players.size;

        if (lineOfSight.length < count * count) {
            lineOfSight = new boolean[count * count];
            nearby = new boolean[count * count];
        }

        // Only pairs with j > i are computed and mirrored into both cells; the diagonal is never
        // written.
        for (int i = 0; i < count; i++)
            for (int j = i + 1; j < count; j++) {
                Network.PlayerState a = players.get(i).state(), b = players.get(j).state();

                boolean los = false, close = false;

                // Dead players neither see nor hear.
                if (a.alive && b.alive) {
                    float distance = Vector3.dst(a.x, a.y, a.z, b.x, b.y, b.z);

                    close = distance < 1.5f;

                    // Beyond 300 units no segment test runs and sight stays false; closeness needs
                    // strictly under 1.5.
                    if (distance <= 300f)
                        los = world.isSegmentClear(a.x, a.y + eyeHeight(a), a.z, b.x, b.y + eyeHeight(b), b.z);
                }

                lineOfSight[i * count + j] = lineOfSight[j * count + i] = los;
                nearby[i * count + j] = nearby[j * count + i] = close;
            }
    }

    private static float eyeHeight(Network.PlayerState state) {
        // Eye points sit 0.5 above y when crouching and 1.8 otherwise.
        return state.crouch ? 0.5f : 1.8f;
    }

    public static float angleBetween(Vector3 a, Vector3 b) {
        // Clamping stops rounding just past ±1 from making acos return NaN.
        return (float) Math.toDegrees(Math.acos(MathUtils.clamp(a.dot(b), -1f, 1f)));
    }

    /** Look direction from yaw/pitch in degrees. */
    public static Vector3 directionOf(Network.PlayerState state, Vector3 out) {
        float yaw = state.yaw * MathUtils.degreesToRadians, pitch = state.pitch * MathUtils.degreesToRadians;
        float horizontal = MathUtils.cos(pitch);

        // Yaw 0 and pitch 0 look down -Z; yaw 90 gives (-1, 0, 0); pitch 90 gives straight up.
        return out.set(
                -MathUtils.sin(yaw) * horizontal,
                MathUtils.sin(pitch),
                -MathUtils.cos(yaw) * horizontal);
    }
}
