package unnamed;

import com.badlogic.gdx.utils.SerializationException;

/**
 * Вынесенный throw для поля, не найденного при сериализации.
 */
public final class SerializationErrors {

    /**
     * Always throws. The message gives the field, then the type in parentheses.
     */
    public static void fieldNotFound(Object fieldName, Object typeName) {
        throw new SerializationException("Field not found: " + fieldName + " (" + typeName + ')');
    }
}
