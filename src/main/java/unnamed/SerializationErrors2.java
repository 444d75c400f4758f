package unnamed;

import com.badlogic.gdx.utils.SerializationException;

public final class SerializationErrors2 {
    /**
     * This always throws, keeping cause as the exception's cause.
     */
    public static void throwFieldAccess(Object field, Object type, Throwable cause) {
    throw new SerializationException("Error accessing field: " + field + " (" + type + ")", cause);
  }
}
