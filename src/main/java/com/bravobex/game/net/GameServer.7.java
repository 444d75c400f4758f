package com.bravobex.game.net;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntFloatMap;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.BotController;
import unnamed.ConsumerItem;
import unnamed.MatchStats;
import unnamed.PlayerCharacter;
import unnamed.TriangleBvh;
import unnamed.VisibilityCache;
import unnamed.Weapon;
import unnamed.WeaponState;

public class GameServer {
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
			final float damping = (float)Math.pow(0.25, STEP);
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

	public volatile boolean dedicated;

	// Jogadores e estado da partida (acessados so pela thread game via inbox)
	private final IntMap<ServerPlayer> players = new IntMap<>();

	public boolean training;
	/** Confia na posicao do cliente. */
	public boolean trustClients;
	public volatile boolean autoAim = true;

	/** Mensagem de conta, processada na thread game */
	public void accountMessage(final Object msg) {
		// Queued so the handler runs on the game thread.
		inbox.add(new Runnable() {
			@Override
			public void run () {
				handleAccountMessage(msg);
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
		return Math.min(9f, base * wbonus * 1.04f);
	}

	float maxSpeed(ServerPlayer pl) {
		return maxSpeed(pl, false);
	}

	float maxSpeedOf(int id) {
		ServerPlayer pl = players.get(id);
		return (pl == null) ? 0f : maxSpeed(pl);
	}

	/** Coloca um jogador numa posicao, para testes. */
	void placeForTest (int id, float x, float y, float z) {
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
		Network.register(server);
		server.addListener(new Listener() {
			@Override
			public void connected(Connection connection) {
				// Limita conexoes simultaneas do mesmo endereco remoto
				String address = GameServer.connectionAddress(connection);
				// Connections that isLocalConnection reports as local are not limited. Others are
				// refused once 4 from the same address are already open.
				if (address != null && !GameServer.isLocalConnection(connection)) {
					int same = 0;
					for (Connection other : GameServer.getServer(GameServer.this).getConnections()) {
						if (other != connection && address.equals(GameServer.connectionAddress(other))) same++;
					}
					if (same >= 4) {
						GameServer.logLine("Conexoes demais de " + address + " (" + same + "), recusada");
						connection.close();
						return;
					}
				}
				// Flood entry: [0] is the window start and [1] the packet count in that window.
				GameServer.getFlood(GameServer.this)
						.put(connection.getID(), new long[]{System.nanoTime(), 0L, System.nanoTime()});
			}

			@Override
			public void disconnected(Connection connection) {
				GameServer.getFlood(GameServer.this).remove(Integer.valueOf(connection.getID()));
				// Removal is queued so it happens on the game thread, after messages already
				// queued.
				GameServer.getInbox(GameServer.this)
						.add((Runnable) () -> GameServer.removeById(GameServer.this, connection.getID()));
			}

			@Override
			public void received(Connection connection, Object o) {
				// Janela de 1 s: acima de 300 pacotes descarta, em 900 desconecta
				long[] flood = (long[]) GameServer.getFlood(GameServer.this).get(connection.getID());
				if (flood != null) {
					long now = System.nanoTime();
					if (now - flood[0] > 1000000000L) {
						flood[0] = now;
						flood[1] = 0L;
					}
					long count = ++flood[1];
					// Packets 301 to 899 in a window are dropped. Packet 900 closes the connection
					// once, and later ones keep being dropped.
					if (count > 300L) {
						if (count == 900L) {
							GameServer.logLine("Pacotes demais de " + GameServer.connectionAddress(connection) + ", desconectado");
							connection.close();
						}
						return;
					}
				}
				// Messages are handled on the game thread in arrival order.
				GameServer.getInbox(GameServer.this)
						.add((Runnable) () -> GameServer.dispatchMessage(GameServer.this, connection, o));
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
		// The training report runs before running is cleared and the server stops.
		if (training && state == 1) reportTraining(true);
		try {
			Network.RoomClosed closed = new Network.RoomClosed();
			closed.playing = state == 1;
			server.sendToAllTCP(closed);
			// The pause gives RoomClosed time to go out before server.stop(). Any failure here is
			// ignored, so shutdown always continues.
			Thread.sleep(150L);
		} catch (Exception ignored) {
		}
		running = false;
		if (discovery != null) discovery.close();
		server.stop();
		if (thread != null) thread.interrupt();
	}

	CheatWatch watchOf(int id) {
		ServerPlayer pl = players.get(id);
		return (pl == null) ? null : pl.watch;
	}

	public static int maxHealth(int character, ConsumerItem back) {
		PlayerCharacter ch = PlayerCharacter.findById(character);
		// Health is clamped to 1..200 and defaults to 100. 150 plus an HPBonus of 24.6 gives 175.
		int base = (ch != null && ch.health > 0) ? MathUtils.clamp(ch.health, 1, 200) : 100;
		return base + (back == null ? 0 : Math.round(back.stat("HPBonus")));
	}

	/**
	 * KryoNet write buffer 65536, object buffer 16384 bytes.
	 */
	private final Server server = new Server(65536, 16384, new NetGuard.Serialization());

	public volatile int mode;

	/** LAN: anuncia a sala para o launcher descobrir. */
	public boolean announceLan = false;
	private LanDiscovery.Responder discovery;

	private volatile boolean running;

	// Tarefas para a thread game
	private final ConcurrentLinkedQueue<Runnable> inbox = new ConcurrentLinkedQueue<>();
	private Thread thread;
	private float matchTime;

	/** 1 = partida em andamento */
	private volatile int state = 0;
	private final Vector3 lockPos = new Vector3();
	public volatile String map;

	/** Detecta mira travada num alvo por tempo demais (thread game). */
	private void watchAutoAim (ServerPlayer pl, float delta) {
		// Any case the check doesn't apply to clears the lock entirely.
		if (autoAim || trustClients || pl.info.bot || pl.connection == null || !pl.inMatch || !pl.state.alive
			|| state != 1) {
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
			final boolean onScreen = off >= 8f && off <= 30f;
			if (trailAt(tgt.trail, matchTime - pl.lockLag, lockPos)) {
				final float onX = yawTo(x, z, lockPos.x, lockPos.z);
				// Aim must be within 0.5 degrees of the target's lag-delayed position.
				if (Math.abs(angleDiff(yaw, onX)) <= 0.5f) {
					if (onScreen) pl.lockTime += delta;

					// Ajusta aos poucos o atraso estimado
					final float lap = trailLag(x, z, yaw, tgt.trail);
					// The lag estimate moves 10% toward a new reading, and only when that reading
					// is within 0.05 of it.
					if (lap >= 0f && Math.abs(lap - pl.lockLag) < 0.05f) pl.lockLag += (lap - pl.lockLag) * 0.1f;

					// A streak is counted once per lock, when on-screen lock time reaches 0.6 s.
					if (pl.lockTime >= 0.6f && !pl.lockCounted) {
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
			if (off < 8f || off > 30f) continue;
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
		kill.flick = killer.watch.flick(matchTime, killer.state.yaw, killer.state.pitch, 0.2f);
		// Seconds the victim lived since its last spawn.
		kill.victimAlive = matchTime - victim.spawnTime;
		killer.watch.kill(kill);
	}

	/** Indice da categoria de kill da arma em WEAPON_KILL_CATEGORIES, ou -1. */
	private static int weaponKillType (Weapon w) {
		if (w == null) return -1;
		// Melee and grenade flags override the weapon's category.
		String category = w.melee ? "Melee" : w.grenade ? "Grenade" : w.category;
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
		return MathUtils.atan2(-(toX - x), -(toZ - z)) * 57.295776f;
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

	private boolean acceptMove (Connection connection, ServerPlayer pl, float x, float y, float z, float clientTime) {
		return acceptMove(connection, pl, x, y, z, clientTime, false);
	}

	private void spawn (ServerPlayer pl) {
		spawn(pl, 0);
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
		ConsumerItem.Cap gearCap;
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

	private static final class PendingHit {
		Network.HitClaim claim;
		float deadline;
		float distance;
		Weapon weapon;
	}

	private static class Drop {
		float ttl;
		final Network.WeaponDrop msg = new Network.WeaponDrop();
	}
}
