package unnamed;

import com.badlogic.gdx.utils.SerializationException;

public final class SerializationErrors4 {

    /**
     * Always throws; value is appended straight after message with no separator.
     */
    public static void fail(String message, Object value) {
        throw new SerializationException(new StringBuilder(message).append(value).toString());
    }
}
