package com.bravobex.game.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.KryoSerialization;

import java.nio.ByteBuffer;

/**
 * Proteção contra pacotes fabricados. O Kryo lê o TAMANHO de um array ou de uma
 * string e aloca nesse tamanho antes de ler o conteúdo; aqui o tamanho declarado
 * é conferido contra o que resta no pacote e contra {@link #MAX_LENGTH} antes disso.
 */
public final class NetGuard {

    /** Maior quantidade de itens ou caracteres aceita num pacote desserializado. */
    static final int MAX_LENGTH = 1024 * 1024;

    private NetGuard() {}

    /**
     * Serialização do Kryonet que lê todo pacote através de uma {@link GuardedInput}.
     */
    public static class Serialization extends KryoSerialization {
        private final GuardedInput guarded = new GuardedInput();

        /**
         * One GuardedInput is shared. synchronized keeps two connections from swapping its buffer
         * mid-read.
         */
        @Override
        public synchronized Object read(Connection connection, ByteBuffer buffer) {
            guarded.setBuffer(buffer);
            // Serializers can fetch the sending connection from the context under this key.
            getKryo().getContext().put("connection", connection);
            return getKryo().readClassAndObject(guarded);
        }
    }

    /**
     * A entrada do pacote, que confere o tamanho declarado das strings antes de
     * o Kryo lê-las.
     */
    static final class GuardedInput extends ByteBufferInput {

        /**
         * O varint de tamanho, decodificado sem avançar a entrada. -1 se o pacote
         * acabar antes.
         */
        int peekVarInt() {
            if (niobuffer == null) return -1;
            // Reads a duplicate, so the real position is unchanged for the serializer that reads
            // the length next.
            ByteBuffer buf = niobuffer.duplicate();
            int value = 0;
            // At most five bytes, enough for 32 bits. Example: 0x81 0x01 gives 1 | 1 << 7 = 129.
            for (int bit = 0; bit < 35; bit += 7) {
                if (!buf.hasRemaining()) return -1;
                int b = buf.get();
                value |= (b & 0x7F) << bit;
                if ((b & 0x80) == 0) return value;
            }
            return value;
        }

        /**
         * O tamanho de uma string UTF-8 do Kryo, sem lê-la: seis bits no primeiro
         * byte, o resto nos bytes seguintes com a marca de continuação.
         */
        private static int utf8Length(ByteBuffer buf, int first) {
            int value = first & 0x3F; // os seis primeiros bits, já lidos
            // 0x40 in the first byte means more length bytes follow. Example: first byte 0x85
            // gives 5, which is four characters.
            if ((first & 0x40) == 0 || !buf.hasRemaining()) return value; // só ele
            int b = buf.get();
            value |= (b & 0x7F) << 6;
            if ((b & 0x80) == 0 || !buf.hasRemaining()) return value;
            b = buf.get();
            value |= (b & 0x7F) << 13;
            if ((b & 0x80) == 0 || !buf.hasRemaining()) return value;
            b = buf.get();
            value |= (b & 0x7F) << 20;
            if ((b & 0x80) == 0 || !buf.hasRemaining()) return value;
            return (buf.get() & 0x7F) << 27 | value;
        }

        /**
         * Recusa a string cujo tamanho declarado não cabe no resto do pacote ou
         * passa de {@link #MAX_LENGTH}, antes de o Kryo alocar espaço para ela.
         */
        @Override
        public String readString() {
            if (niobuffer != null && niobuffer.remaining() > 0) {
                ByteBuffer buf = niobuffer.duplicate();
                int b = buf.get();
                // The high bit set on the first byte marks a length prefix.
                if ((b & 0x80) != 0) { // tamanho em UTF-8; senão a string é ASCII
                    int length = utf8Length(buf, b) - 1; // menos um: o 0 é nulo
                    // Every character takes at least one byte, so a length above the bytes left
                    // cannot be real.
                    if (length > buf.remaining() || length > MAX_LENGTH)
                        throw new KryoException("texto de " + length
                                + " caracteres num pacote com " + buf.remaining() + " bytes");
                }
            }
            return super.readString();
        }

        int remaining() { return niobuffer == null ? 0 : niobuffer.remaining(); }
    }

    /**
     * Envolve o serializador de um tipo array e recusa, antes de ler, o array cujo
     * tamanho declarado não cabe no resto do pacote ou passa de {@link #MAX_LENGTH}.
     */
    static final class LengthGuard extends Serializer<Object> {
        final Serializer<Object> inner;

        LengthGuard(Serializer<Object> inner) {
            this.inner = inner;
            // Keeps the inner serializer's null handling, so Kryo writes and reads the null marker
            // as before.
            setAcceptsNull(inner.getAcceptsNull());
        }

        @Override
        public Object copy(Kryo kryo, Object original) {
            return inner.copy(kryo, original);
        }

        @Override
        public Object read(Kryo kryo, Input input, Class<Object> type) {
            // Only packets read through Serialization are checked. Other inputs go straight to the
            // inner serializer.
            if (input instanceof GuardedInput) {
                GuardedInput guarded = (GuardedInput) input;
                // Kryo writes array length plus one, so 0 means null.
                int length = guarded.peekVarInt() - 1; // o 0 é nulo, e não entra na coleção
                if (length > guarded.remaining() || length > MAX_LENGTH)
                    throw new KryoException("lista de " + length + " itens num pacote com "
                            + guarded.remaining() + " bytes");
            }
            return inner.read(kryo, input, type);
        }

        @Override
        public void write(Kryo kryo, Output output, Object object) {
            inner.write(kryo, output, object);
        }
    }

    /**
     * Envolve com {@link LengthGuard} o serializador de todo tipo array registrado
     * no kryo que ainda não esteja envolvido.
     */
    public static void protect(Kryo kryo) {
        // Wraps only types already registered when this runs. Types registered later stay
        // unwrapped.
        for (int i = 0; i < kryo.getNextRegistrationId(); i++) {
            Registration registration = kryo.getRegistration(i);
            if (registration == null) continue;
            if (!registration.getType().isArray()) continue;
            // Skipping already-wrapped types makes repeated calls harmless.
            if (registration.getSerializer() instanceof LengthGuard) continue;
            registration.setSerializer(new LengthGuard(registration.getSerializer()));
        }
    }
}
