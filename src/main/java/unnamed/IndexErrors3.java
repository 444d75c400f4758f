package unnamed;

public final class IndexErrors3 {
    /**
     * Parts are joined with no separators, so any spacing has to be inside left, rightA and
     * rightB.
     */
    public static void throwIndexError(String left, int a, Object rightA, int b, Object rightB, int c) {
        String message = new StringBuilder(left)
                .append(a)
                .append(rightA)
                .append(b)
                .append(rightB)
                .append(c)
                .toString();
        throw new IndexOutOfBoundsException(message);
    }
}
