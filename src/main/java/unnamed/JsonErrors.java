package unnamed;

import com.esotericsoftware.jsonbeans.JsonException;

public final class JsonErrors {
  /**
   * Appends the value to the message and keeps the cause. This always throws.
   */
  public static void throwJsonException(String message, Object value, Throwable cause) {
    StringBuilder builder = (new StringBuilder(message)).append(value);
    throw new JsonException(builder.toString(), cause);
  }
}
