package unnamed;

public final class IndexErrors {
	public static void throwIndexOutOfBounds(String message, int index, Object separator, int size, Object itemType) {
		// Always throws with the parts joined as given, e.g. ("Index: ", 5, ", Size: ", 3, "")
		// gives "Index: 5, Size: 3".
		throw new IndexOutOfBoundsException(new StringBuilder(message).append(index).append(separator).append(size).append(itemType).toString());
	}
}
