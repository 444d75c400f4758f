/*
 * Throws IllegalArgumentException with the float appended to the message, e.g. "bad: " and 1.5
 * give "bad: 1.5".
 */
package unnamed;

public final class FloatArgErrors {
  public static void throwIllegalArgument(String message, float value) {
    StringBuilder builder = new StringBuilder(message);
    builder.append(value);
    throw new IllegalArgumentException(builder.toString());
  }
}
