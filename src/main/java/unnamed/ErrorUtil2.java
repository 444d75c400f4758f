package unnamed;

/**
 * Static helper; fail never returns normally.
 */
public final class ErrorUtil2 {
	/**
	 * Always throws; the message joins the parts with only a dot after key.
	 */
	public static void fail (String method, Object key, Object got, Object expected) {
		throw new RuntimeException(new StringBuilder(method).append(key).append(".").append(got).append(expected).toString());
	}
}
