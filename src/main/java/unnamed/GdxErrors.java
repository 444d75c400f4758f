package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class GdxErrors {
  /**
   * Joins message, value and detail with no separators. This always throws.
   */
  public static void throwGdxRuntime(String message, Object value, Object detail) {
    StringBuilder builder = (new StringBuilder(message)).append(value);
    builder.append(detail);
    String text = builder.toString();
    throw new GdxRuntimeException(text);
  }

}
