/*
 * Throws GdxRuntimeException with message, count, middle and index joined with no separators, so
 * callers must put any spacing in message and middle.
 */
package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class IntErrors {
  public static void throwGdxWithInts(String message, int count, Object middle, int index) {
    StringBuilder builder = new StringBuilder(message);
    builder.append(count);
    builder.append(middle);
    builder.append(index);
    throw new GdxRuntimeException(builder.toString());
  }
}
