/*
 * Throws an IllegalArgumentException whose text is the message, then the value, then a period.
 */
package unnamed;

public final class ArgumentChecks
{
	public static void failArgument (String message, Object value)
	{
		throw new IllegalArgumentException(new StringBuilder(message).append(value).append('.').toString());
	}
}
