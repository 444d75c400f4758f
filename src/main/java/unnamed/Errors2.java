package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class Errors2 {

    /**
     * Always throws. For example, "bad id: " and 7 give the message "bad id: 7".
     */
    public static void fail(String prefix, Object arg) {
        throw new GdxRuntimeException(new StringBuilder(prefix).append(arg).toString());
    }
}
