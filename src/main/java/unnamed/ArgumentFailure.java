package unnamed;

public final class ArgumentFailure {
    /**
     * Always throws; the message is s1, n1 and a joined with no separators.
     */
    public static void throwIllegalArgument(String s1, int n1, Object a) {
        StringBuilder sb = new StringBuilder(s1);
        sb.append(n1);
        sb.append(a);
        throw new IllegalArgumentException(sb.toString());
    }
}
