/*
 * Stand-in for the game's online account server, which can't be had. It speaks the protocol of
 * AccountNetwork over Kryonet TCP, sealed by SealedLink, and keeps accounts, profiles, friends and
 * their messages, clans, rooms and results in memory only (nothing survives a restart). Replies are
 * computed plainly from what clients send; the catalogue is the one in Catalog.
 * Start: java accountserver.AccountServer [port]   (default 127.0.0.1:27970, AccountClient's default).
 */
package accountserver;

import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.AccountNetwork.*;
import com.bravobex.game.net.SealedLink;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;

import static com.bravobex.game.net.AccountNetwork.*;

public class AccountServer {

	/** Uma conexão e a conta, a sala e a vaga que ela ocupa. */
	static class Link extends Connection {
		Account account;
		int platform;
		int roomId, playerId;
		long token;
		Room hosted;
	}

	static class Account {
		int id;
		String password, token, device, signature, country;
		final Profile profile = new Profile();
		Link link;
		/** amigo -> FRIEND_OK / FRIEND_RECEIVED / FRIEND_SENT, do ponto de vista desta conta */
		final Map<Integer, Integer> friends = new LinkedHashMap<>();
		final Map<Integer, Integer> unread = new HashMap<>();
		final LinkedList<HistoryEntry> history = new LinkedList<>();
		final Set<Integer> chestOpened = new HashSet<>();
		final List<MarketDeal> deals = new ArrayList<>();
		int day, freeSpins, vipSpins, coinSpins;
		int[] questProgress = new int[Catalog.QUEST_TYPES.length];
		boolean[] questClaimed = new boolean[Catalog.QUEST_TYPES.length];
		int passPoints;
		boolean[] passFree = new boolean[Catalog.PASS_LEVELS], passPaid = new boolean[Catalog.PASS_LEVELS];
	}

	static class Line { int from; String text; long time; }

	static class Clan {
		int id, leaderId, wins, losses, kills, chestPoints;
		String name, tag;
		final List<Integer> members = new ArrayList<>();
		final Set<Integer> vices = new HashSet<>(), requests = new LinkedHashSet<>(), invites = new HashSet<>();
	}

	static class Room {
		final RoomEntry entry = new RoomEntry();
		Link host;
		String password;
		/** o que já foi creditado de cada nick nesta partida (relatórios parciais são acumulados) */
		final Map<String, MatchEntry> credited = new HashMap<>();
	}

	static class Listing { int id, price; Account seller; Gift gift; long at; }

	/** Grupo de guerra de um clã; o primeiro membro é o líder. */
	static class Party {
		int id, clanId;
		long since;
		boolean searching;
		final List<Account> members = new ArrayList<>();
		final Set<Account> ready = new HashSet<>(), invited = new HashSet<>();
	}

	private final Server server;
	private final SealedLink.Serialization sealed = SealedLink.Serialization.server(SealedLink.newKeyPair());
	private final int port;
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> nicks = new HashMap<>();
	private final Map<Long, LinkedList<Line>> chats = new HashMap<>();
	private final Map<Integer, Clan> clans = new LinkedHashMap<>();
	private final Map<Integer, Room> rooms = new LinkedHashMap<>();
	private final Map<Integer, Listing> market = new LinkedHashMap<>();
	private final Map<Integer, MatchScore> scores = new HashMap<>();
	private final Map<String, Integer> lastPrice = new HashMap<>();
	private final Map<Integer, Party> parties = new LinkedHashMap<>();
	private int nextId = 1;
	private final long seasonEnd = System.currentTimeMillis() + 30L * 86400000L;

	public AccountServer(int port) {
		this.port = port;
		server = new Server(16384, 16384, sealed) {
			@Override protected Connection newConnection() { return new Link(); }
		};
		AccountNetwork.register(server);
		// Listener simples: o Start tem de ser aceito antes do primeiro pacote selado do cliente.
		server.addListener(new Listener() {
			@Override public void connected(Connection c) { c.sendTCP(sealed.hello()); }
			@Override public void disconnected(Connection c) { sealed.forget(c); leave((Link) c); }
			@Override public void received(Connection c, Object o) {
				if (o instanceof SealedLink.Start) { sealed.accept(c, (SealedLink.Start) o); return; }
				try { handle((Link) c, o); }
				catch (RuntimeException e) { e.printStackTrace(); }
			}
		});
	}

	public void start() throws java.io.IOException {
		server.bind(new InetSocketAddress("127.0.0.1", port), null);
		server.start();
	}

	public void stop() { server.stop(); }

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : AccountNetwork.DEFAULT_PORT;
		new AccountServer(port).start();
		System.out.println("Servidor de contas (stand-in, só em memória) em 127.0.0.1:" + port);
	}

	private void handle(Link link, Object o) {
		if (o instanceof Register) { register(link, (Register) o); return; }
		if (o instanceof Login) { login(link, (Login) o); return; }
		if (o instanceof GetOnline) { OnlineCount n = new OnlineCount(); n.players = online(); link.sendTCP(n); return; }
		Account acc = link.account;
		if (acc == null) return;
		Profile p = acc.profile;
		if (o instanceof SaveLoadout) {
			SaveLoadout s = (SaveLoadout) o;
			if (s.bag1Items != null) p.bag1Items = s.bag1Items;
			if (s.bag2Items != null && p.bag2) p.bag2Items = s.bag2Items;
			p.activeBag = s.activeBag;
			if (contains(p.characters, s.character)) p.character = s.character;
			if (s.gear != null) p.gear = s.gear;
		} else if (o instanceof CrashReport) {
			String text = ((CrashReport) o).text;
			System.out.println("Relatório de erro de " + p.nick + ": " + (text == null ? 0 : text.length()) + " caracteres");
		} else if (o instanceof ReportPlayer) {
			ReportPlayer r = (ReportPlayer) o;
			Account target = r.id > 0 ? accounts.get(r.id) : find(r.nick);
			if (target != null) System.out.println("Denúncia de " + p.nick + " contra " + target.profile.nick);
		} else if (o instanceof GetFriends) friends(acc);
		else if (o instanceof AddFriend) addFriend(acc, ((AddFriend) o).nick);
		else if (o instanceof AnswerFriend) answerFriend(acc, ((AnswerFriend) o).id, ((AnswerFriend) o).accept);
		else if (o instanceof RemoveFriend) unfriend(acc, accounts.get(((RemoveFriend) o).id));
		else if (o instanceof SendFriendMessage) message(acc, (SendFriendMessage) o);
		else if (o instanceof GetFriendChat) chat(acc, ((GetFriendChat) o).friendId);
		else if (o instanceof GetProfile) link.sendTCP(playerProfile((GetProfile) o));
		else if (o instanceof InviteFriend) invite(link, accounts.get(((InviteFriend) o).friendId));
		else if (o instanceof CreateRoom) createRoom(link, (CreateRoom) o);
		else if (o instanceof RoomUpdate) {
			RoomUpdate u = (RoomUpdate) o;
			Room room = link.hosted;
			if (room == null || room.entry.id != u.roomId) return;
			room.entry.players = u.players; room.entry.state = u.state; room.entry.mode = u.mode;
			room.entry.maxPlayers = u.maxPlayers; if (u.map != null) room.entry.map = u.map;
		} else if (o instanceof CloseRoom) {
			if (link.hosted != null && link.hosted.entry.id == ((CloseRoom) o).roomId) closeRoom(link);
		} else if (o instanceof ListRooms) {
			List<RoomEntry> list = new ArrayList<>();
			for (Room r : rooms.values()) if (roomAllows(r.entry.clients, link.platform)) list.add(r.entry);
			RoomList l = new RoomList(); l.rooms = list.toArray(new RoomEntry[0]); link.sendTCP(l);
		} else if (o instanceof JoinRoom) joinRoom(link, (JoinRoom) o);
		else if (o instanceof UseHealthKit) useKit(link);
		else if (o instanceof MatchResult) matchResult(link, (MatchResult) o);
		else if (o instanceof TrainingResult) {
			TrainingResult t = (TrainingResult) o;
			p.kills += t.kills; p.deaths += t.deaths; p.headshots += t.headshots;
			addXp(acc, t.xp); p.coins += t.coins;
			update(acc);
		} else if (o instanceof Rename) rename(acc, ((Rename) o).nick);
		else if (o instanceof UpgradeWeapon) upgrade(acc, (UpgradeWeapon) o);
		else if (o instanceof GetWheel) link.sendTCP(wheel(acc));
		else if (o instanceof Spin) spin(acc, (Spin) o);
		else if (o instanceof GetQuests) link.sendTCP(quests(acc));
		else if (o instanceof ClaimQuest) claimQuest(acc, (ClaimQuest) o);
		else if (o instanceof GetPass) link.sendTCP(pass(acc));
		else if (o instanceof ClaimPass) claimPass(acc, (ClaimPass) o);
		else if (o instanceof GetRanking) link.sendTCP(ranking(acc, ((GetRanking) o).category));
		else if (o instanceof GetMatchHistory) {
			MatchHistory h = new MatchHistory(); h.matches = acc.history.toArray(new HistoryEntry[0]); link.sendTCP(h);
		} else if (o instanceof GetMatchScore) {
			MatchScore s = scores.get(((GetMatchScore) o).matchId);
			if (s == null) { s = new MatchScore(); s.matchId = ((GetMatchScore) o).matchId; s.reason = "Partida não encontrada"; }
			link.sendTCP(s);
		} else if (o instanceof MarketQuery) link.sendTCP(marketData(acc));
		else if (o instanceof MarketSell) sell(acc, (MarketSell) o);
		else if (o instanceof MarketBuy) buyListing(acc, (MarketBuy) o);
		else if (o instanceof MarketCancel) cancelListing(acc, ((MarketCancel) o).id);
		else if (o instanceof GetClan) link.sendTCP(clanInfo(acc));
		else if (o instanceof SearchClans) {
			String q = ((SearchClans) o).query == null ? "" : ((SearchClans) o).query.trim().toLowerCase(Locale.ROOT);
			List<ClanEntry> found = new ArrayList<>();
			for (Clan c : clans.values())
				if (found.size() < 50 && (c.name.toLowerCase(Locale.ROOT).contains(q) || c.tag.toLowerCase(Locale.ROOT).contains(q))) found.add(clanEntry(c));
			ClanList l = new ClanList(); l.clans = found.toArray(new ClanEntry[0]); link.sendTCP(l);
		} else if (o instanceof CreateClan) createClan(acc, (CreateClan) o);
		else if (o instanceof ClanAction) clanAction(acc, (ClanAction) o);
		else if (o instanceof ClanWarAction) war(acc, (ClanWarAction) o);
	}

	// ---- contas ----

	private void register(Link link, Register r) {
		String reason = r.protocol != PROTOCOL_VERSION ? "Versão do jogo diferente da do servidor"
				: !validNick(r.nick) ? "Apelido inválido" : !validEmail(r.email) ? "E-mail inválido"
				: !validPassword(r.password) ? "Senha inválida" : find(r.nick) != null ? "Apelido em uso" : null;
		if (reason != null) { refuse(link, reason); return; }
		Account acc = new Account();
		acc.id = nextId++;
		acc.password = hash(acc.id, r.password);
		Profile p = acc.profile;
		p.id = acc.id; p.nick = r.nick; p.email = r.email; p.createdAt = System.currentTimeMillis();
		p.coins = Catalog.START_COINS; p.vipLevel = 0;
		p.characters = new int[] { 1 }; p.character = 1;
		p.items = Catalog.DEFAULT_WEAPONS.clone(); p.bag1Items = Catalog.DEFAULT_WEAPONS.clone();
		p.gear = new String[0]; p.gifts = new Gift[0];
		accounts.put(acc.id, acc);
		nicks.put(key(r.nick), acc);
		signIn(link, acc, r.device, r.signature, r.platform, r.country);
	}

	private void login(Link link, Login l) {
		Account acc = l.token != null && !l.token.isEmpty() ? byToken(l.token) : find(l.nick);
		if (l.protocol != PROTOCOL_VERSION) { refuse(link, "Versão do jogo diferente da do servidor"); return; }
		if (acc == null || (l.token == null || l.token.isEmpty()) && !acc.password.equals(hash(acc.id, l.password))) {
			refuse(link, "Apelido ou senha errados"); return;
		}
		signIn(link, acc, l.device, l.signature, l.platform, l.country);
	}

	private void signIn(Link link, Account acc, String device, String signature, int platform, String country) {
		// Uma sessão por conta: a anterior é encerrada.
		if (acc.link != null && acc.link != link) { Link old = acc.link; leave(old); old.close(); }
		if (link.account != null && link.account != acc) leave(link);
		acc.device = device; acc.signature = signature; acc.country = country(country);
		acc.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		link.account = acc; link.platform = platform; acc.link = link;
		acc.profile.ranking = position(acc, RANK_LEVEL);
		AuthResult a = new AuthResult();
		a.ok = true; a.token = acc.token; a.profile = acc.profile;
		a.levels = Catalog.levels(); a.shop = Catalog.shop();
		link.sendTCP(a);
		for (int id : acc.friends.keySet()) {
			Account f = accounts.get(id);
			if (acc.friends.get(id) == FRIEND_OK) notice(f, NOTICE_ONLINE, acc.profile.nick, null);
			friends(f);
		}
	}

	private void refuse(Link link, String reason) {
		AuthResult a = new AuthResult(); a.reason = reason; link.sendTCP(a);
	}

	private void leave(Link link) {
		if (link.hosted != null) closeRoom(link);
		link.roomId = 0;
		Account acc = link.account;
		link.account = null;
		if (acc == null || acc.link != link) return;
		acc.link = null;
		for (int id : acc.friends.keySet()) friends(accounts.get(id));
	}

	private Account find(String nick) { return nick == null ? null : nicks.get(key(nick)); }

	private Account byToken(String token) {
		for (Account a : accounts.values()) if (token.equals(a.token)) return a;
		return null;
	}

	private static String key(String nick) { return nick.toLowerCase(Locale.ROOT); }

	private static String hash(int id, String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((id + ":" + password).getBytes("UTF-8"));
			StringBuilder s = new StringBuilder();
			for (byte b : d) s.append(String.format("%02x", b & 0xFF));
			return s.toString();
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	private int online() {
		int n = 0;
		for (Account a : accounts.values()) if (a.link != null) n++;
		return n;
	}

	private void send(Account acc, Object o) { if (acc != null && acc.link != null) acc.link.sendTCP(o); }

	private void update(Account acc) { ProfileUpdate u = new ProfileUpdate(); u.profile = acc.profile; send(acc, u); }

	private void notice(Account to, int kind, String nick, String text) {
		FriendNotice n = new FriendNotice(); n.kind = kind; n.nick = nick; n.text = text; send(to, n);
	}

	// ---- amigos ----

	private void friends(Account acc) {
		if (acc == null || acc.link == null) return;
		List<Friend> list = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : acc.friends.entrySet()) {
			Account a = accounts.get(e.getKey());
			Friend f = new Friend();
			f.id = a.id; f.nick = a.profile.nick; f.xp = a.profile.xp; f.state = e.getValue();
			f.online = a.link != null; f.playing = f.online && (a.link.roomId > 0 || a.link.hosted != null);
			f.vipLevel = Math.max(0, a.profile.vipLevel); f.vip = a.profile.vipSeconds > 0;
			f.unread = acc.unread.getOrDefault(a.id, 0);
			list.add(f);
		}
		FriendList l = new FriendList(); l.friends = list.toArray(new Friend[0]);
		acc.link.sendTCP(l);
	}

	private void addFriend(Account acc, String nick) {
		Account t = find(nick);
		Integer state = t == null ? null : acc.friends.get(t.id);
		int kind = t == null ? NOTICE_NOT_FOUND : t == acc ? NOTICE_SELF : state == null ? NOTICE_SENT
				: state == FRIEND_OK ? NOTICE_ALREADY_FRIEND : state == FRIEND_SENT ? NOTICE_ALREADY_SENT : -1;
		if (kind == -1) { answerFriend(acc, t.id, true); return; } // o outro já tinha pedido: vira amizade
		if (kind == NOTICE_SENT && (acc.friends.size() >= MAX_FRIENDS || t.friends.size() >= MAX_FRIENDS)) kind = NOTICE_LIMIT;
		notice(acc, kind, t == null ? nick : t.profile.nick, null);
		if (kind != NOTICE_SENT) return;
		acc.friends.put(t.id, FRIEND_SENT);
		t.friends.put(acc.id, FRIEND_RECEIVED);
		notice(t, NOTICE_REQUEST, acc.profile.nick, null);
		friends(acc); friends(t);
	}

	private void answerFriend(Account acc, int id, boolean accept) {
		Account t = accounts.get(id);
		if (t == null || !Integer.valueOf(FRIEND_RECEIVED).equals(acc.friends.get(id))) return;
		if (!accept) { unfriend(acc, t); return; }
		acc.friends.put(id, FRIEND_OK);
		t.friends.put(acc.id, FRIEND_OK);
		notice(t, NOTICE_ACCEPTED, acc.profile.nick, null);
		friends(acc); friends(t);
	}

	private void unfriend(Account acc, Account t) {
		if (t == null || acc.friends.remove(t.id) == null) return;
		t.friends.remove(acc.id);
		acc.unread.remove(t.id); t.unread.remove(acc.id);
		friends(acc); friends(t);
	}

	private LinkedList<Line> lines(int a, int b) {
		return chats.computeIfAbsent(Math.min(a, b) * 0x100000000L + Math.max(a, b), k -> new LinkedList<>());
	}

	private FriendMessage view(Line line, int viewer, int other) {
		FriendMessage m = new FriendMessage();
		m.friendId = other; m.mine = line.from == viewer; m.text = line.text; m.time = line.time;
		return m;
	}

	private void message(Account acc, SendFriendMessage s) {
		Account t = accounts.get(s.to);
		String text = s.text == null ? "" : s.text.trim();
		if (t == null || !Integer.valueOf(FRIEND_OK).equals(acc.friends.get(t.id)) || text.isEmpty()) return;
		Line line = new Line();
		line.from = acc.id; line.text = text.length() > FRIEND_MESSAGE_MAX ? text.substring(0, FRIEND_MESSAGE_MAX) : text;
		line.time = System.currentTimeMillis();
		LinkedList<Line> log = lines(acc.id, t.id);
		log.add(line);
		while (log.size() > FRIEND_CHAT_HISTORY) log.removeFirst();
		t.unread.merge(acc.id, 1, Integer::sum);
		send(acc, view(line, acc.id, t.id));
		send(t, view(line, t.id, acc.id));
	}

	private void chat(Account acc, int friendId) {
		if (!acc.friends.containsKey(friendId)) return;
		acc.unread.remove(friendId);
		List<FriendMessage> list = new ArrayList<>();
		for (Line line : lines(acc.id, friendId)) list.add(view(line, acc.id, friendId));
		FriendChat c = new FriendChat(); c.friendId = friendId; c.messages = list.toArray(new FriendMessage[0]);
		send(acc, c);
	}

	private PlayerProfile playerProfile(GetProfile g) {
		Account a = g.id > 0 ? accounts.get(g.id) : find(g.nick);
		PlayerProfile r = new PlayerProfile();
		if (a == null) { r.reason = "Jogador não encontrado"; r.nick = g.nick; return r; }
		Profile p = a.profile;
		r.ok = true; r.id = a.id; r.nick = p.nick; r.ranking = position(a, RANK_LEVEL);
		r.vip = p.vipSeconds > 0; r.vipLevel = Math.max(0, p.vipLevel); r.xp = p.xp;
		r.matches = p.matches; r.wins = p.wins; r.losses = p.losses; r.kills = p.kills; r.deaths = p.deaths;
		r.headshots = p.headshots; r.mvp = p.mvp; r.quits = p.quits;
		r.clanId = p.clanId; r.clanName = p.clanName; r.clanTag = p.clanTag;
		r.online = a.link != null; r.createdAt = p.createdAt; r.character = p.character;
		r.activeBag = p.activeBag; r.bag2 = p.bag2; r.bag1Items = p.bag1Items; r.bag2Items = p.bag2Items;
		r.bag1Levels = levels(p, p.bag1Items); r.bag2Levels = levels(p, p.bag2Items);
		r.equipment = length(p.items) + length(p.gear);
		return r;
	}

	private static int[] levels(Profile p, String[] bag) {
		if (bag == null) return null;
		int[] out = new int[bag.length];
		for (int i = 0; i < bag.length; i++)
			for (int j = 0; p.levelWeapons != null && j < p.levelWeapons.length; j++)
				if (p.levelWeapons[j].equalsIgnoreCase(bag[i])) out[i] = p.weaponLevels[j];
		return out;
	}

	// ---- salas ----

	private void createRoom(Link link, CreateRoom c) {
		if (link.hosted != null) closeRoom(link);
		Room room = new Room();
		RoomEntry e = room.entry;
		e.id = nextId++; e.name = c.roomName; e.owner = link.account.profile.nick; e.mode = c.mode; e.map = c.map;
		e.players = 1; e.maxPlayers = c.maxPlayers; e.clients = c.clients;
		room.password = c.password == null ? "" : c.password;
		e.locked = !room.password.isEmpty(); e.port = c.port; e.udpPort = c.port + 1;
		InetSocketAddress from = link.getRemoteAddressTCP();
		e.host = from == null || from.getAddress().isLoopbackAddress() ? "" : from.getAddress().getHostAddress();
		e.country = link.account.country;
		room.host = link;
		link.hosted = room;
		rooms.put(e.id, room);
		RoomResult r = new RoomResult();
		r.ok = true; r.roomId = e.id; r.port = e.port; r.password = room.password;
		link.sendTCP(r);
	}

	private void closeRoom(Link host) {
		rooms.remove(host.hosted.entry.id);
		for (Connection c : server.getConnections()) if (((Link) c).roomId == host.hosted.entry.id) ((Link) c).roomId = 0;
		host.hosted = null;
	}

	private void joinRoom(Link link, JoinRoom j) {
		Room room = rooms.get(j.roomId);
		if (room == null) return;
		link.roomId = j.roomId; link.playerId = j.playerId; link.token = j.token;
		Profile p = link.account.profile;
		RoomMember m = new RoomMember();
		m.token = j.token; m.roomId = j.roomId; m.playerId = j.playerId; m.nick = p.nick; m.clan = p.clanTag;
		m.character = p.character; m.level = Catalog.level(p.xp); m.vip = p.vipSeconds > 0;
		m.vipLevel = Math.max(0, p.vipLevel); m.gear = p.gear; m.characters = p.characters;
		m.weapons = p.items == null || p.items.length == 0 ? Catalog.DEFAULT_WEAPONS : p.items;
		m.weaponLevels = levels(p, m.weapons);
		room.host.sendTCP(m);
	}

	private void invite(Link link, Account friend) {
		Account acc = link.account;
		if (friend == null || !Integer.valueOf(FRIEND_OK).equals(acc.friends.get(friend.id))) return;
		Room room = link.hosted != null ? link.hosted : rooms.get(link.roomId);
		int kind = room == null ? NOTICE_INVITE_NO_ROOM : friend.link == null ? NOTICE_INVITE_OFFLINE
				: !roomAllows(room.entry.clients, friend.link.platform) ? NOTICE_INVITE_PLATFORM : NOTICE_INVITE_SENT;
		notice(acc, kind, friend.profile.nick, null);
		if (kind != NOTICE_INVITE_SENT) return;
		RoomInvite i = new RoomInvite(); i.from = acc.profile.nick; i.password = room.password; i.room = room.entry;
		send(friend, i);
	}

	private void useKit(Link link) {
		Profile p = link.account.profile;
		Room room = rooms.get(link.roomId);
		UseHealthKitResult r = new UseHealthKitResult();
		if (room != null && p.healthKits > 0) {
			MemberKit k = new MemberKit();
			k.token = link.token; k.roomId = link.roomId; k.playerId = link.playerId; k.heal = Catalog.KIT_HEAL;
			room.host.sendTCP(k);
			p.healthKits--;
			r.ok = true;
		}
		r.left = p.healthKits;
		link.sendTCP(r);
		if (r.ok) update(link.account);
	}

	private void matchResult(Link link, MatchResult m) {
		Room room = link.hosted;
		if (room == null || room.entry.id != m.roomId || m.entries == null) return;
		int matchId = 0;
		List<ScoreLine> lines = new ArrayList<>();
		List<Integer> boxes = new ArrayList<>();
		List<String> boxNicks = new ArrayList<>();
		if (!m.progress) matchId = nextId++;
		for (MatchEntry e : m.entries) {
			if (e == null || e.nick == null) continue;
			Account a = e.bot ? null : find(e.nick);
			if (!m.progress) lines.add(scoreLine(e, a));
			if (a == null) continue;
			Profile p = a.profile;
			MatchEntry was = room.credited.getOrDefault(key(e.nick), new MatchEntry());
			p.kills += e.kills - was.kills; p.deaths += e.deaths - was.deaths; p.headshots += e.headshots - was.headshots;
			p.coins += e.coins - was.coins;
			addXp(a, e.xp - was.xp);
			renew(a);
			for (int i = 0; e.weaponKills != null && i < Math.min(e.weaponKills.length, Catalog.QUEST_TYPES.length); i++)
				a.questProgress[i] += e.weaponKills[i] - (was.weaponKills == null ? 0 : was.weaponKills[i]);
			Clan clan = clans.get(p.clanId);
			if (clan != null) clan.kills += e.kills - was.kills;
			room.credited.put(key(e.nick), e);
			if (!m.progress) {
				p.matches++;
				if (e.left) p.quits++;
				else if (e.result == RESULT_WIN) p.wins++;
				else if (e.result == RESULT_LOSS) p.losses++;
				if (e.mvp) p.mvp++;
				a.passPoints += Catalog.PASS_MATCH + (e.result == RESULT_WIN ? Catalog.PASS_WIN : 0)
						+ e.kills * Catalog.PASS_KILL + (e.mvp ? Catalog.PASS_MVP : 0);
				if (clan != null) {
					clan.chestPoints += Catalog.CHEST_PER_MATCH + (e.result == RESULT_WIN ? Catalog.CHEST_PER_WIN : 0) + e.kills * Catalog.CHEST_PER_KILL;
					if (e.result == RESULT_WIN) clan.wins++; else if (e.result == RESULT_LOSS) clan.losses++;
				}
				HistoryEntry h = new HistoryEntry();
				h.matchId = matchId; h.date = System.currentTimeMillis(); h.mode = room.entry.mode; h.map = room.entry.map;
				h.result = e.left ? RESULT_LEFT : e.result; h.kills = e.kills; h.deaths = e.deaths; h.headshots = e.headshots;
				h.mvp = e.mvp; h.xp = e.xp; h.coins = e.coins;
				a.history.addFirst(h);
				while (a.history.size() > HISTORY_SIZE) a.history.removeLast();
				if (!e.left) {
					// Caixa da partida: ouro para o MVP, arma para quem venceu, presente para os demais.
					int box = e.mvp ? BOX_GOLD : e.result == RESULT_WIN ? BOX_WEAPON : BOX_GIFT;
					Gift g = new Gift(); g.kind = GIFT_BOX; g.item = String.valueOf(box); g.amount = 1;
					give(a, g);
					boxes.add(box); boxNicks.add(p.nick);
				}
			}
			update(a);
		}
		if (m.progress) return;
		room.credited.clear();
		MatchScore s = new MatchScore();
		s.matchId = matchId; s.date = System.currentTimeMillis(); s.mode = room.entry.mode; s.map = room.entry.map;
		s.duration = m.duration; s.lines = lines.toArray(new ScoreLine[0]);
		scores.put(matchId, s);
		MatchBoxes b = new MatchBoxes();
		b.boxes = new int[boxes.size()];
		for (int i = 0; i < b.boxes.length; i++) b.boxes[i] = boxes.get(i);
		b.nicks = boxNicks.toArray(new String[0]);
		for (MatchEntry e : m.entries) if (e != null && !e.bot) send(find(e.nick), b);
	}

	private static ScoreLine scoreLine(MatchEntry e, Account a) {
		ScoreLine l = new ScoreLine();
		l.nick = e.nick; l.level = a == null ? 1 : Catalog.level(a.profile.xp); l.kills = e.kills; l.deaths = e.deaths;
		l.headshots = e.headshots; l.mvp = e.mvp; l.bot = e.bot; l.left = e.left; l.result = e.result;
		return l;
	}

	private void addXp(Account a, int xp) {
		int before = Catalog.level(a.profile.xp);
		a.profile.xp += xp;
		// Cada nível alcançado paga o bônus de moedas da tabela de níveis.
		for (int l = before + 1; l <= Catalog.level(a.profile.xp); l++) a.profile.coins += Catalog.LEVEL_COINS[l - 1];
	}

	// ---- presentes, roleta, missões, passe ----

	/** Entrega um presente à conta: moedas, dinheiro ou uma caixa (os únicos que este servidor dá). */
	private void give(Account acc, Gift g) {
		Profile p = acc.profile;
		if (g.kind == GIFT_COIN) p.coins += g.amount;
		else if (g.kind == GIFT_CASH) p.cash += g.amount;
		else if (g.kind == GIFT_BOX) {
			Gift kept = new Gift(); kept.kind = g.kind; kept.item = g.item; kept.amount = g.amount; kept.code = code();
			p.gifts = p.gifts == null ? new Gift[] { kept } : Arrays.copyOf(p.gifts, p.gifts.length + 1);
			p.gifts[p.gifts.length - 1] = kept;
		}
	}

	private String code() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) s.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
		return s.toString();
	}

	private void rename(Account acc, String nick) {
		RenameResult r = new RenameResult(); r.nick = nick;
		r.reason = !validNick(nick) ? "Apelido inválido" : find(nick) != null && find(nick) != acc ? "Apelido em uso"
				: acc.profile.renameCards <= 0 ? "Sem cartão de troca de nome" : null;
		if (r.reason == null) {
			nicks.remove(key(acc.profile.nick));
			nicks.put(key(nick), acc);
			acc.profile.nick = nick; acc.profile.renameCards--; r.ok = true;
		}
		send(acc, r);
		update(acc);
	}

	/** Sobe a arma um nível, pelas linhas de upgrade da tabela da loja. */
	private void upgrade(Account acc, UpgradeWeapon u) {
		Profile p = acc.profile;
		ShopTable shop = Catalog.shop();
		int row = -1;
		boolean known = false;
		for (int i = 0; u.name != null && i < shop.upgradeWeapons.length; i++)
			if (shop.upgradeWeapons[i].equalsIgnoreCase(u.name)) { known = true; if (shop.upgradeTo[i] == u.level) row = i; }
		int at = -1;
		for (int j = 0; u.name != null && p.levelWeapons != null && j < p.levelWeapons.length; j++)
			if (p.levelWeapons[j].equalsIgnoreCase(u.name)) at = j;
		int current = at < 0 ? 0 : p.weaponLevels[at];
		UpgradeResult r = new UpgradeResult(); r.name = u.name; r.level = current;
		r.reason = !known ? "Arma desconhecida"
				: u.level != current + 1 || row < 0 ? "Nível de upgrade inválido"
				: Catalog.level(p.xp) < shop.upgradePlayerLevel[row] ? "Nível de jogador insuficiente"
				: p.coins < shop.upgradeCoins[row] ? "Saldo insuficiente" : null;
		if (r.reason == null) {
			p.coins -= shop.upgradeCoins[row];
			if (at < 0) {
				at = length(p.levelWeapons);
				p.levelWeapons = p.levelWeapons == null ? new String[1] : Arrays.copyOf(p.levelWeapons, at + 1);
				p.weaponLevels = p.weaponLevels == null ? new int[1] : Arrays.copyOf(p.weaponLevels, at + 1);
				p.levelWeapons[at] = shop.upgradeWeapons[row];
			}
			p.weaponLevels[at] = r.level = u.level; r.ok = true;
		}
		send(acc, r);
		update(acc);
	}

	private static int today() { return (int) (System.currentTimeMillis() / 86400000L); }

	private static int secondsToChange() { return (int) (86400 - System.currentTimeMillis() / 1000 % 86400); }

	/** Giros e missões se renovam a cada dia. */
	private void renew(Account acc) {
		if (acc.day == today()) return;
		acc.day = today();
		acc.freeSpins = 1; acc.vipSpins = acc.profile.vipSeconds > 0 ? 1 : 0; acc.coinSpins = Catalog.COIN_SPINS;
		acc.questProgress = new int[Catalog.QUEST_TYPES.length];
		acc.questClaimed = new boolean[Catalog.QUEST_TYPES.length];
	}

	private WheelState wheel(Account acc) {
		renew(acc);
		WheelState w = new WheelState();
		w.day = acc.day; w.secondsToChange = secondsToChange(); w.coinPrice = Catalog.SPIN_PRICE;
		w.slots = Catalog.wheel(GIFT_COIN, 10); w.vipSlots = Catalog.wheel(GIFT_CASH, 1); w.coinSlots = Catalog.wheel(GIFT_COIN, 25);
		w.freeLeft = acc.freeSpins; w.vipLeft = acc.vipSpins; w.coinLeft = acc.coinSpins;
		w.freeTotal = 1; w.vipTotal = acc.profile.vipSeconds > 0 ? 1 : 0; w.coinTotal = Catalog.COIN_SPINS;
		return w;
	}

	private void spin(Account acc, Spin s) {
		WheelState w = wheel(acc);
		SpinResult r = new SpinResult();
		int left = s.kind == SPIN_FREE ? acc.freeSpins : s.kind == SPIN_VIP ? acc.vipSpins : acc.coinSpins;
		r.reason = s.day != acc.day ? "A roleta mudou" : left <= 0 ? "Sem giros hoje"
				: s.kind == SPIN_COIN && acc.profile.coins < Catalog.SPIN_PRICE ? "Saldo insuficiente" : null;
		if (r.reason == null) {
			if (s.kind == SPIN_FREE) acc.freeSpins--; else if (s.kind == SPIN_VIP) acc.vipSpins--;
			else { acc.coinSpins--; acc.profile.coins -= Catalog.SPIN_PRICE; }
			Gift[] slots = s.kind == SPIN_FREE ? w.slots : s.kind == SPIN_VIP ? w.vipSlots : w.coinSlots;
			r.slot = random.nextInt(slots.length); r.prize = slots[r.slot]; r.ok = true;
			give(acc, r.prize);
			w = wheel(acc);
		}
		r.wheel = w;
		send(acc, r);
		update(acc);
	}

	private QuestState quests(Account acc) {
		renew(acc);
		int n = Catalog.QUEST_TYPES.length;
		QuestState q = new QuestState();
		q.day = acc.day; q.secondsToChange = secondsToChange();
		q.types = Catalog.QUEST_TYPES; q.targets = Catalog.QUEST_TARGETS; q.xp = Catalog.QUEST_XP; q.coins = Catalog.QUEST_COINS;
		q.progress = new int[n]; q.claimed = acc.questClaimed.clone();
		for (int i = 0; i < n; i++) q.progress[i] = Math.min(acc.questProgress[i], q.targets[i]);
		return q;
	}

	private void claimQuest(Account acc, ClaimQuest c) {
		QuestState q = quests(acc);
		int i = Arrays.asList(q.types).indexOf(c.type);
		ClaimQuestResult r = new ClaimQuestResult(); r.type = c.type;
		r.reason = c.day != acc.day ? "As missões mudaram" : i < 0 ? "Missão desconhecida" : acc.questClaimed[i] ? "Missão já recebida"
				: q.progress[i] < q.targets[i] ? "Missão incompleta" : null;
		r.levelBefore = Catalog.level(acc.profile.xp);
		if (r.reason == null) {
			acc.questClaimed[i] = true;
			r.xp = q.xp[i]; r.coins = q.coins[i];
			addXp(acc, r.xp); acc.profile.coins += r.coins;
			acc.passPoints += Catalog.PASS_QUEST;
			r.ok = true;
		}
		r.levelAfter = Catalog.level(acc.profile.xp);
		r.quests = quests(acc);
		send(acc, r);
		update(acc);
	}

	private PassState pass(Account acc) {
		PassState s = new PassState();
		s.season = 1; s.name = "Temporada 1"; s.nameEn = "Season 1"; s.theme = ""; s.themeEn = "";
		s.secondsLeft = (int) Math.max(0, (seasonEnd - System.currentTimeMillis()) / 1000);
		s.weekSecondsLeft = (int) (604800 - System.currentTimeMillis() / 1000 % 604800);
		s.premium = acc.profile.vipSeconds > 0; s.premiumVip = 1; s.active = s.secondsLeft > 0;
		s.points = acc.passPoints; s.pointsPerLevel = Catalog.PASS_POINTS;
		s.matchPoints = Catalog.PASS_MATCH; s.winPoints = Catalog.PASS_WIN; s.killPoints = Catalog.PASS_KILL;
		s.mvpPoints = Catalog.PASS_MVP; s.questPoints = Catalog.PASS_QUEST;
		s.missionProgress = new int[0]; s.missionPoints = new int[0]; s.missionTypes = new String[0];
		s.missionTargets = new int[0]; s.missionWeekly = new boolean[0]; s.missionDone = new boolean[0];
		s.freeClaimed = acc.passFree.clone(); s.paidClaimed = acc.passPaid.clone(); s.featured = new boolean[Catalog.PASS_LEVELS];
		s.free = Catalog.wheel(GIFT_COIN, 20); s.paid = Catalog.wheel(GIFT_CASH, 2);
		s.free = Arrays.copyOf(s.free, Catalog.PASS_LEVELS); s.paid = Arrays.copyOf(s.paid, Catalog.PASS_LEVELS);
		return s;
	}

	/** level conta de 1; "all" recebe tudo o que já foi alcançado. */
	private void claimPass(Account acc, ClaimPass c) {
		PassState s = pass(acc);
		int reached = Math.min(Catalog.PASS_LEVELS, acc.passPoints / Catalog.PASS_POINTS);
		List<Gift> gifts = new ArrayList<>();
		PassClaimResult r = new PassClaimResult();
		if (c.season != s.season || !s.active) r.reason = "Temporada encerrada";
		else if (c.paid && !s.premium) r.reason = "Passe pago só para VIP";
		else for (int l = c.all ? 1 : c.level; l <= (c.all ? reached : Math.min(c.level, reached)); l++) {
			boolean[] claimed = c.paid ? acc.passPaid : acc.passFree;
			if (l < 1 || claimed[l - 1]) continue;
			claimed[l - 1] = true;
			Gift g = (c.paid ? s.paid : s.free)[l - 1];
			give(acc, g); gifts.add(g);
		}
		if (r.reason == null && gifts.isEmpty()) r.reason = "Nada a receber neste nível";
		r.reasonEn = r.reason == null ? null : "Nothing to claim";
		r.ok = r.reason == null; r.gifts = gifts.toArray(new Gift[0]); r.pass = pass(acc);
		send(acc, r);
		update(acc);
	}

	// ---- ranking e mercado ----

	private static int stat(Profile p, int category) {
		return category == RANK_KILLS ? p.kills : category == RANK_HEADSHOTS ? p.headshots : p.xp;
	}

	private List<Account> sorted(int category) {
		List<Account> list = new ArrayList<>(accounts.values());
		list.sort((a, b) -> stat(b.profile, category) - stat(a.profile, category));
		return list;
	}

	private int position(Account acc, int category) { return sorted(category).indexOf(acc) + 1; }

	private Ranking ranking(Account acc, int category) {
		Ranking r = new Ranking(); r.category = category;
		if (category == RANK_CLANS) {
			List<Clan> list = new ArrayList<>(clans.values());
			list.sort((a, b) -> b.wins - a.wins);
			r.clans = new ClanRankEntry[Math.min(RANK_TOP, list.size())];
			for (int i = 0; i < r.clans.length; i++) {
				Clan c = list.get(i);
				ClanRankEntry e = r.clans[i] = new ClanRankEntry();
				e.id = c.id; e.name = c.name; e.tag = c.tag; e.wins = c.wins; e.losses = c.losses; e.kills = c.kills;
				e.members = c.members.size(); e.leader = accounts.get(c.leaderId).profile.nick;
				if (c.id == acc.profile.clanId) r.myPosition = i + 1;
			}
			return r;
		}
		List<Account> list = sorted(category);
		r.myPosition = list.indexOf(acc) + 1;
		r.top = new RankEntry[Math.min(RANK_TOP, list.size())];
		for (int i = 0; i < r.top.length; i++) {
			Account a = list.get(i);
			Profile p = a.profile;
			RankEntry e = r.top[i] = new RankEntry();
			e.id = a.id; e.nick = p.nick; e.vip = p.vipSeconds > 0; e.vipLevel = Math.max(0, p.vipLevel); e.xp = p.xp;
			e.matches = p.matches; e.wins = p.wins; e.kills = p.kills; e.deaths = p.deaths; e.headshots = p.headshots;
			e.mvp = p.mvp; e.clan = p.clanTag; e.platform = a.link == null ? PLATFORM_UNKNOWN : a.link.platform;
		}
		return r;
	}

	private MarketData marketData(Account acc) {
		MarketData d = new MarketData();
		d.enabled = true; d.minLevel = 1; d.feePercent = Catalog.MARKET_FEE; d.minPrice = 1; d.maxPrice = 1000000;
		d.maxListings = Catalog.MARKET_LISTINGS; d.currency = MARKET_COIN;
		List<MarketListing> offers = new ArrayList<>(), mine = new ArrayList<>();
		for (Listing l : market.values()) {
			MarketListing m = new MarketListing();
			m.id = l.id; m.kind = kind(l.gift); m.item = l.gift.item; m.seller = l.seller.profile.nick; m.price = l.price;
			m.mine = l.seller == acc; m.age = (int) ((System.currentTimeMillis() - l.at) / 1000);
			(m.mine ? mine : offers).add(m);
		}
		d.offers = offers.toArray(new MarketListing[0]); d.mine = mine.toArray(new MarketListing[0]);
		d.history = acc.deals.toArray(new MarketDeal[0]);
		d.items = lastPrice.keySet().toArray(new String[0]);
		d.kinds = new int[d.items.length]; d.lastPrice = new int[d.items.length];
		for (int i = 0; i < d.items.length; i++) { d.kinds[i] = MARKET_KIND_BOX; d.lastPrice[i] = lastPrice.get(d.items[i]); }
		return d;
	}

	private static int kind(Gift g) { return g.kind == GIFT_BOX ? MARKET_KIND_BOX : g.kind == GIFT_WEAPON ? MARKET_KIND_WEAPON : MARKET_KIND_OTHER; }

	private void sell(Account acc, MarketSell s) {
		Profile p = acc.profile;
		int i = -1, listed = 0;
		for (int j = 0; p.gifts != null && j < p.gifts.length; j++) if (p.gifts[j].code != null && p.gifts[j].code.equals(s.code)) i = j;
		for (Listing l : market.values()) if (l.seller == acc) listed++;
		MarketResult r = new MarketResult(); r.action = MARKET_SELL; r.price = s.price;
		r.reason = i < 0 ? "Item não encontrado" : s.price < 1 || s.price > 1000000 ? "Preço inválido"
				: listed >= Catalog.MARKET_LISTINGS ? "Limite de anúncios" : null;
		if (r.reason == null) {
			Listing l = new Listing(); l.id = nextId++; l.seller = acc; l.gift = p.gifts[i]; l.price = s.price; l.at = System.currentTimeMillis();
			p.gifts = remove(p.gifts, i);
			market.put(l.id, l);
			r.ok = true; r.kind = kind(l.gift); r.item = l.gift.item;
		}
		send(acc, r);
		update(acc);
	}

	private void buyListing(Account acc, MarketBuy b) {
		Listing l = market.get(b.id);
		MarketResult r = new MarketResult(); r.action = MARKET_BUY;
		r.reason = l == null ? "Anúncio não existe mais" : l.seller == acc ? "O anúncio é seu" : l.price > b.maxPrice ? "O preço mudou"
				: acc.profile.coins < l.price ? "Saldo insuficiente" : null;
		if (r.reason == null) {
			market.remove(l.id);
			int received = l.price - l.price * Catalog.MARKET_FEE / 100;
			acc.profile.coins -= l.price; l.seller.profile.coins += received;
			give(acc, l.gift);
			lastPrice.put(l.gift.item, l.price);
			acc.deals.add(deal(l, false, 0)); l.seller.deals.add(deal(l, true, received));
			MarketSold sold = new MarketSold();
			sold.kind = kind(l.gift); sold.item = l.gift.item; sold.count = 1; sold.price = l.price; sold.received = received; sold.currency = MARKET_COIN;
			send(l.seller, sold);
			update(l.seller);
			r.ok = true; r.kind = kind(l.gift); r.item = l.gift.item; r.price = l.price;
		}
		send(acc, r);
		update(acc);
	}

	private static MarketDeal deal(Listing l, boolean sold, int received) {
		MarketDeal d = new MarketDeal(); d.kind = kind(l.gift); d.item = l.gift.item; d.price = l.price; d.sold = sold; d.received = received;
		return d;
	}

	private void cancelListing(Account acc, int id) {
		Listing l = market.get(id);
		MarketResult r = new MarketResult(); r.action = MARKET_CANCEL;
		r.reason = l == null || l.seller != acc ? "Anúncio não encontrado" : null;
		if (r.reason == null) { market.remove(id); give(acc, l.gift); r.ok = true; r.kind = kind(l.gift); r.item = l.gift.item; r.price = l.price; }
		send(acc, r);
		update(acc);
	}

	// ---- clãs ----

	private ClanEntry clanEntry(Clan c) {
		ClanEntry e = new ClanEntry();
		e.id = c.id; e.name = c.name; e.tag = c.tag; e.members = c.members.size(); e.leader = accounts.get(c.leaderId).profile.nick;
		return e;
	}

	private ClanMember member(Clan c, int id) {
		Account a = accounts.get(id);
		ClanMember m = new ClanMember();
		m.id = id; m.nick = a.profile.nick; m.xp = a.profile.xp; m.vip = a.profile.vipSeconds > 0; m.vipLevel = Math.max(0, a.profile.vipLevel);
		m.leader = c != null && c.leaderId == id; m.vice = c != null && c.vices.contains(id); m.online = a.link != null;
		return m;
	}

	private ClanInfo clanInfo(Account acc) {
		ClanInfo i = new ClanInfo();
		i.createLevel = Catalog.CLAN_LEVEL; i.createCoins = Catalog.CLAN_COINS; i.createCash = Catalog.CLAN_CASH;
		i.maxMembers = Catalog.CLAN_MEMBERS; i.joinLevel = 1;
		i.chestLevelPoints = Catalog.CHEST_POINTS; i.chestLevelStars = new int[] { 1, 2, 3 };
		i.chestLevelFrames = new String[] { "F_GIFT_BOX", "F_WP_BOX", "F_GOLD_BOX" };
		i.chestPerMatch = Catalog.CHEST_PER_MATCH; i.chestPerWin = Catalog.CHEST_PER_WIN; i.chestPerKill = Catalog.CHEST_PER_KILL;
		i.chestOpened = new boolean[Catalog.CHEST_POINTS.length];
		for (int l = 0; l < i.chestOpened.length; l++) i.chestOpened[l] = acc.chestOpened.contains(l);
		List<ClanEntry> invites = new ArrayList<>();
		List<Integer> requested = new ArrayList<>();
		for (Clan c : clans.values()) {
			if (c.invites.contains(acc.id)) invites.add(clanEntry(c));
			if (c.requests.contains(acc.id)) requested.add(c.id);
		}
		i.invites = invites.toArray(new ClanEntry[0]);
		i.requested = requested.stream().mapToInt(Integer::intValue).toArray();
		Clan c = clans.get(acc.profile.clanId);
		if (c == null) return i;
		i.id = c.id; i.name = c.name; i.tag = c.tag; i.leaderId = c.leaderId; i.warWins = c.wins; i.warLosses = c.losses;
		i.chestPoints = c.chestPoints; i.wars = new ClanWarEntry[0];
		i.members = c.members.stream().map(id -> member(c, id)).toArray(ClanMember[]::new);
		i.requests = c.requests.stream().map(id -> member(null, id)).toArray(ClanMember[]::new);
		return i;
	}

	private void createClan(Account acc, CreateClan c) {
		Profile p = acc.profile;
		String name = c.name == null ? "" : c.name.trim(), tag = c.tag == null ? "" : c.tag.trim().toUpperCase(Locale.ROOT);
		boolean taken = false;
		for (Clan o : clans.values()) taken |= o.name.equalsIgnoreCase(name) || o.tag.equals(tag);
		String reason = p.clanId != 0 ? "Você já está num clã" : !name.matches(CLAN_NAME_PATTERN) ? "Nome de clã inválido"
				: !tag.matches(CLAN_TAG_PATTERN) ? "Sigla inválida" : taken ? "Nome ou sigla em uso"
				: Catalog.level(p.xp) < Catalog.CLAN_LEVEL ? "Nível insuficiente"
				: c.cash ? (p.cash < Catalog.CLAN_CASH ? "Saldo insuficiente" : null) : p.coins < Catalog.CLAN_COINS ? "Saldo insuficiente" : null;
		if (reason == null) {
			if (c.cash) p.cash -= Catalog.CLAN_CASH; else p.coins -= Catalog.CLAN_COINS;
			Clan clan = new Clan(); clan.id = nextId++; clan.name = name; clan.tag = tag; clan.leaderId = acc.id;
			clans.put(clan.id, clan);
			join(clan, acc);
		}
		clanResult(acc, reason);
	}

	private void clanResult(Account acc, String reason) {
		ClanResult r = new ClanResult(); r.ok = reason == null; r.reason = reason;
		if (reason != null) notice(acc, NOTICE_CLAN_ERROR, null, reason);
		send(acc, r);
	}

	/** Os campos de clã do perfil acompanham a lista de membros. */
	private void setClan(Account a, Clan c) {
		Profile p = a.profile;
		boolean in = c != null && c.members.contains(a.id);
		p.clanId = in ? c.id : 0; p.clanName = in ? c.name : null; p.clanTag = in ? c.tag : null;
		p.clanLeader = in && c.leaderId == a.id; p.clanVice = in && c.vices.contains(a.id);
		p.clanInvites = 0;
		for (Clan o : clans.values()) if (o.invites.contains(a.id)) p.clanInvites++;
		update(a);
	}

	private void join(Clan clan, Account a) {
		for (Clan o : clans.values()) { o.requests.remove(a.id); o.invites.remove(a.id); }
		for (int id : clan.members) notice(accounts.get(id), NOTICE_CLAN_NEW_MEMBER, a.profile.nick, clan.name);
		clan.members.add(a.id);
		notice(a, NOTICE_CLAN_JOINED, null, clan.name);
		setClan(a, clan);
	}

	private void drop(Clan clan, Account a) {
		clan.members.remove(Integer.valueOf(a.id));
		clan.vices.remove(a.id);
		setClan(a, null);
	}

	private void clanAction(Account acc, ClanAction c) {
		Clan mine = clans.get(acc.profile.clanId), clan = clans.get(c.clanId);
		Account target = c.nick != null ? find(c.nick) : accounts.get(c.accountId);
		boolean leader = mine != null && mine.leaderId == acc.id, staff = leader || mine != null && mine.vices.contains(acc.id);
		boolean member = mine != null && target != null && mine.members.contains(target.id);
		String reason = null;
		switch (c.action) {
			case CLAN_REQUEST:
				reason = mine != null ? "Você já está num clã" : clan == null ? "Clã não encontrado"
						: clan.members.size() >= Catalog.CLAN_MEMBERS ? "Clã cheio" : null;
				if (reason != null) break;
				if (clan.invites.contains(acc.id)) { join(clan, acc); break; }
				clan.requests.add(acc.id);
				notice(accounts.get(clan.leaderId), NOTICE_CLAN_REQUEST, acc.profile.nick, clan.name);
				for (int v : clan.vices) notice(accounts.get(v), NOTICE_CLAN_REQUEST, acc.profile.nick, clan.name);
				break;
			case CLAN_CANCEL_REQUEST: if (clan != null) clan.requests.remove(acc.id); break;
			case CLAN_ACCEPT_INVITE:
				reason = mine != null ? "Você já está num clã" : clan == null || !clan.invites.contains(acc.id) ? "Convite não encontrado"
						: clan.members.size() >= Catalog.CLAN_MEMBERS ? "Clã cheio" : null;
				if (reason == null) join(clan, acc);
				break;
			case CLAN_DECLINE_INVITE: if (clan != null && clan.invites.remove(acc.id)) setClan(acc, mine); break;
			case CLAN_INVITE:
				reason = !staff ? "Só o líder e os vices convidam" : target == null ? "Jogador não encontrado"
						: target.profile.clanId != 0 ? target.profile.nick + " já está num clã" : null;
				if (reason != null) break;
				if (mine.requests.contains(target.id)) { join(mine, target); break; }
				mine.invites.add(target.id);
				notice(target, NOTICE_CLAN_INVITE, acc.profile.nick, mine.name);
				notice(acc, NOTICE_CLAN_INVITE_SENT, target.profile.nick, mine.name);
				setClan(target, null);
				break;
			case CLAN_ACCEPT_REQUEST:
				reason = !staff ? "Só o líder e os vices aceitam" : target == null || !mine.requests.contains(target.id) ? "Pedido não encontrado"
						: mine.members.size() >= Catalog.CLAN_MEMBERS ? "Clã cheio" : null;
				if (reason == null) join(mine, target);
				break;
			case CLAN_DECLINE_REQUEST: if (staff && target != null) mine.requests.remove(target.id); break;
			case CLAN_KICK:
				reason = !staff || !member || target.id == mine.leaderId || !leader && mine.vices.contains(target.id) || target == acc
						? "Você não pode expulsar este membro" : null;
				if (reason != null) break;
				drop(mine, target);
				notice(target, NOTICE_CLAN_KICKED, acc.profile.nick, mine.name);
				break;
			case CLAN_LEAVE:
				reason = mine == null ? "Você não está num clã" : leader && mine.members.size() > 1 ? "Passe a liderança antes de sair" : null;
				if (reason != null) break;
				drop(mine, acc);
				if (mine.members.isEmpty()) clans.remove(mine.id);
				break;
			case CLAN_DISBAND:
				reason = !leader ? "Só o líder desfaz o clã" : null;
				if (reason != null) break;
				clans.remove(mine.id);
				for (int id : new ArrayList<>(mine.members)) {
					Account a = accounts.get(id);
					drop(mine, a);
					if (a != acc) notice(a, NOTICE_CLAN_DISBANDED, acc.profile.nick, mine.name);
				}
				for (int id : mine.invites) setClan(accounts.get(id), clans.get(accounts.get(id).profile.clanId));
				break;
			case CLAN_MAKE_LEADER:
				reason = !leader || !member ? "Só o líder passa a liderança a um membro" : null;
				if (reason != null) break;
				mine.leaderId = target.id; mine.vices.remove(target.id);
				notice(target, NOTICE_CLAN_LEADER, acc.profile.nick, mine.name);
				setClan(target, mine); setClan(acc, mine);
				break;
			case CLAN_MAKE_VICE: case CLAN_REMOVE_VICE:
				boolean make = c.action == CLAN_MAKE_VICE;
				reason = !leader || !member || target == acc ? "Só o líder escolhe os vices"
						: make && mine.vices.size() >= CLAN_MAX_VICES ? "Limite de vices" : null;
				if (reason != null) break;
				if (make) mine.vices.add(target.id); else mine.vices.remove(target.id);
				notice(target, make ? NOTICE_CLAN_VICE : NOTICE_CLAN_VICE_REMOVED, acc.profile.nick, mine.name);
				setClan(target, mine);
				break;
			case CLAN_CHEST_OPEN:
				int l = c.level;
				reason = mine == null ? "Você não está num clã" : l < 0 || l >= Catalog.CHEST_POINTS.length ? "Baú inválido"
						: acc.chestOpened.contains(l) ? "Baú já aberto" : mine.chestPoints < Catalog.CHEST_POINTS[l] ? "Pontos insuficientes" : null;
				if (reason != null) break;
				acc.chestOpened.add(l);
				Gift prize = new Gift(); prize.kind = GIFT_COIN; prize.amount = Catalog.CHEST_POINTS[l];
				give(acc, prize);
				update(acc);
				ClanResult r = new ClanResult(); r.ok = true; r.prize = prize; r.reel = new Gift[] { prize };
				send(acc, r);
				return;
			default: reason = "Ação desconhecida";
		}
		clanResult(acc, reason);
	}

	// ---- guerra de clãs: grupos e busca (a partida em si não é formada por este servidor) ----

	private Party party(Account acc) {
		for (Party p : parties.values()) if (p.members.contains(acc)) return p;
		return null;
	}

	private ClanWarState warState(Account acc) {
		Party mine = party(acc);
		ClanWarState s = new ClanWarState();
		s.enabled = acc.profile.clanId != 0; s.minSize = Catalog.WAR_MIN; s.maxSize = Catalog.WAR_MAX;
		List<ClanWarParty> list = new ArrayList<>();
		Set<Integer> searching = new HashSet<>();
		for (Party p : parties.values()) {
			if (p.searching) searching.add(p.clanId);
			if (p.clanId != acc.profile.clanId) continue;
			ClanWarParty e = new ClanWarParty();
			e.id = p.id; e.members = p.members.size(); e.leader = p.members.get(0).profile.nick; e.searching = p.searching;
			list.add(e);
		}
		s.parties = list.toArray(new ClanWarParty[0]); s.searchingClans = searching.size();
		s.members = mine == null ? new ClanWarMember[0] : mine.members.stream().map(a -> {
			ClanWarMember m = new ClanWarMember();
			m.id = a.id; m.nick = a.profile.nick; m.xp = a.profile.xp; m.vip = a.profile.vipSeconds > 0;
			m.vipLevel = Math.max(0, a.profile.vipLevel); m.leader = a == mine.members.get(0); m.ready = mine.ready.contains(a);
			return m;
		}).toArray(ClanWarMember[]::new);
		if (mine == null) return s;
		s.myParty = mine.id; s.searching = mine.searching;
		s.searchSeconds = mine.searching ? (int) ((System.currentTimeMillis() - mine.since) / 1000) : 0;
		return s;
	}

	private void war(Account acc, ClanWarAction w) {
		Party mine = party(acc), other = parties.get(w.partyId);
		Account target = accounts.get(w.target);
		boolean leader = mine != null && mine.members.get(0) == acc;
		Set<Account> told = new LinkedHashSet<>();
		told.add(acc);
		if (mine != null) told.addAll(mine.members);
		String reason = null;
		switch (w.action) {
			case WAR_CREATE:
				reason = acc.profile.clanId == 0 ? "Você não está num clã" : mine != null ? "Você já está num grupo" : null;
				if (reason != null) break;
				mine = new Party(); mine.id = nextId++; mine.clanId = acc.profile.clanId; mine.members.add(acc);
				parties.put(mine.id, mine);
				break;
			case WAR_JOIN:
				reason = mine != null ? "Você já está num grupo" : other == null || !other.invited.contains(acc) ? "Convite não encontrado"
						: other.members.size() >= Catalog.WAR_MAX ? "Grupo cheio" : null;
				if (reason != null) break;
				other.invited.remove(acc); other.members.add(acc); other.searching = false;
				told.addAll(other.members);
				break;
			case WAR_DECLINE: if (other != null) other.invited.remove(acc); break;
			case WAR_INVITE:
				reason = !leader ? "Só o líder convida" : target == null || target.profile.clanId != mine.clanId ? "Jogador não está no seu clã"
						: party(target) != null ? target.profile.nick + " já está num grupo" : null;
				if (reason != null) break;
				mine.invited.add(target);
				ClanWarInvite i = new ClanWarInvite(); i.partyId = mine.id; i.from = acc.profile.nick;
				send(target, i);
				break;
			case WAR_LEAVE: case WAR_KICK:
				Account out = w.action == WAR_LEAVE ? acc : target;
				reason = mine == null ? "Você não está num grupo"
						: w.action == WAR_KICK && (!leader || out == acc || !mine.members.contains(out)) ? "Só o líder expulsa um membro" : null;
				if (reason != null) break;
				mine.members.remove(out); mine.ready.remove(out); mine.searching = false;
				if (mine.members.isEmpty()) parties.remove(mine.id);
				break;
			case WAR_READY: case WAR_UNREADY:
				reason = mine == null ? "Você não está num grupo" : null;
				if (reason != null) break;
				if (w.action == WAR_READY) mine.ready.add(acc); else { mine.ready.remove(acc); mine.searching = false; }
				break;
			case WAR_START: case WAR_STOP:
				reason = !leader ? "Só o líder inicia a busca" : w.action == WAR_STOP ? null
						: mine.members.size() < Catalog.WAR_MIN ? "Grupo pequeno demais" : !mine.ready.containsAll(mine.members.subList(1, mine.members.size()))
						? "Nem todos estão prontos" : null;
				if (reason != null) break;
				mine.searching = w.action == WAR_START; mine.since = System.currentTimeMillis();
				break;
			case WAR_GET: break;
			default: reason = "Ação desconhecida";
		}
		if (reason != null) {
			// minSize negativo: só o motivo, o estado do cliente fica como está.
			ClanWarState s = new ClanWarState(); s.reason = reason; s.minSize = -1;
			send(acc, s);
			return;
		}
		for (Account a : told) send(a, warState(a));
	}

	// ---- arrays ----

	private static int length(Object[] a) { return a == null ? 0 : a.length; }

	private static boolean contains(int[] a, int v) {
		if (a != null) for (int s : a) if (s == v) return true;
		return false;
	}

	private static Gift[] remove(Gift[] a, int i) {
		List<Gift> list = new ArrayList<>(Arrays.asList(a));
		list.remove(i);
		return list.toArray(new Gift[0]);
	}
}
