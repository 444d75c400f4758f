/*
 * Builds a message from the text, value and detail in that order and throws it as a
 * GdxRuntimeException wrapping the cause.
 */
package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class GdxCauseErrors {
  public static void throwGdxRuntimeWithCause(String message, Object value, Object detail, Throwable cause) {
    StringBuilder builder = (new StringBuilder(message)).append(value);
    builder.append(detail);
    throw new GdxRuntimeException(builder.toString(), cause);
  }
}
