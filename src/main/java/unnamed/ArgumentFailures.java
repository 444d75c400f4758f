/*
 * Throws IllegalArgumentException whose message joins prefix, first, middle and second in order.
 */
package unnamed;

public final class ArgumentFailures {
	public static void fail (String prefix, int first, Object middle, int second) {
		throw new IllegalArgumentException(new StringBuilder(prefix).append(first).append(middle).append(second).toString());
	}
}
