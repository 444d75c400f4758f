package com.bravobex.game.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntMap;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import java.util.HashMap;
import java.util.Map;
import unnamed.ConsumerItem;
import unnamed.CollisionMesh;
import unnamed.GlbModel;
import unnamed.MapData;
import unnamed.NavMeshBuilder2;
import unnamed.TriangleBvh;
import unnamed.LocalPlayer;
import unnamed.Weapon;
import unnamed.WeaponState;

/** Autoridade da partida: salas, lobby, simulação, rede. */
public class GameServer {

    /** Malhas de colisão das granadas em cache, por nome de mapa. */
    private static final Map<String, TriangleBvh> grenadeMeshes = new HashMap<>();

    /**
     * The 16384 object buffer bounds the serialized size of any single message.
     */
    private final Server server = new Server(65536, 16384, new NetGuard.Serialization());
    private final IntMap<ServerPlayer> players = new IntMap<>();
    public int bots = 0;
    private int score1 = 0;
    private int score2 = 0;
    private volatile int state = 0;
    private int ownerId = -1;
    private float matchTime;
    private float endTimer;
    public boolean training;
    public boolean trustClients;
    private TriangleBvh shotMesh;
    private final IntMap<float[]> stars = new IntMap<>();
    private int nextStarId = 1;
    private final IntMap<Drop> drops = new IntMap<>();
    private int nextDropId = 1;
    private final Network.BombState bomb = new Network.BombState();
    private boolean bombUnclaimed;
    private int planterId = -1;
    private int bombDropper = -1;

    /** Configuração da guerra de clãs; null fora dela. */
    public volatile ClanWarSetup clanWar;

    /** Resultado do último MatchEnd. */
    public volatile int lastWinner = 0, lastScore1 = 0, lastScore2 = 0;

    /** Nível dos bots do treino; -1 = nenhum (treino sem recompensa). */
    public int botLevel = -1;
    /** Duração mínima (s) da partida para valer recompensas. */
    public int minMatchSeconds = 60;
    public volatile int mode;
    private static class Drop {
        final Network.WeaponDrop msg = new Network.WeaponDrop();
        float ttl;
    }

    private void dropBomb(ServerPlayer actor) {
        if (mode!=2 || state!=1) return;
        // Only the living carrier can drop the bomb, and only while a round is running with no
        // winner yet.
        if (bomb.round==0 || bomb.roundWinner!=0 || bomb.state!=0 || bomb.carrierId!=actor.info.id || !actor.state.alive) return;
        bombDropper = actor.info.id;
        dropAt(actor);
        if (bomb.state==1) {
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
        bomb.state = 1;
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
        float[] s = {p.state.x, p.state.y, p.state.z, 25};
        stars.put(id, s);
        server.sendToAllTCP(starMsg(id, s));
    }

    private void dropWeapon(int weaponId, float x, float y, float z, int magazine, int reserve) {
        if (!isGun(weaponId)) return;
        Weapon def = Weapon.getById(weaponId);
        Drop d = new Drop();
        d.ttl = 30;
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
        if (state != 1) return;
        state = 2;
        endTimer = 8f;
        Network.ScoreUpdate score = score(winner);
        server.sendToAllTCP(score);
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
        bomb.state=5; bomb.timeLeft=0; bomb.actorId=-1; bomb.roundWinner=2; sendBomb();
        ServerPlayer planter = players.get(planterId);
        Network.GrenadeExplode c = new Network.GrenadeExplode();
        c.x=bomb.x; c.y=bomb.y; c.z=bomb.z;
        float radius=30f;
        for (ServerPlayer hit : new IntMap.Values<>(players)) {
            if (!hit.state.alive) continue; float d=Vector3.dst(c.x,c.y,c.z,hit.state.x,hit.state.y+0.9f,hit.state.z);
            // 200 at the centre, reaching 0 at 30. At distance 15 the damage is 100.
            if (d>=radius || !blastReaches(c,hit)) continue; int dmg=Math.round(200f*(1-d/radius));
            if (dmg<=0) continue;
            // Only enemies are credited to the planter. Teammates, or everyone when the planter
            // has left, are charged to themselves.
            ServerPlayer attacker = planter!=null && planter.info.team!=hit.info.team ? planter : hit;
            // A kill can end the match. Stopping here keeps roundWon from running after endMatch.
            applyDamage(attacker,hit,dmg,20001,false); if (state!=1) return;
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
                if (df > 0 && state==1) applyDamage(player,player,Math.min(df,maxHealth(player)),-2,false); }
            return;
        }
        if (vy<-7) { player.falling=true; player.peakY=Math.max(player.peakY,player.state.y); return; }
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
        int wid = def.onlineId;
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
                ? Math.max(1, Math.round(claim.heavy ? def.damage2 : def.damage))
                : Math.max(1, Math.round(def.getDamageAt(range) * (headshot ? 2f : 1f)));
        applyDamage(shooter, target, damage, wid, headshot);
    }

    /** Monta as recompensas finais: uma por jogador humano na partida. */
    private Network.PlayerReward[] finishRewards(int winner) {
        // Training needs a bot and a bot level. Other matches need two distinct humans. The time
        // check applies to both.
        boolean eligible = training
                ? bots >= 1 && botLevel >= 0
                : distinctHumans() >= 2;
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
        bomb.state=0; bomb.carrierId=player.info.id; bomb.actorId=-1; bomb.progress=0; bombAt(player); sendBomb();
    }

    /** A explosão só confirma uma granada lançada registrada pelo servidor e ainda recente. */
    private boolean grenadeExploded(ServerPlayer source, Network.GrenadeExplode claim) {
        while (source.grenadesInAir.size>0 && matchTime-source.grenadesInAir.first().time>10f) source.grenadesInAir.removeIndex(0);
        // Summing the coordinates catches any NaN or infinity in a single test.
        if (source.grenadesInAir.size==0 || !Float.isFinite(claim.x+claim.y+claim.z)) return false;
        AirGrenade event = source.grenadesInAir.first(); float elapsed=matchTime-event.time;
        // Explosions earlier than 1.4 s after the throw are refused. Past this point the oldest
        // grenade is consumed, even if the checks below reject the claim.
        if (elapsed<1.4f) return false; source.grenadesInAir.removeIndex(0);
        if (event.origin.dst(claim.x,claim.y,claim.z)>45f) { source.watch.reject(CheatWatch.Reject.GRENADE); return false; }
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
        // The nav mesh is built from model plus filtered collision triangles, and its triangles
        // are added to the same mesh.
        v.addAll(NavMeshBuilder2.build(v.toArray()).vertices);
        TriangleBvh mesh=new TriangleBvh(v.toArray()); grenadeMeshes.put(data.name,mesh); return mesh;
    }

    private void handle(Connection connection, Object object) {
        // Joins come before the player lookup because a joining connection has no player yet.
        if (object instanceof Network.JoinRequest) {
            join(connection, (Network.JoinRequest) object);
            return;
        }
        ServerPlayer player = players.get(connection.getID());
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
            if (++player.chatCount > 5) return;
            // The sender id always comes from the connection, never from the message.
            c.playerId = player.info.id;
            // corta mensagens longas em 120 caracteres
            c.text = c.text.length() > 120 ? c.text.substring(0, 120) : c.text;
            server.sendToAllTCP(c);
        } else if (state == 1 && !player.inMatch && !player.info.bot) {
            handleWaiting(connection, player, object);
        } else if (state == 1) {
            handleMatch(connection, player, object);
        } else {
            handleLobby(player, object);
        }
    }
}
