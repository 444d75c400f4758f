package unnamed;

/**
 Throws an IllegalArgumentException with the message followed by the index.
 */
public final class MessageErrorThrower {
    public static void throwWithIndex(
        final String message, final int index
    ) {
        // The index follows with no separator: "bad " and 3 give "bad 3".
        throw new IllegalArgumentException(
            new StringBuilder(message)
                .append(index)
                .toString()
        );
    }
}
