/*
 * Builds a message from the prefix, the index and a trailing period, then always throws
 * IllegalArgumentException.
 */
package unnamed;

public final class IllegalArgFailure {
  public static void throwIllegalArgument(String prefix, int index) {
	StringBuilder message = new StringBuilder(prefix);
	message.append(index);
	message.append('.');
	throw new IllegalArgumentException(message.toString());
  }
}
