/*
 * Throws an IllegalArgumentException with no message; the passed value is ignored.
 */
package unnamed;

public abstract class ArgumentThrower {
    public static void throwIllegalArgument(Object value) {
        throw new IllegalArgumentException();
    }
}
