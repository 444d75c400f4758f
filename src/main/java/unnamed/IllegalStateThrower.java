package unnamed;

public final class IllegalStateThrower {
    /**
     * Always throws; the message is the prefix followed by String.valueOf(value).
     */
    public static void throwIllegalState(String prefix, Object value) {
        String msg = new StringBuilder(prefix).append(value).toString();
        throw new IllegalStateException(msg.toString());
    }
}
