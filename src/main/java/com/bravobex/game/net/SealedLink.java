package com.bravobex.game.net;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryonet.FrameworkMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Canal lacrado do multiplayer: troca de chaves ECDH (P-256) e mensagens cifradas
 * com AES-GCM, nonce por direção+contador.
 *
 * Handshake:
 *   servidor → Hello(chaveServ)
 *   cliente → Start(chaveCli)
 *   A partir daí toda mensagem que não é de handshake/KryoNet viaja cifrada.
 */
public final class SealedLink {

    /**
     * A 128-bit GCM tag is used for both sealing and opening, so each sealed packet is 16 bytes
     * longer than its clear form.
     */
    private static final int TAG_BITS = 128;

    /** Um lado da troca de chaves. */
    public static class Hello { public byte[] key; }
    public static class Start { public byte[] key; }

    /** Primeiro byte de cada pacote: em claro ou cifrado. */
    static final byte PLAIN = (byte) 0x5A;
    /**
     * Both sides must use the same marker values. Any other first byte makes read throw.
     */
    static final byte SEALED = (byte) 0xA5;

    /** Direção do nonce, distinta POR SENTIDO. */
    private static final int SERVER_DIR = 0x53525652;
    /**
     * The two directions must differ so that server and client never build the same nonce under
     * the shared key.
     */
    private static final int CLIENT_DIR = 0x434C4E54;
    private SealedLink() {}

    /**
     * Both sides must feed serverKey before clientKey, and accept and answer both do so. That is
     * why they derive the same 32-byte AES-256 key.
     */
    static byte[] derive (java.security.PrivateKey mine, java.security.PublicKey theirs,
                          byte[] serverKey, byte[] clientKey) throws Exception {
        javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("ECDH");
        agreement.init(mine);
        agreement.doPhase(theirs, true);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(agreement.generateSecret());
        // The label is part of the hash, so changing it on one side only makes every sealed packet
        // fail.
        digest.update("gwm-sealed-1".getBytes(StandardCharsets.US_ASCII));
        digest.update(serverKey);
        digest.update(clientKey);
        return digest.digest();
    }

    /** SHA-256 da chave, em hex minúsculo. */
    public static String fingerprint (byte[] serverKey) {
        try {
            // The 32 digest bytes become 64 lowercase hex characters, which is the form the client
            // pin is compared against.
            StringBuilder out = new StringBuilder(64);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(serverKey))
                out.append(String.format("%02x", b & 0xFF));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static KeyPair newKeyPair () {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            return gen.generateKeyPair();
        } catch (Exception notExpected) { throw new IllegalStateException("EC P-256 indisponivel", notExpected); }
    }

    static PublicKey publicKey (byte[] encoded) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** Estado por via. Nonce de GCM reutilizado com a MESMA chave quebra o sigilo
     *  — daí contador monotônico por sentido, nunca o valor recebido. */
    static final class Keys {
        final SecretKeySpec key;
        final int sendDir, recvDir;
        long sent, received;

        Keys (byte[] secret, boolean iAmServer) {
            key = new SecretKeySpec(secret, "AES");
            sendDir = iAmServer ? SERVER_DIR : CLIENT_DIR;
            recvDir = iAmServer ? CLIENT_DIR : SERVER_DIR;
        }

        private static byte[] nonce (int direction, long counter) {
            // The nonce is 12 bytes: 4 for the direction, then 8 for the counter. For example,
            // counter 5 fills the last eight bytes with 0,0,0,0,0,0,0,5.
            return ByteBuffer.allocate(12).putInt(direction).putLong(counter).array();
        }

        byte[] seal (byte[] in, int len) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // sent is read and advanced before encrypting, so each call uses a new nonce even if
            // doFinal then throws.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce(sendDir, sent++)));
            return cipher.doFinal(in, 0, len);
        }

        byte[] open (byte[] in) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // received advances only after the tag checks out, so a forged, replayed or reordered
            // packet changes nothing. Sealed packets must therefore be opened in the exact order
            // they were sealed.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce(recvDir, received)));
            byte[] clear = cipher.doFinal(in); // valida a tag antes de aceitar qualquer byte
            received++;
            return clear;
        }
    }

    /** Mensagens que circulam sem cifra: handshake e mensagens internas do KryoNet. */
    private static boolean open (Object message) {
        return message instanceof Hello || message instanceof Start
            || message instanceof FrameworkMessage;
    }

    public static final class Serialization extends NetGuard.Serialization {
        private final boolean server;
        private final KeyPair serverKeys;
        /** Fingerprint (hex lowercase, SHA-256) esperada da chave do servidor,
         *  conferida contra o Hello recebido. Vazio = sem conferência. */
        private final String pin;
        private final java.util.Map<com.esotericsoftware.kryonet.Connection, Keys> keys =
            new java.util.concurrent.ConcurrentHashMap<>();
        /** Buffer onde a mensagem é serializada antes de ser cifrada. */
        private final ByteBuffer scratch = ByteBuffer.allocate(65536);

        private Serialization (boolean server, KeyPair serverKeys, String pin) {
            this.server = server;
            this.serverKeys = serverKeys;
            // Normalized to match the lowercase hex that fingerprint returns. Null and blank both
            // skip the check.
            this.pin = pin == null ? "" : pin.trim().toLowerCase(java.util.Locale.ROOT);
        }

        public static Serialization server (KeyPair keys) { return new Serialization(true, keys, null); }
        /** @param pin fingerprint to verify in Hello ({@link #fingerprint}) or "" to skip. */
        public static Serialization client (String pin) { return new Serialization(false, null, pin); }

        /** Servidor: Hello com a chave pública do servidor. */
        public Hello hello () {
            Hello hello = new Hello();
            hello.key = serverKeys.getPublic().getEncoded();
            return hello;
        }

        /** Servidor: o Start do cliente deriva a chave desta via (uma vez só). */
        public boolean accept (com.esotericsoftware.kryonet.Connection connection, Start start) {
            // Keys over 512 bytes are refused before parsing. A connection is keyed at most once:
            // a second Start returns false and keeps the first key.
            if (!server || start == null || start.key == null || start.key.length > 512
                || keys.containsKey(connection)) return false;
            try {
                byte[] serverEnc = serverKeys.getPublic().getEncoded();
                keys.put(connection, new Keys(SealedLink.derive(serverKeys.getPrivate(),
                    SealedLink.publicKey(start.key), serverEnc, start.key), true));
                return true;
            } catch (Exception e) { return false; }
        }

        /** Cliente: responde ao Hello do servidor com o Start; null = chave inválida ou
         *  fingerprint divergente. */
        public Start answer (com.esotericsoftware.kryonet.Connection connection, Hello hello) {
            if (server || hello == null || hello.key == null || hello.key.length > 512
                || keys.containsKey(connection)) return null;
            // Pinning ANTES de derivar chave.
            if (!pin.isEmpty() && !pin.equals(fingerprint(hello.key))) return null;
            try {
                KeyPair mine = SealedLink.newKeyPair();
                byte[] mineEnc = mine.getPublic().getEncoded();
                Keys derived = new Keys(SealedLink.derive(mine.getPrivate(),
                    SealedLink.publicKey(hello.key), hello.key, mineEnc), false);
                Start start = new Start();
                start.key = mineEnc;
                // The key is stored only after the Start is built. On any failure the connection
                // stays unkeyed and null is returned.
                keys.put(connection, derived);
                return start;
            } catch (Exception e) { return null; }
        }

        public void forget (com.esotericsoftware.kryonet.Connection connection) {
            // Entries stay in the map until removed here, one per connection that completed the
            // handshake.
            keys.remove(connection);
        }

        /** true quando a chave desta via já foi derivada. */
        public boolean ready (com.esotericsoftware.kryonet.Connection connection) {
            return connection != null && keys.containsKey(connection);
        }

        @Override public synchronized Object read (com.esotericsoftware.kryonet.Connection connection, ByteBuffer buffer) {
            // The first byte chooses the path. SEALED needs this connection's key, while PLAIN may
            // carry only handshake or KryoNet messages.
            byte marker = buffer.get();
            Keys via = connection == null ? null : keys.get(connection);
            if (marker == SEALED) {
                if (via == null) throw new KryoException("mensagem cifrada sem chave");
                byte[] wire = new byte[buffer.remaining()];
                buffer.get(wire);
                byte[] clear;
                try { clear = via.open(wire); }
                catch (Exception badMac) { throw new KryoException("mensagem cifrada invalida (alterada/repetida)"); }
                // The decrypted bytes are decoded as a normal message without a marker.
                return super.read(connection, ByteBuffer.wrap(clear));
            }
            if (marker != PLAIN) throw new KryoException("pacote desconhecido");
            Object object = super.read(connection, buffer);
            if (!open(object))
                throw new KryoException("mensagem sem cifra: " + (object == null ? "null" : object.getClass().getSimpleName()));
            // Hello só vai do servidor ao cliente e Start do cliente ao servidor.
            if (server && object instanceof Hello || !server && object instanceof Start)
                throw new KryoException("aperto de mao invertido");
            return object;
        }

        /**
         * Synchronized because scratch is a single buffer shared by every connection using this
         * instance.
         */
        @Override public synchronized void write (com.esotericsoftware.kryonet.Connection connection, ByteBuffer buffer, Object object) {
            Keys via = connection == null ? null : keys.get(connection);
            // Until the key exists, a message that is not handshake or KryoNet is replaced by a
            // keep-alive, so it never goes out in the clear. Handshake and KryoNet messages stay
            // plain even after keying.
            if (via == null || open(object)) {
                buffer.put(PLAIN);
                super.write(connection, buffer, open(object) ? object : FrameworkMessage.keepAlive);
                return;
            }
            // The message must serialize into the 65536 bytes of scratch. Only the bytes written,
            // up to position, are sealed.
            scratch.clear();
            super.write(connection, scratch, object);
            try {
                byte[] sealed = via.seal(scratch.array(), scratch.position());
                buffer.put(SEALED);
                buffer.put(sealed);
            } catch (Exception cipherFailure) {
                throw new KryoException("cifra: " + cipherFailure.getMessage());
            }
        }
    }
}
