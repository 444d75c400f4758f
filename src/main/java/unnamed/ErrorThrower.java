/*
 * Two static helpers that always throw: one uses the argument's toString() as the message, the
 * other joins prefix and number, so "row " and 3 give "row 3".
 */
package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 Throws an IllegalArgumentException carrying the argument's text.
 */
public final class ErrorThrower {
    public static void throwWith(
        final Object error
    ) {
        throw new IllegalArgumentException(
            error.toString()
        );
    }

    public static void throwRuntime(String prefix, int value) {
        throw new GdxRuntimeException(new StringBuilder(prefix).append(value).toString());
    }
}
