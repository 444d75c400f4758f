/*
 * Throws JsonException either wrapping a cause after appending the value, or reporting a missing
 * field as "Field not found: name (type)".
 */
package unnamed;

import com.esotericsoftware.jsonbeans.JsonException;

public final class JsonErrors {
  public static void throwJsonException(String message, Object value, Throwable cause) {
    throw new JsonException(new StringBuilder(message).append(value).toString(), cause);
  }

	public static void throwFieldNotFound(Object fieldName, Object fieldType) {
		throw new JsonException("Field not found: " + fieldName + " (" + fieldType + ")");
	}
}
