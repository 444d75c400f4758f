/*
 * Throws libGDX SerializationExceptions with messages built from the given parts, for a missing
 * field, a failed field access, or a message with one detail, optionally keeping the cause.
 */
package unnamed;

import com.badlogic.gdx.utils.SerializationException;

/**
 * Вынесенный throw для поля, не найденного при сериализации.
 */
public final class SerializationErrors {

    public static void fieldNotFound(Object fieldName, Object typeName) {
        throw new SerializationException("Field not found: " + fieldName + " (" + typeName + ')');
    }

    public static void throwFieldAccess(Object field, Object type, Throwable cause) {
    throw new SerializationException("Error accessing field: " + field + " (" + type + ")", cause);
  }

	/**
	 * Appends detail straight after message with no separator, so any spacing must already be in
	 * message.
	 */
	public static void throwSerialization(String message, Object detail, Throwable cause) {
		throw new SerializationException(new StringBuilder(message).append(detail).toString(), cause);
	}

    public static void fail(String message, Object value) {
        throw new SerializationException(new StringBuilder(message).append(value).toString());
    }
}
