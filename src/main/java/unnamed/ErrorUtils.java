/*
 * Throws a libGDX runtime exception carrying the given message.
 */
package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class ErrorUtils {
    public static void throwRuntime(String msg){
        throw new GdxRuntimeException(msg);
    }
}
