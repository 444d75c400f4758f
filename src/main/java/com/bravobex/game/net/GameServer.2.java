package com.bravobex.game.net;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BooleanSupplier;
import unnamed.ConsumerItem;
import unnamed.NavMeshes;
import unnamed.TriangleBvh;
import unnamed.Weapon;
import unnamed.WeaponState;

/** O servidor autoritativo de uma partida, sobre Kryonet. */
public class GameServer {

    private final Server server = new Server(65536, 16384, new NetGuard.Serialization());
    private final IntMap<ServerPlayer> players = new IntMap<>();
    public volatile int mode;
    public int scoreLimit;
    /** Sessão de treino: as Stars só caem se {@code trainingStars} estiver ligado. */
    public boolean training;
    public boolean trainingStars;
    /** Sala desta partida no serviço de contas; com {@code accountsOnline} ativa a checagem de posse das armas. */
    public volatile int accountRoomId;
    public volatile BooleanSupplier accountsOnline;

    private volatile int state = 0;
    private final Array<AccountNetwork.MatchEntry> leavers = new Array<>();
    private NavMeshes botWorld;
    private float matchTime;
    private boolean progressDirty;
    private int score1, score2;
    public float starChance = 0.5f;

    // Modo bomba
    private final Network.BombState bomb = new Network.BombState();
    private int bombDropper = -1;

    private final Vector3 hitPoint = new Vector3();
    private TriangleBvh shotMesh;

    private void applyDamage(ServerPlayer attacker, ServerPlayer victim, int base, int weaponId, boolean headshot) {
        if (victim.spawnProtection > 0) return;
        // Bônus de dano do back do atacante: não vale contra si mesmo nem para as armas -2 e 20001
        if (attacker != victim && weaponId != -2 && weaponId != 20001) {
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
            float wait = Network.rounds(mode) ? 8f : Math.max(1f, 5f - faster);
            victim.respawnTimer = wait;
            victim.bombHolding = false;
            if (mode == 2) bombHolderGone(victim);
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
                if (mode == 0 && attacker.info.team == 1) score1++;
                else if (mode == 0 && attacker.info.team == 2) score2++;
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
        int ac = c == null ? 75 : c.totalArmor;

        int hc = c == null ? 25 : c.headArmor;

        float ar = c == null ? 0.1f : c.armorRatio;

        float hr = c == null ? 0.1f : c.helmetArmorRatio;

        float fd = c == null ? 0.3f : c.bootsFallingDamage;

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
        if (weaponId == -2) return amount;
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
        state = 0;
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
        return best == null ? 3 : -best.info.id;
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
        if ((bomb.state == 0 || bomb.state == 2)
            && bomb.carrierId == p.info.id) { bombDropper = -1; dropAt(p); }
        else if (bomb.state == 3 && bomb.actorId == p.info.id) {
            bomb.state = 4; bomb.actorId = -1; bomb.progress = 0;
            sendBomb();
        }
    }

    /** Maior bônus de velocidade entre as botas possuídas (todas, se o inventário é desconhecido). */
    private static float bootsSpeed(Set<String> owned) {
        float best = 0f;
        Iterator<?> it = ConsumerItem.all().iterator();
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
        gun.updateSpread(dt, p.state.moving);
        gun.tick(dt);
        if (gun.clip <= 0 && !gun.isReloading()) {
            if (gun.reserve <= 0) gun.reserve = gun.weapon.reserveAmmo; // bot nunca fica sem munição
            if (gun.startReload(gun.weapon.reloadTime)) {
                Network.PlayerAction pa = new Network.PlayerAction();
                pa.playerId = p.info.id;
                pa.type = 1;
                server.sendToAllTCP(pa);
            }
        }
        if (!p.brain.firing || !gun.canFire()) return;
        float spread = gun.spread();
        gun.fire();
        Vector3 eye = new Vector3(p.state.x, p.state.y + (p.state.crouch ? 1f : 1.7f), p.state.z);
        Vector3 dir = new Vector3(p.brain.aimPoint).sub(eye).nor();
        Vector3 side = new Vector3(dir).crs(Vector3.Y);
        // When the aim is straight up or down, the cross product with Y is zero, so X serves as
        // the rotation axis.
        if (side.isZero(0.0001f)) side.set(Vector3.X);
        side.nor();
        Weapon w = gun.weapon;
        // The loop stops once state leaves 1, for example when a pellet's kill ends the match.
        for (int i = 0; i < w.pellets && state == 1; i++) {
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
            float nearest = botWorld.shootMesh.raycast(eye.x, eye.y, eye.z, d.x, d.y, d.z, 300f);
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
                applyDamage(p, hit, Math.max(1, Math.round(w.damageAt(dist) * (head ? 2f : 1f))), w.id, head);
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
        if (Vector3.dst(viewer.state.x, viewer.state.y, viewer.state.z, target.state.x, target.state.y, target.state.z) <= 16f)
            return true;
        if (matchTime - target.lastShotTime < 1.2f) return true;
        // A clear line keeps the target visible for 0.6 s after this check.
        if (checkLine && lineOfSight(viewer, target)) viewer.visibleUntil.put(target.info.id, matchTime + 0.6f);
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
        return mode == 2 && bomb.carrierId == p.info.id && (bomb.state == 0 || bomb.state == 2);
    }

    private boolean checkElimination() {
        if (bomb.roundWinner != 0 || !bothTeamsPresent()) return false;
        int[] alive = aliveByTeam();
        // Com a bomba nos estados 3 ou 4, eliminar o time 2 não encerra o round
        boolean planted = bomb.state == 4 || bomb.state == 3;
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
                if ((p.updateSilence += dt) < 3f) return;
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
        if (mode == 0) {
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
        if (offset > p.clockRef + 0.5f) p.clockRef += Math.min(offset - p.clockRef - 0.5f, elapsed * 0.05f);
        // Example: server at 100 s with clockRef 2 accepts client times up to 98.25. Anything
        // later is clamped and counted as clockAhead.
        float limit = serverNow - p.clockRef + 0.25f;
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
                p.watch.pellets(w.pellets, Math.min(w.pellets, e.value), pelletChance(p.pelletSpread, dist));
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
        bomb.state = 1; bomb.actorId = -1; bomb.carrierId = -1; bomb.progress = 0;
        p.bombHolding = false; bombAt(p);
        // Sem chão em até 12 m abaixo, a bomba volta para a base
        if (shotMesh != null && shotMesh.raycast(bomb.x, bomb.y + 1f, bomb.z, 0, -1, 0, 12f) >= 12f)
            placeAtBase();
        sendBomb();
    }
}
