package unnamed;

import com.badlogic.gdx.utils.SerializationException;

public final class SerializationErrors3 {
	public static void throwSerialization(String message, Object detail, Throwable cause) {
		// Always throws and keeps the cause. Message and detail are joined directly.
		throw new SerializationException(new StringBuilder(message).append(detail).toString(), cause);
	}
}
