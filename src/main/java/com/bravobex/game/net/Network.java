/*
 * Holds the multiplayer wire contract that both ends share: fixed ports, tick rate, protocol
 * number, and the integer codes for room state, game mode, bomb state, and player action. Small
 * static helpers sort the mode codes into teams, free-for-all, melee-only, and round-based, and
 * they also format display names and clan tags. Each message is a plain nested class with public
 * fields and a no-argument constructor, which Kryo needs in order to rebuild it. Both ends must
 * call register before any traffic flows, because the order of registration gives each class its
 * id.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;

import unnamed.Weapon;

/**
 * Contrato único do multiplayer. Servidor e cliente importam DAQUI — é a
 * verdade das mensagens e o registro de serialização (a ordem do {@code register}
 * define o id de cada classe no Kryo: ambos os lados DEVEM ter o mesmo jar/ordem).
 *
 * Tudo by-value (campos públicos) para o KryoNet serializar via reflexão.
 */
public final class Network {

    /**
     * The class is never instantiated; it only holds constants, static helpers and nested message
     * types.
     */
    private Network() { }

    public static final int TCP_PORT = 27960;
    public static final int UDP_PORT = 27961;
    /** Tick da simulação. */
    public static final int TICK_RATE = 30;
    // Versão do PROTOCOLO (campos/enums/estados das mensagens).
    public static final int PROTOCOL_VERSION = 36;

    // === estado da sala / partida ===
    public static final int STATE_LOBBY = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_ENDED = 2;

    // === modos ===
    public static final int MODE_TEAM_DEATHMATCH = 0;
    /**
     * The codes are not declared in numeric order (KNIFE = 3 comes before BOMB = 2), but together
     * they still fill the range 0 to 4 with no gaps.
     */
    public static final int MODE_FREE_FOR_ALL = 1;
    /** MODO FACA: melee-only, todo-contra-todo. */
    public static final int MODE_KNIFE = 3;
    public static final int MODE_BOMB = 2;
    public static final int MODE_ROUNDS = 4;

    /**
     * Every valid mode is either a team mode or an FFA mode, never both: 0, 2 and 4 are team modes
     * here, and 1 and 3 are FFA modes in ffa.
     */
    public static boolean teams(int mode) {
        return mode == MODE_TEAM_DEATHMATCH || mode == MODE_BOMB || mode == MODE_ROUNDS;
    }

    /** Todo-contra-todo (sem aliados): FFA ou FACA. */
    public static boolean ffa(int mode) { return mode == MODE_FREE_FOR_ALL || mode == MODE_KNIFE; }

    /** Modo só-faca. */
    public static boolean meleeOnly(int mode) { return mode == MODE_KNIFE; }

    /** Modo por rodadas (Bomba/Rodadas). */
    public static boolean rounds(int mode) { return mode == MODE_BOMB || mode == MODE_ROUNDS; }

    /**
     * This range check depends on the codes running 0 to 4 without gaps. For example, 5 is
     * rejected and 3 (knife) is accepted. A new mode code above MODE_ROUNDS needs this bound
     * moved.
     */
    public static boolean validMode(int mode) { return mode >= 0 && mode <= MODE_ROUNDS; }

    /** Nome de exibição do jogador: "[TAG] nome" quando há tag do clã, senão só o nome. */
    public static String displayName(PlayerInfo p) {
        // A null player gives "?" rather than throwing.
        if (p == null) return "?";
        // A null or empty clan gives the bare name, so clan "ABC" with name "Rex" gives "[ABC]
        // Rex", and clan "" gives "Rex". A null name is not checked, so it becomes "null" inside
        // the tag form or is returned as null otherwise.
        return (p.clan == null || p.clan.isEmpty()) ? p.name : ("[" + p.clan + "] " + p.name);
    }
    /** Tag do clã limpa: 2–5 chars A–Z/0–9 (upper-case), senão "" (sem clã). */
    public static String cleanClanTag(String c) {
        // The pattern must match the whole string and nothing here converts to upper case. So
        // "abc" gives "", "ABCDEF" (6 characters) gives "", "A" gives "", null gives "", and only
        // a string like "AB12" comes back unchanged.
        return (c != null && c.matches("[A-Z0-9]{2,5}")) ? c : "";
    }

    // === bomba (MODE_BOMB) ===
    /** BombState.state */
    public static final int BOMB_CARRIED = 0;
    public static final int BOMB_DROPPED = 1;
    public static final int BOMB_PLANTING = 2;
    public static final int BOMB_DEFUSING = 3;
    public static final int BOMB_PLANTED = 4;
    public static final int BOMB_EXPLODED = 5;
    public static final int BOMB_DEFUSED = 6;
    /**
     * BOMB_NONE sits after the terminal states, so the values 0 to 6 keep their meanings if it is
     * moved or removed.
     */
    public static final int BOMB_NONE = 7;

    public static final int WINNER_DRAW = 3;

    public static final int FALL_WEAPON = -2;

    /** PlayerAction.type */
    public static final int ACTION_RELOAD = 1;
    public static final int ACTION_MELEE = 2;
    public static final int ACTION_MELEE_HEAVY = 3;

    // ======================= handshake =======================

    public static class JoinRequest {
        /**
         * The sender builds this object, so the value comes from the sender's own PROTOCOL_VERSION
         * at construction. The receiver can then compare it with its own value.
         */
        public int protocol = PROTOCOL_VERSION;
        public String name;
        public String clan;
        public int character;
        public int platform;
        public boolean vip;
        public int vipLevel;
        /**
         * The -1 default separates "no primary chosen" from weapon id 0.
         */
        public int primary = -1;
        public int weapon;
        public String back;
        public int armor;
        public int headArmor;
        public float armorRatio;
        public float headArmorRatio;
        public float fallReduction;
        public int level = 1;
        /**
         * The default is "" rather than null, so a request built without a password still carries
         * a non-null string.
         */
        public String password = "";
    }

    public static class JoinResponse {
        public boolean accepted;
        public int yourId;
        public String reason;
        /** Token de sessão do servidor. */
        public long token;
        // estado da sala no join
        public int state;      // STATE_*
        public int mode;       // MODE_*
        public String map;
        public int scoreLimit;
        public String[] teamNames;
        public float timeLeft;
        public int timeLimit;
        public PlayerInfo[] players;
        public int maxPlayers;
        public int ownerId;
        public String roomName;
        public int accountRoomId;
        public boolean needPassword;
        /**
         * This defaults to true, the same as LobbyState, LobbySettings and MatchStart. A message
         * built without setting it therefore has auto-aim on.
         */
        public boolean autoAim = true;
    }

    /** Presença de um jogador (lobby e placar). */
    public static class PlayerInfo {
        public int id;
        public String name;
        public String clan;
        public int character;
        /**
         * The -1 default marks an unset platform, unlike JoinRequest.platform, which defaults to
         * 0.
         */
        public int platform = -1;
        public boolean vip;
        public int vipLevel;
        public int level = 1;
        public int weapon;
        public String back;
        public int team;
        public int kills, deaths, headshots;
        public boolean ready;
        public int ping;
        public boolean bot;
    }

    public static class PlayerLeft {
        public int id;
        public boolean kicked;
    }

    public static class PlayerUpdate {
        public int seq;
        public float time;
        public float x, y, z;
        public float yaw, pitch;
        public boolean crouch, moving;
        public int primary;
        public int primaryMagazine, primaryReserve;
    }

    public static class LobbyState {
        public int state;        // STATE_*
        public int mode;         // MODE_*
        public String map;
        public int ownerId;
        public String roomName;
        /**
         * These are three separate int fields declared on one line. Kryo still serializes each one
         * on its own.
         */
        public int maxPlayers;  public int scoreLimit;  public int timeLimit;
        public PlayerInfo[] players;
        public boolean autoAim = true;
    }

    /** Jogador alterna "pronto". */
    public static class SetReady {
        public boolean ready;
    }

    public static class SetTeam {
        public int team;
    }

    public static class LobbySettings {
        public String map;
        public int mode, timeLimit, scoreLimit;
        public boolean autoAim = true;
    }

    /**
     * This message has no fields and carries meaning only by its type. It still needs its own
     * registration so that it gets a class id.
     */
    public static class StartMatch {
    }

    // ======================= estados =======================

    /** Estado de UM jogador no snapshot. */
    public static class PlayerState {
        public int id;
        public float x, y, z;
        public float yaw, pitch;
        public boolean crouch, alive;
        public int health, armor, headArmor;
        public boolean moving;
        public boolean regen;
        public boolean shielded;
    }

    public static class Snapshot {
        public int tick;
        /**
         * Serializing this array needs PlayerState[] registered as well as PlayerState, and both
         * are registered.
         */
        public PlayerState[] players;
    }

    // ======================= jogador → servidor =======================

    public static class ShotFired {
        public int playerId;
        public float ox, oy, oz, dx, dy, dz;  // origem e direção do raio
        public int weapon;
    }

    public static class HitClaim {
        public int targetId;
        public int weapon;
        public float distance;
        public boolean headshot;
        public boolean heavy;
    }

    public static class FallDamage {
        public int damage;
    }

    public static class PlayerDamaged {
        public int targetId;
        public int attackerId;
        public int health, armor, headArmor;
    }

    public static class PlayerKilled {
        public int killerId;
        public int victimId;
        public int weapon;
        public boolean headshot;
        public int killerHealth, killerArmor, killerMaxArmor;
        public boolean revenge;
        /**
         * The int[] type of this field is why int[] is registered first in register(Kryo).
         */
        public int[] assists;
    }

    public static class PlayerSpawn {
        public int id;
        public float x, y, z, yaw;
        public int health, armor, headArmor;
        public int keptWeapon;
        public int tick;
    }

    public static class ScoreUpdate {
        public int team1, team2;
        public int winner;
        public float timeLeft;
    }

    public static class ChatMessage {
        public int playerId;
        public String text;
    }

    public static class ChangeWeapon {
        public int playerId;
        public int weapon;
    }

    public static class SetLevel {
        public int level;
    }

    public static class GrenadeThrow {
        public int playerId;
        public float x, y, z;     // origem
        public float dx, dy, dz;  // direção
    }

    public static class GrenadeExplode {
        public int playerId;
        public float x, y, z;
    }

    public static class WeaponDrop {
        public int id;
        public int weapon;
        public float x, y, z;
        public float yaw;
        public int magazine, reserve;
    }

    public static class WeaponDropRemoved {
        public int id;
    }

    public static class PickWeapon {
        public int dropId;
        public int primary;
        public int magazine, reserve;
    }

    public static class WeaponPicked {
        public int weapon;
        public int magazine, reserve;
        public int dropId;
    }

    public static class SelectLoadout {
        public int primary;
        public int shown;
        /**
         * A null weapon maps to id 0 on either slot. For example, passing null together with a
         * weapon of id 7 gives primary = 0 and shown = 7.
         */
        public static SelectLoadout of(Weapon primaryWeapon, Weapon shownWeapon) {
            SelectLoadout s = new SelectLoadout();
            s.primary = primaryWeapon == null ? 0 : primaryWeapon.id;
            s.shown = shownWeapon == null ? 0 : shownWeapon.id;
            return s;
        }
    }

    public static class SetGear {
        public String back;
        public int armor;
        public int headArmor;
        public float armorRatio, headArmorRatio;
        public float fallReduction;
    }

    public static class RoomClosed {
        public boolean playing;
    }

    public static class UseHealthKit {
        public int heal;
    }

    public static class StarDrop {
        public int id;
        public float x, y, z;
    }
    public static class StarPicked {
        public int id;
        /**
         * The -1 default means no player is set, unlike id, which defaults to 0.
         */
        public int playerId = -1;
    }

    public static class KickPlayer {
        public int id;
    }

    public static class Kicked {
        public String reason;
    }

    public static class SetPosition {
        public float x, y, z;
    }

    // ======================= por rodadas =======================

    public static class JoinMatch {
    }
    public static class MatchLoaded {
    }

    public static class BombState {
        public int state;           // BOMB_*
        /**
         * Both ids default to -1, meaning no carrier and no actor, so a fresh BombState never
         * points at the player with id 0.
         */
        public int carrierId = -1;
        public int actorId = -1;
        public float x, y, z;
        public float timeLeft;
        public float roundLeft;
        public float progress;
        public int round;
        public int roundWinner;
    }

    public static class BombUse {
        public boolean holding;
    }

    public static class PlayerAction {
        public int playerId, type;  // type = Network.ACTION_*
        public int combo;
    }

    public static class PingUpdate {
        public int[] ids;
        public int[] pings;
    }

        public static class BombDrop {
    }

    public static class NetFallback {
    }

    // ======================= registro de serialização =======================
    //
    // A ORDEM desta lista define o id de cada classe no Kryo, então DEVE ser idêntica
    // no servidor e no cliente.
    public static void register(EndPoint endPoint) {
        // This reads the endpoint's Kryo and sends it through the same registration sequence, so
        // servers and clients both use one ordering.
        register(endPoint.getKryo());
    }

    /**
     * Each register call takes the next free id, so inserting a line in the middle moves the id of
     * every class after it. Adding a class at the end keeps the earlier ids.
     */
    public static void register(Kryo kryo) {
        // The primitive arrays come first because several messages carry them: int[] in
        // PlayerKilled.assists, PingUpdate and PlayerReward.
        kryo.register(int[].class);
        kryo.register(float[].class);
        // conexão/sala
        kryo.register(JoinRequest.class);
        kryo.register(JoinResponse.class);
        kryo.register(PlayerInfo.class);
        // Array types are registered apart from their element class. PlayerInfo[] is needed by
        // JoinResponse, LobbyState, MatchStart and MatchEnd.
        kryo.register(PlayerInfo[].class);
        kryo.register(PlayerLeft.class);
        kryo.register(PlayerUpdate.class);
        // loop de jogo
        kryo.register(PlayerState.class);
        kryo.register(PlayerState[].class);
        kryo.register(Snapshot.class);
        kryo.register(ShotFired.class);
        kryo.register(HitClaim.class);
        kryo.register(FallDamage.class);
        kryo.register(PlayerDamaged.class);
        kryo.register(PlayerKilled.class);
        kryo.register(PlayerSpawn.class);
        kryo.register(ScoreUpdate.class);
        kryo.register(ChatMessage.class);
        kryo.register(ChangeWeapon.class);
        kryo.register(SetLevel.class);
        kryo.register(GrenadeThrow.class);
        kryo.register(GrenadeExplode.class);
        // sala / lobby
        kryo.register(LobbyState.class);
        kryo.register(SetReady.class);
        kryo.register(SetTeam.class);
        kryo.register(LobbySettings.class);
        kryo.register(StartMatch.class);
        // início/fim de partida
        kryo.register(MatchStart.class);
        kryo.register(MatchEnd.class);
        kryo.register(PlayerReward.class);
        kryo.register(PlayerReward[].class);
        // ações remotas e ping
        kryo.register(PlayerAction.class);
        kryo.register(PingUpdate.class);
        // drop/pickup de armas
        kryo.register(WeaponDrop.class);
        kryo.register(WeaponDrop[].class);
        kryo.register(WeaponDropRemoved.class);
        kryo.register(PickWeapon.class);
        kryo.register(WeaponPicked.class);
        kryo.register(SelectLoadout.class);
        kryo.register(SetGear.class);
        kryo.register(RoomClosed.class);
        kryo.register(UseHealthKit.class);
        kryo.register(Kicked.class);
        kryo.register(SetPosition.class);
        // por rodadas
        kryo.register(JoinMatch.class);
        kryo.register(MatchLoaded.class);
        kryo.register(BombState.class);
        kryo.register(BombUse.class);
        kryo.register(StarDrop.class);
        kryo.register(StarPicked.class);
        kryo.register(KickPlayer.class);
        kryo.register(NetFallback.class);
        // String[] is needed for JoinResponse.teamNames. Because it comes late in the list, its id
        // follows all the message classes before it.
        kryo.register(String[].class);
        kryo.register(BombDrop.class);
        // This is called only after every class above has been registered on this Kryo.
        NetGuard.protect(kryo);
    }

    public static class MatchStart {
        public String map;
        public int mode, timeLimit, scoreLimit;
        public boolean autoAim = true;
        public float timeLeft;
        public PlayerInfo[] players;
    }

    public static class MatchEnd {
        public float duration;
        public PlayerInfo[] players;
        public PlayerReward[] rewards;
        /**
         * This carries the same team1 and team2 totals and winner field as ScoreUpdate. The winner
         * can hold WINNER_DRAW.
         */
        public int team1, team2;
        public int winner;
    }

    public static class PlayerReward {
        public int playerId;
        public int result;
        /**
         * There are four separate int arrays per reward. Each one is serialized through the int[]
         * registration.
         */
        public int[] xp, coin, cash, count;
    }
}
