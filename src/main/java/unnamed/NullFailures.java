/*
 * Throws NullPointerException carrying the given message; never returns normally.
 */
package unnamed;

public final class NullFailures {
	public static void fail (String message) {
		throw new NullPointerException(message);
	}
}
