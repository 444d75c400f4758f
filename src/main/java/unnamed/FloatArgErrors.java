package unnamed;

public final class FloatArgErrors {
  /**
   * Appends the float to the message. This always throws IllegalArgumentException.
   */
  public static void throwIllegalArgument(String message, float value) {
    StringBuilder builder = new StringBuilder(message);
    builder.append(value);
    String text = builder.toString();
    throw new IllegalArgumentException(text);
  }
}
