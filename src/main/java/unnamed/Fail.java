/*
 * Throws an unchecked RuntimeException carrying the message and never returns normally.
 */
package unnamed;

public final class Fail {

    public static void fail(String message) {
        throw new RuntimeException(message);
    }
}
