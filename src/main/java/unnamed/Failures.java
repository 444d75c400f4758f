package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

/** Lança GdxRuntimeException com a mensagem montada das partes. */
public final class Failures {
    public static void fail(String message, Object first, Object second) {
        // The parts are joined without separators. A null part appears as "null".
        throw new GdxRuntimeException(new StringBuilder(message).append(first).append(second).toString());
    }
}
