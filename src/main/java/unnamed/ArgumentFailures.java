package unnamed;

public final class ArgumentFailures {
	public static void fail (String prefix, int value, Object value2, int value3) {
		// Always throws. The message is the prefix followed by the three values, joined without
		// separators.
		throw new IllegalArgumentException(new StringBuilder(prefix).append(value).append(value2).append(value3).toString());
	}
}
