/*
 * Holds a helper that throws an IllegalArgumentException with the given message.
 */
package unnamed;

public final class Checks {
    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
