/*
 * Wraps a field-access failure in a JsonException that names the field and target and keeps the
 * cause.
 */
package unnamed;

import com.esotericsoftware.jsonbeans.JsonException;

public final class FieldAccessErrors
{
	public static void throwFieldAccess (Object field, Object target, Throwable cause)
	{
		throw new JsonException("Error accessing field: " + field + " (" + target + ")", cause);
	}
}
