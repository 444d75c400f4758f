/*
 * Throws a new NoSuchElementException with no message; it never returns normally.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class ThrowEmpty {
	public static void throwNoSuchElement () {
		throw new NoSuchElementException();
	}
}
