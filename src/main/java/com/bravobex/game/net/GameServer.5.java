package com.bravobex.game.net;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import java.security.SecureRandom;
import java.util.function.Consumer;
import unnamed.MapData;
import unnamed.NavMeshes;
import unnamed.Weapon;

public class GameServer {

    private final SecureRandom random = new SecureRandom();
    private long newToken() {
        long t;
        do { t = random.nextLong(); } while (t == 0L); // never hand out 0
        return t;
    }

    public int bots;
    public int botLevel = -1;
    public boolean training;
    public volatile Consumer<AccountNetwork.TrainingResult> onTrainingResult;
    private MapData level;

    /* When set, ammo counts sent by clients are taken as they are. */
    public boolean trustClients;

    private NavMeshes botWorld;

    private boolean progressDirty;
    private float sinceProgress;

    public volatile int accountRoomId;
    private boolean bombUnclaimed;
    private float matchTime;
    public volatile Consumer<AccountNetwork.MatchResult> onMatchResult;
    private float roundEndTimer;
    private final Server server = new Server(65536, 16384, new NetGuard.Serialization());
    private final IntMap<ServerPlayer> players = new IntMap<>();
    private volatile int state = 0;
    private int ownerId = -1;
    private int kickedId = -1;
    private final Array<AccountNetwork.MatchEntry> leavers = new Array<>();
    private final IntMap<Drop> drops = new IntMap<>();
    private final Network.BombState bomb = new Network.BombState();
    private int planterId = -1;
    private int bombDropper = -1;
    private final Vector3 actorStart = new Vector3();
    public float bombFuse = 45.0F;
    private final Vector3 hitPoint = new Vector3();
    private final BoundingBox hitBox = new BoundingBox();
    private final Ray hitRay = new Ray();
    public volatile int mode;

    private static int maxHealth(ServerPlayer player) {
        // Characters the account does not own get the base 100 plus the back item's bonus.
        if (player.ownedCharacters != null && !player.ownedCharacters.contains(player.info.character))
            return (player.back == null ? 0 : Math.round(player.back.getStat("HPBonus"))) + 100;
        // A null ownedCharacters counts as owning every character.
        return maxHealth(player.info.character, player.back);
    }

    static float maxSpread(Weapon weapon) {
        // The widest of the four stances is scaled by spreadScale percent. For example, a widest
        // of 5 at scale 150 gives 7.5.
        float max = Math.max(Math.max(weapon.crouchSpread, weapon.jumpSpread), Math.max(weapon.standSpread, weapon.moveSpread));
        return Math.max(0.0f, weapon.spreadScale * max / 100.0f);
    }

    /**
     * Spread is interpolated from stand to move by moving, scaled by spreadScale percent, and
     * multiplied by pelletSpread capped at 1. Reduction is capped at 0.9, so at least a tenth
     * remains. For example, stand 2, move 6, moving 0.5, scale 100, pelletSpread 0.5 and reduction
     * 0.5 give 1.
     */
    static float minPelletSpread(Weapon weapon, float moving, float reduction) {
        float spread = weapon.standSpread + (weapon.moveSpread - weapon.standSpread) * MathUtils.clamp(moving, 0.0f, 1.0f);
        return Math.max(0.0f, weapon.spreadScale * spread / 100.0f * Math.min(1.0f, weapon.pelletSpread)
                * (1.0f - MathUtils.clamp(reduction, 0.0f, 0.9f)));
    }

    static String modeName(int mode) {
        if (mode == 4) return "Equipe por Rounds";
        if (mode == 2) return "Bomb";
        if (mode == 0) return "Team Deathmatch";
        if (mode == 3) return "Knife";
        return "Free For All";
    }

    private boolean movedSinceStart(ServerPlayer player) {
        return actorStart.dst(player.state.x, player.state.y, player.state.z) > 0.8f;
    }

    /** Time the recent trail spent moving at speed, mapped to 0..1 (0 = near-static). */
    static float movingBlend(ServerPlayer player) {
        Trail trail = player.trail;
        float full = 0;
        // Index 0 is the newest sample. Each step jumps back at least 0.1 s, but the final pair
        // may be shorter. The walk stops at the first gap over 0.3 s, horizontal speed under 1.5,
        // or vertical speed over 1.0.
        for (int i = 0; i < trail.count() - 1; ) {
            int a = trail.index(i);
            while (++i < trail.count() - 1 && trail.time[a] - trail.time[trail.index(i)] < 0.1f) ;
            int b = trail.index(i);
            float dt = trail.time[a] - trail.time[b];
            if (dt <= 0 || dt > 0.3f) break;
            float d = (float) Math.sqrt((trail.x[a] - trail.x[b]) * (trail.x[a] - trail.x[b])
                    + (trail.z[a] - trail.z[b]) * (trail.z[a] - trail.z[b]));
            float horizontal = d / dt;
            if (horizontal < 1.5f || Math.abs(trail.y[a] - trail.y[b]) / dt > 1.0f) break;
            full += dt;
        }
        // Half a second of movement maps to 0 and a full second maps to 1. For example, 0.75 s
        // gives 0.5.
        return MathUtils.clamp((full - 0.5f) * 2.0f, 0, 1);
    }

    /** Human with the most kills, fewer deaths breaking ties; null if nobody scored. */
    private ServerPlayer mvp() {
        ServerPlayer best = null;
        for (ServerPlayer p2 : players.values()) {
            if (p2.info.bot || p2.info.kills <= 0) continue;
            Network.PlayerInfo q = best == null ? null : best.info;
            // Players tied on both kills and deaths keep the one met first in map order.
            if (best == null || p2.info.kills > q.kills || (p2.info.kills == q.kills && p2.info.deaths < q.deaths))
                best = p2;
        }
        return best;
    }

    static void removeById(GameServer server, int i) {
        server.removePlayer(i);
    }

    /** Reach around the bomb and the bomb zones. */
    private static final float BOMB_NEAR = 2.6f;

    private boolean nearBomb(ServerPlayer player) {
        Network.PlayerState s = player.state;
        float dx = s.x - bomb.x, dz = s.z - bomb.z;
        // Reach is horizontal, with a separate vertical limit of 2.
        return dx * dx + dz * dz <= BOMB_NEAR * BOMB_NEAR && Math.abs(s.y - bomb.y) < 2f;
    }

    private boolean nearZone(ServerPlayer player) {
        for (Vector3 zone : level.bombZones)
            if (zone.dst(player.state.x, player.state.y, player.state.z) <= BOMB_NEAR)
                return true;
        return false;
    }

    /** Closest the two players came over their recent trails (0.3 s for the first, 0.6 s for
     *  the second), less a small margin and never under 0.5. */
    private float nearestDistance(ServerPlayer a, ServerPlayer b) {
        float best = Vector3.dst(a.state.x, a.state.y, a.state.z, b.state.x, b.state.y, b.state.z);
        Trail ta = a.trail, tb = b.trail;
        for (int i = 0; i < ta.count(); i++) {
            int slotA = ta.index(i);
            // Trails are read newest first, so the loops stop at the first sample older than the
            // window.
            if (matchTime - ta.time[slotA] > 0.3f) break;
            for (int j = 0; j < tb.count(); j++) {
                int slotB = tb.index(j);
                if (matchTime - tb.time[slotB] > 0.6f) break;
                best = Math.min(best, Vector3.dst(ta.x[slotA], ta.y[slotA], ta.z[slotA],
                        tb.x[slotB], tb.y[slotB], tb.z[slotB]));
            }
        }
        // For example, a closest approach of 2.0 gives 1.7, and anything under 0.8 gives 0.5.
        return Math.max(0.5f, best - 0.3f);
    }

    static String connectionAddress(Connection connection) {
        return addressOf(connection);
    }

    private Array<MapData.SpawnPoint> onNavMesh(Array<MapData.SpawnPoint> points) {
        Array<MapData.SpawnPoint> walkable = new Array<>();
        for (MapData.SpawnPoint spawn : points)
            if (botWorld.navMesh.findNearestPoly(spawn.position, null) != 0L)
                walkable.add(spawn);
        // If no spawn lies on the nav mesh, the full list is returned so a non-empty input never
        // becomes empty.
        return walkable.isEmpty() ? points : walkable;
    }

    /** Whether (x, y, z) rests on top of another living in-match player. */
    private boolean onPlayer(ServerPlayer s, float x, float y, float z) {
        for (ServerPlayer p2 : players.values()) {
            if (p2 == s) continue;
            Network.PlayerState q = p2.state;
            if (!q.alive || !p2.inMatch) continue;
            float dx = q.x - x, dz = q.z - z;
            if (dx * dx + dz * dz > 1.1f * 1.1f) continue;
            float h = q.y + playerHeight(q);
            // The point counts from 0.4 below the top of the other player's head up to 1.2 above
            // it, within 1.1 horizontally.
            if (y >= h - 0.4f && y <= h + 1.2f) return true;
        }
        return false;
    }

    private static IntSet ownedWeapons(AccountNetwork.RoomMember member) {
        IntSet out = new IntSet();
        if (member.weapons == null) return out;
        for (int i = 0; i < member.weapons.length; i++) {
            String name = member.weapons[i];
            Weapon weapon = name == null ? null : Weapon.getByName(name);
            // A name that resolves to a differently named weapon is ignored.
            if (weapon == null || !weapon.name.equalsIgnoreCase(name)) continue;
            weapon = weapon.getBase();
            // A missing level counts as rank 0, which grants only the base variant. Rank 2 grants
            // variants 0 to 2, capped at the weapon's last variant.
            int rank = member.weaponLevels != null && i < member.weaponLevels.length ? member.weaponLevels[i] : 0;
            for (int v = 0; v <= Math.min(rank, weapon.getMaxVariantIndex()); v++)
                out.add(weapon.getVariant(v).onlineId);
        }
        return out;
    }

    static boolean isLocalConnection(Connection connection) {
        return isLocal(connection);
    }

    /** Approximate share of a circular spread of radius sigma (degrees) that lands on a target
     *  of angular half-sizes atan(0.6 / distance) by atan(1.0 / distance). */
    static float pelletChance(float sigma, float distance) {
        float headRadius = (float) Math.toDegrees(Math.atan(0.6f / distance));
        float bodyRadius = (float) Math.toDegrees(Math.atan(1.0f / distance));
        // headRadius is always the smaller of the two for positive distance. A spread that fits
        // inside it counts as a certain hit.
        if (sigma <= 0.001f || sigma * sigma <= Math.min(headRadius, bodyRadius) * Math.min(headRadius, bodyRadius))
            return 1f;
        float area = headRadius * headRadius + bodyRadius * bodyRadius;
        if (area <= 0f) return 0f;
        float radius = Math.min(headRadius, sigma);
        double total = 0.0;
        // This is a midpoint sum over 64 strips across the head span. Each strip's width is capped
        // at bodyRadius. At distance 10 the spans are about 3.43 and 5.71 degrees.
        for (int i = 0; i < 64; i++) {
            float offset = -radius + (i + 0.5f) * 2 * radius / 64f;
            total += Math.min(bodyRadius, Math.sqrt(Math.max(0f, sigma * sigma - offset * offset)))
                    * 2.0 * (2 * radius / 64f);
        }
        // The covered area is divided by the full spread disk and capped at 1.
        return (float) Math.min(1.0, total / (Math.PI * sigma * sigma));
    }

    private void pendingHits(ServerPlayer s) {
        int i = 0;
        while (i < s.pendingHits.size) {
            PendingHit pending = s.pendingHits.get(i);
            ServerPlayer target = players.get(pending.claim.targetId);
            // Claims against a missing or dead target, or made outside state 1, are dropped
            // without counting a reject.
            boolean invalid = target == null || !s.state.alive || !target.state.alive || state != 1;
            // aimCheck returns 0 while it cannot yet decide, 1 to accept, 2 when a wall blocks the
            // shot, and anything else for bad aim. An undecided claim waits until its deadline.
            // After the deadline it is rejected as AIM.
            int claimAim = invalid ? 0 : aimCheck(s, target, pending.weapon, pending.distance, false, true);
            if (!invalid && claimAim == 0 && matchTime < pending.deadline) {
                i++;
                continue;
            }
            // The index is not advanced after a removal, because the next claim shifts into slot
            // i.
            s.pendingHits.removeIndex(i);
            if (claimAim == 1) finishHit(s, target, pending.claim, pending.weapon, pending.distance);
            else if (!invalid) s.watch.reject(claimAim == 2 ? CheatWatch.Reject.WALL : CheatWatch.Reject.AIM);
            // finishHit can end the round, so the remaining claims are left queued once the state
            // is no longer 1.
            if (state != 1) return;
        }
    }

    private void pick(Connection connection, ServerPlayer s, Network.PickWeapon m) {
        if (Network.meleeOnly(mode)) return;
        Drop drop = drops.get(m.dropId);
        if (drop == null || !s.state.alive) return;
        float ex = s.state.x, ey = s.state.y, ez = s.state.z;
        if (Vector3.dst(ex, ey, ez, drop.msg.x, drop.msg.y, drop.msg.z) > 2.01f)
            return;
        // The drop is removed before the swap, so a second pick of the same id finds nothing.
        removeDrop(drop.msg.id);
        // A non-gun m.primary falls back to the player's current primary.
        int slot = isGun(m.primary) ? m.primary : s.primary;
        // Unless clients are trusted, the ammo of the weapon being dropped comes from the server's
        // own record. The value is -1 when nothing is recorded.
        int[] dropped = trustClients ? null : s.ammo.get(slot);
        int magazine = trustClients ? m.magazine : (dropped == null ? -1 : dropped[0]);
        int reserve = trustClients ? m.reserve : (dropped == null ? -1 : dropped[1]);
        if (canUse(s, slot)) dropWeapon(slot,
                s.state.x, s.state.y, s.state.z,
                magazine, reserve);
        s.ammo.put(slot, new int[]{0, 0});
        // Mirror the pickup onto the server's copy of the player.
        s.picked = s.primary = drop.msg.weapon;
        s.hitsSinceReload.remove(s.primary, 0);
        s.primaryMagazine = drop.msg.magazine;
        s.primaryReserve = drop.msg.reserve;
        var weapon = Weapon.getById(drop.msg.weapon);
        // A negative magazine or reserve on the drop means the weapon's full default load.
        s.ammo.put(drop.msg.weapon, new int[]{drop.msg.magazine < 0 ? weapon.numBullets : drop.msg.magazine, drop.msg.reserve < 0 ? weapon.totalBullets : drop.msg.reserve});
        var picked = new Network.WeaponPicked();
        picked.dropId = drop.msg.id;
        picked.weapon = drop.msg.weapon;
        picked.magazine = drop.msg.magazine;
        picked.reserve = drop.msg.reserve;
        connection.sendTCP(picked);
    }

    private void placeAtBase() {
        Array<MapData.SpawnPoint> bases = level.getSpawnPoints(2);
        // With no group-2 spawns, the bomb keeps its previous position.
        if (bases.isEmpty()) return;
        Vector3 b = bases.random().position;
        bomb.x = b.x;
        bomb.y = b.y;
        bomb.z = b.z;
    }

    private void plantBomb(ServerPlayer s) {
        bomb.state = 4;
        bomb.actorId = -1;
        bomb.carrierId = -1;
        bomb.progress = 0f;
        bomb.timeLeft = bombFuse;
        bombAt(s);
        planterId = s.info.id;
        if (!s.info.bot) s.rewards.addReward(6, "ActiveBomb");
        progressDirty = true;
        sendBomb();
    }

    private static float playerHeight(Network.PlayerState player) {
        return player.crouch ? 1.25f : 1.8f;
    }

    static void logLine(String s) {
        log(s);
    }

    /** Distance along the ray to the target's bounding box, or -1 on a miss. */
    private float rayHitPlayer(Vector3 origin, Vector3 dir, Network.PlayerState target) {
        // The box is 0.7 wide and 1.8 tall, or 1.25 when crouching. The shared hitBox and hitRay
        // fields mean calls must not overlap.
        hitBox.set(new Vector3(target.x - 0.35f, target.y, target.z - 0.35f),
                new Vector3(target.x + 0.35f, target.y + playerHeight(target), target.z + 0.35f));
        hitRay.set(origin, dir);
        if (!Intersector.intersectRayBounds(hitRay, hitBox, hitPoint)) return -1f;
        return hitPoint.dst(origin);
    }

    /** Whether the ray passes near the target's body column, with a tolerance growing by
     *  slack per metre along the ray. */
    static boolean rayNearBody(Vector3 origin, Vector3 dir,
                                       float targetX, float targetY, float targetZ,
                                       float targetHeight, float slack) {
        // The ray is taken as a unit vector, which is why 1 - dir.y² below is the squared
        // horizontal length.
        float offsetX = origin.x - targetX, offsetY = origin.y - targetY, offsetZ = origin.z - targetZ;
        float along = dir.x * offsetX + dir.y * offsetY + dir.z * offsetZ;
        float u = 1f - dir.y * dir.y;
        // A near-vertical ray has no stable closest height, so its vertical offset is used
        // directly instead of dividing by almost zero.
        float ax = (!(u < 1e-5f) ? (offsetY - dir.y * along) / u : offsetY);
        float a = MathUtils.clamp(ax, 0, targetHeight);
        // c is the distance along the ray to the closest body height, floored at 0. The c > 0 test
        // then fails targets behind the origin.
        float c = Math.max(0, dir.x * (targetX - origin.x) + dir.y * (a + targetY - origin.y) + dir.z * (targetZ - origin.z));
        float y = MathUtils.clamp(origin.y + dir.y * c - targetY, 0, targetHeight);
        float dx = origin.x + dir.x * c - targetX, dy = origin.y + dir.y * c - (targetY + y),
                dz = origin.z + dir.z * c - targetZ;
        // Tolerance grows with distance. For example, slack 0.01 at c = 20 gives 0.2, so the
        // horizontal limit is 0.94525 and the vertical limit is 0.45.
        float d = slack * c;
        return c > 0 && (float) Math.sqrt(dx * dx + dz * dz) <= 0.74525f + d && Math.abs(dy) <= d + 0.25f;
    }

    /** Whether the ray passes near the target's head; always true at close horizontal range. */
    static boolean rayNearHead(Vector3 origin, Vector3 dir,
                                       float targetX, float targetY, float targetZ,
                                       float targetHeight, float slack) {
        // The aim point sits 0.15 below the top of the player's height.
        float c = 0.15f, y = targetY + targetHeight - c, dx = targetX - origin.x, dz = targetZ - origin.z,
                along = dir.x * dx + (y - origin.y) * dir.y + dz * dir.z;
        // Within 1.5 horizontally the head test always passes, whatever the ray does.
        if (dx * dx + dz * dz < 1.5f * 1.5f) return true;
        if (along <= 0) return false;
        float ax = origin.x + dir.x * along - targetX, az = origin.z + dir.z * along - targetZ, k = slack * along;
        return Math.abs(origin.y + dir.y * along - y) <= 0.27f + k
                && (float) Math.sqrt(ax * ax + az * az) <= k + 0.74525f;
    }

    private static void rejectMove(ServerPlayer s, long now) {
        CheatWatch pw = s.watch;
        // Every rejected packet is counted, while movesRejected is throttled.
        ++pw.moveRejectPackets;
        // Count a rejected move at most once per 1.5 s.
        if (s.lastMoveRejectNanos == 0 || now - s.lastMoveRejectNanos > 1_500_000_000L) {
            ++pw.movesRejected;
            s.lastMoveRejectNanos = now;
        }
    }

    private void removeDrop(int id) {
        if (drops.remove(id) == null) return;
        var removed = new Network.WeaponDropRemoved();
        removed.id = id;
        server.sendToAllTCP(removed);
    }

    private void removePlayer(int id) {
        ServerPlayer s = players.remove(id);
        if (s == null) return;
        // Only humans who were in a running match are recorded as leavers.
        if (state == 1 && !s.info.bot && s.inMatch)
            leavers.add(withWatch(entry(s, true), s));
        if (state == 1 && mode == 2) bombHolderGone(s);

        var left = new Network.PlayerLeft();
        left.id = s.info.id;
        left.kicked = id == kickedId;
        if (left.kicked) kickedId = -1;
        server.sendToAllTCP(left);

        // Ownership passes to the first human in map order, or -1 if there is none.
        if (id == ownerId) {
            ownerId = -1;
            for (ServerPlayer p2 : players.values())
                if (!p2.info.bot) {
                    ownerId = p2.info.id;
                    break;
                }
        }

        if (humanCount() == 0) {
            // No humans left: drop the bots and fall back to the lobby state.
            for (Object object : players.values().toArray())
                players.remove(((ServerPlayer) object).info.id);
            if (state != 0) state = 0;
        }

        // A running match gets no lobby update.
        if (state != 1) sendLobby();
    }

    private void reportMatch() {
        // Only rooms with an account room id report results.
        var account = onMatchResult;
        if (accountRoomId <= 0 || account == null) return;
        account.accept(matchResult(false));
    }

    private void reportProgress() {
        // The timer and dirty flag are cleared even when nothing is reported.
        sinceProgress = 0;
        progressDirty = false;
        var account = onMatchResult;
        if (accountRoomId <= 0 || account == null || training) return;
        account.accept(matchResult(true));
    }

    private void reportTraining(boolean quit) {
        var sink = onTrainingResult;
        if (!training || bots <= 0 || botLevel < 0 || sink == null) return;
        for (ServerPlayer p2 : players.values()) {
            if (p2.info.bot) continue;
            var r = new AccountNetwork.TrainingResult();
            r.duration = (int) matchTime;
            r.kills = p2.info.kills;
            r.deaths = p2.info.deaths;
            r.headshots = p2.info.headshots;
            r.result = p2.rewards.result;
            r.xp = p2.rewards.getTotalXp();
            r.coins = p2.rewards.getTotalCoins();
            r.bots = bots;
            r.botLevel = botLevel;
            r.stars = p2.stars;
            // A quit earns nothing.
            if (quit) { r.quit = true; r.coins = 0; r.xp = 0; r.result = 0; }
            sink.accept(r);
            return; // only the first human is reported
        }
    }

    private void resetBomb() {
        bomb.state = 1;
        bomb.actorId = -1;
        bomb.carrierId = -1;
        bomb.timeLeft = 0f;
        bomb.progress = 0f;
        bomb.round = 0;
        bomb.roundWinner = 0;
        roundEndTimer = 0f;
        bombUnclaimed = false;
        planterId = -1;
        bombDropper = -1;
        for (ServerPlayer q : players.values()) q.bombHolding = false;
    }

    /** 1 if the player is on the winning side (winner > 0: team, winner < 0: minus the
     *  player id), 2 if not, 0 when there is no winner (0 or 3). */
    private static int result(ServerPlayer player, int winner) {
        // A winner of 0 or 3 counts as a draw for everyone.
        if (winner == 0 || winner == 3) return 0;
        if (winner > 0 ? player.info.team == winner : -winner == player.info.id) return 1;
        return 2;
    }

    private static class Drop {
        final Network.WeaponDrop msg = new Network.WeaponDrop();
        float ttl;
    }

    private static final class PendingHit {
        Network.HitClaim claim;
        Weapon weapon;
        float distance;
        /**
         * The deadline is measured on the matchTime clock.
         */
        float deadline;
    }
}
