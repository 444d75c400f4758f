/*
 * Throws IllegalStateException whose message is the text followed directly by the value.
 */
package unnamed;

public final class StateErrors {
    public static void throwIllegalState(String msg, Object value) {
        StringBuilder sb = new StringBuilder(msg);
        sb.append(value);
        throw new IllegalStateException(sb.toString());
    }
}
