/*
 * Helpers that never return: each appends its arguments to the message in order and throws
 * GdxRuntimeException without a cause.
 */
package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class GdxErrors {
  public static void throwGdxRuntime(String message, Object value, Object detail) {
    StringBuilder builder = (new StringBuilder(message)).append(value);
    builder.append(detail);
    throw new GdxRuntimeException(builder.toString());
  }


    /**
     * Single-value variant; a null value is appended as the text "null".
     */
    public static void fail(String message, Object value) {
    throw new GdxRuntimeException(new StringBuilder(message).append(value).toString());
  }
}
