/*
 * Throws an IndexOutOfBoundsException whose message is the given text with the index appended.
 */
package unnamed;

public final class ThrowIndex {
	public static void throwIndexOutOfBounds (String message, int index) {
		throw new IndexOutOfBoundsException(new StringBuilder(message).append(index).toString());
	}
}
