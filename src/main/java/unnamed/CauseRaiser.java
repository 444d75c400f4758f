/*
 * Throws a RuntimeException whose message is the text followed by value and detail, keeping the
 * cause.
 */
package unnamed;

public final class CauseRaiser {
    public static void throwRuntimeWithCause(String message, Object value, Object detail, Throwable cause) {
        throw new RuntimeException((new StringBuilder(message)).append(value).append(detail).toString(), cause);
    }
}
