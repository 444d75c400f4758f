package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class ErrorUtil3 {
    /**
     * Always throws. For example, "load failed" with cause "x" becomes "load failed (x)". The
     * builder passed in is modified.
     */
    public static void rethrowWithContext(StringBuilder message, Object cause, Throwable source) {
        message.append(" (");
        message.append(cause);
        message.append(")");
        throw new GdxRuntimeException(message.toString(), source);
    }
}
