/*
 * Builds IndexOutOfBoundsException messages by appending the given parts in argument order, then
 * throws; none of these methods returns normally.
 */
package unnamed;

public final class IndexErrors {
	/**
	 * The parts are joined with no added spaces, so any spacing must come from the passed strings,
	 * e.g. "Index ", 5, " out of ", 3, "" gives "Index 5 out of 3".
	 */
	public static void throwIndexOutOfBounds(String message, int index, Object separator, int size, Object itemType) {
		throw new IndexOutOfBoundsException(new StringBuilder(message).append(index).append(separator).append(size).append(itemType).toString());
	}

   public static void throwIndexError(String prefix, int index, Object typeName, int length) {
      String message = new StringBuilder(prefix).append(index).append(typeName).append(length).toString();
      throw new IndexOutOfBoundsException(message);
   }

    public static void throwIndexError(String left, int a, Object rightA, int b, Object rightB, int c) {
        String message = new StringBuilder(left)
                .append(a)
                .append(rightA)
                .append(b)
                .append(rightB)
                .append(c)
                .toString();
        throw new IndexOutOfBoundsException(message);
    }
}
