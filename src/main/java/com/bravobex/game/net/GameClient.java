package com.bravobex.game.net;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/** A ligacao do cliente com o servidor, por TCP e UDP, com a opcao de mandar tudo pelo TCP. */
public class GameClient {

    /** Posta na caixa de entrada quando a conexao com o servidor cai. */
    public static final Object DISCONNECTED = new Object();

    private final Client client;
    private final ConcurrentLinkedQueue<Object> inbox = new ConcurrentLinkedQueue<>();
    /** Se ligado, o que iria pelo UDP passa a ir pelo TCP. */
    private volatile boolean tcpFallback;
    /** Se ligado, o {@code MatchLoaded} e mandado sozinho (ver {@link #autoLoad()}). */
    private volatile boolean autoLoad;

    public GameClient () {
        // The classes are registered before start and connect, so serialization matches the
        // server's registration.
        client = new SafeClient(16384, 65536);
        Network.register(client);
        client.addListener(new Listener() {
            @Override
            public void received (Connection connection, Object object) {
                // This runs on the Kryonet thread, so MatchLoaded goes out before the game polls.
                // MatchStart still reaches the inbox.
                if (autoLoad && object instanceof Network.MatchStart)
                    connection.sendTCP(new Network.MatchLoaded());
                /* Aviso do servidor: daqui em diante, tudo pelo TCP. */
                if (object instanceof Network.NetFallback) {
                    tcpFallback = true;
                    // NetFallback is handled here and never reaches the inbox.
                    return;
                }
                /* As mensagens internas da Kryonet nao vao para o jogo. */
                if (!(object instanceof FrameworkMessage))
                    inbox.add(object);
            }

            @Override
            public void disconnected (Connection connection) {
                // DISCONNECTED is a sentinel and must be compared by identity.
                inbox.add(DISCONNECTED);
            }
        });
        client.start();
    }

    public GameClient autoLoad () {
        autoLoad = true;
        return this;
    }

    /** Fecha a conexao e para a thread do cliente. */
    public void close () {
        client.stop();
    }

    public void connect (String host, int tcpPort, int udpPort) throws IOException {
        // This blocks for up to 10000 ms.
        client.connect(10000, host, tcpPort, udpPort);
    }

    public boolean isConnected () {
        return client.isConnected();
    }

    public int ping () {
        // This reads the last value measured; it only changes after updatePing().
        return client.getReturnTripTime();
    }

    public Object poll () {
        return inbox.poll();
    }

    /** Envia pelo TCP; com {@code autoLoad}, um {@code JoinMatch} vem seguido do {@code MatchLoaded}. */
    public void sendTCP (Object object) {
        // Sends are dropped silently while not connected.
        if (client.isConnected()) {
            client.sendTCP(object);
            if (autoLoad && object instanceof Network.JoinMatch)
                client.sendTCP(new Network.MatchLoaded());
        }
    }

    /** Envia pelo UDP, ou pelo TCP se o fallback estiver ligado. */
    public void sendUDP (Object object) {
        if (!client.isConnected())
            return;
        if (tcpFallback)
            client.sendTCP(object);
        else
            client.sendUDP(object);
    }

    /** Se tudo esta indo pelo TCP. */
    public boolean tcpFallback () {
        return tcpFallback;
    }

    /** Atualiza o return-trip-time da Kryonet, que {@link #ping} le. */
    public void updatePing () {
        if (client.isConnected())
            client.updateReturnTripTime();
    }

    /** Passa a mandar tudo pelo TCP e avisa o servidor. So age na primeira chamada. */
    public void useTcpFallback () {
        if (!tcpFallback && client.isConnected()) {
            // The flag is set before the notice is sent, so sends from other threads already go by
            // TCP.
            tcpFallback = true;
            client.sendTCP(new Network.NetFallback());
        }
    }
}
