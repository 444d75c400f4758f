/*
 * Wraps any throwable in an ObjenesisException and throws it; never returns.
 */
package unnamed;

import org.objenesis.ObjenesisException;

public final class ObjenesisErrors {
	public static void rethrowAsObjenesis(Throwable throwable) {
		throw new ObjenesisException(throwable);
	}
}
