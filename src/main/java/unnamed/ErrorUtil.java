/*
 * Static helpers that join their arguments into one message with no separators added and then
 * always throw, so a call to any of them never returns normally.
 */
package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class ErrorUtil {
	public static void fail(String first, int expected, Object actual, int actualIndex) {
		throw new GdxRuntimeException(new StringBuilder(first).append(expected).append(actual).append(actualIndex).toString());
	}

	public static void fail (String method, Object key, Object got, Object expected) {
		throw new RuntimeException(new StringBuilder(method).append(key).append(".").append(got).append(expected).toString());
	}

    /**
     * Appends the cause in parentheses to the caller's own builder, so that builder is changed,
     * and then throws with source chained as the underlying cause.
     */
    public static void rethrowWithContext(StringBuilder message, Object cause, Throwable source) {
        message.append(" (");
        message.append(cause);
        message.append(")");
        throw new GdxRuntimeException(message.toString(), source);
    }
}
