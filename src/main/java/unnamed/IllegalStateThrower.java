/*
 * Throws IllegalStateException whose message is prefix followed by value's text.
 */
package unnamed;

public final class IllegalStateThrower {
    public static void throwIllegalState(String prefix, Object value) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }
}
