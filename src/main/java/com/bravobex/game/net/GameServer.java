package com.bravobex.game.net;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import unnamed.BotController;
import unnamed.BotWorld;
import unnamed.ConsumerItem;
import unnamed.MapData;
import unnamed.PlayerCharacter;
import unnamed.TriangleBvh;
import unnamed.VisibilityCache;
import unnamed.Weapon;
import unnamed.WeaponState;

/**
 * The authoritative match: runs the simulation and owns the world state (kills, gear, bombs,
 * the scoreboard).
 */
public class GameServer {

    /** A weapon lying on the ground, removed when its time to live runs out. */
    private static class Drop {
        float ttl;
        final Network.WeaponDrop msg = new Network.WeaponDrop();
    }

    static final int AIM_BLOCKED = 2;
    static final float AIM_HISTORY = 0.3F;
    static final int AIM_MISS = 0;
    static final int AIM_OK = 1;
    static final float AIM_WAIT = 0.15F;
    static final float BODY_SLACK = 0.25F;
    public static final float BOMB_DEFUSE_TIME = 5.0F;
    public static final float BOMB_FUSE = 45.0F;
    public static final float BOMB_MAX_MATCH_SECONDS = 5400.0F;
    private static final float BOMB_MOVE_SLACK = 0.8F;
    public static final float BOMB_PLANT_TIME = 3.0F;
    public static final float BOMB_RADIUS = 30.0F;
    private static final float BOMB_RANGE_SLACK = 0.6F;
    public static final float BOMB_RESPAWN_DELAY = 8.0F;
    public static final float BOMB_USE_RANGE = 2.0F;
    public static final int BOT_LEVEL_HARD = 2;
    private static final float BOT_SHOT_RANGE = 300.0F;
    private static final float BOX_HALF_DIAGONAL = 0.49525F;
    private static final int CHAT_MAX = 5;
    static final float CHEAT_CHECK_EVERY = 2.0F;
    static final float CLOCK_AHEAD = 0.25F;
    static final float CLOCK_BEHIND = 0.5F;
    static final float CLOCK_CREEP = 0.05F;
    static final float CLOCK_SLACK = 0.5F;
    static final float CLOCK_WARMUP = 2.0F;
    public static final int DEFAULT_TIME_LIMIT = 600;
    public static final float DROP_SECONDS = 30.0F;
    static final float FALL_SPEED = 7.0F;
    private static final int FIRST_BOT_ID = 1000;
    static final float GRENADE_AIM_TOLERANCE = 70.0F;
    private static final float GRENADE_MAX_HAND = 3.0F;
    private static final float GRENADE_MIN_FUSE = 1.4F;
    private static final float HARD_BOT_BACK_CHANCE = 0.4F;
    static final float HEAD_SLACK = 0.12F;
    static final float HEAR_RANGE = 16.0F;
    static final float HIT_AFTER_SHOT = 1.0F;
    static final long JOIN_TIMEOUT_NANOS = 15000000000L;
    private static final float KIT_HEAL_PER_SECOND = 2.5F;
    private static final int KIT_MAX_HEAL = 100;
    private static final int KIT_MIN_MISSING = 10;
    public static final float LOAD_TIMEOUT = 60.0F;
    static final float LOCK_DEGREES = 0.5F;
    static final float LOCK_MAX_TURN = 30.0F;
    static final float LOCK_MIN_SECONDS = 0.6F;
    static final float LOCK_MIN_TURN = 8.0F;
    public static final int MAX_CHARACTER_HEALTH = 200;
    static final int MAX_CONNECTIONS_PER_IP = 4;
    private static final float MAX_FALL_REDUCTION = 0.3F;
    private static final int MAX_GEAR_ARMOR = 75;
    private static final int MAX_GEAR_HEAD_ARMOR = 25;
    private static final float MAX_GEAR_RATIO = 0.1F;
    public static final int MAX_HEALTH = 100;
    static final int MAX_MESSAGES_PER_SECOND = 300;
    private static final int MAX_SIGHT_CHECKS = 6;
    public static final float MAX_SPEED = 9.0F;
    private static final float MELEE_AIM_TOLERANCE = 70.0F;
    private static final float MELEE_MAX_DISTANCE = 3.0F;
    public static final float MOVE_BURST = 6.5F;
    public static final float MOVE_CLIENT_BURST = 0.7F;
    public static final float MOVE_EPSILON = 0.05F;
    static final long MOVE_REJECT_EPISODE = 1500000000L;
    private static final float ON_PLAYER_REACH = 1.1F;
    static final long PASSWORD_FAIL_WINDOW = 600000L;
    static final int PASSWORD_MAX_FAILS = 10;
    static final float PELLET_HALF_H = 1.0F;
    static final float PELLET_HALF_W = 0.6F;
    static final float PELLET_RUN_GRACE = 0.5F;
    static final float PELLET_RUN_SPEED = 1.5F;
    public static final float PICK_RANGE = 1.21F;
    public static final float PICK_TOLERANCE = 0.8F;
    private static final float PROGRESS_AFTER_KILL = 2.0F;
    private static final float PROGRESS_EVERY = 15.0F;
    public static final float RESPAWN_DELAY = 5.0F;
    public static final float RESULT_DELAY = 8.0F;
    public static final float RISE_BURST = 3.4F;
    public static final float ROUNDS_ROUND_TIME = 120.0F;
    public static final float ROUND_END_DELAY = 5.0F;
    public static final float ROUND_TIME = 240.0F;
    static final float SEEN_GRACE = 0.6F;
    static final float SHOT_JITTER = 0.3F;
    static final float SHOT_RATE_SLACK = 1.1F;
    static final float SHOT_REVEAL = 1.2F;
    public static final float SPAWN_PROTECTION = 3.0F;
    public static final float SPEED_TOLERANCE = 1.04F;
    static final float SPREAD_SLACK = 0.75F;
    public static final float STAR_CHANCE = 0.5F;
    public static final float STAR_RANGE = 1.4F;
    public static final float STAR_SECONDS = 25.0F;
    static final float TARGET_HISTORY = 0.6F;
    private static final int TCP_FALLBACK_BACKLOG = 8192;
    private static final float UDP_SILENCE = 3.0F;
    private static final float VERIFY_GRACE = 20.0F;
    private static final float GRENADE_MAX_TRAVEL = 45.0F;
    public static final float MAX_RISE_SPEED = 6.0F;
    public static final int BOMB_DAMAGE = MAX_HEALTH * 2;
    public static String[] debugTeamNames; private static float maxAccuracy = -1; private final SecureRandom random = new SecureRandom();
    private static final java.util.Map<String, TriangleBvh> grenadeMeshes = new java.util.HashMap<>();  
    public volatile BiConsumer<AccountNetwork.MemberKit, Boolean> onKitDecided;  
    public boolean trustClients;  
    public volatile boolean autoAim = true;
    public volatile int cheatKickScore = 80;
    private float cheatCheckTimer = CHEAT_CHECK_EVERY;
    public volatile Consumer<AccountNetwork.MatchResult> onMatchResult;
    public volatile Consumer<AccountNetwork.TrainingResult> onTrainingResult;
    public volatile Runnable onTrainingStart;
    public volatile Runnable onClanWarCancel;
    public int allowedClients = -1, timeLimit = 600; 
    public String roomName = "Gang War Mafia", password = ""; 
    public boolean announceLan = false; 
    public int maxPlayers = 10;
    public int botLevel = -1;
    public int minMatchSeconds = 60;
    public int bots;
    private int tick; 
    public volatile int accountRoomId;
    public volatile BooleanSupplier accountsOnline;

    public volatile Set<String> liveNames = Collections.emptySet(); 
    private float matchTime; 
    public volatile int mode; public volatile String map; 
    public int scoreLimit; private int score1, score2; private float timeLeft; 
    private float endTimer; private float idleCheckTimer;
    private float scoreSyncTimer, pingTimer; 
    private Thread thread; 

    private VisibilityCache senses; 
    public boolean trainingStars;

    public volatile ClanWarSetup clanWar;
    public volatile boolean lastForfeit;
    public volatile int lastWinner, lastScore1, lastScore2;
    public boolean training;
    public boolean botsMove;
    public boolean botsNearOwner;
    public boolean revealAll;
    public String debugBotBack;
    public volatile boolean dedicated;
    public volatile int liveHumans;
    private boolean warPlayed;  
    private MapData level; 
    private BotWorld botWorld;
    private MoveCheck moveCheck;
    private LanDiscovery.Responder discovery;
    private TriangleBvh shotMesh;
    private boolean warCancelled; 
    private float warEmpty1, warEmpty2; 
    private float warWait; 
    private float warCountdown = -1; 
    private float bombSyncTimer;
    private boolean bombUnclaimed;
    private boolean progressDirty;
    private float sinceProgress;
    private float roundEndTimer;
    private volatile boolean running;
    private final Server server = new Server(65536, 16384, new NetGuard.Serialization());
    private final ConcurrentLinkedQueue<Runnable> inbox = new ConcurrentLinkedQueue<>();
    private final Map<Integer, long[]> flood = new ConcurrentHashMap<>();
    private final IntMap<ServerPlayer> players = new IntMap<>();
    private volatile int state = 0;
    private int ownerId = -1;
    private final Set<String> bannedNames = new HashSet<>();
    private final Set<String> bannedAddresses = new HashSet<>();
    private final Map<String, long[]> passwordFails = new ConcurrentHashMap<>();
    private int kickedId = -1;
    private final Array<AccountNetwork.MatchEntry> leavers = new Array<>();
    public float starChance = STAR_CHANCE;
    private final IntMap<float[]> stars = new IntMap<>();
    private int nextStarId = 1;
    private final IntMap<Drop> drops = new IntMap<>();
    private int nextDropId = 1;
    private final Network.BombState bomb = new Network.BombState();
    private int planterId = -1;
    private int bombDropper = -1;
    private final Vector3 actorStart = new Vector3();
    public float spawnProtectionSeconds = SPAWN_PROTECTION;
    public float roundTime = ROUND_TIME;
    public float roundsRoundTime = ROUNDS_ROUND_TIME;
    public float bombPlantTime = BOMB_PLANT_TIME;
    public float bombDefuseTime = BOMB_DEFUSE_TIME;
    public float bombFuse = BOMB_FUSE;
    private final Vector3 lockPos = new Vector3();
    private final Vector3 hitPoint = new Vector3();
    private final BoundingBox hitBox = new BoundingBox();
    private final Ray hitRay = new Ray();
    private final long clockStartNanos = System.nanoTime();

    public GameServer(String map, int mode, int scoreLimit) { this.map = map; this.mode = mode; this.scoreLimit = scoreLimit; 
    }

    private boolean acceptMove(Connection con, ServerPlayer player, float x, float y, float z, float clock, boolean crouch) {
        // Non-finite coordinates are rejected first. A NaN would make every budget comparison
        // below false, so it would pass the distance check.
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return false;
        long nowNanos = System.nanoTime();
        if (!trustClients) { 
            Network.PlayerState state = player.state;
            float dx = x - state.x, dz = z - state.z, horizontal = (float) Math.sqrt(dx * dx + dz * dz), vertical = y - state.y;
            float budget, rise, elapsed, clientNow; 
            // A negative clientTime means no move has been accepted yet. The first move gets the
            // full MOVE_BURST with no elapsed time, because there is no client clock to measure
            // against.
            if (player.clientTime < 0) {
                budget = MOVE_BURST; rise = player.riseBudget; clientNow = -1; elapsed = 0;
            } else {
                clientNow = clientClock(player, clock, nowNanos);
                elapsed = Math.max(0, clientNow - player.clientTime);
                // The budget refills at the player's max speed over client-side elapsed time,
                // capped at MOVE_CLIENT_BURST. With 0.1 left, a speed of 9 and 0.05 s elapsed, it
                // grows to 0.55. After 0.1 s elapsed it would reach 1.0, which is clamped to 0.7.
                budget = Math.min(MOVE_CLIENT_BURST, player.moveBudget + maxSpeed(player, crouch) * elapsed);
                // Rise refills at MAX_RISE_SPEED, 6 per second, counting at most 1 s of elapsed
                // time, and is capped at RISE_BURST. A long pause therefore never banks more than
                // 3.4 units of climb.
                rise = Math.min(RISE_BURST, player.riseBudget + Math.min(1f, elapsed) * MAX_RISE_SPEED);
            }
            // Only upward movement is tested against rise, so falling moves always pass this
            // check. MOVE_EPSILON absorbs float rounding.
            if (horizontal > budget + MOVE_EPSILON || vertical > rise + MOVE_EPSILON) { 
                rejectMove(player, nowNanos);
                sendBack(con, player, nowNanos);
                return false;
            }
            MoveCheck mesh = moveCheck;
            // Wall and air checks run only once the client clock is anchored. The very first move
            // skips them.
            if (mesh != null && player.clientTime >= 0) {
                if (mesh.wall(state.x, state.y, state.z, x, y, z)) {
                     rejectMove(player, nowNanos);
                     player.watch.wallMoves++;
                     sendBack(con, player, nowNanos);
                    return false;
                }
                boolean allowed = onPlayer(player, x, y, z);
                if (player.air.update(mesh, matchTime, x, y, z, allowed)) {
                    rejectMove(player, nowNanos);
                    // Each rejected airborne move adds at most 0.2 s of fly time, however long the
                    // gap since the last move.
                    player.watch.flyTime += MathUtils.clamp((nowNanos - player.lastMoveNanos) / 1e9f, 0f, 0.2f);
                    player.lastMoveNanos = nowNanos;
                    // Snap back to the last known ground point before sendBack, so the correction
                    // puts the player on the ground rather than mid-air.
                    if (player.air.hasGround) { 
                        state.x = player.air.groundX;
                        state.y = player.air.groundY;
                        state.z = player.air.groundZ;
                    }
                    player.air.reset();
                    player.lastCorrectionNanos = 0;
                    sendBack(con, player, nowNanos);
                    return false;
                }
            } else if (player.clientTime < 0) player.air.reset();
            
            // First accepted move: anchor the client's clock to the server's
            if (player.clientTime < 0) {
                player.clockRef = serverSeconds(nowNanos) - clock;
                player.clockWarmupUntil = matchTime + CLOCK_WARMUP;
                player.clockSlack = CLOCK_SLACK;
                // This makes the stored moveBudget after the first move exactly MOVE_CLIENT_BURST,
                // since horizontal is subtracted again below.
                budget = horizontal + MOVE_CLIENT_BURST;
            } else clock = clientNow;
            player.clientTime = clock;
            player.moveBudget = budget - horizontal;
            // Only upward motion spends rise budget. Descending never restores it here.
            player.riseBudget = rise - Math.max(0, vertical);
            fall(player, y, elapsed);
        } 
            // This is reached by both the trusted path and a checked move that passed. Every early
            // return above leaves the stored position unchanged.
            player.lastMoveNanos = nowNanos;
            Network.PlayerState st = player.state;
            st.x = x; st.y = y; st.z = z; 
        return true;
    }

    private void addBots() {
        for (int i = 0; i < bots; i++) {
            Array<Weapon> set = null;
            ServerPlayer bot = new ServerPlayer();
            // Bot ids are FIRST_BOT_ID + i, so the third bot is 1002 and is named "Bot 3".
            bot.info.id = FIRST_BOT_ID + i; bot.info.name = "Bot " + (i + 1); bot.info.bot = true; 
            // Characters cycle 1 to 5. The level formula spreads bots over 1 to 20, for example i
            // = 0, 1, 2 give 4, 11, 18.
            bot.info.character = i % 5 + 1; bot.info.level = (i * 7 + 3) % 20 + 1;
            // A set debugBotBack gives every bot that back bag and overrides the random pick for
            // hard bots.
            if (debugBotBack != null) { 
            		bot.wantBack = debugBotBack;
            		applyGear(bot); 
            } else if (botLevel == BOT_LEVEL_HARD && MathUtils.random() < HARD_BOT_BACK_CHANCE) 
            { 
                Array<ConsumerItem> backs = ConsumerItem.getBackBags();
                if (backs.notEmpty()) { bot.wantBack = backs.random().name; applyGear(bot); } 
            }
            // The default weapon cycles through all loaded weapons. It is replaced by a random AI
            // weapon only when botLevel >= 0 and that level's set is non-empty.
            bot.info.weapon = ((Weapon) Weapon.loadWeapons().get(i % Weapon.loadWeapons().size)).onlineId;
            if (botLevel >= 0) set = Weapon.getAiWeapons(botLevel);
            if (set != null && set.notEmpty()) bot.info.weapon = ((Weapon) set.random()).onlineId; 
            
            ServerPlayer op = players.get(ownerId);
            // Non-team modes put every bot on team 0. With a bot world, bots fill the smaller
            // team. Otherwise they join the owner's opponents, since 3 - team swaps 1 and 2.
            if (!Network.teams(mode)) { bot.info.team = 0;
            	 }
            else {if (botWorld != null) { bot.info.team = smallerTeam();
            	 } 
            		else { bot.info.team = op != null ? 3 - op.info.team : smallerTeam(); } }
            bot.state.id = bot.info.id; bot.primary = bot.loadoutPrimary = bot.info.weapon; 
            // The brain and gun state exist only when there is a bot world. Character speeds are
            // scaled by 10 for the controller.
            if (botWorld != null) { bot.brain = new BotController(bot, botLevel); 
                PlayerCharacter ch = PlayerCharacter.findById(bot.info.character);
                Weapon w = Weapon.getById(bot.info.weapon);
                bot.brain.walkSpeed = ch.moveSpeed * 10f;
                bot.brain.crouchSpeed = ch.crouchSpeed * 10f;
                bot.brain.speedScale = 1f + w.moveSpeed;
                bot.gun = new WeaponState(w);
            }
            // Each bot's info is broadcast over TCP as soon as it is registered.
            players.put(bot.info.id, bot); server.sendToAllTCP(bot.info); 
        }
    }
    
    /** The connection's remote TCP host address, or null if unknown. */
    private static String addressOf(Connection con) {
        var a = con == null ? null : con.getRemoteAddressTCP();
        return a == null || a.getAddress() == null ? null : a.getAddress().getHostAddress();
    }
    
    /**
     * Returns AIM_OK, AIM_BLOCKED or AIM_MISS. It tries the current pose (index -1) and past poses
     * of both players, within AIM_HISTORY for the shooter and TARGET_HISTORY for the target, so a
     * lagging view can still count. Each loop stops at the first entry older than its window, so
     * trails are walked newest first.
     */
    private int aimCheck(ServerPlayer shooter, ServerPlayer target, Weapon weapon, float dist, boolean headOnly, boolean maySeek) {
        // Within 2 units the aim direction is not tested at all. Only line of sight matters, and
        // only when maySeek.
        if (dist < 2f) return maySeek && !lineOfSight(shooter, target) ? AIM_BLOCKED : AIM_OK; 
        // The tangent of spread plus SPREAD_SLACK. A 2 degree spread gives tan(2.75 degrees),
        // about 0.048.
        float sinBudget = (float) Math.tan((maxSpread(weapon) + SPREAD_SLACK) * MathUtils.degreesToRadians);
        Trail tr = shooter.trail, tt = target.trail;
        Vector3 origin = new Vector3(), dir = new Vector3();
        int hits = 0; 
        for (int sj = -1; sj < tr.count(); sj++) {
            int si = sj < 0 ? -1 : tr.index(sj);  
            if (si >= 0 && matchTime - tr.time[si] > AIM_HISTORY) break;
            float ox = si < 0 ? shooter.state.x : tr.x[si], oy = si < 0 ? shooter.state.y : tr.y[si], oz = si < 0 ? shooter.state.z : tr.z[si];
            boolean sc = si < 0 ? shooter.state.crouch : tr.crouch[si];
            float shYaw = (si < 0 ? shooter.state.yaw : tr.yaw[si]) * MathUtils.degreesToRadians;
            float shPitch = (si < 0 ? shooter.state.pitch : tr.pitch[si]) * MathUtils.degreesToRadians; 
            // Eye height is 1 when crouched, 1.7 standing. Yaw 0 and pitch 0 look along -z.
            origin.set(ox, oy + (sc ? 1f : 1.7f), oz);
            dir.set(-MathUtils.sin(shYaw) * MathUtils.cos(shPitch), MathUtils.sin(shPitch),
                    -MathUtils.cos(shYaw) * MathUtils.cos(shPitch)).nor();
            for (int tj = -1; tj < tt.count(); tj++) {
                int ti = tj < 0 ? -1 : tt.index(tj);
                if (ti >= 0 && matchTime - tt.time[ti] > TARGET_HISTORY) break;
                float px = ti < 0 ? target.state.x : tt.x[ti], py = ti < 0 ? target.state.y : tt.y[ti], pz = ti < 0 ? target.state.z : tt.z[ti];
                // Target body height is 1.25 crouched, 1.8 standing.
                float bh = (ti < 0 ? target.state.crouch : tt.crouch[ti]) ? 1.25f : 1.8f;
                boolean hit = headOnly ? rayNearHead(origin, dir, px, py, pz, bh, sinBudget)
                        : rayNearBody(origin, dir, px, py, pz, bh, sinBudget);
                if (!hit) continue; 
                if (!maySeek) return AIM_OK; 
                if (lineOfSight(origin.x, origin.y, origin.z, px, py, pz, bh)) return AIM_OK;  
                // Line-of-sight tests are capped at MAX_SIGHT_CHECKS. Past that, a lined-up but
                // unseen target counts as blocked.
                if (++hits >= MAX_SIGHT_CHECKS) return AIM_BLOCKED;
            }
        }
        // AIM_BLOCKED means at least one pose lined up but no sight test passed.
        return hits > 0 ? AIM_BLOCKED : AIM_MISS;
    }
    
    private boolean aimHits(ServerPlayer shooter, ServerPlayer target, Weapon weapon, float dist, boolean headshot) {
        // Geometry only. Line of sight is never tested on this path.
        return aimCheck(shooter, target, weapon, dist, headshot, false) == AIM_OK;
    }
    
    /**
     * A cone test from the eye to a point at 60% of the target's height. Within 2 units it always
     * passes.
     */
    private static boolean aimedAt(ServerPlayer shooter, ServerPlayer target, float dist, float coneDeg) {
        if (dist < 2f) return true;
        Vector3 eye = new Vector3(shooter.state.x, shooter.state.y + eyeHeight(shooter.state), shooter.state.z);
        Vector3 toTarget = new Vector3(target.state.x, target.state.y + playerHeight(target.state) * 0.6f,
                target.state.z).sub(eye).nor();
        return forward(shooter.state, new Vector3()).dot(toTarget) >= MathUtils.cosDeg(coneDeg);
    }
    
    /**
     * Indexed by team, so slot 0 stays 0. Players still loading or not in the match are not
     * counted.
     */
    private int[] aliveByTeam() {
        int[] n = new int[3];
        for (ServerPlayer p : players.values()) {
            if (p.inMatch && !p.loading && p.state.alive && (p.info.team == 1 || p.info.team == 2)) n[p.info.team]++;
        }
        return n;
    }
    
    /**
     * The first use for a weapon creates the entry from numBullets and totalBullets. The stored
     * array is returned, so writes to it persist.
     */
    private static int[] ammo(ServerPlayer player, Weapon weapon) {
        int[] a = player.ammo.get(weapon.onlineId);
        if (a == null) player.ammo.put(weapon.onlineId, a = new int[] { weapon.numBullets, weapon.totalBullets });
        return a;
    }
    
    /**
     * Signed shortest turn in [-180, 180). Adding 540 keeps the dividend positive, because Java's
     * % keeps the sign of the dividend. Target 10, current 350: -340 becomes 200, then 20.
     */
    private static float angleDiff(float target, float current) {
        return ((target - current) % 360f + 540f) % 360f - 180f;
    }

}
