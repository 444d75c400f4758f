/*
 * Keeps one connection to the account server and turns each incoming packet into state that the
 * game screen reads on its own thread. A kryonet listener thread sorts the packets. Some overwrite
 * volatile "pending" slots that a take method reads once and clears. Some go into concurrent
 * queues the screen polls. Some replace a snapshot (friends, wheel, quests, pass, clan war) and
 * bump a version counter. Anything else falls into the general inbox. connect() runs on a daemon
 * thread and reports CONNECTED only after the sealed handshake is ready, and a disconnect wipes
 * the session data and queues DISCONNECTED.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import com.bravobex.game.net.AccountNetwork.*;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import unnamed.CrashLogger;
import unnamed.Localizer;

/** Cliente da conta online: conecta, recebe catálogo e perfil, e avisa o jogo. */
public class AccountClient {

	/**
	 * Classpath resource, read only when CONFIG_FILE is not a regular file.
	 */
	public static final String BUILT_IN = "gwm-server.properties";

	/**
	 * Relative path, resolved against the working directory; when that file exists it replaces the
	 * built-in resource entirely, and keys from the two sources are never merged.
	 */
	public static final String CONFIG_FILE = "servidor.properties";

	/**
	 * Minimum gap between unforced friend-list requests; a forced request uses a 1000 ms gap
	 * instead.
	 */
	private static final long FRIENDS_REFRESH_MS = 5000;
	/**
	 * takeInvite turns this into 120000 ms and drops any invite older than that.
	 */
	public static final int INVITE_SECONDS = 120;

	/** Eventos para a tela consumir. */
	public static final Object DISCONNECTED = new Object();
	/**
	 * These sentinels carry no data, so the screen compares poll() results against them with ==.
	 */
	public static final Object CONNECTED = new Object();

	/**
	 * FAILED is set both by a failed attempt and by a later disconnect, and connect() may be
	 * called again from it.
	 */
	public enum State { IDLE, CONNECTING, CONNECTED, FAILED }

	/**
	 * Every packet passes through the sealed serialization given to this client.
	 */
	private final Client client;
	/**
	 * Written by the connect thread and the listener thread and read by the game thread, hence
	 * volatile.
	 */
	private volatile State state = State.IDLE;

	/**
	 * Set only when the server key check fails, and cleared at the start of each connect attempt.
	 */
	public volatile String failReason;

	/**
	 * Set by a successful AuthResult or a ProfileUpdate and reset to null on disconnect;
	 * loggedIn() depends on it.
	 */
	public volatile Profile profile;
	/**
	 * Holds the successful AuthResult, the two sentinels and every packet the listener does not
	 * route elsewhere.
	 */
	private final ConcurrentLinkedQueue<Object> inbox = new ConcurrentLinkedQueue<Object>();

	/** Amigos e chat. */
	public volatile Friend[] friends = new Friend[0];
	/**
	 * Version counters grow on each change, so a screen can compare them with the value it last
	 * drew instead of comparing the data.
	 */
	public volatile int friendsVersion;
	/**
	 * Message logs keyed by friend id; copy-on-write lists let the screen iterate while the
	 * listener appends.
	 */
	public final java.util.Map<Integer, java.util.List<FriendMessage>> chats =
			new java.util.concurrent.ConcurrentHashMap<Integer, java.util.List<FriendMessage>>();
	public volatile int chatVersion;
	/** Convite {convite, instante}; vence depois de INVITE_SECONDS. */
	private final ConcurrentLinkedQueue<Object[]> invites = new ConcurrentLinkedQueue<Object[]>();
	/**
	 * Popups for incoming messages, room invites and friend notices sent by the server.
	 */
	private final ConcurrentLinkedQueue<FriendNotice> notices = new ConcurrentLinkedQueue<FriendNotice>();
	/**
	 * Id of the friend whose chat is open; that friend's incoming messages are re-requested as
	 * seen instead of counted as unread.
	 */
	public volatile int openChat;
	/**
	 * Key of the last applied friend list, used to skip lists that change nothing visible.
	 */
	private String friendsKey = "";
	/**
	 * Time of the last GetFriends request; it starts at 0, so the first request is never
	 * throttled.
	 */
	private long friendsAsked;

	/** Guerra de clã. */
	public volatile ClanWarState clanWar;
	public volatile int clanWarVersion;
	/**
	 * Queued rather than kept in a single slot, so several invites or results arriving together
	 * are each shown.
	 */
	private final ConcurrentLinkedQueue<ClanWarInvite> warInvites = new ConcurrentLinkedQueue<ClanWarInvite>();
	private final ConcurrentLinkedQueue<ClanWarResult> warResults = new ConcurrentLinkedQueue<ClanWarResult>();
	/**
	 * Only the latest pairing is kept; a newer one overwrites it.
	 */
	private volatile ClanWarFound pendingWarFound;
	private volatile String pendingWarReason;
	/** Quando o pareamento chegou; vale por um minuto. */
	private volatile long pendingWarFoundAt;

	/** Roleta, missões e passe. */
	public volatile WheelState wheel;
	public volatile int wheelVersion;
	public volatile QuestState quests;
	public volatile int questsVersion;
	public volatile PassState pass;
	public volatile int passVersion;
	/**
	 * Latest reply to a spin or claim request, kept until its take method is called.
	 */
	private volatile SpinResult pendingSpin;
	private volatile ClaimQuestResult pendingClaim;
	private volatile PassClaimResult pendingPassClaim;

	public final String host;
	public final int port;

	/** Aperto de mão e serialização selados com a chave do servidor (ver SealedLink). */
	private final SealedLink.Serialization sealed;
	/**
	 * Set by the first serverPing call so that later calls return a measured value.
	 */
	private volatile boolean pingAsked;

	/**
	 * Reads host and port from the config and falls back to the AccountNetwork defaults; a port
	 * that does not parse, such as "80a", keeps the default port.
	 */
	public AccountClient() {
		Properties config = loadConfig();
		host = config.getProperty("host", AccountNetwork.DEFAULT_HOST).trim();
		int parsed = AccountNetwork.DEFAULT_PORT;
		try { parsed = Integer.parseInt(config.getProperty("port", String.valueOf(parsed)).trim()); }
		catch (NumberFormatException e) { }
		port = parsed;

		sealed = SealedLink.Serialization.client(config.getProperty("serverKey", ""));

		client = new SafeClient(16384, 16384, sealed);
		// Classes are registered before start(), so the listener thread never receives a packet
		// type this side does not know.
		AccountNetwork.register(client);
		client.addListener(new Listener() {
			@Override
			public void received(Connection connection, Object packet) {
				// Keepalive and round-trip messages are handled inside kryonet and are not meant
				// for the game.
				if (packet instanceof FrameworkMessage) return;

				/** Primeiro aperto de mão, antes de qualquer contato da conta. */
				if (packet instanceof SealedLink.Hello) {
					SealedLink.Start start = sealed.answer(connection, (SealedLink.Hello) packet);
					if (start == null) {
						/** Chave do servidor não confere: desiste da conexão. */
						failReason = Localizer.localize("Servidor com chave diferente da esperada "
								+ "(rede insegura?)", "Server key does not match (unsafe network?)");
						connection.close();
						return;
					}
					// Sending Start completes the client side of the handshake; connect() waits on
					// sealed.ready before reporting CONNECTED.
					connection.sendTCP(start);
					return;
				}
				// Only a successful AuthResult is unpacked here; one with ok false falls through
				// to the inbox at the end. Level and shop tables are replaced only when the server
				// sends them, so a login without them leaves any untaken table in place.
				if (packet instanceof AuthResult && ((AuthResult) packet).ok) {
					AuthResult auth = (AuthResult) packet;
					pendingToken = auth.token;
					if (auth.levels != null) pendingLevels = auth.levels;
					if (auth.shop != null) pendingShop = auth.shop;
					pendingProfile = auth.profile;
					profile = auth.profile;
					pendingLogin = true;
					/** Envia os relatórios de erro guardados. */
					sendCrashReports(connection);
					inbox.add(packet);
					return;
				}
				// The profile goes both to the live field and to the one-shot slot, so takeProfile
				// also reports in-session changes.
				if (packet instanceof ProfileUpdate) {
					Profile updated = ((ProfileUpdate) packet).profile;
					pendingProfile = updated;
					profile = updated;
					return;
				}
				if (packet instanceof UseHealthKitResult) {
					pendingKit = (UseHealthKitResult) packet;
					return;
				}
				if (packet instanceof MatchBoxes) {
					pendingBoxes = (MatchBoxes) packet;
					return;
				}
				if (packet instanceof FriendList) { applyFriends(((FriendList) packet).friends); return; }
				if (packet instanceof FriendMessage) { receiveFriendMessage((FriendMessage) packet); return; }
				// A history reply replaces the whole log for that friend, and opening it clears
				// that friend's unread count.
				if (packet instanceof FriendChat) {
					FriendChat history = (FriendChat) packet;
					java.util.List<FriendMessage> log =
							new java.util.concurrent.CopyOnWriteArrayList<FriendMessage>();
					if (history.messages != null) java.util.Collections.addAll(log, history.messages);
					chats.put(history.friendId, log);
					Friend chatFriend = friend(history.friendId);
					if (chatFriend != null && chatFriend.unread > 0) { chatFriend.unread = 0; friendsVersion++; }
					chatVersion++;
					return;
				}
				if (packet instanceof RoomInvite) {
					RoomInvite invite = (RoomInvite) packet;
					if (invite.room == null) return;
					// The arrival time is boxed as a Long, and takeInvite casts it back to measure
					// the invite's age.
					invites.add(new Object[] { invite, System.currentTimeMillis() });
					FriendNotice chama = new FriendNotice(); chama.kind = AccountNetwork.NOTICE_INVITE;
					chama.nick = invite.from; notices.add(chama);
					return;
				}
				if (packet instanceof FriendNotice) {
					notices.add((FriendNotice) packet);
					return;
				}
				if (packet instanceof PlayerProfile) { pendingPlayerProfile = (PlayerProfile) packet; return; }
				if (packet instanceof Ranking) { pendingRanking = (Ranking) packet; return; }
				if (packet instanceof MatchHistory) { pendingHistory = (MatchHistory) packet; return; }
				if (packet instanceof MatchScore) { pendingScore = (MatchScore) packet; return; }
				if (packet instanceof WheelState) { wheel = (WheelState) packet; wheelVersion++; return; }
				if (packet instanceof SpinResult) {
					SpinResult spin = (SpinResult) packet;
					if (spin.wheel != null) { wheel = spin.wheel; wheelVersion++; }
					pendingSpin = spin;
					return;
				}
				if (packet instanceof PassState) { pass = (PassState) packet; passVersion++; return; }
				if (packet instanceof PassClaimResult) {
					PassClaimResult claimed = (PassClaimResult) packet;
					if (claimed.pass != null) { pass = claimed.pass; passVersion++; }
					pendingPassClaim = claimed;
					return;
				}
				if (packet instanceof QuestState) { quests = (QuestState) packet; questsVersion++; return; }
				if (packet instanceof ClaimQuestResult) {
					ClaimQuestResult claimed = (ClaimQuestResult) packet;
					if (claimed.quests != null) { quests = claimed.quests; questsVersion++; }
					pendingClaim = claimed;
					return;
				}
				if (packet instanceof ClanWarState) {
					ClanWarState state = (ClanWarState) packet;
					/** minSize negativo só traz o motivo, sem trocar o estado guardado. */
					if (state.reason != null) pendingWarReason = state.reason;
					if (state.minSize >= 0) { clanWar = state; clanWarVersion++; }
					return;
				}
				if (packet instanceof ClanWarInvite) { warInvites.add((ClanWarInvite) packet); return; }
				if (packet instanceof ClanWarFound) {
					pendingWarFound = (ClanWarFound) packet;
					pendingWarFoundAt = System.currentTimeMillis();
					return;
				}
				if (packet instanceof ClanWarResult) { warResults.add((ClanWarResult) packet); return; }
				/** Mensagens da sala vão para o tratador em onHostMessage. */
				if (packet instanceof RoomMember || packet instanceof MemberKit) {
					Consumer<Object> handler = onHostMessage;
					if (handler != null) handler.accept(packet);
					return;
				}
				inbox.add(packet);
			}

			@Override
			public void disconnected(Connection connection) {
				// Drops the handshake state for this connection so that a reconnect starts a fresh
				// handshake. Clan war data and the pending take slots are left as they were.
				sealed.forget(connection);
				state = State.FAILED; profile = null;
				friends = new Friend[0]; friendsVersion++;
				chats.clear(); chatVersion++; invites.clear();
				wheel = null; quests = null; pass = null;
				inbox.add(DISCONNECTED);
			}
		});
		client.start();
	}

	/**
	 * Returns at once, and the guard keeps a second attempt from starting while one is running or
	 * already connected.
	 */
	public void connect() {
		if (state == State.CONNECTING || connected()) return;
		state = State.CONNECTING;
		Thread connect = new Thread(new Runnable() {
			public void run() {
				try {
					failReason = null;
					// Waits up to 5000 ms for TCP, then up to another 5000 ms polling every 10 ms
					// for the handshake, so a failure can take about 10 s to report.
					client.connect(5000, host, port);
					/** Sem aperto de mão não há conta: espera por ele até o prazo. */
					long deadline = System.currentTimeMillis() + 5000;
					while (!sealed.ready(client) && client.isConnected()
							&& System.currentTimeMillis() < deadline) Thread.sleep(10);
					if (!sealed.ready(client)) {
						client.close();
						throw new java.io.IOException("sem aperto de mao");
					}
					state = State.CONNECTED;
					inbox.add(CONNECTED);
				} catch (Exception ignored) {
					state = State.FAILED;
					inbox.add(DISCONNECTED);
				}
			}
		}, "AccountConnect");
		connect.setDaemon(true);
		connect.start();
	}

	public State state() { return state; }
	public boolean connected() { return state == State.CONNECTED && client.isConnected(); }
	public boolean loggedIn() { return connected() && profile != null; }
	/**
	 * Returns null when no event is waiting.
	 */
	public Object poll() { return inbox.poll(); }

	/**
	 * Called on the network listener thread, not on the game thread.
	 */
	public volatile Consumer<Object> onHostMessage;
	/**
	 * Each take method returns the latest value once and clears it, so null means nothing new has
	 * arrived since the last call.
	 */
	public AccountNetwork.ShopTable takeShop() {
		AccountNetwork.ShopTable shop = pendingShop;
		pendingShop = null;
		return shop;
	}

	private volatile AccountNetwork.ShopTable pendingShop;

	public AccountNetwork.LevelTable takeLevels() {
		AccountNetwork.LevelTable levels = pendingLevels;
		pendingLevels = null;
		return levels;
	}

	private volatile AccountNetwork.LevelTable pendingLevels;

	public Profile takeProfile() { Profile profile = pendingProfile; pendingProfile = null; return profile; }
	public String takeToken() { String token = pendingToken; pendingToken = null; return token; }
	public boolean takeLogin() { boolean pending = pendingLogin; pendingLogin = false; return pending; }
	public AccountNetwork.UseHealthKitResult takeHealthKitResult() { AccountNetwork.UseHealthKitResult kit = pendingKit; pendingKit = null; return kit; }
	public AccountNetwork.MatchBoxes takeMatchBoxes() { AccountNetwork.MatchBoxes boxes = pendingBoxes; pendingBoxes = null; return boxes; }
	/**
	 * Discards stale entries as it goes: an invite received 130 s ago is dropped and the next one
	 * is checked, and the first invite younger than 120000 ms is returned.
	 */
	public RoomInvite takeInvite() { for (Object[] pending; (pending = invites.poll()) != null; ) if (System.currentTimeMillis() - (Long) pending[1] < INVITE_SECONDS * 1000L) return (RoomInvite) pending[0]; return null; }
	public FriendNotice pollNotice() { return notices.poll(); }
	public Friend friend(int id) { for (Friend friend : friends) if (friend.id == id) return friend; return null; }
	/**
	 * Matches nick case-insensitively and returns -1 when nick is null or unknown.
	 */
	public int friendState(String nick) { if (nick == null) return -1; for (Friend friend : friends) if (nick.equalsIgnoreCase(friend.nick)) return friend.state; return -1; }
	public int unreadTotal() { int total = 0; for (Friend friend : friends) total += friend.unread; return total; }

	/**
	 * With force, a request 800 ms after the last one is skipped and one at 1200 ms is sent;
	 * without force, 5000 ms must pass.
	 */
	public void requestFriends(boolean force) {
		if (!loggedIn()) return;
		long now = System.currentTimeMillis();
		if (now - friendsAsked < (force ? 1000 : FRIENDS_REFRESH_MS)) return;
		friendsAsked = now;
		send(new GetFriends());
	}

	/**
	 * A null list counts as empty and clears the friends. Unread counts are zeroed before the key
	 * is built, so an open chat's unread count does not count as a change.
	 */
	private void applyFriends(Friend[] incoming) {
		if (incoming == null) incoming = new Friend[0];
		/** Conversa aberta fica lida a cada lista nova. */
		for (Friend friend : incoming) if (friend.id == openChat) friend.unread = 0;
		String key = friendsKey(incoming);
		/** Só atualiza quando algo visível mudou. */
		if (key.equals(friendsKey)) return;
		friendsKey = key;
		friends = incoming; friendsVersion++;
	}

	/**
	 * The sender's own echoed messages are only appended. A message in the open chat makes the
	 * client ask for the history again, and that reply resets unread. Otherwise the friend's
	 * unread count grows and a notice is queued, with "?" as the nick when the sender is not in
	 * the list.
	 */
	private void receiveFriendMessage(FriendMessage message) {
		chats.computeIfAbsent(message.friendId, id -> new java.util.concurrent.CopyOnWriteArrayList<FriendMessage>()).add(message);
		chatVersion++;
		if (message.mine) return;
		if (message.friendId == openChat) {
			GetFriendChat seen = new GetFriendChat(); seen.friendId = message.friendId;
			send(seen);
			return;
		}
		Friend contact = friend(message.friendId);
		if (contact != null) { contact.unread++; friendsVersion++; }
		FriendNotice notice = new FriendNotice(); notice.kind = AccountNetwork.NOTICE_MESSAGE;
		notice.nick = contact == null ? "?" : contact.nick; notice.text = message.text;
		notices.add(notice);
	}

	/**
	 * Joins every shown field of each friend, separated by commas and semicolons, so any visible
	 * difference in order or value gives a different key.
	 */
	private static String friendsKey(Friend[] list) {
		StringBuilder key = new StringBuilder();
		for (Friend friend : list) {
			key.append(friend.id).append(',').append(friend.nick).append(',').append(friend.xp).append(',')
				.append(friend.state).append(',').append(friend.online).append(',').append(friend.playing)
				.append(',').append(friend.vip).append(',').append(friend.vipLevel).append(',')
				.append(friend.unread).append(';');
		}
		return key.toString();
	}

	/**
	 * Manda os erros de jogo guardados, um por um, marcando cada um como enviado logo depois de
	 * mandar. Se a conexão cair no meio, os que faltam ficam para o próximo login. Roda em thread à
	 * parte para não travar o listener da rede.
	 */
	private static void sendCrashReports(final Connection connection) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				for (File file : CrashLogger.listReports(3)) {
					// A quarter of the 16384-byte object buffer, so multibyte text and sealing still fit.
					String text = CrashLogger.readTruncated(file, 16384 / 4);
					// A skipped report is not marked sent, so it stays for a later login.
					if (text == null || !connection.isConnected()) continue;
					CrashReport report = new CrashReport(); report.text = text;
					connection.sendTCP(report);
					CrashLogger.markSent(file);
				}
			}
		}, "EnviarErros");
		/** Daemon: erro pendente não pode segurar o jogo aberto depois que a pessoa já fechou. */
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Any error leaves an empty or partly filled Properties, which makes the constructor fall back
	 * to its defaults; the finally block closes the stream even when load throws.
	 */
	private static Properties loadConfig() {
		Properties config = new Properties();
		File file = new File(CONFIG_FILE);
		try {
			/**
			 * O `/` explícito faz getResourceAsStream procurar a partir da raiz do classpath em vez
			 * do diretório do pacote desta classe.
			 */
			java.io.InputStream stream = file.isFile()
				? new java.io.FileInputStream(file)
				: AccountClient.class.getResourceAsStream("/" + BUILT_IN);
			if (stream == null) return config;
			try { config.load(stream); } finally { stream.close(); }
		} catch (Exception ignored) { }
		return config;
	}

	/**
	 * A null or empty relay host means the account server's own host.
	 */
	public String resolveHost(String relayHost) { return relayHost == null || relayHost.isEmpty() ? host : relayHost; }

	/**
	 * The packet is dropped without notice when the socket is not connected.
	 */
	public void send(Object packet) {
		if (client.isConnected()) client.sendTCP(packet);
	}

	public void close() { client.close(); client.stop(); }

	/** A primeira chamada só pede a medida e devolve -1. */
	public int serverPing() {
		if (!client.isConnected()) return -1;
		boolean warm = pingAsked;
		pingAsked = true;
		// Each call asks for a new measurement but returns the last completed one, clamped at 0 so
		// it is never negative.
		client.updateReturnTripTime();
		return warm ? Math.max(0, client.getReturnTripTime()) : -1;
	}

	private volatile UseHealthKitResult pendingKit;
	private volatile MatchBoxes pendingBoxes;

	private volatile MatchScore pendingScore;
	public AccountNetwork.MatchScore takeMatchScore() {
		AccountNetwork.MatchScore score = pendingScore;
		pendingScore = null;
		return score;
	}

	public AccountNetwork.MatchHistory takeHistory() {
		AccountNetwork.MatchHistory history = pendingHistory;
		pendingHistory = null;
		return history;
	}

	private volatile MatchHistory pendingHistory;

	public AccountNetwork.Ranking takeRanking() {
		AccountNetwork.Ranking ranking = pendingRanking;
		pendingRanking = null;
		return ranking;
	}

	private volatile Ranking pendingRanking;

	public AccountNetwork.PlayerProfile takePlayerProfile() {
		AccountNetwork.PlayerProfile player = pendingPlayerProfile;
		pendingPlayerProfile = null;
		return player;
	}

	private volatile PlayerProfile pendingPlayerProfile;
	private volatile boolean pendingLogin;
	private volatile String pendingToken;
	private volatile Profile pendingProfile;

	public AccountNetwork.SpinResult takeSpin() {
		SpinResult spin = pendingSpin;
		pendingSpin = null;
		return spin;
	}

	public AccountNetwork.ClaimQuestResult takeClaim() {
		ClaimQuestResult claim = pendingClaim;
		pendingClaim = null;
		return claim;
	}

	public AccountNetwork.PassClaimResult takePassClaim() {
		PassClaimResult claim = pendingPassClaim;
		pendingPassClaim = null;
		return claim;
	}

	/** Alguma missão pronta para ganhar. */
	public boolean questReady() {
		QuestState quests = this.quests;
		if (quests == null || quests.types == null) return false;
		for (int i = 0; i < quests.types.length; i++) {
			if (!quests.claimed[i] && quests.progress[i] >= quests.targets[i]) return true;
		}
		return false;
	}

	public ClanWarFound takeWarFound() {
		ClanWarFound found = pendingWarFound;
		// The slot is cleared even when the pairing has expired.
		pendingWarFound = null;
		/** Pareamento com mais de um minuto já venceu. */
		if (found != null && System.currentTimeMillis() - pendingWarFoundAt < 60000) return found;
		return null;
	}

	public ClanWarResult takeWarResult() { return warResults.poll(); }

	public String takeWarReason() { String reason = pendingWarReason; pendingWarReason = null; return reason; }

	public ClanWarInvite takeWarInvite() { return warInvites.poll(); }

	/**
	 * Fills one ClanWarAction with the caller's values as given, and send drops it if the socket
	 * is down.
	 */
	public void war(int action, int partyId, int target) {
		ClanWarAction packet = new ClanWarAction();
		packet.action = action;
		packet.partyId = partyId;
		packet.target = target;
		send(packet);
	}
}
