package com.bravobex.game.net;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BiConsumer;
import unnamed.ConsumerItem;
import unnamed.LevelInfo;
import unnamed.Localizer;
import unnamed.MapData;
import unnamed.TriangleBvh;
import unnamed.Weapon;

/** Authoritative game server for one room. */
public class GameServer {
    /**
     * Per-connection write buffer of 64 KiB and object buffer of 16 KiB; a message that serializes
     * larger than the object buffer cannot be sent.
     */
    private final Server server = new Server(1 << 16, 1 << 14, new NetGuard.Serialization());
    private final IntMap<ServerPlayer> players = new IntMap<>();
    private volatile int state = 0;
    private float matchTime;
    /** Account room this server answers for. */
    public volatile int accountRoomId;
    /** Player id of the room owner, or -1. Only the owner changes the settings
     * and starts the match. */
    private int ownerId = -1;
    /** Current game mode. */
    public volatile int mode;
    /** Current map. */
    public volatile String map;
    /** Collision mesh handed to thrown grenades when clients are not trusted. */
    private TriangleBvh shotMesh;
    /** Clan war roster, or null: when set, each account's team comes from it
     * and accounts outside it are disconnected. */
    public volatile ClanWarSetup clanWar;
    /** Score that ends the match. */
    public int scoreLimit;
    /** Match time limit in seconds. */
    public int timeLimit = 600;
    /** Player cap; follows the mode's cap when the mode changes. */
    public int maxPlayers = 10;
    /** Training match; copied into the rewards of each player who joins late. */
    public boolean training;

    /** When set, the server skips its checks on the clients' ammo, timing and aim. */
    public boolean trustClients = false;
    /** Automatic aim assistance, set by the room owner. */
    public volatile boolean autoAim = true;
    /** When set, the bots spawn together with the owner. */
    public boolean botsNearOwner;

    private static class Drop {
        final Network.WeaponDrop msg = new Network.WeaponDrop();
        float ttl;
    }
    /** Weapon drops on the ground. */
    private final IntMap<Drop> drops = new IntMap<>();
    /** Bomb state, sent to late joiners in round modes. */
    private final Network.BombState bomb = new Network.BombState();
    /** Collectible stars by id. */
    private final IntMap<float[]> stars = new IntMap<>();

    /**
     * Called with each kit request and whether it was accepted, after the kit has started or been
     * refused. It may be null.
     */
    public volatile BiConsumer<AccountNetwork.MemberKit, Boolean> onKitDecided;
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
            if (state != 1) sendLobby();
        }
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
                && state == 0) {
            Network.LobbySettings set = (Network.LobbySettings) message;
            if (MapData.isPlayableMap(set.map)) map = set.map;
            if (set.scoreLimit > 0) scoreLimit = MathUtils.clamp(set.scoreLimit, 1, 500);
            if (set.timeLimit > 0) timeLimit = MathUtils.clamp(set.timeLimit, 60, 3600);
            // Bomb só vale em mapa com bomb site.
            int newMode = set.mode == 2 && !LevelInfo.findLevel(map).hasBomb()
                    ? 0 : set.mode;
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
                && state == 0) {
            // The owner starts the match only once every other human marked ready.
            for (ServerPlayer other : players.values())
                if (other != sp && !other.info.bot && !other.info.ready) return;
            startMatch();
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
            sp.shotBudget = Math.min(cadence + 0.3f, sp.shotBudget + elapsedSeconds * 1.1f);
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
            int[] ammo = isGun(firedWeapon.onlineId) && !trustClients ? ammo(sp, firedWeapon) : null;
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
                    (sp.creditWeapon == firedWeapon.onlineId ? sp.hitCredits : 0)
                            + salvo);
            sp.creditWeapon = firedWeapon.onlineId;
            sp.creditTime = matchTime;
            // Pellets of the previous salvo are closed first
            if (sp.pelletWeapon >= 0) closePellets(sp);
            if (firedWeapon.bulletsPerShoot > 1 && !trustClients) {
                // The minimum spread of this salvo follows the weapon, the
                // movement and the gear of the moment.
                sp.pelletWeapon = firedWeapon.onlineId;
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
                applyDamage(sp, sp, Math.min(relayed, maxHealth(sp)), -2, false);
        } else if (message instanceof Network.ChangeWeapon) {
            // Only real weapon ids; the bomb only for its carrier
            Network.ChangeWeapon change = (Network.ChangeWeapon) message;
            // An id counts as real only when getById returns a weapon with that same id. 20001
            // also needs carriesBomb.
            if (Weapon.getById(change.weapon).onlineId == change.weapon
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
                if (state != 1) sp.info.weapon = shownWeapon(loadout);
            }
        } else if (message instanceof Network.UseHealthKit) {
            // With account checks the kit goes through the account service
            if (!checksAccounts()) startKit(sp, ((Network.UseHealthKit) message).heal);
        } else if (message instanceof Network.SetGear) {
            // Gear changes are refused during state 1. Info is broadcast only when setGear reports
            // a change.
            if (state != 1 && setGear(sp, ((Network.SetGear) message).armor,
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
                            sp.state.x, sp.state.y + 1.4f, sp.state.z) > 3f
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
                if (gaze.dot(thrownAt) < MathUtils.cosDeg(70f)) {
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
            if (action.type < 1 || action.type > 3) return;
            if (action.type == 1) {
                // A reload needs reserve ammo unless the magazine is full; it
                // moves ammo from the reserve into the magazine.
                Weapon weapon = Weapon.getById(sp.info.weapon);
                int[] reloadAmmo = isGun(weapon.onlineId) && !trustClients ? ammo(sp, weapon) : null;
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
                        + (long) (weapon.pitchRange * 9e8f);
                sp.reloadWeapon = weapon.onlineId;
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

}
