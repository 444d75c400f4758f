package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class ErrorThrower2 {
    /**
     * Always throws; the message is the prefix followed by the decimal value.
     */
    public static void throwRuntime(String prefix, int value) {
        throw new GdxRuntimeException(new StringBuilder(prefix).append(value).toString());
    }
}
