/*
 * Checks LanDiscovery on loopback: a Responder answers each search with text from its supplier,
 * and search parses the replies into Room objects. try-with-resources closes each responder so its
 * socket is freed for the next test.
 */
package com.bravobex.game.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.Array;
import org.junit.Test;

public class LanDiscoveryTest {

    @Test
    public void responderAnswersASearchOnLoopbackWithTheRoomItDescribes() throws Exception {
        try (LanDiscovery.Responder responder = new LanDiscovery.Responder(
                () -> LanDiscovery.encode("Sala|1", "Map01", 2, 3, 10, 27960, 0, 1, true))) {
            Array<LanDiscovery.Room> rooms = LanDiscovery.search("127.0.0.1", 600);
            assertEquals(1, rooms.size);
            LanDiscovery.Room room = rooms.first();
            assertEquals("127.0.0.1", room.host);
            assertEquals("Sala/1", room.name);
            assertEquals("Map01", room.map);
            assertEquals(2, room.mode);
            assertEquals(3, room.players);
            assertEquals(10, room.maxPlayers);
            assertEquals(27960, room.tcpPort);
            assertEquals(0, room.state);
            assertEquals(1, room.clients);
            assertTrue(room.locked);
        }
    }

    @Test
    public void replyOfAnotherProtocolVersionIsIgnored() throws Exception {
        try (LanDiscovery.Responder responder = new LanDiscovery.Responder(
                () -> "GWM|35|Old|Map01|0|1|10|27960")) {
            assertEquals(0, LanDiscovery.search("127.0.0.1", 400).size);
        }
    }
}
