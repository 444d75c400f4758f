package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class ErrorUtil {
	/**
	 * Joins the four values with no separators and always throws, so it never returns normally.
	 */
	public static void fail(String first, int expected, Object actual, int actualIndex) {
		throw new GdxRuntimeException(new StringBuilder(first).append(expected).append(actual).append(actualIndex).toString());
	}
}
