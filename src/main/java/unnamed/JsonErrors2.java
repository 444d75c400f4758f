package unnamed;

import com.esotericsoftware.jsonbeans.JsonException;

public final class JsonErrors2 {
	public static void throwFieldNotFound(Object fieldName, Object fieldType) {
		// Always throws. Callers still need a return after it, because it is declared void.
		throw new JsonException("Field not found: " + fieldName + " (" + fieldType + ")");
	}
}
