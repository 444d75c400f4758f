/*
 * Always throws an Error whose message is the given text with the value appended.
 */
package unnamed;

public final class ErrorRaiser {
  public static void throwError(String message, Object value) {
    StringBuilder builder = new StringBuilder(message);
    builder.append(value);
    throw new Error(builder.toString());
  }
}
