package unnamed;

/**
 * Utility methods for building and throwing {@link IllegalArgumentException}s.
 */
public final class ArgumentErrors4 {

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
}
