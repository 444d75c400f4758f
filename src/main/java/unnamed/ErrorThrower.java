package unnamed;

/**
 Throws an IllegalArgumentException carrying the argument's text.
 */
public final class ErrorThrower {
    public static void throwWith(
        final Object error
    ) {
        // Never returns normally. A null error fails in toString before this exception is built.
        throw new IllegalArgumentException(
            error.toString()
        );
    }
}
