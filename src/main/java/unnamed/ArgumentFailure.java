/*
 * Throws IllegalArgumentException whose message joins the text, the int and the detail with no
 * separators.
 */
package unnamed;

public final class ArgumentFailure {
    public static void throwIllegalArgument(String message, int value, Object detail) {
        StringBuilder sb = new StringBuilder(message);
        sb.append(value);
        sb.append(detail);
        throw new IllegalArgumentException(sb.toString());
    }
}
