/*
 * Throws IllegalStateException carrying exactly the given message.
 */
package unnamed;

public final class StateChecks {
    public static void fail(String message) {
    throw new IllegalStateException(message);
  }
}
