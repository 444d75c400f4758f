/*
 * Joins the prefix and the five following values in order, with no separators between them, into
 * the message, then always throws IndexOutOfBoundsException.
 */
package unnamed;

public final class IndexFailure6Args {
  public static void throwIndexError(String prefix, int firstIndex, Object firstObject, int secondIndex, Object secondObject, int thirdIndex) {
	StringBuilder description = new StringBuilder(prefix);
	description.append(firstIndex);
	description.append(firstObject);
	description.append(secondIndex);
	description.append(secondObject);
	description.append(thirdIndex);
	throw new IndexOutOfBoundsException(description.toString());
  }
}
