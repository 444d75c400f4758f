/*
 * Always throws IllegalArgumentException; its message is the text followed by the four arguments
 * with no separators.
 */
package unnamed;

public final class FailArgs {

    public static void fail(String message, int arg0, Object arg1, int arg2, Object arg3) {
        throw new IllegalArgumentException(new StringBuilder(message).append(arg0).append(arg1).append(arg2).append(arg3).toString());
    }
}
