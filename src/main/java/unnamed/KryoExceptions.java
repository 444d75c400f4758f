/*
 * Throws a KryoException whose message joins the given prefix, the length and the required count.
 */
package unnamed;

import com.esotericsoftware.kryo.KryoException;

public final class KryoExceptions {
    public static void throwRequired(String what, int length, int remaining) {
        throw new KryoException(new StringBuilder(what).append(length).append(", required: ").append(remaining).toString());
    }
}
