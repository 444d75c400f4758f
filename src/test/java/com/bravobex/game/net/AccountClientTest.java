/*
 * Runs AccountClient against a real AccountServer started once on a free loopback port, covering
 * login, saved loadouts, friends and chat, profile lookup, room announcements and crash-report
 * upload. startServer writes a host and port file named AccountClient.BUILT_IN into the test
 * classes folder, so the server and that file exist before any client connects. Tests open clients
 * through connect, which records them for closeClients. Replies are read by polling: await retries
 * a supplier every 10 ms for up to 10 s, and next drains the inbox until a message of the wanted
 * type turns up.
 */
package com.bravobex.game.net;

import static org.junit.Assert.*;

import accountserver.AccountServer;
import com.bravobex.game.net.AccountNetwork.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** AccountClient's jobs against the account server's stand-in, on a free loopback port. */
public class AccountClientTest {

	/**
	 * One server holds every account for the whole class, which is why each test uses nicks of its
	 * own.
	 */
	private static AccountServer server;
	private static File config;
	/**
	 * Every client opened during a test, so closeClients can shut it even when the test fails.
	 */
	private final List<AccountClient> clients = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Port 0 lets the OS pick a free port; the probe is closed before the server binds the
		// same number.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { port = probe.getLocalPort(); }
		server = new AccountServer(port);
		server.start();
		// The client reads its address from the classpath file it names.
		File classes = new File(AccountClientTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		config = new File(classes, AccountClient.BUILT_IN);
		// Written after the server is up and before any client is built: newline-separated host
		// and port keys.
		try (FileWriter out = new FileWriter(config)) { out.write("host=127.0.0.1\nport=" + port + "\n"); }
	}

	@AfterClass
	public static void stopServer() {
		config.delete();
		server.stop();
	}

	@After
	public void closeClients() { for (AccountClient c : clients) c.close(); }

	/**
	 * Returns the first non-null result, and null means not yet; fails with AssertionError after
	 * 10 s.
	 */
	private static <T> T await(Supplier<T> value) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The sleep sits in the loop update, so it runs only after a null result.
		for (T v; System.currentTimeMillis() < end; Thread.sleep(10)) if ((v = value.get()) != null) return v;
		throw new AssertionError("timed out");
	}

	/** Next inbox entry of the given type; the others are dropped. */
	private static <T> T next(AccountClient client, Class<T> type) throws InterruptedException {
		// One try polls until the inbox is empty and returns the first match; with no match it
		// returns null, so await sleeps and tries again.
		return await(() -> { for (Object o; (o = client.poll()) != null; ) if (type.isInstance(o)) return type.cast(o); return null; });
	}

	private AccountClient connect() throws InterruptedException {
		AccountClient client = new AccountClient();
		clients.add(client);
		client.connect();
		// CONNECTED is compared by identity; anything polled before it is discarded.
		await(() -> client.poll() == AccountClient.CONNECTED ? true : null);
		return client;
	}

	/**
	 * Registers, with an email built from the nick and country "br", or logs in, and returns
	 * without waiting for the AuthResult, which callers read with next.
	 */
	private AccountClient account(String nick, boolean register, String password) throws InterruptedException {
		AccountClient client = connect();
		if (register) {
			Register r = new Register(); r.nick = nick; r.email = nick + "@example.com"; r.password = password; r.country = "br";
			client.send(r);
		} else {
			Login l = new Login(); l.nick = nick; l.password = password;
			client.send(l);
		}
		return client;
	}

	private AccountClient loggedIn(String nick) throws InterruptedException {
		AccountClient client = account(nick, true, "senha1");
		assertTrue(next(client, AuthResult.class).ok);
		return client;
	}

	@Test
	public void registerThenLoginGivesProfileLevelsAndShop() throws Exception {
		// The nick is registered with a capital letter and the login below uses lower case; it
		// still succeeds, and the profile keeps the registered spelling.
		assertTrue(next(account("Ana", true, "senha1"), AuthResult.class).ok);
		AccountClient client = account("ana", false, "senha1");
		AuthResult auth = next(client, AuthResult.class);
		assertTrue(auth.ok);
		assertTrue(client.loggedIn());
		// Right after the AuthResult the client already holds the profile, a level table with more
		// than one entry and the shop.
		assertTrue(client.takeLogin());
		assertEquals("Ana", client.takeProfile().nick);
		assertTrue(client.takeLevels().xp.length > 1);
		assertEquals("M4A1", client.takeShop().weapons[0]);
	}

	@Test
	public void longCrashReportIsSentWithoutDroppingTheConnection() throws Exception {
		// A message of over 30000 characters, with nanoTime appended so each run writes a
		// different report.
		File report = unnamed.CrashLogger.writeReport("teste", new Exception("x".repeat(30000) + System.nanoTime()));
		// The upload is detected by a file appearing in the same folder, named as the report with
		// its "erro-" prefix turned into "enviado-".
		File sent = new File(report.getParentFile(), report.getName().replaceFirst("^erro-", "enviado-"));
		AccountClient client = loggedIn("Joca");
		await(() -> sent.exists() ? true : null);
		sent.delete();
		// An answer to GetOnline after the upload shows the long report did not close the
		// connection.
		client.send(new GetOnline());
		next(client, OnlineCount.class);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		loggedIn("Caio");
		AccountClient client = account("Caio", false, "errada");
		AuthResult auth = next(client, AuthResult.class);
		assertFalse(auth.ok);
		// A refusal carries a reason and leaves the client logged out with no profile.
		assertNotNull(auth.reason);
		assertFalse(client.loggedIn());
		assertNull(client.takeProfile());
	}

	@Test
	public void savedLoadoutComesBackAtNextLogin() throws Exception {
		AccountClient client = loggedIn("Bia");
		SaveLoadout save = new SaveLoadout();
		save.bag1Items = new String[] { "MP 412", "M4A1", "KNIFE AR7", "FRAG GRENADE" };
		save.character = 1;
		client.send(save);
		// Waiting for this reply gives the server time to handle the SaveLoadout sent before it,
		// ahead of close.
		client.send(new GetOnline());
		next(client, OnlineCount.class);
		client.close();
		AccountClient again = account("Bia", false, "senha1");
		assertTrue(next(again, AuthResult.class).ok);
		assertArrayEquals(save.bag1Items, again.takeProfile().bag1Items);
	}

	@Test
	public void twoAccountsBecomeFriendsAndChat() throws Exception {
		AccountClient dani = loggedIn("Dani"), edu = loggedIn("Edu");
		// Ids come from the profiles the clients received at login.
		int daniId = dani.profile.id, eduId = edu.profile.id;
		// The request names the account in lower case and still reaches it.
		AddFriend add = new AddFriend(); add.nick = "edu";
		dani.send(add);
		assertEquals(AccountNetwork.NOTICE_SENT, await(dani::pollNotice).kind);
		assertEquals(AccountNetwork.NOTICE_REQUEST, await(edu::pollNotice).kind);
		// The receiver's friend state can lag its notice, so it is polled too.
		await(() -> edu.friendState("Dani") == AccountNetwork.FRIEND_RECEIVED ? true : null);
		AnswerFriend answer = new AnswerFriend(); answer.id = daniId; answer.accept = true;
		edu.send(answer);
		assertEquals(AccountNetwork.NOTICE_ACCEPTED, await(dani::pollNotice).kind);
		// Both sides must reach FRIEND_OK, not only the one that accepted.
		await(() -> dani.friendState("Edu") == AccountNetwork.FRIEND_OK && edu.friendState("Dani") == AccountNetwork.FRIEND_OK ? true : null);

		SendFriendMessage say = new SendFriendMessage(); say.to = eduId; say.text = "oi, bora jogar?";
		dani.send(say);
		FriendNotice heard = await(edu::pollNotice);
		assertEquals(AccountNetwork.NOTICE_MESSAGE, heard.kind);
		assertEquals("Dani", heard.nick);
		// The message is stored under the sender's id; it is marked mine only in the sender's
		// copy, which may come later and so is awaited.
		FriendMessage got = edu.chats.get(daniId).get(0);
		assertEquals("oi, bora jogar?", got.text);
		assertFalse(got.mine);
		assertTrue(await(() -> dani.chats.get(eduId)).get(0).mine);
	}

	@Test
	public void profileLookedUpByNick() throws Exception {
		loggedIn("Fabi");
		AccountClient client = loggedIn("Gil");
		// An upper-case lookup still finds the account, and it shows online because its client is
		// still connected.
		GetProfile ask = new GetProfile(); ask.nick = "FABI";
		client.send(ask);
		PlayerProfile found = await(client::takePlayerProfile);
		assertTrue(found.ok);
		assertEquals("Fabi", found.nick);
		assertTrue(found.online);
		// An unknown nick gives a reply with ok false, not a missing reply.
		ask.nick = "Ninguem";
		client.send(ask);
		assertFalse(await(client::takePlayerProfile).ok);
	}

	@Test
	public void joinerIsAnnouncedToTheRoomHost() throws Exception {
		AccountClient host = loggedIn("Hugo"), joiner = loggedIn("Iris");
		ConcurrentLinkedQueue<Object> hostInbox = new ConcurrentLinkedQueue<>();
		// A thread-safe queue, since the callback may run off the test thread.
		host.onHostMessage = hostInbox::add;
		CreateRoom create = new CreateRoom(); create.roomName = "Sala"; create.map = "Map01"; create.maxPlayers = 8; create.port = 27960;
		host.send(create);
		RoomResult room = next(host, RoomResult.class);
		assertTrue(room.ok);
		// The joiner's player id and token must reach the host unchanged, along with the nick
		// taken from the joiner's account.
		JoinRoom join = new JoinRoom(); join.roomId = room.roomId; join.playerId = 3; join.token = 0x1234567890L;
		joiner.send(join);
		RoomMember member = (RoomMember) await(hostInbox::poll);
		assertEquals(room.roomId, member.roomId);
		assertEquals(3, member.playerId);
		assertEquals(0x1234567890L, member.token);
		assertEquals("Iris", member.nick);
	}
}
