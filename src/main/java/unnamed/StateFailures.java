/*
 * Throws IllegalStateException whose message is prefix followed by value.
 */
package unnamed;

public final class StateFailures {
	public static void fail (String prefix, Object value) {
		throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
	}
}
