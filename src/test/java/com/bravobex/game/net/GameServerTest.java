/*
 * Plays short matches end to end. hostRoom writes a small map into GwmFolder: two spawn templates
 * with team ids, a floor collision template and a level placing them, plus a binary glTF floor. It
 * then picks free TCP and UDP ports and configures a password-protected GameServer with one bot,
 * which each test starts itself. Clients from connect are tracked and closed in close before the
 * server stops, and replies are read with next, which polls a client and skips other types for up
 * to 10 s. The tests cover joining, the LAN announce, refused moves and hit claims, scoring, match
 * reports, lobby loadouts, round timeouts and join refusals.
 */
package com.bravobex.game.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import unnamed.GwmFolder;

/** A room hosted by GameServer and joined by GameClient over loopback, on a map of two spawns and a floor. */
public class GameServerTest {
    private GameServer server;
    private int tcp, udp;
    private final Array<GameClient> clients = new Array<>();

    @Before
    public void hostRoom() throws Exception {
        GwmFolder.use();
        GwmFolder.write("gwm/ObjectConfig/ObjectTemplate.css", "SpawnT1\n{\nSpawn point component\n{\nteamID1: 1;\n}\n}\n"
                + "SpawnT2\n{\nSpawn point component\n{\nteamID1: 2;\n}\n}\nMap01_Col\n{\nmeshFile: Data/Level/Map01/Floor.dae;\n}\n");
        // Team 1 at the origin looking along -z (yaw 0), team 2 ten metres ahead of it.
        GwmFolder.write("gwm/Level/Map01.lv", object("SpawnT1", 0, 180) + object("SpawnT2", -1000, 0) + object("Map01_Col", 0, 0));
        // The floor is a square from -30 to 30 on x and z, centred on the origin where team 1
        // spawns.
        new FileHandle(new File(GwmFolder.ROOT, "gwm/Level/Map01/Floor.glb")).writeBytes(floor(30), false);
        // Ports come from sockets bound to 0 and released at once, so start can bind the same
        // numbers.
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
            tcp = s.getLocalPort();
            udp = d.getLocalPort();
        }
        server = new GameServer("Map01", Network.MODE_TEAM_DEATHMATCH, 1);
        server.bots = 1;
        server.password = "pw";
        server.roomName = "Sala";
        // With no spawn protection the bot can be damaged as soon as it spawns.
        server.spawnProtectionSeconds = 0;
    }

    @After
    public void close() {
        for (GameClient c : clients) c.close();
        server.stop();
    }

    /**
     * One level object named "O" plus the template, at x 0 and y 0 with the given z and yaw.
     */
    private static String object(String template, int z, int rotationY) {
        return "O" + template + "\n{\nGame object\n{\nobjectTemplate: " + template + ";\npositionX: 0;\npositionY: 0;\npositionZ: " + z
                + ";\nrotationY: " + rotationY + ";\n}\n}\n";
    }

    /** A .glb of one square, two triangles facing up, from -size to size on x and z. */
    private static byte[] floor(float s) {
        // Six vertices, two triangles sharing the diagonal from (-s,0,s) to (s,0,-s); 18 floats of
        // 4 bytes give the 72 bytes declared in the JSON.
        float[] v = {-s, 0, -s, -s, 0, s, s, 0, -s, s, 0, -s, -s, 0, s, s, 0, s};
        StringBuilder json = new StringBuilder("{\"asset\":{\"version\":\"2.0\"},\"buffers\":[{\"byteLength\":72}],"
                + "\"bufferViews\":[{\"buffer\":0,\"byteLength\":72}],\"accessors\":[{\"bufferView\":0,\"componentType\":5126,"
                + "\"count\":6,\"type\":\"VEC3\"}],\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0}}]}],\"nodes\":[{\"mesh\":0}]}");
        while (json.length() % 4 != 0) json.append(' ');
        // 28 bytes = the 12-byte file header plus an 8-byte header for each of the two chunks.
        ByteBuffer b = ByteBuffer.allocate(28 + json.length() + 72).order(ByteOrder.LITTLE_ENDIAN);
        // File header (magic, version 2, total length), then the JSON chunk's length and type.
        b.putInt(0x46546C67).putInt(2).putInt(b.capacity()).putInt(json.length()).putInt(0x4E4F534A);
        // Binary chunk header of length 72 and its type; the little-endian floats follow.
        b.put(json.toString().getBytes(StandardCharsets.US_ASCII)).putInt(72).putInt(0x004E4942);
        for (float f : v) b.putFloat(f);
        return b.array();
    }

    private GameClient connect() throws Exception {
        GameClient c = new GameClient().autoLoad();
        clients.add(c);
        c.connect("127.0.0.1", tcp, udp);
        return c;
    }

    private static Network.JoinRequest request(String name, String password) {
        Network.JoinRequest r = new Network.JoinRequest();
        r.name = name;
        r.password = password;
        r.character = 1;
        r.weapon = r.primary = 1;
        return r;
    }

    /** The next message of this type, skipping the others; fails after 10 s. */
    @SuppressWarnings("unchecked")
    private static <T> T next(GameClient c, Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object o = c.poll();
            if (type.isInstance(o)) return (T) o;
            // Sleeps only when the inbox is empty, so a backlog of other messages is drained
            // without delay.
            if (o == null) Thread.sleep(5);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static Network.HitClaim claim(int target, float distance) {
        Network.HitClaim h = new Network.HitClaim();
        h.targetId = target;
        h.weapon = 1;
        h.distance = distance;
        return h;
    }

    @Test
    public void hostJoinPlayAndClose() throws Exception {
        CopyOnWriteArrayList<AccountNetwork.MatchResult> reports = new CopyOnWriteArrayList<>();
        server.accountRoomId = 7;
        server.onMatchResult = reports::add;
        server.announceLan = true;
        server.start(tcp, udp);

        GameClient owner = connect();
        owner.sendTCP(request("Ana", "pw"));
        Network.JoinResponse joined = next(owner, Network.JoinResponse.class);
        assertTrue(joined.reason, joined.accepted);
        assertNotEquals(0L, joined.token);
        // The first player to join becomes owner.
        assertEquals(joined.yourId, joined.ownerId);
        assertEquals("Ana", next(owner, Network.LobbyState.class).players[0].name);

        // The LAN announce answers with this room.
        Thread.sleep(1100);
        Array<LanDiscovery.Room> rooms = LanDiscovery.search("127.0.0.1", 600);
        assertEquals(1, rooms.size);
        assertEquals("Sala", rooms.first().name);
        assertEquals(tcp, rooms.first().tcpPort);
        assertEquals(1, rooms.first().players);
        // The room is locked because a password is set, and it counts one player, the human who
        // joined.
        assertTrue(rooms.first().locked);

        owner.sendTCP(new Network.StartMatch());
        Network.MatchStart start = next(owner, Network.MatchStart.class);
        assertEquals("Map01", start.map);
        // Of the two players in the match, the one flagged bot gives the target id.
        int bot = start.players[0].bot ? start.players[0].id : start.players[1].id;
        while (next(owner, Network.PlayerSpawn.class).id != joined.yourId) ;
        assertTrue(next(owner, Network.Snapshot.class).players.length > 0);

        // A move of 20 m at once is refused and the client is put back where it was.
        Network.PlayerUpdate jump = new Network.PlayerUpdate();
        jump.time = 1;
        jump.z = 20;
        owner.sendTCP(jump);
        assertEquals(0f, next(owner, Network.SetPosition.class).z, 0f);

        // A claim from 2 m on a target 10 m away is refused; the shots at the bot straight ahead hit
        // and the fourth kills it, which reaches the score limit.
        Network.ShotFired shot = new Network.ShotFired();
        // Fired from height 1.7 along -z, toward the team 2 spawn ten metres ahead.
        shot.oy = 1.7f;
        shot.dz = -1;
        owner.sendTCP(shot);
        // The claimed 2 m against a real 10 m is the single DISTANCE reject checked after the
        // match.
        owner.sendTCP(claim(bot, 2));
        int hits = 0;
        // The first pass reuses the shot already sent; later passes send a new shot before each
        // claim.
        for (int i = 0; i < 4; i++) {
            if (i > 0) owner.sendTCP(shot);
            owner.sendTCP(claim(bot, 10));
            Network.PlayerDamaged damaged = next(owner, Network.PlayerDamaged.class);
            assertEquals(bot, damaged.targetId);
            hits++;
            Thread.sleep(150);
        }
        Network.MatchEnd end = next(owner, Network.MatchEnd.class);
        assertEquals(4, hits);
        // Team 1 wins with team1 at 1, the one kill.
        assertEquals(1, end.winner);
        assertEquals(1, end.team1);
        assertEquals(joined.yourId, end.rewards[0].playerId);
        assertEquals(1, server.watchOf(joined.yourId).rejects[CheatWatch.Reject.DISTANCE.ordinal()]);
        assertEquals(1, reports.size());
        // One report with two entries, the human and the bot.
        assertEquals(2, reports.get(0).entries.length);
        assertFalse(reports.get(0).progress);

        server.stop();
        // Stopping after the match ended gives a RoomClosed with playing false.
        assertFalse(next(owner, Network.RoomClosed.class).playing);
    }

    @Test
    public void loadoutChosenInTheLobbyIsShownThere() throws Exception {
        server.start(tcp, udp);
        GameClient c = connect();
        c.sendTCP(request("Ana", "pw"));
        assertTrue(next(c, Network.JoinResponse.class).accepted);
        next(c, Network.LobbyState.class);
        Network.SelectLoadout loadout = new Network.SelectLoadout();
        loadout.primary = loadout.shown = 2;
        c.sendTCP(loadout);
        assertEquals(2, next(c, Network.LobbyState.class).players[0].weapon);
    }

    @Test
    public void roundsEndWhenTheRoundClockRunsOut() throws Exception {
        // Replaces the unstarted server from hostRoom; close stops this one, since it reads the
        // field.
        server = new GameServer("Map01", Network.MODE_ROUNDS, 1);
        server.bots = 1;
        server.roundsRoundTime = 0.3f;
        server.start(tcp, udp);
        // Built without autoLoad(), unlike connect; the comment below counts on the player still
        // loading.
        GameClient c = new GameClient();
        clients.add(c);
        c.connect("127.0.0.1", tcp, udp);
        // An empty password, as this server sets none.
        c.sendTCP(request("Ana", ""));
        next(c, Network.JoinResponse.class);
        c.sendTCP(new Network.StartMatch());
        assertEquals(1, next(c, Network.BombState.class).round);
        // Still loading, the human's team has nobody alive when the clock runs out: the bots' team
        // takes the round, and with it the match.
        assertEquals(2, next(c, Network.MatchEnd.class).winner);
    }

    @Test
    public void refusesAWrongPasswordAnotherVersionAndTooManyTries() throws Exception {
        server.start(tcp, udp);
        GameClient c = connect();
        c.sendTCP(request("Bia", "x"));
        Network.JoinResponse wrong = next(c, Network.JoinResponse.class);
        assertFalse(wrong.accepted);
        assertTrue(wrong.needPassword);
        Network.JoinRequest old = request("Bia", "pw");
        // Only the protocol is wrong here; this refusal comes with the right password.
        old.protocol = Network.PROTOCOL_VERSION - 1;
        c.sendTCP(old);
        assertFalse(next(c, Network.JoinResponse.class).accepted);
        // Ten wrong passwords within the window lock the address out, right password or not.
        for (int i = 1; i < GameServer.PASSWORD_MAX_FAILS; i++) {
            c.sendTCP(request("Bia", "x"));
            next(c, Network.JoinResponse.class);
        }
        c.sendTCP(request("Bia", "pw"));
        assertFalse(next(c, Network.JoinResponse.class).accepted);
        // No try, including the last one with the right password, admitted a player.
        assertEquals(0, server.playerCount());
    }
}
