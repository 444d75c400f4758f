package unnamed;

public final class ArgumentErrors3 {

    /**
     * Always throws; the four parts are appended in order with no separators.
     */
    public static void fail(String message, int first, Object value, int second) {
        throw new IllegalArgumentException(new StringBuilder(message).append(first).append(value).append(second).toString());
    }
}
