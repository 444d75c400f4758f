package com.bravobex.game.net;

import com.badlogic.gdx.utils.Array;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.Supplier;

/**
 * Acha partidas na rede local sem precisar de servidor nem de IP digitado:
 * um broadcast UDP, o host responde, e fim.
 */
public final class LanDiscovery {

    /** Porta UDP da descoberta. */
    public static final int PORT = 27962;

    /**
     * The request datagram. A responder answers only when the payload decodes to exactly this
     * text.
     */
    public static final String QUERY = "GWM?";

    static final byte[] QUERY_BYTES = QUERY.getBytes(StandardCharsets.UTF_8);

    /** Uma partida achada na rede. */
    public static class Room {
        public String host;
        public int tcpPort;
        public int udpPort;
        public String name;
        public String map, owner, country = "";
        public int mode, players, maxPlayers;
        /** Estado da partida; 1 quando o host não informa. */
        public int state;
        public int clients = -1;   // -1 = não informado
        public boolean locked;
        public long pingMs;
    }

    /** Algo que responde broadcasts. Um por servidor. */
    public static class Responder implements AutoCloseable {
        /**
         * One socket bound to PORT both receives queries and sends replies, so each reply goes out
         * from the discovery port.
         */
        private final DatagramSocket socket;
        private final Thread thread;

        /**
         * descriptor is called once per valid query, so each reply carries the server's state at
         * that moment.
         */
        public Responder(Supplier<String> descriptor) throws IOException {
            socket = new DatagramSocket(null);
            // Reuse must be set before bind, which is why the socket is created unbound.
            try {
                socket.setReuseAddress(true); // host e cliente na mesma máquina, para testes
                socket.bind(new InetSocketAddress(PORT));
            } catch (IOException | RuntimeException e) {
                socket.close();
                throw e;
            }
            thread = new Thread(() -> {
                // Datagrams longer than 64 bytes are cut off. A cut-off datagram never equals
                // QUERY and is ignored.
                byte[] buffer = new byte[64];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        if (!QUERY.equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)))
                            continue;
                        byte[] reply = descriptor.get().getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    } catch (IOException e) {
                        // close() makes receive throw, and that ends the loop. Other I/O errors
                        // drop that one query and keep listening.
                        if (socket.isClosed()) return;
                    }
                }
            }, "LanDiscovery");
            // Daemon, so a responder that is never closed does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        @Override public void close() { socket.close(); }
    }

    private LanDiscovery() {}

    /** Descrição do servidor na ordem em que o cliente decodifica. */
    static String encode(String name, String map, int mode, int players, int maxPlayers, int tcpPort,
                         int state, int clients, boolean locked) {
        // Field order must match decode. The version after "GWM" must equal the value decode
        // checks. A '|' in the name becomes '/' so it cannot shift later fields, e.g. "a|b" is
        // sent as "a/b".
        return "GWM|36|" + name.replace('|', '/') + "|" + map + "|" + mode + "|"
                + players + "|" + maxPlayers + "|" + tcpPort + "|" + state + "|" + clients + "|"
                + (locked ? '1' : '0');
    }

    private static Room decode(String text) {
        String[] p = text.split("\\|");
        // The first eight fields are required. Up to three more are read when present.
        if (p.length < 8 || !p[0].equals("GWM")) return null;
        try {
            // Pacote de outra versão: ignorado.
            if (Integer.parseInt(p[1]) != 36) return null;
            Room r = new Room();
            r.name = p[2];
            r.map = p[3];
            r.mode = Integer.parseInt(p[4]);
            r.players = Integer.parseInt(p[5]);
            r.maxPlayers = Integer.parseInt(p[6]);
            r.tcpPort = Integer.parseInt(p[7]);
            // Campos opcionais: podem faltar no pacote.
            r.state = (p.length > 8) ? Integer.parseInt(p[8]) : Network.STATE_PLAYING;
            r.clients = (p.length > 9) ? Integer.parseInt(p[9]) : -1;
            r.locked = (p.length > 10) && p[10].equals("1");
            // Any non-numeric field makes the whole packet unreadable, and search skips it.
            return r;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Pergunta ao endereço dado (ou, se nulo, em broadcast) na porta dada,
     * espera {@code timeoutMs} e devolve quem respondeu.
     */
    public static Array<Room> search(String defaultAddress, int port, int timeoutMs) {
        Array<Room> found = new Array<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // Each receive blocks at most 150 ms, so the loop wakes up to check the deadline even
            // when nothing arrives.
            socket.setSoTimeout(150);

            // The timeout and pingMs both count from before the first send, so pingMs includes the
            // time spent sending to every target.
            long started = System.currentTimeMillis();
            for (InetAddress target : targets(defaultAddress)) {
                try {
                    socket.send(new DatagramPacket(QUERY_BYTES, QUERY_BYTES.length, target, port));
                } catch (IOException e) {
                    // Destino inalcançável: ignorado.
                }
            }

            long deadline = started + timeoutMs;
            byte[] buffer = new byte[512];
            // Collects for the whole timeout, not just until the first reply.
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException tick) {
                    continue;
                }
                Room room = decode(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (room == null) continue; // versão errada ou pacote inválido
                room.host = packet.getAddress().getHostAddress();
                room.pingMs = System.currentTimeMillis() - started;

                // The same server can be reached through the global broadcast and an interface
                // broadcast. Only the first reply from a host and TCP port is kept.
                boolean duplicate = false;
                for (Room r : found)
                    if (r.host.equals(room.host) && r.tcpPort == room.tcpPort) duplicate = true;
                if (!duplicate) found.add(room);
            }
        } catch (IOException | RuntimeException e) {
            // Falha de rede: a lista volta com o que já foi achado.
        }
        return found;
    }

    /** O mesmo que {@link #search(String, int, int)} na porta {@link #PORT}. */
    public static Array<Room> search(String defaultAddress, int timeoutMs) {
        return search(defaultAddress, PORT, timeoutMs);
    }

    /** O endereço dado, ou então broadcast global, loopback e o broadcast de cada interface. */
    private static Array<InetAddress> targets(String defaultAddress) throws IOException {
        Array<InetAddress> out = new Array<>();
        if (defaultAddress != null) {
            out.add(InetAddress.getByName(defaultAddress));
            return out;
        }
        // Loopback covers a server on the same machine. Loopback interfaces are skipped below
        // because the loopback address is already in the list.
        out.add(InetAddress.getByName("255.255.255.255"));
        out.add(InetAddress.getLoopbackAddress());
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces != null) {
            for (NetworkInterface nic : Collections.list(interfaces)) {
                if (!nic.isUp() || nic.isLoopback()) continue;
                for (InterfaceAddress address : nic.getInterfaceAddresses())
                    if (address.getBroadcast() != null) out.add(address.getBroadcast());
            }
        }
        return out;
    }
}
