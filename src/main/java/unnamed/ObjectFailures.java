/*
 * Throws InvalidObjectException whose message is prefix, then value, then a closing period.
 */
package unnamed;

import java.io.InvalidObjectException;

public final class ObjectFailures {
	public static void fail (String prefix, int value) throws InvalidObjectException {
		throw new InvalidObjectException(new StringBuilder(prefix).append(value).append('.').toString());
	}
}
