/*
 * Throws GdxRuntimeException whose message is prefix followed by the three values in order.
 */
package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class GdxFailures {
	public static void fail (String prefix, Object value, Object value2, Object value3) {
		throw new GdxRuntimeException(new StringBuilder(prefix).append(value).append(value2).append(value3).toString());
	}
}
