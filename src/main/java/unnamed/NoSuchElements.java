/*
 * Throws NoSuchElementException with the message followed by both objects, joined with no
 * separators.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class NoSuchElements {
    public static void fail(String message, Object first, Object second) {
    throw new NoSuchElementException(new StringBuilder(message).append(first).append(second).toString());
  }
}
