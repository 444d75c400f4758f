package unnamed;

/**
 * Utility methods for building and throwing {@link IllegalArgumentException}s.
 * Lança {@link IllegalArgumentException} com a mensagem montada a partir das partes.
 */
public final class ArgumentErrors {

    /**
     * Хелпер для компактного кидания IllegalArgumentException с двумя интами.
     */
    public static void throwIllegalArgument(String prefix, int a, Object mid, int b) {
        // Always throws. The message is prefix, a, mid and b joined without separators.
        throw new IllegalArgumentException(new StringBuilder(prefix).append(a).append(mid).append(b).toString());
    }

	public static void throwIllegalArgument(String message, Object key, Object separator, Object value) {
		// Always throws with message, key, separator and value concatenated in that order.
		throw new IllegalArgumentException(new StringBuilder(message).append(key).append(separator).append(value).toString());
	}

    /**
     * Always throws; the four parts are appended in order with no separators.
     */
    public static void fail(String message, int first, Object value, int second) {
        throw new IllegalArgumentException(new StringBuilder(message).append(first).append(value).append(second).toString());
    }

    /**
     * Throws an {@link IllegalArgumentException} whose detail message is
     * built from the given {@code prefix} and the decimal representation of {@code value}.
     *
     * @param prefix the static prefix of the exception message
     * @param value  the varying numeric part appended to the prefix
     * @throws IllegalArgumentException always
     */
    public static void throwIllegal(String prefix, int value) {
        // No separator is added, so the prefix carries its own. Example: ("bad index ", -3) gives
        // "bad index -3".
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);

        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * The parts are joined without separators. This method always throws and never returns.
     */
    public static void throwWithDetails(String prefix, long handle, Object value) {
        StringBuilder message = new StringBuilder(prefix);
        message.append(handle);
        message.append(value);
        throw new IllegalArgumentException(message.toString());
    }
}
