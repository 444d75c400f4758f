/*
 * Throws IllegalArgumentException whose message is the prefix followed by the given values, joined
 * with no separator.
 */
package unnamed;

public final class IllegalArgs {
    public static void throwIllegal(String message, int value, Object detail) {
    throw new IllegalArgumentException(new StringBuilder(message).append(value).append(detail).toString());
  }

    public static void fail(String msg, Object value) {
        throw new IllegalArgumentException(new StringBuilder(msg).append(value).toString());
    }
}
