package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class GdxErrors2 {
    /**
     * This always throws. The message is message followed by value.
     */
    public static void fail(String message, Object value) {
    throw new GdxRuntimeException(new StringBuilder(message).append(value).toString());
  }
}
