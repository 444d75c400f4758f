package unnamed;

public final class IllegalArgs {
    /**
     * This always throws. The message is message, value and detail joined with no separator.
     */
    public static void throwIllegal(String message, int value, Object detail) {
    throw new IllegalArgumentException(new StringBuilder(message).append(value).append(detail).toString());
  }
}
