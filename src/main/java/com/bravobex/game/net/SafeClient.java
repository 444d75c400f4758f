/*
 * Wraps the KryoNet Client so that update swallows ConcurrentModificationException and does not
 * let it escape. The two-argument constructor plugs in NetGuard's serialization.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Serialization;

import java.io.IOException;
import java.util.ConcurrentModificationException;

/** Client que ignora ConcurrentModificationException durante o update. */
public class SafeClient extends Client {

    public SafeClient (int writeBufferSize, int objectBufferSize) {
        // A caller can pass any other serialization, such as SealedLink's, through the
        // three-argument constructor.
        super(writeBufferSize, objectBufferSize, new NetGuard.Serialization());
    }

    @Override public void update (int timeout) throws IOException {
        try { super.update(timeout); }
        catch (ConcurrentModificationException ignored) { } // ignora; o próximo update segue
    }

    public SafeClient (int writeBufferSize, int objectBufferSize, Serialization serialization) {
        super(writeBufferSize, objectBufferSize, serialization);
    }
}
