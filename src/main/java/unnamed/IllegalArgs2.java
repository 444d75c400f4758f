package unnamed;

public final class IllegalArgs2 {

    /**
     * Always throws; value is appended straight after msg with no separator.
     */
    public static void fail(String msg, Object value) {
        String message = new StringBuilder(msg).append(value).toString();
        throw new IllegalArgumentException(message);
    }
}
