/*
 * Runs a real KryoNet server and client on loopback, joined by SealedLink serialization. The
 * server sends Hello as soon as a connection opens, the client answers it with a Start built
 * against a pinned key fingerprint, and the server passes that Start to accept. One test waits
 * until the client reports ready and then gets a CheckNick echoed back as a NickStatus. The other
 * pins a different key and expects the client to be disconnected and never ready.
 */
package com.bravobex.game.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class SealedLinkTest {
    /**
     * One key pair per test instance; the fingerprint of its public key is the pin that the
     * matching test passes to the client.
     */
    private final KeyPair serverKeys = SealedLink.newKeyPair();
    private Server server;
    private SafeClient client;

    /** A server that keys each connection and answers a sealed CheckNick with a NickStatus. */
    private int startServer() throws Exception {
        SealedLink.Serialization sealed = SealedLink.Serialization.server(serverKeys);
        server = new Server(16384, 16384, sealed);
        AccountNetwork.register(server);
        server.addListener(new Listener() {
            @Override public void connected(Connection connection) {
                connection.sendTCP(sealed.hello());
            }
            @Override public void received(Connection connection, Object message) {
                if (message instanceof SealedLink.Start) {
                    sealed.accept(connection, (SealedLink.Start) message);
                } else if (message instanceof AccountNetwork.CheckNick) {
                    AccountNetwork.NickStatus status = new AccountNetwork.NickStatus();
                    status.nick = ((AccountNetwork.CheckNick) message).nick;
                    connection.sendTCP(status);
                }
            }
        });
        int port;
        // Binding port 0 makes the system choose a free port; the socket closes when the try ends,
        // so the server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        server.bind(port);
        server.start();
        return port;
    }

    /** A client that answers Hello the way AccountClient does. */
    private SealedLink.Serialization connect(int port, String pin, BlockingQueue<Object> inbox) throws Exception {
        SealedLink.Serialization sealed = SealedLink.Serialization.client(pin);
        client = new SafeClient(16384, 16384, sealed);
        AccountNetwork.register(client);
        client.addListener(new Listener() {
            @Override public void received(Connection connection, Object message) {
                if (message instanceof SealedLink.Hello) {
                    SealedLink.Start start = sealed.answer(connection, (SealedLink.Hello) message);
                    // When answer returns null the client closes the connection; this close is
                    // what the mismatching-key test waits for.
                    if (start == null) connection.close();
                    else connection.sendTCP(start);
                } else if (message instanceof AccountNetwork.NickStatus) {
                    inbox.add(message);
                }
            }
        });
        client.start();
        // connect blocks for up to 5000 ms until the TCP link is up; the handshake then completes
        // in the listener, so readiness has to be polled afterwards.
        client.connect(5000, "127.0.0.1", port);
        return sealed;
    }

    @After
    public void stop() {
        // Either field may still be null if the test failed before creating it; the client is
        // stopped before the server.
        if (client != null) client.stop();
        if (server != null) server.stop();
    }

    @Test
    public void handshakeCompletesAndASealedMessageIsExchanged() throws Exception {
        int port = startServer();
        BlockingQueue<Object> inbox = new ArrayBlockingQueue<>(4);
        SealedLink.Serialization sealed = connect(port, SealedLink.fingerprint(serverKeys.getPublic().getEncoded()), inbox);
        long deadline = System.currentTimeMillis() + 5000;
        while (!sealed.ready(client) && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertTrue(sealed.ready(client));

        AccountNetwork.CheckNick check = new AccountNetwork.CheckNick();
        check.nick = "Jogador_1";
        // Sent only after ready returned true, so the message travels under the keys set up by the
        // handshake.
        client.sendTCP(check);
        AccountNetwork.NickStatus status = (AccountNetwork.NickStatus) inbox.poll(5, TimeUnit.SECONDS);
        assertEquals("Jogador_1", status.nick);
    }

    @Test
    public void pinnedServerKeyThatDoesNotMatchIsRefused() throws Exception {
        int port = startServer();
        String otherKey = SealedLink.fingerprint(SealedLink.newKeyPair().getPublic().getEncoded());
        SealedLink.Serialization sealed = connect(port, otherKey, new ArrayBlockingQueue<>(4));
        long deadline = System.currentTimeMillis() + 3000;
        while (client.isConnected() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertFalse(client.isConnected());
        assertFalse(sealed.ready(client));
    }
}
