package unnamed;

public final class Preconditions {

    /**
     * Throws an {@link IllegalArgumentException} whose message is
     * {@code message} followed by {@code value}.
     */
    public static void fail(String message, Object value) {
        // This method never returns normally. A null value is appended as the text "null".
        throw new IllegalArgumentException(new StringBuilder(message).append(value).toString());
    }
}
