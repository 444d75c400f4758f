/*
 * Throws IllegalArgumentException whose message concatenates the text, both objects and the int in
 * that order, with no separators.
 */
package unnamed;

public final class ArgumentFailureDetail {
    public static void throwIllegalArgumentDetail(String msg, Object a, Object b, int n2) {
        StringBuilder sb = new StringBuilder(msg);
        sb.append(a);
        sb.append(b);
        sb.append(n2);
        throw new IllegalArgumentException(sb.toString());
    }
}
