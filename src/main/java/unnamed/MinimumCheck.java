/*
 * Completes a message already in the builder with " is less than minimum", the minimum and a
 * period, then throws IllegalArgumentException.
 */
package unnamed;

public final class MinimumCheck {
  public static void throwBelowMinimum(StringBuilder builder, Object min) {
    builder.append(" is less than minimum ");
    builder.append(min);
    builder.append('.');
    throw new IllegalArgumentException(builder.toString());
  }

}
