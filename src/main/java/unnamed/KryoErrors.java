/*
 * Throws a KryoException whose message is the given builder plus the value in parentheses, keeping
 * the cause.
 */
package unnamed;

import com.esotericsoftware.kryo.KryoException;

/**
 * Хелпер для компактного кидания KryoException.
 */
public final class KryoErrors {

    public static void throwKryoException(StringBuilder sb, Object value, Throwable cause) {
        throw new KryoException(sb.append(" (").append(value).append(')').toString(), cause);
    }
}
