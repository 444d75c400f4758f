/*
 * Concatenates the prefix, first index, object and second index with no separators, then always
 * throws IndexOutOfBoundsException.
 */
package unnamed;

public final class IndexFailure4Args {
  public static void throwIndexError(String prefix, int firstIndex, Object firstObject, int secondIndex) {
	StringBuilder description = new StringBuilder(prefix);
	description.append(firstIndex);
	description.append(firstObject);
	description.append(secondIndex);
	throw new IndexOutOfBoundsException(description.toString());
  }
}
