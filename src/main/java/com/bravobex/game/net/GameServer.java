package com.bravobex.game.net;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntFloatMap;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import unnamed.BotController;
import unnamed.CollisionMesh;
import unnamed.ConsumerItem;
import unnamed.GlbModel;
import unnamed.LevelInfo;
import unnamed.LocalPlayer;
import unnamed.Localizer;
import unnamed.MapData;
import unnamed.MatchStats;
import unnamed.EdgeGeometryBuilder;
import unnamed.NavMeshes;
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
    /** Malhas de colisão das granadas em cache, por nome de mapa. */
    private static final java.util.Map<String, TriangleBvh> grenadeMeshes = new java.util.HashMap<>();  
    /**
     * Called with each kit request and whether it was accepted, after the kit has started or been
     * refused. It may be null.
     */
    public volatile BiConsumer<AccountNetwork.MemberKit, Boolean> onKitDecided;  
    /**
     * When set, the server skips its checks on the clients' ammo, timing and aim. When set, ammo
     * counts sent by clients are taken as they are. Confia na posicao do cliente.
     */
    public boolean trustClients;  
    /** Automatic aim assistance, set by the room owner. */
    public volatile boolean autoAim = true;
    public volatile int cheatKickScore = 80;
    private float cheatCheckTimer = CHEAT_CHECK_EVERY;
    public volatile Consumer<AccountNetwork.MatchResult> onMatchResult;
    public volatile Consumer<AccountNetwork.TrainingResult> onTrainingResult;
    public volatile Runnable onTrainingStart;
    public volatile Runnable onClanWarCancel;
    /** Match time limit in seconds. */
    public int allowedClients = -1, timeLimit = DEFAULT_TIME_LIMIT; 
    public String roomName = "Gang War Mafia", password = ""; 
    /** LAN: anuncia a sala para o launcher descobrir. */
    public boolean announceLan = false; 
    /** Player cap; follows the mode's cap when the mode changes. */
    public int maxPlayers = 10;
    /** Nível dos bots do treino; -1 = nenhum (treino sem recompensa). */
    public int botLevel = -1;
    /** Duração mínima (s) da partida para valer recompensas. */
    public int minMatchSeconds = AccountNetwork.MIN_MATCH_SECONDS;
    public int bots;
    private int tick; 
    /**
     * Sala desta partida no serviço de contas; com {@code accountsOnline} ativa a checagem de posse das armas.
     * Account room this server answers for.
     */
    public volatile int accountRoomId;
    public volatile BooleanSupplier accountsOnline;

    public volatile Set<String> liveNames = Collections.emptySet(); 
    private float matchTime; 
    /** Current game mode. Current map. */
    public volatile int mode; public volatile String map; 
    /** Score that ends the match. */
    public int scoreLimit; private int score1, score2; private float timeLeft; 
    private float endTimer; private float idleCheckTimer;
    private float scoreSyncTimer, pingTimer; 
    // Tarefas para a thread game
    private Thread thread; 

    private VisibilityCache senses; 
    public boolean trainingStars;

    /** Configuração da guerra de clãs; null fora dela. Clan war roster, or null: when set, each account's team comes from it
     * and accounts outside it are disconnected. */
    public volatile ClanWarSetup clanWar;
    public volatile boolean lastForfeit;
    /** Resultado do último MatchEnd. */
    public volatile int lastWinner, lastScore1, lastScore2;
    /**
     * Sessão de treino: as Stars só caem se {@code trainingStars} estiver ligado.
     * Training match; copied into the rewards of each player who joins late.
     */
    public boolean training;
    /** Bots sem cerebro andam pelo mapa. */
    public boolean botsMove;
    /**
     * When set, the bots spawn together with the owner.
     * Bots nao vao para os pontos do mapa, so vagam perto de onde estao.
     */
    public boolean botsNearOwner;
    public boolean revealAll;
    public String debugBotBack;
    public volatile boolean dedicated;
    public volatile int liveHumans;
    private boolean warPlayed;  
    private MapData level; 
    private NavMeshes botWorld;
    private MoveCheck moveCheck;
    private LanDiscovery.Responder discovery;
    /** Collision mesh handed to thrown grenades when clients are not trusted. */
    private TriangleBvh shotMesh;
    private boolean warCancelled; 
    /** Tempo vazio de cada lado da guerra, para o W.O. apos forfeitAfter. */
    private float warEmpty1, warEmpty2; 
    private float warWait; 
    /** Contagem final da guerra de clas; >=0 enquanto conta ate o inicio. */
    private float warCountdown = -1; 
    private float bombSyncTimer;
    private boolean bombUnclaimed;
    private boolean progressDirty;
    private float sinceProgress;
    private float roundEndTimer;
    private volatile boolean running;
    /**
     * The 16384 object buffer bounds the serialized size of any single message.
     * Per-connection write buffer of 64 KiB and object buffer of 16 KiB; a message that serializes
     * larger than the object buffer cannot be sent.
     * KryoNet write buffer 65536, object buffer 16384 bytes.
     */
    private final Server server = new Server(65536, 16384, new NetGuard.Serialization());
    private final ConcurrentLinkedQueue<Runnable> inbox = new ConcurrentLinkedQueue<>();
    private final Map<Integer, long[]> flood = new ConcurrentHashMap<>();
    // Jogadores e estado da partida (acessados so pela thread game via inbox)
    private final IntMap<ServerPlayer> players = new IntMap<>();
    /** 0 = lobby, 1 = em partida, 2 = fim de partida. 1 = partida em andamento */
    private volatile int state = Network.STATE_LOBBY;
    /** Player id of the room owner, or -1. Only the owner changes the settings
     * and starts the match. */
    private int ownerId = -1;
    private final Set<String> bannedNames = new HashSet<>();
    private final Set<String> bannedAddresses = new HashSet<>();
    private final Map<String, long[]> passwordFails = new ConcurrentHashMap<>();
    private int kickedId = -1;
    private final Array<AccountNetwork.MatchEntry> leavers = new Array<>();
    public float starChance = STAR_CHANCE;
    /** Estrelas decididas pelo servidor: x, y, z e ttl. Collectible stars by id. */
    private final IntMap<float[]> stars = new IntMap<>();
    private int nextStarId = 1;
    /** Weapon drops on the ground. */
    private final IntMap<Drop> drops = new IntMap<>();
    private int nextDropId = 1;
    // Modo bomba
    /** Bomb state, sent to late joiners in round modes. */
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
            // Bot ids start at FIRST_BOT_ID + i and skip ids held by players or connections; the
            // third bot is named "Bot 3".
            int botId = FIRST_BOT_ID + i;
            while (idInUse(botId)) botId++;
            bot.info.id = botId; bot.info.name = "Bot " + (i + 1); bot.info.bot = true; 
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
            bot.info.weapon = Weapon.loadWeapons().get(i % Weapon.loadWeapons().size).id;
            if (botLevel >= 0) set = Weapon.getAiWeapons(botLevel);
            if (set != null && set.notEmpty()) bot.info.weapon = set.random().id; 
            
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
    
    /** The player that joined over this connection, or null; a bot may hold the same id. */
    private ServerPlayer playerOf(Connection connection) {
        ServerPlayer player = players.get(connection.getID());
        return player != null && player.connection == connection ? player : null;
    }

    /** Whether a player or an open connection already uses this id. */
    private boolean idInUse(int id) {
        if (players.containsKey(id)) return true;
        for (Connection c : server.getConnections()) if (c.getID() == id) return true;
        return false;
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
        int[] a = player.ammo.get(weapon.id);
        if (a == null) player.ammo.put(weapon.id, a = new int[] { weapon.numBullets, weapon.totalBullets });
        return a;
    }
    
    /**
     * Signed shortest turn in [-180, 180). Adding 540 keeps the dividend positive, because Java's
     * % keeps the sign of the dividend. Target 10, current 350: -340 becomes 200, then 20.
     */
    private static float angleDiff(float target, float current) {
        return ((target - current) % 360f + 540f) % 360f - 180f;
    }

    private void applyDamage(ServerPlayer attacker, ServerPlayer victim, int base, int weaponId, boolean headshot) {
        if (victim.spawnProtection > 0) return;
        // Bônus de dano do back do atacante: não vale contra si mesmo nem para as armas -2 e 20001
        if (attacker != victim && weaponId != Network.FALL_WEAPON && weaponId != 20001) {
            float dBonus = 1.0f + (attacker.back == null ? 0f : attacker.back.getStat("DamageBonus"));
            if (dBonus > 1f) base = Math.round(base * dBonus);
        }
        int dmg = armorDamage(victim, base, weaponId, headshot);
        victim.state.health = Math.max(0, victim.state.health - dmg);
        if (attacker != victim) victim.damagedBy.add(attacker.info.id);
        Network.PlayerDamaged pd = new Network.PlayerDamaged();
        pd.targetId = victim.info.id; pd.attackerId = attacker.info.id;
        pd.health = victim.state.health; pd.armor = victim.state.armor; pd.headArmor = victim.state.headArmor;
        server.sendToAllTCP(pd);
        if (victim.state.health <= 0) {
            progressDirty = true; // morte muda o placar
            victim.state.alive = false; victim.state.regen = false;
            if (!Network.meleeOnly(mode)) dropPrimary(victim); // em melee ninguém larga arma
            // Back "RespawnFaster" encurta a volta; em modo de rounds a espera é fixa
            float faster = victim.back == null ? 0 : victim.back.getStat("RespawnFaster");
            // Example: RespawnFaster 2 gives 3 s. Any value of 4 or more gives the 1 s floor.
            victim.respawnTimer = Network.rounds(mode) ? BOMB_RESPAWN_DELAY : Math.max(1f, RESPAWN_DELAY - faster);
            victim.bombHolding = false;
            if (mode == Network.MODE_BOMB) bombHolderGone(victim);
            victim.info.deaths++;
            boolean suicide = attacker == victim;
            Network.PlayerKilled pk = new Network.PlayerKilled();
            if (!suicide) {
                // Matar quem matou por último é vingança
                pk.revenge = attacker.lastKillerId == victim.info.id;
                if (pk.revenge) attacker.lastKillerId = -1;
                // Assistências: todos que feriram a vítima, menos o matador
                victim.damagedBy.remove(attacker.info.id);
                if (victim.damagedBy.size > 0) pk.assists = victim.damagedBy.iterator().toArray().toArray();
                attacker.info.kills++;
                if (headshot) attacker.info.headshots++;
                if (!attacker.info.bot) watchKill(attacker, victim, weaponId, headshot);
                if (mode == Network.MODE_TEAM_DEATHMATCH && attacker.info.team == 1) score1++;
                else if (mode == Network.MODE_TEAM_DEATHMATCH && attacker.info.team == 2) score2++;
                rewardKill(attacker, victim, weaponId, headshot, pk.revenge);
                if ((!training || trainingStars) && starChance > 0 && MathUtils.random() < starChance)
                    dropStar(victim);
                // HealPerKill do back cura o matador, se ainda estiver vivo
                float heal = (attacker.back != null && attacker.state.alive) ? attacker.back.getStat("HealPerKill") : 0;
                // Healing never goes past maxHealth.
                if (heal > 0) attacker.state.health = Math.min(maxHealth(attacker), attacker.state.health + Math.round(heal));
                victim.lastKillerId = attacker.info.id;
            }
            // Morrer zera as streaks em qualquer modo, inclusive no suicídio
            victim.playerStreak = 0; victim.streak = 0; victim.damagedBy.clear();
            pk.victimId = victim.info.id; pk.killerId = attacker.info.id; pk.weapon = weaponId;
            pk.headshot = headshot; pk.killerHealth = attacker.state.health;
            pk.killerArmor = Math.round(attacker.armor + attacker.headArmor);
            pk.killerMaxArmor = attacker.maxArmor + attacker.maxHeadArmor;
            server.sendToAllTCP(pk);
            server.sendToAllTCP(attacker.info);
            server.sendToAllTCP(victim.info);
            sendScore();
            checkVictory(attacker);
        }
    }

    /** Aplica o back pedido e os limites de equipamento; retorna se o back visível mudou. */
    private static boolean applyGear(ServerPlayer p) {
        ConsumerItem b = ConsumerItem.findByName(p.wantBack);

        if (b != null && !"BackBag".equals(b.type)) b = null;
        // Com inventário conhecido, só vale o back que o jogador possui
        else if (b != null && p.ownedGear != null && !containsIgnoreCase(p.ownedGear, b.name)) b = null;
        p.back = b;
        String newBack = b == null ? null : b.name;
        // The comparison is null-safe: going from no back to no back is not a change.
        boolean backChanged = !(newBack == null ? p.info.back == null : newBack.equals(p.info.back));
        p.info.back = newBack;
        ConsumerItem.ItemStats eq = p.gearCap;

        ConsumerItem.ItemStats c = gearCeiling();

        // Without a ceiling item the limits are 75 body armor, 25 head armor, 0.1 for both ratios
        // and 0.3 fall reduction.
        int ac = c == null ? MAX_GEAR_ARMOR : c.totalArmor;

        int hc = c == null ? MAX_GEAR_HEAD_ARMOR : c.headArmor;

        float ar = c == null ? MAX_GEAR_RATIO : c.armorRatio;

        float hr = c == null ? MAX_GEAR_RATIO : c.helmetArmorRatio;

        float fd = c == null ? MAX_FALL_REDUCTION : c.bootsFallingDamage;

        // Valores pedidos presos ao teto geral e ao limite do equipamento do jogador
        p.maxArmor = MathUtils.clamp(p.wantArmor, 0, eq != null ? Math.min(ac, eq.totalArmor) : ac);

        p.maxHeadArmor = MathUtils.clamp(p.wantHeadArmor, 0, eq != null ? Math.min(hc, eq.headArmor) : hc);

        p.armorRatio = MathUtils.clamp(p.wantArmorRatio, 0, eq != null ? Math.min(ar, eq.armorRatio) : ar);

        p.headArmorRatio = MathUtils.clamp(p.wantHeadArmorRatio, 0, eq != null ? Math.min(hr, eq.helmetArmorRatio) : hr);

        p.fallReduction = MathUtils.clamp(p.wantFall, 0, eq != null ? Math.min(fd, eq.bootsFallingDamage) : fd);
        if (b != null) {
            // The back's armor is added after the clamp, so maxArmor can go above the ceiling.
            p.maxArmor += Math.round(b.getStat("Armor"));
        }
        // Boots vêm do inventário e valem sem back; o back soma
        p.speedBonus = bootsSpeed(p.ownedGear) + (b == null ? 0f : b.getStat("Speed"));
        // A armadura atual cai junto com o novo limite
        p.armor = Math.min(p.armor, p.maxArmor);
        p.headArmor = Math.min(p.headArmor, p.maxHeadArmor);
        return backChanged;
    }

    /** Divide o dano entre armadura e vida conforme a penetração da arma e a proteção da vítima;
     *  headshot usa a armadura da cabeça. Retorna o dano que vai para a vida. */
    private int armorDamage(ServerPlayer victim, int amount, int weaponId, boolean headshot) {
        // Weapon -2 skips armor completely: all damage goes to health and armor is untouched.
        if (weaponId == Network.FALL_WEAPON) return amount;
        Weapon wn = Weapon.getById(weaponId);

        // An unknown weapon uses 0.75 penetration.
        float pen = wn == null ? 0.75f : (headshot ? wn.armorHead : wn.armor);
        float residual = headshot ? victim.headArmorRatio : victim.armorRatio;

        // Worked example: 40 damage, penetration 0.75, ratio 0.1 gives 26 to health and 14 to
        // armor. If penetration is below the ratio, the health share goes negative and the armor
        // share grows past the raw damage: with 0.05, 40 gives 42 to armor.
        float toHealth = amount * (pen - residual);

        float toArmor = Math.max(0, amount - toHealth);

        toHealth = Math.max(0, toHealth);
        // O que a armadura não aguenta passa para a vida
        float integrity = (headshot ? victim.headArmor : victim.armor) - toArmor;

        // Armor that runs out passes the rest to health. With 10 armor and 14 to absorb, health
        // takes 4 more and armor drops to 0.
        if (integrity < 0) { toHealth += -integrity; integrity = 0; }
        integrity = Math.max(0, integrity - (toArmor * 2f) * MathUtils.random()); // desgaste sorteado de 0 a 2x

        if (headshot) victim.headArmor = integrity; else victim.armor = integrity;
        victim.state.armor = Math.round(victim.armor); victim.state.headArmor = Math.round(victim.headArmor);
        return Math.round(toHealth);
    }

    /** Volta ao lobby: remove os bots e desmarca o "pronto" de todos. */
    private void backToLobby() {
        state = Network.STATE_LOBBY;
        // This iterates over a copy because bots are removed from players inside the loop.
        for (ServerPlayer p : players.values().toArray()) {
            if (p.info.bot) {
                players.remove(p.info.id);
                Network.PlayerLeft pl = new Network.PlayerLeft();
                pl.id = p.info.id;
                server.sendToAllTCP(pl);
            }
            p.info.ready = false;
        }
        sendLobby();
    }

    private int bestPlayerWinner() {
        ServerPlayer best = null;
        for (ServerPlayer p : players.values()) if (best == null || p.info.kills > best.info.kills) best = p;
        // A player win is a negative id, the same convention checkVictory passes to endMatch. With
        // no players the result is 3. On a tie in kills, the first player iterated keeps the win.
        return best == null ? Network.WINNER_DRAW : -best.info.id;
    }

    /** A explosão alcança o jogador? Lança 3 raios do epicentro (cabeça, centro, joelho):
     *  qualquer um livre de parede conta. */
    private boolean blastReaches(Network.GrenadeExplode g, ServerPlayer p) {
        // With no collision mesh, every blast reaches.
        if (shotMesh == null) return true;

        float ox = g.x, oy = g.y + 0.3f, oz = g.z;
        float h = playerHeight(p.state);
        float[] heights = {h - 0.15f, h * 0.6f, 0.5f}; // cabeça, centro, joelho
        for (float up : heights) {
            float tx = p.state.x - ox;
            float ty = p.state.y + up - oy;
            float tz = p.state.z - oz;
            float len = (float)Math.sqrt(tx * tx + ty * ty + tz * tz);
            // This returns before the division below, so a length near zero never makes a
            // direction.
            if (len < 0.3f) return true; // explosão colada no jogador
            // A hit within 0.3 of the target's distance still counts as clear. A wall touching the
            // player does not block the blast.
            if (shotMesh.raycast(ox, oy, oz, tx / len, ty / len, tz / len, len) >= len - 0.3f) return true;
        }
        return false;
    }

    private void bombAt(ServerPlayer p) { bomb.x = p.state.x; bomb.y = p.state.y; bomb.z = p.state.z; }

    /** Portador que morreu ou saiu larga a bomba; quem estava na ação em curso a aborta. */
    private void bombHolderGone(ServerPlayer p) {
        // Nothing changes outside an active round or after the round has a winner.
        if (bomb.round == 0 || bomb.roundWinner != 0) return;
        if ((bomb.state == Network.BOMB_CARRIED || bomb.state == Network.BOMB_PLANTING)
            && bomb.carrierId == p.info.id) { bombDropper = -1; dropAt(p); }
        else if (bomb.state == Network.BOMB_DEFUSING && bomb.actorId == p.info.id) {
            bomb.state = Network.BOMB_PLANTED; bomb.actorId = -1; bomb.progress = 0;
            sendBomb();
        }
    }

    /** Maior bônus de velocidade entre as botas possuídas (todas, se o inventário é desconhecido). */
    private static float bootsSpeed(Set<String> owned) {
        float best = 0f;
        Iterator<?> it = ConsumerItem.getItems().iterator();
        while (it.hasNext()) {
            ConsumerItem item = (ConsumerItem) it.next();
            if ("Boots".equals(item.type) && (owned == null || containsIgnoreCase(owned, item.name)))
                best = Math.max(best, item.getStat("Speed"));
        }
        return best;
    }

    /** Arma do bot: recarga automática e tiro com dispersão, resolvido aqui no servidor. */
    private void botWeapon(ServerPlayer p, float dt) {
        if (Network.meleeOnly(mode)) return;
        WeaponState gun = p.gun;
        gun.update(dt, p.state.moving);
        gun.tick(dt);
        if (gun.magazineAmmo <= 0 && !gun.isReloading()) {
            if (gun.reserveAmmo <= 0) gun.reserveAmmo = gun.weapon.totalBullets; // bot nunca fica sem munição
            if (gun.startReload(gun.weapon.reloadTime)) {
                Network.PlayerAction pa = new Network.PlayerAction();
                pa.playerId = p.info.id;
                pa.type = Network.ACTION_RELOAD;
                server.sendToAllTCP(pa);
            }
        }
        if (!p.brain.firing || !gun.canShoot()) return;
        float spread = gun.getCurrentSpread();
        gun.shoot();
        Vector3 eye = new Vector3(p.state.x, p.state.y + (p.state.crouch ? 1f : 1.7f), p.state.z);
        Vector3 dir = new Vector3(p.brain.aimPoint).sub(eye).nor();
        Vector3 side = new Vector3(dir).crs(Vector3.Y);
        // When the aim is straight up or down, the cross product with Y is zero, so X serves as
        // the rotation axis.
        if (side.isZero(0.0001f)) side.set(Vector3.X);
        side.nor();
        Weapon w = gun.weapon;
        // The loop stops once state leaves 1, for example when a pellet's kill ends the match.
        for (int i = 0; i < w.bulletsPerShoot && state == Network.STATE_PLAYING; i++) {
            Vector3 d = new Vector3(dir);
            if (spread > 0)
                d.rotate(new Vector3(side).rotate(dir, MathUtils.random(360f)), (float) Math.sqrt(MathUtils.random()) * spread);
            // Only the first pellet is broadcast. The other pellets are resolved without a
            // message.
            if (i == 0) {
                Network.ShotFired sf = new Network.ShotFired();
                sf.playerId = p.info.id;
                sf.weapon = w.id;
                sf.ox = eye.x; sf.oy = eye.y; sf.oz = eye.z;
                sf.dx = d.x; sf.dy = d.y; sf.dz = d.z;
                sendToAllFast(sf);
            }
            // O alvo mais próximo antes da parede leva o tiro
            float nearest = botWorld.shootMesh.raycast(eye.x, eye.y, eye.z, d.x, d.y, d.z, BOT_SHOT_RANGE);
            ServerPlayer hit = null;
            boolean head = false;
            for (ServerPlayer o : new IntMap.Values<>(players)) {
                if (o == p || !o.state.alive || (Network.teams(mode) && o.info.team == p.info.team)) continue;
                float t = rayHitPlayer(eye, d, o.state);
                if (t >= 0 && t < nearest) {
                    // A hit in the top 0.3 of the target's height counts as a headshot, and it
                    // doubles the damage.
                    head = hitPoint.y > o.state.y + playerHeight(o.state) - 0.3f;
                    hit = o;
                    nearest = t;
                }
            }
            if (hit != null) {
                float dist = Vector3.dst(p.state.x, p.state.y, p.state.z, hit.state.x, hit.state.y, hit.state.z);
                // Damage is at least 1 even when falloff rounds it to zero.
                applyDamage(p, hit, Math.max(1, Math.round(w.getDamageAt(dist) * (head ? 2f : 1f))), w.id, head);
            }
        }
    }

    private boolean bothTeamsPresent() {
        boolean team1 = false, team2 = false;
        for (ServerPlayer p : players.values()) {
            if (!p.inMatch || p.loading) continue;
            if (p.info.team == 1) team1 = true;
            else if (p.info.team == 2) team2 = true;
        }
        return team1 && team2;
    }

    private static boolean canCarryBomb(ServerPlayer p) {
        return p.info.team == 2 && !p.info.bot && p.inMatch && p.state.alive;
    }

    private static boolean canDefuse(ServerPlayer p) {
        return p.info.team == 1 && !p.info.bot && p.inMatch && p.state.alive;
    }

    /** O observador pode ver o alvo? Perto, atirando há pouco, ou com linha de visão recente. */
    private boolean canSee(ServerPlayer viewer, ServerPlayer target, boolean checkLine) {
        // Within 16 units the target is always visible.
        if (Vector3.dst(viewer.state.x, viewer.state.y, viewer.state.z, target.state.x, target.state.y, target.state.z) <= HEAR_RANGE)
            return true;
        if (matchTime - target.lastShotTime < SHOT_REVEAL) return true;
        // A clear line keeps the target visible for 0.6 s after this check.
        if (checkLine && lineOfSight(viewer, target)) viewer.visibleUntil.put(target.info.id, matchTime + SEEN_GRACE);
        return matchTime < viewer.visibleUntil.get(target.info.id, -1f);
    }

    private boolean canUse(ServerPlayer p, int weaponId) {
        if (p.info.bot) return true;
        IntSet owned = p.ownedWeapons;
        // With no inventory loaded, any weapon is allowed only while ownership checks are off.
        if (owned == null) return !checksAccounts();
        // The picked-up weapon also counts, except for id 0.
        return owned.contains(weaponId) || (weaponId != 0 && weaponId == p.picked);
    }

    private boolean carriesBomb(ServerPlayer p) {
        return mode == Network.MODE_BOMB && bomb.carrierId == p.info.id && (bomb.state == Network.BOMB_CARRIED || bomb.state == Network.BOMB_PLANTING);
    }

    private boolean checkElimination() {
        if (bomb.roundWinner != 0 || !bothTeamsPresent()) return false;
        int[] alive = aliveByTeam();
        // Com a bomba nos estados 3 ou 4, eliminar o time 2 não encerra o round
        boolean planted = bomb.state == Network.BOMB_PLANTED || bomb.state == Network.BOMB_DEFUSING;
        // Team 1 is checked first, so if both teams are wiped out together, team 2 wins.
        if (alive[1] == 0) { roundWon(2); return true; }
        if (alive[2] == 0 && !planted) { roundWon(1); return true; }
        return false;
    }

    /** Sem atualizações por UDP por 3s, o jogador passa a receber posições por TCP. */
    private void checkUdp(ServerPlayer p, float dt) {
        if (!p.tcpFallback && !p.info.bot) {
            Connection c = p.connection;
            if (c != null && p.inMatch && !p.loading && p.state.alive) {
                // Silence only builds up while the player is in the match, loaded and alive. In
                // any other state it resets below. Once tcpFallback is set, it is never cleared
                // here.
                if ((p.updateSilence += dt) < UDP_SILENCE) return;
                p.tcpFallback = true;
                c.sendTCP(new Network.NetFallback());
                System.out.println("[Servidor] " + p.info.name + ": UDP parou, posicoes por TCP");
                return;
            }
        }
        p.updateSilence = 0;
    }

    private void checkVictory(ServerPlayer killer) {
        if (Network.rounds(mode)) return;
        if (mode == Network.MODE_TEAM_DEATHMATCH) {
            if (score1 >= scoreLimit) endMatch(1);
            else if (score2 >= scoreLimit) endMatch(2);
        } else if (killer.info.kills >= scoreLimit) {
            endMatch(-killer.info.id);
        }
    }

    private boolean checksAccounts() {
        BooleanSupplier online = accountsOnline;
        return accountRoomId > 0 && online != null && online.getAsBoolean();
    }

    /** Limita o relógio informado pelo cliente: ele não pode andar à frente do servidor além da folga. */
    private float clientClock(ServerPlayer p, float clientTime, long now) {
        float serverNow = serverSeconds(now);
        float offset = serverNow - clientTime;
        // clockRef tracks the smallest offset seen, meaning the client at its furthest ahead.
        // During warmup it follows freely. After that it can only drop by what is left in
        // clockSlack.
        if (offset < p.clockRef) {
            if (matchTime < p.clockWarmupUntil) {
                p.clockRef = offset;
            } else if (p.clockSlack > 0) {
                float step = Math.min(p.clockRef - offset, p.clockSlack);
                p.clockRef -= step;
                p.clockSlack -= step;
            }
        }
        // A referência só volta devagar, proporcional ao tempo desde o último movimento
        float elapsed = MathUtils.clamp((now - p.lastMoveNanos) / 1e9f, 0f, 1f);
        // The reference climbs back by at most 0.05 per call, scaled by up to 1 s since the last
        // move. This only happens when the offset is more than 0.5 above it.
        if (offset > p.clockRef + CLOCK_BEHIND) p.clockRef += Math.min(offset - p.clockRef - CLOCK_BEHIND, elapsed * CLOCK_CREEP);
        // Example: server at 100 s with clockRef 2 accepts client times up to 98.25. Anything
        // later is clamped and counted as clockAhead.
        float limit = serverNow - p.clockRef + CLOCK_AHEAD;
        if (clientTime > limit) {
            p.watch.clockAhead++;
            return limit;
        }
        return clientTime;
    }

    /** Fecha o tiro de chumbo em curso e passa os acertos por alvo ao CheatWatch. */
    private void closePellets(ServerPlayer p) {
        Weapon w = Weapon.getById(p.pelletWeapon);
        if (w != null) {
            for (IntIntMap.Entry e : p.pelletHits) {
                // A target with no recorded distance is scored as if it were 100 away. Hits are
                // capped at the weapon's pellet count.
                float dist = p.pelletDist.get(e.key, 100f);
                p.watch.pellets(w.bulletsPerShoot, Math.min(w.bulletsPerShoot, e.value), pelletChance(p.pelletSpread, dist));
            }
        }
        p.pelletWeapon = -1;
        p.pelletHits.clear();
        p.pelletDist.clear();
    }

    private static boolean containsIgnoreCase(Set<String> set, String s) {
        for (String item : set) if (item.equalsIgnoreCase(s)) return true;
        return false;
    }

    /** Avisa o motivo e fecha a conexão logo depois, para a mensagem chegar. */
    private static void disconnect(ServerPlayer p, String reason) {
        Network.Kicked kicked = new Network.Kicked();
        kicked.reason = reason;
        p.connection.sendTCP(kicked);
        Connection connection = p.connection;
        // The close happens on another thread after 300 ms, so the Kicked message can go out
        // first. The connection is captured in advance so the thread closes this one.
        new Thread(() -> {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {}
            connection.close();
        }, "Kick").start();
    }

    /** Quantos humanos distintos (por nick) jogaram a partida, contando quem já saiu. */
    private int distinctHumans() {
        Set<String> nicks = new HashSet<>();
        for (ServerPlayer p : players.values()) {
            // Nicks are trimmed and lower-cased, so one person who left and came back counts once.
            if (!p.info.bot && p.inMatch && p.info.name != null) nicks.add(p.info.name.trim().toLowerCase());
        }
        for (AccountNetwork.MatchEntry e : leavers) {
            if (e.nick != null) nicks.add(e.nick.trim().toLowerCase());
        }
        return nicks.size();
    }

    private void dropAt(ServerPlayer p) {
        bomb.state = Network.BOMB_DROPPED; bomb.actorId = -1; bomb.carrierId = -1; bomb.progress = 0;
        p.bombHolding = false; bombAt(p);
        // Sem chão em até 12 m abaixo, a bomba volta para a base
        if (shotMesh != null && shotMesh.raycast(bomb.x, bomb.y + 1f, bomb.z, 0, -1, 0, 12f) >= 12f)
            placeAtBase();
        sendBomb();
    }

    private void dropBomb(ServerPlayer actor) {
        if (mode!=Network.MODE_BOMB || state!=Network.STATE_PLAYING) return;
        // Only the living carrier can drop the bomb, and only while a round is running with no
        // winner yet.
        if (bomb.round==0 || bomb.roundWinner!=0 || bomb.state!=Network.BOMB_CARRIED || bomb.carrierId!=actor.info.id || !actor.state.alive) return;
        bombDropper = actor.info.id;
        dropAt(actor);
        if (bomb.state==Network.BOMB_DROPPED) {
            float yaw = actor.state.yaw*MathUtils.degreesToRadians;
            float dx = -MathUtils.sin(yaw), dz = -MathUtils.cos(yaw);
            // Casts forward from 0.5 above the feet for up to 1.3 and keeps 0.3 clear of any wall.
            // A wall at 0.8 gives ahead = 0.5. At 0.3 or nearer, the bomb stays where dropAt left
            // it.
            float ray = shotMesh==null ? 1.3f : shotMesh.raycast(actor.state.x, actor.state.y+0.5f, actor.state.z, dx, 0, dz, 1.3f);
            float ahead = Math.min(1.0f, ray-0.3f); if (ahead<=0) return;
            float lx = actor.state.x + dx*ahead;
            float lz = actor.state.z + dz*ahead;
            // The pushed-forward spot is kept only if floor lies less than 12 below a point 1.0
            // above the player's feet, so the bomb is never moved over a drop.
            if (shotMesh!=null && shotMesh.raycast(lx, actor.state.y+1.0f, lz, 0, -1, 0, 12f)>=12f) return;
            bomb.x = lx; bomb.z = lz; sendBomb();
        }
    }

    /** Descarta spawns sem chão logo abaixo, mantendo ao menos um. */
    private void dropFloatingSpawns(MapData data) {
        String path = data.collisionMesh;
        if (path == null) return;
        TriangleBvh bvh;
        try {
            bvh = new TriangleBvh(GlbModel.load(Gdx.files.internal(path)));
        } catch (RuntimeException e) {
            // sem a malha não há como conferir os spawns
            log("colisao de " + data.name + " ilegivel, spawns sem conferir: " + e);
            return;
        }
        // Walks backwards so removeIndex does not shift spawns that are still unchecked.
        for (int i = data.spawnPoints.size - 1; i >= 0; i--) {
            Vector3 s = data.spawnPoints.get(i).position;
            // Casts down 4 from 1.0 above the spawn, so only floor within 3 below the spawn point
            // counts.
            if (bvh.raycast(s.x, s.y + 1.0f, s.z, 0, -1, 0, 4f) < 4f) continue;
            // o último spawn restante nunca é removido
            if (data.spawnPoints.size <= 1) return;
            log(data.name + ": spawn sem chao ignorado em " + s);
            data.spawnPoints.removeIndex(i);
        }
    }

    /** Deixa a bomba no chão, sem portador. */
    private boolean dropLost() {
        bomb.state = Network.BOMB_DROPPED;
        bomb.actorId = -1;
        bomb.carrierId = -1;
        bomb.progress = 0;
        return true;
    }

    /** Solta a arma primária atual do jogador. */
    private void dropPrimary(ServerPlayer p) {
        if (!canUse(p, p.primary)) return;
        WeaponState state = p.gun;
        int mag = state != null ? state.magazineAmmo : p.primaryMagazine;
        int res = state != null ? state.reserveAmmo : p.primaryReserve;
        // Without a live WeaponState and without client trust, the server's own ammo record wins.
        // If there is none, -1 makes the dropped gun full.
        int[] over = (state == null && !trustClients) ? p.ammo.get(p.primary) : null;
        if (over != null) { mag = over[0]; res = over[1]; }
        else if (p.gun == null && !trustClients) { mag = -1; res = -1; }
        dropWeapon(p.primary, p.state.x, p.state.y, p.state.z, mag, res);
    }

    /** Solta uma estrela na posição do jogador. */
    private void dropStar(ServerPlayer p) {
        int id = nextStarId++;
        float[] s = {p.state.x, p.state.y, p.state.z, STAR_SECONDS};
        stars.put(id, s);
        server.sendToAllTCP(starMsg(id, s));
    }

    private void dropWeapon(int weaponId, float x, float y, float z, int magazine, int reserve) {
        if (!isGun(weaponId)) return;
        Weapon def = Weapon.getById(weaponId);
        Drop d = new Drop();
        d.ttl = DROP_SECONDS;
        d.msg.id = nextDropId++;
        d.msg.weapon = weaponId;
        d.msg.x = x; d.msg.y = y; d.msg.z = z;
        d.msg.yaw = MathUtils.random(360f);
        // -1 = munição desconhecida: a arma sai cheia
        d.msg.magazine = magazine >= 0 ? Math.min(magazine, def.numBullets) : def.numBullets;
        d.msg.reserve = reserve >= 0 ? Math.min(reserve, def.totalBullets) : def.totalBullets;
        drops.put(d.msg.id, d);
        server.sendToAllTCP(d.msg);
    }

    /** Encerra a partida com {@code winner} no placar corrente. */
    private void endMatch(int winner) {
        // The state check makes a second call a no-op. State 2 starts the 8 s end timer.
        if (state != Network.STATE_PLAYING) return;
        state = Network.STATE_ENDED;
        endTimer = RESULT_DELAY;
        server.sendToAllTCP(score(winner));
        Network.MatchEnd end = new Network.MatchEnd();
        end.winner = winner;
        end.team1 = score1;
        end.team2 = score2;
        end.duration = matchTime;
        end.players = infos();
        end.rewards = finishRewards(winner);
        server.sendToAllTCP(end);
        lastWinner = winner; lastScore1 = score1; lastScore2 = score2;
        reportMatch();
        reportTraining();
    }

    /** MatchEntry a partir das stats brutas acumuladas na partida. */
    private static AccountNetwork.MatchEntry entry(ServerPlayer p, boolean quit) {
        AccountNetwork.MatchEntry e = new AccountNetwork.MatchEntry();
        e.nick = p.info.name;
        e.bot = p.info.bot;
        e.left = quit;
        e.kills = p.info.kills;
        e.playerKills = p.playerKills;
        e.deaths = p.info.deaths;
        e.headshots = p.info.headshots;
        e.weaponKills = p.weaponKills.clone();
        e.playerHeadshots = p.playerHeadshots;
        e.dominating = p.dominating;
        // Quitters keep their raw stats but get no result, XP, coins or bomb count.
        e.result = quit ? 0 : p.rewards.result;
        e.xp = quit ? 0 : p.rewards.getTotalXp();
        e.coins = quit ? 0 : p.rewards.getTotalCoins();
        e.bombActions = quit ? 0 : p.rewards.getBombCount();
        e.back = p.back == null ? null : p.back.name;
        e.stars = p.stars;
        e.character = p.info.character;
        return e;
    }

    /** Explosão de granada: dano decrescente com a distância até o raio. */
    private void explode(ServerPlayer src, Network.GrenadeExplode c) {
        Weapon g = Weapon.getGrenade(); if (g==null) return;
        float radius=g.rangeFar;
        for (ServerPlayer hit : new IntMap.Values<>(players)) {
            // Skips the dead and, in team modes, teammates. The thrower is never skipped, so a
            // grenade can hurt its own thrower.
            if (!hit.state.alive || hit!=src && Network.teams(mode) && hit.info.team==src.info.team) continue;
            // Distance is measured to a point 0.9 above the feet.
            float d=Vector3.dst(c.x,c.y,c.z,hit.state.x,hit.state.y+0.9f,hit.state.z);
            if (d>=radius || !blastReaches(c,hit)) continue;
            // Linear falloff. With damage 100, radius 10 and distance 4, the result is
            // round(100*0.6) = 60.
            int dmg=Math.round(g.damage*(1-d/radius)); if (dmg>0) applyDamage(src,hit,dmg,20000,false);
        }
    }

    private void explodeBomb() {
        // roundWinner is set before the blast, so later bomb actions see the round as decided.
        bomb.state=Network.BOMB_EXPLODED; bomb.timeLeft=0; bomb.actorId=-1; bomb.roundWinner=2; sendBomb();
        ServerPlayer planter = players.get(planterId);
        Network.GrenadeExplode c = new Network.GrenadeExplode();
        c.x=bomb.x; c.y=bomb.y; c.z=bomb.z;
        float radius=BOMB_RADIUS;
        for (ServerPlayer hit : new IntMap.Values<>(players)) {
            if (!hit.state.alive) continue; float d=Vector3.dst(c.x,c.y,c.z,hit.state.x,hit.state.y+0.9f,hit.state.z);
            // 200 at the centre, reaching 0 at 30. At distance 15 the damage is 100.
            if (d>=radius || !blastReaches(c,hit)) continue; int dmg=Math.round(BOMB_DAMAGE*(1-d/radius));
            if (dmg<=0) continue;
            // Only enemies are credited to the planter. Teammates, or everyone when the planter
            // has left, are charged to themselves.
            ServerPlayer attacker = planter!=null && planter.info.team!=hit.info.team ? planter : hit;
            // A kill can end the match. Stopping here keeps roundWon from running after endMatch.
            applyDamage(attacker,hit,dmg,20001,false); if (state!=Network.STATE_PLAYING) return;
        }
        roundWon(2);
    }

    /** Altura do olho: agachado fica mais baixo. */
    private static float eyeHeight(Network.PlayerState s) {
        return s.crouch ? 1.0f : 1.7f;
    }

    private void fall(ServerPlayer player, float groundY, float dt) {
        if (dt <= 0 || !player.state.alive) return;
        // Vertical speed comes from the ground change over the frame. Going 0.14 down in 0.02 s
        // gives -7.
        float vy = (groundY-player.state.y)/dt;
        if (player.falling) {
            player.peakY=Math.max(player.peakY,player.state.y);
            // Landing happens once vy is above -1. The height is the peak above the new ground, so
            // a peak of 10 landing at 2 falls 8.
            if (vy>-1) { player.falling=false; float h=player.peakY-groundY; player.peakY=groundY;
                int df=Math.round(LocalPlayer.fallDamage(h)*(1-player.fallReduction));
                // Fall damage is self-inflicted with id -2, capped at max health, and applied only
                // while state is 1. Tracking runs in every state.
                if (df > 0 && state==Network.STATE_PLAYING) applyDamage(player,player,Math.min(df,maxHealth(player)),Network.FALL_WEAPON,false); }
            return;
        }
        if (vy<-FALL_SPEED) { player.falling=true; player.peakY=Math.max(player.peakY,player.state.y); return; }
        // On rising ground the peak follows the floor up, so climbing a slope never counts as a
        // fall.
        if (vy>0.5f) player.peakY=Math.max(player.peakY,groundY); else player.peakY=groundY;
    }

    /** Preenche os dados de suspeita de um MatchEntry a partir do estado do jogador. */
    private void fillWatch(AccountNetwork.MatchEntry e, ServerPlayer p, boolean full) {
        if (p.info.bot) return;
        CheatWatch.Report r = p.watch.report((int) matchTime, p.info.kills, p.info.deaths, p.info.headshots, killedBy(p));
        e.suspicion = r.score;
        e.cheatNotes = r.notes.length() == 0 ? null : r.notes.toString();
        e.cheatCounters = p.watch.counters();
        if (full) e.killLog = p.watch.killList(80);
    }

    /** Cálculo compartilhado de hit confirmado, usado por bala, pellet e grupo. */
    private void finishHit(ServerPlayer shooter, ServerPlayer target,
                           Network.HitClaim claim, Weapon def, float range) {
        CheatWatch sw = shooter.watch;
        int wid = def.id;
        // melee não conta headshot
        boolean headshot = claim.headshot && !def.isMelee
                && (trustClients || aimHits(shooter, target, def, range, true));
        // A rejected headshot is recorded but still lands as a body hit.
        if (claim.headshot && !def.isMelee && !headshot) {
            sw.reject(CheatWatch.Reject.HEAD);
        }
        sw.hitsOk++;
        if (shooter.pelletWeapon == wid && def.bulletsPerShoot > 1) {
            int targetId = target.info.id;
            shooter.pelletHits.getAndIncrement(targetId, 0, 1);
            // Only the first pellet's distance per target is kept.
            if (!shooter.pelletDist.containsKey(targetId)) {
                shooter.pelletDist.put(targetId, nearestDistance(shooter, target));
            }
        }
        int damage = def.isMelee
                ? Math.max(1, Math.round(claim.heavy ? def.secondaryDamage : def.damage))
                : Math.max(1, Math.round(def.getDamageAt(range) * (headshot ? 2f : 1f)));
        applyDamage(shooter, target, damage, wid, headshot);
    }

    /** Monta as recompensas finais: uma por jogador humano na partida. */
    private Network.PlayerReward[] finishRewards(int winner) {
        // Training needs a bot and a bot level. Other matches need two distinct humans. The time
        // check applies to both.
        boolean eligible = training
                ? bots >= 1 && botLevel >= 0
                : distinctHumans() >= AccountNetwork.MIN_HUMANS;
        boolean timeOk = matchTime >= minMatchSeconds;
        boolean valid = eligible && timeOk;
        Array<Network.PlayerReward> rewards = new Array<>();
        for (ServerPlayer player : players.values()) {
            if (player.info.bot || !player.inMatch) continue;
            if (valid) {
                player.rewards.setMatchResult(result(player, winner), mode);
            } else {
                // Invalid matches still send every human a reward entry, emptied by reset.
                player.rewards.reset();
            }
            rewards.add(player.rewards.createReward(player.info.id));
        }
        return rewards.toArray(Network.PlayerReward.class);
    }

    /** Direção de visão a partir de yaw/pitch em graus. */
    private static Vector3 forward(Network.PlayerState state, Vector3 out) {
        float yaw = state.yaw * MathUtils.degreesToRadians;
        float pitch = state.pitch * MathUtils.degreesToRadians;
        // Yaw 0 and pitch 0 look along -Z. Yaw 90 looks along -X.
        return out.set(-MathUtils.sin(yaw) * MathUtils.cos(pitch),
                MathUtils.sin(pitch), -MathUtils.cos(yaw) * MathUtils.cos(pitch)).nor();
    }

    /** Teto dos equipáveis somados (exceto mochila), cada fator limitado a 0.9. */
    private static ConsumerItem.ItemStats gearCeiling() {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (ConsumerItem item : ConsumerItem.getItems())
            if (!"BackBag".equals(item.type)) names.add(item.name);
        if (names.isEmpty()) return null;
        ConsumerItem.ItemStats sum = ConsumerItem.ItemStats.aggregate(names);
        sum.armorRatio = Math.min(0.9f, sum.armorRatio);
        sum.helmetArmorRatio = Math.min(0.9f, sum.helmetArmorRatio);
        sum.bootsFallingDamage = Math.min(0.9f, sum.bootsFallingDamage);
        return sum;
    }

    private void giveBomb(ServerPlayer player) {
        bombUnclaimed = false; bombDropper = -1;
        bomb.state=Network.BOMB_CARRIED; bomb.carrierId=player.info.id; bomb.actorId=-1; bomb.progress=0; bombAt(player); sendBomb();
    }

    /** A explosão só confirma uma granada lançada registrada pelo servidor e ainda recente. */
    private boolean grenadeExploded(ServerPlayer source, Network.GrenadeExplode claim) {
        while (source.grenadesInAir.size>0 && matchTime-source.grenadesInAir.first().time>10f) source.grenadesInAir.removeIndex(0);
        // Summing the coordinates catches any NaN or infinity in a single test.
        if (source.grenadesInAir.size==0 || !Float.isFinite(claim.x+claim.y+claim.z)) return false;
        AirGrenade event = source.grenadesInAir.first(); float elapsed=matchTime-event.time;
        // Explosions earlier than 1.4 s after the throw are refused. Past this point the oldest
        // grenade is consumed, even if the checks below reject the claim.
        if (elapsed<GRENADE_MIN_FUSE) return false; source.grenadesInAir.removeIndex(0);
        if (event.origin.dst(claim.x,claim.y,claim.z)>GRENADE_MAX_TRAVEL) { source.watch.reject(CheatWatch.Reject.GRENADE); return false; }
        // o ponto da explosão precisa ser alcançável pela trajetória lançada
        if (!event.plausible(claim.x,claim.y,claim.z,elapsed,shotMesh)) {
            source.watch.reject(CheatWatch.Reject.GRENADE); return false;
        }
        return true;
    }

    /** Malha de colisão das granadas para o mapa, montada uma vez e guardada em cache. */
    static synchronized TriangleBvh grenadeMesh(MapData data) {
        if (data==null || data.collisionMesh==null) return null;
        // The cache is keyed by map name and shared by every GameServer. The method is
        // synchronized because the static map is shared.
        TriangleBvh cached = grenadeMeshes.get(data.name); if (cached!=null) return cached;
        float[] all = GlbModel.load(Gdx.files.internal(data.collisionMesh)).toTriangleVertices();
        FloatArray v = new FloatArray(all);
        v.addAll(CollisionMesh.filterTriangles(all, CollisionMesh.loadCollisionVertices(data)));
        // The edge walls are built from model plus filtered collision triangles, and their triangles
        // are added to the same mesh.
        v.addAll(EdgeGeometryBuilder.build(v.toArray()).vertices);
        TriangleBvh mesh=new TriangleBvh(v.toArray()); grenadeMeshes.put(data.name,mesh); return mesh;
    }

    private void handle(Connection connection, Object object) {
        // Joins come before the player lookup because a joining connection has no player yet.
        if (object instanceof Network.JoinRequest) {
            join(connection, (Network.JoinRequest) object);
            return;
        }
        ServerPlayer player = playerOf(connection);
        if (player == null) return;
        if (object instanceof Network.NetFallback) {
            if (!player.tcpFallback) System.out.println("[Servidor] "+player.info.name+
                    ": sem snapshots no cliente, posicoes por TCP");
            player.tcpFallback = true;
        } else if (object instanceof Network.KickPlayer) {
            // Only the owner may kick, and never during a clan war.
            if (player.info.id==ownerId && clanWar==null) kickByOwner(player,((Network.KickPlayer)object).id);
        } else if (clanWar!=null && (object instanceof Network.SetTeam
                || object instanceof Network.LobbySettings
                || object instanceof Network.StartMatch)) {
            // em guerra de clãs, times, configuração e início não vêm do lobby
        } else if (object instanceof Network.ChatMessage) {
            Network.ChatMessage c = (Network.ChatMessage) object;
            if (c.text == null || c.text.trim().isEmpty()) return;
            // anti-flood do chat: no máximo 5 mensagens por janela de 5 s
            long tempoNanos = System.nanoTime();
            // The window is fixed, not sliding. A new 5 s window opens on the first message after
            // the previous one expires.
            if (tempoNanos - player.chatWindowNanos > 5_000_000_000L) {
                player.chatWindowNanos = tempoNanos;
                player.chatCount = 0;
            }
            if (++player.chatCount > CHAT_MAX) return;
            // The sender id always comes from the connection, never from the message.
            c.playerId = player.info.id;
            // corta mensagens longas em 120 caracteres
            c.text = c.text.length() > 120 ? c.text.substring(0, 120) : c.text;
            server.sendToAllTCP(c);
        } else if (state == Network.STATE_PLAYING && !player.inMatch && !player.info.bot) {
            handleWaiting(connection, player, object);
        } else if (state == Network.STATE_PLAYING) {
            handleMatch(connection, player, object);
        } else {
            handleLobby(player, object);
        }
    }

    /**
     * Handles the account service's verdicts. A message is ignored, or the kit is refused, unless
     * its room id, player id and token match this room's player.
     */
    private void handleAccount(Object message) {
        if (message instanceof AccountNetwork.MemberKit) {
            AccountNetwork.MemberKit msg = (AccountNetwork.MemberKit) message;
            ServerPlayer sp = players.get(msg.playerId);
            // The checks run in this order, so the player's fields are read only once sp is known
            // to be non-null. A null refusal means the kit is accepted.
            String refusal = msg.roomId != accountRoomId ? "outra sala"
                    : sp == null ? "nao esta na sala"
                    : !sp.verified ? "conta nao confirmada"
                    : sp.token != msg.token ? "segredo errado"
                    : kitRefusal(sp);
            if (refusal == null) startKit(sp, msg.heal);
            else log("Kit de vida de " + (sp == null ? "#" + msg.playerId : sp.info.name)
                    + " recusado (" + refusal + "): nao foi gasto");
            // Reads the volatile field once, so a concurrent reset to null cannot fall between the
            // check and the call.
            BiConsumer<AccountNetwork.MemberKit, Boolean> onKitDecided = this.onKitDecided;
            if (onKitDecided != null) onKitDecided.accept(msg, refusal == null);
        } else if (message instanceof AccountNetwork.RoomMember) {
            AccountNetwork.RoomMember msg = (AccountNetwork.RoomMember) message;
            ServerPlayer sp = players.get(msg.playerId);
            if (msg.roomId != accountRoomId || sp == null || sp.info.bot || sp.token != msg.token
                    || msg.nick == null) return;
            // Once confirmed, a slot can only be confirmed again under the same name, ignoring
            // case.
            if (sp.verified && !sp.info.name.equalsIgnoreCase(msg.nick)) {
                log("Conta " + msg.nick + " tentou confirmar a vaga de " + sp.info.name + ": ignorado");
                return;
            }
            sp.verified = true;
            // Quem usava aquele nome antes recebe outro
            for (ServerPlayer other : players.values()) {
                if (other != sp && other.info.name.equalsIgnoreCase(msg.nick)) {
                    other.info.name = uniqueName("Jogador", other);
                    server.sendToAllTCP(other.info);
                }
            }
            sp.info.name = msg.nick;
            // Guerra de clãs: o time vem da lista da guerra, não do lobby
            ClanWarSetup clanWar = this.clanWar;
            if (clanWar != null) {
                int team = clanWar.teamOf(msg.nick);
                // An account outside the clan war roster is dropped before any account data is
                // applied.
                if (team == 0) {
                    disconnect(sp, Localizer.localize("Esta sala é de uma guerra de clãs", "This room is a clan war"));
                    return;
                }
                sp.info.team = team;
            }
            // Dados de prestígio: só os da conta
            sp.info.vip = msg.vip;
            sp.info.vipLevel = Math.max(0, Math.min(3, msg.vipLevel));
            sp.info.clan = Network.cleanClanTag(msg.clan);
            sp.info.level = MathUtils.clamp(msg.level, 1, 999);
            sp.ownedWeapons = ownedWeapons(msg);

            // A null gear list counts as empty, both for the stat caps and for the owned set.
            sp.gearCap = ConsumerItem.ItemStats.aggregate(Arrays.asList(msg.gear == null ? new String[0] : msg.gear));
            sp.ownedGear = new HashSet<>(Arrays.asList(msg.gear == null ? new String[0] : msg.gear));
            // Equipamento da conta: guarda os máximos antigos para dar a diferença
            int oldMaxHp = maxHealth(sp);
            int oldMaxAp = sp.maxArmor;
            int oldMaxHa = sp.maxHeadArmor;
            applyGear(sp);
            // Personagens são da conta: personagem que a conta não tem não entra na sessão.
            sp.ownedCharacters = new IntSet();
            if (msg.characters != null) for (int id : msg.characters) sp.ownedCharacters.add(id);
            if (!sp.ownedCharacters.contains(sp.info.character)) {
                // Falls back to the account's requested character if owned, then to any owned one,
                // then to 1. The choice is added to the owned set so later checks accept it.
                int confirmed = sp.ownedCharacters.contains(msg.character) ? msg.character
                        : sp.ownedCharacters.size > 0 ? sp.ownedCharacters.iterator().next() : 1;
                log("Personagem " + sp.info.character + " de " + sp.info.name
                        + " nao e da conta: usando " + confirmed);
                sp.ownedCharacters.add(confirmed);
                sp.info.character = confirmed;
            }
            if (sp.state.alive) {
                // Health is first capped to the new maximum and then raised by the growth. With
                // old max 100, new max 120 and health 80, health becomes 100. With new max 90 and
                // health 95, it becomes 90 with no gain.
                sp.state.health = Math.min(sp.state.health, maxHealth(sp));
                // Jogador vivo ganha a diferença dos novos máximos
                sp.state.health += Math.max(0, maxHealth(sp) - oldMaxHp);
                sp.armor += Math.max(0, sp.maxArmor - oldMaxAp);
                sp.headArmor += Math.max(0, sp.maxHeadArmor - oldMaxHa);
                sp.state.armor = Math.round(sp.armor);
                sp.state.headArmor = Math.round(sp.headArmor);
            }
            server.sendToAllTCP(sp.info);
            if (state != Network.STATE_PLAYING) sendLobby();
        }
    }

    /** Debug: "plant" plants the carried bomb, "explode" ends the fuse, "defuse" defuses it (Bomb mode only). */
    private void handleDebugBomb(String type) {
        if (mode != Network.MODE_BOMB || state != Network.STATE_PLAYING || bomb.round == 0 || bomb.roundWinner != 0) return;
        ServerPlayer carrier = players.get(bomb.carrierId);
        if ("plant".equals(type) && carrier != null) plantBomb(carrier);
        else if ("explode".equals(type) && bomb.state == Network.BOMB_PLANTED) bomb.timeLeft = 0;
        else if ("defuse".equals(type) && (bomb.state == Network.BOMB_PLANTED || bomb.state == Network.BOMB_DEFUSING)) {
            bomb.state = Network.BOMB_DEFUSED;
            roundWon(1);
        }
    }

    /** Debug: every living bot starts a full health regeneration. */
    private void handleDebugBotRegen() {
        for (ServerPlayer p : new IntMap.Values<>(players)) {
            if (!p.info.bot || !p.state.alive) continue;
            p.regenLeft = KIT_MAX_HEAL;
            p.state.regen = true;
        }
    }

    /** The host starts the match without waiting for ready players. */
    private void handleForceStart() {
        if (state == Network.STATE_LOBBY) startMatch();
    }

    /**
     * Lobby messages. Only the owner may change settings or start, and only in state 0.
     */
    private void handleLobby(ServerPlayer sp, Object message) {
        if (message instanceof Network.SetReady) {
            sp.info.ready = ((Network.SetReady) message).ready;
            sendLobby();
        } else if (message instanceof Network.SetTeam) {
            int newTeam = ((Network.SetTeam) message).team;
            // Each team holds at most half the cap, rounded up: 10 gives 5 and 9 gives 5.
            if (Network.teams(mode) && (newTeam == 1
                    || newTeam == 2)
                    && newTeam != sp.info.team
                    && teamCount(newTeam) < (maxPlayers + 1) / 2) {
                sp.info.team = newTeam;
                sendLobby();
            }
        } else if (message instanceof Network.LobbySettings && sp.info.id == ownerId
                && state == Network.STATE_LOBBY) {
            Network.LobbySettings set = (Network.LobbySettings) message;
            if (MapData.isPlayableMap(set.map)) map = set.map;
            if (set.scoreLimit > 0) scoreLimit = MathUtils.clamp(set.scoreLimit, 1, 500);
            if (set.timeLimit > 0) timeLimit = MathUtils.clamp(set.timeLimit, 60, 3600);
            // Bomb só vale em mapa com bomb site.
            int newMode = set.mode == Network.MODE_BOMB && !LevelInfo.findLevel(map).hasBomb()
                    ? Network.MODE_TEAM_DEATHMATCH : set.mode;
            // A switch is refused when more humans are present than the new mode allows.
            if (newMode != mode && Network.validMode(newMode)
                    && humanCount() > LevelInfo.getPlayerLimit(newMode)) {
                log("Troca para " + modeName(newMode) + " recusada: "
                        + humanCount() + " jogadores (maximo " + LevelInfo.getPlayerLimit(newMode) + ")");
            } else if (newMode != mode && Network.validMode(newMode)) {
                // Adjust the capacity to the combination the human chose: if it
                // was at the cap of the previous mode, it follows to the new one;
                // if it had deliberately set fewer, keep it within the new cap.
                int oldCap = LevelInfo.getPlayerLimit(mode);
                int newCap = LevelInfo.getPlayerLimit(newMode);
                if (maxPlayers > 1) {
                    // With an old cap of 10: maxPlayers 10 and new cap 8 gives 8; maxPlayers 6
                    // stays 6; maxPlayers 10 and new cap 16 gives 16. A cap of 1 is never changed.
                    maxPlayers = maxPlayers < oldCap ? Math.min(maxPlayers, newCap) : newCap;
                }
                setMode(newMode);
            }
            // Auto aim is applied even when the mode switch was refused.
            autoAim = set.autoAim;
            sendLobby();
        } else if (message instanceof Network.StartMatch && sp.info.id == ownerId
                && state == Network.STATE_LOBBY) {
            // The owner starts the match only once every other human marked ready.
            for (ServerPlayer other : players.values())
                if (other != sp && !other.info.bot && !other.info.ready) return;
            startMatch();
        } else if (message instanceof Network.SetGear || message instanceof Network.SelectLoadout) {
            // Gear and loadout follow the same rules as in the match; the lobby shows the result.
            handleMatch(sp.connection, sp, message);
            sendLobby();
        }
    }

    // ---- In match ----

    private void handleMatch(Connection conn, ServerPlayer sp, Object message) {
        if (message instanceof Network.MatchLoaded) {
            // Only the first MatchLoaded after startLoading has any effect.
            if (!sp.loading) return;
            // In round modes the player may wait for the next round instead of
            // spawning now
            if (waitsForRound(sp)) {
                sp.loading = false;
                return;
            }
            spawn(sp);
            // Bots spawn together with the owner
            if (botsNearOwner && sp.info.id == ownerId) {
                // Iterates a copy of the players, so spawn does not run inside the map's shared
                // iterator.
                for (ServerPlayer o : players.values().toArray())
                    if (o.info.bot) spawn(o);
            }
        } else if (message instanceof Network.PlayerUpdate) {
            Network.PlayerUpdate pos = (Network.PlayerUpdate) message;
            // Any update counts as a sign of life, even one rejected below.
            sp.updateSilence = 0f;
            if (!sp.state.alive || !Float.isFinite(pos.yaw) || !Float.isFinite(pos.pitch)
                    || !Float.isFinite(pos.time)) return;
            // Updates not newer than the last accepted one are dropped.
            if (!trustClients && sp.clientTime >= 0f && pos.time <= sp.clientTime) return;
            sp.state.yaw = pos.yaw;
            sp.state.pitch = MathUtils.clamp(pos.pitch, -90f, 90f);
            if (!sp.info.bot) sp.watch.aim(matchTime, sp.state.yaw, sp.state.pitch);
            // Crouch counts for the move only if the player was crouched before and still is. This
            // must run before the assignment below.
            acceptMove(conn, sp, pos.x, pos.y, pos.z, pos.time, sp.state.crouch && pos.crouch);
            sp.state.crouch = pos.crouch;
            sp.state.moving = pos.moving;
            // With trusted clients, the client reports its primary weapon and
            // ammo; otherwise the server keeps its own count.
            if (trustClients && isGun(pos.primary)) {
                sp.primary = pos.primary;
                sp.primaryMagazine = pos.primaryMagazine;
                sp.primaryReserve = pos.primaryReserve;
            }
        } else if (message instanceof Network.ShotFired) {
            Network.ShotFired shot = (Network.ShotFired) message;
            if (!sp.state.alive) return;
            Weapon firedWeapon = Weapon.getById(sp.info.weapon);

            // The shot budget refills with the elapsed time (capped) and each
            // shot spends one fire interval: shots faster than the weapon allows
            // are counted and dropped.
            long nowNanos = System.nanoTime();
            // A zero timestamp means no shot yet, which counts as a full 10 s refill.
            float elapsedSeconds = sp.shotBudgetNanos == 0 ? 10f
                    : Math.min(10f, (nowNanos - sp.shotBudgetNanos) / 1e9f);
            sp.shotBudgetNanos = nowNanos;
            float cadence = Math.max(0.01f, firedWeapon.getFireInterval());
            // Refill is 1.1 times the elapsed time, capped at one interval plus 0.3 s. With a 0.1
            // s interval, the budget starts at 0.4. Shots 0.05 s apart each net −0.045, so seven
            // pass and the eighth is dropped. The 0.999 absorbs float rounding.
            sp.shotBudget = Math.min(cadence + SHOT_JITTER, sp.shotBudget + elapsedSeconds * SHOT_RATE_SLACK);
            if (sp.shotBudget < cadence * 0.999f) {
                sp.watch.shotsTooFast++; return;
            }

            // A NaN or infinite component makes the sum non-finite, so one test covers all six.
            if (!Float.isFinite(shot.ox + shot.oy + shot.oz + shot.dx + shot.dy + shot.dz)) return;
            // The origin must lie within 3 units of the eye point, 1.4 above the feet.
            if (Vector3.dst(shot.ox, shot.oy, shot.oz, sp.state.x, sp.state.y + 1.4f, sp.state.z) > 3f) {
                sp.watch.shotsFarOrigin++; return;
            }
            // Index 0 is the magazine and 1 the reserve, as the reload below uses them. With
            // trusted clients or non-guns there is no ammo check.
            int[] ammo = isGun(firedWeapon.id) && !trustClients ? ammo(sp, firedWeapon) : null;
            if (ammo != null) {
                if (ammo[0] <= 0) { sp.watch.shotsNoAmmo++; return; }
                ammo[0]--;
            }
            // The budget is spent only once the shot passed every check; dropped shots cost
            // nothing.
            sp.shotBudget -= cadence;
            // Hit credits: the same weapon carries its credits over, up to two
            // salvos; another weapon starts from one salvo.
            int salvo = firedWeapon.bulletsPerShoot;
            // With 8 bullets per shot and the same weapon, credits grow by 8 up to 16. After a
            // switch they restart at 8.
            sp.hitCredits = Math.min(salvo * 2,
                    (sp.creditWeapon == firedWeapon.id ? sp.hitCredits : 0)
                            + salvo);
            sp.creditWeapon = firedWeapon.id;
            sp.creditTime = matchTime;
            // Pellets of the previous salvo are closed first
            if (sp.pelletWeapon >= 0) closePellets(sp);
            if (firedWeapon.bulletsPerShoot > 1 && !trustClients) {
                // The minimum spread of this salvo follows the weapon, the
                // movement and the gear of the moment.
                sp.pelletWeapon = firedWeapon.id;
                sp.pelletSpread = minPelletSpread(firedWeapon, movingBlend(sp),
                        sp.gearCap != null ? sp.gearCap.glovesAccuracy : maxGearAccuracy());
            }
            sp.lastShotNanos = nowNanos;
            sp.lastShotTime = matchTime;
            sp.watch.shots++;
            // Weapon and shooter are overwritten from server state before relaying.
            shot.weapon = sp.info.weapon;
            shot.playerId = sp.info.id;
            // Relayed to everyone but the shooter.
            sendToAllExceptFast(conn.getID(), shot);
        } else if (message instanceof Network.PickWeapon) {
            pick(conn, sp, (Network.PickWeapon) message);
        } else if (message instanceof Network.HitClaim) {
            hit(sp, (Network.HitClaim) message);
        } else if (message instanceof Network.FallDamage && trustClients) {
            // Fall damage reported by the client is only taken when clients are
            // trusted; the gear reduces it.
            int relayed = Math.round(((Network.FallDamage) message).damage * (1f - sp.fallReduction));
            if (sp.state.alive && relayed > 0)
                applyDamage(sp, sp, Math.min(relayed, maxHealth(sp)), Network.FALL_WEAPON, false);
        } else if (message instanceof Network.ChangeWeapon) {
            // Only real weapon ids; the bomb only for its carrier
            Network.ChangeWeapon change = (Network.ChangeWeapon) message;
            // An id counts as real only when getById returns a weapon with that same id. 20001
            // also needs carriesBomb.
            if (Weapon.getById(change.weapon).id == change.weapon
                    && (change.weapon != 20001 || carriesBomb(sp))) {
                sp.info.weapon = change.weapon;
                change.playerId = sp.info.id;
                server.sendToAllExceptTCP(conn.getID(), change);
            }
        } else if (message instanceof Network.SelectLoadout) {
            Network.SelectLoadout loadout = (Network.SelectLoadout) message;
            if (loadout.primary == 0 || isGun(loadout.primary)) {
                // A living player still holding the loadout primary switches to
                // the new one with unknown ammo.
                if (sp.state.alive && sp.primary == sp.loadoutPrimary) {
                    sp.primary = loadout.primary;
                    // −1 marks ammo as unknown.
                    sp.primaryReserve = sp.primaryMagazine = -1;
                }
                sp.loadoutPrimary = loadout.primary;
                // During state 1 the shown weapon is left alone.
                if (state != Network.STATE_PLAYING) sp.info.weapon = shownWeapon(loadout);
            }
        } else if (message instanceof Network.UseHealthKit) {
            // With account checks the kit goes through the account service
            if (!checksAccounts()) startKit(sp, ((Network.UseHealthKit) message).heal);
        } else if (message instanceof Network.SetGear) {
            // Gear changes are refused during state 1. Info is broadcast only when setGear reports
            // a change.
            if (state != Network.STATE_PLAYING && setGear(sp, ((Network.SetGear) message).armor,
                    ((Network.SetGear) message).headArmor,
                    ((Network.SetGear) message).armorRatio,
                    ((Network.SetGear) message).headArmorRatio,
                    ((Network.SetGear) message).fallReduction,
                    ((Network.SetGear) message).back)) {
                server.sendToAllTCP(sp.info);
            }
        } else if (message instanceof Network.GrenadeThrow) {
            // A living player outside melee-only modes, with few grenades in the
            // air and none thrown yet, throwing from near the eyes.
            Network.GrenadeThrow throwMsg = (Network.GrenadeThrow) message;
            if (!sp.state.alive || sp.grenadesInAir.size > 3 || sp.grenadesThrown >= 1
                    || Network.meleeOnly(mode) || !canUse(sp, 20000)
                    || !Float.isFinite(throwMsg.x + throwMsg.y + throwMsg.z)
                    || Vector3.dst(throwMsg.x, throwMsg.y, throwMsg.z,
                            sp.state.x, sp.state.y + 1.4f, sp.state.z) > GRENADE_MAX_HAND
                    || !Float.isFinite(throwMsg.dx + throwMsg.dy + throwMsg.dz)) return;
            Vector3 thrownAt = new Vector3(throwMsg.dx, throwMsg.dy, throwMsg.dz);
            // Directions shorter than 0.001 cannot be normalized and are dropped.
            if (thrownAt.len2() < 1e-6f) return;
            thrownAt.nor();
            // The throw must lie within 70 degrees of the player's gaze.
            if (!trustClients) {
                Vector3 gaze = forward(sp.state, new Vector3());
                // The gaze is tilted up by 0.1 before the cone test. cos 70° is about 0.342.
                gaze.y += 0.1f; gaze.nor();
                if (gaze.dot(thrownAt) < MathUtils.cosDeg(GRENADE_AIM_TOLERANCE)) {
                    sp.watch.reject(CheatWatch.Reject.GRENADE);
                    return;
                }
            }
            throwMsg.playerId = sp.info.id;
            sp.grenadesThrown++;
            sp.grenadesInAir.add(new AirGrenade(matchTime, new Vector3(throwMsg.x, throwMsg.y, throwMsg.z), thrownAt,
                    trustClients ? null : shotMesh));
            server.sendToAllExceptTCP(conn.getID(), throwMsg);
        } else if (message instanceof Network.GrenadeExplode) {
            Network.GrenadeExplode boomMsg = (Network.GrenadeExplode) message;
            // Relayed and applied only if grenadeExploded accepts it.
            if (!grenadeExploded(sp, boomMsg)) return;
            boomMsg.playerId = sp.info.id;
            server.sendToAllExceptTCP(conn.getID(), boomMsg);
            explode(sp, boomMsg);
        } else if (message instanceof Network.BombUse) {
            // Holding only counts while alive.
            sp.bombHolding = ((Network.BombUse) message).holding && sp.state.alive;
        } else if (message instanceof Network.BombDrop) {
            dropBomb(sp);
        } else if (message instanceof Network.SetLevel) {
            // Only a player without a confirmed account reports its own level.
            if (sp.verified) return;
            // A confirmed account's level comes from the account service, so it is never taken
            // from here.
            sp.info.level = Math.max(1, Math.min(((Network.SetLevel) message).level, 999));
            server.sendToAllTCP(sp.info);
        } else if (message instanceof Network.PlayerAction) {
            Network.PlayerAction action = (Network.PlayerAction) message;
            // Only action types 1 to 3 are relayed.
            if (action.type < Network.ACTION_RELOAD || action.type > Network.ACTION_MELEE_HEAVY) return;
            if (action.type == Network.ACTION_RELOAD) {
                // A reload needs reserve ammo unless the magazine is full; it
                // moves ammo from the reserve into the magazine.
                Weapon weapon = Weapon.getById(sp.info.weapon);
                int[] reloadAmmo = isGun(weapon.id) && !trustClients ? ammo(sp, weapon) : null;
                // Refused only when the reserve is empty and the magazine not full; a full
                // magazine with no reserve passes.
                if (reloadAmmo != null && reloadAmmo[1] <= 0 && reloadAmmo[0] < weapon.numBullets) {
                    sp.watch.reloadsNoAmmo++; return;
                }
                if (reloadAmmo != null) {
                    // With 30 bullets, magazine 12 and reserve 10: fill is 10, giving 22 and 0.
                    int fill = Math.min(weapon.numBullets - reloadAmmo[0], reloadAmmo[1]);
                    reloadAmmo[0] += fill; reloadAmmo[1] -= fill;
                }
                // The reload lasts 90% of the weapon's time; hits counted since
                // the last reload start over.
                sp.reloadUntilNanos = System.nanoTime()
                        + (long) (weapon.reloadTime * 9e8f);
                sp.reloadWeapon = weapon.id;
                sp.hitsSinceReload.remove(sp.info.weapon, 0);
            }
            action.playerId = sp.info.id;
            server.sendToAllExceptTCP(conn.getID(), action);
        }
    }

    // ---- Waiting room ----

    private void handleWaiting(Connection conn, ServerPlayer sp, Object message) {
        if (message instanceof Network.SetTeam) {
            int newTeam = ((Network.SetTeam) message).team;
            // Same cap as in the lobby, but only this player's info is broadcast.
            if (Network.teams(mode) && (newTeam == 1
                    || newTeam == 2)
                    && newTeam != sp.info.team
                    && teamCount(newTeam) < (maxPlayers + 1) / 2) {
                sp.info.team = newTeam;
                server.sendToAllTCP(sp.info);
            }
        } else if (message instanceof Network.SetGear) {
            if (setGear(sp, ((Network.SetGear) message).armor,
                    ((Network.SetGear) message).headArmor,
                    ((Network.SetGear) message).armorRatio,
                    ((Network.SetGear) message).headArmorRatio,
                    ((Network.SetGear) message).fallReduction,
                    ((Network.SetGear) message).back)) {
                server.sendToAllTCP(sp.info);
            }
        } else if (message instanceof Network.SelectLoadout) {
            Network.SelectLoadout loadout = (Network.SelectLoadout) message;
            if (loadout.primary == 0 || isGun(loadout.primary)) {
                sp.loadoutPrimary = loadout.primary;
                // Outside the match the primary is set directly, with no ammo carried over.
                sp.primary = loadout.primary;
                sp.info.weapon = shownWeapon(loadout);
            }
        } else if (message instanceof Network.JoinMatch) {
            sp.inMatch = true;
            sp.lateJoin = true;
            // A late joiner starts with a clean score and gets the current
            // drops, stars and bomb
            sp.info.kills = sp.info.deaths = sp.info.headshots = 0;
            sp.rewards.reset(); sp.rewards.training = training;
            sp.stars = 0;
            sendScore();
            startLoading(sp);
            for (Drop drop : drops.values()) conn.sendTCP(drop.msg);
            for (IntMap.Entry<float[]> entry : stars) conn.sendTCP(starMsg(entry.key, entry.value));
            if (Network.rounds(mode)) conn.sendTCP(bomb);
        }
    }

    // ---- Hits ----

    /**
     * A hit claimed by the shooter. Melee is judged by reach and facing. A gun hit needs a recent
     * shot of the held weapon with credits left, no reload under way, room in the HitRate bucket,
     * no more hits than the magazine since the last reload and a claimed distance no shorter than
     * the players came; the aim is then judged by aimCheck, and an undecided aim waits AIM_WAIT as a
     * PendingHit.
     */
    private void hit(ServerPlayer sp, Network.HitClaim claim) {
        ServerPlayer target = players.get(claim.targetId);
        if (target == null || target == sp || !sp.state.alive || !target.state.alive || !target.inMatch
                || target.loading || (Network.teams(mode) && target.info.team == sp.info.team)) return;
        Weapon def = Weapon.getById(sp.info.weapon);
        if (def.isGrenade || def.isBomb) return;
        CheatWatch sw = sp.watch;
        if (!canUse(sp, def.id)) { sw.reject(CheatWatch.Reject.WEAPON); return; }
        if (trustClients) {
            finishHit(sp, target, claim, def, Math.max(0f, claim.distance));
            return;
        }
        long now = System.nanoTime();
        float nearest = nearestDistance(sp, target);
        if (def.isMelee) {
            if (nearest > MELEE_MAX_DISTANCE) { sw.reject(CheatWatch.Reject.MELEE_RANGE); return; }
            if (!aimedAt(sp, target, nearest, MELEE_AIM_TOLERANCE)) { sw.reject(CheatWatch.Reject.AIM); return; }
            if (!sp.hitRate.take(def, now)) { sw.reject(CheatWatch.Reject.RATE); return; }
            finishHit(sp, target, claim, def, nearest);
            return;
        }
        // The claimed distance may not be shorter than the closest the two came: a shorter one
        // would dodge the damage falloff.
        if (!(claim.distance >= nearest - 1f)) { sw.reject(CheatWatch.Reject.DISTANCE); return; }
        if (sp.creditWeapon != def.id || sp.hitCredits <= 0 || matchTime - sp.creditTime > HIT_AFTER_SHOT) {
            sw.reject(CheatWatch.Reject.NO_SHOT);
            return;
        }
        sp.hitCredits--;
        if (sp.reloadWeapon == def.id && now < sp.reloadUntilNanos) { sw.reject(CheatWatch.Reject.RELOAD); return; }
        if (!sp.hitRate.take(def, now)) { sw.reject(CheatWatch.Reject.RATE); return; }
        if (sp.hitsSinceReload.getAndIncrement(def.id, 0, 1) >= def.numBullets * def.bulletsPerShoot) {
            sw.reject(CheatWatch.Reject.AMMO);
            return;
        }
        float range = Math.min(claim.distance, BOT_SHOT_RANGE);
        int aim = aimCheck(sp, target, def, range, false, true);
        if (aim == AIM_OK) finishHit(sp, target, claim, def, range);
        else if (aim == AIM_BLOCKED) sw.reject(CheatWatch.Reject.WALL);
        else {
            PendingHit pending = new PendingHit();
            pending.claim = claim;
            pending.weapon = def;
            pending.distance = range;
            pending.deadline = matchTime + AIM_WAIT;
            sp.pendingHits.add(pending);
        }
    }

    /** Everyone's PlayerInfo, for the lobby and the scoreboard. */
    private Network.PlayerInfo[] infos() {
        Network.PlayerInfo[] out = new Network.PlayerInfo[players.size];
        int i = 0;
        for (ServerPlayer p : new IntMap.Values<>(players)) out[i++] = p.info;
        return out;
    }

    /** A gun that can be dropped and picked: a real weapon id that is not melee, grenade or bomb. */
    private boolean isGun(int weaponId) {
        if (weaponId <= 0) return false;
        Weapon w = Weapon.getById(weaponId);
        return w.id == weaponId && !w.isMelee && !w.isGrenade && !w.isBomb;
    }

    /** Connection from this machine. */
    private static boolean isLocal(Connection connection) {
        InetSocketAddress a = connection.getRemoteAddressTCP();
        return a != null && a.getAddress() != null && a.getAddress().isLoopbackAddress();
    }

    /**
     * Answers a JoinRequest with a JoinResponse. It refuses another protocol, a banned name or
     * address, a wrong password (and, after PASSWORD_MAX_FAILS wrong ones within
     * PASSWORD_FAIL_WINDOW, every try from that address), a platform the room does not allow and a
     * full room. A refused connection stays open for another try until JOIN_TIMEOUT_NANOS closes it.
     */
    private void join(Connection connection, Network.JoinRequest req) {
        if (playerOf(connection) != null) return;
        Network.JoinResponse res = new Network.JoinResponse();
        res.needPassword = !password.isEmpty();
        String name = req.name == null || req.name.trim().isEmpty() ? "Jogador" : req.name.trim();
        if (name.length() > 16) name = name.substring(0, 16);
        String address = addressOf(connection);
        long[] fails = address == null ? null : passwordFails.get(address);
        long nowMs = System.currentTimeMillis();
        if (fails != null && nowMs - fails[0] > PASSWORD_FAIL_WINDOW) {
            passwordFails.remove(address);
            fails = null;
        }
        if (req.protocol != Network.PROTOCOL_VERSION) {
            res.reason = Localizer.localize("Versão diferente do jogo: atualize", "Different game version: update");
        } else if (bannedNames.contains(name.toLowerCase()) || (address != null && bannedAddresses.contains(address))) {
            res.reason = Localizer.localize("Você foi expulso desta sala", "You were kicked from this room");
        } else if (fails != null && fails[1] >= PASSWORD_MAX_FAILS) {
            res.reason = Localizer.localize("Senha errada vezes demais: tente mais tarde", "Too many wrong passwords: try later");
        } else if (!password.isEmpty() && !password.equals(req.password)) {
            if (address != null) passwordFails.computeIfAbsent(address, a -> new long[] { nowMs, 0 })[1]++;
            res.reason = Localizer.localize("Senha errada", "Wrong password");
        } else if (!AccountNetwork.roomAllows(allowedClients, req.platform)) {
            res.reason = Localizer.localize("Esta sala não aceita a sua plataforma", "This room does not accept your platform");
        } else if (humanCount() >= maxPlayers) {
            res.reason = Localizer.localize("Sala cheia", "Room is full");
        }
        if (res.reason != null) {
            log(name + " recusado: " + res.reason);
            connection.sendTCP(res);
            return;
        }
        ServerPlayer sp = new ServerPlayer();
        sp.connection = connection;
        sp.token = newToken();
        Network.PlayerInfo info = sp.info;
        info.id = sp.state.id = connection.getID();
        info.name = uniqueName(name, sp);
        info.clan = Network.cleanClanTag(req.clan);
        info.character = req.character;
        info.platform = req.platform;
        info.vip = req.vip;
        info.vipLevel = MathUtils.clamp(req.vipLevel, 0, 3);
        info.level = MathUtils.clamp(req.level, 1, 999);
        info.team = Network.teams(mode) ? smallerTeam() : 0;
        sp.primary = sp.loadoutPrimary = isGun(req.primary) ? req.primary : 0;
        info.weapon = req.weapon != 0 && Weapon.getById(req.weapon).id == req.weapon ? req.weapon : sp.primary;
        setGear(sp, req.armor, req.headArmor, req.armorRatio, req.headArmorRatio, req.fallReduction, req.back);
        sp.state.health = maxHealth(sp);
        // A bot that holds this connection's id moves to a free id, so the joiner doesn't replace it.
        ServerPlayer holder = players.remove(info.id);
        if (holder != null) {
            Network.PlayerLeft left = new Network.PlayerLeft();
            left.id = info.id;
            server.sendToAllTCP(left);
            int botId = info.id;
            while (idInUse(botId)) botId++;
            holder.info.id = holder.state.id = botId;
            players.put(botId, holder);
            server.sendToAllTCP(holder.info);
        }
        players.put(info.id, sp);
        if (ownerId < 0) ownerId = info.id;
        res.accepted = true;
        res.yourId = info.id;
        res.token = sp.token;
        res.state = state;
        res.mode = mode;
        res.map = map;
        res.scoreLimit = scoreLimit;
        ClanWarSetup war = clanWar;
        res.teamNames = war != null ? war.names : debugTeamNames;
        res.timeLeft = Math.max(0, timeLeft);
        res.timeLimit = timeLimit;
        res.players = infos();
        res.maxPlayers = maxPlayers;
        res.ownerId = ownerId;
        res.roomName = roomName;
        res.accountRoomId = accountRoomId;
        res.autoAim = autoAim;
        connection.sendTCP(res);
        log(info.name + " entrou (" + (address == null ? "?" : address) + ")");
        if (state == Network.STATE_PLAYING) server.sendToAllExceptTCP(info.id, info);
        else sendLobby();
    }

    /** The owner kicks a player: the name and the address may not join this room again. */
    private void kickByOwner(ServerPlayer owner, int id) {
        ServerPlayer target = players.get(id);
        if (target == null || target == owner || target.connection == null) return;
        kickedId = id;
        bannedNames.add(target.info.name.toLowerCase());
        String address = addressOf(target.connection);
        // Players on this machine share its address, so it is not banned.
        if (address != null && !isLocal(target.connection)) bannedAddresses.add(address);
        log(owner.info.name + " expulsou " + target.info.name);
        disconnect(target, Localizer.localize("Você foi expulso da sala", "You were kicked from the room"));
    }

    /** With account checks on, a player whose account did not confirm within VERIFY_GRACE is dropped. */
    private void kickUnverified(float dt) {
        if (!checksAccounts()) return;
        for (ServerPlayer p : new IntMap.Values<>(players)) {
            if (p.info.bot || p.verified || p.connection == null) continue;
            float before = p.unverifiedTime;
            p.unverifiedTime += dt;
            if (before < VERIFY_GRACE && p.unverifiedTime >= VERIFY_GRACE) {
                log(p.info.name + ": conta nao confirmada em " + (int) VERIFY_GRACE + " s");
                disconnect(p, Localizer.localize("Sua conta não foi confirmada", "Your account was not confirmed"));
            }
        }
    }

    /** How many times each other player killed {@code p}, by name: the deaths in pair of the report. */
    private Map<String, Integer> killedBy(ServerPlayer p) {
        Map<String, Integer> out = new HashMap<>();
        for (ServerPlayer o : new IntMap.Values<>(players)) {
            Integer n = o == p ? null : o.watch.victims.get(p.info.name);
            if (n != null) out.put(o.info.name, n);
        }
        return out;
    }

    /** Why a kit cannot start now, or null: one kit a life, in the match, alive and hurt by KIT_MIN_MISSING. */
    private String kitRefusal(ServerPlayer sp) {
        if (state != Network.STATE_PLAYING || !sp.inMatch) return "fora da partida";
        if (!sp.state.alive) return "morto";
        if (sp.kitUsed) return "kit ja usado nesta vida";
        if (maxHealth(sp) - sp.state.health < KIT_MIN_MISSING) return "vida quase cheia";
        return null;
    }

    /** The LAN reply; it runs on the LanDiscovery thread, so it reads only volatile fields. */
    private String lanInfo(int tcpPort) {
        return LanDiscovery.encode(roomName, map, mode, liveHumans, maxPlayers, tcpPort, state, allowedClients,
                !password.isEmpty());
    }

    /** Every CHEAT_CHECK_EVERY: a human whose report reaches cheatKickScore is kicked. */
    private void liveCheatCheck() {
        for (ServerPlayer p : new IntMap.Values<>(players)) {
            if (p.info.bot || !p.inMatch || p.connection == null) continue;
            CheatWatch.Report r = p.watch.report((int) matchTime, p.info.kills, p.info.deaths, p.info.headshots, killedBy(p));
            if (r.score < cheatKickScore) continue;
            log(p.info.name + " expulso pelo anti-trapaca (" + r.score + "):\n" + r.notes);
            disconnect(p, Localizer.localize("Expulso pelo anti-trapaça", "Kicked by the anti-cheat"));
        }
    }

    /** A target that counts for the aim lock: a moving enemy in the match that the viewer can see. */
    private boolean lockCandidate(ServerPlayer viewer, ServerPlayer target) {
        return target.inMatch && !target.loading && target.state.alive && target.state.moving
                && canSee(viewer, target, false);
    }

    static void log(String text) {
        System.out.println("[Servidor] " + text);
    }

    /**
     * The game thread: runs what the network thread queued in the inbox, then one tick, at
     * Network.TICK_RATE. Once a second it closes connections that did not join within
     * JOIN_TIMEOUT_NANOS and refreshes liveNames and liveHumans for other threads.
     */
    private void loop() {
        long step = 1000000000L / Network.TICK_RATE;
        long last = System.nanoTime();
        while (running) {
            Runnable task;
            while ((task = inbox.poll()) != null) task.run();
            long now = System.nanoTime();
            float dt = Math.min(0.25f, (now - last) / 1e9f);
            last = now;
            update(dt);
            if ((idleCheckTimer -= dt) <= 0) {
                idleCheckTimer = 1f;
                for (Connection c : server.getConnections()) {
                    long[] f = flood.get(c.getID());
                    if (f != null && playerOf(c) == null && now - f[2] > JOIN_TIMEOUT_NANOS) c.close();
                }
                Set<String> names = new HashSet<>();
                for (ServerPlayer p : new IntMap.Values<>(players)) if (!p.info.bot) names.add(p.info.name);
                liveNames = names;
                liveHumans = names.size();
            }
            long wait = step - (System.nanoTime() - now);
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The account report: everyone in the match and everyone who left it; the final one carries the kill logs. */
    private AccountNetwork.MatchResult matchResult(boolean progress) {
        AccountNetwork.MatchResult r = new AccountNetwork.MatchResult();
        r.roomId = accountRoomId;
        r.duration = (int) matchTime;
        r.progress = progress;
        ServerPlayer best = mvp();
        Array<AccountNetwork.MatchEntry> entries = new Array<>(leavers);
        for (ServerPlayer p : new IntMap.Values<>(players)) {
            if (!p.inMatch) continue;
            AccountNetwork.MatchEntry e = entry(p, false);
            e.mvp = p == best;
            fillWatch(e, p, !progress);
            entries.add(e);
        }
        r.entries = entries.toArray(AccountNetwork.MatchEntry.class);
        return r;
    }

    /** Gloves reduction assumed for a player whose gear is unknown: the best the catalogue has. */
    private float maxGearAccuracy() {
        if (maxAccuracy < 0) {
            ConsumerItem.ItemStats c = gearCeiling();
            maxAccuracy = c == null ? 0f : c.glovesAccuracy;
        }
        return maxAccuracy;
    }

    private long newToken() {
        long t;
        do { t = random.nextLong(); } while (t == 0L); // never hand out 0
        return t;
    }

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
        if (mode == Network.MODE_ROUNDS) return "Equipe por Rounds";
        if (mode == Network.MODE_BOMB) return "Bomb";
        if (mode == Network.MODE_TEAM_DEATHMATCH) return "Team Deathmatch";
        if (mode == Network.MODE_KNIFE) return "Knife";
        return "Free For All";
    }

    private boolean movedSinceStart(ServerPlayer player) {
        return actorStart.dst(player.state.x, player.state.y, player.state.z) > BOMB_MOVE_SLACK;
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
            if (horizontal < PELLET_RUN_SPEED || Math.abs(trail.y[a] - trail.y[b]) / dt > 1.0f) break;
            full += dt;
        }
        // Half a second of movement maps to 0 and a full second maps to 1. For example, 0.75 s
        // gives 0.5.
        return MathUtils.clamp((full - PELLET_RUN_GRACE) * 2.0f, 0, 1);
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

    private void removeById(int i) {
        // A closed connection removes only its own player, never a bot that holds the same id.
        ServerPlayer player = players.get(i);
        if (player != null && !player.info.bot) removePlayer(i);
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
            if (matchTime - ta.time[slotA] > AIM_HISTORY) break;
            for (int j = 0; j < tb.count(); j++) {
                int slotB = tb.index(j);
                if (matchTime - tb.time[slotB] > TARGET_HISTORY) break;
                best = Math.min(best, Vector3.dst(ta.x[slotA], ta.y[slotA], ta.z[slotA],
                        tb.x[slotB], tb.y[slotB], tb.z[slotB]));
            }
        }
        // For example, a closest approach of 2.0 gives 1.7, and anything under 0.8 gives 0.5.
        return Math.max(0.5f, best - 0.3f);
    }

    private Array<MapData.SpawnPoint> onNavMesh(Array<MapData.SpawnPoint> points) {
        Array<MapData.SpawnPoint> walkable = new Array<>();
        for (MapData.SpawnPoint spawn : points)
            if (botWorld.navMesh.findNearestRef(spawn.position, null) != 0L)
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
            if (dx * dx + dz * dz > ON_PLAYER_REACH * ON_PLAYER_REACH) continue;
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
                out.add(weapon.getVariant(v).id);
        }
        return out;
    }

    /** Approximate share of a circular spread of radius sigma (degrees) that lands on a target
     *  of angular half-sizes atan(0.6 / distance) by atan(1.0 / distance). */
    static float pelletChance(float sigma, float distance) {
        float halfWidth = (float) Math.toDegrees(Math.atan(PELLET_HALF_W / distance));
        float halfHeight = (float) Math.toDegrees(Math.atan(PELLET_HALF_H / distance));
        // halfWidth is always the smaller of the two for positive distance. A spread that fits
        // inside it counts as a certain hit.
        if (sigma <= 0.001f || sigma * sigma <= Math.min(halfWidth, halfHeight) * Math.min(halfWidth, halfHeight))
            return 1f;
        float area = halfWidth * halfWidth + halfHeight * halfHeight;
        if (area <= 0f) return 0f;
        float radius = Math.min(halfWidth, sigma);
        double total = 0.0;
        // This is a midpoint sum over 64 strips across the head span. Each strip's width is capped
        // at halfHeight. At distance 10 the spans are about 3.43 and 5.71 degrees.
        for (int i = 0; i < 64; i++) {
            float offset = -radius + (i + 0.5f) * 2 * radius / 64f;
            total += Math.min(halfHeight, Math.sqrt(Math.max(0f, sigma * sigma - offset * offset)))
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
            boolean invalid = target == null || !s.state.alive || !target.state.alive || state != Network.STATE_PLAYING;
            // aimCheck returns 0 while it cannot yet decide, 1 to accept, 2 when a wall blocks the
            // shot, and anything else for bad aim. An undecided claim waits until its deadline.
            // After the deadline it is rejected as AIM.
            int claimAim = invalid ? AIM_MISS : aimCheck(s, target, pending.weapon, pending.distance, false, true);
            if (!invalid && claimAim == AIM_MISS && matchTime < pending.deadline) {
                i++;
                continue;
            }
            // The index is not advanced after a removal, because the next claim shifts into slot
            // i.
            s.pendingHits.removeIndex(i);
            if (claimAim == AIM_OK) finishHit(s, target, pending.claim, pending.weapon, pending.distance);
            else if (!invalid) s.watch.reject(claimAim == AIM_BLOCKED ? CheatWatch.Reject.WALL : CheatWatch.Reject.AIM);
            // finishHit can end the round, so the remaining claims are left queued once the state
            // is no longer 1.
            if (state != Network.STATE_PLAYING) return;
        }
    }

    private void pick(Connection connection, ServerPlayer s, Network.PickWeapon m) {
        if (Network.meleeOnly(mode)) return;
        Drop drop = drops.get(m.dropId);
        if (drop == null || !s.state.alive) return;
        if (Vector3.dst(s.state.x, s.state.y, s.state.z, drop.msg.x, drop.msg.y, drop.msg.z) > 2.01f)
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
        bomb.state = Network.BOMB_PLANTED;
        bomb.actorId = -1;
        bomb.carrierId = -1;
        bomb.progress = 0f;
        bomb.timeLeft = bombFuse;
        bombAt(s);
        planterId = s.info.id;
        if (!s.info.bot) s.rewards.addScore(6, "ActiveBomb");
        progressDirty = true;
        sendBomb();
    }

    private static float playerHeight(Network.PlayerState player) {
        return player.crouch ? 1.25f : 1.8f;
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
        float a = MathUtils.clamp(!(u < 1e-5f) ? (offsetY - dir.y * along) / u : offsetY, 0, targetHeight);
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
        if (s.lastMoveRejectNanos == 0 || now - s.lastMoveRejectNanos > MOVE_REJECT_EPISODE) {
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
        if (state == Network.STATE_PLAYING && !s.info.bot && s.inMatch)
            leavers.add(withWatch(entry(s, true), s));
        if (state == Network.STATE_PLAYING && mode == Network.MODE_BOMB) bombHolderGone(s);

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
            if (state != Network.STATE_LOBBY) state = Network.STATE_LOBBY;
        }

        // A running match gets no lobby update.
        if (state != Network.STATE_PLAYING) sendLobby();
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
        bomb.state = Network.BOMB_DROPPED;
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
        if (winner == 0 || winner == Network.WINNER_DRAW) return AccountNetwork.RESULT_DRAW;
        if (winner > 0 ? player.info.team == winner : -winner == player.info.id) return AccountNetwork.RESULT_WIN;
        return AccountNetwork.RESULT_LOSS;
    }

    /**
     * Kill statistics and rewards of the killer; everyone else who hurt the victim gets an assist.
     * Bots keep statistics but earn nothing.
     */
    private void rewardKill(ServerPlayer killer, ServerPlayer victim, int weaponId, boolean headshot, boolean revenge) {
        Weapon w = Weapon.getById(weaponId);
        if (w.id != weaponId) w = null;
        killer.streak++;
        int type = weaponKillType(w);
        if (type >= 0) killer.weaponKills[type]++;
        if (!victim.info.bot) {
            killer.playerKills++;
            if (headshot) killer.playerHeadshots++;
            killer.dominating = Math.max(killer.dominating, ++killer.playerStreak);
        }
        IntSet.IntSetIterator assists = victim.damagedBy.iterator();
        while (assists.hasNext) {
            ServerPlayer helper = players.get(assists.next());
            if (helper != null && !helper.info.bot) helper.rewards.addScore(2, "Assist");
        }
        if (killer.info.bot) return;
        MatchStats r = killer.rewards;
        r.addScore(0, "Kill");
        if (headshot) r.addScore(1, "Headshot");
        if (revenge) r.addScore(3, "Revenge");
        if (w != null && w.isGrenade) r.addScore(4, "Grenade");
        else if (w != null && w.isMelee) r.addScore(5, "Knife");
    }

    /**
     * The round clock of the round modes. When it runs out the round goes to team 1 in Bomb, unless
     * the bomb is planted, and to the side with more players alive in Rounds (3 = draw).
     */
    private boolean roundTimeUp(float dt) {
        if (bomb.roundWinner != 0 || (bomb.roundLeft -= dt) > 0) return false;
        bomb.roundLeft = 0;
        if (bomb.state == Network.BOMB_PLANTED || bomb.state == Network.BOMB_DEFUSING) return false;
        if (mode == Network.MODE_BOMB) {
            roundWon(1);
            return true;
        }
        int[] alive = aliveByTeam();
        roundWon(alive[1] > alive[2] ? 1 : alive[2] > alive[1] ? 2 : Network.WINNER_DRAW);
        return true;
    }

    /** Closes the round: the winner (1, 2, or 3 for a draw) scores, and scoreLimit rounds end the match. */
    private void roundWon(int winner) {
        bomb.roundWinner = winner;
        if (winner == 1) score1++;
        else if (winner == 2) score2++;
        roundEndTimer = ROUND_END_DELAY;
        progressDirty = true;
        sendBomb();
        sendScore();
        if (score1 >= scoreLimit) endMatch(1);
        else if (score2 >= scoreLimit) endMatch(2);
    }

    private Network.ScoreUpdate score(int winner) {
        Network.ScoreUpdate s = new Network.ScoreUpdate();
        s.team1 = score1;
        s.team2 = score2;
        s.winner = winner;
        s.timeLeft = Math.max(0, timeLeft);
        return s;
    }

    /** How far, in degrees seen from (x, z), the target crossed the screen over the last LOCK_MIN_SECONDS. */
    private float screenTurn(float x, float z, Trail trail) {
        if (trail.count() < 2) return 0f;
        int newest = trail.index(0);
        float now = yawTo(x, z, trail.x[newest], trail.z[newest]), most = 0f;
        for (int i = 1; i < trail.count(); i++) {
            int k = trail.index(i);
            if (matchTime - trail.time[k] > LOCK_MIN_SECONDS) break;
            most = Math.max(most, Math.abs(angleDiff(yawTo(x, z, trail.x[k], trail.z[k]), now)));
        }
        return most;
    }

    /** Puts a client back on its last accepted position, at most once per 0.2 s. */
    private void sendBack(Connection con, ServerPlayer p, long now) {
        if (now - p.lastCorrectionNanos < 200000000L) return;
        p.lastCorrectionNanos = now;
        Network.SetPosition back = new Network.SetPosition();
        back.x = p.state.x;
        back.y = p.state.y;
        back.z = p.state.z;
        con.sendTCP(back);
    }

    private void sendBomb() {
        bombSyncTimer = 1f;
        server.sendToAllTCP(bomb);
    }

    /** UDP, or TCP for a player on the fallback; a TCP link with a backlog skips the message. */
    private void sendFast(ServerPlayer p, Object message) {
        Connection c = p.connection;
        if (c == null) return;
        if (p.tcpFallback || c.getRemoteAddressUDP() == null) {
            if (c.getTcpWriteBufferSize() < TCP_FALLBACK_BACKLOG) c.sendTCP(message);
        } else c.sendUDP(message);
    }

    private void sendLobby() {
        Network.LobbyState lobby = new Network.LobbyState();
        lobby.state = state;
        lobby.mode = mode;
        lobby.map = map;
        lobby.ownerId = ownerId;
        lobby.roomName = roomName;
        lobby.maxPlayers = maxPlayers;
        lobby.scoreLimit = scoreLimit;
        lobby.timeLimit = timeLimit;
        lobby.players = infos();
        lobby.autoAim = autoAim;
        server.sendToAllTCP(lobby);
    }

    private void sendScore() {
        scoreSyncTimer = 1f;
        server.sendToAllTCP(score(0));
    }

    private void sendToAllExceptFast(int exceptId, Object message) {
        for (ServerPlayer p : new IntMap.Values<>(players)) if (p.info.id != exceptId) sendFast(p, message);
    }

    private void sendToAllFast(Object message) {
        sendToAllExceptFast(-1, message);
    }

    /** Each player gets the snapshot without the enemies it cannot see (canSee), against wall hacks. */
    private void sendVisibleSnapshots(Network.Snapshot snap) {
        for (ServerPlayer viewer : new IntMap.Values<>(players)) {
            if (viewer.connection == null) continue;
            Array<Network.PlayerState> seen = new Array<>(true, snap.players.length, Network.PlayerState.class);
            for (Network.PlayerState s : snap.players) {
                ServerPlayer t = players.get(s.id);
                if (t == null || t == viewer || !s.alive || (Network.teams(mode) && t.info.team == viewer.info.team)
                        || canSee(viewer, t, true)) seen.add(s);
            }
            Network.Snapshot own = new Network.Snapshot();
            own.tick = snap.tick;
            own.players = seen.toArray();
            sendFast(viewer, own);
        }
    }

    private float serverSeconds(long nanos) {
        return (nanos - clockStartNanos) / 1e9f;
    }

    /** Takes the gear the player asks for (applyGear clamps it); true when the visible back changed. */
    private boolean setGear(ServerPlayer sp, int armor, int headArmor, float armorRatio, float headArmorRatio,
                            float fallReduction, String back) {
        sp.wantArmor = armor;
        sp.wantHeadArmor = headArmor;
        sp.wantArmorRatio = Float.isFinite(armorRatio) ? armorRatio : 0f;
        sp.wantHeadArmorRatio = Float.isFinite(headArmorRatio) ? headArmorRatio : 0f;
        sp.wantFall = Float.isFinite(fallReduction) ? fallReduction : 0f;
        sp.wantBack = back;
        return applyGear(sp);
    }

    /** Team modes put everyone without a team on the smaller one; the others clear the teams. */
    private void setMode(int newMode) {
        mode = newMode;
        for (ServerPlayer p : players.values().toArray()) {
            if (!Network.teams(newMode)) p.info.team = 0;
            else if (p.info.team != 1 && p.info.team != 2) p.info.team = smallerTeam();
        }
    }

    /** The weapon shown in the lobby: the chosen one when it is a real weapon, else the primary. */
    private static int shownWeapon(Network.SelectLoadout loadout) {
        return loadout.shown != 0 && Weapon.getById(loadout.shown).id == loadout.shown ? loadout.shown
                : loadout.primary;
    }

    private int smallerTeam() {
        return teamCount(2) < teamCount(1) ? 2 : 1;
    }

    private static Network.StarDrop starMsg(int id, float[] star) {
        Network.StarDrop msg = new Network.StarDrop();
        msg.id = id;
        msg.x = star[0];
        msg.y = star[1];
        msg.z = star[2];
        return msg;
    }

    /** Starts a health kit: up to KIT_MAX_HEAL, given back by updateRegen at KIT_HEAL_PER_SECOND. */
    private void startKit(ServerPlayer sp, int heal) {
        if (kitRefusal(sp) != null) return;
        sp.kitUsed = true;
        sp.regenLeft = MathUtils.clamp(heal, 0, KIT_MAX_HEAL);
        sp.regenFraction = 0;
        sp.state.regen = sp.regenLeft > 0;
    }

    /** The player loads the map: MatchStart now, the spawn when its MatchLoaded arrives (LOAD_TIMEOUT at most). */
    private void startLoading(ServerPlayer sp) {
        sp.loading = true;
        sp.loadWait = 0;
        sp.respawnTimer = 0;
        sp.state.alive = false;
        Network.MatchStart start = new Network.MatchStart();
        start.map = map;
        start.mode = mode;
        start.timeLimit = timeLimit;
        start.scoreLimit = scoreLimit;
        start.autoAim = autoAim;
        start.timeLeft = Math.max(0, timeLeft);
        start.players = infos();
        if (sp.connection != null) sp.connection.sendTCP(start);
    }

    /**
     * Loads the map and its meshes, adds the bots and sends every human to loading. The meshes are
     * left out when clients are trusted; the bots' navmesh only matters with bots.
     */
    private void startMatch() {
        if (state == Network.STATE_PLAYING) return;
        level = MapData.load(map);
        dropFloatingSpawns(level);
        shotMesh = trustClients ? null : grenadeMesh(level);
        moveCheck = trustClients ? null : MoveCheck.forLevel(level);
        botWorld = bots > 0 ? NavMeshes.forMap(level) : null;
        senses = botWorld == null ? null : new VisibilityCache(botWorld.shootMesh);
        state = Network.STATE_PLAYING;
        matchTime = 0;
        timeLeft = timeLimit;
        score1 = score2 = 0;
        lastForfeit = false;
        warEmpty1 = warEmpty2 = 0;
        sinceProgress = 0;
        progressDirty = false;
        cheatCheckTimer = CHEAT_CHECK_EVERY;
        leavers.clear();
        drops.clear();
        stars.clear();
        resetBomb();
        for (ServerPlayer p : players.values().toArray()) {
            p.lateJoin = false;
            p.info.kills = p.info.deaths = p.info.headshots = 0;
            p.rewards.reset();
            p.rewards.training = training;
            p.stars = p.playerKills = p.playerHeadshots = p.dominating = p.streak = p.playerStreak = 0;
            Arrays.fill(p.weaponKills, 0);
            p.watch = new CheatWatch();
            p.lastKillerId = -1;
        }
        addBots();
        for (ServerPlayer p : players.values().toArray()) {
            p.inMatch = true;
            if (p.info.bot) p.state.alive = false;
            else startLoading(p);
        }
        if (Network.rounds(mode)) startRound();
        Runnable trainingStart = onTrainingStart;
        if (training && trainingStart != null) trainingStart.run();
        sendScore();
        log("Partida em " + map + " (" + modeName(mode) + "), " + humanCount() + " jogadores e " + bots + " bots");
    }

    /** A new round: everyone in the match respawns, and in Bomb the bomb waits at base for team 2. */
    private void startRound() {
        int round = bomb.round + 1;
        resetBomb();
        bomb.round = round;
        bomb.roundLeft = mode == Network.MODE_BOMB ? roundTime : roundsRoundTime;
        bomb.state = mode == Network.MODE_BOMB ? Network.BOMB_DROPPED : Network.BOMB_NONE;
        bombUnclaimed = mode == Network.MODE_BOMB;
        if (mode == Network.MODE_BOMB) placeAtBase();
        for (ServerPlayer p : players.values().toArray()) if (p.inMatch && !p.loading) spawn(p);
        sendBomb();
    }

    private int teamCount(int team) {
        int n = 0;
        for (ServerPlayer p : new IntMap.Values<>(players)) if (p.info.team == team) n++;
        return n;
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

    /**
     * Trail entries run newest first: index 0 is the latest sample and time falls toward the end.
     * Returns false when "when" is older than every sample, and also when it is newer than the
     * latest sample by 0.1s or more.
     */
    private static boolean trailAt(Trail trail, float when, Vector3 out) {
        for (int i = 0; i + 1 < trail.count(); i++) {
            int a = trail.index(i), b = trail.index(i + 1);
            // At or past the newest sample the position is held at that sample and trusted only
            // for 0.1s.
            if (i == 0 && when >= trail.time[a]) {
                out.set(trail.x[a], trail.y[a], trail.z[a]);
                return when - trail.time[a] < 0.1f;
            }
            if (when > trail.time[a] || when < trail.time[b]) continue;
            float span = trail.time[a] - trail.time[b];
            // t runs from the newer sample a (0) to the older b (1). Example: time[a] = 10,
            // time[b] = 9.9, when = 9.95 gives t = 0.5. A zero span gives t = 0 to avoid dividing
            // by zero.
            float t = span <= 0 ? 0 : (trail.time[a] - when) / span;
            out.set(trail.x[a] + (trail.x[b] - trail.x[a]) * t,
                    trail.y[a] + (trail.y[b] - trail.y[a]) * t,
                    trail.z[a] + (trail.z[b] - trail.z[a]) * t);
            return true;
        }
        return false;
    }

    /** Idade do ponto do rastro cujo angulo, visto de (ox, oz), casa com o
     * angulo medido; -1 se nenhum casa nos ultimos 0.6s. */
    private float trailLag(float ox, float oz, float yaw, Trail trail) {
        for (int i = 0; i + 1 < trail.count(); i++) {
            int a = trail.index(i), b = trail.index(i + 1);
            // Stops at the first segment whose newer end is older than 0.6s.
            if (matchTime - trail.time[a] > 0.6f) break;
            float ya = yawTo(ox, oz, trail.x[a], trail.z[a]);
            float yb = yawTo(ox, oz, trail.x[b], trail.z[b]);
            float span = angleDiff(yb, ya), off = angleDiff(yaw, ya);
            float u = Math.abs(span) < 1.0e-4f ? 0f : off / span;
            if (u < -0.05f || u > 1.05f) continue;
            if (Math.abs(off - span * MathUtils.clamp(u, 0f, 1f)) > 0.5f) continue;
            return matchTime - (trail.time[a]
                    + (trail.time[b] - trail.time[a]) * MathUtils.clamp(u, 0f, 1f));
        }
        return -1f;
    }

    private String uniqueName(String base, ServerPlayer who) {
        // Case-insensitive: "x" e "X" nao podem coexistir. Colisao vira
        // "_2", depois "_3"... ignorando o proprio jogador.
        String name = base;
        int serial = 2;
        collide:
        while (true) {
            for (ServerPlayer other : players.values()) {
                if (other == who || other.info.name == null
                        || !other.info.name.equalsIgnoreCase(name)) continue;
                // The counter keeps rising across retries, and the suffix always goes on base, so
                // a second clash gives "_3" and never "_2_3".
                String sfx = "_" + serial++;
                if (base.length() + sfx.length() > 16) {
                    // The base is trimmed so the suffixed name stays at 16 characters. Example: a
                    // 15-char base plus "_2" becomes the first 14 chars plus "_2".
                    name = base.substring(0, 16 - sfx.length()) + sfx;
                } else name = base + sfx;
                continue collide; // re-check o novo nome contra todo mundo
            }
            return name;
        }
    }

    private void update(float dt) {
        tick++;
        updatePings(dt);
        kickUnverified(dt);
        if (state == Network.STATE_ENDED) {
            // Fim de partida: quando o timer acaba, volta pro lobby.
            if ((endTimer -= dt) <= 0) {
                backToLobby();
            }
            return;
        }
        if (state == Network.STATE_LOBBY && clanWar != null) updateWarLobby(dt);
        if (state != Network.STATE_PLAYING) return;
        if (clanWar != null && updateWarForfeit(dt)) return; // W.O.: partida encerrou
        matchTime += dt;
        timeLeft -= dt;

        for (ServerPlayer p : players.values()) {
            checkUdp(p, dt);
            updateRegen(p, dt);
            updateBackRegen(p, dt);
            if (p.spawnProtection > 0) p.spawnProtection -= dt;
            p.state.shielded = p.spawnProtection > 0 && p.state.alive;
            if (p.inMatch && p.state.alive) p.trail.record(matchTime, p.state);
        }
        // Sobre uma copia: o mapa de jogadores pode mudar durante o laco.
        for (ServerPlayer p : new IntMap.Values<ServerPlayer>(players)) {
            if (p.pendingHits.size > 0) pendingHits(p);
            // Resolving hits can end the match, so the loop stops as soon as the state leaves 1.
            if (state != Network.STATE_PLAYING) return;
            if (p.pelletWeapon >= 0 && matchTime - p.creditTime > 1.15f) closePellets(p);
            watchAutoAim(p, dt);
        }
        if ((cheatCheckTimer -= dt) <= 0) {
            cheatCheckTimer = CHEAT_CHECK_EVERY;
            liveCheatCheck();
        }
        if ((sinceProgress += dt) >= PROGRESS_EVERY || (progressDirty && sinceProgress >= PROGRESS_AFTER_KILL)) {
            reportProgress();
        }
        // Round modes ignore timeLeft and end only at the 90-minute cap (5400s). A tie gives 3,
        // except FFA, where the best player decides.
        boolean over = Network.rounds(mode) ? matchTime >= BOMB_MAX_MATCH_SECONDS : timeLeft <= 0;
        if (over) {
            endMatch(score1 > score2 ? 1 : score2 > score1 ? 2
                    : Network.ffa(mode) ? bestPlayerWinner() : Network.WINNER_DRAW);
            return;
        }

        if ((scoreSyncTimer -= dt) <= 0) sendScore();
        updateDrops(dt);
        if (Network.rounds(mode)) {
            updateBomb(dt);
            // The bomb logic can end the match, which must skip bots and snapshots.
            if (state != Network.STATE_PLAYING) return;
        }
        if (senses != null) senses.update(dt, new IntMap.Values<ServerPlayer>(players));
        for (ServerPlayer bot : new IntMap.Values<ServerPlayer>(players)) {
            if (state != Network.STATE_PLAYING) return;
            if (!bot.inMatch) continue;
            if (!bot.state.alive) {
                if (bot.loading) {
                    // Cliente ainda carregando o mapa: espera ate 60s antes
                    // de voltar a contar o respawn.
                    if ((bot.loadWait += dt) < LOAD_TIMEOUT) continue;
                    bot.loading = false;
                }
                // Em modo de rounds com os dois times presentes, o morto
                // espera o proximo round.
                if (Network.rounds(mode) && bothTeamsPresent()) continue;
                if ((bot.respawnTimer -= dt) <= 0) spawn(bot);
                continue;
            }
            if (bot.brain != null) {
                bot.brain.update(dt, botWorld, senses);
                botWeapon(bot, dt);
            } else if (bot.info.bot && botsMove) updateBot(bot, dt);
        }

        if (players.size == 0) return;
        // Two passes with the same filter: the first sizes the array exactly, the second fills it.
        // Changing one filter without the other leaves null slots or overflows the array.
        Network.Snapshot snap = new Network.Snapshot();
        snap.tick = tick;
        int sent = 0;
        for (ServerPlayer p : players.values()) {
            // Em partida, so entra no snapshot quem ja esta na partida.
            if (!p.inMatch && state == Network.STATE_PLAYING) continue;
            sent++;
        }
        snap.players = new Network.PlayerState[sent];
        int at = 0;
        for (ServerPlayer p : players.values()) {
            if (!p.inMatch && state == Network.STATE_PLAYING) continue;
            snap.players[at++] = p.state;
        }
        // Per-player visibility filtering needs shotMesh and a running match. Otherwise everyone
        // gets the full snapshot.
        if (trustClients || revealAll || state != Network.STATE_PLAYING || shotMesh == null)
            sendToAllFast(snap);
        else sendVisibleSnapshots(snap);
    }

    private void updateBackRegen(ServerPlayer player, float dt) {
        float hp = player.back == null ? 0 : player.back.getStat("HPRegen");
        if (hp <= 0 || !player.state.alive || player.state.health >= maxHealth(player)) {
            // Reset at full health, so regen never banks healing for later.
            player.backRegenFraction = 0;
            return;
        }
        player.backRegenFraction += hp * dt;
        // Only whole points heal; the rest carries over. Example: 1.5 HP/s with dt = 0.5 gives
        // 0.75 and no heal. The next tick reaches 1.5, heals 1 and keeps 0.5.
        int whole = (int) player.backRegenFraction;
        if (whole <= 0) return;
        player.backRegenFraction -= whole;
        player.state.health = Math.min(maxHealth(player), player.state.health + whole);
    }

    // Maquina de estados da bomba: 0 carregada, 1 no chao, 2 plantando,
    // 3 desarmando, 4 plantada, 6 desarmada.
    private void updateBomb(float dt) {
        if (bomb.round == 0) return;
        if (roundEndTimer > 0) {
            if ((roundEndTimer -= dt) <= 0) startRound();
            return;
        }
        if (checkElimination()) return;
        if (roundTimeUp(dt)) return;

        // Modo 4: so sincroniza pelo timer.
        if (mode == Network.MODE_ROUNDS) {
            if ((bombSyncTimer -= dt) <= 0) sendBomb();
            return;
        }
        ServerPlayer carrier = players.get(bomb.carrierId);
        boolean synced = false;
        switch (bomb.state) {
            case Network.BOMB_CARRIED:
                if (carrier == null || !carrier.state.alive) {
                    if (carrier != null) bombHolderGone(carrier);
                    else synced = dropLost();
                    break;
                }
                bombAt(carrier);
                if (carrier.bombHolding && nearZone(carrier)) {
                    bomb.state = Network.BOMB_PLANTING;
                    bomb.actorId = carrier.info.id;
                    bomb.progress = 0;
                    actorStart.set(carrier.state.x, carrier.state.y, carrier.state.z);
                    synced = true;
                }
                break;
            case Network.BOMB_DROPPED:
                for (ServerPlayer ct : players.values()) {
                    if (!canCarryBomb(ct)) continue;
                    boolean touching = Vector3.dst(ct.state.x, ct.state.y, ct.state.z,
                            bomb.x, bomb.y, bomb.z) <= BOMB_NEAR;
                    // Whoever dropped the bomb cannot pick it up again until they leave the 2.6
                    // radius once.
                    if (ct.info.id == bombDropper) {
                        if (!touching) bombDropper = -1;
                        continue;
                    }
                    if (touching) {
                        giveBomb(ct);
                        return;
                    }
                }
                break;
            case Network.BOMB_PLANTING:
                if (carrier == null || !carrier.state.alive) {
                    if (carrier != null) bombHolderGone(carrier);
                    else synced = dropLost();
                    break;
                }
                // Planting cancels if the carrier lets go, moves from actorStart or leaves the
                // zone. Progress restarts from 0.
                if (!carrier.bombHolding || movedSinceStart(carrier) || !nearZone(carrier)) {
                    bomb.state = Network.BOMB_CARRIED;
                    bomb.actorId = -1;
                    bomb.progress = 0;
                    synced = true;
                    break;
                }
                bombAt(carrier);
                // Progress is a 0..1 fraction. With bombPlantTime = 3 and dt = 0.1, the plant
                // takes 30 ticks.
                if ((bomb.progress += dt / bombPlantTime) >= 1) {
                    // Returns here and below skip the sync at the end of the switch.
                    plantBomb(carrier);
                    return;
                }
                break;
            case Network.BOMB_PLANTED:
                if ((bomb.timeLeft -= dt) <= 0) {
                    explodeBomb();
                    return;
                }
                for (ServerPlayer ct : players.values()) {
                    if (canDefuse(ct) && ct.bombHolding && nearBomb(ct)) {
                        bomb.state = Network.BOMB_DEFUSING;
                        bomb.actorId = ct.info.id;
                        bomb.progress = 0;
                        actorStart.set(ct.state.x, ct.state.y, ct.state.z);
                        synced = true;
                        break;
                    }
                }
                break;
            case Network.BOMB_DEFUSING:
                // The fuse keeps burning during a defuse and is checked before progress. A defuse
                // that would finish in the same tick as the fuse runs out loses.
                if ((bomb.timeLeft -= dt) <= 0) {
                    explodeBomb();
                    return;
                }
                ServerPlayer def = players.get(bomb.actorId);
                if (def == null || !def.state.alive || !def.bombHolding
                        || movedSinceStart(def) || !nearBomb(def)) {
                    bomb.state = Network.BOMB_PLANTED;
                    bomb.actorId = -1;
                    bomb.progress = 0;
                    synced = true;
                    break;
                }
                if ((bomb.progress += dt / bombDefuseTime) >= 1) {
                    if (!def.info.bot) def.rewards.addScore(7, "DeactiveBomb");
                    bomb.state = Network.BOMB_DEFUSED;
                    // A defuse hands the round to team 1.
                    roundWon(1);
                    return;
                }
                break;
        }
        // Troca de estado manda na hora; o resto sai quando o timer de sync vence.
        if ((bombSyncTimer -= dt) <= 0 || synced) sendBomb();
    }

    // Bot simples: anda ate o alvo e, parado, as vezes escolhe outro.
    private void updateBot(ServerPlayer bot, float dt) {
        Vector3 current = new Vector3(bot.state.x, bot.state.y, bot.state.z);
        float dist = current.dst(bot.target);
        if (dist < 0.2f) {
            bot.state.moving = false;
            // A chance of dt * 0.5 per tick averages about one retarget every 2s while idle.
            if (MathUtils.randomBoolean(dt * 0.5f)) {
                MapData.SpawnPoint point = level.spawnPoints.random();
                // A random spawn point is used only if it is within 12 units and botsNearOwner is
                // off. Otherwise the bot wanders up to 3 units on x and z.
                if (point.position.dst(current) < 12 && !botsNearOwner) bot.target.set(point.position);
                else bot.target.set(current).add(MathUtils.random(-3f, 3f), 0,
                        MathUtils.random(-3f, 3f));
            }
            return;
        }
        Vector3 direction = new Vector3(bot.target).sub(current).nor();
        // Moves at 3 units/s and never past the target.
        float step = Math.min(dist, 3f * dt);
        bot.state.x += direction.x * step;
        bot.state.y += direction.y * step;
        bot.state.z += direction.z * step;
        // atan2 gives radians, and 57.295776 turns them into degrees. Facing -z is yaw 0.
        bot.state.yaw = MathUtils.atan2(-direction.x, -direction.z) * MathUtils.radiansToDegrees;
        bot.state.moving = true;
    }

    // Drops somem quando o ttl acaba; depois, as estrelas.
    private void updateDrops(float dt) {
        // Iterates over a copy, since removeDrop changes the map.
        for (Drop drop : drops.values().toArray()) {
            if ((drop.ttl -= dt) <= 0) removeDrop(drop.msg.id);
        }
        updateStars(dt);
    }

    // A cada 2s atualiza e envia o ping de todos.
    private void updatePings(float dt) {
        if ((pingTimer -= dt) > 0) return;
        pingTimer = 2f;
        Network.PingUpdate update = new Network.PingUpdate();
        update.ids = new int[players.size];
        update.pings = new int[players.size];
        int at = 0;
        for (ServerPlayer q : players.values()) {
            // Players without a connection (bots) send their last stored ping.
            if (q.connection != null) {
                q.connection.updateReturnTripTime();
                q.info.ping = Math.max(0, q.connection.getReturnTripTime());
            }
            update.ids[at] = q.info.id;
            update.pings[at] = q.info.ping;
            at++;
        }
        server.sendToAllTCP(update);
    }

    private void updateRegen(ServerPlayer player, float dt) {
        if (!player.state.regen) return;
        if (!player.state.alive) {
            player.state.regen = false;
            return;
        }
        // Heals at 2.5 HP/s, never more than the regenLeft still owed. Fractions carry over like
        // back regen.
        float step = Math.min(dt * KIT_HEAL_PER_SECOND, player.regenLeft);
        player.regenLeft -= step;
        player.regenFraction += step;
        int whole = (int) player.regenFraction;
        player.regenFraction -= whole;
        player.state.health = Math.min(maxHealth(player), player.state.health + whole);
        if (player.regenLeft <= 0 || player.state.health >= maxHealth(player))
            player.state.regen = false;
    }

    private void updateStars(float dt) {
        if (stars.size == 0) return;
        // A copy of the keys, since stars are removed inside the loop.
        IntArray expired = stars.keys().toArray();
        for (int i = 0; i < expired.size; i++) {
            int id = expired.get(i);
            float[] star = stars.get(id);
            ServerPlayer who = null;
            // A live star with nobody in range stays. An expired star is removed and broadcast
            // with playerId -1.
            if ((star[3] -= dt) > 0) {
                // Coleta decidida pela posicao no servidor: raio de 1.4 no
                // plano e menos de 2 de altura.
                for (ServerPlayer q : players.values()) {
                    // Bots and dead or out-of-match players cannot collect.
                    if (q.info.bot || !q.inMatch || !q.state.alive) continue;
                    float ddx = q.state.x - star[0], ddz = q.state.z - star[2];
                    if (ddx * ddx + ddz * ddz <= STAR_RANGE * STAR_RANGE
                            && Math.abs(q.state.y - star[1]) < 2f) {
                        who = q;
                        break;
                    }
                }
                if (who == null) continue;
                who.stars++;
            }
            stars.remove(id);
            Network.StarPicked msg = new Network.StarPicked();
            msg.id = id;
            msg.playerId = who == null ? -1 : who.info.id;
            server.sendToAllTCP(msg);
        }
    }

    /** Guerra de clas: forfeit por presenca. Lado vazio por mais de
     * forfeitAfter perde por W.O.; humanos do lado surgindo zeram o tempo. */
    private boolean updateWarForfeit(float dt) {
        int h1 = 0, h2 = 0;
        for (ServerPlayer p : players.values()) {
            if (p.info.bot || !p.inMatch) continue;
            if (p.info.team == 1) h1++;
            else if (p.info.team == 2) h2++;
        }
        // Any human on a side resets that side's empty time to 0.
        warEmpty1 = h1 == 0 ? warEmpty1 + dt : 0;
        warEmpty2 = h2 == 0 ? warEmpty2 + dt : 0;
        float grace = clanWar.forfeitAfter;
        if (warEmpty1 < grace && warEmpty2 < grace) return false;
        // Both sides empty past the grace gives 3, no winner.
        int winner = warEmpty1 >= grace && warEmpty2 >= grace ? Network.WINNER_DRAW
                : (warEmpty1 >= grace ? 2 : 1); // lado presente vence por W.O.
        log("Guerra de clas: W.O. (time " + (winner == 1 ? 2 : 1) + " saiu)");
        warEmpty1 = warEmpty2 = 0;
        lastForfeit = true;
        endMatch(winner);
        return true;
    }

    /** Guerra de clas: com todos dentro, conta o countdown e inicia; passado
     * joinWait, inicia se os dois lados tem alguem, senao cancela. */
    private void updateWarLobby(float dt) {
        ClanWarSetup w = clanWar;
        if (warCancelled || warPlayed) return;
        warWait += dt;
        int h1 = 0, h2 = 0, humans = 0;
        for (ServerPlayer p : players.values()) {
            if (p.info.bot) continue;
            humans++;
            if (p.info.team == 1) h1++;
            else if (p.info.team == 2) h2++;
        }
        // The countdown starts once the human count reaches the number of clan-war teams. While it
        // runs, joinWait is not checked.
        if (humans >= w.teams.size() && warCountdown < 0)
            warCountdown = w.countdown;
        if (warCountdown >= 0) {
            // If one side is empty when it runs out, the value drops below 0. The countdown then
            // restarts on a later tick while enough humans are present.
            if ((warCountdown -= dt) <= 0 && h1 > 0 && h2 > 0) {
                warCountdown = -1;
                warPlayed = true;
                startMatch();
            }
            return;
        }
        if (warWait < w.joinWait) return;
        if (h1 > 0 && h2 > 0) {
            log("Guerra de clas: comecando sem todos (" + h1 + " x " + h2 + ")");
            warPlayed = true;
            startMatch();
            return;
        }
        // Cancelled or played only once: the early return above stops any further lobby ticks.
        warCancelled = true;
        log("Guerra de clas cancelada: um dos lados nao entrou");
        Runnable cancel = onClanWarCancel;
        if (cancel != null) cancel.run();
    }

    private boolean waitsForRound(ServerPlayer p) {
        // Only late joiners in round modes with both teams present can be held back.
        if (!Network.rounds(mode) || !p.lateJoin || !bothTeamsPresent()) return false;
        if (bomb.roundWinner != 0) return true; // round atual ja decidido
        for (ServerPlayer o : players.values()) {
            // A living, loaded teammate in the match makes the late joiner wait for the next
            // round.
            if (o != p && o.inMatch && !o.loading
                    && o.state.alive && o.info.team == p.info.team) return true;
        }
        return false;
    }

	static final class AirGrenade {
		static final float GROUND_KEEP = 0.25f;

		static final float STEP = 1f / 50f;
		static final int MAX_BOUNCES = 12;
		static final float RESTITUTION = 0.3f;
		static final float CONTACT_KEEP = 0.85f;
		static final float GRAVITY = 19.62f;
		static final float NEAR = 4f;
		/** Pontos do arco previsto (x,y,z por passo). */
		final float[] arc;
		int arcCount;
		/**
		 * Ricochetes simulados no servidor: posicao (x,y,z), tempo e velocidade de
		 * impacto, 5 floats por batida.
		 */
		final float[] bounce = new float[5 * MAX_BOUNCES];

		int bounces;
		/** 1º impacto estimado */
		final Vector3 impact = new Vector3();
		/** t do 1º impacto, relativo ao throw. -1 = ainda voando */
		float impactTime = -1f;

		/** Velocidade de impacto do 1º contato */
		float impactSpeed;
		final float time;
		/** Origem do arremesso */
		final Vector3 origin;

		/**
		 * Fixa o arco do arremesso contra a geometria do mapa. $arc == null quando nao
		 * ha mapa: plausible() aceita tudo.
		 */
		AirGrenade(float time, Vector3 origin, Vector3 dir, TriangleBvh world) {
			this.time = time;
			this.origin = origin;
			if (world == null) {
				arc = null;
				return;
			}
			// 125 passos + ponto inicial
			arc = new float[3 * 125 + 3];
			final float[] n = new float[3];
			float px = origin.x, py = origin.y, pz = origin.z;
			float vx = dir.x * 20f, vy = dir.y * 20f, vz = dir.z * 20f;
			// Per-step rolling damping, chosen so a full second of rolling (50 steps) scales
			// velocity by exactly 0.25.
			final float damping = (float)Math.pow(GROUND_KEEP, STEP);
			boolean rolling = false; // depois de tocar o chao, a velocidade passa a ser amortecida

			add(px, py, pz);
			for (int s = 1; s <= 125; s++) {
				if (rolling) {
					vx *= damping;
					vy *= damping;
					vz *= damping;
				}
				vy -= GRAVITY * STEP;
				float dx = vx * STEP, dy = vy * STEP, dz = vz * STEP;
				float dlen = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (dlen > 1e-5f) {
					final float t = world.raycastWithNormal(px, py, pz, dx / dlen, dy / dlen, dz / dlen,
							dlen + STEP, n);
					if (t < dlen + STEP) {
						// The grenade stops STEP short of the hit distance, clamped at zero, so it
						// stays outside the surface.
						final float tt = Math.max(0f, t - STEP); // para um pouco antes do contato
						px += dx / dlen * tt;
						py += dy / dlen * tt;
						pz += dz / dlen * tt;
						// Orienta o normal contra a velocidade
						if (n[0] * vx + n[1] * vy + n[2] * vz > 0f) { n[0] = -n[0]; n[1] = -n[1]; n[2] = -n[2]; }

						// Rebote: parte tangencial preservada, parte normal refletida com restituicao
						final float sPre = (float)Math.sqrt(vx * vx + vy * vy + vz * vz); // vel de impacto
						final float vn = vx * n[0] + vy * n[1] + vz * n[2]; // <= 0 batendo
						final float tx = vx - vn * n[0], ty = vy - vn * n[1], tz = vz - vn * n[2];
						// Only hits with a normal speed above 1 lose tangential speed (kept at
						// 85%). Gentle contacts while rolling keep all of it.
						final float keep = (-vn > 1.0f) ? CONTACT_KEEP : 1.0f;
						// The normal part is reversed at 30%. Hitting a floor at vy = -10 leaves
						// vy = 3.
						vx = tx * keep - RESTITUTION * vn * n[0];
						vy = ty * keep - RESTITUTION * vn * n[1];
						vz = tz * keep - RESTITUTION * vn * n[2];
						// A normal with y above 0.5 counts as floor. Rolling is never switched off
						// afterwards.
						if (n[1] > 0.5f) rolling = true; // chao
						// Only the first contact sets impact. Contact at step 40 gives impactTime
						// 0.8 s.
						if (impactTime < 0f) {
							impact.set(px, py, pz);
							impactTime = s * STEP;
							impactSpeed = sPre;
						}
						// So batidas fortes contam como ricochete
						if (-vn > 1.0f && bounces < MAX_BOUNCES) {
							bounces++;
							int k = 5 * (bounces - 1);
							// The stored point is backed 0.05 to 0.3 along the travel direction
							// and lifted 0.05 along the normal, so it sits in front of the
							// surface, not on it.
							float tc = Math.min(0.3f, Math.max(0.05f, tt));
							bounce[k] = px - dx / dlen * tc + n[0] * 0.05f;
							bounce[k + 1] = py - dy / dlen * tc + n[1] * 0.05f;
							bounce[k + 2] = pz - dz / dlen * tc + n[2] * 0.05f;
							bounce[k + 3] = s * STEP;
							bounce[k + 4] = sPre;
						}
						add(px, py, pz);
						// The rest of the step after contact is dropped, and the free-flight
						// advance is skipped.
						continue;
					}
				}
				px += dx;
				py += dy;
				pz += dz;
				add(px, py, pz);
			}
		}

		private void add(float x, float y, float z) {
			// The constructor adds exactly 126 points, so this cap never drops one there.
			if (arcCount * 3 + 2 >= arc.length) return; // teto do arco
			arc[arcCount * 3] = x;
			arc[arcCount * 3 + 1] = y;
			arc[arcCount * 3 + 2] = z;
			arcCount++;
		}

		/**
		 * Explosao plausivel: perto do arco previsto ate o tempo t, ou dentro do raio
		 * que cresce a partir de um ricochete ou de um ponto do arco, com linha livre.
		 */
		boolean plausible(float x, float y, float z, float t, TriangleBvh world) {
			// Without a map, any explosion position is accepted.
			if (arc == null) return true;
			// Only points up to time t plus one are checked. t = 1.0 gives 52 points, capped by
			// arcCount.
			int hi = Math.min(arcCount, (int)(t / STEP) + 2);
			for (int i = 0; i < hi; i++) {
				float dx = arc[i * 3] - x, dy = arc[i * 3 + 1] - y, dz = arc[i * 3 + 2] - z;
				if (dx * dx + dy * dy + dz * dz <= NEAR * NEAR) return true;
			}
			// Raio a partir de cada ricochete, crescendo com o tempo desde a batida
			for (int i = 0; i < bounces; i++) {
				int k = 5 * i;
				float ti = t - bounce[k + 3];
				// Bounces are stored in increasing time, so the first one later than t ends the
				// scan.
				if (ti < 0f) break;
				// The radius grows from 3 by 60% of the impact speed per second, capped at 18.
				// Speed 10, one second later, gives 9.
				final float r = 3f + Math.min(15f, bounce[k + 4] * 0.6f * ti);
				final float ey = bounce[k + 1] - y;
				// An explosion below the bounce point gets its height difference added to the
				// reach.
				final float reach = r + Math.max(0f, ey);
				float dx = bounce[k] - x, dy = ey, dz = bounce[k + 2] - z;
				if (dx * dx + dy * dy + dz * dz > reach * reach) continue;
				// The segment ends 0.15 above the explosion point.
				if (world == null || world.isSegmentClear(bounce[k], bounce[k + 1], bounce[k + 2],
						x, y + 0.15f, z)) return true;
			}
			// Raio a partir de pontos do arco
			for (int i = 0; i < hi; i += 3) {
				float ax = arc[i * 3], ay = arc[i * 3 + 1], az = arc[i * 3 + 2];
				// The radius grows 12 per second from 3 since the point's own time, capped at 18.
				// Point 50 (1.0 s) at t = 1.5 gives 9.
				final float r = 3f + Math.min(15f, 12f * (t - i * STEP));
				final float reach = r + Math.max(0f, ay - y);
				float dx = ax - x, dy = ay - y, dz = az - z;
				if (dx * dx + dy * dy + dz * dz > reach * reach) continue;
				if (world == null || world.isSegmentClear(ax, ay, az, x, y + 0.15f, z)) return true;
			}
			return false;
		}
	}

	/** Mensagem de conta, processada na thread game */
	public void accountMessage(final Object msg) {
		// Queued so the handler runs on the game thread.
		inbox.add(new Runnable() {
			@Override
			public void run () {
				handleAccount(msg);
			}
		});
	}

	public void debugBomb(final String type) {
		inbox.add(new Runnable() { @Override public void run () { handleDebugBomb(type); } });
	}

	public void debugBotRegen() {
		inbox.add(new Runnable() { @Override public void run () { handleDebugBotRegen(); } });
	}

	public void forceStart() {
		inbox.add(new Runnable() {
			@Override
			public void run () {
				handleForceStart();
			}
		});
	}

	// ------------------------------------------------------------------
	// Partida

	public int humanCount() {
		int n = 0;
		for (ServerPlayer pl : players.values())
			if (!pl.info.bot) n++;
		return n;
	}

	/** Teto de velocidade do jogador pela personagem e pela arma; ground usa o teto de agachado. */
	float maxSpeed(ServerPlayer pl, boolean ground) {
		PlayerCharacter ch = PlayerCharacter.findById(pl.info.character);
		float def = (ch != null) ? ch.moveSpeed : 0.5f;
		// A missing character or a non-positive moveSpeed falls back to 5.
		float base = (def > 0f) ? def * 10f : 5f;
		if (ground) {
			base = (ch != null && ch.crouchSpeed > 0f) ? Math.min(base, ch.crouchSpeed * 10f) : 1.5f;
		}
		Weapon w = Weapon.getById(pl.info.weapon);
		float wep = (w != null) ? w.moveSpeed : 0f;
		// The weapon plus bonus multiplier never drops below 0.3.
		float wbonus = Math.max(0.3f, 1f + wep + pl.speedBonus);
		return Math.min(MAX_SPEED, base * wbonus * SPEED_TOLERANCE);
	}

	float maxSpeed(ServerPlayer pl) {
		return maxSpeed(pl, false);
	}

	float maxSpeedOf(int id) {
		ServerPlayer pl = players.get(id);
		return (pl == null) ? 0f : maxSpeed(pl);
	}

	/** Coloca um jogador numa posicao, para testes. */
	public void placeForTest (int id, float x, float y, float z) {
		ServerPlayer pl = players.get(id);
		if (pl == null) return;
		pl.state.x = x;
		pl.state.y = y;
		pl.state.z = z;
		// Teleporting drops the trail, so old samples don't join across the jump.
		pl.clientTime = -1f; // reancora o clock na proxima amostra
		pl.trail.clear();
	}

	public int playerCount() {
		return players.size;
	}

	public void start(int tcpPort, int udpPort) throws IOException {
		// The game thread walks the same catalogue Arrays as the game that hosts it; libGDX's
		// shared iterators can't be used by two threads at once.
		com.badlogic.gdx.utils.Collections.allocateIterators = true;
		Network.register(server);
		server.addListener(new Listener() {
			@Override
			public void connected(Connection connection) {
				// Limita conexoes simultaneas do mesmo endereco remoto
				String address = addressOf(connection);
				// Connections that isLocal reports as local are not limited. Others are
				// refused once 4 from the same address are already open.
				if (address != null && !isLocal(connection)) {
					int same = 0;
					for (Connection other : server.getConnections()) {
						if (other != connection && address.equals(addressOf(other))) same++;
					}
					if (same >= MAX_CONNECTIONS_PER_IP) {
						log("Conexoes demais de " + address + " (" + same + "), recusada");
						connection.close();
						return;
					}
				}
				// Flood entry: [0] is the window start and [1] the packet count in that window.
				flood.put(connection.getID(), new long[]{System.nanoTime(), 0L, System.nanoTime()});
			}

			@Override
			public void disconnected(Connection connection) {
				flood.remove(connection.getID());
				// Removal is queued so it happens on the game thread, after messages already
				// queued.
				inbox.add(() -> removeById(connection.getID()));
			}

			@Override
			public void received(Connection connection, Object o) {
				// Janela de 1 s: acima de 300 pacotes descarta, em 900 desconecta
				long[] flood = GameServer.this.flood.get(connection.getID());
				if (flood != null) {
					long now = System.nanoTime();
					if (now - flood[0] > 1000000000L) {
						flood[0] = now;
						flood[1] = 0L;
					}
					long count = ++flood[1];
					// Packets 301 to 899 in a window are dropped. Packet 900 closes the connection
					// once, and later ones keep being dropped.
					if (count > MAX_MESSAGES_PER_SECOND) {
						if (count == 900L) {
							log("Pacotes demais de " + addressOf(connection) + ", desconectado");
							connection.close();
						}
						return;
					}
				}
				// Messages are handled on the game thread in arrival order.
				inbox.add(() -> handle(connection, o));
			}
		});
		server.start();
		if (training && !dedicated) {
			// Local training binds to loopback only.
			server.bind(new InetSocketAddress("127.0.0.1", tcpPort), new InetSocketAddress("127.0.0.1", udpPort));
		} else {
			server.bind(tcpPort, udpPort);
			if (announceLan) {
				try {
					discovery = new LanDiscovery.Responder(() -> lanInfo(tcpPort));
				} catch (IOException e) {
					log("Sala nao sera anunciada na LAN (porta 27962 ocupada): " + e.getMessage());
				}
			}
		}
		running = true;
		thread = new Thread(() -> loop(), "GameServer");
		// A daemon thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		log("Servidor ouvindo TCP " + tcpPort + " / UDP " + udpPort + " | mapa " + map + " | modo " + modeName(mode));
	}

	public int state() {
		return state;
	}

	public void stop() {
		// The game thread is stopped first, so the training report reads the players alone,
		// before the server stops.
		running = false;
		if (thread != null) {
			thread.interrupt();
			if (thread != Thread.currentThread()) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		if (training && state == Network.STATE_PLAYING) reportTraining(true);
		try {
			Network.RoomClosed closed = new Network.RoomClosed();
			closed.playing = state == Network.STATE_PLAYING;
			server.sendToAllTCP(closed);
			// The pause gives RoomClosed time to go out before server.stop(). Any failure here is
			// ignored, so shutdown always continues.
			Thread.sleep(150L);
		} catch (Exception ignored) {
		}
		if (discovery != null) discovery.close();
		server.stop();
	}

	CheatWatch watchOf(int id) {
		ServerPlayer pl = players.get(id);
		return (pl == null) ? null : pl.watch;
	}

	public static int maxHealth(int character, ConsumerItem back) {
		PlayerCharacter ch = PlayerCharacter.findById(character);
		// Health is clamped to 1..200 and defaults to 100. 150 plus an HPBonus of 24.6 gives 175.
		int base = (ch != null && ch.hp > 0) ? MathUtils.clamp(ch.hp, 1, MAX_CHARACTER_HEALTH) : MAX_HEALTH;
		return base + (back == null ? 0 : Math.round(back.getStat("HPBonus")));
	}

	/** Detecta mira travada num alvo por tempo demais (thread game). */
	private void watchAutoAim (ServerPlayer pl, float delta) {
		// Any case the check doesn't apply to clears the lock entirely.
		if (autoAim || trustClients || pl.info.bot || pl.connection == null || !pl.inMatch || !pl.state.alive
			|| state != Network.STATE_PLAYING) {
			pl.lockTime = 0f;
			pl.lockTarget = -1;
			pl.lockCounted = false;
			return;
		}

		final float x = pl.state.x, z = pl.state.z, yaw = pl.state.yaw;

		// Alvo atual: segue enquanto a mira acompanha a posicao atrasada dele
		ServerPlayer tgt = (pl.lockTarget < 0) ? null : players.get(pl.lockTarget);
		if (tgt != null && lockCandidate(pl, tgt)) {
			final float off = screenTurn(x, z, tgt.trail);
			final boolean onScreen = off >= LOCK_MIN_TURN && off <= LOCK_MAX_TURN;
			if (trailAt(tgt.trail, matchTime - pl.lockLag, lockPos)) {
				final float onX = yawTo(x, z, lockPos.x, lockPos.z);
				// Aim must be within 0.5 degrees of the target's lag-delayed position.
				if (Math.abs(angleDiff(yaw, onX)) <= LOCK_DEGREES) {
					if (onScreen) pl.lockTime += delta;

					// Ajusta aos poucos o atraso estimado
					final float lag = trailLag(x, z, yaw, tgt.trail);
					// The lag estimate moves 10% toward a new reading, and only when that reading
					// is within 0.05 of it.
					if (lag >= 0f && Math.abs(lag - pl.lockLag) < 0.05f) pl.lockLag += (lag - pl.lockLag) * 0.1f;

					// A streak is counted once per lock, when on-screen lock time reaches 0.6 s.
					if (pl.lockTime >= LOCK_MIN_SECONDS && !pl.lockCounted) {
						pl.lockCounted = true;
						pl.watch.lockStreaks++;
					}
					return;
				}
			}
			// A target still on screen keeps its lock and accumulated time even when aim drifts.
			// Only leaving the 8 to 30 range starts a new search.
			if (!onScreen) return;
		}

		// Procura um novo alvo
		pl.lockTime = 0f;
		pl.lockTarget = -1;
		pl.lockCounted = false;
		final boolean teams = Network.teams(mode);
		IntMap.Values<ServerPlayer> vis = new IntMap.Values<>(players);
		while (vis.hasNext()) {
			ServerPlayer o = vis.next();
			// The first eligible enemy found becomes the target. Teammates are skipped only in
			// team modes.
			if (o == pl || (teams && o.info.team == pl.info.team)) continue;
			if (!lockCandidate(pl, o)) continue;
			final float off = screenTurn(x, z, o.trail);
			if (off < LOCK_MIN_TURN || off > LOCK_MAX_TURN) continue;
			final float lag = trailLag(x, z, yaw, o.trail);
			if (lag < 0f) continue;
			pl.lockTarget = o.info.id;
			pl.lockLag = lag;
			return;
		}
	}

	private void watchKill (ServerPlayer killer, ServerPlayer victim, int weaponId, boolean headshot) {
		CheatWatch.Kill kill = new CheatWatch.Kill();
		kill.time = matchTime;
		kill.victim = victim.info.name;
		kill.victimBot = victim.info.bot;
		Weapon w = Weapon.getById(weaponId);
		kill.weapon = (w == null) ? String.valueOf(weaponId) : w.name;
		kill.distance = Vector3.dst(killer.state.x, killer.state.y, killer.state.z,
			victim.state.x, victim.state.y, victim.state.z);
		kill.headshot = headshot;
		kill.flick = killer.watch.flick(matchTime, killer.state.yaw, killer.state.pitch, CheatWatch.FLICK_WINDOW);
		// Seconds the victim lived since its last spawn.
		kill.victimAlive = matchTime - victim.spawnTime;
		killer.watch.kill(kill);
	}

	/** Indice da categoria de kill da arma em WEAPON_KILL_CATEGORIES, ou -1. */
	private static int weaponKillType (Weapon w) {
		if (w == null) return -1;
		// Melee and grenade flags override the weapon's category.
		String category = w.isMelee ? "Melee" : w.isGrenade ? "Grenade" : w.category;
		for (int i = 0; i < AccountNetwork.WEAPON_KILL_CATEGORIES.length; i++)
			if (AccountNetwork.WEAPON_KILL_CATEGORIES[i].equals(category)) return i;
		return -1;
	}

	private AccountNetwork.MatchEntry withWatch (AccountNetwork.MatchEntry entry, ServerPlayer pl) {
		fillWatch(entry, pl, true);
		return entry;
	}

	/** Yaw em graus de (x,z) olhando para (toX,toZ). */
	private static float yawTo (float x, float z, float toX, float toZ) {
		// Facing -Z is 0 degrees, and a target along +X is -90.
		return MathUtils.atan2(-(toX - x), -(toZ - z)) * MathUtils.radiansToDegrees;
	}

	private void reportTraining() {
		reportTraining(false);
	}

	/** Linha de visao do olho de viewer ate target. */
	private boolean lineOfSight (ServerPlayer viewer, ServerPlayer target) {
		Network.PlayerState from = viewer.state;
		Network.PlayerState to = target.state;
		return lineOfSight(from.x, from.y + eyeHeight(from), from.z, to.x, to.y, to.z, playerHeight(to));
	}

	/** Line from the eye (ox, oy, oz) to the head, chest or knees of a body of this height at (tx, ty, tz). */
	private boolean lineOfSight (float ox, float oy, float oz, float tx, float ty, float tz, float height) {
		TriangleBvh walls = shotMesh;
		if (walls == null) return true;
		for (float up : new float[] {height - 0.15f, height * 0.6f, 0.5f})
			if (walls.isSegmentClear(ox, oy, oz, tx, ty + up, tz)) return true;
		return false;
	}

	private boolean acceptMove (Connection connection, ServerPlayer pl, float x, float y, float z, float clientTime) {
		return acceptMove(connection, pl, x, y, z, clientTime, false);
	}

	private void spawn (ServerPlayer pl) {
		spawn(pl, 0);
	}

	/**
	 * Puts the player on a spawn point of its team (a bot on one of the navmesh, or next to the
	 * owner with botsNearOwner), full and protected for spawnProtectionSeconds. keptWeapon goes in
	 * the PlayerSpawn for the client to hold.
	 */
	private void spawn (ServerPlayer pl, int keptWeapon) {
		Network.PlayerState s = pl.state;
		ServerPlayer owner = players.get(ownerId);
		Array<MapData.SpawnPoint> points = level == null ? null : level.getSpawnPoints(Network.teams(mode) ? pl.info.team : 0);
		if (points != null && pl.info.bot && botWorld != null) points = onNavMesh(points);
		if (pl.info.bot && botsNearOwner && owner != null && owner.state.alive) {
			s.x = owner.state.x + MathUtils.random(-2f, 2f);
			s.y = owner.state.y;
			s.z = owner.state.z + MathUtils.random(-2f, 2f);
			s.yaw = owner.state.yaw;
		} else if (points != null && points.notEmpty()) {
			MapData.SpawnPoint point = points.random();
			s.x = point.position.x;
			s.y = point.position.y;
			s.z = point.position.z;
			s.yaw = point.rotation;
		}
		s.pitch = 0;
		s.alive = true;
		s.crouch = s.moving = s.regen = false;
		s.health = maxHealth(pl);
		pl.armor = pl.maxArmor;
		pl.headArmor = pl.maxHeadArmor;
		s.armor = pl.maxArmor;
		s.headArmor = pl.maxHeadArmor;
		pl.loading = false;
		pl.kitUsed = false;
		pl.regenLeft = 0;
		pl.respawnTimer = 0;
		pl.spawnProtection = spawnProtectionSeconds;
		pl.spawnTime = matchTime;
		pl.clientTime = -1f;
		pl.riseBudget = RISE_BURST;
		pl.falling = false;
		pl.peakY = s.y;
		pl.air.reset();
		pl.trail.clear();
		pl.pendingHits.clear();
		pl.grenadesThrown = 0;
		pl.grenadesInAir.clear();
		pl.primary = pl.loadoutPrimary;
		pl.primaryMagazine = pl.primaryReserve = -1;
		pl.picked = 0;
		pl.ammo.clear();
		pl.hitsSinceReload.clear();
		pl.target.set(s.x, s.y, s.z);
		if (pl.gun != null) pl.gun.reset();
		if (pl.brain != null) pl.brain.initialize();
		Network.PlayerSpawn msg = new Network.PlayerSpawn();
		msg.id = pl.info.id;
		msg.x = s.x;
		msg.y = s.y;
		msg.z = s.z;
		msg.yaw = s.yaw;
		msg.health = s.health;
		msg.armor = s.armor;
		msg.headArmor = s.headArmor;
		msg.keptWeapon = keptWeapon;
		msg.tick = tick;
		server.sendToAllTCP(msg);
		if (bombUnclaimed && mode == Network.MODE_BOMB && canCarryBomb(pl)) giveBomb(pl);
	}


	private static class ServerPlayer implements VisibilityCache.Player {
		float armor;
		float armorRatio;
		ConsumerItem back;
		float backRegenFraction;
		boolean bombHolding;
		BotController brain;
		long budgetNanos;
		int chatCount;
		long chatWindowNanos;
		float clockRef;
		float clockSlack;
		float clockWarmupUntil;
		Connection connection;
		int creditWeapon;
		int dominating;
		float fallReduction;
		boolean falling;
		ConsumerItem.ItemStats gearCap;
		int grenadesThrown;
		WeaponState gun;
		float headArmor;
		float headArmorRatio;
		int hitCredits;
		boolean inMatch;
		boolean kitUsed;
		long lastCorrectionNanos;
		long lastMoveNanos;
		long lastMoveRejectNanos;
		long lastShotNanos;
		boolean lateJoin;
		float loadWait;
		boolean loading;
		int loadoutPrimary;
		boolean lockCounted;
		float lockLag;
		float lockTime;
		int maxArmor;
		int maxHeadArmor;
		float moveBudget;
		IntSet ownedCharacters;
		Set<String> ownedGear;
		IntSet ownedWeapons;
		float peakY;
		float pelletSpread;
		int picked;
		int playerHeadshots;
		int playerKills;
		int playerStreak;
		int primary;
		float regenFraction;
		float regenLeft;
		long reloadUntilNanos;
		int reloadWeapon;
		float respawnTimer;
		float riseBudget;
		float shotBudget;
		long shotBudgetNanos;
		float spawnProtection;
		float spawnTime;
		float speedBonus;
		int stars;
		int streak;
		boolean tcpFallback;
		long token;
		float unverifiedTime;
		float updateSilence;
		boolean verified;
		int wantArmor;
		float wantArmorRatio;
		String wantBack;
		float wantFall;
		int wantHeadArmor;
		float wantHeadArmorRatio;
		final Network.PlayerInfo info = new Network.PlayerInfo();
		final Network.PlayerState state = new Network.PlayerState();
		final HitRate hitRate = new HitRate();
		CheatWatch watch = new CheatWatch();
		float clientTime = -1f;
		float lastShotTime = -100f;
		final IntFloatMap visibleUntil = new IntFloatMap();
		final IntIntMap hitsSinceReload = new IntIntMap();
		final Trail trail = new Trail();
		float creditTime = -100f;
		final IntMap<int[]> ammo = new IntMap<>();
		final Array<PendingHit> pendingHits = new Array<>();
		int pelletWeapon = -1;
		final MoveCheck.Air air = new MoveCheck.Air();
		final IntIntMap pelletHits = new IntIntMap();
		final IntFloatMap pelletDist = new IntFloatMap();
		int lockTarget = -1;
		final Array<AirGrenade> grenadesInAir = new Array<>();
		final Vector3 target = new Vector3();
		int primaryMagazine = -1;
		int primaryReserve = -1;
		final MatchStats rewards = new MatchStats();
		int lastKillerId = -1;
		final int[] weaponKills = new int[AccountNetwork.WEAPON_KILL_CATEGORIES.length];
		final IntSet damagedBy = new IntSet();

		@Override
		public Network.PlayerState state () {
			return state;
		}

		@Override
		public int team () {
			return info.team;
		}
	}
}
