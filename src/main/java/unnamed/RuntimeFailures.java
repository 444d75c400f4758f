/*
 * Throws GdxRuntimeException with the message followed by the value, keeping the given cause
 * chained.
 */
package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class RuntimeFailures {
    public static void fail(String message, Object value, Throwable cause) {
    throw new GdxRuntimeException(new StringBuilder(message).append(value).toString(), cause);
  }
}
