package com.bravobex.game.net;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntMap;
import com.esotericsoftware.kryonet.Server;
import unnamed.CollisionWorld;
import unnamed.LevelDef;
import unnamed.NavMeshes;
import unnamed.VisibilityCache;

public class GameServer {

    private static class Drop {
        float ttl;
        final Network.WeaponDrop msg = new Network.WeaponDrop();
    }

    private final Server server = new Server(64 * 1024, 16 * 1024,
            new NetGuard.Serialization());
    private final IntMap<ServerPlayer> players = new IntMap<ServerPlayer>();

    /** 0 = lobby, 1 = em partida, 2 = fim de partida. */
    private volatile int state = 0;
    private LevelDef level;
    /** Estrelas decididas pelo servidor: x, y, z e ttl. */
    private final IntMap<float[]> stars = new IntMap<float[]>();
    private final IntMap<Drop> drops = new IntMap<Drop>();
    private float matchTime;
    public volatile boolean lastForfeit;
    /** Contagem final da guerra de clas; >=0 enquanto conta ate o inicio. */
    private float warCountdown = -1;
    /** Tempo vazio de cada lado da guerra, para o W.O. apos forfeitAfter. */
    private float warEmpty1, warEmpty2;
    private boolean warCancelled;
    private boolean warPlayed;
    private float warWait;

    public volatile ClanWarSetup clanWar;
    public volatile Runnable onClanWarCancel;
    private float pingTimer;
    private float cheatCheckTimer = 2f;
    private float sinceProgress;
    private boolean progressDirty;
    private float scoreSyncTimer;
    public volatile int mode;
    public boolean trustClients;
    public boolean revealAll;
    /** Bots sem cerebro andam pelo mapa. */
    public boolean botsMove;
    /** Bots nao vao para os pontos do mapa, so vagam perto de onde estao. */
    public boolean botsNearOwner;

    private NavMeshes botWorld;
    private VisibilityCache senses;
    private CollisionWorld shotMesh;

    private final Network.BombState bomb = new Network.BombState();
    private final Vector3 actorStart = new Vector3();
    public float bombPlantTime = 3f;
    public float bombDefuseTime = 5f;
    private float bombSyncTimer;
    private float roundEndTimer;
    private int score1, score2, bombDropper = -1;
    private float timeLeft, endTimer;
    private int tick;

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
    private float trailLag(float ox, float oz, float laned, Trail trail) {
        for (int i = 0; i + 1 < trail.count(); i++) {
            int a = trail.index(i), b = trail.index(i + 1);
            // Stops at the first segment whose newer end is older than 0.6s.
            if (matchTime - trail.time[a] > 0.6f) break;
            float ya = yawTo(ox, oz, trail.x[a], trail.z[a]);
            float yb = yawTo(ox, oz, trail.x[b], trail.z[b]);
            float span = angleDiff(yb, ya), off = angleDiff(laned, ya);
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
        if (state == 2) {
            // Fim de partida: quando o timer acaba, volta pro lobby.
            if ((endTimer -= dt) <= 0) {
                backToLobby();
            }
            return;
        }
        if (state == 0 && clanWar != null) updateWarLobby(dt);
        if (state != 1) return;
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
            if (state != 1) return;
            if (p.pelletWeapon >= 0 && matchTime - p.creditTime > 1.15f) closePellets(p);
            watchAutoAim(p, dt);
        }
        if ((cheatCheckTimer -= dt) <= 0) {
            cheatCheckTimer = 2f;
            liveCheatCheck();
        }
        if ((sinceProgress += dt) >= 15f || (progressDirty && sinceProgress >= 2f)) {
            reportProgress();
        }
        // Round modes ignore timeLeft and end only at the 90-minute cap (5400s). A tie gives 3,
        // except FFA, where the best player decides.
        boolean over = Network.rounds(mode) ? matchTime >= 90 * 60 : timeLeft <= 0;
        if (over) {
            endMatch(score1 > score2 ? 1 : score2 > score1 ? 2
                    : Network.ffa(mode) ? bestPlayerWinner() : 3);
            return;
        }

        if ((scoreSyncTimer -= dt) <= 0) sendScore();
        updateDrops(dt);
        if (Network.rounds(mode)) {
            updateBomb(dt);
            // The bomb logic can end the match, which must skip bots and snapshots.
            if (state != 1) return;
        }
        if (senses != null) senses.update(dt, new IntMap.Values<ServerPlayer>(players));
        for (ServerPlayer bot : new IntMap.Values<ServerPlayer>(players)) {
            if (state != 1) return;
            if (!bot.inMatch) continue;
            if (!bot.state.alive) {
                if (bot.loading) {
                    // Cliente ainda carregando o mapa: espera ate 60s antes
                    // de voltar a contar o respawn.
                    if ((bot.loadWait += dt) < 60) continue;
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
            if (!p.inMatch && state == 1) continue;
            sent++;
        }
        snap.players = new Network.PlayerState[sent];
        int at = 0;
        for (ServerPlayer p : players.values()) {
            if (!p.inMatch && state == 1) continue;
            snap.players[at++] = p.state;
        }
        // Per-player visibility filtering needs shotMesh and a running match. Otherwise everyone
        // gets the full snapshot.
        if (trustClients || revealAll || state != 1 || shotMesh == null)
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
        if (mode == 4) {
            if ((bombSyncTimer -= dt) <= 0) sendBomb();
            return;
        }
        ServerPlayer carrier = players.get(bomb.carrierId);
        boolean synced = false;
        switch (bomb.state) {
            case 0:
                if (carrier == null || !carrier.state.alive) {
                    if (carrier != null) bombHolderGone(carrier);
                    else synced = dropLost();
                    break;
                }
                bombAt(carrier);
                if (carrier.bombHolding && nearZone(carrier)) {
                    bomb.state = 2;
                    bomb.actorId = carrier.info.id;
                    bomb.progress = 0;
                    actorStart.set(carrier.state.x, carrier.state.y, carrier.state.z);
                    synced = true;
                }
                break;
            case 1:
                for (ServerPlayer ct : players.values()) {
                    if (!canCarryBomb(ct)) continue;
                    boolean touching = Vector3.dst(ct.state.x, ct.state.y, ct.state.z,
                            bomb.x, bomb.y, bomb.z) <= 2.6f;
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
            case 2:
                if (carrier == null || !carrier.state.alive) {
                    if (carrier != null) bombHolderGone(carrier);
                    else synced = dropLost();
                    break;
                }
                // Planting cancels if the carrier lets go, moves from actorStart or leaves the
                // zone. Progress restarts from 0.
                if (!carrier.bombHolding || movedSinceStart(carrier) || !nearZone(carrier)) {
                    bomb.state = 0;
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
            case 4:
                if ((bomb.timeLeft -= dt) <= 0) {
                    explodeBomb();
                    return;
                }
                for (ServerPlayer ct : players.values()) {
                    if (canDefuse(ct) && ct.bombHolding && nearBomb(ct)) {
                        bomb.state = 3;
                        bomb.actorId = ct.info.id;
                        bomb.progress = 0;
                        actorStart.set(ct.state.x, ct.state.y, ct.state.z);
                        synced = true;
                        break;
                    }
                }
                break;
            case 3:
                // The fuse keeps burning during a defuse and is checked before progress. A defuse
                // that would finish in the same tick as the fuse runs out loses.
                if ((bomb.timeLeft -= dt) <= 0) {
                    explodeBomb();
                    return;
                }
                ServerPlayer def = players.get(bomb.actorId);
                if (def == null || !def.state.alive || !def.bombHolding
                        || movedSinceStart(def) || !nearBomb(def)) {
                    bomb.state = 4;
                    bomb.actorId = -1;
                    bomb.progress = 0;
                    synced = true;
                    break;
                }
                if ((bomb.progress += dt / bombDefuseTime) >= 1) {
                    if (!def.info.bot) def.rewards.award(7, "DeactiveBomb");
                    bomb.state = 6;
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
                LevelDef.SpawnPoint point = level.spawnPoints.random();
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
        bot.state.yaw = MathUtils.atan2(-direction.x, -direction.z) * 57.295776f;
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

    private void updateRegen(ServerPlayer attacker, float dt) {
        if (!attacker.state.regen) return;
        if (!attacker.state.alive) {
            attacker.state.regen = false;
            return;
        }
        // Heals at 2.5 HP/s, never more than the regenLeft still owed. Fractions carry over like
        // back regen.
        float step = Math.min(dt * 2.5f, attacker.regenLeft);
        attacker.regenLeft -= step;
        attacker.regenFraction += step;
        int whole = (int) attacker.regenFraction;
        attacker.regenFraction -= whole;
        attacker.state.health = Math.min(maxHealth(attacker), attacker.state.health + whole);
        if (attacker.regenLeft <= 0 || attacker.state.health >= maxHealth(attacker))
            attacker.state.regen = false;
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
                    if (ddx * ddx + ddz * ddz <= 1.4f * 1.4f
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
        int winner = warEmpty1 >= grace && warEmpty2 >= grace ? 3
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
}
