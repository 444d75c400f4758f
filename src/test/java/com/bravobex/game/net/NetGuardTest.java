/*
 * Checks that NetGuard's serialization refuses a cut packet whose declared string or array length
 * is larger than the bytes actually left. The refusal must come as a KryoException whose message
 * begins with that declared count, before any reading is attempted.
 */
package com.bravobex.game.net;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esotericsoftware.kryo.KryoException;
import java.nio.ByteBuffer;
import org.junit.Test;

public class NetGuardTest {

    /** Serializes the value, cuts the packet to keep bytes, then reads it back through the guard. */
    private static String readCut(Object value, int keep) {
        NetGuard.Serialization serialization = new NetGuard.Serialization();
        AccountNetwork.register(serialization.getKryo());
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        serialization.write(null, buffer, value);
        buffer.flip();
        // After flip, limit drops every byte past keep. The length written in the header then
        // promises more data than remains: 200 two-byte characters against 12 bytes, or 50 names
        // against 6 bytes.
        buffer.limit(keep);
        try {
            serialization.read(null, buffer);
        } catch (KryoException refused) {
            return refused.getMessage();
        }
        fail("a cut packet was read");
        return null;
    }

    @Test
    public void stringLongerThanThePacketIsRefusedBeforeReading() {
        String message = readCut("é".repeat(200), 12);
        assertTrue(message, message.startsWith("texto de 200 caracteres"));
    }

    @Test
    public void arrayLongerThanThePacketIsRefusedBeforeReading() {
        String[] names = new String[50];
        java.util.Arrays.fill(names, "jogador");
        String message = readCut(names, 6);
        assertTrue(message, message.startsWith("lista de 50 itens"));
    }
}
