/*
 * Throws a checked IOException whose message is the prefix followed by the int.
 */
package unnamed;

import java.io.IOException;

public final class IoErrors {
    public static void throwIo(String message, int value) throws IOException {
    throw new IOException(new StringBuilder(message).append(value).toString());
  }
}
