package unnamed;

public final class ArgumentErrors2 {
	public static void throwIllegalArgument(String message, Object key, Object separator, Object value) {
		// Always throws with message, key, separator and value concatenated in that order.
		throw new IllegalArgumentException(new StringBuilder(message).append(key).append(separator).append(value).toString());
	}
}
